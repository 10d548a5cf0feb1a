package com.vmware.sps.pbm.placement;

import com.vmware.sps.fault.QsQueryRuntimeException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.fault.CapabilityProfilePropertyMismatchFault;
import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.fault.IncompatibleVendorSpecificRuleSet;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MatchingContext 
 *   1. Stores inputs to SPBM matching operation.  
 *   2. Stores the matching result. PlacementProcessors take this 
 *      context, update it and pass it on 
 */
public class MatchingContext {
   /* Services */
   private PBMService _pbmService;
   private VcQuery _vcQuery;
   
   private SubProfileCapabilityConstraints _capabilityConstraints;

   /* compatibilityResults is input */
   private CompatibilityResult[] compatibilityResults;

   /* Storage for intermediate results */
   HashMap<String, PlacementHub> _matchingHubs;
   /**
    * Set by the VASA processor; updateFaultsForHubs reads it to decide whether VASA mismatch
    * faults become vendor rule set faults.
    */
   private boolean isVasaProcessorUsed;
   private static final Log _logger = LogFactory.getLog(MatchingContext.class);
   /**
    * Constructor.
    * @param vcQuery
    * @param pbmService
    * @param hubsToSearch
    * @param constraints
    */
   public MatchingContext(VcQuery vcQuery, PBMService pbmService, PlacementHub[] hubsToSearch,
            SubProfileCapabilityConstraints constraints) {
      this._vcQuery = vcQuery;
      this._pbmService = pbmService;
      // Hubs are wrapped in compatibility results before init, because validateHubs reads them.
      compatibilityResults = PBMUtil.getCompatibilityResult(hubsToSearch);
        this._capabilityConstraints = constraints;
        init();
   }
   

   
   /**
    * Construction fails with InvalidArgument if hubs are missing or not all of the datastore type,
    * so a built context always has at least one datastore hub.
    */
   private void init()  {
      _matchingHubs = new HashMap<String, PlacementHub>();

      // Make sure the MatchingContext is valid
      validateHubs();
   }
   
   public SubProfileCapabilityConstraints getCapabilityConstraints() {
      return _capabilityConstraints;
   }
   
   /**
    * Adds the given matching hubs to the context
    * @param matchingHubs
    */
   public void addMatchingHubs(Map<String, PlacementHub> matchingHubs) {
      // Keyed by hub id, so adding the same hub from several processors keeps one entry.
      _matchingHubs.putAll(matchingHubs);
   }
   
   /**
    * Returns all matching hubs
    * @return matching hubs
    */
   public PlacementHub[] getMatchingHubs() {
      return _matchingHubs.values().toArray(new PlacementHub[0]);
   }
   
   /**
     * Returns all Compatibility Result
   * @return compatibility results
   */
  public CompatibilityResult[] getCompatibilityResults() {
      return compatibilityResults;
  }
   
  public void setVasaProcessorUsed(boolean isVasaProcessorUsed) {
    this.isVasaProcessorUsed = isVasaProcessorUsed;
 }


