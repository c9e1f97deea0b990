package com.rsa.securidlib.txsigning;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.time.DateKeySource;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

/**
 * This interface defines the necessary methods for the SDK to sign transactions.
 */
public interface TransactionSigner
{
	/**
	 * gets the message string 
	 * @return message string
	 */
	String getMessage();
	/**
	 * gets the challenge
	 * 
	 * @return challenge string
	 */
	String getChallenge();
	
	/**
	 * returns the response
	 * 
	 * @return computed response
	 */
	String getResponse();

	/**
	 * returns the unique id for the session
	 * 
	 * @return unique session ID
	 */
	String getSessionId();
	
	/**
	 * resets the signer.
	 */
	void reset();
	/**
	 * returns the transaction ID of the session
	 * 
	 * @return unique transaction ID
	 */
	String getTransactionId();
	
	/**
	 * returns the transaction status
	 * 
	 * @return transaction status string
	 */
	String getStatus();
	
	/**
	 * checks to see if the signing object is initialized in a valid state. If not, throws exception.
	 * 
	 * @throws InvalidParameterException
	 */
	void validate() throws InvalidParameterException;
	
	/**
	 * sets the parameters of the signing based on a request object
	 * @param request
	 */
	void setRequest(DateKeySource request);
	
	/**
	 * this function generates the bytes for signing.
	 * @return bytes to sign
	 * @throws UnsupportedEncodingException
	 */
	byte[] getSignedBytes() throws UnsupportedEncodingException;
	
	/**
	 * this function parses and returns the date of the transaction request
	 * 
	 * @return parsed date
	 * @throws ParseException
	 */
	Date getTimestamp() throws ParseException;

}
