package com.rsa.cryptoj.keys;

/**
 *	Interface which allows a class to generate a multiline output
 *	string to describe a parsed extension value.  A class
 *	implementing ValueFormatter will know how to output the values
 *	of one kind of extension.
 *
 *	Not exposed publicly: a simple utility.
 */

interface ValueFormatter {
	/**
	 * Turns one parsed extension value into text; multi-line output ends each line with the line
	 * separator.
	 */
	public String format(Asn1Value value);
}
