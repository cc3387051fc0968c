/*
 * Specialises the shared MainActivity for this app. It points Session notifications at this class,
 * launches RallaTorRegisterActivity for registration, and builds five tabs. It also sends
 * first-run users, and users who have not yet been greeted, to pages in the embedded browser. Both
 * pages are reached by adding a page resource and a query with the stored UserExt and UserPIN
 * values to AccountPage. The two greeting flags in preferences keep the greeting page from
 * reopening on every resume.
 */
package id.co.rallator.layout;

import android.content.Intent;
import android.os.Bundle;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.ContactsFragmentActivity;
import com.branotec.android.layout.KeypadActivity;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageContactsFragmentActivity;
import com.branotec.android.layout.RecentActivity;

import id.co.rallator.R;

public class RallaTorActivity extends MainActivity {
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Set after the base onCreate, so notifications that Session raises target this subclass.
        Session.SetNotificationClass(RallaTorActivity.class);
    }
    
    @Override
    protected void FirstRunActions()
    {
    	// Both values are read as longs and joined into the query as decimal digits; e.g. UserExt
    	// 12345 and UserPIN 42 give ?cli=12345&pin=42&firsttime=1.
    	long userAccount = Preferences.getLong(Preference.UserExt);
    	long userPin = Preferences.getLong(Preference.UserPIN);
    	
    	String onFirstRunToPage = getResources().getString(R.string.purchase_package_page);
    	OpenBrowser(AccountPage + onFirstRunToPage + "?cli=" + userAccount + "&pin=" + userPin + "&firsttime=1");
    }
    
    @Override
    protected void onResume() 
    {
    		super.onResume();
    		
    		boolean shouldDisplayGreeting = Preferences.getBoolean(Preference.ShouldDisplayGreeting);
			boolean hasSeenGreeting = Preferences.getBoolean(Preference.HasSeenGreeting);	
    		
			// The greeting opens only when ShouldDisplayGreeting is true and HasSeenGreeting is
			// false.
			if ((shouldDisplayGreeting) && (hasSeenGreeting == false))
			{
				long userAccount = Preferences.getLong(Preference.UserExt);
	    		long userPin = Preferences.getLong(Preference.UserPIN);
	    		
	    		String onResumeToPage = getResources().getString(R.string.greeting_page);
	    		OpenBrowser(AccountPage + onResumeToPage + "?cli=" + userAccount + "&pin=" + userPin);
	    		// The flag is set right after the page is requested, so later resumes skip the
	    		// greeting even if the user leaves the page at once.
	    		Preferences.setBoolean(Preference.HasSeenGreeting, true);
			}
    }
    
    @Override
    protected void ShowRegistrationIntent() 
    {
    		Intent provisioningIntent = new Intent(this, RallaTorRegisterActivity.class);
    		// Started for a result, so the register screen's reply comes back to this activity
    		// under the AutoProvisionCode request code.
    		startActivityForResult(provisioningIntent, AutoProvisionCode);
    }
    
	@Override
	public void AddTabs() 
	{
		Preferences.setBoolean(Preference.UseNewMessagingType, true);
		
		// First tab is the history
		Intent recentTabIntent = new Intent().setClass(this, RecentActivity.class);
		
		// Each indicator gets an empty label and no icon, so a tab's look comes only from the
		// background resource set at the end.
		spec = tabHost.newTabSpec("TabRecents").setIndicator("", null).setContent(recentTabIntent);
		tabHost.addTab(spec);
		
		// Second tab is the contacts
		Intent contactsTabIntent = new Intent().setClass(this, ContactsFragmentActivity.class);
		
		spec = tabHost.newTabSpec("TabContacts").setIndicator("", null).setContent(contactsTabIntent);
		tabHost.addTab(spec);
		
		// Third tab is the dialer
		Intent dialTabIntent = new Intent().setClass(this, KeypadActivity.class);
		
		spec = tabHost.newTabSpec("TabKeypad").setIndicator("", null).setContent(dialTabIntent);
		tabHost.addTab(spec);
		
		// Fourth tab is the messaging application
		Intent messageTabIntent = new Intent().setClass(this, MessageContactsFragmentActivity.class);
				
		spec = tabHost.newTabSpec("TabMessages").setIndicator("", null).setContent(messageTabIntent);
		tabHost.addTab(spec);
		
		// Fifth tab is the status application
		Intent aboutMeTabIntent = new Intent().setClass(this, RallaTorStatusActivity.class);
		
		spec = tabHost.newTabSpec("TabStatus").setIndicator("", null).setContent(aboutMeTabIntent);
		tabHost.addTab(spec);
		
		// Backgrounds are assigned by child index, so these indexes must stay in the same order as
		// the addTab calls above.
		tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.layout.tab_recent);
		tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.layout.tab_contacts);
		tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.layout.tab_keypad);
		tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.layout.tab_voicemail);
		tabHost.getTabWidget().getChildAt(4).setBackgroundResource(R.layout.tab_about);
	}
}
