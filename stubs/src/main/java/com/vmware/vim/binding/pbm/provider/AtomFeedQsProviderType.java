/*
 * Stand-in for the PBM binding type pbm.provider.AtomFeedQsProviderType.
 */
package com.vmware.vim.binding.pbm.provider;

public enum AtomFeedQsProviderType {
   ASSOCIATION, COMPLIANCE, CAPABILITY_METADATA, REQUIREMENTS_PROFILE, CAPABILITY_PROFILE
}
