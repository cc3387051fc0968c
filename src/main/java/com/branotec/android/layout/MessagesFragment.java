/*
 * Shows and drives the chat with one contact. It reads the contact's rows from the Messages table
 * into a cursor-backed list and stores each outgoing text, SMS, picture, video, file or voicemail
 * as a row in state sending or recording. An uploader then finishes that row and calls
 * UpdateScreen. Views, the activity, the adapter, the recorder and the player live in static
 * fields, so static callbacks reach whichever instance is shown, and instance guards every reload.
 * onCreate fixes the contact, onCreateView binds the views, onResume reloads and marks the chat
 * read, and onPause stops recording and playback.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.telephony.SmsMessage;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.FetchCoordinatesTask;
import com.branotec.android.database.AppDb;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.Direction;
import com.branotec.android.messaging.MessageStatus;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.notifications.BaseNotification;
import com.branotec.android.notifications.NewDataMessageNotification;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.protocol.RawDataMessageSegment;
import com.branotec.android.support.CallDetails;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;
import com.branotec.android.uploader.DataMessageUploader;
import com.branotec.android.uploader.MessageUploader;
import com.branotec.android.uploader.SMSUploader;
import com.branotec.android.uploader.VoicemailUploader;
import com.branotec.android.voicemail.VoicemailEntry;
import com.branotec.android.voicemail.VoicemailPlayer;
import com.branotec.android.voicemail.VoicemailRecorder;
import com.branotec.android.voicemail.VoicemailType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The conversation with one contact. Views, the activity and the shown instance are static like
 * in the sibling fragments, so UpdateScreen can reload the chat on screen. The contact shown is
 * kept per instance, because ServerHub overwrites the static contact while a download runs.
 */
public class MessagesFragment extends Fragment {
	static final String logTag = MessagesFragment.class.getName();

	/**
	 * Argument keys: the contact's number in any form, a text to prefill once, and the starting
	 * state of the "Send as SMS" toggle.
	 */
	public static final String ARG_USEREXT = "ARG_USEREXT";
	public static final String ARG_MESSAGE = "ARG_MESSAGE";
	public static final String ARG_IS_SMS = "ARG_IS_SMS";

	/**
	 * Request codes for startActivityForResult; onActivityResult picks the branch by them, so they
	 * must stay distinct.
	 */
	protected static final int TAKE_PICTURE = 1;
	protected static final int SELECT_PICTURE = 2;
	protected static final int TAKE_VIDEO = 3;
	protected static final int SELECT_FILE = 4;
	/** Pictures in the chat are decoded so that both sides stay at least this many pixels. */
	protected static final int THUMBNAIL_WIDTH = 96;

	/**
	 * volatile makes each write visible to any thread that later reads it through
	 * GetContactUserext.
	 */
	protected static volatile String contactUserext = "";

	/**
	 * The fragment whose view is on screen, or null. Only set and cleared on the UI thread.
	 */
	protected static MessagesFragment instance;
	/**
	 * Set by each onCreate, so static helpers, dialogs and the adapter always use the latest
	 * fragment's activity.
	 */
	protected static Activity activity;
	protected static Button buttonBack;
	protected static TextView textViewContactName;
	protected static TextView textViewContactNumber;
	protected static LinearLayout linearLayoutSendSMS;
	protected static ToggleButton toggleButtonSendSMS;
	protected static ListView listViewMessages;
	protected static EditText editTextMessage;
	protected static LinearLayout linearLayoutSendButton;
	protected static LinearLayout linearLayoutSendGraphic;
	protected static View buttonShowMenu;
	protected static View linearLayoutMenu;
	protected static View buttonTakePicture;
	protected static View buttonSelectPicture;
	protected static View buttonSendVideo;
	protected static View buttonSendFile;
	protected static View buttonSendLocation;
	/**
	 * Reset to null in onCreateView, so the first ReadMessages after a new view attaches a fresh
	 * adapter to the new ListView.
	 */
	protected static MessagesAdapter messagesAdapter;

	/**
	 * The file the camera was asked to write, named like the pictures and videos received, or
	 * null.
	 */
	protected static String cameraFile;

	/**
	 * At most one voicemail is recorded and one played at a time; each is null when idle. The
	 * playing row shows playbackPercent.
	 */
	protected static VoicemailRecorder voicemailRecorder;
	protected static VoicemailPlayer voicemailPlayer;
	/**
	 * Written by the current player's progress updates and read by bindView for the playing row;
	 * reset to 0 before each playback.
	 */
	protected static int playbackPercent;

	/**
	 * Loaded in onCreate so static code and the adapter can label rows and dialogs without a
	 * Context.
	 */
	protected static String Text_Message_Options;
	protected static String Text_Copy_Text;
	protected static String Text_Delete;
	protected static String Text_Retry;
	protected static String Text_Cancel;
	protected static String Text_Failed;
	protected static String Text_Message_Playing;

	/**
	 * The contact in the form the messages are stored under (see DbMessage), "" when none.
	 */
	protected String contact = "";
	/**
	 * The chat's group id as ReadMessages last found it, -1 when the chat has no rows yet.
	 */
	protected long groupId = -1;

	public static void SetContactUserext(String userext) {
		contactUserext = userext;
	}

	public static String GetContactUserext() {
		return contactUserext;
	}

