/*
 * Shared helpers for the service layer, built around one lazily created Jackson ObjectMapper that
 * writes indented output. On top of it sit JSON serialization and lenient parsing that returns
 * null on failure. The row converters reshape database rows according to a Visualization's column
 * list and keep only visible columns, in that list's order. The result-set variants apply a row
 * converter to each row in turn, so the output list has the same length and order as the input.
 */
package com.renranor.aardvark.services;

import com.renranor.aardvark.config.Column;
import com.renranor.aardvark.config.ConfigurationUtils;
import com.renranor.aardvark.config.Visualization;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General utilities for Aardvark service-layer components.
 *
 */
public class ServiceUtils {
    private static final Logger logger = LoggerFactory.getLogger(ServiceUtils.class);
    private static ObjectMapper om;

    private ServiceUtils() {

    }
    
    /**
     * Synchronized so that concurrent first calls build only one mapper. Every later caller shares
     * that instance, so every toJSON result is pretty-printed.
     */
    public static synchronized ObjectMapper getMapper() {
    	if(om == null) {
    		om = new ObjectMapper();
    		om.enable(SerializationFeature.INDENT_OUTPUT);
    	}
    	return om;
    }

    public static String toJSON(Object obj) throws IOException {
        return getMapper().writeValueAsString(obj);
    }

    /**
     * Keys are display names and values are the transformed strings. LinkedHashMap keeps the
     * column order in the JSON. If two visible columns share a display name, the later one
     * overwrites the earlier.
     */
    public static Map<String, Object> getTransformedRow(Visualization viz, Map<String, Object> row) {
        Map<String, Object> retRow = new LinkedHashMap<String, Object>();       
        for (String colName : viz.getColumnNames()) {
            Column col = viz.getColumnByName(colName);
            if (col.isVisible()) {
                String colValue = viz.getTransformedColumnValueByName(col, row);
                retRow.put(col.getDisplayName(), colValue);
            }
        }
        return retRow;
    }
    
    
    /**
     * Values are passed through untransformed. rawHeaders true keys them by the column's name, and
     * false keys them by its display name, so the same row can feed either raw or user-facing
     * output.
     */
    public static Map<String, Object> getRawRow(Visualization viz, Map<String, Object> 	row, boolean rawHeaders) {
        Map<String, Object> retRow = new LinkedHashMap<String, Object>();        
        for (String colName : viz.getColumnNames()) {
            Column col = viz.getColumnByName(colName);
            if(col.isVisible()) {
            	Object colValue = viz.getColumnValueByName(col.getName(), row);
            	if(rawHeaders) {
            		retRow.put(col.getName(), colValue);
            	}
            	else {
            		retRow.put(col.getDisplayName(), colValue);
            	}
            }
        }
        return retRow;
    }
    
    
    /**
     * Produces only the transformed values, with no headers. Consumers must match positions to the
     * visualization's visible columns, in order.
     */
    public static ArrayList<Object> getRowValuesOnly(Visualization viz, Map<String, Object> row) {
        ArrayList<Object> retRow = new ArrayList<Object>();        
        for (String colName : viz.getColumnNames()) {
            Column col = viz.getColumnByName(colName);
            if (col.isVisible()) {
            	String colValue = viz.getTransformedColumnValueByName(col, row);
                retRow.add(colValue);
            }
        }
        return retRow;
    }
    
    
    /**
     * One output list per input row. An empty input gives an empty list.
     */
    public static List<ArrayList<Object>> getResultSetValuesOnly(Visualization viz, List<Map<String, Object>> set) {
        List<ArrayList<Object>> retSet = new ArrayList<ArrayList<Object>>();
        for (Map<String, Object> e : set) {
            retSet.add(getRowValuesOnly(viz, e));
        }
        return retSet;
	}
    


    public static List<Map<String, Object>> getTransformedResultSet(Visualization viz, List<Map<String, Object>> set) {
        List<Map<String, Object>> retSet = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> e : set) {
            retSet.add(getTransformedRow(viz, e));
        }
        return retSet;
    }
    

    public static List<Map<String, Object>> getRawResultSet(Visualization viz, List<Map<String, Object>> set, boolean rawHeaders) {
    	
        List<Map<String, Object>> retSet = new ArrayList<Map<String, Object>>();

        for (Map<String, Object> e : set) {
            retSet.add(getRawRow(viz, e, rawHeaders));
        }
        return retSet;
    }
    
    /**
     * Returns null for null or empty input and for unparseable text, logging the failure at info
     * level, so every caller must check for null. JsonProcessingException is a subclass of
     * IOException, so its catch must come first for the code to compile.
     */
    public static JsonNode parseJsonString(String jsonData) {
        JsonNode retval = null;
    	if (ConfigurationUtils.isNullOrEmpty(jsonData)) { return null; }
    	try {
    		retval = getMapper().readTree(jsonData); 
        } catch (JsonProcessingException e) {
            logger.info("Failed to parse jsonData: {}, {}", jsonData, e);
            retval = null;
        } catch (IOException e) {
        	logger.info("Failed to parse jsonData: {}, {}", jsonData, e);
            retval = null;
        }
    	
    	return retval;
    }
    
	
}
