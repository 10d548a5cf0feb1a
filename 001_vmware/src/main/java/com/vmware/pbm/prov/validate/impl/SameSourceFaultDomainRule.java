/*
 * Supplies the source fault domain to AbstractFaultDomainRule, so that all replicating policies of
 * a VM must share one source fault domain id. For each profile spec it builds a single-id
 * FaultDomains from the replication spec's group id. Specs that are not defined profiles, or that
 * have no replication spec, are skipped. A replication spec that lacks its group id or fault
 * domain id throws.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SameSourceFaultDomainRule extends AbstractFaultDomainRule {
   private Logger log = LoggerFactory.getLogger(SameSourceFaultDomainRule.class);

   @Override
   protected String getName() {
      // Appears in base messages, for example "All disks and VM should belong to same source fault
      // domain".
      return "source";
   }

   @Override
   protected List<FaultDomains> getFaultDomains(List<ProfileSpec> profiles)
                                                      throws ValidationException {
      // The list may end up empty when no spec replicates, and the base rule then passes.
      List<FaultDomains> faultDomains = new ArrayList<FaultDomains>(profiles.size());
      for (ProfileSpec profileSpec : profiles) {
         FaultDomains sourceFaultDomain = getSourceFaultDomain(profileSpec);
         if (sourceFaultDomain != null)  {
            faultDomains.add(sourceFaultDomain);
         }
      }
      return faultDomains;
   }

   private FaultDomains getSourceFaultDomain(ProfileSpec profileSpec)
                                                throws ValidationException {
      if (profileSpec != null && profileSpec instanceof DefinedProfileSpec) {
         DefinedProfileSpec definedProfile = (DefinedProfileSpec) profileSpec;
         ReplicationSpec replSpec = definedProfile.getReplicationSpec();
         if (replSpec == null) {
            // non-replicating profile
            return null;
         }
         ReplicationGroupId sourceGroupId = replSpec.getReplicationGroupId();
         if (sourceGroupId == null) {
            String msg = "ReplicationGroupId missing in ReplicationSpec";
            log.error("{}. ProfileSpec: {}", msg, profileSpec);
            throw new ValidationException(msg);
         }
         FaultDomainId sourceFaultDomainId = sourceGroupId.getFaultDomainId();
         if (sourceFaultDomainId == null) {
            String msg = "FaultDomainId missing in ReplicationSpec";
            log.error("{}. ProfileSpec: {}", msg, profileSpec);
            throw new ValidationException(msg);
         }
         // Specs with ids fd1 and fd1 yield equal FaultDomains; fd1 and fd2 make the base rule
         // throw.
         return new FaultDomains(sourceFaultDomainId.getId());
      }
      return null;
   }
}
