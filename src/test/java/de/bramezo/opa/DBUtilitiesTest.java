/*
 * Exercises DBUtilities against a PostgreSQL database. setUp drops and recreates the schema dbutil
 * with a two-row source table before each test, so every test starts from the same data, and
 * tearDown closes the connection. The tests cover string quoting, table listing and dump output,
 * copying between tables whose columns differ, and running a command file.
 */
package de.bramezo.opa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * DBUtilities on tables of the schema dbutil, which each test makes anew.
 */
public class DBUtilitiesTest extends TestCase
{
    private Connection con;
    private Statement statement;

    @Override
    protected void setUp() throws Exception
    {
        con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "");
        statement = con.createStatement();
        statement.executeUpdate("DROP SCHEMA IF EXISTS dbutil CASCADE");
        statement.executeUpdate("CREATE SCHEMA dbutil");
        statement.executeUpdate("CREATE TABLE dbutil.source (name varchar(20), amount int, note varchar(20))");
        // The quote in O'Neil gives the copy tests a value that needs escaping, and Lee's NULL
        // amount and note give them nulls to carry over.
        statement.executeUpdate("INSERT INTO dbutil.source VALUES ('O''Neil', 1, 'x'), ('Lee', NULL, NULL)");
    }

    @Override
    protected void tearDown() throws Exception
    {
        con.close();
    }

    /**
     * Renders each row as the list of its column objects, e.g. "[O'Neil, 1, null]", so a whole
     * table compares as a list of strings.
     */
    private List<String> rows(String sql) throws Exception
    {
        ResultSet result = statement.executeQuery(sql);
        List<String> rows = new ArrayList<String>();
        while (result.next())
        {
            List<Object> row = new ArrayList<Object>();
            for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
            {
                row.add(result.getObject(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    public void testQuoteSQLString()
    {
        assertEquals("O''Neil''s", DBUtilities.quoteSQLString("O'Neil's"));
        assertNull(DBUtilities.quoteSQLString(null));
    }

    public void testGetTablesAndDump() throws Exception
    {
        // parent references itself, and parent and child reference each other.
        statement.executeUpdate("CREATE TABLE dbutil.parent (id int PRIMARY KEY, up int REFERENCES dbutil.parent)");
        statement.executeUpdate("CREATE TABLE dbutil.child (id int PRIMARY KEY, parent_id int REFERENCES dbutil.parent)");
        statement.executeUpdate("ALTER TABLE dbutil.parent ADD COLUMN child_id int REFERENCES dbutil.child");
        // The expected order puts parent before child and source last, even though parent and
        // child reference each other.
        assertEquals(Arrays.asList("parent", "child", "source"), DBUtilities.getTables(con, null, "dbutil", null, null));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The dump output is captured in a buffer, and the original stream is restored in finally
        // even if dump throws.
        System.setOut(new PrintStream(printed, true));
        try
        {
            DBUtilities.dump(con);
        }
        finally
        {
            System.setOut(out);
        }
        List<String> lines = Arrays.asList(printed.toString().split(System.lineSeparator()));
        assertTrue(lines.contains("parent") && lines.contains("child"));
    }

    public void testCopyTable() throws Exception
    {
        statement.executeUpdate("CREATE TABLE dbutil.dest (name varchar(20), amount int, extra varchar(10))");
        // dest lacks note and adds extra, and the expected rows keep name and amount while leaving
        // extra null.
        DBUtilities.copyTable(con, "dbutil.source", "dbutil.dest", false);
        assertEquals(Arrays.asList("[O'Neil, 1, null]", "[Lee, null, null]"), rows("SELECT * FROM dbutil.dest"));
    }

    public void testReadFileCommands() throws Exception
    {
        File file = File.createTempFile("commands", ".sql");
        file.deleteOnExit();
        // The file starts with a charset name matching the bytes written, continues the INSERT
        // over a trailing backslash, and puts a non-SQL line between commands. With the flag true,
        // the expected rows show extra filled with an empty string and count with 0.
        Files.write(file.toPath(), ("ISO-8859-1\n"
                + "INSERT INTO dbutil.source VALUES ('M\u00fcller', \\\n2, 'y')\n"
                + "THIS IS NO SQL\n"
                + "CREATE TABLE dbutil.dest (name varchar(20), amount int, extra varchar(10), count int)\n"
                + "COPYTABLE dbutil.source dbutil.dest true\n").getBytes(StandardCharsets.ISO_8859_1));
        DBUtilities.readFileCommands(con, file);
        assertEquals(Arrays.asList("[O'Neil, 1, , 0]", "[Lee, null, , 0]", "[M\u00fcller, 2, , 0]"), rows("SELECT * FROM dbutil.dest"));
    }
}
