/*
 * Screen for adding credit to the user's account. It shows the current balance, accepts a voucher
 * code, and opens web pages for instant and credit-card top-up. A voucher goes out as a query
 * built from stored preferences and the typed code, signed with the terminal pins and loaded in an
 * off-screen WebView. When that page finishes, injected JavaScript hands its content to
 * LoadListener, which parses the reply and reports the result. That callback runs off the UI
 * thread, so every view change goes through static Handlers, and static view fields plus the
 * static instance let static helpers reach the current screen.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.LibSec;
import com.branotec.android.support.Convert;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TopUpActivity extends Activity{
	
	/**
	 * Reply codes come before the first semicolon of the server's answer; ParseResponse tests only
	 * for an empty code, WAIT and OK, and any other code is handled like OK without a balance
	 * change, by showing the second field.
	 */
	protected static final String RESPONSE_ERROR = "ERROR";
	protected static final String RESPONSE_SUCCESS = "OK";
	protected static final String RESPONSE_WRONGPARAMETERS = "WRONGPARAMETERS";
	protected static final String RESPONSE_WRONGREQUEST = "WRONGREQUEST";
	protected static final String RESPONSE_WRONGVOUCHER = "WRONGVOUCHER";
	protected static final String RESPONSE_WAIT = "WAIT";
	protected static final String WRONGPARAMETERS = "WRONGPARAMETERS";

	protected static final int ERROR_UNKNOWN = 801;
	protected static final int ERROR_NETWORK = 501;
	protected static final int ERROR_SERVER = 502;
	protected static final int ERROR_WRONGPARAMETERS = 503;
	protected static final int ERROR_WRONGREQUEST = 504;
	protected static final int ERROR_WRONGVOUCHER = 505;
	protected static final int ERROR_URI = 507;
	protected static final int ERROR_HTTP = 508; 
	
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_WAIT = 201;

	/**
	 * Set in onCreate to the most recently created screen; the static dialog helpers use it as
	 * their context, so dialogs always attach to that instance.
	 */
	protected static TopUpActivity instance;

	protected static Button buttonAbout;
	protected static Button buttonInstantTopUp;
	protected static Button buttonCreditCard;
	protected static Button buttonSendVoucher;
	protected static EditText editTextVoucherCode;
	protected static TextView textViewCurrentBalanceAmount;
	protected static TextView textViewVoucherResult;
	protected EditText editTextEmail;
	protected TextView textViewEmailLabel;
	protected ProgressDialog progress;
	protected static LinearLayout linearLayoutDivider;
	protected Spinner spinnerTopUpAmount;
	protected static AlertDialog alertDialog;
	/**
	 * Never added to the layout; it only loads voucher requests and hands their replies to
	 * LoadListener.
	 */
	protected WebView webView = null;
	
	private LinearLayout linearLayoutDummyFocus; 
	
	public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_Wrong_PIN;
	public static String Error_Invalid_Token;
	public static String Error_Token_Expired;
	public static String Error_No_Token;
	public static String Error_Unknown_Error;
	public static String Error_HTTP;
	public static String Error_URI;

	protected static String Error_Invalid_Voucher_Format;
	protected static String Text_Please_Wait;
	protected static String Text_Top_Up_PIN_Invalid;

	private static int ActivationPort;
	private static String TopUpPage;
	private static String TopUpHost;
	protected static String FaqPage;
	protected static String GPC_Page;
	protected static String CreditCardPage;
	protected static String Host;
	
	private static final String logTag = TopUpActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topup);
		instance = this;
		
		textViewCurrentBalanceAmount = (TextView) findViewById(R.id.textViewCurrentBalanceAmount);
		webView = new WebView(instance);
			
		Error_Server_Error = getString(R.string.Error_Server_Error);
		Error_Network_Error = getString(R.string.Error_Network_Error);
		Error_Wrong_PIN = getString(R.string.Error_Wrong_PIN);
		Error_Invalid_Token = getString(R.string.Error_Invalid_Token);
		Error_Token_Expired = getString(R.string.Error_Token_Expired);
		Error_No_Token = getString(R.string.Error_No_Token);
		Error_Unknown_Error = getString(R.string.Error_Unknown_Error);
		// These two messages are fixed English text, not string resources.
		Error_HTTP = "HTTP Error";
		Error_URI =  "URI Error";

		TopUpHost = getResources().getString(R.string.topup_host);
		TopUpPage = getResources().getString(R.string.topup_page);
		
		// A port resource that is not an integer is logged and replaced by 443, so onCreate never
		// fails on it.
		try 
		{
			String actPort = getResources().getString(R.string.activation_port);
			ActivationPort = Integer.parseInt(actPort);
		}catch (Exception ex)
		{
			Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
			ActivationPort = 443;
		}
		
		Host =  getString(R.string.activation_host);
		GPC_Page = getString(R.string.gpc_page);
		CreditCardPage = getString(R.string.credit_card_page);
		FaqPage = getResources().getString(R.string.faq_page);
		Error_Invalid_Voucher_Format = getString(R.string.Error_Invalid_Voucher_Format);
		Text_Please_Wait = getString(R.string.Text_Please_Wait);
		Text_Top_Up_PIN_Invalid = getResources().getString(R.string.Text_Top_Up_PIN_Invalid);
		editTextVoucherCode = (EditText) findViewById(R.id.editTextVoucherCode);
		linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusTopUp);
		linearLayoutDivider = (LinearLayout) findViewById(R.id.linearLayoutDivider);
		buttonAbout = (Button) findViewById(R.id.buttonHelp);
		buttonSendVoucher = (Button) findViewById(R.id.buttonSendVoucher);
		buttonInstantTopUp = (Button) findViewById(R.id.buttonInstantTopUp);
		buttonCreditCard = (Button) findViewById(R.id.buttonCreditCard);
				
		buttonAbout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				OpenBrowser(FaqPage);
			}
		});
		
		buttonSendVoucher.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ProcessVoucher();
			}
		});
		
		// The activity finishes right after starting the page, so leaving that page does not come
		// back to this screen.
		buttonInstantTopUp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InstantTopUp();
				finish();
			}
		});
		
		buttonCreditCard.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The stored user extension is sent as msisdn, e.g. 1234 gives CreditCardPage
				// followed by ?msisdn=1234.
				long userext = Preferences.getLong(Preference.UserExt);
				String query = "?msisdn=" + userext;
				OpenBrowser(CreditCardPage + query);
			}
		});		
		
		editTextVoucherCode.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus) 
			{
				// Any focus on the field wipes its text, so each entry starts from an empty code.
				if (hasFocus)
				{
					editTextVoucherCode.setText("");
				}
			}
		});

	}

	/**
	 * Every page this screen opens (FAQ, credit card, instant top-up) is shown in WebViewActivity,
	 * with the address in the EXTRA_URL extra.
	 */
	public void OpenBrowser(String url)
	{
        Intent intentWebView = new Intent(this, com.branotec.android.layout.WebViewActivity.class);
        intentWebView.putExtra("EXTRA_URL", url);
        startActivity(intentWebView);
	}
	
	protected void InstantTopUp() {

		long phoneNumber = Preferences.getLong(Preference.UserExt);
		String url = "https://" + Host + GPC_Page + "?userextension=" + phoneNumber;		
		
		OpenBrowser(url);
	}

	/**
	 * Runs on every return to the screen; when not logged in, only MainActivity's login message
	 * appears and nothing below runs. Otherwise focus moves to the dummy layout so the voucher
	 * field is not focused and cleared, and the instant top-up button and its divider show only
	 * for users with UsesGlobalPhoneCredit.
	 */
	protected void onResume() {
		super.onResume();
		if (!Session.IsLoggedIn()) {
			MainActivity.ShowMessageLogin();
		} else {
			UpdateBalance();
			editTextVoucherCode.clearFocus();
			linearLayoutDummyFocus.requestFocus();
			
			if (Preferences.getBoolean(Preference.UsesGlobalPhoneCredit)) {
				linearLayoutDivider.setVisibility(LinearLayout.VISIBLE);
				buttonInstantTopUp.setVisibility(Button.VISIBLE);
			} else {
				linearLayoutDivider.setVisibility(LinearLayout.GONE);
				buttonInstantTopUp.setVisibility(Button.GONE);
			}
		}
	}
	
	
	/**
	 * Both dialogs are closed before stopping so none stays attached to the window; dismissing the
	 * progress dialog also fires its listener, which stops any WebView load.
	 */
	protected void onStop() {
		if (progress != null)
			if (progress.isShowing())
				progress.dismiss();

		if (alertDialog != null)
			if (alertDialog.isShowing())
				alertDialog.dismiss();
		
		super.onStop();
	}
	
	
	
