/*
 * Narrows datastore placement hubs by the "SystemLabel" capability rules found in a matching
 * request's sub-profiles, and takes those rules out of the request. process reads the constraints
 * and hubs from the MatchingContext, and processCapabilityConstraints handles one sub-profile at a
 * time through processSubProfile. processSubProfile combines the hub selections that
 * processSystemLabel returns for each label rule. processSystemLabel resolves a label through the
 * inventory service or through VC queries, depending on the "RISE" feature flag, and puts a
 * mismatch fault on every hub it does not select. The four dependency setters must be called
 * before process, because both lookup paths use the injected services without null checks.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.datastore.SystemLabelCapabilityImpl;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.fault.PropertyMismatchFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Legacy tag processor 
 * Handles system label capability rules
 */
public class LegacyProcessor implements PlacementProcessor {

   private static Logger _logger = LoggerFactory.getLogger(LegacyProcessor.class);

   /* dependencies */
   private InventoryService _inventoryService;
   /**
    * Used only on the inventory-service path, to turn the capability's moId into its server-side
    * object.
    */
   private AdapterServer _adapterServer;
   /**
    * Used only on the "RISE" path, to read each datastore's type and to look up its system labels.
    */
   private VcQuery _vcQuery;
   /**
    * Passed through to PBMUtil.getSystemLabels on the "RISE" path.
    */
   private PersistenceManager _persistenceManager;

   public void setInventoryService(InventoryService inventoryService) {
      this._inventoryService = inventoryService;
   }

   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   /**
    * Leaves the context unchanged when the request has no constraints or no sub-profiles.
    * Otherwise it adds the fully satisfied hubs to the context and rewrites the constraints'
    * sub-profile array in place, so that later processors see only what is left.
    */
   @Override
   public void process(MatchingContext context) {
      _logger.debug("TagProcessor processing matching request...");
      CompatibilityResult[] hubsToSearch = context.getCompatibilityResults();
      SubProfileCapabilityConstraints constraints = context.getCapabilityConstraints();
      if (constraints == null) { //no constraints
         _logger.warn("No constraints specified.");
         return;
      }
      
      /* check SubProfile */
      SubProfileCapabilityConstraints.SubProfile[] subProfiles = constraints.getSubProfiles();
      if (subProfiles == null || subProfiles.length == 0) { //no sub profile
         _logger.warn("No subprofile to process.");
         return;
      }

      // Output list filled by processCapabilityConstraints with every sub-profile that still needs
      // other processors. Its order follows the order of the input sub-profiles.
      List<SubProfileCapabilityConstraints.SubProfile> filteredSubProfiles = 
         new ArrayList<SubProfileCapabilityConstraints.SubProfile>();
      
      /* Perform the matching and add any matching hubs to context */
      HashMap<String, PlacementHub> matchingHubs = processCapabilityConstraints(
                                     constraints, hubsToSearch, filteredSubProfiles);
      _logger.debug("TagProcessor matching found {} matching hubs", matchingHubs.size());
      context.addMatchingHubs(matchingHubs);
      
      //update subprofiles; remove processed capabilities
      SubProfileCapabilityConstraints.SubProfile[] newSubProfile = new SubProfileCapabilityConstraints.SubProfile[filteredSubProfiles.size()];
      newSubProfile = filteredSubProfiles.toArray(newSubProfile);
      constraints.setSubProfiles(newSubProfile);
   }

