/*
 * Stand-in for the vmomi core runtime: reads vmodl data from the XML form that XmlMarshaller
 * writes (see there). Elements are matched by local name, whatever their namespace; xsi:type
 * is looked up in the XML Schema instance namespace only.
 */
package com.vmware.vim.vmomi.core.soap.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.impl.BindingDataType;
import com.vmware.vim.vmomi.core.types.impl.BindingProperty;
import com.vmware.vim.vmomi.core.types.impl.BindingType;
import com.vmware.vim.vmomi.core.types.impl.BindingTypeMap;

public class XmlUnmarshaller implements Unmarshaller {

   private final BindingTypeMap _typeMap;
   private final Collection<String> _packages;
   private final String _versionPackage;

   /**
    * @param packages binding packages whose types win where a type name is ambiguous
    * @param versionPackage the package of the version in use, the next tie-breaker
    */
   public XmlUnmarshaller(BindingTypeMap typeMap, Collection<String> packages,
         String versionPackage) {
      _typeMap = typeMap;
      _packages = packages;
      _versionPackage = versionPackage;
   }

   @Override
   public Object unmarshal(VmodlField field, XMLStreamReader reader)
         throws XMLStreamException, UnmarshallException {
      while (!reader.isStartElement() && !reader.isEndElement()) {
         if (!reader.hasNext()) {
            return null;
         }
         reader.next();
      }
      if (!reader.isStartElement()) {
         return null;
      }
      Class<?> declared = field == null || field.getType() == null ? null
            : field.getType().getTypeClass();
      if (declared != null && declared.isArray()) {
         String name = reader.getLocalName();
         List<Object> items = new ArrayList<>();
         do {
            items.add(read(reader, declared.getComponentType()));
            skipToNextTag(reader);
         } while (reader.isStartElement() && name.equals(reader.getLocalName()));
         return toArray(items, declared.getComponentType());
      }
      Object value = read(reader, declared);
      skipToNextTag(reader);
      return value;
   }

   /** From the end tag of what was read to the next start or end tag. */
   private static void skipToNextTag(XMLStreamReader reader) throws XMLStreamException {
      if (reader.hasNext()) {
         reader.next();
         while (!reader.isStartElement() && !reader.isEndElement() && reader.hasNext()) {
            reader.next();
         }
      }
   }

   /** Reads the element that the reader is on; leaves the reader on its end tag. */
   private Object read(XMLStreamReader reader, Class<?> declared)
         throws XMLStreamException, UnmarshallException {
      String element = reader.getLocalName();
      BindingType type = typeOf(reader, declared);
      switch (type.getKind()) {
      case SIMPLE:
         return parse(type.getTypeClass(), reader.getElementText(), element);
      case ENUM:
         return enumValue(type.getTypeClass(), reader.getElementText().trim(), element);
      case REFERENCE:
         ManagedObjectReference ref = new ManagedObjectReference(
               attribute(reader, "", XmlMarshaller.TYPE), null,
               attribute(reader, "", XmlMarshaller.SERVER_GUID));
         ref.setValue(reader.getElementText());
         return ref;
      case ARRAY:
         return readArray(reader, type.getTypeClass().getComponentType());
      case DATA:
         return readData(reader, (BindingDataType) type);
      default:
         throw new UnmarshallException("<" + element + ">: " + type.getTypeClass().getName()
               + " is no vmodl data type");
      }
   }

   private BindingType typeOf(XMLStreamReader reader, Class<?> declared)
         throws UnmarshallException {
      String name = attribute(reader, XmlMarshaller.XSI_NS, XmlMarshaller.TYPE);
      if (name == null) {
         if (declared == null) {
            throw new UnmarshallException("<" + reader.getLocalName() + "> names no type");
         }
         return _typeMap.getVmodlType(declared);
      }
      if (declared != null && name.equals(_typeMap.getVmodlType(declared).getWsdlName())) {
         return _typeMap.getVmodlType(declared);
      }
      String referencePackage = declared != null
            && declared.getName().startsWith("com.vmware.vim.binding.")
            ? declared.getPackageName() : _versionPackage;
      BindingType type = _typeMap.findType(name, declared, _packages, referencePackage);
      if (type == null) {
         throw new UnmarshallException("<" + reader.getLocalName() + ">: no type " + name
               + (declared == null ? "" : " that is a " + declared.getName()));
      }
      return type;
   }

