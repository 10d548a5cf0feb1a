/*
 * Static helpers for storage policy profiles. They parse system-label strings returned by the
 * inventory service, build, filter and intersect sub-profile constraints, fetch profiles through
 * the profile manager's futures, and merge placement-hub selections. They also match tag rules
 * against tag data, record mismatch faults, and work out which namespace or profiles belong to a
 * storage container. Nothing is shared between calls except the logger; feature flags
 * (tagNegation, dataService, RISE) and the I/O filter kill switch pick the code path each time a
 * method runs. Profile intersection runs doIOFilterIntersection, then
 * intersectIOFilterSubProfiles, then intersectIOFilterCapabilityInstances, then
 * intersectPropertyValues and its type-specific helpers.
 */
package com.vmware.sps.pbm.util;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.vmware.pbm.util.KillSwitch;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.SubProfileOwnerInfo;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.CapabilityProfileInfo;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.util.Constants;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.KeyValueImpl;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.Operator;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorNamespaceInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorResourceTypeInfo;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.PropertyMismatchFault;
import com.vmware.vim.binding.pbm.placement.CapabilityConstraintsRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile.ProfileCategoryEnum;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.version.version1;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SpbmUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.xml.stream.XMLOutputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for PBM operations.
 */
public class PBMUtil {

    /**
     * Logger shared by every method in the class; all diagnostics, including the causes hidden
     * behind generic faults, go only here.
     */
    private static Logger _logger = LoggerFactory.getLogger(PBMUtil.class);
    /**
     * LABEL_STR, DESCRIPTION_STR and QSID_STR mark the three fields of one system capability
     * string; the last two start with a space so a value ends exactly where the next marker
     * begins.
     */
    private static final String LABEL_STR = "LABEL=";
    private static final String DESCRIPTION_STR = " DESCRIPTION=";
    private static final String QSID_STR = " QSID=";
    private static final String VM_TYPE = "VirtualMachine";
    private static final String VMDISK_TYPE = "VirtualMachineDisk";
    /**
     * Prefix for positional message argument keys, so populatePBMFaultMessage names them KEY_0,
     * KEY_1 and so on in array order.
     */
    private static final String MESSAGE_KEY_PREFIX = "KEY_";
    /**
     * Joins schema namespace and version in getSchemaId.
     */
    private static final String SCHEMA_ID_SEPERATOR = ".";


    /**
     * Returns null, not an empty map, when the inventory service reports nothing for the provider.
     * Malformed entries are logged and skipped. If two entries share a label, the later entry's
     * description replaces the earlier one.
     */
    public static Map<String, String> getAllSystemLabels(
            InventoryService inventoryService, String providerNamespace,
            String providerUuid) throws QsQueryException {
        String results[] = inventoryService.getVasaSystemCapabilityWithProvider(providerNamespace, providerUuid);
        if (results == null || results.length == 0) {
            _logger.info("No system capability found for provider: {}", providerUuid);
            return null;
        }
        Map<String, String> labelMap = new HashMap<String, String>();
        for (String result : results) {
            //Expected data from xDB is "LABEL=value DESCRIPTION=value QSID=value"
            int labelIndex = result.indexOf(LABEL_STR);
            int descriptionIndex = result.indexOf(DESCRIPTION_STR);
            int qsIdIndex = result.indexOf(QSID_STR);
            // indexOf finds the first occurrence of each marker, and the markers must appear in
            // order. A missing marker gives -1, which is below the previous marker's index, so
            // that entry is rejected here instead of failing in substring.
            if (labelIndex < 0 || descriptionIndex < labelIndex
                    || qsIdIndex < descriptionIndex) {
                _logger.error(
                        "invalid System Capability data from xDB: {}", result);
            } else {
                // Worked example: "LABEL=gold DESCRIPTION=fast disks QSID=7" gives label "gold"
                // and description "fast disks"; the QSID part is located only to end the
                // description and is never stored.
                String label = result.substring(labelIndex + LABEL_STR.length(), descriptionIndex);
                String description = result.substring(descriptionIndex + DESCRIPTION_STR.length(), qsIdIndex);
                labelMap.put(label, description);
            }
        }

        return labelMap;
    }

    /**
     * Creates a property instance with the specified value
     *
     * @param systemLabel
     * @return
     */
    public static PropertyInstance createPropertyInstance(String systemLabel) {
        // Uses the fixed property id "SystemLabel", the same id that filterTagsAndLegacyRules
        // strips out and getSystemLabels reads back.
        return PBMUtil.createPropertyInstance("SystemLabel", systemLabel);
    }

    /**
     * Create a property instance with given id and value
     * @param id
     * @param value
     * @return
     */
    public static PropertyInstance createPropertyInstance(String id, String value) {
        // Only id and value are set; the operator is left unset, so matchingTag treats such a
        // property as a plain, non-negated rule.
        PropertyInstance propInstance = new PropertyInstance();
        propInstance.setId(id);
        propInstance.setValue(value);
        return propInstance;
    }

