/*
 * Pushes IOFilter rule changes in a storage policy to the vCenter IoFilterManager.
 * updateIOFilterPolicyChange checks the kill switch, then wraps an UpdateVCTask as a child of the
 * current operation context and hands it to the injected PbmTaskExecutor, so the vCenter call runs
 * on that executor. The task pulls IOFilter info from the original and updated constraints and
 * stops if they match. Otherwise it sends the full updated list through an admin SSO connection,
 * retried according to maxAttempts and sleepIntervalSecs. setPbmTaskExecutor must be called before
 * any update while the kill switch is on.
 */
package com.vmware.pbm.profile.impl;

import com.vmware.pbm.profile.VCNotificationService;
import com.vmware.pbm.util.KillSwitch;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.PbmTaskExecutor;
import com.vmware.vim.binding.impl.vim.IoFilterManager_Impl;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.IoFilterManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.delay.Delay;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.VmomiUtil;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of the {@link VCNotificationService}
 *
 */
public class VCNotificationServiceImpl implements VCNotificationService {

   private Log             _log = LogFactory.getLog(
                                        VCNotificationServiceImpl.class);
   private PbmTaskExecutor taskExecutor;
   /**
    * Attempt count passed to the retrier in updateVC; the default is 3.
    */
   private int             maxAttempts = 3;
   /**
    * Seconds between retries, default 3; unlike setMaxAttempts, its setter accepts any value.
    */
   private int             sleepIntervalSecs = 3;

   public void setPbmTaskExecutor(PbmTaskExecutor pbmTaskExecutor) {
      this.taskExecutor = pbmTaskExecutor;
   }

   public void setMaxAttempts(int maxAttempts) {
      // Values below 1 are ignored and the previous count is kept, so at least one attempt is
      // always configured.
      if (maxAttempts >= 1) {
         this.maxAttempts = maxAttempts;
      }
   }

   public void setSleepIntervalSecs(int sleepIntervalSecs) {
      this.sleepIntervalSecs = sleepIntervalSecs;
   }

