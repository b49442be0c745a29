/*
 * Pairs each visualization kind with a short name used for lookup and a URL path segment. Several
 * kinds share the "list" path, and STATIC has an empty path.
 */
package com.renranor.aardvark.web;

public enum VisualizationType {
    MAP("map", "list"), LISTVIEW("listView", "list"), KEYVALUE("keyvalue",
        "kvs"), DATATABLE("datatable", "list"), CHART(
        "chart", "chart"), FILTEREDCHART("filteredChart", "filteredChart"), LINKGRAPH("linkGraph",
            "linkGraph"), STATIC("static", "");

    private String urlPath;

    private String shortName;

    /**
     * Arguments come short name first, then URL path, the reverse of the field declaration order
     * above.
     */
    private VisualizationType(String pShortName, String pUrlPath) {
        this.urlPath = pUrlPath;
        this.shortName = pShortName;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Matching ignores case and uses only the short name, never the URL path. So "LISTVIEW" yields
     * LISTVIEW, while "list" or null throws IllegalArgumentException.
     */
    public static VisualizationType fromString(String name) {
        if (null != name) {
            for (VisualizationType vt : values()) {
                if (name.equalsIgnoreCase(vt.shortName)) {
                    return vt;
                }
            }
        }
        throw new IllegalArgumentException("No Visualization Type with name "
            + name + " found.");
    }

}
