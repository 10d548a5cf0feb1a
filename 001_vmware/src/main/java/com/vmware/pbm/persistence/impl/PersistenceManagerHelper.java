package com.vmware.pbm.persistence.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.persistence.exception.PersistenceOperationException;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.compliance.VsanComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.storage.common.kv.KvClientManager;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.PaginatedIterator;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Helper class to hold common methods for manipulating the persistence db
 */
public class PersistenceManagerHelper {

   private static final Logger logger = SPSLoggerFactory.getLogger(PersistenceManagerHelper.class);

   /**
    * Filled once in the static block and only read afterwards; the map key is the exact parameter
    * class of each getKey overload.
    */
   private static Map<Class<?>, Method> methodMap = new HashMap<>();

   static {
      initMap();
   }

   /**
    * Secondary keys (name to value) of a stored CapabilityBasedProfile: the fields that profiles
    * are looked up by. A field that is not set gives no key.
    */
   public static final Function<CapabilityBasedProfile, Map<String, String>> CBP_SECONDARY_KEYS_GETTER =
         profile -> {
            Map<String, String> keys = new HashMap<>();
            if (profile.getName() != null) {
               keys.put("name", profile.getName());
            }
            if (profile.getResourceType() != null
                  && profile.getResourceType().getResourceType() != null) {
               keys.put("resourceType", profile.getResourceType().getResourceType());
            }
            if (profile.getProfileCategory() != null) {
               keys.put("profileCategory", profile.getProfileCategory());
            }
            return keys;
         };

   // Maps each parameter type to its private static getKey method, looked up by name.
   private static void initMap() {
      // Overloads are found by reflection, so a new persistable type needs a private static
      // one-argument getKey here or getObjectKey rejects it.
      Method[] allMethods = PersistenceManagerHelper.class.getDeclaredMethods();
      for (Method m : allMethods) {
         if (m.getName().equals("getKey") && Modifier.isStatic(m.getModifiers())
               && Modifier.isPrivate(m.getModifiers())) {
            Class<?>[] parameterType = m.getParameterTypes();
            if (parameterType.length == 1) {
               methodMap.put(parameterType[0], m);
            }
         }
      }
      logger.info("Method serializer map = {}", methodMap);
   }

