/*
 * Records microphone audio as a background task and encodes it with Speex into a file in the
 * voicemail outbox. RecordVoicemail picks an AudioRecord source and starts capture and the
 * encoder. EncodeToFile then reads packets until Stop clears the volatile isRecording flag or the
 * size limit is reached, and writes the collected bytes to the file. After the task finishes, the
 * message row is set to pending and the messages screen is refreshed.
 */
package com.branotec.android.voicemail;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Vibrator;
import android.view.WindowManager;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.asynctask.AbstractAsyncTask;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.messaging.MessageStatus;
import com.branotec.android.support.FileSystem;
import com.branotec.android.support.Speex;

import java.io.IOException;

public class VoicemailRecorder extends AbstractAsyncTask<String, String, Boolean>
{
	protected volatile boolean isRecording;

	protected AudioRecord recorder;
	protected static final int sampleRate = 8000;
	protected static final int format = AudioFormat.CHANNEL_IN_MONO;
	protected static final int encoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * 320 bytes of 16-bit mono PCM is 160 samples, which is 20 ms at 8000 Hz.
	 */
	protected static final int packetSize = 320; // Speex frame size
	/**
	 * This caps the encoded bytes held in memory for one recording.
	 */
	protected static final int maxFileSize = 65536;

	protected long rowId;
	protected String	fileName;
	protected Activity	activity;

	protected Speex		speex;

	private static final String		logTag			= VoicemailRecorder.class.getName();

	public VoicemailRecorder(final Activity activity, final long rowId, final String fileName)
	{
		super();
		this.activity = activity;
		this.rowId = rowId;
		this.fileName = fileName;
	}

	@Override
	protected Boolean doInBackground(String... input)
	{
		// If isRecording is already set, this only clears it and returns false. Otherwise the flag
		// must be set before RecordVoicemail, or the encode loop would exit at once.
		if (this.isRecording)
		{
			this.isRecording = false;
			return false;
		}
		this.isRecording = true;
		return this.RecordVoicemail();
	}

	@Override
	protected void onPreExecute()
	{
		if (this.activity != null)
		{
			this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		// This runs whatever the result, marking the row pending and refreshing the messages
		// screen.
		Session.UpdateMessageStatusAndText(this.rowId, MessageStatus.PENDING);
		MessagesFragment.UpdateScreen();

		if (this.activity != null)
		{
			this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	protected boolean GetAudioSource(final int bufferSize)
	{
		// Tries source ids 0 through 6 in order and keeps the first AudioRecord that initializes.
		// Each attempt replaces this.recorder, so after a false result the field holds the last
		// attempt.
		for (int audioSource = 0; audioSource <= 6; audioSource++)
		{
			this.recorder = new AudioRecord(audioSource, sampleRate, format, encoding, bufferSize);
			final int state = this.recorder.getState();

			if (state == AudioRecord.STATE_INITIALIZED)
			{
				return true;
			}
			Session.logMessage(logTag, "AudioRecord init failed with error: " + this.recorder.getState() + " for source: " + audioSource);
		}
		return false;
	}

	protected boolean RecordVoicemail()
	{
		try
		{
			final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, format, encoding);
			// The buffer is at least two packets. For example, a minimum of 400 becomes 640, while
			// 4096 stays 4096.
			final int audioBufferSize = (minBufferSize > (packetSize * 2)) ? minBufferSize : (packetSize * 2);
			this.speex = new Speex();

			if (!this.GetAudioSource(audioBufferSize))
			{
				Session.logMessage(logTag, "Failed to find recording source.");
			}

			this.recorder.startRecording();
			final int quality = Session.GetRelativeQuality(Preferences.getInt(Preference.CallQuality));
			this.speex.Start(quality, Preferences.getInt(Preference.EchoTailLength), Preferences.getInt(Preference.EchoDelayBufferSize));
			this.EncodeToFile(this.fileName);

		}
		catch (final Exception ex)
		{
			Session.logMessage(logTag, "Recording", ex);
			return false;
		}
		finally
		{
			// The recorder is stopped and released only if it is still recording. Speex is stopped
			// whenever it was created, and isRecording is cleared on every exit.
			if (this.recorder != null && this.recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			{
				this.recorder.stop();
				this.recorder.release();
			}
			if (this.speex != null)
			{
				this.speex.Stop();
			}

			this.isRecording = false;
		}
		return true;
	}

	public void EncodeToFile(final String filename) throws IOException
	{
		try
		{
		// Each chunk is closed as soon as its encoded length passes 3000 bytes; the chunk buffer
		// itself is 3100 bytes.
		int chunkLength = 3100;
		int maxChunkLength = 3000;

		int bytesReceived = 0;
		int nChunkBytes = 0;
		byte[] payload = new byte[packetSize];
		byte[] chunk = new byte[chunkLength];
		this.speex.startChunk(chunk);
		byte[] voicemail = new byte[maxFileSize];
		while (this.isRecording)
		{
			this.recorder.read(payload, 0, packetSize);
			this.speex.encodeChunkPacket(payload);

			// The byte count includes a partly filled last byte, as the check below adds.
			nChunkBytes = this.speex.chunkCharPtr();
			if (this.speex.chunkBitPtr() > 0)// if not a full last byte than still bytes to write
			{
				nChunkBytes += 1;
			}
			if (nChunkBytes > maxChunkLength)
			{
				this.speex.finishChunk(chunk);
				System.arraycopy(chunk, 0, voicemail, bytesReceived, nChunkBytes);
				bytesReceived += nChunkBytes;
				nChunkBytes = 0;
				// Recording stops when one more full chunk could overflow the 65536-byte buffer.
				// With 3001-byte chunks, 20 chunks give 60020 + 3100 = 63120 and recording
				// continues; 21 chunks give 63021 + 3100 = 66121 and it stops. The one-second
				// vibration marks the end.
				if (bytesReceived + chunkLength > maxFileSize || !this.isRecording)
				{
					if (Session.getContext() != null)
					{
						Vibrator v = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(1000);
					}
					break;
				}
				else
				{
					chunk = new byte[chunkLength];
					this.speex.startChunk(chunk);
				}
			}
		}

		// nChunkBytes is reset after each copied chunk, so this only copies the unfinished chunk
		// left when the loop ended through Stop.
		if (nChunkBytes != 0)
		{
			this.speex.finishChunk(chunk);
			System.arraycopy(chunk, 0, voicemail, bytesReceived, nChunkBytes);
			bytesReceived += nChunkBytes;
		}
        
		if (bytesReceived > 0) // only write when something was encoded
		{
			// Nothing is written, and the row reference is left unchanged, if no bytes were
			// encoded.
			FileSystem.WriteBytesToExistingFile(FileSystem.GetUserVoicemailOutboxDir(), filename, voicemail, bytesReceived);
			Session.UpdateMessageReference(this.rowId, filename);
		}
		}
		catch (final Exception e)
		{
			Session.logMessage(logTag, "Exception recording voicemail.", e);
		}
	}

	public boolean IsRunning()
	{
		return this.isRecording;
	}

	/**
	 * Clearing the flag ends the encode loop after the current packet is read and encoded.
	 */
	public void Stop()
	{
		this.isRecording = false;
	}
}
