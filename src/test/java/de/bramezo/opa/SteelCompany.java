/*
 * Test entity extending Company with one int property, steelproduction, starting at 45 and exposed
 * through a getter and setter.
 */
package de.bramezo.opa;

public class SteelCompany extends Company
{
    private int steelproduction = 45;

    public int getSteelproduction()
    {
        return steelproduction;
    }

    public void setSteelproduction(int steelproduction)
    {
        this.steelproduction = steelproduction;
    }
}
