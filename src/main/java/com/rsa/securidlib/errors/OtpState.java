package com.rsa.securidlib.errors;

/**
 * Base class for errors related to the OTP state.
 */
public class OtpState extends SecurIdException {

    /** Create an exception with no detail message. */
    public OtpState() {
        // TokenStateException has no constructor of its own and relies on this one.
        super();
    }

    /**
     * Create an exception with a detail message.
     *
     * @param msg human-readable description of the OTP state error
     */
    public OtpState(String msg) {
        super(msg);
    }
}
