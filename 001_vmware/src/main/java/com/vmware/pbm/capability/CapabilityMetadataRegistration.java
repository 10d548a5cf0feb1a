/*
 * Reads capability schema XML resources found next to this class on the classpath and turns each
 * into a CapabilityObjectSchema. It does this with a response unmarshaller for the version1 vmodl
 * version. It then registers the schemas with the CapabilityMetadataManager. The common schema is
 * loaded unconditionally, and failures are only logged. The PMem schema is loaded only when two
 * feature flags are on, through registerCapabilityObjectSchema, which rethrows its failures. Both
 * paths end in registerCapabilityMetadata, which groups schemas by schema id and waits on each
 * registration before starting the next. It logs rather than rethrows any error.
 */
package com.vmware.pbm.capability;

import com.ctc.wstx.stax.WstxInputFactory;
import com.google.common.base.Preconditions;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.version.version1;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this class to register capability metadata for any storage provider. This
 * is a utility class which parses capability metadata xml files, create
 * corresponding metadata objects and register them with PBM.
 */
public class CapabilityMetadataRegistration {

   private static Logger logger = LoggerFactory.getLogger(CapabilityMetadataRegistration.class);

   /**
    * A relative name, so getResourceAsStream resolves it inside this class's package.
    */
   private static final String COMMON_CAPABILITY_FILE = "CommonCapabilitySchema.xml";

   /**
    * Key for the vmodl version that every unmarshaller in this class is created for.
    */
   private static final Class<?> RESPONSE_UNMARSHALLER_VERSION = version1.class;

   private final CapabilityMetadataManager capabilityMetadataManager;
   private final VmodlContext vmodlContext;
   private final VmodlVersionMap vmodlVersionMap;

   /**
    * Constructs the CapabilityMetadataRegistration.
    *
    * @param capabilityMetadataManager the CapabilityMetadataManager to use
    */
   public CapabilityMetadataRegistration(CapabilityMetadataManager capabilityMetadataManager) {
      // Uses the process-wide vmodl context and version map, while the protected constructor lets
      // a caller supply its own.
      this(capabilityMetadataManager, VmodlContext.getContext(),
              VmodlVersionMap.Factory.getVmodlVersionMap());
   }

   protected CapabilityMetadataRegistration(CapabilityMetadataManager capabilityMetadataManager,
           VmodlContext vmodlContext, VmodlVersionMap vmodlVersionMap) {
      this.capabilityMetadataManager = Preconditions.checkNotNull(capabilityMetadataManager,
              "capabilityMetadataManager");
      this.vmodlContext = Preconditions.checkNotNull(vmodlContext, "vmodlContext");
      this.vmodlVersionMap = Preconditions.checkNotNull(vmodlVersionMap, "vmodlVersionMap");
   }

   /**
    * Registers VMWare common capability metadata with capability metadata
    * manager.
    */
   public void registerCommonCapabilityMetadata() {
      // try-with-resources closes the stream on every path; a missing resource yields null rather
      // than an exception, which the else branch handles.
      try (InputStream inputStream = getClass().getResourceAsStream(COMMON_CAPABILITY_FILE)) {
         if (inputStream != null) {
            XMLStreamReader reader = new WstxInputFactory().createXMLStreamReader(inputStream);
            Unmarshaller um = vmodlContext.createResponseUnmarshaller(vmodlVersionMap
                    .getVersion(RESPONSE_UNMARSHALLER_VERSION), null);
            // The cast assumes the document's root is a CapabilityObjectSchema; a
            // ClassCastException is not among the caught types and reaches the caller.
            CapabilityObjectSchema capabilityObjectSchema = (CapabilityObjectSchema) um
                    .unmarshal(null, reader);
            // The schema's own namespace doubles as the provider id passed to registration.
            String provId = capabilityObjectSchema.getNamespaceInfo().getNamespace();
            registerCapabilityMetadata(new CapabilityObjectSchema[] { capabilityObjectSchema },
                    provId);
            logger.debug("Registered VMWare common capability metadata.");
         } else {
            logger.error("Failed to locate common capability metadata file: {}",
                    COMMON_CAPABILITY_FILE);
         }
      } catch (XMLStreamException | UnmarshallException e) {
         // Parse failures are logged only, so the caller cannot tell that nothing was registered.
         logger.error("Failed to extract object from common capability metadata file", e);
      } catch (IOException e) {
         logger.error("Caught exception while accessing InputStream", e);
      }
   }

   /**
    * Registers SPBM PMEM capability metadata object schemas with capability
    * metadata manager.
    */
   public void registerPMemCapabilityMetadata() {
      // Both flags must be enabled; with either one off, only a debug line is written.
      if (Features.isEnabled("PMem") &&  Features.isEnabled("PMemV2")) {
         try {
            logger.debug("Registering VMWare PMEM capability metadata.");
            // A fresh unmarshaller is built on every call rather than kept in a field.
            Unmarshaller um = vmodlContext.createResponseUnmarshaller(
                vmodlVersionMap.getVersion(RESPONSE_UNMARSHALLER_VERSION), null);
            registerCapabilityObjectSchema(DefaultProfileEnums.PMEM.defaultSchemaFile(), um);
            logger.debug("Registered VMWare PMEM capability metadata.");
         } catch (Exception e) {
            // Catches everything registerCapabilityObjectSchema rethrows, including a missing
            // file, which is therefore logged twice: once there and once here.
            logger.error("Failed to get object from PMEM capability metadata file", e);
         }
      } else {
         logger.debug("PMEM feature is disabled.so no capability metadata");
      }
   }

