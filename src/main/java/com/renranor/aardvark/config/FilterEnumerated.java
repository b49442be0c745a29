/*
 * Filter that restricts a column to a set of chosen values, one class serving four enumerated
 * types told apart by the type FilterFactory passes in. getDBFilter reads the chosen values from
 * the client's JSON in a shape that depends on the type: object field names for ENUMERATED_CB, key
 * fields of array elements for ENUMERATED_DB and ENUMERATED_LL, and level-tagged nodes for
 * ENUMERATED_TREE, which getDBFilterForTree groups by level. No selection yields no filter.
 */
package com.renranor.aardvark.config;

import com.renranor.aardvark.web.FilterType;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterEnumerated;
import com.renranor.data.filter.DataFilterEnumeratedTree;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterEnumerated extends FilterAbstract implements Filter {

    /**
     * Returned by getType in place of the type FilterAbstract reads from configuration.
     */
    private FilterType filterType;

    //string filter specific
    private String sourceTable;
    /**
     * These column settings are read for every type; of them only keyColumn feeds getDBFilter, the
     * rest are exposed through getters.
     */
    private String filterColumn;
    private String keyColumn;
    private String displayColumn;
    private String orderColumn;

    //enumerated tree filter specific
    private List<String> columnNames;
    private List<String> keyColumns;
    private List<String> displayColumns;

    @SuppressWarnings("unchecked")
    public FilterEnumerated(Map<String, Object> filt, FilterType ft) {
        super(filt);
        this.filterType = ft;

        this.sourceTable = ConfigurationUtils.getString(filt, "sourceTable");
        this.filterColumn = ConfigurationUtils.getString(filt, "filterColumn");
        this.keyColumn = ConfigurationUtils.getString(filt, "keyColumn");
        this.displayColumn = ConfigurationUtils.getString(filt, "displayColumn");
        this.orderColumn = ConfigurationUtils.getString(filt, "orderColumn");

        if (this.filterType == FilterType.ENUMERATED_TREE) {
            // These lists stay null for the non-tree types.
            columnNames = (List<String>) filt.get("columnNames");
            keyColumns = (List<String>) filt.get("keyColumns");
            displayColumns = (List<String>) filt.get("displayColumns");
        }
    }

    @Override
    public FilterType getType() {
        return this.filterType;
    }

    public String getSourceTable() {
        return this.sourceTable;
    }

    public String getFilterColumn() {
        return this.filterColumn;
    }

    public String getKeyColumn() {
        return this.keyColumn;
    }

    public List<String> getKeyColumns() {
        return this.keyColumns;
    }

    public String getDisplayColumn() {
        return this.displayColumn;
    }

    public List<String> getDisplayColumns() {
        return this.displayColumns;
    }

    public String getOrderColumn() {
        return this.orderColumn;
    }

    @JsonIgnore
    @Override
    public DBFilter getDBFilter(String dbname, String source, JsonNode jsonValue) {
        if (this.filterType == FilterType.ENUMERATED_TREE) {
            return this.getDBFilterForTree(dbname, source, jsonValue);
        }

        List<String> vals = new ArrayList<>();

        if (this.filterType == FilterType.ENUMERATED_CB) {
            // Every field name of the object is taken as a selected value, e.g. {"red": true,
            // "blue": true} gives [red, blue]; the field values are not read.
            Iterator<String> names = jsonValue.fieldNames();
            while (names.hasNext()) {
                String name = names.next();
                vals.add(name);
            }
        } else {
            // Expects an array of objects, each holding keyColumn; with keyColumn "id", [{"id":
            // 3}, {"id": 7}] gives ["3", "7"].
            Iterator<JsonNode> elements = jsonValue.elements();
            while (elements.hasNext()) {
                String value = elements.next().get(this.keyColumn).asText();
                vals.add(value);
            }
        }

        if (vals.size() > 0)
            return new DataFilterEnumerated(dbname, source, this.getColumnName(), vals.toArray());

        return null;
    }

    /**
     * Each field value must be an object with "level" and "key"; keys are grouped by level, e.g.
     * {"a": {"level": 0, "key": "X"}, "b": {"level": 1, "key": "Y"}, "c": {"level": 1, "key":
     * "Z"}} gives {0: [X], 1: [Y, Z]}. Field names are ignored, and an empty object yields no
     * filter.
     */
    @JsonIgnore
    public DBFilter getDBFilterForTree(String dbname, String source, JsonNode jsonNode) {
        Map<Integer, List<Object>> levelMap = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
        while (fields.hasNext()) {
            JsonNode node = fields.next().getValue();
            if (node != null) {
                Integer level = node.get("level").asInt();
                String value = node.get("key").asText();
                List<Object> valList = levelMap.get(level);
                if (valList == null) {
                    valList = new ArrayList<>();
                    levelMap.put(level, valList);
                }
                valList.add(value);
            }
        }

        if (levelMap.size() > 0) {
            return new DataFilterEnumeratedTree(dbname, source, this.columnNames, levelMap);
        }

        return null;
    }
}
