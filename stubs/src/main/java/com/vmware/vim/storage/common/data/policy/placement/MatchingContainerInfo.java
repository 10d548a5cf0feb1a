/*
 * Stand-in for the storage common library's MatchingContainerInfo: a datastore that a storage
 * provider found to match a policy, with how many objects fit, its replication groups and any
 * error.
 */
package com.vmware.vim.storage.common.data.policy.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.replication.ReplicationGroupId;
import com.vmware.vim.storage.common.fault.MethodFault;

public class MatchingContainerInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference datastore;
   private Long howMany;
   private ReplicationGroupId[] groupId;
   private MethodFault error;

   public MatchingContainerInfo() {
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }

   public Long getHowMany() {
      return howMany;
   }

   public ReplicationGroupId[] getGroupId() {
      return groupId;
   }

   public MethodFault getError() {
      return error;
   }
}
