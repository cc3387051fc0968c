package com.branotec.android.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.branotec.android.R;
import com.branotec.android.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Notification IDs are built as type * 10^IdLength plus the last IdLength digits of the phone
 * number, so each type and number pair gets one status-bar slot.
 */
@SuppressLint("InlinedApi")
public abstract class BaseNotification {
	/* Constants */
	protected static final int IdLength = 11 - 5;
	/**
	 * Green LED that blinks on for LedOnMS and off for LedOffMS.
	 */
	protected static final int LedARGB = 0xFF00FF00;
	protected static final int LedOffMS = 1000;
	protected static final int LedOnMS = 300;
	/**
	 * Starts at once, then alternates vibrate and pause durations in milliseconds.
	 */
	protected static final long[] VibratePattern = new long[] { 0, 400, 400, 200, 200, 200, 200 };
	
	/* Protected Fields */
	protected String action;
	protected Intent intent;
	protected String notifyMessage;
	protected String tickerText;
	protected int notificationIdNumber;
	protected String phoneNumber;
	protected Notification notification;
	
	/* Public Get Properties */
	public Notification GetNotification() { return notification; }
	public String GetAction() { return action; }
	public String GetTickerText() { return tickerText; }
	
	public BaseNotification() {}
	
	/**
	 * Generate a base notification which has base functionality.
	 * @param context
	 * @param notifyMessage The message that will be added to the notification.
	 * @param intentAction
	 * @param notificationCount The number shown with the notification.
	 * @param associatedData Any data to associate with the intent object when calling the target activity.
	 */
	public BaseNotification(Context context, String phoneNumber, String text, String notifyMessage, String intentAction, int notificationCount, HashMap<String, String> associatedData) {
		// Set notification message
		this.notifyMessage = notifyMessage;
		// This must be assigned before GetNotificationID runs below, because subclasses build the
		// ID from phoneNumber.
		this.phoneNumber = phoneNumber;
		
		// Create a new Id for this notification
		this.notificationIdNumber = GetNotificationID();

		// Build notification using v4 as min
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

		// Create a new intent from notification info
		this.intent = new Intent(context, Session.GetNotificationClass());
		// The action lets the target activity tell which notification type launched it.
		this.intent.setAction(intentAction);
		
		// Each entry becomes a string extra on the intent. A null or empty map adds none.
		if (associatedData != null && associatedData.size() > 0) {
			Set<Map.Entry<String, String>> mapSet = associatedData.entrySet();
			for (Map.Entry<String, String> data : mapSet) {
				String key = data.getKey();
				String value = data.getValue();
				
				intent.putExtra(key, value);
			}
		}
		
		// Generate PendingIntent to call the notification class; its own request code keeps other numbers' intents
		PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, this.notificationIdNumber, this.intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Set icon
		int icon = R.drawable.icon_statusbar;
		// Lollipop and later get a separate status-bar icon resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			icon = R.drawable.icon_statusbar_lollipop;
		} 
		
		// Set notification data
		notificationBuilder.setContentIntent(notifyPendingIntent)
				.setContentTitle(Session.AppName)
				.setContentText(notifyMessage)
				.setAutoCancel(false)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setVibrate(VibratePattern)
				.setLights(LedARGB, LedOnMS, LedOffMS)
				.setNumber(notificationCount)
				.setSmallIcon(icon)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								R.drawable.icon_app))
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		// Generate notification from builder
		this.notification = notificationBuilder.build();
	}
	
	/**
	 * Subclasses must return the ID to post under. It is called from the base constructor, so it
	 * may rely only on fields already set there.
	 */
	public abstract int GetNotificationID();
	
	/**
	 * Gets the number which represents the type of notification.
	 * @param notifyId
	 * @return The notification Id multiplied by 10^IdLength.
	 */
	public static int GetType(int notifyId) {
		// With IdLength 6: GetType(10) = 10,000,000 and GetType(20) = 20,000,000. Type digits stay
		// leading for two-digit types.
		return (int)Math.pow(10.0, IdLength) * notifyId;  
	}
	
	/**
	 * An Id which uniquely represents the phone number.
	 * @return Get int value which represents unique phone number.
	 */
	public static int GetNumberId(String phoneNumber) throws IllegalArgumentException {
		int number = 0;
		try {
			if (phoneNumber == null) {
				throw new IllegalArgumentException("Phone Number cannot be null");
			}
			
			// Numbers shorter than IdLength use the whole string.
			int startingIndex = phoneNumber.length() - IdLength;
			if (startingIndex < 0) {
				startingIndex = 0;
			}
			
			String numberString = phoneNumber.substring(startingIndex, phoneNumber.length());
			// Leading zeros are lost, so "012345" gives 12345. Any non-digit makes this throw and
			// the ID part becomes 0.
			number = Integer.parseInt(numberString);
		} catch (NumberFormatException e) {
			Session.logMessage("BaseNotification", "Not an integer", e);
			number = 0;
		}
		
		return number;
	}
}