    /**
     * Returns a SubProfileCapabilityConstraints object with a single sub-profile
     * owned by the given namespace (or, when I/O filters are enabled, by the
     * I/O filter namespace), with tag rules and legacy rules filtered out.
     * Invalid sub-profiles are skipped.
     */
    public static CapabilityConstraints getMatchedCapabilityConstraints(
            CapabilityConstraints capConstraints, String namespace) {

        // A null namespace can never match an owner, so the method returns null before touching
        // the constraints.
        if (namespace == null) {
            return null;
        }

        // extractSubProfiles gives null for missing constraints and also for constraints that are
        // not SubProfileCapabilityConstraints, so both cases end here with null.
        SubProfile[] subProfiles = extractSubProfiles(capConstraints);
        if (subProfiles == null || subProfiles.length == 0) {
            return null;
        }

        // The order of this list is the search priority: the caller's namespace is tried first,
        // and the I/O filter namespace is only a fallback.
        List<String> namespaces = new ArrayList<String>();
        namespaces.add(namespace);

        // if IO Filter feature is enabled append common IO Filter namespace
        if (KillSwitch.isIOFilterEnabled()
                && !PBMUtils.isIOFilterNamespace(namespace)) {
            namespaces.add(PBMUtils.getIOFilterNamespace());
        }

        // The loops return on the first sub-profile owned by the current namespace that still has
        // rules after filtering. Later matches, including any in the fallback namespace, are
        // ignored.
        for (String ns : namespaces) {
            for (SubProfile subProfile : subProfiles) {
                SubProfileOwnerInfo ownerInfo = null;
                try {
                    // getSubProfileOwner signals an unusable sub-profile by throwing
                    // InvalidArgument; that sub-profile is skipped and the search continues with
                    // the next one.
                    ownerInfo = PBMUtils.getSubProfileOwner(subProfile);
                } catch(InvalidArgument ia){
                    _logger.debug("Ignored sub-profile:\n {}", subProfile);
                    _logger.warn("Ignoring null, empty, or invalid sub-profile");
                    continue;
                }
                if (ownerInfo.getOwner().equals(ns)) {
                    // Filter out tag and system label rules
                    SubProfile filteredSubProfile = filterTagsAndLegacyRules(subProfile);
                    // Null means every rule in this sub-profile was a tag or SystemLabel rule, so
                    // the search moves on to the next sub-profile instead of returning an empty
                    // one.
                    if(filteredSubProfile != null) {
                        SubProfileCapabilityConstraints matchedCapConstraints = new SubProfileCapabilityConstraints(
                                new SubProfile[] { filteredSubProfile });
                        return matchedCapConstraints;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes capabilities whose namespace PBMUtils.isTagNamespace accepts, or whose id is
     * "SystemLabel". A null or empty capability array is returned unchanged (not null). Null is
     * returned only when rules existed and every one was removed.
     */
    public static SubProfile filterTagsAndLegacyRules(SubProfile subProfile) {
        CapabilityInstance[] capInstances = subProfile.getCapability();
        if (capInstances == null || capInstances.length == 0) {
            return subProfile;
        }
        Set<CapabilityInstance> matchedCapSet = new HashSet<CapabilityInstance>();
        for (CapabilityInstance capInstance : capInstances) {
            // Every capability instance is expected to carry an id; the namespace and the id
            // inside it decide whether the rule is dropped.
            String capNamespace = capInstance.getId().getNamespace();
            String capId = capInstance.getId().getId();
            if (!(PBMUtils.isTagNamespace(capNamespace)
                  || "SystemLabel".equals(capId))) {
                matchedCapSet.add(capInstance);
            }
        }
        if (matchedCapSet.isEmpty()) {
            return null;
        }
        // replace the sub-profile's capabilities with the matched ones
        subProfile.setCapability(matchedCapSet.toArray(new CapabilityInstance[matchedCapSet.size()]));
        return subProfile;
    }

    // Utility function to serialize an object into string.
    // Returns null if there are any errors.
    public static String serializeObject(Object object) {
        // The assert only checks anything when the JVM runs with assertions enabled.
        assert(object != null);
        try {
            // A new Woodstox StAX output factory is built on every call, so no writer state is
            // shared between concurrent callers.
            XMLOutputFactory outFactory = new WstxOutputFactory();
            // Serialization uses the marshaller for the version1 VMODL version looked up from the
            // global version map.
            VmodlVersion version =
                    VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(version1.class);
            Marshaller marshaller =
                    VmodlContext.getContext().createMarshaller(version);
            StringWriter writer = new StringWriter();
            marshaller.marshal(
                    null, object, outFactory.createXMLStreamWriter(writer));
            String result = writer.toString();
            return result;
        } catch (Exception ex) {
            _logger.error("Failed to serialize object: ", ex);
            return null;
        }
    }

    /**
     * Every failure is reported as InvalidArgument with the profileId or profile field name.
     * getContainerNamespaceWithoutDsp relies on this to skip ids that cannot be loaded.
     */
    public static CapabilityBasedProfile getProfile(PBMService pbmService, ProfileId profileId) {
        ProfileManager profileMgr = pbmService.getProfileManager();
        Future<Profile[]> future = new ClientFutureImpl<Profile[]>();
        profileMgr.retrieveContent(new ProfileId[] { profileId }, future);
        Profile profiles[] = null;
        try {
            // get() waits for retrieveContent to complete the future; interruption and remote
            // failure both land in the catch below.
            profiles = future.get();
            if (profiles == null || profiles.length == 0) {
                String message = "Invalid profileId: "+profileId;
                _logger.error(message);
                // This InvalidArgument is not caught by the catch below, which takes only
                // InterruptedException and ExecutionException, so it reaches the caller with its
                // "Invalid profileId" message.
                throw ExceptionUtil.createInvalidArgumentException(message, "profileId");
            }
        } catch (InterruptedException | ExecutionException ex ) {
            String message = "Failed to fetch profile with id: " + profileId;
            _logger.error(message, ex);
            throw ExceptionUtil.createInvalidArgumentException(message, "profileId");
        }

        // One id is requested, so only the first returned profile is examined.
        Profile profile = profiles[0];
        // Profiles that are not capability based are rejected with the same exception type, so
        // callers treat a wrong type and a missing profile alike.
        if (!(profile instanceof CapabilityBasedProfile)) {
            String message = "Invalid profile type: "+ profile.getClass();
            _logger.error(message);
            throw ExceptionUtil.createInvalidArgumentException(message, "profile");
        }
        return (CapabilityBasedProfile) profile;
    }

    /**
     * Invoke QS to find the SystemLabel capability property for the given entity.
     *
     * @param entity server object reference
     * @param inventoryService
     * @return the system label capability property value
     */
    public static String getLegacySystemLabel(ServerObjectRef entity, InventoryService inventoryService) {
        // The object type is compared case-insensitively against "VirtualMachine" and
        // "VirtualMachineDisk"; any other type ends in InvalidArgument.
        String resourceType = entity.getObjectType();
        String key = entity.getKey();

        if (resourceType.equalsIgnoreCase(VM_TYPE)) {
            ManagedObjectReference vm = new ManagedObjectReference();
            vm.setType(VM_TYPE);
            vm.setValue(key);
            // The reference is tied to the GUID from SpsConfiguration, so the inventory lookup
            // targets the configured server.
            vm.setServerGuid(SpsConfiguration.getVcGuid());
            return inventoryService.getSystemLabelCapabilityForVM(vm);
        } else if (resourceType.equalsIgnoreCase(VMDISK_TYPE)) {
            // Worked example: key "vm-12:2000" gives VM value "vm-12" and disk key 2000. A key
            // with no colon or with two colons fails the length check, and a non-numeric disk part
            // throws NumberFormatException from parseInt.
            String[] values = entity.getKey().split(":");
            if (values == null || values.length != 2) {
                throw new InvalidArgument("The key for VirtualMachineDisk doesn't follow format: VM-KEY:VMDISK-KEY");
            }
            ManagedObjectReference vm = new ManagedObjectReference();
            vm.setType(VM_TYPE);
            vm.setValue(values[0]);
            vm.setServerGuid(SpsConfiguration.getVcGuid());
            VirtualMachineDiskImpl disk = new VirtualMachineDiskImpl();
            disk.setVm(vm);
            disk.setDiskKey(Integer.parseInt(values[1]));
            return inventoryService.getSystemLabelCapabilityForVMDisk(disk);
        } else {
            _logger.error("Unsupported type {} for getting corresponding datastore capability namespace", resourceType);
            throw new InvalidArgument("Unsupported type " + resourceType + "  for getting corresponding datastore capability namespace");
        }
    }

    /**
     * Fetch profile by given profileId from PBM ProfileManager.
     *
     * @param profileId
     * @param pbmService
     * @return the capability based profile
     * @throws Exception failed to retrieve the profile, or the profile does not
     *             exist or is not a CapabilityBasedProfile
     */
    public static CapabilityBasedProfile fetchCapabilityBasedProfile(ProfileId profileId, PBMService pbmService)
            throws Exception {

        // Does the same lookup as getProfile, but throws InvalidArgument carrying only the field
        // name and lets every exception escape unchanged, including checked ones, through throws
        // Exception.
        _logger.debug("Fetching profile for profileId: {}", profileId);
        try {
            ProfileManager profileMgr = pbmService.getProfileManager();
            Future<Profile[]> future = new ClientFutureImpl<Profile[]>();
            profileMgr.retrieveContent(new ProfileId[] { profileId }, future);
            Profile[] profiles = future.get();
            if (profiles == null || profiles.length == 0) {
                _logger.error("Invalid profileId: {}", profileId);
                throw new InvalidArgument("profileId");
            }
            Profile profile = profiles[0];
            if (!(profile instanceof CapabilityBasedProfile)) {
                _logger.error("Invalid profile type: {}", profile);
                throw new InvalidArgument("profile");
            }
            return (CapabilityBasedProfile) profile;
        } catch (Exception ex) {
            // Errors thrown inside the try, including the InvalidArgument above, are logged a
            // second time here before being rethrown as is.
            _logger.error("Fail to fetch profile with id: " + profileId, ex);
            throw ex;
        }
    }

    /**
     * Extract sub-profiles from the profile
     *
     * @param profile
     */
    public static SubProfile[] extractSubProfiles(CapabilityBasedProfile profile) {
        // extractSubProfiles(CapabilityBasedProfile) and
        // extractSubProfiles(CapabilityConstraintsRequirement) both just unwrap their argument's
        // constraints and reuse the CapabilityConstraints overload.
        CapabilityConstraints constraints = profile.getConstraints();
        return extractSubProfiles(constraints);
    }

    /**
     * Extract sub-profiles from the CapabilityConstraintsRequirement
     *
     * @param req
     */
    public static SubProfile[] extractSubProfiles(CapabilityConstraintsRequirement req) {
        CapabilityConstraints constraints = req.getConstraints();
        return extractSubProfiles(constraints);
    }

    /**
     * Extract sub-profiles from the capabilityConstraints
     *
     * @param constraints
     */
    public static SubProfile[] extractSubProfiles(CapabilityConstraints constraints) {
        // Null constraints give null silently, and constraints of another type give null with an
        // error log, so a caller cannot tell the two cases apart.
        if (constraints != null) {
            if (!(constraints instanceof SubProfileCapabilityConstraints)) {
                _logger.error("Invalid constraints type");
                return null;
            }
            // Returns whatever getSubProfiles holds, which may itself be null or empty; every
            // caller here checks both.
            return ((SubProfileCapabilityConstraints) constraints).getSubProfiles();
        }
        return null;
    }

    /**
     * combine a given PlacementHub map (map1) with a list of hubs.
     *
     * @param isOr - union if true, intersection otherwise
     *
     * @param map1 - first map of hubs.
     *
     * @param hubs - a list of Hubs (map2).
     *
     * @return HashMap<String, PlacementHub> - which is the result of: [map1 (Union) or (Intersection) list2]
     */
    public static HashMap<String, PlacementHub> combineSelection (
        boolean isOr,
        HashMap<String, PlacementHub> map1,
        PlacementHub[] hubs) {

        // Hubs are keyed by hub id, so if two hubs share an id the later one in the array wins.
        // The hubs array must not be null.
        HashMap<String, PlacementHub> map2 = new HashMap<>();
        for (PlacementHub hub : hubs) {
            map2.put(hub.getHubId(), hub);
        }
        return combineSelection (isOr, map1, map2);
    }

    /**
     * combine two given PlacementHub maps (map1 and map2).
     *
     * @param isOr - union if true, intersection otherwise
     *
     * @param map1 - first map of hubs.
     *
     * @param map2 - second map of hubs.
     *
     * @return HashMap<String, PlacementHub> - which is the result of: [map1 (Union) or (Intersection) map2]
     */
    public static HashMap<String, PlacementHub> combineSelection (
        boolean isOr,
        HashMap<String, PlacementHub> map1,
        HashMap<String, PlacementHub> map2) {

        // A null map1 means no earlier selection exists, so map2 is returned as is whatever isOr
        // is; this lets callers start a running selection from null.
        if (map1 == null) {
            return map2;
        }
        assert(map2 != null);

        HashMap<String, PlacementHub> result = null;

        if (isOr) {
            // HashMap.clone makes a shallow copy: map1 itself is not changed, but the PlacementHub
            // objects are shared. For a key present in both maps, map2's hub replaces map1's.
            result = (HashMap<String, PlacementHub>) map1.clone();
            for (Entry<String, PlacementHub> entry : map2.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
        } else {
            // Intersection keeps map1's hub objects. Example: map1 {a, b} and map2 {b, c} give {a,
            // b, c} for union (b from map2) and {b} for intersection (b from map1).
            result = new HashMap<>();
            for (Entry<String, PlacementHub> entry : map1.entrySet()) {
                if (map2.containsKey(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }

        }

        return result;
    }

    /**
     * Copies name, capability array and forceProvision from the sub-profile into a
     * SubProfileWithCandidates. The candidate hubs are the map's values in the map's iteration
     * order.
     */
    public static SubProfileCapabilityConstraints.SubProfileWithCandidates addCandidatesToSubProfile(Map<String, PlacementHub> candidateHubMap,
            SubProfile subProfile) {

        SubProfileCapabilityConstraints.SubProfileWithCandidates newSubProfile = new SubProfileCapabilityConstraints.SubProfileWithCandidates();
        newSubProfile.setName(subProfile.getName());
        newSubProfile.setCapability(subProfile.getCapability());
        newSubProfile.setForceProvision(subProfile.isForceProvision());
        // With an empty map the candidate hubs are never set, so they keep the new object's
        // default.
        if (candidateHubMap.size() > 0) {
            ArrayList<PlacementHub> candidateHubs = new ArrayList<>();
            for (Entry<String, PlacementHub> entry : candidateHubMap.entrySet()) {
                candidateHubs.add(entry.getValue());
            }
            newSubProfile.setCandidateHubs(candidateHubs.toArray(new PlacementHub[0]));
        }

        return newSubProfile;
    }

    /**
     * Check if the tagInfo array contains the capabilityInstance's categoryName
     * and at least one of its corresponding tags.
     *
     * @param capInstance
     * @param tagInfo returned by QS
     * @param compatibilityResult
     * @return true if tagInfo array contains category and tags (inverted for negated rules)
     */
    public static boolean matchingTag(CapabilityInstance capInstance, TagInformation[] tagInfo,
          CompatibilityResult compatibilityResult) {
        // The capability id is the tag category name. The rule must hold exactly one constraint
        // with exactly one property; any other shape returns false without recording a fault.
        String capCategoryName = capInstance.getId().getId();
        ConstraintInstance[] ciList = capInstance.getConstraint();

        if(ciList == null || ciList.length != 1) {
            _logger.error("Expected only one constraint for Capability Instance {}", capInstance);
            return false;
        }

        PropertyInstance[] piList = ciList[0].getPropertyInstance();
        if (piList == null || piList.length != 1) {
            _logger.error("Expected only one constraint for Capability Instance {}", capInstance);
            return false;
        }
        PropertyInstance propInstance = piList[0];
        // The property value is cast to DiscreteSet, whose values are the wanted tag names; any
        // other value type throws ClassCastException.
        DiscreteSet tagSet = (DiscreteSet) propInstance.getValue();
        if (tagSet == null) {
            return false;
        }

        String operator = propInstance.getOperator();
        boolean negation = false;

        // The NOT operator is honoured only when the tagNegation feature is on; otherwise a NOT
        // rule is evaluated as a plain rule.
        if (Features.isEnabled("tagNegation")) {
            negation = (operator != null && operator.equals(Operator.NOT.toString()));
        }

        if (negation && (tagInfo == null || tagInfo.length == 0)) {
            // For tag negation case, if no tags for any categories returned from QS, it is OK
            return true;
        }

        // A tag entry matches when its category equals the capability id and its tag name equals
        // any value in the set. The first match decides the result: true for a plain rule, false
        // for a negated one.
        Object[] capTagNames = tagSet.getValues();
        if (tagInfo != null) {
            for (TagInformation info : tagInfo) {
                if (capCategoryName.equals(info.getCategoryName())) {
                    String tagName = info.getTagName();
                    for (Object capTagName : capTagNames) {
                        if (tagName.equals(capTagName)) {
                            return !negation;
                        }
                    }
                }
            }
        }

        // Could find no category or tag name matched
        // Create compatibility fault and add to compatibility result
        if (compatibilityResult != null && !negation) {
            // The fault is added only for a plain rule, since a negated rule passes when no tag
            // matched.
            addPropertyMismatchFault(compatibilityResult, propInstance, capInstance, capTagNames);
        }
        // Worked example: rule category "Tier" with values {"Gold", "Silver"}. Tag data (Tier,
        // Gold) returns true plain and false negated. Tag data (Tier, Bronze) returns false plain,
        // with a fault added, and true negated.
        return negation;
    }

    /**
     * Builds a PropertyMismatchFault for the hub of the given result and appends it to that
     * result's faults.
     */
    private static void addPropertyMismatchFault(CompatibilityResult compatibilityResult,
            PropertyInstance propInstance, CapabilityInstance capInstance,
            Object[] capTagNames) {
        String tagNames = "";
        for (Object tag : capTagNames) {
            tagNames += tag.toString();
            tagNames += ", ";
        }
        // Each name is followed by ", " and this cut removes the last comma onward; for example
        // {"Gold", "Silver"} becomes "Gold, Silver".
        tagNames = tagNames.substring(0, tagNames.lastIndexOf(","));

        PropertyMismatchFault tagMismatchFault = new PropertyMismatchFault();
        tagMismatchFault.setCapabilityInstanceId(capInstance.getId());
        tagMismatchFault.setRequirementPropertyInstance(propInstance);
        tagMismatchFault.setHub(compatibilityResult.getHub());

        // Becomes KEY_0 (the joined tag names) and KEY_1 (the capability namespace) for the
        // "TagPropertyMismatchFault.locale" message key.
        String[] values = { tagNames, capInstance.getId().getNamespace() };

        String errorMessage = "Datastore is incompatible, as it does not match all of the selected VM Storage Policy rules:" +
                                " Tags with name (" + tagNames + ") not found on datastore.";
        tagMismatchFault.setMessage(errorMessage);
        PBMUtil.populatePBMFaultMessage(tagMismatchFault, "TagPropertyMismatchFault.locale", values);
        CompatibilityResultUtil.appendCompatibilityFaults(compatibilityResult, new MethodFault[] {tagMismatchFault}, true);
    }

    /**
     * Sets a single localizable message on the fault, replacing any message array set before.
     * Arguments are keyed by position, KEY_0 upward; null values produce a message with only the
     * key.
     */
    public static void populatePBMFaultMessage(PBMFault pbmFault, String key, String[] values) {
        LocalizableMessage message = new LocalizableMessageImpl();
        message.setKey(key);
        if (values != null) {
            KeyAnyValue[] kvPairs = new KeyAnyValueImpl[values.length];
            for (int i = 0; i < values.length; i++) {
                kvPairs[i] = new KeyAnyValueImpl();
                kvPairs[i].setKey(MESSAGE_KEY_PREFIX + i);
                kvPairs[i].setValue(values[i]);
            }
            message.setArg(kvPairs);
        }
        pbmFault.setFaultMessage(new LocalizableMessage[] { message });
    }

    /**
     * Returns the summary of the metadata property whose id equals the requested property's id, or
     * null when there is no such property.
     */
    public static ExtendedElementDescription getPropertySummary(PBMService pbmService, UniqueId reqUniqueId, PropertyInstance reqPropertyInstance)
            throws PBMFault {

        try {
            CapabilityMetadata metadata = getCapabilityMetaData(pbmService, reqUniqueId);
            PropertyMetadata[] pmList = metadata.getPropertyMetadata();

            for (PropertyMetadata pm : pmList) {
                if (reqPropertyInstance.getId().equals(pm.getId())) {
                    return pm.getSummary();
                }
            }
        } catch (Exception e) {
            _logger.error("[getPropertySummary] exception occured", e);
            PBMFault fault = new PBMFault();
            fault.setMessage("Exception occured when capability metadata was fetched");
            throw fault;
        }
        return null;
    }

    /**
     * Walks resource type, then vendor info, then vendor namespaces, then capability metadata per
     * category, blocking on each BlockingFuture in turn.
     */
    public static CapabilityMetadata getCapabilityMetaData(PBMService pbmService, UniqueId reqUniqueId) throws PBMFault {

        try {
            ProfileManager profileManager = pbmService.getProfileManager();
            Future<ResourceType[]> f = new BlockingFuture<ResourceType[]>();
            profileManager.fetchResourceType(f);
            ResourceType[] resTypeList = f.get();
            // Only the first resource type the profile manager returns is used.
            ResourceType resType = resTypeList[0];

            Future<VendorResourceTypeInfo[]> fvi = new BlockingFuture<VendorResourceTypeInfo[]>();
            profileManager.fetchVendorInfo(resType, fvi);
            VendorResourceTypeInfo[] vrList = fvi.get();
            for (VendorResourceTypeInfo vr : vrList) {
                VendorNamespaceInfo[] nsList = vr.getVendorNamespaceInfo();
                for (VendorNamespaceInfo ns : nsList) {
                    Future<CapabilityObjectMetadataPerCategory[]> fcm = new BlockingFuture<CapabilityObjectMetadataPerCategory[]>();
                    profileManager.fetchCapabilityMetadata(resType, null, fcm);
                    CapabilityObjectMetadataPerCategory[] cmInfo = fcm.get();

                    for (CapabilityObjectMetadataPerCategory metadataCategory : cmInfo) {
                        CapabilityMetadata metadataList[] = metadataCategory.getCapabilityMetadata();
                        for (CapabilityMetadata metadata : metadataList) {
                            // Metadata is matched on the id alone; the namespace in reqUniqueId is
                            // not compared, so the first metadata found with that id is returned.
                            if (metadata.getId().getId().equals(reqUniqueId.getId())) {

                                return metadata;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            _logger.error("[getPropertySummary] exception occured", e);
            PBMFault fault = new PBMFault();
            fault.setMessage("Exception occured when capability metadata was fetched");
            throw fault;
        }
        // Null when no metadata id matched. getPropertySummary then fails reading from null and
        // reports that as its generic PBMFault.
        return null;
    }

    /**
     * Parse virtual disk key passed in as 'vm key':'virtual disk id' string.
     *
     * @param key virtual disk key
     * @return KeyValue object containing VM key and disk id
     */
    public static KeyValue parseVirtualDiskKey(String key) throws InvalidArgument {
        // Splits at the first colon only: "vm-7:2001" gives key "vm-7" and value "2001", and
        // "a:b:c" gives key "a" and value "b:c". The disk part stays a string and is not checked
        // to be numeric.
        int index = key.indexOf(":");
        if (index == -1) {
            throw new InvalidArgument("Invalid entity: " + key);
        }
        KeyValue kv = new KeyValueImpl();
        String vmId = key.substring(0, index);
        String diskKey = key.substring(index+1, key.length());
        kv.setKey(vmId);
        kv.setValue(diskKey);
        return kv;
    }

    /**
     * Produces one empty CompatibilityResult per hub, in the same order as the array, for callers
     * to fill with faults.
     */
    public static CompatibilityResult[] getCompatibilityResult(PlacementHub[] hubsToSearch) {
        List<CompatibilityResult> compatibilityResultList = new ArrayList<>();
        for (PlacementHub hub : hubsToSearch) {
            CompatibilityResult compatibilityResult = new CompatibilityResult();
            compatibilityResult.setHub(hub);
            compatibilityResultList.add(compatibilityResult);
        }
        return compatibilityResultList.toArray(new CompatibilityResult[compatibilityResultList.size()]);
    }

    /**
     * Get namespace associated with the given containerId.
     * If no profile is associated with the given container or no appropriate
     * namespace is found, null is returned.
     *
     * @param containerId
     * @param inventoryService
     * @param persistenceManager
     * @param pbmService
     * @param profileProcessor
     * @return null if no appropriate namespace found
     */
    public static String getContainerNamespace(InventoryService inventoryService,
            PersistenceManager persistenceManager, PBMService pbmService,
            ProfileProcessor profileProcessor, String containerId) throws QsQueryException {

        // With dataService enabled only profileProcessor is used; otherwise only the inventory
        // service, persistence manager and PBM service are used.
        if (Features.isEnabled("dataService")) {
            return getContainerNamespaceWithDsp(profileProcessor, containerId);
        } else {
            return getContainerNamespaceWithoutDsp(inventoryService, persistenceManager, pbmService, containerId);
        }
    }

    private static String getContainerNamespaceWithDsp(
            ProfileProcessor profileProcessor, String containerId) {
        // The namespace comes straight from the policy data cache, with no profile scan.
        PolicyDataCache policyDataCache = profileProcessor.getPolicyDataCache();
        return policyDataCache.fetchPersistenceNamespace(containerId);
    }

    private static String getContainerNamespaceWithoutDsp(
            InventoryService inventoryService,
            PersistenceManager persistenceManager, PBMService pbmService,
            String containerId) throws QsQueryException {
        // Profile ids come from the inventory service or from the key-value store, depending on
        // the RISE flag.
        ProfileId[] profileIds = getAssociatedProfileForContainer(containerId, inventoryService, persistenceManager);
        if (profileIds == null || profileIds.length == 0) {
            _logger.debug("No profiles found for container {}", containerId);
            return null;
        }

        // Records whether a VMW common namespace was seen, so it can be returned when no other
        // namespace turns up.
        boolean hasVMWNamespace = false;
        for (ProfileId profileId : profileIds) {
            CapabilityBasedProfile profile = null;
            try {
                // Ids whose profile cannot be loaded, or is not capability based, come back as
                // InvalidArgument from getProfile and are skipped; other runtime errors propagate.
                profile = PBMUtil.getProfile(pbmService, profileId);
            } catch (InvalidArgument ex) {
                _logger.warn("Ignoring invalid profiles. ProfileId: {}", profileId);
                continue;
            }
            SubProfile[] subProfiles = PBMUtil.extractSubProfiles(profile.getConstraints());
            if (subProfiles == null || subProfiles.length == 0) {
                _logger.warn("Ignoring null or invalid sub-profiles");
                continue;
            }
            for (SubProfile subProfile : subProfiles) {
                CapabilityInstance[] capabilityInstances = subProfile.getCapability();
                if (capabilityInstances == null || capabilityInstances.length == 0) {
                    _logger.warn("Ignoring null capability instances");
                    continue;
                }
                for (CapabilityInstance capabilityInstance : capabilityInstances) {
                    String namespace = capabilityInstance.getId().getNamespace();
                    if (!PBMUtils.isVMWCommonNamespace(namespace)) {
                        // The first namespace that is not the VMW common one wins at once, so when
                        // profiles carry different namespaces the order of profileIds decides
                        // which one is returned.
                        return namespace;
                    }
                    // remember we have a vmw common namespace here
                    if (PBMUtils.isVMWCommonNamespace(namespace)) {
                        hasVMWNamespace = true;
                    }
                }
            }
        }
        // since we already skipped all vmw common namespace in the for loop above,
        // if we have encountered an vmw namespace, return vmw namespace as result
        if (hasVMWNamespace) {
            // Reached only when every capability seen was in the VMW common namespace; with no
            // capabilities at all the result is null.
            return PBMUtils.getVMWCommonNamespace();
        }
        return null;
    }


    private static ProfileId[] getAssociatedProfileForContainer(
            String containerId, InventoryService inventoryService,
            PersistenceManager persistenceManager) throws QsQueryException {
        // With RISE off, associations come from the inventory service, which may throw
        // QsQueryException; with it on they come from the persistence key-value store.
        if (!Features.isEnabled("RISE")) {
            return inventoryService.getAssociatedProfileForContainer(containerId);
        } else {
            return queryAssociatedProfilesFromKV(containerId, persistenceManager);
        }
    }

    /**
     * Collects the owners of the profile's sub-profiles.
     *
     * @param profile
     * @param profileProcessor
     * @return set of non-null sub-profile owners
     */
    public static Set<String> extractSubProfileOwners(CapabilityBasedProfile profile, ProfileProcessor profileProcessor) {

        // The set removes duplicate owners, and owners returned as null are left out.
        Set<String> subProfileOwners = new HashSet<String>();
        SubProfile[] subProfiles = PBMUtil.extractSubProfiles(profile);

        for (SubProfile subProfile : subProfiles) {
            // This two-argument getSubProfileOwner returns an owner string, unlike the
            // single-argument form used in getMatchedCapabilityConstraints, which throws
            // InvalidArgument.
            String subProfileOwner = PBMUtils.getSubProfileOwner(subProfile, profileProcessor);
            if (subProfileOwner != null) {
                subProfileOwners.add(subProfileOwner);
            }
        }

        return subProfileOwners;
    }

    // Intersect the IO Filter capabilities of two profiles:
    // - the result keeps the attributes of profile1
    // - only IO Filter capabilities found in sub-profiles of both profiles are
    //   included, with their property values intersected
    public static CapabilityBasedProfile doIOFilterIntersection(
            CapabilityBasedProfile profile1, CapabilityBasedProfile profile2) {

        // Null input, or a profile with no sub-profiles, gives null instead of an empty profile.
        if (profile1 == null || profile2 == null) {
            return null;
        }

        SubProfile[] subProfiles1 = PBMUtils.extractSubProfiles(profile1
                .getConstraints());
        SubProfile[] subProfiles2 = PBMUtils.extractSubProfiles(profile2
                .getConstraints());
        if (subProfiles1 == null || subProfiles2 == null
                || subProfiles1.length == 0 || subProfiles2.length == 0) {
            return null;
        }

        List<SubProfile> intersectedSubProfiles = new ArrayList<SubProfile>();

        // Every pair of sub-profiles is tried, with profile1's sub-profile as the target. Each
        // pair with a non-empty intersection adds one sub-profile, so the result can have more
        // sub-profiles than either input.
        for (SubProfile subProfile1 : subProfiles1) {
            for (SubProfile subProfile2 : subProfiles2) {
                SubProfile subProfile = intersectIOFilterSubProfiles(subProfile1, subProfile2);
                if (subProfile != null) {
                    intersectedSubProfiles.add(subProfile);
                }
            }
        }


        // No shared I/O filter capability in any pair gives null, not a profile with no
        // sub-profiles.
        if (intersectedSubProfiles.size() == 0) {
            return null;
        }

        SubProfileCapabilityConstraints intersectedConstraints = new SubProfileCapabilityConstraints();
        intersectedConstraints.setSubProfiles(intersectedSubProfiles
                .toArray(new SubProfile[intersectedSubProfiles.size()]));

        // Every attribute is copied from profile1, including id, generation id and timestamps;
        // only the constraints are replaced.
        CapabilityBasedProfile intersectedProfile = new CapabilityBasedProfile(
                profile1.profileId, profile1.name, profile1.description,
                profile1.creationTime, profile1.createdBy,
                profile1.lastUpdatedTime, profile1.lastUpdatedBy,
                profile1.profileCategory, profile1.resourceType,
                intersectedConstraints, profile1.generationId,
                profile1.isDefault, profile1.systemCreatedProfileType,
                profile1.lineOfService);
        return intersectedProfile;
    }

    /**
     * Only capabilities in an I/O filter namespace on both sides take part; all others are
     * dropped. The result lists capabilities in the source sub-profile's order.
     */
    private static SubProfile intersectIOFilterSubProfiles(
            SubProfile targetSubProfile, SubProfile sourceSubProfile) {

        CapabilityInstance[] targetCapabilities = targetSubProfile
                .getCapability();
        CapabilityInstance[] sourceCapabilities = sourceSubProfile
                .getCapability();
        if (targetCapabilities != null && sourceCapabilities!= null) {
            List<CapabilityInstance> intersectedCapabilities = new ArrayList<CapabilityInstance>();

            for (CapabilityInstance sourceCapability : sourceCapabilities) {
                if (!PBMUtils.isIOFilterNamespace(sourceCapability.getId().getNamespace())) {
                    continue;
                }
                for (CapabilityInstance targetCapability : targetCapabilities) {
                    if (!PBMUtils.isIOFilterNamespace(targetCapability.getId().getNamespace())) {
                        continue;
                    }
                    String sourceCapabilityId = sourceCapability.getId().getId();
                    String targetCapabilityId = targetCapability.getId().getId();
                    // Capabilities are paired by id. The first target with the same id is the only
                    // one tried for a given source capability, because of the break below.
                    if (!targetCapabilityId.equals(sourceCapabilityId)) {
                        continue;
                    }
                    // finally we've got a match!
                    // construct a new capability instance from target with
                    // intersected values
                    List<PropertyInstance> intersectedProperties = intersectIOFilterCapabilityInstances(
                            sourceCapability, targetCapability);
                    // A capability is kept only if at least one property intersects; its surviving
                    // properties go into one ConstraintInstance.
                    if (intersectedProperties.size() > 0) {
                        ConstraintInstance[] intersectedConstraints = new ConstraintInstance[1];
                        intersectedConstraints[0] = new ConstraintInstance(
                                intersectedProperties
                                        .toArray(new PropertyInstance[intersectedProperties
                                                .size()]));
                        // The new instance takes the target's id, so the result carries profile1's
                        // capability ids.
                        CapabilityInstance intersectedCapability = new CapabilityInstance(
                                targetCapability.id, intersectedConstraints);
                        intersectedCapabilities.add(intersectedCapability);
                    }
                    // Stops after the first same-id target even when the intersection was empty;
                    // later targets with that id are not tried.
                    break;
                }
            }

            if (intersectedCapabilities.size() == 0) {
                return null;
            }
            // Name and forceProvision come from the target, which is profile1's sub-profile.
            SubProfile intersectedSubProfile = new SubProfile(
                    targetSubProfile.name,
                    intersectedCapabilities
                            .toArray(new CapabilityInstance[intersectedCapabilities
                                    .size()]), targetSubProfile.forceProvision);
            return intersectedSubProfile;
        }
        // Null when either sub-profile has a null capability array.
        return null;
    }

    private static List<PropertyInstance> intersectIOFilterCapabilityInstances(
            CapabilityInstance sourceCapability,
            CapabilityInstance targetCapability) {

        // first intersect each capability instance's properties
        List<PropertyInstance> intersectedProperties = new ArrayList<PropertyInstance>();

        // Only the first ConstraintInstance of each capability is considered; any further
        // constraint instances are ignored.
        ConstraintInstance sourceConstraint = sourceCapability.getConstraint()[0];
        ConstraintInstance targetConstraint = targetCapability.getConstraint()[0];
        if(sourceConstraint != null && targetConstraint != null) {

            for (PropertyInstance sourceProperty : sourceConstraint
                    .getPropertyInstance()) {
                for (PropertyInstance targetProperty : targetConstraint
                        .getPropertyInstance()) {
                    // Properties pair by id; the first target property with the same id is used
                    // and the loop then breaks, whether or not the values intersected.
                    if (!sourceProperty.getId().equals(targetProperty.getId())) {
                        continue;
                    }

                    Object intersectedValue = intersectPropertyValues(
                            sourceProperty.getValue(), targetProperty.getValue());
                    // The new property keeps only the target's id and the intersected value;
                    // nothing else from either property is copied over.
                    if (intersectedValue != null) {
                        PropertyInstance intersectedProperty = new PropertyInstance();
                        intersectedProperty.setId(targetProperty.id);
                        intersectedProperty.setValue(intersectedValue);
                        intersectedProperties.add(intersectedProperty);
                    }
                    break;
                }
            }
        }
        return intersectedProperties;
    }

    /**
     * Dispatches on the value types (DiscreteSet, Range or built-in) of both sides; null means no
     * overlap. Example: DiscreteSet {1, 2, 3} with Range [2, 5] gives DiscreteSet {2, 3}.
     */
    public static Object intersectPropertyValues(Object sourceValue, Object targetValue) {
        if (sourceValue == null || targetValue == null) {
            return null;
        }
        if (sourceValue instanceof DiscreteSet) {
            DiscreteSet sourceSet = (DiscreteSet) sourceValue;
            if (targetValue instanceof DiscreteSet) {
                return intersectDiscreteSets(sourceSet, (DiscreteSet) targetValue);
            } else if (targetValue instanceof Range) {
                return intersectDiscreteSetWithRange(sourceSet, (Range) targetValue);
            } else {
                return intersectBuiltInWithDiscreteSet(targetValue, sourceSet);
            }
        } else if (sourceValue instanceof Range) {
            Range sourceRange = (Range) sourceValue;
            if (targetValue instanceof DiscreteSet) {
                return intersectDiscreteSetWithRange((DiscreteSet) targetValue, sourceRange);
            } else if (targetValue instanceof Range) {
                return intersectRanges(sourceRange, (Range) targetValue);
            } else {
                return intersectBuiltInWithRange(targetValue, sourceRange);
            }
        } else {
            // source value is builtin
            if (targetValue instanceof DiscreteSet) {
                return intersectBuiltInWithDiscreteSet(
                        sourceValue, (DiscreteSet) targetValue);
            } else if (targetValue instanceof Range) {
                return intersectBuiltInWithRange(sourceValue, (Range) targetValue);
            } else {
                // Two built-in values intersect only when equal, and the source value is returned.
                return PBMUtils.compareBuiltInType(sourceValue, targetValue) == 0 ? sourceValue : null;
            }
        }
    }

    /**
     * Returns the built-in value itself if some set element equals it. Elements must be of exactly
     * the same class; the first element of another class ends the search with null, even if a
     * later element would match.
     */
    private static Object intersectBuiltInWithDiscreteSet(Object builtin, DiscreteSet set) {
        Class builtinClass = builtin.getClass();
        List<Object> elements = new ArrayList<Object>(Arrays.asList(set.getValues()));
        for (Object setObject : elements) {
            // The class check is exact, so Integer 5 against a set holding Long 5 is a mismatch,
            // not a match.
            if (!builtinClass.equals(setObject.getClass())) {
                _logger.warn("Cannot intersect values of different types: {} and: {}", builtinClass, setObject.getClass());
                return null;
            }
            if (PBMUtils.compareBuiltInType(builtin, setObject) == 0) {
                return builtin;
            }
        }
        return null;
    }

    private static Object intersectBuiltInWithRange(Object builtin, Range range) {
        // an open range end (null min or max) matches any type
        if ((range.getMin() != null && !builtin.getClass().equals(range.getMin().getClass()))
                || (range.getMax() != null && !builtin.getClass().equals(range.getMax().getClass()))) {
            _logger.warn("Cannot intersect builtin with type: {} and range types: (min: {}, max:{})", builtin.getClass(),
                    range.getMin() == null ? null : range.getMin().getClass(),
                    range.getMax() == null ? null : range.getMax().getClass());
            return null;
        }

        // A missing minimum counts as below the value (cmp 1) and a missing maximum as above it
        // (cmp -1). Both ends are inclusive: with Range [10, 20], 10 and 20 are kept and 21 gives
        // null; a range with no ends keeps any value.
        int minCmp = range.getMin() == null ? 1 : PBMUtils.compareBuiltInType(builtin, range.getMin());
        int maxCmp = range.getMax() == null ? -1 : PBMUtils.compareBuiltInType(builtin, range.getMax());

        if (minCmp >= 0 && maxCmp <= 0) {
            return builtin;
        }

        return null;
    }

    /**
     * Keeps set1's elements that also occur in set2, in set1's order; duplicates in set1 stay.
     * Example {"a", "b", "c"} and {"b", "c", "d"} give {"b", "c"}; no common element gives null.
     */
    private static Object intersectDiscreteSets(DiscreteSet set1, DiscreteSet set2) {
        List<Object> intersectedElems = new ArrayList<Object>();
        for (Object element : set1.getValues()) {
            // A single non-built-in element in set1 abandons the whole intersection with null.
            if (!PBMUtils.isPbmBuiltInType(element)) {
                _logger.error("Cannot intersect discrete sets with non-builtin types: {}", element);
                return null;
            }
            Object elem = intersectBuiltInWithDiscreteSet(element, set2);
            if (elem != null) {
                intersectedElems.add(elem);
            }
        }

        if (intersectedElems.size() == 0) {
            return null;
        }
        return new DiscreteSet(intersectedElems.toArray(new Object[intersectedElems.size()]));
    }


    /**
     * A side left open on both ranges stays null in the result. Example [null, 10] and [5, null]
     * give [5, 10]. An InvalidArgument from comparing mismatched types gives null.
     */
    private static Object intersectRanges(Range range1, Range range2) {
        try {
            Object intersectionMin = null;
            Object intersectionMax = null;
            // the larger of the two minimums, a missing minimum is unbounded
            if (range1.getMin() == null) {
                intersectionMin = range2.getMin();
            } else if (range2.getMin() == null) {
                intersectionMin = range1.getMin();
            } else {
                // For ranges [1, 10] and [4, 20], the result is [4, 10]. Ranges that do not
                // overlap, such as [1, 3] and [5, 9], give null.
                intersectionMin = PBMUtils.compareBuiltInType(range1.getMin(), range2.getMin()) > 0
                        ? range1.getMin() : range2.getMin();
            }
            // the smaller of the two maximums, a missing maximum is unbounded
            if (range1.getMax() == null) {
                intersectionMax = range2.getMax();
            } else if (range2.getMax() == null) {
                intersectionMax = range1.getMax();
            } else {
                intersectionMax = PBMUtils.compareBuiltInType(range1.getMax(), range2.getMax()) > 0
                        ? range2.getMax() : range1.getMax();
            }
            // The overlap check runs only when both ends are bounded. Equal ends are allowed: [1,
            // 5] and [5, 9] give the single-point range [5, 5].
            if (intersectionMin != null && intersectionMax != null
                    && PBMUtils.compareBuiltInType(intersectionMin, intersectionMax) > 0) {
                return null;
            }
            return new Range(intersectionMin, intersectionMax);
        } catch (InvalidArgument ia) {
            _logger.warn("Not able to intersect ranges due to its type.", ia);
            return null;
        }
    }


     /**
      * Keeps set elements that fall inside the range, in set order. An element of the wrong class
      * is only logged and dropped, without stopping the loop; with nothing left the result is
      * null.
      */
     private static Object intersectDiscreteSetWithRange(DiscreteSet set, Range range) {
        List<Object> intersectedElems = new ArrayList<Object>();
        for (Object element : set.getValues()) {
            Object elem = intersectBuiltInWithRange(element, range);
            if (elem != null) {
                intersectedElems.add(elem);
            }
        }
        if (intersectedElems.size() == 0) {
            return null;
        }
        return new DiscreteSet(intersectedElems.toArray(new Object[intersectedElems.size()]));
    }
     /**
      * Joins the namespace and label with "###": namespace "ns" and label "gold" give the id
      * "ns###gold".
      */
     public static ProfileId constructProfileId(String namespace, String label) {
        return new ProfileId(namespace + "###" + label);
     }

    /**
     * Builds a resource profile holding a single SystemLabel rule for the given label.
     *
     * @param namespace
     * @param label
     * @param description
     * @return the created profile
     */
    public static CapabilityBasedProfile getCapabilityBasedProfile(String namespace, String label, String description) {

        // The legacy schema namespace is used both in the profile id and as the capability
        // namespace, so the id reads legacyNamespace###label.
        String legacyNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(namespace);
        ProfileId profileId = constructProfileId(legacyNamespace, label);

        // Set profile properties
        CapabilityMetadata.UniqueId id = new UniqueId(legacyNamespace,
                "SystemLabel");
        // The single rule is a SystemLabel property whose value is the label, which is exactly
        // what getSystemLabels reads back.
        PropertyInstance propInstance = PBMUtil.createPropertyInstance(label);
        ConstraintInstance constraintInstance = new ConstraintInstance(
                new PropertyInstance[] { propInstance });
        CapabilityInstance capInstance = new CapabilityInstance(id,
                new ConstraintInstance[] {constraintInstance});
        // The sub-profile is named after the label and forceProvision is false.
        SubProfile subProfile = new SubProfile(label, new CapabilityInstance[] {capInstance}, false);
        // One Calendar instance serves as both creation time and last-update time.
        Calendar rightNow = Calendar.getInstance();

        // Argument positions follow the constructor call in doIOFilterIntersection, so 0L fills
        // the generation id.
        CapabilityBasedProfile profile =
            new CapabilityBasedProfile (
                profileId,
                label,
                description,
                rightNow,   // creationTime
                "Profile-Driven Storage Management",  //createdBy
                rightNow,   //lastUpdatedTime
                "Profile-Driven Storage Management", //lastUpdatedBy
                ProfileCategoryEnum.RESOURCE.toString(),    // category
                new ResourceType(Constants.STORAGE_RESOURCE_TYPE),    //resourceType
                new SubProfileCapabilityConstraints(
                    new SubProfile[] {subProfile}
                ),
                0L,
                false,      // isDefault
                null,       // systemCreatedProfileType
                null        // lineOfService
            );
        _logger.debug("Created profile with id {}", profileId.getUniqueId());
        return profile;
    }
    /**
     * Builds a schema id from the schema namespace and version.
     *
     * @param schemaNamespace
     * @param schemaVersion
     * @return the schema id
     */
    public static String getSchemaId(String schemaNamespace, String schemaVersion) {
        // Plain concatenation: namespace "ns" and version "2" give "ns.2".
        return schemaNamespace + SCHEMA_ID_SEPERATOR + schemaVersion;
    }
     /**
     * Returns a list of system labels associated with given datastore moref.
     *
     * @param datastoreMoref - moref of the datastore
     * @param vcQuery
     * @param persistenceManager
     * @return a List of system labels, empty list if not found
     */
    public static List<String> getSystemLabels(ManagedObjectReference datastoreMoref
            , VcQuery vcQuery, PersistenceManager persistenceManager) {

        // Goes from datastore to storage ids, then to key-value map entries, non-default
        // capability profile infos and stored capability profiles, and collects every property
        // value of every SystemLabel capability. Duplicates are kept; nothing found gives an empty
        // list.
        _logger.debug("Finding system labels for datastore : {}", datastoreMoref.getValue());
        List<String> systemLabels = new ArrayList<>();
        List<String> storageIds = vcQuery.getStorageIds(datastoreMoref);
        for (String storageId : storageIds) {
            List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> stIdCapProfileIdsMapVoList
                = persistenceManager.getStorageIdToCapabilityProfileIdsMap(storageId);
            for (VersionedObject<StorageIdToCapabilityProfileIdsMap>stIdCapProfileIdsMapVo : stIdCapProfileIdsMapVoList) {
                CapabilityProfileInfo[] capProfileInfos = stIdCapProfileIdsMapVo.getValue().getCapabilityProfileInfos();
                if (capProfileInfos == null || capProfileInfos.length == 0) {
                    continue;
                }
                for (CapabilityProfileInfo capProfileInfo : capProfileInfos) {
                    // Default capability profiles carry no system label, so they are only logged
                    // and skipped.
                    if (capProfileInfo.isDefaultCapabilityProfile()) {
                        _logger.warn("Default capability profile is associated with datastore {}", datastoreMoref.getValue());
                        continue;
                    }
                    List<VersionedObject<CapabilityProfile>> capProfiles
                        = persistenceManager.getCapabilityProfiles(capProfileInfo.getCapabilityProfileId());
                    for (VersionedObject<CapabilityProfile> capProfile : capProfiles) {
                        CapabilityBasedProfile systemLabelCapProfile = capProfile.getValue().getCapabilityBasedProfile();
                        // Stored profiles are assumed to hold SubProfileCapabilityConstraints; any
                        // other type throws ClassCastException.
                        SubProfileCapabilityConstraints spCapConstraints
                            = (SubProfileCapabilityConstraints) systemLabelCapProfile.getConstraints();
                        for (SubProfile sp : spCapConstraints.getSubProfiles()) {
                            for (CapabilityInstance ci : sp.getCapability()) {
                                // Matched on the capability id alone, whatever the namespace. Each
                                // property value is then cast to String.
                                if (ci.getId().getId().equals("SystemLabel")) {
                                    for (ConstraintInstance conInst : ci.getConstraint()) {
                                        for (PropertyInstance pi : conInst.getPropertyInstance()) {
                                            String systemLabel = (String) pi.getValue();
                                            systemLabels.add(systemLabel);
                                            _logger.debug("Found system label : {}", systemLabel);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return systemLabels;
    }

    public static ProfileId[] queryAssociatedProfilesFromKV(String containerId,
            PersistenceManager persistenceManager) {

        Set<String> profileSet = new HashSet<>();
        // Storage ids are looked up in lower case, so a container id in any letter case reaches
        // the same stored entry.
        String storageId = containerId.toLowerCase();
        List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> stIdCapProfileIdsMapVoList
            = persistenceManager.getStorageIdToCapabilityProfileIdsMap(storageId);
        for (VersionedObject<StorageIdToCapabilityProfileIdsMap>stIdCapProfileIdsMapVo : stIdCapProfileIdsMapVoList) {

            CapabilityProfileInfo[] capProfileInfos = stIdCapProfileIdsMapVo.getValue().getCapabilityProfileInfos();
            if (capProfileInfos != null && capProfileInfos.length != 0) {
                for (CapabilityProfileInfo capProfileInfo : capProfileInfos) {
                    _logger.debug("Found profile " + capProfileInfo.getCapabilityProfileId()
                            + " associated with storageId " + storageId);
                    // The set removes profile ids that appear under several map entries or
                    // versions.
                    profileSet.add(capProfileInfo.getCapabilityProfileId());
                }
            }
        }

        // The array is filled in HashSet iteration order, which is arbitrary. That order decides
        // which namespace getContainerNamespaceWithoutDsp returns first; no associations give an
        // empty array, not null.
        ProfileId[] profileIds = new ProfileId[profileSet.size()];
        int i = 0;
        for (String profile : profileSet) {
            profileIds[i++] = new ProfileId(profile);
        }

        return profileIds;
    }

}
