/*
 * Decides which privileges the caller must hold before a profile create, update or delete call
 * runs. isApplicable matches the call's WSDL name against the keys of ProfileArgumentFetcher's
 * position map. getPrivilegesToCheck then asks the fetcher for every sub-profile the call involves
 * and runs each configured privilege checker on each one, merging the results into a single set.
 * The static create method wires the fetcher to the singleton Dozer mapper and the given
 * persistence manager.
 */
package com.vmware.spbm.domain.policy.validation;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.vim.storage.common.security.privilege.PreValidationHandler;
import com.vmware.vim.storage.common.security.privilege.PrivilegeChecker;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SubProfile based PreValidationHandler that also checks capability-specific permissions.
 *
 */
public class ProfileChangePreValidator implements PreValidationHandler {

   private static final Logger log = LoggerFactory.getLogger(ProfileChangePreValidator.class);

   private final Predicate<String> wsdlNamePredicate;
   /**
    * The checkers run in list order on every sub-profile, and each returns the privileges it
    * requires, possibly none.
    */
   private final List<PrivilegeChecker<SubProfile>> subProfilePrivCheckers;
   private final ProfileArgumentFetcher argumentFetcher;

   /**
    * Constructor
    *
    * @param predicate
    * @param checkers
    * @param argumentFetcher
    */
   public ProfileChangePreValidator(final Predicate<String> predicate,
                                    final List<PrivilegeChecker<SubProfile>> checkers,
                                    final ProfileArgumentFetcher argumentFetcher) {
      // The constructor does not validate its arguments; create does.
      this.wsdlNamePredicate = predicate;
      this.subProfilePrivCheckers = checkers;
      this.argumentFetcher = argumentFetcher;
   }

   public static ProfileChangePreValidator create(final List<PrivilegeChecker<SubProfile>> privCheckers,
                                                  final PersistenceManager persistenceManager) {
      Preconditions.checkArgument(privCheckers != null && persistenceManager != null,
          "privCheckers and persistenceManager cannot be null or empty");
      // An empty list is rejected, because with no checkers getPrivilegesToCheck would always
      // return an empty set.
      Preconditions.checkArgument(privCheckers.size() > 0, "privCheckers cannot be empty");
      log.debug("PrivilegeCheckers size: {}", privCheckers.size());

      // The applicable names are the position-map keys, so a name added there is also covered by
      // this handler.
      final Set<String> applicableWsdlNames = ProfileArgumentFetcher.PROFILE_ARG_POSITION_MAP.keySet();
      final ProfileArgumentFetcher argumentFetcher =
                                                     new ProfileArgumentFetcher(DozerBeanMapperSingleton.getInstance(),
                                                         persistenceManager);

      return new ProfileChangePreValidator(Predicates.in(applicableWsdlNames),
                                           privCheckers,
                                           argumentFetcher);
   }

   /**
    * Applicable to Profile change wsdls
    */
   @Override
   public boolean isApplicable(final Activation activation, final ActivationValidator.Future future) {
      // Applicability depends on the method's WSDL name alone.
      return this.wsdlNamePredicate.apply(activation.getMethod().getWsdlName());
   }

   /**
    * Collects the privileges the user needs for the profiles.
    *
    */
   @Override
   public Set<String> getPrivilegesToCheck(final Activation activation, final ActivationValidator.Future future) {
      // ImmutableSet keeps one copy of each privilege, even when several checkers or sub-profiles
      // demand it.
      final ImmutableSet.Builder<String> setBuilder = new ImmutableSet.Builder<String>();

      // For an update this includes both the stored and the requested sub-profiles, so the caller
      // needs privileges for both.
      final List<List<SubProfile>> subProfilesList =
                                                     this.argumentFetcher.getSubProfilesList(activation.getMethod()
                                                         .getWsdlName(), activation.getArgs());
      for (final List<SubProfile> subProfiles : subProfilesList) {
         for (final SubProfile subProfile : subProfiles) {
            for (final PrivilegeChecker<SubProfile> subProfilePrivChecker : this.subProfilePrivCheckers) {
               // For example, two sub-profiles and two checkers give four apply calls; if each
               // call returns either {A} or an empty set, the result is {A}.
               setBuilder.addAll(subProfilePrivChecker.apply(subProfile));
            }
         }
      }
      // An empty result means no extra privilege is required, as for a delete with no ids.
      return setBuilder.build();
   }

}
