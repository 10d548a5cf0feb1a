/*
 * Stand-in for the PBM binding type pbm.profile.PolicyAssociation.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vim.vm.ProfileSpec;

public class PolicyAssociation extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ServerObjectRef entity;
   public ProfileSpec policySpec;
   public boolean defaultPolicy;
   public PlacementHub hub;

   public PolicyAssociation() {
   }

   public PolicyAssociation(ServerObjectRef entity,
         ProfileSpec policySpec, boolean defaultPolicy,
         PlacementHub hub) {
      this.entity = entity;
      this.policySpec = policySpec;
      this.defaultPolicy = defaultPolicy;
      this.hub = hub;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public ProfileSpec getPolicySpec() {
      return policySpec;
   }

   public void setPolicySpec(ProfileSpec policySpec) {
      this.policySpec = policySpec;
   }

   public boolean isDefaultPolicy() {
      return defaultPolicy;
   }

   public void setDefaultPolicy(boolean defaultPolicy) {
      this.defaultPolicy = defaultPolicy;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public void setHub(PlacementHub hub) {
      this.hub = hub;
   }
}
