/*
 * Holds one validation outcome: an integer status code, a message and an object identifier, all
 * fixed at construction.
 */
package com.rsa.cryptoj.keys;

class ResponseStatus
{
    final int status;
    final String message;
    final ObjectIdentifier2 context;

    ResponseStatus (final int status, final String message, final ObjectIdentifier2 context) {
        this.status = status;
        this.message = message;
        this.context = context;
    }
}
