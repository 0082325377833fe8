/*
 * Asks for an email address, requires it to be non-blank, and posts it to an endpoint URL read
 * from string resources through HTTPJSONParser. The reply is handled by the inner listener, which
 * parses it as ForgetLoginInfo and shows its message in a toast. The toolbar's home button
 * finishes the activity.
 */
package my.com.selverex.view;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.ForgetLoginInfo;
import my.com.selverex.util.HTTPJSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForgetUsername extends AppCompatActivity {

    /**
     * Endpoint URL read from a string resource in onCreate, before the submit listener is
     * attached, so sendUsername never sees it unset.
     */
    private String URL_FORGET_USERNAME;
    private EditText txtEmail;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_username);

        Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);
        setSupportActionBar(toolbar);
        final ActionBar mActionBar = getSupportActionBar();

        // Set ActionBar Properties
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setTitle("Forget Username");

        URL_FORGET_USERNAME = getString(R.string.URL_FORGET_USERNAME);

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank email shows an error toast and sends nothing.
                if (validate()) {
                    sendUsername();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_email_empty), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns false only when the trimmed email is empty. For example, "  a@b  " passes, while "
     * " fails.
     */
    private Boolean validate() {
        String email = txtEmail.getText().toString().trim();

        if(email.equalsIgnoreCase("")) {
            return false;
        }

        return true;
    }

    private void sendUsername() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The trimmed address is sent under the name "emailaddress", the same key the password
        // screen uses.
        params.add(new BasicNameValuePair("emailaddress", txtEmail.getText().toString().trim()));

        // Every valid tap creates a new parser and a new request, with this activity and the flag
        // passed alongside the listener.
        new HTTPJSONParser(params, new ForgetUsernameTaskListener(), this, true).execute(URL_FORGET_USERNAME);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Closes the screen; returning true marks the home item as handled.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Non-static inner class, so it can show toasts through the activity's application context.
     */
    public class ForgetUsernameTaskListener implements HTTPJSONParser.TaskListener {

        @Override
        public void onFinished(String result) {
            // A null result, or one that does not parse as a ForgetLoginInfo (an error page, an
            // empty body), shows nothing. Otherwise its message is shown to the user.
            if (result != null) {
                ForgetLoginInfo rInfo = ForgetLoginInfo.fromJson(result);
                if (rInfo != null)
                    Toast.makeText(getApplicationContext(), rInfo.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
