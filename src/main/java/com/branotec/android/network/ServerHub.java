/*
 * Client side of a binary request and reply protocol with the service's servers. The request
 * methods open a TCP or UDP connection to ServerIP on a port derived from BasePort and send a
 * little-endian header. They then read a one-byte reply code and, when the server sends a 4-byte
 * salt, answer it with a signature built from the three stored terminal PINs. The static userInfo,
 * filled by GetUserInfoMobileGeneric, supplies the session id, user extension and per-type charge
 * rates that most later requests and the Print*Usage helpers rely on, so that call has to succeed
 * first. Message methods upload or download texts, voicemails and segmented data messages and
 * store received ones locally. Outgoing calls run ClientRoutingSec then ClientCalling; incoming
 * calls run ServerRouting, Ringing, then SendTalking or SendBusy, sharing call details, routing
 * type and open sockets through fields.
 */
package com.branotec.android.network;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.asynctask.SyncTask;
import com.branotec.android.datamessaging.DataMessageSegment;
import com.branotec.android.datamessaging.DataMessageSegmentBinary;
import com.branotec.android.datamessaging.DataMessageSegmentByteFlag;
import com.branotec.android.datamessaging.DataMessageSegmentCreditRefresh;
import com.branotec.android.datamessaging.DataMessageSegmentCreditUpdate;
import com.branotec.android.datamessaging.DataMessageSegmentFilename;
import com.branotec.android.datamessaging.DataMessageSegmentFrom;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.DbMessageWithReply;
import com.branotec.android.messaging.GroupTextMessage;
import com.branotec.android.protocol.CreditTopUp;
import com.branotec.android.protocol.DataChargeType;
import com.branotec.android.protocol.DataSegmentPermissions;
import com.branotec.android.protocol.HeaderSec;
import com.branotec.android.protocol.InstructionsVoiceServer;
import com.branotec.android.protocol.LibSec;
import com.branotec.android.protocol.RawDataMessage;
import com.branotec.android.protocol.RawDataMessageSegment;
import com.branotec.android.protocol.ReplyClientCalling;
import com.branotec.android.protocol.ReplyClientRouting;
import com.branotec.android.protocol.ReplyCreditTopUp;
import com.branotec.android.protocol.ReplyResolveAlias;
import com.branotec.android.protocol.ReplyRinging;
import com.branotec.android.protocol.RequestCheckIfRegistered;
import com.branotec.android.protocol.RequestClientCalling;
import com.branotec.android.protocol.RequestClientRoutingSec;
import com.branotec.android.protocol.RequestGetDataMessageSizeAndDataMessage;
import com.branotec.android.protocol.RequestGetRealTimeMessage;
import com.branotec.android.protocol.RequestGetTextMessageSec;
import com.branotec.android.protocol.RequestGetVoicemailSec;
import com.branotec.android.protocol.RequestPutDataMessageSec;
import com.branotec.android.protocol.RequestPutSMSSec;
import com.branotec.android.protocol.RequestPutTextMessageSec;
import com.branotec.android.protocol.RequestPutVoicemailSec;
import com.branotec.android.protocol.RequestResolveAlias;
import com.branotec.android.protocol.ResolvedAlias;
import com.branotec.android.protocol.Ringing;
import com.branotec.android.protocol.ServerRouting;
import com.branotec.android.protocol.SessionHeader;
import com.branotec.android.protocol.UserInfoGeneric;
import com.branotec.android.protocol.UserNewsMobileGeneric;
import com.branotec.android.support.CallDetails;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Ports, ServerIP, userInfo, callDetails and routingType are static, so every instance shares them
 * and constructing another ServerHub re-points all of them. The three sockets and cancelCalling
 * belong to the instance, which is what lets CancelClientCalling reach sockets that a calling
 * method on the same instance holds open.
 */
public class ServerHub {
	protected static int BasePort;
	public static final int DefaultBasePort = 3000;
	protected static int phonePort;
	protected static int linePort;
	protected static int voiceServerPort;
	protected static int voipRouterPort;
	protected static int fileServerPort;
	protected static int UDPBasePort;
	protected static int infoPort;
	public static String ServerIP;
	private static final String logTag = ServerHub.class.getName();
	/**
	 * Shared call state: ClientRoutingSec and ServerRouting write udpIp, and ClientCalling and
	 * Ringing then connect to that address, so each pair must run in that order.
	 */
	public static CallDetails callDetails = new CallDetails();
	/**
	 * Set by CancelClientCalling and cleared at the start of ClientRoutingSec; ClientCalling
	 * checks it just before sending its request and returns 5 if it is set.
	 */
	protected boolean cancelCalling;
	/**
	 * Written by ServerRouting from the incoming routing data and read by Ringing to pick a port;
	 * it keeps the value from the last incoming call.
	 */
	protected static byte routingType;
	/**
	 * Held in fields rather than locals so CancelClientCalling can write to them while
	 * ClientRoutingSec or ClientCalling is blocked reading; each owning method closes and nulls
	 * its own socket in its finally block.
	 */
	protected TCPSocket clientRoutingSocket;
	protected TCPSocket clientCallingSocket;
	/**
	 * Opened by Ringing and left open after it returns; IsCallCancelled reads from it, and
	 * SendTalking, SendBusy or ShutdownVoiceServerSocket close it and clear the field.
	 */
	protected TCPSocket voiceServerSocket;
	/**
	 * Also the chunk size for downloading data message bodies, so a 20000-byte body is read in
	 * pieces of at most 8000 bytes.
	 */
	protected int LargeMessage = 8000;//message over 8 KB might take longer for the server to process

	/**
	 * Values of the first generic-data field that make ParseGenericData show an update prompt
	 * instead of applying settings.
	 */
	public static final int OUT_OF_DATE_STORE_URL = 1203;
	public static final int OUT_OF_DATE_DOWNLOAD_URL = 1204;
	/**
	 * Replaced, or cleared to null, by GetUserInfoMobileGeneric; the rate getters below return 0
	 * while it is null, but many request methods dereference it directly.
	 */
	public static UserInfoGeneric userInfo;
	/**
	 * A 201 credit reply equal to this value marks a message with no route; PutUserDataMessage
	 * then stores a local notice instead of deducting credit.
	 */
	protected static final int NO_ROUTE_CHARGE = 1000000000;
	protected static final String GenericSeparator = ";";
	/**
	 * The minimum number of fields ParseGenericData accepts: version, global phone credit flag and
	 * maximum file size.
	 */
	protected static final int EXPECTED_GENERIC_DATA_SEGMENTS = 3;
	protected static final int FIVE_GENERIC_DATA_SEGMENTS = 5;
	/**
	 * Values of the status field in version 5 generic data; Status_Active is matched as a prefix,
	 * so both active variants count as active.
	 */
	protected static final String Status_Active = "active";
	protected static final String Status_Active_Normal = "active-normal";
	protected static final String Status_Active_Promo = "active-promo";
	protected static final String Status_Grace = "grace";
	protected static final String Status_Pre_Activation = "pre-activation";
	protected static final String Status_Quarantined = "quarantined";
	protected static final String Status_Suspended = "suspended";
	protected static final String Status_Terminated = "terminated";

    /**
     * Data types 11, 12 and 14 are charged at the TCP rate by GetDataMessageCoef.
     */
    public static boolean IsTCPMinUnitsType(int dataType)
    {
        return ((dataType == 11) ||
                (dataType == 12) ||
                (dataType == 14));
    }

    /**
     * Maps a data message type to the per-unit charge rate. Type 10 costs 0, 0 uses the text rate,
     * 1 voicemail, 2 SMS, and 11, 12 and 14 the TCP rate; any other type, such as 3 or 9, falls
     * back to the voicemail rate. Every rate is 0 while userInfo is null.
     */
    public static float GetDataMessageCoef(int dataType)
    {
        if (dataType == 10)
        {
            return 0;
        }
        else if (dataType == 0)
        {
            return GetTextMinUnits();
        }
        else if (dataType == 1)
        {
            return GetVmailMinUnits();
        }
        else if (dataType == 2)
        {
            return GetSMSMinUnits();
        }
        else if (IsTCPMinUnitsType(dataType))
        {
            return GetTcpMinUnits();
        }
        else
        {
            return GetVmailMinUnits();
        }
    }

    /**
     * Each rate getter reads from userInfo and returns 0 before login or after a failed info
     * request, so charges computed at that time come out as 0.
     */
    public static float GetTcpMinUnits(){
		return (userInfo == null) ? 0 : userInfo.GetTcpMinUnits();
	}
	public static float GetUdpMinUnits(){
		return (userInfo == null) ? 0 : userInfo.GetUdpMinUnits();
	}
	public static float GetTextMinUnits(){
		return (userInfo == null) ? 0 : userInfo.GetTextMinUnits();
	}
	public static float GetVmailMinUnits(){
		return (userInfo == null) ? 0 :userInfo.GetVmailMinUnits();
	}
	public static float GetSMSMinUnits(){
		return (userInfo == null) ? 0 : userInfo.GetSMSMinUnits();
	}

	public void SetBasePort(int basePort){

		if ( basePort > 0)
			BasePort = basePort;
		else
			BasePort = DefaultBasePort;
		
		Preferences.setInt(Preference.BasePort, BasePort);

		phonePort = BasePort;
		linePort = BasePort + 1;
		voiceServerPort = BasePort + 2;
		voipRouterPort = BasePort + 3;
		fileServerPort = BasePort + 4;
		infoPort = BasePort + 99;
		UDPBasePort = BasePort + 100;
	}

	public static int GetVoipRouterPort()
	{
		return voipRouterPort;
	}

	public int GetUDPBasePort(){
		return UDPBasePort;
	}

    /**
     * Logs the traffic of the UDP socket and the value userInfo.ChargeTotalUDPCost returns at the
     * UDP rate, then refreshes the status screen; nothing happens before userInfo exists. The
     * logged charge is scaled by 100 and truncated, so 0.057 appears as "5 (0.057)".
     */
    public static void PrintUDPUsage(String callType, UDP socket) {
        if (userInfo == null)
            return;

        Session.logMessage(callType, "Bytes Out: " + socket.GetByteCountOut());
        Session.logMessage(callType, "Bytes In : " + socket.GetByteCountIn());
        float charge = userInfo.ChargeTotalUDPCost(GetUdpMinUnits(), socket);
        Session.logMessage(callType, "Charge = " + (int) (charge * 100) + " (" + charge + ")");
        StatusActivity.UpdateScreen();
    }
    /**
     * TCP counterpart of PrintUDPUsage, using the caller's rate and charge type. The outgoing
     * request methods call it from their finally blocks, so traffic is accounted for even when a
     * request fails part way.
     */
    public static void PrintDataUsage(String callType, float minUnits, TCPSocket socket, DataChargeType chargeType) {
		if ( userInfo == null )
			return;

        Session.logMessage(callType, "Bytes Out: " + socket.GetByteCountOut());
		Session.logMessage(callType, "Bytes In : " + socket.GetByteCountIn());
        float charge = userInfo.ChargeTotalDataCost(minUnits, socket, chargeType);
		Session.logMessage(callType, "Charge = " + (int) (charge * 100) + " (" + charge + ")");
        StatusActivity.UpdateScreen();
	}

    /**
     * Download variant, charged through ChargeTotalMTDataCost; the Get*Message methods use it.
     */
    public static void PrintMTDataUsage(String callType, float minUnits, TCPSocket socket, DataChargeType chargeType) {
		if ( userInfo == null )
			return;

        Session.logMessage(callType, "Bytes Out: " + socket.GetByteCountOut());
		Session.logMessage(callType, "Bytes In : " + socket.GetByteCountIn());
		float charge = userInfo.ChargeTotalMTDataCost(minUnits, socket, chargeType);
		Session.logMessage(callType, "Charge = " + (int) (charge * 100) + " (" + charge + ")");
        StatusActivity.UpdateScreen();
	}

