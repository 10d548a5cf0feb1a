/*
 * Stand-in for the vmomi core runtime: the type map, by reflection over the binding classes.
 *
 * - The vmodl type that a class stands for: a binding class of com.vmware.vim.binding.** that
 *   is not in the impl packages is its own type; a data class of the impl packages (FooImpl,
 *   Foo_Impl) or any other class stands for the first data-object or managed-object
 *   interface that it (or a superclass) implements.
 * - Names: a binding type is named by its simple name, a nested one by its outer types' names
 *   and its own joined ("StorageProfileConfigInfo"); strings, numbers, booleans and dates by
 *   their XML Schema names ("string", "int", "long", "short", "byte", "boolean", "float",
 *   "double", "dateTime"); arrays "ArrayOf" + the item type's name ("ArrayOfString").
 * - To find a type by its name, the binding classes on the class path are listed once, on first
 *   need. Where one name fits several classes, the one that fits the declared type wins, then
 *   one in a package that VmodlContext.initContext named, then the one nearest to the
 *   reference package (the declared type's, or the version's), then the first by class name.
 */
package com.vmware.vim.vmomi.core.types.impl;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class BindingTypeMap implements VmodlTypeMap {

   private static final String BINDING = "com.vmware.vim.binding.";
   private static final String BINDING_IMPL = "com.vmware.vim.binding.impl.";
   private static final String ARRAY_PREFIX = "ArrayOf";

   private static final Map<Class<?>, String> SIMPLE_NAMES = new LinkedHashMap<>();
   private static final Map<String, Class<?>> SIMPLE_CLASSES = new HashMap<>();
   static {
      SIMPLE_NAMES.put(String.class, "string");
      SIMPLE_NAMES.put(Integer.class, "int");
      SIMPLE_NAMES.put(Long.class, "long");
      SIMPLE_NAMES.put(Short.class, "short");
      SIMPLE_NAMES.put(Byte.class, "byte");
      SIMPLE_NAMES.put(Boolean.class, "boolean");
      SIMPLE_NAMES.put(Float.class, "float");
      SIMPLE_NAMES.put(Double.class, "double");
      SIMPLE_NAMES.put(Calendar.class, "dateTime");
      SIMPLE_NAMES.forEach((c, n) -> SIMPLE_CLASSES.put(n, c));
   }

   private final Map<Class<?>, BindingType> _types = new ConcurrentHashMap<>();
   private volatile NameIndex _index;

   @Override
   public BindingType getVmodlType(Class<?> type) {
      Class<?> vmodlClass = vmodlClassOf(type);
      BindingType known = _types.get(vmodlClass);
      if (known == null) {
         known = newType(vmodlClass);
         BindingType raced = _types.putIfAbsent(vmodlClass, known);
         if (raced != null) {
            known = raced;
         }
      }
      return known;
   }

   @Override
   public BindingType getDynamicVmodlType(Object object) {
      return getVmodlType(object.getClass());
   }

   /**
    * The type of this name that fits the declared class (null: any), or null if there is none.
    *
    * @param preferredPackages packages whose types win over others of the same name
    * @param referencePackage the package of the declared type or of the version in use
    */
   public BindingType findType(String name, Class<?> declared,
         Collection<String> preferredPackages, String referencePackage) {
      Class<?> wanted = declared == null ? Object.class : vmodlClassOf(declared);
      Class<?> simple = SIMPLE_CLASSES.get(name);
      if (simple != null) {
         return wanted.isAssignableFrom(simple) ? getVmodlType(simple) : null;
      }
      List<Class<?>> fits = new ArrayList<>();
      for (Class<?> c : index().byName.getOrDefault(name, List.of())) {
         if (wanted.isAssignableFrom(c)) {
            fits.add(c);
         }
      }
      if (fits.isEmpty() && name.startsWith(ARRAY_PREFIX) && name.length() > ARRAY_PREFIX.length()) {
         String item = name.substring(ARRAY_PREFIX.length());
         Class<?> wantedItem = wanted.isArray() ? wanted.getComponentType() : null;
         BindingType itemType = findType(item, wantedItem, preferredPackages, referencePackage);
         if (itemType == null) {
            itemType = findType(Character.toLowerCase(item.charAt(0)) + item.substring(1),
                  wantedItem, preferredPackages, referencePackage);
         }
         if (itemType != null) {
            Class<?> arrayClass = Array.newInstance(itemType.getTypeClass(), 0).getClass();
            return wanted.isAssignableFrom(arrayClass) ? getVmodlType(arrayClass) : null;
         }
         return null;
      }
      if (fits.isEmpty()) {
         return null;
      }
      fits.sort(Comparator
            .comparing((Class<?> c) -> !inPackages(c, preferredPackages))
            .thenComparing(c -> -commonSegments(c.getName(), referencePackage))
            .thenComparing(Class::getName));
      return getVmodlType(fits.get(0));
   }

   /** The data class (FooImpl) of a data-object interface, or null if there is none. */
   public Class<?> implementationOf(Class<?> vmodlInterface) {
      return index().impls.get(vmodlInterface);
   }

   /** Lists the binding classes now rather than on first need. */
   public void loadNames() {
      index();
   }

   private static boolean inPackages(Class<?> c, Collection<String> packages) {
      if (packages != null) {
         for (String p : packages) {
            if (c.getName().startsWith(p + ".")) {
               return true;
            }
         }
      }
      return false;
   }

   private static int commonSegments(String className, String referencePackage) {
      if (referencePackage == null) {
         return 0;
      }
      String[] a = className.split("\\.");
      String[] b = referencePackage.split("\\.");
      int n = 0;
      while (n < a.length && n < b.length && a[n].equals(b[n])) {
         n++;
      }
      return n;
   }

   /** The class of the vmodl type that a Java class is or stands for. */
   static Class<?> vmodlClassOf(Class<?> c) {
      if (c.isPrimitive()) {
         return wrapperOf(c);
      }
      if (c.isArray()) {
         Class<?> item = c.getComponentType();
         if (item.isPrimitive()) {
            return c;
         }
         Class<?> vmodlItem = vmodlClassOf(item);
         return vmodlItem == item ? c : Array.newInstance(vmodlItem, 0).getClass();
      }
      if (Calendar.class.isAssignableFrom(c)) {
         return Calendar.class;
      }
      if (SIMPLE_NAMES.containsKey(c) || c.isInterface() || c.isEnum()) {
         return c;
      }
      if (c.getSuperclass() != null && c.getSuperclass().isEnum()) {
         return c.getSuperclass();
      }
      for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
         if (k.getName().startsWith(BINDING) && !k.getName().startsWith(BINDING_IMPL)) {
            return k;
         }
         for (Class<?> i : k.getInterfaces()) {
            if (i != DataObject.class && i != ManagedObject.class
                  && (DataObject.class.isAssignableFrom(i)
                        || ManagedObject.class.isAssignableFrom(i))) {
               return i;
            }
         }
      }
      return c;
   }

   private static Class<?> wrapperOf(Class<?> primitive) {
      return MethodType.methodType(primitive).wrap().returnType();
   }

   private BindingType newType(Class<?> c) {
      if (c.isArray()) {
         String item = getVmodlType(c.getComponentType()).getWsdlName();
         return new BindingType(c, ARRAY_PREFIX + Character.toUpperCase(item.charAt(0))
               + item.substring(1), BindingType.Kind.ARRAY);
      }
      if (SIMPLE_NAMES.containsKey(c)) {
         return new BindingType(c, SIMPLE_NAMES.get(c), BindingType.Kind.SIMPLE);
      }
      BindingType.Kind kind = kindOf(c);
      if (kind == BindingType.Kind.DATA) {
         return new BindingDataType(c, nestedName(c), this);
      }
      return new BindingType(c, kind == BindingType.Kind.OTHER ? c.getSimpleName() : nestedName(c),
            kind);
   }

   private static BindingType.Kind kindOf(Class<?> c) {
      if (ManagedObjectReference.class.isAssignableFrom(c)) {
         return BindingType.Kind.REFERENCE;
      }
      if (c.isEnum()) {
         return BindingType.Kind.ENUM;
      }
      if (DataObject.class.isAssignableFrom(c)) {
         return BindingType.Kind.DATA;
      }
      if (ManagedObject.class.isAssignableFrom(c)) {
         return BindingType.Kind.MANAGED;
      }
      return BindingType.Kind.OTHER;
   }

   private static String nestedName(Class<?> c) {
      Class<?> outer = c.getEnclosingClass();
      return outer == null ? c.getSimpleName() : nestedName(outer) + c.getSimpleName();
   }

   private NameIndex index() {
      NameIndex index = _index;
      if (index == null) {
         synchronized (this) {
            index = _index;
            if (index == null) {
               index = new NameIndex(bindingClassNames());
               _index = index;
            }
         }
      }
      return index;
   }

   private static ClassLoader loader() {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      return cl != null ? cl : BindingTypeMap.class.getClassLoader();
   }

   /** The names of all classes under com.vmware.vim.binding on the class path. */
   private static Collection<String> bindingClassNames() {
      String root = BINDING.replace('.', '/');
      Collection<String> names = new TreeSet<>();
      try {
         Enumeration<URL> urls = loader().getResources(root.substring(0, root.length() - 1));
         while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
               Path base = Paths.get(url.toURI());
               try (Stream<Path> files = Files.walk(base)) {
                  files.filter(p -> p.toString().endsWith(".class"))
                       .forEach(p -> names.add(toClassName(
                             root + base.relativize(p).toString().replace('\\', '/'))));
               }
            } else if ("jar".equals(url.getProtocol())) {
               JarURLConnection connection = (JarURLConnection) url.openConnection();
               connection.setUseCaches(false);
               try (JarFile jar = connection.getJarFile()) {
                  for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                     String entry = e.nextElement().getName();
                     if (entry.startsWith(root) && entry.endsWith(".class")) {
                        names.add(toClassName(entry));
                     }
                  }
               }
            }
         }
      } catch (IOException | URISyntaxException e) {
         throw new IllegalStateException("Cannot list the binding classes", e);
      }
      return names;
   }

   private static boolean isNamedImplOf(Class<?> c, Class<?> vmodlInterface) {
      String name = c.getSimpleName();
      String base = vmodlInterface.getSimpleName();
      return name.equals(base + "Impl") || name.equals(base + "_Impl");
   }

   private static String toClassName(String path) {
      return path.substring(0, path.length() - ".class".length()).replace('/', '.');
   }

   /** The binding types by name, and the data classes of the data-object interfaces. */
   private static final class NameIndex {

      final Map<String, List<Class<?>>> byName = new HashMap<>();
      final Map<Class<?>, Class<?>> impls = new HashMap<>();

      NameIndex(Collection<String> classNames) {
         ClassLoader loader = loader();
         for (String name : classNames) {
            if (name.endsWith("package-info") || name.endsWith("module-info")) {
               continue;
            }
            Class<?> c;
            try {
               c = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
               continue;
            }
            if (c.isAnonymousClass() || c.isLocalClass() || c.isSynthetic()) {
               continue;
            }
            Class<?> vmodlClass = vmodlClassOf(c);
            if (vmodlClass == c) {
               BindingType.Kind kind = kindOf(c);
               if (kind != BindingType.Kind.OTHER) {
                  byName.computeIfAbsent(nestedName(c), k -> new ArrayList<>()).add(c);
               }
            } else if (vmodlClass.isInterface() && !c.isInterface()
                  && !Modifier.isAbstract(c.getModifiers())) {
               // FooImpl (or Foo_Impl) is the data class of Foo, before any subclass of it.
               Class<?> known = impls.get(vmodlClass);
               if (known == null || !isNamedImplOf(known, vmodlClass)
                     && isNamedImplOf(c, vmodlClass)) {
                  impls.put(vmodlClass, c);
               }
            }
         }
      }
   }
}
