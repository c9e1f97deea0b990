package com.rsa.jsafe.cms;

/**
 * The CMS content types, with their object identifiers (RFC 5652, RFC 3161, RFC 5083).
 */
public enum ContentType {
    /**
     * getContentType compares against these exact dotted strings, so each must be unique and
     * written without spaces.
     */
    DATA("1.2.840.113549.1.7.1"),
    SIGNED_DATA("1.2.840.113549.1.7.2"),
    ENVELOPED_DATA("1.2.840.113549.1.7.3"),
    DIGESTED_DATA("1.2.840.113549.1.7.5"),
    ENCRYPTED_DATA("1.2.840.113549.1.7.6"),
    AUTHENTICATED_DATA("1.2.840.113549.1.9.16.1.2"),
    TIMESTAMP_INFO("1.2.840.113549.1.9.16.1.4"),
    CONTENT_INFO("1.2.840.113549.1.9.16.1.6"),
    AUTH_ENVELOPED_DATA("1.2.840.113549.1.9.16.1.23");

    private final String identifier;

    ContentType(String identifier) {
        this.identifier = identifier;
    }

    /** Returns the dotted object identifier of the content type. */
    public String getIdentifier() {
        return identifier;
    }
}
