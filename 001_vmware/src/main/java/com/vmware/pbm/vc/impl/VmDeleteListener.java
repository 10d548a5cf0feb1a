/*
 * Passes virtual machine deletions reported by a VcInventory on to VcObjectChangeListeners.
 * startListener registers this object with the inventory for the VirtualMachine type, and
 * stopListener unregisters it. onLeave receives the removed references, drops nulls and non-VM
 * entries, and passes the rest to every listener in list order. onEnter and onModify do nothing. A
 * SingleResultSummary counts the entities in each onLeave batch and is reported through a
 * SimpleTimeCounter.
 */
package com.vmware.pbm.vc.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.qs.notify.VcObjectChangeListener;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.fault.VcInventoryListenerException;
import com.vmware.vim.storage.common.logging.Level;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.task.SingleResultSummary;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcInventory;
import com.vmware.vim.storage.common.vc.VcInventoryListener;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Listener for VM deletes which passes the deleted VMs on to the registered
 * {@link VcObjectChangeListener}s for proper clean up.
 */
public class VmDeleteListener implements VcInventoryListener {
   private final static Logger logger =
         SPSLoggerFactory.getLogger(VmDeleteListener.class);

   /**
    * The constructor fills this with a copy, so later changes to the caller's list do not change
    * who is notified.
    */
   private List<VcObjectChangeListener> listeners;
   /**
    * One summary is shared by every onLeave call, and each call overwrites its value.
    */
   private final SingleResultSummary<Integer> resultSummary =
         SingleResultSummary.createProcessedResultSummary("VM");
   private final VcInventory vcInventory;

   /**
    *  Create a listener with the provided callback.
    *  @param listeners callback listeners
    *  @param vcInventory
    */
   public VmDeleteListener(List<VcObjectChangeListener> listeners, VcInventory vcInventory) {
      this.listeners = new ArrayList<VcObjectChangeListener>(listeners);
      this.vcInventory = Preconditions.checkNotNull(vcInventory, "vcInventory");
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void onEnter(List<ManagedObjectReference> entities,
         Map<ManagedObjectReference, Map<String, Object>> propertiesMap) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onModify(List<ManagedObjectReference> entities,
         Map<ManagedObjectReference, Map<String, Object>> propertiesMap) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onLeave(List<ManagedObjectReference> entities) {
      if (listeners != null) {
         // A null or empty batch is logged and returns early, so no listener is called.
         if (entities == null || entities.size() == 0) {
            logger.info("VmDeleteListener was called with no entities to process");
            return;
         }

         final String vmType = VcInventoryUtil.Type.VirtualMachine.toString();
         final List<ManagedObjectReference> validVms =
               new ArrayList<ManagedObjectReference>(entities.size());
         // The counter is closed when the try block ends and reports its timing with the summary.
         // It times only the filtering loop, not the listener callbacks.
         try (SimpleTimeCounter counter = new SimpleTimeCounter(
               "VMDeleteListener", logger, Level.INFO, this.resultSummary, null)) {

            for (ManagedObjectReference mo : entities) {
               if(mo != null && vmType.equals(mo.getType())) {
                  validVms.add(mo);
               } else {
                  logger.warn("VmDeleteListener was called for delete of a non-VM entity: {}", mo);
               }
            }
            // This counts every entity received, including rejected ones. For two VMs and one host
            // reference it records 3, while only 2 are passed on.
            this.resultSummary.setResultValue(entities.size());
         }

         // The guard avoids building the message when debug logging is off.
         if (logger.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Cleaning up associations and compliance data for deleted VMs: ");
            for(final ManagedObjectReference vm : validVms) {
               sb.append(vm.getValue()).append(" ");
            }
            logger.debug(sb.toString());
         }

         // Listeners are still called when every entity was rejected and validVms is empty. Each
         // listener gets the same list instance, and an exception from one listener stops the
         // rest.
         for (VcObjectChangeListener listener : this.listeners) {
            listener.onVmDelete(validVms);
         }
      }
   }

   /**
    * Starts the listener in the vcInventory passed to constructor.
    */
   public void startListener() {
      final String vmType = VcInventoryUtil.Type.VirtualMachine.toString();
      try {
         this.vcInventory.startChangeListener(Arrays.asList(vmType), null, this);
      } catch (VcInventoryListenerException e) {
         logger.error(
               "Not able to start the VmDeleteListener." +
                     " Will not be able to remove profile associations from deleted entities anymore.");
         // The checked exception is rethrown unchecked, so the caller fails instead of running
         // without deletion cleanup.
         throw new RuntimeException(e);
      }
   }

   /**
    * Stops the listener in the vcInventory passed to constructor.
    */
   public void stopListener() {
      // This unregisters the same instance that startListener registered.
      this.vcInventory.stopChangeListener(this);
   }
}
