/*
 * Declares the two profile operations used during upgrade: creating a profile from a
 * capability-based create spec, and reconfiguring VM associations for a batch of changes.
 */
package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ChangeAssociationOp;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

/**
 * This interface defines profile service operations.
 * It supports profile creation and VM association reconfiguration
 * during upgrade.
 */
public interface ProfileService {  
   
   ProfileId createProfileForUpgrade(
         CapabilityBasedProfileCreateSpec spec) throws InvalidArgument, ProfileStorageFault,
         Exception, PBMFault;
   
   /**
    * Returns nothing directly. Completion or failure is reported through the supplied Future.
    */
   void reconfigVmAssociationsForUpgrade(ChangeAssociationOp[] change, 
         Future<Void> future);
}
