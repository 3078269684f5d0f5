/*
 * Drives EntityManager through deletes, listener callbacks, rollbacks and an adapted database,
 * with setUp rebuilding the test database before each test. A dynamic proxy serves as both
 * EntityListener and PersistenceListener. It appends each callback's name to the shared calls
 * list, adding the simple class name when the event source is a Class, so tests can compare the
 * exact callback sequence. Setting failIn makes the named callback throw, which lets tests check
 * how a listener failure aborts a store or a commit.
 */
package de.bramezo.opa;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import junit.framework.TestCase;

/**
 * delete, entity and transaction listeners, rollback and the database adapter.
 */
public class LifecycleTest extends TestCase
{
    /**
     * JUnit 3 creates a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private List<String> calls = new ArrayList<String>();
    private String failIn;

    @Override
    protected void setUp() throws Exception
    {
        TestDatabase.rebuild();
    }

    /**
     * An EntityListener and PersistenceListener that records each call, throws from the callback
     * named by failIn, and seeds a Company row after Company's table is rebuilt.
     */
    private Object recorder()
    {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EntityListener.class, PersistenceListener.class },
                (proxy, method, args) -> {
                    // Each callback receives an EventObject as its first argument, and this cast
                    // relies on that.
                    Object source = ((EventObject) args[0]).getSource();
                    calls.add(method.getName() + (source instanceof Class ? " " + ((Class<?>) source).getSimpleName() : ""));
                    if (method.getName().equals(failIn))
                    {
                        throw new PersistenceException(failIn);
                    }
                    // After Company's table is rebuilt, a row with id 1 named seeded is inserted
                    // through the event's connection. A later check can then see that this row
                    // survives a failed store.
                    if (method.getName().equals("afterRebuild") && source == Company.class)
                    {
                        ((EntityEvent) args[0]).getEntityManager().getConnection().createStatement()
                                .executeUpdate("INSERT INTO Company (id, name, type) VALUES (1, 'seeded', 'Company')");
                    }
                    return null;
                });
    }

    public void testDelete() throws Exception
    {
        SteelCompany company = new SteelCompany();
        Company child = new Company();
        company.getChildren().add(child);
        EntityManager em = TestDatabase.manager("test");
        em.startTransaction();
        em.store(company, 1);
        em.closeTransaction();
        em.startTransaction();
        // delete is expected to remove the SteelCompany row and the children mapping rows but keep
        // the child Company itself, as the count query and the second manager confirm.
        em.delete(company);
        assertNull(em.getByPrimaryKey(Company.class, company.id));
        em.closeTransaction();

        // A fresh manager reads the committed state from the database.
        em = TestDatabase.manager("test");
        em.startTransaction();
        assertNull(em.getByPrimaryKey(Company.class, company.id));
        assertNotNull(em.getByPrimaryKey(Company.class, child.id));
        ResultSet rows = em.getConnection().createStatement().executeQuery(
                "SELECT (SELECT count(*) FROM SteelCompany) + (SELECT count(*) FROM Company_children)");
        rows.next();
        assertEquals(0, rows.getInt(1));
        em.closeTransaction();
    }

    public void testEntityListeners() throws Exception
    {
        EntityManager em = TestDatabase.manager("test");
        em.addEntityListener(Company.class, (EntityListener) recorder());
        em.startTransaction();
        em.rebuildTables();
        em.getConnection().createStatement().executeUpdate("ALTER TABLE Maschine ADD COLUMN listorder int4");
        Company company = new Company();
        em.store(new Person());
        em.store(company);
        em.store(company);
        em.update(company, "name");
        em.delete(company);
        em.closeTransaction();
        // The expected sequence has rebuild callbacks for Company and SteelCompany and none for
        // Person. It then has an insert for the first store, updates for the repeated store and
        // for update(company, "name"), and finally a delete.
        assertEquals(Arrays.asList("beforeRebuild Company", "afterRebuild Company", "beforeRebuild SteelCompany", "afterRebuild SteelCompany",
                "beforeInsert", "afterInsert", "beforeUpdate", "afterUpdate", "beforeUpdate", "afterUpdate", "beforeDelete", "afterDelete"), calls);

        failIn = "beforeInsert";
        em.startTransaction();
        try
        {
            // The listener's message reaches the caller unchanged. The following query expects
            // only the seeded row, so the failed insert left no Company row behind.
            em.store(new SteelCompany());
            fail();
        }
        catch (PersistenceException ex)
        {
            assertEquals("beforeInsert", ex.getMessage());
        }
        assertEquals(Arrays.asList("seeded"), names(em.getByConditionAsList(Company.class, "1 = 1", 0)));
        em.closeTransaction();
    }

    private static List<String> names(List<Company> companies)
    {
        List<String> names = new ArrayList<String>();
        for (Company company : companies)
        {
            names.add(company.getName());
        }
        return names;
    }

    public void testTransactionListeners() throws Exception
    {
        Company company = new Company();
        EntityManager em = TestDatabase.manager("test");
        em.addPersistenceListener((PersistenceListener) recorder());
        em.startTransaction();
        em.store(company);
        // Rolled back, so the lookup at the end in a new manager finds no company.
        em.rollbackTransaction();
        failIn = "transactionBeforeCommit";
        em.startTransaction();
        em.store(company);
        try
        {
            // With transactionBeforeCommit throwing, closeTransaction fails. The expected calls
            // show a rollback after it and no transactionAfterCommit for that round.
            em.closeTransaction();
            fail();
        }
        catch (PersistenceException ex)
        {
            em.rollbackTransaction();
        }
        failIn = null;
        em.startTransaction();
        em.closeTransaction();
        assertEquals(Arrays.asList("transactionStart", "transactionRollback", "transactionStart", "transactionBeforeCommit",
                "transactionRollback", "transactionStart", "transactionBeforeCommit", "transactionAfterCommit"), calls);

        em = TestDatabase.manager("test");
        em.startTransaction();
        assertNull(em.getByPrimaryKey(Company.class, company.id));
        em.closeTransaction();
    }

    public void testAdapter() throws Exception
    {
        // RecordingAdapter.calls is static, so it is cleared to drop entries left by earlier
        // tests.
        RecordingAdapter.calls.clear();
        EntityManager em = TestDatabase.manager("adapted");
        em.startTransaction();
        em.rebuildTables();
        Person person = new Person();
        person.setFirstname("Al");
        em.store(person);
        em.closeTransaction();
        person = new Person();
        person.setFirstname("Maddin");
        em.startTransaction();
        try
        {
            em.store(person);
            // store is expected to throw for this longer name, and the catch rolls the transaction
            // back before the manager is closed.
            fail("the adapter's VARCHAR(3) holds no Maddin");
        }
        catch (PersistenceException ex)
        {
            em.rollbackTransaction();
        }
        em.close();
        List<String> calls = RecordingAdapter.calls;
        // The adapter log is expected to begin with connection creation, the transaction start and
        // the first DROP, and to end with the placeholder INSERT, transactionClosed and
        // connectionClosed.
        assertEquals(Arrays.asList("connectionCreated true", "transactionStarted", "DROP TABLE IF EXISTS Company_children"), calls.subList(0, 3));
        assertTrue(calls.contains("CREATE TABLE Person (id BIGINT, firstname VARCHAR(255), lastname VARCHAR(255), company_id BIGINT, PRIMARY KEY (id))"));
        assertEquals(Arrays.asList("INSERT INTO Person (id, firstname, lastname, company_id) VALUES (?, ?, ?, ?)", "transactionClosed", "connectionClosed"),
                calls.subList(calls.size() - 3, calls.size()));
    }
}
