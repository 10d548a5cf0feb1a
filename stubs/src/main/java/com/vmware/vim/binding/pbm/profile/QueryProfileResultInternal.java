/*
 * Stand-in for the PBM binding type pbm.profile.QueryProfileResultInternal.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;

public class QueryProfileResultInternal extends QueryProfileResult {

   private static final long serialVersionUID = 1L;

   public boolean defaultPolicy;
   public boolean autoRg;

   public QueryProfileResultInternal() {
   }

   public QueryProfileResultInternal(ServerObjectRef object, ProfileId[] profileId, Exception fault,
         boolean defaultPolicy, boolean autoRg) {
      setObject(object);
      setProfileId(profileId);
      setFault(fault);
      this.defaultPolicy = defaultPolicy;
      this.autoRg = autoRg;
   }

   public boolean isDefaultPolicy() {
      return defaultPolicy;
   }

   public void setDefaultPolicy(boolean defaultPolicy) {
      this.defaultPolicy = defaultPolicy;
   }

   public boolean getAutoRg() {
      return autoRg;
   }

   public void setAutoRg(boolean autoRg) {
      this.autoRg = autoRg;
   }
}
