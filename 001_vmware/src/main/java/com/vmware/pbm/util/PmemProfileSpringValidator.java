/*
 * Validates a list of sub-profiles that form a PMem policy: exactly one sub-profile, exactly one
 * PMem capability, and otherwise only IOFilter capabilities. The list-taking validate first checks
 * whether any sub-profile has a PMem capability, and only then runs the Spring validator path.
 * That path collects errors from the sub-profile count check and the capability scan into one
 * Errors object. If any error is recorded, their messages are joined into an invalid-argument
 * exception. A capability outside the PMem and IOFilter namespaces can still count as IOFilter
 * when the "dataService" feature is on and the policy service classifies it so.
 */
package com.vmware.pbm.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dozer.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * SpringValidator for pmem-only profiles.
 *
 */
class PmemProfileSpringValidator implements Validator {

   /**
    * For PMEM profiles, we <i>always</i> expect only one
    * Pmem SubProfile. The SubProfile
    * has a Pmem capability and the only type of
    * IOFilter capabilities (if any) co-exist in
    * a Pmem SubProfile.
    */
   protected static final int EXPECTED_NUMBER_OF_SUBPROFILES = 1;

   /**
    * A pmem profile has ONLY one PMem capability. It <b>may</b> have
    * zero or more IOFilter capabilities as "extended capabilities".
    */
   protected static final int EXPECTED_NUMBER_OF_PMEM_CONSTRAINTS = 1;

   /**
    * The non-PMem category allowed alongside PMem; its one entry is "IOFilter".
    */
   protected static final Set<String> ioFiltersDSP = ImmutableSet.of(
         "IOFilter");

   /**
    * Any category collected by checkViolations that is outside this set is reported as prohibited.
    */
   protected static final Set<String> allowedCategories =
         ImmutableSet.<String> builder()
               .add(Namespace.PMEM_NS.getValue())
               .addAll(ioFiltersDSP)
               .build();

   private static final String PMEM_SUB_PROFILES = "pmemSubProfiles";
   /**
    * True when a sub-profile holds at least one PMem capability; this decides whether validation
    * runs at all.
    */
   private static final Predicate<SubProfile> subProfileContainsPmem = new Predicate<SubProfile>() {
      @Override
      public boolean apply(SubProfile subProfile) {
         return Namespace.PMEM_NS.any(subProfile.getCapabilityInstances());
      }
   };

   private final Logger log = LoggerFactory.getLogger(getClass());
   /**
    * Used only to classify capabilities as VAIO when the "dataService" feature is enabled.
    */
   private final PolicyService policyService;

   protected PmemProfileSpringValidator(PolicyService policyService) {
      this.policyService = policyService;
   }

   @Override
   public boolean supports(Class<?> clazz) {
      // Accepts any List; element types are checked later in validate(Object, Errors).
      return List.class.isAssignableFrom(clazz);
   }


   public void validate(List<SubProfile> pmemSubProfiles) {
      // A null list fails with a NullPointerException whose message is "pmemSubProfiles".
      Preconditions.checkNotNull(pmemSubProfiles,
            PMEM_SUB_PROFILES);
      if (Iterables.any(pmemSubProfiles, subProfileContainsPmem)) {
         final Errors errors = new BeanPropertyBindingResult(
               pmemSubProfiles, PMEM_SUB_PROFILES);

         // Spring checks supports for the list's class, then calls validate(Object, Errors) below.
         ValidationUtils.invokeValidator(this, pmemSubProfiles, errors);
         if (errors.hasErrors()) {
            // Each recorded error's string form is joined one per line. For example, two PMem
            // sub-profiles record both the sub-profile count error and the capability count error.
            String message = StringUtils.join(errors.getAllErrors(),
                  System.lineSeparator());

            throw ExceptionUtil.createInvalidArgumentException(
                  message, PMEM_SUB_PROFILES);
         }
      } else {
         log.debug("PMem profile validation skipped as this profile "
               + "is not a PMem profile");
      }
   }


