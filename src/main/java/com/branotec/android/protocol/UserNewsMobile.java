/*
 * Decodes a little-endian user news reply into a credit balance, message counts and a formatted
 * server time. When ServerHub.userInfo is set, it copies the balance and the voicemail, text and
 * data counts into it. All of the work happens in the constructor, so the getters only return
 * values fixed at construction.
 */
package com.branotec.android.protocol;

import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UserNewsMobile
{
    protected byte replyCode;

    protected byte voicemailCount;
    protected byte emailCount;
    protected byte textMessageCount;
    protected byte dataMessageCount;
    protected int creditBalanceInt;
    protected long dateTimeLong;
    protected String dateTime;

    public UserNewsMobile(byte[] responseData)
    {
        // Skips byte 0. The 16 bytes after it hold a 4-byte balance, two count bytes, an 8-byte
        // time and two more count bytes, so a shorter array makes one of the gets throw
        // BufferUnderflowException.
        ByteBuffer byteBuffer = ByteBuffer.wrap(responseData, 1, responseData.length - 1);
        // Little-endian order means balance bytes E8 03 00 00 read as 1000.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        //Credit Balance
        creditBalanceInt = byteBuffer.getInt();
        
        //Voicemail count
        voicemailCount = byteBuffer.get();
        
        //Email count
        emailCount = byteBuffer.get();
        
        //Date and time
        dateTimeLong = byteBuffer.getLong();
        
        textMessageCount = byteBuffer.get();
        dataMessageCount = byteBuffer.get();

        Session.logMessage("UserNews", "New Balance " + creditBalanceInt);
        
        Calendar calendar = ServerHub.ConvertDotNetToJavaDate(dateTimeLong);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Formatted in the default time zone and locale; the pattern uses colons, unlike the
        // dash-separated times in Convert.
        dateTime = sdf.format(calendar.getTime());
        
        if (ServerHub.userInfo != null)
        {
            UpdateUserInfo();
        }
    }

    public byte GetReplyCode()
    {
        return replyCode;
    }

    /**
     * Called only when ServerHub.userInfo is non-null; the email count stays in this object.
     */
    private void UpdateUserInfo()
    {
        ServerHub.userInfo.SetCreditBalance(creditBalanceInt);
        ServerHub.userInfo.SetVoiceMessageCount(voicemailCount);
        ServerHub.userInfo.SetTextMessageCount(textMessageCount);
        ServerHub.userInfo.SetDataMessageCount(dataMessageCount);
    }

    public byte GetDataMessageCount()
    {
        return dataMessageCount;
    }

    public byte GetTextMessageCount()
    {
        return textMessageCount;
    }

    public byte GetEmailCount()
    {
        return emailCount;
    }

    public String GetDateTime()
    {
        return dateTime;
    }
}
