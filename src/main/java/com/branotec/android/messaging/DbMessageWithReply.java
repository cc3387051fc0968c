/*
 * Pairs an int reply value with a DbMessage; both are set once in the constructor and only read
 * afterwards.
 */
package com.branotec.android.messaging;

public class DbMessageWithReply {
	private int reply;
	private DbMessage message;

	public DbMessageWithReply(int reply, DbMessage message) {
		this.reply = reply;
		this.message = message;
	}

	public int GetReply() {
		return reply;
	}

	public DbMessage GetMessage() {
		return message;
	}
}
