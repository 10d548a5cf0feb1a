package com.vmware.spbm.domain.policy.validation;

import com.google.common.base.Preconditions;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.StorageMain;
import com.vmware.vim.storage.common.security.privilege.PrivilegeChecker;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checker class that return the set of privileges to validate to the privilege manager based on the vaio line of
 * service.
 *
 */
public class VaioLOSChecker implements PrivilegeChecker<SubProfile> {
   private static final Logger logger = LoggerFactory.getLogger(VaioLOSChecker.class);

   private final String lineOfService;
   private final Set<String> privilegesToValidate;
   private ProfileProcessor profileProcessor;

   /**
    * Constructor
    *
    * @param lineOfService VAIO line of service
    * @param privilegesToValidate Set of privileges to validate
    */
   public VaioLOSChecker(final String lineOfService, final Set<String> privilegesToValidate) {
      this(lineOfService, privilegesToValidate, null);
   }

   /**
    * Constructor
    *
    * @param lineOfService line of service
    * @param privilegesToValidate set of privileges to validate
    * @param profileProcessor profileProcessor
    */
   public VaioLOSChecker(final String lineOfService, final Set<String> privilegesToValidate,
                         final ProfileProcessor profileProcessor) {
      Preconditions.checkArgument(lineOfService != null, "lineOfService cannot be null");
      Preconditions.checkArgument(privilegesToValidate != null, "privileges cannot be null");

      this.lineOfService = lineOfService;
      this.privilegesToValidate = privilegesToValidate;
      this.profileProcessor = profileProcessor;
   }

   /**
    * Return a set of privileges, based on the LOS.
    */
   @Override
   public Set<String> apply(final SubProfile subProfile) {
      // The processor is resolved on first use so instances built without one still work once
      // StorageMain is available.
      Preconditions.checkNotNull(subProfile, "subProfile");
      if (this.profileProcessor == null) {
         this.profileProcessor = StorageMain.getprofileProcessor();
      }
      // The first matching capability decides; the rest are not examined.
      for (final CapabilityInstance capInstance : subProfile.getChildren()) {
         try {
            if (capInstance.isVaioLineOfService(this.lineOfService, this.profileProcessor)) {
               logger.debug("Vaio filter type {} matched, returning {} privileges.", this.lineOfService,
                   this.privilegesToValidate);
               return this.privilegesToValidate;
            }
         } catch (final Exception e) {
            logger.error("Checking VAIO LineofService failed for {}", capInstance, e);
            return this.privilegesToValidate;
         }
      }
      // No capability of this line of service means no extra privileges for this SubProfile.
      return Collections.emptySet();
   }
}
