/*
 * Holds the cached schema details for one namespace: the owner IDs that have the schema, the VASA
 * providers registered for it, its namespace type, its line of service and a legacy flag. Callers
 * fill an instance through the add and set methods. They read it back through getters whose sets
 * are read-only views, so the sets change only through addOwnerId, addProviderInfo and
 * removeProviderInfo. ProviderInfo identifies a provider by id alone, which decides how the
 * provider set treats repeats.
 */
package com.vmware.sps.vp;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the schema namespace information
 */
public class SchemaNamespaceInfo {
   private static final Logger logger = LoggerFactory.getLogger(SchemaNamespaceInfo.class);

   /**
    * Namespace types that count as VAIO data services, used by isVaioLineOfService; the set is
    * immutable, so this public field cannot be altered by callers.
    */
   public static final ImmutableSet<NamespaceTypeEnum> vaioSet = Sets.immutableEnumSet(
         NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE, NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE);

   public enum NamespaceTypeEnum {
      PERSISTENCE, PERSISTENCE_DATA_SERVICE, EXTERNAL_VAIO_DATA_SERVICE, INTERNAL_VAIO_DATA_SERVICE, TAG
   }

   /**
    * Container class with information about a vasa provider.
    */
   public static class ProviderInfo {
      private String providerId;
      private String vasaVersion;

      public ProviderInfo(final String providerId, final String vasaVersion) {
         assert(providerId != null);
         assert(vasaVersion != null);

         this.providerId = providerId;
         this.vasaVersion = vasaVersion;
      }

      public String getProviderId() {
         return providerId;
      }

      public String getVasaVersion(){
         return vasaVersion;
      }

      /**
       * Hash and equality use providerId only and ignore vasaVersion. For example, adding {p1,
       * 2.0} to a HashSet already holding {p1, 1.0} keeps the 1.0 entry, because HashSet.add does
       * not replace an equal element.
       */
      @Override
      public int hashCode() {
         return providerId.hashCode();
      }

      @Override
      public boolean equals(Object o) {
         if (!(o instanceof ProviderInfo))
            return false;

         ProviderInfo val = (ProviderInfo) o;
         if (providerId.equals(val.providerId)) {
           return true;
         }
         return false;
      }

      @Override
      public String toString() {
         final StringBuilder sb = new StringBuilder();
         sb.append("[providerId = ");
         sb.append(providerId);
         sb.append(", vasaVersion = ");
         sb.append(vasaVersion);
         sb.append("]");
         return sb.toString();
      }
   }

   // contains the set of all ownerIds which have this schema
   private Set<String> ownerIds = new HashSet<String>();
   // set of providers registered for this namespace
   private Set<ProviderInfo> providerInfos = new HashSet<ProviderInfo>();
   // namespace type
   private NamespaceTypeEnum namespaceType;
   private String lineOfService;

   /**
    * Indicates whether this namespace/lineOfService is a legacy schema.
    */
   private boolean isLegacySchema;

   public SchemaNamespaceInfo() {}

   public void addOwnerId(String ownerId) {
      logger.trace("Adding ID {}", ownerId);
      ownerIds.add(ownerId);
   }

   public void addProviderInfo(ProviderInfo providerInfo) {
      logger.trace("Adding providerId {}, vasa version {}", providerInfo.providerId, providerInfo.vasaVersion);
      providerInfos.add(providerInfo);
   }

   /**
    * Removal matches by providerId alone, so an info with any version removes the stored entry for
    * that id; removing an absent provider does nothing.
    */
   public void removeProviderInfo(ProviderInfo providerInfo) {
      logger.trace("Removing providerId {}, vasa version from cache", providerInfo.providerId, providerInfo.vasaVersion);
      providerInfos.remove(providerInfo);
   }

   /**
    * The argument must be non-null because the trace call invokes toString on it before the
    * assignment, so clone also fails on an instance whose type was never set.
    */
   public void setNamespaceType(NamespaceTypeEnum namespaceTypeEnum) {
      logger.trace("Setting namespace type {}", namespaceTypeEnum.toString());
      namespaceType = namespaceTypeEnum;
   }

