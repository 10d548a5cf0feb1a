/*
 * Stand-in for the PBM binding type pbm.profile.ProfileProviderRegistry.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ProfileProviderRegistry extends ManagedObject {

   void registerProfileProvider(ProfileProviderInfo providerInfo, Future<Void> f);

   void unregisterProfileProvider(String providerUid, Future<Void> f);

   void queryProviderIds(Future<String[]> f);
}
