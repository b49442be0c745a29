/*
 * Holds the display settings for one chart axis, read once from a config map. The constructor
 * copies a name, two format/label pairs and three flags, and the getters return them unchanged.
 */
package com.renranor.aardvark.config;

import java.util.Map;

/**
 * Helper class to hold config metadata
 */
public class Axis {
    private String name;
    private String format;
    private String label;
    private String format2;
    private String label2;
    private boolean visible;
    private boolean isDate;
    private boolean isString;

    public Axis(Map<String, Object> axisMap){
        // The name is read directly rather than through ConfigurationUtils, so a map without a
        // "name" key makes get return null and toString throw a NullPointerException.
        name = axisMap.get("name").toString();
        format = ConfigurationUtils.getString(axisMap, "format");
        label = ConfigurationUtils.getString(axisMap, "label");
        format2 = ConfigurationUtils.getString(axisMap, "format2");
        label2 = ConfigurationUtils.getString(axisMap, "label2");
        // The three flags come from getBool. An Axis never writes to them after construction.
        visible = ConfigurationUtils.getBool(axisMap, "visible");
        isDate = ConfigurationUtils.getBool(axisMap, "isDate");
        isString = ConfigurationUtils.getBool(axisMap, "isString");
    }

    public String getName(){
        return name;
    }

    public String getFormat(){
        return format;
    }

    public String getLabel(){
        return label;
    }

    public String getFormat2(){
        return format2;
    }

    public String getLabel2(){
        return label2;
    }
    
    public boolean isVisible(){
        return visible;
    }

    public boolean isDate(){
        return isDate;
    }

    public boolean isString(){
        return isString;
    }

}