	/**
	 * Sets the static server address and ports, so a new instance changes them for every existing
	 * instance too.
	 */
	public ServerHub(String serverIp, int basePort){
		ServerIP = serverIp;
		SetBasePort(basePort);
	}
	
	/**
	 * Two-step signed exchange that loads userInfo. It returns the server's code when either step
	 * is refused, otherwise the user status held by UserInfoGeneric. userInfo is left null on
	 * every path except the successful one. An IOException clears userInfo and is rethrown; a
	 * NoSuchAlgorithmException is rethrown without clearing it.
	 */
	public int GetUserInfoMobileGeneric(long userExt, String terminalId, long billingId) throws IOException, NoSuchAlgorithmException{
		TCPSocket socket = null;
		int replyCode;
		try{
			socket = new TCPSocket(ServerIP, voiceServerPort);
			
			//Header
			HeaderSec getInfo = new HeaderSec(12, userExt, terminalId, billingId);
			// The first request goes out unsigned; the server answers with one status byte and, on
			// 200, a 4-byte little-endian salt.
			socket.Send(getInfo.data);
			
			replyCode = GetReplyCode(socket.ReadByte()); 
			if(replyCode != 200){
				userInfo = null;
				return replyCode;
			}
			
			// The salt is read as a little-endian int and mixed into the signature together with
			// the terminal PINs, the billing id and the user PIN.
			byte[] saltBytes = new byte[4];
			socket.Receive(saltBytes, saltBytes.length, TCPSocket.ConnectionTimeout);
			ByteBuffer salt = ByteBuffer.wrap(saltBytes);
			salt.order(ByteOrder.LITTLE_ENDIAN);
			
			//Info Sec
			long terminalPin1 = Preferences.getLong(Preference.TerminalPin1);
			long terminalPin2 = Preferences.getLong(Preference.TerminalPin2);
			long terminalPin3 = Preferences.getLong(Preference.TerminalPin3);
			long userPin = Preferences.getLong(Preference.UserPIN);
			
			byte[] infoData = LibSec.CreateUserInfoSignature(terminalPin1, terminalPin2, terminalPin3, salt.getInt(), billingId, userPin);
			// Only blank generic data is sent here, so this request never carries location fields,
			// whatever the tracking settings are.
			String genericData = GetBlankGenericData(false);
			byte[] genericDataBytes = genericData.getBytes();
			short size = (short) genericDataBytes.length;
			// Payload layout: signature bytes, a 2-byte little-endian length, then the generic
			// data; a 150-byte generic string makes the buffer the signature length plus 152.
			byte[] combinedData = new byte[infoData.length + 2 + size]; 
			ByteBuffer bytes = ByteBuffer.wrap(combinedData);
			bytes.order(ByteOrder.LITTLE_ENDIAN);
			bytes.put(infoData);
			bytes.putShort(size);
			bytes.put(genericDataBytes);
			socket.Send(combinedData);
			
			replyCode = GetReplyCode(socket.ReadByte());
			if(replyCode != 200){
                // A refusal at this step is also stored as the user status, unlike a refusal of
                // the header.
                UserInfoGeneric.SetUserStatus("ServerHub.GetUserInfoMobileGeneric()", replyCode);
                userInfo = null;
				return replyCode;
			}
			byte[] userInfoData = new byte[1024];
			// Reads up to 76 bytes of fixed user info into a larger buffer. The socket is also
			// handed to UserInfoGeneric before the finally block closes it.
			int bytesReceived = socket.Receive(userInfoData, 76, TCPSocket.ConnectionTimeout);//UserInfo Generic
			if ( bytesReceived > 0 ){
                userInfo = new UserInfoGeneric(socket, userInfoData, bytesReceived);
                CallManager.UpdateLastActive();
				return UserInfoGeneric.GetUserStatus();
			}
			
		} catch (IOException ex ){
			userInfo = null;
			Session.logMessage(logTag, "GetUserInfoMobileGeneric Failed", ex);
			throw ex;
		} catch ( NoSuchAlgorithmException ex ){
			Session.logMessage(logTag, "NoSuchAlgorithmException!", ex);
			throw ex;
		} finally {
			if ( socket != null )
				socket.Close();
		}
		// Reached when the 200 reply is followed by no user-info bytes: replyCode is then 200, but
		// userInfo is cleared.
		userInfo = null;
		return replyCode;	
	}
	/**
	 * Builds the generic string with the eight location and timezone fields left empty: the
	 * version, nine separators, then the phone data. This keeps field positions identical to
	 * GetGenericData. Version 9 appends a final 1 or 0 sync flag after the phone data's trailing
	 * separator.
	 */
	protected String GetBlankGenericData(boolean sendSync){
		int generic = Session.GenericVersion;
		String genericData = generic + GenericSeparator + GenericSeparator + GenericSeparator + GenericSeparator //Version, GPS Provider, GPS Latitude, GPS Longitude
			+ GenericSeparator + GenericSeparator + GenericSeparator + GenericSeparator + GenericSeparator + GetPhoneData(); //GPS Accuracy, GPS Bearing, GPS Speed, GPS Altitude, Timezone offset
		
		if ( generic == 9)
			genericData += (sendSync)?1:0; //Send sync data
		return genericData;
	}
	/**
	 * Eight phone and app fields, each followed by a separator, so the result always ends with ";"
	 * and a field appended after it starts cleanly.
	 */
	protected String GetPhoneData(){
		return Build.MANUFACTURER + GenericSeparator //Phone Manufacturer
			+ Build.BRAND + GenericSeparator //Phone Brand
			+ Build.MODEL + GenericSeparator //Phone Model Name
			+ Build.VERSION.RELEASE + GenericSeparator //Android OS Version
			+ Session.IMEI + GenericSeparator //IMEI Number
			+ Session.SimNumber + GenericSeparator //SIM Number
			+ Session.AppVersion + GenericSeparator //Application Version
			+ Session.StorePlatform + GenericSeparator; //Store Platform
	}
	/**
	 * Same layout as GetBlankGenericData, filled with the last stored GPS values and the current
	 * timezone offset.
	 */
	protected String GetGenericData(boolean sendSync){
		int generic = Session.GenericVersion;
		Session.logMessage(logTag, "Read Generic Version: " + Session.GenericVersion);
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance(tz);
		long timeStamp = cal.getTimeInMillis();
		// Offset in milliseconds, including any daylight saving in effect now; a zone two hours
		// ahead of UTC gives 7200000.
		int offset = tz.getOffset(timeStamp);
		
		String genericData = generic + GenericSeparator + Preferences.getInt(Preference.GPSProvider) + GenericSeparator + Preferences.getFloat(Preference.GPSLatitude) + GenericSeparator + Preferences.getFloat(Preference.GPSLongitude) //Version, GPS Provider, GPS Latitude, GPS Longitude
			+ GenericSeparator + Preferences.getFloat(Preference.GPSAccuracy) + GenericSeparator + Preferences.getFloat(Preference.GPSBearing) + GenericSeparator + Preferences.getFloat(Preference.GPSSpeed) //GPS Accuracy, GPS Bearing, GPS Speed
			+ GenericSeparator + Preferences.getFloat(Preference.GPSAltitude) + GenericSeparator + offset + GenericSeparator + GetPhoneData(); //GPS Altitude, Timezone offset
		
		if ( generic == 9)
			genericData += (sendSync)?1:0; //Send sync data
		return genericData;
	}
	
	/**
	 * Polls the info port over UDP for news and status, optionally sending location. Returns 23
	 * when userInfo reports no outgoing credit at the UDP rate, and the first byte of the server's
	 * packet when one arrives. Otherwise it returns -2, which also covers a null userInfo because
	 * every exception is caught and logged.
	 */
	public int GetUserNewsMobileGeneric(String terminalId, long billingId, boolean sendLocationData, boolean showSync){
        UDP socket = null;
        int replyCode = -2;
		try{
            if (userInfo.IsOutOfMessageCreditOutgoing(GetUdpMinUnits()))
                return 23;

            socket = new UDP(ServerIP, infoPort, 10000, false);
			
			String genericData = null;
			// Location is attached only when tracking is both allowed (set by ParseGenericData)
			// and enabled, and the caller reports a change. Attaching it clears the changed flag,
			// so later polls send blank fields until the location moves again.
			if ( Preferences.getBoolean(Preference.TrackingAllowed) && Preferences.getBoolean(Preference.EnableTracking) ){
				if ( sendLocationData ){
					Session.logMessage(logTag, "Attaching location information.");
					genericData = GetGenericData(showSync);
					CallManager.SetLocationChanged(false);
				} else {
					genericData = GetBlankGenericData(showSync);
					Session.logMessage(logTag, "Location has not been changed.");
				}
			} else {
				genericData = GetBlankGenericData(showSync);
				Session.logMessage(logTag, "Tracking is disabled.");
			}
			byte[] genericDataBytes = genericData.getBytes();
			short size = (short) genericDataBytes.length;
			
			//UDP Buffer
			byte[] request = new byte[42 + size];
			// The 42-byte prefix is the session header plus the 2-byte length, which assumes a
			// 40-byte header, the same size CheckUserExt's 48-byte buffer relies on.
			ByteBuffer buffer = ByteBuffer.wrap(request);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			//Header
			SessionHeader data = new SessionHeader(userInfo.sessionId, InstructionsVoiceServer.GetUserNewsMobileGeneric, userInfo.GetUserExt() ,terminalId, billingId);
			buffer.put(data.data);
			buffer.putShort(size);
			if ( size > 0 )
				buffer.put(genericDataBytes);
			
			socket.SendPacket(request, request.length);
			// ReceivePacket returns null after the 10000 ms timeout set when the socket was
			// opened. In that case the reply stays -2.
			DatagramPacket packet = socket.ReceivePacket(1024); //Waits up to the socket timeout, else null
			if ( packet != null ){
				// Only the first byte is read here as the reply code; on 200 the whole receive
				// buffer is handed to UserNewsMobileGeneric.
				byte[] byteData = packet.getData();
				replyCode = Convert.ByteToInt(byteData[0]);
				if ( !UserInfoGeneric.IsGenericDataStatus() ){
					UserInfoGeneric.SetUserStatus("GetUserNewsMobileGeneric", replyCode);
				}
				if ( replyCode == 200 ){
					new UserNewsMobileGeneric(byteData);
				}
			} else {
				Session.logMessage(logTag, "UDP Packet was null in GetUserNewsMobileGeneric()");
			}
			
		} catch ( Exception ex){
			Session.logMessage(logTag, "GetUserNewsGeneric Exception", ex);
		} finally {
            // Usage is charged for any socket that was opened, including when no reply arrived.
            if ( socket != null ) {
				PrintUDPUsage( "GetUserNewsMobileGeneric", socket );
                socket.Close();
            }
		}
		return replyCode;
	}
	
	/**
	 * Sends an SMS through the VoIP router in two signed steps and returns the final reply byte.
	 * It returns -2 when not logged in and 6 on any exception. The signature covers the
	 * destination number with a salt the server sends after the first 200.
	 */
	public int PutUserSMS(String terminalId, long billingId, long destinationExtension, String message){
		TCPSocket socket = null;
		int replyCode;
		try {
			if(!Session.IsLoggedIn())
				return -2;
			
			socket = new TCPSocket(ServerIP, voipRouterPort);
			RequestPutSMSSec req = new RequestPutSMSSec(userInfo.sessionId, userInfo.GetUserExt(), terminalId, billingId);
			
			socket.Send(req.data);
			replyCode = GetReplyCode(socket.ReadByte());
			CallManager.UpdateLastActive();
			if(replyCode == 200){
				byte[] signature = GetSignature(socket, destinationExtension);
				byte[] messageData = message.getBytes();
				short messageLength = (short) messageData.length;
				
				//30 = long + signature + short
				byte[] combinedData = new byte[30 + messageLength];
				ByteBuffer buffer = ByteBuffer.wrap(combinedData);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(destinationExtension);//8
				buffer.put(signature);//20
				buffer.putShort(messageLength);//2
				buffer.put(messageData);//(messageLength)
				
				socket.Send(combinedData);
				
				replyCode = GetReplyCode(socket.ReadByte());
			}
			
		} catch (Exception ex) {
			Session.logMessage(logTag, "PutUserSMS Exception:", ex);
			replyCode = 6;
		} finally {
			if(socket != null){
				// Charged at the SMS rate whether or not the send succeeded.
				PrintDataUsage("PutUserSMS", GetSMSMinUnits(), socket, DataChargeType.DATA);
				socket.Close();
			}
		}
		return replyCode;
	}

