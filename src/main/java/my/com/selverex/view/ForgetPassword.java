/*
 * Collects a username and an email address, checks that both are non-blank, and posts them to an
 * endpoint URL read from string resources through HTTPJSONParser. The server's reply goes to the
 * inner listener, which parses it as ForgetLoginInfo and shows its message in a toast. The
 * toolbar's home button closes the screen.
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

public class ForgetPassword extends AppCompatActivity {

    /**
     * Endpoint URL loaded from a string resource in onCreate. It is set before the submit listener
     * can fire, so sendPassword always sees it.
     */
    private String URL_FORGET_PASSWORD;
    private EditText txtEmail;
    private EditText txtUsername;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);
        setSupportActionBar(toolbar);
        final ActionBar mActionBar = getSupportActionBar();

        // Set ActionBar Properties
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setTitle("Forget Password");

        URL_FORGET_PASSWORD = getString(R.string.URL_FORGET_PASSWORD);

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtUsername = (EditText) findViewById(R.id.txtUsername);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invalid input shows an error toast and sends nothing.
                if (validate()) {
                    sendPassword();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_email_username_empty), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns false when either field is blank after trimming. For example, an email of "   "
     * trims to "" and fails. Comparing to "" with equalsIgnoreCase behaves like an emptiness check
     * here.
     */
    private Boolean validate() {
        String email = txtEmail.getText().toString().trim();
        String username = txtUsername.getText().toString().trim();

        if (email.equalsIgnoreCase("") || username.equalsIgnoreCase("")) {
            return false;
        }

        return true;
    }

    private void sendPassword() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The values are trimmed again so that what is sent matches what validate checked.
        // "username" and "emailaddress" are the parameter names the server receives.
        params.add(new BasicNameValuePair("username", txtUsername.getText().toString().trim()));
        params.add(new BasicNameValuePair("emailaddress", txtEmail.getText().toString().trim()));

        // Each valid tap builds a new parser and starts a new request. The listener, this activity
        // and the flag are passed in, and the URL is the execute argument.
        new HTTPJSONParser(params, new ForgetPasswordTaskListener(), this, true).execute(URL_FORGET_PASSWORD);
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
     * Inner (non-static) class, so onFinished can reach the enclosing activity's
     * getApplicationContext.
     */
    public class ForgetPasswordTaskListener implements HTTPJSONParser.TaskListener {

        @Override
        public void onFinished(String result) {
            // A null result, or one that is not a ForgetLoginInfo JSON object (an error page, an
            // empty body), shows nothing. Otherwise its message is shown as received.
            if (result != null) {
                ForgetLoginInfo rInfo = ForgetLoginInfo.fromJson(result);
                if (rInfo != null)
                    Toast.makeText(getApplicationContext(), rInfo.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
