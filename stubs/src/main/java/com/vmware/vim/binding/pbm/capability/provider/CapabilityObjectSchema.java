/*
 * Stand-in for the PBM binding type pbm.capability.provider.CapabilityObjectSchema.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;

public class CapabilityObjectSchema extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public VendorInfo vendorInfo;
   public NamespaceInfo namespaceInfo;
   public LineOfServiceInfo lineOfService;
   public CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory;

   public CapabilityObjectSchema() {
   }

   public CapabilityObjectSchema(VendorInfo vendorInfo, NamespaceInfo namespaceInfo,
         LineOfServiceInfo lineOfService,
         CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory) {
      this.vendorInfo = vendorInfo;
      this.namespaceInfo = namespaceInfo;
      this.lineOfService = lineOfService;
      this.capabilityMetadataPerCategory = capabilityMetadataPerCategory;
   }

   public VendorInfo getVendorInfo() {
      return vendorInfo;
   }

   public void setVendorInfo(VendorInfo vendorInfo) {
      this.vendorInfo = vendorInfo;
   }

   public NamespaceInfo getNamespaceInfo() {
      return namespaceInfo;
   }

   public void setNamespaceInfo(NamespaceInfo namespaceInfo) {
      this.namespaceInfo = namespaceInfo;
   }

   public LineOfServiceInfo getLineOfService() {
      return lineOfService;
   }

   public void setLineOfService(LineOfServiceInfo lineOfService) {
      this.lineOfService = lineOfService;
   }

   public CapabilityObjectMetadataPerCategory[] getCapabilityMetadataPerCategory() {
      return capabilityMetadataPerCategory;
   }

   public void setCapabilityMetadataPerCategory(
         CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory) {
      this.capabilityMetadataPerCategory = capabilityMetadataPerCategory;
   }

   public static class VendorInfo extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      public String vendorUuid;
      public ExtendedElementDescription info;

      public VendorInfo() {
      }

      public VendorInfo(String vendorUuid, ExtendedElementDescription info) {
         this.vendorUuid = vendorUuid;
         this.info = info;
      }

      public String getVendorUuid() {
         return vendorUuid;
      }

      public void setVendorUuid(String vendorUuid) {
         this.vendorUuid = vendorUuid;
      }

      public ExtendedElementDescription getInfo() {
         return info;
      }

      public void setInfo(ExtendedElementDescription info) {
         this.info = info;
      }
   }

   public static class NamespaceInfo extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      public String version;
      public String namespace;
      public String owner;
      public ExtendedElementDescription info;

      public NamespaceInfo() {
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public String getNamespace() {
         return namespace;
      }

      public void setNamespace(String namespace) {
         this.namespace = namespace;
      }

      public String getOwner() {
         return owner;
      }

      public void setOwner(String owner) {
         this.owner = owner;
      }

      public ExtendedElementDescription getInfo() {
         return info;
      }

      public void setInfo(ExtendedElementDescription info) {
         this.info = info;
      }
   }

   public static class VendorNamespaceInfo extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      public VendorInfo vendorInfo;
      public NamespaceInfo namespaceInfo;

      public VendorNamespaceInfo() {
      }

      public VendorNamespaceInfo(VendorInfo vendorInfo, NamespaceInfo namespaceInfo) {
         this.vendorInfo = vendorInfo;
         this.namespaceInfo = namespaceInfo;
      }

      public VendorInfo getVendorInfo() {
         return vendorInfo;
      }

      public void setVendorInfo(VendorInfo vendorInfo) {
         this.vendorInfo = vendorInfo;
      }

      public NamespaceInfo getNamespaceInfo() {
         return namespaceInfo;
      }

      public void setNamespaceInfo(NamespaceInfo namespaceInfo) {
         this.namespaceInfo = namespaceInfo;
      }
   }

   public static class VendorResourceTypeInfo extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      public String resourceType;
      public VendorNamespaceInfo[] vendorNamespaceInfo;

      public VendorResourceTypeInfo() {
      }

      public VendorResourceTypeInfo(String resourceType,
            VendorNamespaceInfo[] vendorNamespaceInfo) {
         this.resourceType = resourceType;
         this.vendorNamespaceInfo = vendorNamespaceInfo;
      }

      public String getResourceType() {
         return resourceType;
      }

      public void setResourceType(String resourceType) {
         this.resourceType = resourceType;
      }

      public VendorNamespaceInfo[] getVendorNamespaceInfo() {
         return vendorNamespaceInfo;
      }

      public void setVendorNamespaceInfo(VendorNamespaceInfo[] vendorNamespaceInfo) {
         this.vendorNamespaceInfo = vendorNamespaceInfo;
      }
   }
}
