/*
 * Final SecurIdException subtype with only the implicit no-argument constructor, carrying no
 * message.
 */
package com.rsa.securidlib.errors;

public final class InvalidInputException extends SecurIdException {
}
