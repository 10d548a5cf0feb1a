/*
 * Debug service that creates and deletes tag categories and tags through a TagManager proxy, and
 * attaches or detaches tags on datastores. Each operation reports its outcome through the Future
 * it is given, completing it with set or with a PBMFault, not through a return value. The
 * constructor builds the fixed managed object reference and obtains the proxy strategy and
 * TagManager once. Each of the six tag operations begins with isTagManagerValid, which fails the
 * future when the TagManager is null. Name lookups go through getCategoryByName and getTagByName,
 * which build a stub for each category and tag and read its info, so every lookup makes remote
 * calls in proportion to the number of categories and tags.
 */
package com.vmware.pbm.impl;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.InvalidTagAssociationFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.pbm.PbmDebugManager;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.storage.common.qs.QsProxyStrategy;
import com.vmware.vim.storage.common.util.ProxyStrategy;
import com.vmware.vim.storage.common.util.ServiceProxyFactory;
import com.vmware.vim.storage.common.util.VmomiUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class PbmDebugManagerImpl implements PbmDebugManager {
   private static final Log _log = LogFactory.getLog(PbmDebugManagerImpl.class);
   
   /**
    * Fixed reference whose type is the WSDL name of PbmDebugManager and whose value is
    * "PbmDebugManager"; _getRef hands it out.
    */
   private final ManagedObjectReference _moRef;
   private ProxyStrategy proxyStrategy;
   private TagManager tagManager;
   
   private PbmDebugManagerImpl() {
      this._moRef = new ManagedObjectReference();
      this._moRef.setType(VmodlTypeMap.Factory.getTypeMap().
            getVmodlType(PbmDebugManager.class).getWsdlName());
      this._moRef.setValue("PbmDebugManager");
      
      proxyStrategy = QsProxyStrategy.getInstance();
      // The TagManager may be null here; construction still succeeds, and the public methods
      // report the problem through their futures instead.
      tagManager = ServiceProxyFactory.getServiceObject(TagManager.class,
            "TagManager", proxyStrategy);
   }

   @Override
   public ManagedObjectReference _getRef() {
      return this._moRef;
   }

   public void addTag(String tag, String tagCategory, Future<Void> f) {
      // On true the future has already been failed, so returning at once leaves it completed.
      if (isTagManagerValid(f)) return ;

      try {
         TagInfo tagInfo = new TagInfoImpl();
         tagInfo.setName(tag);
         tagInfo.setDescription(tag + " - Description");
         
         //check for existing category with the given name
         Category category = getCategoryByName(tagCategory, tagManager);

         if (category != null) {
           //create tag with existing category
            category.createTag(tagInfo);
            f.set();
            if (_log.isDebugEnabled()) {
               _log.debug("[addTag] create tag " + tag + " with existing tag category " 
                     + tagCategory);
            }
            return ;
         }
         
         //create category with the given name
         CategoryInfoImpl categoryInfo = new CategoryInfoImpl();
         categoryInfo.setName(tagCategory);
         // A new category gets multiple cardinality and its name as its description.
         // createCategory returns only a reference, so a Category stub is built from it through
         // the vmomi client in order to call createTag.
         categoryInfo.setCardinality(CategoryInfo.Cardinality.multiple);
         categoryInfo.setDescription(tagCategory);
         ManagedObjectReference categoryMor =
                  tagManager.createCategory(categoryInfo, null);
 
         Client vmomiClient = this.proxyStrategy.getVmomiClient();
         category = (Category) VmomiUtil.createStub(vmomiClient, 
                 Category.class, 
                 categoryMor);
         //create tag with new category
         category.createTag(tagInfo);
         f.set();
         if (_log.isDebugEnabled()) {
            _log.debug("[addTag] create tag " + tag + " with new tag category " 
                  + tagCategory);
         }
         return ;
      } catch (AlreadyExistsFault e) {
         _log.error("Tag with label " + tag + " failed to create tag in category " 
               + tagCategory );
      }
      
      // Reached only through the catch, because both success paths return first.
      PBMFault fault = new PBMFault();
      fault.setMessage("Tag with label " + tag + " already exists in category " 
            + tagCategory);
      f.setException(fault);
      
   }

   public void detachTagFromDatastore(String tagName, String tagCategory,
         String datastoreMoId, Future<Void> f) {
      if (isTagManagerValid(f)) return;
      // The lookup runs outside the try, so errors while enumerating categories or tags propagate
      // to the caller instead of failing f.
      Tag t= getTagByName(tagName, tagCategory, tagManager);
      if (t != null) {
         try {
            // datastoreMoId must parse as a URI. Any exception in this try, a parse error
            // included, is logged and reported as the same generic cleanup fault.
            URI object = new URI(datastoreMoId);
            tagManager.detachTagsFromObject(object, 
            new ManagedObjectReference[] {
               t._getRef()
            });
            f.set();
            if (_log.isDebugEnabled()) {
               _log.debug("[detachTagFromDatastore] detached tag " + tagName + " with datastore " 
                     + datastoreMoId);
            }
            return ;
         } catch (Exception e) {
            _log.error("Error while cleanup tags.");
         }
         
         PBMFault fault = new PBMFault();
         fault.setMessage("Error while cleanup tags.");
         f.setException(fault);
      } else {
         PBMFault fault = new PBMFault();
         fault.setMessage("[detachTagFromDatastore] No Tag found: " + tagName);
         f.setException(fault);
      }
   }

   public void attachTagToDatastore(String tagName, String tagCategory, 
         String datastoreMoId, Future<Void> f) {
      if (isTagManagerValid(f)) return;
      
      Tag t = getTagByName(tagName, tagCategory, tagManager);
      
      if (t != null) {
         try {
            // Unlike detach, only URISyntaxException and InvalidTagAssociationFault are turned
            // into faults here; any other exception propagates.
            URI object = new URI(datastoreMoId);
            ManagedObjectReference moRef = t._getRef();
            tagManager.attachTagsToObject(object, 
            new ManagedObjectReference[] {moRef});
            f.set();
            if (_log.isDebugEnabled()) {
               _log.debug("[attachTagToDatastore] attach tag " + tagName + " with datastore " 
                     + datastoreMoId);
            }
         } catch (URISyntaxException e) {
            _log.error("Invalid data source datastoreMoId. Unable to attach " +
                  "tags to datastore.");
            PBMFault fault = new PBMFault();
            fault.setMessage("Invalid data source datastoreMoId. Unable to attach " +
                  "tags to datastore.");
            f.setException(fault);
         } catch (InvalidTagAssociationFault e) {
            _log.error("Unable to attach tags to datastore.");
            PBMFault fault = new PBMFault();
            fault.setMessage("Unable to attach tags to datastore.");
            f.setException(fault);
         }
      } else {
         _log.error("[attachTagToDatastore] No Tag found: " + tagName);
         PBMFault fault = new PBMFault();
         fault.setMessage("No Tag found: " + tagName);
         f.setException(fault);
      }
   }

   private Tag getTagByName(String tagName, String tagCategory, 
         TagManager tagManager) {
      // Both lists are fetched before either is checked, and a null for either returns null. The
      // tag list serves only this null check; the tags actually searched come from
      // queryTagsByCategory.
      ManagedObjectReference[] categoryList = tagManager.enumerateCategories(null);
      ManagedObjectReference[] moRefs = tagManager.enumerateTags(null);

      if (categoryList == null) {
         _log.error("[getTagByName] no category founds while accesing " 
               + tagCategory);
         return null;
      }
      if (moRefs == null) {
         _log.error("[getTagByName] no tag founds while accesing " + tagName);
         return null;
      }
      Client vmomiClient = this.proxyStrategy.getVmomiClient();
      for (ManagedObjectReference category : categoryList) {
         Category cat = (Category) VmomiUtil.createStub(vmomiClient, 
                 Category.class, 
                 category);
         CategoryInfo catInfo = cat.getInfo();
         // Category names match exactly here, unlike getCategoryByName which ignores case. Once
         // the category matches, the first tag of that category with that name is returned.
         if (catInfo.getName().equals(tagCategory)) {
            // Each tag of a matching category costs a stub and a getInfo call. When two categories
            // share the exact name, the second is searched only if the first holds no tag of that
            // name.
            for (ManagedObjectReference item : tagManager.queryTagsByCategory(category)) {
               Tag t = (Tag) VmomiUtil.createStub(vmomiClient, 
                       Tag.class, 
                       item);
               TagInfo tagInfo = t.getInfo();
               if (tagInfo.getName().equals(tagName)) {
                  if (_log.isDebugEnabled()) {
                     _log.debug("[getTagByName] match found for tagName : " + tagName);
                  }
                  return t;
               }
            }
         }
      }
      if (_log.isDebugEnabled()) {
         _log.debug("getTagByName no match found for tagName : " + tagName);
      }
      return null ;
   }
   
   
   private Category getCategoryByName(String categoryName, TagManager tagManager) {
      ManagedObjectReference[] moRefs = tagManager.enumerateCategories(null);
      
      if (moRefs == null) {
         _log.error("[getCategoryByName] no tag category found while accessing :" 
               + categoryName);
         return null;
      }
      Client vmomiClient = this.proxyStrategy.getVmomiClient();
      for (ManagedObjectReference item : moRefs) {
         Category c = (Category) VmomiUtil.createStub(vmomiClient, 
                 Category.class, 
                 item);
         // The first case-insensitive match in enumeration order is returned.
         if (c.getInfo().getName().equalsIgnoreCase(categoryName)) {
            if (_log.isDebugEnabled()) {
               _log.debug("[getCategoryByName] match found for category : " +
                     categoryName);
            }
            return c;
         }
      }
      if (_log.isDebugEnabled()) {
         _log.debug("[getCategoryByName] no match found for category : " 
               + categoryName);
      }
      return null;
   }

   public void addTagCategory(String tagCategory, Future<Void> f) {
      if (isTagManagerValid(f)) return ;
      CategoryInfoImpl categoryInfo = new CategoryInfoImpl();
      categoryInfo.setName(tagCategory);
      categoryInfo.setCardinality(CategoryInfo.Cardinality.multiple);
      categoryInfo.setDescription(tagCategory);
      try {
         // Unlike addTag, an existing category is not reused: a duplicate name raises
         // AlreadyExistsFault, which becomes a PBMFault.
         tagManager.createCategory(categoryInfo, null);
         f.set();
         if (_log.isDebugEnabled()) {
            _log.debug("[addTagCategory] created tag category : " + 
                  tagCategory);
         }
         return ;
      } catch (AlreadyExistsFault e) {
         _log.error("Error creating category. Category " + tagCategory
               + " already exists.");
      }
      
      PBMFault fault = new PBMFault();
      fault.setMessage("Error creating category. Category " + tagCategory
            + " already exists.");
      f.setException(fault);
   }

   public void deleteTag(String[] tagName, String tagCategory, 
         Future<Void> f) {
      try {
         if (isTagManagerValid(f)) return;
         
         // Names with no matching tag are skipped, and f is set even when nothing was deleted. A
         // null array throws inside the try and becomes the fault below. When one delete throws,
         // tags deleted earlier in the loop stay deleted.
         for (String name : tagName) {
            _log.debug("[deleteTag] tag to be deleted is " + name);
            Tag tag = getTagByName(name, tagCategory, tagManager);
            if (tag != null) {
               tag.delete();
               _log.debug("[deleteTag] tag deleted " + name);
            }
         }
         f.set();
      } catch (Exception e) {
         // ManagedObjectNotFound only adds extra logging; every exception ends in the same fault.
         if (e instanceof ManagedObjectNotFound) {
            _log.error("[deleteTag] logging e.getObj() ::: " 
                  + ((ManagedObjectNotFound)e).getObj());
            _log.info("[deleteTag] logging e.getMessage() ::: " 
                  + e.getMessage());
         }
         PBMFault fault = new PBMFault();
         fault.setMessage("Error occured while deleting tag");
         f.setException(fault);
      }
   }

   public void deleteCategory(String categoryName, Future<Void> f) {
      try {
         if (isTagManagerValid(f)) return ;
         _log.debug("[deleteCategory] name is " + categoryName);
         Category cat = getCategoryByName(categoryName,tagManager );
         // A missing category is not an error, and f still completes normally.
         if (cat != null) {
            cat.delete();
         }
         _log.debug("[deleteCategory] category deleted " + categoryName);
         f.set();
      } catch (Exception e) {
         if (e instanceof ManagedObjectNotFound) {
            _log.error("[deleteCategory] logging e.getObj() ::: " 
                  + ((ManagedObjectNotFound)e).getObj());
            _log.info("[deleteCategory] logging e.getMessage() ::: " 
                  + e.getMessage());
         }
         PBMFault fault = new PBMFault();
         fault.setMessage("Error occured while deleting category " + categoryName);
         f.setException(fault);
      }
   }

   /**
    * Returns true when the TagManager is null, after failing f with a PBMFault; every caller
    * returns at once on true.
    */
   private boolean isTagManagerValid(Future<Void> f) {
      if (tagManager == null) {
         _log.error("TagManager instance is null for tag ");
         PBMFault fault = new PBMFault();
         fault.setMessage("Cannot access TagManager.");
         f.setException(fault);
         return true;
      }
      return false;
   }
 
}
