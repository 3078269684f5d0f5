/*
 * Test entity for a machine with a random id below one million and an owner company.
 */
package de.bramezo.opa;

public class Maschine {

	private long id = (long) (Math.random() * 1000000);
	
    private Company owner;

    public Company getOwner() {
        return this.owner;
    }

    public void setOwner(Company owner) {
        this.owner = owner;
    }

    public long getId() {
        return this.id;
    }

}