	/**
	 * Uploads an encoded data message and returns the last reply code, -2 when not logged in or 6
	 * on failure. One salt is used both for the destination signature and, when signTwice is set,
	 * for a second signature over the message bytes that is appended at the end. A 201 reply is
	 * followed by the charge the server applied.
	 */
	public int PutUserDataMessage(String terminalId, long billingId,
			long destinationExtension, RawDataMessage dataMessage, int type, boolean signTwice) {
		TCPSocket socket = null;
		int replyCode = 6;
		float dataCoef = 0;
		try {
			if(!Session.IsLoggedIn())
				return -2;
			
			socket = new TCPSocket(ServerIP, voipRouterPort);
			RequestPutDataMessageSec req = new RequestPutDataMessageSec(userInfo.sessionId, userInfo.GetUserExt(), terminalId, billingId);
			
			socket.Send(req.data);
			replyCode = GetReplyCode(socket.ReadByte());
			CallManager.UpdateLastActive();
			if(replyCode == 200){
				// The salt is read once here, rather than through GetSignature(socket, ...),
				// because GetSignature2 needs the same value.
				int salt = GetSalt(socket);
				byte[] signature = GetSignature(salt, destinationExtension);
				
				int messageLength = dataMessage.GetLength();
				// Layout: 8-byte destination, 20-byte signature, 4-byte length, the body, then an
				// optional 20-byte second signature; a 1000-byte body signed twice makes 1052
				// bytes.
				byte[] combinedData = new byte[32 + messageLength + (signTwice?20:0)];
				ByteBuffer buffer = ByteBuffer.wrap(combinedData);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(destinationExtension);//8
				buffer.put(signature);//20
				buffer.putInt(messageLength);//4
				buffer.put(dataMessage.GetBytes());
				if(signTwice){
					byte[] signature2 = GetSignature2(salt, dataMessage.GetBytes());
					buffer.put(signature2);//20
				}
				socket.Send(combinedData);
				
				// Bodies over LargeMessage wait for the reply with
				// TCPSocket.SendMessageInitialTimeout; smaller ones use ReadByte's default wait.
				if(messageLength > LargeMessage)
					replyCode = GetReplyCode(socket.ReadByteWithTimeout(TCPSocket.SendMessageInitialTimeout));
				else
					replyCode = GetReplyCode(socket.ReadByte());
				
				// The rate is chosen only after the upload, so a failure before this line leaves
				// it at 0 and the finally block charges at rate 0.
				dataCoef = GetDataMessageCoef(type);
				if(replyCode == 201){
					byte[] creditData = new byte[4];
					socket.Receive(creditData, creditData.length, TCPSocket.ConnectionTimeout);
					ByteBuffer creditBuffer = ByteBuffer.wrap(creditData);
					creditBuffer.order(ByteOrder.LITTLE_ENDIAN);
					int credit = creditBuffer.getInt();
					// Charges below NO_ROUTE_CHARGE are deducted from the balance. Exactly
					// NO_ROUTE_CHARGE stores a local no-route notice in that conversation. Both
					// that value and anything larger switch the usage charge to the TCP rate.
					if(credit < NO_ROUTE_CHARGE){
						userInfo.DecreaseCredit(credit);
					} else if ( credit == NO_ROUTE_CHARGE ){
						dataCoef = userInfo.GetTcpMinUnits();
                        String sqLiteDate = Convert.GetGMTString(Calendar.getInstance());
						Session.WriteMessageToDb(new DbMessage("+"+destinationExtension, 0, Session.AppStrings.Text_No_Route_SMS, (byte)0, sqLiteDate, sqLiteDate, 255, true, "", ""));
					} else {
						dataCoef = userInfo.GetTcpMinUnits();
					}
				}
			} 
		} catch (Exception ex) {
			Session.logMessage(logTag, "PutUserDataMessage Exception:", ex);
			replyCode = 6;
		} finally {
			if(socket != null){
				PrintDataUsage("PutDataMessage", dataCoef, socket, DataChargeType.DATA);
				socket.Close();
			}
		}
		
		return replyCode;
	}
	
	/**
	 * Same two-step signed exchange and 30-byte prefix as PutUserSMS, sent as a text request and
	 * charged at the text rate.
	 */
	public int PutUserMessage(String terminalId, long billingId,
			long destinationExtension, String message) {
		TCPSocket socket = null;
		int replyCode = 6;
		try {
			if(!Session.IsLoggedIn())
				return -2;
			
			socket = new TCPSocket(ServerIP, voipRouterPort);
			RequestPutTextMessageSec req = new RequestPutTextMessageSec(userInfo.sessionId, userInfo.GetUserExt(), terminalId, billingId);
			
			socket.Send(req.data);
	        replyCode = GetReplyCode(socket.ReadByte());
	        CallManager.UpdateLastActive();
			if(replyCode == 200){
				byte[] signature = GetSignature(socket, destinationExtension);
				byte[] messageData = message.getBytes();
				short messageLength = (short) messageData.length;
				
				//30 = long + signature + short
				byte[] combinedData = new byte[30 + messageLength];
				ByteBuffer buffer = ByteBuffer.wrap(combinedData);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(destinationExtension);//8
				buffer.put(signature);//20
				buffer.putShort(messageLength);//2
				buffer.put(messageData);//(messageLength)
				
				socket.Send(combinedData);
				
				replyCode = GetReplyCode(socket.ReadByte());
			} 
		} catch (Exception ex) {
			Session.logMessage(logTag, "PutUserTextMessage Exception:", ex);
			replyCode = 6;
		} finally {
			if(socket != null){
				PrintDataUsage("PutUserMessage", GetTextMinUnits(), socket, DataChargeType.DATA);
				socket.Close();
			}
		}
		
		return replyCode;
	}
	
	/**
	 * Reads the whole file before contacting the server, then sends it after the signed prefix,
	 * with the file size as the 16-bit length field. The socket is opened before the file is read,
	 * so a missing file still leads to a charged and closed socket and a return value of 6.
	 */
	public int PutUserVoicemail(String terminalId, long billingId,
			long destinationExtension, String filename) {
		TCPSocket socket = null;
		int replyCode = 6;
		try {
			if(!Session.IsLoggedIn())
				return -2;
			
			socket = new TCPSocket(ServerIP, voipRouterPort);
			File file = new File(filename);
		    final FileInputStream fis = new FileInputStream(file);
		    byte[] vmailData = new byte[(int)file.length()];
		    fis.read(vmailData);
		    fis.close();
			short vmailSize = (short)file.length();
			
			RequestPutVoicemailSec req = new RequestPutVoicemailSec(userInfo.sessionId, userInfo.GetUserExt(), terminalId, billingId);
			
			socket.Send(req.data);
			replyCode = GetReplyCode(socket.ReadByte());
			CallManager.UpdateLastActive();
			if(replyCode == 200){
				byte[] signature = GetSignature(socket, destinationExtension);
				//30 = long + signature + short, followed by the file
				byte[] combinedData = new byte[(int) (30 + file.length())];
				ByteBuffer buffer = ByteBuffer.wrap(combinedData);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(destinationExtension);//8
				buffer.put(signature);//20
				buffer.putShort(vmailSize);//2
				buffer.put(vmailData);//(file.length)
				
				socket.Send(combinedData);
				
				replyCode = GetReplyCode(socket.ReadByte());
			} 
		} catch (Exception ex) {
			Session.logMessage(logTag, "PutUserVoicemail Exception:", ex);
			replyCode = 6;
		} finally {
			if(socket != null){
				PrintDataUsage("PutUserVoicemail", GetVmailMinUnits(), socket, DataChargeType.DATA);
				socket.Close();
			}
		}
		return replyCode;
	}
	
