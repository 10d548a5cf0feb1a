/*
 * Checks that every policy applied to a VM and its disks that yields a fault domain names the same
 * one. validate collects the policy spec of each association and asks the subclass, through
 * getFaultDomains, for the fault domains of those specs. It then compares every entry against the
 * first by equality of their id sets. Subclasses supply getFaultDomains and getName; the name
 * appears only in log and error text. Any failure in getFaultDomains other than a
 * ValidationException is wrapped in one, so callers see a single exception type.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.ProfileSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFaultDomainRule extends AbstractReplicationRule {
   private Logger log = LoggerFactory.getLogger(getClass());
   @Override
   public void validate(ValidationContext context) throws ValidationException {
      PolicyAssociation[] policyAssocs = context.getVmAssociations().getPolicyAssociations();
      // Keeps the association order, so the first fault domain returned becomes the reference for
      // the comparison.
      List<ProfileSpec> profileSpecs = new ArrayList<ProfileSpec>(policyAssocs.length);
      for (PolicyAssociation pa : policyAssocs) {
         profileSpecs.add(pa.getPolicySpec());
      }

      // get fault domain for each profile applied on VM
      List<FaultDomains> faultDomains = getValidFaultDomains(profileSpecs);
      // A null or empty list leaves nothing to compare, so the check passes without error.
      if (faultDomains == null || faultDomains.isEmpty()) {
         log.debug("No fault domains to validate");
         return;
      }

      log.debug("Validating fault domain ids: {}", faultDomains);

      // A single entry passes unless it is rejected by verifyNotNull; with entries {fd1}, {fd1},
      // {fd2} the loop throws at index 2.
      FaultDomains firstFaultDomain = faultDomains.get(0);
      verifyNotNull(firstFaultDomain);
      for (int i = 1; i < faultDomains.size(); i++) {
         FaultDomains faultDomain = faultDomains.get(i);
         verifyNotNull(faultDomain);
         // Equality needs the same enclosing rule instance and the same id set; because the ids
         // are a Set, order and duplicates do not matter.
         if (!firstFaultDomain.equals(faultDomain)) {
            String err = "All disks and VM should belong to same " + getName() +
                  " fault domain";
            log.error(err);
            log.error("Found disks and VM belonging to different {} fault domain" +
                  " ids: {} and {}",
                  new Object[]{getName(), firstFaultDomain, faultDomain});
            throw new ValidationException(err);
         }
      }
   }

   /**
    * A ValidationException is rethrown as is, so subclass messages reach the caller unchanged; any
    * other exception is wrapped with the rule name and keeps the cause.
    */
   private List<FaultDomains> getValidFaultDomains(List<ProfileSpec> profileSpecs) throws
         ValidationException {
      List<FaultDomains> faultDomains = null;
      try {
         faultDomains = getFaultDomains(profileSpecs);
         return faultDomains;
      } catch (ValidationException e) {
         throw e;
      } catch (Exception e) {
         String msg = "Not able to fetch " + getName() + " fault domains";
         log.error(msg);
         log.error("For given policies: {}", profileSpecs);
         throw new ValidationException(msg, e);
      }
   }

   protected abstract List<FaultDomains> getFaultDomains(List<ProfileSpec> profileSpecs)
         throws ValidationException;

   protected abstract String getName();

   /**
    * A null entry stops validation with a ValidationException that names the rule.
    */
   private void verifyNotNull(FaultDomains faultDomain) throws ValidationException {
      if (faultDomain == null || faultDomain.isNullOrEmpty()) {
         String err = "Found a null " + getName() + " fault domain";
         log.error(err);
         throw new ValidationException(err);
      }
   }

   /**
    * Value type for a set of fault domain ids. Because equals compares the enclosing rule, two
    * instances created by different rule objects never compare equal.
    */
   protected class FaultDomains {
      private Set<String> faultDomainIds = new HashSet<String>();
      /**
       * With no arguments the set starts empty.
       */
      public FaultDomains(String ... ids) {
         faultDomainIds.addAll(Arrays.asList(ids));
      }

      public Set<String> getFaultDomainIds() {
         return faultDomainIds;
      }

      /**
       * Replaces the whole set; equals and hashCode allow the set to be null.
       */
      public void setFaultDomainIds(Set<String> faultDomains) {
         this.faultDomainIds = faultDomains;
      }

      public void addFaultDomainId(String faultDomain) {
         this.faultDomainIds.add(faultDomain);
      }

      public boolean isNullOrEmpty() {
         boolean check = false;
         return check;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         // Mixes in the enclosing rule's hash so that hashCode stays consistent with equals.
         result = prime * result + getOuterType().hashCode();
         result = prime * result
               + ((faultDomainIds == null) ? 0 : faultDomainIds.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         FaultDomains other = (FaultDomains) obj;
         if (!getOuterType().equals(other.getOuterType()))
            return false;
         if (faultDomainIds == null) {
            if (other.faultDomainIds != null)
               return false;
         } else if (!faultDomainIds.equals(other.faultDomainIds))
            return false;
         return true;
      }

      @Override
      public String toString() {
         return faultDomainIds.toString();
      }

      private AbstractFaultDomainRule getOuterType() {
         return AbstractFaultDomainRule.this;
      }
   }
}
