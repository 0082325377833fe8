/*
 * Declares a WebViewClient that overrides nothing, so it keeps the default page-loading behavior.
 */
package my.com.selverex.view;

import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {

}
