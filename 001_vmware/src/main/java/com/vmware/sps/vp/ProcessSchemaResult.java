/*
 * Gathers the results of schema processing: schemas and IoFilter capability records are appended
 * in call order, and a flag marks the provider as an internal IoFilter one.
 */
package com.vmware.sps.vp;

import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for storing the process schema results.
 */
class ProcessSchemaResult {
   private static final Logger logger = LoggerFactory.getLogger(ProcessSchemaResult.class);

   private List<CapabilityObjectSchema> newSchemaList;
   private List<IoFilterCapabilityInfo> ioFilterCapabilityInfoList;
   /**
    * Starts false; setAsInternalIofilterVp is the only way to change it, and nothing resets it.
    */
   private boolean isInternalIofilterVp;

   public ProcessSchemaResult() {
      newSchemaList = new ArrayList<CapabilityObjectSchema>();
      ioFilterCapabilityInfoList = new ArrayList<IoFilterCapabilityInfo>();
      isInternalIofilterVp = false;
   }

   public void addSchema(CapabilityObjectSchema schema) {
      logger.debug("Adding schema {}", schema);
      newSchemaList.add(schema);
   }

   public void addIoFilterCapInfo(IoFilterCapabilityInfo ioFilterCapabilityInfo) {
      logger.debug("Adding IoFilterCapabilityInfo {}", ioFilterCapabilityInfo);
      ioFilterCapabilityInfoList.add(ioFilterCapabilityInfo);
   }

   /**
    * Returns the backing list itself, so callers that modify it change this result.
    */
   public List<IoFilterCapabilityInfo> getIoFilterCapInfoList() {
      return ioFilterCapabilityInfoList;
   }

   public CapabilityObjectSchema[] getSchemas() {
      // The array is sized to the list so toArray fills it directly; no schemas gives a
      // zero-length array, never null.
      return newSchemaList.toArray(new CapabilityObjectSchema[newSchemaList.size()]);
   }

   public boolean isInternalIofilterVp() {
      return isInternalIofilterVp;
   }

   public void setAsInternalIofilterVp() {
      this.isInternalIofilterVp = true;
   }
}
