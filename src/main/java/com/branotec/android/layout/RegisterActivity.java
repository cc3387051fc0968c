/*
 * Registers the device's phone number with a remote activation service. The adapter loads
 * countries from a raw CSV file into three parallel lists. Picking a country, including the
 * SIM-based choice made on every resume, fills the number field from the device line number and
 * shows the prefix. Pressing start cleans up the number and prefix, shows a progress dialog and
 * loads an https URL in an offscreen WebView. When each page finishes, injected JavaScript hands
 * its HTML to LoadListener, which reads the semicolon-separated reply, stores country and area
 * codes on success and shows a dialog.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.support.EULA;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is its own spinner listener, so every selection change, including programmatic ones
 * from Init, runs GetNumberAndCountryCode.
 */
public class RegisterActivity extends Activity implements AdapterView.OnItemSelectedListener {

	private static final String logTag = RegisterActivity.class.getName();

	protected Spinner spinnerCountry;
	protected EditText editTextMobileNumber;
	protected Button buttonLetsStart, buttonEnterCode;

	/**
	 * Set in onCreate to the most recently created activity and never cleared, so Close acts on
	 * that one.
	 */
	protected static RegisterActivity instance;
	protected WebView webView = null;
	protected ProgressDialog progress;
	protected TextView textViewCountryCode;

	protected static String RegistrationPage;
	protected static String LinkPageUrl, LinkPageDisplay;
	/**
	 * Line numbers of at most this many characters lose their '+'; longer ones keep it. For
	 * example "+15551234567" (12 chars) becomes "15551234567".
	 */
	protected static int maxDigits = 14;

	protected List<String> countryCodes = new ArrayList<String>();
	protected List<String> countryList = new ArrayList<String>();
	protected List<String> countryIsoList = new ArrayList<String>();

	protected TelephonyManager telephonyManager;
	/**
	 * Set by the adapter to the row whose ISO code is "US", or -1 when there is none.
	 */
	protected static int defaultIndex = 0;

	/**
	 * These codes are compared with the first semicolon-separated field of the server reply.
	 */
	protected static final String NOSUCHPREFIX = "NOSUCHPREFIX";
	protected static final String TRYAGAIN = "TRYAGAIN";
	protected static final String SUCCESS = "SUCCESS";
	protected static final String WRONGPARAMETERS = "WRONGPARAMETERS";
	protected static final String WRONGNUMBERFORMAT = "WRONGNUMBERFORMAT";

	/**
	 * Recorded by SendWebRequest and read by LoadListener, so a reply is always read against the
	 * most recent request.
	 */
	protected String phoneNumber, prefix;
	protected String serverMessage;
	protected static int colourEnabled;
	
	protected static String Text_Register, Text_Please_Wait;

	/**
	 * These public statics are null until the first onCreate fills them from resources.
	 */
	public static String Error_Server_Error, Error_Network_Error,
			Error_Wrong_PIN, Error_Invalid_Token, Error_Token_Expired,
			Error_No_Token, Error_Unknown_Error, Error_HTTP, Error_URI,
			Text_Number, Text_PIN, Text_Activation_SMS_Sent;


