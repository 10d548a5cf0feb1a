/*
 * Stand-in for the PBM binding type pbm.capability.Operator.
 */
package com.vmware.vim.binding.pbm.capability;

public enum Operator {
   NOT
}
