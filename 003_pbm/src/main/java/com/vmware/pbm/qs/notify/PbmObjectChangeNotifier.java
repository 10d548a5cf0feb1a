package com.vmware.pbm.qs.notify;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.storage.common.fault.QsQueryException;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * This class implements {@link AtomFeedEntryNotifier} to consume query service
 * provide feed entry for changes in Virtual Machine. The delete entries for
 * VM's are fed to clients.
 */
public class PbmObjectChangeNotifier implements AtomFeedEntryNotifier {

   /**
    * Qs type VM
    */
   final static String VM_QS_TYPE = VirtualMachine.class.getSimpleName();

   /**
    * Adapter server set by the container
    */
   private AdapterServer _adapterServer;

   private static Log _logger = LogFactory
         .getLog(PbmObjectChangeNotifier.class);

   private List<VcObjectChangeListener> _notifierList = new ArrayList<VcObjectChangeListener>();
   private HashMap<String, ManagedObjectReference> deletedVMsMap = null;

   /**
    * Setter method for AdapterServer, required by the Spring container.
    * 
    * @param adapterServer The adapter server.
    */
   @Required
   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   /**
    * Adds a VC object change listener.
    * 
    * @param listener
    * @return true if listener was successfully added, otherwise false
    */
   public boolean addListener(VcObjectChangeListener listener) {
      return _notifierList.add(listener);
   }

   /**
    * @see AtomFeedEntryNotifier#onBeginFeed()
    */
   @Override
   public void onBeginFeed() {
      // Starts a fresh batch of deletions for this feed.
      deletedVMsMap = new HashMap<String, ManagedObjectReference>();
   }

   /**
    * @see AtomFeedEntryNotifier#onEndFeed()
    */
   @Override
   public void onEndFeed() {
      if (deletedVMsMap != null && !deletedVMsMap.isEmpty()) {
         // Copied into a list so every listener gets the same batch, one entry per VM value.
         ArrayList<ManagedObjectReference> listDeletedVms = new ArrayList<ManagedObjectReference>(
               deletedVMsMap.values());
         for (VcObjectChangeListener listener : _notifierList) {
            // Each listener is isolated: a failure is logged and the remaining listeners are still
            // notified.
            try {
               listener.onVmDelete(listDeletedVms);
            } catch (Exception ex) {
               _logger.error("Error notifying VM deletion event.", ex);
            }
         }
      }
      // Cleared after each feed so deletes are never reported twice and a stale batch cannot leak
      // into the next feed.
      deletedVMsMap = null;
   }

   /**
    * Update method called for each aggregate feed entry.
    *
    * @param entry Feed entry
    * @throws QsQueryException
    */

   @Override
   public void update(AtomFeedEntry entry) throws QsQueryException {
      String[] info = entry.getObjectId().toString().split(":");
      // Requires at least five colon-separated parts; ids of other types or shorter ids are
      // ignored. For example "a:b:VirtualMachine:vm-12:guid" yields type VirtualMachine, value
      // vm-12 and server guid "guid".
      if (info.length > 4 && info[2].equals(VM_QS_TYPE)) {
         // The object id is colon separated: type at index 2, value at 3 and
         // server guid at 4.
         ManagedObjectReference vm = new ManagedObjectReference();
         vm.setValue(info[3]);
         vm.setType(info[2]);
         vm.setServerGuid(info[4]);

         if (entry.getChangeType() == AtomFeedEntry.ChangeType.DELETE) {
            // Collect the deleted VM; listeners are notified at feed end
            if (_logger.isDebugEnabled()) {
               _logger.debug("Virtual machine " + info[3] + " is deleted");
            }
            // Keyed by VM value, so repeated DELETE entries for the same VM within one feed
            // collapse to a single notification. Requires onBeginFeed to have run first; otherwise
            // the map is null and this throws.
            deletedVMsMap.put(vm.getValue(), vm);
         } else if (entry.getChangeType() == AtomFeedEntry.ChangeType.EDIT) {
            // EDIT entries are only logged; listeners are not notified of them.
            if (_logger.isDebugEnabled()) {
               _logger.debug("Virtual machine " + info[3] + " is edited");
            }
         }
      }
   }

}
