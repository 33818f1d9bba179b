/*
 * Tests the database backup and the log cleanup against a Servlet subclass whose settings come
 * from a local Properties object and whose connections open a Derby database in a fresh temp
 * directory. One test builds the full schema of the PosCache catalog and inserts one user. It then
 * writes an XML backup and checks each table element, the user row and the row count in the
 * report. The other test builds the scheduler nested in Servlet by reflection and lets it run. It
 * checks that a log file aged 31 days is removed while one aged 29 days stays.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;
import de.mibetix.pos.cache.PosCache;
import net.taldatec.task.AbstractTaskScheduler;

public class BackupTest {

    /**
     * Isolation level passed to every catalog call, so that creating and reading the schema both
     * use read-committed.
     */
    private static final int RC = Connection.TRANSACTION_READ_COMMITTED;

    /**
     * JUnit 4 creates a new instance for each test method, so every test gets its own temp
     * directory and database path from these initializers.
     */
    private final File dir = Files.createTempDirectory("backup-test").toFile();
    private final String db = new File(this.dir, "pos_db").getPath();
    private final Properties settings = new Properties();
    /**
     * Sorted set of the expected table names, so that it compares equal to the set read back from
     * the database regardless of order.
     */
    private final TreeSet<String> schemaTables = new TreeSet<String>(new PosCache().getCatalog().getTableNames());

    /** The real Servlet; settings and database from here, not from JNDI. */
    private final Servlet servlet = new Servlet() {
        @Override
        public String getProperty(String name, String defaultValue) {
            return (BackupTest.this.settings.getProperty(name, defaultValue));
        }

        @Override
        public Connection getConnection(String datasourceName) throws SQLException {
            return (DriverManager.getConnection("jdbc:derby:" + BackupTest.this.db));
        }

        @Override
        public String getTomcatLogDirectory() {
            return (new File(BackupTest.this.dir, "logs").getPath());
        }
    };

    public BackupTest() throws Exception {
        // The Servlet reads these through the overridden getProperty; any other name gets the
        // default it passes in.
        this.settings.setProperty("databaseLocation", this.db);
        this.settings.setProperty("backup-dir", new File(this.dir, "backup").getPath());
        this.settings.setProperty("pos-cd", "P1");
    }

    /** The database as the start makes it from the schema, with one user. */
    private void createDatabase() throws Exception {
        // create=true makes Derby build the database, and the assert below fails if it already
        // holds tables.
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + this.db + ";create=true")) {
            assertTrue(tables(c).isEmpty());
            Catalog schema = new PosCache().getCatalog();
            // Tables, then indices, then foreign keys, so that each constraint refers to tables
            // that already exist.
            schema.createTables(c, RC, false, null);
            schema.createIndices(c, RC, false, null);
            schema.createForeignKeys(c, RC, false, null);
            assertEquals(this.schemaTables, tables(c));
            c.createStatement().executeUpdate("insert into users (login_nm, password) values ('anna', 'geheim')");
        }
    }

    private static TreeSet<String> tables(Connection c) throws SQLException {
        // Reads the live schema back through JdbcCatalog under the name pos_db and sorts its table
        // names.
        return (new TreeSet<String>(JdbcCatalog.load(c, RC, "pos_db").getTableNames()));
    }

    static void shutDown(String location) {
        try {
            // A successful Derby shutdown is reported by throwing SQLException, so that exception
            // is the expected outcome and is swallowed.
            DriverManager.getConnection("jdbc:derby:" + location + ";shutdown=true");
        }
        catch (SQLException expected) {
        }
    }

    @Test
    public void xmlBackupHoldsTablesAndRows() throws Exception {
        this.createDatabase();
        try {
            File xml = new File(this.dir, "pos.xml");
            StringWriter report = new StringWriter();
            this.servlet.backupDatabase(new PrintWriter(report), xml.getPath());
            String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
            for (String table : this.schemaTables) {
                assertTrue(table, text.contains("<table name=\"" + table + "\">"));
            }
            assertTrue(text, text.contains("<row><column name=\"LOGIN_NM\">anna</column><column name=\"PASSWORD\">geheim</column></row>"));
            assertTrue(report.toString(), report.toString().contains("users: 1"));
        }
        finally {
            // Shuts the embedded database down so its files are released even when an assertion
            // failed.
            shutDown(this.db);
        }
    }

    @Test
    public void oldLogFilesGoNewOnesStay() throws Exception {
        File logs = new File(this.dir, "logs");
        logs.mkdirs();
        File old = new File(logs, "catalina.old.log");
        File young = new File(logs, "catalina.log");
        assertTrue(old.createNewFile() && young.createNewFile());
        // 31 and 29 days put the two files on either side of the age the cleanup is expected to
        // keep.
        long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
        old.setLastModified(now - 31 * day);
        young.setLastModified(now - 29 * day);

        // Looked up by name and built with the Servlet as its only constructor argument, made
        // accessible so that the test can create it outside Servlet.
        Class<?> c = Class.forName(Servlet.class.getName() + "$PosTaskScheduler");
        Constructor<?> constructor = c.getDeclaredConstructor(Servlet.class);
        constructor.setAccessible(true);
        AbstractTaskScheduler scheduler = (AbstractTaskScheduler)constructor.newInstance(this.servlet);
        Field ts = c.getDeclaredField("startLogFileDeletionTs");
        ts.setAccessible(true);
        // The test relies on a zero startLogFileDeletionTs making the deletion due on the
        // scheduler's first passes.
        ts.setLong(scheduler, 0);
        scheduler.start();
        try {
            // Polls at most 50 x 100 ms = 5 s and leaves early once the old file is gone.
            for (int i = 0; i < 50 && old.exists(); i++) {
                Thread.sleep(100);
            }
            assertFalse(old.exists());
            assertTrue(young.exists());
        }
        finally {
            // Lets the daemon scheduler thread leave its loop even when an assertion failed.
            scheduler.shutDown();
        }
    }
}
