package com.branotec.android.notifications;

import android.content.Context;

import com.branotec.android.Session;

import java.util.HashMap;

/**
 * Type 20 is shared with the text and voicemail notifications, so these IDs coincide for the same
 * number and replace one another.
 */
public class NewDataMessageNotification extends BaseNotification {
	/** The leading digits of the Id. Represents the Type of notification.
	 */
	public static final int NotifyId = 20;
	
	/**
	 * Define a new notification.
	 * @param context
	 * @param notifyMessage The text to display in the notification.
	 * @param notificationCount The number shown with the notification in the status bar.
	 * @param associatedData The data to associate with the activity called when the notification is pressed.
	 */
	public NewDataMessageNotification(Context context, String phoneNumber, int notificationCount, String notifyMessage, HashMap<String, String> associatedData) {
		super(context, phoneNumber, Session.AppStrings.Text_New_Message, notifyMessage, UserNotification.NewDataMessageNotification, notificationCount, associatedData);
	}

	public int GetNotificationID() {
		// For example, number "5551234567" gives 20234567.
		return GetType(NotifyId) + GetNumberId(this.phoneNumber);
	}
}