	/**
	 * Downloads one pending data message from the file server, decodes its segments, and either
	 * stores it or acts on control segments. Codes: 9 when not logged in; a non-200 server reply
	 * as received; 6 for a negative length or any exception; 23 for too little credit or a
	 * suspended account; 14 for an unknown segment set; 1001 for a balance refresh; otherwise 200.
	 * A message is returned only when stored or for type 10.
	 */
	public DbMessageWithReply GetUserDataMessageSizeAndDataMessage(String terminalId, long billingId){
		TCPSocket socket = null;
		int replyCode;
		float dataCoef = 0;
        String from = null;
        String path = "";
		String messageString = "[None]";
		byte messageType;
		int isSMS = 255;
		long userId, fromUserExt;
		String sqLiteDate, serverDate;
		DbMessage message = null;
		float cost;
		try {
			if(!Session.IsLoggedIn()){
				return new DbMessageWithReply(9, null);
			}
			socket = new TCPSocket(ServerIP, fileServerPort);
			
			RequestGetDataMessageSizeAndDataMessage req = new RequestGetDataMessageSizeAndDataMessage(userInfo.sessionId, userInfo.GetUserExt() , terminalId, billingId);
			
			socket.Send(req.data);
			replyCode = GetReplyCode(socket.ReadByte());
			CallManager.UpdateLastActive();
			
			if(replyCode == 200){
				// The signed payload is the user's own extension, which is sent back with the
				// signature in a 28-byte reply.
				byte[] signature = GetSignature(socket, userInfo.GetUserExt());
				
				//28 = long + signature
				byte[] replyData = new byte[28];
				ByteBuffer buffer = ByteBuffer.wrap(replyData);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(userInfo.GetUserExt());//8
				buffer.put(signature);//20
				
				socket.Send(replyData);
				
				replyCode = GetReplyCode(socket.ReadByte());
				if(replyCode == 200){
					Session.logMessage(logTag, "Request Reply = " + replyCode);
					// 5 bytes: a 4-byte little-endian body length and a 1-byte message type, used
					// to price the download before accepting it.
					byte[] data = new byte[5];
					socket.Receive(data, data.length, TCPSocket.ConnectionTimeout);
					ByteBuffer responseBuffer = ByteBuffer.wrap(data);
					responseBuffer.order(ByteOrder.LITTLE_ENDIAN);
					
					int length = responseBuffer.getInt();
                    messageType = responseBuffer.get();
					// A negative length, or too little credit for this length at this type's rate,
					// is answered with 0x05 and ends the exchange without reading the body.
					// Otherwise 0xC8 (200) asks for it.
					if (length < 0) {
						socket.Send((byte)0x05);
						return new DbMessageWithReply (6, null);
					}
					float coef = GetDataMessageCoef(messageType);
					cost = userInfo.GetDownloadMessageCost(coef, length);
					if(userInfo.IsOutOfMessageCreditIncoming(cost)){
						socket.Send((byte)0x05);
						return new DbMessageWithReply(23, null);
					}
					socket.Send((byte)0xC8);
					// Reads the body in chunks of at most LargeMessage bytes until the full length
					// has arrived. A 20000-byte body needs at least three reads (8000, 8000,
					// 4000), and short reads just loop again.
					byte[] chunk = new byte[Math.min(length, LargeMessage)];
					ByteArrayOutputStream receivedMessage = new ByteArrayOutputStream(chunk.length);
					int messageSegmentBytesRead = 0;
					while(messageSegmentBytesRead < length){
						int bytesRead = socket.Receive(chunk, 0, 
								Math.min(chunk.length, length-messageSegmentBytesRead), TCPSocket.ConnectionTimeout);
						receivedMessage.write(chunk, 0, bytesRead);
						messageSegmentBytesRead += bytesRead;
					}
					byte[] dataMessage = receivedMessage.toByteArray();
					
					// The body is followed by three 8-byte little-endian values: the number the
					// message is filed under, a .NET binary date, and the individual sender used
					// for group messages. The second 0xC8 acknowledges receipt before the content
					// is processed, so a message that later fails to save has still been
					// acknowledged.
					byte[] userIdBytes = new byte[8];
					byte[] binDateBytes = new byte[8];
					byte[] fromBytes = new byte[8];
					socket.Receive(userIdBytes, userIdBytes.length, TCPSocket.ConnectionTimeout);
					socket.Receive(binDateBytes, binDateBytes.length, TCPSocket.ConnectionTimeout);
					socket.Receive(fromBytes, fromBytes.length, TCPSocket.ConnectionTimeout);
					socket.Send((byte)0xC8);
					
					userInfo.ResetMinCreditRequiredForDownload(messageType);
					// The -7 tested below is the status ParseGenericData assigns to "suspended";
					// any other status keeps every message.
					buffer = ByteBuffer.wrap(userIdBytes);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					userId = RequestGetRealTimeMessage.ReplaceNumbers(buffer.getLong());
					
					// Suspended accounts only keep messages from 9991 numbers
					if (userInfo != null && (UserInfoGeneric.GetUserStatus() != -7
							|| String.valueOf(userId).startsWith("9991"))) {
					
						buffer = ByteBuffer.wrap(binDateBytes);
						buffer.order(ByteOrder.LITTLE_ENDIAN);
						long binDate = buffer.getLong();
						sqLiteDate = Convert.GetGMTString(Calendar.getInstance());
						Calendar dateFromServer = ConvertDotNetToJavaDate(binDate);
						serverDate = Convert.GetGMTString(dateFromServer);
						String completeNumber = callDetails.CompleteInboundPhoneNumber(String.valueOf(userId)); 	
						MessagesFragment.SetContactUserext(completeNumber);
						message = null;
						buffer = ByteBuffer.wrap(fromBytes);
						buffer.order(ByteOrder.LITTLE_ENDIAN);
						fromUserExt = buffer.getLong();
						
						// Segment types are tested in the order 0, 1, 3, 4, 5, 9, and the first
						// one present decides the stored text, path and type; a body carrying both
						// type 0 and type 3 is stored as text.
						RawDataMessage rawDataMessage = new RawDataMessage(dataMessage);
						from = null;
						path = "";
						messageString = "[None]";
                        isSMS = 255;
						
						if(rawDataMessage.HasType((byte) 0))
						{
							messageString = new String(rawDataMessage.GetMessageString());
							messageType = 0;
							path = null;
						}
						else if(rawDataMessage.HasType((byte) 1))
						{
							messageString = Convert.EncloseInSquareBrackets(Session.AppStrings.Text_Voicemail);
							path = rawDataMessage.GetVoicemailPath(String.valueOf(userId));
							messageType = 1;
							isSMS = 0;
						}
						else if(rawDataMessage.HasType((byte) 3))
						{
							messageString = Convert.EncloseInSquareBrackets(Session.AppStrings.TEXT_IMAGE);
							path = rawDataMessage.GetImagePath();
							messageType = 3;
						}
						else if(rawDataMessage.HasType((byte) 4))
						{
							messageString = Convert.EncloseInSquareBrackets(Session.AppStrings.TEXT_IMAGE);
							path = rawDataMessage.GetImagePath();
							messageType = 4;
						}
						else if(rawDataMessage.HasType((byte) 5))
						{
							messageString = Convert.EncloseInSquareBrackets(Session.AppStrings.TEXT_VIDEO);
							path = rawDataMessage.GetMP4Path();
							messageType = 5;
							isSMS = 0;
						}
						else if(rawDataMessage.HasType((byte) 9)){
							if ( userInfo.HasDataSegmentPermission(9)) {
								RawDataMessageSegment segment = null;
								DataMessageSegment filenameSegment = null;
								DataMessageSegmentBinary binSegmentFile = null;
								String fileName = null;
								if (rawDataMessage.HasType((byte) 8)) {
									segment = rawDataMessage.GetSegmentByType((byte) 8);
									filenameSegment = new DataMessageSegmentFilename(segment.GetData());
								}
								
								if (filenameSegment != null) {
									fileName = filenameSegment.toString();
									if (fileName != null && !fileName.equalsIgnoreCase("")) {
										segment = rawDataMessage.GetSegmentByType((byte) 9);
										binSegmentFile = new DataMessageSegmentBinary(segment.GetData(), fileName);
										binSegmentFile.WriteFile(completeNumber);
										messageString = Convert.EncloseInSquareBrackets(Session.AppStrings.TEXT_FILE);
										path = binSegmentFile.GetFilePath();
										messageType = 9;
									}
								}
							}
						}
						else if(!rawDataMessage.HasType((byte) 6))
						{
							// Reached when none of the content types 0, 1, 3, 4, 5 or 9 is present
							// and there is no type 6 segment. Each branch here returns before
							// dataCoef is set, so the download is charged at rate 0.
							if(rawDataMessage.HasType((byte) 10))
							{
								messageType = 10;
								message = new DbMessage(completeNumber, 0, messageString, messageType, sqLiteDate, serverDate, isSMS, true, path, from);
								return new DbMessageWithReply(200, message);
							}
							else if(rawDataMessage.HasType((byte) 11))
							{
								Session.waitingForBalance = false;
								RawDataMessageSegment creditRefreshData = rawDataMessage.GetSegmentByType((byte) 11);
								float creditBalance = new DataMessageSegmentCreditRefresh(creditRefreshData.GetData()).GetCreditBalance();
								userInfo.ForceSetCreditBalance(creditBalance);
								return new DbMessageWithReply(1001, message);
							}
							else if(rawDataMessage.HasType((byte) 15))
							{
								RawDataMessageSegment flagsData = rawDataMessage.GetSegmentByType((byte) 15);
								DataMessageSegmentByteFlag flags = new DataMessageSegmentByteFlag(flagsData.GetData());
								
								// Flag bit 0 blocks the user and opens the user details page; the
								// message itself is not stored.
								if(flags.IsFlagSet(0))
								{
									Preferences.setBoolean(Preference.BlockUser, true);
									Session.ShowEnterUserDetailsPage();
								}
								message = null;
								return new DbMessageWithReply(200, message);
							}
							else
							{
								return new DbMessageWithReply(14, null);
							}
						}
						
						// A type 6 segment supplies the sender name stored with an individual
						// message and on its conversation.
						if(rawDataMessage.HasType((byte) 6)){
							RawDataMessageSegment fromData = rawDataMessage.GetSegmentByType((byte) 6);
							DataMessageSegmentFrom fromSegment = new DataMessageSegmentFrom(fromData.GetData());
							if(fromSegment != null){
								from = fromSegment.toString();
							}
						}
						if(rawDataMessage.HasType((byte) 10)) {
							RawDataMessageSegment creditData = rawDataMessage.GetSegmentByType((byte) 10);
							DataMessageSegmentCreditUpdate updateSegment = new DataMessageSegmentCreditUpdate(creditData.GetData());
							if(updateSegment != null){
								try {
									// A negative balance in a type 10 credit-update segment
									// triggers a fresh login and re-registration. Otherwise a forced
									// sync task is started, and further balance update
									// checks are skipped.
									if ( updateSegment.GetCreditBalance() < 0 ){
										StatusActivity.LoginAndReregister();
									} else {
										Session.IgnoreBalanceUpdateCheck = true;
										SyncTask syncTask = new SyncTask(false);
										syncTask.Execute(new Integer[]{SyncTask.FORCE_SYNC});
									}
									StatusActivity.UpdateScreen();
								} catch(Exception ex){
									Session.logMessage(logTag, "Credit Update failed:", ex);
								}
							}
						}
						// Numbers recognised by GroupTextMessage are stored with the individual
						// sender's extension; others are stored as individual messages with the
						// optional from name.
						if(GroupTextMessage.IsGroupMessage(String.valueOf(userId))){
							// Group message
							message = new GroupTextMessage(completeNumber, fromUserExt, messageString, messageType, sqLiteDate, serverDate, isSMS, true, path);
						} else {
							// Individual Message
							message = new DbMessage(completeNumber, 0, messageString, messageType, sqLiteDate, serverDate, isSMS, true, path, from);
						}
						Session.WriteMessageToDb(message);
						
						// A message carrying a credit update is charged at the type 10 rate, which
						// is 0, whatever its content type.
						if(rawDataMessage.HasType((byte) 10)) {
							dataCoef = GetDataMessageCoef(10);
						} else {
							dataCoef = GetDataMessageCoef(messageType);
						}
						long conversationId = Session.GetConversationId(completeNumber);
						Session.UpdateChatLatestMessageDateAndIsSMS(conversationId, sqLiteDate, false);
						if(from != null)
							Session.UpdateChatFromField(conversationId, from);	
						return new DbMessageWithReply(200, message);
					}
					else
					{
						Session.logMessage(logTag, "Account suspended. Message not saved.");
						return new DbMessageWithReply(23, null);
					}
				} 
				return new DbMessageWithReply(replyCode, null);
			} 
			return new DbMessageWithReply(replyCode, null);
		} catch (Exception ex) {
			Session.logMessage(logTag, "GetUserDataMessage Exception:", ex);
			return new DbMessageWithReply(6, null);
		} finally {
			if(socket != null){
				PrintMTDataUsage("GetUserDataMessage", dataCoef, socket, DataChargeType.DATA);
				socket.Close();
			}
		}
	}

