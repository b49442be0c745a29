/*
 * Builds a validated size range from a configuration value. The value is unwrapped to a map and
 * checked against the schema in fieldMap by validateFields. Its domain entries are then parsed to
 * floats and its range entries read as strings. checkValues runs last and rejects the object
 * unless both lists hold at least two entries and are the same length. Equality and hashing use
 * only the name.
 */
package com.renranor.aardvark.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.typesafe.config.ConfigValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SizeRange extends ValidationBase {
    /**
     * Schema for validateFields: its keys are the only accepted fields, and a configured value
     * must have exactly the same class as the default stored here; a value equal to its default is
     * logged, not rejected.
     */
    static HashMap<String, Object> fieldMap = null;

    static {
        fieldMap = new HashMap<String, Object>();
        fieldMap.put("name", "");
        fieldMap.put("domain", new ArrayList<Integer>(Arrays.asList(1, 0, 1)));
        fieldMap.put("range", new ArrayList<String>(Arrays.asList("black", "white", "black")));
    }

    private String name;
    private Float[] domain;
    private String[] range;

    public SizeRange(ConfigValue sizeRng) throws ConfigurationException {
        @SuppressWarnings("unchecked")
        Map<String, Object> val = (Map<String, Object>) sizeRng.unwrapped();
        // May return null
        if (val == null) {
            // Without a map every field stays null and checkValues never runs.
            return;
        }
        // A missing name is reported by validateFields
        Object nameValue = val.get("name");
        name = nameValue == null ? null : nameValue.toString();
        validateFields(val, fieldMap, name, getClass());
        ArrayList<Object> domainList = (ArrayList<Object>) val.get("domain");
        if (domainList != null) {
            int listSize = domainList.size();
            domain = new Float[listSize];
            try {
                for (int i = 0; i < listSize; i++) {
                    // Each entry is parsed from its string form, so 5 and "2.5" both convert,
                    // while "abc" raises NumberFormatException, rethrown as a
                    // ConfigurationException naming this range.
                    domain[i] = Float.valueOf(domainList.get(i).toString());
                }
            } catch (ClassCastException | NumberFormatException e) {
                throwConfigEx("non-numeric value in domain list", name, getClass());
            }
        }
        range = ConfigurationUtils.getStringArray(val, "range");
        checkValues();
    }

    /**
     * Each failed check throws, so later checks only run once earlier ones pass; domain [0, 10,
     * 20] with range [small, large] passes both size checks but fails the length match (3 vs 2).
     */
    private boolean checkValues() throws ConfigurationException {
        Class<?> cls = getClass();
        if (domain == null || domain.length < 2) {
            throwConfigEx("at least 2 elements required in domain list", name, cls);
        }
        if (range == null || range.length < 2) {
            throwConfigEx("at least 2 elements required in range list", name, cls);
        }
        if (domain.length != range.length) {
            throwConfigEx("unequal domain and range list sizes", name, cls);
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public Float[] getDomain() {
        return domain;
    }

    public String[] getRange() {
        return range;
    }

    @JsonIgnore
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the name feeds the hash, matching equals.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @JsonIgnore
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SizeRange other = (SizeRange) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }
}
