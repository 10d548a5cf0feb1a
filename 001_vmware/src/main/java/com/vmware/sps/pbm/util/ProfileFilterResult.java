/*
 * Pairs the sub-profiles that matched with those that did not; it has no setters.
 */
package com.vmware.sps.pbm.util;

import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

public class ProfileFilterResult {
   private SubProfileCapabilityConstraints.SubProfile[] _matchedSubProfiles;
   private SubProfileCapabilityConstraints.SubProfile[] _nonMatchedSubProfiles;

   public ProfileFilterResult(final SubProfileCapabilityConstraints.SubProfile[] matchedSubProfiles,
         final SubProfileCapabilityConstraints.SubProfile[] nonMatchedSubProfiles) {
      // Both arrays are kept and returned as passed, without copying, so changes made by a caller
      // show through the getters.
      _matchedSubProfiles = matchedSubProfiles;
      _nonMatchedSubProfiles = nonMatchedSubProfiles;
   }

   public SubProfileCapabilityConstraints.SubProfile[] getMatchedSubProfiles() {
      return _matchedSubProfiles;
   }

   public SubProfileCapabilityConstraints.SubProfile[] getNonMatchedSubProfiles() {
      return _nonMatchedSubProfiles;
   }
}
