/*
 * Stand-in for the PBM binding type pbm.profile.ProfileToIofilterMap.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ProfileToIofilterMap extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ProfileId profileId;
   public IofilterInfo[] iofilters;
   public Exception fault;

   public ProfileToIofilterMap() {
   }

   public ProfileToIofilterMap(ProfileId profileId, IofilterInfo[] iofilters, Exception fault) {
      this.profileId = profileId;
      this.iofilters = iofilters;
      this.fault = fault;
   }

   public ProfileId getProfileId() {
      return profileId;
   }

   public void setProfileId(ProfileId profileId) {
      this.profileId = profileId;
   }

   public IofilterInfo[] getIofilters() {
      return iofilters;
   }

   public void setIofilters(IofilterInfo[] iofilters) {
      this.iofilters = iofilters;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }
}
