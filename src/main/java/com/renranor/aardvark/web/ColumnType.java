/*
 * Resolves configuration names like "colDate" to column kinds, ignoring case. One lookup returns
 * null on a miss, and the other falls back to DEFAULT_COLUMN.
 */
package com.renranor.aardvark.web;

public enum ColumnType {
    DEFAULT_COLUMN("colDefault"), PATTERN_COLUMN("colPattern"), DATE_COLUMN(
        "colDate"), NUMERIC_COLUMN("colNumber");

    private String confName;

    private ColumnType(String pConfName) {
        this.confName = pConfName;
    }

    /**
     * Returns null for a null or unmatched name, so a caller can tell an absent setting from an
     * explicit default.
     */
    public static ColumnType fromConfNameNoDefault(String name) {
        if (name == null) {
            return null;
        }
        for (ColumnType ct : ColumnType.values()) {
            if (name.equalsIgnoreCase(ct.confName)) {
                return ct;
            }
        }
        return null;
    }

    /**
     * Wraps the no-default lookup, so "colnumber" gives NUMERIC_COLUMN and "colFoo" gives
     * DEFAULT_COLUMN.
     */
    public static ColumnType fromConfName(String name) {
        ColumnType result = fromConfNameNoDefault(name);
        if (result == null) {
            result = DEFAULT_COLUMN;
        }
        return result;
    }
}
