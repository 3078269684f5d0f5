/*
 * Checks querying companies through ComplexCondition: single operators, nested AND/OR groups, join
 * paths, ordering, limit, distinct, load depth and native column results. setUp rebuilds the
 * tables and stores the same three companies before each test. The names helpers turn a query into
 * the names of the companies it returns, one of them wrapping loose conditions in an OR group on
 * its own manager. Each query runs on the manager held by its ComplexCondition, inside a
 * transaction started on it.
 */
package de.bramezo.opa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

/**
 * getByComplexCondition and getNativeByComplexCondition on three companies: the SteelCompany
 * OxAndCo (boss Maddin, child worldcompany, two machines), worldcompany and BetaWorks.
 */
public class QueryTest extends TestCase
{
    /**
     * Kept so the depth test can compare the loaded machine ids with those given when storing.
     */
    private SteelCompany ox;

    @Override
    protected void setUp() throws Exception
    {
        TestDatabase.rebuild();
        ox = new SteelCompany();
        ox.setName("OxAndCo");
        Person boss = new Person();
        boss.setFirstname("Maddin");
        ox.setBoss(boss);
        Company child = new Company();
        child.setName("worldcompany");
        ox.getChildren().add(child);
        for (int i = 0; i < 2; i++)
        {
            Maschine maschine = new Maschine();
            maschine.setOwner(ox);
            ox.getMaschines().add(maschine);
        }
        Company beta = new Company();
        beta.setName("BetaWorks");
        EntityManager em = TestDatabase.manager("test");
        em.startTransaction();
        // Depth Integer.MAX_VALUE stores the whole graph along with OxAndCo: its boss, its child
        // company and both machines.
        em.store(ox, Integer.MAX_VALUE);
        em.store(beta, Integer.MAX_VALUE);
        em.closeTransaction();
        em.close();
    }

    /**
     * Collects the names in the order the query returns them; callers that don't test order sort
     * them afterwards.
     */
    private List<String> names(ComplexCondition<Company> query) throws PersistenceException
    {
        List<String> names = new ArrayList<String>();
        for (Company company : query.getEntityManager().getByComplexCondition(query))
        {
            names.add(company.getName());
        }
        return names;
    }

    /**
     * Joins the conditions with OR and runs them on a fresh manager in its own transaction,
     * closing both; the result is sorted, so only which companies match is compared.
     */
    private List<String> names(Condition... conditions) throws Exception
    {
        ComplexCondition<Company> query = new ComplexCondition<Company>(TestDatabase.manager("test"), Company.class);
        query.setPaths("boss");
        ConditionGroup group = new ConditionGroup(ConditionGroup.Operator.OR);
        for (Condition condition : conditions)
        {
            group.addCondition(condition);
        }
        query.setConditions(group);
        query.getEntityManager().startTransaction();
        List<String> names = names(query);
        query.getEntityManager().closeTransaction();
        query.getEntityManager().close();
        Collections.sort(names);
        return names;
    }

    public void testOperators() throws Exception
    {
        assertEquals(Arrays.asList("BetaWorks", "OxAndCo"), names(new Condition(null, "name", Operator.EQUALS, "OxAndCo"),
                new Condition(null, "name", Operator.EQUALS, "BetaWorks")));
        assertEquals(Arrays.asList("OxAndCo", "worldcompany"), names(new Condition(null, "name", Operator.IN, Arrays.asList("OxAndCo", "worldcompany"))));
        assertEquals(Arrays.asList("BetaWorks"), names(new Condition(null, "name", Operator.CONTAINS, "taWo")));
        assertEquals(Arrays.asList("OxAndCo"), names(new Condition(null, "name", Operator.BEGINS_WITH, "Ox")));
        assertEquals(Arrays.asList("worldcompany"), names(new Condition(null, "name", Operator.ENDS_WITH, "company")));
        // Only OxAndCo was given a boss, so the other two match IS_NULL on the boss reference.
        assertEquals(Arrays.asList("BetaWorks", "worldcompany"), names(new Condition(null, "boss", Operator.IS_NULL, null)));
        assertEquals(Arrays.asList("OxAndCo"), names(new Condition("boss", "firstname", Operator.NOT_NULL, null)));
        // The template wraps the column in upper(), so the upper-case value matches the stored
        // OxAndCo.
        assertEquals(Arrays.asList("OxAndCo"), names(new Condition(null, "name", Operator.EQUALS, "OXANDCO", "upper(${FIELD})")));
        Condition ignoreCase = new Condition(null, "name", Operator.EQUALS, "oXaNdCo");
        ignoreCase.setIgnoreCase(true);
        assertEquals(Arrays.asList("OxAndCo"), names(ignoreCase));
    }

