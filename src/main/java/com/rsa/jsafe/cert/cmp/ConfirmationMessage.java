package com.rsa.jsafe.cert.cmp;

/**
 * The authority's confirmation of a certificate confirmation message.
 */
public interface ConfirmationMessage extends CMPResponseMessage {
}
