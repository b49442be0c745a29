/*
 * Picks the Visualization subclass for a configuration map from its type field and constructs it.
 * An unparseable type is logged and yields null instead of an exception, so callers must handle a
 * null result; constructor failures still propagate as ConfigurationException.
 */
package com.renranor.aardvark.config;

import com.renranor.aardvark.web.VisualizationType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualizationFactory {

    private static final Logger logger = LoggerFactory.getLogger(VisualizationFactory.class);


    public static Visualization getVisualization(Map<String, Object> viz)
            throws ConfigurationException {

        String vizType = ConfigurationUtils.getString(viz, "type");
        VisualizationType type;
        try {
            type = VisualizationType.fromString(vizType);
        } catch (IllegalArgumentException e) {
            logger.error("Invalid type [ {} ], for visualization [ {} ]", vizType, ConfigurationUtils.getString(viz, "name"));
            return null;
        }
        // CHART and FILTEREDCHART share VisualizationChart, DATATABLE and LISTVIEW share
        // VisualizationList, and KEYVALUE uses the base class; any other type returns null.
        switch (type) {
            case MAP:
                return new VisualizationMap(viz);
            case CHART:
                return new VisualizationChart(viz);
            case DATATABLE:
                return new VisualizationList(viz);
            case FILTEREDCHART:
                return new VisualizationChart(viz);
            case KEYVALUE:
                return new Visualization(viz);
            case LISTVIEW:
                return new VisualizationList(viz);
            case LINKGRAPH:
                return new VisualizationLinkGraph(viz);
            case STATIC:
                return new VisualizationStatic(viz);
            default:
                return null;
        }
    }
}
