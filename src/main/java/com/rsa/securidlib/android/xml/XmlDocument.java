package com.rsa.securidlib.android.xml;

import com.rsa.ctkip.provision.ProvisioningRequest;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.ConfigEntry;
import com.rsa.securidlib.sdtid.RecordSource;
import com.rsa.securidlib.xml.XmlCodec;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XmlDocument - Implement methods needed to extract and decode data
 * from an XML document file using internal XML librarys
 */
public final class XmlDocument implements ProvisioningRequest, RecordSource, XmlCodec {

    protected String encoding;
    protected Document document;

    /**
     * parse2 overwrites encoding when the document declares one, and later leaf lookups use that
     * value.
     */
    public XmlDocument(){
       this.document = null;
       this.encoding = "UTF-8";
    }

    public XmlDocument(String encoding){
       this.document = null;
       // A null argument throws NullPointerException here. An empty one falls back to UTF-8.
       if(!encoding.equals(""))
           this.encoding = encoding;
       else
           this.encoding = "UTF-8";
    }

    /**
     * Locates and returns an XML element matching the specified tag.
     *
     * @param tagName An XML tag name
     *
     * @return An Element which matches tagName
     */
    private Element findElement(String tagName) {
	// Only the first match in document order is used. A null result means there is no document or
	// no such tag.
	if (document != null) {
	    NodeList nodes = document.getElementsByTagName(tagName);
	    if (null != nodes && nodes.getLength() > 0)
		return (Element)nodes.item(0);
	}
	return null;
    }

    /**
     * Walks the XML document recursively and adds a ConfigEntry for every
     * element holding a single text value, with the dotted path of its
     * parent elements as prefix.
     *
     * @param prefix Part of the dot-notation scheme is maintained in this param
     * @param current The current node being processed
     * @param all_flag Set TRUE if we're searching for multiple leafs
     * @param values List containing the results. Gets updated by this method.
     */
    private void collectLeafValues(String prefix, Node current,
		                   boolean all_flag, Vector values) throws InvalidParameterException {
        if (prefix == null || current == null)
            throw new InvalidParameterException();

	// Text, comment and other non-element nodes add nothing, which is how whitespace between
	// elements gets dropped.
	if (Node.ELEMENT_NODE == current.getNodeType()) {
	   //Skip MAC elements unless all matches are collected
           if (current.getNodeName().endsWith("MAC") && !all_flag) {
               return;
           }
	    NodeList children = current.getChildNodes();
	    int childCount = children.getLength();
	    // For an empty element this is null. The count test below is evaluated first, so it is
	    // never dereferenced in that case.
	    Node firstChild = children.item(0);

	    // An element counts as a leaf only with exactly one text child. Whitespace, a comment or
	    // mixed content make it a branch.
	    if (childCount == 1 && Node.TEXT_NODE == firstChild.getNodeType()) {
		// Single text child, take its value.
		String value = firstChild.getNodeValue();

                //encode data
                try{
                    // The value is re-encoded in the document encoding but not trimmed, unlike in
                    // encode.
                    byte[] b = value.getBytes(encoding);
                    value = new String(b, encoding);
                } catch(UnsupportedEncodingException ignore){
                    //will end up returning string as-is
                }
		// The prefix holds only the parent path; the leaf name goes in separately. For
		// <A><B><C>x</C></B></A> queried with prefix "" under tag A, this adds ("A.B", "C", "x").
		values.add(new ConfigEntry(prefix, current.getNodeName(), value));
	    } else {
		String lp = "";
		if (prefix.length() > 0)
		    lp = prefix + "." + current.getNodeName();
		else
		    lp = current.getNodeName();

		// Recursion depth follows element nesting depth.
		for (int i = 0; i < childCount; ++i)
		    collectLeafValues(lp, children.item(i), all_flag, values);
	    }
	}
    }

