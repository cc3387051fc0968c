/*
 * Holds one call-history record: call type, number, date string, duration, units and data used,
 * all set once and readable through getters. The six-argument constructor takes a stored date. The
 * five-argument one stamps the current moment through Convert.GetGMTString.
 */
package com.branotec.android.support;

import java.util.Calendar;

public class RecentCall {
	private CallType type;
	private String number;
	private String date;
	private int duration;
	private int units;
	private int dataUsed;

	public RecentCall(CallType type, String number, String date, int duration, int units, int dataUsed) {
		// initialize fields
		this.type = type;
		this.number = number;
		this.date = date;
		this.duration = duration;
		this.units = units;
		this.dataUsed = dataUsed;
	}
	
	public RecentCall(CallType type, String number, int duration, int units, int dataUsed) {
		// initialize fields
		this.type = type;
		this.number = number;
		Calendar cal = Calendar.getInstance();
		// The date comes from the current time at construction and is formatted by
		// Convert.GetGMTString.
		this.date = Convert.GetGMTString(cal);
		this.duration = duration;
		this.units = units;
		this.dataUsed = dataUsed;
	}

	public CallType GetType() {
		return this.type;
	}

	public String GetTypeString()
	{
		// Throws NullPointerException if the record was built with a null type.
		return this.type.getText();
	}
	
	public String GetNumber() {
		return this.number;
	}

	public String GetDate() {
		return this.date;
	}

	public int GetDuration() {
		return this.duration;
	}

	public int GetUnits() {
		return this.units;
	}

	public int GetDataUsed() {
		return this.dataUsed;
	}
}
