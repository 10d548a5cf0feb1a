/*
 * Holds the deserialized state of one storage profile: its config info, system and custom labels,
 * created and modified times, managed object id, and the lists of associated VMs and disks. The
 * setters wrap the VM and disk lists as synchronized lists. The array getters lock on the same
 * wrapper while they size and copy, so each copy is consistent with adds and removes made through
 * the wrapper.
 */
package com.vmware.sps.profile;

import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class StorageProfileData {
   private StorageProfile_Impl.ConfigInfoImpl _configInfo;

   private String[] _systemLabel;

   private String[] _customLabel;

   private Calendar _createdTime;

   private Calendar _modifiedTime;

   private List<ManagedObjectReference> _allVM;

   private List<VirtualMachineDiskImpl> _allDisk;

   private String _moId;

   public void setConfigInfoImpl(StorageProfile_Impl.ConfigInfoImpl configInfo) {
      _configInfo = configInfo;
   }

   public StorageProfile_Impl.ConfigInfoImpl getConfigInfoImpl() {
      return _configInfo;
   }

   public void setSystemLabel(String[] systemLabel) {
      _systemLabel = systemLabel;
   }

   public String[] getSystemLabel() {
      return _systemLabel;
   }

   public void setCustomLabel(String[] customLabel) {
      _customLabel = customLabel;
   }

   public String[] getCustomLabel() {
      return _customLabel;
   }

   public void setCreatedTime(Calendar createdTime) {
      _createdTime = createdTime;
   }

   public Calendar getCreatedTime() {
      return _createdTime;
   }

   public void setModifiedTime(Calendar modifiedTime) {
      _modifiedTime = modifiedTime;
   }

   public Calendar getModifiedTime() {
      return _modifiedTime;
   }

   /**
    * Wraps the given list rather than copying it, so changes made directly to the original list
    * bypass the lock.
    */
   public void setAllVM(List<ManagedObjectReference> allVM) {
      _allVM = Collections.synchronizedList(allVM);
   }

   public List<ManagedObjectReference> getAllVM() {
      return _allVM;
   }

   /**
    * Holding the lock keeps size and toArray together. For example, with three VMs the array has
    * length three even if another thread tries to add a fourth, because that thread waits for the
    * lock. Must follow setAllVM, since synchronizing on a null field throws NullPointerException.
    */
   public ManagedObjectReference[] getAllVMAsArray() {
      ManagedObjectReference[] result;
      synchronized (_allVM) {
         result = new ManagedObjectReference[_allVM.size()];
         _allVM.toArray(result);
      }
      return result;
   }

   public void setAllDisk(List<VirtualMachineDiskImpl> allDisk) {
      _allDisk = Collections.synchronizedList(allDisk);
   }

   public List<VirtualMachineDiskImpl> getAllDisk() {
      return _allDisk;
   }

   public void setMoId(String moId) {
      _moId = moId;
   }

   public String getMoId() {
      return _moId;
   }

   /**
    * Uses the same locked copy as getAllVMAsArray, but on the disk list, and requires setAllDisk
    * to have run first.
    */
   public VirtualMachineDiskImpl[] getAllDiskAsArray() {
      VirtualMachineDiskImpl[] result;
      synchronized (_allDisk) {
         result = new VirtualMachineDiskImpl[_allDisk.size()];
         _allDisk.toArray(result);
      }
      return result;
   }
}
