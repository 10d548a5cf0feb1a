/*
 * Holds an immutable pair of FCD id and datastore URL, built only through the nested builder,
 * which requires both values to be non-empty. Equality and hash code use the id alone, so two
 * records with the same id but different URLs count as equal and collapse to one entry as map keys
 * or set members.
 */
package com.vmware.pbm.persist.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Contains information about a FCD.
 */
public class FcdInfo implements Serializable, Loggable {

   private static final long serialVersionUID = 1L;

   private final String fcdId;
   private final String datastoreUrl;

   /**
    * Private, so the builder is the only way to construct an instance; it copies the fields the
    * builder has already checked.
    */
   private FcdInfo(FcdInfoBuilder fcdInfoBuilder) {
      this.fcdId = fcdInfoBuilder.fcdId;
      this.datastoreUrl = fcdInfoBuilder.datastoreUrl;
   }

   public String getFcdId() {
      return fcdId;
   }

   public String getDatastoreUrl() {
      return datastoreUrl;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof FcdInfo)) {
         return false;
      }

      FcdInfo castOther = (FcdInfo) other;
      return Objects.equal(fcdId, castOther.fcdId);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(fcdId);
   }

   @Override
   public String toString() {
      return toString(0, Level.TRACE);
   }

   @Override
   public String toString(int indent, Level level) {
      int levelInt = level.toInt();

      StringHelper helper = new StringHelper(getClass(), indent, level);
      helper.add("fcdId", fcdId);

      // The datastore URL is left out at INFO level
      if (levelInt != Level.INFO_INT) {
         helper.add("datastoreUrl", datastoreUrl);
      }

      return helper.toString();
   }

   public static class FcdInfoBuilder {

      private String fcdId;
      private String datastoreUrl;

      public FcdInfoBuilder(String fcdId, String datastoreUrl) {
         // StringUtils.isNotEmpty rejects both null and the empty string, throwing
         // IllegalArgumentException with the bad value in the message.
         Preconditions.checkArgument(StringUtils.isNotEmpty(fcdId), "Invalid FCD ID: %s", fcdId);
         Preconditions.checkArgument(StringUtils.isNotEmpty(datastoreUrl),
               "Invalid FCD datastoreUrl: %s",
               datastoreUrl);
         this.fcdId = fcdId;
         this.datastoreUrl = datastoreUrl;
      }

      public FcdInfo build() {
         FcdInfo fcdInfo = new FcdInfo(this);
         return fcdInfo;
      }
   }
}
