/*
 * Dialog fragment with a message, a text field and confirm/cancel buttons. Confirm falls through
 * to the base class, which only dismisses, and Cancel dismisses directly.
 */
package com.branotec.android.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branotec.android.R;

public class AlertDialogFragmentEntry extends AlertDialogFragmentConfirmCancel
{
	// Fields
	EditText editTextValue;
	
	/**
	 * Hides the parent's factory with the same argument bundle, so newInstance on this class
	 * returns an entry fragment.
	 */
	public static AlertDialogFragmentEntry newInstance(int number)
	{
		AlertDialogFragmentEntry adf = new AlertDialogFragmentEntry();

		Bundle args = new Bundle();
		args.putInt("number", number);
		adf.setArguments(args);

		return adf;
	}

	/**
	 * Builds the whole view from the entry layout instead of calling the parent's CreateView, so
	 * the field is looked up alongside both buttons.
	 */
	@Override
	protected View CreateView()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.abbey_dialog_entry, null);

		Button buttonConfirm = (Button) view.findViewById(R.id.buttonConfirm);
		Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
		TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
		this.editTextValue = (EditText) view.findViewById(R.id.editTextValue);

		textViewMessage.setText(this.message);

		buttonConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Confirm();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Cancel();
			}
		});

		return view;
	}
	
	public void Confirm()
	{
		super.Confirm();
	}

	public void Cancel()
	{
		dismiss();
	}
}
