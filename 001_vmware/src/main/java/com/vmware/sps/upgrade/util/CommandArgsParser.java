/*
 * Turns command-line arguments into parameter objects for a full upgrade or a patch upgrade. Both
 * entry points first pair the arguments as flag and value into a map. They then switch on each
 * flag, set the matching field and log only the parameter name, never its value. Last, they check
 * that the required fields are non-null and throw UpgradeParametersException for the first one
 * missing. Unknown flags are logged as warnings and otherwise ignored.
 */
package com.vmware.sps.upgrade.util;

import com.vmware.sps.upgrade.UpgradeParameters;
import com.vmware.sps.upgrade.b2b.patch.PatchUpgradeParameters;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.fault.UpgradeParametersException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandArgsParser {
   private static final Logger log = LoggerFactory.getLogger(CommandArgsParser.class);

   /**
    * Flags are expected as this prefix plus a name, for example "-cm_url"; a name without the
    * prefix falls to the default case.
    */
   private static final String ARG_PREFIX = "-";

   private static final String PARAMETER_FOUND_MSG = "[%s] Parameter %s provided as expected";
   private static final String PARAMETER_NOT_FOUND_MSG = "Expected upgrade parameter %s is null";

   private static final String SSO_USER = "sso_user";
   private static final String SSO_PASSWORD = "sso_password";
   private static final String CM_URL = "cm_url";
   private static final String IMPORT_DIR = "import_dir";
   private static final String SOURCE_VC_VERSION = "source_vc_version";
   private static final String SOURCE_VERSION = "source_version";
   private static final String TARGET_VERSION = "target_version";

   /**
    * Requires sso_user, sso_password, cm_url and import_dir; source_vc_version is optional and
    * stays null when absent, as the summary log allows.
    */
   public static UpgradeParameters processUpgradeArguments(String[] paramArgs) throws UpgradeParametersException {
      log.info("[processUpgradeArguments] Processing the given upgrade parameters");
      UpgradeParameters params = new UpgradeParameters();

      Map<String, String> paramArgsMap = parseParameters(paramArgs);
      for (Map.Entry<String, String> paramEntry: paramArgsMap.entrySet()) {
         String paramName = paramEntry.getKey();
         String paramValue = paramEntry.getValue();
         switch(paramName) {
            case ARG_PREFIX + SSO_USER:
               params.setUsername(paramValue);
               log.info(String.format(PARAMETER_FOUND_MSG, "processUpgradeArguments", SSO_USER));
               break;
            case ARG_PREFIX + SSO_PASSWORD:
               // The password arrives Base64-encoded and is stored decoded as a UTF-8 string;
               // neither this case nor the summary log below prints it.
               params.setPassword(StringUtils.newStringUtf8(Base64.decodeBase64(paramValue)));
               log.info(String.format(PARAMETER_FOUND_MSG, "processUpgradeArguments", SSO_PASSWORD));
               break;
            case ARG_PREFIX + CM_URL:
               params.setCmUrl(paramValue);
               log.info(String.format(PARAMETER_FOUND_MSG, "processUpgradeArguments", CM_URL));
               break;
            case ARG_PREFIX + IMPORT_DIR:
               params.setImportDir(paramValue);
               log.info(String.format(PARAMETER_FOUND_MSG, "processUpgradeArguments", IMPORT_DIR));
               break;
            case ARG_PREFIX + SOURCE_VC_VERSION:
               params.setSourceVcVersion(paramValue);
               log.info(String.format(PARAMETER_FOUND_MSG, "processUpgradeArguments", SOURCE_VC_VERSION));
               break;
            
            default:
               log.warn("[processUpgradeArguments] Unexpected parameter {}", paramName);
               break;
         }
      }

      // Checks run after the loop, so flag order does not matter; only the first null field is
      // reported because validateParameter throws.
      validateParameter(SSO_USER, params.getUsername());
      validateParameter(SSO_PASSWORD, params.getPassword());
      validateParameter(CM_URL, params.getCmUrl());
      validateParameter(IMPORT_DIR, params.getImportDir());

      log.info("[processUpgradeArguments] SSO Username : {}, CM URL : {}, Import Directory : {}, Source VC version : {}",
            params.getUsername(), params.getCmUrl(), params.getImportDir(), params.getSourceVcVersion());
      return params;
   }

   /**
    * Both versions are required, and each value must be a decimal integer that
    * PatchVersion.getPatchVersion turns into the stored version.
    */
   public static PatchUpgradeParameters processPatchUpgradeArguments(String[] paramArgs) throws UpgradeParametersException {
      log.info("[processPatchUpgradeArguments] Processing the given upgrade parameters");
      PatchUpgradeParameters params = new PatchUpgradeParameters();

      Map<String, String> paramArgsMap = parseParameters(paramArgs);
      for (Map.Entry<String, String> paramEntry: paramArgsMap.entrySet()) {
         String paramName = paramEntry.getKey();
         String paramValue = paramEntry.getValue();
         switch(paramName) {
            case ARG_PREFIX + SOURCE_VERSION:
               // Integer.valueOf throws NumberFormatException on a non-numeric value such as "x",
               // and it leaves this method unwrapped rather than as UpgradeParametersException.
               params.setSourceVersion(PatchVersion.getPatchVersion(Integer.valueOf(paramValue)));
               log.info(String.format(PARAMETER_FOUND_MSG, "processPatchUpgradeArguments", SOURCE_VERSION));
               break;
            case ARG_PREFIX + TARGET_VERSION:
               params.setTargetVersion(PatchVersion.getPatchVersion(Integer.valueOf(paramValue)));
               log.info(String.format(PARAMETER_FOUND_MSG, "processPatchUpgradeArguments", TARGET_VERSION));
               break;

            default:
               log.warn("[processPatchUpgradeArguments] Unexpected parameter {}", paramName);
               break;
         }
      }

      // Fails if the flag was absent, or if getPatchVersion returned null for the given number.
      validateParameter(SOURCE_VERSION, params.getSourceVersion());
      validateParameter(TARGET_VERSION, params.getTargetVersion());

      log.info("[processPatchUpgradeArguments] Source version : {}, Target version : {}",
            params.getSourceVersion(), params.getTargetVersion());
      return params;
   }

   /**
    * Reads the arguments two at a time as name then value: {"-a","1","-b"} yields {-a=1}, because
    * the unpaired last element fails i + 1 < length and is dropped. A repeated name keeps its last
    * value, and the HashMap gives the caller's loop no fixed entry order.
    */
   private static Map<String, String> parseParameters(String[] paramArgs) {
      // The initial capacity is only a sizing hint of half the array length, one slot per pair.
      Map<String, String> paramArgsMap = new HashMap<String, String>(paramArgs.length / 2);
      for (int i = 0; i + 1 < paramArgs.length; i += 2) {
         paramArgsMap.put(paramArgs[i], paramArgs[i + 1]);
      }
      return paramArgsMap;
   }

   /**
    * Takes any object so both string fields and version objects can be checked; only null fails,
    * so an empty string passes.
    */
   private static void validateParameter(String paramName, Object paramValue) throws UpgradeParametersException {
      if (paramValue == null) {
         String errorMessage = String.format(PARAMETER_NOT_FOUND_MSG, paramName);
         log.error(errorMessage);
         throw new UpgradeParametersException(errorMessage);
      }
   }

}
