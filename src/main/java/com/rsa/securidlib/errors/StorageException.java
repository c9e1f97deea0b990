/*
 * Final SecurIdException subtype; only the implicit no-argument constructor exists, so no message.
 */
package com.rsa.securidlib.errors;

public final class StorageException extends SecurIdException {
}
