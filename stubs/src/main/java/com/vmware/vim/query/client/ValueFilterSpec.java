/*
 * Stand-in for the query-service client's value filter: the value selectors that the documents
 * of a content feed must match.
 */
package com.vmware.vim.query.client;

import com.vmware.cis.notif.client.impl.ValueSelectorImpl;

import java.util.List;

public class ValueFilterSpec {

   private final List<ValueSelectorImpl> _selectors;

   public ValueFilterSpec(List<ValueSelectorImpl> selectors) {
      _selectors = selectors;
   }

   public List<ValueSelectorImpl> getSelectors() {
      return _selectors;
   }

   @Override
   public String toString() {
      return "ValueFilterSpec" + _selectors;
   }
}
