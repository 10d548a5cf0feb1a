/*
 * Stand-in for the vmomi core runtime: reads vmodl data back from the XML that Marshaller
 * writes.
 */
package com.vmware.vim.vmomi.core.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.types.VmodlField;

public interface Unmarshaller {

   /**
    * Reads the element that the reader is on, or the next one (for an array field: it and the
    * following elements of the same name), as a value of the field's type, or of the type named
    * on the element when the field is null. Returns null, and leaves the reader where it is, if
    * an end tag or the end of the document comes before any element. Afterwards the reader is
    * on the next start or end tag after what was read (or at the end of the document).
    */
   Object unmarshal(VmodlField field, XMLStreamReader reader)
         throws XMLStreamException, UnmarshallException;
}
