/*
 * Handles placement for a provider through the shared VasaProcessor; the other operations do no
 * provider work. getCompatibilityResults wraps all of the policy blob's capability instances into
 * one subprofile, maps it to the VMODL constraint type, and runs processVasa20 over a
 * MatchingContext that holds the VC query, the PBM service, the candidate hubs and that
 * constraint. The context then holds the compatibility results and the matching hubs. The error on
 * the result of each matching hub is cleared, so only hubs that did not match keep the error the
 * processor set. Compliance returns an empty set, replication-group queries throw NotSupported,
 * and reconfigure notification does nothing.
 */
package com.vmware.spbm.domain.vp;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.StorageMain;
import com.vmware.sps.pbm.placement.MatchingContext;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.pbm.placement.VasaProcessor;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VASA20Provider extends VendorProvider {

   //Singleton instance
   protected static VASA20Provider instance = new VASA20Provider();

   private VASA20Provider() {

   }
   
   /**
    * Returns a new empty set on each call, whatever the subjects are.
    */
   @Override
   public Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor, PolicyBlob blob, Set<EntitySubject> entitySubjects)
         throws Exception {
      //No compliance results are produced for VASA 2.0
      Set<ComplianceResult> result = new HashSet<ComplianceResult>();
      return result;
   }

   /**
    * Throws NotSupported for any input, before the arguments are looked at.
    */
   @Override
   public Set<QueryReplicationGroupResult> queryReplicationGroups(ProfileProcessor profileProcessor, PolicyBlob policyBlob,
         Set<EntitySubject> entitySubjects) throws Exception {
      throw new NotSupported();
   }

   @Override
   public List<CompatibilityResult> getCompatibilityResults(ProfileProcessor profileProcessor, PolicyBlob policyBlob,
         List<PlacementHubSubject> hubSubjects) throws Exception {
      //Performance logging
      SimpleTimeCounter counter = new SimpleTimeCounter(getClass().getName() + ": [getCompatibilityResults]");

      _logger.debug("[getCompatibilityResults] Requested, for VP: {}, hub subjects: {}", toString(), hubSubjects);
      try {
         // The processor comes from a static accessor on StorageMain rather than from the
         // ProfileProcessor passed in.
         VasaProcessor processor = StorageMain.getVasaProcessor();

         //Create subprofile from policy
         List<CapabilityInstance> instances = new ArrayList<>(policyBlob.getCapabilityInstances());
         // All capability instances of the blob go into one subprofile, copied into a new list
         // first so that the builder gets a List.
         SubProfile subprofile = new SubProfile.Builder("vasa20 subprofile", instances).build();

         //Convert to VMODL subProfile
         SubProfileCapabilityConstraints.SubProfile vmodlSubProfile = DozerBeanMapperSingleton.getInstance().map(subprofile, SubProfileCapabilityConstraints.SubProfile.class);

         //Wrap in array
         SubProfileCapabilityConstraints.SubProfile[] vmodlSubProfileArr = new SubProfileCapabilityConstraints.SubProfile[]{vmodlSubProfile};

         //Convert to correct subprofile type
         SubProfileCapabilityConstraints constraint = new SubProfileCapabilityConstraints();
         // The constraint holds exactly one subprofile, the same array that is also passed to
         // processVasa20 below.
         constraint.setSubProfiles(vmodlSubProfileArr);

         //PBM hubs associated with subjects.
         List<PlacementHub> hubs = ComplianceUtil.getHubsFromHubSubjects(hubSubjects);

         //Create MatchingContext which wraps all information
         MatchingContext context = new MatchingContext(profileProcessor.getVcQuery(), profileProcessor.getPbmService(), hubs.toArray(new PlacementHub[hubs.size()]), constraint);

         //Call VasaProcessor
         processor.processVasa20(context, vmodlSubProfileArr);

         //process result
         List<CompatibilityResult> compatibilityResults = Arrays.asList(context.getCompatibilityResults());
         // Hubs the processor judged to satisfy the constraint; the results list covers the
         // candidate hubs, not only these.
         PlacementHub[] matchingHubs = context.getMatchingHubs();

         //Clear the error on the result of each matching hub
         Map<String, List<CompatibilityResult>> resultMap = ComplianceUtil.aggregateByHubId(compatibilityResults);
         for (PlacementHub matchingHub : matchingHubs) {
            String hubId = matchingHub.getHubId();

            // Results are grouped by hub id so that each matching hub can be found by its id.
            List<CompatibilityResult> existingResult = resultMap.get(hubId);

            // Each matching hub must have exactly one result; two results for one hub throw an
            // IllegalArgumentException, which the catch below turns into error results.
            Preconditions.checkArgument(existingResult.size() == 1,
                  "Only one compatibility result can exist for a hub");
            // Mutates the result object inside the list that is returned, so clearing the error
            // here shows up in the returned results.
            existingResult.get(0).setError(null);
         }

         // Arrays.asList gives a fixed-size list backed by the context's array, so callers cannot
         // add or remove elements.
         return compatibilityResults;
      } catch (Exception ex) {
         // Any failure, from building the subprofile through clearing the errors, is logged and
         // answered with error results built from the hub subjects.
         _logger.error("Error occurred during getCompatibilityResults", ex);

         return ComplianceUtil.constructCompatibilityResult(hubSubjects, ex, null);
      } finally {
         counter.stop();
      }
   }  

   /**
    * Returns without doing anything for every input, including null.
    */
   @Override
   public void postPolicyReconfigureNotify(ProfileProcessor profileProcessor, ReplicationManager replicationManager,
         Set<EntityAssociationOperation> entityAssociations, UserAuth userAuth) {
      // Do nothing intentionally for VASA 2.0
   }
}