	private static int ActivationPort;
	private static String ActivationHost;
	private static String ActivationPage;

	
	/**
	 * Does nothing when no instance has ever been created.
	 */
	public static void Close() {
		if (instance != null) instance.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		instance = this;
		// Created in code and never added to the layout; it only performs the request and exposes
		// the reply page to JavaScript.
		webView = new WebView(instance);

		RegistrationPage = getResources().getString(R.string.registration_page);
		LinkPageUrl = getResources().getString(R.string.link_page_url);
		LinkPageDisplay = getResources().getString(R.string.link_page_display);

		Text_Register = getResources().getString(R.string.Text_Register);
		Text_Please_Wait = getResources().getString(R.string.Text_Please_Wait);

		Error_Server_Error = getString(R.string.Error_Server_Error);
		Error_Network_Error = getString(R.string.Error_Network_Error);
		Error_Wrong_PIN = getString(R.string.Error_Wrong_PIN);
		Error_Invalid_Token = getString(R.string.Error_Invalid_Token);
		Error_Token_Expired = getString(R.string.Error_Token_Expired);
		Error_No_Token = getString(R.string.Error_No_Token);
		Error_Unknown_Error = getString(R.string.Error_Unknown_Error);
		Error_HTTP = "HTTP Error";
		Error_URI = "URI Error";

		Text_Number = getString(R.string.Text_Number);
		Text_PIN = getString(R.string.Text_PIN);
		Text_Activation_SMS_Sent = getString(R.string.Text_Activation_SMS_Sent);

		ActivationHost = getResources().getString(R.string.activation_host);
		ActivationPage = getResources().getString(R.string.quick_register_page);

		// The constructor reads the whole country file at once, so the lists are full before
		// onResume calls Init and looks up the SIM country.
		CountryCodeAdapter countryAdapter = new CountryCodeAdapter(this);
		spinnerCountry = (Spinner)findViewById(R.id.spinnerCountry);
		spinnerCountry.setOnItemSelectedListener(this);
		spinnerCountry.setAdapter(countryAdapter);
		spinnerCountry.setPrompt("Select Country");

		editTextMobileNumber = (EditText)findViewById(R.id.editTextMobileNumber);
		textViewCountryCode = (TextView)findViewById(R.id.textViewCountryCode);

		buttonLetsStart = (Button)findViewById(R.id.buttonLetsStart);
		buttonLetsStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activate();
			}
		});

		buttonEnterCode = (Button)findViewById(R.id.buttonEnterCode);
		buttonEnterCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent provisioningIntent = new Intent(RegisterActivity.this, ProvisioningActivity.class);
				startActivity(provisioningIntent);
			}
		});

		telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		EULA eula = new EULA(this);
        eula.ShowWithAgreement();
		
	}

	protected String GetIMEI(TelephonyManager telephonyManager) {
		// Concatenating with "" turns a null device id into the string "null".
		String imei = telephonyManager.getDeviceId() + "";
		return imei;
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed until the app has been configured once, so the user cannot leave
		// registration before first setup.
		if(Preferences.getBoolean(Preference.AlreadyConfigured)) super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the screen reselects the SIM country over a manual
		// choice.
		Init();
	}

	protected void Init() {
		// Upper-cased to match the CSV's third column, e.g. "us" becomes "US".
		String countryIso = telephonyManager.getSimCountryIso().toUpperCase(Locale.getDefault());

		/* If detected then use it */
		if (countryIso != null) {
			int index = countryIsoList.indexOf(countryIso);
			if(index > -1) {
				// Changing the selection fires onItemSelected, which refills the number field and
				// prefix label.
				spinnerCountry.setSelection(index,true);
			} else {
				spinnerCountry.setSelection(defaultIndex);
			}
		}		
	}


	protected void GetNumberAndCountryCode() {
		// The adapter's getItem returns the dialing prefix, so this is e.g. "44", not a country
		// name.
		String countryCode = (String)spinnerCountry.getSelectedItem();
		String number;
		number = telephonyManager.getLine1Number();
		if(!IsNullOrEmpty(number)) {
			if(number.length() <= maxDigits) number = telephonyManager.getLine1Number().replace("+",	"");		
		}
		if (number != null) {
			// Drops a leading country prefix: country "1" and number "15551234567" give
			// "5551234567".
			if(number.startsWith(countryCode)) number = number.replaceFirst(countryCode, "");
			editTextMobileNumber.setText(number);				
		}

		// The label holds the bare prefix; Activate reads it back from here.
		textViewCountryCode.setText(countryCode);
	}


	/**
	 * Same cleanup as GetNumberAndCountryCode, but it returns "0" instead of null or empty when no
	 * line number is available.
	 */
	protected String TryGetPhoneNumber() {
		TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		String number;
		number = telephonyManager.getLine1Number();
		if(!IsNullOrEmpty(number))
		{
			if(number.length() <= maxDigits) number = telephonyManager.getLine1Number().replace("+",	"");		
		}

		if (IsNullOrEmpty(number)) number = "0";

		return number;
	}

	protected void Activate() {
		String number = editTextMobileNumber.getText().toString();
		String prefix = textViewCountryCode.getText().toString();

		Activate(number, prefix);
	}

	public void Activate(String number, String prefix)
	{
		// Empty input ends silently, with no dialog and no request.
		if (IsNullOrEmpty(number)) return;
		if (IsNullOrEmpty(prefix)) return;

		number = Session.ReplaceInvalidDigits(number);
		while(number.startsWith("0")) number = number.replaceFirst("0", "");
		prefix = prefix.replace("+", "");

		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setMessage(getResources().getString(R.string.Text_Please_Wait));
		// LoadListener's progress.cancel() also ends up here, and loading stops whenever the
		// dialog closes, whether the user closed it or a reply arrived.
		progress.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				if (webView != null)webView.stopLoading();
			}
		});
		progress.show();

		try {
			SendWebRequest(number, prefix);
		} catch (URISyntaxException ex) {
			Session.logMessage(logTag, "Bad URL", ex);
		}	
	}

	/**
	 * The server message is shown centred under the SMS-sent title; OK only closes the dialog. It
	 * always returns true.
	 */
	private boolean ShowActivationSuccess(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView tv = new TextView(this);

		builder.setTitle(Text_Activation_SMS_Sent);

		tv.setText(message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setView(tv);

		builder.setCancelable(true);
		builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {		
			}
		});		
		builder.show();				
		return true;
	}


	protected void SendWebRequest(String number, String prefix) throws URISyntaxException {
		String language = Locale.getDefault().toString();

		// Kept so that a SUCCESS reply can store the country code and the US-style area code taken
		// from this request.
		this.phoneNumber = number;
		this.prefix = prefix;

		try {
			// The port comes from a resource and falls back to 443 when it is missing or not an
			// integer.
			String ports = getResources().getString(R.string.activation_port);
			ActivationPort = Integer.parseInt(ports);
		} catch (Exception ex) {
			ActivationPort = 443;
		}

		// For number "5551234567", prefix "1" and locale en_US this gives
		// "cli=5551234567&pf=1&lang=en_US".
		String query = "cli=" + this.phoneNumber + "&" + "pf=" + this.prefix + "&" + "lang=" + language;
		// The multi-argument URI constructor quotes illegal characters in the query; toASCIIString
		// below also encodes non-ASCII ones.
		URI uri = new URI("https", "", ActivationHost, ActivationPort, ActivationPage, query, "");

		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Content-Type", "text/plain; charset=utf-8");
		extraHeaders.put("Accept-Language", language);

		// WebView calls must run on the UI thread; when Activate is started from a click this runs
		// at once.
		runOnUiThread(new Runnable(){
			public void run(){

				webView.getSettings().setJavaScriptEnabled(true);
				// The name "HTMLOUT" must match the object called in the JavaScript in
				// onPageFinished.
				webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
				webView.setWebViewClient(new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// only the activation host's pages, whose replies are read as registration results
						if ("https".equalsIgnoreCase(Uri.parse(url).getScheme()) && ActivationHost.equalsIgnoreCase(Uri.parse(url).getHost()))
						{
							// Only https links on the activation host are loaded; every other link
							// is dropped, because returning true stops the WebView from navigating
							// by itself.
							view.loadUrl(url);
						}
						return true;
					}

					@Override
					public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl)
					{
					    // Load failures are reported with the WebView's own description text.
					    ShowMessageWithOk(description);
					}
					
					@Override
				    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					
				    }

					@Override
					public void onPageFinished(WebView view, String url)
					{
						// After every finished page this serializes the document, wrapped in html
						// tags, and passes it to LoadListener.processHTML.
						view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
					}

					@Override
					public void onPageStarted(WebView webview, String url, Bitmap favicon)
					{
						super.onPageStarted(webview, url, favicon);
					}

				});
				webView.loadUrl(uri.toASCIIString(), extraHeaders);

				// Shown once the request is issued, whatever the reply turns out to be.
				buttonEnterCode.setVisibility(View.VISIBLE);
			}
		});


	}

	protected boolean IsNullOrEmpty(String string) {
		return (string == null || string.equalsIgnoreCase(""));
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		GetNumberAndCountryCode();
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Items are prefix strings; each row shows the country name and "+prefix". BaseAdapter's
	 * drop-down view reuses getView.
	 */
	public class CountryCodeAdapter extends BaseAdapter implements SpinnerAdapter  {
		protected Activity activity;
		
		public CountryCodeAdapter(Activity activity) {
			this.activity = activity;
			GetCountryCodes(activity);
		}

		public void GetCountryCodes(Activity activity){

			try{
			// Each line is "prefix,name,iso" and goes into the outer activity's three lists at the
			// same index. A line with fewer than three fields throws; the outer catch logs it and
			// keeps the rows read so far.
			InputStream inputStream = activity.getResources().openRawResource(R.raw.country_list);
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(inputreader);

			try {					
					String line;
					while ((line = buffreader.readLine()) != null) {					
						String RowData[] = line.split(",");
						String prefix = RowData[0];
						String name = RowData[1];
						String iso = RowData[2];
						countryCodes.add(prefix);
						countryList.add(name);
						countryIsoList.add(iso);
					}
					defaultIndex = countryIsoList.indexOf("US");
				}
				
				catch (IOException e) {} 
				finally
				{
				try {
					inputStream.close();
				} catch (IOException e) {
					Session.logMessage(CountryCodeAdapter.class.getName(), "Exception reading country codes", e);
				}
				}

			}catch(Exception e)
			{Session.logMessage(CountryCodeAdapter.class.getName(), "Exception reading country codes", e);}
		}
		
		/**
		 * The three lists always grow together, so this count is valid for countryCodes too.
		 */
		public int getCount() {
			return countryList.size();	}

		public Object getItem(int position) {
			return countryCodes.get(position);	}

		public long getItemId(int position) {	return position;	}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			// A recycled row is reused; its two text views are overwritten below.
			if (convertView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				row = inflater.inflate(R.layout.spinner_country_code, null);
			} else {
				row = convertView;
			}

			TextView textViewCountryName = (TextView) row.findViewById(R.id.textViewCountryName);
			TextView textViewCountryCode = (TextView) row.findViewById(R.id.textViewCountryCode);

			String countryName = countryList.get(position);		
			String countryCode = countryCodes.get(position);

			textViewCountryName.setText(countryName);
			textViewCountryCode.setText("+" + countryCode);
			return row;
		}
	}

	

	protected class LoadListener {
		/**
		 * These wrapper strings are removed literally from the dumped HTML, so they must match the
		 * rendered markup exactly or they stay in the reply.
		 */
		protected static final String Head = "<html><head></head><body>";
		protected static final String PreStart = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
		protected static final String PreEnd = "</pre>";
		protected static final String Tail = "</body></html>";
		
		@JavascriptInterface
		public void processHTML(final String html){
			runOnUiThread(new Runnable() { public void run() { // called on the JavaBridge thread; the dialogs need the UI thread

			String responseStr = html.replace(Head, "");			
			responseStr = responseStr.replace(PreStart, "");
			responseStr = responseStr.replace(PreEnd, "");
			responseStr = responseStr.replace(Tail, "");
			
			// "SUCCESS;Code sent" gives code "SUCCESS" and message "Code sent". The length is 0
			// only when the text consists of semicolons alone.
			String values[] = responseStr.split(";");
			if (values.length == 0 ) {
				ShowMessageWithOk(Error_Server_Error);
			} else {
				String code = values[0];
				// With no second field, serverMessage keeps the value from an earlier reply.
				if (values.length > 1) serverMessage = values[1];

				// SUCCESS is found by contains, while the other codes must match whole, ignoring
				// case.
				if (code.contains(SUCCESS)) {
					responseStr = responseStr.replace(SUCCESS, "");
					
					/* Set country code/area code */
					try {
					// Prefix "1" with number "5551234567" stores CountryCode 1 and AreaCode 555; a
					// non-numeric prefix or area code is logged, and the success dialog still
					// follows.
					int providerCountryCode = Integer.parseInt(prefix);				
					Preferences.setInt(Preference.CountryCode, providerCountryCode);
					
					if (providerCountryCode == 1 && phoneNumber.length() >= 3) {
						String strAreaCode = phoneNumber.substring(0, 3);
						int iAreaCode = Integer.parseInt(strAreaCode);
						Preferences.setInt(Preference.AreaCode, iAreaCode);
					}
					
					} catch (NumberFormatException e) {
						Session.logMessage(logTag, "Country Code was not a number", e);
					}
					
					ShowActivationSuccess(serverMessage);
				}
				else if (code.equalsIgnoreCase(WRONGPARAMETERS))
					ShowMessageWithOk(serverMessage);				
				else if (code.equalsIgnoreCase(WRONGNUMBERFORMAT))
					ShowMessageWithOk(serverMessage);						
				else if (code.equalsIgnoreCase(NOSUCHPREFIX))
					ShowMessageWithOk("Invalid Country Code");
				
				// Codes that match no branch, TRYAGAIN included, show nothing but still close the
				// progress dialog.
				if (progress != null) progress.cancel();
			}
			}});
		}
	}

	
	private boolean ShowMessageWithOk(String message) {

		// No dialog is built while the activity is finishing, and false tells the caller nothing
		// was shown.
		if(isFinishing()) return false;
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		TextView tv = new TextView(this);
		tv.setText(message);
		tv.setGravity(Gravity.CENTER);
		builder.setView(tv);

		builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// OK clicked
			}
		});
		builder.show();				
		return true;
	}

}
