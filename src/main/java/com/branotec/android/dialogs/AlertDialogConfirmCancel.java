/*
 * Adds a cancel button to the OK dialog that dismisses it without confirming; subclasses swap the
 * layout through GetLayout.
 */
package com.branotec.android.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.branotec.android.R;

public class AlertDialogConfirmCancel extends AlertDialogOk
{
	// Fields
	protected Button buttonCancel;

	public AlertDialogConfirmCancel(Activity activity, String title, String message)
	{
		super(activity, title, message);
	}
	
	/**
	 * Every layout returned by GetLayout must contain buttonCancel, because it is looked up in the
	 * parent's view.
	 */
	protected View BuildDialog()
	{
		View rootView = super.BuildDialog();
		
		this.buttonCancel = (Button) rootView.findViewById(R.id.buttonCancel);
		
		this.buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Cancel();
			}
		});
		
		return rootView;
	}
	
	@Override
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_confirm_cancel;
	}
	
	public void Cancel()
	{

		this.alertDialog.dismiss();
	}
}
