/*
 * Builds the filters of one visualization from a configuration map holding a name plus "standard"
 * and "advanced" lists of filter entries, each entry turned into a Filter by FilterFactory. Lookup
 * by name then searches those two groups. A null or empty configuration leaves the name null and
 * no groups.
 */
package com.renranor.aardvark.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object containing the list of all filters to be used specifically for one
 * visualization
 *
 */
public class FilterBox {
    private String vizName = null;
    /**
     * Keyed only by "standard" or "advanced"; getFilters hands out this same map, so callers see
     * and share it directly.
     */
    private Map<String, List<Filter>> filters = new HashMap<>();

    @SuppressWarnings("unchecked")
    public FilterBox(Map<String, Object> filterConfig) {
        if (filterConfig != null && filterConfig.size() > 0) {

            this.vizName = ConfigurationUtils.getString(filterConfig, "filterVizName");

            // Standard filters
            List<Map<String, Object>> stdFilters = (List<Map<String, Object>>) filterConfig.get("standard");
            List<Filter> standardFilters = new ArrayList<Filter>();
            if (stdFilters != null && stdFilters.size() > 0) {
                for (Map<String, Object> f : stdFilters) {
                    // Entries whose type the factory has no case for come back null and are
                    // skipped, so a group may end up shorter than its configuration list.
                    Filter newFilt = FilterFactory.getFilter(f);
                    if (newFilt != null) {
                        standardFilters.add(newFilt);
                    }
                }
            }
            if (standardFilters.size() > 0) {
                filters.put("standard", standardFilters);
            }

            // Advanced filters
            List<Map<String, Object>> advFilters = (List<Map<String, Object>>) filterConfig.get("advanced");
            List<Filter> advancedFilters = new ArrayList<Filter>();
            if (advFilters != null && advFilters.size() > 0) {
                for (Map<String, Object> f : advFilters) {
                    Filter newFilt = FilterFactory.getFilter(f);
                    if (newFilt != null) {
                        advancedFilters.add(newFilt);
                    }
                }
            }
            if (advancedFilters.size() > 0) {
                filters.put("advanced", advancedFilters);
            }

        }
    }

    public String getFilterVizName() {
        return this.vizName;
    }

    public Map<String, List<Filter>> getFilters() {
        return this.filters;
    }

    /**
     * Case-insensitive, and standard filters are searched before advanced ones, so if both groups
     * hold a filter named "Region" the standard one is returned; null means no match. The name
     * must not be null, since equalsIgnoreCase is called on it.
     */
    @JsonIgnore
    public Filter getFilterByName(String name) {
        // a group is only present when it holds at least one filter
        List<Filter> standard = filters.get("standard");
        if (standard != null) {
            for (Filter f : standard) {
                if (name.equalsIgnoreCase(f.getName()))
                    return f;
            }
        }

        List<Filter> advanced = filters.get("advanced");
        if (advanced != null) {
            for (Filter f : advanced) {
                if (name.equalsIgnoreCase(f.getName()))
                    return f;
            }
        }

        return null;
    }
}