   /**
    * The view is backed by the live set, so later addOwnerId calls show through it, and modifying
    * it throws UnsupportedOperationException.
    */
   public Set<String> getOwnerIds() {
      return Collections.unmodifiableSet(ownerIds);
   }

   public Set<ProviderInfo> getProviderInfos() {
      return Collections.unmodifiableSet(providerInfos);
   }

   public NamespaceTypeEnum getNamespaceType() {
      return namespaceType;
   }

   /**
    * True only for a VAIO namespace type whose stored line of service equals the argument ignoring
    * case, e.g. "abc" against "ABC"; for VAIO types the stored value must be non-null or this
    * throws NullPointerException.
    */
   public boolean isVaioLineOfService(String lineOfService){
      return vaioSet.contains(namespaceType) && this.lineOfService.equalsIgnoreCase(lineOfService);
   }

   public String getLineOfService() {
      return lineOfService;
   }

   public boolean isLegacySchema() {
      return isLegacySchema;
   }

   public void setLegacySchema(boolean isLegacySchema) {
      this.isLegacySchema = isLegacySchema;
   }

   public void setLineOfService(String lineOfService){
      this.lineOfService = lineOfService;
   }

   /**
    * Mixes the same four fields that equals compares; isLegacySchema is in neither, so two infos
    * differing only in that flag are equal.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((lineOfService == null) ? 0 : lineOfService.hashCode());
      result = prime * result + ((namespaceType == null) ? 0 : namespaceType.hashCode());
      result = prime * result + ((ownerIds == null) ? 0 : ownerIds.hashCode());
      result = prime * result + ((providerInfos == null) ? 0 : providerInfos.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      SchemaNamespaceInfo other = (SchemaNamespaceInfo) obj;
      if (lineOfService == null) {
         if (other.lineOfService != null) {
            return false;
         }
      } else if (!lineOfService.equals(other.lineOfService)) {
         return false;
      }
      if (namespaceType != other.namespaceType)
         return false;
      if (ownerIds == null) {
         if (other.ownerIds != null)
            return false;
      } else if (!ownerIds.equals(other.ownerIds)) {
         return false;
      }
      if (providerInfos == null) {
         if (other.providerInfos != null)
            return false;
      } else if (!providerInfos.equals(other.providerInfos)) {
         return false;
      }
      return true;
   }

   /**
    * Copies through the public add and set methods, so the copy gets its own HashSets but shares
    * the ProviderInfo objects, which have no setters; unlike equals, it also carries
    * isLegacySchema.
    */
   @Override
   public SchemaNamespaceInfo clone() {
      final SchemaNamespaceInfo schNsInfo = new SchemaNamespaceInfo();

      for (String ownerId : ownerIds) {
         schNsInfo.addOwnerId(ownerId);
      }

      schNsInfo.setNamespaceType(namespaceType);

      for (ProviderInfo providerInfo : providerInfos) {
         schNsInfo.addProviderInfo(providerInfo);
      }

      schNsInfo.setLineOfService(lineOfService);
      schNsInfo.setLegacySchema(isLegacySchema);

      return schNsInfo;
   }

   /**
    * Every owner and provider is followed by a comma, the last included, e.g. "OwnerIds = [a,b,]",
    * in HashSet iteration order.
    */
   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("OwnerIds = [");
      for (String owner : ownerIds) {
         sb.append(owner);
         sb.append(",");
      }

      sb.append("] providerInfos = [");
      for (ProviderInfo pi : providerInfos) {
         sb.append(pi.toString());
         sb.append(",");
      }

      sb.append("] namespaceType = ");
      sb.append(namespaceType);
      sb.append(" lineOfService = ");
      sb.append(lineOfService);
      sb.append(" isLegacy = ");
      sb.append(isLegacySchema);
      return sb.toString();
   }
}
