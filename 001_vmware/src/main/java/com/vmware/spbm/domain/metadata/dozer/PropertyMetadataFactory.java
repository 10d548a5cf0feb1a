/*
 * Maps property metadata in both directions between the vmodl and domain forms, choosing the
 * direction by sourceClass. Type names and classes are translated through the shared nameToClass
 * table: forward for vmodl to domain, inverse for domain to vmodl. Allowed and default values go
 * through vmodlToPbmDomain or pbmDomainToVmodl. These dispatch on runtime type, hand composite
 * types to the inherited mapper, pass known primitive classes through, and throw MappingException
 * for anything else. The summary is mapped only when present.
 */
package com.vmware.spbm.domain.metadata.dozer;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.vmware.spbm.domain.metadata.PropertyMetadata;
import com.vmware.spbm.domain.policy.DiscreteSet;
import com.vmware.spbm.domain.policy.Range;
import com.vmware.spbm.domain.policy.TimeSpan;
import com.vmware.spbm.domain.policy.dozer.PbmBeanFactory;
import com.vmware.spbm.domain.util.PrimitiveTypes;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.GenericTypeInfo;
import com.vmware.vim.binding.pbm.capability.TypeInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.dozer.MappingException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Factory class for "PropertyMetadata"
 *
 */
public class PropertyMetadataFactory extends PbmBeanFactory {

   /**
    * Static table shared by every instance and filled once in the static block. As a BiMap it
    * keeps both names and classes unique, which lets inverse() turn a class back into its name. A
    * name or class not listed here looks up to null, and the code reads that null as "no type".
    */
   static BiMap<String, Class<?>> nameToClass = HashBiMap.create();
   static {
      nameToClass.put("XSD_LONG", Long.class);
      nameToClass.put("XSD_INT", Integer.class);
      nameToClass.put("XSD_STRING", String.class);
      nameToClass.put("XSD_BOOLEAN", Boolean.class);
      nameToClass.put("XSD_DOUBLE", Double.class);
      nameToClass.put("XSD_DATETIME", DateTime.class); //Discrete values for DateTime will be Calendar objects
      nameToClass.put("VMW_TIMESPAN", TimeSpan.class);
      nameToClass.put("VMW_RANGE", Range.class);
      nameToClass.put("VMW_SET", DiscreteSet.class);
   }

   /**
    * The order of the instanceof checks decides the branch. The three composite types are checked
    * first, then Calendar, then the primitive pass-through. The value must be non-null, because
    * the primitive check calls value.getClass().
    */
   private Object vmodlToPbmDomain(Object value) {

      Object domainValue = null;
      // Use Dozer to convert vmodl objects that are supported by PBM
      if (value instanceof com.vmware.vim.binding.pbm.capability.types.DiscreteSet) {
         // The mapper does the conversion of the set's contents; this method only chooses the
         // target class.
         domainValue = mapper.map(value, com.vmware.spbm.domain.policy.DiscreteSet.class);

      } else if (value instanceof com.vmware.vim.binding.pbm.capability.types.Range) {
         domainValue = mapper.map(value, com.vmware.spbm.domain.policy.Range.class);

      } else if (value instanceof com.vmware.vim.binding.pbm.capability.types.TimeSpan) {
         domainValue = mapper.map(value, com.vmware.spbm.domain.policy.TimeSpan.class);

      } else if (value instanceof Calendar) {
         // Convert Calendar to DateTime manually, keeping its time zone
         domainValue = new DateTime(((Calendar) value).getTimeInMillis(),
               (DateTimeZone.forTimeZone(((Calendar) value).getTimeZone())));

      } else if (PrimitiveTypes.isKnownClass( value.getClass())) {
         // Values whose class PrimitiveTypes recognises are returned as they are, with no copy or
         // conversion.
         domainValue = value;

      } else {
         // One unrecognised allowed or default value makes the whole createBean call fail, not
         // just that entry.
         throw new MappingException("Unknown type during vmodl to domain conversion: " + value.getClass()
               + ", vmodl Object: " + value);
      }

      return domainValue;
   }

