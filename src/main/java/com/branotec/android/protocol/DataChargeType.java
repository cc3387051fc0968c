/*
 * Kinds of data traffic that a charge can be counted against.
 */
package com.branotec.android.protocol;

public enum DataChargeType {
		TCP,
		UDP,
		DATA
}
