package com.vmware.sps.pbm.compliance;

import com.vmware.pbm.util.PBMUtils;
import com.vmware.sps.pbm.PBMService;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.storage.common.data.ComplianceSubject;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Context is passed across ComplianceCheckFilter(s) and help
 * filters to prepare/update/communicate compliance information
 * need for compliance check algorithm.
 *
 */
public class ComplianceCheckContext {

   // result of compliance status need by algorithm
   private ComplianceResult[] _result;

   // this is the profile for which compliance is calculated
   private final CapabilityBasedProfile _currentProfile;

   // the containerId to subject map expected by VASA sp queryCompliance
   private Map<String, ArrayList<ComplianceSubject>> _containerToSubjectMap;

   // the map between uuid to sor
   private Map<String, ServerObjectRef> _objectMap;

   // the map between uuid to result that is from vasa
   private Map<String, ComplianceResult> _vasaComplianceResult;

   // map contains the container faults with corresponding uuid
   private Map<String, PBMFault> _faultMap;

   // map of sor and sub profile results
   private Map<ServerObjectRef, List<SubProfileComplianceResult>> _subProfileComplianceResult;
   
   // map of invalid sor id and compliance result for invalid entity scenarios (vc not added or vc session is broken)
   private Map<ServerObjectRef, ComplianceResult> _nonObjectComplianceResult;

   // map of entity id to associated profile id.
   private Map<String, String> _entityMap;

   private static Log _logger = LogFactory.getLog(ComplianceCheckContext.class);

   /**
    * The associated-profile query runs eagerly here, so building a context makes a blocking PBM
    * call and fails with its exception.
    */
   public ComplianceCheckContext(CapabilityBasedProfile profile, PBMService pbmService, List<ServerObjectRef> sorList)
         throws Exception {
      _currentProfile = profile;
      // Concurrent maps let filters update the context from several threads; _entityMap, built as
      // a plain HashMap, is read-only after construction.
      _objectMap = new ConcurrentHashMap<>();
      _containerToSubjectMap = new ConcurrentHashMap<>();
      _vasaComplianceResult = new ConcurrentHashMap<>();
      _nonObjectComplianceResult = new ConcurrentHashMap<>();
      _subProfileComplianceResult = new ConcurrentHashMap<>();
      _faultMap = new ConcurrentHashMap<>();
      _entityMap = getAssociatedProfile(pbmService, sorList);
   }

   /**
    * Returns profile id string for VM entity.
    *
    * @param sor
    * @return
    */
   public String getAssociatedProfileId(ServerObjectRef sor) {
      // Returns null for an entity with no associated profile, since only matched entities are
      // placed in the map.
      return _entityMap.get(sor.getKey());
   }

   /**
    * Returns map with entity id and associated profile id.
    * 
    * @return
    */
   public Map<String, String> getEntityProfileMap() {
      return _entityMap;
   }

   /**
    * Returns current profile for which compliance check is being
    * evaluated.
    *
    * @return
    */
   public CapabilityBasedProfile getCurrentProfile() {
      return _currentProfile;
   }

   /**
    * Set the final status result of compliance check for current
    * profile.
    *
    * @param compliance
    */
   public void setComplianceResult(ComplianceResult[] compliance) {
      _result = compliance;
   }

   /**
    * Returns the final status result of compliance check for
    * current profile.
    *
    * @return
    */
   public ComplianceResult [] getAllComplianceResult(){
      return _result;
   }

   /**
    * Sets object key,object reference combination
    *
    * @param diskUuid
    * @param obj
    */
   public void setObjectKey(String diskUuid, ServerObjectRef obj){
      this._objectMap.put(diskUuid, obj);
   }

   /**
    * Returns object reference on passing object key
    *
    * @param diskUuid
    * @return
    */
   public ServerObjectRef getObjectKey(String diskUuid){
      return this._objectMap.get(diskUuid);
   }

