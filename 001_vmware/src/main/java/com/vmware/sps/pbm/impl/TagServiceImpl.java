/*
 * Reads and writes tagging data through the TagManager and vmomi client supplied by SpsQsProvider.
 * The two instance methods report which tags (category name plus tag name) are attached to one
 * entity or to a list of placement hubs; they log failures and return what was gathered so far
 * instead of throwing. Static helpers create categories and tags, find existing ones by exact name
 * by scanning remote objects one by one, and attach tags to a datastore. Hub lookups only work if
 * createURI produces the same string that the tagging service uses as entry keys.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.pbm.TagService;
import com.vmware.sps.qs.QsQueryTemplate;
import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.dataservice.tagging.TaggingEntry;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.util.VmomiUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Retrieves tag category and tag associations for given
 * URI of tagged entities.
 *
 */

public class TagServiceImpl implements TagService {
   private static Log _logger = LogFactory.getLog(TagServiceImpl.class);

   /**
    * Retrieves tagInformation for the given URI.
    *
    * @param uri of the entity for which tag information is required.
    * @return Tag Information (category and tag name)
    */
   @Override
   public TagInformation[] getAssociatedTags(URI uri) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Object uri to query tag: " + uri);
      }

      ArrayList<TagInformation> tagInfo = new ArrayList<TagInformation>();

      // Each attached tag costs three blocking remote calls: tag info, category reference and
      // category info. An exception at any point ends the loop, and the tags collected before it
      // are still returned.
      try {
         TagManager tagmgr = SpsQsProvider.getTagManager();
         // Null means no tags are attached, which leads to an empty array rather than null.
         ManagedObjectReference tagMoRefs[] = tagmgr.queryAttachedTags(uri, null);
         if (tagMoRefs != null) {
            Client vmomiClient = SpsQsProvider.getVmomiClient();

            for (ManagedObjectReference tagMoRef: tagMoRefs) {
               // Get the tag
               Tag tag = (Tag) VmomiUtil.createStub(vmomiClient, Tag.class, tagMoRef);
               // The asynchronous getInfo call fills this future, and get() blocks until that call
               // completes.
               Future<TagInfo> cfInfo = new ClientFutureImpl<TagInfo>();
               tag.getInfo(cfInfo);
               String tagName = ((TagInfo)cfInfo.get()).getName();

               // Get the category for this tag
               Future<ManagedObjectReference> cfCategory = new ClientFutureImpl<ManagedObjectReference>();
               tag.getCategory(cfCategory);
               ManagedObjectReference categoryMoRef = (ManagedObjectReference) cfCategory.get();
               Category category = (Category) VmomiUtil.createStub(vmomiClient, Category.class, categoryMoRef);

               Future<CategoryInfo> categoryInfo = new ClientFutureImpl<CategoryInfo>();
               category.getInfo(categoryInfo);
               String categoryName = ((CategoryInfo) categoryInfo.get()).getName();

               TagInformation tagInfomation = new TagInformation(categoryName, tagName);

               if (_logger.isDebugEnabled()) {
                  _logger.debug("Found tag " + tagName + " catetory " + categoryName);
               }

               tagInfo.add(tagInfomation);
            }
         }
      } catch (Exception e) {
         _logger.error("Failed to fetch tag category.", e);
      }
      return tagInfo.toArray(new TagInformation[0]);
   }

   /**
    * Retrieves a map of hubs to their tags.
    *
    * @param hubs
    *           list of combinations of hub types and hub ids for which tag
    *           information needs to be retrieved.
    * @return map of hub to tag information
    */
   @Override
   public Map<PlacementHub, TagInformation[]> getMapOfAssociatedTags(List<PlacementHub> hubs) {

      // Stopped in the finally block, so timing ends on the early empty return and on failure as
      // well.
      SimpleTimeCounter c = new SimpleTimeCounter(getClass().getName() + ": getMapOfAssociatedTags");
      if (_logger.isTraceEnabled()) {
         _logger.trace("Hubs to query for tags: " + hubs);
      }

      // Hubs whose URI cannot be built are dropped here, so the query may cover fewer hubs than
      // were passed in.
      List<URI> hubUriList = createHubURIList(hubs);
      Map<String, List<TagInformation>> tagInfoTempMap = new HashMap<String, List<TagInformation>>();
      // Keys are ordered by hub type, then hub id
      Map<PlacementHub, TagInformation[]> tagInfoMap = new TreeMap<PlacementHub, TagInformation[]>(new Comparator<PlacementHub>() {

         @Override
         public int compare(PlacementHub o1, PlacementHub o2) {
            // Two hubs with equal type and id compare as one key, so duplicates in the input share
            // a single entry.
            int result = o1.hubType.compareTo(o2.hubType);
            if (result != 0) {
               return result;
            }
            return o1.hubId.compareTo(o2.hubId);
         }

      });

      try {
         TagManager tagmgr = SpsQsProvider.getTagManager();
         // One batched call covers all hubs and returns flat entries, each carrying a hub URI key,
         // a tag name and a category name.
         TaggingEntry [] tagEntries = tagmgr.queryMapOfAttachedTags(hubUriList.toArray(new URI[hubUriList.size()]), null);
         if (tagEntries == null || tagEntries.length == 0) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("No tag entries found for given hubs");
            }
            return tagInfoMap;
         }

         // Groups the entries by key, for example two entries with the same hub URI become one
         // list of two TagInformation in arrival order.
         for (TaggingEntry entry : tagEntries) {
            String hubUri = entry.getKey();
            if (! tagInfoTempMap.containsKey(hubUri)) {
               List<TagInformation> tagList = new ArrayList<TagInformation>();
               tagInfoTempMap.put(hubUri, tagList);
            }

            TagInformation tagInfo = new TagInformation(entry.getParentCategoryName(), entry.getTagName());
            tagInfoTempMap.get(hubUri).add(tagInfo);
         }


         // Walks the caller's hubs rather than the returned keys and rebuilds each URI, so only
         // keys equal to createURI's string match; hubs without entries are left out of the map,
         // not mapped to an empty array.
         for (PlacementHub hub : hubs) {
            try {
               String hubUri = createURI(hub).toString();
               List<TagInformation> tagInfoList = tagInfoTempMap.get(hubUri);
               if (tagInfoList == null) {
                  continue;
               }
               tagInfoMap.put(hub, tagInfoList.toArray(new TagInformation[tagInfoList.size()]));

               if (_logger.isDebugEnabled()) {
                  _logger.debug("PlacementHub: " + hub.getHubId() + ". Tag list: " + tagInfoList);
               }
            } catch (URISyntaxException e) {
               // Should not get here. if we do, keep on processing other hubs.
               _logger.warn("ignoring hub : " + hub, e);
            }
         }
      } catch (Exception e) {
         // The error is logged and the map filled so far is returned.
         _logger.error("Failed to fetch map of associated tags.", e);
      } finally {
         c.stop();
      }
      return tagInfoMap;
   }

   /**
    * Passes the info straight to the manager; an AlreadyExistsFault from the manager reaches the
    * caller.
    */
   public static ManagedObjectReference createCategory(CategoryInfo categoryInfo) throws AlreadyExistsFault {
      TagManager tagManager = SpsQsProvider.getTagManager();
      return tagManager.createCategory(categoryInfo, null);
   }

   /**
    * Categories built here allow multiple tags per object; a null description leaves that field
    * unset.
    */
   public static CategoryInfo createCategoryInfoObj(String categoryName, String categoryDescription) {
      CategoryInfoImpl categoryInfo = new CategoryInfoImpl();
      categoryInfo.setName(categoryName);
      categoryInfo.setCardinality(CategoryInfo.Cardinality.multiple);

      if (categoryDescription != null) { // desc can be null
         categoryInfo.setDescription(categoryDescription);
      }
      return categoryInfo;
   }

   /**
    * Returns null when there is no manager, when enumeration yields null, or when no name matches.
    * Each category costs one remote getInfo call, and the first match wins.
    */
   public static ManagedObjectReference findMorForCategory(CategoryInfo categoryInfo) {
      TagManager tagManager = SpsQsProvider.getTagManager();
      if (tagManager == null) {
         _logger.error("Cannot access Tag manager. Unable to find Mor for"
                 + "cataegory " + categoryInfo.getName());
         return null;
      }

      ManagedObjectReference[] tagCategories = tagManager.enumerateCategories(null);
      if (tagCategories == null) {
         _logger.error("Cannot enumerate Tag categories. Unable to find Mor for"
                 + "cataegory " + categoryInfo.getName());
         return null;
      }

      for (ManagedObjectReference tagCategory: tagCategories) {
         Category currentCategory = (Category) VmomiUtil.createStub(
                 SpsQsProvider.getVmomiClient(),
                 Category.class,
                 tagCategory);

         CategoryInfo currentCategoryInfo = currentCategory.getInfo();

         // Categories whose info is null are skipped and not compared.
         if (currentCategoryInfo != null) {
            // The requested name is compared exactly against each category name.
            if (currentCategoryInfo.getName().equals(categoryInfo.getName())) {
               return tagCategory;
            }
         }
      }

      return null;
   }

   /**
    * Scans only the tags of categoryMor and returns the first whose name equals tagInfo's name, or
    * null if there is no manager or no match.
    */
   public static ManagedObjectReference findMorForTag(ManagedObjectReference categoryMor, TagInfo tagInfo) {
      TagManager tagManager = SpsQsProvider.getTagManager();
      if (tagManager == null) {
         _logger.error("Cannot access Tag manager. Unable to find Mor for"
                 + "tag " + tagInfo.getName());
         return null;
      }

      ManagedObjectReference[] tagMors = tagManager.queryTagsByCategory(categoryMor);
      // Null means the category has no tags.
      if (tagMors == null) {
         return null;
      }
      for (ManagedObjectReference tagMor : tagMors) {
         Tag currentTag = (Tag) VmomiUtil.createStub(
                 SpsQsProvider.getVmomiClient(),
                 Tag.class,
                 tagMor);

         TagInfo currentTagInfo = currentTag.getInfo();

         // As with categories, the requested tag name is compared exactly.
         if (currentTagInfo.getName().equals(tagInfo.getName())) {
            return tagMor;
         }
      }

      return null;
   }

   /**
    * With no manager it logs and returns normally, and nothing is attached. The datastore
    * reference is turned into a query-service id string and then a URI, and a URISyntaxException
    * from that step propagates.
    */
   public static void attachTagsToDatastore(
           ManagedObjectReference datastoreMor,
           ManagedObjectReference[] tagMors)
           throws Exception {
      TagManager tagManager = SpsQsProvider.getTagManager();
      if (tagManager == null) {
         _logger.error("Cannot access TagManager. Unable to attach tags to"
                 + " datastore " + datastoreMor.getValue());
         return;
      }

      String docId = QsQueryTemplate.getQsIdFromMoRef(datastoreMor);
      tagManager.attachTagsToObject(new URI(docId), tagMors);
   }

   /**
    * The description is passed as given, null included; the tag is created through a stub for the
    * category, and AlreadyExistsFault propagates.
    */
   public static ManagedObjectReference createTag(ManagedObjectReference categoryMor, String name, String description) throws AlreadyExistsFault {
      TagInfo tagInfo = new TagInfoImpl();
      tagInfo.setName(name);
      tagInfo.setDescription(description);

      Category category = (Category) VmomiUtil.createStub(
              SpsQsProvider.getVmomiClient(),
              Category.class,
              categoryMor);

      return category.createTag(tagInfo);
   }

   private URI createURI(PlacementHub hub) throws URISyntaxException {
      // For example type Datastore and id ds-7 give "urn:vmomi:Datastore:ds-7:" followed by the
      // configured guid.
      String uri = String.format("urn:vmomi:%s:%s:%s", hub.getHubType(), hub.getHubId(), SpsConfiguration.getVcGuid());
      return new URI(uri);
   }

   /**
    * The list keeps input order, and each hub that fails conversion is logged and skipped.
    */
   private List<URI> createHubURIList(List<PlacementHub> hubToSearch) {
      List<URI> hubList = new ArrayList<URI>(hubToSearch.size());
      for (PlacementHub hub : hubToSearch) {
         try {
            hubList.add(createURI(hub));
         } catch (URISyntaxException e) {
            _logger.warn("URISyntaxException for " + hub.hubId + ". Ignoring this hub.");
         }
      }
      return hubList;
   }
}
