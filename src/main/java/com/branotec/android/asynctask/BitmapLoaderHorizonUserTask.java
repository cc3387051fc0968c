/*
 * Extends the contact photo loader. The background step also scans the contact's phone numbers,
 * and after the photo is set a second image view is shown only if one of those numbers belongs to
 * an app user. The overlay starts invisible and stays so if the task is cancelled or the contact
 * view was reused.
 */
package com.branotec.android.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;

import com.branotec.android.Session;

public class BitmapLoaderHorizonUserTask extends BitmapLoaderTask
{
	private static final String logTag = BitmapLoaderHorizonUserTask.class.getName();
	protected ImageView imageViewUser;
	protected boolean show = false;

	public BitmapLoaderHorizonUserTask (final Activity activity, final ImageView imageViewContact, final ImageView imageViewUser, final Drawable defaultImage)
	{
		super (activity, imageViewContact, defaultImage);
		this.imageViewUser = imageViewUser;
		this.imageViewUser.setVisibility(View.INVISIBLE);
	}
	@Override
	protected Void doInBackground (Long... contactId) 
	{
		super.doInBackground(contactId);
		// Only the first id is used, and the flag is kept in a field for onPostExecute on the main
		// thread.
		show = CheckNumbers (contactId[0]);
		return null;
	}
	@Override
	protected void onPostExecute (Void v) 
	{
		super.onPostExecute(v);

		if (imageViewContact == null)
			return;

		// Same tag check as the base class: a changed tag means the row now shows another contact,
		// so the overlay is left untouched.
		if (!imageViewContact.getTag().toString().equalsIgnoreCase(imageViewId))
			return;

		if (this.isCancelled())
			this.imageViewUser = null;

		if (imageViewUser != null)
		{
			if (show)
				imageViewUser.setVisibility(View.VISIBLE);
			else
				imageViewUser.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Queries phone rows for the contact id and returns true at the first number that
	 * Session.IsAppUser accepts. It returns false when the activity is gone, the cursor is null,
	 * no number matches or the query throws. The finally block closes the cursor on every path,
	 * including the early return.
	 */
	public boolean CheckNumbers (final long contactId)
	{
		String number;
		Cursor pCur = null;
		try
		{
			if (ActivityNotNull())
			{
				pCur = GetActivity().getContentResolver().query
						(Phone.CONTENT_URI, 
								null, 
								Phone.CONTACT_ID + " = " + contactId, 
								null, 
								null);
				if (pCur != null)
				{
					while (pCur.moveToNext()) 
					{
						number = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
						if (Session.IsAppUser(number))
							return true;
					}
				}
			}
		}
		catch (Exception ex){Session.logMessage (logTag, "Failed to get contact numbers.", ex);}
		finally
		{	
			if (pCur != null && ! pCur.isClosed())
				pCur.close();
		}
		return false;
	}

}
