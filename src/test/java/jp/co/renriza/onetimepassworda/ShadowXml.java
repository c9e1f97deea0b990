package jp.co.renriza.onetimepassworda;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import android.util.Xml;

/**
 * Stands in, on the Robolectric host, for the native expat library behind android.util.Xml.parse(String,
 * ContentHandler) (org.apache.harmony.xml.ExpatReader, whose JNI half the host lacks): the same SAX events from the
 * JDK's parser, with namespaces processed and qualified names given, as ExpatReader gives them. Applied to every test
 * through robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace awareness the JDK reader passes empty URIs and local names to the
			// handler, where ExpatReader gives them.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (IOException | ParserConfigurationException e) {
			// Xml.parse declares only SAXException, so these failures of the host setup fail the
			// test. Malformed XML still reaches the caller as SAXException.
			throw new AssertionError(e);
		}
	}
}