   /*
   * (non-Javadoc)
   * 
   * @see
   * com.vmware.pbm.profile.VCNotificationService#updateIOFilterPolicyChange(
   * com.vmware.vim.binding.pbm.profile.ProfileId,
   * com.vmware.vim.binding.pbm.profile.CapabilityConstraints,
   * com.vmware.vim.binding.pbm.profile.CapabilityConstraints)
   */
   @Override
   public void updateIOFilterPolicyChange(ProfileId profileId,
                                          CapabilityConstraints origConstraints,
                                          CapabilityConstraints updatedConstraints) {
      // With the IOFilter kill switch off, no task is created and only a debug line is written.
      if (!KillSwitch.isIOFilterEnabled()) {
         if (_log.isDebugEnabled()) {
            _log.debug("Skipping VC update for IOFilter rule changes in "
                     + "policy: " + profileId.getUniqueId());
         }
         return;
      }

      // The lock covers only building and submitting the task, not its execution, so tasks from
      // concurrent callers can still run side by side on the executor.
      synchronized (this) {
         UpdateVCTask task = new UpdateVCTask(profileId,
                                                origConstraints,
                                                updatedConstraints);
         // Submitted as a child task of the current operation context
         taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(task,
                  TaskSubmitType.CHILD));
      }
   }

   /**
    * Holds one policy change; call() compares the IOFilter rules before and after and notifies
    * vCenter only when they differ.
    */
   class UpdateVCTask implements Callable<Void> {

      private Log _log = LogFactory.getLog(UpdateVCTask.class);

      private ProfileId profileId;

      private CapabilityConstraints origConstraints;

      private CapabilityConstraints updatedConstraints;

      UpdateVCTask(ProfileId profileId, CapabilityConstraints origConstraints,
                 CapabilityConstraints updatedConstraints) {
         this.profileId = profileId;
         this.origConstraints = origConstraints;
         this.updatedConstraints = updatedConstraints;
      }

      /**
       * Replaces all three inputs and recreates the logger, so an existing instance can carry a
       * different change before call().
       */
      void setContext(ProfileId profileId,
                      CapabilityConstraints origConstraints,
                      CapabilityConstraints updatedConstraints) {
         this.profileId = profileId;
         this.origConstraints = origConstraints;
         this.updatedConstraints = updatedConstraints;
         _log = LogFactory.getLog(UpdateVCTask.class);

      }

      // Check if there are any changes in iof info between the two info arrays
      // Changes can be either addition/deletion of entry or change in filter type
      // for same vibId
      private boolean isSameIOFilterInfo(IofilterInfo[] iofOrig,
                                          IofilterInfo[] iofUpdated) {
         // A length difference means an entry was added or removed; equal lengths fall through to
         // a lookup keyed by vibId that ignores order, e.g. [(a,X),(b,Y)] and [(b,Y),(a,X)] count
         // as the same.
         if (iofOrig.length != iofUpdated.length) {
            return false;
         } else {
            Map<String, String> iofilters = new HashMap<String, String>(iofOrig.length);
            for (IofilterInfo info : iofOrig) {
               iofilters.put(info.vibId, info.filterType);
            }
            for (IofilterInfo info : iofUpdated) {
               if (!iofilters.containsKey(info.vibId)) {
                  // Entry does not exist
                  return false;
               } else { // Check FilterType is same
                  boolean isSameFilterType;
                  String filterType = iofilters.get(info.vibId);
                  // A null filter type matches only another null; otherwise equals() compares the
                  // two strings.
                  if (filterType == null) {
                     isSameFilterType = (info.filterType == null);
                  } else {
                     isSameFilterType = filterType.equals(info.filterType);
                  }
                  if (!isSameFilterType) {
                     return false;
                  }
               }
            }
         }
         return true;
      }

      private IoFilterManager.SpbmIoFilterInfo[] convertToSpbmIoFilterInfo(
                                                      IofilterInfo[] iofInfo) {

         List<IoFilterManager.SpbmIoFilterInfo> result =
                        new ArrayList<IoFilterManager.SpbmIoFilterInfo>(iofInfo.length);
         // Keeps the input order, mapping vibId to the id and filterType to the type of each
         // SpbmIoFilterInfo.
         for (IofilterInfo info : iofInfo) {
            result.add(new IoFilterManager_Impl.SpbmIoFilterInfoImpl(info.vibId, info.filterType));
         }
         return result.toArray(new IoFilterManager.SpbmIoFilterInfo[result
                  .size()]);
      }

      private void updateVC(final String profileId,
                            final IoFilterManager.SpbmIoFilterInfo[] info) {

         // One attempt: open an admin SSO client, read the ServiceInstance content, build an
         // IoFilterManager stub, then start the update and wait on it. Exceptions are logged and
         // rethrown so the retrier sees the failure.
         Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
               try {
                  Client vcClient = VpxdSSOConnectionFactory
                           .getAdminSSOConnection().getVmomiClient();
                  // The root reference is built by hand with type and value both
                  // "ServiceInstance"; its content supplies the IoFilterManager reference.
                  ManagedObjectReference si = new ManagedObjectReference();
                  si.setType("ServiceInstance");
                  si.setValue("ServiceInstance");
                  ServiceInstance siStub = (ServiceInstance) VmomiUtil.createStub(vcClient,
                           ServiceInstance.class, si);
                  BlockingFuture<ServiceInstanceContent> result = new BlockingFuture<ServiceInstanceContent>();
                  siStub.getContent(result);
                  ServiceInstanceContent content = result.get();
                  ManagedObjectReference iofilterManagerRef = content.getIoFilterManager();
                  IoFilterManager iofilterManager = (IoFilterManager) VmomiUtil
                           .createStub(vcClient, IoFilterManager.class,
                                       iofilterManagerRef);
                  Future<Void> taskFuture = new ClientFutureImpl<Void>();
                  iofilterManager.updateIoFilterPolicy(profileId, info, taskFuture);
                  // Waits on the update future so the attempt finishes, or fails, inside this
                  // call().
                  taskFuture.get();

               } catch (Exception e) {
                  _log.warn("Exception when trying to update VC for profile: "
                           + profileId, e);
                  throw e;
               }

               return null;
            }

         };

         try {
            // Runs the attempt through a retrier set to maxAttempts attempts with a Delay of
            // sleepIntervalSecs seconds, 3 and 3 by default.
            TaskDecoratorUtil.wrapRetrier(task, maxAttempts /*attempts*/,
                     new Delay(sleepIntervalSecs,
                               TimeUnit.SECONDS)).call();

         } catch(Exception e) {
            // Once the retrier gives up, the failure is only logged, so call() still returns
            // normally and the caller is never told of the error.
            _log.error("Failed updating VC with IOFilter changes in policy: " + profileId);
         }
      }

      @Override
      public Void call() throws Exception {
         // Both constraint sets are reduced to IofilterInfo arrays before comparing.
         IofilterInfo[] iofInfoOrig = PBMUtils
                  .extractIOFilterCapabilities(origConstraints);
         IofilterInfo[] iofInfoUpdated = PBMUtils
                  .extractIOFilterCapabilities(updatedConstraints);

         // No difference in vibIds or filter types means vCenter is not contacted at all.
         if (isSameIOFilterInfo(iofInfoOrig, iofInfoUpdated)) {
            if (_log.isDebugEnabled()) {
               _log.debug("No IOFilter info changes to notify VC in this profile: "
                        + profileId.getUniqueId());
            }
            return null;
         }

         // vCenter receives the whole updated list, not just the entries that changed.
         final IoFilterManager.SpbmIoFilterInfo[] info = convertToSpbmIoFilterInfo(iofInfoUpdated);

         if (_log.isInfoEnabled()) {
            // The "(id, type) " summary is built only when info logging is enabled, so the loop
            // costs nothing otherwise.
            StringBuilder infoStr = new StringBuilder();
            for (IoFilterManager.SpbmIoFilterInfo i : info) {
               infoStr.append("(").append(i.getId()).append(", " + i.getType())
                        .append(") ");
            }
            _log.info("Notifying VC for profile change in "
                     + profileId.getUniqueId() + " with IOFilter rules: "
                     + infoStr);
         }

         // vCenter identifies the policy by the profile's unique id string.
         updateVC(profileId.getUniqueId(), info);

         return null;
      }
   }
}
