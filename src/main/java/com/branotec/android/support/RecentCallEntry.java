/*
 * Holds one displayable recent call with a contact name, number, android Time and call type, all
 * fixed at construction. GetTypeName exposes the type's text rather than the type itself.
 */
package com.branotec.android.support;

import android.text.format.Time;

public class RecentCallEntry
{
	private String number;
	private String name;
	private Time time;
	private CallType type;

	public RecentCallEntry(String Name, String Number, Time Time,
			CallType Type)
	{
		// initialize fields
		this.name = Name;
		this.number = Number;
		this.time = Time;
		this.type = Type;
	}

	public String GetName()
	{
		return this.name;
	}

	public String GetNumber()
	{
		return this.number;
	}

	public Time GetTime()
	{
		return this.time;
	}

	public String GetTypeName()
	{
		return this.type.getText();
	}
}
