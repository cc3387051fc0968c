/*
 * Runs the app's one-time activation: a token comes from an EXTRA_TOKEN intent extra or the token
 * field and is sent to the activation server. Activate shows a progress dialog, and SendWebRequest
 * loads an https URL carrying the token and locale into an off-screen WebView. When a page
 * finishes, injected JavaScript hands its HTML to LoadListener.processHTML through the "HTMLOUT"
 * bridge. The reply is matched against error keywords or parsed as a semicolon line by
 * ParseResponse and ParseValues, which store credentials in Preferences. ActivateApp then starts
 * the main activity and closes this one through the static instance.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.database.AppDb;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.EULA;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProvisioningActivity extends Activity {
    private static final String logTag = ProvisioningActivity.class.getName();
    /**
     * Static copy of the token last passed to Activate; processHTML hands it to ShowTryAgain, so a
     * retry resends exactly that token.
     */
    protected static String webtoken = null; // last token received
    public static String Text_Mobile_Number;
    private EditText editTextToken; //For Storing Token
    protected TelephonyManager telephonyManager; //Returns various information about the telephony services on the device. 
    protected boolean simNumberFound = true; //if SIM not found
    protected String serverMessage;
    protected String webToken;
    private static TextView textViewDisplayMessage, textViewLink;
    private static Button buttonLetsStart, buttonCancel;
    private TextView textViewRegistrationTokenLabel;
    private static int colourRed, colourBlue, colourEnabled;
    /**
     * TryGetPhoneNumber strips "+" only from numbers of at most this many characters, e.g.
     * "+441234567890" (13 chars) becomes "441234567890"; longer strings are kept unchanged.
     */
    private static int maxDigits = 14; // max digits to try to use as a phone number
    protected static Button buttonBack;
    protected static boolean isAutoActivation;
    protected WebView webView = null;
    protected ProgressDialog progress;
    private static String LinkPageUrl, LinkPageDisplay;
                
    /**
     * Set from resources in onCreate; SendWebRequest declares locals of the same names read from
     * the same resources, so the host check in its WebViewClient matches the host the request went
     * to.
     */
    protected static String ActivationHost; //Activation server host
    protected static String ActivationPage;//Activation Page
    protected static int ActivationPort; //Port    
    //Activation server parameters and responses
    protected static final String ParamPin = "UserP";
    protected static final String UserExt = "UserE";
    protected static final String ParamTerminal = "Terminal";
    protected static final String ParamBilling = "Billing";
    protected static final String ParamTKey1 = "TKey1";
    protected static final String ParamTKey2 = "TKey2";
    protected static final String ParamTKey3 = "Tkey3";
    protected static final String ParamIpAddress = "IpAddress";
    protected static final String ParamIpv4 = "IPV4=";
    protected static final String ParamIpv6 = "IPV6=";
    protected static final String ParamBasePort = "BasePort";
    protected static final String ParamError = "Error";
    /**
     * Reply keywords checked in processHTML; WRONGPARAMETERS, WRONGTOKEN and TOKENEXPIRED must
     * match the whole reply ignoring case, while TRYAGAIN and NEGATIVE are case-sensitive
     * prefixes.
     */
    protected static final String WRONGPARAMETERS = "WRONGPARAMETERS";
    protected static final String TRYAGAIN = "TRYAGAIN";
    protected static final String WRONGTOKEN = "WRONGTOKEN";
    protected static final String TOKENEXPIRED = "TOKENEXPIRED";
    protected static final String NEGATIVE= "NEGATIVE";

    //Result codes
    protected static final int STATUS_OK = 200;
    /**
     * Of these codes, ParseResponse and ParseValues return only STATUS_OK and ERROR_SERVER.
     */
    protected static final int ERROR_SERVER = 502; // cannot process request etc
    protected static final int ERROR_WRONGPARAMETERS = 503; // incorrect payload
    protected static final int ERROR_WRONG_TOKEN = 505; //when token is incorrect
    protected static final int ERROR_TOKEN_EXPIRED = 506; //when token is expired
    protected static final int ERROR_NETWORK = 501;
    protected static final int ERROR_NO_TOKEN = 401; // not authorised
    protected static final int ERROR_HTTP = 508;
    protected static final int ERROR_URI = 507; //bad url 
    protected static final int ERROR_TRY_AGAIN = 509;
    protected static final int ERROR_NEGATIVE = 510;
    protected static final int ERROR_UNKNOWN = 801; 
    
    //Resources
    public static String Error_Server_Error;
    public static String Error_Network_Error;
    public static String Error_HTTP;
    public static String Error_URI;
    public static String Error_Wrong_PIN;
    public static String Error_Invalid_Token;
    public static String Error_Token_Expired;
    public static String Error_No_Token;
    public static String Error_Try_Again;
    public static String Error_Unknown_Error;
    
    protected static String Text_Number;
    protected static String Text_PIN;
    protected static String Text_Activation_Successful;
    protected static String Text_Registration_Complete;
    protected static String Text_Auto_Registration_Complete;
    
    /**
     * Last created activity, used by the static Close so other classes can finish it.
     */
    protected static ProvisioningActivity instance;
    protected static String Text_Retry;
	
    /**
     * Text resources are loaded into statics first because the token handling below can start
     * activation, and processHTML shows these strings. editTextToken must be found before
     * ActivateWithToken, which writes into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
                setContentView(R.layout.provisioning);
		instance = this;
             
                webView = new WebView(instance);
		 
                Text_Mobile_Number = getString(R.string.Text_Mobile_Number);
                Error_Server_Error = getString(R.string.Error_Server_Error);
                Error_Network_Error = getString(R.string.Error_Network_Error);
	        Error_HTTP = "HTTP Error";
	        Error_URI = "URI Error";
                Error_Wrong_PIN = getString(R.string.Error_Wrong_PIN);
                Error_Invalid_Token = getString(R.string.Error_Invalid_Token);
                Error_Token_Expired = getString(R.string.Error_Token_Expired);
                Error_No_Token = getString(R.string.Error_No_Token);
                Error_Try_Again = getString(R.string.Error_Try_Again);
                Error_Unknown_Error = getString(R.string.Error_Unknown_Error);
                Error_HTTP = "HTTP Error";
	        Error_URI = "URI Error";
	        
                Text_Number = getString(R.string.Text_Number);
                Text_PIN = getString(R.string.Text_PIN);
                Text_Activation_Successful = getString(R.string.Text_Activation_Successful);
                Text_Registration_Complete = getString(R.string.Text_Registration_Complete);
                Text_Auto_Registration_Complete = getString(R.string.Text_Auto_Registration_Complete);
                Text_Retry = getString(R.string.Text_Retry);
        
                //Provisioning and Legal Pages
        	ActivationHost = getResources().getString(R.string.activation_host);
        	ActivationPage = getResources().getString(R.string.activation_page);   
        	RegistrationPage = getResources().getString(R.string.registration_page);   
        	LinkPageUrl = getResources().getString(R.string.link_page_url);   
        		LinkPageDisplay = getResources().getString(R.string.link_page_display);

        editTextToken = (EditText)findViewById(R.id.editTextToken);
        
		// A launch carrying EXTRA_TOKEN activates at once, before the remaining views are wired
		// up.
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			ProvisioningActivity.webtoken = extras.getString("EXTRA_TOKEN");
			ActivateWithToken(webtoken);
		}
	
		// setup back button
		buttonBack = (Button)findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// setup others
		buttonLetsStart = (Button)findViewById(R.id.buttonLetsStart);
		textViewDisplayMessage = (TextView)findViewById(R.id.textViewDisplayMessage);
		textViewRegistrationTokenLabel = (TextView)findViewById(R.id.textViewRegistrationTokenLabel);
		textViewLink = (TextView)findViewById(R.id.textViewLink);
			textViewLink.setText(LinkPageDisplay);
			textViewLink.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					OpenBrowser(LinkPageUrl);
				}
			});
	        
                colourRed = getResources().getColor(R.color.Red);
            	colourBlue = getResources().getColor(R.color.Blue);
            	colourEnabled = getResources().getColor(R.color.Black);
    	    
                //Telephony service for device information
		telephonyManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                
                // Runs on every creation of this activity.
                new EULA(this).ShowWithAgreement();
                
    }
    
    //Returns the device IMEI as a string
    protected String GetIMEI(TelephonyManager telephonyManager)
    {
    	// Retrieving the IMEI
    	String deviceIMEI="";
    	// String concatenation turns a null device id into the text "null" instead of returning
    	// null.
    	deviceIMEI+= telephonyManager.getDeviceId();
    	return deviceIMEI;
    }
    
    /**
     * Opens the URL inside WebViewActivity through its EXTRA_URL extra, not in an external
     * browser.
     */
    public void OpenBrowser(String url)
    {
    	Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("EXTRA_URL", url);
        startActivity(intent);
    }

    /**
     * No-op when no instance has been created yet; ActivateApp calls it to leave this screen.
     */
    public static void Close()
    {
    	if(instance != null)
    	{
    		instance.finish();
    	}
    }
    
    @Override
    public void onBackPressed()
    {
    	// Back is swallowed until activation has stored AlreadyConfigured, so first-time users
    	// cannot leave this way; buttonBack still calls finish directly.
    	if(Preferences.getBoolean(Preference.AlreadyConfigured))
    	{
    		   //activation screen not for first time use
        	super.onBackPressed(); // allows back if application already active                              
    	}
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        // Each return to the screen resets the status line to blue and hides it.
        textViewDisplayMessage.setTextColor(colourBlue);
        textViewDisplayMessage.setVisibility(View.INVISIBLE);
    }
    
    @Override
    protected void onPause() 
    {
    	// Dismissing the progress dialog fires its dismiss listener, which stops any activation
    	// page still loading.
    	if(progress != null)
    	{
        	progress.dismiss();
    	}
    	
    	super.onPause();
    }
            
    /**
     * The field is always updated, even with null or empty, but only a non-empty token starts an
     * activation.
     */
    protected void ActivateWithToken(String webToken)
    {
    	editTextToken.setText(webToken);
    	if(webToken != null && !webToken.equalsIgnoreCase(""))
    	{
    		Activate(webToken);
    	}
    }
    
    //Handles a token delivered to the running activity
    @Override
    protected void onNewIntent(Intent intent) 
    {
     // Handles a token delivered to this existing instance the same way as one in the launching
     // intent.
     Bundle extras = intent.getExtras();

        if (extras != null) 
        {
        	ProvisioningActivity.webtoken = extras.getString("EXTRA_TOKEN");
        	ActivateWithToken(webtoken);
        }
        
	     super.onNewIntent(intent);
    }    
    
    //Trying to Get the Mobile Number from Sim
    protected String TryGetPhoneNumber()
    {
        //Check Line1 Number
        TelephonyManager telephonyManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = telephonyManager.getLine1Number();
		
		// Example: "+441234567890" gives "441234567890"; a null or empty line number gives "0", so
		// the value is never empty.
		if(!IsNullOrEmpty(phoneNumber))
		{	
			// remove the plus sign
			if(phoneNumber.length() <= maxDigits)
			{
				phoneNumber = telephonyManager.getLine1Number().replace("+", "");
			}
		}
		if(IsNullOrEmpty(phoneNumber))
		{
			phoneNumber = "0";
		}
		
        return phoneNumber;
    }
    
    private static String RegistrationPage;
    /**
     * Opens the registration page with the SIM number as cli, e.g. RegistrationPage +
     * "?cli=441234567890", or "?cli=0" when unknown. It then enables the token field so the token
     * from that page can be entered.
     */
    public void ShowRegistrationPage(View view)
    {
    	// for devices that cannot auto-register via SMS
    	String phoneNumber = TryGetPhoneNumber();
    	
    	Intent registrationPage = new Intent(Intent.ACTION_VIEW, Uri.parse(RegistrationPage +"?cli=" + phoneNumber));
    	startActivity(registrationPage);
    	EnableTokenField();
    }
    
    protected void EnableTokenField()
    {
    	textViewRegistrationTokenLabel.setTextColor(colourEnabled);
    	editTextToken.setEnabled(true);
    	buttonLetsStart.setEnabled(true);
    }

    //Show Error/Failure dialog box
    public void ShowActivationFailure(String message) //Invalid token, PIN, network connectivity messages
    {
        ShowMessageWithOk(message); 
    }
    
    //Alert Dialog box to show message when Activation Process Fail and OK Button
    private boolean ShowMessageWithOk(String message)
    {
    	// A dialog cannot attach to a finishing activity; this happens after a successful
    	// ActivateApp has called Close, so later failure dialogs are skipped and false is
    	// returned.
    	if(isFinishing()) // no dialog once the activity is finishing
        {
            return false; // warn failure
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        TextView textView = new TextView(ProvisioningActivity.this);
        textView.setText(message);
        textView.setGravity(Gravity.CENTER);

        alertDialog.setView(textView);

        // The OK button has an empty handler; pressing it only closes the dialog.
        alertDialog.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener()
        {public void onClick(DialogInterface dialog, int which) 
        	{ }});

        alertDialog.show();   
        return true; // success
    }
    
    //When Click on Activate Button after Entering Web Token
    public void Activate(View view)
    {
       // Handler for the start button: activates with whatever text is in the token field.
       String tokenString = editTextToken.getText().toString(); //Get the Token Entered 
       Activate(tokenString);
    }

    public void Activate(String tokenString) 
    {
    	// Each call builds a new progress dialog, so a retry shows a fresh one.
    	webtoken = tokenString; // a retry sends it again
    	progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCanceledOnTouchOutside(false);
        
        progress.setMessage(getResources().getString(R.string.Text_Please_Wait));
        // Any end of the dialog, whether cancel in processHTML or dismiss in onPause, also stops
        // the web view.
        progress.setOnDismissListener(new DialogInterface.OnDismissListener() 
        {
            @Override
            public void onDismiss(DialogInterface dialog) 
            {
            	if(webView != null)
            	{
            		webView.stopLoading();
            	}
            }
          });
        progress.show();
       //Network Requests
        try 
        {
        	// Only builds the URL and posts the load to the UI thread; the reply arrives later in
        	// LoadListener.processHTML.
        	SendWebRequest(tokenString);
        }
        catch(URISyntaxException ex) //Malformed activation URI
        {
            // A malformed activation URL is only logged here.
            Session.logMessage(logTag, "Bad URL", ex);
        }      
    }
        
    //Cancel the Mobile number entering for registration process
    public void Cancel(View view)
    {
    	setResult(RESULT_OK);
    	finish();
    }
    
  //Set Color to the Diaplay Message when Error or Failure
    private void ShowErrorMessage(String message)
    {
    	textViewDisplayMessage.setTextColor(colourRed);
    	buttonLetsStart.setVisibility(View.VISIBLE);
    	
    }
    
    //Method to show successful message
    public void ShowSuccessMessage(String message)
    {
    	//Hide the Lets Start Button when Activation Process is successful
    	buttonLetsStart.setVisibility(View.GONE);
    	
    	textViewDisplayMessage.setTextColor(colourBlue);
    	buttonCancel.setVisibility(View.VISIBLE);
    	buttonCancel.setText(MainActivity.Text_OK);
    }
    
  //Sending the Web Request using URl Class
    protected void SendWebRequest(String tokenString) throws URISyntaxException
    {
       URI url;
       // Locale.toString gives forms like "en_US"; the same string is sent as the lang query value
       // and as Accept-Language.
       String userLocale = Locale.getDefault().toString();
       
       String ActivationHost = getResources().getString(R.string.activation_host);
       String ActivationPage = getResources().getString(R.string.activation_page);
       
       // Stays 443 when the port resource is missing or not an integer, because the catch below
       // ignores both failures.
       int ActivationPort = 443; // Default should the resource not be retrieved
       
        try
        {
            String portString = getResources().getString(R.string.activation_port);
            ActivationPort = Integer.parseInt(portString);
        }
        catch(Exception ex)
        {}
	
	 // Example: token "ABC123" with locale en_US gives "token=ABC123&lang=en_US".
	 String query = "token="+tokenString+"&lang="+userLocale;
	
	 // The multi-argument URI constructor quotes characters not allowed in a query. It throws
	 // URISyntaxException if ActivationPage is non-empty and does not begin with "/".
	 url = new URI("https", "", ActivationHost, ActivationPort, ActivationPage, query, "");
	
   // These headers go only with the first load; links or redirects followed in
   // shouldOverrideUrlLoading are loaded without them.
   Map<String, String> headers = new HashMap<String, String>();

   headers.put("Content-Type", "text/plain; charset=utf-8");
   headers.put("Accept-Language", userLocale); // en-US, en-GB
   
	// WebView calls must run on the UI thread; this posts the whole setup and load there.
	runOnUiThread(new Runnable() 
    {
		@Override
		public void run() 
		{
			// JavaScript is required for the javascript: URL in onPageFinished, which calls the
			// bridge.
			webView.getSettings().setJavaScriptEnabled(true);
			// Registered before loadUrl because an added interface only becomes visible to pages
			// loaded afterwards; "HTMLOUT" is the name the injected script calls.
			webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
			webView.setWebViewClient(new WebViewClient() 
			{
				@Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) 
		        {
		        	// a link or redirect is loaded into this web view only on the activation host, as its pages are read as activation data
					if("https".equalsIgnoreCase(Uri.parse(url).getScheme()) && ActivationHost.equalsIgnoreCase(Uri.parse(url).getHost()))
					{
						view.loadUrl(url);
					}
		            // Always returns true: matching URLs are loaded explicitly above, and any
		            // other URL is dropped, never opened elsewhere.
		            return true;
		        }
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					// Load failures are shown as the WebView's own description text in an OK
					// dialog.
					ShowMessageWithOk(description);
				}
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
				{
					// Only the numeric primary error from SslError reaches the dialog text.
					int response = error.getPrimaryError();
					ShowMessageWithOk("SSL Error - response code " + response);
				}
				
			    @Override
			    public void onPageFinished(WebView view, String url) 
			    {
			    //Pass the loaded page's HTML to the JavaScript interface
			    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			    }
					    	
				@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) 
					    {
					        super.onPageStarted(view, url, favicon);
					   }
			});
			webView.loadUrl(url.toASCIIString(), headers);
		}
    });
    }
    
    protected class LoadListener 
    {
    	/**
    	 * Head and Tail are the wrapper expected around a plain-text reply; removal is an exact,
    	 * case-sensitive string replace, so any other markup stays in the text.
    	 */
    	protected static final String Head = "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
    	protected static final String Tail = "</pre></body></html>";
    	
	    @JavascriptInterface // this may only be available in Android 4.2
   		public void processHTML(final String html)
   	    {
    		runOnUiThread(new Runnable() { public void run() { // called on the JavaBridge thread; the dialogs and the activation need the UI thread
    		String responseStr = html.replace(Head, "").replace(Tail, "");
    		
    		// Checks run in order, so the prefix tests for TRYAGAIN and NEGATIVE only see replies
    		// that are not empty and did not match the exact keywords above.
    		if(responseStr.equalsIgnoreCase(""))
    		{	
        		ShowActivationFailure("Empty Repsonse");
    		}
    		else if(responseStr.equalsIgnoreCase(WRONGPARAMETERS))
    		{
    			ShowActivationFailure(Error_Wrong_PIN);
    		}
    		else if(responseStr.equalsIgnoreCase(WRONGTOKEN))
    		{
    			ShowActivationFailure(Error_Invalid_Token);
    		}
    		else if(responseStr.startsWith(TRYAGAIN))
    		{
    			// Uses the static webtoken, the token last passed to Activate, for the retry
    			// button.
    			ShowTryAgain(webtoken);
    		}
    		else if(responseStr.equalsIgnoreCase(TOKENEXPIRED))
    		{
    			ShowActivationFailure(Error_Token_Expired);
    		}
    		else if(responseStr.startsWith(NEGATIVE))
    		{
    			// Example: "NEGATIVE;Account suspended" shows "Account suspended"; "NEGATIVE;a;b"
    			// shows only "a"; a bare "NEGATIVE" shows an empty dialog.
    			String serverMessage = "";
    			String[] parts = responseStr.split(";");
    			if(parts.length > 1)
    				serverMessage = parts[1];
    				
    			ShowActivationFailure(serverMessage);
    		}
    		else
    		{
    			// expect a response of UserE;UserP;Terminal;Billing;TK1;TK2;TK3;IP;BasePort;SendSyncPacket;lat;long;ShowTopupButton
    			if(ParseResponse(responseStr) != STATUS_OK)
    				ShowActivationFailure(Error_Server_Error);
    		}
    		
    		// Runs after every branch; cancelling fires the dismiss listener, which stops the web
    		// view.
    		if(progress != null)
    		{
                    progress.cancel();
    		}
    		}});
   	    }
	}
    
    /**
     * Shows the try-again text with a retry button that calls Activate again with the same token;
     * it always returns true.
     */
    protected boolean ShowTryAgain(final String token)
    {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	
    	TextView textView = new TextView(ProvisioningActivity.this);
    	textView.setText(Error_Try_Again);
    	textView.setGravity(Gravity.CENTER_HORIZONTAL);
    	
    	alertDialog.setView(textView);
    	
    	alertDialog.setPositiveButton(Text_Retry, new DialogInterface.OnClickListener() 
    	{
			@Override
		    public void onClick(DialogInterface dialog, int which) 
			{
				 Activate(token);
		    }
		});
		alertDialog.show();
		return true;  	
    }
    
   //Processing the Server message 
    protected int ParseResponse(String responseString)
    {
    	String line;
    		
    	// Only the first non-blank line of the reply is used; any later lines are ignored.
    	BufferedReader reader = new BufferedReader(new StringReader(responseString));
    		
    	String userExtString, userPinString, terminalId, billingIdString, tk1String, tk2String, tk3String, ipString = null, basePort = null, sendSyncPacket = null; // nullable
                String gpsLatitude = null, gpsLongitude = null, showTopupButton = null;
    	
    	//Skips blank lines
    	try 
    	{
    		// Skips blank lines, e.g. "\n\n1;2;..." uses the third line; if the reply has no
    		// non-blank line, readLine returns null and the reply counts as a server error.
    		do
    		{
    			line = reader.readLine();
    			
    			if(line == null)
    			{
    				return ERROR_SERVER; // incomplete message
    			}
    		}
    		while(line.length() <= 0);    		
    		
    		// expect a response of UserE;UserP;Terminal;Billing;TK1;TK2;TK3
    		String[] p = line.split(";"); // p for parameter
    		userExtString = p[0];
    		userPinString = p[1];
    		terminalId = p[2];
    		billingIdString = p[3];
    		tk1String = p[4];
    		tk2String = p[5];
    		tk3String = p[6];

    		if(p.length > 7)
    		{
    			// An empty but present IP field, as in "...;7;;8080", stays "" rather than null
    			// and is stored as the server IP.
    			ipString = p[7];
    			ipString = ipString.replace(ParamIpv4, "");
    			ipString = ipString.replace(ParamIpv6, "");
    		}
    		if(p.length > 8)
    			basePort = p[8];
                if(p.length > 9)
    			sendSyncPacket = p[9];
                if(p.length > 10)
    			gpsLatitude = p[10];
                if(p.length > 11)
    			gpsLongitude = p[11];
                if(p.length > 12)
    			showTopupButton = p[12];

    		// split never yields null, so this effectively rejects empty required fields, e.g.
    		// "1;;T;4;5;6;7".
    		if(IsNullOrEmpty(userExtString) || IsNullOrEmpty(userPinString) || IsNullOrEmpty(terminalId)
    		|| IsNullOrEmpty(billingIdString) || IsNullOrEmpty(tk1String) || IsNullOrEmpty(tk2String)
    		|| IsNullOrEmpty(tk3String))
    		{
                    // missing one or more values. Treat as a failure
    			Session.logMessage(logTag, "Did not receive all parameters correctly. Auto-provision failed.");
    			return ERROR_SERVER;
    		}
    		else
    		{
                    // send values to be parsed
    			return ParseValues(userExtString, userPinString, terminalId, billingIdString, tk1String, tk2String, tk3String, ipString, basePort, sendSyncPacket, gpsLatitude, gpsLongitude, showTopupButton);
    		}
    	}
    	catch(IOException ex)
    	{
    		Session.logMessage(logTag, "IOException", ex);
    		return ERROR_SERVER;
    	}
    	catch(Exception ex)
    	{
    		Session.logMessage(logTag, "Exception", ex);
    		return ERROR_SERVER;
    	}
    }
    
    protected int ParseValues(String userExtString, String userPinString, String terminalId, String billingIdString, String tk1String, String tk2String, String tk3String, String ipString, String basePort, String sendSyncPacket, String latString, String lonString, String showTopupButton)
    {
    	int serverResult = ERROR_SERVER;
    	
    	try
    	{
    		// All six numeric fields are parsed before any preference is written, so a non-numeric
    		// value such as "12a" fails with nothing stored. terminalId stays text.
    		long userExtLong = Long.parseLong(userExtString);
    		long userPinLong = Long.parseLong(userPinString);
    		long billingIdLong = Long.parseLong(billingIdString);
    		long tk1Long = Long.parseLong(tk1String);
    		long tk2Long = Long.parseLong(tk2String);
    		long tk3Long = Long.parseLong(tk3String);
    		
    		// From here on values are saved; a later invalid SendSyncPacket or ShowTopupButton
    		// field returns ERROR_SERVER without calling ActivateApp, but these writes remain.
    		Preferences.setLong(Preference.UserExt, userExtLong);
    		Preferences.setLong(Preference.UserPIN, userPinLong);
    		Preferences.setString(Preference.TerminalID, terminalId);
    		Preferences.setLong(Preference.BillingID, billingIdLong);
    		Preferences.setLong(Preference.TerminalPin1, tk1Long);
    		Preferences.setLong(Preference.TerminalPin2, tk2Long);
    		Preferences.setLong(Preference.TerminalPin3, tk3Long);

                // Without an IP field the server IP falls back to ServerHub.ServerIP.
                if(ipString != null)
    		{
                    Preferences.setString(Preference.ServerIP, ipString);
    		}
    		else
    		{
                    Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
    		}
    		
    		// A base port that is not an integer, e.g. "80.5" or "", falls back to
    		// ServerHub.DefaultBasePort instead of failing the activation.
    		if(basePort != null)
    		{
    			try
    			{
    				int basePortInt = Integer.parseInt(basePort);
    				Preferences.setInt(Preference.BasePort, basePortInt);
    			}
    			catch(NumberFormatException ex) // this could be from multiple failures like empty, float and so on
    			{
    				Session.logMessage(logTag, "Base Port was not an integer", ex);
    				// revert to old default
    				Preferences.setInt(Preference.BasePort, ServerHub.DefaultBasePort);
    			}
    		}
    		else
    		{
    			Preferences.setInt(Preference.BasePort, ServerHub.DefaultBasePort);
    		}
    		
                // Only "0" or "1" are accepted; any other value throws and the activation fails.
                // When the field is absent the stored preference is left unchanged.
                if(sendSyncPacket != null)
    		{
    			if(sendSyncPacket.equalsIgnoreCase("0"))
    			{
                            Preferences.setBoolean(Preference.SendSyncPacket, false);
    			}
    			else if(sendSyncPacket.equalsIgnoreCase("1"))
    			{
                            Preferences.setBoolean(Preference.SendSyncPacket, true);
    			}
    			else
    			{
    				throw new IllegalArgumentException("Invalid SyncPacket Value received from Server");
    			}
    		}
                // An unparsable latitude or longitude is stored as 0 rather than failing the
                // activation.
                if(latString != null)
    		{
                    try{
    			float lat = Float.parseFloat(latString);
                        Preferences.setFloat(Preference.GPSLatitude, lat);
                    } catch(NumberFormatException nfe){
                        Preferences.setFloat(Preference.GPSLatitude, 0);
                    }
    		}
                if(lonString != null)
    		{
    			try{
    			float lon = Float.parseFloat(lonString);
                        Preferences.setFloat(Preference.GPSLongitude, lon);
                    } catch(NumberFormatException nfe){
                        Preferences.setFloat(Preference.GPSLongitude, 0);
                    }
    		}
                // Only "0" or "1" are accepted; the IllegalArgumentException for other values is
                // not a NumberFormatException, so it reaches the outer handler and the activation
                // fails.
                if(showTopupButton != null)
    		{
                    try
    			{
    				if(showTopupButton.equalsIgnoreCase("0"))
    				{
                                    Preferences.setBoolean(Preference.ShowTopupButton, false);
    				}
    				else if(showTopupButton.equalsIgnoreCase("1"))
    				{
                                    Preferences.setBoolean(Preference.ShowTopupButton, true);
    				}
    				else
    				{
    					throw new IllegalArgumentException("Invalid SyncPacket Value received from Server");
    				}
                    } catch(NumberFormatException nfe){
                        Preferences.setBoolean(Preference.ShowTopupButton, true);
                    }
    		}
    		
                // Runs only after every preference is written; it finishes this activity, but
                // STATUS_OK is still returned to processHTML.
                ActivateApp();
		serverResult = STATUS_OK;
		
    	}
    	catch(NumberFormatException ex) // java.lang.NumberFormatException: Invalid long: "1234
    	{
    		Session.logMessage(logTag, "Invalid parameter format. Auto-provision failed.");
    		serverResult = ERROR_SERVER;
    	}
    	catch (IllegalArgumentException e) 
    	{
    		serverResult = ERROR_SERVER;
		}
    	return serverResult;
    }
    
    /**
     * Initialisation processes after successful Activation
     */
    protected void ActivateApp()
    {
    	// AlreadyConfigured is what onBackPressed checks, so back works on later visits.
    	Preferences.setBoolean(Preference.AlreadyConfigured, true);
    	Preferences.setBoolean(Preference.ShouldDisplayGreeting, true); // shows instruction dialog to user
                
        String mainClassName = MainActivity.MainClassName;
        // Explicit component built from the package name and MainActivity.MainClassName;
        // FLAG_ACTIVITY_NEW_TASK starts it in a new task.
        Intent intent = new Intent("intent.my.action");
        intent.setComponent(new ComponentName(getPackageName(), mainClassName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
               
        // Called after the main activity has been started, with the new credentials already stored
        // in Preferences.
        AppDb.CleanDb();
        Preferences.setBoolean(Preference.AutoRegister, true); // token now saved and already registered
        
        // Runs with the new credentials already stored in Preferences.
        StatusActivity.TryLogin();
        
        // Closes the registration screen and then this one; after Close, isFinishing makes
        // ShowMessageWithOk skip any dialog.
        RegisterActivity.Close();
        Close();
    }
    
    /**
     * equalsIgnoreCase("") is true only for the empty string, so this is a plain null-or-empty
     * test.
     */
    protected boolean IsNullOrEmpty(String string)
    {
    	return string == null || string.equalsIgnoreCase("");
    }
    
}
