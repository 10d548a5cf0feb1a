package com.vmware.spbm.domain.policy;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.storage.common.util.Features;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Namespace {
   public static final String VMW_COMMON_NS = "com.vmware.storageprofile.std";
   public static final String VASA_LEGACY_CAPABILITY_ID = "SystemLabel";
   public static final String IOFILTER_NAMESPACE = "IOFilter";
   public static final String IOFILTER_VP_EXPOSED_NAMESPACE = "IOFILTERS";
   public static final String DATA_SERVICE_NS = "com.vmware.storageprofile.dataservice";
   public static final String UDM_NS = "com.vmware.vim.vasa.udmvp";
   public static final String TAG_NS = "http://www.vmware.com/storage/tag";
   public static final String TAG_PROVIDER_UUID = "com.vmware.storage.tag";

   /**
    * Namespace for Persistent Memory
    */
   public static final Namespace PMEM_NS =
      Namespace.newInstance("PMem");
   /**
    * Namespace for VSAN data service
    */
   public static final Namespace NS_VSAN =
      Namespace.newInstance("VSAN");
   /**
    * Namespace for IOFILTERS
    */
   public static final Namespace NS_IOFILTERS =
      Namespace.newInstance(IOFILTER_NAMESPACE);
   /**
    * Namespace for VMware generic data service
    */
   public static final Namespace NS_DATASERVICES =
      Namespace.newInstance(DATA_SERVICE_NS);
   /**
    * Namespace for tags
    */
   public static final Namespace NS_TAGS =
      Namespace.newInstance(TAG_NS);
   /**
    * Namespace for regular VMware namespaces other than tags
    */
   public static final Namespace NS_VMW_COMMON =
      Namespace.newInstance(VMW_COMMON_NS);
   /**
    * Namespace for VASA legacy capability
    */
   public static final Namespace NS_VASA_LEGACY_CAPABILITY =
      Namespace.newInstance(VASA_LEGACY_CAPABILITY_ID);
   public static final Namespace NS_TAG_PROVIDER =
      Namespace.newInstance(TAG_PROVIDER_UUID);

   /**
    * Listing order here is irrelevant for lookup but ImmutableSet keeps it for iteration.
    */
   public static final Set<Namespace> NAMESPACES =
      ImmutableSet.of(PMEM_NS, NS_VSAN, NS_IOFILTERS,
            NS_DATASERVICES, NS_TAG_PROVIDER, NS_TAGS,
            NS_VMW_COMMON, NS_VASA_LEGACY_CAPABILITY);

   /**
    * Namespace id -- string
    */
   private final String value;
   /**
    * Calculated hash code
    */
   private final int hashCode;

   /**
    * Builder to help create instances of {@link Namespace}
    */
   public static class Builder {
      private final String value;

      /**
       * Copies only the value, so the result equals the source namespace.
       */
      public Builder(Namespace namespace) {
         this(namespace.value);
      }

      /**
       * Constructs a builder for a namespace object with the
       * provided namespace id
       *
       * @param value
       *           namespace id for the built namespace
       */
      public Builder(final String value) {
         this.value = value;
      }

      /**
       * @return a new namespace object from this builder
       */
      public Namespace build() {
         return new Namespace(this);
      }
   }

   /**
    * Private constructor that uses a builder
    *
    * @param builder
    */
   private Namespace(final Builder builder) {
      this.value = builder.value;
      // Must run after value is assigned, since the hash is derived from it and never recomputed.
      this.hashCode = populateHashCode();
   }

   /**
    * Creates an instance of {@link Namespace}
    *
    * @param namespace
    *           namespace
    * @return an Namespace instance
    */
   static public Namespace newInstance(final String namespace) {
      return new Builder(namespace).build();
   }

   static public Namespace newInstance(Namespace namespace) {
      return new Builder(namespace).build();
   }

   /**
    * @return string value namespace
    */
   public String getValue() {
      return value;
   }

   public boolean isVMWCommon() {
      return value != null && value.equalsIgnoreCase(Namespace.VMW_COMMON_NS);
   }

   public boolean isTag() {
      return value != null && value.equalsIgnoreCase(Namespace.TAG_NS);
   }

   /**
    * Prefix match, so any value starting with "IOFilter" in any case counts. With the dataService
    * feature on, the namespace type must come from the policy data cache instead, and this call is
    * treated as a programming error.
    */
   public boolean isIOFilter() {
      if (Features.isEnabled("dataService")) {
         throw new AssertionError("Call isInternalIOFilter instead.", null);
      }
      return StringUtils.startsWithIgnoreCase(value, IOFILTER_NAMESPACE);
   }

   /**
    * With dataService on, a null value yields false without a cache lookup; otherwise the cache's
    * namespace info must be non-null for the type check.
    */
   public boolean isInternalIOFilter(PolicyDataCache policyDataCache) {
      if (!Features.isEnabled("dataService")) {
         return isIOFilter();
      } else {
         boolean isIOFilter = false;
         if (value != null) {
            SchemaNamespaceInfo schemaNamespaceInfo = policyDataCache
                  .fetchNamespaceInfo(value);
            isIOFilter = SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE
                  .equals(schemaNamespaceInfo.getNamespaceType());
         }
         return isIOFilter;
      }
   }

   /**
    * Compares two namespace
    *
    * @param ns
    *           namespace to test
    * @return true if the tested namespace is equal to this namespace
    */
   public boolean equalsIgnoreCase(String ns) {
      return (value != null && value.equalsIgnoreCase(ns));
   }

   /**
    * Unlike the other checks this comparison is case-sensitive.
    */
   public boolean isDataService() {
      return this.value != null
             && this.value.equals(Namespace.DATA_SERVICE_NS);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      Namespace other = (Namespace) obj;
      return Objects.equals(value, other.value);
   }

   private final int populateHashCode() {
      return Objects.hash(value);
   }

   @Override
   public int hashCode() {
      return hashCode;
   }

   @Override
   public String toString() {
      return "Namespace [value=" + value + "]";
   }

   /**
    * Predicate used to check if a given {@link CapabilityInstance} belongs to
    * the namespace owning this predicate.
    * Can be used in guava: {@link Iterables}
    */
   private final class CapabilitiesOfANamespace implements
                                               Predicate<CapabilityInstance> {
      /**
       * Skips null capabilities, but a capability with a null namespace would throw.
       */
      @Override
      public boolean apply(CapabilityInstance capability) {
         return capability != null
                && Namespace.this.equalsIgnoreCase(capability.getNamespace().getValue());
      }
   }

   /**
    * Tests if an instance of {@link CapabilityInstance} exists in this
    * namespace
    *
    * @param capabilityInstances
    *           capabilities to test
    * @return true if any of the capabilities is owned by this namespace
    */
   public boolean any(Iterable<CapabilityInstance> capabilityInstances) {
      // Iterables.any stops at the first match; an empty input gives false.
      return Iterables.any(capabilityInstances,
           new CapabilitiesOfANamespace());
   }

   /**
    * Extracts capabilities that belong to this namespace
    *
    * @param capabilityInstances
    *           capabilities to filter
    * @return the matching capabilities
    */
   public Iterable<CapabilityInstance> filterCapabilities(
                                             Iterable<CapabilityInstance> capabilityInstances) {
      // The result is a lazy view: the predicate runs on each iteration, so later changes to the
      // input show through.
      return Iterables.filter(capabilityInstances, new CapabilitiesOfANamespace());
   }

   /**
    * Extracts capabilities that do not belong to this namespace
    *
    * @param capabilityInstances
    *           capabilities to filter
    * @return the non-matching capabilities
    */
   public Iterable<CapabilityInstance> notFilterCapabilities(
                                             Iterable<CapabilityInstance> capabilityInstances) {
      return Iterables.filter(capabilityInstances,
            Predicates.not(new CapabilitiesOfANamespace()));
   }

   private final class VmodlCapabilitiesOfANamespace implements
                                                         Predicate<com.vmware.vim.binding.pbm.capability.CapabilityInstance> {
      @Override
      public boolean apply(
            com.vmware.vim.binding.pbm.capability.CapabilityInstance capability) {
         return capability != null
                && Namespace.this.equalsIgnoreCase(capability.getId().getNamespace());
      }
   }

   public boolean any(
         com.vmware.vim.binding.pbm.capability.CapabilityInstance[] capabilityInstances) {
      // The array must not be null; Arrays.asList wraps it without copying.
      return Iterables.any(Arrays.asList(capabilityInstances), new VmodlCapabilitiesOfANamespace());
   }

   public Iterable<com.vmware.vim.binding.pbm.capability.CapabilityInstance> notFilterCapabilities(
         com.vmware.vim.binding.pbm.capability.CapabilityInstance[] capabilityInstances) {
      return Iterables.filter(Arrays.asList(capabilityInstances),
                              Predicates.not(new VmodlCapabilitiesOfANamespace()));
   }
}
