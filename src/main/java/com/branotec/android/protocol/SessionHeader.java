/*
 * Reads or builds a session header made of a 32-byte Header followed by an 8-byte session id,
 * little-endian.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/***************************/
/* Session Header Instruction  */
/***************************/
public class SessionHeader
{	
	public static final int Size = 40;
	
	public byte[] data = new byte[Size];
	
	public byte[] sessionId = new byte[8];	
	
	public Header header;
	
	/**
	 * The array needs at least 40 bytes, or ByteBuffer throws BufferUnderflowException.
	 */
	public SessionHeader(byte[] data)
	{		
	    ByteBuffer db = ByteBuffer.wrap(data);	
	    db.order(ByteOrder.LITTLE_ENDIAN);
	    byte[] headerBytes = new byte[32];
	    db.get(headerBytes);
	    header = new Header(headerBytes);
	    db.get(sessionId);
	}
	
	/**
	 * Fills the 40-byte data array with the Header's bytes and then the session bytes; ByteBuffer
	 * throws BufferOverflowException if together they exceed 40.
	 */
	public SessionHeader(byte[] session, int instructionID, long userExt, String terminalId, long billingId) {	    
	    ByteBuffer db = ByteBuffer.wrap(data);	
		db.order(ByteOrder.LITTLE_ENDIAN);
		header = new Header(instructionID, userExt, terminalId, billingId);		
	    db.put(header.data);
	    db.put(session);
	}
}
