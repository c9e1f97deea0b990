/*
 * Converts token rows between database cursors and TokenRecord objects. fillContentValues encrypts
 * the root seed and any device binding with the current database key, then stores an HMAC-SHA256
 * over the serialized metadata and the encrypted seed. convertRowToToken decrypts those columns,
 * rebuilds the record and recomputes the same HMAC, rejecting the row if it differs. Both take the
 * key from SecureDatabase.getCurrentKey and wipe their copy once done.
 */
package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.android.util.Base64Codec;
import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.tokenstorage.TokenRecord;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Vector;

import lombok.SneakyThrows;

public class TokenRowMapper {
	/**
	 * Source of the database key; each use gets a fresh copy that is wiped afterwards.
	 */
	private SecureDatabase keyManager;

	private static final String TAG = "com.rsa.securidlib.android.v.l";
	
	/**
	 * The context is only null-checked, not stored.
	 */
	public TokenRowMapper(Context context, SecureDatabase keyManager)
			throws InvalidParameterException {

		if (context == null) {
			throw new InvalidParameterException();
		}
		this.keyManager = keyManager;

	}

	/**
	 * Keys an HMAC-SHA256 with the database key and feeds it the serialized metadata followed by
	 * the encrypted seed bytes, so writer and reader must pass the seed exactly as stored. A null
	 * seed blob throws InvalidParameterException, so a row with a NULL ROOT_SEED fails in
	 * convertRowToToken.
	 */
	private byte[] computeTokenHash(TokenRecord tokenRecord, byte[] encryptedRootSeedBytes)
			throws CryptoInitializationException, DecryptFailException,
			InvalidParameterException {
		
		if (tokenRecord == null || encryptedRootSeedBytes == null) {
			throw new InvalidParameterException();
		}
		byte[] currentDatabaseKey = keyManager.getCurrentKey();
		HmacSha256 hmac = new HmacSha256(currentDatabaseKey);
		try {
			hmac.update(tokenRecord.metadata.serialize());
		} catch (SerializationException e) {
			throw new InvalidParameterException();
		}
		hmac.update(encryptedRootSeedBytes);
		
		SealedSecret.wipeKey(currentDatabaseKey);
		
	    return hmac.digest();
	}

	/**
	 * Walks the whole cursor from its first row, whatever its current position, and returns one
	 * record per row. A null or empty cursor throws instead of giving an empty vector, and any row
	 * that fails its hash check aborts the whole list.
	 */
	@SneakyThrows
	public final Vector getTokens(Cursor cursor) {

		if (cursor == null || cursor.getCount() == 0) {
			throw new InvalidParameterException();
		}

		Vector tokens = new Vector();
		cursor.moveToFirst();
		do {
			tokens.add(convertRowToToken(cursor));
		} while (cursor.moveToNext());

		return tokens;

	}

