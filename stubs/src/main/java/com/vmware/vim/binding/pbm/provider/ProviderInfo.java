/*
 * Stand-in for the PBM binding type pbm.provider.ProviderInfo.
 */
package com.vmware.vim.binding.pbm.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ProviderInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String uniqueId;
   public String location;
   public String description;
   public ManagedObjectReference provider;

   public ProviderInfo() {
   }

   public String getUniqueId() {
      return uniqueId;
   }

   public void setUniqueId(String uniqueId) {
      this.uniqueId = uniqueId;
   }

   public String getLocation() {
      return location;
   }

   public void setLocation(String location) {
      this.location = location;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public ManagedObjectReference getProvider() {
      return provider;
   }

   public void setProvider(ManagedObjectReference provider) {
      this.provider = provider;
   }
}
