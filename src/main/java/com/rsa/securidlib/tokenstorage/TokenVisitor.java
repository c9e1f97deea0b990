/*
 * Callback type that receives a TokenRecord through its one method.
 */
package com.rsa.securidlib.tokenstorage;

public interface TokenVisitor {
	public void accept(TokenRecord tokenRecord);
}
