package com.branotec.android.protocol;

/**
 * Wraps a 64-bit mask where bit i grants permission i.
 */
public class DataSegmentPermissions {
	private static final int DISABLED = 0;
	private final long permissions;
	private final int MAX_INDEX;

	// constructor
	public DataSegmentPermissions(long permissions) {
		this.permissions = permissions;
		MAX_INDEX = Long.SIZE;
	}

	// methods
	public boolean HasPermission(int i) {
		// Indexes outside 0..63 return false instead of wrapping, since Java masks long shift
		// counts to 6 bits.
		return i >= DISABLED
			   && i < MAX_INDEX
			   // Is the bit at index i set to one?
			   && (permissions & (1L << i)) != DISABLED;
	}
}