	/**
	 * Downloads one pending text. Credit is checked before connecting against a single unit at the
	 * text rate, since the real length is only known later. Returns -2 when not logged in and 23
	 * without credit. Returns 6 for a negative length or any exception, the server's code when it
	 * refuses, otherwise 200 with the stored message.
	 */
	public DbMessageWithReply GetUserTextMessage(String terminalId, long billingId) {
		TCPSocket socket = null;
		int replyCode;
		long from, senderUserExt;
		String sqLiteDate, serverDate;
		try {
			if(!Session.IsLoggedIn())
				return new DbMessageWithReply(-2, null);
			float cost = userInfo.GetDownloadMessageCost(GetTextMinUnits(), 1);
			if(userInfo.IsOutOfMessageCreditIncoming(cost))
				return new DbMessageWithReply(23, null);
			socket = new TCPSocket(ServerIP, fileServerPort);
			
			RequestGetTextMessageSec req = new RequestGetTextMessageSec(userInfo.sessionId, userInfo.GetUserExt(), terminalId, billingId);
			
			socket.Send(req.data);
			replyCode = GetReplyCode(socket.ReadByte());
			CallManager.UpdateLastActive();
			if(replyCode == 200){
				byte[] signature = GetSignature(socket, userInfo.GetUserExt());
				
				//28 = long + signature
				byte[] combinedData = new byte[28];
				ByteBuffer buffer = ByteBuffer.wrap(combinedData);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(userInfo.GetUserExt());//8
				buffer.put(signature);//20
				
				socket.Send(combinedData);
				replyCode = GetReplyCode(socket.ReadByte());
				if(replyCode == 200){
					
					// The 2-byte little-endian length is followed by the body; the loop keeps
					// reading at the current offset until that many bytes have arrived.
					byte[] dataBuff = new byte[2];
					socket.Receive(dataBuff, dataBuff.length, TCPSocket.ConnectionTimeout);
					ByteBuffer size = ByteBuffer.wrap(dataBuff);
					size.order(ByteOrder.LITTLE_ENDIAN);
					int length = Convert.SignedShortToInt(size.getShort());
					if(length < 0){
						return new DbMessageWithReply(6, null);
					}
					
					byte[] message = new byte[length];
					int bytesRead = 0;
					while(bytesRead < length){
						bytesRead += socket.Receive(message, bytesRead, length-bytesRead, TCPSocket.ConnectionTimeout);
					}					
					
					byte[] userIdBytes = new byte[8];
					byte[] binDateBytes = new byte[8];
					byte[] senderUserExtBytes = new byte[8];
					
					socket.Receive(userIdBytes, userIdBytes.length, TCPSocket.ConnectionTimeout);
					socket.Receive(binDateBytes, binDateBytes.length, TCPSocket.ConnectionTimeout);
					socket.Receive(senderUserExtBytes, senderUserExtBytes.length, TCPSocket.ConnectionTimeout);

					buffer = ByteBuffer.wrap(userIdBytes);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					from = buffer.getLong();
					
					buffer = ByteBuffer.wrap(binDateBytes);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					
					long binDate = buffer.getLong();
					sqLiteDate = Convert.GetGMTString(Calendar.getInstance());
					Calendar dateFromServer = ConvertDotNetToJavaDate(binDate);
					serverDate = Convert.GetGMTString(dateFromServer);
					
					//Inform server that the text has been received
					socket.Send((byte)0xC8);

					// Decoded with the platform default charset, matching the getBytes() call
					// PutUserMessage uses when sending.
					String messageString = new String(message);
					DbMessage dbMessage;
					String completeNumberString = callDetails.CompleteInboundPhoneNumber(String.valueOf(from));
					MessagesFragment.SetContactUserext(completeNumberString);
					
					buffer = ByteBuffer.wrap(senderUserExtBytes);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					senderUserExt = buffer.getLong();
					
					if(GroupTextMessage.IsGroupMessage(String.valueOf(from))){
						// Group message
						dbMessage = new GroupTextMessage(completeNumberString, senderUserExt,
								messageString, (byte) 0, sqLiteDate, serverDate, 255, true, "");
					} else {
						// Individual message
						dbMessage = new DbMessage(completeNumberString, 0, messageString,
								(byte) 0, sqLiteDate, serverDate, 255, true, "", "");
					}
					Session.WriteMessageToDb(dbMessage);
					long conversationId = Session.GetConversationId(completeNumberString);
					Session.UpdateChatLatestMessageDateAndIsSMS(conversationId, sqLiteDate, false);
					// A number that sent a text through the service is recorded as an app user.
					if(!Session.IsAppUser(completeNumberString)){
						Session.AddNumberToAppUsers(completeNumberString);
					}
					return new DbMessageWithReply(200, dbMessage);
				} 
				return new DbMessageWithReply(replyCode, null);
			} 
			return new DbMessageWithReply(replyCode, null);
		} catch (Exception ex) {
			Session.logMessage(logTag, "GetUserTextMessage Exception:", ex);
			return new DbMessageWithReply(6, null);
		} finally {
			if(socket != null){
				PrintMTDataUsage("GetUserTextMessage", GetTextMinUnits(), socket, DataChargeType.DATA);
				socket.Close();
			}
		}
	}

	/**
	 * Same exchange as GetUserTextMessage, but the body is written to a file in the voicemail
	 * inbox and the stored message points to that file. Not logged in returns 9 here, and a failed
	 * file write returns 6 after the server has already been acknowledged.
	 */
	public DbMessageWithReply GetUserVoicemail(String terminalId, long billingId) {
		TCPSocket socket = null;
		int replyCode;
		long from, senderUserExt;
		String sqLiteDate, serverDate;
		try {
			if(!Session.IsLoggedIn())
				return new DbMessageWithReply(9, null);
			float cost = userInfo.GetDownloadMessageCost(GetVmailMinUnits(), 1);
			if(userInfo.IsOutOfMessageCreditIncoming(cost))
				return new DbMessageWithReply(23, null);
			socket = new TCPSocket(ServerIP, fileServerPort);
			RequestGetVoicemailSec req = new RequestGetVoicemailSec(userInfo.sessionId, userInfo.GetUserExt(), terminalId, billingId);

			socket.Send(req.data);
			replyCode = GetReplyCode(socket.ReadByte());
			CallManager.UpdateLastActive();
			if(replyCode == 200){
				
				byte[] signature = GetSignature(socket, userInfo.GetUserExt());
				
				//28 = long + signature
				byte[] combinedData = new byte[28];
				ByteBuffer buffer = ByteBuffer.wrap(combinedData);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(userInfo.GetUserExt());//8
				buffer.put(signature);//20
				
				socket.Send(combinedData);			
				replyCode = GetReplyCode(socket.ReadByte());
				
				if(replyCode == 200){
					Session.logMessage(logTag, "Request Reply = " + replyCode);
					byte[] dataBuff = new byte[2];
					socket.Receive(dataBuff, dataBuff.length, TCPSocket.ConnectionTimeout);
					ByteBuffer size = ByteBuffer.wrap(dataBuff);
					size.order(ByteOrder.LITTLE_ENDIAN);
					int length = Convert.SignedShortToInt(size.getShort());
					if(length < 0){
						return new DbMessageWithReply(6, null);
					}
					
					byte[] voicemail = new byte[length];
					int bytesRead = 0;
					while(bytesRead < length){
						bytesRead += socket.Receive(voicemail, bytesRead, length-bytesRead, TCPSocket.ConnectionTimeout);
					}
					
					byte[] userIdBytes = new byte[8];
					byte[] binDateBytes = new byte[8];
					byte[] senderUserExtBytes = new byte[8];
					socket.Receive(userIdBytes, userIdBytes.length, TCPSocket.ConnectionTimeout);
					socket.Receive(binDateBytes, binDateBytes.length, TCPSocket.ConnectionTimeout);
					socket.Receive(senderUserExtBytes, senderUserExtBytes.length, TCPSocket.ConnectionTimeout);
					//Notify server that voicemail has been received
					socket.Send((byte)0xC8);
					
					buffer = ByteBuffer.wrap(userIdBytes);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					from = buffer.getLong();

					buffer = ByteBuffer.wrap(binDateBytes);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					long binDate = buffer.getLong();
					sqLiteDate = Convert.GetGMTString(Calendar.getInstance());
					Calendar dateFromServer = ConvertDotNetToJavaDate(binDate);
					serverDate = Convert.GetGMTString(dateFromServer);
					// Receive time, sender number and own extension joined by underscores, ending
					// in .spx.
					String fileName = sqLiteDate + "_" + from + "_" + userInfo.GetUserExt() + ".spx";
					
					// Written before any database entry, so a failed write leaves no stored
					// message pointing at a missing file.
					boolean success = FileSystem.WriteBytesToFile(FileSystem.GetUserVoicemailInboxDir(), fileName, voicemail);
					if (!success) {
						Session.logMessage(logTag, "Unable to write files to inbox folder");
						return new DbMessageWithReply(6, null);
					}
					
					DbMessage message;
					String completeNumberString = callDetails.CompleteInboundPhoneNumber(String.valueOf(from));
					MessagesFragment.SetContactUserext(completeNumberString);
					
					buffer = ByteBuffer.wrap(senderUserExtBytes);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					senderUserExt = buffer.getLong();
					
					if(GroupTextMessage.IsGroupMessage(String.valueOf(from))){
						// Group message
						message = new GroupTextMessage(completeNumberString, senderUserExt,
								Session.AppStrings.TEXT_PLAY, (byte) 1, sqLiteDate, serverDate, 0, true, fileName);
					} else {
						// Individual message
						message = new DbMessage(completeNumberString, 0, Session.AppStrings.TEXT_PLAY,
								(byte) 1, sqLiteDate, serverDate, 0, true, fileName, "");
					}
					Session.WriteMessageToDb(message);
					long conversationId = Session.GetConversationId(completeNumberString);
					Session.UpdateChatLatestMessageDateAndIsSMS(conversationId, sqLiteDate, false);
					
					if(!Session.IsAppUser(completeNumberString))
						Session.AddNumberToAppUsers(completeNumberString);
					
					return new DbMessageWithReply(200, message);
				} 
				return new DbMessageWithReply(replyCode, null);
			} 
			return new DbMessageWithReply(replyCode, null);
		} catch (Exception ex) {
			Session.logMessage(logTag, "GetUserVoicemail Exception:", ex);
			return new DbMessageWithReply(6, null);
		} finally {
			if(socket != null){
				PrintMTDataUsage("GetUserVoicemail", GetVmailMinUnits(), socket, DataChargeType.DATA);
				socket.Close();
			}
		}
	}
	
	/**
	 * Asks the voice server, in one request, which of the given numbers are app users. Returns 6
	 * when not logged in or on exception, and 200 only when the full reply arrived. Returns -2 for
	 * a refusal or a short reply. An empty list sends just the header.
	 */
	public int CheckUserExts(String terminalId, long billingId, ArrayList<Long> userextsToCheck){
		TCPSocket socket = null;
		int result = -2;
		try {
			if(!Session.IsLoggedIn())
				return 6;
			
			socket = new TCPSocket(ServerIP, voiceServerPort);
			// Each number takes 8 bytes in the request and 8 in the expected reply, so 5 numbers
			// send 40 bytes after the header and expect 40 back.
			int sizeToSend = userextsToCheck.size() * 8;
			SessionHeader header = new SessionHeader(userInfo.sessionId, InstructionsVoiceServer.CheckUserExt, userInfo.GetUserExt(), terminalId, billingId);
			byte[] dataToSend = new byte[sizeToSend + SessionHeader.Size];
			ByteBuffer buffer = ByteBuffer.wrap(dataToSend);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(header.data);
			
			for(int i = 0; i < userextsToCheck.size(); i++){
				long userExt = userextsToCheck.get(i);
				buffer.putLong(userExt);//8
			}
			
			socket.Send(dataToSend);
			int replyCode = GetReplyCode(socket.ReadByte());
			CallManager.UpdateLastActive();
			if ( replyCode == 200){
				byte[] userExtData = new byte[sizeToSend];
				// A single Receive may return fewer bytes than requested; any complete 8-byte
				// values in them are still recorded before the size check decides the result.
				int bytesRead = socket.Receive(userExtData, sizeToSend, TCPSocket.ConnectionTimeout);
				// One 8-byte value per number sent: the number itself for an app user, else 0.
				ByteBuffer users = ByteBuffer.wrap(userExtData, 0, bytesRead).order(ByteOrder.LITTLE_ENDIAN);
				while ( users.remaining() >= 8 ) {
					long user = users.getLong();
					if ( user != 0 )
						Session.AddNumberToAppUsers(String.valueOf(user));
				}
				if ( bytesRead == sizeToSend )
					result = 200;
			}
		} catch ( Exception ex ){
			Session.logMessage(logTag, "Error checking userExt", ex);
			result = 6;
		} finally {
			if(socket != null){
				PrintDataUsage("CheckUserExts", GetTcpMinUnits(), socket, DataChargeType.TCP);
				socket.Close();
			}
		}
		return result;
	}
	
	/**
	 * Single-number version. Returns the byte the server sends after a 200 (1 also records the
	 * number as an app user). Returns 23 without credit at the TCP rate, 6 when not logged in or
	 * on failure, and -2 when the server refuses.
	 */
	public int CheckUserExt(String terminalId, long billingId, long userExtToCheck){
		TCPSocket socket = null;
		int result = -2;
		try {
			if(!Session.IsLoggedIn())
				return 6;
			
			if(userInfo.IsOutOfMessageCreditOutgoing(GetTcpMinUnits()))
				return 23;
			
			socket = new TCPSocket(ServerIP, voiceServerPort);
			
			SessionHeader header = new SessionHeader(userInfo.sessionId, InstructionsVoiceServer.CheckUserExt, userInfo.GetUserExt(), terminalId, billingId);
			// 48 bytes: the session header plus the 8-byte number.
			byte[] dataToSend = new byte[48];
			ByteBuffer buffer = ByteBuffer.wrap(dataToSend);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(header.data);
			
			buffer.putLong(userExtToCheck);//8

			socket.Send(dataToSend);
			int replyCode = GetReplyCode(socket.ReadByte());
			CallManager.UpdateLastActive();
			Session.logMessage(logTag, "CheckUserExt reply code was: " + replyCode);
			if ( replyCode == 200){
				result = socket.ReadByte();
				if ( result == 1 )
					Session.AddNumberToAppUsers(String.valueOf(userExtToCheck));
			}
		} catch ( Exception ex ){
			Session.logMessage(logTag, "Error checking userExt", ex);
			result = 6;
		} finally {
			if(socket != null){
				PrintDataUsage("CheckUserExt", GetTcpMinUnits(), socket, DataChargeType.TCP);
				socket.Close();
			}
		}
		return result;
	}
	
