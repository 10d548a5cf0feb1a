/*
 * Stand-in for the vmomi core runtime: a property of a data object type, read and written
 * through its getter and setter.
 */
package com.vmware.vim.vmomi.core.types.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class BindingProperty implements VmodlField {

   private final String _name;
   private final BindingType _type;
   private final Method _getter;
   private final Method _setter;

   BindingProperty(String name, BindingType type, Method getter, Method setter) {
      _name = name;
      _type = type;
      _getter = getter;
      _setter = setter;
   }

   /** The declared Java type of the property (getter's return type). */
   public Class<?> getPropertyClass() {
      return _getter.getReturnType();
   }

   public Object get(Object target) throws ReflectiveOperationException {
      return invoke(_getter, target);
   }

   public void set(Object target, Object value) throws ReflectiveOperationException {
      invoke(_setter, target, value);
   }

   private static Object invoke(Method m, Object target, Object... args)
         throws ReflectiveOperationException {
      try {
         return m.invoke(target, args);
      } catch (InvocationTargetException e) {
         if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
         }
         throw e;
      }
   }

   @Override
   public String getName() {
      return _name;
   }

   @Override
   public String getWsdlName() {
      return _name;
   }

   @Override
   public VmodlType getType() {
      return _type;
   }

   /** A data property holds its value, so it is no link. */
   @Override
   public VmodlType getLinkType() {
      return null;
   }

   @Override
   public VmodlVersion getVersion() {
      return null;
   }

   @Override
   public String GetPrivilegeId() {
      return null;
   }

   /** A property of a primitive Java type always has a value; any other may be unset. */
   @Override
   public boolean isOptional() {
      return !getPropertyClass().isPrimitive();
   }

   @Override
   public boolean isLink() {
      return false;
   }

   @Override
   public boolean isLinkable() {
      return false;
   }

   @Override
   public boolean isVisible(VmodlVersion version) {
      return true;
   }

   @Override
   public boolean isSecret() {
      return false;
   }

   @Override
   public CollectionType getCollectionType() {
      return getPropertyClass().isArray() ? CollectionType.ARRAY : CollectionType.NONE;
   }

   @Override
   public VmodlType getManagedObjectType() {
      return null;
   }
}
