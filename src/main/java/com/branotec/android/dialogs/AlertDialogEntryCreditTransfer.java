/*
 * Lets the user send credit to a contact. The typed decimal amount is turned into hundredths, and
 * the amount plus a per-message fee must not exceed the balance, also in hundredths. A
 * credit-transfer message is then queued through an uploader. PopulateValues must fill the spinner
 * of recipient extensions before Confirm reads the selected one.
 */
package com.branotec.android.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.Direction;
import com.branotec.android.messaging.MessageStatus;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.CallDetails;
import com.branotec.android.uploader.DataMessageUploader;

import java.util.ArrayList;

public class AlertDialogEntryCreditTransfer extends AlertDialogEntry
{
	// Fields
	protected Spinner spinnerNumbers;

	public AlertDialogEntryCreditTransfer(Activity activity, String title, String message)
	{
		super(activity, title, message);
	}

	@Override
	protected View BuildDialog()
	{
		View view = super.BuildDialog();

		this.editTextValue = (EditText) view.findViewById(R.id.editTextValue);
		this.spinnerNumbers = (Spinner) view.findViewById(R.id.spinnerNumbers);
		
		this.editTextValue.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});
		
		this.editTextValue.setHint(Session.AppStrings.Text_Amount);
		// A number type with the decimal flag allows entries such as 12.50.
		this.editTextValue.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
		this.editTextValue.setRawInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
		this.buttonOk.setText(Session.AppStrings.Text_Transfer);
		return view;
	}
	
	/**
	 * With one extension the spinner is hidden, but it still holds that entry as the selected item
	 * that Confirm sends to.
	 */
	public void PopulateValues(ArrayList<String> contactUserexts)
	{
		// Assemble Spinner for dialing
		ArrayAdapter<String> spinnerArrayAdapter =
				new ArrayAdapter<String>(this.weakActivity.get(), android.R.layout.simple_spinner_item, contactUserexts);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinnerNumbers.setAdapter(spinnerArrayAdapter);

		if (contactUserexts.size() > 1)
		{
			this.spinnerNumbers.setVisibility(View.VISIBLE);
		}
		else
		{
			this.spinnerNumbers.setVisibility(View.GONE);
		}
	}
	
	protected boolean HasEnoughCredit(int transferAmount)
	{
		// Rounded to the cent: the float balance may fall just short of it (4.06 would count as 405).
		int currentBalance = Math.round(ServerHub.userInfo.GetCreditBalance() * 100);
		return ((transferAmount + this.GetSendCreditTransferCost()) <= currentBalance);
	}
	
	protected int GetTransferAmount() throws NumberFormatException
	{
		String transferString = this.editTextValue.getText().toString();
		// Moving the point two places gives hundredths and extra digits are dropped: "12.5" gives
		// 1250 and "1.234" gives 123. Empty or non-numeric text throws NumberFormatException.
		int transferAmount = new java.math.BigDecimal(transferString).movePointRight(2).intValue();
		
		return transferAmount;
	}
	
	protected int GetSendCreditTransferCost()
	{
		// Fee for a credit transfer message in hundredths, from the server coefficient.
		float multiUnits = ServerHub.GetDataMessageCoef(MessageType.CREDIT_TRANSFER) * 100;
		// The cast drops any fraction, so a coefficient of 0.5 gives a fee of 50.
		return (int)multiUnits;
	}
	
	@Override
	public void Confirm()
	{
		int transferAmount;

		try
		{
			transferAmount = GetTransferAmount();
		}
		catch(NumberFormatException e)
		{
			// Unparsable input leaves the dialog open and sends nothing.
			return;
		}
		
		// The error is shown over this dialog, which stays open so the amount can be changed.
		if(!HasEnoughCredit(transferAmount))
		{
			// Cannot afford credit transfer.
			AlertDialogError alertDialogError = new AlertDialogError(this.weakActivity.get(),
					"", Session.AppStrings.Text_Insufficient_Credit);
			alertDialogError.Show();
		}
		else if(transferAmount != 0)
		{
			String originalNumber = (String) spinnerNumbers.getSelectedItem();
			// The dialling rules are applied to the chosen extension before it becomes the
			// recipient.
			String number = CallDetails.ApplyDiallingRules(originalNumber);
			TransferCredit(number, transferAmount);
			HideKeyboard();
			super.Confirm();
		}
	}
	
	protected void TransferCredit(String userext, int transferAmount)
	{
		// Any failure while building or starting the upload is only logged, and Confirm still
		// hides the keyboard and closes the dialog.
		try{
			// The type matches the coefficient used for the fee; the amount goes in the duration
			// field.
			DbMessage messageTransfer = new DbMessage("9995",
													  Direction.OUTGOING,
													  "",
													  MessageType.CREDIT_TRANSFER,
													  null,
													  MessageStatus.NONE,
													  false,
													  userext,
													  null);
			DataMessageUploader messageUploader = new DataMessageUploader(-1L, messageTransfer);
			messageUploader.AddDuration(transferAmount);
			messageUploader.Execute(new Void[0]);	
		}
		catch (Exception ex) {Session.logMessage("AlertDialogEntryInviteToGroup", "Error during credit transfer", ex);}	
	}
	
	@Override
	protected int GetLayout()
	{
		// This layout must hold spinnerNumbers along with the views the parent classes look up.
		return R.layout.abbey_dialog_entry_transfer;
	}
}
