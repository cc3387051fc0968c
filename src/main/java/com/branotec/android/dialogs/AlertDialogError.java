/*
 * Shows a one-button message dialog that is built when the object is created. The AlertDialog sits
 * in a static field shared by every instance, so an instance created while one is showing reuses
 * it instead of stacking a second.
 */
package com.branotec.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branotec.android.R;

import java.lang.ref.WeakReference;

public class AlertDialogError
{
	// Fields
	protected TextView textViewMessage;
	protected Button buttonOk;
	
	protected String title;
	protected String message;
	
	/** The alertDialog of the object */
	protected static AlertDialog alertDialog;
	/** The view of the object */
	protected View view;
	/** The weakActivity of the object */
	protected final WeakReference<Activity> weakActivity;

	
	/**
	 * GetLayout runs from this constructor through BuildDialog, before any subclass fields are
	 * initialised.
	 */
	public AlertDialogError(Activity activity, String title, String message)
	{
		this.weakActivity = new WeakReference<Activity>(activity);
		this.title = title;
		this.message = message;
		this.view = BuildDialog();
	}
	
	protected View BuildDialog()
	{
		View rootView = null;

		// While the shared dialog is showing, nothing is built: the view stays null, and Show
		// redisplays the existing dialog with its own message.
		if (this.weakActivity != null && (alertDialog == null || !alertDialog.isShowing()))
		{
			LayoutInflater inflater = LayoutInflater.from(this.weakActivity.get());
			
			rootView = inflater.inflate(this.GetLayout(), null);
			this.buttonOk = (Button) rootView.findViewById(R.id.buttonConfirm);
			this.textViewMessage = (TextView) rootView.findViewById(R.id.textViewMessage);

			this.buttonOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Confirm();
				}
			});
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(weakActivity.get());
			
			// A null or empty title leaves the dialog without a title.
			if(title != null && !title.equalsIgnoreCase(""))
			{
				dialogBuilder.setTitle(title);
			}

			this.textViewMessage.setText(this.message);

			dialogBuilder.setView(rootView);

			alertDialog = dialogBuilder.create();
		}

		return rootView;
	}
	
	public void Show()
	{
		// Nothing is shown once the activity has been collected or is finishing.
		if (this.weakActivity.get() != null && !this.weakActivity.get().isFinishing() && alertDialog != null)
		{
			alertDialog.show();
		}
	}

	public void Confirm()
	{
		if (this.weakActivity.get() != null && !this.weakActivity.get().isFinishing() && alertDialog != null)
		{
			alertDialog.dismiss();
		}
	}

	protected int GetLayout()
	{
		return R.layout.abbey_dialog_ok;
	}
}
