package com.vmware.pbm.persist.provider.impl;

import com.vmware.pbm.persist.provider.AssociationProvider;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.kv.BasicKvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.qs.QsDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Key-value provider for EntityAssociationData. Disk lookups depend on keys that begin with the VM
 * key followed by a colon.
 */
public class AssociationProviderImpl extends BasicKvProvider implements AssociationProvider {

   /**
    * Root label of the query-service document and prefix of its document id, so renaming it
    * changes the ids of documents already indexed.
    */
   private static final String ENTITY_ASSOCIATION_DATA_ROOT_NODE_NAME = "PBMEntityAssociationData";

   /**
    * Gets the name prefixed to the kv table
    *
    * @param name
    */
   public AssociationProviderImpl(String name) {
      super(name);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<VersionedObject<EntityAssociationData>> getAssociationData(
         ProfileId profile, String entityType) {
      // A full scan of getAll() is used, so a profile with no associations gives an empty list,
      // never null.
      List<VersionedObject<EntityAssociationData>> retEaDataList = new ArrayList<>();

      List<VersionedObject<EntityAssociationData>> eaDataList = getAll();

      for (VersionedObject<EntityAssociationData> eaDataVo : eaDataList) {
         // A null entityType matches every entity type. Records with a null profile id are skipped
         // in both branches and never match.
         if (entityType == null) {
            /*
             * If we want to return EA data entries associated with  given profile but for all entity
             * types
             */
            if (eaDataVo.getValue().getProfileId() != null
                  && eaDataVo.getValue().getProfileId().getUniqueId()
                           .equals(profile.getUniqueId())) {
               retEaDataList.add(eaDataVo);
            }
         } else {
            // profile must not be null, and each matching record must have a non-null entity, or
            // getObjectType() throws.
            if (eaDataVo.getValue().getProfileId() != null
                  && eaDataVo.getValue().getProfileId().getUniqueId()
                           .equals(profile.getUniqueId())
                  && entityType.equals(eaDataVo.getValue().getEntity().getObjectType())) {
               retEaDataList.add(eaDataVo);
            }
         }
      }
      return retEaDataList;
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAssociationDataForDisks(
         ServerObjectRef vmEntityRef) {

      List<VersionedObject<EntityAssociationData>> eaDataList = new ArrayList<>();

      // Prefix match on the VM key plus a colon. For VM key "vm-12" this matches "vm-12:..." keys
      // but not "vm-123:...", because of the colon. The VM's own record is returned only if its
      // key also carries that prefix.
      List<VersionedObject<EntityAssociationData>> retList = getByPrefix(vmEntityRef.getKey() + ":");
      // The results are copied into a fresh list, so callers can change the returned list without
      // touching the one returned by getByPrefix.
      for (VersionedObject<EntityAssociationData> eaDataVo : retList) {
         eaDataList.add(eaDataVo);
      }

      return eaDataList;
   }

   /**
    * Get the QsDocument using the EntityAssociationData object. The QsDocument will be created
    * using the EntityAssociationData.
    */
   protected QsDocument getQsDocument(VersionedObject<? extends Serializable> object) {

      // Builds the search document from the entity reference, the optional profile id and the
      // default-policy flag. The document id comes from the entity key alone, so each entity has
      // at most one document.
      QsDocument qsDocument = new QsDocument();
      // Note: We know that the serializable object will always be passed from the
      // BasicKvProviderImpl. And we also know that it always will be an EntityAssociationData.
      // Still we check for type to be sure of no mistake happens later.

      Serializable value = object.getValue();
      if (value instanceof EntityAssociationData) {
         EntityAssociationData eaData = (EntityAssociationData) value;
         qsDocument.setDocumentRootLabel(ENTITY_ASSOCIATION_DATA_ROOT_NODE_NAME);
         StringBuilder sb = new StringBuilder();
         sb.append(QsUtils.serializeObject((eaData.getEntity())));
         // Profile id may be null for entities with no policy. In that case its element is left
         // out instead of being serialized as null.
         if (eaData.getProfileId() != null) {
            sb.append(QsUtils.serializeObject((eaData.getProfileId())));
         }
         // The flag is written as literal XML text, for example
         // "<defaultPolicy>true</defaultPolicy>", after the serialized objects.
         sb.append("<defaultPolicy>").append(eaData.isDefaulPolicy()).append("</defaultPolicy>");
         String serializedContentXml = sb.toString();
         qsDocument.setSerializedContentXml(serializedContentXml);
         String documentUniqueId = QsUtils.buildQueryServiceId(
                  ENTITY_ASSOCIATION_DATA_ROOT_NODE_NAME, eaData.getEntity().getKey());
         qsDocument.setDocumentUniqueId(documentUniqueId);
      } else {
         // Any other value type stored in this provider is rejected, so no document is built for
         // it.
         throw new IllegalArgumentException(
                  "VersionedObject should have value of type EntityAssociationData");
      }
      return qsDocument;
   }

}