	/**
	 * Requires the cursor to sit on a row. NULL columns become defaults: 0 for dates, PIN type,
	 * period, length, mode, compliance and disabled; -1 for algorithm and both transaction counts;
	 * null for the strings and the seed.
	 */
	@SneakyThrows
	final TokenRecord convertRowToToken(Cursor rowSet) {

		if (rowSet == null || rowSet.getCount() == 0 || rowSet.isBeforeFirst()
				|| rowSet.isAfterLast()) {
			throw new InvalidParameterException();
		}

		String nickname = (rowSet.isNull(TokenColumn.NICKNAME.columnIndex) ? null
				: rowSet.getString(TokenColumn.NICKNAME.columnIndex));
		String serialNumber = (rowSet
				.isNull(TokenColumn.SERIAL_NUMBER.columnIndex) ? null
				: rowSet.getString(TokenColumn.SERIAL_NUMBER.columnIndex));
		long expDateLong = (rowSet
				.isNull(TokenColumn.EXPIRATION_DATE.columnIndex) ? 0 : rowSet
				.getLong(TokenColumn.EXPIRATION_DATE.columnIndex));
		int pinTypeInt = (rowSet.isNull(TokenColumn.PIN_TYPE.columnIndex) ? 0
				: rowSet.getInt(TokenColumn.PIN_TYPE.columnIndex));
		int User_PRN_intervalInt = (rowSet
				.isNull(TokenColumn.PRN_PERIOD.columnIndex) ? 0 : rowSet
				.getInt(TokenColumn.PRN_PERIOD.columnIndex));
		int PRN_lengthInt = (rowSet.isNull(TokenColumn.PRN_LENGTH.columnIndex) ? 0
				: rowSet.getInt(TokenColumn.PRN_LENGTH.columnIndex));
		byte[] rootSeedBytes = null;
		SealedSecret rootSeed = null;
		// One key copy serves both decryptions and is wiped before the hash step, which fetches
		// its own copy.
		byte[] currentDatabaseKey = keyManager.getCurrentKey();

		if (!rowSet.isNull(TokenColumn.ROOT_SEED.columnIndex)) {
			rootSeedBytes = rowSet.getBlob(TokenColumn.ROOT_SEED.columnIndex);
			rootSeed = new SealedSecret(CryptoProvider.getInstance().decrypt(
					rootSeedBytes, currentDatabaseKey));
		}
		int OTP_Mode = (rowSet.isNull(TokenColumn.OTP_MODE.columnIndex) ? 0
				: rowSet.getInt(TokenColumn.OTP_MODE.columnIndex));
		String deviceBinding = (rowSet
				.isNull(TokenColumn.DEVICE_BINDING_DATA.columnIndex) ? null
				: rowSet.getString(TokenColumn.DEVICE_BINDING_DATA.columnIndex));

		// the device binding may be stored encrypted
		if (deviceBinding != null && deviceBinding.length() > 0) {

			try {
				byte[] encryptedDeviceBinding = Base64Codec.decode(deviceBinding);
				byte[] decryptedDeviceBinding = CryptoProvider.getInstance()
						.decrypt(encryptedDeviceBinding, currentDatabaseKey);

				deviceBinding = new String(decryptedDeviceBinding, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (DecryptFailException e) {
				// the stored value was not encrypted, keep it as it is
			} 
  	}

		SealedSecret.wipeKey(currentDatabaseKey);
		
		byte[] storedHash = null;
		if (!rowSet.isNull(TokenColumn.TOKEN_HASH.columnIndex)) {
			storedHash = rowSet
					.getBlob(TokenColumn.TOKEN_HASH.columnIndex);
		}

		int algorithm = (rowSet.isNull(TokenColumn.ALGORITHM.columnIndex) ? -1
				: rowSet.getInt(TokenColumn.ALGORITHM.columnIndex));
		int maxTxCount = (rowSet.isNull(TokenColumn.MAX_TXCOUNT.columnIndex) ? -1 : rowSet
						.getInt(TokenColumn.MAX_TXCOUNT.columnIndex));
		int txCount = (rowSet.isNull(TokenColumn.SIGNATURE_COUNT.columnIndex)  ? -1 : rowSet
					.getInt(TokenColumn.SIGNATURE_COUNT.columnIndex));
		long birthDateLong = (rowSet.isNull(TokenColumn.BIRTH_DATE.columnIndex) ? 0 : rowSet
					.getLong(TokenColumn.BIRTH_DATE.columnIndex));
		long lastTxTimeLong = (rowSet.isNull(TokenColumn.LAST_TX_TIME.columnIndex) ? 0 : rowSet
					.getLong(TokenColumn.LAST_TX_TIME.columnIndex));
		int deviceCompliance = (rowSet.isNull(TokenColumn.DEVICE_COMPLIANCE.columnIndex) ? 0
					: rowSet.getInt(TokenColumn.DEVICE_COMPLIANCE.columnIndex));
		int disabled = (rowSet.isNull(TokenColumn.DISABLED.columnIndex) ? 0 : rowSet
					.getInt(TokenColumn.DISABLED.columnIndex));
		
		// The record holds the decrypted binding, so its metadata matches the metadata
		// fillContentValues hashed, which also kept the plaintext binding.
		TokenRecord result = (new TokenRecord(rootSeed, nickname,
					serialNumber, birthDateLong, expDateLong, PRN_lengthInt,
					User_PRN_intervalInt, OTP_Mode, pinTypeInt, deviceBinding, algorithm, maxTxCount,
					txCount, lastTxTimeLong, deviceCompliance, disabled));

		
		// The hash is recomputed over the seed blob exactly as stored, and that blob copy is then
		// wiped.
		byte[] computedHash = computeTokenHash(result,
				rootSeedBytes);
	  	SealedSecret.wipeAll(rootSeedBytes);
		
    new StringBuilder("convertRowSetToToken storedHash = ").append(Base64Codec.encode(storedHash));
    new StringBuilder("convertRowSetToToken computedHash = ").append(Base64Codec.encode(computedHash));
		// Arrays.equals treats two nulls as equal. Any mismatch, such as a column changed outside
		// this class or a row read with a different database key, rejects the row with
		// DecryptFailException.
		if (!Arrays.equals(storedHash, computedHash)) {
			throw new DecryptFailException();
		}

		return result;

	}

	/**
	 * Fills the values column by column. The hash uses the record's own metadata, which keeps the
	 * plaintext binding, so it matches the record that convertRowToToken rebuilds after
	 * decrypting. A null or empty binding is stored unchanged.
	 */
	public final void fillContentValues(TokenRecord token, ContentValues values)
			throws CryptoInitializationException, DecryptFailException,
			InvalidParameterException {

		if (token == null) {
			throw new InvalidParameterException();
		}

		String serialNumber = token.metadata.getSerialNumber();
		String nickname = token.metadata.getNickname();
    values.put(TokenColumn.SERIAL_NUMBER.columnName, serialNumber);
    values.put(TokenColumn.NICKNAME.columnName, nickname);
    values.put(TokenColumn.EXPIRATION_DATE.columnName, token.metadata.getExpirationDate());
    values.put(TokenColumn.PIN_TYPE.columnName, token.metadata.getType());
    values.put(TokenColumn.PRN_PERIOD.columnName, token.metadata.getInterval());
    values.put(TokenColumn.PRN_LENGTH.columnName, token.metadata.getLength());

		// Unseals the seed into a plain array that is wiped right after encryption.
		byte[] PRNCallback_Class = token.owner.getPlainData();
		byte[] currentDatabaseKey = keyManager.getCurrentKey();
		byte[] encryptedRootSeedBytes = CryptoProvider.getInstance().encrypt(PRNCallback_Class, currentDatabaseKey);
		SealedSecret.wipeAll(PRNCallback_Class);

		byte[] hash = computeTokenHash(token, encryptedRootSeedBytes);
    values.put(TokenColumn.ROOT_SEED.columnName, encryptedRootSeedBytes);
    values.put(TokenColumn.OTP_MODE.columnName, token.metadata.getMode());

		String binding = token.metadata.getDeviceBindingData();
		if (binding != null && binding.length() > 0) {
			try {
				// The encrypted binding goes into its string column as Base64 text, which
				// convertRowToToken decodes before decrypting.
				byte[] deviceBinding = CryptoProvider.getInstance().encrypt(binding.getBytes("UTF-8"), currentDatabaseKey);
				binding = Base64Codec.encode(deviceBinding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
    values.put(TokenColumn.DEVICE_BINDING_DATA.columnName, binding);

		// The key copy is wiped only after both encryptions have used it.
		SealedSecret.wipeKey(currentDatabaseKey);
    values.put(TokenColumn.ALGORITHM.columnName,
				token.metadata.getAlgorithm());
    values.put(TokenColumn.MAX_TXCOUNT.columnName,
			token.metadata.getMaxTxCount());
    values.put(TokenColumn.SIGNATURE_COUNT.columnName,
			token.metadata.getTxCount());
    values.put(TokenColumn.BIRTH_DATE.columnName,
			token.metadata.getBirthDate());
    values.put(TokenColumn.LAST_TX_TIME.columnName,
			token.metadata.getLastTxTime());
    // Compliance and disabled are stored as Long values.
    values.put(TokenColumn.DEVICE_COMPLIANCE.columnName,
			Long.valueOf(token.metadata.getDeviceCompliance()));
    values.put(TokenColumn.DISABLED.columnName,
			Long.valueOf(token.metadata.getDisabled()));

    new StringBuilder("tokenToDatabaseContent hash = ").append(Base64Codec.encode(hash));
    
    values.put(TokenColumn.TOKEN_HASH.columnName, hash);

	}

}
