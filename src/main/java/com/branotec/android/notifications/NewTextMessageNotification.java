/*
 * Builds the notification for an incoming text message, prefixing the sender's name to the body
 * and letting BaseNotification create the intent and Notification.
 */
package com.branotec.android.notifications;

import android.content.Context;

import com.branotec.android.Session;

import java.util.HashMap;

public class NewTextMessageNotification extends BaseNotification {
	/** The leading digits of the Id. Represents the Type of notification.
	 */
	private static final int NotifyId = 20;
	
	/**
	 * Takes message before notificationCount, the reverse of the sibling notification
	 * constructors.
	 */
	public NewTextMessageNotification(Context context, String phoneNumber, String message, int notificationCount, HashMap<String, String> associatedData) {
		super(context, 
				phoneNumber, 
				Session.AppStrings.Text_New_Message,
				Session.GetNameFromPhoneNumber(phoneNumber) + ": " + message,
				UserNotification.NewTextMessageNotification,
				notificationCount,
				associatedData);
	}
	
	public int GetNotificationID() {
		// For number 5551234567: 20 * 10^6 + 234567 = 20234567.
		return GetType(NotifyId) + GetNumberId(this.phoneNumber);
	}
}
