/*
 * Builds the new-voicemail notification, reusing the new-message ticker text and leaving intent
 * and Notification construction to BaseNotification.
 */
package com.branotec.android.notifications;

import android.content.Context;

import com.branotec.android.Session;

import java.util.HashMap;

public class NewVoicemailNotification extends BaseNotification {
	/** The leading digits of the Id. Represents the Type of notification.
	 */
	private static final int NotifyId = 20;
	
	public NewVoicemailNotification(Context context, String phoneNumber, int notificationCount, String message, HashMap<String, String> associatedData) {
		super(context, phoneNumber, Session.AppStrings.Text_New_Message, message, UserNotification.NewVoicemailNotification, notificationCount, associatedData);
	}
	
	/**
	 * Runs inside the BaseNotification constructor, after phoneNumber is set there; a number like
	 * 5551234567 gives 20234567.
	 */
	public int GetNotificationID() {
		return GetType(NotifyId) + GetNumberId(this.phoneNumber);
	}
}
