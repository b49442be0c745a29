/*
 * Numeric range filter whose configured bounds are BigDecimals, with a missing bound standing in
 * as a Float infinity. getDBFilter reads the client's "lo;hi" string, fills empty parts from the
 * defaults, and passes on only the bounds that differ from them.
 */
package com.renranor.aardvark.config;

import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterNumericRange;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.Map;

public class FilterNumericRange extends FilterAbstract implements Filter {

    private static final String POSITIVE_INFINITY = "Infinity";
    private static final String NEGATIVE_INFINITY = "-Infinity";

    private Number min;
    private Number max;

    public FilterNumericRange(Map<String, Object> filt) {
        super(filt);

        String sMin = ConfigurationUtils.getString(filt, "min");
        String sMax = ConfigurationUtils.getString(filt, "max");

        if (!ConfigurationUtils.isNullOrEmpty(sMin)) {
            // Malformed text throws NumberFormatException out of the constructor.
            min = new BigDecimal(sMin);
        } else {
            min = Float.NEGATIVE_INFINITY;
        }

        if (!ConfigurationUtils.isNullOrEmpty(sMax)) {
            max = new BigDecimal(sMax);
        } else {
            max = Float.POSITIVE_INFINITY;
        }
    }

    public Number getMin() {
        return this.min;
    }

    public Number getMax() {
        return this.max;
    }

    @Override
    @JsonIgnore
    public DBFilter getDBFilter(String dbname, String source, JsonNode jsonValue) {
        // split drops trailing empty parts, so "5" and "5;" both give one part and the upper bound
        // keeps its default; "" gives one empty part and so no filter.
        String[] vals = jsonValue.get("value").asText().split(";");

        Number valMin = this.min;
        if (vals.length > 0 && !vals[0].isEmpty()) {
            valMin = NEGATIVE_INFINITY.equals(vals[0]) ? Float.NEGATIVE_INFINITY : new BigDecimal(vals[0]);
        }

        Number valMax = this.max;
        if (vals.length > 1 && !vals[1].isEmpty()) {
            valMax = POSITIVE_INFINITY.equals(vals[1]) ? Float.POSITIVE_INFINITY : new BigDecimal(vals[1]);
        }

        // Only return a filter if the values are different from the defaults
        boolean isLowerDefault = false;
        // A bound is default only when both sides have the same class; BigDecimals compare by
        // value, so "5.0" matches a configured 5, while a Float infinity only matches an infinity.
        // Example: configured min 0 and no max with client "0;100" gives a lower default and an
        // upper BigDecimal against a Float infinity, so the filter gets (null, 100).
        if (min.getClass().equals(valMin.getClass())) {
            if (min instanceof BigDecimal)
                isLowerDefault = ((BigDecimal) min).compareTo((BigDecimal) valMin) == 0;
            else
                isLowerDefault = min.equals(valMin);
        }

        boolean isUpperDefault = false;
        if (max.getClass().equals(valMax.getClass())) {
            if (max instanceof BigDecimal)
                isUpperDefault = ((BigDecimal) max).compareTo((BigDecimal) valMax) == 0;
            else
                isUpperDefault = max.equals(valMax);
        }

        if (!isLowerDefault && !isUpperDefault) {
            return new DataFilterNumericRange(dbname, source, this.getColumnName(), valMin, valMax);
        } else if (!isLowerDefault) {
            return new DataFilterNumericRange(dbname, source, this.getColumnName(), valMin, null);
        } else if (!isUpperDefault) {
            return new DataFilterNumericRange(dbname, source, this.getColumnName(), null, valMax);
        }

        return null;
    }
}
