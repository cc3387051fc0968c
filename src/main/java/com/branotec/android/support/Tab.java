/*
 * Tab positions 0 to 4, in order, with no other behaviour.
 */
package com.branotec.android.support;

public class Tab 
{
	public static final int Recents = 0;
	public static final int Contacts = 1;
	public static final int Keypad = 2;
	public static final int Messages = 3;
	public static final int More = 4;
}
