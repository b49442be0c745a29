/*
 * Holds a Hikari connection pool and turns collection names, attribute lists, criteria text and
 * values into SQL for selects, counts, inserts, updates, deletes, comparisons and pagination.
 * Names and values pass through sanitizeValues before they enter the text, and subclasses override
 * that method to change the escaping. Criteria strings are appended after where as given. A
 * subclass constructor must call the three-argument constructor and then set the driver class and
 * JDBC URL on hds. After a query runs, cleanResults lets a subclass reshape the row maps.
 */
package com.renranor.data.connection;

import com.renranor.data.CaseInsensitiveStringList;
import com.renranor.data.DBCriteria;
import com.renranor.data.DBUtils;
import com.renranor.data.DataManager;
import com.renranor.data.GraphEdgeInfo;
import com.renranor.data.GraphNodeInfo;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterSingleValue;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DBConnection
{
	public static enum DatabaseType
	{
		ORACLE, MS_SQL_SERVER, DB2, H2, MYSQL, POSTGRESQL, NEO4J;
	}
	
	/**
	 * Created by the base constructor; subclasses set its driver and URL after super returns, and
	 * getDataSource hands out this same instance.
	 */
	protected HikariDataSource hds;
	private DBConnection()
	{
	    
	}
	protected static final Logger logger = LoggerFactory.getLogger(DataManager.class);
	
	/**
	 * Only creates the pool and stores credentials; host is unused here because each subclass
	 * builds its own JDBC URL from it.
	 */
	public DBConnection(String host, String user, String pwd) throws SQLException
	{
	    hds = new HikariDataSource();
	    hds.setUsername(user);
        hds.setPassword(pwd);
	}

	public HikariDataSource getDataSource()
	{
	    return hds;
	}
	
	public MapListHandler getMapListHandler()
	{
		return new MapListHandler();
	}
	
	public String buildSelect(String collection, String criteria)
	{
		return "select * from " + sanitizeString(collection) + getWhereClause(criteria);
	}

	public String buildSelect(String collection, String[] attributes, String criteria)
	{
	    String cleanCollection = sanitizeString(collection);
	    // The collection is cleaned once and reused both to qualify attributes and in the from
	    // clause; sanitizeStrings rewrites the attributes array in place.
	    return "select " + DBUtils.buildCollectionAttributeString(cleanCollection, sanitizeStrings(attributes)) + " from " + cleanCollection + getWhereClause(criteria);
	}
	
	public String buildSelectDistinct(String collection, String criteria, String orderBy)
	{
		String cleanCollection = sanitizeString(collection);
		return "select distinct * from " + cleanCollection + getWhereClause(criteria) + getOrderByClause(cleanCollection, orderBy);
	}
	
	public String buildSelectDistinct(String collection, String[] attributes, String criteria, String orderBy)
	{
	    String cleanCollection = sanitizeString(collection);
	    return "select distinct " + DBUtils.buildCollectionAttributeString(cleanCollection, sanitizeStrings(attributes)) + " from " + cleanCollection + getWhereClause(criteria) + getOrderByClause(cleanCollection, orderBy);
	}
	
	public String buildCountRequest(String collection)
	{
	    // Aliases the count as totalCount; the two-argument form appends its where clause after
	    // this text.
	    return "select count(*) as totalCount from " + sanitizeString(collection);
	}
	
	public String buildCountRequest(String collection, String criteria)
    {
        return buildCountRequest(collection) + getWhereClause(criteria);
    }
	
	public DBFilter getDownstreamFilter(String dataConnectionName, GraphNodeInfo sourceNode, String elementId, GraphEdgeInfo edge, String targetCollection)
	{
    	return new DataFilterSingleValue(dataConnectionName, targetCollection, edge.getJoinCol(), DBCriteria.Criteria.eq, elementId);
	}
	
	public DBFilter getUpstreamFilter(String dataConnectionName, GraphNodeInfo sourceNode, String elementId, GraphEdgeInfo edge, GraphNodeInfo targetNode)
	{
		return new DataFilterSingleValue(dataConnectionName, targetNode.getCollection(), targetNode.getIdCol(), DBCriteria.Criteria.eq, elementId);
	}
	
	/**
	 * Attribute names are joined with commas and then sanitized as one string, and one placeholder
	 * is written per value, so three values give values(?, ?, ?). Values are never inlined and
	 * must be bound in attribute order.
	 */
	public String buildInsertStatement(String collection, String[] attributes, Object[] values)
    {
		String propertyString = sanitizeString(StringUtils.join(attributes, ", "));
	    String stmt = "insert into " + sanitizeString(collection) + " (" + propertyString + ") " + "values(";
        for(int i = 0; i < values.length; i++)
        {
            if(i != 0)
                stmt += ", ";
            stmt += "?";
        }
        stmt += ")";
		return stmt;
    }
	
    public String buildUpdateStatement(String collection, String[] attributes, Object[] values, String idAttribute, String[] ids)
	{
	    String[] cleanCols = sanitizeStrings(attributes);
	    // Unlike insert, values are inlined after sanitizing, and each id is single-quoted: ids a
	    // and b give in ('a','b'), while an empty ids array gives in ('').
	    String stmt = "update " + sanitizeString(collection) + " set " + DBUtils.buildKeyValueString(cleanCols, sanitizeValues(values))
                + " where " + sanitizeString(idAttribute) + " in (" + "'" + StringUtils.join(sanitizeValues((Object[]) ids), "','") + "')";
	
	    return stmt;
	}
	
	public String buildDeleteStatement(String collection, String attributes, Object[] values)
	{
		String cleanCollection = sanitizeString(collection);
		String cleanAttributes = sanitizeString(attributes);
	    Object[] cleanVals = sanitizeValues(values);
	
	    // Every value is quoted as a string whatever its type.
	    return "delete from " + cleanCollection + " where " + cleanAttributes + " in ('" + StringUtils.join(cleanVals, "','") + "')";
	}
	
	/**
	 * Returns an empty string for a blank attribute so it can always be appended; a blank
	 * collection leaves the attribute unqualified.
	 */
	public String getOrderByClause(String collection, String attribute)
	{
		String cleanAttribute = sanitizeString(attribute);
		String cleanCollection = sanitizeString(collection);

		if(!StringUtils.isBlank(cleanAttribute))
		{
		    if(!StringUtils.isBlank(cleanCollection))
		        return " order by " + DBUtils.buildCollectionAttribute(cleanCollection, cleanAttribute);
		    else
                return " order by " + cleanAttribute;
		}
		
		return "";
	}
	
	/**
	 * Null, empty or whitespace criteria add nothing, so the statement selects everything.
	 */
	public String getWhereClause(String data)
	{
		if(!StringUtils.isBlank(data))
			return " where " + data;
		else
			return "";
	}
	
	/**
	 * Page is 1-based: page 1 gives offset 0, and page 3 with size 10 gives limit 10 offset 20.
	 */
	public String addPaginationClause(String query, int page, int size)
	{
		query += " limit " + String.valueOf(size) + " offset " + String.valueOf((page - 1) * size);
		return query;
	}
	
	/**
	 * Each value goes through getValueString, so values x and 5 give in ('x',5).
	 */
	public String buildInCriteria(String collection, String attribute, List<Object> values)
	{
		return DBUtils.buildCollectionAttribute(sanitizeString(collection), sanitizeString(attribute)) + " in (" + getValuesString(values) + ")";
	}
	
	public String buildNotInCriteria(String collection, String attributeName, List<Object> values)
	{
	    return DBUtils.buildCollectionAttribute(sanitizeString(collection), sanitizeString(attributeName)) + " not in (" + getValuesString(values) + ")";
	}
	
	public String buildEqualCriteria(String collection, String attributeName, Object val)
	{
	    return DBUtils.buildCollectionAttribute(sanitizeString(collection), sanitizeString(attributeName)) + " = " + getValueString(val);
	}
	
	public String buildNotEqualCriteria(String collection, String attributeName, Object val)
	{
	    return DBUtils.buildCollectionAttribute(sanitizeString(collection), sanitizeString(attributeName)) + " != " + getValueString(val);
	}
	
	public String buildGreaterThanCriteria(String collection, String attributeName, Object val)
	{
	    return DBUtils.buildCollectionAttribute(sanitizeString(collection), sanitizeString(attributeName)) + " > " + getValueString(val);
	}
	
	public String buildLessThanCriteria(String collection, String attributeName, Object val)
	{
	    return DBUtils.buildCollectionAttribute(sanitizeString(collection), sanitizeString(attributeName)) + " < " + getValueString(val);
	}
	
	public String buildGreaterThanOrEqualCriteria(String collection, String attributeName, Object val)
	{
	    return DBUtils.buildCollectionAttribute(sanitizeString(collection), sanitizeString(attributeName)) + " >= " + getValueString(val);
	}
	
	public String buildLessThanOrEqualCriteria(String collection, String attributeName, Object val)
	{
	    return DBUtils.buildCollectionAttribute(sanitizeString(collection), sanitizeString(attributeName)) + " <= " + getValueString(val);
	}
	
	/**
	 * Wraps the value in percent signs before quoting, giving a contains match: ab becomes like
	 * '%ab%'.
	 */
	public String buildLikeCriteria(String collection, String attributeName, Object val)
	{
	    return DBUtils.buildCollectionAttribute(sanitizeString(collection), sanitizeString(attributeName)) + " like " + getValueString("%" + val + "%");
	}
	
	protected String getValuesString(List<Object> values)
	{
		List<String> cleanValues = new ArrayList<String>();
	    for(Object val : values)
	    	cleanValues.add(getValueString(val));
	    
	    return StringUtils.join(cleanValues, ",");
	}
	
	/**
	 * Rendering depends on runtime type: a DBFilter becomes its own select in parentheses, a
	 * String is sanitized and single-quoted, anything else is sanitized from toString without
	 * quotes. A null value throws at toString.
	 */
	protected String getValueString(Object val)
	{
		if(val instanceof DBFilter)
    	{
    		DBFilter filter = (DBFilter)val;
    		return "(" + filter.buildSelectStatement() + ")";
    	}
        else if(val instanceof String)
        	return "'" + sanitizeString((String)val) + "'";
        else
        	return sanitizeString(val.toString());
	}
	
	/**
	 * Null and non-string values pass through unchanged; each string has single quotes doubled and
	 * semicolons removed before DBUtils.sanitizeFieldForXSS runs, so it's;x becomes it''sx ahead
	 * of that step. The result is a new array in the same order.
	 */
	protected Object[] sanitizeValues(Object... values)
    {		
    	List<Object> sanitized = new ArrayList<Object>();
    	for(Object val : values)
    	{
    	    if(val == null || !(val instanceof String))
    	        sanitized.add(val);
    	    else
    	    {
    	        String value = (String)val;
    	        value = value.replaceAll("'", "''");
        		value = value.replaceAll(";", "");
        		value = DBUtils.sanitizeFieldForXSS(value);
        		sanitized.add(value);
    	    }
    	}
    	
    	return sanitized.toArray(new Object[0]);
    }
    
	protected String sanitizeString(String str)
    {
		// A null string comes back as null.
		return (String)sanitizeValues(str)[0];
    }
    
    /**
     * Overwrites each element and returns the same array, so the caller's array holds the cleaned
     * names afterward; null stays null.
     */
    protected String[] sanitizeStrings(String[] arr)
    {
        if(arr != null)
        {
            for(int i = 0; i < arr.length; i++)
                arr[i] = sanitizeString(arr[i]);
        }
        
        return arr;
    }
    
    /**
     * Default leaves rows untouched; subclasses override it to rename or flatten keys.
     */
    public List<Map<String, Object>> cleanResults(List<Map<String, Object>> results, String[] attributes)
	{
    	return results;
	}
    
    /**
     * Rebuilds each row in a new HashMap: a key found by indexOf in attr takes the spelling stored
     * there, and any other key is lowercased, so with attr {userName} the key ID becomes id. Null
     * attr treats every key as unrequested, and if two keys land on the same name the later one in
     * iteration order wins.
     */
    public List<Map<String, Object>> updateAttributeNames(List<Map<String, Object>> results, String[] attr)
    {
        CaseInsensitiveStringList attributes;
    	if(attr != null)
    	    attributes = new CaseInsensitiveStringList(Arrays.asList(attr));
    	else
    	    attributes = new CaseInsensitiveStringList();
    	
    	List<Map<String, Object>> cleanResults = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> result : results)
		{
			Map<String, Object> cleanResult = new HashMap<String, Object>();
			for(String key : result.keySet())
			{
				Object val = result.get(key);
                int index = attributes.indexOf(key);

                if(index >= 0)
                    key = attributes.get(index);
                else
                    key = key.toLowerCase(); //Force lowercase for attributes not explicitly requested
				
				cleanResult.put(key, val);
			}
			
			cleanResults.add(cleanResult);
		}
		
		return cleanResults;
    }
    
    /**
     * Pairs edges and nodes by position under keys r and n, making as many rows as the longer list
     * and padding the shorter side with null: two edges and three nodes give three rows, the last
     * with r null. A null edgeList counts as empty; nodeList must not be null.
     */
    public static List<Map<String, Object>> buildSqlLinkGraphResults(List<Map<String, Object>> edgeList, List<Map<String, Object>> nodeList)
    {
    	List<Map<String, Object>> cleanResults = new ArrayList<Map<String, Object>>();
        int edgeSize = edgeList == null ? 0 : edgeList.size();
		int max = Math.max(nodeList.size(), edgeSize);
		for(int i = 0; i < max; i++)
		{
			Map<String, Object> result = new HashMap<String, Object>();
			if(i < edgeSize)
				result.put("r", edgeList.get(i));
			else
				result.put("r", null);
			
			if(i < nodeList.size())
				result.put("n", nodeList.get(i));
			else
				result.put("n", null);
			
			cleanResults.add(result);
		}

		return cleanResults;
    }
}
