package com.rsa.crypto;

public interface PasswordKey extends Key {
    char[] getPassword();
}