	/**
	 * Reloads the chat on screen; does nothing when none is shown. Exceptions are logged rather
	 * than thrown, since uploaders and receivers call it with or without a screen.
	 */
	public static void UpdateScreen() {
		try {
			if (instance != null) {
				instance.ReadMessages();
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Replaced on every creation; a later fragment overwrites the activity an earlier one
		// stored.
		activity = getActivity();

		Text_Message_Options = getString(R.string.Text_Message_Options);
		Text_Copy_Text = getString(R.string.Text_Copy_Text);
		Text_Delete = getString(R.string.Text_Delete);
		Text_Retry = getString(R.string.Text_Retry);
		Text_Cancel = getString(R.string.Text_Cancel);
		Text_Failed = getString(R.string.Text_Failed);
		Text_Message_Playing = getString(R.string.Text_Message_Playing);

		// Every entry point passes its own number form, so it is brought to the stored form. "##"
		// aliases would need a server look-up here and are not supported, as in
		// ViewMessageContactFragment.
		String userext = getArguments() != null ? getArguments().getString(ARG_USEREXT) : null;
		// Example: "##123" leaves contact empty, and onResume then shows the not-supported message
		// and goes back; null or "" also goes back, silently.
		if (userext != null && !userext.equals("") && !userext.startsWith("##")) {
			// Invalid digits are replaced before the dialling rules run, giving the form
			// ReadMessages matches against Groups.Number.
			contact = CallDetails.ApplyDiallingRules(Session.ReplaceInvalidDigits(userext));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.messaging, container, false);

		buttonBack = (Button) view.findViewById(R.id.buttonBack);
		textViewContactName = (TextView) view.findViewById(R.id.textViewContactName);
		textViewContactNumber = (TextView) view.findViewById(R.id.textViewContactNumber);
		linearLayoutSendSMS = (LinearLayout) view.findViewById(R.id.linearLayoutSendSMS);
		toggleButtonSendSMS = (ToggleButton) view.findViewById(R.id.toggleButtonSendSMS);
		listViewMessages = (ListView) view.findViewById(R.id.listViewMessages);
		editTextMessage = (EditText) view.findViewById(R.id.editTextMessage);
		linearLayoutSendButton = (LinearLayout) view.findViewById(R.id.linearLayoutSendButton);
		linearLayoutSendGraphic = (LinearLayout) view.findViewById(R.id.linearLayoutSendGraphic);
		buttonShowMenu = view.findViewById(R.id.buttonShowMenu);
		linearLayoutMenu = view.findViewById(R.id.linearLayoutMenu);
		buttonTakePicture = view.findViewById(R.id.buttonTakePicture);
		buttonSelectPicture = view.findViewById(R.id.buttonSelectPicture);
		buttonSendVideo = view.findViewById(R.id.buttonSendVideo);
		buttonSendFile = view.findViewById(R.id.buttonSendFile);
		buttonSendLocation = view.findViewById(R.id.buttonSendLocation);
		// From here on UpdateScreen reloads this fragment, and its first reload builds a new
		// adapter.
		messagesAdapter = null;
		instance = this;

		if (!contact.equals("")) {
			// A stored conversation name wins; the phone book name is the fallback when it is null
			// or empty.
			String name = Session.GetConversationFrom(contact);
			if (name == null || name.equals("")) {
				name = Session.GetNameFromPhoneNumber(contact);
			}
			textViewContactName.setText(name);
			// Example: "0049301234" is shown as "+49301234"; other forms are shown as stored.
			textViewContactNumber.setText(contact.startsWith("00") ? "+" + contact.substring(2) : contact);
		}

		// "Send as SMS" is offered only when the account can send SMS.
		boolean supportsSMS = ServerHub.userInfo != null && ServerHub.userInfo.SupportsSMS();
		linearLayoutSendSMS.setVisibility(supportsSMS ? View.VISIBLE : View.GONE);

		if (getArguments() != null) {
			// The SMS toggle starts checked only when the account can send SMS, whatever the
			// argument asks.
			toggleButtonSendSMS.setChecked(supportsSMS && getArguments().getBoolean(ARG_IS_SMS));

			// The given text is put in the box once, for the user to review; it is not sent.
			String message = getArguments().getString(ARG_MESSAGE);
			if (message != null) {
				editTextMessage.setText(message);
				// Removed from the arguments so a view built again for the same fragment does not
				// put the text back.
				getArguments().remove(ARG_MESSAGE);
			}
		}

		linearLayoutSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendMessage();
			}
		});

