/*
 * Wraps one private SharedPreferences file in typed static getters and setters keyed by each
 * Preference constant's toString(). Getters fall back to false, an empty string or zero when a key
 * is absent, and every setter and reset commit synchronously through a fresh editor, so the write
 * is done before the call returns. Every call needs Session.getContext() to be available.
 */
package com.branotec.android;

import android.content.SharedPreferences;

public class Preferences
{
	public static final int MaxQuality = 3;
	
	/**
	 * Looked up on every call; nothing is cached here.
	 */
	private static SharedPreferences getPreference()
	{
	    return Session.getContext().getSharedPreferences(PreferencesString, PrivateMode);
	}
	
	public static boolean getBoolean(Preference key)
	{
	    return getPreference().getBoolean(key.toString(), false);
	}
	
	public static String getString(Preference key)
	{
	    return getPreference().getString(key.toString(), "");
	}
	
	public static int getInt(Preference key)
	{
	    return getPreference().getInt(key.toString(), 0);
	}
	
	public static long getLong(Preference key)
	{
	    return getPreference().getLong(key.toString(), 0L);
	}
	
	public static float getFloat(Preference key)
	{
	    return getPreference().getFloat(key.toString(), 0F);
	}

	public static void setBoolean(Preference key, boolean value)
	{
	    getPreference().edit().putBoolean(key.toString(), value).commit();
	}

	public static void setString(Preference key, String value)
	{
	    getPreference().edit().putString(key.toString(), value).commit();
	}
	
	public static void setInt(Preference key, int value)
	{
	    getPreference().edit().putInt(key.toString(), value).commit();
	}
	
	public static void setLong(Preference key, long value)
	{
	    getPreference().edit().putLong(key.toString(), value).commit();
	}
	
	public static void setFloat(Preference key, float value)
	{
	    getPreference().edit().putFloat(key.toString(), value).commit();
	}
	
	public static void setDefaultValues()
	{
	}
	
	/**
	 * Removes every key in this file, after which all getters return their defaults.
	 */
	public static void reset()
	{
	    getPreference().edit().clear().commit();
	}

	private static final String PreferencesString = "UserSettings";
	/**
	 * 0 is the value of Context.MODE_PRIVATE.
	 */
	private static final int PrivateMode = 0;
}
