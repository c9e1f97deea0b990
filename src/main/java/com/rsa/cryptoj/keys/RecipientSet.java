/*
 * Adds no members; all behavior is inherited from AbstractCmsEnvelope.
 */
package com.rsa.cryptoj.keys;

public class RecipientSet extends AbstractCmsEnvelope {

}