   /**
    * Method to get all objects using a specific KvProvider
    */
   public static <T extends Serializable> Collection<T> getAll(KvProvider provider) {
      try {
         List<VersionedObject<T>> versionedObjects = provider.getAll();
         Collection<T> result = getVersionToObject(versionedObjects);
         return result;
      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Method to get objects belonging to a list of ids using a specific KvProvider
    *
    * @return collection of objects to be retrieved
    */
   public static <T extends Serializable> Collection<T> get(KvProvider provider,
                                                            Collection<String> keys) {
      Preconditions.checkNotNull(keys, "Input keys is null");
      try {
         Map<String, VersionedObject<T>> existingObjects = provider.batchGet(keys);
         Collection<VersionedObject<T>> results = existingObjects.values();
         return getVersionToObject(results);
      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Method to insert/batch insert objects using a specific KvProvider. If the object already
    * exists in the persistence database, the object will not be updated.
    *
    * @return A collection of the *inserted* objects
    */
   public static <T extends Serializable> Collection<T> insert(KvClientManager kvClientManager,
                                                               KvProvider provider, Collection<T> objects) {
      Preconditions.checkNotNull(objects, "Input objects is null");
      try {
         Collection<String> keys = getObjectKeys(objects);
         // Keys are a list, not a set, so duplicate objects still match in size; a null key from
         // getKey is not caught here.
         Preconditions.checkArgument(
               keys != null && keys.size() == objects.size(),
               "Failed to find keys for objects %s.", objects);
         Map<String, VersionedObject<T>> existingObjects = provider.batchGet(keys);

         // collect objects not yet in the store
         List<VersionedObject<T>> objectList = new ArrayList<VersionedObject<T>>(objects.size());
         VersionedObject<T> vobject;
         for (T object : objects) {
            // Objects whose key already exists are skipped rather than overwritten, so the
            // returned collection holds only new objects.
            vobject = existingObjects.get(getObjectKey(object));
            if (vobject != null) {
               logger.warn("{} already exists in kv store. Skipping insert.", object);
            } else {
               vobject = new VersionedObject<T>(getObjectKey(object), object, provider);
               objectList.add(vobject);
            }
         }
         // With every object already present this list is empty and the returned collection is
         // empty.
         List<VersionedObject<T>> result = kvClientManager.batchPutEx(objectList);
         return getVersionToObject(result);
      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Update method to update existing objects using a specific KvProvider.
    *
    * @return A collection of *updated* objects
    */
   public static <T extends Serializable> Collection<T> update(KvClientManager kvClientManager,
                                                               KvProvider provider, Collection<T> objects) {
      Preconditions.checkNotNull(objects, "Input objects is null");
      try {
         Collection<String> keys = getObjectKeys(objects);
         Preconditions.checkArgument(
               keys != null && keys.size() == objects.size(),
               "Failed to find keys for objects %s.", objects);
         Map<String, VersionedObject<T>> existingObjects = provider.batchGet(keys);

         // collect existing objects to update
         List<VersionedObject<T>> objectList = new ArrayList<VersionedObject<T>>(objects.size());
         VersionedObject<T> vobject;
         for (T object : objects) {
            // The stored versioned object is reused so that its version goes into the put; objects
            // not yet stored are skipped, not created.
            vobject = existingObjects.get(getObjectKey(object));
            if (vobject == null) {
               logger.warn("{} not found in kv store. Skipping update.", object);
            } else {
               vobject.setValue(object);
               objectList.add(vobject);
            }
         }
         List<VersionedObject<T>> result = kvClientManager.batchPutEx(objectList);

         return getVersionToObject(result);
      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Method to delete objects using a specific KvProvider.
    */
   public static <T extends Serializable> void delete(KvClientManager kvClientManager,
                                                      KvProvider provider, Collection<T> objects) {
      Preconditions.checkNotNull(objects, "Input objects is null");
      try {
         Collection<String> keys = getObjectKeys(objects);
         Preconditions.checkArgument(
               keys != null && keys.size() == objects.size(),
               "Failed to find keys for objects %s.", objects);
         Map<String, VersionedObject<T>> existingObjects = provider.batchGet(keys);

         // collect existing objects to delete
         List<VersionedObject<? extends Serializable>> objectList = new ArrayList<VersionedObject<? extends Serializable>>(
               objects.size());
         VersionedObject<T> vobject;
         for (T object : objects) {
            vobject = existingObjects.get(getObjectKey(object));
            if (vobject == null) {
               logger.warn("{} not found in kv store. Skipping deletion.", object);
            } else {
               // The stored version is kept for the delete; the new value replaces the one
               // fetched.
               vobject.setValue(object);
               objectList.add(vobject);
            }
         }
         kvClientManager.batchDelete(objectList);

      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Method to delete objects with the given keys using a specific KvProvider.
    */
   public static <T extends Serializable> void deleteWithKeys(KvClientManager kvClientManager,
                                                              KvProvider provider, Collection<String> keys) {
      Preconditions.checkNotNull(keys, "Input keys is null");
      try {
         // Missing keys are logged and skipped, so deleting keys that are not stored is not an
         // error.
         Map<String, VersionedObject<T>> existingObjects = provider.batchGet(keys);

         // collect existing objects to delete
         List<VersionedObject<? extends Serializable>> objectList = new ArrayList<VersionedObject<? extends Serializable>>(
               keys.size());
         VersionedObject<T> vobject;
         for (String key : keys) {
            vobject = existingObjects.get(key);
            if (vobject == null) {
               logger.warn("{} not found in kv store. Skipping deletion.", key);
            } else {
               objectList.add(vobject);
            }
         }
         kvClientManager.batchDelete(objectList);

      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Method to get the list of keys from a list of objects
    */
   private static <T> Collection<String> getObjectKeys(Collection<T> objects) {
      Collection<String> keys = new ArrayList<String>(objects.size());
      for (T object : objects) {
         keys.add(getObjectKey(object));
      }
      return keys;
   }

   /**
    * Get the key from an object
    *
    * @return object key
    */
   private static <T> String getObjectKey(T object) {
      // The lookup uses the exact runtime class, so a subclass of a mapped type has no entry and
      // is rejected.
      if (!methodMap.containsKey(object.getClass())) {
         throw new IllegalArgumentException("Invalid class type");
      }
      Method method = methodMap.get(object.getClass());
      try {
         // getKey methods are static, so the receiver is null; a null key from getKey throws here
         // and is reported as an invalid class type.
         return method.invoke(null, object).toString();
      } catch (Exception e) {
         logger.error("Error occured during serializer method invocation for  {}",
               object.getClass().getSimpleName());
         throw new IllegalArgumentException("Invalid class type");
      }
   }

   private static String getKey(ComplianceResult object) {
      return object.getEntity().getKey();
   }

   private static String getKey(VsanComplianceResult object) {
      return object.getEntity().getKey();
   }

   private static String getKey(RollupComplianceResult object) {
      return object.getEntity().getKey();
   }

   private static String getKey(FcdInfo object) {
      return object.getFcdId();
   }

   private static String getKey(EntityAssociationData object) {
      return object.getEntity().getKey();
   }

   /**
    * Method to get the value field of a versioned object
    */
   public static <T extends Serializable> Collection<T> getVersionToObject(
         Collection<VersionedObject<T>> input) {
      Collection<T> result = new ArrayList<T>(input.size());
      for (VersionedObject<T> item : input) {
         // Null entries are skipped, so the result can be shorter than the input.
         if (item == null) {
            continue;
         }
         T x = item.getValue();
         result.add(x);
      }
      return result;
   }

   /**
    * Get all results using paginated iterator, page by page.
    * This method can be invoked by supplying the paginated iterator returned by corresponding getIterator method.
    *
    * @return all versioned objects in the persistence store
    */
   public static <V extends Serializable> List<VersionedObject<V>> getAllResultsUsingIterator(PaginatedIterator<V> paginatedIterator) {
      List<VersionedObject<V>> result = new ArrayList<>();
      // The counter is only for the debug log: page 1 is the first page fetched.
      int pageNumber = 1;
      while (paginatedIterator.hasNext()) {
         logger.debug("Retrieving page {} of result", pageNumber);
         pageNumber++;
         List<VersionedObject<V>> versionedObjects = paginatedIterator.next();
         // Every page is held in memory at once, so the list grows with the size of the store.
         result.addAll(versionedObjects);
      }
      return result;
   }

   /**
    * Returns all compliance results.
    * This method retrieves all compliance results page-wise using paginated iterator.
    *
    * @return all compliance results in the persistence store.
    */
   public static Collection<ComplianceResult> getAllComplianceResults(PersistenceManager persistenceManager) {
      List<VersionedObject<ComplianceResult>> versionedObjects = getAllResultsUsingIterator(persistenceManager.getAllComplianceResultIterator());
      Collection<ComplianceResult> versionedObjectValues = getVersionToObject(versionedObjects);
      return versionedObjectValues;
   }
}
