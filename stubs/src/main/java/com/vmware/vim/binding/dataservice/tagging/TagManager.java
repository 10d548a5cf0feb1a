/*
 * Stand-in for the binding managed object dataservice.tagging.TagManager.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.InvalidTagAssociationFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;

public interface TagManager extends ManagedObject {

   ManagedObjectReference createCategory(CategoryInfo info, String id) throws AlreadyExistsFault;

   ManagedObjectReference[] enumerateCategories(String[] filter);

   void enumerateCategories(String[] filter, Future<ManagedObjectReference[]> result);

   ManagedObjectReference[] enumerateTags(String[] filter);

   ManagedObjectReference[] queryTagsByCategory(ManagedObjectReference category);

   void queryTagsByCategory(ManagedObjectReference category,
         Future<ManagedObjectReference[]> result);

   ManagedObjectReference[] queryAttachedTags(URI object, String[] filter);

   TaggingEntry[] queryMapOfAttachedTags(URI[] objects, String[] filter);

   void attachTagsToObject(URI object,
         ManagedObjectReference[] tags) throws InvalidTagAssociationFault;

   void detachTagsFromObject(URI object, ManagedObjectReference[] tags);

   TagAssociationInfo[] getModifiedTagAssociations(QName objectType, long generation);
}
