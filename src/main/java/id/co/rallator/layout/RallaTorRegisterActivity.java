/*
 * Runs registration inside an embedded WebView. onCreate reads the activation host, page and port
 * from resources, shows the EULA, and gathers the line number and locale. LoginUser turns these
 * into an https URI, and OpenBrowser wires up progress, link routing and touch focus before
 * loading it. A static instance lets Close and onDestroy track the live screen, and a menu item
 * opens ProvisioningActivity for token entry. Back first moves through the web history and, once
 * that is empty, closes this screen along with the main activity.
 */
package id.co.rallator.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.ProvisioningActivity;
import com.branotec.android.support.EULA;

import id.co.rallator.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class RallaTorRegisterActivity extends Activity 
{
    /**
     * Finishes whichever register screen is current; does nothing when none exists, since
     * onDestroy clears instance.
     */
    public static void Close()
    {
    	if (instance != null)
    	{
    		instance.finish();
    	}
    }
	
	/**
	 * Serves both as the menu title and as the value the selection handlers compare against.
	 */
	protected static final String MENU_ITEM_ENTER_TOKEN = "Enter Token";
    private static final String logTag = RallaTorRegisterActivity.class.getName();


    protected static int ActivationPort;   
    /**
     * Longest line number, in characters, that TryGetPhoneNumber still strips of '+' signs.
     */
    protected static int maxDigits = 14;
    /**
     * Static, so the values onCreate loads are shared across instances and read later by
     * LoginUser.
     */
    protected static String ActivationHost, ActivationPage;
    
    protected TelephonyManager telephonyManager;    
	WebView webView = null;
    protected static RallaTorRegisterActivity instance = null;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
    	String[] menuItems = { MENU_ITEM_ENTER_TOKEN };

    	for (int loopIndex = 0; loopIndex < menuItems.length; loopIndex++) 
    	{
    		// The array index serves as both the item id and its order.
    		menu.add(Menu.NONE, loopIndex, loopIndex, menuItems[loopIndex]);
    	}

    	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
    	// Any other item returns false, so it is not reported as handled.
    	boolean result = false;

    	if (item.getTitle() == MENU_ITEM_ENTER_TOKEN)
    	{
    		result = true;

    		Intent provisioningIntent = new Intent(this, ProvisioningActivity.class);
    		startActivity(provisioningIntent);
    	}

    	return result;
    }
	
	protected boolean IsNullOrEmpty(String string)
    {
        // equalsIgnoreCase("") matches only the empty string, so whitespace-only text counts as
        // non-empty.
        return ((string == null) || (string.equalsIgnoreCase("")));
    }
    
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) 
    {
        // The menu is offered only for long-presses on the registration web view, which onCreate
        // registers.
        if (view.getId() == R.id.webViewRegister) 
        {
        	String[] menuItems = { MENU_ITEM_ENTER_TOKEN };
            
            for (int loopIndex = 0; loopIndex < menuItems.length; loopIndex++) 
            {
                menu.add(android.view.Menu.NONE, loopIndex, loopIndex, menuItems[loopIndex]);
            } 
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	boolean result = false;

    	if (item.getTitle() == MENU_ITEM_ENTER_TOKEN)
    	{        	
    		result = true;

    		Intent provisioningIntent = new Intent(this, ProvisioningActivity.class);
			startActivity(provisioningIntent);
    	} 

    	return result;
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        
        // Recorded early so Close and onDestroy can find this screen.
        instance = this;
        
        telephonyManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        
        ActivationHost = getResources().getString(R.string.activation_host);
        ActivationPage = getResources().getString(R.string.quick_register_page);
        
        try 
        {
            String activationPort = getResources().getString(R.string.activation_port);
            
            // A value that is not a whole number, e.g. "abc", makes parseInt throw; the catch then
            // sets the port to 443.
            ActivationPort = Integer.parseInt(activationPort);
        } 
        catch (Exception excp) 
        {
        	Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", excp);
            
            ActivationPort = 443;
        }    
        
        EULA eula = new EULA(this);
		eula.ShowWithAgreement();
        
        // ??? ANTI-PATTERN
        super.onResume();
        
        String phoneNumber = "";
        
        // An empty result still produces a request, with cli left blank.
        phoneNumber = TryGetPhoneNumber();
        // Language and country are joined with a hyphen; e.g. en and US give en-US.
        String userLocale =  Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        
        // The PIN is always sent empty from here.
        LoginUser(phoneNumber, "", userLocale);        
        
        registerForContextMenu(webView);   
    }
	
	protected String GetIMEI(TelephonyManager telephonyManager) 
    {
        String deviceId = "";
        String imei = "";
        
        // Appending to an empty string turns a null device id into the text "null" instead of a
        // null result.
        deviceId += telephonyManager.getDeviceId();
        imei = deviceId;
        
        return imei;
    }
	
	
	protected String TryGetPhoneNumber() 
	{
     String phoneNumber = "";
     
     TelephonyManager telephonyManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
     
     phoneNumber = telephonyManager.getLine1Number();
     
     if (IsNullOrEmpty(phoneNumber) == false) 
     {		            
     	int phoneLength = phoneNumber.length();
     	
         // Numbers of at most 14 characters have every '+' removed, e.g. +6212345 becomes 6212345;
         // longer numbers are kept unchanged.
         if (phoneLength <= maxDigits) 
         {
             phoneNumber = telephonyManager.getLine1Number().replace("+", "");
         }
     }
     
     // Turns a null line number into an empty string, so callers always receive a non-null value.
     if (IsNullOrEmpty(phoneNumber)) 
     {
         phoneNumber = "";
     }
	        
     return phoneNumber;
	}
    
    
	@Override
	protected void onResume()
    {
        super.onResume();
        
		// Once AlreadyConfigured is set, returning to this screen closes it at once.
		if (Preferences.getBoolean(Preference.AlreadyConfigured))
		{
		    finish();
		}
    }
	
	@Override
	protected void onDestroy()
	{
		// Only the screen that owns the static slot clears it, so a newer instance stays reachable
		// through Close.
		if (instance == this)
		{
			instance = null; // the destroyed screen and its web view are let go
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() 
	{
	    // Back first moves through the web view's own history and leaves registration only when no
	    // earlier page is left.
	    if (webView.canGoBack() == true) 
	    {
	        webView.goBack();
	    } 
	    else 
	    {
	        super.onBackPressed();
	        
	        // If a main screen exists, it is finished too, so backing out of registration leaves
	        // neither screen open.
	        MainActivity mainActivity = RallaTorActivity.getInstance();
	        
	        if (mainActivity != null)
	        {
	        	mainActivity.finish();
	        }
	        
	        // Kill yourself
	        finish();
	    }
	}
    
    public void LoginUser(String CLI, String PIN, String LANG) 
    {    	
    	// The default country code as a decimal string, used below to strip a leading code.
    	int defaultCountryCode = getResources().getInteger(R.integer.Preference_Default_Country_Code);
    	String countryCode = String.valueOf(defaultCountryCode);
    	
    	String pin = PIN;
        String currentLang = LANG;
        String cli = CLI;
        
        // remove any country code
        if ((cli.length() > 11) && (cli.startsWith(countryCode)))
        {
        	// Only numbers longer than 11 characters that start with the code are cut; e.g. with
        	// code 62, 621234567890 (12 characters) becomes 1234567890.
        	cli = cli.replaceFirst(countryCode, "");
        }

        // Ok send the registration off 
        URI uri;
        
        try 
        {
            // The multi-argument URI constructor quotes characters that are illegal in a query, so
            // the raw values can be joined here.
            String query = "cli=" + cli + "&pf=" + pin + "&lang=" + currentLang;
            uri = new URI("https", "", ActivationHost, ActivationPort, ActivationPage, query, "");
        } 
        catch (URISyntaxException usexcp) 
        {
            Session.logMessage(logTag, "Invalid URI", usexcp);
            // A malformed URI is only logged, and no page is loaded.
            return;
        }
        
        OpenBrowser(uri);        
    }
    
    public void OpenBrowser(URI url) 
    {
    	// webView is looked up here, so it stays null until OpenBrowser first runs; onBackPressed
    	// and onKeyDown use it.
    	webView = (WebView) findViewById(R.id.webViewRegister);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		webView.getSettings().setJavaScriptEnabled(true);
		
		final Activity activity = this;
		// While a page loads, only the progress bar is visible; at 100 the page title becomes the
		// activity title and the web view replaces the bar.
		webView.setWebChromeClient(new WebChromeClient() 
		{
			public void onProgressChanged(WebView view, int progress) 
			{
				// Activities and WebViews measure progress with different scales.
				activity.setProgress(progress * 100);
				// Window progress runs from 0 to 10000 while the web view reports 0 to 100, which
				// is why the value is multiplied by 100; e.g. 45 becomes 4500.
				if (progress == 100) 
				{
					// Set the activity title to the title of the current web page
					activity.setTitle(view.getTitle());
					
					progressBar.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
				} 
				else 
				{
					webView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(progress);
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient()
		{
			// Every link passes through here and true is returned, so the web view never follows a
			// link on its own. Schemes starting with http (which covers https) or file load in
			// place. Others, e.g. tel:, go to an ACTION_VIEW intent, and a missing handler is only
			// logged.
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// If the url starts with http, https or file, load as normal
				if ((url.toLowerCase(Locale.getDefault()).startsWith("http")) || 
					(url.toLowerCase(Locale.getDefault()).startsWith("https")) || 
					(url.toLowerCase(Locale.getDefault()).startsWith("file")))
				{
					view.loadUrl(url);
				}
				else
				{
					// If there is something else in the url, hand it to another application
					try
					{
				        Uri uri = Uri.parse(url);
				        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				        startActivity(intent);
					}
					catch (Exception exception)
					{
						Session.logMessage("WebView", "Exception", exception);
					}
				}
		
				return true;
			}
			
			// TODO: come up with a strategy for handling error codes
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
				// Each load error appears as a short toast showing its code and description.
				Toast.makeText(getBaseContext(), "Error " + errorCode + " : " + description, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				
				
			}
	
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				
			}
		});
		
		webView.requestFocus(View.FOCUS_DOWN);
		
		webView.setOnTouchListener(new View.OnTouchListener() 
        {
			public boolean onTouch(View view, MotionEvent event)
			{
				// A down or up touch pulls focus back to the view; returning false still lets the
				// web view handle the touch itself.
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!view.hasFocus()) 
						{
							view.requestFocus();
						}
						break;
				}
				
				return false;
			}
		});
		
		// Clear the cache before loading
		webView.clearCache(true);
		
		// Load the requested file
		webView.loadUrl(url.toASCIIString());
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		
		// The back key is consumed while web history remains; any other key, or back with no
		// history, goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack()))
		{
			webView.goBack();
			
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