   /**
    * Main matching method that is different from general capability matching
    * @param constraints
    * @param hubsToSearch
    * @param filteredSubProfiles
    * @return matching hubs keyed by hub id
    */
   private HashMap<String, PlacementHub> processCapabilityConstraints(CapabilityConstraints constraints,
                                                                      CompatibilityResult[] hubsToSearch,
                                                                      List<SubProfileCapabilityConstraints.SubProfile> filteredSubProfiles) {
      _logger.debug("processCapabilityConstraints processing... ");
      
      /* matchingHubs: the key is hubId, value is the hub */
      HashMap<String, PlacementHub> result = new HashMap<String, PlacementHub>();
      
      // The sub-profiles are extracted again through PBMUtil instead of reusing the array that
      // process already checked. An empty extraction returns an empty map, so the context gains no
      // hubs.
      SubProfileCapabilityConstraints.SubProfile[] subProfiles = PBMUtil.extractSubProfiles(constraints);
      if (subProfiles == null || subProfiles.length <= 0) {
         _logger.debug("processCapabilityConstraints found {} datastores", result.size());
         return result;
      }
      
      /* Process one SubProfile at a time */
      for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
         HashMap<String, PlacementHub> subProfileSel = new HashMap<String, PlacementHub>();
         
         // processSubProfile also strips the SystemLabel instances from subProfile itself, so the
         // capability check further down sees only the capabilities that remain.
         boolean isLegacy = processSubProfile(hubsToSearch, subProfile, subProfileSel);

         /* Update input subprofile and aggregated matching hubs.
          * If there is no matching hubs for the subprofile, it'll be removed. */
         if (isLegacy) {
            // A sub-profile with label rules but no selected hub is neither added to
            // filteredSubProfiles nor to the result, so it disappears from the request.
            if (subProfileSel.size() == 0) {
               _logger.debug("Remove unsatisfiable legacy subprofile: {}", subProfile.getName());
               continue;
            }
            
            PlacementHub[] oldCandidateHubs;
            // When an earlier step already attached candidate hubs, they are combined with this
            // selection using the same false flag that processSubProfile uses between label rules.
            if (subProfile instanceof SubProfileCapabilityConstraints.SubProfileWithCandidates) {
               oldCandidateHubs = ((SubProfileCapabilityConstraints.SubProfileWithCandidates) subProfile).getCandidateHubs();
               subProfileSel = PBMUtil.combineSelection(false, subProfileSel, oldCandidateHubs);
            }
            // Example: a sub-profile with a SystemLabel rule and one other capability keeps that
            // other capability, so it goes on with its candidate hubs attached. A sub-profile
            // whose only capability was the label rule has nothing left, so its hubs are merged
            // into the result with the true flag instead.
            if (subProfile.getCapability().length > 0) {
               subProfile = PBMUtil.addCandidatesToSubProfile(subProfileSel, subProfile);
               filteredSubProfiles.add(subProfile); //addcandidates to subprofile
            } else {
               //No capability instance left after processing rule set 
               result = PBMUtil.combineSelection(true, result, subProfileSel);
            }
         } else {
            // A sub-profile without any SystemLabel instance passes through unchanged for later
            // processors.
            filteredSubProfiles.add(subProfile);
         }
      }
      
