/*
 * Stand-in for the binding enumeration vasa.data.policy.PolicyReconfigurationOperationType.
 */
package com.vmware.vim.binding.vasa.data.policy;

public enum PolicyReconfigurationOperationType {
   Assign, Unassign, Delete
}
