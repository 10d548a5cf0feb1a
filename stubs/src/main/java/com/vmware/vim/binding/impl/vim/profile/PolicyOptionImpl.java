/*
 * Stand-in for the data class of vim.profile.PolicyOption.
 */
package com.vmware.vim.binding.impl.vim.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.profile.PolicyOption;

/**
 * Holds no fields, unlike the API type, which has id and parameter.
 */
public class PolicyOptionImpl extends DataObjectImpl implements PolicyOption {

   private static final long serialVersionUID = 1L;
}
