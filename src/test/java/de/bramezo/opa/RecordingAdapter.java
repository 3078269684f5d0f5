package de.bramezo.opa;

import java.util.ArrayList;
import java.util.List;

/**
 * Test adapter: records each callback and each SQL it is given, and narrows VARCHAR(255) to
 * VARCHAR(3) in the table Person, so that the SQL it returns is seen to be what runs.
 */
public class RecordingAdapter implements DatabaseAdapter
{
    static List<String> calls = new ArrayList<String>();

    public String adjustSQL(String sql)
    {
        calls.add(sql);
        return sql.startsWith("CREATE TABLE Person ") ? sql.replace("VARCHAR(255)", "VARCHAR(3)") : sql;
    }

    public void transactionStarted(EntityManager.ConnectionWrapper con)
    {
        calls.add("transactionStarted");
    }

    public void transactionClosed(EntityManager.ConnectionWrapper con)
    {
        calls.add("transactionClosed");
    }

    public void connectionClosed()
    {
        calls.add("connectionClosed");
    }

    public void connectionCreated(EntityManager.ConnectionWrapper con)
    {
        calls.add("connectionCreated " + (con.getConnection() != null));
    }
}