      _logger.debug("processCapabilityConstraints found {} datastores", result.size());
      return result;
   }

   /**
    * Process CapabilityInstance for a single SubProfile
    * @param hubsToSearch
    * @param subProfile
    * @param result
    * @return whether the subprofile contains a system label capability
    */
   private boolean processSubProfile(CompatibilityResult[] hubsToSearch,
                                  SubProfileCapabilityConstraints.SubProfile subProfile,
                                  HashMap<String, PlacementHub> result) {   //Output
      // result is an output parameter that this method fills. The boolean return value only
      // reports whether a label rule was seen.
      assert result != null;
      _logger.trace("Processing subprofiles: {}", subProfile.getName());
      
      // An empty or missing capability list returns false before setCapability runs, so the caller
      // treats the sub-profile as non-legacy and keeps it as it is.
      CapabilityInstance[] capInstances = subProfile.getCapability();
      if (capInstances == null || capInstances.length == 0) {
         _logger.warn("SubProfile {} has no capbility instance to process.", subProfile.getName());
         return false;
      }
      
      // Stays null until the first SystemLabel instance, so a sub-profile without label rules adds
      // nothing to result.
      HashMap<String, PlacementHub> matchingHubs = null;
      boolean isLegacy = false;
      List<CapabilityInstance> filteredCapInstances = new ArrayList<CapabilityInstance>();
      
      for (CapabilityInstance capInstance : capInstances) {
         /* check capability instance. If it is for system label, process it. */
         if (capInstance.getId().getId().equals("SystemLabel")) {
            isLegacy = true;
            HashMap<String, PlacementHub> capSel = processSystemLabel(hubsToSearch, capInstance);
            matchingHubs = PBMUtil.combineSelection(false, matchingHubs, capSel);
            // Once the combined selection is empty, the scan stops. Any capabilities after that
            // point are left out of filteredCapInstances, but the caller then drops the whole
            // sub-profile because its selection is empty.
            if (matchingHubs.size() == 0) {
               break;
            }
         } else {
            filteredCapInstances.add(capInstance);
         }
      }
      
      _logger.debug("processSubProfile found {} datastores", result.size());
      // Changes the caller's sub-profile object, replacing its capabilities with the non-label
      // ones in their original order.
      subProfile.setCapability(filteredCapInstances.toArray(new CapabilityInstance[filteredCapInstances.size()]));
      if (matchingHubs != null) {
         result.putAll(matchingHubs);
      }
      return isLegacy;
   }

   /* Process using inventory service */
   private void matchSystemLabelUsingIS(CompatibilityResult[] hubsToSearch,
                                        HashMap<String, PlacementHub> result,
                                        String systemLabel) {
      /* We assume Tag-Based rules contain only one constraint instance that identifies the system tag. */
      try {
         // A null answer means the inventory service knows no capability for this label, so the
         // method returns with result left empty.
         StorageCapabilityInfo capInfo = _inventoryService.querySystemCapability(systemLabel);
         if (capInfo == null) {
            _logger.warn("System label \"{}\" does not exist.", systemLabel);
            return;
         }
         String moId = capInfo.getMoId();
         // The moId must resolve to a SystemLabelCapabilityImpl. Any other object, or none, is
         // logged and yields no matches.
         ManagedObject obj = _adapterServer.lookupManagedObject(moId);
         if (obj == null) {
            _logger.warn("Can not find capability object: {}", moId);
            return;
         }
         if (!(obj instanceof SystemLabelCapabilityImpl)) {
            _logger.warn("Can not find server object for system label : {}", moId);
            return;
         }
         SystemLabelCapabilityImpl systemCapability = (SystemLabelCapabilityImpl) obj;
         // queryDatastore completes the future, and future.get blocks until the datastore list is
         // available.
         Future<ManagedObjectReference[]> future = new ClientFutureImpl<ManagedObjectReference[]>();
         systemCapability.queryDatastore(future);

         ManagedObjectReference[] datastores = future.get();
         //intersection of datastores     
         for (ManagedObjectReference datastore : datastores) {
            _logger.debug("Found matching datastore: {} for system label {}", datastore, systemCapability.getLabel());

            /* Only add those datastore that is in host/cluster's accessible datastores */
            for (CompatibilityResult cr : hubsToSearch) {
               PlacementHub hub = cr.getHub();
               if (hub.getHubId().equals(datastore.getValue()) &&
                     hub.getHubType().equals(datastore.getType()) &&
                     (!result.containsKey(datastore.getValue())) ) {
                  // The entry is built from the datastore's moref rather than reused from the hub,
                  // and it is keyed by the moref value, which equals the hub id.
                  result.put(datastore.getValue(), new PlacementHub(datastore.getType(), datastore.getValue()));
                  break;
               }
            }
         }
      } catch (QsQueryException ex) {
         // A failed lookup or wait is only logged. Any datastores already entered stay in result,
         // and the caller's fault marking treats every other hub as a mismatch.
         _logger.error("Fail to fetch system label information: "+systemLabel, ex);
      } catch (InterruptedException ex) {
         _logger.error("Fail to fetch system label information: "+systemLabel, ex);
      } catch (ExecutionException ex) {
         _logger.error("Fail to fetch system label information: "+systemLabel, ex);
      }
   }
   
   /* Process using VC query */
   private void matchSystemLabel(CompatibilityResult[] hubsToSearch,
                                 HashMap<String, PlacementHub> result,
                                 String systemLabel) {
      //linear scan of datastores
      for (CompatibilityResult cr : hubsToSearch) {
         PlacementHub hub = cr.getHub();
         ManagedObjectReference datastoreMoref = null;
         String datastoreType = null;
         // VSAN and VVOL datastores are skipped, so they never enter result. processSystemLabel
         // therefore gives them a mismatch fault.
         datastoreType = _vcQuery.getDatastoreType(hub.getHubId());
         if (datastoreType != null && (DatastoreType.VSAN.getValue().equals(datastoreType) ||
                 DatastoreType.VVOL.getValue().equals(datastoreType))) {
             // Dont evaluate system label rule for VSAN or VVOL datastores.
             continue;
         }
         try {
            datastoreMoref = new ManagedObjectReference(hub.getHubType(), hub.getHubId());
            // Errors are handled per hub: a failure while reading one datastore's labels is
            // logged, that hub stays out of result, and the scan goes on with the next hub.
            List<String> labels = PBMUtil.getSystemLabels(datastoreMoref, _vcQuery, _persistenceManager);
            for (String label : labels) {
               if (systemLabel.equals(label)) {
                  result.put(hub.getHubId(), hub);
                  break;
               }
            }
         } catch (Exception e) {
            _logger.error("Exception occurred while processing for hub: " + hub.getHubId(), e);
         }
      }
   }

   private HashMap<String, PlacementHub> processSystemLabel(CompatibilityResult[] hubsToSearch,
                                                            CapabilityInstance capInstance) {
      _logger.debug("Processing legacy system label {}", capInstance);
      
      HashMap<String, PlacementHub> result = new HashMap<String, PlacementHub>();
      
      ConstraintInstance[] constraintInstanceList = capInstance.getConstraint();
      // The rule must carry exactly one constraint holding exactly one property. Otherwise an
      // empty map is returned and no fault is appended, but the caller's intersection then becomes
      // empty.
      if (constraintInstanceList == null || constraintInstanceList.length != 1) {
         _logger.warn("System label: Expecting only one (but found {}) constraints. CapabilityInstance : {}",
                constraintInstanceList == null ? 0 : constraintInstanceList.length, capInstance);
         return result;
      }
      PropertyInstance[] propInstanceList = constraintInstanceList[0].getPropertyInstance();
      if (propInstanceList == null || propInstanceList.length != 1) {
         _logger.warn("System label: Expecting only one (but found {}) properties. CapabilityInstance : {} ",
                propInstanceList == null ? 0 : propInstanceList.length, capInstance);
         return result;
      }
      PropertyInstance propInstance = propInstanceList[0];
      
      // The label is taken to be the property's String value. The "RISE" flag picks the lookup:
      // when it is off, the inventory service is used, and when it is on, the VC query is used.
      String systemLabel = (String) propInstance.getValue();

      if (!Features.isEnabled("RISE")) { 
         matchSystemLabelUsingIS(hubsToSearch, result, systemLabel);
      } else {
         matchSystemLabel(hubsToSearch, result, systemLabel);
      }

      _logger.debug("processSystemLabel found {} datastores", result.size());
      // Every hub not selected gets a PropertyMismatchFault that carries the capability id and the
      // required property. For example, with hubs ds-1 and ds-2 and a label that matches only
      // ds-1, ds-2 receives the fault with the label as its one message value.
      for (CompatibilityResult compatibilityResult : hubsToSearch) {
         if(result.get(compatibilityResult.getHub().getHubId()) == null){
             PropertyMismatchFault systemLabelMismatchFault = new PropertyMismatchFault(
                     compatibilityResult.getHub(), 
                     capInstance.getId(), 
                     propInstance);
             
             String errorMessage = "Datastore does not satisfy compatibility since"
                     + "it does not match the system label "+systemLabel
                     + " in virtual machine profile.";
             systemLabelMismatchFault.setMessage(errorMessage);
             String[] values = {systemLabel};
             PBMUtil.populatePBMFaultMessage(systemLabelMismatchFault,  
                     "SystemLabelPropertyMismatchFault.locale", values);
             CompatibilityResultUtil.appendCompatibilityFaults(compatibilityResult, 
                     new MethodFault[] {systemLabelMismatchFault}, true);
          }
      }

      return result;
   }
   
}
