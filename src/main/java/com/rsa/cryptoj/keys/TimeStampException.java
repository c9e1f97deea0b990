package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

/**
 * Signals an exception with <code>TimeStamp</code> objectes.
 *
 */
public class TimeStampException extends CMSException{
    /**
     * Creates an exception with no message.
     */
    public TimeStampException(){
    }
    
    /**
     * Creates an exception with the specified detail message.
     * 
     * @param message a detailed message for the exception.
     */
    public TimeStampException(String message){
        super(message);
    }
    
    public TimeStampException(Throwable cause){
        // Keeps only the cause's message and does not chain the cause. A null cause throws
        // NullPointerException.
        super(cause.getMessage());
    }
    
    private static final long serialVersionUID = 731457041063205162L;
}
