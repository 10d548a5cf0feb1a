/*
 * Stand-in for the storage common library's PropertiesWrapper: reads and writes a properties
 * file named by the code ("pbm.properties", "sps.properties", "upgrade.properties", or a path).
 *
 * The file is found the commons-configuration way (ConfigurationUtils.locate): as a path
 * (absolute, or relative to the working folder), in the user's home folder, or on the class
 * path. Commas in values are kept (no list splitting). Writes go back to the file found, keeping
 * its comments and layout; a file that is found nowhere is created in the working folder on the
 * first write. All wrappers of one file name share one loaded copy, so what one writes the
 * others read.
 */
package com.vmware.vim.storage.common.util;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesWrapper {

   private static final Logger _log = LoggerFactory.getLogger(PropertiesWrapper.class);

   private static final Map<String, PropertiesConfiguration> _files = new ConcurrentHashMap<>();

   private final PropertiesConfiguration _config;

   /**
    * Loads the file.
    *
    * @throws IllegalStateException when the file is found but cannot be read
    */
   public PropertiesWrapper(String fileName) {
      _config = configuration(fileName);
   }

   /** @return the value, or null when the key is not set */
   public String getProperty(String key) {
      synchronized (_config) {
         return _config.getString(key);
      }
   }

   public String getProperty(String key, String defaultValue) {
      synchronized (_config) {
         return _config.getString(key, defaultValue);
      }
   }

   /** @throws NumberFormatException when the value is set and not an integer */
   public int getIntProperty(String key, int defaultValue) {
      String value = getProperty(key);
      return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
   }

   /** Sets the key and writes the file. */
   public void setProperty(String key, String value) throws ConfigurationException {
      synchronized (_config) {
         _config.setProperty(key, value);
         _config.save();
      }
   }

   /** Sets the keys in the named file and writes it once. */
   public static void updatePropertiesFile(String fileName, Map<String, String> properties)
         throws ConfigurationException {
      PropertiesConfiguration config = configuration(fileName);
      synchronized (config) {
         for (Map.Entry<String, String> e : properties.entrySet()) {
            config.setProperty(e.getKey(), e.getValue());
         }
         config.save();
      }
   }

   private static PropertiesConfiguration configuration(String fileName) {
      return _files.computeIfAbsent(fileName, PropertiesWrapper::load);
   }

   private static PropertiesConfiguration load(String fileName) {
      PropertiesConfiguration config = new PropertiesConfiguration();
      config.setDelimiterParsingDisabled(true);
      URL url = ConfigurationUtils.locate(fileName);
      try {
         if (url == null) {
            _log.warn("Properties file {} not found; it is created on the first write", fileName);
            config.setFileName(fileName);
         } else {
            _log.info("Reading properties file {}", url);
            config.setURL(url);
            config.load();
         }
      } catch (ConfigurationException e) {
         throw new IllegalStateException("Cannot read properties file " + url, e);
      }
      return config;
   }
}
