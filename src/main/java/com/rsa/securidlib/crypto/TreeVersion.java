package com.rsa.securidlib.crypto;

/**
 * Branch of the key tree: each use of a time key (token codes, transaction
 * signatures, transaction data, transaction data MACs) has its own branch, so
 * the keys of one use say nothing about those of another.
 */
public enum TreeVersion {
	/**
	 * Ordinals go into byte 13 of key blocks, so reordering changes every key.
	 */
	LEVEL_0,
	LEVEL_1,
	LEVEL_2,
	LEVEL_3
}
