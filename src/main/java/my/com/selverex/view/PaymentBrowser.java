package my.com.selverex.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.HTTPJSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Waits for the user's Selverex credit to cover the amount. When the check returns "true", it
 * finishes with RESULT_OK.
 */
public class PaymentBrowser extends AppCompatActivity {
    private Button btnProceed;
    private Double amount;
    private String URL_CHECK_SELVEREX_CREDIT;
    private Boolean showLoad;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_browser);

        Toolbar toolbar = (Toolbar)findViewById(R.id.top_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        btnProceed=(Button) findViewById(R.id.btnProceed);
        // A missing "Amount" extra reads as 0.0.
        amount = extras.getDouble("Amount");
        URL_CHECK_SELVEREX_CREDIT = getString(R.string.URL_CHECK_SELVEREX_CREDIT);

        // The first automatic check runs 15 seconds after creation.
        scheduleCheckStatus();

        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkSelverexCredit(true);
            }
        });

    }

    /**
     * Each automatic check is scheduled once. Only a non-"true" answer to a background check
     * schedules the next one, so polling repeats every 15 seconds until credit suffices or the
     * screen is gone.
     */
    private void scheduleCheckStatus(){

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkSelverexCredit(false);
            }
        }, 15000);
    }

    /**
     * showLoad true means the user pressed Proceed. false means a background poll.
     */
    private void checkSelverexCredit(Boolean showLoad){
        UserInfo userInfo = new UserInfo(getApplicationContext());
        userInfo.get();

        // Kept in a field, from which the listener made below takes its own copy, to decide
        // between a toast and another poll when the response arrives.
        this.showLoad=showLoad;

        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("amount", amount.toString()));
        nameValuePair.add(new BasicNameValuePair("userid", userInfo.id.toString()));
        new HTTPJSONParser(nameValuePair, new CheckSelverexCreditTaskListener(), this, showLoad).execute(URL_CHECK_SELVEREX_CREDIT);
    }

    public class CheckSelverexCreditTaskListener implements HTTPJSONParser.TaskListener{
        // Each check keeps its own kind, so a poll and a manual check running together don't swap.
        private final Boolean showLoad = PaymentBrowser.this.showLoad;

        @Override
        public void onFinished(String result) {

            if(result != null)
            {
                // Any casing of "true" counts as enough credit. A null result neither toasts nor
                // reschedules, so polling stops there.
                if (result.equalsIgnoreCase("true")) {
                    Intent intent=new Intent();
                    setResult(RESULT_OK,intent);
                    finish();
                }
                else {
                    // A failed manual check only shows a toast. A failed poll schedules the next
                    // check, unless the screen is gone.
                    if (showLoad == true)
                        Toast.makeText(getApplicationContext(), getString(R.string.err_selverex_credit_insufficient), Toast.LENGTH_LONG).show();
                    else if (!isDestroyed())
                        scheduleCheckStatus();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen is gone: the waiting poll is dropped.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            //Back button click
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

}
