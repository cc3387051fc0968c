/*
 * Runs a background loop that keeps this device registered over TCP with the VoIP router server
 * while the network is available and registering is allowed, then polls that connection for server
 * pushes: pings, incoming calls, text messages, voicemails and data messages. Other threads steer
 * the loop through the volatile flags, their setters and the static ShouldPing. The loop
 * reconnects, calls ProcessRegistration, then calls ProcessData about every 100 ms, which hands
 * calls to HandleIncomingCall and messages to HandleIncomingMessage and DownloadMessage. UI work
 * from the worker thread goes through publishProgress to onProgressUpdate. The connection lives in
 * a static field that these methods share, while Unregister opens a connection of its own.
 */
package com.branotec.android.asynctask;

import android.content.Context;
import android.content.Intent;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.datamessaging.DataMessage;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageContactsFragmentActivity;
import com.branotec.android.layout.MessageConversationsFragment;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.layout.RingingActivity;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.GroupTextMessage;
import com.branotec.android.network.ServerHub;
import com.branotec.android.network.TCPSocket;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.protocol.DataChargeType;
import com.branotec.android.protocol.MiniHeader;
import com.branotec.android.protocol.RawDataMessage;
import com.branotec.android.protocol.RequestClientRegister;
import com.branotec.android.protocol.RequestClientUnregister;
import com.branotec.android.protocol.RequestGetRealTimeMessage;
import com.branotec.android.protocol.UserInfoGeneric;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;

/**
 * The result type is Integer and doInBackground returns -1 once its loop ends, while each progress
 * value is one of the Instruction codes below.
 */
public class RegistrationThread extends AbstractAsyncTask<Void, Integer, Integer>
{

	private static final String logTag = RegistrationThread.class.getName();

	/**
	 * Each outer pass of doInBackground closes this static socket and replaces it.
	 * ProcessRegistration only opens one when it is null, and HandleIncomingMessage and
	 * DownloadMessage send on this field rather than on the ProcessData parameter, which holds the
	 * same object here.
	 */
	protected static TCPSocket socket;

	/**
	 * These flags are written by other threads through the setters and read by the background
	 * loop, so volatile makes each write seen at the loop's next check; clearing shouldWork ends
	 * the outer loop after the current pass.
	 */
	protected volatile boolean shouldWork = false;
	protected volatile boolean networkAvailable = false;
	/**
	 * Besides SetShouldRegister, this flag is cleared by ProcessRegistration, by a server cancel
	 * in ProcessData and by Unregister, each of which leaves the loop idling.
	 */
	protected volatile boolean shouldRegister = false;
	protected volatile boolean shouldReconnect = false;

	protected static final String Lock = "Lock";

	protected long lastSentPing = 0L;
	protected static final long PingInterval = 600000000000L; // 10 minutes in nanoseconds

	/**
	 * The inner loop clears this before it sends, so one SetShouldPing call yields one SendPing.
	 */
	protected static boolean ShouldPing = false;

	/**
	 * The values are in milliseconds: a random pause is drawn between 5 s and 300 s once failures
	 * outlast 60 s, and otherwise 500 ms is slept between outer passes.
	 */
	private static final int MAX_BACK_OFF = 300000;
	private static final int MIN_BACK_OFF = 5000;
	private static final int MILLISECONDS_BEFORE_BACKOFF = 60000;
	public static final int DEFAULT_BACK_OFF_PAUSE = 500;
	public static int backOffPause = DEFAULT_BACK_OFF_PAUSE;

	// Commands to the UI thread
	protected static final int InstructionErrorSDCard = 1001;
	protected static final int InstructionUpdateConversations = 1002;
	protected static final int InstructionShowMessages = 1003;
	protected static final int InstructionRinging = 1004;
	protected static final int InstructionUpdateStatus = 1005;
	protected static final int InstructionPromptAutoRegister = 1006;
	protected static final int InstructionWrongVersion = 1007;
	protected static final int InstructionShowTerminated = 1008;

