/*
 * Stand-in for the storage common library's VirtualDiskInfo: what VcQuery.queryVirtualDisk
 * finds of a VM's virtual disk, the fields asked for: the URL of its datastore, and the
 * first-class disk that backs it, if any.
 */
package com.vmware.vim.storage.common.vc;

import com.vmware.vim.binding.vim.vslm.ID;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class VirtualDiskInfo {

   private static final String VOLUMES = "/vmfs/volumes/";

   /** The fields that a query fills in. */
   public enum DiskFieldType {
      DATASTORE_URL, VDISK_ID
   }

   /** The sets of fields that callers ask for. */
   public static final class FieldGroups {
      public static final Set<DiskFieldType> DSURL =
            Collections.unmodifiableSet(EnumSet.of(DiskFieldType.DATASTORE_URL));
      public static final Set<DiskFieldType> DSURL_VDISK = Collections.unmodifiableSet(
            EnumSet.of(DiskFieldType.DATASTORE_URL, DiskFieldType.VDISK_ID));
   }

   private String datastoreUrl;
   private ID vDiskId;

   public void setDatastoreUrl(String datastoreUrl) {
      this.datastoreUrl = datastoreUrl;
   }

   public void setvDiskId(ID vDiskId) {
      this.vDiskId = vDiskId;
   }

   /** @return whether the disk is on a vSAN or VVol datastore (by its URL) */
   public boolean isOnObjectBasedStorage() {
      return datastoreUrl != null
            && (datastoreUrl.contains(VOLUMES + "vsan") || datastoreUrl.contains(VOLUMES + "vvol"));
   }

   /**
    * @return the container id of the disk's datastore (its URL after /vmfs/volumes/, without the
    *         closing slash, "vsan" written "VSAN"), or null
    */
   public String getContainerId() {
      if (datastoreUrl == null || !datastoreUrl.contains(VOLUMES)) {
         return null;
      }
      String id = datastoreUrl.substring(datastoreUrl.indexOf(VOLUMES) + VOLUMES.length());
      id = id.endsWith("/") ? id.substring(0, id.length() - 1) : id;
      return id.replaceAll("vsan", "VSAN");
   }

   /** @return whether a first-class disk backs the disk */
   public boolean isFcd() {
      return vDiskId != null;
   }

   /** @return the id of the first-class disk that backs the disk, or null */
   public String getFcdId() {
      return vDiskId == null ? null : vDiskId.getId();
   }
}
