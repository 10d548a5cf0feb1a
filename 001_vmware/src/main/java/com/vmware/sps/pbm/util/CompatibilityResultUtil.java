/*
 * Builds and extends PBM compatibility results for a placement hub. newCompatResultWithFault
 * creates a result through newCompatResultWithHub and then hands a datastore-type fault to
 * appendCompatibilityFaults, which merges faults into the result's error or warning array.
 */
package com.vmware.sps.pbm.util;

import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for operations on compatibility results.
 */
public class CompatibilityResultUtil {

   /**
    * Format string filled with the datastore type's enum name in newCompatResultWithFault.
    */
   public static final String DS_NOT_DEFAULT = "Datastore is not a default type:%s";
   /**
    * Message key passed to PBMUtil.populatePBMFaultMessage with no arguments.
    */
   public static final String COMPAT_FAULT = "CompatibilityCheckFault.summary";


   /**
    * This function properly constructs error/warning array.
    */
   public static void appendCompatibilityFaults(final CompatibilityResult compatibilityResult, final Exception[] exceptions,
         final boolean isError) {
      // New faults are collected first, so they come before any faults already on the result; with
      // existing [a] and new [b] the stored array becomes [b, a].
      final List<MethodFault> totalFaults = new ArrayList<>();

      for (Exception ex: exceptions) {
         if (!(ex instanceof MethodFault)) {
            // Any other exception is converted into a MethodFault so it fits the array type.
            ex = ExceptionUtil.convertToFaultType(ex, MethodFault.class);
         }
         totalFaults.add((MethodFault) ex);
      }

      MethodFault[] faults = null;

      if (isError) {
         faults = (MethodFault[]) compatibilityResult.getError();
      } else {
         faults = (MethodFault[]) compatibilityResult.getWarning();
      }

      // An unset array is treated as empty.
      if (faults != null) {
         totalFaults.addAll(Arrays.asList(faults));
      }

      faults = totalFaults.toArray(new MethodFault[totalFaults.size()]);

      if (isError) {
         compatibilityResult.setError(faults);
      } else {
         compatibilityResult.setWarning(faults);
      }
   }

   /**
    * Creates a new PBM compatibility result with the given hub. It adds a fault indicating that the datastore is not of default type.
    */
   public static CompatibilityResult newCompatResultWithFault(final PlacementHub hub, final DatastoreType dsType) {
      // An anonymous subclass whose initializer block runs after the hub constructor, setting the
      // plain message and then the localized one.
      final CompatibilityCheckFault er = new CompatibilityCheckFault(hub) {
         {
            setMessage(String.format(DS_NOT_DEFAULT, dsType.name()));
            PBMUtil.populatePBMFaultMessage(this, COMPAT_FAULT, null);
         }
      };

      final CompatibilityResult result = newCompatResultWithHub(hub);

      // Added as an error, not a warning.
      appendCompatibilityFaults(result, new MethodFault[] {er}, true);

      return result;
   }

   /**
    * Creates a new PBM compatibility result with the given hub.
    */
   public static CompatibilityResult newCompatResultWithHub(final PlacementHub hub) {
      final CompatibilityResult result = new CompatibilityResult();

      result.setHub(hub);

      return result;
   }
}
