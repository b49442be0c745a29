package com.renranor.aardvark.config;

import com.renranor.aardvark.web.FilterType;
import com.renranor.data.filter.DBFilter;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Interface for all the types of filters in Aardvark. All methods must be
 * implemented
 *
 */
public interface Filter {
    public String getName();

    public String getColumnName();

    public String getDisplayName();

    public String getGroupName();

    public boolean isVisible();

    public boolean getStartCollapsed();

    /**
     * Builds the database filter for a submitted value, or returns null when the value adds no
     * constraint.
     */
    public DBFilter getDBFilter(String dbname, String source, JsonNode jsonValue);

    public FilterType getType();
}
