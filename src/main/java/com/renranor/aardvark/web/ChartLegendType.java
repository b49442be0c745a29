/*
 * Maps configuration names to chart legend kinds, ignoring case, and falls back to DYNAMIC instead
 * of failing.
 */
package com.renranor.aardvark.web;

public enum ChartLegendType {
    DYNAMIC("dynamic"), STATIC("static"), COMBO("combo"), NONE("none");
    private String confName;

    private ChartLegendType(String pConfName) {
        this.confName = pConfName;
    }

    public static ChartLegendType fromString(String name) {
        if (null != name) {
            for (ChartLegendType cdt : values()) {
                if (name.equalsIgnoreCase(cdt.confName)) {
                    return cdt;
                }
            }
        }
        // Both null and unmatched names such as "hidden" end up here, so this lookup never returns
        // null.
        return DYNAMIC;
    }
}
