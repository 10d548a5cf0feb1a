/*
 * Chooses which privilege checks guard an incoming PBM call. The constructor hands the base
 * validator the privilege name "StorageProfile.View", the vpxd client managers, the pre-validation
 * handlers and a set holding the method name "PbmLogout". For a PbmAssignDefaultRequirementProfile
 * call, getPrivilegeChecksOnEntities has the profile service validate the hubs in the call. It
 * then turns each hub into a datastore reference that needs the file-update privilege. Every other
 * method falls through to the base class's checks.
 */
package com.vmware.pbm.auth.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.security.CommonActivationValidator;
import com.vmware.vim.storage.common.security.privilege.EntitiesPrivilegeCheck;
import com.vmware.vim.storage.common.security.privilege.PreValidationHandler;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManagerFactory;
import com.vmware.vim.vmomi.server.Activation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * An activation validator for PBM service.
 */
@Component("activationValidatorImpl")
public class PbmActivationValidator extends CommonActivationValidator {
   /**
    * Privileges for validating pbm assign drp.
    */
   private static final Set<String> datastoreAssignDrpPrivileges =
      Sets.newHashSet("Datastore.UpdateVirtualMachineFiles");
   /**
    * Used only to validate the hubs of a default-profile assignment before any privilege check is
    * built.
    */
   private final DefaultProfileService defaultProfileService;

   @Autowired
   public PbmActivationValidator(
         VpxdClientManager adminConnVpxdClientManager,
         VpxdClientManagerFactory vpxdClientManagerFactory,
         @Qualifier("preValidationHandlers") Set<PreValidationHandler> preValidationHandlers,
         DefaultProfileService defaultProfileService) {
      super("StorageProfile.View", adminConnVpxdClientManager, vpxdClientManagerFactory,
            preValidationHandlers, Sets.newHashSet("PbmLogout"));
      // A null service fails here with a NullPointerException naming the parameter, not later
      // during a call.
      this.defaultProfileService = Preconditions.checkNotNull(defaultProfileService,
            "defaultProfileService");
   }

   @Override
   protected List<EntitiesPrivilegeCheck> getPrivilegeChecksOnEntities(Activation activation)
         throws PBMFault {
      String methodName = activation.getMethod().getWsdlName();

      // The match is on the WSDL name, with the constant first, so a null name just falls through
      // to the base class.
      if ("PbmAssignDefaultRequirementProfile".equals(methodName)) {
         Object[] methodArgs = activation.getArgs();
         // Relies on the hub array being the call's second argument, at index 1.
         PlacementHub[] hubs = (PlacementHub[]) methodArgs[1];
         // A null or empty hub array yields no entity checks at all, and the base class is not
         // consulted.
         if (ArrayUtils.isEmpty(hubs))
            return Collections.emptyList();

         // Runs before the references are built, so the profile service sees the hubs before any
         // reference is made from them.
         defaultProfileService.validateHubsAreDatastores(hubs);

         // Each hub becomes one reference built from its hub type and id, so three hubs give three
         // references.
         List<ManagedObjectReference> datastores =
            Arrays.stream(hubs)
               .map(hub -> new ManagedObjectReference(hub.getHubType(), hub.getHubId()))
               .collect(Collectors.toList());

         // A single check covers all the datastores together with the one
         // UpdateVirtualMachineFiles privilege.
         return Arrays.asList(new EntitiesPrivilegeCheck(datastores,
            datastoreAssignDrpPrivileges));
      }

      return super.getPrivilegeChecksOnEntities(activation);
   }
}
