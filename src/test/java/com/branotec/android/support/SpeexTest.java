package com.branotec.android.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The voicemail and call audio codec (native speex), driven as the recorder, player and IpPhone drive it. */
@RunWith(RobolectricTestRunner.class)
public class SpeexTest
{
	/** A tone gliding up from 300 Hz, so frames played out of order show. */
	private static byte[] tone(int frames)
	{
		byte[] pcm = new byte[frames * 320];
		for (int i = 0; i < frames * 160; i++)
		{
			double t = i / 8000.0;
			short s = (short) (8000 * Math.sin(2 * Math.PI * (300 + 60 * t) * t));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	/** Best normalised correlation of out with in, over codec delays up to 25 ms. */
	private static double likeness(byte[] in, byte[] out)
	{
		double best = 0;
		for (int lag = 0; lag < 200; lag++)
		{
			double xy = 0, xx = 0, yy = 0;
			for (int i = 800; i + lag < out.length / 2 && i < in.length / 2; i++)
			{
				double x = (short) ((in[2 * i] & 255) | in[2 * i + 1] << 8), y = (short) ((out[2 * (i + lag)] & 255) | out[2 * (i + lag) + 1] << 8);
				xy += x * y; xx += x * x; yy += y * y;
			}
			best = Math.max(best, xy / Math.sqrt(xx * yy + 1));
		}
		return best;
	}

	private static int bytesUsed(Speex speex)
	{
		return speex.chunkCharPtr() + (speex.chunkBitPtr() > 0 ? 1 : 0);
	}

	@Test
	public void voicemailRecordedInChunksPlaysBackAsTheSameSound() throws Exception
	{
		byte[] pcm = tone(250), chunk = new byte[3100], frame = new byte[320];
		Speex speex = new Speex();
		speex.Start(8, 800, 10);
		ByteArrayOutputStream file = new ByteArrayOutputStream(), played = new ByteArrayOutputStream();
		int n = 0;
		speex.startChunk(chunk);
		for (int f = 0; f < 250; f++)
		{ // VoicemailRecorder.EncodeToFile
			speex.encodeChunkPacket(Arrays.copyOfRange(pcm, f * 320, f * 320 + 320));
			if ((n = bytesUsed(speex)) > 3000)
			{
				speex.finishChunk(chunk);
				file.write(chunk, 0, n);
				n = 0;
				speex.startChunk(chunk = new byte[3100]);
			}
		}
		if (n != 0)
		{
			speex.finishChunk(chunk);
			file.write(chunk, 0, n);
		}
		speex.Stop();
		byte[] spx = file.toByteArray();
		assertTrue(spx.length > 6200);

		speex.Start(8, 800, 10);
		for (int done = 0, err = 0; done < spx.length;)
		{ // VoicemailPlayer.playSpeexFile
			int size = Math.min(3100, spx.length - done), inChunk = 0;
			byte[] buffer = Arrays.copyOfRange(spx, done, done + 3100);
			speex.setDecodeBuffer(buffer, size);
			while (inChunk < size && inChunk < 3001 && (err = speex.decodeChunk(frame)) >= 0)
			{
				inChunk = bytesUsed(speex);
				played.write(frame);
			}
			done = err < 0 ? spx.length : done + inChunk;
			speex.releaseDecodeBuffer(buffer);
		}
		speex.Stop();
		assertEquals(pcm.length, played.size());
		assertTrue(likeness(pcm, played.toByteArray()) > 0.8);
	}

	@Test
	public void callPacketsOfFiveFramesPlayBackAsTheSameSoundAndSilenceGoesOutAsDtx()
	{
		byte[] pcm = tone(50), out = new byte[229], decoded = new byte[1600], echo = new byte[320];
		byte[][] packets = new byte[10][];
		Speex speex = new Speex();
		speex.Start(9, 800, 10);
		for (int f = 0; f < 50; f++)
		{ // IpPhone.JNI and SendPacket, nothing to play yet
			int n = speex.appJNI(Arrays.copyOfRange(pcm, f * 320, f * 320 + 320), null, out, decoded, f % 5, 0, echo, false, true, false);
			if (f % 5 == 4)
			{
				assertTrue(n >= 9 && n < 229); // 229 bytes would be a meta packet
				packets[f / 5] = Arrays.copyOf(Arrays.copyOf(out, n), 229); // as UDP.RecievePacket gives it
			}
		}
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		int sent = 0;
		for (int f = 0; f < 50; f++)
		{ // mic now silent, playing what was received; CheckPlaybackBuffer reads once the index has moved on
			int n = speex.appJNI(new byte[320], packets[f / 5], out, decoded, f % 5, f % 5, echo, false, false, false);
			sent = f % 5 == 4 ? n : sent;
			played.write(decoded, (f + 1) % 5 * 320, 320);
		}
		speex.Stop();
		assertTrue(sent > 0 && sent < 9);
		assertTrue(likeness(pcm, played.toByteArray()) > 0.8);
	}
}
