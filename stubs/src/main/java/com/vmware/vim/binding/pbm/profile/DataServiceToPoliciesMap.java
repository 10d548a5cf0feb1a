/*
 * Stand-in for the PBM binding type pbm.profile.DataServiceToPoliciesMap.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DataServiceToPoliciesMap extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ProfileId dataServicePolicy;
   public ProfileId[] parentStoragePolicies;
   public Exception fault;

   public DataServiceToPoliciesMap() {
   }

   public ProfileId getDataServicePolicy() {
      return dataServicePolicy;
   }

   public void setDataServicePolicy(ProfileId dataServicePolicy) {
      this.dataServicePolicy = dataServicePolicy;
   }

   public ProfileId[] getParentStoragePolicies() {
      return parentStoragePolicies;
   }

   public void setParentStoragePolicies(ProfileId[] parentStoragePolicies) {
      this.parentStoragePolicies = parentStoragePolicies;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }
}
