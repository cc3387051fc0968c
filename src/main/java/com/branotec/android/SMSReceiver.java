/*
 * Handles incoming SMS broadcasts by joining the PDU parts into one text, normalising the sender
 * taken from the last part, and storing the message in a conversation when the user info says SMS
 * is supported. The nested SMS class prefixes the text with a header, applies dialling rules to
 * the sender and checks the text for an activation link before any filtering. Senders that are
 * empty, contain other characters than digits, plus and minus, or have seven characters or fewer
 * after removing a leading plus or double zero are dropped.
 */
package com.branotec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageConversationsFragment;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.CallDetails;
import com.branotec.android.support.Convert;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver 
{
	protected static final String logTag = SMSReceiver.class.getName();
	
	protected static final String FromString = "From ";
	
	protected static final String numberRegex = "[0-9]+[0-9]+";

	protected static final String HorizonSender = "HORIZON"; 

	/**
	 * Senders of this length or shorter, after prefix removal, count as short codes.
	 */
	protected static final int MinAllowedLength = 7;
	
	/**
	 * Prepends the country code "1" to senders of ten characters or fewer: "5551234567" becomes
	 * "15551234567", while "+15551234567" with twelve characters is unchanged.
	 */
	protected String HandleLocalUSNumber(String sender)
	{
		int maxLength = 10;
		
		String countryCode = "1";
		
		return sender.length() <= maxLength ? (countryCode + sender) : sender; 
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    try 
	    { 
	        Bundle bundle = intent.getExtras();
	       
	        if (bundle != null)
	        {
	            String messageText = "";
	            
	            //---retrieve the SMS message received---
	            Object[] pdus = (Object[]) bundle.get("pdus");
	            
	            // A missing "pdus" extra makes this throw, which the outer catch logs as an
	            // invalid SMS.
	            for (int i=0; i<pdus.length; i++)
	            {                
	                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])pdus[i]);
	                
	                // Bodies are appended in part order, while the sender is read only from the
	                // last part.
	                messageText = messageText + smsMessage.getMessageBody().toString();
	                
	                if(i == pdus.length - 1)
	                {
	                	String sender = smsMessage.getOriginatingAddress();
	                		
	                	Session.logMessage(logTag, "Sender: " + sender);
	                	
	                	int countryCode = Preferences.getInt(Preference.CountryCode);
	                	
	                	if(countryCode == 1)
	                	{
	                		sender = HandleLocalUSNumber(sender);
	                	}
	                	
	                	// The SMS object is built before the checks below, so its activation-link
	                	// handling runs even for messages that are then rejected.
	                	SMS message = new SMS(sender, messageText);
	                	
	                	// The last three checks apply to the sender after dialling rules; a result
	                	// of "00" is rejected as well.
	                	if(sender == null || sender.equalsIgnoreCase("") || message.GetSender() == null || message.GetSender().equalsIgnoreCase("") || message.GetSender().equalsIgnoreCase("00"))
	                	{
	                		Session.logMessage(logTag, "Sender was null or empty!");
	                		
	                		return;
	                	}
	                	
			        	// This checks the raw joined body, not the header-prefixed text.
			        	if(messageText.trim().equalsIgnoreCase(""))
			        	{
			                Session.logMessage(logTag, "Blank Message.");
			                
			                return;
			            }
			        	
	                	// These checks use the sender after HandleLocalUSNumber, not the
	                	// dialling-rule version the SMS object holds.
	                	if(!IsPhoneNumber(sender))
	                	{
	                		Session.logMessage(logTag, "Sender wasn't a phone number.");
	                		
	                		return;
	                	}
	                	
	                	if(IsShortCodeNumber(sender))
	                	{
	                		Session.logMessage(logTag, "Do not short shortcode messages in the app.");
	                		
	                		return;
	                	}
	                	
			        	// When there is no user info or SMS is not supported, the message is
			        	// dropped here without a log line.
			        	if(ServerHub.userInfo != null && ServerHub.userInfo.SupportsSMS())
			        	{
			        		String timestamp;
			        		
			        		// The stored time is the moment of receipt, not the time inside the
			        		// SMS.
			        		Calendar timestampToUse = Calendar.getInstance();
			        		
			       			timestamp = Convert.GetGMTString(timestampToUse);
			       			
			       			Session.logMessage(logTag, "Stored Sender: " + message.GetSender());
			       			
			        		// The header-prefixed text from GetText is stored, not the raw body.
			        		DbMessage dbMessage = new DbMessage(message.GetSender(), 2, message.GetText(), (byte) 2, timestamp, 255, true, "", "");
			        		
			        		Session.WriteMessageToDb(dbMessage);
				        	
				        	// The conversation is looked up after the message has been written.
				        	long conversation_id = Session.GetConversationId(message.GetSender());
				        	
				        	Session.UpdateChatLatestMessageDateAndIsSMS(conversation_id, timestamp, true);
			        		Session.UpdateChatIsSMSField(conversation_id, true);
			        		
						    MessagesFragment.UpdateScreen();
						    MessageConversationsFragment.UpdateScreen();
			        	}
	                }
	            }
	        }                         
	    } 
	    catch (Exception e)
	    {
	    	Session.logMessage("SMSReceiver", "Invalid SMS", e);
	    }
	}

	/**
	 * Removes every plus sign if the sender starts with one, or just the first two characters if
	 * it starts with "00", then compares the length; e.g. "+44123" gives "44123" of length 5,
	 * true, and "0012345678" gives "12345678" of length 8, false. Dashes count toward the length.
	 */
	public boolean IsShortCodeNumber(String sender)
	{
		String validatedNumber = sender;
		
    	if(sender.startsWith("+"))
    	{
    		validatedNumber = sender.replace("+", "");
    	}
    	else if(sender.startsWith("00"))
    	{
    		// Strip only the international prefix
    		validatedNumber = sender.substring(2);
    	}
    	
    	return validatedNumber.length() <= MinAllowedLength;
	}
	
	/**
	 * Allows only digits, plus and minus signs in any order; an empty string also matches.
	 */
	public boolean IsPhoneNumber(String sender)
	{
		return sender.matches("^[0-9\\+\\-]*$");
	}
	
	/**
	 * An inner class, so it holds a reference to the receiver that created it.
	 */
	protected class SMS
	{
		// Read when a message arrives, after the Application has loaded AppStrings.
		protected final String removeString = (Session.AppStrings.AppProtocolLink + "provision?webtoken=");
		/**
		 * Matches the link, "provision?webtoken=" and 8 to 16 digits; with a longer run of digits
		 * the greedy match takes the first 16.
		 */
		protected final String protocolRegex = (Session.AppStrings.AppProtocolLink + "provision" + "\\?webtoken=" + "\\d{8,16}");

	    protected String text;
	    protected String sender;

	    public SMS(String sender, String message)
	    {
	        // E.g. sender "15551234567" and body "Hi" give "* INFO - SMS 15551234567\n\nHi", using
	        // the sender as passed in.
	        text = new StringBuilder().append("* INFO - SMS ").append(sender).append("\n\n").append(message).toString();
	        
	        // Invalid digits are replaced before the dialling rules are applied.
	        this.sender = CallDetails.ApplyDiallingRules(Session.ReplaceInvalidDigits(sender));
	        
	        HandleActivationSMS();
	    }
        
        protected void HandleActivationSMS()
        {
        	Pattern pattern = Pattern.compile(protocolRegex);
        	
        	Matcher matcher = pattern.matcher(text);
        	
        	// Anyone can send the link, so it only starts the first activation, never replaces an account
        	if (matcher.find() && !Preferences.getBoolean(Preference.AlreadyConfigured))
        	{
        		String protocolMatch = matcher.group(0);
        		
        		// Leaves only the digits, e.g. "...provision?webtoken=12345678" becomes
        		// "12345678".
        		protocolMatch = protocolMatch.replace(removeString, "");
        		
	        	MainActivity.ShowRegistrationIntentWithToken(protocolMatch);
        	}
        }
	    
	    public String GetSender()
	    {
	    	return sender;
	    }

	    public String GetText()
	    {
	    	return text;
	    }
	}
}
