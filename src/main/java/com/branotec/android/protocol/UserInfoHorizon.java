/*
 * Decodes a little-endian user record into private fields and exposes them through getters and two
 * text dumps. The constructor reads the fields in wire order and converts the millisecond
 * timestamp to a Date. It then copies a trailing options block whose length was read before the
 * session id.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class UserInfoHorizon
{
	private byte 	USER_STATUS;
	private long	USER_EXT;
	private double	CREDIT_BALANCE;
	private int		ORIGIN;
	private float	DATA_COEF;
	private float	TCP_MIN_UNITS;
	private float	UDP_MIN_UNITS;
	private float	EMAIL_MIN_UNITS;
	private float	SURF_MIN_UNITS;
	private float	TEXT_MIN_UNITS;
	private float	VMAIL_MIN_UNITS;
	private byte	MESSAGE_COUNT;
	private byte	NEW_EMAIL_COUNT;
	/**
	 * Milliseconds since the Unix epoch, as read from the wire; turned into DATE_TIME.
	 */
	private long	longDate;
	private int		USER_OPTIONS_SIZE;
	
	//Non-Bytestream
    private Date	DATE_TIME;
    /**
     * Stays null when the options size is zero.
     */
    private byte[]	USER_OPTIONS;
    private byte[]  SESSION_ID = new byte[8];

	public UserInfoHorizon(byte[] data)
	{
		// Reads the whole layout in one pass; a buffer too short for any read makes ByteBuffer
		// throw BufferUnderflowException.
		ByteBuffer db = ByteBuffer.wrap(data);	
	    db.order(ByteOrder.LITTLE_ENDIAN);

	    USER_STATUS		= db.get();
	    USER_EXT		= db.getLong();
	    CREDIT_BALANCE	= db.getDouble();
	    ORIGIN			= db.getInt();
	    // Read as a four-byte integer and widened to float, unlike the min-unit fields that
	    // follow.
	    DATA_COEF		= db.getInt();
	    TCP_MIN_UNITS	= db.getFloat();
	    UDP_MIN_UNITS	= db.getFloat();
	    EMAIL_MIN_UNITS	= db.getFloat();
	    SURF_MIN_UNITS	= db.getFloat();
	    TEXT_MIN_UNITS	= db.getFloat();
	    VMAIL_MIN_UNITS	= db.getFloat();
	    MESSAGE_COUNT	= db.get();
	    NEW_EMAIL_COUNT	= db.get();  
	    longDate		= db.getLong();  
	    // getChar gives an unsigned 16-bit length from 0 to 65535.
	    USER_OPTIONS_SIZE	    = db.getChar();     	   	
        
        // The session id sits between the options length and the options bytes.
        db.get(SESSION_ID);
   
	    //STORE DATE INTO A DATE 
	    DATE_TIME = new Date(longDate);
	    // Options are read only when the length is positive.
	    if (USER_OPTIONS_SIZE > 0)
	    {
	  		USER_OPTIONS = new byte[USER_OPTIONS_SIZE];	  		
	  		db.get(USER_OPTIONS,0, USER_OPTIONS_SIZE);
	    }
	}

	public byte getUSER_STATUS() {
		return USER_STATUS;
	}

	public long getUSER_EXT() {
		return USER_EXT;
	}

	public double getCREDIT_BALANCE() {
		return CREDIT_BALANCE;
	}

	public int getORIGIN() {
		return ORIGIN;
	}

	public float getDATA_COEF() {
		return DATA_COEF;
	}

	public float getTCP_MIN_UNITS() {
		return TCP_MIN_UNITS;
	}

	public float getUDP_MIN_UNITS() {
		return UDP_MIN_UNITS;
	}

	public float getEMAIL_MIN_UNITS() {
		return EMAIL_MIN_UNITS;
	}

	public float getSURF_MIN_UNITS() {
		return SURF_MIN_UNITS;
	}

	public float getTEXT_MIN_UNITS() {
		return TEXT_MIN_UNITS;
	}

	public float getVMAIL_MIN_UNITS() {
		return VMAIL_MIN_UNITS;
	}

	public byte getMESSAGE_COUNT() {
		return MESSAGE_COUNT;
	}

	public byte getNEW_EMAIL_COUNT() {
		return NEW_EMAIL_COUNT;
	}

	public Date getDATE_TIME() {
		return DATE_TIME;
	}

	/**
	 * Returns the internal array itself, so a caller's changes reach this object.
	 */
	public byte[] getSESSION_ID() {
		return SESSION_ID;
	}

	public int getUSER_OPTIONS_SIZE() {
		return USER_OPTIONS_SIZE;
	}

	public byte[] getUSER_OPTIONS() {
		return USER_OPTIONS;
	}
	//**********************************************************************
	
    public String Display()
    {
        // The session id is an array: its bytes are listed.
        return "Status: " + USER_STATUS + "\r\n" +
            "User Ext: " + USER_EXT + "\r\n" +
            "Balance: " + CREDIT_BALANCE + "\r\n" +
            "Messages :" + MESSAGE_COUNT + "\r\n" +
            "Unread: " + NEW_EMAIL_COUNT + "\r\n" +
            "Date: " + DATE_TIME + "\r\n" +
            "Session ID: " + java.util.Arrays.toString(SESSION_ID) + "\r\n" +
            "Options Size: " + USER_OPTIONS_SIZE;
    }

   //**********************************************************************
    @Override
    public String toString()
    {
        // Lists every decoded field except the options bytes, one per CRLF-ended line, with the
        // session id shown byte by byte.
        return "USER_STATUS       = " + USER_STATUS + "\r\n" +
        "USER_EXT          = " + USER_EXT + "\r\n" +
        "CREDIT_BALANCE    = " + CREDIT_BALANCE + "\r\n" +
        "ORIGIN            = " + ORIGIN + "\r\n" +
        "DATA_COEF         = " + DATA_COEF + "\r\n" +
        "TCP_MIN_UNITS     = " + TCP_MIN_UNITS + "\r\n" +
        "UDP_MIN_UNITS     = " + UDP_MIN_UNITS + "\r\n" +
        "EMAIL_MIN_UNITS   = " + EMAIL_MIN_UNITS + "\r\n" +
        "SURF_MIN_UNITS    = " + SURF_MIN_UNITS + "\r\n" +
        "TEXT_MIN_UNITS    = " + TEXT_MIN_UNITS + "\r\n" +
        "VMAIL_MIN_UNITS   = " + VMAIL_MIN_UNITS + "\r\n" +
        "MESSAGE_COUNT     = " + MESSAGE_COUNT + "\r\n" +
        "NEW_EMAIL_COUNT   = " + NEW_EMAIL_COUNT + "\r\n" +
        "DATE_TIME         = " + DATE_TIME + "\r\n" +
        "SESSION_ID        = " + java.util.Arrays.toString(SESSION_ID) + "\r\n" +
        "USER_OPTIONS_SIZE = " + USER_OPTIONS_SIZE;
    }
}
