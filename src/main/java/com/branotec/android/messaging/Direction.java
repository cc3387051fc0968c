package com.branotec.android.messaging;

/** Direction of a message, incoming or outgoing */
public class Direction {
	/**
	 * Plain int codes stored in DbMessage.direction; SMS variants are distinct values.
	 */
	public static final int INCOMING = 0;
	public static final int OUTGOING = 1;
	public static final int INCOMING_SMS = 2;
	public static final int OUTGOING_SMS = 3;
	
}
