/*
 * Runs one vSAN compliance query for a batch of entities and keeps the outcome for callers to read
 * through the getters. run() groups the entity subjects by backing object id and builds one
 * ComplianceSubject per entity. It then queries storageService for the container and fans each
 * returned result out to every entity that shares its backing object, filling the profile, hub and
 * result maps. Any exception is caught and stored in fault instead of being thrown, so callers
 * should check getFault after run before trusting the maps, which may be empty or partly filled.
 */
package com.vmware.sps.pbm.compliance;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.data.ComplianceSubject;
import com.vmware.vim.storage.common.data.policy.compliance.EntityComplianceResult;
import com.vmware.vim.storage.common.fault.NotFound;
import com.vmware.vim.storage.common.logging.Level;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

public class VsanComplianceTask extends BaseComplianceTask {

   private static final Logger log = SPSLoggerFactory.getLogger(VsanComplianceTask.class);

   private ComplianceCheckContext context;
   protected StorageService storageService;
   private VcQuery vcQuery;

   private List<ServerObjectRef> entities;
   private Map<String, EntitySubject> entitySubjectMap;
   private String containerId;

   // entityId -> profile unique id
   private Map<String, String> entityProfileMap = new HashMap<>();

    // entityId (i.e. folder-url, datastore-url) -> (containerId, datastore-hub)
    private Map<String, Pair<String, PlacementHub>> entityHubMap = new HashMap<>();

   /**
    * Keyed by the result's entity key, which is a backing object id, so entities that share one
    * object share one entry.
    */
   private Map<String, ComplianceResult> complianceResultMap;

   /**
    * Stays null unless run catches an exception.
    */
   private Exception fault;

   public VsanComplianceTask(List<ServerObjectRef> entities, StorageService storageService,
                             ComplianceCheckContext context, Map<String, EntitySubject> entitySubjectMap,
                             String containerId, VcQuery vcQuery) {
      this.entities = entities;
      this.storageService = storageService;
      this.context = context;
      this.vcQuery = vcQuery;
      this.entitySubjectMap = entitySubjectMap;
      // The "#none#" marker is stored as null, so the query below receives a null container id.
      this.containerId = containerId.equals("#none#") ? null : containerId;
      this.complianceResultMap = new HashMap<String, ComplianceResult>();
   }

