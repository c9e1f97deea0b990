/*
 * Final SecurIdException subtype; it only has the implicit no-argument constructor.
 */
package com.rsa.securidlib.errors;

public final class DecryptException extends SecurIdException {
}
