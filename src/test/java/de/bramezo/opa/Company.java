package de.bramezo.opa;

import java.util.ArrayList;
import java.util.List;

/**
 * Test entity: a company with a boss, child companies in a mapping table and machines that name
 * it as their owner.
 */
public class Company
{
    /**
     * A random id from 0 to 999999, set when the object is created.
     */
    long id = (long) (Math.random() * 1000000);

    private String name;

    private Person boss;

    private List<Company> children = new ArrayList<Company>();

    private List<Maschine> maschines = new ArrayList<Maschine>();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Person getBoss()
    {
        return boss;
    }

    public void setBoss(Person boss)
    {
        this.boss = boss;
    }

    public List<Company> getChildren()
    {
        return children;
    }

    public List<Maschine> getMaschines()
    {
        return maschines;
    }
}
