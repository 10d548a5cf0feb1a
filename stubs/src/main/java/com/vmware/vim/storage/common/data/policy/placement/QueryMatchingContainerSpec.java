/*
 * Stand-in for the storage common library's QueryMatchingContainerSpec: asks a storage provider
 * which of some datastores can hold an object of a given size under a policy.
 */
package com.vmware.vim.storage.common.data.policy.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Set;

public class QueryMatchingContainerSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private CapabilityBasedProfile profile;
   private ServerObjectRef serverObjectRef;
   private long sizeInMB;
   private Set<ManagedObjectReference> datastores;

   /**
    * @param profile the policy
    * @param serverObjectRef the kind of object to place
    * @param sizeInMB its size
    * @param datastores the datastores to choose from
    */
   public QueryMatchingContainerSpec(CapabilityBasedProfile profile, ServerObjectRef serverObjectRef,
                                     long sizeInMB, Set<ManagedObjectReference> datastores) {
      this.profile = profile;
      this.serverObjectRef = serverObjectRef;
      this.sizeInMB = sizeInMB;
      this.datastores = datastores;
   }

   public CapabilityBasedProfile getProfile() {
      return profile;
   }

   public Set<ManagedObjectReference> getDatastores() {
      return datastores;
   }
}
