/*
 * Reimplements the builders to emit Cypher instead of SQL: most statements start from match
 * (e:Label), comparison criteria refer to properties of e, and traversals bind the relationship as
 * r. Escaping uses backslashes instead of doubled quotes, every non-filter value is quoted, and
 * like becomes a case-insensitive regular-expression match. getDownstreamFilter and
 * getUpstreamFilter build filters whose criteria constrain e in buildDownstreamSelect and
 * buildUpstreamSelect. cleanResults flattens nested maps from traversal rows and strips everything
 * up to the first dot from keys.
 */
package com.renranor.data.connection;

import com.renranor.data.DBCriteria;
import com.renranor.data.DBUtils;
import com.renranor.data.GraphEdgeInfo;
import com.renranor.data.GraphNodeInfo;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterSingleValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Neo4jConnection extends DBConnection
{
    
    public Neo4jConnection(String host, String user, String pwd) throws SQLException
    {
        super(host, user, pwd);
        hds.setDriverClassName("org.neo4j.jdbc.Driver");
        hds.setJdbcUrl("jdbc:neo4j:bolt://" + host);
    }
    
    @Override
    public String buildCountRequest(String collection)
    {
        String cleanCollection = sanitizeString(collection);
        // Counts matched nodes under the lowercase alias totalcount, unlike the SQL form's
        // totalCount.
        return buildMatchClause(cleanCollection) + " return count(e) as totalcount";
    }
    
    @Override
    public String buildCountRequest(String collection, String criteria)
    {
        String cleanCollection = sanitizeString(collection);
        return buildMatchClause(cleanCollection) + getWhereClause(criteria) + " return count(e) as totalcount";
    }
    
    @Override
    public String buildSelect(String collection, String criteria)
    {
        String cleanCollection = sanitizeString(collection);
        return buildMatchClause(cleanCollection) + getWhereClause(criteria) + " return e";
    }
    
    @Override
    public String buildSelect(String collection, String[] attributes, String criteria)
    {
        String cleanCollection = sanitizeString(collection);
        // Attributes are qualified with e rather than the collection because the match clause
        // binds the node to e; the attributes array is rewritten in place.
        return buildMatchClause(cleanCollection) + getWhereClause(criteria) + " return " + DBUtils.buildCollectionAttributeString("e", sanitizeStrings(attributes));
    }
    
    @Override
    public String buildSelectDistinct(String collection, String criteria, String orderBy)
    {
        String cleanCollection = sanitizeString(collection);
        // Order by receives the raw collection, which the override below only compares against n,
        // so this orders on e unless the collection is literally n.
        return buildMatchClause(cleanCollection) + getWhereClause(criteria) + " return distinct e" + getOrderByClause(collection, orderBy);
    }
    
    @Override
    public String buildSelectDistinct(String collection, String[] attributes, String criteria, String orderBy)
    {
        String cleanCollection = sanitizeString(collection);
        return buildMatchClause(cleanCollection) + getWhereClause(criteria) + " return distinct " + DBUtils.buildCollectionAttributeString("e", sanitizeStrings(attributes)) + getOrderByClause(collection, orderBy);
    }
    
    @Override
    public DBFilter getDownstreamFilter(String dataConnectionName, GraphNodeInfo sourceNode, String entityId, GraphEdgeInfo edge, String targetDataCollection)
	{
    	// Filters the source node by its own id column, because buildDownstreamSelect binds the
    	// filter's collection to e and reaches targets through the relation.
    	return new DataFilterSingleValue(dataConnectionName, sourceNode.getCollection(), sourceNode.getIdCol(), DBCriteria.Criteria.eq, entityId);
	}
    
    public String buildDownstreamSelect(DBFilter filter, String targetDataCollection, String joinCol, String orderBy)
    {
        // Produces match (e:Source)-[r:join]->(n:Target) where ... return r,n, ordering on n
        // because the collection passed to getOrderByClause is n.
        String query = buildMatchClause(sanitizeString(filter.getCollection())) + buildRelationClause(sanitizeString(joinCol), sanitizeString(targetDataCollection)) + getWhereClause(filter.buildCriteria()) + " return r,n" + getOrderByClause("n", orderBy);

        return query;
    }
    
    @Override
    public DBFilter getUpstreamFilter(String dataConnectionName, GraphNodeInfo src, String entityId, GraphEdgeInfo edge, GraphNodeInfo tgt)
    {
        // Uses the target's getType as the label with its id column; in buildUpstreamSelect the
        // target node is bound to e, which the criteria constrain.
        return new DataFilterSingleValue(dataConnectionName, tgt.getType(), tgt.getIdCol(), DBCriteria.Criteria.eq, entityId);
    }

    public String buildUpstreamSelect(DBFilter filter, GraphNodeInfo sourceNode, GraphEdgeInfo edge, GraphNodeInfo targetNode)
    {
        // Roles flip here: n is the source and e the target, so e-prefixed criteria constrain the
        // target while source nodes and relationships are returned.
        String query = "match (n:" + sanitizeString(sourceNode.getCollection()) + ")" + "-[r:" + sanitizeString(edge.getJoinCol()) + "]->(e:" + sanitizeString(targetNode.getCollection()) + ")" + getWhereClause(filter.buildCriteria()) + " return n,r";
        // A null or empty order-by column adds nothing; otherwise ordering is on the source node
        // n.
        String orderBy = sanitizeString(edge.getUpstreamOrderByCol());
        if(!StringUtils.isEmpty(orderBy))
            query += " order by n." + orderBy;
        return query;
    }
    
    @Override
    public String buildInsertStatement(String collection, String[] attributes, Object[] values)
    {
        String cleanCollection = sanitizeString(collection);
        // Emits create (:Label {a:?, b:?}) with one placeholder per value; the loop runs over
        // values, so attributes must be at least as long as values.
        String stmt = "create (:" + cleanCollection + " {";
        for(int i = 0; i < values.length; i++)
        {
            if(i != 0)
                stmt += ", ";
            
            stmt += sanitizeString(attributes[i]) + ":?";
        }
        stmt += "})";
        return stmt;
    }
    
    @Override
    public String buildUpdateStatement(String collection, String[] attributes, Object[] values, String idCol, String[] ids)
    {
        String[] cleanAttributes = sanitizeStrings(attributes);
        String cleanCollection = sanitizeString(collection);
        
        // Cypher's in takes a bracketed list, so ids a and b give in ['a','b']; set then assigns
        // sanitized, inlined values to e-qualified attributes.
        String stmt = buildMatchClause(cleanCollection) + " where " + DBUtils.buildCollectionAttribute("e", sanitizeString(idCol)) + " in [" + "'" + StringUtils.join(sanitizeValues((Object[]) ids), "','") + "']" + " set " + DBUtils.buildKeyValueString(DBUtils.buildCollectionAttributes("e", cleanAttributes), sanitizeValues(values));
        return stmt;
    }
    
    @Override
    public String buildDeleteStatement(String collection, String attribute, Object[] values)
    {
        String cleanCollection = sanitizeString(collection);
        String stmt = buildMatchClause(cleanCollection) + " where " + DBUtils.buildCollectionAttribute("e", sanitizeString(attribute)) + " in [" + "'" + StringUtils.join(sanitizeValues(values), "','") + "']" + " delete e";
        return stmt;
    }
    
    @Override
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
                // Backslashes are doubled before quotes are escaped, so the backslash put in front
                // of a quote is not doubled again: O'Brien becomes O\'Brien. Semicolons go next
                // and the XSS step runs last; null and non-strings pass through.
                value = value.replace("\\", "\\\\");
                value = value.replaceAll("'", "\\\\'");
                value = value.replaceAll(";", "");
                value = DBUtils.sanitizeFieldForXSS(value);
                sanitized.add(value);
            }
        }
        
        return sanitized.toArray(new Object[0]);
    }
    
    @Override
    public String addPaginationClause(String query, int page, int size)
    {   
        // Cypher puts skip before limit: page 2 with size 25 gives skip 25 limit 25, and page 1
        // skips nothing.
        query += " skip " + String.valueOf((page - 1) * size) + " limit " + String.valueOf(size);
        return query;
    }
    
    @Override
    public String getOrderByClause(String collection, String attribute)
    {
        // The collection only chooses the variable: exactly n orders on the traversal target,
        // anything else on e. A blank attribute gives an empty string.
        String cleanAttribute = sanitizeString(attribute);

        if(!StringUtils.isBlank(cleanAttribute))
            return " order by " + DBUtils.buildCollectionAttribute("n".equals(collection) ? "n" : "e", cleanAttribute);
        else
            return "";
    }
    
    private String buildMatchClause(String collection)
    {
        return "match (e:" + collection + ")";
    }
    
    private String buildRelationClause(String relation, String target)
    {
        return "-[r:" + relation + "]->(n:" + target + ")";
    }
    
    private String buildCompareAttributeString(String attribute)
    {
        // Qualifies with e whatever collection the caller passed; a null or empty attribute yields
        // an empty string, so the criterion begins with its operator.
        if(StringUtils.isEmpty(attribute))
            return "";
        
        String cleanData = DBUtils.buildCollectionAttribute("e", sanitizeString(attribute));
        return cleanData;
    }

    @Override
    public String buildInCriteria(String collection, String attributeName, List<Object> values)
    {
        return buildCompareAttributeString(attributeName) + " in " + "[" + getValuesString(values) + "]";
    }

    @Override
    public String buildNotInCriteria(String collection, String attributeName, List<Object> values)
    {
        return buildCompareAttributeString(attributeName) + " not in " + "[" + getValuesString(values) + "]";
    }

    @Override
    public String buildEqualCriteria(String collection, String attributeName, Object value)
    {
        return buildCompareAttributeString(attributeName) + " = " + getValueString(value);
    }

    @Override
    public String buildNotEqualCriteria(String collection, String attributeName, Object value)
    {
        return buildCompareAttributeString(attributeName) + " <> " + getValueString(value);
    }

    @Override
    public String buildGreaterThanCriteria(String collection, String attributeName, Object value)
    {
        return buildCompareAttributeString(attributeName) + " > " + getValueString(value);
    }

    @Override
    public String buildLessThanCriteria(String collection, String attributeName, Object value)
    {
        return buildCompareAttributeString(attributeName) + " < " + getValueString(value);
    }

    @Override
    public String buildGreaterThanOrEqualCriteria(String collection, String attributeName, Object value)
    {
        return buildCompareAttributeString(attributeName) + " >= " + getValueString(value);
    }

    @Override
    public String buildLessThanOrEqualCriteria(String collection, String attributeName, Object value)
    {
        return buildCompareAttributeString(attributeName) + " <= " + getValueString(value);
    }

    @Override
    public String buildLikeCriteria(String collection, String attributeName, Object value)
    {
        // (?i) makes the match case-insensitive, .* on both sides makes it a contains match, and
        // Pattern.quote wraps the value in \Q...\E so its regex characters match literally. The
        // pattern then goes through getValueString, whose backslash doubling lets \Q and \E
        // survive Cypher's unescaping of the quoted literal.
        return buildCompareAttributeString(attributeName) + " =~ " + getValueString("(?i).*" + Pattern.quote(String.valueOf(value)) + ".*");
    }
    
    @Override
    protected String getValuesString(List<Object> values)
    {
        List<String> cleanValues = new ArrayList<String>();
        for(Object val : values)
            cleanValues.add(getValueString(val));
        
        return StringUtils.join(cleanValues, ",");
    }
    
    @Override
    protected String getValueString(Object val)
    {
        // Unlike the SQL version, non-filter values are always quoted, so the number 5 becomes
        // '5'; a null value throws at toString.
        if(val instanceof DBFilter)
        {
            DBFilter filter = (DBFilter)val;
            return "(" + filter.buildSelectStatement() + ")";
        }
        else
            return "'" + sanitizeString(val.toString()) + "'";
    }

    @Override
    public List<Map<String, Object>> cleanResults(List<Map<String, Object>> results, String[] attr)
    {
        // Decides from the first row only: if none of its values is a Map, rows are plain property
        // rows; otherwise every value of every row is added as a map, so a row holding r and n
        // contributes both.
        if(results == null || results.size() < 1 || results.get(0).values().stream().noneMatch(v -> v instanceof Map))
            return cleanAttributeNames(results);
        else
        {
            // Rows hold nested node maps; flatten them into one list of nodes
            List<Map<String, Object>> cleanResults = new ArrayList<Map<String, Object>>();
            for(int i = 0; i < results.size(); i++)
                cleanResults.addAll((Collection) results.get(i).values());
            
            return cleanAttributeNames(cleanResults);
        }
    }
    
    /**
     * Keeps the text after the first dot of each key, so e.name becomes name and a.b.c becomes
     * b.c; keys without a dot stay. A null list gives an empty list, and colliding stripped keys
     * keep the later value.
     */
    public List<Map<String, Object>> cleanAttributeNames(List<Map<String, Object>> results)
    {
        List<Map<String, Object>> cleanResults = new ArrayList<Map<String, Object>>();
        if(results == null)
            return cleanResults;
        for(Map<String, Object> result : results)
        {
            Map<String, Object> cleanResult = new HashMap<String, Object>();
            for(String key : result.keySet())
            {
                Object val = result.get(key);
                
                if(key.contains("."))
                    key = key.substring(key.indexOf(".") + 1);
                
                cleanResult.put(key, val);
            }
            
            cleanResults.add(cleanResult);
        }
        return cleanResults;
    }
}
