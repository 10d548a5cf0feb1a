/*
 * Stand-in for the vmomi core runtime: the context in which vmodl data is written and read.
 * initContext names the binding packages in use; their types win where one type name fits
 * classes of several packages. Without initContext the context knows every binding package
 * alike. There is one XML form for every version and purpose (see soap.impl.XmlMarshaller).
 */
package com.vmware.vim.vmomi.core.types;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.soap.impl.XmlMarshaller;
import com.vmware.vim.vmomi.core.soap.impl.XmlUnmarshaller;
import com.vmware.vim.vmomi.core.types.impl.BindingTypeMap;

public class VmodlContext {

   private static final VmodlContext CONTEXT = new VmodlContext();

   private final Set<String> _packages = Collections.synchronizedSet(new LinkedHashSet<>());

   protected VmodlContext() {
   }

   public static VmodlContext getContext() {
      return CONTEXT;
   }

   public static void initContext(String[] packages) {
      initContext(packages, true);
   }

   /**
    * Adds the binding packages to the context. Unless lazyInit, the binding classes are listed
    * now rather than when a type is first looked up by name.
    */
   public static void initContext(String[] packages, boolean lazyInit) {
      CONTEXT._packages.addAll(Arrays.asList(packages));
      if (!lazyInit) {
         typeMap().loadNames();
      }
   }

   public Marshaller createMarshaller(VmodlVersion version) {
      return new XmlMarshaller(typeMap());
   }

   public Marshaller createQSMarshaller(VmodlVersion version) {
      return new XmlMarshaller(typeMap());
   }

   /**
    * @param typeMap the types to read with; null for the process-wide type map
    */
   public Unmarshaller createResponseUnmarshaller(VmodlVersion version, VmodlTypeMap typeMap) {
      return newUnmarshaller(version, typeMap);
   }

   /**
    * @param typeMap the types to read with; null for the process-wide type map
    */
   public Unmarshaller createQSResponseUnmarshaller(VmodlVersion version, VmodlTypeMap typeMap) {
      return newUnmarshaller(version, typeMap);
   }

   private Unmarshaller newUnmarshaller(VmodlVersion version, VmodlTypeMap typeMap) {
      BindingTypeMap types = typeMap == null ? typeMap() : (BindingTypeMap) typeMap;
      Set<String> packages;
      synchronized (_packages) {
         packages = new LinkedHashSet<>(_packages);
      }
      return new XmlUnmarshaller(types, packages,
            version == null ? null : version.getVersionClass().getPackageName());
   }

   private static BindingTypeMap typeMap() {
      return (BindingTypeMap) VmodlTypeMap.Factory.getTypeMap();
   }
}
