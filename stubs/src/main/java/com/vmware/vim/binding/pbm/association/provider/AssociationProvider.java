/*
 * Stand-in for the PBM binding type pbm.association.provider.AssociationProvider.
 */
package com.vmware.vim.binding.pbm.association.provider;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.vmomi.core.Future;

public interface AssociationProvider extends Provider {

   void queryAssociatedEntity(ProfileId profileId, String entityType,
         Future<ServerObjectRef[]> result);

   void queryAssociatedProfile(ServerObjectRef entity, Future<ProfileId[]> result);

   void queryAssociatedProfiles(ServerObjectRef[] entities, Future<QueryProfileResult[]> result);
}
