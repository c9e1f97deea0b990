package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.Enumeration;

/**
 * Persistence contract for token records. Lookup, deletion and update take identifiers typed as
 * Object, so the accepted identifier type is up to each implementation.
 */
public interface TokenStore {
	
	/**
	 * Retrieves the given token by identifier in the crypto store
	 * @param identifier the token identifier to lookup as an object
	 * @return a TokenRecord for the resulting record found with the given id
	 * @throws DatabaseException
	 * @throws InvalidParameterException
	 * @throws TokenNotFoundException
	 */
	public abstract TokenRecord findToken(Object identifier)
			throws DatabaseException, InvalidParameterException, TokenNotFoundException;

	/**
	 * Lists all tokens in the token store.
	 * @return an enumeration with the stored tokens
	 * @throws DatabaseException
	 */
	public abstract Enumeration listTokens() throws DatabaseException;

	/**
	 * Saves the given token into the crypto
	 * store
	 * 
	 * @param tokenRecord
	 * @throws CryptoInitializationException
	 * @throws DatabaseException
	 * @throws DecryptFailException
	 * @throws InvalidParameterException
	 */
	public abstract void saveToken(TokenRecord tokenRecord)
			throws CryptoInitializationException, DatabaseException,
			DecryptFailException, InvalidParameterException;
	/**
	 * Delete a particular token
	 * 
	 * @param targetSN
	 * @throws DatabaseException
	 * @throws InvalidParameterException
	 * @throws TokenNotFoundException
	 */
	public abstract void deleteToken(Object targetSN)
			throws DatabaseException, InvalidParameterException,
			TokenNotFoundException;
	/**
	 * Updates the given token in the crypto store.
	 * @param oldId
	 * @param updatedToken
	 * @throws CryptoInitializationException
	 * @throws DatabaseException
	 * @throws DecryptFailException
	 * @throws InvalidParameterException
	 * @throws TokenNotFoundException
	 */
	public abstract void updateToken(Object oldId,
			TokenRecord updatedToken) throws CryptoInitializationException,
			DatabaseException, DecryptFailException, InvalidParameterException,
			TokenNotFoundException;
}