	/**
	 * Snapshots the online state and the AutoRegister preference, so a task built while offline or
	 * with auto-register off idles until a setter flips the flag.
	 */
	public RegistrationThread()
	{
		shouldWork = true;
		networkAvailable = Session.IsOnline();
		shouldRegister = Preferences.getBoolean(Preference.AutoRegister);
		shouldReconnect = false;

		lastSentPing = System.nanoTime();
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		// The pause is static and can hold a drawn value left from an earlier task, so each run
		// starts again from the default.
		backOffPause = DEFAULT_BACK_OFF_PAUSE;
		long lastReregisterTime = 0;

		while(shouldWork)
		{
			try
			{
				// When either flag is false the pass goes straight to the status update and sleep,
				// so the loop polls the flags every backOffPause.
				if(networkAvailable && shouldRegister)
				{
					// The old connection is closed before a new one opens, so every registration
					// attempt starts on a fresh socket, which ProcessRegistration then reuses
					// because it is no longer null.
					if(socket != null)
					{
						socket.Close();
					}
					socket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());

					if(socket.IsConnected())
					{
						if(ProcessRegistration())
						{
							lastReregisterTime = System.currentTimeMillis();
							backOffPause = DEFAULT_BACK_OFF_PAUSE;
							Session.logMessage(logTag, "backOffPause: reset the back off pause now that we have successfully registered: " + backOffPause);
							shouldReconnect = false;

							// Leaving this loop, because ProcessData failed, the socket broke, a
							// ping failed or shouldReconnect was set, falls through to the sleep,
							// and the next outer pass reconnects.
							while(shouldWork && networkAvailable && shouldRegister)
							{
								// By the branches below, a positive count means bytes are waiting,
								// zero means nothing yet, and a negative value means the socket is
								// broken.
								int bytesAvailable = socket.IsAvailable();
                                // Process incoming data
								if(bytesAvailable > 0)
								{
									if(!ProcessData(socket))
									{
										Session.logMessage(logTag, "ProcessData() failed. Breaking inner loop...");
										break;
									}
								}
								else if (bytesAvailable < 0)
								{
									Session.logMessage(logTag, "IsAvailable() detected broken socket. Reconnecting...");
                                    break;
								}

                                // Send any outgoing pings
								if(ShouldPing)
								{
									ShouldPing = false;
									if(SendPing())
									{
									    Session.logMessage(logTag, "Ping successful!");
										// A ping that went out is followed by a sync, and only
										// when the SendSyncPacket preference is set.
										StartSync();
									}
									else
									{
										Session.logMessage(logTag, "Ping failed. Reconecting...");
										break;
									}
								}

								// Set from outside through SetShouldReconnect, and cleared again
								// after each successful registration.
								if(shouldReconnect)
								{
									Session.logMessage(logTag, "ShouldReconnect / Registration period expired has been set. Breaking inner loop...");
									break;
								}

								// Short sleep between polls
								try { Thread.sleep(100); } catch (InterruptedException e) { Session.logMessage(logTag, "100ms Sleep failed in RegistrationThread.", e); }
							}
						}
						else
						{
							shouldReconnect = true;
							Session.logMessage(logTag, "ProcessRegistration() failed.");

							// The random back off is drawn only once. It is drawn when
							// registration has failed for over a minute since the last success and
							// the pause is still at its default. It keeps that value (5 to 300 s)
							// until a successful registration resets it. lastReregisterTime starts
							// at 0, so a failure on the first pass draws it at once. A pass that
							// switched registering off (not yet activated, auto-register off) is no
							// failure: the next SetShouldRegister(true), after the log-in, goes at once.
							if (shouldRegister && (System.currentTimeMillis() - lastReregisterTime > MILLISECONDS_BEFORE_BACKOFF) && backOffPause == DEFAULT_BACK_OFF_PAUSE)
							{
								backOffPause = RandomIntInRange(MIN_BACK_OFF, MAX_BACK_OFF);
								Session.logMessage(logTag, "Registration has been failing for longer than " + MILLISECONDS_BEFORE_BACKOFF + ", setting backOffPause to " + backOffPause);
							}
						}
					}
					else
					{
						Session.logMessage(logTag, "Socket.IsConnected() failed.");
					}
				} // Only try to handle data and sockets if Network is Available and we have been allowed to register
				else
				{
					Session.logMessage(logTag, "Doing nothing - NetworkAvailable : " + networkAvailable + "  ShouldRegister : " + shouldRegister);
				}

				try
				{
					// A generic data status is left untouched; otherwise the status becomes 1 when
					// the network is up and -1 when it is not.
					if(!UserInfoGeneric.IsGenericDataStatus())
					{
						if(networkAvailable)
						{
							UserInfoGeneric.SetUserStatus("RegistrationThread.networkAvailable", 1);
						}
						else
						{
							UserInfoGeneric.SetUserStatus("RegistrationThread.networkGone", -1);
						}
					}
					StatusActivity.UpdateScreen();

					// Sleep in 500ms chunks during a long back off
					if (backOffPause > DEFAULT_BACK_OFF_PAUSE)
					{
						long startTime = System.currentTimeMillis();
						long pauseTime = 0;
						// For example, with backOffPause at 120000 this wakes every 500 ms until
						// at least 120 s have passed, so it overruns by at most about one chunk.
						while (pauseTime < backOffPause)
						{
							Thread.sleep(500);

							pauseTime = System.currentTimeMillis() - startTime;
						}
					}
					else
					{
						// After a failed registration this 500 ms comes on top of the 10 s
						// cool-off already slept in ProcessRegistration.
						Thread.sleep(backOffPause);
					}

				}
				catch (InterruptedException e)
				{
					Session.logMessage(logTag, "500ms Sleep failed in RegistrationThread.", e);
				}
			}
			catch(IOException e)
			{
				// An exception thrown before the sleep block skips that sleep, so the next outer
				// pass starts at once.
				Session.logMessage(logTag, "IOException in RegistrationThread", e);
			}
			catch(Exception e)
			{
				Session.logMessage(logTag, "Generic Exception in RegistrationThread", e);
			}
		}

