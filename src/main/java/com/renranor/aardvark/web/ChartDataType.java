/*
 * Maps configuration names such as "pieseries" to chart data series kinds. Matching ignores case,
 * and a null or unknown name raises an exception instead of returning a default.
 */
package com.renranor.aardvark.web;

public enum ChartDataType {
    DYNAMICSERIES("dynamicseries"), PIESERIES("pieseries"), COMBOSERIES(
        "comboseries"), PREDEFINEDSERIES("predefinedseries");
    private String confName;

    private ChartDataType(String pConfName) {
        this.confName = pConfName;
    }

    /**
     * Scans every constant in turn, so "PieSeries" resolves to PIESERIES, while null or "bar"
     * reaches the IllegalArgumentException below.
     */
    public static ChartDataType fromString(String name) {
        if (null != name) {
            for (ChartDataType cdt : values()) {
                if (name.equalsIgnoreCase(cdt.confName)) {
                    return cdt;
                }
            }
        }
        throw new IllegalArgumentException("No ChartDataType with name " + name
            + " found.");
    }
}
