/*
 * Text search filter that builds a contains-text condition on a column the client picks, accepting
 * only the filter's own column or one listed under searchColumns in configuration. An empty search
 * value yields no filter.
 */
package com.renranor.aardvark.config;

import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterContainsText;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FilterSearchText extends FilterAbstract implements Filter {

    private List<Map<String, Object>> searchColumns = null;
    private boolean interactive = true;

    @SuppressWarnings("unchecked")
    public FilterSearchText(Map<String, Object> filt) {
        super(filt);

        searchColumns = (List<Map<String, Object>>) filt.get("searchColumns");

        interactive = ConfigurationUtils.getBoolWithDefault(filt, "interactive", interactive);
    }

    public List<Map<String, Object>> getSearchColumns() {
        return searchColumns;
    }

    public boolean isInteractive() {
        return interactive;
    }

    @JsonIgnore
    @Override
    public DBFilter getDBFilter(String dbname, String source, JsonNode jsonValue) {

        String searchVal = jsonValue.get("value").asText();

        if (!StringUtils.isEmpty(searchVal)) {
            JsonNode column = jsonValue.get("column");
            // path yields a missing node instead of null, so an absent columnName gives a null
            // text and isSearchColumn rejects it; jsonValue itself must hold "value" and "column".
            String colVal = column.path("columnName").textValue();
            if (isSearchColumn(colVal)) {
                return new DataFilterContainsText(dbname, source, colVal, searchVal);
            }
        }

        return null;
    }

    /**
     * Checks the filter's own column first, then each searchColumns entry's "columnName", by
     * exact, case-sensitive match.
     */
    private boolean isSearchColumn(String colVal) {
        if (colVal == null)
            return false;
        if (colVal.equals(this.getColumnName()))
            return true;
        if (searchColumns != null) {
            for (Map<String, Object> col : searchColumns) {
                if (col != null && colVal.equals(ConfigurationUtils.getString(col, "columnName")))
                    return true;
            }
        }
        return false;
    }

}