/* ========================================================================= */

	// Handlers.
	protected final static Handler resultHandler = new Handler() {
		// These static Handlers let LoadListener, which runs on the JavaBridge thread, hand text
		// over to view code; each message carries its payload in obj.
		public void handleMessage(Message msg) {
			String serverResponse = (String) msg.obj;
			ShowMessageWithOk(serverResponse);
		}
	};
	
	/**
	 * The message contents are ignored; any message clears the voucher field.
	 */
	protected final static Handler clearVoucherHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			
			editTextVoucherCode.setText("");
		}
	};	
	
	protected final static Handler balanceHandler = new Handler() {
		public void handleMessage(Message msg) {
			String balance = (String) msg.obj;
			textViewCurrentBalanceAmount.setText(balance);
		}
	};
	
	
	/**
	 * Posts instead of showing the dialog directly, because processHTML calls this off the UI
	 * thread.
	 */
	protected void UpdateResult(String message)
	{
		Message msg = new Message();
		msg.obj = message;
		resultHandler.sendMessage(msg);
	}
	
	/**
	 * Shows the text centred in its own TextView with an OK button that only closes the dialog;
	 * the dialog replaces any earlier one in alertDialog so onStop can close it. The return value
	 * is always true.
	 */
	private static boolean ShowMessageWithOk(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		
		TextView textViewMessage = new TextView(instance);
		textViewMessage.setText(message);
		textViewMessage.setGravity(Gravity.CENTER);
		builder.setView(textViewMessage);
		
		builder.setPositiveButton(MainActivity.Text_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					
					}
				});
		 alertDialog = builder.create();
		 alertDialog.show();
		 
		 return true;
	}
	
	
