package com.vmware.pbm.persist.provider.impl;

import com.vmware.pbm.persist.provider.CapabilityBasedProfileProvider;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.kv.BasicKvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.qs.QsDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Key-value provider for CapabilityBasedProfile records, searchable by resource type, category and
 * name.
 */
public class CapabilityBasedProfileProviderImpl extends BasicKvProvider
      implements CapabilityBasedProfileProvider {

   /**
    * Root label and document id prefix for profile documents in the query service.
    */
   private static final String CAPABILITY_PROFILE_ROOT_NODE_NAME = "PBMCapabilityBasedProfile";
   /**
    * Gets the name prefixed to the kv table
    *
    * @param name
    */
   public CapabilityBasedProfileProviderImpl(String name) {
      super(name);
   }

   @Override
   public List<VersionedObject<CapabilityBasedProfile>> getProfileByResourceTypeProfileCategory(
         ResourceType resourceType, String profileCategory) {
      List<VersionedObject<CapabilityBasedProfile>> cbpObjects
         = getAll();
      List<VersionedObject<CapabilityBasedProfile>> returnList
         = new ArrayList<VersionedObject<CapabilityBasedProfile>>();

      for ( VersionedObject<CapabilityBasedProfile> cbpObject : cbpObjects ) {
         // Resource types are compared through toString(), not object equality. A stored profile
         // with a null resource type or category throws once the matching filter is set. With both
         // arguments null, every profile is returned.
         if ( (resourceType != null && !cbpObject.getValue().getResourceType().
                               toString().equals(resourceType.toString()))
               || (profileCategory != null &&
                  !cbpObject.getValue().getProfileCategory().equals(profileCategory))) {
            continue;
         }
         returnList.add(cbpObject);
      }
      return returnList;
   }

   @Override
   public VersionedObject<CapabilityBasedProfile> getProfileByProfileName(String name) {
      List<VersionedObject<CapabilityBasedProfile>> cbpObjects
         = getAll();

      for ( VersionedObject<CapabilityBasedProfile> cbpObject : cbpObjects ) {
         // Returns the first exact, case-sensitive name match in scan order, or null when none
         // matches. A stored profile with a null name throws here.
         if (cbpObject.getValue().getName().equals(name)) {
            return cbpObject;
         }
      }
      return null;
   }

   /**
    * Get the QsDocument using the CapabilityProfile object. The QsDocument will be created
    * using the CapabilityProfile.
   */
   protected QsDocument getQsDocument(VersionedObject<? extends Serializable> object) {

   // The document id is built from the profile's unique id, so the profile id must be non-null
   // before indexing.
   QsDocument qsDocument = new QsDocument();
   //Note: We know that the serializable object will always be passed from the
   //BasicKvProviderImpl. And we also know that it always will be a CapabilityBasedProfile.
   //Still we check for type to be sure of no mistake happens later.
   Serializable value = object.getValue();
   // Only CapabilityBasedProfile values are indexed. Anything else throws
   // IllegalArgumentException.
   if (value instanceof CapabilityBasedProfile) {
      CapabilityBasedProfile cbp = (CapabilityBasedProfile) value;
      qsDocument.setDocumentRootLabel(CAPABILITY_PROFILE_ROOT_NODE_NAME);
      String serializedContentXml = QsUtils.serializeObject(cbp);
      qsDocument.setSerializedContentXml(serializedContentXml);

      String documentUniqueId = QsUtils.buildQueryServiceId(
            CAPABILITY_PROFILE_ROOT_NODE_NAME, cbp.getProfileId().getUniqueId());
      qsDocument.setDocumentUniqueId(documentUniqueId);
   } else {
      throw new IllegalArgumentException("VersionedObject should have value of type "
            + "CapabilityBasedProfile");
   }
   return qsDocument;
   }
}
