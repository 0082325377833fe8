/*
 * Hosts a payment page in a WebView and reports the outcome to the activity that launched it. The
 * launching intent's extras supply the URL to open and a gateway code. The WebViewClient watches
 * each navigation, and on the gateway entry page it either clicks the proceed button by script or
 * shows a hint. It ends the activity with result code 1 and a transaction id when a URL carries
 * status=success, or result code 0 when it carries status=failed. A progress dialog opens while
 * matching resources load and closes when a page finishes, and leaving by Up or Back first asks
 * the user to confirm.
 */
package my.com.selverex.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import my.com.selverex.R;

public class PaymentWebView extends AppCompatActivity {

    private WebView webView;
    /**
     * Set to 1 only inside the Yes handler of the Back confirmation dialog.
     */
    private Integer isBack = 0;
    /**
     * Gateway code from the launching intent; it decides what happens on the gateway entry page.
     */
    private Integer gateway = 0;

    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_webview);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.top_tool_bar);

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Extras must hold "Url" and "Gateway"; getInt returns 0 for a missing Gateway, which
        // matches no case in the switch below.
        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("Url");
        gateway = bundle.getInt("Gateway");

        webView = (WebView) findViewById(R.id.PayWebView);
        // JavaScript must be on for the javascript: URL that clicks the proceed button to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient(){
            // Shared by onLoadResource and onPageFinished: created only while null, and set back
            // to null after dismissal so the next page load can open a fresh one.
            ProgressDialog progressDialog;

            public void onPageFinished(WebView view, String url){
                try {
                    // Only the gateway entry page gets the automatic step; every other page goes
                    // straight to the dialog cleanup.
                    if(url.contains("payment.ipay88.com.my/ePayment/entry.asp"))
                    {
                        switch (gateway)
                        {
                            case 6:
                            case 20:
                            case 8:
                            case 10:
                            case 14:
                            case 15:
                                // Runs script in the loaded page that clicks the element with id
                                // proceed, so the user does not have to press it.
                                view.loadUrl("javascript:document.getElementById('proceed').click()");
                                break;
                            // For code 2 the page is left to the user, with a dialog reminding
                            // them to tick the checkbox first.
                            case 2:
                                new AlertDialog.Builder(PaymentWebView.this)
                                        .setTitle("Info")
                                        .setMessage("Please tick the Authorize checkbox before you click on Proceed button.")
                                        .setIcon(R.drawable.ic_dialog_info)
                                        .setPositiveButton("Okay", null)
                                        .show();
                                break;
                        }
                    }

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            public void onLoadResource(WebView webView, String url){
                // A dialog is created only when none exists, so many matching resources on one
                // page still show a single dialog.
                if(url.contains("selverex") && progressDialog == null) {
                    progressDialog = new ProgressDialog(PaymentWebView.this);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching is a substring test on the whole URL; e.g. a URL ending in
                // ?status=success&transid=123 returns result 1 with tranID "123".
                if(url.contains("status=success")) {

                    Uri u = Uri.parse(url);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("tranID", u.getQueryParameter("transid"));
                    // Result code 1 tells the caller the payment succeeded; finish hands the
                    // intent back.
                    setResult(1, resultIntent);
                    finish();
                }
                else if(url.contains("status=failed")) {
                    // Result code 0 tells the caller the payment failed; no transaction id is
                    // sent.
                    setResult(0);
                    finish();
                } else {
                    // Every other URL is loaded in this same WebView instead of being handed to an
                    // outside browser.
                    view.loadUrl(url);
                }
                // The app has handled the URL itself, so the WebView must not load it again.
                return true;
            }
        });

        MyWebChromeClient client = new MyWebChromeClient();
        webView.setWebChromeClient(client);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow asks for confirmation; Yes finishes without setting any result.
        switch (item.getItemId()){
            case android.R.id.home:

                new AlertDialog.Builder(this)
                        .setTitle("Confirm?")
                        .setMessage("Do you want to cancel your payment?")
                        .setIcon(R.drawable.ic_dialog_info)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();

                // Returning true marks the Up event as handled, so the superclass does nothing
                // more with it.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back shows the same confirmation; Yes finishes the activity and sets isBack.
        new AlertDialog.Builder(this)
                .setTitle("Confirm?")
                .setMessage("Do you want to cancel your payment?")
                .setIcon(R.drawable.ic_dialog_info)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        isBack = 1;
                    }
                })
                .setNegativeButton("No", null)
                .show();

        if(isBack == 1)
            super.onBackPressed();
    }

    public class MyWebChromeClient extends WebChromeClient {

        /**
         * Returning false leaves JavaScript alerts to the WebView's default handling.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return false;
        }
    }

}
