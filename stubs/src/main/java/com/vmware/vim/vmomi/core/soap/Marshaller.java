/*
 * Stand-in for the vmomi core runtime: writes vmodl data as XML, in the one plain form that
 * soap.impl.XmlMarshaller describes.
 */
package com.vmware.vim.vmomi.core.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.vmware.vim.vmomi.core.types.VmodlField;

public interface Marshaller {

   /**
    * Writes the value as one element (for an array field, one element per item) named by the
    * field, or by the value's type when the field is null, and flushes the writer. A null value
    * writes nothing.
    */
   void marshal(VmodlField field, Object value, XMLStreamWriter writer) throws XMLStreamException;
}
