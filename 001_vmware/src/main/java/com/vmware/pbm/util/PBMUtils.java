/*
 * Static helpers for the policy service. They check arguments, build stubs for managed objects (an
 * in-process lookup through the adapter server, or a remote stub on a new client) and turn VMODL
 * objects into XML. They also validate capability profiles, merge capability property metadata,
 * parse IO Filter capability IDs, and convert between managed object references, server object
 * refs and placement hubs. Validation starts at validateCapabilityProfile, which picks one of two
 * sub-profile paths by the "dataService" feature flag; owner data from getSubProfileOwner or the
 * PolicyService feeds the owner and namespace checks. Metadata merging runs from
 * mergePropertyMetadata down through mergeDefaultValues and mergeAllowedValues to the union
 * helpers, all of which order values with compareBuiltInType. Shared state is limited to settings
 * read from Properties when the class loads and the lazily fetched server GUID held by
 * ServerGuidHolder.
 */
package com.vmware.pbm.util;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.qs.PBMQsClient;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.StorageMain;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.GenericTypeInfo;
import com.vmware.vim.binding.pbm.capability.Operator;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.TypeInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.types.BuiltinTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.capability.types.TimeSpan;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.pbm.version.internal.versions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.BatchArray;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.VmomiUtil;
import com.vmware.vim.storage.common.util.VpxdSSOConnection;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.xml.stream.XMLOutputFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dozer.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member here is static, including the two nested classes, so there is no per-instance
 * state; the only mutable statics are the non-final fields assigned below.
 */
public class PBMUtils {

   /**
    * Shared mapper taken once from the singleton. getSubProfileOwner(subProfile, processor) uses
    * it to turn a VMODL sub-profile into a domain SubProfile; domainSubProfiles and
    * extractIOFilterCapabilitiesWithDsp ask the singleton again instead of using this field.
    */
   private static Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();

   /**
    * These three messages become the InvalidArgument text in validateVsanProfile; the first is
    * also set on the caller's fault by convertToDomainProfile.
    */
   public static final String PROFILE_IS_NOT_A_CAPABILITY_BASED_PROFILE = "Profile is not a CapabilityBasedProfile";
   public static final String PROFILE_IS_NOT_A_REQUIREMENT_PROFILE = "Profile is not a requirement profile.";
   public static final String PROFILE_DOES_NOT_EXIST = "Profile does not exist.";
   
   static Logger _log = LoggerFactory.getLogger(PBMUtils.class);
   
   /**
    * Joins a capability's namespace and ID into one lookup key in validateCapabilityConstraints:
    * namespace "ns" and ID "cap" give "ns$cap", so metadata and instances match only when both
    * parts are equal.
    */
   private static String NS_SEPARATOR = "$";

   /**
    * The *_NAME service names are passed to QsUtils.buildQueryServiceId by the provider-ID getters
    * further down, each with a null second argument.
    */
   public static final String ASSOCIATION_SERVICE_NAME = "AssociationService";
   public static final String CAPABILITY_PROFILE_CREATOR = "PBMCapabilityBasedProfileCreator";
   public static final String CAPABILITY_PROFILE_ROOT_NODE_NAME = "PBMCapabilityBasedProfile";  
   private static final String DATASTORE_COMPLIANCE_COMPUTER_NAME = "DatastoreEntitiesComplianceComputer";
   public static final String DATASTORE_COMPLIANCE_COMPUTER_ROOT_NODE_NAME = "PBMDatastoreEntitiesComplianceComputer";
   public static final String COMPLIANCE_MANAGER_NAME = "ComplianceManager";
   public static final String ROLLUP_COMPLIANCE_RESULT_ROOT_NODE_NAME = "PBMRollupComplianceResult";

   /**
    * Capability ID that marks a legacy rule. getSubProfileOwner tests this ID before it looks at
    * the namespace, so a capability with this ID counts as legacy whatever its namespace is.
    */
   private static final String VASA_LEGACY_CAPABILITY_ID = "SystemLabel";

   /**
    * Separator inside IO Filter capability IDs of the form name@type@vibId. For "comp@x@vib1" the
    * parsers below yield name "comp", type "X" and VIB ID "vib1", but only when
    * IofilterInfo.FilterType has a constant named X.
    */
   public static final String IOFILTER_CAP_SEP = "@";
   
   public static final String COLON = ":";

   private static final int DEFAULT_QUERY_CURRENT_VDISKS_BATCH_SIZE = 100;
   /**
    * Read once, when the class initializes, from the property pbm.queryCurrentVDisksBatchSize,
    * with a default of 100. A value that Integer.parseInt rejects throws during static
    * initialization, so the class fails to load.
    */
   private static final int QUERY_CURRENT_VDISKS_BATCH_SIZE = Integer.parseInt(Properties.getInstance().getProperty(
         "pbm.queryCurrentVDisksBatchSize", String.valueOf(DEFAULT_QUERY_CURRENT_VDISKS_BATCH_SIZE)));

   /**
    * Factors used by getTimeSpanInSeconds. A month is 30 days and a year is 12 such months, so 1
    * YEARS = 12*30*24*60*60 = 31,104,000 seconds, which is 360 days, not 365.
    */
   private static double MONTHS_IN_YEAR = 12;
   private static double DAYS_IN_WEEK = 7;
   private static double DAYS_IN_MONTH = 30;
   private static double HOURS_IN_DAY = 24;
   private static double MINUTES_IN_HOUR = 60;
   private static double SECONDS_IN_MINUTE = 60;
   /**
    * Unlike assertNotNull, this throws a plain IllegalArgumentException and logs nothing; pick it
    * where callers expect standard Java exceptions rather than a VMODL fault.
    */
   public static void assertArgNotNull(Object arg, String argName){
      if(arg == null){
         throw new IllegalArgumentException("The '" + argName + "' argument should not be null.");
      }
   }
   
   /**
    * Logs the message, then throws the InvalidArgument fault that ExceptionUtil builds with
    * argName as the invalid property, so remote callers see a VMODL fault rather than a Java
    * exception.
    */
   public static void assertNotNull(Object arg, String argName) {
      if (arg == null) {
         String message = "The '" + argName + "' argument should not be null.";
         _log.error(message);
         throw ExceptionUtil.createInvalidArgumentException(message, argName);
      }
   }
   
   /**
    * Only the array itself is checked: null and zero length fail, while an array that holds null
    * elements passes.
    */
   public static void assertValidArray(Object[] arg, String argName) {
      if (arg == null || arg.length == 0) {
         String message = "The '" + argName + "' argument should not be null or empty.";
         _log.error(message);
         throw ExceptionUtil.createInvalidArgumentException(message, argName);
      }
   }
   
   /**
    * StringUtils.isEmpty rejects only null and "", so a whitespace-only value such as "  " passes.
    */
   public static void assertArgNotBlank(String arg, String argName) {
      if (StringUtils.isEmpty(arg)) {
         throw new IllegalArgumentException("The '" + argName + "' argument should not be null or empty.");
      }
   }
   
   /**
    * Null streams are ignored, and an IOException on close is logged and swallowed, so this can
    * sit in a finally block without hiding the exception that was already being thrown.
    */
   public static void close(InputStream is) {
      try {
         if(is != null){
            is.close();
         }
      } catch (IOException e) {
         _log.error("Failed to close an InputStream", e);
      }
   }

   /**
    * Each call builds a new client with its own cached thread pool. On success the client stays
    * open and can be reached only through the returned stub. On a RuntimeException the client is
    * shut down before the exception is rethrown; checked exceptions are not caught here.
    */
   private static <T extends ManagedObject> T getManagedObject(URI serverUrl, Class<?> version, Class<T> clazz, String moId) {
      Client vmomiClient = null;
      T res = null;
      try {
         vmomiClient = Client.Factory.createClient(serverUrl, version, Executors.newCachedThreadPool());
         ManagedObjectReference moRef = new ManagedObjectReference();
         moRef.setValue(moId);
         res = VmomiUtil.createStub(vmomiClient, clazz, moRef);
         return res;
      } catch (RuntimeException ex) {
         _log.error("Failed to get the managed object:", ex);
         if (vmomiClient != null) {
            vmomiClient.shutdown();
         }
         throw ex;
      }
   }

   /**
    * The caller's client is used as is, so its lifecycle stays with the caller. The reference gets
    * only its value, no type, before the stub is created.
    */
   public static <T extends ManagedObject> T getManagedObject(URI serverUrl, Class<?> version, Class<T> clazz, String moId, Client vmomiClient) throws URISyntaxException {
      ManagedObjectReference moRef = new ManagedObjectReference();
      moRef.setValue(moId);
      return VmomiUtil.createStub(vmomiClient, clazz, moRef);
   }

   /**
    * Chooses between an in-process lookup and a remote stub by comparing the reference's server
    * GUID with this server's own GUID (pbm.serverGuid). Local objects come from the AdapterServer
    * bean by value; others get a new client at the stable PBM version through the private
    * getManagedObject. The cast to T is unchecked, so a wrong class shows up only when the caller
    * uses the result.
    */
   public static <T extends ManagedObject> T retrieveManagedObject(URI url, Class<T> clazz, ManagedObjectReference moRef) throws Exception {
      AdapterServer adapterServer = PbmLocalService.getInstance().getSpringService().getBean(AdapterServer.class);
      if (adapterServer == null) {
         throw new RuntimeException("Cannot locate bean AdapterServer");
      }
      // A reference to this server whose value the adapter server does not know ends in a
      // RuntimeException rather than a remote call.
      if (moRef.getServerGuid().equals(PBMUtils.getServerGuid())) {
         T lookupManagedObject = (T) adapterServer.lookupManagedObject(moRef.getValue());
         if (lookupManagedObject == null) {
            String errorMsg = String.format("ManagedObjectReference: (%s) is not registered.", moRef);
            _log.error(errorMsg);
            throw new RuntimeException(errorMsg);
         }
         return lookupManagedObject;
      } else {
         return getManagedObject(url, versions.PBM_VERSION_STABLE, clazz, moRef.getValue());
      }
   }

   /**
    * Checks that the profile is known to one of the registered profile providers and is a
    * capability based requirement profile, as a policy applied to a vSAN object must be.
    *
    * @throws InvalidArgument if the profile does not exist or is of another kind
    */
   public static void validateVsanProfile(final ProfileId profileId,
         final ProfileProviderRegistryService profileProviderRegistry) throws Exception {
      Profile profile = null;
      // Providers are asked in the order the registry returns them, and the loop stops at the
      // first one that returns a non-empty array.
      for (ProfileProviderInfo provider : profileProviderRegistry.fetchProviderInfo()) {
         ProfileProvider providerObj = retrieveManagedObject(new URI(provider.getLocation()),
               ProfileProvider.class, provider.getProvider());
         Future<Profile[]> future = new ClientFutureImpl<Profile[]>();
         // A provider that does not know the profile answers InvalidArgument; the next one is
         // asked.
         try {
            // future.get blocks until this provider answers, so the providers are queried one
            // after another, not in parallel.
            providerObj.fetchContent(new ProfileId[] { profileId }, future);
            Profile[] profiles = future.get();
            if (ArrayUtils.isNotEmpty(profiles)) {
               profile = profiles[0];
               break;
            }
         } catch (ExecutionException | InvalidArgument e) {
            // InvalidArgument may arrive thrown directly or wrapped in an ExecutionException; both
            // mean "try the next provider". Any other cause is rethrown and ends the search.
            if (!(ExceptionUtil.unwrapExecutionException(e) instanceof InvalidArgument)) {
               throw e;
            }
         }
      }
      String errMsg = null;
      // The checks run in this order, so only the first failing condition is reported. If every
      // provider returns an empty array or InvalidArgument, the result is "does not exist".
      if (profile == null) {
         errMsg = PROFILE_DOES_NOT_EXIST;
      } else if (!(profile instanceof CapabilityBasedProfile)) {
         errMsg = PROFILE_IS_NOT_A_CAPABILITY_BASED_PROFILE;
      } else if (!CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString().equals(
            ((CapabilityBasedProfile) profile).getProfileCategory())) {
         errMsg = PROFILE_IS_NOT_A_REQUIREMENT_PROFILE;
      }
      if (errMsg != null) {
         _log.error("[validateVsanProfile] {}: {}", profileId, errMsg);
         throw ExceptionUtil.createInvalidArgumentException(errMsg, "profileId");
      }
   }