   /**
    * Mirror of vmodlToPbmDomain with the same check order. Here a DateTime is handed to the mapper
    * to produce a Calendar instead of being built by hand. As before, the value must be non-null.
    */
   private Object pbmDomainToVmodl(Object value) {

      Object vmodlValue = null;
      // Use Dozer to convert Domain objects that are supported by PBM
      if (value instanceof DiscreteSet) {
         vmodlValue = mapper.map(value, com.vmware.vim.binding.pbm.capability.types.DiscreteSet.class);

      } else if (value instanceof Range) {
         vmodlValue = mapper.map(value, com.vmware.vim.binding.pbm.capability.types.Range.class);

      } else if (value instanceof TimeSpan) {
         vmodlValue = mapper.map(value, com.vmware.vim.binding.pbm.capability.types.TimeSpan.class);

      } else if (value instanceof DateTime) {
         vmodlValue = mapper.map(value, Calendar.class);

      } else if (PrimitiveTypes.isKnownClass(value.getClass())) {
         vmodlValue = value;

      } else {
         throw new MappingException("Unknown type during domain to vmodl conversion: " + value.getClass()
               + ", domain Object: " + value);
      }

      return vmodlValue;
   }

   /**
    * The bean creator, mapping in either direction depending on sourceClass:
    *    source == com.vmware.spbm.domain.metadata.PropertyMetadata is mapped to
    *              com.vmware.vim.binding.pbm.capability.PropertyMetadata
    *    otherwise source is a com.vmware.vim.binding.pbm.capability.PropertyMetadata and is mapped to
    *              com.vmware.spbm.domain.metadata.PropertyMetadata
    */

