/*
 * Final OtpState subtype, hence also a SecurIdException, with only a default constructor.
 */
package com.rsa.securidlib.errors;

public final class TokenStateException extends OtpState {
}
