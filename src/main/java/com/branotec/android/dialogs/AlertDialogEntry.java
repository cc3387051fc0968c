/*
 * Adds a text field to the confirm/cancel dialog, exposes it through GetEditText and hides the
 * soft keyboard when the dialog is cancelled.
 */
package com.branotec.android.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.branotec.android.R;

public class AlertDialogEntry extends AlertDialogConfirmCancel
{
	// Fields
	protected EditText editTextValue;

	public AlertDialogEntry(Activity activity, String title, String message)
	{
		super(activity, title, message);
	}

	@Override
	protected View BuildDialog()
	{
		View view = super.BuildDialog();

		this.editTextValue = (EditText) view.findViewById(R.id.editTextValue);
		
		return view;
	}
	
	@Override
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_entry;
	}

	public void Show()
	{
		super.Show();
	}
	
	/**
	 * The keyboard is hidden before dismissing, while the field still sits in the dialog window
	 * whose token is passed.
	 */
	public void Cancel()
	{
		HideKeyboard();
		super.Cancel();
	}

	public EditText GetEditText()
	{
		return this.editTextValue;
	}
	
	protected void HideKeyboard()
	{
		// Skipped when the field was not found or the activity has been collected.
		if (this.editTextValue != null && this.weakActivity != null && this.weakActivity.get() != null)
		{
			InputMethodManager imm =
				(InputMethodManager) this.weakActivity.get().getSystemService(Activity.INPUT_METHOD_SERVICE);
	
			imm.hideSoftInputFromWindow(this.editTextValue.getWindowToken(), 0);
		}
	}
}
