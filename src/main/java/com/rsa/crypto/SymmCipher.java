package com.rsa.crypto;

public interface SymmCipher extends Cipher {
    int getFeedbackSize();

    boolean isIVRequired();
}
