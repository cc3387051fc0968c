/*
 * Sends any message type as one segmented data message. doInBackground checks login, user status
 * and the destination, and may switch a message between TEXT and SMS. It then loads the payload
 * with the helper for its type and checks payload size and credit before calling
 * PutUserDataMessage; AbstractUploader.onPostExecute handles the returned code. Sender, duration
 * or file-name segments are collected first, and the payload segment is inserted in front of them.
 * Credit transfers go to a destination starting 009995 and carry the real recipient's number in
 * filePath.
 */
package com.branotec.android.uploader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.RawDataMessage;
import com.branotec.android.protocol.RawDataMessageSegment;
import com.branotec.android.protocol.UserInfoGeneric;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;
import com.branotec.android.voicemail.VoicemailEntry;
import com.branotec.android.voicemail.VoicemailType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DataMessageUploader extends AbstractFileUploader<Void, String, Integer>
{
	/**
	 * Destinations whose digits start with the full form get the credit-transfer handling in
	 * doInBackground.
	 */
	public static final String CreditManagementNumber = "9995";
	public static final String CreditManagementNumberFull = "009995";
	
	private static final String logTag = DataMessageUploader.class.getName();
	
	private static final int COMPRESSION_QUALITY = 80;

	public static final int MAX_IMAGE_PIXEL_WIDTH = 360;
	
	private long dataMessageBytes = 0;

	protected int duration = 0;
	protected boolean isAppUser;
	protected boolean signTwice = false;

	public DataMessageUploader(long rowId, DbMessage message) 
	{
		super(rowId, message);
	}
	
	public DataMessageUploader(long rowId, String destinationExt, String message, byte type, String filePath, String from) 
	{
		super(rowId, destinationExt, message, type, from);
		this.filePath = filePath;
	}
	
	@Override
	protected Integer doInBackground(Void... params) 
	{
		// -2 remains the result when offline, or when logged in but ServerHub.userInfo is null.
		int reply = -2;
		
		try
		{
			isAppUser = false;
			if(Session.IsOnline())
			{
				if(!Session.IsLoggedIn()) 
				{
					reply = 9;
				} 
				else if (ServerHub.userInfo != null) 
				{
					int status = UserInfoGeneric.GetUserStatus();
					// A user status of -6, -7 or -8 returns 23 at once; the finally block still
					// clears isRunning.
					if (status == -6
							|| status == -7
							|| status == -8) 
					{
						return 23;
					}

					String terminalID = Preferences.getString(Preference.TerminalID);
					long terminalPIN = Preferences.getLong(Preference.BillingID);
					
					String nonFullNumber = Session.RemoveInvalidLongDigits(destinationExt);
					// A non-numeric destination throws here, and the catch returns 6.
					long toNumber = Long.parseLong(nonFullNumber);
					long checkToNumber = toNumber;

					// Credit transfers check the user given in the file path
					if(nonFullNumber.startsWith(CreditManagementNumberFull))
					{
						// Here filePath holds the recipient's number, not a path; toNumber stays
						// the 009995 destination for the send.
						checkToNumber = Long.parseLong(Session.RemoveInvalidLongDigits(this.filePath));
						isAppUser = Session.IsAppUser(this.filePath);
					}
					else
					{
						isAppUser = Session.IsAppUser(nonFullNumber);
					}

					if(!isAppUser)
					{
						// Check if the destination user exists
						int destType = Session.Server.CheckUserExt(terminalID, terminalPIN, checkToNumber);
						// A result of 1 marks an app user. A result of 3 marks a non-app user:
						// only TEXT and SMS go on, and credit transfers switch destinationExt to
						// the recipient so that later alerts name them. 23 returns at once, and
						// any other value continues as a non-app user.
						if(destType == 1)
						{
							isAppUser = true;
						}
						else if(destType == 3)
						{
							if(nonFullNumber.startsWith(CreditManagementNumberFull))
							{
								destinationExt = this.filePath;
							}
							isAppUser = false;
							if(type != MessageType.TEXT && type != MessageType.SMS)
							{
								return -5;
							}
						}
						else if(destType == 23)
						{
							return 23;
						}
					}
					else if(isAppUser)
					{
						isAppUser = true;
					}
					
					// Re-encode
					boolean virtualSIMEnabled = Preferences.getBoolean(Preference.VirtualSIM);
					boolean canSendSMS = ServerHub.userInfo.SupportsSMS();
					// With both enabled, a TEXT to a non-app user becomes SMS and an SMS to an app
					// user becomes TEXT; the new type also decides the cost and the status set
					// after sending.
					if(virtualSIMEnabled && canSendSMS)
					{
						if(type == MessageType.TEXT && !isAppUser)
						{
							// Send SMS
							type = MessageType.SMS;
						}
						else if(type == MessageType.SMS && isAppUser)
						{
							// Send Text
							type = MessageType.TEXT;
						}
					}
					
					byte[] messageData =  null;
					List<RawDataMessageSegment> segments = new ArrayList<RawDataMessageSegment>();

					// A FROM segment is added only for a non-null, non-empty sender.
					if(this.from != null && !this.from.equalsIgnoreCase(""))
					{
						segments.add(new RawDataMessageSegment(MessageType.FROM, this.from.getBytes()));
					}
					
					if(type == MessageType.TEXT || type == MessageType.SMS)
					{
						messageData = HandleText();
						
						// Add the duration of the uploaded text message
						if(type == MessageType.SMS && duration > 0)
						{
							byte[] durationBytes = Convert.IntToByteArray(duration);
							segments.add(new RawDataMessageSegment(MessageType.DURATION, durationBytes));
						}
					}
					else if (type == MessageType.VOICEMAIL)
					{
						messageData = HandleFile();
						
						String fileName = this.filePath;
						String outboxDir = FileSystem.GetUserVoicemailOutboxDir();
						// Removing the outbox directory from the path leaves the bare name that
						// VoicemailEntry is built from; its duration segment is added only when
						// positive.
						fileName = fileName.replace(outboxDir, "");
						VoicemailEntry voicemailEntry = new VoicemailEntry(fileName,VoicemailType.OUTBOUND);
						int messageDuration = voicemailEntry.getDuration();
						
						if(messageDuration > 0)
						{
							byte[] durationBytes = Convert.IntToByteArray(messageDuration);
							segments.add(new RawDataMessageSegment(MessageType.DURATION, durationBytes));
						}
					}
					else if(type == MessageType.JPEG)
					{
						// Images are downscaled by DecodeBitmap and recompressed at quality 80
						// rather than sent as stored.
						messageData = HandleImage(Bitmap.CompressFormat.JPEG);
					}
					else if(type == MessageType.PNG)
					{
						messageData = HandleImage(Bitmap.CompressFormat.PNG);
					}
					else if(type == MessageType.MP4)
					{
						messageData = HandleFile();
					}
					else if(type == MessageType.BINARY)
					{
						messageData = HandleFile();
						
						File file = new File(this.filePath);
						String fileName = file.getName();
						segments.add(new RawDataMessageSegment(MessageType.FILENAME, fileName.getBytes()));
					}
					else if(type == MessageType.CREDIT_TRANSFER)
					{
						messageData = HandleCreditTransfer(this.filePath);
						
						// Sign the request twice
						this.signTwice = true;
					}

					// Check if we got the file/text
					if(messageData == null || segments == null)
					{
						return 6;
					}

					this.dataMessageBytes = messageData.length;

					// Max segments size check
					int maxUpload = Preferences.getInt(Preference.MaxUploadMessageBytes);
					// Only the payload is measured, not the other segments, and a payload equal to
					// the limit is rejected too.
					if(this.dataMessageBytes >= maxUpload)
					{
						reply = ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE;
					}
					else
					{
						// Max Account Credit
						float cost = ServerHub.userInfo.GetSendMessageCost(type, dataMessageBytes);
						if(ServerHub.userInfo.IsOutOfMessageCreditOutgoing(cost))
						{
							reply = -4;
						}
						else
						{
							// Index 0 puts the payload before the sender, duration and file-name
							// segments.
							segments.add(0, new RawDataMessageSegment(type,messageData));
							
							RawDataMessage dataMessage = new RawDataMessage(segments);
							
							// Send the message
							reply = Session.Server.PutUserDataMessage(terminalID, terminalPIN, toNumber, dataMessage, type, this.signTwice);
						}
					}
				}
			}
		}
		catch (Exception ex) 
		{
			Session.logMessage(logTag,"Error sending message to " + destinationExt, ex);
			reply = 6;
		}
		finally
		{
			this.isRunning = false;
		}

		return reply;
	}
	
	/**
	 * Decodes an image scaled down by a power of two so that both sides stay at least
	 * minPixelWidth, or returns null on a read error. The first pass reads only the bounds, and
	 * the loop doubles scale while both halved sides still reach the target. For 1600x1200 and
	 * 360, scale reaches 2; there the height check 1200/2/2 = 300 falls below 360, so the image
	 * decodes at about 800x600.
	 */
	public static Bitmap DecodeBitmap(String imagePath, int minPixelWidth)
	{
		Bitmap preview = null;
		
		try
		{
			File imgFile = new  File(imagePath);
			
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			
			FileInputStream stream = new FileInputStream(imgFile);
			BitmapFactory.decodeStream(stream, null, o);
			stream.close();
			
			//The new size we want to scale to
			final int REQUIRED_SIZE = minPixelWidth;
			
			//Find the correct scale value. It should be the power of 2.
			int scale = 1;
			
			while(o.outWidth/scale/2>=REQUIRED_SIZE && o.outHeight/scale/2>=REQUIRED_SIZE)
			{
			    scale*=2;
			}
			
			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			stream = new FileInputStream(imgFile);
			preview = BitmapFactory.decodeStream(stream, null, o2);
			stream.close();
		}
		catch(IOException ex)
		{
			Session.logMessage(logTag,"File Not Found",ex);
		}
		
		return preview;
	}
	
	protected byte[] HandleText()
	{
		byte[] sendData = null;
		if(message != null)
		{
			sendData = message.getBytes();
		}
		
		return sendData;
	}
	
	/**
	 * Reads the file at filePath into an array sized from the file's length, using a single read
	 * call. A missing file or a close failure returns null; a read error is logged and the array
	 * is still returned.
	 */
	protected byte[] HandleFile()
	{
		FileInputStream inputStream;
		byte[] fileBytes = null;
		
		try
		{
			File file = new File(this.filePath);
			fileBytes = new byte[(int)file.length()];
			inputStream = new FileInputStream(this.filePath);
		}
		catch(FileNotFoundException ex)
		{
			Session.logMessage(logTag,"Voicemail File Not Found",ex);
			return null;
		}

		try 
		{
			inputStream.read(fileBytes);
		} 
		catch (IOException ex) 
		{
			Session.logMessage(logTag,"Voicemail Write Error",ex);
		}
		try 
		{
			inputStream.close();
		}
		catch (IOException ex) 
		{
			fileBytes = null;
			Session.logMessage(logTag,"Voicemail Stream Closing Error",ex);
		}
		
		return fileBytes;
	}
	
	protected byte[] HandleImage(Bitmap.CompressFormat format)
	{
		Bitmap bitmap = DecodeBitmap(this.filePath, MAX_IMAGE_PIXEL_WIDTH);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		bitmap.compress(format, COMPRESSION_QUALITY, byteStream);
		return byteStream.toByteArray();
	}
	
	/**
	 * The value feeds the SMS duration segment and the int in a credit-transfer payload.
	 */
	public void AddDuration(int duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Builds the 12-byte credit-transfer payload: the recipient number as a little-endian long,
	 * then duration as a little-endian int. For 1234 and a duration of 5, the bytes are D2 04, six
	 * zeros, then 05 00 00 00. An unparsable number returns null.
	 */
	protected byte[] HandleCreditTransfer(String userext)
	{
		long toNumber = 0;
		
		try
		{
			String nonFullNumber = Session.ReplaceInvalidDigits(userext);
			String realNumber = Session.RemoveInvalidLongDigits(nonFullNumber);
			toNumber = Long.parseLong(realNumber);
		}
		catch(NumberFormatException ex)
		{
			Session.logMessage(logTag,"Invalid uploader userext", ex);
			return null;
		}
		byte[] byteData = new byte[12]; // long = 8 bytes; int = 4 bytes
		ByteBuffer byteBuffer = ByteBuffer.wrap(byteData);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putLong(toNumber);
		byteBuffer.putInt(duration);
		return byteData;
	}

}
