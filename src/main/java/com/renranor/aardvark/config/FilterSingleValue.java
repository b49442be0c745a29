/*
 * Checkbox-style filter: when the client's value is "true" it restricts the column to equal the
 * configured selectedValue, otherwise it adds no filter.
 */
package com.renranor.aardvark.config;

import com.renranor.data.DBCriteria;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterSingleValue;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class FilterSingleValue extends FilterAbstract implements Filter {

    private String selectedValue;
    private String checkboxDescription;

    public FilterSingleValue(Map<String, Object> filt) {
        super(filt);

        this.checkboxDescription = ConfigurationUtils.getString(filt, "checkboxDescription");
        this.selectedValue = ConfigurationUtils.getString(filt, "selectedValue");
    }

    public String getValue() {
        return this.selectedValue;
    }

    public String getCheckboxDescription() {
        return checkboxDescription;
    }

    @JsonIgnore
    @Override
    public DBFilter getDBFilter(String dbname, String source, JsonNode jsonValue) {

        if (jsonValue != null) {

            // asText gives "true" for both a JSON boolean true and the string "true", so either
            // ticks the box; any other value, including "TRUE", yields no filter.
            String val = jsonValue.get("value").asText();

            if (val.equals("true"))
                return new DataFilterSingleValue(dbname, source, this.getColumnName(), DBCriteria.Criteria.eq, this.selectedValue);
        }
        return null;
    }

}
