/*
 * Holds a token's public description and converts it to and from a byte layout made with
 * DataOutputStream and DataInputStream. The byte constructor reads one UTF string first: if it
 * starts with "__" it must equal the v3 or v2 header, and readExtendedFields reads the rest (v3
 * adds compliance and disabled); otherwise that string is the nickname of a headerless layout read
 * by readCommonFields. serialize writes the v3 layout, serializeV3 the v2-header layout and
 * serializeV2 the headerless one, each mirroring one read path field for field.
 */
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.models.ITokenMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TokenMetadata implements ITokenMetadata, ITokenMetadataConstants {
	
	/**
	 * Stores every argument as given, with no null or range checks; null strings are later written
	 * as empty strings by the serialize methods.
	 */
	TokenMetadata(String nickname, String serialNumber, long birthDate,
			long expirationDate, int length, int interval, int mode, int type,
			String deviceBindingData, int algorithm, int maxTxCount, int txCount,
			long lastTxTime, int deviceCompliance, int disabled) {
		this.nickname = nickname;
		this.serialNumber = serialNumber;
		this.length = length;
		this.interval = interval;
		this.mode = mode;
		this.expirationDate = expirationDate;
		this.type = type;
		this.deviceBindingData = deviceBindingData;
		this.birthDate = birthDate;
		this.algorithm = algorithm;
		this.txCount = txCount;
		this.maxTxCount = maxTxCount;
		this.lastTxTime = lastTxTime;
		this.deviceCompliance = deviceCompliance;
		this.disabled = disabled;
	}
	
	public TokenMetadata(byte[] serialisedMetadata) throws DeserializationException,
		InvalidParameterException{
		// A non-empty array that is too short still fails, because DataInputStream then throws an
		// IOException, which becomes a DeserializationException below.
		if(serialisedMetadata == null || serialisedMetadata.length <= 0)
			throw new InvalidParameterException();
		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(serialisedMetadata));
		try {
			String invalidHeaderPrefix = "__";
			String v3Header = "__3.00_201302__";
			String v2Header = "__2.00_201302__";
			
			// The headerless layout starts directly with the nickname, so this first string
			// decides the layout; any value beginning with "__" is taken as a header.
			String firstField = dis.readUTF();
			if (firstField.startsWith(invalidHeaderPrefix)) { // New format.
				if (firstField.equals(v3Header)) { // v3 format
					readExtendedFields(dis);
					// In the v3 layout these two ints follow the v2 fields, the same order
					// serialize writes them.
					deviceCompliance = dis.readInt(); 
					disabled = dis.readInt();
				} else if (firstField.equals(v2Header)) { // v2 format
					// The v2 layout has no compliance or disabled fields, so both stay at their
					// default 0.
					readExtendedFields(dis);
				} else {
					throw new DeserializationException();
				}
			} else { // v1 format
				// The headerless layout carries only the nickname and common fields; birthDate,
				// algorithm, the counters and lastTxTime stay 0.
				nickname = firstField;
				readCommonFields(dis);
			}
		} catch (IOException e) {
			// Every read failure, including running out of bytes or malformed modified UTF-8, is
			// reported the same way and the cause is dropped.
			throw new DeserializationException();
		}
	}
	
	/**
	 * Reads the nickname, the common block, then five more fields; this order must match serialize
	 * and serializeV3.
	 */
	private void readExtendedFields(DataInputStream dis) throws IOException {
		nickname = dis.readUTF();
		readCommonFields(dis);
		birthDate = dis.readLong();
		algorithm = dis.readInt();
		maxTxCount = dis.readInt();
		txCount = dis.readInt();
		lastTxTime = dis.readLong();
	}
	
	/**
	 * Field block shared by all three layouts, in the order every serialize method writes it after
	 * the nickname.
	 */
	private void readCommonFields(DataInputStream dis) throws IOException {
		serialNumber = dis.readUTF();
		length = dis.readInt();
		interval = dis.readInt();
		mode = dis.readInt();
		type = dis.readInt();
		expirationDate = dis.readLong();
		deviceBindingData = dis.readUTF();
	}

	@Override
	public int getAlgorithm() {
		return algorithm;
	}
	
	@Override
	public long getBirthDate() {
		return birthDate;
	}
	
	@Override
	public String getDeviceBindingData() {
		return deviceBindingData;
	}
	
	/**
	 * The stored int is widened to long.
	 */
	public long getDeviceCompliance() {
		return deviceCompliance;
	}
	
	public long getDisabled() {
		return disabled;
	}
	
	@Override
	public long getExpirationDate() {
		return expirationDate;
	}
	
	@Override
	public int getInterval() {
		return interval;
	}
	
	@Override
	public long getLastTxTime() {
		return lastTxTime;
	}
	
	@Override
	public int getLength() {
		return length;
	}
	
	@Override
	public int getMaxTxCount() {
		return maxTxCount;
	}
	
	@Override
	public int getMode() {
		return mode;
	}
	
	@Override
	public String getNickname() {
		return nickname;
	}
	
	@Override
	public String getSerialNumber() {
		return serialNumber;
	}
	
	@Override
	public int getTxCount() {
		return txCount;
	}
	
	@Override
	public int getType() {
		return type;
	}
	
	/**
	 * Alive means birthDate <= deviceTime <= expirationDate. With birth 100 and expiration 200,
	 * times 100 and 200 are alive, 201 is expired, and 99 is neither alive nor expired.
	 */
	@Override
	public boolean isTokenAlive(long deviceTime) {
		return !isTokenExpired(deviceTime)
				&& deviceTime >= getBirthDate();
	}
	
	@Override
	public boolean isTokenExpired(long deviceTime) {
		// Strictly greater, so the expiration instant itself still counts as valid.
		return deviceTime > getExpirationDate();
	}
	
	/**
	 * writeUTF fails on a string whose encoding exceeds 65535 bytes; that IOException is reported
	 * as SerializationException.
	 */
	public byte[] serialize() throws SerializationException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream oos = new DataOutputStream(baos);
		try {
			oos.writeUTF("__3.00_201302__");
			oos.writeUTF((nickname != null) ? nickname : "");
			oos.writeUTF((serialNumber != null) ? serialNumber : "");
			oos.writeInt(length);
			oos.writeInt(interval);
			oos.writeInt(mode);
			oos.writeInt(type);
			oos.writeLong(expirationDate);
			oos.writeUTF((deviceBindingData != null) ? deviceBindingData : "");
			oos.writeLong(birthDate);
			oos.writeInt(algorithm);
			oos.writeInt(maxTxCount);
			oos.writeInt(txCount);
			oos.writeLong(lastTxTime);
			oos.writeInt(deviceCompliance);
			oos.writeInt(disabled);
			oos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new SerializationException();
		}
	}
	
	/**
	 * Headerless layout; reading it back restores only the nickname and common fields, losing
	 * birth date, algorithm, counters, compliance and disabled.
	 */
	public byte[] serializeV2() throws SerializationException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream oos = new DataOutputStream(baos);
		try {
			oos.writeUTF((nickname != null) ? nickname : "");
			oos.writeUTF((serialNumber != null) ? serialNumber : "");
			oos.writeInt(length);
			oos.writeInt(interval);
			oos.writeInt(mode);
			oos.writeInt(type);
			oos.writeLong(expirationDate);
			oos.writeUTF((deviceBindingData != null) ? deviceBindingData : "");
			oos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new SerializationException();
		}
	}
	
	/**
	 * Serialize data with the v2 header, without the device compliance
	 * and disabled fields.
	 * @return byte[]
	 * @throws SerializationException
	 */
	public byte[] serializeV3() throws SerializationException {
		// The byte constructor parses this through its v2 branch, so compliance and disabled read
		// back as 0.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream oos = new DataOutputStream(baos);
		try {
			oos.writeUTF("__2.00_201302__");
			oos.writeUTF((nickname != null) ? nickname : "");
			oos.writeUTF((serialNumber != null) ? serialNumber : "");
			oos.writeInt(length);
			oos.writeInt(interval);
			oos.writeInt(mode);
			oos.writeInt(type);
			oos.writeLong(expirationDate);
			oos.writeUTF((deviceBindingData != null) ? deviceBindingData : "");
			oos.writeLong(birthDate);
			oos.writeInt(algorithm);
			oos.writeInt(maxTxCount);
			oos.writeInt(txCount);
			oos.writeLong(lastTxTime);
			oos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new SerializationException();
		}
	}
	
	public void setDisabled(int disabled) {
		// Only serialize writes this value out; the other two serialize methods drop it.
		this.disabled = disabled;
	}
	
	public void setNickname(String newNickname) {
		nickname = newNickname;
	}
	
	private int algorithm;
	private long birthDate;
	private String deviceBindingData;
	private int deviceCompliance;
	private int disabled;
	private long expirationDate;
	private int interval;
	/**
	 * Package-visible so TokenRecord.setExpiry can write it directly.
	 */
	long lastTxTime;
	private int length;
	private int maxTxCount;
	private int mode;
	private String nickname;
	private String serialNumber;
	/**
	 * Package-visible so TokenRecord.setVersion can write it directly.
	 */
	int txCount;
	private int type;

}
