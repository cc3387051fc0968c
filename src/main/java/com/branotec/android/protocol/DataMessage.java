/*
 * Base for data messages addressed to a destination extension; the sender is set after
 * construction, and subclasses supply path, type byte and text form.
 */
package com.branotec.android.protocol;

public abstract class DataMessage {
	protected String destinationExt = null;
	protected String from = null;

	// constructor
	protected DataMessage(String destinationExt) {
		this.destinationExt = destinationExt;
	}

	// methods
	public String GetDestinationExt() {
		return destinationExt;
	}

	public String GetFrom() {
		return from;
	}

	public void SetFrom(String from) {
		this.from = from;
	}

	abstract public String GetPath();

	abstract public byte GetType();

	abstract public String toString();
}
