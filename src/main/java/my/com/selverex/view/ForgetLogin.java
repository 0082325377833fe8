/*
 * Shows a choice between recovering a username and recovering a password, and opens the matching
 * screen when the custom "next" view in the toolbar is tapped. onCreate sets up the toolbar and
 * its click listener first and looks up the radio group afterwards. This order works because the
 * listener reads the radio group only at click time. The toolbar's home button closes the screen.
 */
package my.com.selverex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import my.com.selverex.R;

public class ForgetLogin extends AppCompatActivity {

    /**
     * Radio group whose child order decides the next screen. It is assigned in onCreate and read
     * only inside the "next" click listener.
     */
    RadioGroup rgForgetLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_login);

        // The listener installed here reads rgForgetLogin only when clicked, so assigning the
        // field after this call is enough.
        InitActionBar();

        rgForgetLogin = (RadioGroup) findViewById(R.id.rgForgetLogin);
    }

    private void InitActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);
        setSupportActionBar(toolbar);
        // This is the same action bar that the calls below configure; the custom view is attached
        // to it further down.
        final ActionBar mActionBar = getSupportActionBar();

        // Set ActionBar Properties
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setTitle("Forget Login");

        // Inflate Custom next view
        View mCustomView = LayoutInflater.from(this).inflate(
                R.layout.custom_menu_next, new LinearLayout(this), false);

        // Layout Params
        ActionBar.LayoutParams mLayoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The view is shown only because DISPLAY_SHOW_CUSTOM is among the options set above; RIGHT
        // gravity places it at the trailing edge of the bar.
        mActionBar.setCustomView(mCustomView, mLayoutParams);

        //Action Next
        TextView actionNext = (TextView) mCustomView
                .findViewById(R.id.actionNext);
        actionNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The checked id is converted to a child position, so the choice depends on the
                // order of the buttons in the layout rather than on their ids.
                int selectedId = rgForgetLogin.getCheckedRadioButtonId();
                View checkedButton = rgForgetLogin.findViewById(selectedId);
                int checkedIndex = rgForgetLogin.indexOfChild(checkedButton);
                Intent intentChoice;
                // Position 0 opens the username screen; any other position opens the password
                // screen.
                if(checkedIndex == 0){
                    intentChoice = new Intent(ForgetLogin.this, ForgetUsername.class);
                    startActivity(intentChoice);
                } else {
                    intentChoice = new Intent(ForgetLogin.this, ForgetPassword.class);
                    startActivity(intentChoice);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Closes this screen and returns to the previous one; returning true marks the item as
            // handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
