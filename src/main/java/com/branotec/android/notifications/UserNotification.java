package com.branotec.android.notifications;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;

import com.branotec.android.Session;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Used to create User readable notifications e.g. someone can view and select them.
 */
public class UserNotification {
	/**
	 * These strings are the intent actions the notification activity receives.
	 */
	public static final String MissedCallNotification = "IMissedCallNotify";
	public static final String NewTextMessageNotification = "INewTextMessageNotify";
	public static final String NewVoicemailNotification = "INewVoicemailNotify";
	public static final String NewDataMessageNotification = "INewDataMessageNotify";
	
	/**
	 * Tracks the IDs that have been posted, so the clear methods can find them by type. A Set
	 * keeps a reposted ID only once.
	 */
	private static Set<Integer> currentNotifications = new HashSet<Integer>();
	
	private static MissedCallNotification missedCallNotification;
	private static NewVoicemailNotification voicemailNotification;
	private static NewTextMessageNotification textMessageNotification;
	private static NewDataMessageNotification dataMessageNotification;
	
	private static HashMap<String, Integer> missedCallCount = new HashMap<String, Integer>();
	/**
	 * Text, voicemail and data messages share this counter per number.
	 */
	private static HashMap<String, Integer> newMessagesCount = new HashMap<String, Integer>();
	
	/**
	 * Sends the default user notification to the status bar.
	 * 
	 * @param context
	 * @param notification
	 * @param phoneNumber
	 */
	@SuppressLint("InlinedApi")
	private static void NotifyUser(Context context, BaseNotification notification, String phoneNumber) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// Posting with an existing ID replaces that notification instead of adding another.
			notificationManager.notify(notification.notificationIdNumber, notification.notification);
			
