/*
 * Decides whether a VASA provider is a persistence provider or a data-service provider when the
 * validation manager asks, and rejects providers whose capability schemas are inconsistent.
 * validate skips the schema query for VASA 1.0 providers. For the others it fetches the schemas
 * through the PolicyManager, classifies each schema and combines the results into one
 * VasaProviderType. Failures from the query or from the checks reach the caller as
 * ProviderValidationException.
 */
package com.vmware.sps.vp;

import com.vmware.pbm.util.PBMUtils;
import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.PersistenceBasedDataServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo;
import com.vmware.vim.sms.fault.ProviderValidationException;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.sms.provider.vasa.validation.ValidationRequest;
import com.vmware.vim.sms.provider.vasa.validation.ValidationResult;
import com.vmware.vim.sms.provider.vasa.validation.VasaProviderValidator;
import com.vmware.vim.storage.common.data.provider.VasaProviderType;
import com.vmware.vim.storage.common.util.Features;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides validation and retrieval of provider type
 */
public class VasaProviderValidatorImpl implements VasaProviderValidator {
   private StorageService storageService;

   private static final Logger logger = LoggerFactory.getLogger(VasaProviderValidatorImpl.class);

   /**
    * The storage service is kept even when the dataService feature is off and the validator is not
    * registered.
    */
   public VasaProviderValidatorImpl(StorageService storageService) {
      this.storageService = storageService;
      if (Features.isEnabled("dataService")) {
         logger.info("Registering " + getClass() + " as a validator.");
         storageService.getValidationManager().registerValidator(this);
      } else {
         logger.info("Data service is not enabled, not registering validator.");
      }
   }

   /**
    * Validates a vasa provider and returns its type
    */
   @Override
   public ValidationResult validate(ValidationRequest request) throws ProviderValidationException {
      ValidationResult result = new ValidationResult();

      ProviderSyncInfo vpSyncInfo = request.getProviderSyncInfo();
      String vpId = vpSyncInfo.getProviderId();

      VasaProviderType vpType = null;

      // Schemas are not queried from a vp whose vasa version is 1.0.
      // Return the vp type as PERSISTENCE.
      if ("1.0".equals(vpSyncInfo.getProviderVasaVersion())) {
         logger.info("Legacy 1.0 VP {}, returning type as PERSISTENCE", vpId);
         vpType = VasaProviderType.PERSISTENCE;
      } else {
         CapabilityObjectSchema[] schemas = retrieveCapabilitySchemas(vpId);
         vpType = validateSchemasAndDetermineVpType(schemas, vpId);
      }
      result.setVpType(vpType);

      return result;
   }

   /**
    * Retrieves the capability schemas from the vp
    */
   private CapabilityObjectSchema[] retrieveCapabilitySchemas(String vpId) throws ProviderValidationException {
      long startTime = System.currentTimeMillis();
      CapabilityObjectSchema[] capabilityObjectSchemas;

      // Any exception from the query, checked or not, is logged and rethrown wrapped, so validate
      // has a single failure type.
      try {
         capabilityObjectSchemas = storageService.getPolicyManager().queryCapabilitySchema(vpId);
      } catch (Exception e) {
         String errorMessage = "Unable to retrieve capability schemas from VP " + vpId;
         logger.error(errorMessage, e);
         throw new ProviderValidationException(e);
      }
      // A null array is logged as "null" instead of a count, then returned and rejected during
      // classification.
      logger.info("Received {} capabilityObjectSchemas from provider {} in {} ms",
            capabilityObjectSchemas != null ? capabilityObjectSchemas.length : "null", vpId,
            System.currentTimeMillis() - startTime);

      if (logger.isDebugEnabled()) {
         logger.debug("Received capabilityObjectSchemas {}", Arrays.toString(capabilityObjectSchemas));
      }

      return capabilityObjectSchemas;
   }

   /**
    * Validates the schemas retrieved from a VP, and returns the vpType
    */
   private VasaProviderType validateSchemasAndDetermineVpType(CapabilityObjectSchema[] schemas, String vpId)
         throws ProviderValidationException {
      // Null and empty arrays are rejected together, so classification never runs without schemas.
      if (schemas == null || schemas.length < 1) {
         throw new ProviderValidationException("Provider must expose at least one CapabilityObjectSchema");
      }

      boolean isPersistence = false;
      boolean isVaio = false;

      // Each schema sets one of two flags. A schema without a line of service counts as VAIO if
      // PBMUtils sees an IO filter namespace and as persistence otherwise. A schema with a line of
      // service counts by its LineOfServiceInfo subclass, and any other subclass fails at once.
      for (CapabilityObjectSchema schema : schemas ) {
         if (schema.getLineOfService() == null) {
            // No line of service: classify by namespace.
            String schemaNamespace = schema.getNamespaceInfo().getNamespace();
            if (PBMUtils.isIOFilterNamespace(schemaNamespace)) {
               isVaio = true;
            } else {
               isPersistence = true;
            }
         } else {
            // PersistenceBasedDataService or VaioDataService
            LineOfServiceInfo losInfo = schema.getLineOfService();
            if (losInfo instanceof PersistenceBasedDataServiceInfo ) {
               isPersistence = true;
            } else if (losInfo instanceof VaioDataServiceInfo) {
               // The comparison uses the enum constant's name, so a VaioDataServiceInfo reporting
               // exactly "PERSISTENCE" is refused.
               if (LineOfServiceInfo.LineOfServiceEnum.PERSISTENCE.name().equals(losInfo.getLineOfService())) {
                  throw new ProviderValidationException("Invalid VaioDataServiceInfo reported by VP with id=" + vpId
                        + ", contains PERSISTENCE line of service.");
               }
               isVaio = true;
            } else {
               throw new ProviderValidationException("Invalid LineOfServiceInfo, must be either VaioDataServiceInfo or NonVaioDataServiceInfo.");
            }
         }
      }

      // One PersistenceBasedDataServiceInfo schema plus one schema in an IO filter namespace sets
      // both flags and fails here.
      if (isPersistence && isVaio) {
         throw new ProviderValidationException(
               "Provider reported schemas are invalid, cannot have both Vaio and NonVaio schemas.");
      }

      // Schemas are compatible. Get the vpType.
      if (isPersistence) {
         // Exactly one flag is set at this point, because every schema either sets a flag or
         // throws and mixing was refused; all-persistence gives PERSISTENCE, all-VAIO gives
         // DATASERVICE.
         return VasaProviderType.PERSISTENCE;
      } else {
         return VasaProviderType.DATASERVICE;
      }
   }
}