   /**
    * This API registers SPBM capability Object Schema with capability metadata manager.
    *
    * @param resourceFile the schema file
    * @param um the unmarshaller
    * @return the capability object schema
    * @throws XMLStreamException if the file is corrupted
    * @throws IOException if the IO error occurs
    * @throws FileNotFoundException if the file is not found
    * @throws UnmarshallException if the file cannot be unmarshalled to Java object
    * @throws NullPointerException if the resourceFile is null
    */
   protected CapabilityObjectSchema registerCapabilityObjectSchema(File resourceFile, Unmarshaller um)
                throws XMLStreamException, UnmarshallException, IOException {
      // Checked before any IO, so a null file fails with this message instead of failing inside
      // getName.
      Objects.requireNonNull(resourceFile, "Schema file cannot be null");
      // Only the file's name is used, so new File("x/y/Schema.xml") looks up "Schema.xml" in this
      // class's package.
      try (InputStream inputStream = getClass().getResourceAsStream(resourceFile.getName())) {
         if (inputStream != null) {
            XMLStreamReader reader = new WstxInputFactory().createXMLStreamReader(inputStream);
            CapabilityObjectSchema capabilityObjectSchema = (CapabilityObjectSchema) um
                    .unmarshal(null, reader);
            registerCapabilityMetadata(new CapabilityObjectSchema[] { capabilityObjectSchema },
                    capabilityObjectSchema.getNamespaceInfo().getNamespace());
            return capabilityObjectSchema;
         } else {
            // Unlike the common-schema path, a missing resource here is an error that the caller
            // receives.
            throw new FileNotFoundException(
                       "Failed to locate capability metadata file: " + resourceFile);
         }
      } catch (XMLStreamException | FileNotFoundException | UnmarshallException e) {
         logger.error("Failed to extract schema object from capability metadata file: {}",
                    resourceFile, e);
         // Each failure is logged with the file and then rethrown unchanged, so the caller can
         // still react.
         throw e;
      } catch (IOException ioe) {
         logger.error("IO Error occured.Failed to extract schema from capability metadata file: {}",
                    resourceFile, ioe);
         throw ioe;
      }
   }

   /**
    * Registers CapabilityObjectSchemas with capability metadata manager by
    * schema ID.
    *
    * @param capabilityObjectSchemas the CapabilityObjectSchemas to be registered
    * @param provId the unique provider ID
    */
   private void registerCapabilityMetadata(CapabilityObjectSchema[] capabilityObjectSchemas,
                   String provId) {
      try {
         // Grouping by schema id means the manager is called once per distinct id rather than once
         // per schema.
         Map<String, Set<CapabilityObjectSchema>> schemaIdCapabilityObjectSchema = new HashMap<>();
         for (CapabilityObjectSchema capSchema : capabilityObjectSchemas) {
            // Null schemas or schemas without namespace info are skipped silently, and no
            // registration happens for them.
            if ((capSchema == null) || (capSchema.getNamespaceInfo() == null)) {
               continue;
            }
            String namespace = capSchema.getNamespaceInfo().getNamespace();
            String version = capSchema.getNamespaceInfo().getVersion();
            // Two schemas with the same namespace and version get the same id and share one set.
            String schemaId = PBMUtil.getSchemaId(namespace, version);
            Set<CapabilityObjectSchema> schemaSet = schemaIdCapabilityObjectSchema.get(schemaId);
            if (schemaSet == null) {
               schemaSet = new HashSet<>();
               schemaIdCapabilityObjectSchema.put(schemaId, schemaSet);
            }
            // The HashSet drops any schema that is equal to one already present.
            schemaSet.add(capSchema);
         }
         for (Map.Entry<String, Set<CapabilityObjectSchema>> entry : schemaIdCapabilityObjectSchema
                         .entrySet()) {
            Set<CapabilityObjectSchema> schemaSet = entry.getValue();
            CapabilityObjectSchema[] capabilityObjectSchema = schemaSet
                            .toArray(new CapabilityObjectSchema[0]);
            String schemaId = entry.getKey();
            // Every group is registered under the same provider id; with the one-element arrays
            // passed in this class there is at most one group.
            CapabilityProviderInfo provInfo = new CapabilityProviderInfo(provId, schemaId);
            CapabilityObjectMetadataInfo capMetadata = new CapabilityObjectMetadataInfo(
                            ResourceTypeEnum.STORAGE.toString(), capabilityObjectSchema);
            Future<Void> registrationFuture = new ClientFutureImpl<>();
            capabilityMetadataManager.registerCapabilityMetadata(provInfo, capMetadata,
                            registrationFuture);
            // get blocks until the manager finishes; an error from it ends the loop, so later
            // groups are not registered.
            registrationFuture.get();
         }
      } catch (Exception e) {
         // Registration errors stop here and never reach the callers' own catch blocks.
         logger.error("Exception while registering provider: {}", provId, e);
      }
   }
}