    /**
     * Returns all the text content of an element as a string
     *
     * @param tagName An XML tag name
     *
     * @return A string containing the text content of the element
     */
    @Override
    public final String getAttributeValue(String tagName) {
        if (null != document) {
            Element element = findElement(tagName);
            if (null != element) {
                NodeList children = element.getChildNodes();
                // With children but no text among them this returns an empty string. An element
                // with no children gives null.
                if (children.getLength() > 0) {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < children.getLength(); ++i) {
                        Node current = children.item(i);
                        if (Node.TEXT_NODE == current.getNodeType()) {
                            sb.append(current.getNodeValue());
                        }
                    }
                    return sb.toString();
                }
            }
        }
        return null;
    }

    /**
     * Returns the value of the first attribute of the specified XML element
     *
     * @param name An XML tag name
     *
     * @return A String containing the value of the element's first attribute
     */
    @Override
    public final String getElementValue(String name){
        String results = null;
        if (null != document) {
            Element element = findElement(name);
            if (null != element) {
                NamedNodeMap map = element.getAttributes();
                if (null != map && map.getLength() > 0) {
                    // DOM gives no ordering guarantee for attributes, so "first" need not be the
                    // first one written in the source.
                    Node node = map.item(0);
                    if (null != node)
                        results = node.getNodeValue();
                }
            }
        }
        return results;
    }

    /**
     * Returns the Encoding type of the XmlDocument as a String
     *
     * @return String containing the encoding type
     */
    @Override
    public final String toXml(){
        // Returns only the encoding name, not serialized XML.
        return encoding;
    }

    /**
     * Gets the value of an XML Element from an XmlDocument as a string
     *
     * @param name An XML tag name
     *
     * @return A string containing the string value of the XML Element
     */
    @Override
    public final String encode(String name) {
        String results = null;
        if(null != document) {
            NodeList nodes = document.getElementsByTagName(name);
	    // An empty element, mixed content or a comment beside the text gives null. Surrounding
	    // whitespace is trimmed.
	    if (nodes.getLength() > 0) {
	        Node current = nodes.item(0);
	        if (Node.ELEMENT_NODE == current.getNodeType()) {
	            NodeList children = current.getChildNodes();
	            int childCount = children.getLength();
	            Node firstChild = children.item(0);	    
	            if (childCount == 1 && Node.TEXT_NODE == firstChild.getNodeType()) {
		        results = firstChild.getNodeValue().trim();
		    }
		}
	    }	   
        }
        return results;
    }

    /**
     * Calls collectLeafValues for every name in the name array.
     *
     * @param prefix Part of the dot-notation scheme is maintained in this param
     * @param aszNames An array of tag names
     * @param all_flag Set TRUE if we're searching for multiple leafs
     */
    @Override
    public final Vector query(String prefix, String[] aszNames, boolean all_flag)
            throws InvalidParameterException {
        // parse2 must have succeeded first, since document is used below without a null check.
        if (aszNames == null)
            throw new InvalidParameterException();

	int count = aszNames.length;
        Vector results = new Vector();
	for (int i = 0; i < count; ++i) {
	    String name = aszNames[i];
	    // Null names are skipped rather than rejected.
	    if (null != name) {
		NodeList nodes = document.getElementsByTagName(name);
                int nodeCount = nodes.getLength();
		if (nodes.getLength() > 0) {
		    // With all_flag set, every element with that tag is walked in document order and MAC
		    // elements are kept. Without it, only the first match is walked and MAC elements are
		    // skipped.
		    if (all_flag) {
                        for(int n = 0; n < nodeCount; n++){
                            Node current = nodes.item(n);
			    collectLeafValues(prefix, current, all_flag, results);
                        }
                    } else {
		        Node current = nodes.item(0);
			collectLeafValues(prefix, current, all_flag, results);
                    }
                            
		}
	    }
        }
        return results;
    }

    /**
     * Parses an XML document from the specified source
     *
     * @param pb - Byte Array from which to create XML document from
     */
    @Override
    public final void parse2(byte[] pb)
            throws InvalidParameterException, XmlParseException {

        if (pb == null || pb.length == 0)
            throw new InvalidParameterException();

        //Searches the beginning of the InputStream till it finds the encoding type
        String header = new String(pb, 0, Math.min(128, pb.length));
        // The bytes are decoded with the platform default charset only to find the declaration,
        // and only the first 128 bytes are searched.
        int in = header.indexOf("encoding=");
        if(in >= 0){
            //Scrapes out the encoding type
            char delimiter = header.substring(in + 9, in + 10).charAt(0);
            // In encoding="UTF-8", in+9 is the opening quote, which becomes the delimiter. The
            // text after it up to the next matching quote, "UTF-8", is kept, so either quote style
            // works.
            header = header.substring(in + 10);

            encoding = header.substring(0, header.indexOf(delimiter));
        }

        ByteArrayInputStream stream = new ByteArrayInputStream(pb);
        InputSource inStream = new InputSource(stream);
        // The declared encoding, or the one from the constructor, is handed to the parser as the
        // byte stream's encoding.
        inStream.setEncoding(encoding);

        //Use JAXP to parse the XML document
        try{
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            //Refuse external entities where the parser supports it
            try {
                // If the first feature is unsupported, the second call is never attempted. Parsing
                // then goes on with the parser's defaults.
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch(ParserConfigurationException ignore){
            }
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            document = docBuilder.parse(inStream);
        } catch(Exception e){
           throw new XmlParseException();
        }
    }
}
