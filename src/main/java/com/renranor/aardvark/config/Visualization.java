/*
 * Holds one visualization definition parsed from a configuration map, and formats row values for
 * display through its columns. The constructor checks the required fields in order: name, title,
 * an entity type id that, when non-empty, exists in the global Configuration, a valid type,
 * navigable, and a dataSource for key-value views. It then reads the optional display settings and
 * builds the Column list and FilterBox. getColumnByName feeds getColumnValueByName, which
 * getTransformedColumnValueByName uses to apply date, number or pattern formatting; pattern
 * columns resolve [[name]] tokens through the same methods. Subclasses extend the constructor with
 * type-specific fields.
 */
package com.renranor.aardvark.config;

import com.renranor.aardvark.web.VisualizationType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Visualization {
    private static final Logger logger = LoggerFactory.getLogger(Visualization.class);
    protected String name;
    private String title;
    private String dataSource;
    private String dataConnectionName; // Name of the data connection this viz uses
    private String filterColumn;
    private String color;
    private String size;
    private String colorColumn;
    private String sizeColumn;
    private String sizeRange;
    private String layoutBehavior; // Layout width fraction, defaults to 1/2
    /**
     * Space-separated HTML class list built up by appendDetailItemHTMLClass.
     */
    private String detailItemHTMLClasses;
    protected EntityType entityType;
    private VisualizationType type;
    /**
     * Column definitions in configuration order; every name lookup scans this list front to back.
     */
    protected List<Column> columns = new ArrayList<Column>();
    private FilterBox filters;
    private boolean navigable;
    private boolean exportable;

    /**
     * A null map leaves every field at its Java default, columns empty and filters null. Otherwise
     * checks run in order, so the first missing or invalid field is the one reported.
     */
    public Visualization(Map<String, Object> viz) throws ConfigurationException {
        if (viz != null) {
            this.name = ConfigurationUtils.getString(viz, "name");
            this.title = ConfigurationUtils.getString(viz, "title");
            if (ConfigurationUtils.isNullOrEmpty(this.name)) { throw new ConfigurationException(
                                                                                                "Missing visualization name, title [ "
                                                                                                        + this.title
                                                                                                        + " ]"); }
            if (ConfigurationUtils.isNullOrEmpty(this.title)) { throw new ConfigurationException(
                                                                                                 "Missing visualization title, name [ "
                                                                                                         + this.name
                                                                                                         + " ]"); }
            String entityTypeId = ConfigurationUtils.getString(viz, "entityType");
            // The entity type is looked up in the global Configuration, so this succeeds only once
            // its entity types are available there; an empty id leaves entityType null, while an
            // unknown non-empty id is logged and rejected.
            this.entityType =
                              Configuration.getConfiguration().getEntityTypes()
                                      .get(entityTypeId);
            if (entityTypeId.length() > 0 && this.entityType == null) {
                logger.error(
                             "Entity type with identifier {} defined for visualization with name {} is not defined in configuration",
                             new Object[] { entityTypeId, name });
                throw new ConfigurationException();
            }
            String vizType = ConfigurationUtils.getString(viz, "type");
            try {
                this.type = VisualizationType.fromString(vizType);
            } catch (IllegalArgumentException e) { throw new ConfigurationException(
                                                                                    "Invalid type [ "
                                                                                            + vizType
                                                                                            + " ] for visualization [ "
                                                                                            + this.name
                                                                                            + " ]"); }
            // navigable must be present as a key before its boolean is read; exportable has no
            // such presence check.
            if (!viz.containsKey("navigable")) { throw new ConfigurationException(
                                                                                  "Missing navigable field for visualization [ "
                                                                                          + this.name
                                                                                          + " ]"); }
            this.navigable = ConfigurationUtils.getBool(viz, "navigable");
            this.exportable = ConfigurationUtils.getBool(viz, "exportable");
            this.dataSource = ConfigurationUtils.getString(viz, "dataSource");
            // Only KEYVALUE visualizations require a dataSource; other types may leave it empty.
            if (ConfigurationUtils.isNullOrEmpty(this.dataSource)
                    && this.type == VisualizationType.KEYVALUE) { throw new ConfigurationException(
                                                                                                   "Missing dataSource field for visualization [ "
                                                                                                           + this.name
                                                                                                           + " ]"); }
            this.filterColumn = ConfigurationUtils.getString(viz, "filterColumn");
            this.color = ConfigurationUtils.getString(viz, "color");
            this.size = ConfigurationUtils.getString(viz, "size");
            this.colorColumn = ConfigurationUtils.getString(viz, "colorColumn");
            this.sizeColumn = ConfigurationUtils.getString(viz, "sizeColumn");
            this.sizeRange = ConfigurationUtils.getString(viz, "sizeRange");
            // Starts as an empty string rather than null so appendDetailItemHTMLClass can test
            // isEmpty before concatenating.
            this.detailItemHTMLClasses = "";
            this.layoutBehavior =
                                  ConfigurationUtils.getStringWithDefault(viz, "layoutBehavior", "1/2");
            this.dataConnectionName = ConfigurationUtils.getString(viz, "dataConnectionName");
            // Columns section is optional in the JSON
            List<Map<String, Object>> col = (List<Map<String, Object>>) viz.get("columns");
            // Context string of the form "Visualization <name>" handed to each Column.
            String parent = "Visualization " + this.name;
            if (col != null) {
                if (col.size() > 0) {
                    for (Map<String, Object> c : col) {
                        Column newCol = new Column(c, parent);
                        if (newCol != null) {
                            columns.add(newCol);
                        }
                    }
                }
            }
            // The filters map is passed as-is, null when the key is absent.
            this.filters = new FilterBox((Map<String, Object>) viz.get("filters"));
        }
    }

    public String getName() {
        return this.name;
    }

    public String getTitle() {
        return this.title;
    }

    public String getExportFilename() {
        // Spaces in the title become underscores, so title "Open Orders" gives "Open_Orders.csv".
        return StringUtils.replaceChars(this.title, " ", "_") + ".csv";
    }

    public String getDataSource() {
        return this.dataSource;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public VisualizationType getType() {
        return this.type;
    }

    public String getEndpoint() {
        // Null until a type has been parsed, as when the constructor got a null map.
        return (this.type != null) ? this.type.getUrlPath() : null;
    }

    public boolean isNavigable() {
        return this.navigable;
    }

    public boolean isExportable() {
        return this.exportable;
    }

    public String getFilterColumn() {
        return filterColumn;
    }

    public String getColor() {
        return color;
    }

    public String getSize() {
        return size;
    }

    public String getColorColumn() {
        return colorColumn;
    }

    public String getSizeColumn() {
        return sizeColumn;
    }

    public String getSizeRange() {
        return sizeRange;
    }

    public String getLayoutBehavior() {
        return layoutBehavior;
    }

    public String getDetailItemHTMLClasses() {
        return detailItemHTMLClasses;
    }

    /**
     * Appending "wide" then "bold" yields "wide bold": the first class is stored alone and later
     * ones are joined with one space.
     */
    public void appendDetailItemHTMLClass(String htmlClass) {
        if (this.detailItemHTMLClasses.isEmpty()) {
            this.detailItemHTMLClasses = htmlClass;
        } else {
            this.detailItemHTMLClasses = this.detailItemHTMLClasses + " " + htmlClass;
        }
    }

    public String getDataConnectionName() {
        return this.dataConnectionName;
    }

    public FilterBox getFilterBox() {
        return this.filters;
    }

    public Map<String, List<Filter>> getFilters() {
        // Delegates to the FilterBox built in the constructor.
        return this.filters.getFilters();
    }

    @JsonIgnore
    public Filter getFilterByName(String name) {
        return this.filters.getFilterByName(name);
    }

    public List<Column> getColumnList() {
        return this.columns;
    }

    @JsonIgnore
    public Column getColumnByName(String name) {
        // Case-insensitive scan; the first match wins, and null means no column has that name.
        for (Column e : this.columns) {
            if (name.equalsIgnoreCase(e.getName())) { return e; }
        }
        return null;
    }

    /*
     * Get a column's value by the column name
     * 
     * @param name the name of the column
     * 
     * @return the value of the column found in the row or null
     */
    @JsonIgnore
    public Object getColumnValueByName(String name, Map<String, Object> row) {
        // Null when no column matches; otherwise whatever Column.getValue extracts from the row.
        Object retval = null;
        Column col = getColumnByName(name);
        if (col != null) {
            retval = col.getValue(row);
        }
        return retval;
    }

    /*
     * Get a column's value, applying a pattern
     * 
     * @param col the column
     * 
     * @return the (possibly) transformed value of the column found in the row
     */
    @JsonIgnore
    public String getTransformedColumnValueByName(Column col, Map<String, Object> row) {
        // Returns an empty string for a null column. Otherwise the raw value is read once as a
        // string, and the column type picks the formatting; the date branch reads the raw object
        // again to test whether it is a Date.
        String retval = "";
        String patternValue = null;
        if (col != null) {
            // Precondition: the row must yield a non-null value for this column, since toString
            // runs before any branch.
            String colValue = getColumnValueByName(col.getName(), row).toString();
            switch (col.getType()) {
                case DEFAULT_COLUMN:
                    retval = colValue;
                    break;
                case DATE_COLUMN:
                    Object val = getColumnValueByName(col.getName(), row);
                    if (val instanceof Date) {
                        patternValue = col.getPattern();
                        try {
                            Date colDate = (Date) getColumnValueByName(col.getName(), row);
                            // If the pattern value is null, then just use the ISO date
                            // format as the default (ISO_DATE_FORMAT)
                            FastDateFormat fdf;
                            // An empty or missing pattern falls back to the ISO date format
                            // (year-month-day).
                            if (!ConfigurationUtils.isNullOrEmpty(patternValue)) {
                                fdf = FastDateFormat.getInstance(patternValue);
                            } else {
                                fdf = DateFormatUtils.ISO_DATE_FORMAT;
                            }
                            retval = fdf.format(colDate);
                        } catch (Exception ex) {
                            // A bad pattern or format failure is only logged, so retval keeps the
                            // empty string set at the top.
                            logger.info("Error casting string {} to Date with pattern {} - {}",
                                        new Object[] { colValue, patternValue, ex.toString() });
                        }
                    } else {
                        // A non-Date value in a date column is shown as its plain string form.
                        retval = val.toString();
                    }
                    break;
                case NUMERIC_COLUMN:
                    patternValue = col.getPattern();
                    if (!ConfigurationUtils.isNullOrEmpty(patternValue)) {
                        // With pattern "0.00", the value "3.14159" becomes a BigDecimal and is
                        // formatted as 3.14, using the default locale's decimal separator; a
                        // non-numeric value is logged and returned unchanged.
                        DecimalFormat df = new DecimalFormat(patternValue);
                        try {
                            BigDecimal bd = new BigDecimal(colValue);
                            retval = df.format(bd);
                        } catch (Exception ex) {
                            logger.info("Error formatting number {} with pattern {} - {}",
                                        new Object[] { colValue, patternValue, ex.toString() });
                            retval = colValue;
                        }
                    } else {
                        retval = colValue;
                    }
                    break;
                case PATTERN_COLUMN:
                    patternValue = col.getPattern();
                    // If there is a pattern value, process it and return it, even if there is now no
                    // string left
                    if (!ConfigurationUtils.isNullOrEmpty(patternValue)) {
                        // Each pass takes the first [[name]] token and replaces every copy of that
                        // exact token, so the loop runs until no "[[" is left, including any
                        // brought in by substituted values. With pattern "[[first]] [[last]]" and
                        // plain columns holding Ada and Lovelace, the result is "Ada Lovelace".
                        while (patternValue.contains("[[")) {
                            int start = patternValue.indexOf("[[") + 2;
                            int end = patternValue.indexOf("]]", start);
                            String cName = patternValue.substring(start, end);
                            Column replCol = getColumnByName(cName);
                            // A token naming this same column (names compared with ==) is replaced
                            // by its raw value; any other column contributes its own transformed
                            // value, which may recurse through further patterns.
                            if (replCol.getName() == col.getName()) {
                                patternValue =
                                               patternValue.replace("[[" + cName + "]]",
                                                                    getColumnValueByName(cName,
                                                                                         row).toString());
                            } else {
                                patternValue =
                                               patternValue.replace("[[" + cName + "]]",
                                                                    getTransformedColumnValueByName(replCol,
                                                                                                    row));
                            }
                        }
                        retval = patternValue;
                    } else {
                        retval = colValue;
                    }
                    break;
                default:
                    retval = colValue;
                    break;
            }
        }
        return retval;
    }

    /*
     * Get list of column names
     * 
     * @return String[] containing list of column names
     */
    @JsonIgnore
    public String[] getColumnNames() {
        // Names follow the order of the columns list and include hidden columns.
        String[] retval = new String[this.columns.size()];
        int i = 0;
        for (Column e : this.columns) {
            retval[i] = e.getName();
            i++;
        }
        return retval;
    }

    /*
     * Get a list of display names
     * 
     * @return String[] containing list of display names
     */
    public String[] getColumnDisplayNames() {
        // Display names for every column, visible or not, unlike getColumns.
        String[] retval = new String[this.columns.size()];
        int i = 0;
        for (Column e : this.columns) {
            retval[i] = e.getDisplayName();
            i++;
        }
        return retval;
    }

    /*
     * Return the map of Columns with Colored Columns
     * 
     * @return Map containing list of Colored Columns and the column
     */
    public Map<String, Column> getColoredColumns() {
        // Only visible columns with a non-empty color range are kept, keyed by display name; two
        // such columns sharing a display name leave only the later one.
        Map<String, Column> cols = new HashMap<String, Column>();
        for (Column col : this.columns) {
            if (col.isVisible() && !StringUtils.isEmpty(col.getColorRange())) {
                cols.put(col.getDisplayName(), col);
            }
        }
        return cols;
    }

    /**
     * Display names of visible columns only, in list order.
     */
    public String[] getColumns() {
        List<String> cols = new ArrayList<String>();
        for (Column e : this.columns) {
            if (e.isVisible()) {
                cols.add(e.getDisplayName());
            }
        }
        return cols.toArray(new String[0]);
    }

    @Override
    public int hashCode() {
        // Hashes columns, dataSource, name, navigable, title and type, with 1231 and 1237 being
        // Boolean.hashCode's values for true and false; exportable is left out here but checked in
        // equals, which still gives equal objects equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((columns == null) ? 0 : columns.hashCode());
        result = prime * result + ((dataSource == null) ? 0 : dataSource.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (navigable ? 1231 : 1237);
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Compares the hashed fields plus exportable; strings compare case-sensitively, and
        // columns use List.equals, so column order matters.
        Visualization other = (Visualization) obj;
        if (columns == null) {
            if (other.columns != null)
                return false;
        } else if (!columns.equals(other.columns))
            return false;
        if (dataSource == null) {
            if (other.dataSource != null)
                return false;
        } else if (!dataSource.equals(other.dataSource))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (navigable != other.navigable)
            return false;
        if (exportable != other.exportable)
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (type != other.type)
            return false;
        return true;
    }

}
