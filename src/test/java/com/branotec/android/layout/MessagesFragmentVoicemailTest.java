/*
 * Tests voicemail recording, sending, playback and retry against a stub server, with Robolectric's
 * audio shadows standing in for the device's microphone and speaker. `Mic` supplies PCM to the
 * recorder, and the listener set up in `setUp` collects everything played into `speaker`. Latches
 * let the test pause the recorder once its data runs out and pause playback after one second, so
 * the state in between can be checked. `login` is static and is also used by the data test;
 * `finish` and `loudness` check a playback task's end and whether sound was played.
 */
package com.branotec.android.layout;

import static com.branotec.android.layout.MessagesFragmentTest.number;
import static com.branotec.android.layout.MessagesFragmentTest.waitForStatus;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.*;

import com.branotec.android.*;
import com.branotec.android.messaging.*;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import server.StubServer;

/** Voicemail in the chat. The microphone gives PCM the test made; the speaker is what AudioTrack is given. */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentVoicemailTest
{
	static final String CONTACT = "00447700900123";
	static final long OWN = 62811000111L, PEER = 447700900123L;

	StubServer server;
	MessageContactsFragmentActivity host;
	/**
	 * Filled by the `AudioTrack` listener from a playback thread and read by the test thread after
	 * `finish` or a latch.
	 */
	final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
	/**
	 * `heard` is counted down by the playback thread after one second of sound; `hold` blocks that
	 * thread until the test releases it.
	 */
	final CountDownLatch heard = new CountDownLatch(1), hold = new CountDownLatch(1);
	/**
	 * Volatile because it is set on the test thread and read on the playback thread.
	 */
	volatile boolean holdAfterOneSecond;

	@Before
	public void setUp() throws Exception
	{
		// Same scheme as the data test: one of 400 bases 100 apart, with the server using 50 ports
		// from the base.
		int base = 20000 + (int) (Math.random() * 400) * 100;
		server = new StubServer(base, base + 50).start();
		server.activate(PEER);
		Session.Server.SetBasePort(base);
		ServerHub.userInfo = null; // logged out, whatever an earlier test did
		Preferences.setLong(Preference.UserExt, OWN);
		Preferences.setBoolean(Preference.AutoUploadVoicemails, true); // as on the first run
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			speaker.write(data, 0, data.length);
			// With 320 bytes per 20 ms frame, 50 times 320 bytes is one second; playback then
			// stalls inside this callback until `hold` is released.
			if (holdAfterOneSecond && speaker.size() >= 50 * 320) { heard.countDown(); await(hold); }
		});
		host = Robolectric.buildActivity(MessageContactsFragmentActivity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		ServerHub.userInfo = null;
		server.stop();
	}

	/**
	 * Recorded until the user stops, sent to the server as recorded, and its row plays sound of the same length. The
	 * same file received from the contact plays from its row, is marked heard, and a second tap stops it.
	 */
	@Test
	public void recordedVoicemailIsSentAndPlaysAsSentAndAsReceived() throws Exception
	{
		login();
		open();
		// The constructor registers the mic as the recorder's source, so it must exist before
		// recording starts.
		Mic mic = new Mic(250); // five seconds
		host.findViewById(R.id.linearLayoutSendGraphic).performClick();
		assertEquals(host.getString(R.string.Text_Message_Recording), text(R.id.textViewMessage));
		// The recorder has consumed all 250 frames once `empty` fires; until then stopping would
		// cut the recording short.
		assertTrue(mic.empty.await(10, TimeUnit.SECONDS));
		// The stop tap comes before releasing the mic, so that the read blocked on `stopped`
		// returns silence after the recorder has already been told to stop.
		host.findViewById(R.id.linearLayoutSendGraphic).performClick();
		mic.stopped.countDown();
		waitForStatus(list().getItemIdAtPosition(0), MessageStatus.PLAY);
		assertEquals(host.getString(R.string.Text_Message_Play), text(R.id.textViewMessage));
		// Takes the first file, relying on the outbox holding only this recording.
		File file = new File(FileSystem.GetUserVoicemailOutboxDir()).listFiles()[0];
		StubServer.Message sent = server.messagesFor(PEER).get(0);
		assertEquals(StubServer.VOICEMAIL, sent.kind);
		// The server must receive the file byte for byte as it was stored.
		assertArrayEquals(Files.readAllBytes(file.toPath()), sent.body);

		row(R.id.linearLayoutPlayMessage).performClick();
		finish(MessagesFragment.voicemailPlayer);
		int frames = speaker.size() / 320; // 250 of sound and the one read while the stop was tapped
		assertTrue(frames + " frames", frames >= 250 && frames <= 252);
		// A threshold of 500 separates the tone, at about 5600, from the silence of 0.
		assertTrue(loudness() > 500);

		String name = "2024-03-01 10-00-00_" + PEER + "_" + OWN + ".spx"; // as ServerHub.GetUserVoicemail stores it
		new File(FileSystem.GetUserVoicemailInboxDir()).mkdirs();
		Files.copy(file.toPath(), new File(FileSystem.GetUserVoicemailInboxDir(), name).toPath());
		Session.WriteMessageToDb(new DbMessage(CONTACT, Direction.INCOMING, Session.AppStrings.TEXT_PLAY, MessageType.VOICEMAIL,
				Convert.GetGMTString(Calendar.getInstance()), MessageStatus.PLAY, true, name, ""));
		// Sets one new voicemail on the chat so the test can see playback clear it.
		Session.UpdateChatNewVoicemails(number("SELECT GroupID FROM Chats"), 1);
		open();
		assertEquals(1, number("SELECT COUNT(*) FROM Messages WHERE Is_New=1"));
		speaker.reset();
		// From now on playback pauses after one second, leaving the row in its playing state for
		// the checks below.
		holdAfterOneSecond = true;
		row(R.id.linearLayoutPlayMessage, 1).performClick();
		assertTrue(heard.await(10, TimeUnit.SECONDS));
		assertEquals(host.getString(R.string.Text_Message_Playing), text(R.id.textViewMessage, 1));
		assertEquals(0, number("SELECT COUNT(*) FROM Messages WHERE Is_New=1"));
		assertEquals(0, number("SELECT NewVoicemails FROM Chats"));
		assertTrue(loudness() > 500);

		// The static is captured before the second tap, which stops playback and may replace what
		// the field holds.
		AsyncTask<?, ?, ?> player = MessagesFragment.voicemailPlayer;
		row(R.id.linearLayoutPlayMessage, 1).performClick();
		// The hold is released only after the stop tap, so the playback thread sees the stop and
		// writes nothing more; this is why `speaker` holds exactly 50 frames.
		hold.countDown();
		finish(player);
		assertEquals(50 * 320, speaker.size());
		assertEquals(host.getString(R.string.Text_Message_Play), text(R.id.textViewMessage, 1));
	}

	/** The recorder stops itself at its size limit; the send fails while logged out, and Retry sends it once logged in. */
	@Test
	public void failedVoicemailCanBeSentAgain() throws Exception
	{
		// 20000 frames is far more than the recorder keeps, so it stops itself without a second
		// tap; the mic is never released and its reads keep returning data.
		new Mic(20000);
		open();
		host.findViewById(R.id.linearLayoutSendGraphic).performClick();
		long id = list().getItemIdAtPosition(0);
		// No login has happened yet, so the upload fails and the row ends at `SEND`.
		waitForStatus(id, MessageStatus.SEND);
		assertTrue(text(R.id.textViewMessageTime).endsWith(host.getString(R.string.Text_Failed)));
		assertEquals(host.getString(R.string.Text_Message_Send), text(R.id.textViewMessage));
		// The file's length must reach a bound just under 65536 bytes, showing that recording ran
		// up to its limit.
		assertTrue(new File(FileSystem.GetUserVoicemailOutboxDir()).listFiles()[0].length() > 65536 - 2 * 3100);

		login();
		row(0).performLongClick();
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The third long-press item is Retry, and clicking it resends the stored file.
		assertEquals(host.getString(R.string.Text_Retry), options.getItems()[2]);
		options.clickOnItem(2);
		waitForStatus(id, MessageStatus.PLAY);
		// Exactly one message on the server shows that the earlier failed attempt never reached
		// it.
		assertEquals(1, server.messagesFor(PEER).size());
	}

	void login() throws Exception
	{
		login(server, OWN, host);
	}

	/** Activation as ProvisioningActivity stores it, then the log-in. */
	static void login(StubServer server, long own, android.content.Context host) throws Exception
	{
		// The activation reply is split on semicolons; fields 1 to 6 hold the values stored below,
		// and a non-numeric field would throw `NumberFormatException`.
		String[] p = server.activate(own).split(";");
		Preferences.setLong(Preference.UserPIN, Long.parseLong(p[1]));
		Preferences.setString(Preference.TerminalID, p[2]);
		Preferences.setLong(Preference.BillingID, Long.parseLong(p[3]));
		Preferences.setLong(Preference.TerminalPin1, Long.parseLong(p[4]));
		Preferences.setLong(Preference.TerminalPin2, Long.parseLong(p[5]));
		Preferences.setLong(Preference.TerminalPin3, Long.parseLong(p[6]));
		// Stores the resource's version as the app's main activity would, before the log-in call
		// is made.
		Preferences.setInt(Preference.LVersion, host.getResources().getInteger(R.integer.Preference_L_Version)); // as MainActivity
		// Credit is added before the user-info request so that the account the log-in returns has
		// a balance.
		server.addCredit(own, 1000);
		// A 200 result means the log-in succeeded and `ServerHub.userInfo` is filled in.
		assertEquals(200, Session.Server.GetUserInfoMobileGeneric(own, p[2], Long.parseLong(p[3])));
	}

	void open() { MessageContactsFragmentActivity.ShowMessagesFragment(CONTACT); ShadowLooper.idleMainLooper(); }
	ListView list() { return (ListView) host.findViewById(R.id.listViewMessages); }
	String text(int id, int... at) { return ((TextView) row(id, at)).getText().toString(); }

	/** The view with that id in a row of the chat (the first unless given), or the row. */
	View row(int id, int... at) {
		// With no index given, row 0 is used; an id of 0 returns the row itself, as used for the
		// long press.
		View row = list().getAdapter().getView(at.length > 0 ? at[0] : 0, null, list());
		return id == 0 ? row : row.findViewById(id);
	}

	/** Root mean square of what the speaker was given: about 5600 for the test's sound, 0 for silence. */
	double loudness() {
		byte[] pcm = speaker.toByteArray();
		double sum = 0;
		// Reads 16-bit little-endian samples: the low byte is masked and the high byte keeps its
		// sign, so bytes 0x10, 0xFF give -240; a trailing odd byte is skipped.
		for (int i = 0; i + 1 < pcm.length; i += 2) sum += Math.pow((short) ((pcm[i] & 255) | pcm[i + 1] << 8), 2);
		// An empty speaker gives 0 divided by 0, which is NaN, and any `> 500` check on it fails.
		return Math.sqrt(sum / (pcm.length / 2));
	}

	/** The task runs on a worker thread and posts its end to the main looper. */
	static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// Polls up to 1000 times 10 ms, idling the main looper each time so the task's posted end
		// can run.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	static void await(CountDownLatch latch) {
		// A timeout is not reported; the caller's following assert is what shows that nothing
		// happened.
		try { latch.await(10, TimeUnit.SECONDS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
	}

	/** The microphone: frames of a tone gliding up from 300 Hz, then silence once the test has stopped the recorder. */
	static class Mic implements ShadowAudioRecord.AudioRecordSource {
		final byte[] pcm;
		final CountDownLatch empty = new CountDownLatch(1), stopped = new CountDownLatch(1);
		int at;

		Mic(int frames) {
			// Each frame is 160 samples of 16 bits, 320 bytes in all.
			pcm = new byte[frames * 320];
			for (int i = 0; i < frames * 160; i++) {
				// The sine's argument grows as (300 + 60t)t with t = i/8000, at an amplitude of
				// 8000, whose root mean square of about 5657 is the loudness the test expects.
				short s = (short) (8000 * Math.sin(2 * Math.PI * (300 + 60 * i / 8000.0) * i / 8000.0));
				// Stored little-endian, low byte first, to match how `loudness` reads the samples
				// back.
				pcm[2 * i] = (byte) s; pcm[2 * i + 1] = (byte) (s >> 8);
			}
			ShadowAudioRecord.setSource(this);
		}

		@Override
		public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
			if (at >= pcm.length) { // the recorder reads on until it sees the stop
				empty.countDown();
				await(stopped);
				// Returns silence of the full requested size, so the recorder's last read after
				// the stop adds only zeros.
				Arrays.fill(buffer, offset, offset + size, (byte) 0);
			} else {
				System.arraycopy(pcm, at, buffer, offset, size); // the recorder reads whole frames
				at += size;
			}
			return size;
		}
	}
}
