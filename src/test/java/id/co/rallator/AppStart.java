/*
 * Runs the app once and records what a new user would see, without asserting anything. It starts
 * the stub server, seeds one contact, launches the app, and follows every activity it starts until
 * none is left. It then prints each visible text on the final screen, or on a dialog showing over
 * it, along with the text of the last web page. Finally it writes a PNG of that screen.
 */
package id.co.rallator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import contacts.ContactsProviderStub;
import host.App;
import server.StubServer;
import webview.ShadowRenderingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app from its launcher under Robolectric, as a new
 * user would, against the stub server (stubs/server), prints the texts on screen and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		StubServer server = new StubServer();
		server.start();
		ContactsProviderStub.addContact("Budi", "+628123450001");

		Activity activity = App.launch();
		// After each step, follow is called on the activity just reached. The loop stops when that
		// activity started nothing, so activity ends as the last screen in the chain.
		for (Activity next = App.follow(activity); next != null; next = App.follow(activity))
			activity = next;
		ShadowRenderingWebView.idleUntilLoaded();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName());
		print(screen);
		if (ShadowRenderingWebView.last() != null)
			System.out.println(ShadowRenderingWebView.last().getHtml().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("== dialog: " + shadowOf(dialog).getTitle());
			// A showing dialog has its own window, so its decor view replaces the activity's as
			// what is printed and drawn.
			screen = dialog.getWindow().getDecorView();
			print(screen);
		}

		// Math.max keeps both sides at least 1, because createBitmap throws on a zero width or
		// height, which a view that was never laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The output path can be changed with the screenshot system property.
		FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/screen.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server.stop();
	}

	static void print(View view)
	{
		// A view that is invisible or gone is skipped together with its whole subtree, so text the
		// user cannot see is never printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty TextViews, such as blank inputs, are left out of the printout.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