   /**
    * Returns object uuid with the given object reference
    *
    * @param sor
    * @return
    */
   public String getObjectUuidFromDiskMap(ServerObjectRef sor){
      // Linear scan with equals, so the cost grows with map size; if several uuids map to the same
      // reference, whichever the iteration reaches first is returned.
      for(Map.Entry<String, ServerObjectRef> entry: this._objectMap.entrySet()){
         if(entry.getValue().equals(sor)){
            return entry.getKey();
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Disk backing uuid not found for " + sor.getKey());
      }
      return null;
   }

   /**
    * Returns original container and list compliance subject of the profile
    *
    * @return
    */
   public Map<String, ArrayList<ComplianceSubject>> getComplianceSubject() {
      return _containerToSubjectMap;
   }

   /**
    * Add/update original container and list compliance subject of the profile
    *
    * @param subject
    * @param origContainerId
    */
   public void addComplianceSubject(
         ComplianceSubject subject,
         String origContainerId) {

      // The check-then-put is not atomic, so two concurrent adds for a new container can each
      // create a list and one subject is lost; the ArrayList itself is also unsynchronized.
      ArrayList<ComplianceSubject> l = null;
      // update if the container Id already exist
      if (this._containerToSubjectMap.containsKey(origContainerId)) {
         l = this._containerToSubjectMap.get(origContainerId);
      } else {
         l = new ArrayList<ComplianceSubject>();
      }
      l.add(subject);
      this._containerToSubjectMap.put(origContainerId, l);
   }

   /**
    * Adds/update compliance result from vasa
    *
    * @param uuid
    * @param c
    */
   public void setVasaComplianceResult(String uuid, ComplianceResult c) {
      _vasaComplianceResult.put(uuid, c);
   }

   /**
    * Returns compliance result from vasa
    *
    * @return
    */
   public Map<String, ComplianceResult> getVasaComplianceResult() {
      return _vasaComplianceResult;
   }

   /**
    * Returns subProfile compliance result for the corresponding sor
    *
    * @param sor
    * @return
    */
   public List<SubProfileComplianceResult> getSubProfileComplianceResult(ServerObjectRef sor) {
      return _subProfileComplianceResult.get(sor);
   }

   /**
    * Sets subProfile compliance result for the corresponding sor
    *
    * @param sor
    * @param result
    */
   public void setSubProfileComplianceResult(ServerObjectRef sor, List<SubProfileComplianceResult> result) {
      _subProfileComplianceResult.put(sor, result);
   }
   
   /**
    * Returns precomputed compliance result for invalid sors (vc not added or vc broken session is detected)
    * 
    * @param sor
    * @return
    */
	public ComplianceResult getNonObjectComplianceResult(
			ServerObjectRef sor) {
		return _nonObjectComplianceResult.get(sor);
	}

   /**
    * Sets compliance result for invalid sors
    * 
    * @param sor
    * @param result
    */
	public void setNonObjectComplianceResult(ServerObjectRef sor,
			ComplianceResult result) {
		_nonObjectComplianceResult.put(sor, result);
	}

   /**
    * Returns the container faults with corresponding uuid
    *
    * @return
    */
   public Map<String,PBMFault> getFaultMap(){
      return _faultMap;
   }

   /**
    * Adds/updates faults
    *
    * @param uuid
    * @param e
    */
   public void setFaultMap(String uuid, PBMFault e) {
      _faultMap.put(uuid, e);
   }

   /**
    * Return map of entity id and associated profileId.
    * 
    * @param pbmService
    * @param sorList
    * @return
    */
   private Map<String, String> getAssociatedProfile(final PBMService pbmService, List<ServerObjectRef> sorList)
         throws Exception {

      try {
         Future<QueryProfileResult[]> future = new BlockingFuture<QueryProfileResult[]>();
         // The call completes the BlockingFuture and get() then blocks until the result or failure
         // arrives.
         pbmService.getProfileManager().queryAssociatedProfiles(sorList.toArray(new ServerObjectRef[0]), future);
         QueryProfileResult[] result = future.get();
         Map<String, String> resultMap = new HashMap<>();

         // For each entity, only the first matching result is used and only its first profile id
         // is kept; an entity with no profile id is left unmapped.
         for (ServerObjectRef s : sorList) {
            for (QueryProfileResult queryProfileResult : result) {
               if (PBMUtils.areServerObjectRefsEqual(s, queryProfileResult.getObject())) {
                  if (queryProfileResult.getProfileId() != null && queryProfileResult.getProfileId().length > 0) {
                     resultMap.put(s.getKey(), queryProfileResult.getProfileId()[0].getUniqueId());
                  }
                  break;
               }
            }
         }
         return resultMap;
      } catch(ExecutionException e) {
         _logger.error("Execution exception occurred while querying for associated profiles", e);

         // Unwraps the cause so callers see the original exception; a cause that is an Error is
         // instead wrapped in a PBMFault.
         if (e.getCause() instanceof Exception) {
            throw (Exception)e.getCause();
         }
         PBMFault fault = new PBMFault();
         fault.initCause(e.getCause());
         throw fault;
      } catch (Exception e) {
         _logger.error("Exception occurred while querying for associated profiles", e);
         throw e;
      }
   }
}
