/*
 * Stand-in for the PBM binding type pbm.PbmDebugManager.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface PbmDebugManager extends ManagedObject {

   void addTag(String tag, String tagCategory, Future<Void> f);

   void detachTagFromDatastore(String tagName, String tagCategory, String datastoreMoId,
         Future<Void> f);

   void attachTagToDatastore(String tagName, String tagCategory, String datastoreMoId,
         Future<Void> f);

   void addTagCategory(String tagCategory, Future<Void> f);

   void deleteTag(String[] tagName, String tagCategory, Future<Void> f);

   void deleteCategory(String categoryName, Future<Void> f);
}
