/*
 * Loads one contact's photo off the main thread and sets it on an image view, falling back to a
 * default drawable when there is no photo or the task was cancelled. The view's tag is captured at
 * construction and compared after the load, so a view reused for another contact is not
 * overwritten.
 */
package com.branotec.android.asynctask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.branotec.android.Session;

public class BitmapLoaderTask extends AbstractWeakReferenceAsyncTask<Long, Void, Void>
{
	protected ImageView imageViewContact;
	protected final String imageViewId;
	protected final Drawable defaultImage;
	protected Bitmap bitmap;

	public BitmapLoaderTask (final Activity activity, final ImageView imageViewContact, final Drawable defaultImage)
	{
		super (activity);
		this.imageViewContact = imageViewContact;
		// The view must carry a non-null tag, since toString is called on it here.
		this.imageViewId = imageViewContact.getTag().toString();
		this.defaultImage = defaultImage;

	}
	@Override
	protected Void doInBackground (Long... contactId) 
	{
		bitmap = Session.LoadContactPhoto(GetActivity(), contactId[0]);
		return null;
	}
	@Override
	protected void onPostExecute (Void v) 
	{
		if (imageViewContact == null)
			return;

		if (!imageViewContact.getTag().toString().equalsIgnoreCase(imageViewId))
			return;

		if (this.isCancelled())
			this.bitmap = null;

		if (bitmap != null)
			imageViewContact.setImageBitmap(bitmap);
		else
			imageViewContact.setImageDrawable(defaultImage);
	}
}
