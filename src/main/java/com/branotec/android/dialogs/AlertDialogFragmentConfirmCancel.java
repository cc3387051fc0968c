/*
 * Dialog fragment with confirm and cancel buttons. The parent's onCreateDialog wraps the view
 * built here; confirm goes to the inherited Confirm and cancel dismisses without it. The message
 * must be set before the dialog is created, because it is copied into the text view only once.
 */
package com.branotec.android.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branotec.android.R;

public class AlertDialogFragmentConfirmCancel extends AlertDialogFragmentOk
{
	/**
	 * Hides the parent's factory so callers of newInstance get this subclass. The number goes
	 * into the arguments bundle so it survives recreation of the fragment.
	 */
	public static AlertDialogFragmentConfirmCancel newInstance(int number)
	{
		AlertDialogFragmentConfirmCancel adf = new AlertDialogFragmentConfirmCancel();

		Bundle args = new Bundle();
		args.putInt("number", number);
		adf.setArguments(args);

		return adf;
	}

	/**
	 * This replaces the parent's view rather than extending it, so the confirm button is wired
	 * again here to the same Confirm.
	 */
	@Override
	protected View CreateView()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.abbey_dialog_confirm_cancel, null);

		Button buttonConfirm = (Button) view.findViewById(R.id.buttonConfirm);
		Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
		TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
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

	public void Cancel()
	{
		dismiss();
	}
}
