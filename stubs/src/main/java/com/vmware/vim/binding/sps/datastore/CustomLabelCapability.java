/*
 * Stand-in for the binding managed object sps.datastore.CustomLabelCapability.
 */
package com.vmware.vim.binding.sps.datastore;

import com.vmware.vim.vmomi.core.Future;

public interface CustomLabelCapability extends StorageLabelCapability {

   void updateDescription(String description, Future<String> result);
}
