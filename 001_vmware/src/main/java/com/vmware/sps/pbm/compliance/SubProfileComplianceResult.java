package com.vmware.sps.pbm.compliance;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;

/**
 * The tag compliance result of one sub profile of a profile, for one entity. It says whether the
 * sub profile is the provisioned one (matched by the entity's storage) or not, so the compliance
 * provider can merge it with the storage provider's result for the entity.
 */
public class SubProfileComplianceResult extends ComplianceResult {

   private static final long serialVersionUID = 1L;

   /**
    * Name and namespace are final, so a different sub profile or namespace needs a new result
    * object.
    */
   private final String name;
   private final String namespace;
   private final boolean isProvisioned;

   /**
    * @param name the sub profile name
    * @param namespace the namespace of the capability that gave the result
    * @param isProvisioned true for the sub profile that the entity's storage matches
    */
   public SubProfileComplianceResult(String name, String namespace, boolean isProvisioned) {
      this.name = name;
      this.namespace = namespace;
      this.isProvisioned = isProvisioned;
   }

   /**
    * This is true only for the sub profile that the entity's storage matches. Callers use this
    * exact method name.
    */
   public boolean isProvsioned() {
      return isProvisioned;
   }
}
