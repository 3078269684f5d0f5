package de.bramezo.opa;

import java.util.List;

/**
 * The README's example: builds the tables, stores a company with a boss and a machine, and reads
 * it back with a new EntityManager by key and by a ComplexCondition.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        EntityManager em = new EntityManager("test");
        em.loadConfiguration(Example.class.getResource("/opa.config"));
        em.startTransaction();
        em.rebuildTables();
        // The order column of a mappedBy list lives in the element's table: rebuildTables leaves it out.
        em.getConnection().createStatement().executeUpdate("ALTER TABLE Maschine ADD COLUMN listorder int4");
        Company company = new Company();
        company.setName("OxAndCo");
        Person boss = new Person();
        boss.setFirstname("Maddin");
        company.setBoss(boss);
        Maschine maschine = new Maschine();
        maschine.setOwner(company);
        company.getMaschines().add(maschine);
        em.store(company, Integer.MAX_VALUE);
        em.closeTransaction();
        em.close();

        em = new EntityManager("test");
        em.loadConfiguration(Example.class.getResource("/opa.config"));
        em.startTransaction();
        Company byKey = em.getByPrimaryKey(Company.class, company.id);
        em.getDeep(byKey, 1);
        System.out.println("By key: " + byKey.getName() + ", boss " + byKey.getBoss().getFirstname()
                + ", machine " + byKey.getMaschines().get(0).getId());
        ComplexCondition<Company> condition = new ComplexCondition<Company>(em, Company.class);
        condition.setPaths("boss");
        condition.addCondition(new Condition("boss", "firstname", Operator.EQUALS, "Maddin"));
        condition.setDepth(1);
        List<Company> companies = em.getByComplexCondition(condition);
        for (Company found : companies)
        {
            System.out.println("By condition: " + found.getName() + ", boss " + found.getBoss().getFirstname()
                    + ", machines " + found.getMaschines().size());
        }
        em.closeTransaction();
        em.close();
    }
}
