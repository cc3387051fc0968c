/*
 * Decodes a user-information record from the server, then holds the user's balance, message counts
 * and per-service pricing. The constructor reads a fixed little-endian block and publishes the MT
 * coefficients to Session and the segment permissions to a static field. When the block announces
 * trailing generic data, it pulls that many extra bytes from the TCP socket and hands them to
 * ServerHub. The charge methods turn byte counts into costs through GetDataCost and deduct them
 * under creditLock, and the FrozenBalance preference stops SetCreditBalance and both
 * DecreaseCredit overloads. User status, grace balance, package expiry and permissions are static,
 * so all instances share them.
 */
package com.branotec.android.protocol;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;
import com.branotec.android.network.TCPSocket;
import com.branotec.android.network.UDP;
import com.branotec.android.support.Convert;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;

public class UserInfoGeneric
{
	/**
	 * Attributes
	 */
	protected static float graceCreditBalance;	
	/**
	 * Guards creditBalance in the synchronized read, display, set and deduct methods.
	 */
	private static final Object creditLock = new Object();
	/**
	 * Static, so the last parsed record or SetUserStatus call wins for every instance; starts at
	 * 1.
	 */
	protected static int userStatus = 1;
	public static final float FLOAT_ZERO = 0.0f;
	/**
	 * The fixed block read by the constructor adds up to 76 bytes, from the status byte through
	 * the two-byte generic-data length.
	 */
	public static final int SIZE = 76;
	
	/*
	 * Bytes in 1 megabyte
	 */
	private static final float megaByte = 1048576;

	public byte[] sessionId = new byte[8];
	/**
	 * Same eight bytes as sessionId, converted once at the end of the constructor.
	 */
	public  Long sessionIdLong;
	protected int origin;
	/**
	 * In currency units; the wire and SetCreditBalance carry cents.
	 */
	protected float creditBalance;
	protected float dataCoef;
	protected float tcpMinUnits;
	protected float udpMinUnits;
	protected float vmailMinUnits;
	protected float textMinUnits;
	protected float smsMinUnits = -99;    // SMS disabled by default
	protected int voicemailCount;
	protected int textMessageCount;
	protected int dataMessageCount;
	protected int callMinTime;
	protected int callIncrementalTime;
	/**
	 * Low, medium and high coefficients, in that order, also copied to Session.
	 */
	protected float[] mtCoefs = new float[3];
	protected boolean supportsSMS = false;
	protected boolean usesMTCharging = false;
	public boolean isPrepaid = true;// set to false in the constructor if user isn't prepaid
	public long cid;
	
	/**
	 * Length of the generic text that follows the fixed block, read as a signed short.
	 */
	protected int genericDataSize;
	
	protected static String packageExpiryString;
	
	public static DataSegmentPermissions segmentPermission;
			
