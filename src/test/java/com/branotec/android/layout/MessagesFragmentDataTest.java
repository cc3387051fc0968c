/*
 * Tests that the chat sends and receives pictures, files and locations against a stub server
 * started on a random port range, with the app's static session pointed at it. Each test logs in
 * through the voicemail test's helper and reopens the chat with `open()`. It then drives buttons,
 * picker results or the location service, and polls the message table or list until the background
 * upload or download has posted its result. The helpers at the end read rows and thumbnails from
 * fresh adapter views rather than from laid-out children, and `jpeg` makes the one-colour pictures
 * both directions use.
 */
package com.branotec.android.layout;

import static com.branotec.android.layout.MessagesFragmentTest.waitForStatus;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import com.branotec.android.*;
import com.branotec.android.messaging.*;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

import server.StubServer;

/** Pictures, files and location in the chat. The gallery, file picker and location are the test's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesFragmentDataTest
{
	/**
	 * `CONTACT` is `PEER`'s digits with a leading 00; the chat is opened by `CONTACT` while the
	 * stub server files messages under `PEER`.
	 */
	static final String CONTACT = "00447700900123";
	static final long OWN = 62811000111L, PEER = 447700900123L;

	StubServer server;
	MessageContactsFragmentActivity host;

	@Before
	public void setUp() throws Exception
	{
		// Picks one of 400 bases 100 apart, so a base of 20000 plus k times 100 gives a 50-port
		// span that stays clear of the next base; for example, a random 0.5 gives k 200, a base of
		// 40000 and ports 40000 to 40050.
		int base = 20000 + (int) (Math.random() * 400) * 100;
		server = new StubServer(base, base + 50).start();
		server.activate(PEER);
		Session.Server.SetBasePort(base);
		// Clears the logged-in account so that `login()` is what grants the send permissions the
		// menu checks.
		ServerHub.userInfo = null;
		Preferences.setLong(Preference.UserExt, OWN);
		// Received pictures and files are written to external storage, so it must read as mounted
		// before anything downloads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StatusActivity.UpdateScreen(); // its handlers are made on the main thread, as the status tab does in the app
		host = Robolectric.buildActivity(MessageContactsFragmentActivity.class).setup().get();
	}

	@After
	public void tearDown() { ServerHub.userInfo = null; server.stop(); }

	/** A picture from the gallery is sent, reaches the server as that picture and shows its thumbnail; the menu offers what the account may send. */
	@Test
	public void pickedPictureIsSentAndReachesTheServer() throws Exception
	{
		File picture = Files.write(new File(host.getFilesDir(), "beach.jpg").toPath(), jpeg(400, 300)).toFile();
		login();
		open();
		host.findViewById(R.id.buttonShowMenu).performClick();
		host.findViewById(R.id.buttonSelectPicture).performClick();
		assertEquals(View.GONE, host.findViewById(R.id.linearLayoutMenu).getVisibility());
		ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
		// Hands back a file URI as the gallery's result; the fragment reads the picture from it
		// and sends it.
		shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// `PLAY` is the status the row reaches once the upload succeeded; a failed send would stop
		// at another status and the wait would fail.
		waitForStatus(list().getItemIdAtPosition(0), MessageStatus.PLAY);
		StubServer.Message sent = server.messagesFor(PEER).get(0);
		assertEquals(MessageType.JPEG, sent.type());
		byte[] body = new RawDataMessage(sent.body).GetSegmentByType(MessageType.JPEG).GetData();
		Bitmap got = BitmapFactory.decodeByteArray(body, 0, body.length);
		assertEquals("400x300", got.getWidth() + "x" + got.getHeight());
		int pixel = got.getPixel(200, 150);
		// JPEG compression moves colours a little, so the centre pixel only has to lie within a
		// summed channel distance of 8 from the 200, 40, 40 that was drawn.
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 200) + Math.abs(Color.green(pixel) - 40) + Math.abs(Color.blue(pixel) - 40) < 8);
		// Traced: 400x300 halves to 200x150, but a further halving to 100x75 would take the height
		// below 96, so the width stays 200.
		assertEquals(200, thumbnail(row(R.id.imageButtonPicture, 0)).getWidth()); // halved while both sides stay at least 96

		// A permission mask with only the JPEG bit set must leave only the picture button in the
		// menu, and a mask of 0 must hide the menu button itself.
		ServerHub.userInfo.SetDataSegmentPermissions(1L << MessageType.JPEG);
		// Reopening the chat is what makes the fragment read the changed permissions again.
		open();
		for (int button : new int[] { R.id.buttonSendVideo, R.id.buttonSendFile, R.id.buttonSendLocation })
			assertEquals(View.GONE, host.findViewById(button).getVisibility());
		assertEquals(View.VISIBLE, host.findViewById(R.id.buttonSelectPicture).getVisibility());
		ServerHub.userInfo.SetDataSegmentPermissions(0);
		open();
		assertEquals(View.GONE, host.findViewById(R.id.buttonShowMenu).getVisibility());
	}

	/** A picture and two files (one named without a dot) waiting on the server are downloaded by the download button, saved with their bytes and listed; a tap opens each. */
	@Test
	public void receivedPictureAndFileAreSavedAndShown() throws Exception
	{
		byte[] jpeg = jpeg(64, 48), notes = "Meet at ten".getBytes();
		server.deliver(PEER, OWN, StubServer.DATA, StubServer.dataMessage(MessageType.JPEG, jpeg));
		server.deliver(PEER, OWN, StubServer.DATA, new RawDataMessage(Arrays.asList(new RawDataMessageSegment(MessageType.BINARY, notes),
				new RawDataMessageSegment(MessageType.FILENAME, "notes.txt".getBytes()))).GetBytes());
		server.deliver(PEER, OWN, StubServer.DATA, new RawDataMessage(Arrays.asList(new RawDataMessageSegment(MessageType.BINARY, notes),
				new RawDataMessageSegment(MessageType.FILENAME, "README".getBytes()))).GetBytes());
		login();
		MessageContactsFragmentActivity.ShowConversationsFragment();
		ShadowLooper.idleMainLooper();
		host.getSupportFragmentManager().findFragmentByTag(MessageContactsFragmentActivity.ConversationFragmentTag).getView()
				.findViewById(R.id.buttonDownloadMessages).performClick();
		// Waits up to 500 times 10 ms for the download thread to have stored all three messages
		// before the chat is opened on them.
		for (int i = 0; i < 500 && MessagesFragmentTest.number("SELECT COUNT(*) FROM Messages") < 3; i++) Thread.sleep(10);
		open();

		assertEquals(3, list().getCount());
		assertEquals("[" + host.getString(R.string.Text_Image) + "]", ((TextView) row(R.id.textViewMessage, 0)).getText().toString());
		assertEquals("[" + host.getString(R.string.Text_File) + "]", ((TextView) row(R.id.textViewMessage, 1)).getText().toString());
		// `listFiles` gives no order, so `saved[0]` relies on the received picture being the only
		// file in that directory.
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
		assertArrayEquals(jpeg, Files.readAllBytes(saved[0].toPath()));
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		assertArrayEquals(notes, Files.readAllBytes(file.toPath()));
		// With no extension to go by, the file is still saved under the exact name it was sent
		// with.
		assertArrayEquals(notes, Files.readAllBytes(new File(file.getParentFile(), "README").toPath())); // a name without a dot
		// A 64x48 picture already has a side below 96, so it is not halved and its thumbnail keeps
		// width 64.
		assertEquals(64, thumbnail(row(R.id.imageButtonPicture, 0)).getWidth());

		row(R.id.imageButtonPicture, 0).performClick();
		// Tapping a picture row opens a dialog showing the picture at full size, so its height is
		// the original 48.
		assertEquals(48, thumbnail(ShadowDialog.getLatestDialog().findViewById(R.id.imageViewPicture)).getHeight());
		// Tapping a file row starts a viewer instead, with the MIME type taken from the `.txt`
		// name.
		row(R.id.imageButtonPicture, 1).performClick();
		Intent view = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals("text/plain", view.getType());
	}

	/** The location from GPS, or from the network with GPS off, is sent as a text holding a map link. */
	@Test
	public void locationIsSentAsTextWithMapLink() throws Exception
	{
		login();
		open();
		// Sending a location needs the fine-location permission; without it the menu action would
		// not read a position.
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-6.175); here.setLongitude(106.8272); here.setAccuracy(8); here.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		host.findViewById(R.id.buttonShowMenu).performClick();
		host.findViewById(R.id.buttonSendLocation).performClick();
		// The location is read and the message stored off the main thread, so the loop idles the
		// looper between checks until a row appears.
		for (int i = 0; i < 500 && list().getCount() == 0; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
		waitForStatus(list().getItemIdAtPosition(0), MessageStatus.NONE);
		// The expected link is built from the exact latitude and longitude set above, with a label
		// and zoom; the row and the server must both carry this same text.
		String link = "https://maps.google.com/maps?q=-6.175,106.8272+(My%20Location)&z=17";
		assertEquals(link, ((TextView) row(R.id.textViewMessage, 0)).getText().toString());
		assertEquals(link, server.messagesFor(PEER).get(0).text());

		// The second send clears the GPS provider and its last fix, so the same position can only
		// come from the network provider.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		host.findViewById(R.id.buttonShowMenu).performClick();
		host.findViewById(R.id.buttonSendLocation).performClick();
		for (int i = 0; i < 500 && list().getCount() < 2; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
		waitForStatus(list().getItemIdAtPosition(1), MessageStatus.NONE);
		assertEquals(link, server.messagesFor(PEER).get(1).text());
	}

	void login() throws Exception
	{
		MessagesFragmentVoicemailTest.login(server, OWN, host);
	}

	void open() { MessageContactsFragmentActivity.ShowMessagesFragment(CONTACT); ShadowLooper.idleMainLooper(); }
	ListView list() { return (ListView) host.findViewById(R.id.listViewMessages); }
	/**
	 * Builds a fresh view from the adapter, which works whether or not the `ListView` has laid out
	 * its children.
	 */
	View row(int id, int at) { return list().getAdapter().getView(at, null, list()).findViewById(id); }
	/**
	 * Only valid for an `ImageView` whose drawable is a `BitmapDrawable`; any other view or
	 * drawable throws `ClassCastException`.
	 */
	static Bitmap thumbnail(View view) { return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap(); }

	/** A picture of one colour, as a camera or gallery would store it. */
	static byte[] jpeg(int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 40, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 keeps the uniform colour close enough for the pixel check after decoding.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
