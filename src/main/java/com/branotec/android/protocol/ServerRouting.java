/*
 * Decodes a little-endian server routing record: a MiniHeader block, then a user id, a four-byte
 * IP address, a session id and the dialled number. The routing type is copied from the
 * MiniHeader's instruction byte.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ServerRouting {
	public static final int Length = 34;
	
	public long numberDialled;
	
	public long userId;
	
	public long sessionId;
	
	public byte routingType;
	
	public MiniHeader miniHeader;
	
	public byte[] miniHeaderBytes = new byte[MiniHeader.Length];
	
	public byte[] ipAddress = new byte[4];
	
	public ServerRouting(byte[] data) {
		ByteBuffer db = ByteBuffer.wrap(data);	
	    db.order(ByteOrder.LITTLE_ENDIAN);
	    db.get(miniHeaderBytes);
	    miniHeader = new MiniHeader(miniHeaderBytes);
	    userId = db.getLong();
	    db.get(ipAddress);
	    sessionId = db.getLong();
	    numberDialled = db.getLong();	    
	    
	    routingType =  miniHeader.instruction;
	}
}
