/*
 * Identifies particular handsets by checking whether Build.MODEL contains one of several fixed
 * model strings. PhoneModel also combines those checks with stored audio preferences to choose how
 * audio is handled. ChangeVoIPProfile and ShouldSetModeInCommunication read Preferences on every
 * call, so a changed setting takes effect the next time they are asked.
 */
package com.branotec.android.support;

import android.os.Build;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;

public class PhoneModel
{
	public static final String Samsung_Galaxy_Ace = "GT-S58301i";
	public static final String Samsung_Galaxy_Note_3 = " SM-N900";
	public static final String Samsung_Galaxy_S5 = "SM-G900";
	public static final String Samsung_Galaxy_S4_Mini = "GT-I919";
	public static final String Samsung_Galaxy_II = "GT-I9100";
	public static final String Samsung_Galaxy_Young = "GT-S5360";
	public static final String LG_Nexus_5 = "Nexus 5";
	/**
	 * IsLGLTEWarp returns true if the model contains any one of these three strings.
	 */
	public static final String[] LG_G2 = {"LG-F320","D803","DS1203"};
	public static final String ZTE_BLADE = "ZTE-BLADE";
	public static final String ZTE_BLADE_PRODUCT = "CSE_P729V";
	public static final String ZTE_T_U880 = "ZTE-T U880";
	public static final String MI1 = "MI 1";
	public static final String MI2 = "MI 2";
	public static final String Phicomm650D = "N915";

	public static String GetModel()
	{
		// Returns the raw model string that every check below matches against.
		return Build.MODEL;
	}

	public static boolean IsZTE()
	{
		return CheckModel(ZTE_BLADE) || CheckModel(ZTE_BLADE_PRODUCT);
	}

	public static boolean IsZTEU880()
	{
		return CheckModel(ZTE_T_U880);
	}
	
	protected static boolean IsGalaxyS5()
	{
		return CheckModel(Samsung_Galaxy_S5);
	}

	protected static boolean IsGalaxyS4_Mini()
	{
		return CheckModel(Samsung_Galaxy_S4_Mini);
	}

	protected static boolean IsGalaxyNote3()
	{
		return CheckModel(Samsung_Galaxy_Note_3);
	}

	public static boolean IsNexus5()
	{
		return CheckModel(LG_Nexus_5);
	}
	
	public static boolean IsLGLTEWarp()
	{
		// Stops at the first matching entry. An empty array would give false.
		for(String lgLte : LG_G2)
		{
			if(CheckModel(lgLte))
				return true;
		}
		return false;
	}

	protected static boolean IsGalaxyAce()
	{
		return CheckModel(Samsung_Galaxy_Ace);
	}
	
	protected static boolean IsPhicomm650D()
	{
		return CheckModel(Phicomm650D);
	}

	public static boolean IsMI1()
	{
		return CheckModel(MI1);
	}

	public static boolean IsMI2()
	{
		return CheckModel(MI2);
	}

	protected static boolean CheckModel(String model)
	{
		// Uses a case-sensitive substring test, not equality. For example, a model "SM-G900F"
		// matches "SM-G900", so several variants share one constant.
		if (Build.MODEL.contains(model))
			return true;
		else
			return false;
	}

	public static boolean ChangeVoIPProfile()
	{
		// Returns true when AudioProfile is 2, when ForceUnmutedMic is set, or when the model
		// contains the N915 string. Every other case returns false.
		if (!(Preferences.getInt(Preference.AudioProfile) == 2 || Preferences
				.getBoolean(Preference.ForceUnmutedMic) || IsPhicomm650D()))
			return false;
		return true;
	}

	public static boolean ShouldSetModeInCommunication()
	{
		// AudioProfile 3 forces true. Otherwise the result depends only on the three model checks.
		return Preferences.getInt(Preference.AudioProfile) == 3
				|| PhoneModel.IsGalaxyS5() || IsGalaxyS4_Mini()
				|| IsGalaxyNote3();
	}

	public static boolean UsesKitKat()
	{
		// True on API level 19 and above.
		return Build.VERSION.SDK_INT >= 19;// Build.VERSION_CODES.KITKAT
	}
}
