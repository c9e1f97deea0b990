package com.rsa.jsafe.cms;

/**
 * A recipient whose key-encryption key is derived from a password.
 */
public interface PasswordRecipientInfo extends RecipientInfo {
}
