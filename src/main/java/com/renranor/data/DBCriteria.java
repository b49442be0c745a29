/*
 * Holds one filter condition made of an attribute, a comparison kind and its values, and renders
 * it through a DBConnection so each database type can produce its own syntax. The multi-value
 * kinds in and ni hand over the whole value list; every other kind uses only the first value.
 */
package com.renranor.data;

import com.renranor.data.connection.DBConnection;

import java.util.ArrayList;
import java.util.List;

public class DBCriteria {
   public static enum Criteria { in, ni, eq, ne, gt, lt, ge,
      le, li}
   private String attributeName;
   private Criteria criteriaType;
   private List<Object> values = new ArrayList<Object>();

   @SuppressWarnings("unused")
   private DBCriteria() {}

   /**
    * Values are copied in array order; an empty array leaves the criterion rendering as an empty
    * string.
    */
   public DBCriteria(String attribute, Criteria type, Object[] vals) {
      this.attributeName = attribute;
      this.criteriaType = type;
      for (Object val : vals) {
         values.add(val);
      }
   }

   /**
    * A null val is still added, so the list is not empty and build passes null to the builder.
    */
   public DBCriteria(String attribute, Criteria type, Object val) {
      this.attributeName = attribute;
      this.criteriaType = type;
      values.add(val);
   }

   public String build(DBConnection con, String collection) {
      // No values or no type renders as an empty string instead of calling the connection.
      if (values.isEmpty() || criteriaType == null) {
         return "";         
      }
      switch (criteriaType) {
      case in:
         return con.buildInCriteria(collection, attributeName, values);
      case ni:
         return con.buildNotInCriteria(collection, attributeName, values);
      case eq:
         return con.buildEqualCriteria(collection, attributeName, values.get(0));
      case ne:
         return con.buildNotEqualCriteria(collection, attributeName, values.get(0));
      case gt:
         return con.buildGreaterThanCriteria(collection, attributeName, values.get(0));
      case lt:
         return con.buildLessThanCriteria(collection, attributeName, values.get(0));
      case ge:
         return con.buildGreaterThanOrEqualCriteria(collection, attributeName, values.get(0));
      case le:
         return con.buildLessThanOrEqualCriteria(collection, attributeName, values.get(0));
      case li:
         return con.buildLikeCriteria(collection, attributeName, values.get(0));
      default:
         return "";
      }
   }

}