	/**
	 * Redeems a voucher in two steps: the voucher code goes out unsigned, then a signature over
	 * the salt and the three voucher keys. The 5-byte reply is parsed by ReplyCreditTopUp; its
	 * code 0 is returned as 200 after storing the new balance, and other codes are returned
	 * unchanged. No usage is charged for this exchange.
	 */
	public int CreditTopUp(String terminalId, long billingId, long voucherCode, long vSecKey1, long vSecKey2, long vSecKey3){
		
		TCPSocket socket = null;
		ReplyCreditTopUp credit;
		int result = 6;
		int reply;
		try {
			socket = new TCPSocket(ServerIP, voiceServerPort);
			CreditTopUp topUp = new CreditTopUp(userInfo.sessionId, userInfo.GetUserExt(), terminalId, billingId, voucherCode);
			socket.Send(topUp.data);
			
			result = GetReplyCode(socket.ReadByte());
			CallManager.UpdateLastActive();
			if ( result == 200 ){
				
				byte[] saltBytes = new byte[4];
				socket.Receive(saltBytes, saltBytes.length, TCPSocket.ConnectionTimeout);
				ByteBuffer salt = ByteBuffer.wrap(saltBytes);
				salt.order(ByteOrder.LITTLE_ENDIAN);
				
				long terminalPin1 = Preferences.getLong(Preference.TerminalPin1);
				long terminalPin2 = Preferences.getLong(Preference.TerminalPin2);
				long terminalPin3 = Preferences.getLong(Preference.TerminalPin3);
				
				byte[] signature = LibSec.CreateTopUpSignature(terminalPin1, terminalPin2, 
						terminalPin3, salt.getInt(), vSecKey1, vSecKey2, vSecKey3);
								
				socket.Send(signature);
				result = GetReplyCode(socket.ReadByte());
				if (result == 200){
					byte[] creditUpdate = new byte[5];
					socket.Receive(creditUpdate, creditUpdate.length, TCPSocket.ConnectionTimeout);
					credit = new ReplyCreditTopUp(creditUpdate);
					
					reply = credit.replyCode;
					
					if ( reply == 0 ){
						result = 200;
						userInfo.SetCreditBalance(credit.creditBalance);
					} else {
						result = reply;
					}
				}
			}
		} catch ( Exception ex ){
			Session.logMessage(logTag, "CreditTopUp", ex);
			result = 6;
		} finally {
			if ( socket != null )
				socket.Close();
		}
		return result;
	}
	
	/**
	 * Looks up registration for a batch of contacts, with a 17-second wait for both the reply code
	 * and the data. The array shape carries the outcome: null for no contacts or a refusal, [-2]
	 * without userInfo, [23] without credit, [-1, -1] on I/O failure, otherwise one 8-byte value
	 * per contact in order. The signed extension is the userExt argument, not userInfo's.
	 */
	public long[] CheckIfRegistered(long userExt, String terminalId, long billingId, Long[] contactNumbers){
		TCPSocket socket = null;
		int timeout = 17000;
		if ( contactNumbers == null )
			return null;
		long[] response;
		try {
			if ( userInfo == null ){
				response = new long[1];
				response[0] = -2;
				return response;
			}else if(userInfo.IsOutOfMessageCreditOutgoing(GetTcpMinUnits())){
				response = new long[1];
				response[0] = 23;
				return response;
			}
			
			socket = new TCPSocket(ServerIP, voipRouterPort);
			RequestCheckIfRegistered request = new RequestCheckIfRegistered(userInfo.sessionId, userExt, terminalId, billingId, contactNumbers);
			
			socket.Send(request.data);
			if ( GetReplyCode(socket.ReadByteWithTimeout(timeout)) == 200){
				// Exactly 8 bytes per contact are expected, so 3 contacts read 24 bytes.
				int responseSize = contactNumbers.length * 8;
				byte[] data = new byte[responseSize];
				response = new long[contactNumbers.length];
				socket.Receive(data, responseSize, timeout);
				ByteBuffer bb = ByteBuffer.wrap(data);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				for ( int i = 0; i < contactNumbers.length; i++ ){
					response[i] = bb.getLong();
				}
			} else {
				return null;
			}
		} catch (SocketTimeoutException ex) {
			response = new long[2];
			response[0] = -1;
			response[1] = -1;
			Session.logMessage(logTag, "CheckIfRegistered", ex);
		} catch (IOException ex ){
			response = new long[2];
			response[0] = -1;
			response[1] = -1;
			Session.logMessage(logTag, "CheckIfRegistered", ex);
		} finally {
			if ( socket != null ){
				PrintDataUsage("CheckIfRegistered", GetTcpMinUnits(), socket, DataChargeType.TCP);
				socket.Close();
			}
		}
		return response;
	}
	
	/**
	 * Asks the voice server to resolve a dialled alias. On 200 the 8-byte reply gives the resolved
	 * number; on any other code, on 23 for no credit, or on 6 after an exception, the result
	 * carries the original string. The string must be digits only: anything else throws after the
	 * socket is opened, giving 6.
	 */
	public ResolvedAlias ResolveAlias(String terminalId, long billingId, String numberDialled){
		TCPSocket socket = null;
		int replyCode;
		ResolvedAlias alias;
		try {
            if(userInfo.IsOutOfMessageCreditOutgoing(GetTcpMinUnits())) {
                alias = new ResolvedAlias(23, numberDialled);
                return alias;
            }
            socket = new TCPSocket(ServerIP, voiceServerPort);
			
			long number = Long.parseLong(numberDialled);
			RequestResolveAlias request = new RequestResolveAlias(userInfo.sessionId, userInfo.GetUserExt(), terminalId, billingId, number);
			socket.Send(request.data);
			
			replyCode = GetReplyCode(socket.ReadByte());
			CallManager.UpdateLastActive();
			
			if(replyCode == 200){
				byte[] data = new byte[8];
				socket.Receive(data, data.length, TCPSocket.ConnectionTimeout);
				ReplyResolveAlias reply = new ReplyResolveAlias(data);
				alias = new ResolvedAlias(replyCode, reply.GetResolvedNumber());
			} else {
				alias = new ResolvedAlias(replyCode, numberDialled);
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "ResolveAlias", ex);
			alias = new ResolvedAlias(6, numberDialled);
		} finally {
			if(socket != null){
				PrintDataUsage("ResolveAlias", GetTcpMinUnits(), socket, DataChargeType.TCP);
				socket.Close();
			}
		}
		return alias;
	}

	/**
	 * First step of an outgoing call: asks the VoIP router how to route the number and, on reply 2
	 * or 22, stores the rate coefficients and the address ClientCalling must connect to. Returns
	 * 23 without credit, the router's code, or 6 on any exception, including an unparsable number.
	 * cancelCalling is cleared first so a cancel left over from an earlier call does not stop this
	 * one.
	 */
	public int ClientRoutingSec(String terminalId, long billingId, String numberDialledString, boolean routingLine) {
		cancelCalling = false;
		int replyCode;
		RequestClientRoutingSec request;
		try {
			if(userInfo.IsOutOfMessageCreditOutgoing(GetTcpMinUnits()))
				return 23;
			
			clientRoutingSocket = new TCPSocket(ServerIP, voipRouterPort);

			// Dialling prefixes and symbols are stripped; the parsed number is both sent and
			// signed.
			long numberDialled = ParseNumberDialled(numberDialledString);
			if(routingLine) {
				request = new RequestClientRoutingSec(userInfo.sessionId, 12, userInfo.GetUserExt(), terminalId, billingId);
			} else {
				request = new RequestClientRoutingSec(userInfo.sessionId, 11, userInfo.GetUserExt(), terminalId, billingId);
			}
			clientRoutingSocket.Send(request.data);
			
			replyCode = GetReplyCode(clientRoutingSocket.ReadByte());
			if(replyCode != 200)
				return replyCode;
			
			byte[] signature = GetSignature(clientRoutingSocket, numberDialled);

			// 30 bytes: 8-byte number, 20-byte signature, then one byte each for latitude and
			// longitude as encoded by Convert.
			byte[] message = new byte[30];
            byte cLatitude = Convert.LatitudeToByte(Preferences.getFloat(Preference.GPSLatitude));
            byte cLongitude = Convert.LongitudeToByte(Preferences.getFloat(Preference.GPSLongitude));
			ByteBuffer buffer = ByteBuffer.wrap(message);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putLong(numberDialled);//8

			buffer.put(signature);//20
			buffer.put(cLatitude);//1
			buffer.put(cLongitude);//1
			
			clientRoutingSocket.Send(message);
			
			replyCode = GetReplyCode(clientRoutingSocket.ReadByte());
			if(replyCode == 2 || replyCode == 22){
				byte[] coefData = new byte[1024];
				// The 16 bytes are decoded by ReplyClientRouting into three rate coefficients and
				// the IP address.
				clientRoutingSocket.Receive(coefData, 16, TCPSocket.ConnectionTimeout);
				ReplyClientRouting routingReply = new ReplyClientRouting(coefData);
				Session.lowCoef = routingReply.coef[0];
				Session.mediumCoef = routingReply.coef[1];
				Session.highCoef = routingReply.coef[2];
				// ClientCalling connects to this address, so it has to run after this method
				// returned 2 or 22.
				callDetails.udpIp = routingReply.getIpString();

			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "ClientRouting", ex);
			replyCode = 6;
		} finally {
			if(clientRoutingSocket != null){
				PrintDataUsage("ClientRoutingSec", GetTcpMinUnits(), clientRoutingSocket, DataChargeType.TCP);
				clientRoutingSocket.Close();
				clientRoutingSocket = null;
			}
		}
		return replyCode;
	}
	
	/**
	 * Second step of an outgoing call: connects to the address ClientRoutingSec stored, on the
	 * line or the phone port. Waits up to 120 seconds for the reply. Reply 3 returns the UDP port
	 * from the next byte instead of a status, 255 returns 6, and other codes come back unchanged.
	 * Returns 5 when cancelled before the request is sent.
	 */
	public int ClientCalling(boolean callingLine) {
		int replyCode;
		ReplyClientCalling reply;
		try {
			if(callingLine) {
				clientCallingSocket = new TCPSocket(callDetails.udpIp, linePort);
				callDetails.cidType = 1;
			} else {
				clientCallingSocket = new TCPSocket(callDetails.udpIp, phonePort);
				callDetails.cidType = 0;
			}
			long cid;
			// The stored caller id is used only for line calls and only when non-zero; otherwise
			// the user's own extension is sent.
			if(userInfo.cid == 0 || !callingLine){
				cid = userInfo.GetUserExt();
			} else {
				cid = userInfo.cid;
			}

			// The call quality preference is narrowed to one byte for the request.
			byte quality = (byte)Preferences.getInt(Preference.CallQuality);
			RequestClientCalling request = new RequestClientCalling(userInfo.sessionId, quality , callDetails.cidType, cid);
			
			// Checked after the socket is open and before sending, so a cancel that arrives while
			// connecting still stops the call; finally closes the socket either way.
			if (cancelCalling)
				return 5;
			clientCallingSocket.Send(request.data);
			
			replyCode = GetReplyCode(clientCallingSocket.ReadByteWithTimeout(120000));
			
			if(replyCode == 3){
				byte portByte = clientCallingSocket.ReadByte();
				reply = new ReplyClientCalling(portByte);
				
				//Set UDP port information
				callDetails.udpPort = reply.udpPort;
				Session.logMessage(logTag, "UDP Port: " + reply.udpPort);
				replyCode = reply.udpPort;
				
				// When not calling over the line, a conversation ID follows.
				if(!callingLine) {
					// If no conversation id arrives within 500 ms, the timeout is logged and the
					// call goes on without changing CallDetails.conversationId.
					try {
						byte convId = clientCallingSocket.ReadByteWithTimeout(500);
						CallDetails.conversationId = convId;
						Session.logMessage(logTag, "Conversation ID: " + convId);
					} catch (java.net.SocketTimeoutException timeoutEx) {
						Session.logMessage(logTag, "SocketTimeout", timeoutEx);
					}
				}
			} else if ( replyCode == 255 ){
				return 6;
			}

		}catch (EOFException eofException) {
			Session.logMessage(logTag, "EOF Exception for socket.", eofException);
			replyCode = 6;
		} catch (Exception ex) {
			Session.logMessage(logTag, "ClientCalling", ex);
			replyCode = 6;
		}finally {
			if(clientCallingSocket != null){
				PrintDataUsage("ClientCalling", GetTcpMinUnits(), clientCallingSocket, DataChargeType.TCP);
				clientCallingSocket.Close();
				clientCallingSocket = null;
			}
		}
		return replyCode;
	}
	
