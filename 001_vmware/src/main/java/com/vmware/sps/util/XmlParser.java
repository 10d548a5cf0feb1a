package com.vmware.sps.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * XML parser of the SPS that can also load its document from a class path resource.
 */
public class XmlParser extends com.vmware.vim.storage.common.util.XmlParser {

   /**
    * Loads the document from the named class path resource.
    *
    * @param resource class path name of the resource, e.g. "sps-queries.xml"
    * @throws FileNotFoundException if there is no such resource
    */
   public void loadResource(String resource)
         throws ParserConfigurationException, SAXException, IOException {
      // The name is resolved by this class's loader, so it takes no leading slash.
      // try-with-resources closes the stream after parsing or on failure.
      try (InputStream in = XmlParser.class.getClassLoader().getResourceAsStream(resource)) {
         // getResourceAsStream returns null instead of throwing, so the absent resource is
         // reported here as FileNotFoundException.
         if (in == null) {
            throw new FileNotFoundException("Resource not found: " + resource);
         }
         loadInputStream(in);
      }
   }
}