   /**
    * @return the MD5 digest of the string's UTF-8 bytes, as 32 lower-case hex digits
    */
   public static String md5Hash(String content) {
      return DigestUtils.md5Hex(content);
   }

   /**
    * @return the CRC32 checksum of the string's UTF-8 bytes, in lower-case hex
    */
   public static String crc32Hash(String content) {
      // Long.toHexString adds no leading zeros, so the result has one to eight hex digits: a
      // checksum of 0x0000ABCD comes back as "abcd".
      CRC32 crc32 = new CRC32();
      crc32.update(content.getBytes(StandardCharsets.UTF_8));
      return Long.toHexString(crc32.getValue());
   }
   
   /**
    * Null fails, and so does an array of length zero. Non-array values pass once non-null, so an
    * empty collection or an empty string is accepted. Unlike assertNotNull, the fault is built
    * here, with a message and no property name.
    */
   public static void checkNullOrEmptyArgument(final Object obj, String name) throws InvalidArgument {
      String msg = null;
      if (obj == null) {
         msg = "Invalid argument: " + name + " is null.";
         _log.error(msg);
         InvalidArgument fault = new InvalidArgument();
         fault.setMessage(msg);
         throw fault;
      }
      // Only arrays are length-checked; the cast to Object[] is reached only after
      // getClass().isArray() is true.
      if(obj.getClass().isArray() && ((Object[])obj).length == 0) {
         msg = "Invalid argument: " + name + " is empty array.";
         _log.error(msg);
         InvalidArgument fault = new InvalidArgument();
         fault.setMessage(msg);
         throw fault;
      }
   }

   /**
    * Read from Properties on every call; it is the GUID that retrieveManagedObject compares
    * against to decide whether an object lives in this process.
    */
   public static String getServerGuid() {
      return Properties.getInstance().getProperty("pbm.serverGuid");
   }

   /**
    * The initialization of the static class members will be handled lazily by JVM class loader.<br>
    * They will be synchronized automatically and we don't need to do the threading
    * synchronization in the code.
    * Here use lazy initialization via inner-class method to avoid the overhead of the explicit synchronization<br>
    * For any new classes, it is recommended to use lazy initialization or avoid using static fields at all.
    */
   private static class ServerGuidHolder {
      private static final String serverGuid;
      static {
         // Runs once, on the first getVcServerGuid call, and blocks until the admin connection is
         // obtained. If it throws, the holder class stays uninitialized and later calls fail with
         // NoClassDefFoundError.
         VpxdSSOConnection adminCxn =
               VcInventoryUtil.getVpxdAdminConnection(VpxdSSOConnection.adminConnRetryDelay);
         serverGuid = adminCxn.getVpxInstanceUuid();
      }
   }

   /**
    * Unlike getServerGuid, this value comes from the admin connection's instance UUID, not from
    * the properties. queryCurrentVDisks embeds it in query-service IDs.
    */
   public static String getVcServerGuid() {
      return ServerGuidHolder.serverGuid;
   }

   // serialize a VIM object using XML marshaller
   public static String serializeVimObject(Object object) {
      try {
         // Marshals with the newest VIM version; any failure, including failing to find that
         // version, is logged and turns into a null return rather than an exception.
         VmodlVersion version = VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(
               com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSION_NEWEST);
         return serializeVmodlObject(object, version);
      } catch (Exception ex) {
         _log.error("[serializeVimObject] Failed to serialize object: ", ex);
         return null;
      }

   }

   // serialize a PBM object using XML marshaller
   public static String serializePbmObject(Object object) {
      try {
         // Same as serializeVimObject but with the stable PBM version; callers must handle a null
         // result on failure.
         VmodlVersion version = VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(versions.PBM_VERSION_STABLE);
         return serializeVmodlObject(object, version);
      } catch (Exception ex) {
         _log.error("[serializeVimObject] Failed to serialize object: ", ex);
         return null;
      }
   }

   /**
    * A null object is only logged here, and marshalling is still attempted. Any exception during
    * marshalling is logged and gives null. A new WstxOutputFactory and StringWriter are created
    * per call, so nothing is shared between calls.
    */
   private static String serializeVmodlObject(Object object, VmodlVersion version) {
      if (object == null) {
         _log.error("[serializeVimObject] object is null");
      }

      try {
         XMLOutputFactory outFactory = new WstxOutputFactory();
         Marshaller marshaller = VmodlContext.getContext().createMarshaller(version);
         StringWriter writer = new StringWriter();
         marshaller.marshal(null, object, outFactory.createXMLStreamWriter(writer));

         return writer.toString();
      } catch (Exception ex) {
         _log.error("[serializeVimObject] Failed to serialize object: ", ex);
         return null;
      }
   }

   /**
    * Builds a virtual-machine ref whose key is the reference's bare value and whose server UUID is
    * copied from the reference.
    */
   public static ServerObjectRef getServerObjectRef(ManagedObjectReference vm) {
      ServerObjectRef entity = new ServerObjectRef();
      entity.setKey(vm.getValue());
      entity.setObjectType(ServerObjectRef.ObjectType.virtualMachine.toString());
      entity.setServerUuid(vm.getServerGuid());
      return entity;
   }

   public static ServerObjectRef getServerObjectRef(ManagedObjectReference vm, String diskKey) {
      ServerObjectRef entity = new ServerObjectRef();
      // The key is the VM value and the disk key joined by a colon, e.g. "vm-7" and "2000" give
      // "vm-7:2000", the form that parseVirtualDiskKey splits back into its two parts.
      entity.setKey(vm.getValue() + ":" + diskKey);
      entity.setObjectType(ServerObjectRef.ObjectType.virtualDiskId.toString());
      entity.setServerUuid(vm.getServerGuid());
      return entity;
   }

   /**
    * Linear search returning the first metadata entry whose ID equals the instance's ID, or null
    * when none does; the caller treats null as a failed validation.
    */
   private static PropertyMetadata getMatchedPropertyMetadata(PropertyInstance propInstance, PropertyMetadata[] propMetadataArray) {
      for (PropertyMetadata propMetadata : propMetadataArray) {
         if (propMetadata.getId().equals(propInstance.getId())) {
            return propMetadata;
         }
      }

      return null;
   }

