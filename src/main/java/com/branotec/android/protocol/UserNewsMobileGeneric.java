/*
 * Decodes the same little-endian user news fields as the plain reply, followed by a
 * length-prefixed block of text. That text is passed to ServerHub.ParseGenericData before the time
 * is formatted and ServerHub.userInfo is updated. All parsing happens in the constructor, so the
 * getters only return stored values.
 */
package com.branotec.android.protocol;

import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * This is used to parse the User News Mobile GENERIC message.
 * 
 */
public class UserNewsMobileGeneric
{
    protected byte replyCode;

    protected byte voicemailCount;
    protected byte emailCount;
    protected byte textMessageCount;
    protected byte dataMessageCount;
    protected int creditBalanceInt;
    protected long dateTimeLong;
    protected short genericDataSize;
    protected String dateTime;
    

    public UserNewsMobileGeneric(byte[] responseData)
    {
        // Byte 0 is skipped. The fixed part after it is 18 bytes: a 4-byte balance, two count
        // bytes, an 8-byte time, two more count bytes and a 2-byte size. So the array must hold at
        // least 19 bytes plus the generic block.
        ByteBuffer byteBuffer = ByteBuffer.wrap(responseData, 1, responseData.length - 1);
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
        
        //Generic Data
        genericDataSize = byteBuffer.getShort();
        
        // The size is a signed little-endian short. Bytes 05 00 give 5, so five more bytes are
        // read. Zero, or a value with the top bit set (00 80 gives -32768), skips the block.
        if (genericDataSize > 0)
        {
            byte[] genericBuffer = new byte[genericDataSize];
            byteBuffer.get(genericBuffer);
            // Decoded with the platform default charset. A size larger than the bytes left makes
            // the get above throw BufferUnderflowException.
            String genericData = new String(genericBuffer);
            ServerHub.ParseGenericData(genericData);
        }
        Session.logMessage("UserNews", "New Balance " + creditBalanceInt);
        
        Calendar calendar = ServerHub.ConvertDotNetToJavaDate(dateTimeLong);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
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
     * Runs only when ServerHub.userInfo is non-null; the email count is kept only in this object.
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
