package com.vmware.pbm.util;

import com.vmware.pbm.util.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Set of Utility Methods to parse xml into documents and xml strings.
 *
 */
public class XMLUtil {
	/**
	 * Helper method for creating Document from InputStream using dom4j
	 * @param in stream to parse; closed afterwards
	 * @param validateXML whether to validate xml
	 * @return the parsed document
	 * @throws XMLException if parsing fails
	 */
	public static Document parseDocumentDom4j(final InputStream in, final boolean validateXML) throws XMLException{
		try{
			SAXReader r = new SAXReader(validateXML);
			// Turning off external general and parameter entities stops the parser from fetching
			// outside resources named in the document.
			r.setFeature("http://xml.org/sax/features/external-general-entities", false);
			r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Any parse or feature error is wrapped as XMLException below. The stream is closed in
			// every case.
			return r.read(in);
		}catch(Exception e){
			throw new XMLException("Failed to convert InputStream into Document", e);
		}finally {
		    try {
		        // A close failure is dropped so it can't replace the parse result or the
		        // XMLException.
		        in.close();
		    } catch (IOException e) {
		        //Nothing we can do
		    }
		}
	}
	/**
	 * Helper method for creating Document from URL using dom4j
	 * @param url location of the xml
	 * @param validateXML whether to validate xml
	 * @return the parsed document
	 * @throws XMLException if parsing fails
	 */
	public static Document parseDocumentDom4j(final URL url, final boolean validateXML) throws XMLException{
		try{
			SAXReader r = new SAXReader(validateXML);
			r.setFeature("http://xml.org/sax/features/external-general-entities", false);
			r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The URL is opened and closed by dom4j itself, so there is no finally block here.
			return r.read(url);
		}catch(Exception e){
			throw new XMLException("Failed to convert InputStream into Document", e);
		}
	}

	/**
	 * Helper method for creating Document from File using dom4j
	 * @param file file holding the xml
	 * @param validateXML whether to validate xml
	 * @return the parsed document
	 * @throws XMLException if parsing fails
	 */
	public static Document parseDocumentDom4j(final File file, final boolean validateXML) throws XMLException{
		try{
			SAXReader r = new SAXReader(validateXML);
			r.setFeature("http://xml.org/sax/features/external-general-entities", false);
			r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// dom4j opens and closes the file itself.
			return r.read(file);
		}catch(Exception e){
			throw new XMLException("Failed to convert InputStream into Document", e);
		}
	}

	/**
	 * Helper method for creating Document from InputStream using JAXP
	 * @param in stream to parse; closed afterwards
	 * @param validateXML whether to validate xml
	 * @return the parsed document
	 * @throws XMLException if parsing fails
	 */
	public static org.w3c.dom.Document parseDocumentJaxp(final InputStream in, final boolean validateXML) throws XMLException{
		// Same rules as the dom4j stream variant: external entities are off and the stream is
		// closed on every path.
		try{
		    final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // Namespace awareness is required for getLocalName and namespace lookups on the
		    // resulting DOM.
		    dbf.setNamespaceAware(true);
		    dbf.setValidating(validateXML);
		    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    // Entity references stay as nodes instead of being replaced with their text.
		    dbf.setExpandEntityReferences(false);
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final InputSource is = new InputSource();
            is.setByteStream(in);
            final org.w3c.dom.Document doc=db.parse(is);
		    return doc;
		}catch(Exception e){
			throw new XMLException("Failed to convert InputStream into Document", e);
		}finally {
            try {
                in.close();
            } catch (IOException e) {
                //Nothing we can do
            }
        }
	}

	/**
	 * Parse xml in an InputStream to a string.
	 * @param in stream to parse; closed afterwards
	 * @param validateXML whether to validate xml
	 * @return String xml
	 * @throws XMLException if parsing fails
	 */
	public static String parseDocumentToString(final InputStream in, final boolean validateXML) throws XMLException{
	    // Round-trips through dom4j, so the string is re-serialized XML, not the original bytes.
	    return XMLUtil.parseDocumentDom4j(in, validateXML).asXML();
	}
	/**
	 * Parse xml at a URL to a string.
	 * @param url location of the xml
	 * @param validateXML whether to validate xml
	 * @return String xml
	 * @throws XMLException if parsing fails
	 */
	public static String parseDocumentToString(final URL url, final boolean validateXML) throws XMLException{
	    return XMLUtil.parseDocumentDom4j(url, validateXML).asXML();
	}
	/**
	 * Parse xml in a File to a string.
	 * @param file file holding the xml
	 * @param validateXML whether to validate xml
	 * @return String xml
	 * @throws XMLException if parsing fails
	 */
	public static String parseDocumentToString(final File file, final boolean validateXML) throws XMLException{
	    return XMLUtil.parseDocumentDom4j(file, validateXML).asXML();
	}

}
