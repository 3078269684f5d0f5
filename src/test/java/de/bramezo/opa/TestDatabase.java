package de.bramezo.opa;

/**
 * Test helper: new EntityManagers on the test configuration, and fresh tables.
 */
class TestDatabase
{
    static EntityManager manager(String database) throws ConfigurationException
    {
        EntityManager em = new EntityManager(database);
        em.loadConfiguration(TestDatabase.class.getResource("/opa.config"));
        return em;
    }

    /**
     * Rebuilds the tables, with the order column of Company.maschines in Maschine's table.
     */
    static void rebuild() throws Exception
    {
        EntityManager em = manager("test");
        em.startTransaction();
        em.rebuildTables();
        em.getConnection().createStatement().executeUpdate("ALTER TABLE Maschine ADD COLUMN listorder int4");
        em.closeTransaction();
        em.close();
    }
}
