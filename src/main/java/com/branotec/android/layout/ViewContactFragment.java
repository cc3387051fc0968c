/*
 * Contact detail screen for the contacts list: it shows a contact's numbers with a compose button
 * on every row. Tapping a number starts a call or opens the keypad, depending on
 * Session.isCallMode. The back button and a started call both pop this fragment from
 * ContactsFragmentActivity's back stack.
 */
package com.branotec.android.layout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;

import java.util.ArrayList;

public class ViewContactFragment extends AbstractViewContactFragment {
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		buttonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	ContactsFragmentActivity.fragmentManager.popBackStack();
            }
        });
		
		return v;
	}
	
	@Override
	protected void UpdateList()
	{	
		// No adapter is set until numbers exist and the fragment is attached, since the adapter
		// needs the activity as context.
		if (contactNumbers != null) {
			if (getActivity() != null) {
				ViewContactFragmentAdapter contactsAdapter = new ViewContactFragmentAdapter(getActivity(), R.layout.viewcontact, contactNumbers);
				listViewNumbers.setAdapter(contactsAdapter);
			}
		}
	}
	
	public class ViewContactFragmentAdapter extends ViewContactAdapter
	{

		public ViewContactFragmentAdapter(Context context,
				int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
	    }
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	
	    	View v = super.getView(position, convertView, parent);
	    	
			// Forces the compose button visible on every row, whatever the base adapter set.
			buttonComposeMessage.setVisibility(View.VISIBLE);
	    	
	    	return v;
		}
		
		@Override
		protected void ContactAction(View view, final int position, final String number)
		{
			if (Session.isCallMode)
			{
				CallContact (view, position, number);
			}else {
				ShowKeypad(number);
			}
		}
		
		protected void CallContact (View view, final int position, final String number)
		{
			// Nothing happens while a call is in progress; otherwise login and then remaining
			// credit are checked, each failure shown as a message.
			if (!Session.IsCallInProgress()) 
			{
				if (!Session.IsLoggedIn()) {
					MainActivity.ShowMessageWithOk(MainActivity.Error_Login);
				} else if (ServerHub.userInfo.IsOutOfCallCredit()) {
					MainActivity.ShowMessageWithOk(getString(R.string.Error_Out_Of_Credit));
				} else {
					// When PromptForCountryCode returns true no call starts here. Otherwise
					// CallActivity gets the number, CreateCall, and AllowTransmutation true only
					// if this row is not marked online; without online data that extra is left
					// out.
					if (!MainActivity.PromptForCountryCode(number, MainActivity.OperationCreateCall)) {
						Intent intentCall = new Intent(view.getContext(), CallActivity.class);
						intentCall.putExtra("PhoneNumber", number);
						intentCall.putExtra("CreateCall", true);
						if (isContactOnline != null)
							intentCall.putExtra("AllowTransmutation", !isContactOnline[position]);
						getActivity().startActivity(intentCall);
						ContactsFragmentActivity.fragmentManager.popBackStack();
					}
				}
			}
		}
	}

}