/* ========================================================================= */

	public void ProcessVoucher() {

		// Returns without a request when there is no connectivity, and reports
		// Text_Top_Up_PIN_Invalid when the field is empty.
		String voucherCodeString = "";
		long phoneNumber = 0;
		long pin1 = 0, pin2 = 0, pin3 = 0;
		String TerminalID = "";
		
		try 
		{
			if (!Session.CheckConnectivity(TopUpActivity.this))
				return;
			
			if (editTextVoucherCode.getText().toString().equals(""))
			{
				UpdateResult(Text_Top_Up_PIN_Invalid);
				return;
			}
		}catch (NumberFormatException nfe)
		{
			ShowMessageWithOk(Text_Top_Up_PIN_Invalid);
			return;
		}

		
		// Identity and signing pins come from stored preferences, not from the screen.
		phoneNumber = Preferences.getLong(Preference.UserExt);
		TerminalID = Preferences.getString(Preference.TerminalID);
		pin1 = Preferences.getLong(Preference.TerminalPin1);
		pin2 = Preferences.getLong(Preference.TerminalPin2);
		pin3 = Preferences.getLong(Preference.TerminalPin3);
		
		voucherCodeString = editTextVoucherCode.getText().toString();
		
		// Sign the query with the terminal pins and send it
		try {
			
			// E.g. extension 1234, code ABCD and terminal T1 give cli=1234&vc=ABCD&tid=T1; the
			// code is inserted as typed, with no encoding at this point.
			String query = "cli="+ phoneNumber + "&vc=" + voucherCodeString + "&tid=" + TerminalID;

			// The signature is computed over the query with a leading question mark before sig is
			// appended, so it covers cli, vc and tid only.
			byte[] byteSignature = LibSec.CreateSignature("?" + query, pin1, pin2, pin3);
			String sig = Convert.ByteArrayToHex(byteSignature);
			query += "&sig=" + sig;
			
			TopUp(query);
			
		} catch (NoSuchAlgorithmException nsaex) {
			// On this failure only a log entry is written; no request is sent, no progress dialog
			// appears and no message is shown.
			Session.logMessage(logTag, "Hash alrorithm not found", nsaex);
		}
	}
	
	/**
	 * Field 0 of the semicolon-split reply is the code and field 1 the text to show; for OK, field
	 * 2 is the top-up value. An empty reply splits into one empty field and yields
	 * Error_Server_Error.
	 */
	protected String ParseResponse(String response) {
		
		String message;
		String[] returnParams = response.split(";");
		String responseCode = returnParams[0];

		if (responseCode.equalsIgnoreCase("")) {
			message = Error_Server_Error;
		}else if (responseCode.equalsIgnoreCase(RESPONSE_WAIT)) {
			// A WAIT reply clears the field and shows its text without changing the balance.
			ClearVoucherCode();
			message = returnParams[1];
		} else if (responseCode.equalsIgnoreCase(RESPONSE_SUCCESS)) {
			if (returnParams.length > 2) {
				try {
					ClearVoucherCode();
					String value = returnParams[2];
					int topUpValue = Integer.parseInt(value);
					// The stored balance is multiplied by 100 and the value added, e.g. 5.0 and
					// 250 give 750, which is stored back. The field is cleared before parsing, so
					// a non-numeric value still clears it, but leaves the balance unchanged, and
					// the message still shows.
					float newCredit = (float)ServerHub.userInfo.GetCreditBalance() * (float)100 + (float)topUpValue;
					ServerHub.userInfo.SetCreditBalance(newCredit);
				} catch (NumberFormatException nfex) {
					Session.logMessage(logTag, "TopUp Value was not a number", nfex);
				}
			}
			message = returnParams[1];
			
		} else {
			message = returnParams[1];
		}

		return message;
	}
	

	/**
	 * Builds the https address from host, port, page and the signed query; the URI constructor
	 * quotes characters not allowed in a query, and a URISyntaxException reaches TopUp, which only
	 * logs it. The load happens on the UI thread with a plain-text content type and the device
	 * locale as Accept-Language.
	 */
	protected void  SendWebRequest(String query) throws URISyntaxException
	{
		String ClientLocale = Locale.getDefault().toString();
		URI url = new URI("https", "", TopUpHost, ActivationPort, TopUpPage, query, "");
		Map<String, String> m = new HashMap<String, String>();
		m.put("Content-Type", "text/plain; charset=utf-8");
		m.put("Accept-Language", ClientLocale);
		
		runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{ 
				// The client and bridge are set again on every request; HTMLOUT is the name the
				// injected script calls.
				WebSettings webSettings = webView.getSettings(); 
				webSettings.setJavaScriptEnabled(true); 
				webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
				webView.setWebViewClient(new WebViewClient() { 
					@Override 
					public boolean shouldOverrideUrlLoading(WebView view, String url) { 
						// only the top-up host's pages, whose replies are read as top-up results
						if ("https".equalsIgnoreCase(Uri.parse(url).getScheme()) && TopUpHost.equalsIgnoreCase(Uri.parse(url).getHost())) { 
							view.loadUrl(url); 
						} 
						// Always returns true, so the WebView itself never follows a link; other
						// addresses are simply dropped.
						return true; 
					} 
					public void onReceivedError( WebView view, int errorCode, String description, String failingUrl) {
						// Load failures show the WebView's own description in a dialog; the
						// progress dialog stays open here.
						ShowMessageWithOk(description);
					}
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
					{
						super.onReceivedSslError(view, handler, error);
					}
			         public void onPageFinished(WebView view, String url) { 
			            // Hand the page content back to LoadListener
			            view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			        } 
			        public void onPageStarted(WebView view, String url, Bitmap favicon) { 
			            super.onPageStarted(view, url, favicon);
			        } 

				}); 
				// The header map goes with this first load only; pages followed in
				// shouldOverrideUrlLoading load without it.
				webView.loadUrl(url.toASCIIString(), m); 
				
			} 
		});
	}
	
	/**
	 * Receives page content from the script injected in onPageFinished. Head and Tail are exact
	 * wrapper strings removed from that content, so only the server's reply text reaches
	 * ParseResponse.
	 */
	protected class LoadListener 
    { 

        protected final static String Head        = "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
        protected final static String Tail        = "</pre></body></html>";
        // This annotation is required in Jelly Bean and later: 
        @JavascriptInterface 
        public void processHTML(final String html) 
        { 
                 String responseStr; 
                 String Message;
                 responseStr = html  
	 			           .replace(Head, "")
	 			           .replace(Tail, "");

 		        
                 // After parsing, the result dialog is posted, then AfterTopUp closes the progress
                 // dialog and refreshes the balance, so a value stored by ParseResponse shows at
                 // once.
                 Message = ParseResponse(responseStr);
 				
 				UpdateResult(Message); // on the UI thread; this runs on the JavaBridge thread
 				 
 				AfterTopUp();
 				
 		
         } 

    } 
	
	/**
	 * The indeterminate progress dialog appears before the request; dismissing it, by back or
	 * through AfterTopUp, stops any load still running. A bad URI is only logged, and the dialog
	 * stays until the user dismisses it.
	 */
	protected void TopUp(String query) {
			
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setMessage(getResources().getString(R.string.Text_Please_Wait));
		progress.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (webView != null)
					webView.stopLoading();
				
			}
		});
        progress.show();
		
			try
			{
				SendWebRequest(query);
			}catch(URISyntaxException ex){
				Session.logMessage(logTag, "Bad URL", ex);
			}
			
	}
	
	/**
	 * cancel also fires the dismiss listener set in TopUp, which stops the WebView.
	 */
	protected void AfterTopUp()
	{
		if (progress != null)
			progress.cancel();	
		UpdateBalance();
	}
	
	
	
	/**
	 * Unlike ShowMessageWithOk, this dialog ignores back; only its OK button closes it.
	 */
	public static void ShowMessage(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(MainActivity.Text_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							
							}
						});
		
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	public void BackButtonClick(View v)
	{
		finish();
	}

	/**
	 * Reads the formatted balance now but sets the text through balanceHandler, so it also works
	 * from the JavaBridge thread via AfterTopUp.
	 */
	protected void UpdateBalance()
	{
		Message msg = new Message();
		String balance = ServerHub.userInfo.GetFormattedCreditDisplay();
		msg.obj = balance;
		balanceHandler.sendMessage(msg);
	}
	
	/**
	 * Posted because ParseResponse calls this from the JavaBridge thread.
	 */
	protected void ClearVoucherCode() {
		
		Message msg = new Message();
		clearVoucherHandler.sendMessage(msg);
	}

}
