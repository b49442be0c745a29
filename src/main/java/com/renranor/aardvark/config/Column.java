/*
 * Describes one visualization column, parsed from a config map. Field initializers first take
 * defaults from fieldMap, the constructor then overrides them from the map, and checkValues
 * cross-checks the type against the pattern and the two color settings. getValue reads this
 * column's entry from a data row.
 */
package com.renranor.aardvark.config;

import com.renranor.aardvark.web.ColumnType;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.html.CSS;

/**
 * A Column specifies metadata for a column in a visualization
 */
public class Column extends ValidationBase{

    // load the fields we need to perform field validations when parsing conf file
    static HashMap<String, Object> fieldMap = null;
    static{
        // fieldMap is both the key list passed to validateFields and the source of the defaults in
        // the field initializers below, so editing an entry changes both.
        fieldMap = new HashMap<>();
        // general
        //-----------------------------------------------
        fieldMap.put("name", "");
        fieldMap.put("displayName", "");
        fieldMap.put("visible", true);
        fieldMap.put("type", "colDefault");
        fieldMap.put("pattern","");
        fieldMap.put("hoverText","");
        fieldMap.put("colorRange","");
        fieldMap.put("colorProperty","");
    }

    private String name;

    /**
     * Initializers run before the constructor body. A Column built from a null map therefore keeps
     * these defaults, and its name stays null.
     */
    private String displayName = (String)fieldMap.get("displayName");

    private boolean visible = (Boolean)fieldMap.get("visible");

    private ColumnType type = ColumnType.fromConfName((String)fieldMap.get("type"));

    private String pattern = (String)fieldMap.get("pattern");

    private String hoverText = (String)fieldMap.get("hoverText");

    private String colorRange = (String)fieldMap.get("colorRange");

    private String colorProperty = (String)fieldMap.get("colorProperty");

    public Column(Map<String,Object> columnMap, String parent) throws ConfigurationException {
        if (columnMap == null){
            return;
        }

        // The cast means a non-string name fails with a ClassCastException before validation.
        name = (String)columnMap.get("name");
        validateFields(columnMap, fieldMap, name, this.getClass(), parent);

        displayName = ConfigurationUtils.getString(columnMap, "displayName");
        // The display name falls back to the column name, so name "STATUS" with no displayName
        // shows as "STATUS".
        if (ConfigurationUtils.isNullOrEmpty(displayName)){
            displayName = name;
        }
        visible = ConfigurationUtils.getBoolWithDefault(columnMap, "visible", Boolean.valueOf(true));
        String typeStr = (String)columnMap.get("type");
        // The type is replaced only when the key is present. A null result from the lookup is
        // rejected in checkValues as "invalid type".
        if (typeStr != null){
            type = ColumnType.fromConfNameNoDefault(typeStr);
        }
        pattern = ConfigurationUtils.getString(columnMap, "pattern");
        hoverText = ConfigurationUtils.getString(columnMap, "hoverText");
        colorRange = ConfigurationUtils.getString(columnMap, "colorRange");
        colorProperty = ConfigurationUtils.getString(columnMap, "colorProperty");

        // This must run last because it reads type, pattern, colorRange and colorProperty after
        // they have all been set.
        checkValues(columnMap, parent);
    }

    /**
    * Non-field checks
    * @param columnMap
    * @return true if all OK, or throws ConfigurationException
    */
    boolean checkValues(Map<String,Object> columnMap, String parent)
    throws ConfigurationException
    {
        Class<?> cls = this.getClass();

        if (type == null){
            throwConfigEx("invalid type", name, cls, parent);
        }

        // A numeric pattern is validated by constructing a DecimalFormat and discarding it.
        // "#,##0.00" passes, while any exception the constructor throws becomes a configuration
        // error.
        if (type == ColumnType.NUMERIC_COLUMN){
            try{
                new DecimalFormat(pattern);
            }catch (Exception e){
                throwConfigEx("invalid DecimalFormat pattern", name, cls, parent);
            }

        } else if (type == ColumnType.DATE_COLUMN){
            try{
                new SimpleDateFormat(pattern);
            }catch (Exception e){
                throwConfigEx("invalid SimpleDateFormat pattern", name, cls, parent);
            }
        } else if (type == ColumnType.DEFAULT_COLUMN){
            // For the default type, a pattern key is only logged and not rejected.
            if (columnMap.containsKey("pattern")){
                logConfigDefaultMsg("pattern field ignored (colDefault type)", name, cls, parent);
            }
        }

        boolean isColorRangeEmpty = ConfigurationUtils.isNullOrEmpty(colorRange);
        // An absent colorRange key is allowed, but a key that is present with a null or empty
        // value is an error.
        if (columnMap.containsKey("colorRange") && isColorRangeEmpty){
            throwConfigEx("null or empty colorRange", name, cls, parent);
        }

        boolean isColorPropertyEmpty = ConfigurationUtils.isNullOrEmpty(colorProperty);
        // A colorProperty must be an attribute that Swing's CSS class recognises and must end in
        // "color" under a whole-string match. "background-color" passes both checks, while
        // "border-width" fails the second.
        if (columnMap.containsKey("colorProperty") && !isColorPropertyEmpty) {
            // check if it's valid
            if (CSS.getAttribute(colorProperty) == null){
                throwConfigEx("invalid colorProperty ["+colorProperty+"]", name, cls, parent);
            } 
            if (!colorProperty.matches(".*color")){
                throwConfigEx("non-color attribute ["+colorProperty+"] specified in colorProperty", name, cls, parent);
            }
        }
        // colorRange and colorProperty must be set together. For example, colorRange "heat" with
        // no colorProperty fails here, and the reverse fails on the next check.
        if (!isColorRangeEmpty && isColorPropertyEmpty){
            throwConfigEx("specified colorRange without colorProperty", name, cls, parent);
        }
        if (isColorRangeEmpty && !isColorPropertyEmpty){
            throwConfigEx("specified colorProperty without colorRange", name, cls, parent);
        }

        return true;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHoverText() {
        return hoverText;
    }

    public String getColorRange() {
        return colorRange;
    }

    public String getColorProperty() {
        return colorProperty;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isVisible() {
        return visible;
    }

    public ColumnType getType() {
        return type;
    }

    /**
    * The value of this column in the given row.
    *
    * @param row
    * @return value of this column in the given row, or empty string if absent
    */
    public Object getValue(Map<String,Object> row){
        
        // Rows are looked up by column name. A missing key and a stored null both produce an empty
        // string rather than null.
        Object field = row.get(name);

        // if the value is null, change it to empty string
        return field != null? field : "";
    }
}
