package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.crypto2.SecretSource;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.models.ITokenMetadata;

/**
 * Record used by the token store.
 * It contains two parts: the sealed secret and the public meta data, which can be
 * retrieved without unsealing the secret. For example, token nick name,
 * serial number etc.
 */
public final class TokenRecord implements
		com.rsa.securidlib.models.TokenRecord {

	/**
	 * Defaults are birthdate 0 and algorithm 1, with zero transaction limit, count and time.
	 */
	public TokenRecord (SealedSecret secretB, String tokenNickname, String serial, long tokenExpiration, int length, int interval, int mode, int type, String data) throws InvalidParameterException {
		this(secretB, tokenNickname, serial, 0,  tokenExpiration,   length, interval,  mode, type, data,1, 0, 0, 0L);
	}
	/**
	 * Same defaults as above, plus the given deviceCompliance and disabled 0.
	 */
	public TokenRecord (SealedSecret secretB, String tokenNickname, String serial, long tokenExpiration, int length, int interval, int mode, int type, String data,int deviceCompliance) throws InvalidParameterException {
		this(secretB, tokenNickname, serial, 0,  tokenExpiration,   length, interval,  mode, type, data,1, 0, 0, 0,deviceCompliance,0);
	}

	public TokenRecord (SealedSecret secretB, String tokenNickname, String serial, long tokenBirthdate, long tokenExpiration, int length, int interval, int mode, int type, String data,
			int algorithm, int maxTxCount, int txCount, long lastTx) throws InvalidParameterException {
		this(secretB, tokenNickname, serial, tokenBirthdate,  tokenExpiration,   length, interval,  mode, type, data,algorithm, maxTxCount, txCount, lastTx,0,0);
	}

	
	/**
	 * Builds a record from the sealed secret and the public meta data.
	 * 
	 * @throws InvalidParameterException
	 *            if the secret, nickname, serial or binding data is null
	 */
	public TokenRecord(SealedSecret secretB, String tokenNickname, String serial, long tokenBirthdate, long tokenExpiration, int length, int interval, int mode, int type, String data,
			int algorithm, int maxTxCount, int txCount, long lastTx,int deviceCompliance,int disabled) throws InvalidParameterException {
		// Null strings are refused here, so metadata built through this class holds no null
		// nickname, serial or binding data until setNickname is called.
		if(secretB==null
				|| tokenNickname==null
				|| serial==null
				|| data==null )
		{
			throw new InvalidParameterException();
		}
		this.owner = secretB;
		this.metadata = new TokenMetadata(tokenNickname,serial,tokenBirthdate,tokenExpiration,length,interval,mode,type,data, algorithm, maxTxCount, txCount, lastTx,deviceCompliance,disabled);
	}

	/**
	 * Same as the full constructor, with txCount fixed at 0 and disabled at 0.
	 */
	public TokenRecord(SealedSecret secretB, String string, String serialNumber,
			long tokenBirthdate, long tokenExpiration, int digits,
			int timeStep, int mode, int tokenType, String bindingData,
			int algorithm, int maxTxCount, long lastTx,
			int deviceCompliance) throws InvalidParameterException {
		this(secretB, string, serialNumber,
				tokenBirthdate, tokenExpiration, digits,
				timeStep, mode, tokenType, bindingData,
				algorithm, maxTxCount, 0, lastTx, deviceCompliance, 0);
	}
	
	/**
	 * Both fields are public and mutable. The getters return these same objects.
	 */
	public com.rsa.securidlib.crypto2.SealedSecret owner;
	public com.rsa.securidlib.tokenstorage.TokenMetadata metadata;

	@Override
	public final SecretSource getSecretSource() {
			return owner;
	}

	@Override
	public final ITokenMetadata getMetadata() {
			return metadata;
	}

	// Stores the value as the transaction count
	@Override
	public final void setVersion(int version) {
		// Constructors always set metadata, so this check matters only if the field is later
		// reassigned to null.
		if (metadata != null)
			metadata.txCount = version;
	}

	// Stores the value as the last transaction time
	@Override
	public final void setExpiry(long expiry) {
		if (metadata != null)
			metadata.lastTxTime = expiry;
	}
}
