/*
 * JUnit 3 tests for EntityManager against the configuration in /opa.config on the classpath. JUnit
 * 3 builds a new instance for each test method, so the constructor rebuilds the tables before
 * every test. Each test stores entities in one transaction and reads them in another. A new
 * manager is usually created for the read so that data comes from the database instead of from
 * objects the manager already holds.
 */
package de.bramezo.opa;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import junit.framework.TestCase;

public class EntityManagerTest extends TestCase {

    /**
     * Rebuilds all tables and then adds a listorder column to the Maschine table. A failing ALTER
     * is only printed, while a PersistenceException closes the manager and fails construction.
     */
    public EntityManagerTest () throws PersistenceException {
        EntityManager em = this.getEntityManager();
        try {
            em.startTransaction();
            em.rebuildTables();
            try (Statement stm = em.getConnection().createStatement()) {
                stm.executeUpdate("ALTER TABLE Maschine add COLUMN listorder int4");
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            em.closeTransaction();
        } catch (PersistenceException ex) {
            em.close();
            throw ex;
        }
    }
    
    private EntityManager getEntityManager() throws ConfigurationException
    {
        // A new manager each call, so tests that call this again see no objects held by an earlier
        // manager.
        EntityManager em = new EntityManager("test");
        em.loadConfiguration(EntityManagerTest.class.getResource("/opa.config"));
        return em;
    }

    public void testGetByPrimaryKey() throws ConfigurationException, PersistenceException {
        SteelCompany company = new SteelCompany();
       
        EntityManager em = this.getEntityManager();
        em.startTransaction();
        em.store(company);
        em.closeTransaction();
        em.startTransaction();
        SteelCompany company2 = (SteelCompany)em.getByPrimaryKey(Company.class, company.id);
        em.closeTransaction();

        // Same manager, so the lookup must return the stored object itself, not a copy read back
        // from the database.
        assertTrue(company == company2);
    }

    public void testUpdate() throws ConfigurationException, PersistenceException {
        SteelCompany company = new SteelCompany();
        EntityManager em = this.getEntityManager();
        em.startTransaction();
        em.store(company);
        em.closeTransaction();
        em.startTransaction();
        company.setSteelproduction(111);
        // Writes only the steelproduction attribute; the fresh manager below then proves the value
        // reached the database.
        em.update(company, "steelproduction");
        em.closeTransaction();
        em = this.getEntityManager();
        em.startTransaction();
        SteelCompany company2 = (SteelCompany)em.getByPrimaryKey(Company.class, company.id);
        em.closeTransaction();
        assertEquals(111, company2.getSteelproduction());
        em.startTransaction();
        company.setSteelproduction(122);
        company.setName("XYZ");
        // A full store this time, after changing two fields, checked the same way with another
        // fresh manager.
        em.store(company);
        em.closeTransaction();
        em = this.getEntityManager();
        em.startTransaction();
        company2 = (SteelCompany)em.getByPrimaryKey(Company.class, company.id);
        em.closeTransaction();
        assertEquals(122, company2.getSteelproduction());
        assertEquals("XYZ", company2.getName());
    }

    public void testGetDeep() throws ConfigurationException, PersistenceException {
        SteelCompany company = new SteelCompany();
        Person p = new Person();
        p.setFirstname("Karl");
        p.setLastname("Smith");
        company.setBoss(p);
        EntityManager em = this.getEntityManager();
        em.startTransaction();
        // Integer.MAX_VALUE as depth lets the store follow references without limit, so the boss
        // Person is saved too.
        em.store(company, Integer.MAX_VALUE);
        em.closeTransaction();
        em = this.getEntityManager();
        em.startTransaction();
        SteelCompany company2 = (SteelCompany)em.getByPrimaryKey(Company.class, company.id);
        em.closeTransaction();
        // A plain primary key lookup on a fresh manager leaves the boss reference unloaded.
        assertTrue(company2.getBoss() == null);
        em.startTransaction();
        // getDeep fills in the references afterwards, which the boss check then confirms.
        em.getDeep(company2, Integer.MAX_VALUE);
        em.closeTransaction();
        assertTrue(company2.getBoss() != null);
    }

    public void testLists() throws ConfigurationException, PersistenceException {
        EntityManager em = this.getEntityManager();
        SteelCompany company = new SteelCompany();
        Company child = new Company();
        company.getChildren().add(child);
        Maschine maschine = new Maschine();
        company.getMaschines().add(maschine);
        maschine.setOwner(company);
        em.startTransaction();
        // Stores the company with its child company and its machine, whose owner points back at
        // the company.
        em.store(company, Integer.MAX_VALUE);
        em.closeTransaction();

        em = this.getEntityManager();
        em.startTransaction();
        List list = em.getByConditionAsList(Company.class, "id=" + company.id, Integer.MAX_VALUE);
        SteelCompany company2 = (SteelCompany)list.get(0);
        em.closeTransaction();
        // Read through a new manager, so it must be a different instance with equal id and equal
        // list sizes.
        assertTrue(company != company2);
        assertEquals(company.id, company2.id);
        assertEquals(company.getChildren().size(), company2.getChildren().size());
        assertEquals(company.getMaschines().size(), company2.getMaschines().size());

        em = this.getEntityManager();
        em.startTransaction();
        list = em.getByConditionAsList(Company.class, "id=" + company.id, Integer.MAX_VALUE);
        company2 = (SteelCompany)list.get(0);
        maschine = new Maschine();
        // Replaces the one stored machine with a new one and stores again. The reload below must
        // still show one machine, so the old one must no longer be loaded for this company.
        company2.getMaschines().clear();
        company2.getMaschines().add(maschine);
        maschine.setOwner(company2);
        em.store(company2, Integer.MAX_VALUE);
        em.closeTransaction();

        em = this.getEntityManager();
        em.startTransaction();
        list = em.getByConditionAsList(Company.class, "id=" + company.id, Integer.MAX_VALUE);
        company2 = (SteelCompany)list.get(0);
        em.closeTransaction();
        assertTrue(company != company2);
        assertEquals(company.id, company2.id);
        assertEquals(company.getChildren().size(), company2.getChildren().size());
        assertEquals(company.getMaschines().size(), company2.getMaschines().size());
    }

    public void testGetByComplexCondition() throws PersistenceException {
        EntityManager em = this.getEntityManager();
        SteelCompany company = new SteelCompany();
        company.setSteelproduction(33);
        company.setName("OxAndCo");
        Person person = new Person();
        person.setFirstname("Maddin");
        company.setBoss(person);
        Company child = new Company();
        child.setName("worldcompany");
        company.getChildren().add(child);
        Maschine maschine = new Maschine();
        company.getMaschines().add(maschine);
        maschine.setOwner(company);
        em.startTransaction();
        em.store(company, Integer.MAX_VALUE);
        em.closeTransaction();

        em = this.getEntityManager();
        em.startTransaction();
        ComplexCondition<SteelCompany> compl = new ComplexCondition<SteelCompany>(em, SteelCompany.class);
        // Joins along the boss path and along maschines to their owner, so conditions can refer to
        // those paths.
        compl.setPaths("boss", "maschines/owner");
        // Matches companies whose boss has first name Maddin; exactly one, OxAndCo, is expected.
        Condition con = new Condition("boss", "firstname", Operator.EQUALS, "Maddin");
        ConditionGroup group = new ConditionGroup();
        group.addCondition(con);
        compl.setConditions(group);
        List<SteelCompany> st = em.getByComplexCondition(compl);
        assertNotNull(st);
        assertEquals(1, st.size());
        assertEquals("OxAndCo", st.get(0).getName());
        em.closeTransaction();

        em = this.getEntityManager();
        em.startTransaction();
        compl = new ComplexCondition<SteelCompany>(em, SteelCompany.class);
        // Second query reaches child companies through the children path and filters on their
        // name.
        compl.setPaths("children");
        con = new Condition("children", "name", Operator.EQUALS, "worldcompany");
        group = new ConditionGroup();
        group.addCondition(con);
        compl.setConditions(group);
        st = em.getByComplexCondition(compl);
        assertNotNull(st);
        assertEquals(1, st.size());
        em.closeTransaction();

        em = this.getEntityManager();
        em.startTransaction();
        compl = new ComplexCondition<SteelCompany>(em, SteelCompany.class);
        // A null path puts the condition on the queried class itself; the value is given as the
        // string 33.
        con = new Condition(null, "steelproduction", Operator.EQUALS, "33");
        group = new ConditionGroup();
        group.addCondition(con);
        compl.setConditions(group);
        st = em.getByComplexCondition(compl);
        assertNotNull(st);
        assertEquals(1, st.size());
        em.closeTransaction();
    }

}
