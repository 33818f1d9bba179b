/*
 * Builds a Catalog from a live database's metadata: first the views, then each table with its
 * indices and the foreign keys it imports, all with null statements. Each metadata result set goes
 * through names, which collects distinct names in the order the driver returns them.
 */
package de.mibetix.catalog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the structure of a live database from its DatabaseMetaData (schema APP on Derby). Names are
 * kept in lower case; the indices that back constraints (Derby names them SQL...) are left out.
 */
public class JdbcCatalog {

    /** name: the database's name, for messages only. */
    public static Catalog load(Connection con, int isolation, String name) throws SQLException {
        con.setTransactionIsolation(isolation);
        DatabaseMetaData md = con.getMetaData();
        String schema = md.getDatabaseProductName().contains("Derby") ? "APP" : con.getSchema();
        Catalog c = new Catalog();
        for (String v : names(md.getTables(null, schema, "%", new String[] { "VIEW" }), "TABLE_NAME", null)) {
            c.views.add(new String[] { lower(v), null, null });
        }
        // The metadata calls below get t as the database reports it; only the stored entries are
        // lower-cased.
        for (String t : names(md.getTables(null, schema, "%", new String[] { "TABLE" }), "TABLE_NAME", null)) {
            String table = lower(t);
            c.tables.add(new String[] { table, table, null });
            // getIndexInfo returns one row per index column, so a two-column index yields its name
            // twice; the set in names keeps one.
            for (String i : names(md.getIndexInfo(null, schema, t, false, true), "INDEX_NAME", "SQL\\d.*")) {
                c.indices.add(new String[] { lower(i), table, null });
            }
            for (String f : names(md.getImportedKeys(null, schema, t), "FK_NAME", null)) {
                c.foreignKeys.add(new String[] { lower(f), table, null });
            }
        }
        // Commits any transaction the metadata queries opened when auto-commit is off.
        if (!con.getAutoCommit()) {
            con.commit();
        }
        return (c);
    }

    private static Set<String> names(ResultSet r, String column, String skip) throws SQLException {
        Set<String> s = new LinkedHashSet<String>();
        try {
            while (r.next()) {
                String n = r.getString(column);
                // Null names, as in the statistics rows getIndexInfo may return, are dropped; skip
                // must match the whole name.
                if (n != null && (skip == null || !n.matches(skip))) {
                    s.add(n);
                }
            }
        }
        finally {
            r.close();
        }
        return (s);
    }

    private static String lower(String s) {
        // Locale.ROOT keeps the result independent of the default locale; under a Turkish locale
        // 'ID' still becomes 'id'.
        return (s.toLowerCase(Locale.ROOT));
    }
}