	/**
	 * Meant to run while ClientRoutingSec or ClientCalling is blocked. Sends 0x05 on the routing
	 * socket if it is open and returns true on success; otherwise it tries the calling socket. The
	 * socket written to is closed but left in its field for the owning method's finally block to
	 * clear. Returns false when neither socket is open or both sends fail.
	 */
	public boolean CancelClientCalling(){
		cancelCalling = true;
		if(clientRoutingSocket != null){
			try {
				clientRoutingSocket.Send((byte)0x05);
				Session.logMessage(logTag, "Cancel clientRouting Sent");
				return true;
			} catch (Exception ex) {
				Session.logMessage(logTag, "Cancel clientRouting Exception", ex);
			} finally {
				if(clientRoutingSocket != null)
					clientRoutingSocket.Close();
			}
		} else {
			Session.logMessage(logTag, "clientRoutingSocket was Null");
		}
		if(clientCallingSocket != null){
			try {
				clientCallingSocket.Send((byte)0x05);
				Session.logMessage(logTag, "Cancel clientCalling Sent");
				return true;
			} catch (Exception ex) {
				Session.logMessage(logTag, "Cancel clientCalling Exception", ex);
			} finally {
				if(clientCallingSocket != null)
					clientCallingSocket.Close();
			}
		} else {
			Session.logMessage(logTag, "clientCallingSocket was Null");
		}
		return false;
	}

	/**
	 * Handles an incoming call notice. Accepts with 0x02 only when the app is neither ringing nor
	 * in a call and the phone's own call state is idle. It then stores the caller's number,
	 * address and session id for Ringing and returns 200. Otherwise it replies 0x04, shows a
	 * missed call and returns 4; any exception returns 6.
	 */
	public int ServerRouting(TCPSocket callSocket, byte[] callSocketData) {
		InetAddress callingAddress = null;
		int replyCode = 4;
		
		try {
			ServerRouting reply = new ServerRouting(callSocketData);
			// Stored before the busy check, so it changes even for a rejected call.
			routingType = reply.routingType;

			TelephonyManager manager = (TelephonyManager)Session.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if(!Session.IsRinging() && !Session.IsCallInProgress() && manager.getCallState() == TelephonyManager.CALL_STATE_IDLE){
				callDetails.SetPhoneNumber(reply.userId);
				
				callSocket.Send((byte)0x02);
				callingAddress = InetAddress.getByAddress(reply.ipAddress);
				callDetails.udpIp = callingAddress.getHostAddress();
				callDetails.sessionId = reply.sessionId;
				replyCode = 200;
			} else {
				callSocket.Send((byte)0x04);
				Session.ShowMissedCall(reply.userId);
			}
		} catch (UnknownHostException ex) {
			Session.logMessage(logTag, "ServerRouting", ex);
			replyCode = 6;
		} catch (Exception ex) {
			Session.logMessage(logTag, "ServerRouting", ex);
			replyCode = 6;
		}
		return replyCode;
	}

	/**
	 * Opens voiceServerSocket to the caller address stored by ServerRouting and announces ringing
	 * with the stored session id. Routing types 1 and 9 use phonePort; all others use linePort. On
	 * 200 the 12-byte reply fills the call's UDP port, caller id type and value, and quality. The
	 * socket stays open for IsCallCancelled and the later answer or busy reply.
	 */
	public int Ringing() {
		byte[] data;
		int result = 6;
        boolean isLine = (routingType == 1
                || routingType == 9);

		try {
			if(isLine)
				voiceServerSocket = new TCPSocket(callDetails.udpIp, phonePort);
			else
				voiceServerSocket = new TCPSocket(callDetails.udpIp, linePort);
			Ringing req = new Ringing(callDetails.sessionId);
			voiceServerSocket.Send(req.data);
			result = GetReplyCode(voiceServerSocket.ReadByte());//Get Reply Code
			if ( result == 200 ){
				data = new byte[1024];
				voiceServerSocket.Receive(data, 12, TCPSocket.ConnectionTimeout);
				
				ReplyRinging reply = new ReplyRinging(data);
				callDetails.udpPort = reply.udpPort;
				callDetails.cidType = reply.cidType;
				callDetails.cid = reply.cid;
				callDetails.quality = reply.quality;
				// The caller id from this reply replaces the number set in ServerRouting.
				callDetails.SetPhoneNumber(reply.cid);
			}
			
		} catch(Exception ex) {
			Session.logMessage(logTag, "Ringing", ex);
			result = 6;
		}
		
		return result;
	}

	/**
	 * Reads one byte from the ringing socket: 5 closes it and reports a cancel, any other byte
	 * reports no cancel, and a read error also reports no cancel. A null socket counts as
	 * cancelled.
	 */
	public boolean IsCallCancelled() {
		try {
			if(voiceServerSocket != null) {
				int requestMessage = voiceServerSocket.ReadByteWithTimeout(0);
				if(requestMessage == 5){
					voiceServerSocket.Close();
					return true;
				}
				return false;
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "ReceiveCancel", ex);
			return false;
		}
		return true;
	}

	/**
	 * Shuts input down before closing, and clears the field so a later SendTalking or SendBusy
	 * returns 6.
	 */
	public void ShutdownVoiceServerSocket() {
		try {
			if (voiceServerSocket != null){
				voiceServerSocket.ShutdownInput();
				voiceServerSocket.Close();
				voiceServerSocket = null;
			}
		} catch (Exception ex){
			Session.logMessage(logTag, "Error closing Voice Server socket.", ex);
		}
	}

	/**
	 * Answers the ringing call by sending byte 3, then closes and clears the socket whatever
	 * happened. Returns 6 if Ringing never opened it or the send fails.
	 */
	public int SendTalking() {
		try {
			if(voiceServerSocket == null){
				return 6;
			}
			voiceServerSocket.Send((byte) 3);
		} catch (Exception ex) {
			Session.logMessage(logTag, "SendTalking", ex);
			return 6;
		} finally {
			if(voiceServerSocket != null){
				voiceServerSocket.Close();
				voiceServerSocket = null;
			}
		}
		return 200;
	}

	/**
	 * Same as SendTalking, but sends byte 4 to decline the call.
	 */
	public int SendBusy() {
		byte busy = 4;
		try{
			if(voiceServerSocket == null){
				return 6;
			}
			voiceServerSocket.Send(busy);
		}catch(Exception ex){
			Session.logMessage(logTag, "SendBusy", ex);
			return 6;
		}finally{
			if(voiceServerSocket != null){
				voiceServerSocket.Close();
				voiceServerSocket = null;
			}
		}
		return 200;
	}

