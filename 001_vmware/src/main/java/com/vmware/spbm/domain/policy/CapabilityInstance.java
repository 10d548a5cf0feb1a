package com.vmware.spbm.domain.policy;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.storage.common.util.Features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a capability instance
 */

public class CapabilityInstance implements ProfileNode {

   private final Namespace namespace;
   private final String id;
   private final List<PropertyInstance<?>> propertyInstances;
   private final int hashCode;
   private final Logger log = LoggerFactory.getLogger(CapabilityInstance.class);
   private ProfileNode parent;

   public List<PropertyInstance<?>> getPropertyInstances() {
      return Collections.unmodifiableList(propertyInstances);
   }

   public Namespace getNamespace() {
      return namespace;
   }

   public String getId() {
      return id;
   }

   /**
    * Return whether the capability instance belongs to the VMW_COMMON namespace
    * @return true if the capability instance belongs to the VMW_COMMON namespace
    */
   public boolean hasVMWCommonNamespace() {
      return namespace.isVMWCommon();
   }

   /**
    * Return whether the capability instance belongs to the Tag namespace
    * @return true if the capability instance belongs to the Tag namespace
    */
   public boolean hasTagNamespace() {
      return namespace.isTag();
   }

   /**
    * Return whether the capability instance belongs to the IO Filter namespace
    * @return true if the capability instance belongs to the IO Filter namespace
    */
   public boolean hasIOFilterNamespace() {
      return namespace.isIOFilter();
   }

   /**
    * Return whether the capability instance belongs to data service namespace
    * @return true if the ns is data service ns else return false
    */
   public boolean hasDataServiceNamespace(){
      return namespace.isDataService();
   }

   /**
    * Returns whether the capability instance represents a legacy capability.
    * @return true if the capability Id is "SystemLabel", ignoring case
    */
   public boolean hasLegacyCapability() {
      // Null-safe and case-insensitive, so "systemlabel" also counts as legacy.
      return id != null && id.equalsIgnoreCase("SystemLabel");
   }

   /**
    * Get IO Filter type from the capability.
    * @return Return the IO Filter type.
    */
   public String getIOFilterType() {
      if (hasIOFilterNamespace()) {
         // The Id has three '@'-separated parts; the middle one is the IO Filter type.
         String[] splitId = id.split("@");

         // For example "ns@vmwarefilter@x" would split into three parts, while any other count is
         // rejected. Empty trailing parts are dropped by split, so "a@b@" yields only two.
         if (splitId.length != 3) {
            String errorMsg = "Invalid IO Filter capability Id: " + id;
            log.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
         }

         // Upper-cased before valueOf because enum lookup is case-sensitive.
         String iofType = splitId[1].toUpperCase();
         try {
            return IofilterInfo.FilterType.valueOf(iofType).toString();
         } catch (IllegalArgumentException ex) {
            String errorMsg = "Invalid IO Filter type: " + iofType + " in capability Id: " + id;
            log.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
         }
      } else {
         String errorMsg = "Capability does not have an IO Filter namespace: " + namespace;
         log.error(errorMsg);
         throw new IllegalArgumentException(errorMsg);
      }
   }

   /**
    * Return whether the capability's namespace is tied to given line of service.
    * The line of service refers to VAIO line of service.
    * @param lineOfService associated with a vaio namespace.
    * @param profileProcessor vmodl cache object for policy data.
    * @return true if capability is associated the given line of service otherwise false.
    */
   public boolean isVaioLineOfService(String lineOfService, ProfileProcessor profileProcessor) {
      Preconditions.checkNotNull(profileProcessor, "profileProcessor");
      // With the feature on, namespace info comes from the policy data cache, and this assumes the
      // cache returns non-null info for the namespace.
      if (Features.isEnabled("dataService")) {
         PolicyDataCache policyDataCache = profileProcessor.getPolicyDataCache();
         SchemaNamespaceInfo schemaNsInfo = policyDataCache.fetchNamespaceInfo(namespace.getValue());
         return schemaNsInfo.isVaioLineOfService(lineOfService);
      } else {
         // Without the data service feature, rely on the IO Filter namespace and type
         return namespace.isIOFilter() && getIOFilterType().equalsIgnoreCase(lineOfService);
      }
   }

   @Override
   public List<PropertyInstance<?>> getChildren() {
      return Collections.unmodifiableList(propertyInstances);
   }

   public static class Builder {
      private final Namespace namespace;
      private final String id;
      private final List<PropertyInstance<?>> propertyInstances = new ArrayList<>();

      public Builder(CapabilityInstance capabilityInstance) {
         this(capabilityInstance.propertyInstances, capabilityInstance.namespace, capabilityInstance.id);
      }

