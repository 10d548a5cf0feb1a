/*
 * Mutable holder for the upgrade's login, connection, import directory and source version
 * settings; each getter returns what its setter last stored, and no value is checked.
 */
package com.vmware.sps.upgrade;

/**
 * Holds the command-line parameters of the SPS data upgrade. All start as null until their setters
 * are called.
 */
public class UpgradeParameters {

   /**
    * These explicit nulls equal the default that Java already gives fields, and setters also
    * accept null or empty strings.
    */
   private String username = null;
   private String password = null;
   private String cmUrl = null;
   private String importDir = null;
   private String sourceVcVersion = null;

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public String getCmUrl() {
      return cmUrl;
   }

   public void setCmUrl(String cmUrl) {
      this.cmUrl = cmUrl;
   }

   public String getImportDir() {
      return importDir;
   }

   public void setImportDir(String importDir) {
      this.importDir = importDir;
   }

   public String getSourceVcVersion() {
      return sourceVcVersion;
   }

   public void setSourceVcVersion(String sourceVcVersion) {
      this.sourceVcVersion = sourceVcVersion;
   }
}
