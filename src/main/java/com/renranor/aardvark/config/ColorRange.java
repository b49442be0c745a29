/*
 * Builds a named color scale from one config value. The constructor unwraps it to a map, checks
 * its keys against fieldMap through validateFields, converts the domain entries to Floats, and
 * reads range as strings. It then calls checkValues to enforce the list sizes. Equality and
 * hashing depend on the name alone.
 */
package com.renranor.aardvark.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.typesafe.config.ConfigValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the metadata for visualization color ranges
 */
public class ColorRange extends ValidationBase{
    /**
     * This is the key set handed to validateFields, with example values. It is shared by every
     * instance and filled once by the static block.
     */
    static HashMap<String, Object> fieldMap = null;
    static{
        fieldMap = new HashMap<>();
        // general
        //-----------------------------------------------
        fieldMap.put("name", "");
        // The sample domain and range have three entries each, matching the equal-length rule in
        // checkValues.
        fieldMap.put("domain", new ArrayList<>(Arrays.asList(1, 0, 1)));
        fieldMap.put("range", new ArrayList<>(Arrays.asList("black", "white", "black")));
    }

    private String name;

    private Float[] domain;

    private String[] range;

    @SuppressWarnings("unchecked")
    public ColorRange(ConfigValue colorRng) throws ConfigurationException{
        Map<String, Object> val = (Map<String, Object>) colorRng.unwrapped();
        // When the unwrapped map is null, the constructor returns at once. Every field stays null
        // and checkValues never runs.
        if (val == null) return;
        
        // The name is read before validateFields so that error messages can cite it. A missing
        // name throws a NullPointerException here.
        name = val.get("name").toString();
        validateFields(val, fieldMap, name, this.getClass());
        ArrayList<Object> domainList = (ArrayList<Object>)val.get("domain");
        if (domainList != null){
            int listSize = domainList.size();
            domain = new Float[listSize];
            try{
                for (int i=0; i<listSize; i++){
                    // Each entry is parsed from its string form, so mixed numbers convert the same
                    // way. For example, [1, 0.5, "0"] becomes [1.0, 0.5, 0.0]; an entry like "red"
                    // makes Float.valueOf throw.
                    domain[i] = Float.valueOf(domainList.get(i).toString());
                }
            }catch (ClassCastException | NumberFormatException cce){
                throwConfigEx("non-numeric value in domain list", name, this.getClass());
            }
        }
        range = ConfigurationUtils.getStringArray(val, "range");
    
        checkValues();
    }

    /**
    * Non-field checks
    * @return true if all ok, or throws ConfigurationException
    */
    private boolean checkValues()  throws ConfigurationException{
        Class<?> cls = this.getClass();

        // Example: domain [0, 1] with range [white, black] passes, while domain [0, 0.5, 1] with
        // two colors fails at the size comparison below.
        if (domain == null || domain.length < 2){
            throwConfigEx("at least 2 elements required in domain list", name, cls);
        }

        if (range == null || range.length < 2){
            throwConfigEx("at least 2 elements required in range list", name, cls);
        }

        if (domain.length != range.length){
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

    /**
     * Only the name feeds the hash, matching equals. Two ranges with the same name but different
     * colors count as the same key in a hash set or map.
     */
    @Override
    @JsonIgnore
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    @JsonIgnore
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ColorRange other = (ColorRange) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }
}
