package com.renranor.aardvark.config;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared configuration checks; every failure becomes a ConfigurationException whose message comes
 * from buildConfigMessage.
 */
public abstract class ValidationBase {

    private static final Logger logger = LoggerFactory.getLogger(ValidationBase.class);

    /*
     * Validate data fields for conformance to schema. The valueMap is verified to contain only the fields in
     * the fieldMap; names for the objects are also verified. fieldMap also contains defaults and is used to
     * determine if default value used.
     * 
     * @param valueMap the fields to check in a Map for easy name lookup
     * 
     * @param fieldMap the definition of the legal fields, map value is the default (expect maps, lists, strings
     * - anything supported by ConfigValue)
     * 
     * @param objName the name of the object
     * 
     * @param objClass this class
     * 
     * @param parent parent of this object if any, null otherwise
     * 
     * @return true if legal object, throws ConfigurationException if object invalid
     */
    protected boolean validateFields(Map<String, Object> valueMap, HashMap<String, Object> fieldMap,
                                     String objName, Class<?> objClass) throws ConfigurationException {
        return validateFields(valueMap, fieldMap, objName, objClass, null);
    }

    protected boolean validateFields(Map<String, Object> valueMap, HashMap<String, Object> fieldMap,
                                     String objName, Class<?> objClass, String parent)
            throws ConfigurationException {
        // The name is checked before any field, so a nameless object is reported as "<Unknown>"
        // even when its fields are also wrong.
        if (objName == null || objName.isEmpty()) {
            throwConfigEx("missing name", "<Unknown>", objClass, parent);
        }
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            String fieldName = entry.getKey();
            if (!fieldMap.containsKey(fieldName)) {
                throwConfigEx("invalid field [" + fieldName + "]", objName, objClass, parent);
            }
            Object fieldValue = entry.getValue();
            Object defaultValue = fieldMap.get(fieldName);
            // Classes must match exactly, so an Integer default rejects a Long or Double value; a
            // null field value throws NullPointerException here instead of a
            // ConfigurationException.
            if (defaultValue.getClass() != fieldValue.getClass()) {
                String msg =
                             "wrong type(expecting " + defaultValue.getClass().getSimpleName()
                                     + ") for field " + fieldName;
                throwConfigEx(msg, objName, objClass, parent);
            }
            // Equal-to-default values are only logged and still accepted.
            if (defaultValue.equals(fieldValue)) {
                String msg = "field " + fieldName + " set to default value";
                logConfigDefaultMsg(msg, objName, objClass, parent);
            }
        }
        return true;
    }

    /*
     * Throw ConfigurationException with complete description of problem
     * 
     * @param msg the error message
     * 
     * @param objName the instance name of the object
     * 
     * @param objClass this class
     * 
     * @throws ConfigurationException
     */
    protected void throwConfigEx(String msg, String objName, Class<?> objClass)
            throws ConfigurationException {
        throwConfigEx(msg, objName, objClass, null);
    }

    protected void throwConfigEx(String msg, String objName, Class<?> objClass, String parent)
            throws ConfigurationException {
        throw new ConfigurationException(buildConfigMessage(msg, objName, objClass, parent));
    }

    /*
     * @see {@link ValidationBase#throwConfigEx(String,String,Class)}
     */
    static void throwConfigListEx(String msg, Class<?> objClass) throws ConfigurationException {
        throwConfigListEx(msg, objClass, null);
    }

    static void throwConfigListEx(String msg, Class<?> objClass, String parent)
            throws ConfigurationException {
        throw new ConfigurationException(buildConfigMessage(msg, null, objClass, parent));
    }

    /*
     * Log a message about the configuration at debug level. It is possible to turn off
     * logging by passing -Davk.conf.log.default=false to the java launch command.
     * 
     * @see {@link ValidationBase#throwConfigEx(String,String,Class)}
     */
    protected void logConfigDefaultMsg(String msg, String objName, Class<?> objClass) {
        logConfigDefaultMsg(msg, objName, objClass, null);
    }

    protected void logConfigDefaultMsg(String msg, String objName, Class<?> objClass, String parent) {
        // Logging is on unless the property is set; any value other than "true", ignoring case,
        // turns it off.
        if (Boolean.parseBoolean(System.getProperty("avk.conf.log.default", "true"))) {
            logger.debug(buildConfigMessage(msg, objName, objClass, parent));
        }
    }

    /*
     * Construct a message about objects specified in the configuration file.
     * 
     * The message will be of the form: CONFIGURATION <message> for <class> <objName> (or in list of
     * <class> objects when there is no objName) optionally followed by , <parent> if it was supplied too.
     */
    static String buildConfigMessage(String msg, String objName, Class<?> objClass, String parent) {
        // Example: msg "missing name", class SizeRange, name "s1", parent "Visualization v" gives
        // "CONFIGURATION missing name for SizeRange s1, Visualization v".
        StringBuilder sb = new StringBuilder("CONFIGURATION " + msg);
        String simpleName = objClass.getSimpleName();
        if (objName == null) {
            sb.append(" in list of " + simpleName + " objects");
        } else {
            sb.append(" for " + simpleName + " " + objName);
        }
        if (parent != null) {
            sb.append(", " + parent);
        }
        return sb.toString();
    }

}
