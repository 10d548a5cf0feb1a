/*
 * Fixed record of one label capability's label, description and MOID. It is built either from a
 * full Information object, whose label and description are copied, or from loose strings, in which
 * case no Information is kept.
 */
package com.vmware.sps.datastore;

import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StorageCapabilityInfo {

   private String _label;
   private String _description;
   private StorageLabelCapability.Information _information;
   private String _moId;

   public StorageCapabilityInfo(StorageLabelCapability.Information info, String moId) {
      _information = info;
      _label = info.getLabel();
      _description = info.getDescription();
      _moId = moId;
   }

   public StorageCapabilityInfo(String label, String description, String moId) {
      _label = label;
      _description = description;
      _moId = moId;
   }

   public String getLabel() {
      return _label;
   }

   public String getDescription() {
      return _description;
   }

   public StorageLabelCapability.Information getInformation() {
      return _information;
   }


   /**
    * Datastores come only from the Information, so an instance built from the string constructor
    * always returns null here.
    */
   public ManagedObjectReference[] getDatastore() {
      if (_information != null) {
         return _information.getDatastore();
      }
      return null;
   }

   public String getMoId() {
      return _moId;
   }
}
