/*
 * Loads the active-subscription page into an off-screen WebView, passing the stored user extension
 * and PIN as query parameters, while an indeterminate progress dialog is shown. The constructor
 * resolves localized texts, the activation host, the page and the port into static fields, so each
 * new instance overwrites those values and the shared dialog for every instance. doInBackground
 * only queues the page load through PostData and returns. onPostExecute then dismisses the dialog
 * after the load has been queued, not after the page has arrived. When the page finishes, injected
 * JavaScript passes its HTML to LoadListener.processHTML, which strips the wrapper and passes the
 * text to ParseResponse.
 */
package com.branotec.android.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GetActiveSubsInfoTask extends AbstractWeakReferenceAsyncTask<String, String, String> {

	private static final String logTag = GetActiveSubsInfoTask.class.getName();

    /**
     * Static, so all instances share one dialog, and the most recent constructor's dialog is the
     * one shown and dismissed.
     */
    private static ProgressDialog progressDialog;

    protected Activity activity;

    protected static String Text_Number;
    protected static String Text_PIN;
    protected static String Text_Activation_Successful;

    protected String query;

    protected WebView webView = null;

    private static String ActivationHost;
    private static int ActivationPort;
    private static String ActiveSubsInfoPage;

    protected static final String WRONGPARAMETERS = "WRONGPARAMETERS";

    protected static final String RESPONSE_SUCCESS = "OK";
    protected static final String RESPONSE_ERROR = "ERROR";
    protected static final String RESPONSE_WRONGREQUEST = "WRONGREQUEST";
    protected static final String RESPONSE_WRONGPARAMETERS = "WRONGPARAMETERS";
    protected static final String RESPONSE_WRONGVOUCHER = "WRONGVOUCHER";
    protected static final String RESPONSE_WAIT = "WAIT";

    protected static final int ERROR_NETWORK = 501;
    protected static final int ERROR_SERVER = 502;
    protected static final int ERROR_WRONGPARAMETERS = 503;
    protected static final int ERROR_WRONGREQUEST = 504;
    protected static final int ERROR_WRONGVOUCHER = 505;
    protected static final int ERROR_HTTP = 508;
    protected static final int ERROR_URI = 507;
    protected static final int ERROR_UNKNOWN = 801;

    protected static final int STATUS_SUCCESS = 200;
    protected static final int STATUS_WAIT = 201;

    public static String Error_Server_Error;
    public static String Error_Network_Error;
    public static String Error_Wrong_PIN;
    public static String Error_Invalid_Token;
    public static String Error_Token_Expired;
    public static String Error_No_Token;
    public static String Error_Unknown_Error;
    public static String Error_HTTP;
    public static String Error_URI;

    public GetActiveSubsInfoTask(Activity activity, String query) {
        super(activity);
        this.activity = activity;
        webView = new WebView(activity);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getResources().getString(R.string.Text_Please_Wait));

        this.query = query;
        Error_Server_Error = activity.getString(R.string.Error_Server_Error);
        Error_Network_Error = activity.getString(R.string.Error_Network_Error);
        Error_Wrong_PIN = activity.getString(R.string.Error_Wrong_PIN);
        Error_Invalid_Token = activity.getString(R.string.Error_Invalid_Token);
        Error_Token_Expired = activity.getString(R.string.Error_Token_Expired);
        Error_No_Token = activity.getString(R.string.Error_No_Token);
        Error_Unknown_Error = activity.getString(R.string.Error_Unknown_Error);
        Error_HTTP = "HTTP Error";
        Error_URI = "URI Error";

        Text_Number = GetActivity().getString(R.string.Text_Number);
        Text_PIN = GetActivity().getString(R.string.Text_PIN);
        Text_Activation_Successful = GetActivity().getString(R.string.Text_Activation_Successful);

        ActivationHost = activity.getResources().getString(R.string.activation_host);
        ActiveSubsInfoPage = activity.getResources().getString(R.string.active_subs_page);

        // Falls back to 443 when the port resource is not a number; for example "abc" logs the
        // exception and uses 443.
        try
        {
            String port = activity.getResources().getString(R.string.activation_port);
            ActivationPort = Integer.parseInt(port);
        } catch(Exception ex) {
            Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
            ActivationPort = 443;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // This default is returned only when PostData throws; otherwise PostData's empty string
        // replaces it.
        String message = Error_Unknown_Error;
        try
        {
            message = PostData();
        } catch(Exception ex) {
            Session.logMessage(logTag, "TopUpTask", ex);
        }
        return message;
    }

    protected void onPreExecute() {
	    super.onPreExecute();
	    // The dialog is shown only while the activity is alive and not finishing, because showing
	    // a dialog on a window that is being torn down fails.
	    if(ActivityNotNull() && !GetActivity().isFinishing() && progressDialog != null) {
		    progressDialog.show();
	    }
    }

    protected void onPostExecute(String result) {
	    if(ActivityNotNull() && !GetActivity().isFinishing()) {
            DismissDialog();
	    }
    }

    /**
     * Public so callers can close the dialog; cancel is skipped when the dialog is not showing.
     */
    public void DismissDialog() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Always returns an empty string, because the page result arrives later through LoadListener
     * and not through this return value.
     */
    protected String PostData() {
        
        try {
            SendWebRequest();
        } catch (URISyntaxException e) {
            Session.logMessage(logTag, "Bad URL", e);
        }
        return "";
    }

    protected void SendWebRequest() throws URISyntaxException {
        final String scheme = "https";
        String lang = Locale.getDefault().toString();

        long number = Preferences.getLong(Preference.UserExt);
        long pin = Preferences.getLong(Preference.UserPIN);

        // Replaces the query passed to the constructor; for example, extension 123 and PIN 4567
        // give "cli=123&pin=4567".
        query = "cli=" + number + "&pin=" + pin;

        // The multi-argument URI constructor quotes characters that are not allowed in each
        // component, and toASCIIString later encodes any non-ASCII characters.
        final URI uri = new URI(scheme, "", ActivationHost, ActivationPort, ActiveSubsInfoPage, query, "");
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Content-Type", "text/plain; charset=utf-8");
        extraHeaders.put("Accept-Language", lang);

        // WebView must be driven from the UI thread, while this method runs on the background
        // thread, so setup and loading are posted to the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getSettings().setJavaScriptEnabled(true);
                // Exposes LoadListener to page scripts as window.HTMLOUT, which is the name the
                // onPageFinished script calls.
                webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true stops WebView from handling the navigation itself: http,
                        // https and file URLs are reloaded in this same view, and all other
                        // schemes are dropped.
                        if (url.toLowerCase(Locale.getDefault()).startsWith("http") ||
                                url.toLowerCase(Locale.getDefault()).startsWith("https") ||
                                url.toLowerCase(Locale.getDefault()).startsWith("file")) {
                            view.loadUrl(url);
                        }
                        return true;
                    }

                    // Load errors are ignored, so no result reaches ParseResponse and nothing is
                    // reported.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // The default WebViewClient handling cancels the load on an SSL error, so
                        // no page is parsed in that case.
                        super.onReceivedSslError(view, handler, error);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Hand the loaded page content over to the JavaScript interface
                        view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);

                    }
                });
                webView.loadUrl(uri.toASCIIString(), extraHeaders);
            }
        });

    }

    /**
     * Head and Tail are removed only when they match the page text exactly; any other markup is
     * passed on with its tags left in place.
     */
    protected class LoadListener {

        protected static final String Head = "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
        protected static final String Tail = "</pre></body></html>";

        @JavascriptInterface
        public void processHTML(final String html) {
            String response = html.replace(Head, "").replace(Tail, "");
            // The parsed string is discarded, so the returned value has no effect here.
            ParseResponse(response);
        }
    }

    /**
     * Splits on ';' and checks only the first field. "" and ";x" both give an empty status and
     * become Error_Server_Error. "OK;5" has status OK and is returned unchanged, as is any other
     * status.
     */
    protected String ParseResponse(String response) {
        String [] splittedString = response.split(";");
        String status = splittedString[0];

        if(status.equalsIgnoreCase(""))
        {
            response = Error_Server_Error;
        }
        else if(status.equalsIgnoreCase(RESPONSE_SUCCESS))
        {
        }
	    
	    return response;
    }

    protected boolean IsNullOrEmpty(String str)
    {
        if(str == null || str.isEmpty())
        {
            return true;
        }
        return false;
    }


}