			try {
				currentNotifications.add(notification.notificationIdNumber);				
			} catch (Exception e) {
				Session.logMessage("Notifications", "Could not add notification to list.", e);
			}
		}		
	}

	/**
	 * Clear the given notification.
	 * @param context
	 * @param uniqueId
	 * @throws IllegalArgumentException
	 */
	protected static void ClearNotification(Context context, int uniqueId) throws IllegalArgumentException {
		if (context == null) { throw new IllegalArgumentException("Context cannot be null"); }
		
		NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the status-bar notification. The caller removes the ID from
		// currentNotifications.
		notificationMgr.cancel(uniqueId);
	}
	
	/**
	 * Clears all notifications matching the notification type (the leading 2 digits of the ID).
	 * @param context
	 * @param notificationType The NotifyId of the notification class.
	 */
	public static void ClearNotificationsByType(Context context, int notificationType) {
		try {
			Set<Integer> toRemove = new HashSet<Integer>();
			// IDs are collected first and removed after the loop, because removing from the set
			// while iterating it would throw.
			for (int id : currentNotifications) {
				String idString = String.valueOf(id);
				// Relies on every ID having a two-digit type prefix, for example 20234567 gives
				// 20.
				int leadingCharacters = Integer.parseInt(idString.substring(0, 2));
				if (notificationType == leadingCharacters) {
					toRemove.add(id);
					ClearNotification(context, id);
				}
			}
			
			currentNotifications.removeAll(toRemove);
		} catch (Exception ex) {
			Session.logMessage("Notifications", "Could not remove notification of type " + notificationType + " from the list.", ex);
		}
	}

	/**
	 * Clears all notifications matching the notification type and user extension.
	 * @param context
	 * @param notificationType
	 * @param externalId
	 */
	public static void ClearNotificationsByTypeAndExtension(Context context, int notificationType, int externalId) {
		try {
			Set<Integer> toRemove = new HashSet<Integer>();
			for (int id : currentNotifications) {
				String idString = String.valueOf(id);
				// For example, 20012345 splits into type 20 and user 12345. Leading zeros are
				// dropped, matching the int from GetNumberId.
				int leadingCharacters = Integer.parseInt(idString.substring(0, 2));
				int user = Integer.parseInt(idString.substring(2, idString.length()));
				if (notificationType == leadingCharacters && externalId == user) {
					toRemove.add(id);
					ClearNotification(context, id);
				}
			}
			
			currentNotifications.removeAll(toRemove);
		} catch (Exception ex) {
			Session.logMessage("Notifications", "Could not remove notifications of " + notificationType + " for user " + externalId, ex);
		}
	}
	
	/**
	 * Get the current count of the given number based on the HashMap.
	 * @param phoneNumber
	 * @param counts
	 * @return The updated count.
	 */
	public static int GetCount(String phoneNumber, HashMap<String, Integer> counts) {
		// The first call for a number stores and returns 1. Each later call adds 1 until that
		// number is reset.
		int count = 1;
		if (counts.containsKey(phoneNumber)) {
			count = counts.get(phoneNumber);
			count++;
		}
		
		counts.put(phoneNumber, count);

		return count;
	}
	
	/**
	 * Run this method to alert the user to a new missed call.
	 * @param context
	 * @param phoneNumber
	 */
	public static void NotifyMissedCall(Context context, String phoneNumber) {
		/* Associated data */
		HashMap<String, String> associatedData = new HashMap<String, String>();
		associatedData.put("EXTRA_CONTACT_USEREXT", phoneNumber + "");
		
		/* Get missed call count */
		int count = GetCount(phoneNumber, missedCallCount);
		String text = "";
		if (count > 1) {
			// From the second call on, the text shows the running count instead of the single-call
			// text.
			text = count + " " + Session.AppStrings.Text_Missed_Calls_Text + " " + Session.GetNameFromPhoneNumber(phoneNumber);
		} else {
			text = Session.AppStrings.Text_Missed_Call_Text + " " + Session.GetNameFromPhoneNumber(phoneNumber);
		}
		
		// The count is also passed as the badge number on the notification.
		missedCallNotification = new MissedCallNotification(context, phoneNumber, count, text, associatedData);
		UserNotification.NotifyUser(context, missedCallNotification, phoneNumber);
	}
	
	/**
	 * Run this method to alert the user to a new voicemail.
	 * @param context
	 * @param phoneNumber
	 */
	public static void NotifyNewVoicemail(Context context, String phoneNumber) {
		/* Associated data */
		HashMap<String, String> associatedData = new HashMap<String, String>();
		associatedData.put("EXTRA_CONTACT_USEREXT", phoneNumber + "");
		
		// This shares newMessagesCount with text and data messages, so voicemails add to the same
		// per-number total.
		int count = GetCount(phoneNumber, newMessagesCount);
		String text = "";
		if (count > 1) {
			text = Session.GetNameFromPhoneNumber(phoneNumber + "") + ": " + count + " " + Session.AppStrings.Text_New_Messages;
		} else {
			text = Session.GetNameFromPhoneNumber(phoneNumber + "") + " " + Session.AppStrings.Text_New_Message_Text; 
		}
		
		voicemailNotification = new NewVoicemailNotification(context, phoneNumber, count, text, associatedData);
		UserNotification.NotifyUser(context, voicemailNotification, phoneNumber);
	}
	
	/**
	 * Notifies the user that they have received a message.
	 * If the notification count is 1 then it shows the message.
	 * If the notification count is > 1 then it shows # of New messages.
	 *  
	 * @param context
	 * @param message The text to show if it is the first notification.
	 */
	public static void NotifyTextMessage(Context context, String phoneNumber, String message) {
		/* Associated data */
		HashMap<String, String> associatedData = new HashMap<String, String>();
		associatedData.put("EXTRA_CONTACT_USEREXT", phoneNumber + "");
		
		int count = GetCount(phoneNumber, newMessagesCount);
		String text = message;
		if (count > 1) {
			// After the first message, the message body is replaced by the count. The constructor
			// still prefixes the contact name.
			text = count + " " + Session.AppStrings.Text_New_Messages;
		}
		
		textMessageNotification = new NewTextMessageNotification(context, phoneNumber, text, count, associatedData);
		UserNotification.NotifyUser(context, textMessageNotification, phoneNumber);
	}
	
	/**
	 * Notifies the user that they have received a message.
	 * If the notification count is 1 then it shows a single new message notice.
	 * If notification count is > 1 then it shows # of new messages.
	 * 
	 * @param context
	 * @param phoneNumber
	 */
	public static void NotifyNewDataMessage(Context context, String phoneNumber) {
		/* Associated data */
		HashMap<String, String> associatedData = new HashMap<String, String>();
		associatedData.put("EXTRA_CONTACT_USEREXT", phoneNumber + "");
		
		// This counter is shared with texts and voicemails.
		int count = GetCount(phoneNumber, newMessagesCount);
		String text = "";
		if (count > 1) {
			text = Session.GetNameFromPhoneNumber(phoneNumber + "") + ": " + count + " " + Session.AppStrings.Text_New_Messages;
		} else {
			text = Session.GetNameFromPhoneNumber(phoneNumber + "") + " " + Session.AppStrings.Text_New_Message_Text; 
		}
		
		dataMessageNotification = new NewDataMessageNotification(context, phoneNumber, count, text, associatedData);
		UserNotification.NotifyUser(context, dataMessageNotification, phoneNumber);
	}
	
	/**
	 * Resets missed calls counter to 0.
	 */
	public static void ResetMissedCalls() {
		missedCallCount.clear();
	}
	
	/**
	 * Resets missed calls counter to 0 for the specific phone number.
	 */
	public static void ResetMissedCalls(String phoneNumber) {
		// The next missed call from this number counts from 1 again.
		missedCallCount.remove(phoneNumber);
	}
	
	/**
	 * Resets new messages counter to 0.
	 */
	public static void ResetNewMessages() {
		newMessagesCount.clear();
	}
	
	/**
	 * Resets new messages counter to 0 for the specific phone number.
	 */
	public static void ResetNewMessages(String phoneNumber) {
		// This resets texts, voicemails and data messages for the number together.
		newMessagesCount.remove(phoneNumber);
	}
}
