package com.vmware.sps.upgrade;

import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.profile.ProfileService;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.fault.UpgradeException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.impl.TagServiceImpl;
import com.vmware.sps.profile.StorageProfileData;
import com.vmware.sps.qs.QsQueryTemplate;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.impl.sps.profile.ComplianceResultForVmDiskImpl;
import com.vmware.vim.binding.impl.sps.profile.RollupComplianceResultImpl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.OperationalStatus;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.AssociateOp;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ChangeAssociationOp;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.sms.provider.vasa.doc.DocumentHandler;
import com.vmware.vim.sms.qs.QueryMapper;
import com.vmware.vim.sms.qs.provider.QsProviderManagerImpl;
import com.vmware.vim.storage.common.util.SpbmUtil;
import com.vmware.vim.storage.common.util.VpxdSSOConnection;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;
import com.vmware.vim.storage.common.util.XmlParser;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpgradeISData {

   private static final Log _logger = LogFactory.getLog(UpgradeISData.class);

   private static final String _tagCategory = "Legacy user label";
   private static final String _tagDescription = "Category for legacy user defined capabilities";

   /**
    * Cache of provider namespace to capability maps, filled on first lookup and never refreshed.
    */
   private static Map<String, List> _providerToCapabilitiesMap = null;

   private static final String VASA_API_NAMESPACE_PREFIX = "http://com.vmware.vim.vasa/";
   /**
    * Built from the legacy category name, giving "com.vmware.storage.tag.Legacy user
    * label.property".
    */
   private static final String PROPERTYINSTANCE_ID = "com.vmware.storage.tag."
         + _tagCategory + ".property";

   private static final String DISKKEY_DELIMITER = ":";

   // Max time to wait for the VC provider to come up before we start upgrade
   private static final long IS_INIT_WAIT_TIME = 5 * 60 * 1000; // 5 min = 300000 mSec
   private static final long IS_INIT_POLL_INTERVAL = 30 * 1000; // 30 sec


   private InventoryService _inventoryService;
   private ProfileService _profileService;
   private ComplianceService _complianceService;
   private PBMMetadataFactory _pbmMetadataFactory;

   private String _vcServerGuid = null;

   public UpgradeISData(InventoryService inventoryService, ProfileService profileService,
         ComplianceService complianceService, PBMMetadataFactory pbmMetadataFactory) {
      super();
      _inventoryService = inventoryService;
      _profileService = profileService;
      _complianceService = complianceService;
      _pbmMetadataFactory = pbmMetadataFactory;

      // Read once at construction and used for every datastore tag, VM and disk reference made
      // later; setServices does not refresh it.
      _vcServerGuid = UpgradeISData.getVcServerGuid();
   }

   public void setServices(InventoryService inventoryService, ProfileService profileService,
         ComplianceService complianceService, PBMMetadataFactory pbmMetadataFactory) {
      _inventoryService = inventoryService;
      _profileService = profileService;
      _complianceService = complianceService;
      _pbmMetadataFactory = pbmMetadataFactory;
   }

   /**
    * Runs the steps in a fixed order: wait for IS, VASA documents, custom capabilities to tags,
    * metadata, then storage profiles. Any Throwable stops the remaining steps and returns false.
    * The result is the return of upgradeMetadata(), so it can be false even when
    * upgradeStorageProfiles() finishes after it.
    */
   public boolean upgrade() {
      boolean bOk = false;
      try {
         /**
          *  The upgrade needs IS to be initialized, so first verify that
          *  the IS is initialized.
          */
         waitForVCProviderInit();

         /**
          * This will upgrade the VASA data, persisted in the qs.
          */
         upgradeSMSData();

         /**
          * This will query the custom capabilities and upgrade them to tags.
          */
         StorageCapabilityInfo[] storageCapabilityInfos = _inventoryService
               .queryCustomCapability();
         createTagsAndAssociateWithDatastores(storageCapabilityInfos);

         /**
          * This will update the profile datastore to put metadata into newer format
          */
         bOk = upgradeMetadata();

         /**
          * This will upgrade storage profiles in the SPBM profile datastore.
          */
         upgradeStorageProfiles();

      } catch (Throwable e) {
         _logger.error("There was an error in upgrading IS data.", e);
         bOk = false;
      }

      return bOk;
   }

   /**
    *  Verifies that the IS is initialized via a call to _inventoryService.
    *  If this is not complete after certain interval of time it aborts the upgrade
    * operation.
    */
   private void waitForVCProviderInit() throws Exception{

      _logger.info("Waiting for VC Provider to initialize before starting upgrade");

      long startTime = System.currentTimeMillis();
      String rootFolderName = null;
      // Wait for rootFolderName to be created.
      while ((rootFolderName == null) &&
             (System.currentTimeMillis() - startTime < IS_INIT_WAIT_TIME)) {
         _logger.info("Checking if IS initialization is complete...");

         try {
            // If the following call fails, it means IS is not yet initialized.
            rootFolderName = _inventoryService.getVCRootFolderName();
            try {
               // sleep only if we havent got valid response yet from IS
               if (rootFolderName == null) {
                  Thread.sleep(IS_INIT_POLL_INTERVAL);
               }
            } catch (InterruptedException e) {
               // ignored
            }
         } catch (Exception e) {
            _logger.debug("Failed to get VC Root Folder name, Will retry...", e);
         }
      }

      // Still null after the time limit, for example after about ten 30-second waits.
      if (rootFolderName == null) {
         String errMsg = "IS Failed to initialize after " + IS_INIT_WAIT_TIME +
               " mSec. Cannot go ahead with upgrade at this time. Service will try upgrade the next time it is restarted.";
         _logger.error(errMsg);

         // throwing an exception here will make sure that the upgrade is
         // not marked as complete.
         throw new Exception (errMsg);
      }

      _logger.info("IS initialization seems complete. Will continue with upgrade.");
   }

   private void upgradeSMSData() throws Exception {
      // Get the QueryMapper instance
      QueryMapper queryMapper = QueryMapper.getInstance();

      // Get all the providers
      Object[] objects = queryMapper.retrieveVendorProviderInfo();

      // With no providers the step ends quietly and upgrade() goes on to the tag step.
      if (objects == null || objects.length < 1) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("No vendor providers found for VASA document upgrade.");
         }
         return;
      }

      QsProviderManagerImpl instance = QsProviderManagerImpl.getInstance();

      for (Object object : objects) {
         VasaProviderInfo vpInfo = (VasaProviderInfo) object;

         // Get all the documents for a particular provider
         List<URI> uriList = queryMapper.retrieveAllDocuments(vpInfo.getUid(),
               vpInfo.getNamespace(), false);

         for (URI uri : uriList) {
            try {
               // get a document for the specified qsId and the vendor provider
               Document document = queryMapper.retrieveVasaDocumentByQsId(uri, vpInfo.getNamespace());

               if (_logger.isDebugEnabled()) {
                  String documentXml = DocumentHandler.getXML(document);
                  _logger.debug("Attempting to upgrade document with uri "
                        + uri.toString() + " and content \n" + documentXml);
               }

               Document resultDocument = getTransformedDocument(document);

               if (resultDocument == null) {
                  // There was some problem with the document
                  _logger.warn("Not upgrading document with uri " + uri.toString());
                  continue;
               }

               if (_logger.isDebugEnabled()) {
                  String documentXml = DocumentHandler.getXML(resultDocument);
                  _logger.debug("Upgrading document with uri " + uri.toString()
                        + "to \n" + documentXml);
               }

               // store the documemt back into the qs
               instance.addContent(resultDocument, uri, vpInfo.getUid());
            } catch (Exception e) {
               if (_logger.isDebugEnabled()) {
                  _logger.debug("There was an exception while upgrading document with uri "
                        + uri.toString());
               }
               // Ignoring this document and continuing to upgrade the rest of the docs
            }
         }
      }
   }

   /**
    * Rebuilds a VASA document with its return node in the 3.0 namespace.
    *
    * @param document the document to transform
    * @return the transformed document, or null if the document is not valid
    */
   Document getTransformedDocument(Document document) throws Exception {
      XmlParser parser = new XmlParser();
      parser.loadDocument(document);

      // Get the resultSet node
      Node resultSet = parser.getNode("resultSet", null);

      if (resultSet == null) {
         _logger.error("Invalid document. Document does not contain " +
               "resultSet" + " node");
         return null;
      }

      // get the only entity node
      Node entityNode = resultSet.getChildNodes().item(0);

      if (entityNode == null) {
         _logger.error("Invalid document. Document does not contain a valid VASA entity");
         return null;
      }

      // Get the attributes of the entity node;
      NamedNodeMap nodeAttributeMap = ((Element) entityNode).getAttributes();

      if (nodeAttributeMap == null) {
         _logger.error("Failed to get attributes of VASA entity node." + entityNode.getNodeName());
         return null;
      }

      // Looking for the qsId attribute in the entity node
      String qsId = null;
      for (int attrCtr = 0; attrCtr < nodeAttributeMap.getLength(); attrCtr++) {
         // Takes the first attribute whose name ends in "id", in whatever order the attribute map
         // reports them; a second matching attribute is never read.
         if (nodeAttributeMap.item(attrCtr).getNodeName().endsWith("id")) {
            qsId = nodeAttributeMap.item(attrCtr).getNodeValue();
            break;
         }
      }

      if (qsId == null) {
         _logger.error("No qsId found for entity " + entityNode.getNodeName());
         return null;
      }

      // get the entity type and the namespace from the qsId
      String entityType = qsId.split(":")[2];
      String entityNamespace = qsId.split(":")[1];

      // create a new root node for the entity type and the document with the qsId
      Document newDocument = DocumentHandler.getRootNode(entityType, qsId,
            entityNamespace, null);

      if (newDocument == null) {
         _logger.error("There was a problem creating the root node for document  of type " +
               entityType + " and namespace " + entityNamespace);
         return null;
      }

      // get the return node from the entity node
      Node returnNode = entityNode.getChildNodes().item(0);

      if (returnNode == null || (!returnNode.getNodeName().endsWith("return"))) {
         _logger.debug("Entity node does not contain a valid return node");
         return null;
      }

      // get the attributes from the return node
      nodeAttributeMap = returnNode.getAttributes();

      if (nodeAttributeMap == null) {
         _logger.error("Failed to get attributes of the return node." + returnNode.getNodeName());
         return null;
      }

      // go through every attribute of the return node and look for the namespace
      String prefix = null;

      // create a map with all the return node attributes which is not the namespace
      Map<String, String> attributes = new HashMap<String, String>();

      for (int attrCtr = 0; attrCtr < nodeAttributeMap.getLength(); attrCtr++) {
         if (nodeAttributeMap.item(attrCtr).getNodeValue().startsWith(VASA_API_NAMESPACE_PREFIX)) {
            // Keeps the part after the colon of the declaring attribute's name as the prefix, so
            // an attribute named "xmlns:vasa" gives "vasa"; a name without a colon throws here. If
            // several attributes match, the last one wins.
            prefix = nodeAttributeMap.item(attrCtr).getNodeName().split(":")[1];
         } else {
            String nodeName = nodeAttributeMap.item(attrCtr).getNodeName();
            String nodeValue = nodeAttributeMap.item(attrCtr).getNodeValue();
            attributes.put (nodeName, nodeValue);
         }
      }

      if (prefix == null) {
         _logger.debug("Invalid document. Could not find namespace for return node");
         return null;
      }

      // The new return element keeps the old prefix but is bound to the 3.0 namespace; every other
      // attribute of the old return node is copied across unchanged below.
      Element newReturn = newDocument.createElementNS("http://com.vmware.vim.vasa/3.0/xsd", prefix + ":return");

      // add all attributes
      Iterator it = attributes.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<String, String> pairs = (Map.Entry <String, String>) it.next();
         newReturn.setAttribute (pairs.getKey(), pairs.getValue());
      }

      // add content of return node
      NodeList returnChildren = returnNode.getChildNodes();

      if (returnChildren != null) {
         for (int i=0; i<returnChildren.getLength(); i++) {
            // Each child is imported deep into the new document, because nodes cannot be moved
            // across documents without import.
            newReturn.appendChild(newDocument.importNode(returnChildren.item(i), true));
         }
      } else {
         if (_logger.isDebugEnabled()) {
            _logger.debug("No child nodes found for original return node" + returnNode.getNodeName());
         }
      }

      // Adding the new return node to the tree.
      Node importedNode = newDocument.importNode(newReturn, true);
      Element root = newDocument.getDocumentElement();

      root.appendChild(importedNode);

      return newDocument;
   }

   public void createTagsAndAssociateWithDatastores(
         StorageCapabilityInfo[] storageCapabilityInfos) {
      // A null or empty array is no work and creates no category.
      if (storageCapabilityInfos == null || storageCapabilityInfos.length < 1) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("No user labels found for upgrade.");
         }
         return;
      }

      // create tag category
      CategoryInfo categoryInfo = TagServiceImpl.createCategoryInfoObj(
            _tagCategory, _tagDescription);

      ManagedObjectReference categoryMor = null;
      try {
         // An existing category is reused, so running the upgrade again is allowed.
         categoryMor = TagServiceImpl.createCategory(categoryInfo);
      } catch (AlreadyExistsFault e) {
         _logger.warn("Error creating category. " + "Category" + " "
               + _tagCategory + " " + "already exists.");
         // Only when neither create nor lookup gives a category does the whole step fail; that
         // failure reaches upgrade() and makes it return false.
         categoryMor = TagServiceImpl.findMorForCategory(categoryInfo);
         if (categoryMor == null) {
            String errMsg = "Unable to create or find existing Tag catagory"
                  + _tagCategory;
            _logger.error(errMsg);
            throw new UpgradeException(errMsg);
         }
      }

      // create tag in the category
      for (StorageCapabilityInfo storageCapabilityInfo : storageCapabilityInfos) {

         ManagedObjectReference tagMor = null;

         try {
            tagMor = TagServiceImpl.createTag(categoryMor,
                  storageCapabilityInfo.getLabel(),
                  storageCapabilityInfo.getDescription());
         } catch (AlreadyExistsFault e) {
            _logger.warn("Tag with label " + storageCapabilityInfo.getLabel()
                  + " already exists in category " + _tagCategory);
            // Find the existing moref. This is needed in order to assign tag
            TagInfo tagInfo = new TagInfoImpl();
            tagInfo.setName(storageCapabilityInfo.getLabel());
            tagInfo.setDescription(storageCapabilityInfo.getDescription());
            tagMor = TagServiceImpl.findMorForTag(categoryMor, tagInfo);
            if (tagMor == null) {
               String errMsg = "Unable to create or find existing Tag "
                     + storageCapabilityInfo.getLabel();
               _logger.error(errMsg);
               // Not throwing error here to continue with other tags
               continue;
            }
         }

         // attach tag to datastore(s)
         ManagedObjectReference[] datastoresToTag = storageCapabilityInfo.getDatastore();
         if (datastoresToTag != null) {
            for (ManagedObjectReference datastoreToTag : datastoresToTag) {
               try {
                  // set vcguid for the datastore
                  datastoreToTag.setServerGuid(_vcServerGuid);
                  TagServiceImpl.attachTagsToDatastore(datastoreToTag,
                        new ManagedObjectReference[] { tagMor });
               } catch (Exception e) {
                  _logger.error("Error adding tag "
                        + storageCapabilityInfo.getLabel() + " to datastore "
                        + QsQueryTemplate.getQsIdFromMoRef(datastoreToTag), e);
               }
            }
         }
      }
   }

   /**
    * Recreates each legacy storage profile as a capability-based profile, associates its VMs and
    * disks, and then migrates compliance results. A failure in one profile does not stop the
    * others; the first exception is kept and thrown at the end.
    */
   private void upgradeStorageProfiles() throws Exception {

      UpgradeException exception = null;

      StorageProfileData[] storageProfileDatas = _inventoryService.getAllStorageProfile();

      if (storageProfileDatas == null || storageProfileDatas.length < 1) {
         if (_logger.isDebugEnabled()) {
            _logger.debug ("[upgradeStorageProfiles] No Storage Profiles found for upgrade.");
         }
      } else {
         if (_logger.isDebugEnabled()) {
            _logger.debug ("[upgradeStorageProfiles] Creating legacy metadata.");
         }

         // Map of newProfile to VM's attached to its corresponding  profile
         Map<ProfileId, List<ManagedObjectReference>> spVmMap =
            new HashMap<ProfileId, List<ManagedObjectReference>> ();

         for (StorageProfileData storageProfileData : storageProfileDatas) {
            try {
               _logger.info("Upgrading profile '" + storageProfileData.getConfigInfoImpl().getName() + "'");
               ArrayList<SubProfile> subProfilesList = new ArrayList<SubProfile>();

               String[] systemLabels = storageProfileData.getSystemLabel();

               if (systemLabels != null && systemLabels.length > 0) {
                  for (String systemLabel : systemLabels) {
                     SubProfile subProfile = createSystemLabelBasedSubProfile(systemLabel);
                     if (subProfile == null) {
                        _logger.error("Unable to create sub profile for system label '" +
                              systemLabel + "' as part of profile '" +
                              storageProfileData.getConfigInfoImpl().getName() + "'");
                     } else {
                        // The sub profile is built a second time here, repeating the provider
                        // lookup, but the first result was already checked for null.
                        subProfilesList.add(createSystemLabelBasedSubProfile(systemLabel));
                     }
                  }
               }

               String[] customLabels = storageProfileData.getCustomLabel();

               if (customLabels != null && customLabels.length > 0) {
                  for (String customLabel : customLabels) {
                     // Custom labels are matched to tags in the legacy category by name; no lookup
                     // is done here.
                     subProfilesList.add(createCustomLabelBasedSubProfile(customLabel, _tagCategory));
                  }
               }

               // It is possible that Storage Profile did not have System or Custom Capabilities
               if (subProfilesList.size() < 1) {
                  _logger.error("Storage Profile '" + storageProfileData.getConfigInfoImpl().getName() +
                        "' did not contain System or" +
                        " Custom capabilities. Upgrade will skip this Storage Profile"
                     );
                  continue;
               }

               // Create SubProfile array
               SubProfile[] subProfiles = new SubProfile[subProfilesList.size()];
               subProfilesList.toArray(subProfiles);

               SubProfileCapabilityConstraints subProfileCapabilityConstraints = new
                  SubProfileCapabilityConstraints(subProfiles);

               CapabilityBasedProfileCreateSpec createSpec = new
                  CapabilityBasedProfileCreateSpec(
                        storageProfileData.getConfigInfoImpl().getName(),
                        storageProfileData.getConfigInfoImpl().getAnnotation(),
                        null,
                        new ResourceType(ResourceTypeEnum.STORAGE.toString()),
                        subProfileCapabilityConstraints);

               ProfileId profileId = _profileService.createProfileForUpgrade(createSpec);

               // Records only the profiles that were created, so compliance migration covers
               // successful profiles only. A null VM list stored here would make
               // migrateComplianceStatus throw.
               if (storageProfileData.getAllVM() != null) {
                  spVmMap.put (profileId, storageProfileData.getAllVM());
               }

               // A new list, instead of null, as it is possible that association needs to be migrated for disks, even if Profile has no VMs.
               List<ServerObjectRef> emptySorList = new ArrayList<ServerObjectRef>();

               // Associate VM's to above profile.
               List<ServerObjectRef> vmSorList = createServerObjectRefFromVMMor(
                     storageProfileData.getAllVM(), _vcServerGuid);
               if (vmSorList != null) {
                  if (_logger.isDebugEnabled()) {
                     _logger.debug ("Associating VMs with CapabilityBasedProfile by the name " + storageProfileData.getConfigInfoImpl().getName());
                  }
               } else {
                  vmSorList = emptySorList;
               }

               // Create list of disks with CapabilityBasedProfile as profile
               List<ServerObjectRef> diskSorList = createServerObjectRefForDisks(
                     storageProfileData.getAllDiskAsArray(), _vcServerGuid);

               if (diskSorList != null) {
                  if (_logger.isDebugEnabled()) {
                     _logger.debug ("Associating VM disks with CapabilityBasedProfile by"
                           + "the name " + storageProfileData.getConfigInfoImpl().getName());
                  }
               } else {
                  diskSorList = emptySorList;
               }

               // VMs and disks are associated in one batched operation.
               vmSorList.addAll(diskSorList);

               // Associate all VMs and disks to the CapabilityBasedProfile
               associateProfileWithServerObjectRefs(profileId, vmSorList);

               if (_logger.isDebugEnabled()) {
                  _logger.debug ("Associated " + vmSorList.size() +
                        " VM/Disks with CapabilityBasedProfile by the name: '" +
                        storageProfileData.getConfigInfoImpl().getName() +
                        "'");
               }

            } catch (Exception e) {
               // Continue to upgrade other profiles
               if (exception == null) {
                  // throw only the first exception
                  exception = new UpgradeException("Upgrade failed while creating storage profile", e);
               }
               _logger.error("Failed to upgrade profile with name:"
                     + storageProfileData.getConfigInfoImpl().getName(), e);
            }
         }

         /**
          * Retrieve all {@link RollupComplianceResultImpl} from IS and match
          *  them to the VMs in code.
          */
         List<RollupComplianceResultImpl> rollupCrList = _inventoryService.getAllRollupComplianceResults();
         _logger.info("RollupComplianceResultImpl count = " + rollupCrList.size());

         // A map for the rollupComplianceResult used to make it faster
         Map<ManagedObjectReference, RollupComplianceResultImpl> vmRollupCrMap =
            new HashMap<ManagedObjectReference, RollupComplianceResultImpl> (rollupCrList.size(), 1.0f);
         for (RollupComplianceResultImpl rollupCr : rollupCrList) {
            vmRollupCrMap.put(rollupCr.getEntity(), rollupCr);
         }

         // Runs even when some profiles failed, so compliance is migrated for every profile that
         // was created.
         try {
            migrateComplianceStatus(spVmMap, vmRollupCrMap);
            if (_logger.isDebugEnabled()) {
               _logger.debug ("Migrated compliance status result.");
            }
         } catch (Exception e) {
            _logger.error ("Failed to migrate RollupComplianceResult", e);
            if (exception == null) {
               // throw only the first exception
               exception = new UpgradeException("Failed to migrate RollupComplianceResult", e);
            }
         }

         /**
          * Upgrade exception if it is not null
          */
         if (exception != null) {
            throw exception;
         }
      }
   }

   /**
    * The Throwable is logged and then thrown again, so upgrade() still sees the failure.
    */
   public boolean upgradeMetadata() throws Throwable {
      try {
         return _pbmMetadataFactory.upgradeMetadata();
      } catch (Throwable t) {
         _logger.error("[upgradeMetadata] Exception occurred while upgrading metadata. ", t);
         throw t;
      }
   }

   /**
    * Associates the given objects with the profile and waits for the result.
    *
    * @param profileId the profile to associate with
    * @param sorList the objects to associate
    * @throws Exception if the association fails
    */
   private void associateProfileWithServerObjectRefs(ProfileId profileId,
         List<ServerObjectRef> sorList) throws Exception {

      try {

         ChangeAssociationOp[] ops = createChangeAssociations(profileId, sorList);

         // An empty list makes no call to the profile service.
         if (ops != null && ops.length > 0) {
            /*
             * reconfigVmAssociationsForUpgrade is an asynchronous operation, and the client gets the result
             * through the future.
             */
            Future<Void> f = new ClientFutureImpl();
            _profileService.reconfigVmAssociationsForUpgrade(ops, f);
            // Blocks until the asynchronous reconfigure finishes; a failure comes back through
            // get() and is thrown again.
            f.get();
         }
      } catch (Exception e) {
         _logger.error("Failed to associate objects with profile " +
               profileId.getUniqueId(), e);
         throw e;
      }
   }

   /**
    * Migrate storage profile compliance status from
    *  {@link RollupComplianceResultImpl} to {@link RollupComplianceResult}
    *
    * @param spVmMap List of all associated VM 's to each profile
    * @param vmSourceRollupCrMap Map of all entity to {@link RollupComplianceResultImpl}
    */
   private void migrateComplianceStatus(Map<ProfileId, List<ManagedObjectReference>> spVmMap,
         Map<ManagedObjectReference, RollupComplianceResultImpl> vmSourceRollupCrMap)
         throws UpgradeException {

      List<RollupComplianceResult> rollupCrList = new ArrayList<RollupComplianceResult> ();

      // Migrate all migrate-able status result
      for (Map.Entry<ProfileId, List<ManagedObjectReference>> spVmEntry : spVmMap.entrySet()) {
         ProfileId profile = spVmEntry.getKey();

         List<ManagedObjectReference> vmList = spVmEntry.getValue();

         // A VM with no source rollup result is skipped with an info log and is not counted as a
         // failure.
         for (ManagedObjectReference vm : vmList) {

            // Convert RollupCompliance to Spbm RollupCompliance
            RollupComplianceResultImpl sourceRollupCr = vmSourceRollupCrMap.get(vm);

            if (sourceRollupCr == null) {
               _logger.info("RollupComplianceResultImpl not present for VM - " + vm);
               continue;
            }

            // Convert vm to ServerObjectRef
            ServerObjectRef vmSor = new ServerObjectRef(ServerObjectRef.ObjectType.virtualMachine.toString(),
                  vm.getValue(), _vcServerGuid);

            rollupCrList.add(convertRollupComplianceResult(vmSor, profile, sourceRollupCr));
         }
      }

      // Persist the RollupComplianceResult
      _complianceService.saveRollupComplianceResults(rollupCrList);
   }

   private static RollupComplianceResult convertRollupComplianceResult(ServerObjectRef vmSor,
         ProfileId profile, RollupComplianceResultImpl sourceRollupCr) {

      // These members are omitted as it is used only for overall result
      PolicyStatus[] violatedPolicies = null;
      OperationalStatus operationalStatus = null;
      boolean mismatch = false;
      MethodFault[] errorCause = null;

      // This entity takes part only in overall result
      String complianceTaskStatus = ComplianceResult.ComplianceTaskStatus.success.name();
      ExtendedElementDescription info = null;


      // Builds one ComplianceResult per source result and keeps the source check time and
      // compliance status.
      int size = sourceRollupCr.getResult().length;
      ComplianceResult[] crArr = new ComplianceResult[size];
      for (int i = 0; i < size; i++) {
         com.vmware.vim.binding.vim.profile.ComplianceResult sourceCr = sourceRollupCr.getResult()[i];

         ManagedObjectReference entityMor = sourceCr.getEntity();

         String key = entityMor.getValue();
         String type;
         if (sourceCr instanceof ComplianceResultForVmDiskImpl) {
            type = ServerObjectRef.ObjectType.virtualDiskId.toString();
            // Disk keys take the form "<vm moref value>:<disk key>", for example "vm-42:2000",
            // matching createServerObjectRefForDisks so that disk results line up with disk
            // associations.
            key += DISKKEY_DELIMITER + ((ComplianceResultForVmDiskImpl) sourceCr).getVmDisk().getDiskKey();
         } else {
            type = ServerObjectRef.ObjectType.virtualMachine.toString();
         }

         // Uses the server UUID of the VM reference for every entity inside the result.
         ServerObjectRef sor = new ServerObjectRef(type, key, vmSor.getServerUuid());

         if (_logger.isDebugEnabled()) {
            _logger.debug ("Compliance status for " + key + " is " + sourceCr.getComplianceStatus());
         }

         crArr[i] = new ComplianceResult(sourceCr.getCheckTime(), sor, profile,
               complianceTaskStatus, sourceCr.getComplianceStatus(), mismatch,
               violatedPolicies, errorCause, operationalStatus, info);
      }

      return ComplianceResultFactory.createRollupComplianceResult(crArr, vmSor);
   }

   /**
    * Builds one associate operation per object for the given profile.
    *
    * @param profileId the profile to associate with
    * @param sorList the objects to associate
    * @return the associate operations
    */
   private ChangeAssociationOp[] createChangeAssociations(
         ProfileId profileId, List<ServerObjectRef> sorList) {
      // Yields one AssociateOp per reference, in list order; an empty list gives an empty array.
      AssociateOp[] ops = new AssociateOp[sorList.size()];

      for (int iEntity = 0; iEntity < sorList.size(); iEntity++) {
         ops[iEntity] = new AssociateOp();
         ops[iEntity].entity = sorList.get(iEntity);
         ops[iEntity].profile = profileId;
      }
      return ops;
   }

   /**
    * Returns null for a null list rather than an empty one; callers replace null themselves.
    */
   public static List<ServerObjectRef> createServerObjectRefFromVMMor(
         List<ManagedObjectReference> morList, String vcServerGuid) {
      if (morList != null) {
         ArrayList<ServerObjectRef> sorList = new ArrayList<ServerObjectRef>();
         for (ManagedObjectReference mor : morList) {
            ServerObjectRef sor = new ServerObjectRef(
                  ServerObjectRef.ObjectType.virtualMachine.toString(), mor.getValue(),
                  vcServerGuid);
            sorList.add(sor);
         }
         return sorList;
      }
      return null;
   }

   /**
    * Returns null for a null array. Each key joins the VM moref value and the disk key with
    * DISKKEY_DELIMITER.
    */
   public static List<ServerObjectRef> createServerObjectRefForDisks(
         VirtualMachineDiskImpl[] disks, String vcServerGuid) {
      if (disks != null) {
         ArrayList<ServerObjectRef> sorList = new ArrayList<ServerObjectRef>();
         for (VirtualMachineDiskImpl disk : disks) {
            ServerObjectRef diskEntity = new ServerObjectRef();
            diskEntity.setObjectType(ServerObjectRef.ObjectType.virtualDiskId.toString());
            diskEntity.setKey(disk.getVm().getValue() + DISKKEY_DELIMITER + disk.getDiskKey());
            diskEntity.setServerUuid(vcServerGuid);
            sorList.add(diskEntity);
         }
         return sorList;
      }
      return null;
   }

   /**
    * Finds the namespace of the provider that offers the given system label
    * as a capability.
    *
    * @param systemLabel the system label to look up
    * @return the provider namespace, or null if none was found
    */
   public static String getProviderNamespaceForSystemlabel (String systemLabel) {

      // Loaded once on first use and kept for the life of the process in a static field, so
      // capabilities added later are not seen. Initialization is not synchronized.
      if (_providerToCapabilitiesMap == null) {
         try {
            QueryMapper queryMapper = QueryMapper.getInstance();
            _providerToCapabilitiesMap = queryMapper.queryProviderCapabilities(queryMapper
                  .retrieveProviderNamespaces());
         } catch (Exception e) {
            String errMsg = "Error getting system capabilities for providers"
                  + "from Inventory Service";
            _logger.error(errMsg, e);
            throw new UpgradeException(errMsg, e);
         }
      }

      // Iterate through all capabilities and see if the label is a system capability.
      Iterator<Map.Entry<String, List>> it = _providerToCapabilitiesMap.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<String, List> entry = it.next ();
         List capabilities = entry.getValue();

         for (Object capability : capabilities) {
            HashMap<String, String> capabilityMap = (HashMap<String, String>) capability;

            // Matching ignores case and returns the first provider that matches. A capability
            // entry without "name" throws NullPointerException.
            if(capabilityMap.get("name").equalsIgnoreCase(systemLabel)) {
               _logger.debug("Found provider namespace " + entry.getKey() + " for system label : " + systemLabel);
               return entry.getKey();
            }
         }
      }

      _logger.error("Unable to find provider namespace for system label : " + systemLabel);
      return null;
   }

   public static SubProfile createSystemLabelBasedSubProfile(String systemLabel) {
      String providerNamespace = getProviderNamespaceForSystemlabel(systemLabel);

      // Without a provider namespace no sub profile can be built, and the caller logs and skips
      // this label.
      if (providerNamespace == null) {
         _logger.warn("Could not find provider namespace for system label " + systemLabel);
         return null;
      }

      String schemaNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(providerNamespace);

      UniqueId uniqueId = new UniqueId(schemaNamespace,
      		"SystemLabel");

      PropertyInstance propertyInstance = new PropertyInstance();
      propertyInstance.setId("SystemLabel");
      propertyInstance.setValue(systemLabel);

      return createSubProfile(uniqueId, propertyInstance);
   }

   public static SubProfile createCustomLabelBasedSubProfile(String tagName, String tagCategory) {
      UniqueId uniqueId = new UniqueId("http://www.vmware.com/storage/tag", tagCategory);

      // The tag name is wrapped as a one-element discrete set under PROPERTYINSTANCE_ID.
      DiscreteSet tagSet = new DiscreteSet(new Object[] {tagName});

      PropertyInstance propertyInstance = new PropertyInstance();
      propertyInstance.setId(UpgradeISData.PROPERTYINSTANCE_ID);
      propertyInstance.setValue(tagSet);

      return createSubProfile(uniqueId, propertyInstance);
   }

   public static SubProfile createSubProfile(UniqueId uniqueId, PropertyInstance propertyInstance) {
      // creating capability instance
      ArrayList<CapabilityInstance> capabilityInstanceList =
         new ArrayList<CapabilityInstance>();

      ConstraintInstance constraintInstance = new ConstraintInstance(
            new PropertyInstance[] { propertyInstance });

      CapabilityInstance capabilityInstances = new CapabilityInstance(
            uniqueId, new ConstraintInstance[] { constraintInstance });

      capabilityInstanceList.add(capabilityInstances);

      // Every generated sub profile uses the same name, "subprofile", and holds exactly one
      // capability with one constraint.
      return new SubProfile(
            "subprofile",
            capabilityInstanceList.toArray(new CapabilityInstance[0]),
            false);
   }

   /**
    * Standard code to get VC Server GUID.
    *
    * @return the VC instance UUID
    */
   public static String getVcServerGuid() {

      VpxdSSOConnection adminCxn = VpxdSSOConnectionFactory.getAdminSSOConnection();

      return adminCxn.getVpxInstanceUuid();
   }

}
