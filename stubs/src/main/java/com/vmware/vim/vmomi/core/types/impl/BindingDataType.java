/*
 * Stand-in for the vmomi core runtime: the type of a data object. Its properties are the
 * getter/setter pairs of the binding class (getX or isX for booleans, with setX of the same
 * type); members that java.* classes declare (such as Throwable's) are not properties.
 */
package com.vmware.vim.vmomi.core.types.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.vmware.vim.vmomi.core.types.DataObjectType;

public class BindingDataType extends BindingType implements DataObjectType {

   private final BindingTypeMap _typeMap;
   private volatile Map<String, BindingProperty> _properties;

   BindingDataType(Class<?> typeClass, String name, BindingTypeMap typeMap) {
      super(typeClass, name, Kind.DATA);
      _typeMap = typeMap;
   }

   @Override
   public BindingProperty getProperty(String name) {
      return properties().get(name);
   }

   /** The properties, ordered by name. */
   public Map<String, BindingProperty> properties() {
      Map<String, BindingProperty> result = _properties;
      if (result == null) {
         result = findProperties();
         _properties = result;
      }
      return result;
   }

   /**
    * A new, empty object of this type: of the class itself, or for an interface type of its
    * data class (FooImpl).
    */
   public Object newInstance() throws ReflectiveOperationException {
      Class<?> concrete = getTypeClass();
      if (concrete.isInterface()) {
         concrete = _typeMap.implementationOf(concrete);
         if (concrete == null) {
            throw new InstantiationException("No data class implements " + getTypeClass());
         }
      }
      return concrete.getDeclaredConstructor().newInstance();
   }

   private Map<String, BindingProperty> findProperties() {
      Map<String, Method> getters = new HashMap<>();
      Map<String, List<Method>> setters = new HashMap<>();
      for (Method m : getTypeClass().getMethods()) {
         if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
               || m.getDeclaringClass().getName().startsWith("java.")) {
            continue;
         }
         String name = m.getName();
         Class<?> ret = m.getReturnType();
         if (m.getParameterCount() == 0 && ret != void.class) {
            String property = null;
            if (name.startsWith("get") && name.length() > 3) {
               property = decapitalize(name.substring(3));
            } else if (name.startsWith("is") && name.length() > 2
                  && (ret == boolean.class || ret == Boolean.class)) {
               property = decapitalize(name.substring(2));
            }
            if (property != null) {
               Method known = getters.get(property);
               if (known == null || known.getReturnType().isAssignableFrom(ret)) {
                  getters.put(property, m);
               }
            }
         } else if (m.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
            setters.computeIfAbsent(decapitalize(name.substring(3)), k -> new ArrayList<>())
                   .add(m);
         }
      }
      Map<String, BindingProperty> result = new TreeMap<>();
      for (Map.Entry<String, Method> e : getters.entrySet()) {
         Method getter = e.getValue();
         for (Method setter : setters.getOrDefault(e.getKey(), List.of())) {
            if (setter.getParameterTypes()[0] == getter.getReturnType()) {
               result.put(e.getKey(), new BindingProperty(e.getKey(),
                     _typeMap.getVmodlType(getter.getReturnType()), getter, setter));
               break;
            }
         }
      }
      return result;
   }

   /** The bean rule: "Name" gives "name", "URL" stays "URL". */
   private static String decapitalize(String s) {
      if (s.length() > 1 && Character.isUpperCase(s.charAt(0))
            && Character.isUpperCase(s.charAt(1))) {
         return s;
      }
      return Character.toLowerCase(s.charAt(0)) + s.substring(1);
   }
}
