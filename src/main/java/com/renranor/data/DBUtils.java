/*
 * Static string helpers for building SQL fragments: attribute-value assignment lists,
 * collection-qualified column lists, and a filter that strips angle brackets from text.
 */
package com.renranor.data;

import org.apache.commons.lang3.StringUtils;

public class DBUtils {

   /**
    * Pairs attributes[i] with values[i], so values must be at least as long as attributes. For
    * {name, age} and {"Bo", 3} the result is name = 'Bo', age = 3, and a null value renders as ''.
    */
   public static String buildKeyValueString( String[] attributes, Object[] values ) {
		if ( attributes == null || values == null ) {
			return "";
		}
		String valuesStr = "";
		for ( int i = 0; i < attributes.length; i++ ) {
			if ( i != 0 ) {
				valuesStr += ", ";
			}
			valuesStr += attributes[i] + " = ";
			if ( values[i] == null ) {
				valuesStr += "''";
			} else if ( values[i] instanceof String ) {
				valuesStr += "'" + values[i] + "'";
			} else {
				valuesStr += values[i].toString();
			}
		}
		return valuesStr;
	}
	
   public static String buildCollectionAttributeString( String collection, String[] attributeList ) {
		// StringUtils.join returns null for the null array produced when collection is empty or
		// the list is null, so that case becomes an empty string.
		String result = StringUtils.join( DBUtils.buildCollectionAttributes( collection, attributeList ), ", " );
		return result == null ? "" : result;
	}
	
   public static String[] buildCollectionAttributes( String collection, String[] attributeList ) {
		if ( StringUtils.isEmpty( collection ) || attributeList == null ) {
			return null;
		}
		String[] result = new String[attributeList.length];
		for ( int i = 0; i < attributeList.length; i++ ) {
			result[i] = collection + "." + attributeList[i];
		}
		return result;
	}
	
   public static String buildCollectionAttribute( String collection, String attribute ) {
		// The split takes a comma plus at most one whitespace character, so collection t and "id,
		// name,type" give t.id, t.name, t.type.
		String[] attributes = attribute.split( ",\\s?" );
		return buildCollectionAttributeString( collection, attributes );
	}

	public static String sanitizeFieldForXSS(String value) {
		if (value != null) {
			// Removes every < and >: "<b>x" becomes "bx". Null passes through unchanged.
			value = value.replaceAll("<", "");
			value = value.replaceAll(">", "");

		}
		return value;
	}
	
   
}
