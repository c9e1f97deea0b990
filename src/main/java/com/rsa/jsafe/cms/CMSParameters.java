package com.rsa.jsafe.cms;

/**
 * Marks the parameters an encoder of a CMS content type is built with.
 */
public interface CMSParameters {
}
