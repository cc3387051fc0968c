/*
 * Parses a voicemail file name of the form date_from_to_duration.spx into its parts and keeps the
 * raw name and a VoicemailType alongside them. All parsing happens once in the constructor, and
 * the getters only return the stored values.
 */
package com.branotec.android.voicemail;

import com.branotec.android.Session;

public class VoicemailEntry
{
	private VoicemailType type;
	/**
	 * These are indexes into the underscore-split name. The date part may carry the unplayed
	 * prefix, which is stripped from it.
	 */
	protected static final byte FILE_NAME_PART_DATE = 0;
	protected static final byte FILE_NAME_PART_FROM = 1;
	protected static final byte FILE_NAME_PART_TO = 2;
	protected static final byte FILE_NAME_PART_DURATION = 3;
	protected static final String Prefix_Unplayed = "unpl";

	private String	date;
	private String	from;
	private String	to;
	private int duration;
	private String filename;

	public VoicemailEntry(final String filename, final VoicemailType type)
	{
		super();
		String file = filename;
		if (file == null)
		{
			file = "";
		}
		this.filename = file;
		// A null name is treated as empty, which splits into one part, so date, from and to stay
		// null and duration stays 0. Example: unplD_F_T_12.spx gives date D, from F, to T and
		// duration 12.
		final String[] info = file.replace(".spx", "").split("_");
		this.type = type;
		if (info.length > 2)
		{
			this.date = info[FILE_NAME_PART_DATE].replace(Prefix_Unplayed, "");
			this.from = info[FILE_NAME_PART_FROM];
			this.to = info[FILE_NAME_PART_TO];
		}
		// Names with only three parts leave duration at 0. A non-numeric fourth part is logged and
		// also leaves it at 0.
		if (info.length > 3)
		{
			final String duration = info[FILE_NAME_PART_DURATION];
			try
			{
			this.duration = Integer.parseInt(duration);
			}
			catch (Exception e)
			{
				Session.logMessage("VoicemaliEntry", "Voicemail duration in filename was not an integer", e);
			}
		}
	}

	public final VoicemailType getType()
	{
		return this.type;
	}

	public final String getFilename()
	{
		return this.filename;
	}

	public final String getDate()
	{
		return this.date;
	}

	public final String getFrom()
	{
		return this.from;
	}

	public final String getTo()
	{
		return this.to;
	}

	public final int getDuration()
	{
		return this.duration;
	}
}