      private Builder(List<PropertyInstance<?>> propertyInstances, Namespace namespace, String id) {
         if (propertyInstances != null) {
            this.propertyInstances.addAll(propertyInstances);
         }

         this.namespace = namespace;
         this.id = id;
      }

      public Builder(List<PropertyInstance<?>> propertyInstances, String namespace, String id) {
         if (propertyInstances != null) {
            this.propertyInstances.addAll(propertyInstances);
         }

         this.namespace = new Namespace.Builder(namespace).build();
         this.id = id;
      }

      public CapabilityInstance build() {
         return new CapabilityInstance(this);
      }
   }

   private CapabilityInstance(Builder builder) {
      // The builder's list is taken over without copying; this is safe because each builder copies
      // its input and is normally used for a single build.
      this.propertyInstances = builder.propertyInstances;
      this.namespace = builder.namespace;
      this.id = builder.id;
      // The hash is computed once at construction; propertyInstances must not change afterwards or
      // hashCode would go stale.
      this.hashCode = populateHashCode();
   }

   public static CapabilityInstance newInstance(CapabilityInstance capabilityInstance) {
      return new Builder(capabilityInstance).build();
   }

   /**
    * Returns whether the capability instance belongs to Internal VAIO Namespace.
    * @param profileProcessor cache
    * @return true if capabilityName belongs to internal vaio ns
    */
   public boolean isInternalVaioCapability(ProfileProcessor profileProcessor) {
      return profileProcessor.isInternalVaioNamespace(getNamespace().getValue());
   }

   private final int populateHashCode() {
      // A set makes the hash independent of the order and duplicates of property instances,
      // matching equals, which ignores both.
      return Objects.hash(id, namespace, ImmutableSet.copyOf(propertyInstances));
   }

   @Override
   public int hashCode() {
      return hashCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      CapabilityInstance other = (CapabilityInstance) obj;
      // Order-insensitive comparison using containsAll in both directions. Duplicate counts are
      // not compared, so [a,a,b] equals [a,b,b], and so do their hashes.
      return Objects.equals(id, other.id) && Objects.equals(namespace, other.namespace)
            && propertyInstances.containsAll(other.propertyInstances) && other.propertyInstances.containsAll(
            propertyInstances);
   }

   @Override
   public String toString() {
      return "CapabilityInstance [namespace="
            + namespace
            + ", id="
            + id
            + ", propertyInstances="
            + propertyInstances
            + "]";
   }

   @Override
   public ProfileNode getParent() {
      return parent;
   }

   @Override
   public void setParent(ProfileNode parent) {
      this.parent = parent;
      List<PropertyInstance<?>> children = getChildren();
      // A capability instance must have at least one property; setting a parent on an empty one
      // throws.
      if (children != null && !children.isEmpty()) {
         for (PropertyInstance<?> pi : children) {
            pi.setParent(this);
         }
      } else {
         throw new RuntimeException("No children present for current capability instance: " +
                                          this.toString());
      }
   }

   /**
    * Looks up the namespace type of this capability using {@link PolicyDataCache#fetchNamespaceInfo(String)}
    * with the namespace as key. If it is INTERNAL_VAIO_DATA_SERVICE, a copy of the capability in the
    * "IOFILTERS" namespace is returned, otherwise this instance is returned unchanged.
    * @param profileProcessor processor on which policy data is updated from vmodl to domain
    * @return new CapabilityInstance with the IO Filter namespace if the namespace is an internal VAIO
    *         data service namespace, otherwise this instance.
    */
   public CapabilityInstance convertIOFilterCapability(ProfileProcessor profileProcessor) {
      PolicyDataCache policyDataCache = profileProcessor.getPolicyDataCache();
      SchemaNamespaceInfo schNsInfo = policyDataCache.fetchNamespaceInfo(namespace.getValue());

      // Assumes the cache returns namespace info with a non-null type for every namespace it is
      // asked about.
      if (schNsInfo.getNamespaceType().equals(SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE)) {
         String newNamespace =  "IOFILTERS";
         // The copy keeps the id and the property instances but not the parent, so the caller has
         // to set the parent again.
         return new CapabilityInstance.Builder(this.getChildren(), newNamespace, this.getId()).build();
      }
      return this;
   }

   /**
    * Validates the capability instance belong to  replication namespace.
    *
    * @param profileProcessor cache for policy data
    * @return true if capability belongs to replication ns
    */
   public boolean isReplicationLineOfService(ProfileProcessor profileProcessor) {
      SchemaNamespaceInfo nsInfo = profileProcessor.getPolicyDataCache().fetchNamespaceInfo(namespace.getValue());
      // Comparison against the enum's string form; a null line of service simply gives false.
      return  LineOfServiceInfo.LineOfServiceEnum.REPLICATION.toString().equals(nsInfo.getLineOfService());
   }
}