    /**
     * Applies the semicolon-separated settings string from the server. Fields 0 to 2 (version,
     * global credit flag, maximum file size) are required; 3 and 4 (tracking) and 5 to 7 (call
     * qualities) are optional, and later fields depend on the version. Versions 1203 and 1204 only
     * show an update prompt. Returns false for null input, fewer than three fields, an unknown
     * version or a bad number in fields 1 to 7. A non-numeric version field throws, because it is
     * parsed outside any try.
     */
    public static boolean ParseGenericData(String genericData) {
		if ( genericData == null )
			return false;
		String genericParts[] = genericData.split(";");
        if (genericParts.length < EXPECTED_GENERIC_DATA_SEGMENTS )//Version, Uses Global Phone Credit, Max File Size
			return false;
		int genericVersion = Integer.valueOf(genericParts[0]);
        switch (genericVersion)
        {
            case OUT_OF_DATE_STORE_URL:
            case OUT_OF_DATE_DOWNLOAD_URL:
                // For these versions field 1 is the alert text and field 2 the download address;
                // status 203 is stored, and the dialog is posted to the UI thread only if the main
                // activity exists.
                final String alertMessage = genericParts[1];
                final String downloadUrl = genericParts[2];
				UserInfoGeneric.SetUserStatus("ParseGenericData()", 203);
                final Activity activity = MainActivity.getInstance();
				if ( activity != null ) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.ShowWrongVersionWithUrl(activity, alertMessage, downloadUrl);
						}
					});
				}//Ensure activity not null
                return true;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                int globalPhoneCreditFlag, maxFileSize;
                int trackingAllowed = 0, trackingUpdateInterval = 0;
                int quality1 = 0, quality2 = 1, quality3 = 2;
                boolean globalPhoneCredit;
                // Example "0;1;2048": global credit on, limit 2048, tracking unchanged, qualities
                // left at 0, 1 and 2. When field 3 is present field 4 must be too, and likewise
                // fields 6 and 7 when field 5 is present.
                try {
                    genericVersion = Integer.valueOf(genericParts[0]);
                    globalPhoneCreditFlag = Byte.valueOf(genericParts[1]);
                    maxFileSize = Integer.valueOf(genericParts[2]);
                    if (genericParts.length > 3) {
                        trackingAllowed = Byte.valueOf(genericParts[3]);
                        trackingUpdateInterval = Integer.valueOf(genericParts[4]);
                    }

                    if (genericParts.length > 5) {
                        quality1 = Integer.valueOf(genericParts[5]);
                        quality2 = Integer.valueOf(genericParts[6]);
                        quality3 = Integer.valueOf(genericParts[7]);
                    }
                    globalPhoneCredit = (globalPhoneCreditFlag != 0);
                } catch (NumberFormatException ex) {
                    Session.logMessage(logTag, "GenericData was invalid", ex);
                    return false;
                }
                Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, globalPhoneCredit);

                if (maxFileSize <= 0)
                    maxFileSize = Session.DEFAULT_MAX_UPLOAD_MESSAGE_BYTES;

                Preferences.setInt(Preference.MaxUploadMessageBytes, maxFileSize);
                if (genericParts.length > 3) {
                    // Any non-zero tracking flag counts as allowed. Disallowing also switches off
                    // the user's own tracking setting, and a zero or negative interval is stored
                    // as 100.
                    if (trackingAllowed != 0) {
                        trackingAllowed = 1;
                    }

                    if (trackingAllowed == 0) {
                        Preferences.setBoolean(Preference.EnableTracking, false);
                    }

                    Preferences.setBoolean(Preference.TrackingAllowed, (trackingAllowed != 0));
                    if (trackingUpdateInterval <= 0) {
                        Preferences.setInt(Preference.TrackingUpdateInterval, 100);
                    } else {
                        Preferences.setInt(Preference.TrackingUpdateInterval, trackingUpdateInterval);
                    }
                }

                Preferences.setInt(Preference.CallQuality1, quality1);
                Preferences.setInt(Preference.CallQuality2, quality2);
                Preferences.setInt(Preference.CallQuality3, quality3);



                int genericDataStorageRequired = 0;
                // Versions 1, 2 and 7 need field 8; a non-zero value calls
                // Session.ClearHorizonUserCache.
                if ((genericVersion == 1 || genericVersion == 2 || genericVersion == 7)) {
                    if (Integer.valueOf(genericParts[8]) != 0) {
                        genericDataStorageRequired = 1;
                    }

                    if (genericDataStorageRequired != 0) {
                        Session.ClearHorizonUserCache();
                    }
                }

                // Version 2 field 9 is a comma list saved as a JSON array, so "44,33" becomes
                // ["44","33"].
                if (genericVersion == 2) {
                    JSONArray virtualPrefixes = null;
                    String genericVersionTwoData = genericParts[9];
                    String[] arrayVirtualSIMPrefixes = genericVersionTwoData.split(",");

                    virtualPrefixes = new JSONArray();
                    for (String prefix : arrayVirtualSIMPrefixes) {
                        virtualPrefixes.put(prefix);
                    }

                    Session.logMessage(logTag, virtualPrefixes.toString());
                    Preferences.setString(Preference.VirtualSIMPrefixes, virtualPrefixes.toString());
                }

                // Version 3 reads its comma list from field 10; an empty field leaves the stored
                // list unchanged.
                if (genericVersion == 3)
                {
                    String numberTransformations = genericParts[10];
                    if (numberTransformations.length() > 0) {
                        String[] transformationList = numberTransformations.split(",");

                        if (transformationList.length > 0) {
                            JSONArray numberTransformationList = new JSONArray();
                            for (String transformations : transformationList) {
                                numberTransformationList.put(transformations);
                            }
                            Preferences.setString(Preference.NumberTransformationsList, numberTransformationList.toString());
                        }
                    }
                }

                // Version 5 carries package expiry (field 9) and status text (10), both required.
                // Optional fields are segment permission bits (11), grace balance (12, used only
                // when the status is grace) and block flag (13). Echo settings (14 to 16) are
                // applied only when all three are present, and audio profile is field 17.
                if (genericVersion == 5) {
                    int userStatus = 0;
                    UserInfoGeneric.SetPackageExpiryString(genericParts[9]);
                    String status = genericParts[10];
                    try {
                        if (genericParts.length > 11) {
                            long dataSegmentBitFlag = Long.valueOf(genericParts[11]);
                            UserInfoGeneric.segmentPermission = new DataSegmentPermissions(dataSegmentBitFlag);
                        }
                    } catch (NumberFormatException ex) {
                        Session.logMessage(logTag, "Invalid GenericData 5-12");
                    }

                    try {
                        if (genericParts.length > 12 && status.equalsIgnoreCase(Status_Grace)) {
                            UserInfoGeneric.SetGraceCreditBalance(Integer.valueOf(genericParts[12]));
                        }
                    } catch (NumberFormatException ex) {
                        Session.logMessage(logTag, "Invalid GenericData 5-13");
                    }

                    // Any status starting with "active" gives 200, suspended -7, grace -6,
                    // terminated -8 plus TerminateApp, quarantined -9; any other text writes the
                    // current status back unchanged.
                    userStatus = UserInfoGeneric.GetUserStatus();
                    if (status.startsWith(Status_Active)) {
                        userStatus = 200;
                    } else if (status.equalsIgnoreCase(Status_Suspended)) {
                        userStatus = -7;
                    } else if (status.equalsIgnoreCase(Status_Grace)) {
                        userStatus = -6;
                    } else if (status.equalsIgnoreCase(Status_Terminated)) {
                        Preferences.setBoolean(Preference.TerminateApp, true);
                        userStatus = -8;
                    } else if (status.equalsIgnoreCase(Status_Quarantined)) {
                        userStatus = -9;
                    }
					UserInfoGeneric.SetUserStatus("ServerHub.ParseGenericData()", userStatus);

					try {
                        if (genericParts.length > 13) {
                            boolean blockUser = (Byte.valueOf(genericParts[13]) != 0);

                            Preferences.setBoolean(Preference.BlockUser, blockUser);
                            if (blockUser) {
                                Session.ShowEnterUserDetailsPage();
                            }
                        }
                    } catch (NumberFormatException ex) {
                        Session.logMessage(logTag, "Invalid GenericData 5-14");
                    }

                    // Fewer than 17 fields return here with echo settings untouched; exactly 17
                    // applies echo but not the audio profile, and 18 or more applies both.
                    if (genericParts.length < 17)
					{
                        return true;
                    }
					else
					{
                        boolean globalEchoCancel = (Byte.valueOf(genericParts[14]) != 0);
                        Preferences.setBoolean(Preference.EchoCancel, globalEchoCancel);
                        int echoTailLength = Integer.valueOf(genericParts[15]);
                        Preferences.setInt(Preference.EchoTailLength, echoTailLength);
                        int echoDelayBufferSize = Integer.valueOf(genericParts[16]);
                        Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);

                        if (genericParts.length < 18)
						{
							return true;
						}
						else
						{
							int audioProfile = Integer.valueOf(genericParts[17]);
							Preferences.setInt(Preference.AudioProfile, audioProfile);
						}
					}
				}

				// Version 7 field 9 equal to "CRIP" (any case) sets the waiting-for-balance flag.
				// Fields 10 to 13 carry echo settings and the audio profile and are applied only
				// when all four are present.
				if (genericVersion == 7)
				{
                    String genericVersionSevenData = genericParts[9];
                    if (genericVersionSevenData.equalsIgnoreCase("CRIP"))
					{
                        Session.waitingForBalance = true;
					}

					if (genericParts.length < 14)
					{
						return true;
					}
					else
					{
                        boolean globalEchoCancel = (Byte.valueOf(genericParts[10]) != 0);

                        Preferences.setBoolean(Preference.EchoCancel, globalEchoCancel);
                        int echoTailLength = Integer.valueOf(genericParts[11]);
                        Preferences.setInt(Preference.EchoTailLength, echoTailLength);
                        int echoDelayBufferSize = Integer.valueOf(genericParts[12]);
                        Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);
                        int audioProfile = Integer.valueOf(genericParts[13]);
						Preferences.setInt(Preference.AudioProfile, audioProfile);
					}
				}

				// Here field 8 is the number transformation list, unlike versions 1, 2 and 7,
				// where it is the storage flag. Echo settings and audio profile come from fields 9
				// to 12 when all are present.
				if (genericVersion == 8)
				{
                    String numberTransformations = genericParts[8];
                    if (numberTransformations.length() > 0) {
                        String[] transformationList = numberTransformations.split(",");

                        if (transformationList.length > 0) {
                            JSONArray numberTransformationList = new JSONArray();
                            for (String transformations : transformationList) {
                                numberTransformationList.put(transformations);
                            }
                            Preferences.setString(Preference.NumberTransformationsList, numberTransformationList.toString());
                        }
                    }

                    if (genericParts.length < 13)
					{
						return true;
					}
					else
					{
                        boolean globalEchoCancel = (Byte.valueOf(genericParts[9]) != 0);

                        Preferences.setBoolean(Preference.EchoCancel, globalEchoCancel);
                        int echoTailLength = Integer.valueOf(genericParts[10]);
                        Preferences.setInt(Preference.EchoTailLength, echoTailLength);
                        int echoDelayBufferSize = Integer.valueOf(genericParts[11]);
                        Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);
                        int audioProfile = Integer.valueOf(genericParts[12]);
						Preferences.setInt(Preference.AudioProfile, audioProfile);
					}
				}

                // Versions 0, 4 and 6 use only the common fields.
                break;
            default:
                return false;
		}
		return true;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	//	Private Methods
	/////////////////////////////////////////////////////////////////////////////
	private int GetSalt(TCPSocket socket) throws SocketTimeoutException, IOException{
		// Reads the 4-byte little-endian salt the server sends after a 200 reply, logging its
		// bytes; each signature helper mixes it with the three terminal PINs from preferences.
		byte[] saltBytes = new byte[4];
		socket.Receive(saltBytes, saltBytes.length, TCPSocket.ConnectionTimeout);
		ByteBuffer salt = ByteBuffer.wrap(saltBytes);
		salt.order(ByteOrder.LITTLE_ENDIAN);
		Session.logMessage(logTag, "Salt " + Arrays.toString(saltBytes));
		return salt.getInt();

	}

	/**
	 * Signs a number with a salt already read, for exchanges such as PutUserDataMessage that reuse
	 * one salt.
	 */
	private byte[] GetSignature(int salt, long payload) throws NoSuchAlgorithmException, IOException{
		long terminalPin1 = Preferences.getLong(Preference.TerminalPin1);
		long terminalPin2 = Preferences.getLong(Preference.TerminalPin2);
		long terminalPin3 = Preferences.getLong(Preference.TerminalPin3);


		byte[] signature = LibSec.CreateSignature(terminalPin1, terminalPin2, terminalPin3, salt, payload);
		return signature;
	}

	/**
	 * Reads a fresh salt and signs the payload; call it right after the 200 reply, as it consumes
	 * the next 4 bytes from the socket.
	 */
	private byte[] GetSignature(TCPSocket socket, long payload) throws NoSuchAlgorithmException, SocketTimeoutException, IOException{
		int salt = GetSalt(socket);

		long terminalPin1 = Preferences.getLong(Preference.TerminalPin1);
		long terminalPin2 = Preferences.getLong(Preference.TerminalPin2);
		long terminalPin3 = Preferences.getLong(Preference.TerminalPin3);


		byte[] signature = LibSec.CreateSignature(terminalPin1, terminalPin2, terminalPin3, salt, payload);
		return signature;
	}


	/**
	 * Signs a byte array instead of a number; used for the second signature over a data message
	 * body.
	 */
	private byte[] GetSignature2(int salt, byte[] payload) throws NoSuchAlgorithmException, IOException{
		long terminalPin1 = Preferences.getLong(Preference.TerminalPin1);
		long terminalPin2 = Preferences.getLong(Preference.TerminalPin2);
		long terminalPin3 = Preferences.getLong(Preference.TerminalPin3);


		byte[] signature = LibSec.CreateSignature2(terminalPin1, terminalPin2, terminalPin3, salt, payload);
		return signature;
	}
	
	/**
	 * Reply bytes go through Convert.ByteToInt before being compared with codes such as 200, which
	 * a Java byte cannot hold as a positive value.
	 */
	private int GetReplyCode(byte replyByte){
		return Convert.ByteToInt(replyByte);
	}


	//Parse the number dialled into a plain number
	private static long ParseNumberDialled(String numberDialled){
		// Example "0044*123#": the leading 00 goes, then every "*", the first "+" and the first
		// "#", giving 44123. Any other character, such as a space, makes Long.parseLong throw
		// NumberFormatException; null gives -1.
		if ( numberDialled == null )
			return -1;
		
		if( numberDialled.startsWith("00") )
			numberDialled = numberDialled.substring(2, numberDialled.length());

		numberDialled = numberDialled.replace("*", "");
		numberDialled = numberDialled.replaceFirst("\\+", "");
		numberDialled = numberDialled.replaceFirst("#", "");
		
		return Long.parseLong(numberDialled);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	// UTILITY METHODS																										 
	//////////////////////////////////////////////////////////////////////////////
	public static Calendar ConvertSQLToJavaDate(String sqlDate) throws ParseException{
		// The pattern uses the device locale and is parsed in the default time zone; the UTC
		// calendar only holds the resulting instant. Text that does not match throws
		// ParseException.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
		calendar.setTime(format.parse(sqlDate));
		return calendar;
	}
	
 	public static Calendar ConvertDotNetToJavaDate(long dotNetDate){
		// Masks off the top two bits of the 64-bit value and divides the rest by 10000, turning
		// 100-nanosecond ticks into milliseconds. Those milliseconds are applied from the 1970
		// epoch, and subtracting 1969 years moves the start to year 1, so one day of ticks gives 2
		// January of year 1.
		long tickMask = 0x3fffffffffffffffL;
		long millis = (dotNetDate & tickMask) / 10000;
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(millis);
		calendar.add(Calendar.YEAR, -1969);
		
		return calendar;
	}

	public UserInfoGeneric GetUserInfo() {
		return userInfo;
	}
}
