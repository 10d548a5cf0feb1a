/*
 * Stand-in for the vmomi core runtime: writes vmodl data in the project's one plain XML form,
 * which every XML document and resource of the project uses and which XmlUnmarshaller reads:
 *
 * - A value is one element. Its name is the field's (a property's name inside a data object);
 *   a value written without a field is named by its type.
 * - The element that a marshal call writes declares xmlns:xsi and always names the value's
 *   type in xsi:type (xsi = http://www.w3.org/2001/XMLSchema-instance). Inside it, xsi:type is
 *   written where the value's type is not the declared type (a subtype, or any value in an
 *   Object slot). Type names are those of the type map (BindingTypeMap): "VirtualDisk",
 *   "string", "int", "dateTime", "ArrayOfString", ...
 * - Elements are written without prefix and without namespace declaration, so a fragment takes
 *   the default namespace of the document that it is put into.
 * - Data object (data class, fault): one child element per property that is set (getter/setter
 *   pairs, in order of name); unset (null) properties are left out.
 * - Array property: one element per item, all named by the property; null items and empty
 *   arrays are left out. An array in a slot that is no array type (such as Object) is one
 *   element with xsi:type="ArrayOfX" holding one child per item, named by the item type.
 * - Enum: the constant's name as text. String, numbers, boolean: their text. Calendar: XML
 *   Schema dateTime.
 * - ManagedObjectReference: attribute type="..." (and serverGuid="..." when set), the value as
 *   text, e.g. <vm type="VirtualMachine">vm-12</vm>.
 * - A Throwable that is no vmodl type (a fault's cause) is written as a MethodFault carrying
 *   its toString() as message.
 */
package com.vmware.vim.vmomi.core.soap.impl;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.impl.BindingDataType;
import com.vmware.vim.vmomi.core.types.impl.BindingProperty;
import com.vmware.vim.vmomi.core.types.impl.BindingType;
import com.vmware.vim.vmomi.core.types.impl.BindingTypeMap;

public class XmlMarshaller implements Marshaller {

   static final String XSI_PREFIX = "xsi";
   static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
   static final String TYPE = "type";
   static final String SERVER_GUID = "serverGuid";

   private final BindingTypeMap _typeMap;

   public XmlMarshaller(BindingTypeMap typeMap) {
      _typeMap = typeMap;
   }

   @Override
   public void marshal(VmodlField field, Object value, XMLStreamWriter writer)
         throws XMLStreamException {
      if (value != null) {
         Class<?> declared = field == null || field.getType() == null ? null
               : field.getType().getTypeClass();
         if (declared != null && declared.isArray() && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
               Object item = Array.get(value, i);
               if (item != null) {
                  write(writer, field.getName(), item, declared.getComponentType(), true);
               }
            }
         } else {
            write(writer, field == null ? null : field.getName(), value, declared, true);
         }
      }
      writer.flush();
   }

   private void write(XMLStreamWriter writer, String name, Object value, Class<?> declared,
         boolean top) throws XMLStreamException {
      BindingType type = _typeMap.getVmodlType(value.getClass());
      if (type.getKind() == BindingType.Kind.OTHER && value instanceof Throwable) {
         value = new MethodFault(value.toString());
         type = _typeMap.getVmodlType(MethodFault.class);
      }
      if (type.getKind() == BindingType.Kind.OTHER || type.getKind() == BindingType.Kind.MANAGED) {
         throw new XMLStreamException("Not vmodl data: " + value.getClass().getName());
      }
      writer.writeStartElement(name != null ? name : type.getWsdlName());
      if (top) {
         writer.writeNamespace(XSI_PREFIX, XSI_NS);
      }
      if (top || declared == null || _typeMap.getVmodlType(declared) != type) {
         writer.writeAttribute(XSI_PREFIX, XSI_NS, TYPE, type.getWsdlName());
      }
      switch (type.getKind()) {
      case SIMPLE:
         writer.writeCharacters(format(value));
         break;
      case ENUM:
         writer.writeCharacters(((Enum<?>) value).name());
         break;
      case REFERENCE:
         ManagedObjectReference ref = (ManagedObjectReference) value;
         if (ref.getType() != null) {
            writer.writeAttribute(TYPE, ref.getType());
         }
         if (ref.getServerGuid() != null) {
            writer.writeAttribute(SERVER_GUID, ref.getServerGuid());
         }
         writer.writeCharacters(ref.getValue() == null ? "" : ref.getValue());
         break;
      case ARRAY:
         Class<?> itemClass = type.getTypeClass().getComponentType();
         String itemName = _typeMap.getVmodlType(itemClass).getWsdlName();
         for (int i = 0; i < Array.getLength(value); i++) {
            Object item = Array.get(value, i);
            if (item != null) {
               write(writer, itemName, item, itemClass, false);
            }
         }
         break;
      default:
         writeProperties(writer, (BindingDataType) type, value);
      }
      writer.writeEndElement();
   }

   private void writeProperties(XMLStreamWriter writer, BindingDataType type, Object object)
         throws XMLStreamException {
      for (BindingProperty p : type.properties().values()) {
         Object v;
         try {
            v = p.get(object);
         } catch (ReflectiveOperationException e) {
            throw new XMLStreamException("Cannot read " + type + "." + p.getName(), e);
         }
         if (v == null) {
            continue;
         }
         Class<?> declared = p.getPropertyClass();
         if (declared.isArray() && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
               Object item = Array.get(v, i);
               if (item != null) {
                  write(writer, p.getName(), item, declared.getComponentType(), false);
               }
            }
         } else {
            write(writer, p.getName(), v, declared, false);
         }
      }
   }

   private static String format(Object value) {
      if (value instanceof Calendar) {
         Calendar c = (Calendar) value;
         GregorianCalendar g;
         if (c instanceof GregorianCalendar) {
            g = (GregorianCalendar) c;
         } else {
            g = new GregorianCalendar(c.getTimeZone());
            g.setTimeInMillis(c.getTimeInMillis());
         }
         return datatypes().newXMLGregorianCalendar(g).toXMLFormat();
      }
      return String.valueOf(value);
   }

   static DatatypeFactory datatypes() {
      try {
         return DatatypeFactory.newInstance();
      } catch (DatatypeConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }
}
