package de.bramezo.opa;

/**
 * Test entity: a person with a first and a last name.
 */
public class Person
{
    /**
     * A random id from 0 to 999999, set when the object is created.
     */
    long id = (long) (Math.random() * 1000000);

    private String firstname;

    private String lastname;

    /**
     * The company whose boss this person is.
     */
    Company company;

    public String getFirstname()
    {
        return firstname;
    }

    public void setFirstname(String firstname)
    {
        this.firstname = firstname;
    }

    public void setLastname(String lastname)
    {
        this.lastname = lastname;
    }
}
