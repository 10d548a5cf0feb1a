package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ApplyProfileOutcome;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyPolicyStatus;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyProfileSpec;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Associates profiles with vSAN entities and applies them on the vSAN objects.
 */
public interface VsanEntityService {

   /**
    * Associates each spec's profile with its vSAN object entity and applies it.
    *
    * @return one status per spec, in the order of the specs
    */
   List<AssociateAndApplyPolicyStatus> associateAndApplyVsanEntities(
         AssociateAndApplyProfileSpec[] specs);

   /**
    * Applies the profiles of disks and FCDs to the vSAN objects of their snapshot chains.
    *
    * @param entities the disks and FCDs
    * @param entityToProfileResult the profile of each entity, by entity key
    * @param profileIdToSpec the profile spec to apply, by profile ID
    * @return the outcome by profile ID
    */
   Map<String, ApplyProfileOutcome> applyProfileToSnapshotDisks(
         Collection<ServerObjectRef> entities,
         Map<String, QueryProfileResult> entityToProfileResult,
         Map<String, DefinedProfileSpec> profileIdToSpec);
}