   private Object readArray(XMLStreamReader reader, Class<?> itemClass)
         throws XMLStreamException, UnmarshallException {
      List<Object> items = new ArrayList<>();
      while (reader.next() != XMLStreamReader.END_ELEMENT) {
         if (reader.isStartElement()) {
            items.add(read(reader, itemClass));
         }
      }
      return toArray(items, itemClass);
   }

   private Object readData(XMLStreamReader reader, BindingDataType type)
         throws XMLStreamException, UnmarshallException {
      String element = reader.getLocalName();
      Object object;
      try {
         object = type.newInstance();
      } catch (ReflectiveOperationException e) {
         throw new UnmarshallException("<" + element + ">: cannot make a " + type, e);
      }
      Map<BindingProperty, List<Object>> arrays = new LinkedHashMap<>();
      while (reader.next() != XMLStreamReader.END_ELEMENT) {
         if (!reader.isStartElement()) {
            continue;
         }
         BindingProperty p = type.getProperty(reader.getLocalName());
         if (p == null) {
            throw new UnmarshallException("<" + element + ">: " + type + " has no property "
                  + reader.getLocalName());
         }
         Class<?> declared = p.getPropertyClass();
         if (declared.isArray()) {
            Object item = read(reader, declared.getComponentType());
            arrays.computeIfAbsent(p, k -> new ArrayList<>()).add(item);
         } else {
            set(p, object, read(reader, declared));
         }
      }
      for (Map.Entry<BindingProperty, List<Object>> e : arrays.entrySet()) {
         set(e.getKey(), object,
               toArray(e.getValue(), e.getKey().getPropertyClass().getComponentType()));
      }
      return object;
   }

   private static void set(BindingProperty p, Object object, Object value)
         throws UnmarshallException {
      try {
         p.set(object, value);
      } catch (ReflectiveOperationException | RuntimeException e) {
         throw new UnmarshallException("Cannot set " + p.getName() + " to " + value, e);
      }
   }

   private static Object toArray(List<Object> items, Class<?> itemClass)
         throws UnmarshallException {
      Object array = Array.newInstance(itemClass, items.size());
      for (int i = 0; i < items.size(); i++) {
         try {
            Array.set(array, i, items.get(i));
         } catch (IllegalArgumentException e) {
            throw new UnmarshallException("A " + items.get(i).getClass().getName()
                  + " is no " + itemClass.getName(), e);
         }
      }
      return array;
   }

   /** The attribute of this namespace ("" for none) and local name, or null. */
   private static String attribute(XMLStreamReader reader, String namespace, String localName) {
      for (int i = 0; i < reader.getAttributeCount(); i++) {
         String ns = reader.getAttributeNamespace(i);
         if (localName.equals(reader.getAttributeLocalName(i))
               && namespace.equals(ns == null ? "" : ns)) {
            return reader.getAttributeValue(i);
         }
      }
      return null;
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static Object enumValue(Class<?> type, String text, String element)
         throws UnmarshallException {
      try {
         return Enum.valueOf((Class<? extends Enum>) type, text);
      } catch (IllegalArgumentException e) {
         throw new UnmarshallException("<" + element + ">: " + type.getName() + " has no "
               + text, e);
      }
   }

   private static Object parse(Class<?> type, String text, String element)
         throws UnmarshallException {
      try {
         if (type == String.class) {
            return text;
         }
         String t = text.trim();
         if (type == Integer.class) {
            return Integer.valueOf(t);
         }
         if (type == Long.class) {
            return Long.valueOf(t);
         }
         if (type == Short.class) {
            return Short.valueOf(t);
         }
         if (type == Byte.class) {
            return Byte.valueOf(t);
         }
         if (type == Float.class) {
            return Float.valueOf(t);
         }
         if (type == Double.class) {
            return Double.valueOf(t);
         }
         if (type == Boolean.class) {
            if (!t.equals("true") && !t.equals("false")) {
               throw new IllegalArgumentException("not a boolean");
            }
            return Boolean.valueOf(t);
         }
         if (type == Calendar.class) {
            return XmlMarshaller.datatypes().newXMLGregorianCalendar(t).toGregorianCalendar();
         }
      } catch (IllegalArgumentException e) {
         throw new UnmarshallException("<" + element + ">: \"" + text + "\" is no "
               + type.getSimpleName(), e);
      }
      throw new UnmarshallException("<" + element + ">: cannot read a " + type.getName());
   }
}
