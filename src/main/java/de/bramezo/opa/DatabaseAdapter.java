package de.bramezo.opa;

/**
 * Hook for database-specific tweaks, notified around SQL creation, transactions and the connection
 * life cycle. DefaultDatabaseAdapter implements every method as a no-op.
 */
public interface DatabaseAdapter {

    /**
     * Prepares the SQL Code for execution. Is called after every SQL Creation.
     * You can use this to help the database to use better performance. 
     * @return
     */
    public String adjustSQL(String sql);

    /**
     * Is called before a transaction will be started.
     * @param con
     */
    public void transactionStarted(EntityManager.ConnectionWrapper con);

    /**
     * Is called after a transaction is closed.
     * @param con
     */
    public void transactionClosed(EntityManager.ConnectionWrapper con);

    /**
     * Is called after closing a jdbc connection.
     */
    public void connectionClosed();

    /**
     * Is called immediately after creation of a jdbc connection. 
     * Do not keep references to prevent memory leaks. 
     * Use only for setting properties.
     * @param con
     */
    public void connectionCreated(EntityManager.ConnectionWrapper con);


}