   @Override
   public void validate(Object target, Errors errors) {
      Preconditions.checkArgument(target != null && errors != null);
      List<SubProfile> domainSubProfiles =  PBMUtils.checkTypedList(
            target, SubProfile.class);

      // Both checks run regardless of the outcome of the first, so their errors accumulate.
      numberOfSubProfilesViolated(errors, domainSubProfiles);
      checkViolations(errors, domainSubProfiles);
   }

   private void numberOfSubProfilesViolated(Errors errors,
         List<SubProfile> subProfiles) {

      if (subProfiles.size() != EXPECTED_NUMBER_OF_SUBPROFILES) {
         ErrorMessages.NON_SINGULAR_SUBPROFILES.addError(errors,
               EXPECTED_NUMBER_OF_SUBPROFILES, subProfiles.size());
      }
   }

   private void checkViolations(Errors errors,
         List<SubProfile> subProfiles) {

      Mapper mapper = DozerBeanMapperSingleton.getInstance();
      // Counted across all sub-profiles, not per sub-profile.
      int pmemOccurrence = 0;
      Set<String> categoriesEncountered = new HashSet<String>();

      for (SubProfile subProfile : subProfiles) {
         for (CapabilityInstance capability : subProfile.getCapabilityInstances()) {
            Namespace capabilityNamespace = capability.getNamespace();
            String category = capabilityNamespace.getValue();
            if (Namespace.PMEM_NS.equals(capabilityNamespace)) {
               category = Namespace.PMEM_NS.getValue();
               ++pmemOccurrence;
            } else if (capabilityNamespace.isIOFilter()) {
               category = Namespace.NS_IOFILTERS.getValue();
            } else if (Features.isEnabled("dataService")) {
               com.vmware.vim.binding.pbm.capability.CapabilityInstance capabilityInstance =
                     mapper.map(
                           capability,
                           com.vmware.vim.binding.pbm.capability.CapabilityInstance.class);

               category = policyService.isVaioCapability(capabilityInstance) ?
                     Namespace.NS_IOFILTERS.getValue() :
                     category;
            }
            categoriesEncountered.add(category);
         }
      }

      // Reports both zero and more than one PMem capability.
      if (pmemOccurrence != EXPECTED_NUMBER_OF_PMEM_CONSTRAINTS) {
         ErrorMessages.NON_SINGULAR_CAPABILITIES.addError(errors,
               EXPECTED_NUMBER_OF_PMEM_CONSTRAINTS, pmemOccurrence);
      }

      // Categories encountered minus the allowed ones; a non-empty result means a prohibited
      // category.
      Set<String> invalidSet =  Sets.difference(categoriesEncountered, allowedCategories);

      if (!invalidSet.isEmpty()) {
         ErrorMessages.PROHIBITED_CATEGORIES.addError(errors,
               StringUtils.join(invalidSet, ","));
      }
   }

   /**
    * Enum of all error messages for Validation. From PMem profiles.
    */
   protected enum ErrorMessages {
      NON_SINGULAR_SUBPROFILES("pmem.nonSingularSubProfile",
            "PMem profile MUST have %1$s subprofile; but this profile has:%2$s"),
      NON_SINGULAR_CAPABILITIES("pmem.nonSingularCapabilities",
            "PMem profile MUST have only %1$s PMem capability; but this profile has: %2$s"),
      PROHIBITED_CATEGORIES("pmem.prohibitedCategories",
            "A SubProfile with PMEM can only optionally contain IOFilter capabilities. This profile has: %s");

      private final String key;
      private final String message;

      private ErrorMessages(String key, String message) {
         this.key = key;
         this.message = message;
      }

      /**
       * Uses positional arguments; NON_SINGULAR_SUBPROFILES with (1, 3) gives "PMem profile MUST
       * have 1 subprofile; but this profile has:3".
       */
      protected String format(Object... args) {
         return String.format(message, args);
      }

      private void addError(Errors errors, Object... args) {
         String msg = format(args);
         // Records a global error, not a field error, with the key as error code and the formatted
         // text as default message.
         errors.reject(key, msg);
      }
   };
}
