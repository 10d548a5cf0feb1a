/*
 * Stand-in for the query-service client's property filter: the document types (root element
 * names) whose changes a pulled feed carries, each with the properties of interest (null: all).
 */
package com.vmware.vim.query.client;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class PropertyFilterSpec {

   private final Map<QName, List<QName>> _propertyMap;

   public PropertyFilterSpec(Map<QName, List<QName>> propertyMap) {
      _propertyMap = propertyMap;
   }

   public Map<QName, List<QName>> getPropertyMap() {
      return _propertyMap;
   }

   @Override
   public String toString() {
      return "PropertyFilterSpec" + _propertyMap;
   }
}
