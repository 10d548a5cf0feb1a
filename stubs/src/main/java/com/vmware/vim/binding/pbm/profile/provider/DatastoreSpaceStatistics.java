/*
 * Stand-in for the PBM binding type pbm.profile.provider.DatastoreSpaceStatistics.
 */
package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DatastoreSpaceStatistics extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public DatastoreSpaceStatistics() {
   }
}
