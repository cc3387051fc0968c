package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageType;

/**
 * Text-only message; it has no file, so GetPath returns null.
 */
public class DataMessageText extends DataMessage
{
	// Fields
	/** The message body of this message */ 
	protected String messageText;
	
	/**
	 * Creates an instance of a Text DataMessage with the given destination extension and messageText.
	 * @param destinationExt The destination extension (recipient).
	 * @param messageText The text (message body)
	 */
	public DataMessageText(String destinationExt, String messageText) 
	{
		super(destinationExt);
		this.messageText = messageText;
	}
	
	public DataMessageText(String destinationExt, String messageText, String from) 
	{
		super(destinationExt);
		this.messageText= messageText;
		this.from = from;
	}
	
	/**
	 * Returns the message text of this DataMessage.
	 * @return the message text.
	 */
	@Override
	public String toString()
	{
		return this.messageText;
	}

	@Override
	public String GetPath() {
		return null;
	}

	@Override
	public byte GetType() {
		// 0 matches the type code of text segments.
		return MessageType.TEXT;
	}
	
}
