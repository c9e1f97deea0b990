/*
 * Declares an XML codec: parse2 reads raw bytes, two getters look values up by name, and toXml and
 * encode return strings.
 */
package com.rsa.securidlib.xml;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

public interface XmlCodec {
	public String getAttributeValue(String attribute);

	public String getElementValue(String element);

	public String encode(String message);

	public void parse2(byte[] xml) throws InvalidParameterException,
			XmlParseException;

	public String toXml();
}