   /**
    * Validate capability constrains against capability profile meta-data
    * @param constraints - capability constraints
    * @param metadata - capability profile meta-data
    * @param profileManager - used to look up referenced data service policies
    * @return boolean - if capability constrains pass the check against meta-data
    */
   public static boolean validateCapabilityConstraints(CapabilityConstraints constraints, List<CapabilityObjectMetadataPerCategory> metadata, ProfileManager profileManager) {
      if ( !(constraints instanceof SubProfileCapabilityConstraints)) {
         // no validation is required here
         return true;
      }
      
      SubProfileCapabilityConstraints subProfileConstraints = (SubProfileCapabilityConstraints)constraints;
      SubProfileCapabilityConstraints.SubProfile[] subProfiles = subProfileConstraints.getSubProfiles();
      
      if (subProfiles.length == 0) {
         // no validation is required here
         return true;
      }
      
      // construct meta-data map
      HashMap<String, PropertyMetadata[]> metadataMap = new HashMap<String, PropertyMetadata[]>();
      // Metadata from all categories goes into one map keyed by namespace$id; if two entries share
      // a key, the later one replaces the earlier.
      for (CapabilityObjectMetadataPerCategory meta : metadata)
      {
         CapabilityMetadata[] capMetadataArray = meta.getCapabilityMetadata();
         for (CapabilityMetadata capMetadata : capMetadataArray) {
            CapabilityMetadata.UniqueId id = capMetadata.getId();
            String hashKey = id.getNamespace() + NS_SEPARATOR + id.getId();
            metadataMap.put(hashKey, capMetadata.getPropertyMetadata());
         }
      }
      
      for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
         CapabilityInstance[] capInstances = subProfile.getCapability();
         for (CapabilityInstance capInstance : capInstances)
         {
            // Instances are looked up with the same namespace$id key as the metadata map, so a
            // capability matching on ID but not on namespace is unrecognized.
            String hashKey = capInstance.getId().getNamespace() + NS_SEPARATOR + capInstance.getId().getId();
            PropertyMetadata[] propMetadataArray  = metadataMap.get(hashKey);

            // A single unknown capability fails the whole constraint set; the method returns at
            // the first failure instead of collecting all of them.
            if(propMetadataArray == null) {
               _log.debug("Unrecognized capability: {}", capInstance.getId());
               return false;
            }

            // check every property instance
            ConstraintInstance[] cnsInstances = capInstance.getConstraint();
            // We should have just one element in the array as per the changed
            // model
            for (PropertyInstance propInstance : cnsInstances[0].getPropertyInstance()) {
               // Every property of the first constraint must match property metadata by ID;
               // properties present in metadata but absent from the instance are not checked.
               PropertyMetadata propMetadata = getMatchedPropertyMetadata(propInstance, propMetadataArray);
               if(propMetadata == null) {
                  _log.debug("Could not find matching property metadata against property instance: {}",
                        propInstance.getId());
                  return false; 
               }

               // Dispatch on the metadata type name picks which value shapes are accepted. Long,
               // int and double allow a bare value, a Range or a DiscreteSet; string, boolean and
               // timespan allow a bare value or a DiscreteSet; datetime allows only a bare Date.
               // Any other type name fails.
               String typeName = propMetadata.getType().getTypeName();
               Object value = propInstance.getValue();
               // check the built-in VMODL type
               if (typeName.equals(BuiltinTypesEnum.XSD_LONG.toString())) {
                  if (!validatePropertyValue(value, Long.class, true, true)) {
                     _log.debug("Property value should be a Long, or Range/Set of Long: {}", propInstance.getId());
                     return false;
                  }
               } else if (typeName.equals(BuiltinTypesEnum.XSD_INT.toString())) {
                  if (!validatePropertyValue(value, Integer.class, true, true)) {
                     _log.debug("Property value should be a Integer, or Range/Set of Integer : {} {}", propInstance.getId(), value);
                     return false;
                  }
               } else if (typeName.equals(BuiltinTypesEnum.XSD_DOUBLE.toString())) {
                  if (!validatePropertyValue(value, Double.class, true, true)) {
                     _log.debug("Property value should be a Double, or Range/Set of Double : {}", propInstance.getId());
                     return false;
                  }
              } else if (typeName.equals(BuiltinTypesEnum.XSD_STRING.toString())) {
                  if (!validatePropertyValue(value, String.class, false, true)) {
                     _log.debug("Property value should be a String or Set of String: {}", propInstance.getId());
                     return false;
                  }
              } else if (typeName.equals(BuiltinTypesEnum.XSD_BOOLEAN.toString())) {
                  if (!validatePropertyValue(value, Boolean.class, false, true)) {
                     _log.debug("Property value should be a Boolean type: {}", propInstance.getId());
                     return false;
                  }
              } else if (typeName.equals(BuiltinTypesEnum.XSD_DATETIME.toString())) {
                  if (!validatePropertyValue(value, Date.class, false, false)) {
                      _log.debug("Property value should be a Date type: {}", propInstance.getId());
                      return false;
                  }
              } else if (typeName.equals(BuiltinTypesEnum.VMW_TIMESPAN.toString())) {
                  if (!validatePropertyValue(value, TimeSpan.class, false, true)) {
                      _log.debug("Property value should be a Date type: {}", propInstance.getId());
                      return false;
                  }
              } else if (typeName.equals(BuiltinTypesEnum.VMW_POLICY.toString())) {
                  // For policy-typed properties the value itself is not inspected; the
                  // capability's own ID is looked up as a profile ID and must name an existing
                  // data service policy.
                  if(!validateDataservicePolicyExistence(capInstance.getId().getId(), profileManager)) {
                      _log.debug("Non existing data service policy with ID {}", capInstance.getId().getId());
                      return false;
                  }
              } else {
                  _log.debug("Unrecognized property type: {}", typeName);
                  return false;
              }
            }
         }
      }
      return true;
   }

   /**
    * Blocks on the profile manager's answer. Execution and interruption failures are wrapped in a
    * RuntimeException, so they escape validateCapabilityConstraints rather than turning into
    * false. False means no profile came back or the first one is not in the DATA_SERVICE_POLICY
    * category.
    */
   private static boolean validateDataservicePolicyExistence(String policyId, ProfileManager profileManager) {
       Future<Profile[]> future = (Future<Profile[]>) new ClientFutureImpl();       
       profileManager.retrieveContent(new ProfileId[] { new ProfileId(policyId) },
               future);
             Profile[] profile = null;
             try {
                 profile = (Profile[]) future.get();
             } catch (ExecutionException e) {
               throw new RuntimeException(
                     "ExecutionException occurred while retrieving policy with ID: " + policyId, e.getCause());
             } catch (InterruptedException e) {
               throw new RuntimeException("InterruptedException occurred while retrieving policy with ID: "
                     + policyId, e);
             }

             if(profile == null || profile.length == 0) return false;
             
             CapabilityBasedProfile dspProfile = (CapabilityBasedProfile)profile[0];
             if(!CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString().equals(dspProfile.getProfileCategory())) 
                 return false;

             return true;
    }

    /**
     * Class equality is exact, so an Integer never satisfies Long.class and a subclass never
     * satisfies its parent. A Range is judged only by the class of its min: Range(1L, 5L) passes
     * for Long, while a Range with an Integer min fails for Long. A DiscreteSet needs every
     * element of exactly that class, and an empty set is accepted.
     */
    private static <T> boolean validatePropertyValue(Object value, Class<T> cls, boolean allowRange, boolean allowSet) {
    	if (value.getClass().equals(cls)) {
    		return true;
    	}
    	
    	// Range is specified
    	if (allowRange && value instanceof Range) {
    		Range range = (Range)value;
    		if (range.getMin().getClass().equals(cls)) {
    			return true;
    		}
    	}

    	// DiscreteSet is specified
    	if (allowSet && value instanceof DiscreteSet) {
    		DiscreteSet set = (DiscreteSet)value;
    		Object[] setValues = set.getValues();
    		if (setValues.length == 0) {
    			return true;
    		}
    		
    		for (Object setValue : setValues) {
    			if (!setValue.getClass().equals(cls)) {
    				return false;
    			}
    		}
    		
    		return true;
    	}

    	return false;
    }

   public static VmVdiskPair parseVirtualDiskKey(String key) throws InvalidArgument {
      // Splits at the first colon only, so "vm-7:2000" gives VM "vm-7" and disk "2000", and
      // "a:b:c" gives VM "a" and disk "b:c". Empty parts are accepted: ":5" gives an empty VM ID.
      int index = key.indexOf(":");
      if (index != -1) {

         VmVdiskPair vdiskPair = new VmVdiskPair();

         String vmId = key.substring(0, index);
         String vdiskKey = key.substring(index + 1, key.length());

         vdiskPair.setVmId(vmId);
         vdiskPair.setvDiskKey(vdiskKey);

         return vdiskPair;
      }
      // Thrown without a message when the key has no colon at all.
      throw new InvalidArgument();
   }

   /**
    * Get an array of PlacementHubs that matches an array of
    * CompatibilityResults.<br>
    * An error array will be empty for a CompatibilityResult that matches with
    * the requirements well.
    * 
    * @param {CompatibilityResult[]} compatibilityResults - An array of
    *        CompatibilityResults.
    * @return {PlacementHub[]} An array of PlacementHub whose CompatibilityResult
    *         has an empty error array.
    */
   public static PlacementHub[] getMatchingHubs(CompatibilityResult[] compatibilityResults) {
      ArrayList<PlacementHub> matchingHubs = new ArrayList<PlacementHub>();
      if (compatibilityResults != null) {
         for (CompatibilityResult result : compatibilityResults) {
            // CompatibilityResult whose error array is empty is the compatible
            // result that will be returned in the result.
            if (result.getError() == null || result.getError().length == 0) {
               matchingHubs.add(result.getHub());
            }
         }
      }
      // Null input yields an empty array rather than null, and hubs keep the order of their
      // results.
      return matchingHubs.toArray(new PlacementHub[matchingHubs.size()]);
   }

   public static String getAssociationProviderId() {
      // Each provider ID is built from one of the service names above with no second component.
      return QsUtils.buildQueryServiceId(ASSOCIATION_SERVICE_NAME, null);
   }

   public static String getCapabilityBasedProviderid() {
      return QsUtils.buildQueryServiceId(CAPABILITY_PROFILE_CREATOR, null);
   }

   public static String getComplianceManagerProviderId() {
      return QsUtils.buildQueryServiceId(COMPLIANCE_MANAGER_NAME, null);
   }

   public static String getDatastoreComplianceComputerProviderId() {
      return QsUtils.buildQueryServiceId(DATASTORE_COMPLIANCE_COMPUTER_NAME, null);
   }

   /**
    * Each ref is rendered on its own line; a null entry adds an empty line, and a null array gives
    * "".
    */
   public static String logServerObjectRef(ServerObjectRef[] list) {
      if (list == null) {
         return "";
      }
      StringBuilder sb = new StringBuilder();
      for (ServerObjectRef s : list) {
         sb.append(logServerObjectRef(s));
         sb.append("\n");
      }
      return sb.toString();
   }

   /**
    * Produces " Key:k ObjectType:t Server uid:u" for key k, type t and UUID u; a null UUID prints
    * as "null".
    */
   public static String logServerObjectRef(ServerObjectRef entity) {
      if (entity == null) {
         return "";
      }
      StringBuilder sb = new StringBuilder();
      sb.append(" Key:");
      sb.append(entity.getKey());
      sb.append(" ObjectType:");
      sb.append(entity.getObjectType());
      sb.append(" Server uid:");
      sb.append(entity.getServerUuid());
      return sb.toString();
   }

   /**
    * Equality is whatever ServerObjectRefComparator returns 0 for, so two refs with the same key
    * and type are equal when either one has no server UUID.
    */
   public static boolean areServerObjectRefsEqual(ServerObjectRef sor1, ServerObjectRef sor2) {
      int value = new ServerObjectRefComparator().compare(sor1, sor2);
      if (value == 0) {
         return true;
      }
      return false;
   }

   /**
    * Orders by key, then object type, then server UUID. Key and type must be non-null, since
    * compareTo is called on them directly.
    */
   public static class ServerObjectRefComparator implements Comparator<ServerObjectRef> {
      @Override
      public int compare(ServerObjectRef lhs, ServerObjectRef rhs) {
         int value = lhs.key.compareTo(rhs.key);
         if (value != 0) {
            return value;
         }
         value = lhs.objectType.compareTo(rhs.objectType);
         if (value != 0) {
            return value;
         }
         if (lhs.serverUuid == null || rhs.serverUuid == null) {
            // A missing server UUID on either side is treated as equal.
            return value;
         } else {
            value = lhs.serverUuid.compareTo(rhs.serverUuid);
         }
         return value;
      }
   }

   /**
    * Looks up the virtual disks of the given VMs through the query service, one XQuery per batch
    * of QUERY_CURRENT_VDISKS_BATCH_SIZE VMs. Each answer line has the form
    * "urn:vmomi:VirtualMachine:<vmId>:<guid>:<diskKey>". The result maps each VM's value to the
    * keys of its disks; VMs without disks, or not found, have no entry.
    */
   public static HashMap<String, List<String>> queryCurrentVDisks(List<ManagedObjectReference> vmList, PBMQsClient qsClient) throws Exception {
      HashMap<String, List<String>> result = new HashMap<String, List<String>>();
      BatchArray<ManagedObjectReference> batchArray = new BatchArray(vmList.toArray(new ManagedObjectReference[0]),
            QUERY_CURRENT_VDISKS_BATCH_SIZE);

      List<String> vQueryResults = new ArrayList<String>();
      while (batchArray.hasNextBatch()) {
         StringBuilder buf = new StringBuilder();
         int i = 0;
         ManagedObjectReference[] batch = batchArray.getNextBatch();
         // Each VM becomes an @qs:id test on its query-service ID, built with the GUID from
         // getVcServerGuid, so the first call here can block while that GUID is fetched.
         for (ManagedObjectReference vmManagedObjectRef : batch) {
            final String vmQueryServiceID =
                  String.format("urn:vmomi:VirtualMachine:%s:%s", vmManagedObjectRef.getValue(), PBMUtils.getVcServerGuid());
            buf.append("@qs:id = \"").append(vmQueryServiceID);
            // The closing quote and " or " go between entries only, and the final quote is added
            // after the loop. Two VMs give @qs:id = "id1" or @qs:id = "id2".
            if (i < batch.length - 1) {
               buf.append("\" or ");
            }
            i++;
         }
         buf.append("\"");
         final String query =
               String.format("let $items := for $doc in //VirtualMachine[%s]\n"
                     + "   for $key in $doc/config/hardware/device[@xsi:type =" + "      \"VirtualDisk\"]/key   return <item>" + "{fn:concat(data($doc/@qs:id),\":\",data($key))}</item>",
                     buf.toString());

         final Map<String, Object> queryOptions = QsUtils.buildQueryOptions("vpx", PBMUtils.getVcServerGuid());
         // The namespace declarations, the batch query and QsUtils.finalReturn are joined by
         // newlines into one query, and the strings from each batch are added to one list before
         // any parsing.
         final InputStream is = qsClient.executeNakedQueryWithOptions(QsUtils.getNamespaceVPXDecls("queryCurrentVDisks") + "\n" + query + "\n" + QsUtils.finalReturn,
               queryOptions);
         vQueryResults.addAll(QsUtils.getStringFromStream(is));
      }

      for (String item : vQueryResults) {
         // Splitting "urn:vmomi:VirtualMachine:vm-7:G:2000" on colons gives six tokens: index 3 is
         // the VM value "vm-7" and index 5 the disk key "2000". A line whose VM value or GUID
         // itself holds a colon gives a different token count and is logged and skipped.
         String[] tokens = item.split(":");
         if (tokens.length == 6) {
            String vmKey = tokens[3];
            String vDiskKey = tokens[5];

            List<String> diskList = null;
            // A VM's disk list is created on its first disk and extended for later ones, so disks
            // keep the order the query service returned them in.
            if (result.containsKey(vmKey)) {
               diskList = result.get(vmKey);
            } else {
               diskList = new ArrayList<String>();
               result.put(vmKey, diskList);
            }

            diskList.add(vDiskKey);
         } else {
            _log.error("The query result item does not have the correct format. item = " + item);
         }
      }
      return result;
   }
   
   /**
    * Check if any error test is enabled on the input method.
    * If there is any, throw the specified exception.
    * @param methodName the method in error test.
    * @throws Exception
    */
   public static void checkErrorMode(String methodName) throws Exception {
      if (!Properties.getInstance().isErrorModeEnabledOnMethod(methodName)) {
         return;
      }

      // The configured name must be a class with an accessible no-argument constructor that
      // extends Exception; otherwise Class.forName, newInstance or the cast throws instead of the
      // intended test fault.
      String faultClassName = Properties.getInstance().getErrorTestFaultClassName();
      // default fault class name
      if (faultClassName == null) {
         faultClassName = "java.lang.Exception";
      }
      final String errorMsg = "Error test for " + methodName + " failed with " + faultClassName;
      _log.error(errorMsg);
      final Exception exp = (Exception) Class.forName(faultClassName).newInstance();
      throw exp;
   }
   
   public static boolean isVMWCommonNamespace(final String namespace) {
      // Exact, case-sensitive match; the same literal is what getVMWCommonNamespace returns.
      return "com.vmware.storageprofile.std".equals(namespace);
   }

   public static boolean isTagNamespace(final String namespace) {
      return "http://www.vmware.com/storage/tag".equals(namespace);
   }

   public static boolean isIOFilterNamespace(final String namespace) {
      // Case-insensitive prefix test, so both "IOFilter" and "iofilter.x" match; null never
      // matches.
      return namespace != null && namespace.toLowerCase().startsWith("IOFilter".toLowerCase());
   }

   public static boolean isDataServiceNamespace(final String namespace) {
       // Exact match against the data service namespace; null gives false.
       return namespace != null && namespace.equals("com.vmware.storageprofile.dataservice"); 
   }

   /**
    * Same case-insensitive "iofilter" prefix rule as isIOFilterNamespace, but for schema IDs.
    */
   public static boolean isIOFilterSchema(String schemaId) {
       if(schemaId == null) return false;
       return schemaId.toLowerCase().startsWith("iofilter");
   }
   
   /**
    * A sub-profile owned by the VMware common namespace alone is not allowed,
    * and no two sub-profiles may have the same owner namespace.
    * @param subProfileOwnerMap ie - for each namespace, get the counts
    * @throws InvalidArgument 
    */
   private static void validateNamespaceMap(Map<String, Integer> subProfileOwnerMap) throws InvalidArgument {
      for (Map.Entry<String, Integer> entry : subProfileOwnerMap.entrySet()) {
         final String namespace = entry.getKey();
         
         // Any common-namespace owner fails, whatever its count. getSubProfileOwner makes that
         // namespace the owner only when a sub-profile has common-namespace rules and no other
         // non-legacy namespace, which is exactly the case rejected here.
         if (isVMWCommonNamespace(namespace)) {
            final String errorMessage =
                  "A sub-profile cannot have VMware common namespace rules alone. It can only co-exist with other non-legacy namespace rules in a sub-profile.";
            throw new InvalidArgument(errorMessage);
         }
            
         Integer count = entry.getValue();
         // A count above one means two sub-profiles have the same non-legacy owner. The map has no
         // fixed iteration order, so when both problems exist either message may be the one
         // thrown.
         if(count > 1) {
            // there is more than one rule with the same namespace
            final String errorMessage = "Multiple sub-profile with same namespace: " + namespace;
            _log.error("[validateNamespaceMap] " + errorMessage);
            throw new InvalidArgument(errorMessage);
         }
      }      
   }

   /**
    * Extract Iofilter capabilities from the subProfile
    * @param subProfile
    * @return iofInstances
    */
   private static Set<CapabilityInstance> extractIofilterCapabilityInstances(SubProfileCapabilityConstraints.SubProfile subProfile) {
      // Selection is by namespace only (isIOFilterNamespace), unlike the category count in
      // validateIofilterRules, which goes by ID format. The set uses CapabilityInstance's equals
      // and hashCode, so instances that compare equal collapse to one.
      final Set<CapabilityInstance> iofInstances = new HashSet<CapabilityInstance>();

      for (CapabilityInstance capabilityInstance : subProfile.getCapability()) {
         final String namespace = capabilityInstance.getId().getNamespace();

         if (isIOFilterNamespace(namespace)) {
            iofInstances.add(capabilityInstance);
         }
      }
      return iofInstances;
   }

    /**
     * Compare two set of capabilities. The requirement is to have identical
     * collection of capabilities. We are not dealing about the order in which
     * the capabilities appear in the collection as they can appear in any order
     * within the ruleset.
     * 
     * @param set1
     * @param set2
     */
   private static boolean capabilityInstanceSetEquals(Collection<CapabilityInstance> set1,
         Collection<CapabilityInstance> set2) {
      // Properties are keyed as namespace-id-propertyId, e.g. "ns-cap-size", so the same property
      // under two capabilities stays separate.
      final String sep = "-";
      if (set1 == null) {
         return (set2 == null);
      }
      if (set2 == null) {
         return false;
      }
      // Sets of different sizes differ at once; after that the match is done property by property,
      // not instance by instance.
      if (set1.size() != set2.size()) {
         return false;
      }
      final Map<String, Object> idPropMap = new HashMap<String, Object>(set1.size());
      for (CapabilityInstance capInst : set1) {
         final String capId = capInst.getId().getNamespace() + sep + capInst.getId().getId();
         // Only the property instances of the first constraint instance are compared;
         // any further constraint instances are ignored.
         for (PropertyInstance propInst : capInst.getConstraint()[0].getPropertyInstance()) { 
            final String uniqueKey = capId + sep + propInst.getId();
            idPropMap.put(uniqueKey, propInst.getValue());
         }
      }
      for (CapabilityInstance capInst : set2) {
         final String capId = capInst.getId().getNamespace() + sep + capInst.getId().getId();
         // See note above.
         for (PropertyInstance propInst : capInst.getConstraint()[0].getPropertyInstance()) {
            final String uniqueKey = capId + sep + propInst.getId();
            final Object value = idPropMap.get(uniqueKey);
            // Each property of set2 must find a value under the same key from set1 that
            // propertyInstanceValueEquals accepts; a null value stored from set1 also counts as a
            // mismatch.
            if ((value == null) || !propertyInstanceValueEquals(value, propInst.getValue())) {
               _log.warn("PropertyInstance {} does not match with the value: {}", propInst, value);
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Compare the property instance values.
    * The property instance values can be of generic, discrete set or range type.
    * 
    * @param value1
    * @param value2
    * 
    */
  private static boolean propertyInstanceValueEquals(Object value1, Object value2) {
      if (value1 == null) {
         return (value2 == null);
      }
      if (value2 == null) {
         return false;
      }
      
      // Two built-in values are equal when compareBuiltInType returns 0, so two TimeSpans of 1
      // WEEKS and 7 DAYS are equal.
      if (isPbmBuiltInType(value1) && isPbmBuiltInType(value2)) {
         return (compareBuiltInType(value1, value2)==0);
      }
           
      // A set compared with a range, or a built-in value with either, falls through to the warning
      // and false.
      if (value1 instanceof DiscreteSet && value2 instanceof DiscreteSet) {
         return discreteSetsEquals((DiscreteSet) value1, (DiscreteSet) value2);
      }
      else if (value1 instanceof Range && value2 instanceof Range){
          return rangeEquals((Range) value1, (Range) value2);
      }

      _log.warn("Unknown types for property values: {} and {}", value1, value2);
      return false;

   }
  
  /**
   * Null sets, sets with null values and empty sets are all treated as the same empty set.
   */
  private static boolean discreteSetsEquals(DiscreteSet set1, DiscreteSet set2) {
      if (set1 == null || set1.getValues() == null || set1.getValues().length == 0) {
          return (set2 == null) || (set2.getValues()== null) || (set2.getValues().length == 0);
      }
      
      if (set2 == null || set2.getValues() == null || set2.getValues().length == 0) {
          return false;
      }
      
      // Copy the values of set2 and remove each value matched from set1;
      // anything left over means set2 has values that set1 does not.
      List<Object> target = new ArrayList<Object>(Arrays.asList(set2.getValues()));
      
      // Each value of set1 must be found in set2, searched in full each time, and the first match
      // is removed from the copy. With set1 {1,1} and set2 {1,2}, both 1s find set2's 1, the copy
      // ends as [2] and the sets differ. With set1 {1} and set2 {1,1}, the copy ends as [1], also
      // unequal.
      for (Object value1 : set1.getValues()) {
          boolean found = false;
          for (Object value2 : set2.getValues()) {
              if (propertyInstanceValueEquals(value1, value2)) {
                  found = true;
                  // remove(Object) drops the first element equal by equals(), not by
                  // propertyInstanceValueEquals, so values that match only by the second rule,
                  // such as 1 WEEKS and 7 DAYS, stay in the copy unless they are also equals().
                  target.remove(value2);
                  break;
              }
          }

          if (!found) {
              _log.warn("Did not find the value {} in discrete set: {}", value1, set2);
              return false;
          }
      }

      return target.isEmpty();
  }
  
  private static boolean rangeEquals(Range range1, Range range2) {
      // Bounds compare through propertyInstanceValueEquals, so a null bound equals only another
      // null bound.
      return propertyInstanceValueEquals(range1.getMin(), range2.getMin()) 
              && propertyInstanceValueEquals(range1.getMax(), range2.getMax());
  }
  
   private static boolean isTimeSpan(Object value) {
      return value instanceof TimeSpan;
   }

   public static boolean isPbmBuiltInType(Object value) {
      // The built-in kinds are the numeric types below plus String, Boolean, Date and TimeSpan;
      // DiscreteSet, Range and arrays are not built-in.
      return isPbmNumericType(value) || value instanceof String || value instanceof Boolean || value instanceof Date || isTimeSpan(value);
   }

   public static boolean isPbmNumericType(Object value) {
      // Only Long, Integer, Short and Double count; Float, Byte and BigDecimal do not.
      return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Double;
   }

   private static int compareTimeSpan(TimeSpan reqValue, TimeSpan resValue) {
      // Both spans are converted to seconds first, so units may differ: 1 YEARS (360 days) against
      // 365 DAYS gives -1, and 4 WEEKS against 28 DAYS gives 0.
      double reqSeconds = getTimeSpanInSeconds(reqValue);
      double resSeconds = getTimeSpanInSeconds(resValue);
      if (reqSeconds > resSeconds) {
         return 1;
      } else if (reqSeconds == resSeconds) {
         return 0;
      } else {
         return -1;
      }
   }
   
   /**
    * Rules outside the tag namespace may carry no operator on any property of their first
    * constraint. For a tag rule only the first property's operator is checked, and it must be
    * empty, null or NOT. InvalidArgument is thrown here with no throws clause, so it is unchecked.
    */
   private static void validateNotOperator(SubProfileCapabilityConstraints.SubProfile subProfile) {
      CapabilityInstance[] capabilityInstances = subProfile.getCapability();
      for (CapabilityInstance cap : capabilityInstances) {
         String operator = null;
         if (!PBMUtils.isTagNamespace(cap.getId().getNamespace())) {
                final ConstraintInstance cons = cap.getConstraint()[0];
                for (final PropertyInstance property : cons.getPropertyInstance()) {
                    operator = property.getOperator();
                    if (operator != null && !operator.equals("")) {
                        final String errorMessage = "Non tag cannot have NOT operation";
                        _log.error("[validateNotOperator] " + errorMessage);
                        throw new InvalidArgument(errorMessage);
                    }
                }
            } 
         else {
                // Tag
                final ConstraintInstance cons = cap.getConstraint()[0];
                final PropertyInstance property = cons.getPropertyInstance()[0];
                operator = property.getOperator();
                if (operator != null && !operator.equals("") && !operator.equals(Operator.NOT.toString())) {
                    final String errorMessage = "Tag cannot have operations other than NOT";
                    _log.error("[validateNotOperator] " + errorMessage);
                    throw new InvalidArgument(errorMessage);
                }
            }
      }
   }
   
   /**
    * Units are compared case-sensitively. Anything other than the six names here, "SECONDS"
    * included, is taken as seconds as it is. For example 2 HOURS = 2*60*60 = 7200 seconds and 3
    * DAYS = 259,200.
    */
   private static double getTimeSpanInSeconds(TimeSpan timeSpan) {
      double secValue = 0;
      if(timeSpan.getUnit().equals("YEARS")) {
         secValue = timeSpan.getValue() * MONTHS_IN_YEAR * DAYS_IN_MONTH 
           * HOURS_IN_DAY  * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
      } else if (timeSpan.getUnit().equals("MONTHS")) {
         secValue = timeSpan.getValue() * DAYS_IN_MONTH 
           * HOURS_IN_DAY  * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
      } else if (timeSpan.getUnit().equals("WEEKS")) {
         secValue = timeSpan.getValue() * DAYS_IN_WEEK
           * HOURS_IN_DAY  * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
      } else if (timeSpan.getUnit().equals("DAYS")){
         secValue = timeSpan.getValue() * HOURS_IN_DAY  * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
      }else if (timeSpan.getUnit().equals("HOURS")) {
         secValue = timeSpan.getValue() * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
      }else if(timeSpan.getUnit().equals("MINUTES")){
         secValue = timeSpan.getValue() * SECONDS_IN_MINUTE;
      } else {
         secValue = timeSpan.getValue();
      }
      return secValue;
   }
   
   /**
    * Compare a PBM built in property value with a value from the VP.
    * Return a positive value if property value in PBM is larger than value in VP.
    * Return 0 if it matches the value in VP.
    * Return a negative value if it is smaller than VP value.
    * 
    * @param req
    * @param res
    * @return the comparison result
    * @throws InvalidArgument if the type is not a recognized built in type
    */
  public static int compareBuiltInType(Object req, Object res) throws InvalidArgument
    {
        // The assert runs only when assertions are enabled; without them, a class mismatch such as
        // Long against Integer surfaces as a ClassCastException from the casts below.
        assert req.getClass().equals(res.getClass());
        
        if (req instanceof Long) {
            Comparable<Long> reqCamparable = (Comparable<Long>)req;
            return reqCamparable.compareTo((Long) res);
        } else if (req instanceof Integer) {
            Comparable<Integer> reqCamparable = (Comparable<Integer>)req;
            return reqCamparable.compareTo((Integer) res);
        } else if (req instanceof String) {
            String reqStr = (String)req;
            String resStr = (String)res;
            // Strings compare lexicographically and case-sensitively, so "B" sorts before "a".
            return reqStr.compareTo(resStr);
        } else if (req instanceof Double) {
            Comparable<Double> reqCamparable = (Comparable<Double>)req;
            return reqCamparable.compareTo((Double) res);
        } else if (req instanceof Short) {
            Comparable<Short> reqCamparable = (Comparable<Short>)req;
            return reqCamparable.compareTo((Short) res);
        } else if (req instanceof Boolean) {
            // Boolean ordering puts false before true, so comparing true with false gives a
            // positive value.
            Comparable<Boolean> reqCamparable = (Comparable<Boolean>)req;
            return reqCamparable.compareTo((Boolean) res);
        } else if (req instanceof Date) {
            Date reqDate = (Date)req;
            Date resDate = (Date)res;
            return reqDate.compareTo(resDate);
        } else if (req instanceof TimeSpan) {
            // TimeSpans compare by their value in seconds, so the result is -1, 0 or 1 rather than
            // any magnitude.
            return compareTimeSpan((TimeSpan) req, (TimeSpan) res);
        } else {
            _log.error("Unrecognized type: " + req.getClass().getName());
            throw new InvalidArgument();
        }
    }
   
   /**
    * The PolicyService decides what counts as a VAIO capability; this helper only filters the
    * sub-profile's instances with it.
    */
   private static Set<CapabilityInstance> extractVaioCapabilityInstances(SubProfileCapabilityConstraints.SubProfile subProfile, PolicyService policyService) {
       final Set<CapabilityInstance> vaioCapInstances = new HashSet<>();
       for (CapabilityInstance capabilityInstance : subProfile.getCapability()) {
           if(policyService.isVaioCapability(capabilityInstance)) {
               vaioCapInstances.add(capabilityInstance);
           }
       }
       return vaioCapInstances;
   }
   
   /**
    * Validate VAIO rules
    * 1. Validate VAIO rules are identical across sub-profiles
    * @param subProfiles
    * @throws InvalidArgument
    */
   private static void validateVaioRules(SubProfileCapabilityConstraints.SubProfile[] subProfiles, PolicyService policyService)  {
       // The first sub-profile is the reference and every other one must equal it. A single
       // sub-profile passes trivially. The array must not be empty; validateCapabilityProfile
       // rejects empty input before this is reached.
       final Set<CapabilityInstance> vaioCapInstancesReference = extractVaioCapabilityInstances(subProfiles[0], policyService);
       
       for (int i = 1; i < subProfiles.length; i++) {
           final Set<CapabilityInstance> vaioCapInstances = extractVaioCapabilityInstances(subProfiles[i], policyService);
           
           if (!capabilityInstanceSetEquals(vaioCapInstancesReference, vaioCapInstances)) {
               final String errorMessage = "VAIO rules should be identical across all rulesets.";
               _log.error(errorMessage);
               throw ExceptionUtil.createInvalidArgumentException(errorMessage, "subProfiles");
           }
       }
   }

    /**
     * Validate IO Filter rules
     * 1. Validate IO Filter rules are identical across sub-profiles
     * 2. We cannot have more than one rule from the same IO Filter category in a ruleset
     * @param subProfiles
     * @throws InvalidArgument
     */
   static void validateIofilterRules(final SubProfileCapabilityConstraints.SubProfile[] subProfiles) {
      /**
       * Ensure that all IO Filter rules are identical across rule sets
       */
      final Set<CapabilityInstance> iofInstancesReference = extractIofilterCapabilityInstances(subProfiles[0]);
      
      // As with VAIO rules, sub-profile 0 is the reference, so a mismatch is reported against it
      // and not between other pairs.
      for (int i = 1; i < subProfiles.length; i++) {
         final Set<CapabilityInstance> iofInstances = extractIofilterCapabilityInstances(subProfiles[i]);
         if(!capabilityInstanceSetEquals(iofInstancesReference, iofInstances)) {
            final String errorMessage = "IO Filter rules should be identical across all rulesets.";
            _log.error(errorMessage);
            throw new InvalidArgument(errorMessage);
         }
      }
      
      /**
       * Validate that a ruleset has at the most one rule from a given category.
       */
      for(SubProfileCapabilityConstraints.SubProfile subProfile: subProfiles) {
        // Counts are kept per ruleset and per upper-case filter type. The type comes from the ID
        // format alone, whatever the namespace, and IDs that do not parse as name@type@vibId with
        // a known type are not counted. Two rules "a@X@v1" and "b@X@v2" in one ruleset give X a
        // count of 2 and are rejected.
        final Map<String, Integer> iofilterTypeCountMap = new HashMap<String, Integer>();
       
        final CapabilityInstance[] capabilities = subProfile.getCapability();
        if (capabilities == null) {
           _log.debug("Skipping sub-profile with no capabilities: {}", subProfile);
        }
        else {
           for (CapabilityInstance capability: capabilities) {
              final String capabilityFilterType = getIOFilterType(capability.getId().getId());
              if(capabilityFilterType != null) {
                Integer count = iofilterTypeCountMap.get(capabilityFilterType);
                iofilterTypeCountMap.put(capabilityFilterType, count == null ? 1 : count+1);
              }
           }
           
           for(Map.Entry<String, Integer> e: iofilterTypeCountMap.entrySet()) {
              if(e.getValue() > 1) {
                 final String errorMessage = "A ruleset can contain only one IO Filter rule from the same category: "+ e.getKey();
                 _log.error(errorMessage);
                 throw new InvalidArgument(errorMessage);
              }
           }
        }
      }
   }

   /**
    * Order matters. Constraints that are null, not sub-profile based, or have no sub-profiles are
    * rejected first. Then the "dataService" flag chooses the policy-service path or the
    * namespace-count path. The PMem check, when its flag is on, runs last on domain-mapped copies
    * of the sub-profiles.
    */
   public static void validateCapabilityProfile(final CapabilityConstraints constraints, PolicyService policyService) throws InvalidArgument {
       SubProfileCapabilityConstraints.SubProfile[] subProfiles = extractSubProfiles(constraints);
       if(subProfiles == null || subProfiles.length == 0) {
           final String errorMessage = "No sub-profiles in profile";
           _log.error("[validateCapabilityProfile] " + errorMessage);
           throw new InvalidArgument(errorMessage);
       }
       if(!Features.isEnabled("dataService")) validateSubProfiles(subProfiles);
       else { validateSubProfileWithDSP(subProfiles, policyService);}
       if(Features.isEnabled("PMem")) {
           PmemProfileSpringValidator validator = new PmemProfileSpringValidator(policyService);
           validator.validate(domainSubProfiles(subProfiles));           
       } else {
           _log.debug("PMem profile validation skipped since PMem feaure is disabled");
       }
   }

    /**
     * Owner data comes from the PolicyService for each sub-profile; null owner data skips that
     * sub-profile, and legacy owners take part in neither check below. Among non-legacy owners at
     * most one may be a VAIO data service type, external or internal, and no owner ID may appear
     * in two sub-profiles. The VAIO rule comparison runs only after every sub-profile passes.
     */
    private static void validateSubProfileWithDSP(
            SubProfileCapabilityConstraints.SubProfile[] subProfiles, PolicyService policyService) {
        
        Set<String> ownerIds = new HashSet<String>();
        boolean hasVaioOwner=false;
        for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
            // When tag negation is enabled, the operator check runs before the owner lookup, so an
            // operator error is reported even for a sub-profile whose owner data is null.
            if(Features.isEnabled("tagNegation")) validateNotOperator(subProfile);
            SubProfileOwnerData spOwnerData = policyService.validateSubProfileAndGetOwnerInfo(subProfile);
            if(spOwnerData == null) continue;
            if(!spOwnerData.isLegacy()) {
              if(spOwnerData.getNsType().equals(SchemaNamespaceInfo.NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE) ||
                 spOwnerData.getNsType().equals(SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE)) {
                  if(hasVaioOwner) {
                      String msg = String.format("More than one VAIO owner not allowed in the policy. There can be at the most one rule-set having VAIO rule as the owner.");
                      _log.error(msg);
                      throw ExceptionUtil.createInvalidArgumentException(msg, "subProfiles");                        
                  }
                  hasVaioOwner = true;
              }

              for (String ownerId : spOwnerData.getOwnerIds()) {
                  if(!ownerIds.contains(ownerId)) {
                      ownerIds.add(ownerId);
                  } else {
                      String msg = String.format("Invalid sub-profile (%s)." +
                              " Same owner (%s) in sub-profile (%s) found across sub-profiles", subProfile.getName(), subProfile.getName(), ownerId);
                      _log.error(msg);
                      throw ExceptionUtil.createInvalidArgumentException(msg, "subProfiles");                        
                  }
                }
            }
         }
        validateVaioRules(subProfiles, policyService);
    }

    private static void validateSubProfiles(SubProfileCapabilityConstraints.SubProfile[] subProfiles) {
        Map<String, Integer> subProfileOwnerMap = new HashMap<String, Integer>();
        for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
            SubProfileOwnerInfo subProfileOwnerInfo = getSubProfileOwner(subProfile);
            // Only owners marked non-legacy are counted, so legacy owners, and tag owners, which
            // getSubProfileOwner builds with false like legacy ones, may repeat across
            // sub-profiles.
            if(subProfileOwnerInfo.isNonLegacy()) {
                Integer count = subProfileOwnerMap.get(subProfileOwnerInfo.getOwner());
                subProfileOwnerMap.put(subProfileOwnerInfo.getOwner(), count == null ? 1 : count+1);
            }

            if(Features.isEnabled("tagNegation")) {
                validateNotOperator(subProfile);
            }
        }
        // The namespace counts are checked only after every sub-profile has its owner, so an owner
        // error in any sub-profile is thrown before a duplicate-namespace error.
        validateNamespaceMap(subProfileOwnerMap);
        if(KillSwitch.isIOFilterEnabled()) {
              validateIofilterRules(subProfiles);
        }
    }

   /**
    * Null constraints and constraints of another type both give null; only the second case is
    * logged.
    */
   public static SubProfileCapabilityConstraints.SubProfile[] extractSubProfiles(CapabilityConstraints constraints) {
      if (constraints != null) {
         if (constraints instanceof SubProfileCapabilityConstraints) {
            return ((SubProfileCapabilityConstraints)constraints).getSubProfiles();
         }
         else {
            _log.error("Invalid constraints type: "+constraints.getClass());
            return null;
         }
      }
      else {
         return  null;
      }
   }

   public static String getSubProfileOwner(SubProfileCapabilityConstraints.SubProfile subProfile, ProfileProcessor profileProcessor) {
       // With "dataService" on, the owner is the first ID of the domain sub-profile's owner info,
       // and any exception from that lookup gives null instead of propagating. With it off, the
       // single-argument overload decides; that overload throws when the flag is on, so this
       // method only reaches it with the flag off.
       if(Features.isEnabled("dataService")) {
           com.vmware.spbm.domain.policy.SubProfile sp = (SubProfile)dozerMapper.map(subProfile, SubProfile.class);
           SchemaNamespaceInfo owner = null;
           try {
             owner = sp.getOwnerInfo(profileProcessor);
           } catch (Exception e) {
             _log.warn("Exception occurred while finding the sub-profile owner{}." +
                 " Unable to find the owner of sub-profile {}, returning null!", e, sp.getName());
             return null;
           }
           _log.trace("Owner of sub-profile {} is {}", sp.getName(), owner);
           // the following cast should not cause problems coz, if the owner is a vaio ruleset 
           // - it should have just one owner id (IOFLT id) and therefore it will be of the form IOFLT_*
           // so the first element in the owner ID set will be that. If it is a VM's ruleset then it is 
           // non-vaio, will have one owner-id.
           final String subProfileOwner = (String) owner.getOwnerIds().iterator().next();
           return subProfileOwner;
       }
       
       final SubProfileOwnerInfo ownerInfo = getSubProfileOwner(subProfile);
       return ownerInfo.getOwner();
   }

   public static SubProfileOwnerInfo getSubProfileOwner(SubProfileCapabilityConstraints.SubProfile subProfile) throws InvalidArgument {
      if (subProfile == null) {
         final String errorMessage = "Null sub-profile";
         _log.error("[getSubProfileOwner] " + errorMessage);
         throw new InvalidArgument(errorMessage);
      }
      if(Features.isEnabled("dataService")) {
          throw new RuntimeException("getSubProfileOwner invoked when dataService feature is enabled!");
      }

      // Null and empty capability arrays are rejected before classification, so "Empty
      // sub-profile" below arises only when no rule fits any category.
      CapabilityInstance[] capabilityInstances = subProfile.getCapability();
      if (capabilityInstances == null || capabilityInstances.length == 0) {
         final String errorMessage = "No capability-instances in sub-profile";
         _log.error(errorMessage);
         throw new InvalidArgument(errorMessage);
      }

      final Set<String> legacyNamespaces = new HashSet<String>();
      final Set<String> nonLegacyNamespaces = new HashSet<String>();
      boolean hasTag = false;
      boolean hasVMW = false;
      boolean hasIOF = false;

      // The checks run in order: the legacy ID comes first, then the common namespace, then IO
      // Filter (only while the kill switch allows it; otherwise those namespaces count as ordinary
      // non-legacy ones), then tag, and everything else counts as a distinct non-legacy namespace.
      for (CapabilityInstance capabilityInstance : capabilityInstances) {
         final String namespace = capabilityInstance.getId().getNamespace();
         if (capabilityInstance.getId().getId().equals(VASA_LEGACY_CAPABILITY_ID)) {
            legacyNamespaces.add(namespace);
         }
         else if(isVMWCommonNamespace(namespace)) {
            hasVMW = true;
         }
         else if (isIOFilterNamespace(namespace) && KillSwitch.isIOFilterEnabled()) {
            hasIOF = true;
         }
         else if(isTagNamespace(namespace)) {
            hasTag = true;
         }
         else {
            nonLegacyNamespaces.add(namespace);
         }
      }

      if (legacyNamespaces.size() > 1) {
         final String errorMessage = "More than one legacy namespace in a single sub-profile";
         _log.error("[getSubProfileOwner] " + errorMessage);
         throw new InvalidArgument(errorMessage);
      }

      // A legacy owner needs no common-namespace rules and no other non-legacy namespace; tag and
      // IO Filter rules may sit beside it. Legacy rules from namespace L plus tag rules give owner
      // L, marked false.
      if (legacyNamespaces.size() == 1) {
         if (!hasVMW && nonLegacyNamespaces.size() == 0) {
            final SubProfileOwnerInfo ownerInfo = new SubProfileOwnerInfo(legacyNamespaces.toArray()[0].toString(), false);
            return ownerInfo;
         }

         final String errorMessage = "Cannot have legacy and non-legacy namespace in the same sub-profile";
         _log.error("[getSubProfileOwner] " + errorMessage);
         throw new InvalidArgument(errorMessage);
      }

      // One other non-legacy namespace owns the sub-profile even beside common, IO Filter or tag
      // rules: namespace N plus tag rules gives owner N, marked true.
      if (nonLegacyNamespaces.size() == 1) {
         final SubProfileOwnerInfo ownerInfo = new SubProfileOwnerInfo(nonLegacyNamespaces.toArray()[0].toString(), true);
         return ownerInfo;
      }

      // With no other non-legacy namespace the owner falls back in priority order: common
      // namespace, then IO Filter, then tag.
      if (nonLegacyNamespaces.size() == 0) {
         if (hasVMW) {
            // common namespace
            final SubProfileOwnerInfo ownerInfo = new SubProfileOwnerInfo("com.vmware.storageprofile.std", true);
            return ownerInfo;
         }
         else if (hasIOF && KillSwitch.isIOFilterEnabled()) {
            final SubProfileOwnerInfo ownerInfo = new SubProfileOwnerInfo("IOFilter", true);
            return ownerInfo;
         }
         else if (hasTag) {
            final SubProfileOwnerInfo ownerInfo = new SubProfileOwnerInfo("http://www.vmware.com/storage/tag", false);
            return ownerInfo;
         }
         else {
            final String errorMessage = "Empty sub-profile";
            _log.error("[getSubProfileOwner] " + errorMessage);
            throw new InvalidArgument(errorMessage);
         }
      }

      // Reached when two or more distinct non-legacy namespaces share the sub-profile.
      final String errorMessage = "More than one non-legacy namespace in the same sub-profile";
      _log.error("[getSubProfileOwner] " + errorMessage);
      throw new InvalidArgument(errorMessage);
   }

   public static String getVMWCommonNamespace() {
      // These getters return the same literals that the is*Namespace predicates above test for, so
      // comparisons built on them stay consistent.
      return "com.vmware.storageprofile.std";
   }

   public static String getIOFilterNamespace() {
      return "IOFilter";
   }

   public static String getTagNamespace() {
      return "http://www.vmware.com/storage/tag";
   }

   public static String getLegacyId() {
      return VASA_LEGACY_CAPABILITY_ID;
   }

   public static String getPMemNamespace() {
      return Namespace.PMEM_NS.getValue();
   }

   public static boolean isObjectBasedContainer(String datastoreType) {
      // True only for the VSAN or VVOL DatastoreType values; a null type gives false.
      return (DatastoreType.VSAN.getValue().equals(datastoreType) || DatastoreType.VVOL.getValue().equals(datastoreType));
   }

   /**
    * Returns destPropMeta unchanged when the IDs, the type names or the generic type names
    * conflict. A type name is compared only when both sides have one. Otherwise a new
    * PropertyMetadata is built, keeping dest's ID, summary and type.
    */
   public static PropertyMetadata mergePropertyMetadata(PropertyMetadata srcPropMeta, PropertyMetadata destPropMeta) {
      // Simplest case.
      if (srcPropMeta == null) {
         return destPropMeta;
      }
      if (destPropMeta == null) {
         return srcPropMeta;
      }

      // Both are not empty. They should have the same ID.
      if (!(srcPropMeta.getId()).equals(destPropMeta.getId())) {
         _log.warn("Cannot merge property metadata of different IDs {} and {}", srcPropMeta, destPropMeta);
         return destPropMeta;
      }

      // They should have the same type as well
      String srcType = (srcPropMeta.getType() != null) ? srcPropMeta.getType().getTypeName() : null;
      String destType = (destPropMeta.getType() != null) ? destPropMeta.getType().getTypeName() : null;
      if (srcType != null && destType != null && !srcType.equals(destType)) {
         _log.warn("Cannot merge property metadata of different types {} and {}", srcType, destType);
         return destPropMeta;
      }

      // They should have the same generic type as well
      String srcGenericType = (srcPropMeta.getType() instanceof GenericTypeInfo ?
            ((GenericTypeInfo) srcPropMeta.getType()).getGenericTypeName() : null);
      String destGenericType = (destPropMeta.getType() instanceof GenericTypeInfo ?
            ((GenericTypeInfo) destPropMeta.getType()).getGenericTypeName() : null);
      if (srcGenericType != null && destGenericType != null && !srcGenericType.equals(destGenericType)) {
         _log.warn("Cannot merge property metadata of different generic types {} and {}", srcGenericType, destGenericType);
         return destPropMeta;
      }

      // Let's merge.
      // Type should be kept the same. Alternatively, we can take the union of the source and dest types, but that
      // doesn't seem to be useful right now.
      TypeInfo mergedType = destPropMeta.getType();

      // For default and allowed values, union of the data structures, so that all the tags are eventually seen by the
      // user.
      // Default value can be a generic/discrete set/range.
      Object mergedDefault = mergeDefaultValues(srcPropMeta.getDefaultValue(), destPropMeta.getDefaultValue());
      // Allowed value can be a generic/discrete set/range with a special restriction.
      // The restriction is that if it is a generic, it cannot be an array of size 1.
      // Array of size 1 is reserved to indicate array for functions like createTag, which take multivalue types as
      // one of the arguments.
      Object mergedAllowedValues = mergeAllowedValues(srcPropMeta.getAllowedValue(), destPropMeta.getAllowedValue());
      // Mandatory should just be logical AND of the source and dest values.
      boolean mergedMandatory = srcPropMeta.isMandatory() && destPropMeta.isMandatory();
      // Prefer the dest hint, fall back to the src hint.
      String mergedHint = (destPropMeta.getRequirementsTypeHint() != null ? destPropMeta.getRequirementsTypeHint() :
            srcPropMeta.getRequirementsTypeHint());

      PropertyMetadata mergedPropMeta = new PropertyMetadata(destPropMeta.getId(), destPropMeta.getSummary(),
            mergedMandatory, mergedType, mergedDefault, mergedAllowedValues, mergedHint);
      _log.trace("Merged property metadata: {}", mergedPropMeta);

      return mergedPropMeta;
   }

   /**
    * No union is ever built here: if either side is null the result is null, otherwise dest is
    * returned. Kind or value mismatches are only logged. Two built-ins of different classes reach
    * compareBuiltInType and can throw there.
    */
   private static Object mergeDefaultValues(Object srcValue, Object destValue) {
      if (srcValue == null || destValue == null) {
         return null;
      }

      if (isPbmBuiltInType(srcValue)) {
         if (isPbmBuiltInType(destValue)) {
            if (compareBuiltInType(srcValue, destValue)!=0) {
               _log.error("Cannot merge different default values: " + srcValue
                     + " and: " + destValue);
            }
         }
         else if (destValue instanceof DiscreteSet || destValue instanceof Range) {
            _log.error("Cannot merge different default values: " + srcValue
                  + " and: " + destValue);
         }
         else {
            _log.error("Unrecognized type for default value in meta: "
                  + destValue);
         }
      }
      else if (srcValue instanceof DiscreteSet) {
         if (isPbmBuiltInType(destValue) || destValue instanceof Range) {
            _log.error("Cannot merge different default values: " + srcValue
                  + " and: " + destValue);
         }
         else if (!(destValue instanceof DiscreteSet)) {
            _log.error("Unrecognized type for default value in meta: "
                  + destValue);
         }
      }
      else if (srcValue instanceof Range) {
         if (isPbmBuiltInType(destValue) || destValue instanceof DiscreteSet) {
            _log.error("Cannot merge different default values: " + srcValue
                  + " and: " + destValue);
         }
         else if (!(destValue instanceof Range)) {
            _log.error("Unrecognized type for default value in meta: "
                  + destValue);
         }
      }
      else {
         _log.error("Unrecognized type for default value in meta: "
               + srcValue);
      }

      // This should be ok, since we are assuming there can ultimately only be single value for the default.
      // This can also be an array of size 1.
      return destValue;
   }
   
   /**
    * Unwraps a one-element array: {x} gives x, while {x, y}, {} or a non-array give null.
    */
   private static Object extractSingletonFromArray(Object allowedValue) {
      if (allowedValue instanceof Object[] &&
            ((Object[])allowedValue).length == 1) {
         return ((Object[])allowedValue)[0];
      }
      return null;
   }

   /**
    * Null on either side gives null. A built-in src gives dest, or null when dest is built-in too;
    * a built-in dest gives src. Arrays must both hold one element, which is unwrapped, merged and
    * wrapped back. For example [DiscreteSet{1,2}] and [DiscreteSet{2,3}] give
    * [DiscreteSet{2,3,1}].
    */
   private static Object mergeAllowedValues(Object srcValue, Object destValue) {
      if (srcValue == null || destValue == null) {
         return null;
      }

      if (isPbmBuiltInType(srcValue)) {
         _log.error("Allowed value should be a generic type in meta: "
               + srcValue);
         return isPbmBuiltInType(destValue) ? null : destValue;
      }

      if (isPbmBuiltInType(destValue)) {
         _log.error("Allowed value should be a generic type in meta: "
               + destValue);
         return srcValue;
      }

      // Check if they are both arrays of singletons.
      boolean isArray = false;
      // Only src decides whether the array path is taken; a non-array src with an array dest falls
      // to the "unrecognized" branch below and gives src.
      if (srcValue instanceof Object[]) {
         if (!(destValue instanceof Object[])) {
            _log.error("Allowed values should both be an array of generic type to be able to merge: " + srcValue +
                  " and: " + destValue);
            return destValue;
         }
         // Both of them should be arrays of size 1. They themselves could be arrays.
         srcValue = extractSingletonFromArray(srcValue);
         if (srcValue == null) {
            _log.error("Can merge only a singleton array of generic type in allowed values.");
            return destValue; 
         }
         destValue = extractSingletonFromArray(destValue);
         if (destValue == null) {
            _log.error("Can merge only a singleton array of generic type in allowed values.");
            return srcValue; 
         }
         isArray = true;
      }

      Object mergedValue = null;
      // Set with set gives a set; any pairing that includes a Range gives a Range, since
      // unionDiscreteSetAndRange widens the range to cover the set's elements.
      if (srcValue instanceof DiscreteSet) {
         if (destValue instanceof DiscreteSet) {
            mergedValue = unionDiscreteSets((DiscreteSet) srcValue,
                  (DiscreteSet) destValue);
         }
         else if (destValue instanceof Range) {
            mergedValue = unionDiscreteSetAndRange((DiscreteSet) srcValue,
                  (Range) destValue);
         }
         else {
            // This should never happen.
            _log.error("Unrecognized type for allowed values in meta: "
                  + destValue);
            mergedValue = srcValue;
         }
      }
      else if (srcValue instanceof Range) {
         if (destValue instanceof DiscreteSet) {
            mergedValue = unionDiscreteSetAndRange((DiscreteSet) destValue,
                  (Range) srcValue);
         }
         else if (destValue instanceof Range) {
            mergedValue = unionRanges((Range) srcValue, (Range) destValue);
         }
         else {
            // This should never happen.
            _log.error("Unrecognized type for allowed values in meta: "
                  + destValue);
            mergedValue = srcValue;
         }
      }
      else {
         // This should never happen.
         _log.error("Unrecognized type for allowed values in meta: "
               + srcValue);
         mergedValue = destValue;
      }

      if (isArray) {
         // Create a new array of size 1.
         mergedValue = new Object[] { mergedValue };
      }

      return mergedValue;
   }
   
   /**
    * The scan stops at the first equal element or at the first element of a different class, and a
    * class mismatch returns the original set untouched. Adding 5L to {1L,5L} gives a new set
    * {1L,5L}; adding 7L gives {1L,5L,7L}; adding Integer 7 to {1L} gives {1L} unchanged; adding to
    * an empty set gives a one-element set.
    */
   private static DiscreteSet unionBuiltinAndDiscreteSet(Object builtin, DiscreteSet set) {
      // First iterate over the elements of the discrete set and check if the builtin is already present.
      // Only add the builtin if it doesn't match with any of the values.
      final Class builtinClass = builtin.getClass();
      final List<Object> elements = new ArrayList<Object>(Arrays.asList(set.getValues()));
      boolean found = false;
      for (Object setObject : elements) {
         if (!builtinClass.equals(setObject.getClass())) {
            // Types don't match. Return the discrete set as is.
            _log.warn("Cannot merge metadata with allowed values of different types: {} and: {}",
                  builtinClass, setObject.getClass());
            return set;
         }

         if (compareBuiltInType(builtin, setObject)==0) {
            found = true;
            break;
         }
      }

      if (!found) {
         elements.add(builtin);
      }
      return new DiscreteSet(elements.toArray(new Object[elements.size()]));
   }

   private static Range unionBuiltinAndRange(Object builtin, Range range) {
      // A null bound means the range is open on that side.
      if ((range.getMin() != null && !builtin.getClass().equals(range.getMin().getClass())) ||
            (range.getMax() != null && !builtin.getClass().equals(range.getMax().getClass()))) {
         _log.warn("Cannot merge metadata with allowed values of different types: {} and range types: (min: {}, max: {})",
               new Object[]{builtin.getClass(), range.getMin() == null ? null : range.getMin().getClass(),
                     range.getMax() == null ? null : range.getMax().getClass()});
         return range;
      }
      // A null bound defaults to 1 or -1 so that the open side always counts as containing the
      // value. With Range(1,10): 5 returns the same range, 15 gives Range(1,15) and -3 gives
      // Range(-3,10).
      int minCmp = (range.getMin() == null) ? 1 : compareBuiltInType(builtin, range.getMin());
      int maxCmp = (range.getMax() == null) ? -1 : compareBuiltInType(builtin, range.getMax());
      if (minCmp >= 0 && maxCmp <= 0) {
         // Builtin falls in the range. The range need not change.
         return range;
      } else {
         // Based on where the builtin is, we will have either min or max.
         if (minCmp < 0) {
            return new Range(builtin, range.getMax());
         } else {
            return new Range(range.getMin(), builtin);
         }
      }
   }

   /**
    * Folds set1's elements into set2 one at a time, so the result lists set2's values first and
    * then the new ones in set1's order. A non-built-in element returns set2 as it was, dropping
    * any elements already added.
    */
   private static DiscreteSet unionDiscreteSets(DiscreteSet set1, DiscreteSet set2) {
      // Iterate over the elements in set1 and add them to set2 if they are not there.
      DiscreteSet union = set2;
      Object[] set1Elements = set1.getValues();
      for (Object element : set1Elements) {
         if (!isPbmBuiltInType(element)) {
            _log.error("A discrete set of allowed values in meta should be a built in type: " + element);
            return set2;
         }
         // If we encountered a builtin element from set1 which has a different type in set2, union will return set2.
         union = unionBuiltinAndDiscreteSet(element, union);
      }
      return union;
   }

   /**
    * With range1 = (0,5) and range2 = (3,10), the min step widens to (0,10) and the max step keeps
    * it, giving (0,10). A null bound in range1 opens that side of the result.
    */
   private static Range unionRanges(Range range1, Range range2) {
      // Union of range1 and range2 means a range starting from the minimum of both the mins and ending at the maximum
      // of both the maxes.
      Range union = new Range(range2.getMin(), range2.getMax());
      Object range1Min = range1.getMin();
      if (range1Min == null) {
         union.setMin(null);
      } else {
         if (!isPbmBuiltInType(range1Min)) {
            _log.error("The min value in a range of allowed values in meta should be a built in type: " + range1Min);
            return range2;
         }
         // If we encountered a builtin element from range1 which has a different type in range2, union will return range2.
         union = unionBuiltinAndRange(range1Min, range2);
      }

      Object range1Max = range1.getMax();
      // The max is opened on a new range, so that range2 itself is never changed.
      if (range1Max == null) {
         union = new Range(union.getMin(), null);
      } else {
         if (!isPbmBuiltInType(range1Max)) {
            _log.error("The max value in a range of allowed values in meta should be a built in type: " + range1Max);
            return range2;
         }
         // If we encountered a builtin element from range1 which has a different type in range2, union will return range2.
         union = unionBuiltinAndRange(range1Max, union);
      }

      return union;
   }

   /**
    * Each element widens the range in turn: {0,20} with Range(5,10) becomes (0,10) and then
    * (0,20). The result covers everything between its bounds, including values that were in
    * neither input.
    */
   private static Range unionDiscreteSetAndRange(DiscreteSet set, Range range) {
      // Treat this as any other union. Simply union each element of the set with the range, eliminating the need to be
      // smart about intersections.
      Range union = new Range(range.getMin(), range.getMax());
      Object[] setElements = set.getValues();
      for (Object element : setElements) {
         if (!isPbmBuiltInType(element)) {
            _log.error("A discrete set of allowed values in meta should be a built in type: " + element);
            return range;
         }
         // If we encountered a builtin element from discrete set which has a different type in range, union will
         // return range.
         union = unionBuiltinAndRange(element, union);
      }
      return union;
   }
   
   /**
    * Collects one IofilterInfo per VIB ID from IO Filter namespace capabilities whose ID parses as
    * name@type@vibId with a known type; IDs without a VIB part, such as name@type, give a null VIB
    * ID and are skipped. The first capability seen for a VIB ID wins, and the array order follows
    * the HashMap.
    */
   private static IofilterInfo[] extractIOFilterCapabilitiesWithoutDsp(final CapabilityConstraints constraints) {
      final Map<String, IofilterInfo> iofCapabilities = new HashMap<String, IofilterInfo>();

      if (constraints != null) {
         final SubProfileCapabilityConstraints.SubProfile[] subProfiles = PBMUtils.extractSubProfiles(constraints);
         if (subProfiles != null) {
            for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
               final CapabilityInstance[] capabilityInstances = subProfile.getCapability();

               if (capabilityInstances != null) {
                  for (CapabilityInstance capInstance : capabilityInstances) {
                     if (PBMUtils.isIOFilterNamespace(capInstance.getId().getNamespace())) {
                        final String id = capInstance.getId().getId();

                        if (id != null && id.contains(IOFILTER_CAP_SEP)) {
                           final String filterType = getIOFilterType(id);
                           final String vibId = getIOFilterVibId(id);

                           if (vibId != null && !iofCapabilities.containsKey(vibId)) {
                              iofCapabilities.put(vibId, new IofilterInfo(vibId, filterType));
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // create an array of IofilterInfo
      return iofCapabilities.values().toArray(new IofilterInfo[iofCapabilities.size()]);
   }
   public static IofilterInfo[] extractIOFilterCapabilities(final CapabilityConstraints constraints) throws Exception {
     // The "dataService" flag picks the source of IO Filter info: the domain sub-profile's own
     // lookup, or parsing of capability IDs.
     if(Features.isEnabled("dataService")) return extractIOFilterCapabilitiesWithDsp(constraints);
     else return extractIOFilterCapabilitiesWithoutDsp(constraints);     
   }

    /**
     * The VIB ID to filter info comes from the domain SubProfile's getIOFilterInfos. A later entry
     * replaces an earlier one with the same VIB ID, whereas the path without DSP keeps the first.
     * Null or non-sub-profile constraints give an empty array.
     */
    private static IofilterInfo[] extractIOFilterCapabilitiesWithDsp(CapabilityConstraints constraints) throws Exception {
        final Map<String, IofilterInfo> iofCapabilities = new HashMap<String, IofilterInfo>();
        ProfileProcessor profileProcessor = StorageMain.getprofileProcessor();
        if (constraints != null) {
            final SubProfileCapabilityConstraints.SubProfile[] subProfiles = PBMUtils.extractSubProfiles(constraints);
            if (subProfiles != null) {
                for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
                    final com.vmware.spbm.domain.policy.SubProfile subProfileDomain = 
                         DozerBeanMapperSingleton.getInstance().map(subProfile, com.vmware.spbm.domain.policy.SubProfile.class) ;
                    final List<IofilterInfo> ioFilterInfos = subProfileDomain.getIOFilterInfos(profileProcessor);
                    for (IofilterInfo info: ioFilterInfos) {
                        iofCapabilities.put(info.getVibId(), info);
                    }
                }
            }
        }

        return iofCapabilities.values().toArray(new IofilterInfo[iofCapabilities.size()]);
    }

   public static IofilterInfo[] extractIOFilterCapabilities(final CapabilityBasedProfile profile) throws Exception {
      // A null profile passes null constraints down, which both paths turn into an empty array.
      return extractIOFilterCapabilities(profile != null ? profile.getConstraints() : null);
   }

   /**
    * Get the IO Filter type from the capability ID.
    *
    * Valid capability ID format => name@type@vibId
    * @param capabilityId name@type@vibId
    * @return IOFilter type in upper case, or null if it is not a known filter type
    */
   public static String getIOFilterType(final String capabilityId) {
      if (capabilityId == null) {
         return null;
      }
      /*
        * Find the separator from the begin of the string
        */
      int sepIdx1 = capabilityId.indexOf(IOFILTER_CAP_SEP);
      // Skip past the separator
      final int sepIdx2 =capabilityId.indexOf(IOFILTER_CAP_SEP, sepIdx1 + 1);

      // "comp@x@vib" gives the candidate "X"; "a@b" has no second '@' and "a@@v" gives an empty
      // type, so both return null. The candidate is returned only when it names an
      // IofilterInfo.FilterType constant exactly.
      final String iofType = (sepIdx1 == -1 || sepIdx2 == -1) ? null : capabilityId.substring(sepIdx1 + 1, sepIdx2).toUpperCase();
      boolean validIofilterType = false;
      for (IofilterInfo.FilterType enumType : IofilterInfo.FilterType.values()) {
         if (enumType.name().equals(iofType)) {
            validIofilterType = true;
            break;
         }
      }
      /*
        * Returns null if the type is not a known filter type
        */
      return validIofilterType ? iofType : null;
   }

   /**
    * Get the IO Filter type from a capability ID without any VIB ID.
    *
    * Valid capability ID format => name@type
    * @param capabilityId name@type
    * @return IOFilter type in upper case, or null if it is not a known filter type
    */
   public static String getIOFilterTypeCapabilityWithoutVibId(final String capabilityId) {
      if (capabilityId == null) {
         return null;
      }
      /*
        * Find the separator from the begin of the string
        */
      final int sepIdx1 = capabilityId.indexOf(IOFILTER_CAP_SEP);

      // Everything after the first '@' is the candidate type, so "comp@x" gives "X", while a full
      // ID "comp@x@vib" gives "X@VIB", which matches no constant and returns null.
      final String iofType = (sepIdx1 == -1) ? null :
         capabilityId.substring(sepIdx1 + 1).toUpperCase();
      boolean validIofilterType = false;
      for (IofilterInfo.FilterType enumType : IofilterInfo.FilterType.values()) {
         if (enumType.name().equals(iofType)) {
            validIofilterType = true;
            break;
         }
      }
      /*
        * Returns null if the type is not a known filter type
        */
      return validIofilterType ? iofType : null;
   }


   /**
    * Extract the vib id from the capability id.
    * @param capabilityId name@type@vibId
    * @return vibId
    */
   public static String getIOFilterVibId(final String capabilityId) {
      if (capabilityId == null) {
         return null;
      }

      // The VIB ID is extracted only for IDs whose type is known, so a well-formed ID with an
      // unknown type gives null.
      if (getIOFilterType(capabilityId) == null) {
         return null;
      }
      // Skip past the first IOFILTER_CAP_SEP to arrive at the second one
      int sepIdx = capabilityId.indexOf(IOFILTER_CAP_SEP);
      sepIdx = capabilityId.indexOf(IOFILTER_CAP_SEP, sepIdx +1);
      // The VIB ID is everything after the second '@', so "n@x@v@w" gives "v@w".
      return sepIdx == -1 ? null : capabilityId.substring(sepIdx + 1);
   }

   /**
    * Extract the filter name (actual) from the capability id.
    * @param capabilityId name@type@vibId
    * @return filterName
    */
   public static String getIOFilterName(final String capabilityId) {
      if (capabilityId == null) {
         return null;
      }

      if (getIOFilterType(capabilityId) == null) {
         return null;
      }

      final int sepIdx = capabilityId.indexOf(IOFILTER_CAP_SEP);
      // The name is the text before the first '@', returned only when the type is valid, so
      // "comp@x@vib" gives "comp" when X is a known filter type.
      return sepIdx == -1 ? null : capabilityId.substring(0, sepIdx);
   }

   /**
    * Extract the filter name (actual) from the capability id.
    * @param capabilityId name@type
    * @return filterName
    */
   public static String getIOFilterNameCapabilityWithoutVibId(final String capabilityId) {
      if (capabilityId == null) {
         return null;
      }

      if (getIOFilterTypeCapabilityWithoutVibId(capabilityId) == null) {
         return null;
      }

      final int sepIdx1 = capabilityId.indexOf(IOFILTER_CAP_SEP);
      // Same as getIOFilterName, but validated against the two-part name@type form.
      return sepIdx1 == -1 ? null : capabilityId.substring(0, sepIdx1);
   }

   /**
    * Given a URI (urn:vmomi:HostSystem:host-23:serverGuid), split
    * it by : and return the MOID (host-23)
    */
   public static String uriToMoid(String uri) {
      if (uri == null) {
         return null;
      }
      // Exactly five colon-separated segments are needed; a URI whose MOID or GUID contains a
      // colon splits into more segments and gives null.
      String[] segments = uri.split(":");
      if (segments != null && segments.length == 5) {
         return segments[3];
      } else {
         _log.info("Unrecognized uri format: {}", uri);
         return null;
      }
   }

   /**
    * Convert an array of Morefs (with MoRef type and MoId) to a map from each Moref to a PbmHub (with hubType and hubId)
    * @param mors
    */
   public static Map<ManagedObjectReference, PlacementHub> convertMorefToHub(final ManagedObjectReference[] mors) {
      // The map is presized for the array. References that are equal under
      // ManagedObjectReference's equals collapse to one key, the last hub written winning. Each
      // hub takes the reference's value as ID and its type as hub type.
      Map<ManagedObjectReference, PlacementHub> result = new HashMap<ManagedObjectReference, PlacementHub>(mors.length);
      for (final ManagedObjectReference moref : mors) {
         PlacementHub hub = new PlacementHub();
         hub.setHubId(moref.getValue());
         hub.setHubType(moref.getType());
         result.put(moref, hub);
      }

      return result;
   }

   /**
    * Convert a Moref (with MoRef type and MoId) to an PbmHub (with hubType and hubId)
    * @param moref
    */
   public static PlacementHub convertMorefToHub(final ManagedObjectReference moref) {
      // Single-reference form of the conversion above: the value becomes the hub ID and the type
      // the hub type.
      PlacementHub hub = new PlacementHub();
      hub.setHubId(moref.getValue());
      hub.setHubType(moref.getType());
      return hub;
   }

   /**
    * Return a map keyed by PlacementHub.
    * The key comparator compares the hub type followed by the hub id
    */
   public static <T>TreeMap<PlacementHub,T> newPlacementHubMap() {
      // The map's keys are ordered by hub type and then hub ID, so two hubs with the same pair
      // count as one key regardless of equals(); both fields must be non-null.
      return new TreeMap<PlacementHub,T>(new Comparator<PlacementHub>() {

         @Override
         public int compare(PlacementHub lhs, PlacementHub rhs) {
            int result = lhs.hubType.compareTo(rhs.hubType);
            if (result != 0) {
               return result;
            }
            return lhs.hubId.compareTo(rhs.hubId);
         }
      });
   }
   
   /**
    * The fault is not thrown here: for a profile that is not capability based, the message is set
    * on the caller's InvalidArgument and null is returned, leaving the caller to decide whether to
    * throw it. Otherwise the domain model does the conversion.
    */
   public static com.vmware.spbm.domain.policy.Profile convertToDomainProfile(Profile vmodlProfile, InvalidArgument invalidArg) throws PBMFault {
      _log.debug("ProfileId recieved:{}", vmodlProfile.getProfileId());
      if (!(vmodlProfile instanceof CapabilityBasedProfile)) {
         invalidArg.setMessage(PBMUtils.PROFILE_IS_NOT_A_CAPABILITY_BASED_PROFILE);
         return null;
      }
      return com.vmware.spbm.domain.policy.Profile.convertToDomainProfile(vmodlProfile);
   }

   /**
    * Each sub-profile is mapped to a new domain copy, and the copies go into an immutable list in
    * input order; null or empty input gives an empty list.
    */
   protected static List<com.vmware.spbm.domain.policy.SubProfile> domainSubProfiles(SubProfileCapabilityConstraints.SubProfile ... subProfiles) {
      ImmutableList.Builder<com.vmware.spbm.domain.policy.SubProfile> builder = ImmutableList.builder();
      if(ArrayUtils.isNotEmpty(subProfiles)) {
         Mapper mapper = DozerBeanMapperSingleton.getInstance();
         for(SubProfileCapabilityConstraints.SubProfile profile : subProfiles) {
            builder.add(mapper.map(profile, com.vmware.spbm.domain.policy.SubProfile.class));
         }
      }
      return builder.build();
   }

   protected static <T> List<T> checkTypedList(Object object, final Class<T> tClass) {
      // Passes only a List whose every element is non-null and assignable to tClass; anything
      // else, including null arguments, throws IllegalArgumentException. An empty list passes,
      // since Iterables.all is true on no elements. The same list is returned, cast but not
      // copied.
      Preconditions.checkArgument(object != null && tClass != null, "object, tClass cannot be null");
      boolean allGood = false;
      if (object instanceof List<?>) {
         allGood = Iterables.all((List<?>)object, new Predicate<Object>() {
            @Override
            public boolean apply(Object input) {
               return input != null && tClass.isAssignableFrom(input.getClass());
            }
         });
      }
      Preconditions.checkArgument(allGood, "'%s' is expected to be of type 'List<%s>'", "object", tClass.getSimpleName());
      return (List<T>)object;
   }
   
   /**
    * Inverse of convertMorefToHub: the hub type becomes the reference type and the hub ID its
    * value, and no server GUID is set. The HashSet drops references that compare equal.
    */
   public static Set<ManagedObjectReference> convertHubToMoref(Set<PlacementHub> hubs) {
      Set<ManagedObjectReference> morefs = new HashSet<>(hubs.size());
      ManagedObjectReference moref = null;
      for (PlacementHub hub : hubs) {
         moref = new ManagedObjectReference();
         moref.setType(hub.getHubType());
         moref.setValue(hub.getHubId());
         morefs.add(moref);
      }
      return morefs;
   }
}
