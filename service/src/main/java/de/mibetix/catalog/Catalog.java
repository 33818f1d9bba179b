/*
 * Parses a schema script into lists of tables, indices and foreign keys, and replays or drops them
 * over JDBC. parse splits the script into statements, and add sorts each one by regular expression
 * into an entry of {name, table, statement}; JdbcCatalog fills the same lists from a live database
 * with null statements. Every create and drop method goes through execute, which formats one SQL
 * string per entry from its positional fields: %1$s is the name, %2$s the table and %3$s the
 * statement. create skips entries without a statement, so a catalog read from a live database can
 * be dropped but not created.
 */
package de.mibetix.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The structure of a database: tables, views, indices and foreign keys, each as {name, table, create
 * statement} (the statement is null where the catalog was read from a live database).
 */
public class Catalog {

    /**
     * (?is) makes the match case-insensitive and lets .* run over line breaks, and matches()
     * requires the whole statement to fit, so a multi-line create table still matches.
     */
    private static final Pattern TABLE = Pattern.compile("(?is)create\\s+table\\s+([\\w.]+).*");
    private static final Pattern INDEX = Pattern.compile("(?is)create\\s+(?:unique\\s+)?index\\s+([\\w.]+)\\s+on\\s+([\\w.]+).*");
    private static final Pattern FOREIGN_KEY =
        Pattern.compile("(?is)alter\\s+table\\s+([\\w.]+)\\s+add\\s+constraint\\s+([\\w.]+)\\s+foreign\\s+key.*");

    /**
     * Package-private so JdbcCatalog can fill them; views are filled only there, since add has no
     * case for a view.
     */
    final List<String[]> tables = new ArrayList<String[]>();
    final List<String[]> views = new ArrayList<String[]>();
    final List<String[]> indices = new ArrayList<String[]>();
    final List<String[]> foreignKeys = new ArrayList<String[]>();

    /** Reads a schema file: statements end with ';' at a line end, '--' comments stand on their own lines. */
    public static Catalog parse(String sql) {
        Catalog c = new Catalog();
        StringBuilder b = new StringBuilder();
        // Only whole-line '--' comments are skipped; a '--' after code stays in the statement.
        // Example: the lines 'create table a (', 'x int' and ');' are joined with line breaks and
        // passed to add without the final ';'.
        for (String line : sql.split("\\r?\\n")) {
            String l = line.trim();
            if (l.startsWith("--")) {
                continue;
            }
            b.append(line).append('\n');
            // A ';' counts only at the end of a trimmed line, so one inside a line does not split
            // the statement.
            if (l.endsWith(";")) {
                String s = b.toString().trim();
                c.add(s.substring(0, s.length() - 1).trim());
                b.setLength(0);
            }
        }
        // A last statement without ';' is still added; empty or blank input adds nothing and
        // yields an empty catalog.
        if (!b.toString().trim().isEmpty()) {
            c.add(b.toString().trim());
        }
        return (c);
    }

    /**
     * The name resolves as in Class.getResourceAsStream, so a leading '/' searches from the
     * classpath root; a missing resource becomes an IOException instead of a null stream.
     */
    public static Catalog fromResource(String name) throws IOException {
        try (InputStream in = Catalog.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("not found: " + name);
            }
            return (parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private void add(String s) {
        Matcher m;
        if ((m = TABLE.matcher(s)).matches()) {
            this.tables.add(new String[] { m.group(1), m.group(1), s });
        }
        else if ((m = INDEX.matcher(s)).matches()) {
            this.indices.add(new String[] { m.group(1), m.group(2), s });
        }
        else if ((m = FOREIGN_KEY.matcher(s)).matches()) {
            // The constraint name goes first and the table second to fit 'alter table %2$s drop
            // constraint %1$s'; constraint fk_x on table orders gives 'alter table orders drop
            // constraint fk_x'.
            this.foreignKeys.add(new String[] { m.group(2), m.group(1), s });
        }
        else {
            // Any other statement, such as create view or insert, throws here and aborts the whole
            // parse.
            throw new IllegalArgumentException("unknown statement: " + s);
        }
    }

    public List<String> getTableNames() {
        List<String> l = new ArrayList<String>();
        for (String[] t : this.tables) {
            l.add(t[0]);
        }
        return (l);
    }

    public void createTables(Connection con, int isolation, boolean ignoreErrors, PrintWriter log) throws SQLException {
        this.create(this.tables, con, isolation, ignoreErrors, log);
    }

    public void createIndices(Connection con, int isolation, boolean ignoreErrors, PrintWriter log) throws SQLException {
        this.create(this.indices, con, isolation, ignoreErrors, log);
    }

    public void createForeignKeys(Connection con, int isolation, boolean ignoreErrors, PrintWriter log) throws SQLException {
        this.create(this.foreignKeys, con, isolation, ignoreErrors, log);
    }

    public void dropViews(Connection con, int isolation, boolean ignoreErrors, PrintWriter log) throws SQLException {
        this.execute(this.views, "drop view %1$s", con, isolation, ignoreErrors, log);
    }

    public void dropIndices(Connection con, int isolation, boolean ignoreErrors, PrintWriter log) throws SQLException {
        this.execute(this.indices, "drop index %1$s", con, isolation, ignoreErrors, log);
    }

    public void dropForeignKeys(Connection con, int isolation, boolean ignoreErrors, PrintWriter log) throws SQLException {
        this.execute(this.foreignKeys, "alter table %2$s drop constraint %1$s", con, isolation, ignoreErrors, log);
    }

    /**
     * Tables are dropped in the reverse of their script order; the copy leaves the catalog's own
     * list untouched.
     */
    public void dropTables(Connection con, int isolation, boolean ignoreErrors, PrintWriter log) throws SQLException {
        List<String[]> l = new ArrayList<String[]>(this.tables);
        Collections.reverse(l);
        this.execute(l, "drop table %1$s", con, isolation, ignoreErrors, log);
    }

    private void create(List<String[]> items, Connection con, int isolation, boolean ignoreErrors, PrintWriter log)
        throws SQLException {
        List<String[]> l = new ArrayList<String[]>();
        for (String[] i : items) {
            // Entries read by JdbcCatalog carry a null statement and are skipped, since there is
            // nothing to run for them.
            if (i[2] != null) {
                l.add(i);
            }
        }
        this.execute(l, "%3$s", con, isolation, ignoreErrors, log);
    }

    /** Runs the statement made of format and each item, commits unless auto-commit; ignoreErrors: log and go on. */
    private void execute(List<String[]> items, String format, Connection con, int isolation, boolean ignoreErrors,
        PrintWriter log) throws SQLException {
        // The isolation level is set on the caller's connection and stays set after the call.
        con.setTransactionIsolation(isolation);
        try (Statement s = con.createStatement()) {
            for (String[] i : items) {
                // The cast passes the array's elements as separate format arguments instead of the
                // whole array as one.
                String sql = String.format(format, (Object[])i);
                if (log != null) {
                    // Each statement is logged with ';' before it runs, and failures are logged as
                    // '--' lines, so the log reads as a script.
                    log.println(sql + ";");
                }
                try {
                    s.execute(sql);
                }
                catch (SQLException e) {
                    if (!ignoreErrors) {
                        // Without ignoreErrors, the first failure ends the loop and the commit
                        // below is skipped.
                        throw e;
                    }
                    if (log != null) {
                        log.println("-- " + e.getMessage());
                    }
                }
            }
        }
        // With auto-commit off, the statements of this call are committed together at the end.
        if (!con.getAutoCommit()) {
            con.commit();
        }
        if (log != null) {
            log.flush();
        }
    }
}
