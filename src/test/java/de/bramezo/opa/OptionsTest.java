/*
 * Checks the mapping options and accessors of options.config both in the SQL and rows they produce
 * and in the objects read back. setUp creates the schema and rebuilds the tables on a short-lived
 * manager. Each test stores through one manager, commits, then reads with a fresh one, and SQL
 * order is checked on the static call list that RecordingAdapter fills.
 */
package de.bramezo.opa;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * The mapping options and accessors of options.config, seen in the rows and in what is read back.
 */
public class OptionsTest extends TestCase
{
    /**
     * Each call opens a new manager with its transaction already started; callers close that
     * transaction, and the tests read committed data back on a newly opened one.
     */
    private EntityManager manager() throws Exception
    {
        EntityManager em = new EntityManager("test");
        em.loadConfiguration(OptionsTest.class.getResource("/options.config"));
        em.startTransaction();
        return em;
    }

    /**
     * Gives the first column of the first row, or null when the query returns no row, so raw
     * column values are checked apart from the mapper.
     */
    private static Object value(EntityManager em, String sql) throws Exception
    {
        ResultSet result = em.getConnection().createStatement().executeQuery(sql);
        return result.next() ? result.getObject(1) : null;
    }

    @Override
    protected void setUp() throws Exception
    {
        EntityManager em = manager();
        em.getConnection().createStatement().executeUpdate("CREATE SCHEMA IF NOT EXISTS opa");
        em.rebuildTables();
        em.closeTransaction();
        em.close();
    }

    public void testMappingOptions() throws Exception
    {
        Company company = new Company();
        company.setName("OxAndCo");
        Person boss = new Person();
        boss.setFirstname("Karl");
        boss.company = company;
        company.setBoss(boss);
        Company first = new Company();
        first.setName("first");
        Company second = new Company();
        second.setName("second");
        company.getChildren().addAll(Arrays.asList(first, second));
        // Cleared just before the manager is made, because the list is static and would otherwise
        // still hold SQL from setUp and earlier tests.
        RecordingAdapter.calls.clear();
        EntityManager em = manager();
        em.store(company, Integer.MAX_VALUE);
        // isUseUpdateAfterInsert: the key columns first, the rest by an update right after.
        List<String> calls = RecordingAdapter.calls;
        int insert = calls.indexOf("INSERT INTO Company (id, name) VALUES (?, ?)");
        // The update must be the very next recorded call after the key-only insert; boss_id is
        // written there, with both key columns id and name in its WHERE.
        assertEquals("UPDATE Company SET boss_id = ? WHERE id = ? AND name = ?", calls.get(insert + 1));
        // referenceOnly: the link is written, the person is not stored.
        assertEquals(boss.id, value(em, "SELECT boss_id FROM Company WHERE name = 'OxAndCo'"));
        assertEquals(0L, value(em, "SELECT count(*) FROM opa.People"));
        em.store(boss, 1);
        em.closeTransaction();

        em = manager();
        // schema, table, column, and mappedBy on a single reference.
        assertEquals("Karl", value(em, "SELECT first_name FROM opa.People"));
        Person person = em.getByPrimaryKey(Person.class, boss.id);
        em.getDeep(person, 1);
        assertEquals("OxAndCo", person.company.getName());
        // Composite key in the mapping table, whose list order is read back.
        Statement statement = em.getConnection().createStatement();
        // Swaps the stored order of OxAndCo's two children: first, stored at 0, becomes 1 and
        // second becomes 0, so reading in listOrder reverses them.
        statement.executeUpdate("UPDATE Company_children SET listOrder = 1 - listOrder WHERE parent_name = 'OxAndCo'");
        Company loaded = em.getByPrimaryKey(Company.class, company.id, "OxAndCo");
        em.getDeep(loaded, 1);
        assertEquals("second", loaded.getChildren().get(0).getName());
        assertEquals("first", loaded.getChildren().get(1).getName());

        // mappedSuperclasses, isCacheable="false" and isReadonly="true" on Robot.
        statement.executeUpdate("INSERT INTO Robot (id, owner_id, owner_name, model) VALUES (7, 1, 'x', 'R2')");
        Robot robot = em.getByPrimaryKey(Robot.class, 7L);
        assertEquals(7L, robot.getId());
        assertEquals("R2", robot.model);
        assertNotSame(robot, em.getByPrimaryKey(Robot.class, 7L));
        robot.model = "C3";
        em.store(robot);
        em.delete(robot);
        // Neither the changed model nor the delete reaches the table, so the row inserted above
        // still holds R2.
        assertEquals("R2", value(em, "SELECT model FROM Robot"));
        em.closeTransaction();
    }

    public void testAccessors() throws Exception
    {
        Person person = new Person();
        EntityManager em = manager();
        em.store(person);
        em.closeTransaction();
        em = manager();
        // The override for String with its param; lastname's own accessorClass without params.
        assertEquals("unnamed", value(em, "SELECT first_name FROM opa.People"));
        assertEquals("none", value(em, "SELECT lastname FROM opa.People"));
        assertEquals("unnamed", em.getByPrimaryKey(Person.class, person.id).getFirstname());
        em.closeTransaction();
    }
}
