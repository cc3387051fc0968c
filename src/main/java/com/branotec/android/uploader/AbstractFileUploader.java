/*
 * Adds a file path to the uploader base. The DbMessage constructor fills the base fields from the
 * number, text, type and second reference, and takes the path from the first reference; the other
 * constructor leaves filePath for subclasses to set.
 */
package com.branotec.android.uploader;

import com.branotec.android.messaging.DbMessage;

public abstract class AbstractFileUploader<Params, Progress, Result> extends AbstractUploader<Params, Progress, Integer> 
{
	protected String filePath;

	public AbstractFileUploader(long rowId, String destinationExt, String message, byte type, String from)
	{
		super(rowId, destinationExt, message, type, from);
	}
	
	public AbstractFileUploader(long rowId, DbMessage message)
	{
		super(rowId,message.GetNumber(), message.GetMessage(), message.GetType(), message.GetReference2());
		this.filePath = message.GetReference();
	}
}
