/*
 * Decides whether a resource capability profile satisfies requested capability constraints, and
 * records why not as faults on a CompatibilityResult. matchingConstraintsWithProfile indexes each
 * sub-profile's capabilities by namespace and id, then tries resource and requirement sub-profile
 * pairs through matchingSubProfile and matchCapabilities. matchingCapability compares property
 * lists, matchingProperty classifies each property pair, and matchingPropertyValue compares values
 * as discrete sets and ranges. Mismatches become faults through CompatibilityResultUtil, added as
 * warnings for hint capabilities and as errors otherwise.
 */
package com.vmware.sps.pbm.util;

import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.fault.CapabilityProfilePropertyMismatchFault;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.PropertyMismatchFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfileWithCandidates;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.Features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchingUtil {
   private static final Logger _logger = LoggerFactory.getLogger(MatchingUtil.class);
   /**
    * Resource value that, for internal IO filter namespaces, matches any string requirement.
    */
   private static final String WILDCARD = "*";

   /**
    * VALUE_NOT_MATCHED means the property ids agree but the values differ and leads to a detailed
    * fault; NOT_MATCHED means the ids differ or a property is null, so the search moves on to the
    * next resource property.
    */
   private enum MatchingResult {
      MATCHED,
      VALUE_NOT_MATCHED,
      NOT_MATCHED

   }

   /**
    * Check if the resource profile can meet the requirements of the request profile
    * @param resourceProfile The resource profile
    * @param capConstraints The requested profile
    * @param compatibilityResult will be populated with any additional validation information
    * @return true if resource profile match the request requirements, false otherwise
    */
   public static boolean matchingConstraintsWithProfile(final CapabilityBasedProfile resourceProfile,
         final CapabilityConstraints capConstraints, final CompatibilityResult compatibilityResult,
         final PBMMetadataFactory metadataFactory, final PolicyDataCache policyDataCache, final PBMService pbmService) {

      _logger.debug("Matching constraints {} against resource profile: {}", capConstraints, resourceProfile);

      // Only sub-profile constraints are supported; anything else fails without adding a fault.
      if (!(capConstraints instanceof SubProfileCapabilityConstraints)) {
         _logger.warn("capConstraints not instance of SubProfileCapabilityConstraints");

         return false;
      }

      final SubProfileCapabilityConstraints capSubProfileConstraints = (SubProfileCapabilityConstraints) capConstraints;
      final SubProfile[] reqSubProfiles = capSubProfileConstraints.getSubProfiles();
      // A null result here means no match once the request has any sub-profiles.
      final SubProfile[] resSubProfiles = PBMUtil.extractSubProfiles(resourceProfile);

      // A request with no sub-profiles imposes nothing and matches even when the resource has
      // none.
      if (reqSubProfiles == null || reqSubProfiles.length == 0) {
         return true;
      }

      if (resSubProfiles == null) {
         return false;
      }

      // One map holds the capability indexes of both sides, so each sub-profile is indexed once
      // rather than once per pair tried below.
      final Map<SubProfile, Map<String, CapabilityInstance>> subProfileMap = new HashMap<>();

      for (final SubProfile resSubProfile: resSubProfiles) {
         final Map<String, CapabilityInstance> resCap = aggregateByID(resSubProfile.getCapability());

         subProfileMap.put(resSubProfile, resCap);
      }

      for (final SubProfile reqSubProfile: reqSubProfiles) {
         final Map<String, CapabilityInstance> reqCap = aggregateByID(reqSubProfile.getCapability());

         subProfileMap.put(reqSubProfile, reqCap);
      }

      // The first matching pair wins. Faults added by pairs tried before it stay on
      // compatibilityResult, since nothing is removed on success.
      for (final SubProfile resSubProfile: resSubProfiles) {
         for (final SubProfile reqSubProfile: reqSubProfiles) {
            if (matchingSubProfile(reqSubProfile, resSubProfile, compatibilityResult, metadataFactory, policyDataCache, pbmService,
                                   subProfileMap)) {
               _logger.debug("Found matching resources for subprofile: {}", reqSubProfile.getName());

               return true;
            }
         }
      }

      return false;
   }

   private static boolean matchingSubProfile(final SubProfile reqSubProfile, final SubProfile resSubProfile,
         final CompatibilityResult compatibilityResult, final PBMMetadataFactory metaFactory, final PolicyDataCache policyDataCache,
         final PBMService pbmService, final Map<SubProfile, Map<String, CapabilityInstance>> subProfileMap) {

      // A requirement with candidate hubs applies only to those hubs; the result's hub must equal
      // one of them in both id and type. A null list means no restriction, while an empty list
      // rejects every hub.
      if (reqSubProfile instanceof SubProfileWithCandidates) {
         final PlacementHub[] candidateHubs = ((SubProfileWithCandidates) reqSubProfile).getCandidateHubs();

         if (candidateHubs != null) {
            boolean found = false;
            final PlacementHub hub = compatibilityResult.getHub();

            for (final PlacementHub candidate: candidateHubs) {
               if (candidate.getHubId().equals(hub.getHubId()) && candidate.getHubType().equals(hub.getHubType())) {
                  found = true;

                  break;
               }
            }

            if (!found) {
               _logger.debug("Skip hub {} as it is not in the candidate list.", hub);

               return false;
            }
         }
      }

      final CapabilityInstance[] reqCapabilities = reqSubProfile.getCapability();
      final CapabilityInstance[] resCapabilities = resSubProfile.getCapability();

      // No requested capabilities means any resource sub-profile fits; otherwise a resource with
      // none cannot satisfy the request.
      if (reqCapabilities == null || reqCapabilities.length == 0) {
         return true;
      }

      if (resCapabilities == null || resCapabilities.length == 0) {
         return false;
      }

      _logger.debug("Trying to match {} requirement capabilities against {} resource capabilities ", reqCapabilities.length,
                    resCapabilities.length);

      // The prepared indexes are used instead of the arrays checked above.
      return matchCapabilities(compatibilityResult, subProfileMap.get(reqSubProfile), subProfileMap.get(resSubProfile), metaFactory,
                               policyDataCache, pbmService);
   }

   /**
    * Keys are namespace and id joined by "#", so namespace "ns" and id "cap" give "ns#cap". Null
    * input yields an empty map, and a later capability with the same key replaces the earlier one.
    */
   private static Map<String, CapabilityInstance> aggregateByID(final CapabilityInstance[] capabilities) {
      final Map<String, CapabilityInstance> result = new HashMap<>();

      if (capabilities == null) {
         return result;
      }

      for (final CapabilityInstance item: capabilities) {
         final String key = item.getId().getNamespace() + "#" + item.getId().getId();

         result.put(key, item);
      }

      return result;
   }

   private static boolean matchCapabilities(final CompatibilityResult compatibilityResult, final Map<String, CapabilityInstance> reqCap,
         final Map<String, CapabilityInstance> resCap, final PBMMetadataFactory metaFactory, final PolicyDataCache policyDataCache,
         final PBMService pbmService) {
      // Every requirement is visited so that each missing capability gets its own fault.
      boolean result = true;

      for (final Entry<String, CapabilityInstance> entry: reqCap.entrySet()) {
         final String capKey = entry.getKey();
         final CapabilityInstance resource = resCap.get(capKey);
         final CapabilityInstance requirement = entry.getValue();
         final boolean isHintCapability = isHintCapability(requirement, metaFactory, policyDataCache);

         if (resource == null) {
            _logger.debug("No resource capability found for requirement: {}", requirement);

            // With no resource capability to compare, the fault reports the first property of the
            // requirement's first constraint.
            addPropertyMismatchFault(compatibilityResult, requirement.getConstraint()[0].getPropertyInstance()[0], requirement.getId(),
                                     isHintCapability, pbmService);
            result = false;
         } else {
            // Once result is false, the short-circuit skips matchingCapability for later
            // capabilities that are present, so those add no faults, while missing ones still do.
            result = result && matchingCapability(requirement, resource, compatibilityResult, isHintCapability, pbmService, policyDataCache);
         }
      }

      return result;
   }

   private static boolean isHintCapability(final CapabilityInstance reqCapability, final PBMMetadataFactory metaFactory,
         final PolicyDataCache policyDataCache) {
      // The feature flag named RISE decides whether the policy data cache or the metadata factory
      // classifies hint capabilities.
      if (Features.isEnabled("RISE")) {
         return policyDataCache.isHintCapability(reqCapability);
      } else {
         return metaFactory.isHintCapability(reqCapability);
      }
   }

   /**
    * Check if an individual resource {@link CapabilityInstance} match the requirement {@link CapabilityInstance}
    * @param reqCapability The requested capability instance
    * @param resCapability The resource offering capability instance check against.
    * @param compatibilityResult describing the failure
    * @param isHintCapability Indicate whether this is a hint capability.
    * @return true if resource capability meet the request requirements, otherwise false.
    */
   public static boolean matchingCapability(final CapabilityInstance reqCapability, final CapabilityInstance resCapability,
         final CompatibilityResult compatibilityResult, final boolean isHintCapability, final PBMService pbmService,
         final PolicyDataCache policyDataCache) {
      _logger.trace("Trying to match capability {} against {}", reqCapability, resCapability);

      // Namespaces must be equal, but the requirement id may carry a prefix: a requirement id
      // "x.size" matches a resource id "size".
      final UniqueId reqPropId = reqCapability.getId();
      final UniqueId resPropId = resCapability.getId();

      // The requirement id only has to end with the resource id
      if (!reqPropId.getNamespace().equals(resPropId.getNamespace()) || !reqPropId.getId().endsWith(resPropId.getId())) {
         _logger.trace("Capability IDs do not match. reqPropId: {}, resPropId: {}", reqPropId, resPropId);

         return false;
      }

      final ConstraintInstance[] reqCiList = reqCapability.getConstraint();

      // Each side must carry exactly one constraint; zero or several fail without adding a fault.
      if (reqCiList.length != 1) {
         _logger.error("Matching {} with {} Multiple constraints not supported", reqCapability, resCapability);

         return false;
      }

      final List<PropertyInstance> reqPropertyList = new ArrayList<>(Arrays.asList(reqCiList[0].getPropertyInstance()));
      final ConstraintInstance[] resCiList = resCapability.getConstraint();

      if (resCiList.length != 1) {
         _logger.error("Multiple constraints not supported. resCiList: {}", (Object) resCiList);

         return false;
      }

      final List<PropertyInstance> resPropertyList = new ArrayList<>(Arrays.asList(resCiList[0].getPropertyInstance()));
      // Only requirements whose namespace is an internal IO filter get the wildcard handling in
      // matchingProperty.
      final boolean isIOFilter = Namespace.newInstance(reqCapability.getId().getNamespace()).isInternalIOFilter(policyDataCache);
      boolean result = true;

      // Every requirement property is checked, even after a failure, so each mismatch is recorded;
      // the result is true only when all of them found a match.
      for (final PropertyInstance reqProperty: reqPropertyList) {
         boolean matchFound = false;
         boolean addPropertyMismatchFault = true;

         // The scan stops at the first resource property with the same id; later resource
         // properties with that id are never looked at.
         for (final PropertyInstance resProperty: resPropertyList) {
            final MatchingResult matchResult = matchingProperty(reqProperty, resProperty, isIOFilter);

            if (matchResult == MatchingResult.MATCHED) {
               matchFound = true;
               addPropertyMismatchFault = false;

               break;
            } else if (matchResult == MatchingResult.VALUE_NOT_MATCHED) {
               // For a hint capability a differing value still counts as a match, but the detailed
               // fault is still added, as a warning rather than an error.
               if (isHintCapability) {
                  matchFound = true;
                  addPropertyMismatchFault = false;
               }

               addCapabilityProfilePropertyMismatchFault(compatibilityResult, reqProperty, resProperty, reqPropId, isHintCapability,
                                                         pbmService);
               addPropertyMismatchFault = false;

               break;
            }
         }

         result = result && matchFound;

         // Reached when no resource property had the requirement's id, so the simpler fault
         // without a resource value is added.
         if (addPropertyMismatchFault) {
            addPropertyMismatchFault(compatibilityResult, reqProperty, reqPropId, isHintCapability, pbmService);
         }
      }

      return result;
   }

   /**
    * Builds a PropertyMismatchFault for a requirement with no counterpart and appends it to the
    * result, as a warning for hint capabilities and as an error otherwise. A PBMFault thrown while
    * building it is logged and swallowed, and then nothing is appended.
    */
   private static void addPropertyMismatchFault(final CompatibilityResult compatibilityResult, final PropertyInstance reqProperty,
         final UniqueId metadataId, final boolean isHintCapability, final PBMService pbmService) {
      try {

         // get a summary of the property instance
         final ExtendedElementDescription reqPropertySummary = PBMUtil.getPropertySummary(pbmService, metadataId, reqProperty);

         final PropertyMismatchFault error = new PropertyMismatchFault();

         error.setCapabilityInstanceId(metadataId);
         error.setRequirementPropertyInstance(reqProperty);
         error.setHub(compatibilityResult.getHub());

         // Label and value fill the localized message; the plain message built below carries the
         // same two values.
         final String[] values = {reqPropertySummary.getLabel(), reqProperty.getValue().toString()};
         final StringBuffer buffer = new StringBuffer();

         buffer.append("Cannot match requirement property  \"");
         buffer.append(reqPropertySummary.getLabel());
         buffer.append("\" of value \"");
         buffer.append(reqProperty.getValue().toString());
         buffer.append("\".");
         error.setMessage(buffer.toString());

         PBMUtil.populatePBMFaultMessage(error, "PropertyMismatchFault.locale", values);
         CompatibilityResultUtil.appendCompatibilityFaults(compatibilityResult, new MethodFault[] {error}, !isHintCapability);
      } catch (final PBMFault e) {
         _logger.error("[addPropertyMismatchFault] exception occured during compatibility checks", e);
      }
   }

   /**
    * Like addPropertyMismatchFault, but for a property whose value differs, so the fault also
    * carries the resource property and its value, and the message names the capability by its
    * metadata summary label. A PBMFault here is logged and nothing is appended.
    */
   private static void addCapabilityProfilePropertyMismatchFault(final CompatibilityResult compatibilityResult,
         final PropertyInstance reqProperty, final PropertyInstance resProperty, final UniqueId metadataId,
         final boolean isHintCapability, final PBMService pbmService) {
      try {

         // get a summary of the property instance
         final ExtendedElementDescription reqPropertySummary = PBMUtil.getPropertySummary(pbmService, metadataId, reqProperty);
         final CapabilityProfilePropertyMismatchFault error = new CapabilityProfilePropertyMismatchFault();
         final CapabilityMetadata capabilityMetadata = PBMUtil.getCapabilityMetaData(pbmService, metadataId);

         error.setCapabilityInstanceId(metadataId);
         error.setRequirementPropertyInstance(reqProperty);
         error.setResourcePropertyInstance(resProperty);
         error.setHub(compatibilityResult.getHub());

         // Five arguments for the localized message: requirement label and value, capability id,
         // the label again and the resource value.
         final String[] values = {reqPropertySummary.getLabel(), reqProperty.getValue().toString(), metadataId.getId(),
               reqPropertySummary.getLabel(), resProperty.getValue().toString()
         };
         final StringBuffer buff = new StringBuffer();

         buff.append("Datastore does not satisfy required property \"");
         buff.append(reqPropertySummary.getLabel());
         buff.append("\" of value belonging to capability \"");
         buff.append(capabilityMetadata.getSummary().getLabel());
         buff.append("\". The supported \"");
         buff.append(reqPropertySummary.getLabel());
         buff.append("\" is of value \"");
         buff.append(resProperty.getValue().toString());
         buff.append("\".");

         error.setMessage(buff.toString());

         PBMUtil.populatePBMFaultMessage(error, "CapabilityProfilePropertyMismatchFault.locale", values);
         CompatibilityResultUtil.appendCompatibilityFaults(compatibilityResult, new MethodFault[] {error}, !isHintCapability);
      } catch (final PBMFault e) {
         _logger.error("[addCapabilityProfilePropertyMismatchFault] exception occured during compact checks", e);
      }
   }

   private static MatchingResult matchingProperty(final PropertyInstance reqProperty, final PropertyInstance resProperty,
         final boolean isIOFilter) {
      _logger.trace("Trying to match {} against {}.", reqProperty, resProperty);

      // Properties are compared only when both exist and their ids are equal; otherwise the caller
      // keeps looking at other resource properties.
      if (reqProperty == null || resProperty == null || !reqProperty.getId().equals(resProperty.getId())) {
         _logger.trace("Property ids do not match.");

         return MatchingResult.NOT_MATCHED;
      }

      Object resValue = resProperty.getValue();

      // Taking care of wildcard match if needed
      if (isIOFilter && (resValue instanceof String) && (reqProperty.getValue() instanceof String)) {
         // A bare "*" on the resource side matches any string requirement.
         if (WILDCARD.equals(resValue)) {
            _logger.trace("Property is a match against wildcard");

            return MatchingResult.MATCHED;
         }

         // Any other string has a leading backslash stripped from an escaped asterisk so it
         // compares as literal text.
         resValue = escapeAsterisk((String) resValue);
      }

      if (!matchingPropertyValue(reqProperty.getValue(), resValue)) {
         _logger.trace("Property values do not match");

         return MatchingResult.VALUE_NOT_MATCHED;
      }

      return MatchingResult.MATCHED;
   }

   /**
    * Escape the asterisk to compare as a normal string
    * @param resValue
    * @return the escaped string
    */
   private static String escapeAsterisk(final String resValue) {
      // Pattern.matches needs the whole string to fit: one or more backslashes followed by a
      // single asterisk. Only the first backslash is removed, so \* becomes * and \\* becomes \*,
      // while a string such as a\* is left alone.
      final String pattern = "\\\\+\\*"; // Java escaped \\+\*

      if ((resValue != null) && Pattern.matches(pattern, resValue)) {
         return resValue.substring(1);
      }

      return resValue;
   }

   /**
    * Convert the value to a {@link DiscreteSet}
    * @param sourceValue The value need to be convert
    * @return the value as a {@link DiscreteSet}
    */
   private static DiscreteSet convertToDiscreteSet(final Object sourceValue) {
      // A scalar becomes a one-element set, so 5 becomes {5} and every value comparison below
      // works on sets.
      if (sourceValue instanceof DiscreteSet) {
         return (DiscreteSet) sourceValue;
      } else {
         final DiscreteSet source = new DiscreteSet();

         source.values = new Object[] {sourceValue};

         return source;
      }
   }

   /**
    * Convert the {@link Range} if it need.
    * @param source The value need to be converted.
    * @return The object convert to {@link Range}
    * @throws Exception Throws Exception if the value cannot be converted to {@link Range}
    */
   private static Range convertToRange(final Object source) throws Exception {
      final Range range;

      if (source instanceof Range) {
         // It is already a range, use it directly
         range = (Range) source;
      } else if (PBMUtils.isPbmBuiltInType(source)) {
         // it is not a range type, but it is a simple data type. Treat it as a Range
         // with min and max values.
         range = new Range();

         // A scalar v becomes the range [v, v], so it overlaps another range only when it lies
         // inside it.
         range.setMax(source);
         range.setMin(source);
      } else {
         // Caught in matchingPropertyValue, where it turns into a plain no-match.
         throw new Exception("Invalid value type, can not match " + source.getClass().getName() + " against Range.");
      }

      return range;
   }

   /**
    * Returns true as soon as any element of source equals or overlaps any element of target. When
    * either element of a pair is itself a set, the outcome of comparing those two sets is returned
    * directly and the remaining pairs are not tried.
    */
   private static boolean compareDiscreteSets(final DiscreteSet source, final DiscreteSet target) throws Exception {
      for (final Object outer: source.values) {
         for (final Object inner: target.values) {
            if ((outer instanceof DiscreteSet) || (inner instanceof DiscreteSet)) {
               return compareDiscreteSets(convertToDiscreteSet(outer), convertToDiscreteSet(inner));
            } else {
               // Two built-in scalars are compared for equality, so 4 against 4 matches and 4
               // against 5 does not; other pairs are turned into ranges.
               if (PBMUtils.isPbmBuiltInType(outer) && PBMUtils.isPbmBuiltInType(inner)) {
                  if (PBMUtils.compareBuiltInType(outer, inner) == 0) {
                     return true;
                  }
               } else {
                  // The resource element goes in as the first argument of matchingRange; the
                  // overlap test there gives the same answer either way round.
                  final Range range1 = convertToRange(inner);
                  final Range range2 = convertToRange(outer);

                  if (matchingRange(range1, range2)) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Match property value
    * @param reqValue The desired value need to match
    * @param resValue The actual value need to match with
    * @return true if match succeed, otherwise false
    */
   public static boolean matchingPropertyValue(final Object reqValue, final Object resValue) {
      _logger.trace("Trying to match {} against {}", reqValue, resValue);

      // A missing value on either side never matches.
      if ((reqValue == null) || (resValue == null)) {
         return false;
      }

      try {
         // Both values are wrapped as sets, so scalar, set and range values can be compared in any
         // combination.
         return compareDiscreteSets(convertToDiscreteSet(reqValue), convertToDiscreteSet(resValue));
      } catch (final Exception e) {
         _logger.error("Exception occurred", e);

         return false;
      }
   }

   /**
    * Match Range
    * @param reqValue The desired value need to match
    * @param resValue The actual value need to match with
    * @return true if match succeed, otherwise false
    */
   private static boolean matchingRange(final Range reqValue, final Range resValue) {

      final Object reqMin = reqValue.getMin();
      final Object reqMax = reqValue.getMax();
      final Object resMin = resValue.getMin();
      final Object resMax = resValue.getMax();

      // Validate the type of the range min and max values
      if (!reqMin.getClass().equals(resMin.getClass()) || !reqMax.getClass().equals(resMax.getClass())) {
         return false;
      }

      try {
         // Two ranges overlap when each starts no later than the other ends: requirement [2, 5]
         // against resource [4, 10] gives 2 <= 10 and 5 >= 4, a match, while [2, 3] against [4,
         // 10] fails on 3 >= 4.
         if ((PBMUtils.compareBuiltInType(reqMin, resMax) <= 0) && (PBMUtils.compareBuiltInType(reqMax, resMin) >= 0)) {
            return true;
         }
      } catch (final InvalidArgument ex) {
         return false;
      }

      return false;
   }
}
