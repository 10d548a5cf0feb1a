/*
 * Implements a storage label capability as a managed object that holds a label, a description and
 * an in-memory list of datastore references, and returns them through Future-based getters and
 * queries. associateDatastore validates its input and skips duplicates. It then detaches each
 * datastore from any custom capability the parent service reports for it, stores a copy stamped
 * with the vCenter GUID, and pushes the rebuilt information to the inventory service.
 * dissociateDatastoreInt removes entries by value and pushes an update only when something was
 * removed. The object type given to setObjType travels with every inventory update and stays null
 * if never set.
 */
package com.vmware.sps.datastore;

import com.vmware.sps.InventoryService;
import com.vmware.sps.compliance.DatastoreValidator;
import com.vmware.sps.compliance.Validator;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.datastore.StorageLabelCapability_Impl;
import com.vmware.vim.binding.sps.datastore.CustomLabelCapability;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageLabelCapabilityImpl extends ManagedObjectBase implements
      StorageLabelCapability {
   protected String _label;
   protected String _description;
   protected String _moId; // moId of sps managed object

   /**
    * Object type tag passed to the inventory service with each update; null until setObjType is
    * called.
    */
   protected String _objType;

   /**
    * Associated datastores; entries are compared by value only, and only the validated
    * associateDatastore path avoids duplicates.
    */
   protected List<ManagedObjectReference> _allDatastore;

   // StorageCapabilityService Ptr
   protected StorageCapabilityService _parent;
   protected static final Log _logger = LogFactory
         .getLog(StorageLabelCapabilityImpl.class);

   private Validator<ManagedObjectReference[]> _datastoreValidator ;
   private InventoryService _inventoryService;

   public StorageLabelCapabilityImpl(StorageCapabilityService server,
                                    InventoryService inventoryService,
         StorageCapabilityInfo info) {
      // Registers under the stored moId with this server's GUID; the validator wraps the same
      // inventory service that later receives updates.
      super(info.getMoId(), SpsConfiguration.getServerGuid());
      this._label = info.getLabel();
      this._description = info.getDescription();
      this._moId = info.getMoId();

      this._allDatastore = new ArrayList<ManagedObjectReference>();
      this._parent = server;
      _inventoryService = inventoryService;
      _datastoreValidator = new DatastoreValidator(_inventoryService);
   }

   public void setObjType(String objType) {
      this._objType = objType;
   }

   @Override
   public void getDescription(Future<String> description) {
      description.set(_description);
   }

   @Override
   public void getLabel(Future<String> label) {
      label.set(_label);
   }

   public String getLabel() {
      return _label;
   }

   @Override
   public void queryDescription(Future<String> description) {
      description.set(_description);
   }

   @Override
   public void queryLabel(Future<String> label) {
      label.set(_label);
   }

   @Override
   public void associateDatastore(ManagedObjectReference[] ds, Future result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN associateDatastore: " + ds);
      }
      // On a failed validation the method returns without calling result.set here; the validator
      // is handed the Future.
      if (!_datastoreValidator.isValidParam(ds, result)) {
         _logger.error("associateDatastore invalid datastore: " + ds);
         return;
      }
      ArrayList<ManagedObjectReference> dsToBeAdded = new ArrayList<ManagedObjectReference>();
      for (int i = 0; i < ds.length; i++) {

         _logger.debug("adding datastore: " + ds[i]);

         // Checks both the existing list and this call's batch, so ds = [ds-1, ds-1] adds ds-1
         // once.
         if (checkDatastoreExist(dsToBeAdded, ds[i])) {
            _logger.warn("AssociateDatastore: datastore specified already there : "
                  + ds[i].getValue());
            continue;
         }


         // Dissociate the datastore with other capability, if belong to them
         CustomLabelCapability customCapability = this._parent
               .queryDatastoreCustomCapability(ds[i]);
         if (customCapability != null) {
            ManagedObjectReference[] dsToBeRemoved = new ManagedObjectReference[1];
            dsToBeRemoved[0] = ds[i];
            try {
               // Waiting on the BlockingFuture ensures the other capability has finished its
               // removal before the datastore is added here.
               BlockingFuture<Void> future = new BlockingFuture<Void>();
               customCapability.dissociateDatastore(dsToBeRemoved, future);
               future.get();
            } catch (Exception e) {
               // Log and skip this datastore
               _logger.error("AssociateDatastore: Exception while dissociating datastore with other capability");
               // A failure skips only this datastore; the rest of the batch is still processed and
               // committed.
               continue;
            }
         }
         // Stores a copy rather than the caller's reference, with the server GUID replaced by the
         // vCenter GUID.
         ManagedObjectReference moRef = new ManagedObjectReference();
         moRef.setValue(ds[i].getValue());
         moRef.setType(ds[i].getType());
         moRef.setServerGuid(SpsConfiguration.getVcGuid());
         dsToBeAdded.add(moRef);
      }
      // The batch is appended only after the loop, which is why checkDatastoreExist must also scan
      // dsToBeAdded.
      _allDatastore.addAll(dsToBeAdded);

      // Runs even when every datastore was skipped, so the inventory is refreshed on each
      // successful call.
      updateStorageCapabilityDocument();

      result.set();
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE associateDatastore");
      }
   }

   /**
    * Unvalidated overload: copies each reference with its own server GUID, with no duplicate
    * check, no dissociation and no inventory update; null input is ignored.
    */
   public void associateDatastore(ManagedObjectReference[] ds) {
      if (ds == null) {
         return;
      }
      for (int i = 0; i < ds.length; i++) {
         ManagedObjectReference moRef = new ManagedObjectReference();
         moRef.setValue(ds[i].getValue());
         moRef.setType(ds[i].getType());
         moRef.setServerGuid(ds[i].getServerGuid());
         _allDatastore.add(moRef);
      }
   }

   @Override
   public void dissociateDatastore(ManagedObjectReference[] ds, Future result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN dissociateDatastore: ds = " + ds);
      }
      if (!_datastoreValidator.isValidParam(ds, result)) {
         return;
      }
      // The removal and any inventory update finish before result.set, so callers see a completed
      // change.
      dissociateDatastoreInt(ds);
      result.set();
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE dissociateDatastore");
      }

   }

   /**
    * For each requested value, removes the first list entry with that value and ignores type and
    * GUID; unknown values are skipped. ds must be non-null.
    */
   public void dissociateDatastoreInt(ManagedObjectReference[] ds) {
      boolean isUpdate = false;
      for (int i = 0; i < ds.length; i++) {
         Iterator itr = _allDatastore.iterator();
         while (itr.hasNext()) {
            ManagedObjectReference dsElement = (ManagedObjectReference) itr.next();
            if (dsElement.getValue().equals(ds[i].getValue())) {
               isUpdate = true;
               _logger.debug("Found matching datastore");
               itr.remove();
               // Stopping at the first match means one requested value removes at most one entry.
               break;
            }
         }
      }

      if (isUpdate) {
         // Skipped when nothing matched, so dissociating absent datastores sends no inventory
         // update.
         updateStorageCapabilityDocument();
      }
   }

   @Override
   public void destroy(Future result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN destroy");
      }
      // Only asks the parent to drop this capability by its reference; the datastore list itself
      // is left unchanged here.
      _parent.removeCapability(_getRef());
      result.set();
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE destroy");
      }
   }

   @Override
   public void getDatastore(Future<ManagedObjectReference[]> result) {
      // Copies into a fresh array sized to the list, so an empty list yields a zero-length array,
      // not null.
      ManagedObjectReference[] ds = new ManagedObjectReference[_allDatastore
            .size()];
      _allDatastore.toArray(ds);
      result.set(ds);
   }

   @Override
   public void queryDatastore(Future<ManagedObjectReference[]> result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN queryDatastore");
      }
      getDatastore(result);
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryDatastore");
      }
   }

   @Override
   public com.vmware.vim.binding.impl.sps.datastore.StorageLabelCapability_Impl.InformationImpl getInformation() {
      StorageLabelCapability_Impl.InformationImpl info = new StorageLabelCapability_Impl.InformationImpl();
      info.setCapability(_getRef());
      info.setLabel(_label);
      info.setDescription(_description);
      ManagedObjectReference[] result = new ManagedObjectReference[_allDatastore
            .size()];
      _allDatastore.toArray(result);
      info.setDatastore(result);

      return info;
   }

   @Override
   public void queryInformation(Future<StorageLabelCapability.Information> result) {
      result.set(getInformation());
   }

   public void updateStorageCapabilityDocument() {
     _inventoryService.updateStorageCapability(getInformation(), _getRef(), _objType);
   }

   // It checks whether the datastore is already associated or in the list of
   // temp ds to be associated
   private boolean checkDatastoreExist(ArrayList<ManagedObjectReference> tempArray,
         ManagedObjectReference ds) {
      // Matches on the datastore value alone, so the same value with a different type or GUID
      // still counts as present.
      Iterator itr = _allDatastore.iterator();
      while (itr.hasNext()) {
         ManagedObjectReference dsElement = (ManagedObjectReference) itr.next();
         if (dsElement.getValue().equals(ds.getValue())) {
            return true;
         }
      }

      // With no pending batch, only the existing list decides, and the answer is false here.
      if ((tempArray == null) || (tempArray.size() == 0)) {
         return false;
      }

      itr = tempArray.iterator();
      while (itr.hasNext()) {
         ManagedObjectReference dsElement = (ManagedObjectReference) itr.next();
         if (dsElement.getValue().equals(ds.getValue())) {
            return true;
         }
      }
      return false;
   }

   /**
    * For datastore value ds-12 and vCenter GUID G, returns
    * xlink:href="urn:vmomi:Datastore:ds-12:G" with the closing quote included.
    */
   public static String getDatastoreQsId(ManagedObjectReference moDs) {
      String qsId = "xlink:href=\"urn:vmomi:Datastore:";
      String tempString = String.format("%s:%s\"", moDs.getValue(),
            SpsConfiguration.getVcGuid());
      qsId += tempString;
      return qsId;
   }

}
