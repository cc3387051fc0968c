/*
 * Uploads a recorded voicemail file from the user's outbox. The constructor takes the destination
 * and file name from the entry and the label text from Session.AppStrings, and replaces the passed
 * sender with the entry's own. doInBackground checks login and connectivity, prices the upload by
 * file size, and rejects a non-app destination with -5 when CheckUserExt returns 3. It then calls
 * PutUserVoicemail.
 */
package com.branotec.android.uploader;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.messaging.GroupTextMessage;
import com.branotec.android.messaging.MessageStatus;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.FileSystem;
import com.branotec.android.voicemail.VoicemailEntry;

import java.io.File;

public class VoicemailUploader extends AbstractFileUploader<Void, String, Integer> 
{
	public VoicemailUploader(long rowId, VoicemailEntry voicemail, String from) 
	{
		super(rowId, voicemail.getTo(), Session.AppStrings.Text_Voicemail, MessageType.VOICEMAIL, from);
		this.from = voicemail.getFrom();
		this.filePath = FileSystem.GetUserVoicemailOutboxDir() + voicemail.getFilename();
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		int reply = -2;

		try
		{
			if(!Session.IsLoggedIn() || !Session.IsOnline()) 
			{
				return reply;
			}
			
			// Check if there is enough credit available
			File file = new File(this.filePath);
			// File.length gives 0 for a missing file, so the credit check then uses a zero-byte
			// cost.
			float cost = ServerHub.userInfo.GetSendVoicemailCost(file.length());
			if(ServerHub.userInfo.IsOutOfMessageCreditOutgoing(cost))
			{
				return -4;
			}
			
			String nonFullNumber = Session.RemoveInvalidLongDigits(this.destinationExt);
			// A non-numeric destination throws here, and the catch leaves the result at -2.
			long toNumber = Long.parseLong(nonFullNumber);
			String terminalID = Preferences.getString(Preference.TerminalID);
			long terminalPIN = Preferences.getLong(Preference.BillingID);

			// If not App user
			if(!Session.IsAppUser(nonFullNumber))
			{
				// Check if the destination user exists
				int destType = Session.Server.CheckUserExt(terminalID, terminalPIN, toNumber);
				if(destType == 3)
				{
					// Don't upload if target is not App user
					return -5;
				}
			}
			
			if(GroupTextMessage.IsGroupMessage(toNumber+""))
			{
				reply = Session.Server.PutUserVoicemail(terminalID, terminalPIN, toNumber, this.filePath);
			}
			else
			{
				reply = Session.Server.PutUserVoicemail(terminalID, terminalPIN, toNumber, this.filePath);
			}
		}
		catch (Exception ex) 
		{
			// An exception keeps reply at -2, so the base shows the no-connection alert.
			Session.logMessage("VoicemailUploader", "Error sending voicemail to " + destinationExt, ex);
		}
		finally
		{
			isRunning = false;
		}
		
		return reply;
	}
	
	@Override
    protected void onPostExecute(Integer reply) 
	{
		// The base runs first, setting the status and showing any alert; on failure, the branch
		// below then overrides its PENDING or SEND with SEND and updated text.
		super.onPostExecute(reply);
		
		// Any failure is marked for sending again, with the row's label back to "send".
		if(reply != 200 && reply != 201)
		{
			Session.UpdateMessageStatusAndText(rowId, MessageStatus.SEND);
			MessagesFragment.UpdateScreen();
		}
    }
}
