/*
 * Builds and parses a versioned binary container of typed segments, and turns a received container
 * into an app message. The list constructor serializes segments into a byte array, and the
 * byte-array constructor reads one back into RawDataMessageSegment objects. GetMessage picks one
 * primary segment type to build a DataMessage and applies side effects such as balance or blocking
 * changes. It then adds sender and credit-update handling. The Get...Path helpers write a
 * segment's payload to storage through RawDataMessageSegment and return where it went.
 */
package com.branotec.android.protocol;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.asynctask.SyncTask;
import com.branotec.android.datamessaging.DataMessageBinaryFile;
import com.branotec.android.datamessaging.DataMessageJPEG;
import com.branotec.android.datamessaging.DataMessageMP4;
import com.branotec.android.datamessaging.DataMessagePNG;
import com.branotec.android.datamessaging.DataMessageSegment;
import com.branotec.android.datamessaging.DataMessageSegmentBinary;
import com.branotec.android.datamessaging.DataMessageSegmentByteFlag;
import com.branotec.android.datamessaging.DataMessageSegmentCreditRefresh;
import com.branotec.android.datamessaging.DataMessageSegmentCreditUpdate;
import com.branotec.android.datamessaging.DataMessageSegmentDuration;
import com.branotec.android.datamessaging.DataMessageSegmentFile;
import com.branotec.android.datamessaging.DataMessageSegmentFilename;
import com.branotec.android.datamessaging.DataMessageSegmentFrom;
import com.branotec.android.datamessaging.DataMessageSegmentJPEG;
import com.branotec.android.datamessaging.DataMessageSegmentMP4;
import com.branotec.android.datamessaging.DataMessageSegmentPNG;
import com.branotec.android.datamessaging.DataMessageSegmentText;
import com.branotec.android.datamessaging.DataMessageSegmentVoicemail;
import com.branotec.android.datamessaging.DataMessageText;
import com.branotec.android.datamessaging.DataMessageVoicemail;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.FileSystem;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class RawDataMessage
{
	private static final String logTag = RawDataMessageSegment.class.getName();
	
	/**
	 * Written as the first byte of every serialized message; a parsed message with any other first
	 * byte gets no segments.
	 */
	public static final byte VERSION = 0x00;

	/**
	 * Serialized form: one version byte, one count byte, then for each segment a type byte, a
	 * little-endian int length that counts its own 5 header bytes, and the payload.
	 */
	private byte[] data;
	private int length;
	/**
	 * Kept in wire order; lookups by type return the first match.
	 */
	private List<RawDataMessageSegment> dataMessageSegments;
	
	public RawDataMessage(List<RawDataMessageSegment> segments)
	{
		// Copies the list but not the segment objects, which stay shared with the caller.
		dataMessageSegments = new ArrayList<RawDataMessageSegment>(segments);

		// Two header bytes, and each segment's GetLength adds its payload plus 5; for example,
		// payloads of 3 and 10 bytes give 2 + 8 + 15 = 25.
		length = 2;
		for (RawDataMessageSegment seg : segments)
			length+= seg.GetLength();

		data = new byte[length];
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(VERSION);
		buffer.put((byte)segments.size());
		
		for (RawDataMessageSegment seg : segments)
		{
			buffer.put(seg.GetType());
			// GetLength already includes the type byte and this int, which is why the parser
			// subtracts 1 and 4 again.
			buffer.putInt(seg.GetLength());
			buffer.put(seg.GetData());
		}
	}
	
	//parses a message from its raw bytes; unknown versions give no segments
		public RawDataMessage(byte[] data)
		{
			this.data = data;
			length = data.length;
			
			ByteBuffer buffer = ByteBuffer.wrap(this.data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// Input shorter than two bytes throws BufferUnderflowException here.
			byte version = buffer.get(); 
			byte count = buffer.get();
			
			if (version == VERSION)
			{
				dataMessageSegments = new ArrayList<RawDataMessageSegment>(count);
				for (int i = 0; i < count; i++)
				{
					byte type = buffer.get();
					int segmentSize = buffer.getInt();
					
					// Rejects sizes smaller than the 5-byte segment header and payloads longer
					// than what is left; for example, a size of 12 needs 7 remaining bytes. This
					// keeps the allocation below from getting a negative or oversized length.
					if (segmentSize < 1 + 4 || segmentSize - 1 - 4 > buffer.remaining())
						throw new BufferUnderflowException();
					
					byte[] segmentData = new byte[segmentSize-1-4];
					buffer.get(segmentData, 0, segmentSize-1-4);
					
					dataMessageSegments.add(new RawDataMessageSegment(type, segmentData));
				}
			}
			else
			{
				// With an unknown version HasType is false for every type, so GetMessage returns
				// null.
				dataMessageSegments = new ArrayList<RawDataMessageSegment>(0);
			}
		}

		/**
		 * Only the first type present, in the order 0, 1, 3, 4, 5, 9, 11, 15, decides the message.
		 * Types 3, 4, 5 and 9 also need the user's permission for that type, and a denied
		 * permission or a write failure leaves the result null. Segments 6 and 10 are handled
		 * after that choice.
		 */
		public com.branotec.android.datamessaging.DataMessage GetMessage(String destinationExt)
		{
			RawDataMessageSegment rawDataSegment;
			DataMessageSegment dataSegment;
			com.branotec.android.datamessaging.DataMessage dataMessage = null;
			if (HasType((byte)0))
			{
				rawDataSegment = GetSegmentByType((byte)0);
				dataSegment = new DataMessageSegmentText(rawDataSegment.GetData());
				dataMessage = new DataMessageText(destinationExt, dataSegment.toString());
			}
			else if (HasType((byte)1))
			{
				rawDataSegment = GetSegmentByType((byte)1);
				// The voicemail segment gets the inbox directory; an IOException from the
				// voicemail constructors returns null at once, skipping the sender and
				// credit-update steps below.
				dataSegment = new DataMessageSegmentVoicemail(rawDataSegment.GetData(),
						FileSystem.GetUserVoicemailInboxDir());
				try 
				{
					// With a type 7 segment the duration is passed along; without one the
					// two-argument constructor is used.
					if (HasType((byte)7))
					{
						rawDataSegment = GetSegmentByType((byte)7);
						DataMessageSegmentDuration durationSegment = new DataMessageSegmentDuration(rawDataSegment.GetData());
						if (durationSegment != null)
						{
							dataMessage = new DataMessageVoicemail(destinationExt, (DataMessageSegmentVoicemail)dataSegment, durationSegment);
						}
					}
					else
					{
						dataMessage = new DataMessageVoicemail(destinationExt, (DataMessageSegmentVoicemail)dataSegment);
					}
				} 
				catch (IOException e) 
				{
					Session.logMessage(logTag, "Error writing file when creating DataFileMessageType", e);
					return null;
				}
			}
			else if (HasType((byte)3))
			{
				// Without permission nothing is built, and the method goes on to the sender and
				// credit steps with a null message.
				if(ServerHub.userInfo.HasDataSegmentPermission(3))
				{
					rawDataSegment = GetSegmentByType((byte)3);
					dataSegment = new DataMessageSegmentJPEG(rawDataSegment.GetData());
					try 
					{
						dataMessage = new DataMessageJPEG(destinationExt, (DataMessageSegmentJPEG)dataSegment);
					} 
					catch (IOException e) 
					{
						// A write failure is only logged, so dataMessage stays null.
						Session.logMessage(logTag, "Unable to write file.", e);
					}
				}
			}
			else if (HasType((byte)4))
			{
				if(ServerHub.userInfo.HasDataSegmentPermission(4))
				{
					rawDataSegment = GetSegmentByType((byte)4);
					dataSegment = new DataMessageSegmentPNG(rawDataSegment.GetData());
					try 
					{
						dataMessage = new DataMessagePNG(destinationExt, (DataMessageSegmentPNG)dataSegment);
					} 
					catch (IOException e) 
					{
						Session.logMessage(logTag, "Unable to write file.", e);
					}
				}
			}
			else if (HasType((byte)5))
			{
				if(ServerHub.userInfo.HasDataSegmentPermission(5))
				{
					rawDataSegment = GetSegmentByType((byte)5);
					dataSegment = new DataMessageSegmentMP4(rawDataSegment.GetData());
					try 
					{
						dataMessage = new DataMessageMP4(destinationExt, (DataMessageSegmentMP4)dataSegment);
					} 
					catch (IOException e) 
					{
						Session.logMessage(logTag, "Unable to write file.", e);
					}
				}
			}
			else if (HasType((byte)9))
			{
				if(ServerHub.userInfo.HasDataSegmentPermission(9))
				{
					RawDataMessageSegment rawFileNameSegment;
					DataMessageSegment fileNameSegment = null;
					// A binary file is built only when a type 8 segment gives a non-empty name;
					// otherwise the result stays null.
					if (HasType((byte)8))
					{
						rawFileNameSegment = GetSegmentByType((byte)8);
						fileNameSegment = new DataMessageSegmentFilename(rawFileNameSegment.GetData());
					}
					if (fileNameSegment != null)
					{
						String filename = fileNameSegment.toString();
						if (filename != null && !filename.equalsIgnoreCase(""))
						{
							rawDataSegment = GetSegmentByType((byte)9);
							DataMessageSegmentFile segment = new DataMessageSegmentBinary(rawDataSegment.GetData(), filename);
							try 
							{
								dataMessage = new DataMessageBinaryFile(destinationExt, segment);
							} 
							catch (IOException e) 
							{
								Session.logMessage(logTag, "Unable to write binary file", e);
							}
						}
					}
				}
			}
			else if (HasType((byte)11))
			{
				// A credit refresh clears the waiting flag and overwrites the stored balance but
				// builds no message, though a type 10 segment below is still handled.
				Session.waitingForBalance = false;
				rawDataSegment = GetSegmentByType((byte)11);
				dataSegment = new DataMessageSegmentCreditRefresh(rawDataSegment.GetData());
				float newBalance = ((DataMessageSegmentCreditRefresh)dataSegment).GetCreditBalance();
				ServerHub.userInfo.ForceSetCreditBalance(newBalance);
			}
			else if (HasType((byte)15))
			{
				rawDataSegment = GetSegmentByType((byte)15);
				dataSegment = new DataMessageSegmentByteFlag(rawDataSegment.GetData());
				// When IsFlagSet(0) is true the user is marked blocked and sent to the details
				// page; in either case this returns before the sender and credit steps.
				if(((DataMessageSegmentByteFlag)dataSegment).IsFlagSet(0))
				{
					Preferences.setBoolean(Preference.BlockUser, true);
					Session.ShowEnterUserDetailsPage();
				}
				return null;
			}

			//If this DataMessage has a from segment, grab it and put it into the message
			if (HasType((byte)6))
			{
				rawDataSegment = GetSegmentByType((byte)6);
				DataMessageSegmentFrom fromSegment = new DataMessageSegmentFrom(rawDataSegment.GetData());
				// The sender is applied only when a message was built.
				if (fromSegment != null && dataMessage != null)
				{
					String from = fromSegment.toString();
					dataMessage.SetFrom(from);
				}
			}
			
			//if this DataMessage has a credit update, refresh our current balance
			if (HasType((byte)10))
			{
				rawDataSegment = GetSegmentByType((byte)10);
				DataMessageSegmentCreditUpdate creditSegment = new DataMessageSegmentCreditUpdate(rawDataSegment.GetData());
				if (creditSegment != null)
				{
					try
					{
						// A negative balance forces login and re-registration; otherwise a forced
						// sync re-reads the balance from the server. Any exception here is logged
						// and does not stop the message from being returned.
						if (creditSegment.GetCreditBalance() < 0)
						{
							StatusActivity.LoginAndReregister();
						}
						else
						{
							//Force a balance check from the server
							Session.IgnoreBalanceUpdateCheck = true;
							SyncTask syncTask = new SyncTask(false);
							syncTask.Execute(new Integer[]{SyncTask.FORCE_SYNC});
						}
						
						StatusActivity.UpdateScreen();
					}
					catch(Exception e)
					{
						Session.logMessage(logTag, "Credit Update failed:", e);
					}
				}
			}
			
			return dataMessage;
		}

		/**
		 * Linear scan that stops at the first segment of the type.
		 */
		public boolean HasType(byte type)
		{
			boolean isTypeFound = false;
				for (RawDataMessageSegment seg : dataMessageSegments)
				{
					if (seg.GetType() == type)
					{
						isTypeFound = true;
						break;
					}
				}
			return isTypeFound;
		}

		/**
		 * Returns the first segment of that type or null, which is why GetMessage checks HasType
		 * before calling it.
		 */
		public RawDataMessageSegment GetSegmentByType(byte type)
		{
			for (int i = 0; i < dataMessageSegments.size(); i++)
			{
				if (dataMessageSegments.get(i).GetType() == type)
					return dataMessageSegments.get(i);
			}
			return null;
		}

		/**
		 * Decodes the first type 0 payload through RealiseSegment; null when there is none.
		 */
		public String GetMessageString()
		{
			String text = null;
			for (RawDataMessageSegment seg : dataMessageSegments)
			{
				if (seg.GetType() == 0)
				{
					text = (String)seg.RealiseSegment();
					break;
				}
			}
			return text;
		}

		/**
		 * Writes the first type 1 payload to the voicemail inbox as a side effect and returns the
		 * file name, or null when there is none or the write fails.
		 */
		public String GetVoicemailPath(String userExt)
		{
			String filename = null;
			for (RawDataMessageSegment seg : dataMessageSegments)
			{
				if (seg.GetType() == 1)
				{
					filename = seg.GetVoicemailPath(userExt);
					break;
				}
			}
			return filename;
		}
		
		/**
		 * Uses the last type 7 segment's duration (0 if none) in the name of the written type 1
		 * file.
		 */
		public String GetVoicemailPathWithDuration(String userExt)
		{
			int duration = 0;
			for (RawDataMessageSegment seg : dataMessageSegments)
			{
				if (seg.GetType() == 7)
				{
					duration = seg.GetDuration();
				}
			}
			String filename = null;
			for (RawDataMessageSegment seg : dataMessageSegments)
			{
				if (seg.GetType() == 1)
				{
					filename = seg.GetVoicemailPathWithDuration(userExt, duration);
					break;
				}
			}
			return filename;
		}
		
		/**
		 * The last type 10 segment wins; the result is 0 if there is none or its payload fails to
		 * convert.
		 */
		public int GetCreditBalance()
		{
			int balance = 0;
			for (RawDataMessageSegment seg : dataMessageSegments)
			{
				if (seg.GetType() == 10)
				{
					balance = seg.GetCreditBalance();
				}
			}
			return balance;
		}
		
		/**
		 * Saves the first type 3 or 4 segment to DCIM and returns its full path; every call writes
		 * a new timestamped file.
		 */
		public String GetImagePath()
		{
			String filename = null;
			for (RawDataMessageSegment seg : dataMessageSegments)
			{
				if ((seg.GetType() == 3) || (seg.GetType() == 4))
				{
					filename = (String)seg.RealiseSegment();
					break;
				}
			}
			return filename;
		}
		
		/**
		 * RealiseSegment saves type 9 payloads under the fixed name File, so each call replaces
		 * the previous file.
		 */
		public String GetFilePath()
		{
			String filename = null;
			for (RawDataMessageSegment seg : dataMessageSegments)
			{
				if (seg.GetType() == 9)
				{
					filename = (String)seg.RealiseSegment();
					break;
				}
			}
			return filename;
		}
		
		/**
		 * Writes the first type 5 payload as a new timestamped video file and returns its path.
		 */
		public String GetMP4Path()
		{
			String filename = null;
			for (RawDataMessageSegment seg : dataMessageSegments)
			{
				if (seg.GetType() == 5)
				{
					filename = (String)seg.RealiseSegment();
					break;
				}
			}
			return filename;
		}

		/**
		 * For a parsed message this is the array passed to the constructor, not a copy.
		 */
		public byte[] GetBytes()
		{
			return data;
		}
		
		public int GetLength()
		{
			return length;
		}
		
		/**
		 * Returns null for an index outside the list rather than throwing.
		 */
		public RawDataMessageSegment GetSegment(int index)
		{
			RawDataMessageSegment seg = null;
			if(index >= 0 && index < dataMessageSegments.size())
			{
				seg = dataMessageSegments.get(index);
			}
			return seg;
		}
}
