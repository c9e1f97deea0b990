package com.rsa.jsafe.cert.cmp;

/**
 * A CMP message received from a certificate authority.
 */
public interface CMPResponseMessage extends CMPMessage {
}
