package com.lanmetra.thechurchapp.testing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Android parses XML with the native Expat library, which isn't there under Robolectric; in tests
 * android.util.Xml.parse hands the text to the JDK's SAX parser (namespace aware, like Expat).
 */
@Implements(android.util.Xml.class)
public class ShadowXml {
    @Implementation
    public static void parse(String xml, ContentHandler handler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // This makes the handler receive namespace URIs and local names, as it does on a
            // device.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (IOException | javax.xml.parsers.ParserConfigurationException e) {
            // Callers see only SAXException, the one exception android.util.Xml.parse declares.
            throw new SAXException(e);
        }
    }
}
