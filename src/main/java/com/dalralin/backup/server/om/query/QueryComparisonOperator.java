/*
 * Each operator carries the text it stands for in a query: "=" for EQUAL and "in" for IN.
 */
package com.dalralin.backup.server.om.query;

public enum QueryComparisonOperator {
   EQUAL("="),
   IN("in");

   private final String operator;

   QueryComparisonOperator(String operator) {
      this.operator = operator;
   }

   public String getOperator() {
      return operator;
   }
}