	/**
	 * Constructors
	 */
	public UserInfoGeneric(TCPSocket socket, byte[] data, int dataLength) throws SocketTimeoutException, IOException {
		
		// Reads must follow the wire layout exactly, since each one advances the buffer position.
		ByteBuffer db = ByteBuffer.wrap(data);
	    db.order(ByteOrder.LITTLE_ENDIAN);
	    
	    byte status = db.get();
	    userStatus = Convert.ByteToInt(status);    
	    
		// Cents to currency units, e.g. 1234 becomes 12.34.
		creditBalance = db.getInt() / 100f;	    
	    origin = db.getInt();
	    dataCoef = db.getFloat();	    
	    tcpMinUnits = db.getFloat();	    
	    udpMinUnits = db.getFloat();	    	    
	    vmailMinUnits = db.getFloat();	    
	    voicemailCount = Convert.ByteToInt(db.get());
	    cid = db.getLong();
	    db.get(sessionId);	    
	    textMessageCount = Convert.ByteToInt(db.get());	    
	    textMinUnits = db.getFloat();
	    smsMinUnits = db.getFloat();
	    callMinTime = Convert.ByteToInt(db.get());
	    callIncrementalTime = Convert.ByteToInt(db.get());	    
	    mtCoefs[0] = db.getFloat();
	    mtCoefs[1] = db.getFloat();
	    mtCoefs[2] = db.getFloat();
	    dataMessageCount = Convert.ByteToInt(db.get());
	    
	    // Only values of -1 or lower disable SMS; e.g. -0.5 still counts as supported.
	    if( smsMinUnits > -1)   	// a negative value means SMS is disabled
	    	supportsSMS = true;
	    else
	    	supportsSMS = false;	  
	    
        // Published before the generic data is read, so Session holds the coefficients even if the
        // socket receive throws.
        Session.lowMTCoef = mtCoefs[0];
        Session.mediumMTCoef = mtCoefs[1];
        Session.highMTCoef = mtCoefs[2];
        
	    // One zero or negative coefficient is enough to turn MT charging off.
	    if( mtCoefs[0] > 0.0f && mtCoefs[1] > 0.0f && mtCoefs[2] > 0.0f )     // will be greater than 0 for MT charging users
	        usesMTCharging = true;
	    else
	        usesMTCharging = false;
	    
	    long permissions = db.getLong();
	    // Replaces the static permissions shared by all instances.
	    segmentPermission = new DataSegmentPermissions( permissions );

	    // A length above 32767 arrives negative and skips the receive.
	    genericDataSize = db.getShort();
	    if (genericDataSize > 0)
	    {	    	
	  		byte []genericData = new byte[genericDataSize];
	    	// Blocks until the extra bytes arrive or the timeout expires; a SocketTimeoutException
	    	// leaves the rest of the constructor unrun.
	    	socket.Receive(genericData, genericDataSize, TCPSocket.ConnectionTimeout);	  		
	  		// Decoded with the platform default charset.
	  		String genericDataText = new String(genericData);
	  		
	  		//Send off to parser
	  		ServerHub.ParseGenericData(genericDataText);
	    }  
	    
	    sessionIdLong = Convert.ByteArrayToLong(sessionId);
	    
	    // Only status 1 or 200 together with a zero or negative origin makes the user non-prepaid;
	    // e.g. status 1 with origin 5 stays prepaid.
	    if( (userStatus == 1 || userStatus == 200) && origin <=0 )   // check status and origin
	        isPrepaid = false;
	    else
	        isPrepaid = true;
	}
		
	/**
	 * Member Functions
	 */	 
	public long GetSessionId() {
		// Converts the array on every call, so later writes to sessionId show up here, unlike
		// sessionIdLong.
		return Convert.ByteArrayToLong(sessionId);
	}
	
	/**
	 * Logs the caller and the new status before overwriting the static value that every instance
	 * reads.
	 */
	public static void SetUserStatus(String caller, int status) {
		Session.logMessage("Chaning UserStuats", caller + " set status to " + status);
		userStatus = status;
	}
	
	public static int GetUserStatus() {
		return userStatus;
	}
	
	public long GetUserExt() {
		// Read from Preferences, not from the parsed record.
		return Preferences.getLong(Preference.UserExt);
	}
	
	public int GetVoicemailCount() {
		return voicemailCount;
	}
	
	public int GetMessageCount() {
		return voicemailCount + textMessageCount + dataMessageCount;
	}

    public boolean HasMessage() {
		return HasVoicemailMessage() || HasTextMessage() || HasDataMessage();
	}	
	
	public boolean HasVoicemailMessage() {
		return voicemailCount > 0;
	}

	public boolean HasTextMessage() {
		return textMessageCount > 0;
	}

	public boolean HasDataMessage() {
		return dataMessageCount > 0;
	}
	
	/**
	 * The decrease methods stop at zero.
	 */
	public void DecreaseVoicemailCount() {
		if (voicemailCount > 0)
			voicemailCount--;
	}

	public void DecreaseTextMessageCount() {
		if (textMessageCount > 0)			
			textMessageCount--;		
	}
	
