/*
 * Reads a list visualization's sort orderings, page size and display flags from a configuration
 * map. buildSortOrders turns each ordering entry into a display name and a comma-joined attribute
 * string. It also registers the first entry under null and under the empty name, so
 * getSortOrderForName falls back to it when no ordering is chosen. The page size comes from the
 * map or the application-wide default, and it is merged into the size options when those are
 * given.
 */
package com.renranor.aardvark.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisualizationList extends Visualization {
    private Map<String, String> sortOrderMap;
    private List<String> sortOrderList;
    private int resultSetSize;
    private ArrayList<Integer> resultSetSizeOptions;
    private boolean showControls ;
    private boolean deferRender;



    public VisualizationList(Map<String, Object> viz) throws ConfigurationException {
        super(viz);
        if (viz == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<Object> orderConfig = (List<Object>) viz.get("ordering");

        // Runs before the dataSource check, so a missing ordering list is reported first.
        buildSortOrders(orderConfig);

        // A dataSource is required
        if (ConfigurationUtils.isNullOrEmpty(getDataSource())) {
            throw new ConfigurationException("Missing dataSource for visualization [ " + getName() + " ]");
        }

        String resultSetString = ConfigurationUtils.getString(viz, "resultSetSize");
        if (!ConfigurationUtils.isNullOrEmpty(resultSetString)) {
            // Non-numeric text makes parseInt throw NumberFormatException rather than a
            // ConfigurationException.
            resultSetSize = Integer.parseInt(resultSetString);
        } else {
            resultSetSize = Configuration.getConfiguration().getAppConfig().getDefaultListServiceResultSetSize();
        }

        resultSetSizeOptions = (ArrayList<Integer>) viz.get("resultSetSizeOptions");

        // Example: options [10, 50] with size 25 become [10, 25, 50]. The list taken from the
        // configuration map is changed in place.
        if (resultSetSizeOptions != null) {
            if (!resultSetSizeOptions.contains(resultSetSize)) {
                resultSetSizeOptions.add(resultSetSize);
                Collections.sort(resultSetSizeOptions);
            }
        }

        showControls = ConfigurationUtils.getBoolWithDefault(viz,  "showControls",  true);
        deferRender = ConfigurationUtils.getBoolWithDefault(viz,  "deferRender",  true);

    }

    private void buildSortOrders(List<Object> orderConfig) throws ConfigurationException {
        sortOrderMap = new HashMap<String, String>();
        sortOrderList = new ArrayList<String>();

        if ((orderConfig == null) || (orderConfig.size() < 1)) {
            throw new ConfigurationException("Missing or empty sort order list for visualization [ " + getName() + " ]");
        }

        // The first entry is the default. The equals check below also matches any later entry
        // equal to it.
        Object defaultOption = orderConfig.get(0);
        for (Object ord : orderConfig) {
            @SuppressWarnings("unchecked")
            Map<String, Object> ordMap = (Map<String, Object>)ord;

            if (! ordMap.containsKey("displayName")) {
                throw new ConfigurationException("Missing displayName in ordering list for visualization [ " + getName() + " ]");
            }
            String displayName = (String)ordMap.get("displayName");
            sortOrderList.add(displayName);

            if (! ordMap.containsKey("sortAttributes")) {
                throw new ConfigurationException("Missing sortAttributes in ordering list for visualization [ " + getName() + " ]");
            }
            @SuppressWarnings("unchecked")
            List<String> sortAttributes = (List<String>)ordMap.get("sortAttributes");
            // sortAttributes needs at least one element. ["name","date"] becomes "name, date".
            String firstAttribute = sortAttributes.get(0);
            StringBuilder sb = new StringBuilder(firstAttribute);
            for (String sortAttribute : sortAttributes.subList(1, sortAttributes.size())) {
                sb.append(", ").append(sortAttribute);
            }
            String sortOrder = sb.toString();

            sortOrderMap.put(displayName, sortOrder);

            // Also map the default value to the default option
            if (ord.equals(defaultOption)) {
                // HashMap accepts a null key, so a lookup with a null name returns the default
                // order.
                sortOrderMap.put(null, sortOrder);  // null value
                sortOrderMap.put("", sortOrder);    // blank value
            }
        }

    }


    @JsonIgnore
    public String getSortOrderForName(String name) {
        return sortOrderMap.get(name);
    }

    public List<String> getSortOrderList() {
        return sortOrderList;
    }

    public int getResultSetSize() {
        return resultSetSize;
    }
    public boolean getShowControls() {
    	return showControls;
    }
    public boolean getDeferRender() {
    	return deferRender;
    }

     public ArrayList<Integer> getResultSetSizeOptions() { return resultSetSizeOptions; }
}