		linearLayoutSendGraphic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecordVoicemail();
			}
		});

		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoBack();
			}
		});

		buttonShowMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles the attachment menu between shown and gone.
				linearLayoutMenu.setVisibility(linearLayoutMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		View.OnClickListener menuListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu closes before the action starts, so it is not left open behind a picker
				// or the camera.
				linearLayoutMenu.setVisibility(View.GONE);
				MenuPressed(v.getId());
			}
		};
		// All five attachment buttons share one listener; MenuPressed tells them apart by view id.
		for (View button : new View[] { buttonTakePicture, buttonSelectPicture, buttonSendVideo, buttonSendFile, buttonSendLocation }) {
			button.setOnClickListener(menuListener);
		}

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Without a contact the screen cannot show a chat, so it leaves at once; a "##" alias
		// first explains why.
		if (contact.equals("")) {
			if (getArguments() != null && getArguments().getString(ARG_USEREXT, "").startsWith("##")) {
				MainActivity.ShowMessageWithOk(Session.AppStrings.TEXT_NOT_SUPPORTED);
			}
			GoBack();
			return;
		}

		// Publishes the contact of the chat now in front as the current one.
		SetContactUserext(contact);
		// Re-evaluated on every resume, since ServerHub.userInfo and its permissions are read
		// afresh each time.
		ShowMenuButtons();
		ReadMessages();
	}

	@Override
	public void onPause()
	{
		// Recording and playback are stopped so no audio keeps running once the chat leaves the
		// screen.
		HideKeyboard();
		StopPlayback();
		if (voicemailRecorder != null) {
			voicemailRecorder.Stop();
		}

		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		// A newer instance may already have taken the static handles.
		if (instance == this) {
			instance = null;

			if (messagesAdapter != null) {
				// changeCursor(null) closes the old cursor and detaches it from the list.
				messagesAdapter.changeCursor(null);
				messagesAdapter = null;
			}
		}

		super.onDestroyView();
	}

	/**
	 * Back returns to the list the chat was opened from, or to the conversations when the chat
	 * was not put on the back stack.
	 */
	protected static void GoBack()
	{
		HideKeyboard();

		// PopBackStack reports false when there was nothing to pop; the conversations are then
		// shown instead.
		if (!MessageContactsFragmentActivity.PopBackStack()) {
			MessageContactsFragmentActivity.ShowConversationsFragment();
		}
	}

	protected static void HideKeyboard()
	{
		if (activity != null && editTextMessage != null) {
			// The window token of the text box identifies the window whose keyboard is hidden;
			// without an activity or box there is nothing to hide.
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextMessage.getWindowToken(), 0);
		}
	}

	/**
	 * Reads the contact's messages, oldest first, into the list and stores the chat's count of
	 * failed messages. While the fragment is resumed the chat counts as read: its messages are
	 * marked read and its notifications and unread count are cleared. Voicemails stay new until
	 * played.
	 */
	protected void ReadMessages()
	{
		AppDb appDb = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		long chatId = -1;
		// Local copy that shadows the field; the field only takes the new value once the rows have
		// been handed to the list.
		long groupId = -1;
		boolean useSMS = false;
		int unsentMessages = 0;
		List<Long> newMessages = new ArrayList<Long>();

		try
		{
			appDb = new AppDb();
			db = appDb.getWritableDatabase();

			// Finds the chat whose group carries the contact's number; with no match chatId and
			// groupId stay -1 and useSMS false.
			Cursor chatCursor = db.rawQuery("SELECT Chats._id, Chats.GroupID, Chats.UseSMS FROM Chats, Groups" +
					" WHERE Groups.Number=? AND Chats.GroupID=Groups._id", new String[] { contact });
			// Only the first matching chat is used.
			if (chatCursor.moveToFirst()) {
				chatId = chatCursor.getLong(0);
				groupId = chatCursor.getLong(1);
				useSMS = chatCursor.getInt(2) == 1;
			}
			chatCursor.close();

			// The column order is the one MessagesAdapter reads.
			cursor = db.rawQuery("SELECT _id, Direction, Message, Type, Date, Status, Is_New, Reference2, Reference FROM Messages" +
					" WHERE GroupID=? ORDER BY Date, _id", new String[] { String.valueOf(groupId) });

			// Going through every row also fills the cursor before the database is closed.
			while (cursor.moveToNext()) {
				// Direction column; both plain and SMS incoming count as received.
				int direction = cursor.getInt(1);
				boolean incoming = direction == Direction.INCOMING || direction == Direction.INCOMING_SMS;

				// Unread received rows are collected to be marked read later; voicemails are left
				// out so they stay new until played.
				if (incoming && cursor.getInt(6) == 1 && cursor.getInt(3) != MessageType.VOICEMAIL) {
					newMessages.add(cursor.getLong(0));
				}
				// Outgoing rows still in status SEND are counted; the adapter labels that status
				// as failed.
				if (!incoming && cursor.getInt(5) == MessageStatus.SEND) {
					unsentMessages++;
				}
			}
		} catch (Exception ex) {
			// If the failure comes after the message query, the partly read cursor is still shown
			// below.
			Session.logMessage(logTag, "Messages Table error!", ex);
		} finally {
			if (db != null && db.isOpen()) {
				// The database is closed before its helper; the cursor has already been filled by
				// the loop above.
				db.close();
			}
			if (appDb != null) {
				appDb.close();
			}
		}

		// The message query never ran, so the list stays as it was.
		if (cursor == null) {
			return;
		}
		// A newer fragment owns the static views now, so this cursor is closed instead of being
		// shown in the wrong chat.
		if (instance != this) {
			cursor.close();
			return;
		}

		if (messagesAdapter == null) {
			messagesAdapter = new MessagesAdapter(activity, cursor);
			listViewMessages.setAdapter(messagesAdapter);
		} else {
			// changeCursor swaps in the new rows and closes the previous cursor.
			messagesAdapter.changeCursor(cursor);
		}
		if (cursor.getCount() > 0) {
			// Rows are ordered by Date then _id, so the last row is the newest and rows with equal
			// dates keep their insert order.
			listViewMessages.setSelection(cursor.getCount() - 1);
		}
		// The record button shows stop while a recording runs and record otherwise.
		linearLayoutSendGraphic.setBackgroundResource(voicemailRecorder != null ? R.drawable.action_pause_stop
				: R.drawable.action_record_vcmail);
		// PlayVoicemail uses this value to update the chat's voicemail count.
		this.groupId = groupId;

		if (chatId >= 0) {
			// Only a found chat gets its unsent count and SMS flag written back.
			Session.UpdateChatUnsentMessages(chatId, unsentMessages, useSMS);
		}

		// Reloads triggered by uploaders while the fragment is paused do not mark anything read.
		if (isResumed()) {
			for (long id : newMessages) {
				Session.UpdateMessageIsNew(id, false);
			}
			if (groupId >= 0) {
				// Takes the group id, as WriteMessageToDb passes it.
				Session.UpdateChatNewTextMessages(groupId, 0);
			}
			// Clears this contact's data message notifications and its count of new messages.
			UserNotification.ClearNotificationsByTypeAndExtension(activity, NewDataMessageNotification.NotifyId, BaseNotification.GetNumberId(contact));
			UserNotification.ResetNewMessages(contact);
		}
	}

	/**
	 * Stores the typed text as an outgoing row in state "sending" and hands it to the uploader,
	 * which sets the row's final state and calls UpdateScreen. An empty box sends nothing.
	 */
	protected void SendMessage()
	{
		String text = editTextMessage.getText().toString();

		// Example: a box holding only spaces trims to "" and nothing is sent; otherwise the
		// untrimmed text is sent.
		if (contact.equals("") || text.trim().equals("")) {
			return;
		}

		// The box is cleared first, so a second tap finds it empty and sends nothing twice.
		editTextMessage.setText("");
		if (Preferences.getBoolean(Preference.HideKeyboardOnSendMessage)) {
			HideKeyboard();
		}
		SendText(text);
	}

	/**
	 * Stores the text as an outgoing text or, with "Send as SMS" on, SMS row and uploads it.
	 */
	protected void SendText(String text)
	{
		// The toggle is read at send time, so each message follows its current state.
		boolean isSMS = toggleButtonSendSMS.isChecked();
		String date = Convert.GetGMTString(Calendar.getInstance());

		// The row is written first so the uploader can finish it through id; the same date goes on
		// the row and on the chat.
		long id = Session.WriteMessageToDb(new DbMessage(contact, isSMS ? Direction.OUTGOING_SMS : Direction.OUTGOING, text,
				isSMS ? MessageType.SMS : MessageType.TEXT, date, MessageStatus.SENDING, false, "", ""));
		Session.UpdateChatLatestMessageDateAndIsSMS(Session.GetConversationId(contact), date, isSMS);
		// Reloading now shows the new row as sending before the upload starts.
		ReadMessages();

		// from is null for a first send; a retry passes the row's Reference2.
		Upload(id, text, isSMS ? MessageType.SMS : MessageType.TEXT, null);
	}

	/**
	 * Stores a picture (3, 4), video (5) or file (9) as an outgoing row naming its file in
	 * Reference, as Session.AutoSendUnsentMessages reads it, and sends it.
	 */
	protected void SendData(byte type, String path)
	{
		// Example: MP4 gets the video label, BINARY the file label, and any other type, such as
		// JPEG or PNG, the image label.
		String text = Convert.EncloseInSquareBrackets(type == MessageType.MP4 ? Session.AppStrings.TEXT_VIDEO
				: type == MessageType.BINARY ? Session.AppStrings.TEXT_FILE : Session.AppStrings.TEXT_IMAGE);
		String date = Convert.GetGMTString(Calendar.getInstance());

		long id = Session.WriteMessageToDb(new DbMessage(contact, Direction.OUTGOING, text, type, date, MessageStatus.SENDING,
				false, path, ""));
		Session.UpdateChatLatestMessageDateAndIsSMS(Session.GetConversationId(contact), date, false);
		ReadMessages();

		// from is null for a first send; retries go through ShowMessageOptions.
		new DataMessageUploader(id, contact, text, type, path, null).Execute();
	}

	/**
	 * With no account information yet every type is offered, as HasDataSegmentPermission allows
	 * every type before permissions arrive.
	 */
	protected static boolean CanSend(int segmentType)
	{
		return ServerHub.userInfo == null || ServerHub.userInfo.HasDataSegmentPermission(segmentType);
	}

	/**
	 * Offers each attachment the account may send; the menu button shows when any is offered. A
	 * location goes as a text, under the permission of GPS coordinates.
	 */
	protected static void ShowMenuButtons()
	{
		boolean any = false;
		// The two arrays are parallel; both picture buttons fall under the JPEG permission, and a
		// location falls under GPS coordinates.
		View[] buttons = { buttonTakePicture, buttonSelectPicture, buttonSendVideo, buttonSendFile, buttonSendLocation };
		int[] types = { MessageType.JPEG, MessageType.JPEG, MessageType.MP4, MessageType.BINARY, MessageType.GPS_COORDS };
		for (int i = 0; i < buttons.length; i++) {
			boolean allowed = CanSend(types[i]);
			buttons[i].setVisibility(allowed ? View.VISIBLE : View.GONE);
			any |= allowed;
		}
		buttonShowMenu.setVisibility(any ? View.VISIBLE : View.GONE);
		// An empty menu is closed so it cannot stay open after its button disappears.
		if (!any) {
			linearLayoutMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * The camera writes its picture or video where received ones are saved (see
	 * RawDataMessageSegment); the gallery and file pickers answer in onActivityResult.
	 */
	protected void MenuPressed(int id)
	{
		Intent intent;
		int requestCode;

		if (id == R.id.buttonSendLocation) {
			SendLocation();
			return;
		} else if (id == R.id.buttonTakePicture || id == R.id.buttonSendVideo) {
			boolean picture = id == R.id.buttonTakePicture;
			// Camera output goes to the public DCIM directory, which is created first if missing.
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			dir.mkdirs();
			File file = new File(dir, picture ? RawDataMessageSegment.GenerateImageFilename(RawDataMessageSegment.EXTENSION_JPG)
					: RawDataMessageSegment.GenerateVideoFilename());
			// Kept in a static field so onActivityResult finds it even if this fragment was
			// recreated; it is lost if the process ends.
			cameraFile = file.getPath();
			intent = new Intent(picture ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
			// With EXTRA_OUTPUT the camera writes straight to the file, so onActivityResult checks
			// the file rather than the returned data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			requestCode = picture ? TAKE_PICTURE : TAKE_VIDEO;
		} else if (id == R.id.buttonSelectPicture) {
			intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			requestCode = SELECT_PICTURE;
		} else {
			// CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, which
			// GetPickedFile copies.
			intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
			intent = Intent.createChooser(intent, getString(R.string.Text_Select_File));
			requestCode = SELECT_FILE;
		}

		try {
			// Thrown when no installed app handles the intent; the user then sees that the
			// function is not available.
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException ex) {
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Not_Available);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker or camera, or a chat without a contact, sends nothing.
		if (resultCode != Activity.RESULT_OK || contact.equals("")) {
			return;
		}

		try {
			if (requestCode == TAKE_PICTURE || requestCode == TAKE_VIDEO) {
				// A missing or empty file has length 0, so a camera that wrote nothing sends
				// nothing.
				if (cameraFile != null && new File(cameraFile).length() > 0) {
					SendData(requestCode == TAKE_PICTURE ? MessageType.JPEG : MessageType.MP4, cameraFile);
				}
				// Cleared on every result, whether or not a file was sent.
				cameraFile = null;
			} else if (requestCode == SELECT_PICTURE && data != null && data.getData() != null) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				// Picked content is copied into DCIM under a new picture name; a file URI keeps
				// its own path.
				String path = GetPickedFile(data.getData(), dir, RawDataMessageSegment.GenerateImageFilename(RawDataMessageSegment.EXTENSION_JPG));
				// Example: a file URI ending in ".PNG" lower-cases to match EXTENSION_PNG and goes
				// as PNG; copies carry the JPG extension and go as JPEG.
				SendData(path.toLowerCase(Locale.US).endsWith(RawDataMessageSegment.EXTENSION_PNG) ? MessageType.PNG : MessageType.JPEG, path);
			} else if (requestCode == SELECT_FILE && data != null && data.getData() != null) {
				// Other files are copied into the app's cache directory under their display name.
				SendData(MessageType.BINARY, GetPickedFile(data.getData(), activity.getCacheDir(), null));
			}
		} catch (IOException ex) {
			// Opening or copying failed before any row was written, so only the error is shown.
			Session.logMessage(logTag, "Could not read the picked file", ex);
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Upload_Failed);
		}
	}

	/**
	 * The path of a picked file. Content from another app is copied into dir under the given name,
	 * or under its own name when none is given, since the uploader reads a file.
	 */
	protected String GetPickedFile(Uri uri, File dir, String name) throws IOException
	{
		// A file URI is already a path and is used in place without copying.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}

		if (name == null) {
			// Example: a document URI ending in "42" whose provider reports the display name
			// "report.pdf" is saved as "report.pdf"; without a display name it is saved as "42".
			name = uri.getLastPathSegment();
			Cursor cursor = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getString(0) != null) {
					name = cursor.getString(0);
				}
				cursor.close();
			}
		}

		dir.mkdirs();
		// FileOutputStream replaces any file that already has this name in dir.
		File file = new File(dir, name);
		InputStream in = activity.getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// Copies in 8 KiB chunks until read reports the end of the stream.
			for (int read; (read = in.read(buffer)) > 0;) {
				out.write(buffer, 0, read);
			}
		} finally {
			// Both streams are closed even when the copy throws, the input first.
			in.close();
			out.close();
		}
		return file.getPath();
	}

	/**
	 * Fetches the location and sends it as a text holding a map link.
	 */
	protected void SendLocation()
	{
		new FetchCoordinatesTask(activity, true) {
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result == SUCCESS) {
					// Example: latitude 52.5, longitude 13.4, label "Home" and zoom 15 give
					// geoPrefix + "q=52.5,13.4+(Home)&z=15"; the label is URL-encoded and the text
					// goes out as SMS when the toggle is on.
					SendText(geoPrefix + "q=" + latitude + "," + longitude + "+(" + Uri.encode(label) + ")&z=" + zoom);
				}
			}
		}.Execute();
	}

	/**
	 * A picture opens in the image viewer, video and other files in the system's viewer for their
	 * type.
	 */
	protected void OpenFile(int type, String path)
	{
		if (type == MessageType.JPEG || type == MessageType.PNG) {
			// Pictures open in a full-screen dialog, decoded to the screen width and closed by a
			// tap on the image.
			final Dialog viewer = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			viewer.setContentView(R.layout.image_viewer);
			ImageView imageViewPicture = (ImageView) viewer.findViewById(R.id.imageViewPicture);
			imageViewPicture.setImageBitmap(DataMessageUploader.DecodeBitmap(path, activity.getResources().getDisplayMetrics().widthPixels));
			imageViewPicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewer.dismiss();
				}
			});
			viewer.show();
			return;
		}

		// The type comes from the extension in lower case; example: "clip.MP4" looks up "mp4",
		// while a path with no dot looks up the whole path.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		if (mimeType == null) {
			// Without a known type, MP4 rows fall back to video/mp4 and everything else to any
			// type.
			mimeType = type == MessageType.MP4 ? "video/mp4" : "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Not_Available);
		}
	}

	protected void Upload(long id, String text, int type, String from)
	{
		if (type == MessageType.SMS) {
			// calculateLength returns the number of SMS parts first, which SMSUploader receives;
			// for example 200 plain characters need two parts.
			new SMSUploader(id, contact, text, from, SmsMessage.calculateLength(text, false)[0]).Execute();
		} else {
			new MessageUploader(id, contact, text, from).Execute();
		}
	}

	/**
	 * The record button: records a voicemail for the contact into a new outgoing row, or stops the
	 * recording under way. The recorder also stops by itself at its size limit.
	 */
	protected void RecordVoicemail()
	{
		// A second tap on the record button stops the running recording instead of starting
		// another.
		if (voicemailRecorder != null) {
			voicemailRecorder.Stop();
			return;
		}
		// Playback stops first, since recorder and player cannot run together.
		StopPlayback();

		// The recorder appends to the file, so it must exist first.
		final String fileName = FileSystem.GenerateVoicemailFilename(contact);
		try {
			// Failing to create the file is only logged; the row is still written and recording
			// still starts.
			FileSystem.CreateFile(FileSystem.GetUserVoicemailOutboxDir(), fileName);
		} catch (IOException ex) {
			Session.logMessage(logTag, "Could not create the voicemail file", ex);
		}
		String date = Convert.GetGMTString(Calendar.getInstance());
		// The row's Reference holds the bare file name, which VoicemailPressed and SendVoicemail
		// later pass on; the text is the recording label.
		final long id = Session.WriteMessageToDb(new DbMessage(contact, Direction.OUTGOING, Session.AppStrings.TEXT_RECORDING,
				MessageType.VOICEMAIL, date, MessageStatus.RECORDING, false, fileName, ""));
		Session.UpdateChatLatestMessageDateAndIsSMS(Session.GetConversationId(contact), date, false);

		voicemailRecorder = new VoicemailRecorder(activity, id, fileName) {
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The completion hands over its own recorder, row id and file name, so
				// RecordingDone works even after the static field changed.
				RecordingDone(this, id, fileName, result);
			}
		};
		voicemailRecorder.Execute();
		// The reload runs after the recorder is set, so the record button turns into stop.
		ReadMessages();
	}

	/**
	 * The recorder has marked the row ready to send (status 6) whatever happened. A recording
	 * with no sound is dropped; otherwise it is sent when voicemails upload by themselves.
	 */
	protected static void RecordingDone(VoicemailRecorder recorder, long id, String fileName, boolean recorded)
	{
		// A newer recorder is left in place; only the finished one is cleared.
		if (voicemailRecorder == recorder) {
			voicemailRecorder = null;
		}
		// Example: a failed recording or an empty outbox file deletes the row and shows the
		// recording error.
		if (!recorded || new File(FileSystem.GetUserVoicemailOutboxDir() + fileName).length() == 0) {
			Session.DeleteMessageFromDb((int) id);
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Recording_Voicemail);
		} else if (Preferences.getBoolean(Preference.AutoUploadVoicemails)) {
			SendVoicemail(id, fileName);
			// SendVoicemail already reloads the screen, so the second reload is skipped.
			return;
		}
		// Otherwise the row stays ready, and the user sends it from its own button.
		UpdateScreen();
	}

	/**
	 * Sends the recorded file named in the row; the uploader sets the row's final state and
	 * label and calls UpdateScreen.
	 */
	protected static void SendVoicemail(long id, String fileName)
	{
		// The row shows sending before the upload starts; from is null because outgoing voicemails
		// have no other sender.
		Session.UpdateMessageStatusAndText(id, MessageStatus.SENDING);
		UpdateScreen();
		new VoicemailUploader(id, new VoicemailEntry(fileName, VoicemailType.OUTBOUND), null).Execute();
	}

	/**
	 * A voicemail row's control: stops its recording, sends it when it is ready or failed, or
	 * plays it (a second tap stops it).
	 */
	protected void VoicemailPressed(long id, int direction, int status, boolean isNew, String fileName)
	{
		// A recording row stops the recorder; ready or failed rows are sent; a row already sending
		// ignores the tap; anything else plays.
		if (status == MessageStatus.RECORDING) {
			if (voicemailRecorder != null) {
				voicemailRecorder.Stop();
			}
		} else if (status == MessageStatus.SEND || status == MessageStatus.PENDING) {
			SendVoicemail(id, fileName);
		} else if (status != MessageStatus.SENDING) {
			PlayVoicemail(id, direction, isNew, status, fileName);
		}
	}

	/**
	 * Plays a received (inbox) or sent (outbox) voicemail, or stops it when it is the one
	 * playing. Playing a new one marks it heard.
	 */
	protected void PlayVoicemail(long id, int direction, boolean isNew, int status, String fileName)
	{
		// Read before StopPlayback clears the player, so tapping the playing row stops it instead
		// of restarting it.
		boolean wasPlaying = voicemailPlayer != null && voicemailPlayer.getRowId() == id;
		StopPlayback();

		// The recorder and the player share the one speex codec state.
		if (!wasPlaying && voicemailRecorder == null) {
			// Only direction INCOMING reads from the inbox; every other direction reads from the
			// outbox.
			String dir = direction == Direction.INCOMING ? FileSystem.GetUserVoicemailInboxDir() : FileSystem.GetUserVoicemailOutboxDir();
			playbackPercent = 0;
			voicemailPlayer = new VoicemailPlayer((int) id, direction, isNew, status, dir + fileName) {
				@Override
				protected void onProgressUpdate(Integer... values) {
					playbackPercent = values[0];
					// Updates from a replaced player are ignored; notifyDataSetChanged rebinds
					// rows so progress and elapsed time move.
					if (voicemailPlayer == this && messagesAdapter != null) {
						messagesAdapter.notifyDataSetChanged();
					}
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Only the current player clears itself and reloads; a replaced one has
					// already been stopped.
					if (voicemailPlayer == this) {
						voicemailPlayer = null;
						UpdateScreen();
					}
				}
			};
			voicemailPlayer.Execute();

			// A new voicemail is marked heard at its first playback, the chat's voicemail count is
			// updated for the stored group id, and the conversation list reloads.
			if (isNew) {
				Session.UpdateMessageIsNew(id, false);
				// Takes the group id, as UpdateChatNewTextMessages does.
				Session.UpdateChatNewVoicemails(groupId, -1);
				MessageConversationsFragment.UpdateScreen();
			}
		}
		// Reloads in every case so the row shows playing or stopped.
		ReadMessages();
	}

	protected static void StopPlayback()
	{
		// The player is stopped and forgotten, so later progress from it is ignored.
		if (voicemailPlayer != null) {
			voicemailPlayer.Stop();
			voicemailPlayer = null;
		}
	}

	/**
	 * Long press on a message: copy its text, delete it, or send again a text, voicemail, picture,
	 * video or file that failed.
	 */
	protected void ShowMessageOptions(final long id, final String text, final int type, final int status, final String from,
			final String reference)
	{
		View layout = LayoutInflater.from(activity).inflate(R.layout.message_popup_dialog, null);
		((TextView) layout.findViewById(R.id.text)).setText(text);

		// Data types are the ones that carry a file in Reference and are resent through
		// DataMessageUploader.
		boolean data = type == MessageType.JPEG || type == MessageType.PNG || type == MessageType.MP4 || type == MessageType.BINARY;
		// Retry is offered only for failed rows of a sendable type; example: a PENDING JPEG offers
		// copy, delete and retry, a sent text only copy and delete.
		boolean canResend = (status == MessageStatus.SEND || status == MessageStatus.PENDING)
				&& (type == MessageType.TEXT || type == MessageType.SMS || type == MessageType.VOICEMAIL || data);
		String[] options = canResend ? new String[] { Text_Copy_Text, Text_Delete, Text_Retry }
				: new String[] { Text_Copy_Text, Text_Delete };

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Text_Message_Options).setView(layout);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item positions follow the options array: 0 copies, 1 deletes, 2 retries.
				if (which == 0) {
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText(Text_Copy_Text, text));
				} else if (which == 1) {
					Session.DeleteMessageFromDb((int) id);
					ReadMessages();
				} else if (type == MessageType.VOICEMAIL) {
					// Reference holds the voicemail's file name.
					SendVoicemail(id, reference);
				} else if (type != MessageType.TEXT && type != MessageType.SMS) {
					// A data retry reuses the stored file path and Reference2 as the sender.
					Session.UpdateMessageStatus(id, MessageStatus.SENDING);
					ReadMessages();
					new DataMessageUploader(id, contact, text, (byte) type, reference, from).Execute();
				} else {
					Session.UpdateMessageStatus(id, MessageStatus.SENDING);
					ReadMessages();
					Upload(id, text, type, from);
				}
			}
		});
		// Cancel only closes the dialog.
		builder.setNegativeButton(Text_Cancel, null).show();
	}

	/**
	 * Binds the rows of ReadMessages, with one row layout per Direction.
	 */
	public class MessagesAdapter extends CursorAdapter
	{
		/**
		 * Indexed by the Direction value, so their order must follow those constants: received,
		 * sent, received SMS, sent SMS.
		 */
		protected final int[] rowLayouts = { R.layout.message_from_listitem, R.layout.message_to_listitem,
				R.layout.message_sms_from_listitem, R.layout.message_sms_to_listitem };
		protected LayoutInflater layoutInflater;

		public MessagesAdapter(Context context, Cursor cursor)
		{
			super(context, cursor, 0);
			layoutInflater = LayoutInflater.from(context);
		}

		protected int GetDirection(Cursor cursor)
		{
			int direction = cursor.getInt(1);
			// Example: a stored direction of 7 is out of range and is shown with the received
			// layout.
			return (direction >= 0 && direction < rowLayouts.length) ? direction : Direction.INCOMING;
		}

		@Override
		public int getViewTypeCount()
		{
			// One view type per layout, so the list recycles a row only into the same layout.
			return rowLayouts.length;
		}

		@Override
		public int getItemViewType(int position)
		{
			// getItem returns the adapter's cursor moved to that position.
			return GetDirection((Cursor) getItem(position));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return layoutInflater.inflate(rowLayouts[GetDirection(cursor)], parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			final long id = cursor.getLong(0);
			final int direction = GetDirection(cursor);
			final String text = cursor.getString(2);
			final int type = cursor.getInt(3);
			final int status = cursor.getInt(5);
			// Reference2 is the sender, Reference the file name or path.
			final String from = cursor.getString(7);
			final String reference = cursor.getString(8);
			final boolean isNew = cursor.getInt(6) == 1;
			boolean incoming = direction == Direction.INCOMING || direction == Direction.INCOMING_SMS;
			// A voicemail's text is the label of its state (Session.UpdateMessageStatusAndText).
			boolean voicemail = type == MessageType.VOICEMAIL;
			// Only the row whose id the current player plays shows playback.
			boolean playing = voicemail && voicemailPlayer != null && voicemailPlayer.getRowId() == id;

			((TextView) view.findViewById(R.id.textViewMessage)).setText(playing ? Text_Message_Playing : text);

			// Incoming group messages keep their real sender in Reference2.
			TextView textViewDetails = (TextView) view.findViewById(R.id.textViewDetails);
			// The sender line shows only on received rows that name a sender.
			boolean hasSender = incoming && from != null && !from.equals("");
			textViewDetails.setText(hasSender ? Session.GetNameFromPhoneNumber(from) : "");
			textViewDetails.setVisibility(hasSender ? View.VISIBLE : View.GONE);

			String state = "";
			// Example: an outgoing row in SENDING shows the sending label; SEND, or PENDING on a
			// non-voicemail, shows failed; received rows show only the time.
			if (!incoming && status == MessageStatus.SENDING) {
				state = Session.AppStrings.TEXT_SENDING;
			} else if (!incoming && (status == MessageStatus.SEND || (status == MessageStatus.PENDING && !voicemail))) {
				state = Text_Failed;
			}
			String time = FormatDate(cursor.getString(4));
			((TextView) view.findViewById(R.id.textViewMessageTime)).setText(state.equals("") ? time : time + "  " + state);

			View progressBarSending = view.findViewById(R.id.progressBarSending);
			// Only some row layouts carry a sending spinner.
			if (progressBarSending != null) {
				progressBarSending.setVisibility(!incoming && status == MessageStatus.SENDING ? View.VISIBLE : View.GONE);
			}

			// Only the rows of direction 0 and 1 have the play views; voicemail never comes as SMS.
			View linearLayoutPlayMessage = view.findViewById(R.id.linearLayoutPlayMessage);
			if (linearLayoutPlayMessage != null) {
				linearLayoutPlayMessage.setVisibility(voicemail ? View.VISIBLE : View.GONE);
				// Recording or playing shows stop; received or PLAY rows show play; other outgoing
				// voicemails show send.
				linearLayoutPlayMessage.setBackgroundResource(status == MessageStatus.RECORDING || playing ? R.drawable.action_pause_stop
						: incoming || status == MessageStatus.PLAY ? R.drawable.action_play : R.drawable.action_send_vcmail);
				linearLayoutPlayMessage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The captured status and Reference file name decide what the tap does.
						VoicemailPressed(id, direction, status, isNew, reference);
					}
				});

				ProgressBar progressBarPlayback = (ProgressBar) view.findViewById(R.id.progressBarPlayback);
				progressBarPlayback.setVisibility(playing ? View.VISIBLE : View.GONE);
				progressBarPlayback.setProgress(playing ? playbackPercent : 0);
				TextView textViewPlayTime = (TextView) view.findViewById(R.id.textViewPlayTime);
				textViewPlayTime.setVisibility(playing ? View.VISIBLE : View.GONE);
				textViewPlayTime.setText(playing
						? DateUtils.formatElapsedTime((System.currentTimeMillis() - voicemailPlayer.getStartTime()) / 1000) : "");
			}

			// Pictures show a thumbnail, video and files an icon; a tap opens the file named in
			// Reference. SMS rows have no such view.
			ImageButton imageButtonPicture = (ImageButton) view.findViewById(R.id.imageButtonPicture);
			if (imageButtonPicture != null) {
				boolean picture = type == MessageType.JPEG || type == MessageType.PNG;
				// Only rows that name a file in Reference show the button.
				boolean file = (picture || type == MessageType.MP4 || type == MessageType.BINARY) && reference != null;
				imageButtonPicture.setVisibility(file ? View.VISIBLE : View.GONE);
				if (file) {
					// Thumbnails are decoded on every bind; a picture that cannot be decoded shows
					// the placeholder.
					Bitmap thumbnail = picture ? DataMessageUploader.DecodeBitmap(reference, THUMBNAIL_WIDTH) : null;
					if (thumbnail != null) {
						imageButtonPicture.setImageBitmap(thumbnail);
					} else {
						imageButtonPicture.setImageResource(picture ? R.drawable.nopicture
								: type == MessageType.MP4 ? android.R.drawable.ic_media_play : android.R.drawable.ic_menu_save);
					}
					imageButtonPicture.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							OpenFile(type, reference);
						}
					});
				}
			}

			// The long press is consumed, so no normal click follows.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ShowMessageOptions(id, text, type, status, from, reference);
					return true;
				}
			});
		}

		/**
		 * Stored dates are UTC "yyyy-MM-dd HH-mm-ss". Today's show the local time, older ones
		 * the date and time. An unreadable date is shown as stored.
		 */
		protected String FormatDate(String stringDate)
		{
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Colons are changed to dashes first, so stored times with either separator parse.
				Date date = dateFormat.parse(stringDate.replace(":", "-"));

				int flags = DateUtils.FORMAT_SHOW_TIME;
				if (!DateUtils.isToday(date.getTime())) {
					// Older messages add the date with an abbreviated month and no year.
					flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR;
				}
				return DateUtils.formatDateTime(activity, date.getTime(), flags);
			} catch (Exception ex) {
				// Any failure, a null date included, returns the input as it is.
				return stringDate;
			}
		}
	}
}
