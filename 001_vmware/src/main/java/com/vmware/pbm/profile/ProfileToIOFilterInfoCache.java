/*
 * Declares a cache of IOFilter info lists keyed by profile id string, with single-entry and full
 * invalidation.
 */
package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.profile.IofilterInfo;

import java.util.List;

public interface ProfileToIOFilterInfoCache {
   public List<IofilterInfo> get(String profileId) throws Exception;
   public void invalidate(String profileId);
   public void invalidateAll();
}
