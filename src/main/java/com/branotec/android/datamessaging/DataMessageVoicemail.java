/*
 * Turns a voicemail segment into a file message by writing the audio to disk during construction.
 * The returned file name becomes the message path, and a duration is kept when one is supplied.
 */
package com.branotec.android.datamessaging;

import com.branotec.android.Session;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.support.Convert;

import java.io.IOException;

public class DataMessageVoicemail extends DataFileMessage
{
	private int duration = 0;
	
	public DataMessageVoicemail(String destinationExt, DataMessageSegmentVoicemail voicemail)
		throws IOException
	{
		super(destinationExt);
		// This path leaves duration at 0 and uses the name without a duration; a write failure
		// escapes as IOException.
		this.path = voicemail.WriteFile(destinationExt);
	}
	
	public DataMessageVoicemail(String destinationExt, DataMessageSegmentVoicemail voicemail, DataMessageSegmentDuration duration)
			throws IOException
	{
		super(destinationExt);
		// The duration is read first because it is part of the written file name.
		this.duration = duration.GetDuration();
		this.path = voicemail.WriteFile(destinationExt, this.duration);
	}

	public byte GetType()
	{
		return MessageType.VOICEMAIL;
	}
	
	@Override
	public String toString()
	{
		return Convert.EncloseInSquareBrackets(Session.AppStrings.Text_Voicemail);
	}
	
	public int GetDuration()
	{
			return this.duration;
	}
}
