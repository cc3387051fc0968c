/*
 * Holds one stored message as a record: number, Direction code, text, MessageType byte, two dates,
 * status, new flag and two references, all set by the constructor and read through getters. Only
 * the constructor changes state, and it rewrites the number according to direction before storing
 * it.
 */
package com.branotec.android.messaging;

import com.branotec.android.network.ServerHub;
import com.branotec.android.support.CallDetails;

public class DbMessage {
	public static final String SystemMessage = "9991";
	public static final String NoReply = "009991";

	protected String number;
	protected int direction;
	protected String message;
	protected byte type;
	protected String date;
	protected String date2;
	protected int status;
	protected boolean isNew;
	protected String reference;
	protected String reference2;

	public DbMessage(String number, int direction, String message, byte type, String date, String date2, int status, boolean isNew, String reference, String reference2) {
		// Only INCOMING and OUTGOING numbers are rewritten, through the inbound-completion and
		// dialling-rule helpers; INCOMING_SMS, OUTGOING_SMS and any other code keep the number as
		// given.
		if (direction == Direction.INCOMING) {
			number = ServerHub.callDetails.CompleteInboundPhoneNumber(number);
		} else if (direction == Direction.OUTGOING) {
			number = CallDetails.ApplyDiallingRules(number);
		}

		this.number = number;
		this.direction = direction;
		this.message = message;
		this.type = type;
		this.date = date;
		this.date2 = date2;
		this.status = status;
		this.isNew = isNew;
		this.reference = reference;
		this.reference2 = reference2;
	}

	/**
	 * Shorter form for callers with a single date, which is stored as both date and date2.
	 */
	public DbMessage(String number, int direction, String message, byte type, String date, int status, boolean isNew, String reference, String reference2) {
		this(number, direction, message, type, date, date, status, isNew, reference, reference2);
	}

	public String GetNumber() {
		return number;
	}

	public int GetDirection() {
		return direction;
	}

	public String GetMessage() {
		return message;
	}

	public byte GetType() {
		return type;
	}

	public String GetDate() {
		return date;
	}

	public String GetDate2() {
		return date2;
	}

	public int GetStatus() {
		return status;
	}

	public boolean IsNew() {
		return isNew;
	}

	public String GetReference() {
		return reference;
	}

	public String GetReference2() {
		return reference2;
	}

	/**
	 * Returns the text unchanged; GroupTextMessage overrides it.
	 */
	public String GetFormattedMessage() {
		return message;
	}

}
