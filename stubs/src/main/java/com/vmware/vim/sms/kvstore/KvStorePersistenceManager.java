/*
 * Stand-in for SMS's KV store persistence: keeps the VASA provider records in files, one per
 * provider uid, in the folder the system property sms.kvstore.dir names (by default
 * sms-kvstore in the temporary folder), so they survive a restart.
 */
package com.vmware.vim.sms.kvstore;

import com.vmware.vim.sms.kvstore.data.KvVendorProviderInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class KvStorePersistenceManager {

   /** System property: the folder of the records */
   public static final String DIR_PROPERTY = "sms.kvstore.dir";

   private File folder() {
      File folder = new File(System.getProperty(DIR_PROPERTY,
            new File(System.getProperty("java.io.tmpdir"), "sms-kvstore").getPath()));
      folder.mkdirs();
      return folder;
   }

   private File file(String uid) {
      return new File(folder(), "vp-" + URLEncoder.encode(uid, StandardCharsets.UTF_8) + ".ser");
   }

   /** @return the record of the provider with the given uid, or null */
   public synchronized KvVendorProviderInfo getVasaProviderInfo(String uid) throws IOException {
      File file = file(uid);
      if (!file.exists()) {
         return null;
      }
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
         return (KvVendorProviderInfo) in.readObject();
      } catch (ClassNotFoundException e) {
         throw new IOException("Unreadable record " + file, e);
      }
   }

   /** Writes the record under its provider's uid, replacing any earlier one. */
   public synchronized void save(KvVendorProviderInfo info) throws IOException {
      File file = file(info.getProviderInfo().getUid());
      File temp = new File(file.getPath() + ".tmp");
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
         out.writeObject(info);
      }
      Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
   }
}