	public void DecreaseDataMessageCount() {
		if (dataMessageCount > 0)			
			dataMessageCount--;		
	}

    /**
     * Constant false, so callers never see call credit as exhausted.
     */
    public boolean IsOutOfCallCredit() {
        return false;
	}
	
	/**
	 * Only a prepaid user whose balance is not frozen can be out of credit, and minUnits 0 marks a
	 * free message; e.g. balance 0.50 with minUnits 0.75 gives true.
	 */
	public boolean IsOutOfMessageCreditOutgoing(float minUnits){
		if (!Preferences.getBoolean(Preference.FrozenBalance) && isPrepaid)
		 return minUnits != 0 && creditBalance - minUnits < 0;		
		return false;
	}

	/**
	 * Same test as the outgoing check, but a shortfall also records minUnits as the credit needed
	 * before a download.
	 */
	public boolean IsOutOfMessageCreditIncoming(float minUnits){
		boolean outOfCreditToDownload = false;
		if (!Preferences.getBoolean(Preference.FrozenBalance) && isPrepaid) {
			if(minUnits != 0 && creditBalance - minUnits < 0) { // when processing incoming message, check if using min units would bring credit to -ve.
				outOfCreditToDownload = true;
			}

			if(outOfCreditToDownload) {
				SetNewMinimumCreditRequiredToDownload(minUnits);
			}
		}

		return outOfCreditToDownload;
	}

	public String GetCreditDisplay() {
		String formatted = "";
		synchronized(creditLock) {
			formatted = Convert.RoundUpFloat(creditBalance);
		}
		return formatted;
	}
	
	public String GetFormattedCreditDisplay() {
		String formatted = "";
		synchronized(creditLock) {
			// Status -6 shows the grace balance instead of the normal one.
			Float balance = userStatus == -6 ? graceCreditBalance : creditBalance;
			formatted = FormatBalance(balance);
		}
		return formatted;
	}

	public float GetCreditBalance() {
		synchronized(creditLock) {
			return creditBalance;
		}
	}
	
	public static void SetPackageExpiryString(String value) {
		packageExpiryString = new String(value);
	}
	
	public static String GetPackageExpiryString() {
		return packageExpiryString;
	}
	
	/**
	 * E.g. 1234.56 formats as "1,234.56" with decimal places and as "1,235" without, since
	 * DecimalFormat rounds half-even; separators follow the default locale.
	 */
	protected static String FormatBalance(Number number) {
		DecimalFormat formatter;
		if(Session.DisplayDecimalPlaces)
			formatter = new DecimalFormat("#,###,##0.00");
		else
			formatter = new DecimalFormat("#,###,##0");
		String formattedBalance = formatter.format(number);		
		return formattedBalance;
	}	
	
	public float GetDataCoef() {
		return dataCoef;
	}
	
	public float GetTcpMinUnits() {
		return tcpMinUnits;
	}

	public float GetUdpMinUnits() {
		return udpMinUnits;
	}
	
	public float GetTextMinUnits() {
		return textMinUnits;
	}

	public float GetVmailMinUnits() {
		return vmailMinUnits;
	}
	
	public float GetSMSMinUnits() {
		return smsMinUnits;
	}
	
	public int GetTextMessageCount() {
		return textMessageCount;
	}
	
	public int GetDataMessageCount() {
		return dataMessageCount;
	}

    public int GetCallMinTime() {
        return callMinTime;
    }

    public int GetCallIncrementalTime() {
        return callIncrementalTime;
    }

    public boolean SupportsSMS() {
		return supportsSMS;
	}

    public boolean UsesMTCharging() {
        return usesMTCharging;
    }
	
	/**
	 * The count setters ignore negative values and leave the count unchanged.
	 */
	public void SetTextMessageCount(int value) {
		if(value >= 0)
			textMessageCount = value;
	}	
	
