package com.branotec.android.layout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.branotec.android.R;

public class ContactsFragmentActivity extends FragmentActivity{

	/**
	 * The view fragment's tag is not passed to replace, so its lookup finds nothing and a new one
	 * is made each time.
	 */
	private static final String ContactsFragmentTag = "TagContactsFragment";
	private static final String ViewContactFragmentTag = "TagViewContactFragment";
	
	protected static FragmentManager fragmentManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contact_fragment_display);
		
		fragmentManager = getSupportFragmentManager();
		
		ShowContactsFragment();
	}

	@Override
	protected void onDestroy() {
		fragmentManager = null;
		super.onDestroy();
	}

	public void ShowContactsFragment() {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentByTag(ContactsFragmentTag);
		
		// Either branch puts a brand new ContactsFragment in the container; replace also removes
		// whatever was there, such as the fragment restored after a configuration change.
		if(fragment == null) {
			fragmentTransaction.add(R.id.fragment_content, new ContactsFragment(), ContactsFragmentTag);
		} else {
			fragmentTransaction.replace(R.id.fragment_content, new ContactsFragment(), ContactsFragmentTag);
		}
		
		// Allows committing after state is saved, at the cost of losing this change if the
		// activity is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	public void ShowViewContactFragment(String contactId, String contactName) {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentByTag(ViewContactFragmentTag);
		// Back returns to the contact list.
		fragmentTransaction.addToBackStack(null);
		
		if(fragment == null) {
			Bundle arguments = new Bundle();
			arguments.putString("EXTRA_CONTACT_ID", contactId);
			arguments.putString("EXTRA_CONTACT_NAME", contactName);
			
			fragment = new ViewContactFragment();
			fragment.setArguments(arguments);
		} else {
			// Updates the arguments of an existing fragment in place; getArguments returns null if
			// that fragment was created without any.
			fragment.getArguments().putString("EXTRA_CONTACT_ID", contactId);
			fragment.getArguments().putString("EXTRA_CONTACT_NAME", contactName);
		}
		
		fragmentTransaction.replace(R.id.fragment_content, fragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
}
