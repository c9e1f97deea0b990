/*
 * Value returned by SecurIdManager.getOtp, holding the code text and the seconds left in its
 * interval; longOtp stays null in both constructors.
 */
package com.rsa.securidlib;

public final class Otp {
	private String otp;
	private int timeRemaining;
	private byte[] longOtp;
	private Otp() {
        otp = "";
        timeRemaining = -1;
        longOtp = null;
    }
	/**
	 * Package-private, so only same-package code builds one; a null code is refused with
	 * NullPointerException, and i becomes the time remaining.
	 */
	Otp(String s, int i)
    {
        if(s == null)
        {
            throw new NullPointerException();
        } else
        {
            otp = s;
            timeRemaining = i;
            longOtp = null;
            return;
        }
    }

    public final byte[] getLongOtp()
    {
        return longOtp;
    }

    public final String getOtp()
    {
        return otp;
    }

    public final int getTimeRemaining()
    {
        return timeRemaining;
    }


}