	public void SetVoiceMessageCount(int value) {
		if(value >= 0)
			voicemailCount= value;
	}	
		
	
	public void SetDataMessageCount(int value) {
		if(value >= 0)
			dataMessageCount = value;
	}
		
	/**
	 * Takes currency units and bypasses FrozenBalance, the update check and the zero floor that
	 * SetCreditBalance applies.
	 */
	public void ForceSetCreditBalance(float value) {
		synchronized(creditLock) {
			creditBalance = value;
		}
	}
	
	/**
	 * Takes cents, e.g. 250 becomes 2.50; ignored while the balance is frozen.
	 */
	public static void SetGraceCreditBalance(int value) {
		if(!Preferences.getBoolean(Preference.FrozenBalance))
			graceCreditBalance = value / 100f;
	}
	
	/**
	 * Takes cents. Unless Session.IgnoreBalanceUpdateCheck is set, a higher balance is accepted
	 * only once Session.PastMinBillingTime() is true: with 5.00 held, 600 is ignored until then,
	 * while 400 is applied at once. Results below zero become zero.
	 */
	public void SetCreditBalance(float value) {
		synchronized(creditLock) {
			if( !Preferences.getBoolean(Preference.FrozenBalance) ) {
				float newValue = value / 100f;
				if(!Session.IgnoreBalanceUpdateCheck) {
					if(Session.PastMinBillingTime() || newValue <= creditBalance) {
						creditBalance = newValue;
						if(creditBalance < 0)
							creditBalance = 0;
					} else
						Session.logMessage("SetBalance", "Received balance ignored!");
				} else {
					// Cleared before applying, so the flag lets exactly one update skip the check.
					Session.IgnoreBalanceUpdateCheck = false;
					creditBalance = newValue;
					if(creditBalance < 0)
						creditBalance = 0;
				}
			}
		}
	}
	
	/**
	 * A positive charge marks the session as billable; the balance never goes below zero.
	 */
	public void DecreaseCredit(float value) {	
		if(!Preferences.getBoolean(Preference.FrozenBalance)) {
			if (value > 0)
				Session.UpdateLastBillable();			
			synchronized(creditLock) {
				creditBalance -= value;
				if(creditBalance < 0)
					creditBalance = 0;
			}
		}
	}
	
	/**
	 * Cent-based variant: e.g. 250 deducts 2.50.
	 */
	public void DecreaseCredit(int centamount) {
		if(!Preferences.getBoolean(Preference.FrozenBalance)) {
			if (centamount > 0)
				Session.UpdateLastBillable();			
			float value = (float) centamount / 100;
			synchronized(creditLock) {
				creditBalance -= value;
				if(creditBalance < 0)
					creditBalance = 0;
			}
		}
	}
	
	/**
	 * Reads the MT flag from ServerHub.userInfo rather than this instance, then adds incoming TCP
	 * overhead before pricing.
	 */
	public float GetDownloadMessageCost(float minUnits, int byteCount)	{
        float cost = 0;

        if (!ServerHub.userInfo.usesMTCharging)
            return 0;       // mt download messages not charged if user not mt charged

        long byteCountTotal = TCPSocket.AddTCPOverheadIncoming(byteCount);

        cost = GetDataCost(minUnits, byteCountTotal, DataChargeType.DATA);
        
        return cost;
    }

	/**
	 * Prices the raw byte count with udpMinUnits, adding no header overhead, and deducts the
	 * result.
	 */
	public float ChargeUdp(int byteCount) {
		float cost = GetUdpCost(byteCount);
		DecreaseCredit(cost);
		return cost;
	}

	public float ChargeDataCostIncoming(float minUnits, int dataSize, DataChargeType chargeType) {
		int finalSize = TCPSocket.AddTCPOverheadIncoming(dataSize);
        return ChargeDataCost(minUnits, finalSize, chargeType);
	}
	
	public float ChargeDataCostOutgoing(float minUnits, int dataSize, DataChargeType chargeType) {
		int finalSize = TCPSocket.AddTCPOverheadOutgoing(dataSize);
        return ChargeDataCost(minUnits, finalSize, chargeType);
	}	

