/*
 * Picks the concrete Filter class for one configuration entry from its "type" entry; the four
 * enumerated types share FilterEnumerated, which is told which one it is.
 */
package com.renranor.aardvark.config;

import com.renranor.aardvark.web.FilterType;

import java.util.Map;

public class FilterFactory {

    public static Filter getFilter(Map<String, Object> filt) {

        FilterType type = FilterType.fromConfName(ConfigurationUtils.getString(filt, "type"));

        switch (type) {

        case NUMBER_RANGE:
            return new FilterNumericRange(filt);

        case DATE_RANGE:
            return new FilterDateRange(filt);

        case SINGLE_VALUE:
            return new FilterSingleValue(filt);

        case SEARCH_TEXT:
            return new FilterSearchText(filt);

        case ENUMERATED_CB:
            return new FilterEnumerated(filt, FilterType.ENUMERATED_CB);

        case ENUMERATED_DB:
            return new FilterEnumerated(filt, FilterType.ENUMERATED_DB);

        case ENUMERATED_LL:
            return new FilterEnumerated(filt, FilterType.ENUMERATED_LL);

        case ENUMERATED_TREE:
            return new FilterEnumerated(filt, FilterType.ENUMERATED_TREE);
        }

        // Reached for any type value without a case above, returning null; FilterBox drops such
        // results rather than failing.
        return null;
    }
}
