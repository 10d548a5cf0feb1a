/*
 * Stand-in for the PBM binding type pbm.profile.QueryProfileResult.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;

public class QueryProfileResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ServerObjectRef object;
   public ProfileId[] profileId;
   public Exception fault;

   public QueryProfileResult() {
   }

   public QueryProfileResult(ServerObjectRef object, ProfileId[] profileId, Exception fault) {
      this.object = object;
      this.profileId = profileId;
      this.fault = fault;
   }

   public ServerObjectRef getObject() {
      return object;
   }

   public void setObject(ServerObjectRef object) {
      this.object = object;
   }

   public ProfileId[] getProfileId() {
      return profileId;
   }

   public void setProfileId(ProfileId[] profileId) {
      this.profileId = profileId;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }
}