	/**
	 * Uses the socket's running total as is, with no overhead added.
	 */
	public float ChargeTotalUDPCost(float minUnits, UDP socket) {
		int totalDataSize = socket.GetTotalByteCount();
        return ChargeDataCost(minUnits, totalDataSize, DataChargeType.UDP);
	}
	
	public float ChargeTotalDataCost(float minUnits, TCPSocket socket, DataChargeType chargeType) {
		int totalDataSize = socket.GetTotalByteCount();
        return ChargeDataCost(minUnits, totalDataSize, chargeType);
	}
	
	public float ChargeTotalMTDataCost(float minUnits, TCPSocket socket, DataChargeType chargeType) {
        if( !ServerHub.userInfo.usesMTCharging)
            return 0;    // don't charge if not mt charged
        else
		return ChargeTotalDataCost(minUnits, socket, chargeType);
	}

	/**
	 * Overhead is added per direction before summing, and the total is then priced and deducted
	 * once.
	 */
	public float ChargeTotalDataCost(float minUnits, int bytesRead, int bytesWritten, DataChargeType chargeType) {
		int bytesReadWithOverHead = TCPSocket.AddTCPOverheadIncoming(bytesRead);
		int bytesWrittenWithOverHead = TCPSocket.AddTCPOverheadOutgoing(bytesWritten);
		int totalBytes = bytesReadWithOverHead + bytesWrittenWithOverHead;
		return ChargeDataCost(minUnits, totalBytes, chargeType);
	}
	
	/**
	 * The Charge methods end here: cost from GetDataCost, then DecreaseCredit, so a frozen balance
	 * blocks the deduction but the cost is still returned.
	 */
	protected float ChargeDataCost(float minUnits, long dataSize, DataChargeType chargeType) {
		float cost = GetDataCost(minUnits, dataSize, chargeType);
		DecreaseCredit(cost);
		return cost;
	}	

	public float GetDataCostIncoming(float minUnits, int dataSize, DataChargeType chargeType) {
		int finalSize = TCPSocket.AddTCPOverheadIncoming(dataSize);
		return GetDataCost(minUnits, finalSize, chargeType);		
	}
	
	public float GetDataCostOutgoing(float minUnits, int dataSize, DataChargeType chargeType) {
		int finalSize = TCPSocket.AddTCPOverheadOutgoing(dataSize);
		return GetDataCost(minUnits, finalSize, chargeType);		
	}

	/**
	 * With minUnits 0 the data is free; otherwise cost is bytes times dataCoef per megabyte,
	 * raised to minUnits when lower. E.g. dataCoef 2.0 and 524288 bytes cost 1.0, and a minUnits
	 * of 1.5 makes it 1.5.
	 */
	protected float GetDataCost(float minUnits, long dataSize, DataChargeType chargeType) {
		
		float cost = 0;
        if( minUnits != 0)		// no charge if minunits = 0
        {
			cost = dataSize * dataCoef / megaByte;
	
			if(cost < minUnits) {
				cost = minUnits;
			}
        }
		return cost;
	}
	
	// used to find out estimate how much a message will cost to send
	public float GetSendMessageCost(int messageType, long messageLength) {
		// Type 0 is text, 1 voicemail and 2 SMS; any other type is priced as a data message.
		if (messageType == 0)
			return GetSendTextMessageCost(messageLength);
		else if (messageType == 1)
			return GetSendVoicemailCost(messageLength);
		else if (messageType == 2) {
			return GetSendSMSCost(messageLength);
		}
		else
			return GetSendDataMessageCost(messageType, messageLength);
	}
		
	/**
	 * No overhead is added here; callers pass final byte counts.
	 */
	public float GetTcpCost(long byteCount) {
		return GetDataCost(tcpMinUnits, byteCount, DataChargeType.TCP);
	}

