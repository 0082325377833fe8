package my.com.selverex.view;

import android.os.Bundle;

import my.com.selverex.R;

/**
 * Live chat with support: the URL_LIVE_CHAT page, shown as WebViewActivity shows its Url.
 */
public class LiveChat extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("Url", getString(R.string.URL_LIVE_CHAT));
        super.onCreate(savedInstanceState);
    }
}