   @Override
   public void run() {

      try (SimpleTimeCounter taskCounter = new SimpleTimeCounter("VsanComplianceTask",
                                            log, Level.DEBUG, "ContainerId: {}", containerId)) {
         log.info("Running VsanComplianceTask for following entities: {}", entities);

         // Several entity subjects can point at one backing object, so each backing object id maps
         // to a list of subjects.
         Map<String, List<EntitySubject>> backingObjectIdToEntityMap = entitySubjectMap.entrySet()
               .stream().map(entry -> entry.getValue())
               .collect(Collectors.groupingBy(subject -> subject.getVmObject()));

         // Create ComplianceSubject list
         List<ComplianceSubject> complianceSubjectList = entities
                               .stream()
                               .map(entity -> entitySubjectMap.get(entity.getKey()).getVmObject())
                               .collect(Collectors.toList())
                               .stream()
                               .map(objectId -> {
                                  // One subject per requested entity, with no deduplication. Every
                                  // entity key must be present in entitySubjectMap, or the lookup
                                  // above fails and the outer catch records the fault.
                                  ComplianceSubject cs = new ComplianceSubject();
                                  cs.setObjectId(new String[] {objectId});
                                  return cs;
                               })
                               .collect(Collectors.toList());

         // If the query returns null, nothing is recorded and all three maps stay empty.
         ComplianceResult[] complianceResults = null;

         try (
            // get profile compliance status using vSAN's extended APIs (ONLY for vSAN)
            SimpleTimeCounter queryCounter = new SimpleTimeCounter("VsanComplianceTask#queryComplianceResult",
                                                  log, Level.INFO, "ContainerId: {}", containerId)) {
            // The profile under check from the context is passed through unchanged.
            complianceResults = storageService.queryComplianceResult(
                  containerId, complianceSubjectList.toArray(new ComplianceSubject[complianceSubjectList.size()]),
                  context.getCurrentProfile());
         }

        // queryComplianceResult above may return null. We should handle it safely
        if (complianceResults != null) {

            // Each result's entity key is a backing object id, and it is looked up in the grouping
            // built above to find the entities it covers.
            for (ComplianceResult cr : complianceResults) {

                // It is possible that more then 1 entity are associated with same backing object, e.g. 2 vmdks belonging to same vv
                List<EntitySubject> esList = backingObjectIdToEntityMap.get(cr.getEntity().getKey());
                for (EntitySubject es : esList) {
                    // The profile map is keyed by the entity's own key, while the result and hub
                    // maps use the backing object key.
                    String sorKey = es.getEntity().getKey();
                    ProfileId sorProfile = cr.getProfile();
                    if (sorProfile != null) {
                        entityProfileMap.put(sorKey, sorProfile.getUniqueId());
                    }

                    Exception[] errorCause = cr.getErrorCause();

                    // File Share related compliance results need type casts to reach their container id
                    if (es.getEntity().getObjectType().equals(ServerObjectRef.ObjectType.fileShareId.toString())) {
                        // Only the first cause is checked. On NotFound, continue also skips the
                        // complianceResultMap put, so that entity gets no result entry at all.
                        if (errorCause != null && (Object) errorCause[0] instanceof NotFound) {
                            log.error("{} is not found by VP", cr.getEntity().getKey());
                            continue;
                        }
                        // The cast goes through Object because ComplianceResult is not statically
                        // an EntityComplianceResult. A result of another type throws here, and the
                        // outer catch records it. This local variable shadows the containerId
                        // field.
                        String containerId = ((EntityComplianceResult) (Object) cr).getContainerId().getId();
                        Preconditions.checkArgument(containerId != null, "Container id is null");
                        // The file service container id may come without the vsan: prefix
                        if (!containerId.startsWith("vsan:")) {
                            // For example, an id "abc" becomes "vsan:abc" before the datastore
                            // lookup.
                            containerId = "vsan:" + containerId;
                        }
                        // The container id is resolved to its datastore moref, and that moref is
                        // converted to a placement hub.
                        ManagedObjectReference dsMoRef = vcQuery.getDatastoreForContainer(containerId);
                        PlacementHub dsHub = PBMUtils.convertMorefToHub(dsMoRef);
                        log.info("For {} {}, containerId: {}, datastore: {}", es.getEntity().getObjectType(),
                           es.getEntity().getKey(), containerId, dsHub.getHubId());
                        entityHubMap.put(cr.getEntity().getKey(), Pair.of(containerId, dsHub));
                    }

                    // map exceptions to vmodl Faults
                    if (errorCause != null) {
                        // The conversion is applied to cr itself. A later entity sharing this
                        // result then reads the already converted causes at the getErrorCause call
                        // above.
                        cr.setErrorCause(ExceptionUtil.convertExceptionStack(errorCause, MethodFault.class));
                    }

                    // For shared backing objects, this put repeats with the same key and the same
                    // result object.
                    complianceResultMap.put(cr.getEntity().getKey(), cr);
                }
            }
        }

         log.info("vSAN profile association data : {}", entityProfileMap);
         log.trace("[VsanComplianceTask] _vasaComplianceResult : {}", complianceResultMap);
      } catch (Exception e) {
         // Catching here means one failed batch is reported through getFault rather than
         // propagated out of run.
         log.error("VsanComplianceTask failed!", e);
         fault = e;
      }
   }

   /**
    * This and the following getters return the task's own maps and list, not copies, and they are
    * meaningful only after run has finished.
    */
   public Map<String, String> getEntityProfileMap() {
      return entityProfileMap;
   }

   public List<ServerObjectRef> getEntities() {
      return entities;
   }

   public Map<String, ComplianceResult> getComplianceResultMap() {
      return complianceResultMap;
   }

   public Exception getFault() {
      return fault;
   }

    public Map<String, Pair<String, PlacementHub>> getEntityHubMap() {
        return entityHubMap;
    }

}
