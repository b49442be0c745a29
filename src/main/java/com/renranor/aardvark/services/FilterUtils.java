/*
 * Keeps per-session filter values and turns them into database filter sets for visualizations and
 * chart series. Values live in one session attribute as nested maps keyed by area, then by
 * visualization or filter group, then by filter name, each holding a JSON string. getFilterData
 * and setFilterData read and write these values for every filter in the standard and advanced
 * lists. buildFilterSetForViz and buildFilterSetForSeries read the stored values back and ask each
 * configured Filter for a DBFilter, bundling the non-null ones into one DBFilterSet. Inner maps
 * are created on first access, so a read never finds a missing level.
 */
package com.renranor.aardvark.services;

import com.renranor.aardvark.config.ConfigurationUtils;
import com.renranor.aardvark.config.Filter;
import com.renranor.aardvark.config.Series;
import com.renranor.aardvark.config.Visualization;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DBFilterSet;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class FilterUtils {

    /**
     * Narrows the visualization's filters to those the series names and queries the series table
     * instead of the visualization's data source; when the narrowing returns null, the result is a
     * null filter set.
     */
    public static DBFilterSet buildFilterSetForSeries(HttpSession sess, String areaName, Visualization viz, Series ser) {
        Map<String, List<Filter>> allFilters = viz.getFilters();
        Map<String, List<Filter>> confFilters = buildSeriesFilters(allFilters, ser);
        return buildFilterSet(sess, areaName, viz, ser.getTable(), confFilters);
    }

    /**
     * Applies every configured filter of the visualization against the visualization's own data
     * source.
     */
    public static DBFilterSet buildFilterSetForViz(HttpSession sess, String areaName, Visualization viz) {
        Map<String, List<Filter>> confFilters = viz.getFilters();
        return buildFilterSet(sess, areaName, viz, viz.getDataSource(), confFilters);
    }

    /**
     * Returns null when there are no configured filters or when no filter produced a DBFilter, so
     * callers treat null as no filtering. Standard filters are processed before advanced ones,
     * which fixes their order in the set.
     */
    private static DBFilterSet buildFilterSet(HttpSession sess, String areaName, Visualization viz, String dataSource, Map<String, List<Filter>> confFilters) {
        if (confFilters != null && confFilters.size() > 0) {
            List<DBFilter> outFilters = new ArrayList<DBFilter>();
            // Loads the stored values for all configured filters at once, keyed by filter name;
            // this also records empty entries for filters that were never set.
            JsonNode filterData = getFilterData(sess, confFilters, areaName, viz.getName());
            List<Filter> allFilters = new ArrayList<Filter>();
            if (confFilters.containsKey("standard")) {
                allFilters.addAll(confFilters.get("standard"));
            }
            if (confFilters.containsKey("advanced")) {
                allFilters.addAll(confFilters.get("advanced"));
            }
            for (Filter f : allFilters) {
                JsonNode curVal = filterData.get(f.getName());
                // A stored JSON null marks the filter as inactive, so it contributes nothing.
                if (curVal.isNull()) {
                    continue;
                }
                // The Filter decides how its value maps to a DBFilter and may return null, which
                // is dropped.
                DBFilter newFilt = f.getDBFilter(ConfigurationUtils.getDataConnectionName(viz), dataSource, curVal);
                if (newFilt != null) {
                    outFilters.add(newFilt);
                }
            }
            if (outFilters.size() > 0) {
                DBFilterSet retval = new DBFilterSet(dataSource, outFilters.toArray(new DBFilter[outFilters.size()]));
                return retval;
            }
            return null;
        }
        return null;
    }

    /**
     * Example: standard [a, b], advanced [c] and a series listing b and c give {standard: [b],
     * advanced: [c]}. A category with no match is left out, so the result can be an empty map,
     * which buildFilterSet then treats like having no filters.
     */
    private static Map<String, List<Filter>> buildSeriesFilters(Map<String, List<Filter>> allFilters, Series chartSeries) {
        if (allFilters == null || allFilters.size() == 0) {
            return null;
        }
        Map<String, List<Filter>> serFilters = new HashMap<String, List<Filter>>();
        List<String> chartFilterNames = chartSeries.getFilterList();
        // A series without a filter list gets no filters at all, not all of them.
        if (chartFilterNames == null || chartFilterNames.size() == 0) {
            return null;
        }
        if (allFilters.containsKey("standard")) {
            List<Filter> stdFilters = allFilters.get("standard");
            List<Filter> seriesStdFilters = new ArrayList<Filter>();
            for (Filter f : stdFilters) {
                if (chartFilterNames.contains(f.getName())) {
                    seriesStdFilters.add(f);
                }
            }
            if (seriesStdFilters.size() != 0) {
                serFilters.put("standard", seriesStdFilters);
            }
        }
        if (allFilters.containsKey("advanced")) {
            List<Filter> advFilters = allFilters.get("advanced");
            List<Filter> seriesAdvFilters = new ArrayList<Filter>();
            for (Filter f : advFilters) {
                if (chartFilterNames.contains(f.getName())) {
                    seriesAdvFilters.add(f);
                }
            }
            if (seriesAdvFilters.size() != 0) {
                serFilters.put("advanced", seriesAdvFilters);
            }
        }
        return serFilters;

    }

    /**
     * Every filter in either list gets an entry, and its stored string is parsed as JSON. A filter
     * with a group name reads from the group's slot, so filters sharing a group in one area share
     * one value across visualizations.
     */
    public static JsonNode getFilterData(HttpSession sess, Map<String, List<Filter>> filters, String areaName, String vizName) {
        ObjectNode retval = ServiceUtils.getMapper().createObjectNode();
        List<Filter> allFilters = new ArrayList<Filter>();
        if (filters.containsKey("standard")) {
            allFilters.addAll(filters.get("standard"));
        }
        if (filters.containsKey("advanced")) {
            allFilters.addAll(filters.get("advanced"));
        }
        for (Filter f : allFilters) {
            String groupName = f.getGroupName();
            if (!ConfigurationUtils.isNullOrEmpty(groupName)) {
                String filterData = getFilterJSON(sess, areaName, groupName, f.getName());
                retval.put(f.getName(), ServiceUtils.parseJsonString(filterData));
            } else {
                String filterData = getFilterJSON(sess, areaName, vizName, f.getName());
                retval.put(f.getName(), ServiceUtils.parseJsonString(filterData));
            }
        }
        return retval;
    }

    /**
     * jsonData is one JSON object keyed by filter name, and each member is stored as its JSON
     * text. A filter missing from the object is stored as an empty string, so a save overwrites
     * every configured filter, not only the ones sent.
     */
    public static void setFilterData(HttpSession sess, Map<String, List<Filter>> filters, String areaName, String vizName, String jsonData) {
        JsonNode curNode = ServiceUtils.parseJsonString(jsonData);
        List<Filter> allFilters = new ArrayList<Filter>();
        if (filters.containsKey("standard")) {
            allFilters.addAll(filters.get("standard"));
        }
        if (filters.containsKey("advanced")) {
            allFilters.addAll(filters.get("advanced"));
        }
        for (Filter f : allFilters) {
            String groupName = f.getGroupName();
            JsonNode curFilter = curNode.get(f.getName());
            String valueToUse = curFilter != null ? curFilter.toString() : "";
            if (!ConfigurationUtils.isNullOrEmpty(groupName)) {
                setFilterJSON(sess, areaName, groupName, f.getName(), valueToUse);
            } else {
                setFilterJSON(sess, areaName, vizName, f.getName(), valueToUse);
            }
        }
    }

    /**
     * Both accessors lock on the FilterUtils class. The lock also covers the lazy creation of the
     * nested maps below, because those private helpers are reached only through these two methods.
     */
    public static synchronized void setFilterJSON(HttpSession sess, String areaName, String vizOrGroupName, String filterName, String value) {
        Map<String, String> filters = getFiltersByName(sess, areaName, vizOrGroupName);
        filters.put(filterName, value);
    }

    /**
     * A filter that was never set is recorded as an empty string on first read, so later reads and
     * getFilterData see the same empty value.
     */
    public static synchronized String getFilterJSON(HttpSession sess, String areaName, String vizOrGroupName, String filterName) {
        Map<String, String> filters = getFiltersByName(sess, areaName, vizOrGroupName);
        String retval = filters.get(filterName);
        if (retval != null) {
            return retval;
        } else {
            retval = "";
            filters.put(filterName, retval);
            return retval;
        }
    }

    /**
     * Creates and attaches an empty map on first use, so callers can put into the result directly.
     */
    private static Map<String, String> getFiltersByName(HttpSession sess, String areaName, String vizOrGroupName) {
        Map<String, Map<String, String>> areaFilters = getAreaFilters(sess, areaName);
        Map<String, String> retval = areaFilters.get(vizOrGroupName);
        if (retval != null) {
            return retval;
        }
        retval = new HashMap<String, String>();
        areaFilters.put(vizOrGroupName, retval);
        return retval;
    }

    private static Map<String, Map<String, String>> getAreaFilters(HttpSession sess, String areaName) {
        Map<String, Map<String, Map<String, String>>> fData = getFilterData(sess);
        Map<String, Map<String, String>> retval = fData.get(areaName);
        if (retval != null) {
            return retval;
        }
        retval = new HashMap<String, Map<String, String>>();
        fData.put(areaName, retval);
        return retval;
    }

    // Session-scoped store: area name -> visualization or group name -> filter name -> JSON value
    private static Map<String, Map<String, Map<String, String>>> getFilterData(HttpSession sess) {
        Object fData = sess.getAttribute("filterData");
        if (fData != null) {
            Map<String, Map<String, Map<String, String>>> retval = (Map<String, Map<String, Map<String, String>>>) fData;
            return retval;
        }
        // The map is created once per session and stored, so later calls in the same session
        // change the same maps in place.
        Map<String, Map<String, Map<String, String>>> retval = new HashMap<String, Map<String, Map<String, String>>>();
        sess.setAttribute("filterData", retval);
        return retval;
    }

}