		Session.logMessage(logTag, "+++ Leaving the loop! +++");
		return -1;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);

		// Runs on the UI thread, and codes without a case here fall to the default and are
		// ignored.
		int instruction = values[0];

		switch (instruction) {
		case InstructionErrorSDCard:
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_SD_Card);
			break;

		case InstructionUpdateConversations:
			MessageConversationsFragment.UpdateScreen();
			break;

		case InstructionShowMessages:
			// Starts a manual download sync before refreshing both lists, so the open conversation
			// picks up the new message.
			SyncTask syncTask = new SyncTask(false);
			syncTask.Execute(SyncTask.MANUAL_DOWNLOAD);

			MessageConversationsFragment.UpdateScreen();
			MessagesFragment.UpdateScreen();
			break;

		case InstructionUpdateStatus:
			StatusActivity.UpdateScreen();
			break;

		case InstructionPromptAutoRegister:
			MainActivity.ShowContinueAutoRegister();
			break;

		case InstructionShowTerminated:
			MainActivity.ShowAccountTerminated();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		Session.logMessage(logTag, "onPostExecute() Called with " + result);
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled()
	{
		Session.logMessage(logTag, "onCancelled() Called");
		super.onCancelled();
	}

	@Override
	protected void onCancelled(Integer result)
	{
		Session.logMessage(logTag, "onCancelled(result) Called with " + result);
		super.onCancelled(result);
	}

	/**
	 * Returns a value from min to max inclusive; for example, min 5000 and max 300000 give
	 * nextInt(295001), which is 0 to 295000, plus 5000. max must not be below min, and a range
	 * spanning the whole int range overflows the bound.
	 */
	public int RandomIntInRange(int min, int max) {

		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = rand.nextInt((max - min) + 1) + min;

		return randomNum;
	}

	/**
	 * Reads the mini header, then branches on byte 0 and on the instruction in byte 5. A true
	 * result keeps the inner loop polling, while false, including every receive exception, makes
	 * it break and reconnect.
	 */
	protected boolean ProcessData(TCPSocket socket)
	{

		byte[] socketData = new byte[1024];
		boolean result = false;
		int bytesRead; // used after receiving enough bytes to get the PacketDataLength & Instruction

		try
		{
			bytesRead = socket.Receive(socketData, MiniHeader.Length, 0);
			int instruction = socketData[5];

			// A first byte of 5 counts as a server cancel ahead of the instruction switch; result
			// stays false, so the inner loop breaks and the outer loop then idles with
			// AutoRegister stored as false.
			if(socketData[0] == 5)
			{
				// Server cancelled, stop registering
				Session.logMessage(logTag, "Cancel received from server. Disable Auto-register.");
				Preferences.setBoolean(Preference.AutoRegister, false);
				shouldRegister = false;

				Session.logMessage("CancelReceived", "Bytes Out: " + socket.GetByteCountOut());
				Session.logMessage("CancelReceived", "Bytes In : " + socket.GetByteCountIn());

			}
			else
			{
				switch(instruction)
				{
				case 60: // Ping
					// One more byte is read and 18 is echoed only when that byte is 18, yet the
					// ping counts as handled either way.
					if(socket.ReadByte() == 18)
					{
						socket.Send((byte) 18);
					}
					result = true;
					break;
				// A switch matches by value, so only instructions other than 60, 7, 5 and 8 reach
				// this default. It reads until 34 bytes are held; if the header gave 8 bytes, the
				// next receive asks for 26.
				default: // Incoming call
					while(bytesRead < 34)
					{
						bytesRead += socket.Receive(socketData, bytesRead, 34 - bytesRead, TCPSocket.ConnectionTimeout);
					}

					// A result of 6 from HandleIncomingCall breaks the connection, while any other
					// code, failures included, keeps polling.
					if(HandleIncomingCall(socketData, instruction) == 6)
					{
						result = false;
					}
					else
					{
						result = true;

						// Print cost of minimum data units for TCP connections
						ServerHub.PrintDataUsage("IncomingCall", ServerHub.GetTcpMinUnits(), socket, DataChargeType.TCP);
					}
					break;

				case 7:
				case 5:

					// Each receive asks only for what is still missing, and its count is added to
					// bytesRead until the legacy header is complete.
					while(bytesRead < RequestGetRealTimeMessage.LegacyMessageHeaderLength)
					{
						bytesRead += socket.Receive(socketData, bytesRead, RequestGetRealTimeMessage.LegacyMessageHeaderLength - bytesRead, TCPSocket.ConnectionTimeout);
					}

					byte messageType = 0;
					if (instruction == 7)
					{
						messageType = 0; // Text message
					}
					else
					{
						messageType = 1; // Voicemail
					}

					HandleIncomingMessage(socketData, instruction, messageType);
					result = true;
					break;

				case 8: // Data message
					while(bytesRead < RequestGetRealTimeMessage.DataMessageHeaderLength)
					{
						bytesRead += socket.Receive(socketData, bytesRead, RequestGetRealTimeMessage.DataMessageHeaderLength - bytesRead, TCPSocket.ConnectionTimeout);
					}
					// Check for another byte holding the MessageType
					byte mtype = 0x7F; // Default message type
					// Availability is sampled once here, so a type byte that arrives after this
					// check stays in the socket for the next ProcessData call.
					int available = socket.IsAvailable();
					if (available > 0)
					{
						byte[] buffer = new byte[available];

						if (available == 1)
						{
							mtype = socket.ReadByte(); // Read the message type byte
						}
						else
						{
							// More than one extra byte: drain them and skip the message
							socket.Receive(buffer, available, TCPSocket.ConnectionTimeout);
							return true;
						}
					}

					HandleIncomingMessage(socketData, instruction, mtype);
					result = true;
					break;
				}
			}
		}
		catch(SocketTimeoutException e)
		{
			// Both catches return false, so any receive error ends the inner loop and leads to a
			// reconnect.
			Session.logMessage(logTag, "Timout during ProcessData() receive.", e);
			result = false;
		}
		catch(IOException e)
		{
			Session.logMessage(logTag, "Timout during ProcessData() receive.", e);
			result = false;
		}
		return result;
	}

	/**
	 * Picks a cost coefficient by instruction and auto-downloads when that preference is on and
	 * incoming credit covers the cost. Otherwise it declines with byte 5, notifies and bumps a
	 * counter. IOException from DownloadMessage propagates to ProcessData, which breaks the
	 * connection.
	 */
	protected void HandleIncomingMessage(byte[] pollingSocketData, int instruction, byte mtype) throws IOException
	{
		RequestGetRealTimeMessage message = new RequestGetRealTimeMessage(pollingSocketData);
		CallManager.UpdateLastActive();

		boolean isAutoDownload = Preferences.getBoolean(Preference.AutoDownloadVoicemails);
		// The sender extension is completed into a full inbound number, used both for
		// notifications and to match the open conversation.
		String contactNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(message.GetUserExt() + "");
		float costCoef = 0.0f;

		if (instruction == 7)
		{
			costCoef = ServerHub.userInfo.GetTextMinUnits();
		}
		else if (instruction == 5)
		{
			costCoef = ServerHub.userInfo.GetVmailMinUnits();
		}
		else // Data message
		{
			// Data messages are priced by the type byte read in ProcessData, which is 0x7F when
			// none arrived.
			costCoef = ServerHub.GetDataMessageCoef(mtype);
		}

		// Check if auto download is on and there's enough credit to download the message
		float cost = ServerHub.userInfo.GetDownloadMessageCost(costCoef, message.GetSize());
		if (isAutoDownload && !ServerHub.userInfo.IsOutOfMessageCreditIncoming(cost))
		{
			if (!FileSystem.IsSDCardAvailable())
			{
				publishProgress(InstructionErrorSDCard);
				// Without an SD card the message is declined with the same byte 5 sent in the
				// no-auto-download branch.
				socket.Send((byte) 5);
			}
			else
			{
				// DownloadMessage returns null for a data message whose payload yields no message,
				// and then nothing is notified.
				DbMessage newMessage = DownloadMessage(message, mtype);

				if(newMessage != null)
				{
					String userext = String.valueOf(message.GetUserExt());

					// Notification needs user info and a status other than -7, unless the sender
					// extension starts with 9991.
					if(ServerHub.userInfo != null && (UserInfoGeneric.GetUserStatus() != -7 || userext.startsWith("9991")))
					{
						// With the app hidden, the sender becomes the current messages contact and
						// a notification is shown; with the app visible, the conversations list is
						// refreshed first.
						if(CallManager.IsAppHidden())
						{
							// Make the sender the current messages contact
							if (!contactNumber.equalsIgnoreCase(MessagesFragment.GetContactUserext()) && newMessage != null)
							{
								MessagesFragment.SetContactUserext(contactNumber);
							}

							UserNotification.NotifyTextMessage(Session.getContext(), contactNumber, newMessage.GetMessage());
						}
						else
						{
							// Only notify the conversations list that new message came in
							publishProgress(InstructionUpdateConversations);

							boolean isMessageScreenHidden = MessageContactsFragmentActivity.IsMessagesHidden();

							// A notification is shown when the messages screen is hidden or a
							// different contact is open; otherwise the open conversation is
							// refreshed instead.
							if(isMessageScreenHidden || !contactNumber.equalsIgnoreCase(MessagesFragment.GetContactUserext()))
							{
								UserNotification.NotifyTextMessage(Session.getContext(), contactNumber, newMessage.GetMessage());
							}
							else
							{
								publishProgress(InstructionShowMessages); // Showing messages "refreshes" the conversations list anyway
							}
						}
					}
					else
					{
						Session.logMessage(logTag, "Account suspended. Message not saved.");
					}
				}
			}
		}
		else // No auto download
		{
            // Notify user of new message

            socket.Send((byte) 5);
			UserNotification.NotifyNewDataMessage(Session.getContext(), contactNumber);

            // Increase the counts of new messages

			if (instruction == 7)
			{
				// Each declined push raises the matching counter by one: texts for 7, voicemails
				// for 5, data messages for 8.
				int newMessages = ServerHub.userInfo.GetTextMessageCount() + 1;
				ServerHub.userInfo.SetTextMessageCount(newMessages);
			}
			else if (instruction == 5)
			{
				int newVoicemails = ServerHub.userInfo.GetVoicemailCount() + 1;
				ServerHub.userInfo.SetVoiceMessageCount(newVoicemails);
			}
			else if (instruction == 8)
			{
				int newDataMessages = ServerHub.userInfo.GetDataMessageCount() + 1;
				ServerHub.userInfo.SetDataMessageCount(newDataMessages);
			}

			StatusActivity.UpdateScreen();

			// Print cost of minimum data units for TCP connections
			ServerHub.PrintDataUsage("PushMessageNoAutoDownload", ServerHub.userInfo.GetTcpMinUnits(), socket, DataChargeType.TCP);
		}
	}

	/**
	 * Acknowledges with byte -56, reads the announced payload, reads an 8-byte from field and
	 * acknowledges again, then builds the stored message by instruction. It writes the message to
	 * the database and updates the conversation, and the finally block prints data usage even when
	 * a step fails.
	 */
	protected DbMessage DownloadMessage(RequestGetRealTimeMessage request, byte mtype) throws IOException
	{
		float dataCharge = 0f;
		RawDataMessage dm = null;
		String dataOut = null;
		int status = 0xFF; // Assume no status in the message
		String dmPath = null;
		String dmFrom = null;

		try
		{
			socket.Send((byte) -56);

			// Negative sizes are rejected, and a size of zero gives a zero-length buffer, skips
			// the read loop and yields an empty payload.
			int packetSize = request.GetSize();
			if(packetSize < 0)
			{
				throw new IOException("Invalid message size: " + packetSize);
			}

			// Grow the payload as data actually arrives rather than trusting the announced size up front
			int chunkSize = Math.min(packetSize, 8192);
			ByteArrayOutputStream payloadStream = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];

			int incoming = 0;
			int read = 0;
			while(read < packetSize)
			{
				// Example: for 20000 bytes, with every receive filling its request, the asks are
				// 8192, 8192 and 3616. A receive returning fewer bytes just leaves more for the
				// next pass, and a negative count aborts.
				incoming = socket.Receive(chunk, 0, Math.min(chunk.length, packetSize - read), TCPSocket.ConnectionTimeout);
				if(incoming < 0)
				{
					throw new IOException("Connection closed while receiving message payload.");
				}
				payloadStream.write(chunk, 0, incoming);
				read += incoming;
			}
			byte[] dm_payload = payloadStream.toByteArray();

			// Receive Incoming From
			byte[] fromFieldPayload = new byte[8];
			// These 8 bytes are decoded below as a little-endian long, and that value is used only
			// for group messages.
			socket.Receive(fromFieldPayload, fromFieldPayload.length, TCPSocket.ConnectionTimeout);

			socket.Send((byte) -56);

			Calendar todayCalendar = Calendar.getInstance();
			String date = Convert.GetGMTString(todayCalendar);

			String senderUserext = Long.toString(request.GetUserExt());
			long from = 0;

			boolean isGroupMessage = GroupTextMessage.IsGroupMessage(senderUserext);

			// Translate the bytes into a string
			if(request.GetInstruction() == 8) // Is Data Message
			{
				dm = new RawDataMessage(dm_payload);
				DataMessage lastMessage = dm.GetMessage(senderUserext);

				if(lastMessage == null)
				{
					return null;
				}

				dataOut = lastMessage.toString();
				mtype = lastMessage.GetType();
				status = 0x00;
				dmPath = lastMessage.GetPath();
				dmFrom = lastMessage.GetFrom();

				// Type 11 in the payload clears waitingForBalance and asks the UI to refresh the
				// status screen.
				if (dm.HasType((byte) 11))
				{
					// Balance has arrived
					Session.waitingForBalance = false;
					publishProgress(InstructionUpdateStatus);
				}
			}
			else if (request.GetInstruction() == 7) // Is Text Message
			{
				// Text payloads are decoded with the platform default charset.
				dataOut = new String(dm_payload);
				mtype = 0;
				status = 0xFF;
				dmPath = null;
			}
			else if(request.GetInstruction() == 5) // Is Voice Message
			{
				// The voicemail is saved as date_sender_ownext.spx in the inbox folder; the stored
				// text is the play label and the path is that file name.
				String fileName = String.format("%s_%s_%s.spx", date, senderUserext, ServerHub.userInfo.GetUserExt());
				FileSystem.WriteBytesToFile(FileSystem.GetUserVoicemailInboxDir(), fileName, dm_payload);
				mtype = 1;
				dataOut = Session.AppStrings.TEXT_PLAY;
				status = 0x00;
				dmPath = fileName;
			}

			// Uses the final mtype, so a data message resets the minimum for its parsed type
			// rather than the byte read from the socket.
			ServerHub.userInfo.ResetMinCreditRequiredForDownload(mtype);

			ByteBuffer bb = ByteBuffer.wrap(fromFieldPayload);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			from = bb.getLong();

			DbMessage incomingMessage;

			if (isGroupMessage)
			{
				// Group messages keep the decoded from value, while plain messages store 0 and an
				// empty string in its place.
				incomingMessage = new GroupTextMessage(senderUserext, from, dataOut, mtype, date, status, true, dmPath);
			}
			else
    		{
                incomingMessage = new DbMessage(senderUserext, 0, dataOut, mtype, date, status, true, dmPath, "");
            }

			Session.WriteMessageToDb(incomingMessage);

			// A data message containing type 10 is charged at the type-10 rate regardless of its
			// own type.
			if (dm != null && dm.HasType((byte) 10))
			{
				dataCharge = ServerHub.GetDataMessageCoef(10);
			}
			else
    		{
    			dataCharge = ServerHub.GetDataMessageCoef(mtype);
    		}

			// Update the conversation's sender and latest message date
			long chatId = Session.GetConversationId(senderUserext);

			if(dmFrom != null)
			{
				Session.UpdateChatFromField(chatId, dmFrom);
			}
			Session.UpdateChatLatestMessageDateAndIsSMS(chatId, date, false);

			return incomingMessage;
		}
		catch(IOException e)
		{
			Session.logMessage(logTag, "Exception Auto-Downloading Message", e);
			// Rethrown after logging, so ProcessData's catch returns false and the connection is
			// rebuilt.
			throw e;
		}
		finally
		{
			// dataCharge is still 0 when a failure came before it was set, so a failed download is
			// printed at zero charge.
			ServerHub.PrintMTDataUsage("PushMessage", dataCharge, socket, DataChargeType.DATA);
		}
	}

	/**
	 * Calls ServerRouting and then Ringing, each of which must return 200. The result is the first
	 * code other than 200, or 200 once RingingActivity has been started. NEW_TASK is required
	 * because the activity is started from a context that is not an activity, and instruction 9
	 * adds the LocalCall extra.
	 */
	protected int HandleIncomingCall(byte[] pollingSocketData, int instruction)
	{
		int result = 0;

		result = Session.Server.ServerRouting(socket, pollingSocketData);

		if(result != 200)
		{
			Session.logMessage(logTag, "ServerRouting Failed - Error Code: " + result);
		}
		else
		{
			result = Session.Server.Ringing();
			if(result != 200)
			{
				Session.logMessage(logTag, "Ringing Failed - Error Code: " + result);
			}
			else
			{
				String displayPhoneNumber = ServerHub.callDetails.GetPhoneNumber();

				displayPhoneNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(displayPhoneNumber);
				ServerHub.callDetails.SetPhoneNumber(displayPhoneNumber);

				Context context = Session.getContext();
				Intent incomingCallIntent = new Intent(context, RingingActivity.class);
				incomingCallIntent.putExtra("PhoneNumber", displayPhoneNumber);

				incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if (instruction == 9)
				{
					incomingCallIntent.putExtra("LocalCall", true);
				}

				context.startActivity(incomingCallIntent);
			}
		}

		return result;
	}

	protected boolean TimeToPing()
	{
		long nanotime = System.nanoTime();

		if(nanotime > lastSentPing + PingInterval)
		{
			Session.logMessage(logTag, "Sending Ping...");
			lastSentPing = nanotime;

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The running task's inner loop sees this within about one 100 ms poll while it is registered.
	 */
	public static void SetShouldPing()
	{
		ShouldPing = true;
	}

	/**
	 * Sends the ping byte twice, one second apart, blocking the poll loop for that second. It
	 * returns true once both sends finish without IOException and does not wait for any reply.
	 */
	protected boolean SendPing()
	{
		try
		{
			Session.logMessage(logTag, "Sending Ping...");
			socket.SendPingByte();

			try { Thread.sleep(1000); } catch (InterruptedException e) { Session.logMessage(logTag, "Thread failed to sleep during SendPing()", e); }

			socket.SendPingByte(); // Send the ping byte a second time

			return true;
		}
		catch (IOException e)
		{
			Session.logMessage(logTag, "Exception sending ping to server.", e);
		}

		return false;
	}

	protected void StartSync()
	{
		// Both the background sync and the resend of unsent messages depend on the SendSyncPacket
		// preference.
		boolean needToSync = Preferences.getBoolean(Preference.SendSyncPacket);

		if (needToSync)
		{
			// Start a sync
			SyncTask syncTask = new SyncTask(false);
			syncTask.Execute(SyncTask.DO_IN_BACKGROUND);

			// Send any unsent messages
			Session.AutoSendUnsentMessages();
		}
	}

	/**
	 * Sends an unregister request on a separate connection, but only while the shared static
	 * socket exists, and returns the one-byte reply as an int, or -1 when nothing was sent or an
	 * exception occurred. The local socket shadows the static field, which is reached by its class
	 * name, and the finally block clears shouldRegister either way.
	 */
	public int Unregister()
	{
		int shutdownCode = -1;
		TCPSocket socket = null;

		try
		{
			if (RegistrationThread.socket != null)
			{
				String terminalId = Preferences.getString(Preference.TerminalID);
				long billingId = Preferences.getLong(Preference.BillingID);

				RequestClientUnregister requestUnregister = new RequestClientUnregister(ServerHub.userInfo.sessionId, ServerHub.userInfo.GetUserExt(), terminalId, billingId);

				socket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());

				socket.Send(requestUnregister.data);

				byte unregisterReply = socket.ReadByte();
				shutdownCode = Convert.ByteToInt(unregisterReply);

				if (shutdownCode == 200 && !UserInfoGeneric.IsGenericDataStatus())
				{
			        UserInfoGeneric.SetUserStatus("RegistrationThread.Unresiter()", 1);
			        StatusActivity.UpdateScreen();
				}
			}
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "Unregister", e);
			shutdownCode = -1;
		}
		finally
		{
			// Clearing the flag here makes the poll loop leave its inner loop at the next check
			// and stop re-registering, even when the request failed.
			shouldRegister = false;

			if (socket != null)
			{
				ServerHub.PrintDataUsage("Unregister", ServerHub.GetTcpMinUnits(), socket, DataChargeType.TCP);
				socket.Close();
			}
		}

		return shutdownCode;
	}

	/**
	 * Registers only when first-time setup is done and AutoRegister is on, and logs in first when
	 * no user info is held. It returns true only on a reply of 200. Reply failures and
	 * IOExceptions sleep 10 s first, which blocks the worker thread without checking shouldWork.
	 */
	protected boolean ProcessRegistration()
	{
		Session.logMessage(logTag, "Registering...");

		int loginResponse = 0;

		// Clearing shouldRegister makes the outer loop idle until SetShouldRegister(true) arrives.
		if(!Preferences.getBoolean(Preference.AlreadyConfigured)) // Without the first time setup done, don't auto-register
		{
			shouldRegister = false;
			return false;
		}
		else if(!Preferences.getBoolean(Preference.AutoRegister))
		{
			Session.logMessage(logTag, "Auto-Register was disabled. Quitting.");
			shouldRegister = false;
			return false;
		}
		else
		{
			CallManager.SetReregisterTimestamp();

			long userExt = Preferences.getLong(Preference.UserExt);
			String terminalId = Preferences.getString(Preference.TerminalID);
			long billingId = Preferences.getLong(Preference.BillingID);
			boolean wantVoicemail = Preferences.getBoolean(Preference.RealTimeVoicemail);
			// Each stored GPS coordinate is packed into one byte for the request.
			byte lat = Convert.LatitudeToByte(Preferences.getFloat(Preference.GPSLatitude));
			byte lon = Convert.LongitudeToByte(Preferences.getFloat(Preference.GPSLongitude));

			try
			{
				if(ServerHub.userInfo == null) // not logged in
				{
					Session.logMessage(logTag, "Logging in before Registering...");

					loginResponse = Session.Server.GetUserInfoMobileGeneric(userExt, terminalId, billingId);

					UserInfoGeneric.SetUserStatus("ProcessRegistration() Login", loginResponse);
					publishProgress(InstructionUpdateStatus);

					// Codes -8 and -9 show the terminated screen but still go on to registration,
					// while -6, -7, 1 and 200 pass silently; any other code disables AutoRegister
					// and clears the user info.
					if(loginResponse == -8 || loginResponse == -9)
					{
						publishProgress(InstructionShowTerminated);
					}
					else if(loginResponse != -6 && loginResponse != -7 && loginResponse != 1 && loginResponse != 200)
					{
						Session.logMessage(logTag, "Invalid response [" + loginResponse + "] during Login(). Disabling Auto-Register");
						Preferences.setBoolean(Preference.AutoRegister, false);
						ServerHub.userInfo = null;
						return false;
					}
				}
				else // Already logged in
				{
					Session.logMessage(logTag, "UserInfo not null. Skipping Login.");
				}

				RequestClientRegister requestRegistration = new RequestClientRegister(ServerHub.userInfo.sessionId, userExt, terminalId, billingId, wantVoicemail, lat, lon);

				// Normally doInBackground has already opened this socket, so the request goes on
				// that connection.
				if(socket == null)
				{
					socket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());
				}

				socket.Send(requestRegistration.data);

				byte registerReply = socket.ReadByte();
				int loginReplyInt = Convert.ByteToInt(registerReply);
				if(!UserInfoGeneric.IsGenericDataStatus())
					UserInfoGeneric.SetUserStatus("ProcessRegistration() Login", loginReplyInt);
				publishProgress(InstructionUpdateStatus);

				if(loginReplyInt == 200)
				{

					// Success plays the registration sound and starts a sync when that preference
					// is set.
					MainActivity.PlayRegistrationSound();

					// Start a sync
					StartSync();
				}
				else
				{
					Session.logMessage(logTag, "Unable to register (Error: " + loginReplyInt + ")");

					try
					{
						Thread.sleep(10000); // Short Cool-off period
					}
					catch(InterruptedException e)
					{
						Session.logMessage(logTag, "Unable to sleep after socket fail.", e);
					}

					return false;
				}
			}
			catch(NoSuchAlgorithmException e)
			{
				// This failure turns auto-registration off in the stored preferences as well as in
				// the flag, so it persists until the preference is set again.
				shouldRegister = false;
				Preferences.setBoolean(Preference.AutoRegister, false);
				Session.logMessage(logTag, "No SHA1 on this phone!", e);
				return false;
			}
			catch(IOException e)
			{
				Session.logMessage(logTag, "Register socket failed to connect.", e);

				try
				{
					Thread.sleep(10000); // Short Cool-off period
				}
				catch(InterruptedException e1)
				{
					Session.logMessage(logTag, "Unable to sleep after socket fail.", e1);
				}

				Session.logMessage(logTag, "Error connecting to server. Quit.", e);
				return false;
			}
		}

		return true;
	}

	/**
	 * The poll loop checks this after each ping step and breaks to reconnect.
	 */
	public void SetShouldReconnect(boolean shouldReconnect)
	{
		this.shouldReconnect = shouldReconnect;
	}

	public void SetShouldRegister(boolean shouldRegister)
	{
		Session.logMessage(logTag, "Settings -shouldRegister- to " + shouldRegister);
		this.shouldRegister = shouldRegister;
	}

	public void SetNetworkAvailable(boolean networkAvailable)
	{
		this.networkAvailable = networkAvailable;
	}

	/**
	 * The loop exits only after finishing its current pass, including a sleep of up to
	 * backOffPause, and this closes no socket.
	 */
	public void Shutdown()
	{
		shouldWork = false;
	}
}
