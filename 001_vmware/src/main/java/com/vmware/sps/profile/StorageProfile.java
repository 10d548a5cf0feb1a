package com.vmware.sps.profile;

import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * StorageProfile extends the vmodl storage profile with access to its data
 * and entity/disk association operations.
 */
public interface StorageProfile extends com.vmware.vim.binding.sps.profile.StorageProfile {
   StorageProfileData getProfileData();

   /**
    * The abort flag is passed through to the implementation, which decides its meaning.
    */
   void dissociateEntities(ManagedObjectReference[] entities, boolean abort);

   /**
    * Dissociate StorageProfile from virtual disk
    */
   void dissociateVirtualDisk(VirtualMachineDisk[] virtualDiskConfigSpecs,
            boolean abort, boolean simulate);

   /**
    * Unlike other association paths, no validation is done here before linking the entities.
    */
   void associateEntitiesWithoutValidation(ManagedObjectReference[] entities);

   VirtualMachineDiskImpl[] queryAssociatedDisk();
}
