/*
 * Names the filter kinds a configuration can request, such as number and date ranges, text search,
 * a single value and several enumerated variants. Each kind can be resolved from its configuration
 * name.
 */
package com.renranor.aardvark.web;

public enum FilterType {
    NUMBER_RANGE("numberRange"), DATE_RANGE("dateRange"),
    SEARCH_TEXT("searchText"), SINGLE_VALUE("singleValue"),
    ENUMERATED_CB("enumerated_cb"), ENUMERATED_DB("enumerated_db"),
    ENUMERATED_LL("enumerated_ll"),
    ENUMERATED_TREE("enumerated_tree");

    private String confName;

    private FilterType(String pConfName) {
        this.confName = pConfName;
    }

    /**
     * Matching ignores case, so "DATERANGE" yields DATE_RANGE. A null or unknown name throws
     * IllegalArgumentException and is never mapped to a default.
     */
    public static FilterType fromConfName(String name) {
        if (null != name) {
            for (FilterType ft : values()) {
                if (name.equalsIgnoreCase(ft.confName)) {
                    return ft;
                }
            }
        }
        throw new IllegalArgumentException("No Filter Type with name " + name
            + " found.");
    }

}
