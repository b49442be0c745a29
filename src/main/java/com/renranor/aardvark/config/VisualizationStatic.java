/*
 * Holds a static visualization's file name, read from its configuration map and left unset when
 * the map is null.
 */
package com.renranor.aardvark.config;

import java.util.Map;

public class VisualizationStatic extends Visualization {
    private String fileName;

    public VisualizationStatic(Map<String, Object> viz) throws ConfigurationException {
        super(viz);
        if (viz == null) {
            return;
        }

        fileName = ConfigurationUtils.getString(viz, "fileName");

    }


    public String getFileName() {
        return fileName;
    }
}
