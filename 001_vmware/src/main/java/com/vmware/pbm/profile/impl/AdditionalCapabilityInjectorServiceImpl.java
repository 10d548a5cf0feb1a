/*
 * Reads a JSON document from the injectAdditionalCapabilities property and merges the capabilities
 * it lists into policy data, either a SubProfileCapabilityConstraints structure or a VSAN-style
 * expression string. Both public entry points return early when the InjectVsanCapabilities feature
 * is off, the input is null, or the property is missing or empty. The structure path finds the
 * capability in, or appends it to, the first subprofile that already has a capability of the same
 * namespace, then overwrites or adds each property with a value built by convertToSPBMType. The
 * string path renders each property with convertToVsanType and places it in front of the existing
 * terms unless the expression already contains that term.
 */
package com.vmware.pbm.profile.impl;

import com.vmware.pbm.profile.AdditionalCapabilityInjectorService;
import com.vmware.pbm.util.Properties;
import com.vmware.spbm.domain.policy.Range;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.storage.common.util.Features;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.exolab.castor.types.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which injects the capabilities configured as JSON in the properties
 * into capability constraints and VSAN expressions.
 */
public class AdditionalCapabilityInjectorServiceImpl
      implements
         AdditionalCapabilityInjectorService {
   private static Logger logger = LoggerFactory
         .getLogger(AdditionalCapabilityInjectorServiceImpl.class);
   /**
    * Type names accepted in each property's "type" field; both converters switch on them with
    * exact, case-sensitive String matching, so "Int" or "INT" falls to the default branch.
    */
   public static final String BOOLEAN = "boolean";
   public static final String SHORT = "short";
   public static final String LONG = "long";
   public static final String INT = "int";
   public static final String DOUBLE = "double";
   public static final String DATETIME = "datetime";
   public static final String TIMESPAN = "timespan";
   public static final String STRING = "string";
   public static final String RANGE = "range";
   public static final String DISCRETESET = "discreteset";

   /**
    * Inserts property Instance in the capability.
    * 
    * @param capInstance The capability instance
    * @param property The property reference to be inserted
    * @throws ParseException if the dateTime value is invalid
    * @throws JSONException if the property JSON is invalid
    * @throws IllegalArgumentException if invalid datatype is sent
    */
   private void insertPropertyInstance(CapabilityInstance capInstance, JSONObject property)
         throws IllegalArgumentException, JSONException, ParseException {
      // Set to the matching existing property if one is found; still null afterwards means the id
      // is new and must be appended.
      PropertyInstance propInstance = null;
      ConstraintInstance[] constraintInstances = capInstance.getConstraint();
      // Searches every constraint and each of its properties for an id equal to the JSON "id"; the
      // first match has its value replaced in place.
      if (ArrayUtils.isNotEmpty(constraintInstances)) {
         for (ConstraintInstance constraint : capInstance.getConstraint()) {
            PropertyInstance[] properties = constraint.getPropertyInstance();
            if (ArrayUtils.isNotEmpty(properties)) {
               for (PropertyInstance propertyInstance : properties) {
                  // if the property is already present, we overwrite it.
                  if (propertyInstance.getId().equals(property.getString("id"))) {
                     propertyInstance.setValue(convertToSPBMType(property.getString("type"),
                           property.getString("value")));
                     propInstance = propertyInstance;
                     break;
                  }
               }
               // Also leaves the outer loop once a match was written, so a later constraint
               // holding the same id keeps its old value.
               if (propInstance != null) {
                  break;
               }
            }
         }
      }
      if (propInstance == null) {
         // if the property is not present in the capability
         propInstance = new PropertyInstance();
         // The id and converted value are set before the instance is attached, so a conversion
         // failure throws before the capability is changed.
         propInstance.setId(property.getString("id"));
         propInstance.setValue(convertToSPBMType(property.getString("type"),
               property.getString("value")));
         // A new property joins the first constraint when that constraint already has properties;
         // arrays have a fixed size, so they are copied into a list, extended and written back,
         // e.g. constraint 0 holding [a, b] becomes [a, b, new].
         ConstraintInstance[] existingConstraints = capInstance.getConstraint();
         if (ArrayUtils.isNotEmpty(existingConstraints)
               && ArrayUtils.isNotEmpty(existingConstraints[0].getPropertyInstance())) {
            List<PropertyInstance> propInstances = new ArrayList<PropertyInstance>(
                  Arrays.asList(existingConstraints[0].getPropertyInstance()));
            propInstances.add(propInstance);
            existingConstraints[0]
                  .setPropertyInstance(propInstances.toArray(new PropertyInstance[propInstances
                        .size()]));
            capInstance.setConstraint(existingConstraints);
         } else {
            // constraintInstance is mandatory in case of any discrete constraint of the
            // capability.
            ConstraintInstance constraintInstance = new ConstraintInstance();
            constraintInstance.setPropertyInstance(new PropertyInstance[]{propInstance});
            // Replaces the whole constraint array with one new constraint holding only this
            // property; this covers both a capability with no constraints and one whose first
            // constraint has no properties.
            ArrayList<ConstraintInstance> constraints = new ArrayList<ConstraintInstance>(1);
            constraints.add(constraintInstance);
            capInstance.setConstraint(constraints
                  .toArray(new ConstraintInstance[constraints.size()]));
         }
      }
   }

   /**
    * Inserts the capability instance.
    * 
    * @param subProfiles The subprofile reference
    * @param capabilityId The capability ID
    * @param namespace The namespace of the capability
    * @return The capability instance.
    */
   private CapabilityInstance insertCapabilityInstance(
         SubProfileCapabilityConstraints.SubProfile[] subProfiles,
         String capabilityId, String namespace) {
      // Stays null when subprofiles are empty or no capability of the namespace is found; the
      // caller then skips every property of that capability.
      CapabilityInstance capInstance = null;
      boolean isNamespaceMatching = false;
      if (ArrayUtils.isEmpty(subProfiles)) {
         logger.debug(
               "[insertCapabilityInstance] Empty subProfiles received. Can't insert capability.");
         return capInstance;
      }
      // Subprofiles with no capabilities are passed over, since a namespace can only be detected
      // from capabilities already present.
      for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
         CapabilityInstance[] capabilities = subProfile.getCapability();
         if (ArrayUtils.isNotEmpty(capabilities)) {
            for (CapabilityInstance capabilityInstance : capabilities) {
               // Namespace and id are compared separately: a namespace hit marks this subprofile
               // as the place for a new capability, while a full id hit returns the existing
               // instance unchanged.
               if (capabilityInstance.getId().getNamespace().equals(namespace)) {
                  isNamespaceMatching = true;
                  // if the capability is already present, we return it.
                  if (capabilityInstance.getId().getId().equals(capabilityId)) {
                     return capabilityInstance;
                  }
               }
            }
            // Reached after scanning this subprofile without an id hit; the new capability starts
            // with no constraints, and insertPropertyInstance adds one.
            if (isNamespaceMatching) {
               capInstance = new CapabilityInstance();
               CapabilityMetadata.UniqueId uniqueId =
                     new CapabilityMetadata.UniqueId(namespace, capabilityId);
               capInstance.setId(uniqueId);

               CapabilityInstance[] existingCapabilities = subProfile.getCapability();
               List<CapabilityInstance> capList;
               if (ArrayUtils.isNotEmpty(existingCapabilities)) {
                  capList = new ArrayList<CapabilityInstance>(Arrays.asList(existingCapabilities));
               } else {
                  capList = new ArrayList<CapabilityInstance>();
               }
               capList.add(capInstance);
               subProfile.setCapability(capList.toArray(new CapabilityInstance[capList.size()]));
               return capInstance;
            }
         }
      }
      return capInstance;
   }

   /**
    * Converts the type from the raw string format provided by the UI to the SPBM types.
    * 
    * @param dataType The raw string type
    * @param dataValue The raw string value
    * @return The converted SPBM type
    * @throws ParseException if the dateTime value is invalid
    * @throws IllegalArgumentException if the datatype is invalid or not supported
    */
   private Object convertToSPBMType(String dataType, String dataValue)
         throws IllegalArgumentException, ParseException {
      // String switch uses equals, so a null type throws NullPointerException; the numeric parses
      // throw NumberFormatException, which is an IllegalArgumentException, on bad text, and
      // parseBoolean yields false for anything other than "true" in any letter case.
      switch (dataType) {
         case BOOLEAN :
            return Boolean.parseBoolean(dataValue);
         case LONG :
            return Long.parseLong(dataValue);
         case INT :
            return Integer.parseInt(dataValue);
         case DOUBLE :
            return Double.parseDouble(dataValue);
         case DATETIME :
            return DateTime.parseDateTime(dataValue);
         case STRING :
            return dataValue;
         case RANGE :
            // Range values are "min,max" with optional spaces: "2, 5" gives min 2 and max 5; a
            // value with no comma throws ArrayIndexOutOfBoundsException at the [1] index.
            int min = Integer.parseInt(dataValue.split(",")[0].trim());
            int max = Integer.parseInt(dataValue.split(",")[1].trim());
            return new Range.Builder<Integer>(min, max).build();
         case SHORT :
            throw new IllegalArgumentException(
                  "Short datatype is not supported at the moment, use int instead");
         case TIMESPAN :
            throw new IllegalArgumentException("Timespan datatype is not supported at the moment.");
         case DISCRETESET :
            // (TODO) Replace below exception with code to convert to Discrete set.
            throw new IllegalArgumentException(
                  "DiscreteSet datatype is not supported at the moment.");
         default :
            throw new IllegalArgumentException("Invalid datatype sent.");

      }
   }

   /**
    * Converts the raw string value to the VSAN expression format.
    * 
    * @param type The raw string type
    * @param value The raw string value
    * @return Converted string format of the pbm string expression
    */
   private String convertToVsanType(String type, String value) {
      // Renders a value as an expression literal with an "i" prefix: "true" in any case becomes
      // "i1", any other boolean text "i0", and int or short 8 becomes "i8"; types with no literal
      // form here throw IllegalArgumentException.
      switch (type) {
         case BOOLEAN :
            if (value.equalsIgnoreCase("true"))
               return "i1";
            else
               return "i0";
         case SHORT :
            return "i" + value;
         case LONG :
            throw new IllegalArgumentException("Long datatype is not supported at the moment.");
         case INT :
            return "i" + value;
         case DOUBLE :
            throw new IllegalArgumentException("Double datatype is not supported at the moment.");
         case DATETIME :
            throw new IllegalArgumentException("DateTime datatype is not supported at the moment.");
         case STRING :
            throw new IllegalArgumentException("String datatype is not supported at the moment.");
         case RANGE :
            // Example: range "2, 5" becomes "(i2 i5)".
            String min = value.split(",")[0].trim();
            String max = value.split(",")[1].trim();
            return "(i" + min + " i" + max + ")";
         case TIMESPAN :
            throw new IllegalArgumentException("Timespan datatype is not supported at the moment.");
         case DISCRETESET :
            throw new IllegalArgumentException(
                  "DiscreteSet datatype is not supported at the moment.");
         default :
            throw new IllegalArgumentException("Invalid datatype sent.");

      }
   }

   @Override
   public void injectAdditionalCapabilities(CapabilityConstraints capabilityConstraints)
         throws IllegalArgumentException, JSONException, ParseException {
      if (!Features.isEnabled("InjectVsanCapabilities") || capabilityConstraints == null) {
         // return if feature is disabled or capabilityConstraint is null
         return;
      }
      // Only subprofile constraints carry the capability arrays this method edits, so other
      // constraint kinds are left unchanged.
      if (!(capabilityConstraints instanceof SubProfileCapabilityConstraints)) {
         return;
      }
      SubProfileCapabilityConstraints subProfileCapabilityConstraint = (SubProfileCapabilityConstraints)capabilityConstraints;
      String capabilitiesJson = Properties.getInstance()
            .getProperty("injectAdditionalCapabilities");
      // A missing or empty property means nothing is configured to inject, and the constraints are
      // returned untouched.
      if (capabilitiesJson == null || capabilitiesJson.isEmpty()) {
         return;
      }
      logger.debug("[injectAdditionalCapabilities] injectAdditionalCapabilities {}",
            capabilitiesJson);
      // Expected shape: an object with "namespace" and "capabilities", each capability with "id"
      // and "properties", each property with "id", "type" and "value"; a missing key makes
      // getString or getJSONArray throw JSONException to the caller.
      JSONObject jsonObj = new JSONObject(capabilitiesJson);
      String namespace = jsonObj.getString("namespace");
      JSONArray capabilities = jsonObj.getJSONArray("capabilities");
      for (int i = 0; i < capabilities.length(); i++) {
         JSONObject capability = capabilities.getJSONObject(i);
         String capId = capability.getString("id");
         JSONArray propArray = capability.getJSONArray("properties");
         // All edits are made in place on the subprofile arrays, so capabilities handled earlier
         // in the JSON stay inserted even if a later property throws.
         CapabilityInstance capInstance = insertCapabilityInstance(
               subProfileCapabilityConstraint.getSubProfiles(), capId, namespace);
         if (capInstance != null) {
            for (int k = 0; k < propArray.length(); k++) {
               JSONObject property = propArray.getJSONObject(k);
               insertPropertyInstance(capInstance, property);
            }
         }

      }
   }

   @Override
   public String injectAdditionalCapabilities(String rawData) {
      // Returns null rather than rawData whenever injection is skipped, including a disabled
      // feature, non-bracketed input and an empty property.
      if (!Features.isEnabled("InjectVsanCapabilities") || rawData == null) {
               return null;
      } else {
         //this shouldn't happen at all!
         if (!rawData.startsWith("(")) {
            logger.error("The profile data received was not a VSAN expression. \nData: {}", rawData);
            return null;
         }
         // The result reopens the outer bracket, takes the injected terms, then appends rawData
         // minus its first character so the original terms follow inside the same bracket.
         StringBuilder finalData = new StringBuilder("(");
         String capabilitiesJson = Properties.getInstance()
               .getProperty("injectAdditionalCapabilities");
         if (capabilitiesJson == null || capabilitiesJson.isEmpty()) {
            return null;
         }
         logger.debug("[injectAdditionalCapabilities] injectAdditionalCapabilities {}",
               capabilitiesJson);
         JSONObject jsonObj = new JSONObject(capabilitiesJson);
         // The "namespace" key is not read on this path; only property ids, types and values reach
         // the expression.
         JSONArray capabilities = jsonObj.getJSONArray("capabilities");
         for (int i = 0; i < capabilities.length(); i++) {
            JSONObject capability = capabilities.getJSONObject(i);
            JSONArray propArray = capability.getJSONArray("properties");

            for (int k = 0; k < propArray.length(); k++) {
               JSONObject property = propArray.getJSONObject(k);
               // Each term has the form ("id" literal) followed by one space, e.g. ("p" i1) with a
               // trailing blank.
               StringBuilder cap = new StringBuilder("(\"");
               cap.append(property.get("id")).append("\" ")
                     .append(convertToVsanType(property.getString("type"), property
                           .getString("value")))
                     .append(") ");
               //check if the string already exists without the brackets
               if (!rawData.contains(
                     (cap.toString().substring(0, cap.toString().length()-2)))) { 
                   // The check drops the trailing ") " and searches rawData for ("p" i1, so a term
                   // with the same id and value is skipped, while the same id with a different
                   // value is still added.
                   finalData.append(cap);
               }
            }
         }
         // Example: rawData (("x" i2)) with property p, boolean, true yields (("p" i1) ("x" i2)).
         finalData.append(rawData.substring(1));
            logger.debug("[injectAdditionalCapabilities] final vsan expression {}",
                  finalData.toString());
         return finalData.toString(); //final data
            

      }
      
   }

}
