package com.branotec.android.layout;

import android.support.v4.app.Fragment;

/**
 * The conversation with one contact.
 */
public class MessagesFragment extends Fragment {
	static final String logTag = MessagesFragment.class.getName();

	protected static volatile String contactUserext = "";

	public static void SetContactUserext(String userext) {
		contactUserext = userext;
	}

	public static String GetContactUserext() {
		return contactUserext;
	}

	public static void UpdateScreen() {
	}
}
