/*
 * Serves replication group queries as the replication manager managed object. The object reference
 * is built once in the constructor and returned by _getRef. queryReplicationGroups rejects a null
 * or empty entity array and removes duplicate entities. It then runs a ReplicationGroupTask on the
 * calling thread with the storage profile processor. It completes the future with either the
 * result array or a fault.
 */
package com.vmware.pbm.replication.impl;

import com.google.common.collect.Sets;
import com.vmware.pbm.task.ReplicationGroupTask;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.StorageMain;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationManagerImpl implements ReplicationManager {

   private ManagedObjectReference _moRef = null;
   private final static String MOREF_VALUE = "ReplicationManager";

   private static Logger _log = LoggerFactory.getLogger(ReplicationManagerImpl.class);

   /**
    * Create ReplicationManager object reference
    */
   public ReplicationManagerImpl() {
      initMoref();
   }

   private void initMoref() {
      // The reference combines the WSDL type name registered for ReplicationManager, the fixed
      // value ReplicationManager and the VC server guid.
      _moRef = new ManagedObjectReference(
            VmodlTypeMap.Factory.getTypeMap().getVmodlType(ReplicationManager.class)
                  .getWsdlName(), MOREF_VALUE, PBMUtils.getVcServerGuid());
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

	@Override
	public void queryReplicationGroups(
			ServerObjectRef[] entities,
			Future<QueryReplicationGroupResult[]> resultsFuture) {
		if (entities == null || entities.length == 0) {
			resultsFuture
					.setException(
							ExceptionUtil
									.createInvalidArgumentException(
											"Array must contain at least one entity.",
											"entities"));
		} else {
			try {
				ProfileProcessor _profileProcessor = StorageMain
						.getprofileProcessor();
				// Equal entity refs collapse here, so two equal entries are queried only once.
				Set<ServerObjectRef> entitySet = Sets.newHashSet(entities);
				ReplicationGroupTask task = new ReplicationGroupTask(
						_profileProcessor, entitySet);
				Set<QueryReplicationGroupResult> replicationResults = task
						.run();
				resultsFuture.set(replicationResults
						.toArray(new QueryReplicationGroupResult[replicationResults
								.size()]));
			} catch (IllegalArgumentException e) {
				// Illegal argument errors reach the caller as an InvalidArgument fault. This catch
				// must stay before the general one.
				_log.error("Exception occurred getting QueryReplicationGroupResult",
						e);
				ExceptionUtil.setFutureException(e,
						resultsFuture, InvalidArgument.class);
			} catch (Exception e) {
				Exception e1 = e;
				// An ExecutionException is replaced by a new exception that wraps its cause, so
				// the logged and reported fault carries the underlying error.
				if (e instanceof ExecutionException) {
					e1 = new Exception(e1.getCause());
				}
				_log.error("Exception occurred getting QueryReplicationGroupResult",
						e1);
				// Other failures are set on the future with PBMFault as the fault class.
				ExceptionUtil.setFutureException(e1,
						resultsFuture, PBMFault.class);
			}
		}
	}

}
