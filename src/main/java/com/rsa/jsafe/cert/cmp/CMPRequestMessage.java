package com.rsa.jsafe.cert.cmp;

/**
 * A CMP message sent to a certificate authority.
 */
public interface CMPRequestMessage extends CMPMessage {
}
