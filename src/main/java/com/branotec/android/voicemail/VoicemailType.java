/*
 * Voicemail direction and UI state values, each carrying the display text that getText returns.
 */
package com.branotec.android.voicemail;

public enum VoicemailType
{
	OUTBOUND("Outbound"),
	INBOUND("Inbound"),
	RECORD("Record"),
	RECORDING("Recording"),
	PLAY("Play"),
	PAUSED("Paused"),
	SEND("Send");

	private String	name;

	VoicemailType(String name)
	{
		this.name = name;
	}

	public String getText()
	{
		return this.name;
	}
}