	public float GetUdpCost(long byteCount) {
		return GetDataCost(udpMinUnits, byteCount, DataChargeType.UDP);
	}
	
	protected float GetSendDataMessageCost(int messageType, long messageLength) {
		// The value from ServerHub.GetDataMessageCoef becomes the minUnits argument, so it sets
		// both the free case at 0 and the cost floor.
		float coef = ServerHub.GetDataMessageCoef(messageType);
		return GetDataCost(coef, messageLength, DataChargeType.DATA);
	}
	
	public float GetSendSMSCost(long messageLength) {
		return GetDataCost(smsMinUnits, messageLength, DataChargeType.DATA);
	}

	public float GetSendVoicemailCost(long messageLength) {
		return GetDataCost(vmailMinUnits, messageLength, DataChargeType.DATA);
	}

	public float GetSendTextMessageCost(long messageLength) {
		return GetDataCost(textMinUnits, messageLength, DataChargeType.DATA);
	}

	public boolean CanPlaceCallWithNoCredit() {
		if (Preferences.getBoolean(Preference.FrozenBalance))
			return true;
		// True only when all three Session call coefficients are zero, or the balance is frozen.
		return (Session.lowCoef == 0d && Session.mediumCoef == 0d && Session.highCoef == 0d);
	}


	public boolean CanMessageWithNoCredit() {

		if (Preferences.getBoolean(Preference.FrozenBalance))
			return true;

        // UDP min units are not part of this test.
        return (tcpMinUnits == 0d && vmailMinUnits == 0d && textMinUnits == 0d  && smsMinUnits ==0d);
	}
	
	protected int AddUDPOverhead(int payloadSize, int packetCount) {
		// E.g. 1000 payload bytes in 3 packets gain 3 headers of UDP.UDP_Header_Size each.
		int newSize = payloadSize + (UDP.UDP_Header_Size * packetCount);
		return newSize;
	}
	
	public void SetDataSegmentPermissions(long permissionsValue)
	{
	    segmentPermission = new DataSegmentPermissions(permissionsValue);
	}

		
	public boolean HasDataSegmentPermission(int segmentType)
    {
        // Before any permissions are received, every segment type is allowed.
        return segmentPermission == null ? true : segmentPermission.HasPermission(segmentType);
    }

    protected void SetNewMinimumCreditRequiredToDownload(float minUnitCost)    // only one minimum credit is stored, the highest min required.
    {
        float currentMinCreditRequiredToDownload = Preferences.getFloat(Preference.MinCreditRequiredForDownload);

        // Keeps only the largest amount, so a smaller later requirement leaves the stored value
        // unchanged.
        if(minUnitCost > currentMinCreditRequiredToDownload )
            Preferences.setFloat(Preference.MinCreditRequiredForDownload, minUnitCost);   // needs more min credit to download, or is the first credit required to download
    }

    protected float GetMinimumCreditRequiredToDownload()
    {
        return Preferences.getFloat(Preference.MinCreditRequiredForDownload);
    }

    public void ResetMinCreditRequiredForDownload(int segmentType)
    {
        // Other types clear the stored requirement to zero, so a zero or positive balance passes
        // HasEnoughCreditForPendingMessageDownloadCost until a new requirement is set.
        if( !ServerHub.IsTCPMinUnitsType(segmentType) )     // no reset for TCP min units types
            Preferences.setFloat(Preference.MinCreditRequiredForDownload, FLOAT_ZERO);
    }

    public  boolean HasEnoughCreditForPendingMessageDownloadCost()
    {
        float minimumCredit = GetMinimumCreditRequiredToDownload();

        // An equal balance counts as enough; e.g. 1.00 against 1.00 required passes.
        return !(creditBalance < minimumCredit);
    }

    public static boolean IsGenericDataStatus()
    {
        // Statuses -6 through -9; -6 also switches the formatted display to the grace balance.
        return userStatus == -6
                || userStatus == -7
                || userStatus == -8
                || userStatus == -9;
    }
}