   @Override
   public Object createBean(Object source, Class<?> sourceClass, String targetBeanId) {
      // The check is done before the direction is chosen, so a null source gives null in both
      // directions.
      if (source == null) {
         return null;
      }

      // Map from PBM to vmodl
      if (sourceClass == com.vmware.spbm.domain.metadata.PropertyMetadata.class) {

         com.vmware.spbm.domain.metadata.PropertyMetadata pbmObj =
               (com.vmware.spbm.domain.metadata.PropertyMetadata) source;

         String id = pbmObj.getId();
         ExtendedElementDescription summary =
               pbmObj.getSummary() != null ? mapper.map(pbmObj.getSummary(),
                     ExtendedElementDescription.class)
                     : null;
         Boolean mandatory = pbmObj.getMandatory();
         Class<?> pbmTypeName = pbmObj.getTypeName();

         Class<?> pbmGenericTypeName = pbmObj.getGenericTypeName();
         TypeInfo type = null;
         // A generic type becomes a GenericTypeInfo with both names set. For example, a generic
         // DiscreteSet.class with type Long.class becomes genericTypeName "VMW_SET" and typeName
         // "XSD_LONG". A class missing from the table gives a null name.
         if (pbmGenericTypeName != null) {
            type = new com.vmware.vim.binding.pbm.capability.GenericTypeInfo();
            ((com.vmware.vim.binding.pbm.capability.GenericTypeInfo) type).setGenericTypeName(nameToClass.inverse().get(
                  pbmGenericTypeName));
            type.setTypeName(nameToClass.inverse().get(pbmTypeName));
         } else {
            // Without a generic type, a plain TypeInfo carries only the type name, which is null
            // when the class is not in the table.
            type = new TypeInfo();
            type.setTypeName(nameToClass.inverse().containsKey(pbmTypeName) ? nameToClass.inverse().get(pbmTypeName)
                  : null);
         }

         List<?> pbmAllowedValue = pbmObj.getAllowedValue();
         Object[] vmodlAllowedValue = null;
         if (pbmAllowedValue != null) {

            // The array is sized from the list and filled in list order, so the index i ends at
            // size(). An empty list gives a zero-length array, while a null list leaves the array
            // null.
            vmodlAllowedValue = new Object[pbmAllowedValue.size()];
            int i = 0;
            for (Object value : pbmAllowedValue) {
               vmodlAllowedValue[i++] = pbmDomainToVmodl(value);
            }
         }

         Object pbmDefaultValue = pbmObj.getDefaultValue();
         Object vmodlDefaultValue = null;
         // A null default stays null; only a present default is converted.
         if (pbmDefaultValue != null) {
            vmodlDefaultValue = pbmDomainToVmodl(pbmDefaultValue);
         }

         String requirementsTypeHint = pbmObj.getRequirementsTypeHint();

         // Fills a fresh vmodl object through setters. Every field is set, even those that are
         // null.
         com.vmware.vim.binding.pbm.capability.PropertyMetadata vmodlObj =
               new com.vmware.vim.binding.pbm.capability.PropertyMetadata();

         vmodlObj.setId(id);
         vmodlObj.setSummary(summary);
         vmodlObj.setMandatory(mandatory);
         vmodlObj.setType(type);
         vmodlObj.setDefaultValue(vmodlDefaultValue);
         vmodlObj.setAllowedValue(vmodlAllowedValue);
         vmodlObj.setRequirementsTypeHint(requirementsTypeHint);

         return vmodlObj;
      } else {

         // Map from Vmodl to PBM
         com.vmware.vim.binding.pbm.capability.PropertyMetadata vmodlObj =
               (com.vmware.vim.binding.pbm.capability.PropertyMetadata) source;

         String id = vmodlObj.getId();
         com.vmware.spbm.domain.metadata.ExtendedElementDescription summary =
               vmodlObj.getSummary() != null ? mapper.map(vmodlObj.getSummary(),
                     com.vmware.spbm.domain.metadata.ExtendedElementDescription.class)
                     : null;
         // Uses isMandatory here, where the domain direction reads getMandatory.
         Boolean mandatory = vmodlObj.isMandatory();

         Class<?> pbmTypeName = null, pbmGenericTypeName = null;
         // With no type info, both classes stay null.
         if (vmodlObj.getType() != null) {
            // GenericTypeInfo is a TypeInfo subtype, so the generic name is read only after this
            // instanceof check. For example, "VMW_SET" looks up to DiscreteSet.class.
            if (vmodlObj.getType() instanceof com.vmware.vim.binding.pbm.capability.GenericTypeInfo) {
               String vmodlGenericTypeName =
                     ((com.vmware.vim.binding.pbm.capability.GenericTypeInfo) vmodlObj.getType())
                           .getGenericTypeName();
               pbmGenericTypeName =
                     nameToClass.containsKey(vmodlGenericTypeName) ? nameToClass.get(vmodlGenericTypeName) : null;
            }

            // The type name is read for both plain and generic type info. An unknown name, such as
            // one missing from the table, gives null.
            String vmodlTypeName = vmodlObj.getType().getTypeName();
            pbmTypeName = nameToClass.containsKey(vmodlTypeName) ? nameToClass.get(vmodlTypeName) : null;
         }

         Object[] vmodlAllowedValue = (Object[]) vmodlObj.getAllowedValue();
         List<Object> pbmAllowedValue = null;
         if (vmodlAllowedValue != null) {
            // Element order is kept, and a null array stays a null list rather than an empty one.
            pbmAllowedValue = new ArrayList<>();
            for (Object value : vmodlAllowedValue) {
               pbmAllowedValue.add(vmodlToPbmDomain(value));
            }
         }

         Object vmodlDefaultValue = vmodlObj.getDefaultValue();
         Object pbmDefaultValue = null;
         if (vmodlDefaultValue != null) {
            pbmDefaultValue = vmodlToPbmDomain(vmodlDefaultValue);
         }

         String requirementsTypeHint = vmodlObj.getRequirementsTypeHint();

         // The builder takes the mandatory parts in its constructor. Allowed values, default and
         // hint are set afterwards and may be null.
         return new com.vmware.spbm.domain.metadata.PropertyMetadata.Builder(id, summary,
               mandatory, pbmTypeName,
               pbmGenericTypeName).allowedValue(pbmAllowedValue).defaultValue(pbmDefaultValue)
               .requirementsTypeHint(requirementsTypeHint).build();
      }

   }
}
