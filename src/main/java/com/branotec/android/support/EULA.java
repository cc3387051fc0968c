/*
 * Shows the licence text read from the raw eula resource in an alert dialog on the activity given
 * to the constructor. ShowWithAgreement shows it only until the user taps I Agree, which persists
 * Preference.AcceptEULA. ShowWithoutAgreement shows it every time with a single OK button and
 * leaves the preference unchanged.
 */
package com.branotec.android.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EULA
{
	private final static String logTag = EULA.class.getName();
	private Activity activity;

	public EULA(Activity context)
	{
		activity = context;
	}

	/**
	 * Returns null, after logging, when the package manager cannot find this package name.
	 */
	private PackageInfo getPackageInfo()
	{
		PackageInfo packageInfo = null;

		try
		{
			PackageManager packageManager = activity.getPackageManager();
			packageInfo = packageManager.getPackageInfo(activity.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			Session.logMessage("EULA", "EULA exception", ex);
		}
		return packageInfo;
	}

	public void ShowWithAgreement()
	{
		getPackageInfo();
		boolean eulaAgreed = Preferences.getBoolean(Preference.AcceptEULA);

		// Once AcceptEULA has been stored as true, no dialog is built, so later calls return at
		// once.
		if (!eulaAgreed)
		{
			String eulaTitle = Session.AppName + " EULA";
			String eulaText = ReadTxt();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(eulaTitle)
					.setMessage(eulaText)
					.setPositiveButton("I Agree", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Get preferences, edit and persist
							Preferences.setBoolean(Preference.AcceptEULA, true);
							dialog.dismiss();
						}
					}).setNegativeButton("", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Declining closes the activity. Because the dialog is not cancelable,
							// the back key and outside touches cannot dismiss it, leaving agree or
							// decline as the only exits.
							activity.finish();
						}
					}).setCancelable(false);

			builder.create().show();
		}
	}

	public void ShowWithoutAgreement()
	{
		getPackageInfo();

		String eulaTitle = Session.AppName + " EULA";
		String eulaText = ReadTxt();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(eulaTitle)
				.setMessage(eulaText)
				.setPositiveButton(R.string.Text_OK, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private String ReadTxt()
	{
		// Copies the resource one byte at a time until read returns -1. toString decodes the
		// result with the platform default charset. On an IOException the error is logged and
		// whatever bytes were read so far are returned.
		InputStream inputStream = activity.getResources().openRawResource(R.raw.eula);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int i;
		try
		{
			i = inputStream.read();
			while (i != -1)
			{
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		}
		catch (IOException e)
		{
			Session.logMessage(logTag, "Error Reading EULA", e);
		}
		return byteArrayOutputStream.toString();
	}
}
