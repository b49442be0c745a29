/*
 * Date range filter whose configured bounds are parsed from yyyy-MM-dd strings and kept as Dates,
 * then formatted back to that pattern to decide whether the client's bounds differ from them. Only
 * changed bounds are passed on to the database filter; an unchanged range yields no filter.
 */
package com.renranor.aardvark.config;

import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterDateRange;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterDateRange extends FilterAbstract implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(FilterDateRange.class);

    private Date min;
    private Date max;
    /**
     * Per-instance formatter used both to parse the configured bounds and to format them for
     * comparison, so both sides of the comparison share one pattern.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    public FilterDateRange(Map<String, Object> filt) {
        super(filt);
        String sMin = ConfigurationUtils.getString(filt, "min");
        String sMax = ConfigurationUtils.getString(filt, "max");
        if (!ConfigurationUtils.isNullOrEmpty(sMin)) {
            try {
                min = df.parse(sMin);
            } catch (ParseException e) {
                logger.warn("Invalid minimum date {}", sMin);
                min = null;
            }
        } else
            min = null;

        if (!ConfigurationUtils.isNullOrEmpty(sMax)) {
            try {
                max = df.parse(sMax);
            } catch (ParseException e) {
                logger.warn("Invalid maximum date {}", sMax);
                max = null;
            }
        } else
            max = null;
    }

    public Date getMin() {
        return this.min;
    }

    public Date getMax() {
        return this.max;
    }

    public String getMinStr() {
        if (min != null)
            return df.format(min);

        return "";
    }

    public String getMaxStr() {
        if (max != null)
            return df.format(max);

        return "";
    }

    @JsonIgnore
    @Override
    public DBFilter getDBFilter(String dbname, String source, JsonNode jsonValue) {
        // jsonValue must hold "min" and "max" fields. Matching is by string, so a bound equals its
        // default only when written in the same yyyy-MM-dd form; with no max configured getMaxStr
        // is "", so an empty max counts as unchanged and any other text as changed.
        if (jsonValue != null) {
            String minStr = jsonValue.get("min").asText();
            String maxStr = jsonValue.get("max").asText();

            boolean isLowerDefault = minStr.equals(this.getMinStr());
            boolean isUpperDefault = maxStr.equals(this.getMaxStr());

            if (!isLowerDefault && !isUpperDefault) {
                return new DataFilterDateRange(dbname, source, this.getColumnName(), minStr, maxStr);
            } else if (!isLowerDefault) {
                return new DataFilterDateRange(dbname, source, this.getColumnName(), minStr, null);
            } else if (!isUpperDefault) {
                return new DataFilterDateRange(dbname, source, this.getColumnName(), null, maxStr);
            }
        }
        return null;
    }

}
