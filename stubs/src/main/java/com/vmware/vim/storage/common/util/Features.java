/*
 * Stand-in for the storage common library's feature states: which optional features of the
 * service are on.
 *
 * The states come from a properties file whose path the system property spbm.features.file
 * names: one line per feature, "<name>=true" or "<name>=false", with the names the code asks
 * for (FCD, FCD_SPBM_Policy, InjectVsanCapabilities, PMem, PMemV2, RISE, SIOCv2, VMcrypt,
 * dataService, tagNegation, vmodlVasaProvider, vsanObjectSupport). A feature that the file does
 * not name, or all of them when the property is not set, is off. The file is read again when it
 * changes.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Features {

   /** System property that names the feature file. */
   private static final String FEATURES_FILE_PROPERTY = "spbm.features.file";

   private static final Logger _log = LoggerFactory.getLogger(Features.class);

   private static String _path;
   private static long _lastModified = Long.MIN_VALUE;
   private static Properties _states = new Properties();

   /** @return whether the feature is on */
   public static boolean isEnabled(String feature) {
      String value = states().getProperty(feature);
      return value != null && Boolean.parseBoolean(value.trim());
   }

   /** @throws InvalidArgument when the feature is off */
   public static void throwInvalidIfDisabled(String feature) throws InvalidArgument {
      if (!isEnabled(feature)) {
         throw ExceptionUtil.createInvalidArgumentException(
               "Feature " + feature + " is not enabled", null);
      }
   }

   /**
    * @param format message (String.format form) of the fault
    * @throws InvalidArgument when the feature is off
    */
   public static void throwInvalidIfDisabled(String feature, String format, Object... args)
         throws InvalidArgument {
      if (!isEnabled(feature)) {
         throw ExceptionUtil.createInvalidArgumentException(String.format(format, args), null);
      }
   }

   /** @return the states, read again when the file or its path changed */
   private static synchronized Properties states() {
      String path = System.getProperty(FEATURES_FILE_PROPERTY);
      if (path == null || path.trim().isEmpty()) {
         if (_path != null || _lastModified == Long.MIN_VALUE) {
            _log.info("System property {} is not set: all features are off", FEATURES_FILE_PROPERTY);
            _path = null;
            _lastModified = 0;
            _states = new Properties();
         }
         return _states;
      }
      File file = new File(path.trim());
      long modified = file.lastModified();
      if (!file.getPath().equals(_path) || modified != _lastModified) {
         Properties states = new Properties();
         try (InputStream in = Files.newInputStream(file.toPath())) {
            states.load(in);
            _log.info("Read feature states from {}: {}", file, states);
         } catch (IOException e) {
            throw new IllegalStateException("Cannot read the feature file " + file
                  + " (system property " + FEATURES_FILE_PROPERTY + ")", e);
         }
         _path = file.getPath();
         _lastModified = modified;
         _states = states;
      }
      return _states;
   }
}
