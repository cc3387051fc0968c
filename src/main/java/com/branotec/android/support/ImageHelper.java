/*
 * Rounds a picture's corners. It paints an anti-aliased rounded rectangle onto a transparent
 * ARGB_8888 bitmap of the same size, then draws the source with SRC_IN, which keeps source pixels
 * only where the rectangle was painted. The radius is a tenth of the width, so a 120-pixel-wide
 * picture gets 12-pixel corners.
 */
package com.branotec.android.support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Helpers for contact pictures.
 */
public class ImageHelper
{
	/**
	 * Returns a copy of the bitmap with its corners rounded to a tenth of its width, or null for
	 * null.
	 */
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap)
	{
		if (bitmap == null)
			return null;

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		float radius = bitmap.getWidth() / 10f;

		paint.setAntiAlias(true);
		// A fully transparent start leaves the cut-off corners see-through after SRC_IN.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
}