   /**
     * Ensure that hubs are provided and that all of them are of the datastore hub type.
     */
   private void validateHubs() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Validating matching request...");
      }

      // Ensure placement hubs are provided
      CompatibilityResult[] hubs = getCompatibilityResults();
      if (hubs == null || hubs.length == 0) {
         _logger.error("No placement hubs specified");
         throw new InvalidArgument("hubs");
      }
      
      for(CompatibilityResult compatibilityResult : hubs) {
         PlacementHub hub = compatibilityResult.getHub();
         
         // Check that all hubs are of the datastore hub type
         if (!hub.getHubType().equals(CommonVpxType.DATASTORE_TYPE)) {
        	 _logger.error("Invalid placement hub type: " + hub.getHubType());
        	 throw new InvalidArgument("hubs");
         }
      }
   }

   /**
     * All Fault by default adds to specific Fault.
     * PBM would convert that specific fault based on 
     * requirements.
     * In-case PBM does not convert the specific fault
     * to vendor rule set fault, the PBM by default
     * converts the specific fault to vanilla generic fault
     */
    public void updateFaultsForHubs(){
      // Meant to run after all processors. Matching hubs end with no errors; non-matching hubs
      // keep their specific faults or get a generic one.
      for(CompatibilityResult hub : compatibilityResults){
         // Matching is decided by hub id only, the key used by _matchingHubs.
         if(_matchingHubs.get(hub.getHub().getHubId())!= null){
            /**
             * Hub is compatible - if that hub is object
             * based data container and DCM on profile then
             * check whether DCM is a supported
             */
            boolean isObjectBasedContainer = isObjectBasedContainer(hub.getHub().getHubId());
            if(isObjectBasedContainer){ 
               // Only the first CapabilityProfilePropertyMismatchFault on the hub is used.
               boolean isVasaMismatch = false;
               CapabilityProfilePropertyMismatchFault mismatchFault = null;
               //Check if the faults are created by the VASA processor
               if(hub.getError() != null){
                  for(Exception fault : hub.getError()){
                     if(fault instanceof CapabilityProfilePropertyMismatchFault){
                        isVasaMismatch = true;
                        mismatchFault = (CapabilityProfilePropertyMismatchFault)fault;
                        break;
                     }
                  }
               }
               //Processor is used and VASA has issues - may be this is a issue
               if(isVasaProcessorUsed && isVasaMismatch){
                  try{                    
                     IncompatibleVendorSpecificRuleSet fault = new IncompatibleVendorSpecificRuleSet(hub.getHub(), 
                                                                                                     mismatchFault.getCapabilityInstanceId(),   
                                                                                                     mismatchFault.getRequirementPropertyInstance(),
                                                                                                     mismatchFault.getResourcePropertyInstance()
                                                                                                     );
                     
                     ExtendedElementDescription reqPropertySummary =  PBMUtil.getPropertySummary(_pbmService,
                                                                                      mismatchFault.getCapabilityInstanceId(),                    
                                                                                      mismatchFault.getRequirementPropertyInstance());

                     CapabilityMetadata capabilityMetadata  = PBMUtil.getCapabilityMetaData(_pbmService, mismatchFault.getCapabilityInstanceId());
                     
                     // Positional values for the IncompatibleVendorSpecificRuleSet.locale message:
                     // requirement label, required value, capability id, requirement label,
                     // supported value.
                     String[] values =  {reqPropertySummary.getLabel(),
                                        (String)mismatchFault.getRequirementPropertyInstance().getValue().toString(),
                                        mismatchFault.getCapabilityInstanceId().getId(),
                                        reqPropertySummary.getLabel(),
                                        (String)mismatchFault.getResourcePropertyInstance().getValue().toString()};
                     
                     StringBuffer buff = new StringBuffer();
                     buff.append("Datastore does not satisfy required property \"");
                     buff.append(reqPropertySummary.getLabel());
                     buff.append("\" of value belonging to capability \"");
                     buff.append(capabilityMetadata.getSummary().getLabel());
                     buff.append("\". The supported \"");
                     buff.append(reqPropertySummary.getLabel());
                     buff.append("\" is of value \"");
                     buff.append((String)mismatchFault.getResourcePropertyInstance().getValue().toString());
                     buff.append("\".");
                     buff.append("However, the datastore matches other rule set. So, an empty profile blob will be sent during provisioning, if object-based datastore selected.");
                     fault.setMessage(buff.toString());
                     
                     PBMUtil.populatePBMFaultMessage(fault, 
                                                         "IncompatibleVendorSpecificRuleSet.locale", 
                                                         values);
                     CompatibilityResultUtil.appendCompatibilityFaults(hub, new MethodFault[]{fault}, false);
                  } catch (PBMFault e) {
                     _logger.error("[updateFaultsForHubs] exception occured", e);
                  }
               }
            }
            hub.setError(null);
            continue;
         }
         // Hubs that already carry a specific fault, for example a system label mismatch, keep it
         // and get no generic CompatibilityCheckFault.
         if (!(hub.getError() != null && hub.getError().length != 0)){
            //Non-matching hub without any specific fault gets
            //a vanilla DS fault
            CompatibilityCheckFault fault = new CompatibilityCheckFault(hub.getHub());
            String faultMessage = "Datastore does not match current VM policy.";
            fault.setMessage(faultMessage);
            PBMUtil.populatePBMFaultMessage(fault,"CompatibilityCheckFault.summary", null);
            CompatibilityResultUtil.appendCompatibilityFaults(hub, new MethodFault[]{fault}, true);
         }
      }
    }
    
    /**
     * Checks whether the datastore is a VSAN or VVOL datastore
     * @param hubId
     * @return true for object based containers
     */
    private boolean isObjectBasedContainer(String hubId){
       // A failed type query is logged and treated as not object based, so no vendor rule set
       // fault is considered for that hub.
       try {
           String datastoreType = _vcQuery.getDatastoreType(hubId);
           if (datastoreType != null) {
           if (DatastoreType.VSAN.getValue().equals(datastoreType)
                   || DatastoreType.VVOL.getValue().equals(datastoreType)) {
               return true;
           }
           }
       } catch (QsQueryRuntimeException e) {
           _logger.error("Failed to check if the datastore is a object based container "
                       + e.getCause());
       }
       return false;
    }


}
