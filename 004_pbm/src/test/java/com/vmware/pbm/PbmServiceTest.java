/*
 * Checks the PBM client in two ways. The no-argument PbmService lists PbmPort of urn:pbmService as
 * its first port, and a fault marshalled and unmarshalled as PbmFault comes back as its subtype.
 */
package com.vmware.pbm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

import org.junit.jupiter.api.Test;

/**
 * L1: the PBM client finds its bundled WSDL beside its class, and its faults bind as the
 * subtypes that PbmFault lists.
 */
public class PbmServiceTest {

   @Test
   public void serviceReadsTheBundledWsdl() {
      Iterator<QName> ports = new PbmService().getPorts();
      assertEquals(new QName("urn:pbmService", "PbmPort"), ports.next());
   }

   @Test
   public void faultArrivingAsPbmFaultKeepsItsSubtype() throws Exception {
      JAXBContext context = JAXBContext.newInstance(PbmFault.class);
      QName name = new QName("urn:pbm", "fault");
      StringWriter xml = new StringWriter();
      // Marshalling a PbmDuplicateName under the declared type PbmFault makes JAXB write an
      // xsi:type attribute, which unmarshalling then uses to rebuild the subtype.
      context.createMarshaller().marshal(
            new JAXBElement<PbmFault>(name, PbmFault.class, new PbmDuplicateName()), xml);

      PbmFault fault = context.createUnmarshaller()
            .unmarshal(new StreamSource(new StringReader(xml.toString())), PbmFault.class)
            .getValue();
      // The XML is the failure message, to show which type was written.
      assertTrue(fault instanceof PbmDuplicateName, xml.toString());
   }
}
