/*
 * Describes one query condition: the property compared, the name under which the value is bound,
 * the value of type T, and the comparison operator. Every field is final and set only by the
 * constructor.
 */
package com.dalralin.backup.server.om.query;

public class QueryParameter<T> {
   private final String property;
   private final String paramName;
   private final T value;
   private final QueryComparisonOperator operator;

   public QueryParameter(String property, String paramName, T value, QueryComparisonOperator operator) {
      this.property = property;
      this.paramName = paramName;
      this.value = value;
      this.operator = operator;
   }

   public String getProperty() {
      return property;
   }

   public String getParamName() {
      return paramName;
   }

   public T getValue() {
      return value;
   }

   public QueryComparisonOperator getOperator() {
      return operator;
   }
}
