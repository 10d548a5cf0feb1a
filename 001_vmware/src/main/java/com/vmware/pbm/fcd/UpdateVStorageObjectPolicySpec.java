/*
 * Pairs an FcdInfo with an array of ProfileSpec entries, exposes both through getters with no
 * setters, and builds its log text by handing each field to a StringHelper created for the
 * requested depth and level.
 */
package com.vmware.pbm.fcd;

import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.storage.common.logging.Level;
import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;

/**
 * A tuple for a FCD identifier and its storage policy profile.
 */
public class UpdateVStorageObjectPolicySpec implements Loggable {
   private FcdInfo fcdInfo;
   private ProfileSpec[] profileSpec;

   public UpdateVStorageObjectPolicySpec(FcdInfo fcdInfo, ProfileSpec[] profileSpec) {
      this.fcdInfo = fcdInfo;
      // The array reference is stored as given, not copied, so later changes the caller makes to
      // it show through getProfileSpec and toString.
      this.profileSpec = profileSpec;
   }

   public FcdInfo getFcdInfo() {
      return fcdInfo;
   }

   public ProfileSpec[] getProfileSpec() {
      return profileSpec;
   }

   @Override
   public String toString(int depth, Level level) {
      StringHelper helper = new StringHelper(getClass(), depth, level);
      helper.add("fcdInfo", fcdInfo);
      helper.add("profileSpec", profileSpec);
      return helper.toString();
   }
}
