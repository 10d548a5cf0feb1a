/*
 * Stand-in for the CIS notification client's value selector: selects the documents of a type
 * whose property has one of the given values. It holds what it is built with; the query-service
 * stand-in applies it to the feed.
 */
package com.vmware.cis.notif.client.impl;

import java.util.Arrays;

import javax.xml.namespace.QName;

public class ValueSelectorImpl {

   private final QName type;
   private final QName relationship;
   private final QName property;
   private final String[] values;

   /**
    * @param type the document type to select, or null for any type
    * @param relationship the relationship through which the property is reached, or null for a
    *           property of the document itself
    * @param property the property whose value is checked
    * @param values the values that select a document
    */
   public ValueSelectorImpl(QName type, QName relationship, QName property, String[] values) {
      this.type = type;
      this.relationship = relationship;
      this.property = property;
      this.values = values;
   }

   public QName getType() {
      return type;
   }

   public QName getProperty() {
      return property;
   }

   public String[] getValues() {
      return values;
   }

   @Override
   public String toString() {
      return "ValueSelector[type=" + type + ", relationship=" + relationship + ", property="
            + property + ", values=" + Arrays.toString(values) + "]";
   }
}
