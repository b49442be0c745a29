/*
 * Holds the settings every filter shares, read once from one entry of the filter configuration map
 * in the constructor and exposed through getters. Concrete filters extend it, declare that they
 * implement Filter, and add their own settings plus getDBFilter, which turns the value the client
 * sends for a filter into a database filter on the configured column.
 */
package com.renranor.aardvark.config;

import com.renranor.aardvark.web.FilterType;
import com.renranor.data.filter.DBFilter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public abstract class FilterAbstract {
    private String name;
    private String columnName;
    private String displayName;
    private String groupName;
    private boolean visible;
    private boolean startCollapsed;
    private FilterType type;

    public FilterAbstract(Map<String, Object> filt) {
        this.name = ConfigurationUtils.getString(filt, "name");
        this.columnName = ConfigurationUtils.getString(filt, "columnName");
        this.displayName = ConfigurationUtils.getString(filt, "displayName");
        this.groupName = ConfigurationUtils.getString(filt, "groupName");

        this.visible = ConfigurationUtils.getBool(filt, "visible");
        this.startCollapsed = ConfigurationUtils.getBool(filt, "startCollapsed");

        // The same "type" entry drives FilterFactory's choice of subclass; FilterEnumerated
        // overrides getType with the type the factory hands it.
        this.type = FilterType.fromConfName(ConfigurationUtils.getString(filt, "type"));
    }

    public String getName() {
        return this.name;
    }

    public String getColumnName() {
        return this.columnName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean getStartCollapsed() {
        return this.startCollapsed;
    }

    public FilterType getType() {
        return this.type;
    }

    public abstract DBFilter getDBFilter(String dbname, String source, JsonNode jsonValue);

}
