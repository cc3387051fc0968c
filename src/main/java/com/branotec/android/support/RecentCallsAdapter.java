/*
 * Fills list rows from a recent-calls Cursor, reading id, call type, number, date text, duration
 * in seconds, units in hundredths and data in bytes from columns 0 to 6. Odd positions inflate an
 * alternate row layout. Each bind wires three actions: a tap dials the number, a long press offers
 * deletion, and the message button either asks for a country code or opens the messages screen.
 * Contact names come from Session and are kept in a static map shared by every instance until
 * ClearCache empties it.
 */
package com.branotec.android.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageContactsFragmentActivity;
import com.branotec.android.layout.RecentActivity;
import com.branotec.android.network.ServerHub;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RecentCallsAdapter extends CursorAdapter
{
	/**
	 * The map is static, so it is shared by all adapters and lasts as long as the process. HashMap
	 * accepts null values, so a number whose lookup returned null is looked up again on every
	 * bind.
	 */
	protected static Map<String,String> NumberNameMap = new HashMap<String,String>();
	/**
	 * These view fields are overwritten on every bind and only point at the most recently bound
	 * row. The listeners below capture local finals instead of these fields.
	 */
	protected LinearLayout linearLayoutRecordVoicemail;
	protected TextView textViewId;
	protected TextView textViewDisplayName;
	protected ImageView imageViewCallType;
	protected TextView textViewPhoneNumber;
	protected TextView textViewDateTime;
	protected TextView textViewDuration;
	protected TextView textViewUnits;
	protected TextView textViewDataUsed;
	protected final TimeZone timezone = TimeZone.getDefault();
	protected final Locale defaultLocale = Locale.getDefault();
	/**
	 * Parses stored dates once FormatDate has turned their colons into hyphens.
	 */
	protected final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd HH-mm-ss", defaultLocale);
	/**
	 * calendarDate is scratch space reused by isToday. today is fixed when the adapter is built,
	 * and isToday compares against that day.
	 */
	protected Calendar calendarDate = Calendar.getInstance();
	protected Calendar today = Calendar.getInstance();
	protected static final SimpleDateFormat longFormat = new SimpleDateFormat(
			"dd/MM H:mm", Locale.getDefault());
	protected static final SimpleDateFormat shortFormat = new SimpleDateFormat(
			"H:mm", Locale.getDefault());

	public RecentCallsAdapter(Context context, Cursor c)
	{
		super(context, c, false);//false is for ContentObserver ie don't monitor for changes
	}

	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int position = cursor.getPosition();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        
        // Parity picks the layout: positions 0, 2, 4 use recents_listitem and positions 1, 3, 5
        // use the alternate one.
        if (position % 2 == 1)
			v = inflater.inflate(R.layout.recents_alternate_listitem, parent, false);
        else
        	v = inflater.inflate(R.layout.recents_listitem, parent, false);

        return v;
    }

	public static void ClearCache()
	{
		if (NumberNameMap != null)
			NumberNameMap.clear();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// id, number and position are final so the click listeners created below can capture this
		// row's values.
		final int position = cursor.getPosition();
		final String id = cursor.getString(0);
		final String calltype = cursor.getString(1);
		final String number = cursor.getString(2);
		String datetime = cursor.getString(3);
		int call_duration = cursor.getInt(4);
		int units = cursor.getInt(5);
		int datausage = cursor.getInt(6);
		
		// Convert the call_duration from seconds to HH:MM:SS
		String durationStr = GetDurationString(call_duration);
		// Scale the units down by 100 for display
		double units_display = (units / 100.0);

		// Convert the data usage (from bytes to kilobytes)
		// NB kB can be kB (kilobytes) or kb (kilobits)
		int datausage_display = datausage / 1000;

		linearLayoutRecordVoicemail = (LinearLayout) view
				.findViewById(R.id.linearLayoutRecordVoicemail);

		textViewId = (TextView) view.findViewById(R.id.textViewId);
		textViewDisplayName = (TextView) view
				.findViewById(R.id.textViewDisplayName);
		imageViewCallType = (ImageView) view
				.findViewById(R.id.imageViewCallType);
		textViewPhoneNumber = (TextView) view
				.findViewById(R.id.textViewPhoneNumber);
		textViewDateTime = (TextView) view.findViewById(R.id.textViewDateTime);
		textViewDuration = (TextView) view.findViewById(R.id.textViewDuration);
		textViewUnits = (TextView) view.findViewById(R.id.textViewUnits);
		textViewDataUsed = (TextView) view.findViewById(R.id.textViewDataUsed);
		
		
		// A tap dials the number captured for this row.
		view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnRowClick(position, number);
            }
        });
		
		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				// While a call is in progress the long press does nothing. It still returns true,
				// so the event counts as handled.
				if(!Session.IsCallInProgress())
				{
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								if (Session.DeleteCallFromDb(id))
								{
									// The list is refreshed only when Session reports the deletion
									// succeeded.
									RecentActivity a = (RecentActivity) context;// context is acutally the RecentsActivity
									a.UpdateScreen();									
								}
								break;
		
							case DialogInterface.BUTTON_NEGATIVE :
								break;
						}
					}
				};
				
				// The dialog is attached to the MainActivity instance, not to the context passed
				// to bindView.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
				builder.setMessage(RecentActivity.Text_Delete_Recent_Call)
				.setPositiveButton(RecentActivity.MENU_ITEM_DELETE, dialogClickListener)
				.setNegativeButton(RecentActivity.Text_Cancel, dialogClickListener)
				.show();
				}
				
				return true;
			}
		});

		linearLayoutRecordVoicemail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnButtonClick(position, number);
			}
		});

		// Numbers starting with "##" do not get the 'leave message' button
		if (number.startsWith("##"))
			linearLayoutRecordVoicemail.setVisibility(View.GONE);
		else
			linearLayoutRecordVoicemail.setVisibility(View.VISIBLE);

		// Call types are matched by text equality against the three CallType texts. A text
		// matching none of them leaves the image as it was.
		if (calltype.compareTo(CallType.DIALLED.getText()) == 0)
			imageViewCallType.setImageResource(R.drawable.outbound);
		else if (calltype.compareTo(CallType.ANSWERED.getText()) == 0)
			imageViewCallType.setImageResource(R.drawable.inbound);
		else if (calltype.compareTo(CallType.MISSED.getText()) == 0)
			imageViewCallType.setImageResource(R.drawable.missed_call);

		textViewId.setText(id);
		
		// The first bind of a number asks Session for the name and caches it, and later binds of
		// that number read the map.
		String name = GetCachedName(number);
		if (name == null)
		{
			//Not in our map cache, call database
			name = Session.GetNameFromPhoneNumber(number);
			NumberNameMap.put(number, name);
		}

		textViewDisplayName.setText(name);
		textViewPhoneNumber.setText(number);
		textViewDateTime.setText(FormatDate(datetime));
		textViewDuration.setText(durationStr);
		
		// Units are shown only for prepaid users. For example, a stored 250 shows "2.5 units",
		// while 0 or less shows the FREE text.
		if (ServerHub.userInfo != null && ServerHub.userInfo.isPrepaid)
		{
			textViewUnits.setVisibility(View.VISIBLE);
			if (units_display > 0)
				textViewUnits.setText(units_display + " units");
			else
				textViewUnits.setText(RecentActivity.Text_FREE);
		}
		else
			textViewUnits.setVisibility(View.GONE);
		
		// Integer division truncates, so 1999 bytes shows as "1kB".
		textViewDataUsed.setText(datausage_display + "kB");
	}

	public String GetDurationString(int call_duration)
	{
		// For example, 3725 s gives 1 hour with remainder 125, which is 2 minutes 5 seconds, shown
		// as "01:02:05". Each part is padded to at least two digits, so 100 or more hours prints
		// three digits.
		int hours = call_duration / 3600;
		int remainder = call_duration % 3600;
		int minutes = remainder / 60;
		int seconds = remainder % 60;

		String durationStr = ((hours < 10) ? "0" : "") + hours + ":"
				+ ((minutes < 10) ? "0" : "") + minutes + ":"
				+ ((seconds < 10) ? "0" : "") + seconds;
		return durationStr;
	}

	protected void OnRowClick(int position, final String number)
	{
		// Dials the row's number through RecentActivity.
		RecentActivity.MakeCall(number);
	}

	protected void OnButtonClick(int position, final String number)
	{
		// If no country code is stored, the prompt replaces opening the messages screen.
		if (PromptForCountryCode(number))
			return;
		
		MessageContactsFragmentActivity.ShowMessagesFragment(number);
	}

	/**
	 * Return true if we prompt for country code
	 * 
	 * @return
	 */
	protected static boolean PromptForCountryCode(String numberDialled)
	{
		// A stored country code of 0 shows the prompt. The number is saved in
		// ServerHub.callDetails first, so it is still available once the code is entered.
		if (Preferences.getInt(Preference.CountryCode) == 0)
		{
			MainActivity.ShowMessageAskForCountryCode(2);
			ServerHub.callDetails.SetPhoneNumber(numberDialled);
			return true;
		}
		return false;
	}

	protected String GetCachedName(String number)
	{
		return NumberNameMap.get(number);
	}

	protected String FormatDate(String datetime)
	{
		String newDate;
		// try set the date
		try
		{
			// Turns "yyyy-MM-dd HH:mm:ss" into "yyyy-MM-dd HH-mm-ss" so the pattern parses it;
			// text already hyphenated passes through unchanged.
			datetime = datetime.replace(":", "-");
			Date date = simpleDateFormatter.parse(datetime);
			// Dates outside today get an abbreviated month, the date and the time, while today's
			// dates show only the time.
			if (!isToday(date))
			{
				// set to long format
				long when = date.getTime();
				int flags = 0;
				flags |= DateUtils.FORMAT_ABBREV_MONTH;
				flags |= DateUtils.FORMAT_SHOW_TIME;
				flags |= DateUtils.FORMAT_SHOW_DATE;
				// The default zone's offset at that instant is added before formatting. The shown
				// time is therefore shifted by that offset from the parsed value, for example two
				// hours later in a UTC+2 zone.
				return DateUtils.formatDateTime(Session.getContext(), when
						+ timezone.getOffset(when), flags);
			}
			else
			{
				// set to short format
				long when = date.getTime();
				int flags = 0;
				flags |= DateUtils.FORMAT_SHOW_TIME;
				return DateUtils.formatDateTime(Session.getContext(), when
						+ timezone.getOffset(when), flags);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage("VoicemailsAdapter", "Bad Date");
			// On any failure, including an unparseable string or a null date, the hyphenated input
			// is returned unformatted.
			newDate = datetime;
		}
		return newDate;
	}

	protected boolean isToday(Date callDate)
	{
		calendarDate.setTime(callDate);
		// Matching era, year and day of year means the same calendar day as the adapter's
		// construction day.
		if ((calendarDate.get(Calendar.ERA) == today.get(Calendar.ERA))
				&& (calendarDate.get(Calendar.YEAR) == today
						.get(Calendar.YEAR))
				&& (calendarDate.get(Calendar.DAY_OF_YEAR) == today
						.get(Calendar.DAY_OF_YEAR)))
		{
			// Same day as today
			return true;
		}
		else
		{
			return false;
		}
	}
}