    public void testGroupsPathsOrderLimitDistinctDepth() throws Exception
    {
        EntityManager em = TestDatabase.manager("test");
        em.startTransaction();
        // A path declared only for joining drops no row.
        ComplexCondition<Company> query = new ComplexCondition<Company>(em, Company.class);
        // Joining children and both machines would repeat OxAndCo once per joined row; distinct
        // keeps one, and companies with no boss, child or machine are still returned.
        query.setPaths("boss", "children", "maschines", "maschines/owner");
        query.setOrderBy(em.getObjectMapper(Company.class).getAttribute("name"), ComplexCondition.OrderType.DECENDING);
        query.setDistinct(true);
        assertEquals(Arrays.asList("worldcompany", "OxAndCo", "BetaWorks"), names(query));
        // The limit applies after the descending order, so only worldcompany, the first of the
        // three, is left.
        query.setLimit(1);
        assertEquals(Arrays.asList("worldcompany"), names(query));

        // (name = OxAndCo AND (child = worldcompany OR machine owner = BetaWorks)) OR name = BetaWorks
        query = new ComplexCondition<Company>(em, Company.class);
        query.setPaths("children", "maschines/owner");
        ConditionGroup or = new ConditionGroup(ConditionGroup.Operator.OR);
        ConditionGroup and = new ConditionGroup();
        and.addCondition(new Condition(null, "name", Operator.EQUALS, "OxAndCo"));
        ConditionGroup inner = new ConditionGroup(ConditionGroup.Operator.OR);
        inner.addCondition(new Condition("children", "name", Operator.EQUALS, "worldcompany"));
        inner.addCondition(new Condition("maschines/owner", "name", Operator.EQUALS, "BetaWorks"));
        and.addGroup(inner);
        or.addGroup(and);
        or.addCondition(new Condition(null, "name", Operator.EQUALS, "BetaWorks"));
        query.setConditions(or);
        query.setDistinct(true);
        // OxAndCo passes through its child worldcompany even though its machines' owner is OxAndCo
        // itself; BetaWorks passes on its name alone; worldcompany matches neither branch.
        List<String> names = names(query);
        Collections.sort(names);
        assertEquals(Arrays.asList("BetaWorks", "OxAndCo"), names);
        // The order column of the mappedBy list, swapped here, orders the machines read back.
        em.getConnection().createStatement().executeUpdate("UPDATE Maschine SET listorder = 1 - listorder");
        em.closeTransaction();

        for (int depth = 0; depth < 2; depth++)
        {
            em = TestDatabase.manager("test");
            em.startTransaction();
            ComplexCondition<SteelCompany> steel = new ComplexCondition<SteelCompany>(em, SteelCompany.class);
            steel.setDepth(depth);
            // OxAndCo is the only SteelCompany stored, so the first result is it.
            SteelCompany found = em.getByComplexCondition(steel).get(0);
            em.closeTransaction();
            // Depth 0 leaves the machines list empty; depth 1 loads both, and the swapped order
            // puts the second stored machine first.
            assertEquals(depth == 0 ? 0 : 2, found.getMaschines().size());
            assertTrue(depth == 0 || ox.getMaschines().get(1).getId() == found.getMaschines().get(0).getId());
        }
    }

    public void testNative() throws Exception
    {
        EntityManager em = TestDatabase.manager("test");
        em.startTransaction();
        ComplexCondition<Company> query = new ComplexCondition<Company>(em, Company.class);
        query.setPaths("boss");
        query.addCondition(new Condition("boss", "firstname", Operator.EQUALS, "Maddin"));
        // The native columns come back in this order, so getColumn(1) below names the second
        // entry, the boss's firstname.
        query.setNative(Arrays.asList(new AttributeByPath(null, "name"), new AttributeByPath("boss", "firstname")));
        List<NativeResult> results = em.getNativeByComplexCondition(query);
        em.closeTransaction();
        assertEquals(1, results.size());
        NativeResult result = results.get(0);
        assertEquals("OxAndCo", result.getObject(Company.class, "name"));
        assertEquals("Maddin", result.getObject(Person.class, "firstname"));
        // Only the listed columns are present, and no name of Person is among them.
        assertFalse(result.hasField(Person.class, "name"));
        assertEquals("firstname", result.getColumn(1));
    }
}
