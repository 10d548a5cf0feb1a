/*
 * Stand-in for the binding enumeration sms.storage.replication.ReplicationState.
 */
package com.vmware.vim.binding.sms.storage.replication;

/**
 * Only two of the binding's replication states are defined here.
 */
public enum ReplicationState {
   FAILEDOVER, INTEST
}
