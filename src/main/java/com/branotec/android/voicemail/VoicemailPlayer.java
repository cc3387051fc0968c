/*
 * Plays a Speex-encoded voicemail file as a background task. doInBackground takes the duration
 * from the file name, reads the whole file into memory and feeds it to a SpeexPlayer chunk by
 * chunk, publishing percent progress along the way. The volatile isPlaying flag is shared by the
 * playback loop and Stop, so a Stop call from another thread ends playback at the next check. If
 * the flag is already set when doInBackground runs, it only clears the flag and returns false.
 */
package com.branotec.android.voicemail;

import com.branotec.android.Session;
import com.branotec.android.asynctask.AbstractAsyncTask;
import com.branotec.android.support.FileSystem;
import com.branotec.android.support.Speex;
import com.branotec.android.support.SpeexPlayer;

import java.io.File;
import java.io.RandomAccessFile;

public class VoicemailPlayer extends AbstractAsyncTask<Void, Integer, Boolean>
{
	/**
	 * The outer loop copies up to this many file bytes per step. Decoding a chunk stops once the
	 * decoder reports 3001 or more bytes consumed, so the next chunk starts where decoding
	 * stopped.
	 */
	private static final int CHUNK_SIZE  = 3100;
	private static final int MAX_SIZE_ALLOWED_IN_BUFFER = 3001;
	
	private int duration = 0;
	private long startTime = System.currentTimeMillis();
	private static final long UpdateInterval = 500;
	private static final String	logTag	= VoicemailPlayer.class.getName();


	private int rowId;
	private int direction;
	private boolean isNew;
	private volatile boolean isPlaying;
	private int status;
	private String filepath;

	public VoicemailPlayer(final int rowId, final int direction, final boolean isNew, final int status, final String filepath)
	 {
		 super();
		 this.rowId = rowId;
		 this.direction = direction;
		 this.isNew = isNew;
		 this.status = status;
		 this.filepath = filepath;
	 }
	
    @Override
    protected final Boolean doInBackground(final Void... input)
    {
        if (this.isPlaying)
        {
            //playing so STOP
            this.isPlaying = false;
            return false;
        }
        else
        {
            //not playing so START
        	this.duration = this.CheckForDuration();
            return this.playVoicemail(this.filepath);
        }
    }


    @Override
    protected void onPostExecute(Boolean result)
    {
    	super.onPostExecute(result);
    }

	protected final int CheckForDuration()
	{
		String filepath = this.filepath;
		int duration = 0;
		// Removes the extension and whichever voicemail folder prefixes the path, so only the
		// name's own underscores are split. For example, D_F_T_12.spx yields 12.
		filepath = filepath.replace(".spx", "");
		filepath = filepath.replace(FileSystem.GetUserVoicemailInboxDir(), ""); //Mulitiple dirs so can play both
		filepath = filepath.replace(FileSystem.GetUserVoicemailOutboxDir(), "");
		String [] fileData = filepath.split("_");
		if (fileData != null && fileData.length > 3)
		{
			// A non-numeric fourth part leaves the duration at 0.
			try { duration = Integer.parseInt(fileData[3]); }
			catch (NumberFormatException ex) { Session.logMessage(logTag, "No duration in the file name.", ex); }
		}
		return duration;
	}

	protected final boolean playVoicemail(final String filepath)
	{
		try
		{
			this.isPlaying = true;
			final File file = new File(filepath);
			final RandomAccessFile raFile = new RandomAccessFile(file, "r");
			// The whole file is loaded into one array. Any failure is logged and returns false,
			// and the finally block clears isPlaying on every exit.
			final int fileSize = (int) file.length();
			final byte[] fileBytes = new byte[fileSize];
			raFile.readFully(fileBytes);
			raFile.close();
			this.playSpeexFile(fileBytes);
			return true;
		}
		catch (final Exception ex)
		{
			Session.logMessage(logTag, "PlayVoicemail Exception", ex);
			return false;
		}
		finally
		{
			this.isPlaying = false;
		}
	}

	protected final void playSpeexFile(final byte[] fileBytes)
	{
		SpeexPlayer speex = null;
		try
		{
			speex = new SpeexPlayer();

			final int fileBytesLength = fileBytes.length;
			int fileBytesPlayed = 0;
			final byte[] payload = new byte[Speex.packetSize];
			byte[] chunk = new byte[CHUNK_SIZE];
			long lastTime = this.startTime;
			int percentPlayed = 0;
			while (this.isPlaying)
			{
				int size = fileBytesLength - fileBytesPlayed;
				if (size <= 0)
				{
					break;
				}
				if (size > CHUNK_SIZE)
				{
					size = CHUNK_SIZE;
				}

				System.arraycopy(fileBytes, fileBytesPlayed, chunk, 0, size);
				speex.InitBuffer(chunk, size);
				int chunkPlayed = 0;

				// Each pass decodes one packet into payload and plays it. The loop also ends as
				// soon as Stop clears isPlaying.
				while (chunkPlayed < size && chunkPlayed < MAX_SIZE_ALLOWED_IN_BUFFER && this.isPlaying)
				{
					final int err = speex.Decode(payload);
					if (err < 0)
					{
						fileBytesPlayed = fileBytesLength;// force exit from outer loop
						break;
					}
					chunkPlayed = speex.BytesInChunkPlayed();
					speex.Play(payload);
					if (System.currentTimeMillis() >= lastTime + UpdateInterval)
					{
						// Progress is measured over the whole file. For example, 3000 bytes done
						// plus 500 in the current chunk of a 7000-byte file gives 50.
						percentPlayed = (100 * (fileBytesPlayed + chunkPlayed)) / fileBytesLength;
						this.publishProgress(percentPlayed);
						lastTime = System.currentTimeMillis();
					}
				}
				// This advances by what the decoder consumed rather than by size, so bytes left
				// undecoded in this chunk are copied again at the start of the next one.
				fileBytesPlayed += chunkPlayed;
				speex.ReleaseDecodeBuffer(chunk);
			}
		}
		catch (final Exception ex)
		{
			Session.logMessage(logTag, "Speex Playback", ex);
		}
		finally
		{
			// The player is stopped and the flag cleared whether playback ended normally, by Stop,
			// by a decode error or by an exception.
			if (speex != null)
			{
				speex.Stop();
				speex = null;
			}
			this.isPlaying = false;
		}
	}

    public boolean isPlaying()
    {
    	return this.isPlaying;
    }

	public long getStartTime()
	{
		return this.startTime;
	}

	public int getRowId()
	{
		return this.rowId;
	}


	public int getVoicemailStatus()
	{
		return this.status;
	}

	public int getDirection()
	{
		return this.direction;
	}


	public boolean IsNew()
	{
		return this.isNew;
	}


	public int getDuration()
	{
		return this.duration;
	}


	/**
	 * This only clears the flag. Playback ends after the current Decode or Play call returns.
	 */
	public final void Stop()
	{
	    this.isPlaying = false;
	}
}
