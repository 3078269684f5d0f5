/*
 * Static JDBC helpers that double single quotes for SQL string literals, list tables so that
 * referenced tables come before the tables that reference them, run a text file of SQL commands,
 * and copy rows between two tables. getTables reads table names from the connection metadata, then
 * uses addTable and getImportedKeyTables to rebuild the list in foreign-key order.
 * readFileCommands executes one command per line and sends lines starting with COPYTABLE to
 * copyTable. copyTable uses quoteSQLString to build the value literals of each INSERT.
 */
package de.bramezo.opa;

import de.bramezo.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class DBUtilities
{

    /**
     * Returns the text with every single quote doubled, so it can sit inside a '...' literal; null
     * gives null, and text without a quote is returned unchanged. Example: "O'Brien's" finds the
     * quote at 1 and appends "O''", continues with "Brien's" and appends "Brien''", then appends
     * the rest "s", giving "O''Brien''s".
     */
    public static String quoteSQLString(String sql)
    {
        if(sql == null)
        {
            return null;
        }
        int pos = sql.indexOf("'");
        if(pos < 0)
        {
            return sql;
        }
        StringBuffer buf = new StringBuffer();
        while(pos >= 0)
        {
            buf.append(sql.substring(0, pos));
            buf.append("''");
            sql = sql.substring(pos + 1);
            pos = sql.indexOf("'");
        }
        buf.append(sql);
        return buf.toString();
    }

    /**
     * Prints the ordered names of all plain tables through getTables and discards the list.
     */
    public static void dump(Connection con) throws SQLException
    {
        getTables(con, null, null, null, null);
    }

    /**
     * Returns the matching table names, ordered so each table follows the tables its foreign keys
     * reference. Example: if ORDERS references CUSTOMERS, CUSTOMERS comes first whatever order the
     * metadata gives. Referenced tables are added even if the patterns or types would not match
     * them. A null types array means only "TABLE".
     */
    public static List getTables(Connection con, String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException
    {
        List tables = new ArrayList();
        DatabaseMetaData meta = con.getMetaData();
        if (types == null)
        {
            types = new String[]
            { "TABLE" };
        }
        // Parallel to tables: index i holds the schema of the table at index i, and schemaIter
        // below relies on that.
        List schemas = new ArrayList();
        java.sql.ResultSet r = meta.getTables(catalog, schemaPattern, tablePattern, types);
        while (r.next())
        {
            String table = r.getString("TABLE_NAME");
            tables.add(table);
            // Each table's foreign keys are looked up in its own schema below.
            schemas.add(r.getString("TABLE_SCHEM"));
        }
        r.close();
        // The raw metadata order is only the starting order; tables now becomes the ordered result
        // that addTable fills.
        List tmp = tables;
        tables = new ArrayList();
        Iterator iter = tmp.iterator();
        Iterator schemaIter = schemas.iterator();
        while (iter.hasNext())
        {
            String table = (String) iter.next();
            // The ordered list is shared across calls, so a table already placed by an earlier
            // call is not added again. The visited list is new for each starting table.
            addTable(con, catalog, (String) schemaIter.next(), table, tables, new ArrayList());
        }
        Iterator tableIter = tables.iterator();
        while (tableIter.hasNext())
        {
            String table = (String) tableIter.next();
            System.out.println(table);
        }
        return tables;
    }

    /**
     * Appends the referenced tables first, depth first, and then the table itself. Tables already
     * in the list are skipped, so no name is added twice. Tables already visited are skipped too,
     * so a table that references itself or a cycle of references ends.
     */
    private static void addTable(Connection con, String catalog, String schema, String table, List tables, List visited) throws SQLException
    {
        // A cycle A -> B -> A is ordered B, then A: B sees A as visited, is added first, and A
        // follows once the recursion returns.
        visited.add(table);
        List keyTables = getImportedKeyTables(con, catalog, schema, table);
        for (int i = 0; i < keyTables.size(); i++)
        {
            String keyTable = (String) keyTables.get(i);
            if (!tables.contains(keyTable) && !visited.contains(keyTable))
            {
                // The referenced table is looked up in the schema of the table that references it.
                addTable(con, catalog, schema, keyTable, tables, visited);
            }
        }
        if (!tables.contains(table))
        {
            System.out.println(table);
            tables.add(table);
        }
    }

    /**
     * Returns one PKTABLE_NAME per row of getImportedKeys. A key over several columns repeats the
     * same name, and a self-reference returns the table's own name; addTable's contains and
     * visited checks absorb both.
     */
    private static List getImportedKeyTables(Connection db, String catalog, String schema, String table) throws SQLException
    {
        List keyTables = new ArrayList();
        DatabaseMetaData meta = db.getMetaData();
        java.sql.ResultSet res = meta.getImportedKeys(catalog, schema, table);
        while (res.next())
        {
            String t = res.getString("PKTABLE_NAME");
            keyTables.add(t);
        }
        res.close();
        return keyTables;
    }

    /**
     * Reads a text file and executes each line as a new SQL Command.
     * The first line is assumed to be the character set to use.
     * A row can be prolonged by end this row with a '\'
     * @param con DatabaseConnection to use
     * @param file Textfile to read the SQL Commands from
     * @throws SQLException
     * @throws IOException
     */
    public static void readFileCommands(Connection con, File file) throws IOException, SQLException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        try
        {
            // The first line is read with the platform default charset only to test whether it
            // names a charset.
            String command = reader.readLine();
        
            String charsetName = command;
            boolean charsetSupported = false;
            try
            {
                // An illegal name throws and counts as unsupported. An empty file gives null here,
                // which also throws, so the loop below is skipped.
                charsetSupported = Charset.isSupported(charsetName);
            }
            catch(Exception ex)
            {
                //Something went wrong with Charset.isSupported(charsetName)
            }
            if(charsetSupported)
            {
                //The first line is a characterset
                reader.close(); //so close it and reopen with that characterset
                Log.getRootLogger().debug("Using Character Set: " + charsetName);
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
                reader.readLine(); //Skip first line because it was the characterset
                command = reader.readLine(); //Start with 2nd line
            }
            // If the first line was not a charset, it is executed as the first command.
            while (command != null)
            {
                // The backslash is removed and the next line is appended with no separator, so any
                // needed space must come before the backslash.
                while (command.endsWith("\\"))
                {
                    command = command.substring(0, command.length() - 1);
                    command = command + reader.readLine();
                }
                Log.getRootLogger().info("SQL Command: '" + command + "'");
                if (command.toUpperCase().startsWith("COPYTABLE"))
                {
                    // Tokens are split on whitespace: keyword, source, dest, then an init flag
                    // that is true only for "true" in any case. With fewer than four tokens,
                    // nextToken throws out of this method.
                    StringTokenizer st = new StringTokenizer(command);
                    st.nextToken();
                    copyTable(con, st.nextToken(), st.nextToken(), st.nextToken().equalsIgnoreCase("true"));
                    Log.getRootLogger().info(" successfully executed!");
                }
                else
                {
                    // Each line gets its own Statement. A failure is logged and the script goes on
                    // with the next line.
                    Statement sqlStatement = con.createStatement();
                    try
                    {
                        sqlStatement.executeUpdate(command);
                        Log.getRootLogger().info(" successfully executed!");
                    }
                    catch (Exception ex)
                    {
                        Log.getRootLogger().error("sql command failed!", ex);
                    }
                    finally
                    {
                        sqlStatement.close();
                    }
                }
                command = reader.readLine();
            }
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * Copies every row of source into dest for the columns both tables share by name. With init,
     * dest columns missing in source get '' if their type name contains CHAR in any case, and 0
     * otherwise. SQL errors are logged, not thrown, and rows already inserted stay.
     */
    public static void copyTable(Connection con, String source, String dest, boolean init)
    {
        // Two statements are needed because running an update closes the statement's current
        // result set. The source rows are read through sqlStatement, so the inserts run on
        // statement without closing them.
        try (Statement statement = con.createStatement(); Statement sqlStatement = con.createStatement())
        {
            String sql = "SELECT * FROM " + source;
            ResultSet sourceResult = sqlStatement.executeQuery(sql);
            sql = "SELECT * FROM " + dest;
            ResultSet destResult = statement.executeQuery(sql);
            ResultSetMetaData sourceMetaData = sourceResult.getMetaData();
            ResultSetMetaData destMetaData = destResult.getMetaData();
            java.util.Vector matchingColumns = new java.util.Vector();
            java.util.Vector columnTypeNames = new java.util.Vector();
            java.util.Vector sourceColumns = new java.util.Vector();
            java.util.Vector destColumns = new java.util.Vector();
            for (int i = 1; i <= sourceMetaData.getColumnCount(); i++)
            {
                sourceColumns.addElement(sourceMetaData.getColumnName(i));
            }
            for (int i = 1; i <= destMetaData.getColumnCount(); i++)
            {
                destColumns.addElement(destMetaData.getColumnName(i));
                // The type names stay index-aligned with destColumns, so the init branch below can
                // look up a column's type by the same i.
                columnTypeNames.addElement(destMetaData.getColumnTypeName(i));
            }
            for (int i = 0; i < sourceColumns.size(); i++)
            {
                // Names are matched with equals, so case must agree exactly.
                if (destColumns.contains(sourceColumns.elementAt(i)))
                {
                    matchingColumns.addElement(sourceColumns.elementAt(i));
                }
            }
            // The column list is the matching columns in source order, then, with init, the
            // dest-only columns; the values below are appended in the same order.
            String sqlbase = "INSERT INTO " + dest + " (";
            for (int i = 0; i < matchingColumns.size(); i++)
            {
                sqlbase = sqlbase + matchingColumns.elementAt(i) + ",";
            }
            if (init)
            {
                for (int i = 0; i < destColumns.size(); i++)
                {
                    if (!matchingColumns.contains(destColumns.elementAt(i)))
                    {
                        sqlbase = sqlbase + destColumns.elementAt(i) + ",";
                    }
                }
            }
            // Drops the trailing comma left by the loops.
            sqlbase = sqlbase.substring(0, sqlbase.length() - 1);
            sqlbase = sqlbase + ") VALUES (";
            while (sourceResult.next())
            {
                sql = sqlbase;
                for (int i = 0; i < matchingColumns.size(); i++)
                {
                    // Every value, numbers included, is written as a quoted string literal; NULL stays NULL.
                    String value = sourceResult.getString((String) matchingColumns.elementAt(i));
                    sql = sql + (value == null ? "NULL," : "'" + quoteSQLString(value) + "',");
                }
                if (init)
                {
                    for (int i = 0; i < destColumns.size(); i++)
                    {
                        if (!matchingColumns.contains(destColumns.elementAt(i)))
                        {
                            // Example: VARCHAR gets '', while INTEGER or DATE gets 0.
                            if (((String) columnTypeNames.elementAt(i)).toUpperCase().indexOf("CHAR") >= 0)
                            {
                                sql = sql + "'',";
                            }
                            else
                            {
                                sql = sql + "0,";
                            }
                        }
                    }
                }
                // Drops the trailing comma before closing the VALUES list.
                sql = sql.substring(0, sql.length() - 1);
                sql = sql + ")";
                System.out.println("SQL:  " + sql);
                statement.executeUpdate(sql);
                System.out.println("entry copied");
            }
        }
        catch (SQLException sex)
        {
            System.out.println(" aborted");
            Log.getRootLogger().error(sex);
        }
    }
}
