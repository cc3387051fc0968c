/*
 * Contact detail screen for choosing a message recipient: tapping a number opens the message
 * thread for it instead of calling. Back returns to the message contacts list through
 * MessageContactsFragmentActivity, not the back stack.
 */
package com.branotec.android.layout;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.branotec.android.R;
import com.branotec.android.Session;

import java.util.ArrayList;

public class ViewMessageContactFragment extends AbstractViewContactFragment {
	
private final static String logTag = ViewMessageContactFragment.class.getName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		buttonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	MessageContactsFragmentActivity.ShowMessageContactsFragment(true);
            }
        });
		
		return v;
	}
	
	@Override
	protected void UpdateList()
	{	
		// No adapter is set until numbers exist and the fragment is attached.
		if (contactNumbers != null) {
			if (getActivity() != null) {
				ViewMessageContactFragmentAdapter contactsAdapter = new ViewMessageContactFragmentAdapter(getActivity(), R.layout.viewcontact, contactNumbers);
				listViewNumbers.setAdapter(contactsAdapter);
			}
		}
	}
	
	public class ViewMessageContactFragmentAdapter extends ViewContactAdapter
	{

		public ViewMessageContactFragmentAdapter(Context context,
				int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
	    }
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	return super.getView(position, convertView, parent);
		}
		
		@Override
		protected void ContactAction(View view, final int position, final String number)
		{
			// Numbers starting with ## cannot be messaged and only show TEXT_NOT_SUPPORTED.
			if (!number.startsWith("##")) {
				ShowMessageActivity(number);
			} else {
				MainActivity.ShowMessageWithOk(Session.AppStrings.TEXT_NOT_SUPPORTED);
			}
		}
		
		protected void ShowMessageActivity(final String number) {
			try {
				// Invalid digits are replaced before the country-code prompt and before opening
				// the thread. When the prompt returns false, this fragment is popped and the
				// messages fragment opens for the formatted number; any exception is only logged.
				String formattedNumber = Session.ReplaceInvalidDigits(number);
				if (!MainActivity.PromptForCountryCode(formattedNumber, MainActivity.OperationCreateMessage)) {
					MessageContactsFragmentActivity.PopBackStack();
					MessageContactsFragmentActivity.ShowMessagesFragment(formattedNumber);
				}
			} catch (Exception ex) {
				Session.logMessage(logTag, "ShowMessage error", ex);
			}
		}

	}

}
