package com.vmware.pbm.qs.notify;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.storage.common.fault.QsQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Records the changes seen during a feed and reports them to the listeners when the feed ends.
 * Currently the changes include only Virtual machine delete.
 */

public class PbmObjectChangeNotifier implements AtomFeedEntryNotifier {

   static final String VM_QS_TYPE = VirtualMachine.class.getSimpleName();

   private static Log _logger = LogFactory.getLog(PbmObjectChangeNotifier.class);

   private List<VcObjectChangeListener> _notifierList = new ArrayList<>();

   private HashMap<String, ManagedObjectReference> deletedVMsMap = null;

   /**
    * Registers a listener to be notified of the recorded changes.
    *
    * @param listener reference of {@link VcObjectChangeListener}
    * @return true if the listener is added successfully otherwise false.
    */
   public boolean addListener(VcObjectChangeListener listener) {
      return _notifierList.add(listener);
   }

   @Override
   public void onBeginFeed() {
      // Reset value
      deletedVMsMap = new HashMap<>();
   }

   @Override
   public void onEndFeed() {
      // Listeners are called only when the feed recorded at least one deletion, each getting the
      // same list of references.
      if (deletedVMsMap != null && !deletedVMsMap.isEmpty()) {
         ArrayList<ManagedObjectReference> listDeletedVms = new ArrayList<>(deletedVMsMap.values());

         for (VcObjectChangeListener listener : _notifierList) {
            // Each listener is guarded so one failure does not keep the rest from being notified.
            try {
               listener.onVmDelete(listDeletedVms);
            } catch (Exception ex) {
               _logger.error("Error notifying VM deletion event.", ex);
            }
         }
      }
      // Cleared so a later update without onBeginFeed fails instead of adding to delivered
      // results.
      deletedVMsMap = null;
   }

   @Override
   public void update(AtomFeedEntry entry) throws QsQueryException {
      String[] info = entry.getObjectId().toString().split(ID_SEPARATOR);

      // Requires at least five ':'-separated fields: type at index 2, moid at 3, server guid at 4.
      if (info.length > 4 && info[2].equals(VM_QS_TYPE)) {
         ManagedObjectReference vm = new ManagedObjectReference();
         vm.setValue(info[3]);
         vm.setType(info[2]);
         vm.setServerGuid(info[4]);
         if (entry.getChangeType() == AtomFeedEntry.ChangeType.DELETE) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("Virtual machine" + info[3] + " is deleted");
            }
            // Keyed by moid, so repeated delete entries for one VM in a feed produce one
            // reference; throws NullPointerException if onBeginFeed was not called.
            deletedVMsMap.put(vm.getValue(), vm);
         }
      }
   }
}
