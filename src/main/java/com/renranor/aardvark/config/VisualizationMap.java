/*
 * Extends the list visualization with map settings. These are a required entity type, required id,
 * latitude and longitude columns, and map and tile-layer options with built-in defaults. Each
 * required column is checked by name against the visualization's columns, then replaced by that
 * column's display name when one is set, so the getters return display names. A static block runs
 * once at class load. It reads a bundled CSS resource and logs a warning when an expected marker
 * text is missing in the "dev" deployment environment.
 */
package com.renranor.aardvark.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualizationMap extends VisualizationList {
    private static final Logger logger = LoggerFactory.getLogger(VisualizationMap.class);
    /**
     * Passed to getRequiredString so its errors can name this class.
     */
    private static final String className = VisualizationMap.class.getSimpleName();

    private String detailSource;

    private String idColumn;
    private String latColumn;
    private String lonColumn;

    private String legendHtmlTemplateName;
    private boolean showLegend;

    private Map<String,Object> mapOptions;
    private List<Map<String,Object>> tileLayers;

    // For resolving issues with making adjustments to the 'leaflet.css' file when
    // upgrading AARDVARK to use a new version of Leaflet
    private static boolean leafletCssFontCommentCheckPassed = false;
    /**
     * Both flags are set only in the static block, so each check and warning happens at most once
     * per class load.
     */
    private static boolean leafletCssFontWarningIssued = false;
    private static final String LEAFLET_CSS_FILE_PATH = "/web/css/map/leaflet.css";
    private static final String LEAFLET_CSS_EXPECTED_TEXT = "commented out so fonts from the rest of the app get used";

    static {
        if (!leafletCssFontCommentCheckPassed) {
            Scanner scanner = new Scanner(VisualizationMap.class.getResourceAsStream(LEAFLET_CSS_FILE_PATH), "UTF-8");
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // resource as one string.
            String cssFileText = scanner.useDelimiter("\\A").next();
            scanner.close();

            // The warning needs three things: the marker is absent, the system property
            // avk.deploy.env (default "prod") equals "dev", and no warning has been issued yet. In
            // any other case the check is marked passed, including a missing marker outside "dev".
            if (!cssFileText.contains(LEAFLET_CSS_EXPECTED_TEXT) &&
                    System.getProperty("avk.deploy.env", "prod").equals("dev") &&
                    !leafletCssFontWarningIssued) {
                logger.warn("Did you recently upgrade AARDVARK to use a new version of Leaflet? The file [ {} ] doesn't appear to have its CSS font rule commented out anymore. Please see the comment at the top of the previous version of this file for more information about this warning.",
                            LEAFLET_CSS_FILE_PATH);
                leafletCssFontWarningIssued = true;
            } else {
                leafletCssFontCommentCheckPassed = true;
            }
        }

    }

    public VisualizationMap(Map<String, Object> viz) throws ConfigurationException {
        super(viz);

        // entityType, name and columns are inherited fields set by the superclass constructors.
        if (entityType == null) {
            logger.error("Map visualization with name {} must have an entity type defined.", name);
            throw new ConfigurationException();
        }

        detailSource = ConfigurationUtils.getString(viz, "detailSource");
        legendHtmlTemplateName = ConfigurationUtils.getString(viz, "legendHtmlTemplateName");
        showLegend = ConfigurationUtils.getBoolWithDefault(viz, "showLegend", true);

        idColumn = ConfigurationUtils.getRequiredString(viz, "idColumn", className, name);
        latColumn = ConfigurationUtils.getRequiredString(viz, "latColumn", className, name);
        lonColumn = ConfigurationUtils.getRequiredString(viz, "lonColumn", className, name);

        // Ensure that the columns needed for the map marker are part of this visualization's column set.
        Set<String> columnNames = new HashSet<>();
        for (Column c : columns) {
            columnNames.add(c.getName());
        }

        // Checks use the raw column names, before any display-name replacement, so configuration
        // must name columns by getName().
        errorIfColumnAbsentFromSet(columnNames, "idColumn", idColumn);
        errorIfColumnAbsentFromSet(columnNames, "latColumn", latColumn);
        errorIfColumnAbsentFromSet(columnNames, "lonColumn", lonColumn);

        // Example: a column named "lat_deg" with display name "Latitude" turns latColumn into
        // "Latitude"; with an empty display name it stays "lat_deg".
        idColumn = replaceWithDisplayNameIfNeeded(idColumn, columns);
        latColumn = replaceWithDisplayNameIfNeeded(latColumn, columns);
        lonColumn = replaceWithDisplayNameIfNeeded(lonColumn, columns);

        // A supplied map is used as given; otherwise the default view is zoom 4 within limits 3 to
        // 14, with the zoom control off.
        mapOptions = (Map<String,Object>) viz.get("mapOptions");
        if (mapOptions == null) {
            // CONUS
            mapOptions = new LinkedHashMap<>();
            List<Double> center = new ArrayList<>();
            center.add(39.783333);
            center.add(-103.41667);
            mapOptions.put("center", center);
            mapOptions.put("zoom", 4);
            mapOptions.put("maxZoom", 14);
            mapOptions.put("minZoom", 3);
            mapOptions.put("zoomControl", false);
        }

        // With no configured layers, three named layers are used, each with detectRetina and the
        // last at 0.77 opacity.
        tileLayers = (List<Map<String,Object>>)viz.get("tileLayers");
        if (tileLayers == null) {
            // Stamen layers
            tileLayers = new ArrayList<>();

            Map<String,Object> layer1 = new LinkedHashMap<>();
            layer1.put("name", "terrain-background");

            Map<String,Object> layer1options = new LinkedHashMap<>();
            layer1options.put("detectRetina", true);
            layer1.put("options", layer1options);

            Map<String,Object> layer2 = new LinkedHashMap<>();
            layer2.put("name", "terrain-lines");

            Map<String,Object> layer2options = new LinkedHashMap<>();
            layer2options.put("detectRetina", true);
            layer2.put("options", layer2options);

            Map<String,Object> layer3 = new LinkedHashMap<>();
            layer3.put("name", "toner-labels");

            Map<String,Object> layer3options = new LinkedHashMap<>();
            layer3options.put("detectRetina", true);
            layer3options.put("opacity", 0.77);
            layer3.put("options", layer3options);

            tileLayers.add(layer1);
            tileLayers.add(layer2);
            tileLayers.add(layer3);
        }

        // A dataSource is required
        if (ConfigurationUtils.isNullOrEmpty(getDataSource())) {
            throw new ConfigurationException("Missing dataSource for visualization [ " + getName() + " ]");
        }
    }

    private void errorIfColumnAbsentFromSet(Set<String> columnNames, String columnIdentifier, String columnSourceName) throws ConfigurationException {
        if (!columnNames.contains(columnSourceName)) {
            logger.error("{} with name {} for map visualization {} is not defined in the visualization's column set", columnIdentifier, columnSourceName, name);
            throw new ConfigurationException();
        }
    }

    /**
     * Scans every column without stopping, so if several columns share the name, the last one with
     * a non-empty display name wins.
     */
    private String replaceWithDisplayNameIfNeeded(String columnName, List<Column> columns) {
        String newName = columnName;

        for (Column c : columns) {
            String displayName = c.getDisplayName();

            if (c.getName().equals(columnName) && !c.getDisplayName().isEmpty()) {
                newName = displayName;
            }
        }

        return newName;
    }

    public String getDetailSource() {
        return detailSource;
    }

    public boolean getShowLegend() {
        return showLegend;
    }

    public String getLegendHtmlTemplateName() {
        return legendHtmlTemplateName;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public String getLatColumn() {
        return latColumn;
    }

    public String getLonColumn() {
        return lonColumn;
    }

    public Map<String,Object> getMapOptions() {
        return mapOptions;
    }

    public List<Map<String,Object>> getTileLayers() {
        return tileLayers;
    }
}
