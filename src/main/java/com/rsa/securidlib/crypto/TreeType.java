package com.rsa.securidlib.crypto;

/**
 * Kind of key tree a TokenGenerator derives its keys from.
 */
public enum TreeType {
	/**
	 * The ordinal goes into byte 12 of every key block, so order matters.
	 */
	TYPE_ONE
}
