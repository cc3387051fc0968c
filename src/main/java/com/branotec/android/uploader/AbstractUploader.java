/*
 * Base for the message senders: a subclass's doInBackground returns a status code, and
 * onPostExecute turns that code into the stored status of row rowId, an alert where one applies,
 * and a refresh of three screens. Codes 200 and 201 count as success; every other code is a
 * failure.
 */
package com.branotec.android.uploader;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.asynctask.AbstractAsyncTask;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageConversationsFragment;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.messaging.MessageStatus;
import com.branotec.android.messaging.MessageType;

public abstract class AbstractUploader<Params, Progress, Result> extends AbstractAsyncTask<Void, String, Integer> 
{
	/**
	 * -120 fits in a byte and is compared with the unboxed reply by numeric promotion.
	 */
	protected byte ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE = -120;
	protected long rowId;
	protected String destinationExt;
	protected String message;
	protected byte type;
	protected String from;
	protected boolean isRunning;

	public AbstractUploader(long rowId, String destinationExt, String message, byte type, String from)
	{
		this.rowId = rowId;
		this.destinationExt = destinationExt;
		this.message = message;
		this.type = type;
		this.from = from;
	}

	@Override
	protected void onPostExecute(Integer reply) 
	{
		if(reply == 200 || reply == 201)
		{	
			// On success, text and SMS rows go to NONE, voicemail rows go to PLAY with their text
			// updated, and any other type goes to PLAY; the row is then marked as no longer new.
			if(type == MessageType.TEXT || type == MessageType.SMS)
			{
				Session.UpdateMessageStatus(rowId, MessageStatus.NONE);
			}
			else if(type == MessageType.VOICEMAIL)
			{
				Session.UpdateMessageStatusAndText(rowId, MessageStatus.PLAY);
			}
			else
			{
				Session.UpdateMessageStatus(rowId, MessageStatus.PLAY);
			}
			
			Session.UpdateMessageIsNew(rowId, false);
			CallManager.UpdateLastActive();
		}
		else
		{
			// These five codes leave the row PENDING and any other failure leaves it SEND; -2, for
			// example, gives SEND with the no-connection alert.
			if(reply == 6 || reply == -5 || reply == ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE
					|| reply == -4 || reply == 23)
			{
				Session.UpdateMessageStatus(rowId, MessageStatus.PENDING);
			}
			else
			{
				Session.UpdateMessageStatus(rowId, MessageStatus.SEND);
			}
			
			if(reply == -4 || reply == 23)
			{
				MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Out_Of_Credit);
			}
			else if(reply == 9)
			{
				MainActivity.HandleSessionExpired(MainActivity.getInstance());
			}
			else if(reply == -2)
			{
				MainActivity.ShowMessageWithOk(Session.AppStrings.Error_No_Connection);
			}
			else if(reply == -5)
			{
				MainActivity.ShowMessageWithInvite(destinationExt);
			}
			else if(reply == ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE)
			{
				int maxMessageSize = Preferences.getInt(Preference.MaxUploadMessageBytes);	
			
				// Integer division truncates, so a 102400-byte limit reads (100kB) and a 1500-byte
				// limit reads (1kB).
				MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Exceeded_Max_Upload_File_Size
											   + " (" + maxMessageSize / 1024 + "kB)");
			}
			else if(reply == 6)
			{
				// Code 6 and any unlisted code show the same upload-failed alert.
				MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Upload_Failed);
			}
			else
			{
				MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Upload_Failed);
			}
		}
		
		MessagesFragment.UpdateScreen();
		MessageConversationsFragment.UpdateScreen();
		StatusActivity.UpdateScreen();
    }
	
	public boolean IsRunning()
	{
		return this.isRunning;
	}
	
	/**
	 * Only clears the flag; the subclasses' doInBackground methods also clear it in their finally
	 * blocks.
	 */
	public void Stop()
	{
		this.isRunning = false;
	}
}
