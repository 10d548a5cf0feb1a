/*
 * Stand-in for the PBM binding type pbm.profile.AssociateOp.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

public class AssociateOp extends ChangeAssociationOp {

   private static final long serialVersionUID = 1L;

   public ProfileId profile;
   public ServerObjectRef[] diskEntity;
   public ReplicationSpec replicationSpec;

   public AssociateOp() {
   }

   public AssociateOp(ServerObjectRef entity, ProfileId profile, ServerObjectRef[] diskEntity,
         ReplicationSpec replicationSpec) {
      setEntity(entity);
      this.profile = profile;
      this.diskEntity = diskEntity;
      this.replicationSpec = replicationSpec;
   }

   public ProfileId getProfile() {
      return profile;
   }

   public void setProfile(ProfileId profile) {
      this.profile = profile;
   }

   public ServerObjectRef[] getDiskEntity() {
      return diskEntity;
   }

   public void setDiskEntity(ServerObjectRef[] diskEntity) {
      this.diskEntity = diskEntity;
   }

   public ReplicationSpec getReplicationSpec() {
      return replicationSpec;
   }

   public void setReplicationSpec(ReplicationSpec replicationSpec) {
      this.replicationSpec = replicationSpec;
   }
}
