package de.mibetix.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Restores an XML backup; the key columns named here take the given values. (The online restore is
 * refused, so only the key replacements are kept.)
 */
public class RestoreByXMLStructure {

    /**
     * Column name to value, in insertion order; a second call for the same column replaces its
     * value.
     */
    private final Map<String, Object> keyReplacements = new LinkedHashMap<String, Object>();

    public void addKeyReplacement(String column, Object value) {
        this.keyReplacements.put(column, value);
    }
}
