package com.branotec.android.notifications;

import android.content.Context;

import com.branotec.android.Session;

import java.util.HashMap;

/**
 * The ID is 10,000,000 plus the number's trailing digits, so repeated missed calls from one number
 * replace the same notification.
 */
public class MissedCallNotification extends BaseNotification{
	/** Used as the leading digits of the Id. */
	public static final int NotifyId = 10;
	
	/**
	 * Generate a simple notification to alert of the
	 * Missed call.
	 * @param context
	 * @param phoneNumber
	 * @param notificationCount
	 * @param message
	 * @param associatedData The data to associate with the intent when the notification is clicked.
	 */
	public MissedCallNotification(Context context, String phoneNumber, int notificationCount, String message, HashMap<String, String> associatedData) {
		super(context, phoneNumber, Session.AppStrings.Text_Missed_Call, message, UserNotification.MissedCallNotification, notificationCount, associatedData);
	}
	
	public int GetNotificationID() {
		// For example, number "5551234567" gives 10234567.
		return GetType(NotifyId) + GetNumberId(this.phoneNumber);
	}
}
