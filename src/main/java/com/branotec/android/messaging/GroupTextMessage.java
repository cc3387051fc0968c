/*
 * Specialises DbMessage for group conversations: each constructor passes the group identifier into
 * DbMessage's number slot. The sender-based forms fix the direction at INCOMING and store the
 * sender as reference2. IsGroupMessage checks an extension against group prefixes.
 */
package com.branotec.android.messaging;

public class GroupTextMessage extends DbMessage {

	public static String openBrace = "<";
	public static String closingBrace = ">";
	protected static String GroupNumber = "999";
	protected static String PlusGroupNumber = "+999";
	protected static String InternationalGroupNumber = "00999";
	protected static String HashGroupNumber = "#999";
	protected String groupId;

	public GroupTextMessage(String groupId, int direction, String message, byte type, String date, String date2, int status, boolean isNew, String reference, String reference2) {
		super(groupId, direction, message, type, date, date2, status, isNew, reference, reference2);
	}

	public GroupTextMessage(String groupId, int direction, String message, byte type, String date, int status, boolean isNew, String reference, String reference2) {
		super(groupId, direction, message, type, date, date, status, isNew, reference, reference2);
	}

	/**
	 * senderId is kept as its decimal string in reference2, so 42 becomes "42"; because direction
	 * is INCOMING, groupId goes through the inbound number completion.
	 */
	public GroupTextMessage(String groupId, long senderId, String message, byte type, String date, String date2, int status, boolean isNew, String reference) {
		super(groupId, Direction.INCOMING, message, type, date, date2, status, isNew, reference, String.valueOf(senderId));
	}

	public GroupTextMessage(String groupId, long senderId, String message, byte type, String date, int status, boolean isNew, String reference) {
		super(groupId, Direction.INCOMING, message, type, date, date, status, isNew, reference, String.valueOf(senderId));
	}

	@Override
	public String GetFormattedMessage() {
		return message;
	}

	/**
	 * True for text starting with "999" or "00999"; a null userExt throws NullPointerException.
	 */
	public static boolean IsGroupMessage(String userExt) {
		return userExt.startsWith(GroupNumber) || userExt.startsWith(InternationalGroupNumber);
	}
}
