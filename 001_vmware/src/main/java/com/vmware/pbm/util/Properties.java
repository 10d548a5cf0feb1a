package com.vmware.pbm.util;

import com.vmware.vim.storage.common.util.PropertiesWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for managing properties using spring and configuration
 */
public class Properties {
    private static final Logger logger = LoggerFactory.getLogger(Properties.class);

    public static final String PROPERTY_FILE_NAME = "pbm.properties";

    // BEGIN PROPERTIES

    public static final String PROPERTY_SERVER_GUID_KEY     = "pbm.serverGuid";

    /**
     * Placeholder text that stands in until a real server GUID is configured.
     */
    public static final String PROPERTY_SERVER_GUID_DEFAULT =
                                                               "##PBM_SERVER_GUID##";

    /**
     * Default polling period at which the profile providers are polled for changes
     * to their capabilities and namespaces
     */
    public static final String PROPERTY_POLLING_PERIOD_DEFAULT =
                                                                  "pbm.defaultPollingPeriod";

    /**
     * Polling period at which the cache in TagService is updated
     */
    public static final String PROPERTY_TAGSERVICE_POLLING_PERIOD =
                                                                     "pbm.tagSevicePollingPeriod";

    /**
     * Extension key used to register PBM Service at VC
     */
    public static final String PROPERTY_SPS_EXTENSION_KEY = "pbm.extensionKey";

    // END PROPERTIES

    // BEGIN TEST PROPERTIES

    /**
     * Test property enable error test case
     */
    public static final String TEST_PROPERTY_ERROR_TEST_ENABLED =
                                                                   "pbm.test.errorTestEnabled";

    /**
     * Test property which gives the name of a method that will throw an error for
     * test purposes. The name is without prefixed with I or appended by _Task (e.g
     * queryAssociatedProfiles, retrieveContentAsString, storedomain_forceSync).
     * Currently supported methods to fail are listed in SUPPORTED_FAILED_METHODS
     */
    public static final String TEST_PROPERTY_METHOD_TO_FAIL =
                                                               "pbm.test.methodToFail";

    /**
     * Test property which gives the name of a fault to be thrown by failed method for
     * test purposes.
     */
    public static final String TEST_PROPERTY_FAULT  = "pbm.test.fault";

    /**
     * List of supported methods (mustBe strings) for "pbm.test.methodToFail" test
     * property
     */
    public static final List<String> SUPPORTED_FAILED_METHODS =
                                                                 Arrays.asList("queryAssociatedProfiles",
                                                                               "retrieveContentAsString",
                                                                               "reconfigVmAssociations");

    // END TEST PROPERTIES

    private PropertiesWrapper props = new PropertiesWrapper(PROPERTY_FILE_NAME);

    /**
     * Holder idiom: the instance, and with it the properties file load, is created on first
     * getInstance call and is thread safe via class initialization.
     */
    private static class SingletonHolder {
        private static final Properties instance = new Properties();
    }

    public static Properties getInstance() {
        return SingletonHolder.instance;
    }

    private Properties() {
    }

    public String getProperty(String key) { return props.getProperty(key); }

    public String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    public int getIntProperty(String key, int defaultValue) {
        return props.getIntProperty(key, defaultValue);
    }

    /**
     * set property in the pbm spring profile using name
     *
     * @param propMap
     *        list of properties and values to be set. Note all properties are strings
     * @throws Exception
     */
    public void setProperty(HashMap<String, String> propMap) throws Exception {
        // Kept outside the loop so the error message names the key that was being set when the
        // failure happened.
        String key = "";
        try {
            // Entries are applied one at a time, so a failure leaves earlier entries already set;
            // there is no rollback. An empty map does nothing.
            for (Map.Entry<String, String> entry : propMap.entrySet()) {
                key = entry.getKey();
                props.setProperty(key, entry.getValue());
                logger.info("Set property name={}, value={} successfully", key,
                            entry.getValue());
            }
        } catch (Exception e) {
            String errorMessage = "Failed to set property name=" + key;
            logger.error(errorMessage, e);

            // The original cause is logged above but not attached to the thrown exception.
            throw new RuntimeException(errorMessage);
        }
    }

    // BEGIN TEST UTILITIES

    public boolean isErrorModeEnabledOnMethod(String methodName) {
        // The method name only triggers an error when the global test switch is also on.
        if (!isErrorModeEnabled()) {
            return false;
        }

        String failedMethod = props.getProperty(TEST_PROPERTY_METHOD_TO_FAIL, null);
        // Exact, case-sensitive match against the single configured method name; a missing
        // property never matches.
        if (failedMethod != null && failedMethod.equals(methodName)) {
            return true;
        }

        return false;
    }

    /**
     * Returns null when error mode is off or no fault class is configured.
     */
    public String getErrorTestFaultClassName() {
        if (!isErrorModeEnabled()) {
            return null;
        }

        return props.getProperty(TEST_PROPERTY_FAULT, null);
    }

    private boolean isErrorModeEnabled() {
        boolean errorEnabled = false;
        String enabled = props.getProperty(TEST_PROPERTY_ERROR_TEST_ENABLED);

        if (enabled != null) {
            // Any value other than "true" (case-insensitive) counts as disabled.
            errorEnabled = Boolean.valueOf(enabled);
        }
        return errorEnabled;
    }

    // END TEST UTILITIES
}
