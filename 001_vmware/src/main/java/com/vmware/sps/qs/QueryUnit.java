/*
 * Holds one named query from the query file: its description, the product namespace it runs in,
 * and the query text, all fixed at construction.
 */
package com.vmware.sps.qs;

public class QueryUnit {
   private String _description;
   private String _productNamespace;
   private String _queryStr;

   public QueryUnit(String description, String productNamespace, String queryStr) {
      _description = description;
      _productNamespace = productNamespace;
      _queryStr = queryStr;

      // An empty product namespace is treated as no namespace at all.
      if (_productNamespace == null || _productNamespace.equals("")) {
         _productNamespace = null;
      }
   }

   public String getDescription() {
      return _description;
   }

   /**
    * Gives null, never an empty string, when no namespace was set; QsQueryTemplate passes it
    * unchanged to SpsQsProvider.
    */
   public String getProductNamespace() {
      return _productNamespace;
   }

   public String getQueryStr() {
      return _queryStr;
   }
}
