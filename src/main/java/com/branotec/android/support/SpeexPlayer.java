/*
 * Plays decoded voice audio: a Speex object, started with quality and echo settings from
 * Preferences, decodes chunks, and an AudioTrack on the voice-call stream at 8000 Hz, 16-bit mono
 * plays the PCM written to it. Callers set an input buffer with InitBuffer, pull PCM through
 * Decode, pass it to Play and may release the buffer afterwards. Stop frees both objects, and no
 * other method may be called after it.
 */
package com.branotec.android.support;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;

public class SpeexPlayer 
{
	
	private static final String logTag = SpeexPlayer.class.getName();
	
    protected static final int sampleRate = 8000;
    protected static final int encoding = AudioFormat.ENCODING_PCM_16BIT;
    protected static final int format = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * 640 bytes, two 320-byte packets; this is the floor for the track buffer size.
     */
    protected static final int minBufferSize = 16*40; // 320 + 320
    protected static final int packetSize = 320;

    protected Speex speex;
    protected AudioTrack track;
	
	public SpeexPlayer()
	{
		speex = new Speex();
		track = null;

	    int qual = Session.GetRelativeQuality(Preferences.getInt(Preference.CallQuality));
		speex.Start(qual,Preferences.getInt(Preference.EchoTailLength), Preferences.getInt(Preference.EchoDelayBufferSize));
	        
        int playsize = AudioTrack.getMinBufferSize(sampleRate, format, encoding);
        // The track buffer is the larger of the platform minimum and 640, so a reported minimum of
        // 512 gives 640.
        playsize = Math.max(minBufferSize,playsize);
        
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 
        					   sampleRate, 
        					   format, 
        					   encoding, 
        					   playsize, 
        					   AudioTrack.MODE_STREAM);

        int initState = track.getState();
        // If the track fails to initialise, the failure is logged and play() is skipped, but the
        // track object is still kept.
        if(initState != AudioTrack.STATE_INITIALIZED && initState !=  AudioTrack.STATE_NO_STATIC_DATA)
        {
			Session.logMessage(logTag,"AudioRecord failed with error: " + track.getState());
        }
        else
        {
            track.play();
        }
	}
	
	public void InitBuffer(byte[] buffer, int length)
	{
		speex.setDecodeBuffer(buffer, length);
	}
	
	public int Decode(byte[] buff)
	{
		return speex.decodeChunk(buff);
	}


	/**
	 * Counts the bytes of the current chunk the decoder has consumed, rounded up: a char pointer
	 * of 10 with a bit pointer of 3 gives 11.
	 */
	public int BytesInChunkPlayed()
	{
		int bytesPlayed = speex.chunkCharPtr();
		
		// A partly read byte counts as played
		if(speex.chunkBitPtr() > 0)
		{
			bytesPlayed++;
		}
		
		return bytesPlayed;
	}
	
	public void Play(byte[] buff)
	{
		track.write(buff, 0, buff.length);
	}


	public void ReleaseDecodeBuffer(byte[] buff)
	{
		speex.releaseDecodeBuffer(buff);
	}
	
	public void Stop()
	{
		if(track != null)
		{
			// Stop is skipped unless the track is playing, but release still always runs.
			if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			{
				track.stop();
			}
			
			track.release();
			// Nulling both fields makes a repeated Stop do nothing.
			track = null;
		}
		
		if(speex != null)
		{
			speex.Stop();
			speex = null;
		}
	}

}
