/*
 * Wraps a replication group id so that two ids count as equal when their fault domain and device
 * group strings match, which lets hash sets be intersected on those two values. The wrapped object
 * is kept so the static converters can turn a set of wrappers back into the ids they were built
 * from.
 */
package com.vmware.sps.pbm.placement;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

import java.util.HashSet;
import java.util.Set;

public class PbmReplicationGroupId {
	/**
	 * FaultDomain FaultDomain is the unique identifier for an array under management.
	 * If there is a pair of arrays managed by the same provider, both will have the same
	 * FaultDomain.
	 */
	private String faultDomain = null;
	/**
	 * Device Group Indicates a set of unique volumes supporting synchronous
	 * replication usually used in an application based Consistency Group.
	 */
	private String deviceGroupId = null;

	/**
	 * Used only to convert back; equals and hashCode ignore it, so wrappers of two distinct
	 * objects with the same strings are duplicates in a set.
	 */
	ReplicationGroupId replicationGroupId = null;

	public PbmReplicationGroupId(ReplicationGroupId replicationGroupId) {
      this.replicationGroupId = replicationGroupId;
		// Reads both nested ids at once, so a group whose fault domain or device group object is
		// null throws a NullPointerException here, and the checks below reject a null string
		// inside them.
		faultDomain = replicationGroupId.getFaultDomainId().getId();
		deviceGroupId = replicationGroupId.getDeviceGroupId().getId();
			Preconditions.checkNotNull(faultDomain);
			Preconditions.checkNotNull(deviceGroupId);
		}

	public String getFaultDomain() {
		return faultDomain;
	}

	public void setFaultDomain(String faultDomain) {
		this.faultDomain = faultDomain;
	}

	public String getDeviceGroupId() {
		return deviceGroupId;
	}

	public void setDeviceGroupId(String deviceGroupId) {
		this.deviceGroupId = deviceGroupId;
	}

	public ReplicationGroupId getReplicationGroupId() {
		return replicationGroupId;
	}

	public void setReplicationGroupId(ReplicationGroupId replicationGroupId) {
		this.replicationGroupId = replicationGroupId;
	}

	@Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Hashes exactly the two fields equals compares, so equal wrappers always fall in the same
      // bucket.
      result = prime * result + ((deviceGroupId == null) ? 0 : deviceGroupId.hashCode());
      result = prime * result + ((faultDomain == null) ? 0 : faultDomain.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Uses getClass rather than instanceof, so a subclass instance never equals a plain one.
      if (getClass() != obj.getClass())
         return false;
      PbmReplicationGroupId other = (PbmReplicationGroupId) obj;
		if (deviceGroupId == null) {
			if (other.deviceGroupId != null)
				return false;
		} else if (!deviceGroupId.equals(other.deviceGroupId))
			return false;
		if (faultDomain == null) {
			if (other.faultDomain != null)
				return false;
		} else if (!faultDomain.equals(other.faultDomain))
			return false;
      return true;
   }

	public static Set<PbmReplicationGroupId> getPbmReplicationGroupIDs(
                                                                     ReplicationGroupId[] groups) {
		// Null or empty input throws IllegalArgumentException, but null entries are skipped, so an
		// array holding one null still yields an empty set.
		Preconditions.checkArgument(groups != null && groups.length > 0,
                                  "Replication group is null or empty");
		Set<PbmReplicationGroupId> result = new HashSet<PbmReplicationGroupId>();
		for (ReplicationGroupId group : groups) {
			if (group != null) {
				result.add(new PbmReplicationGroupId(group));
			}
		}
		return result;
	}

	public static Set<ReplicationGroupId> getReplicationGroupIDs(
                                                               Set<PbmReplicationGroupId> groups) {
		Preconditions.checkArgument(groups != null && groups.size() > 0,
                                  "Replication group is null or empty");
		Set<ReplicationGroupId> result = new HashSet<ReplicationGroupId>();
		for (PbmReplicationGroupId group : groups) {
			if (group == null) {
				continue;
			}
			// Returns the objects first passed to the constructor, or whatever a later setter
			// stored, not rebuilt ids.
			result.add(group.getReplicationGroupId());
		}
		return result;
	}
}
