/*
 * Base class for one typed segment of a data message. The one-argument constructor reads a
 * little-endian header (a 1-byte type, then a 4-byte size), checks that the size fits in the
 * remaining bytes and passes exactly that many bytes to HandleBytes. The two-argument form takes
 * the type and payload as given.
 */
package com.branotec.android.datamessaging;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract public class DataMessageSegment
{
	final protected int SEG_TYPE_DATA_LENGTH = 1 ;
	final protected int SEG_SIZE_DATA_LENGTH = 4 ;
	
	protected final byte type ;
	protected final int size ;
		
	abstract public String toString() ;
	abstract protected void HandleBytes(byte[] messageData) ;
	
	protected DataMessageSegment(byte[] messageData)
	{
		//  Construct a buffer around that data
		ByteBuffer buf = ByteBuffer.wrap(messageData) ;
		
		buf.order(ByteOrder.LITTLE_ENDIAN) ;
		
		type = buf.get() ;
		
		size = buf.getInt() ;
		
		// A negative size, or one larger than the bytes that follow, throws; for example, size 10
		// with 6 bytes left fails here.
		if (size < 0 || size > buf.remaining())
		{
			throw new BufferUnderflowException() ;
		}
		
		byte[] newMessageData = new byte[size] ;
		
		buf.get(newMessageData) ;
		
		// HandleBytes runs inside this constructor, before subclass field initializers run, so a
		// subclass field with an initializer would overwrite anything HandleBytes stored in it.
		HandleBytes(newMessageData);
	}
	
	protected DataMessageSegment(byte packetType, byte[] messageData)
	{
		type = packetType ;
		size = messageData.length ;
		
		HandleBytes(messageData);
	}
	
	protected byte GetType()
	{
		return type ;
	}
}
