/*
 * Base dialog fragment with a message and one confirm button that dismisses it. onCreateDialog
 * wraps whatever CreateView returns in an AlertDialog with the app icon and the title, and
 * subclasses override CreateView for other layouts. SetTitle and SetMessage must be called before
 * the dialog is created, since both values are read only then.
 */
package com.branotec.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branotec.android.R;

public class AlertDialogFragmentOk extends DialogFragment
{
	// Fields
	protected String title = "";
	protected String message = "";
	
	/**
	 * The number is only stored in the arguments; no method of this class reads it back.
	 */
	public static AlertDialogFragmentOk newInstance(int number)
	{
		AlertDialogFragmentOk adf = new AlertDialogFragmentOk();

		Bundle args = new Bundle();
		args.putInt("number", number);
		adf.setArguments(args);

		return adf;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return
				new AlertDialog.Builder(getActivity())
						.setView(CreateView())
						.setIcon(R.drawable.icon_app)
						.setTitle(title)
						.create();
	}

	protected View CreateView()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.abbey_dialog_ok, null);
		
		Button buttonConfirm	= (Button) rootView.findViewById(R.id.buttonConfirm);
		TextView textViewMessage		= (TextView) rootView.findViewById(R.id.textViewMessage);
		
		textViewMessage.setText(this.message);

		buttonConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Confirm();
			}
		});
		
		return rootView;
	}

	public void SetTitle(String title)
	{
		this.title = title;
	}
	
	public void SetMessage(String message)
	{
		this.message = message;
	}
	
	public void Confirm()
	{
		dismiss();
	}
}
