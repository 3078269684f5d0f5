/*
 * A DatabaseAdapter that does nothing in every callback and returns SQL unchanged from adjustSQL;
 * it can be used when a database needs no tuning.
 */
package de.bramezo.opa;

public class DefaultDatabaseAdapter implements DatabaseAdapter
{

    public void transactionClosed(EntityManager.ConnectionWrapper con)
    {

    }

    public void transactionStarted(EntityManager.ConnectionWrapper con)
    {

    }

    public String adjustSQL(String sql)
    {
        // Nothing to do;
        return sql;
    }

    public void connectionClosed()
    {
        
    }

    public void connectionCreated(EntityManager.ConnectionWrapper con)
    {
        
    }

}
