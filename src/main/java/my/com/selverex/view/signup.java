/*
 * Drives a sign-up screen: it loads a country list and per-country region lists from the server,
 * validates the form, posts the details and then acts on the server's delimited reply. onCreate
 * fires three independent requests (IP geolocation, country list and, through the country spinner,
 * regions), and each request's listener fills spinners and the parallel lists that insertSignup
 * later reads by spinner position. The country spinner listener also records region and
 * country_groupcode, which insertSignup and the request parameters depend on. After a successful
 * reply, the dialog button triggers getUserInfo, whose listener stores the user, branding and
 * currency and logs a sign-up event, and then navigates away.
 */
package my.com.selverex.view;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.CountryListInfo;
import my.com.selverex.classes.application.CurrencyInfo;
import my.com.selverex.classes.application.CurrencyList;
import my.com.selverex.classes.application.IPAddressInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.classes.order.CountryRegionInfo;
import my.com.selverex.util.HTTPGETJSON;
import my.com.selverex.util.HTTPJSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity owns all network callbacks through inner listener classes, so every reply is
 * handled against this instance's views and lists.
 */
public class signup extends AppCompatActivity {

    /**
     * Facebook sign-up prefills name and email; the email field is then disabled, and getUserInfo
     * later reads it back as the lookup key.
     */
    private EditText txtSignupEmail,txtSignupPassword,txtSignupConfirmPassword,txtSignupName, txtSignupHP;
    private TextView HyperLink;
    private Button btnConfirmSignup;
    /**
     * region and country_groupcode are only set by the country spinner's selection listener;
     * bundle_fbid is set from intent extras and is sent as the fbid parameter.
     */
    private String country_name,country_groupcode,region,bundle_fbid,bundle_name,bundle_email
            ,URL_GET_ALL_COUNTRY,URL_GET_STATE,URL_INSERT_SIGNUP,URL_GET_USER_INFO, URL_INSERT_NEW_SIGNUP,URL_INSERT_FB_SIGNUP;
    private Spinner spinnerCountry,spinnerState;
    /**
     * listCountry holds the display names given to the country spinner, and FilterCountry holds
     * the matching objects in the same order, so one spinner position indexes both.
     */
    private List listCountry = new ArrayList();
    private ArrayList<CountryListInfo> FilterCountry = new ArrayList<CountryListInfo>();
    /**
     * Raw list parsed from the country reply; BindCountry copies each entry into listCountry and
     * FilterCountry.
     */
    private List<CountryListInfo> _countryInfo;
    /**
     * Filled from a file in onCreate and searched by group code in storeUserInfo.
     */
    private ArrayList<CurrencyInfo> currencyList = new ArrayList<CurrencyInfo>();
    /**
     * Defaults that storeUserInfo keeps when no currency entry matches the user's group code.
     */
    private String CurrencySymbol = "RM", CurrencyCode = "MYR";
    /**
     * Parallel to the state spinner's items; insertSignup reads the region code at the spinner's
     * selected position.
     */
    private List<CountryRegionInfo> _countryRegionInfo;

    private ClipboardManager myClipboard;
    private ClipData myClip;
    /**
     * Kept as a field so the copy button's listener can read the voucher code shown in the dialog.
     */
    TextView txtVouchercode;
    LinearLayout secVouchercode;
    private CheckBox chkAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.top_tool_bar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        // DISPLAY_HOME_AS_UP shows the up arrow, whose press arrives in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setTitle("Sign Up");
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        // Extras are present when the caller passes Facebook details; otherwise the bundle_ fields
        // stay null.
        Bundle extras = getIntent().getExtras();

        btnConfirmSignup = (Button)findViewById(R.id.btnConfirmSignup);

        txtSignupName =(EditText)findViewById(R.id.txtSignupName);
        txtSignupEmail =(EditText)findViewById(R.id.txtSignupEmail);
        txtSignupPassword =(EditText)findViewById(R.id.txtSignupPassword);
        txtSignupConfirmPassword =(EditText)findViewById(R.id.txtSignupConfirmPassword);
        txtSignupHP =(EditText)findViewById(R.id.txtSignupHP);
        spinnerCountry =(Spinner)findViewById(R.id.spinnerCountry);
        spinnerState =(Spinner)findViewById(R.id.spinnerState);
        chkAgree =(CheckBox) findViewById(R.id.chkAgree);
        URL_GET_ALL_COUNTRY =  getString(R.string.URL_GET_ALL_COUNTRY);
        URL_GET_STATE = getString(R.string.URL_GET_STATE);
        URL_INSERT_SIGNUP = getString(R.string.URL_INSERT_SIGNUP);
        URL_GET_USER_INFO = getString(R.string.URL_GET_USER_INFO);
        URL_INSERT_NEW_SIGNUP = getString(R.string.URL_INSERT_NEW_SIGNUP);
        // Sent first so the geolocation result has the best chance of being stored before
        // BindCountry reads it; both requests are asynchronous, and nothing in this method makes
        // one wait for the other.
        getIPCountry();

        CurrencyList currencyloader = new CurrencyList(getApplicationContext());
        currencyloader.loadFromFile();
        // currencyList is replaced by the loader's list, not merged, so the empty list created at
        // declaration is discarded.
        currencyList = currencyloader.item ;

        // The SDK is initialized here because storeUserInfo later creates an AppEventsLogger to
        // log the sign-up event.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Facebook login details
        if(extras != null){

            // Each key falls back to an empty string when the caller did not pass it.
            bundle_fbid = extras.getString("fbid", "");
            bundle_name = extras.getString("name", "");
            bundle_email = extras.getString("email", "");
        }

        if (bundle_fbid != null && bundle_fbid != ""){

            // Runs before the country request so the form shows the Facebook name and email
            // straight away.
            initFacebookSignup();

        }

        // Starts the chain: the country reply fills the country spinner, and BindCountry then
        // requests regions for the chosen country.
        getCountry();


        btnConfirmSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String err;
                // validate returns an empty string when every check passes, and otherwise returns
                // the first failing message, which is shown as a toast.
                err = validate();
                if(err == "")
                    insertSignup();
                else
                    Toast.makeText(
                            getApplicationContext(),
                            err, Toast.LENGTH_LONG)
                            .show();
            }
        });

        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position,
                                       long id) {

                // Position indexes FilterCountry because it was built in the same order as the
                // spinner's names; each new selection reloads the state spinner through getState.
                getState(FilterCountry.get(position).countrycode.toString());
                // Stored for insertSignup, which sends the region name as state when this value is
                // "STATE" and as county otherwise.
                region = FilterCountry.get(position).region.toString();
                country_groupcode = FilterCountry.get(position).groupcode.toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Terms and conditions text with in-app links
        TextView textAgree = (TextView) findViewById(R.id.txtAgree);
        // Html.fromHtml turns each anchor into a URLSpan covering its link text.
        Spanned sp = Html.fromHtml("I agree to the Printly  <a href='https://www.printly.example/legal-stuff/privacy-policy'>Privacy Policy</a> and <a href='https://www.printly.example/legal-stuff/terms-of-service'>Terms of Service</a>");

        final SpannableStringBuilder sb = new SpannableStringBuilder(sp);

        // Collected before the loop so that adding and removing spans while iterating does not
        // change the set being walked.
        final URLSpan[] urls = sb.getSpans(0, sp.length(), URLSpan.class);
        for(final URLSpan span: urls) {

            int start = sb.getSpanStart(span);
            int end = sb.getSpanEnd(span);
            int flags = sb.getSpanFlags(span);

            // The ClickableSpan reuses the URLSpan's start, end and flags, so the same text stays
            // tappable, but a tap opens WebViewActivity with the link in the "Url" extra.
            sb.setSpan(new ClickableSpan() {
                public void onClick(View view) {

                    Intent i = new Intent(signup.this, WebViewActivity.class);
                    Bundle b = new Bundle();
                    b.putString("Url", span.getURL());
                    i.putExtras(b);

                    startActivity(i);

                }
            }, start, end, flags);

            // Removing the URLSpan leaves only the new ClickableSpan on that range, so the tap is
            // routed to the in-app viewer.
            sb.removeSpan(span);
        }

        textAgree.setText(sb);
        textAgree.setLinksClickable(true);
        // LinkMovementMethod is what dispatches taps to ClickableSpans; without it, the spans
        // render but do nothing.
        textAgree.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initFacebookSignup(){

        // Disabled so the email sent and later used for the user lookup stays the one Facebook
        // supplied.
        txtSignupEmail.setEnabled(false);
        txtSignupEmail.setText(bundle_email);
        txtSignupName.setText(bundle_name);
    }

    /**
     * Checks run in a fixed order and stop at the first failure. Most checks also move focus to
     * the offending field; the password mismatch and empty country checks do not.
     */
    private String validate(){

        // Agreement is checked first, so an unticked box is reported even when every field is
        // empty.
        if(!chkAgree.isChecked()) {
            return "Please indicate that you have read and agree to the Terms and Service and Privacy Policy";
        }
        else if(txtSignupName.getText().toString().trim().equalsIgnoreCase("")){
            txtSignupName.requestFocus();
            return "Name cannot be empty";
        }
        else if(txtSignupEmail.getText().toString().trim().equalsIgnoreCase("")){
            txtSignupEmail.requestFocus();
            return "Email cannot be empty";
        }
        else if(!isValidEmail(txtSignupEmail.getText().toString().trim())){
            txtSignupEmail.requestFocus();
            return "Invalid Email Format";
        }
        else if(txtSignupPassword.getText().toString().trim().equalsIgnoreCase("")){
            txtSignupPassword.requestFocus();
            return "Password cannot be empty";
        }
        else if(txtSignupConfirmPassword.getText().toString().trim().equalsIgnoreCase("")){
            txtSignupConfirmPassword.requestFocus();
            return "Confirm password cannot be empty";
        }
        else if(!txtSignupConfirmPassword.getText().toString().trim().equals(txtSignupPassword.getText().toString().trim())){
            return "Password not match";
        }
        else if(txtSignupHP.getText().toString().trim().equalsIgnoreCase("")){
            txtSignupHP.requestFocus();
            return "Mobile No. cannot be empty";
        }
        else if(spinnerCountry.getSelectedItem()==null){
            return "Country cannot be empty";
        }

        return "";
    }

    /**
     * Only called after validate passes, so the country spinner has a selection and the text
     * fields are non-empty.
     */
    private void insertSignup(){

        String name,email,password,HP,country,state="",regionCode="",fbid = "";
        // -1 marks a failed package lookup; in that case the later check sends no request at all.
        int versionCode = -1;
        String county = "";

        name = txtSignupName.getText().toString().trim();
        email = txtSignupEmail.getText().toString().trim();
        password = txtSignupPassword.getText().toString().trim();
        HP = txtSignupHP.getText().toString().trim();

        country = spinnerCountry.getSelectedItem().toString();
        // A null bundle_fbid (no Facebook extras) is sent as an empty fbid.
        fbid = bundle_fbid != null ? bundle_fbid:"";

        // The selected region goes to "state" or "county" depending on the country's region type
        if(region.equalsIgnoreCase("STATE")){

            // When the state spinner is hidden, the country has no region list, so both the code
            // and the name are sent empty. For example, with region "STATE" and "Selangor"
            // selected, state carries the name, county stays empty, and regionCode comes from the
            // matching _countryRegionInfo entry.
            regionCode = spinnerState.getVisibility() == View.VISIBLE ? _countryRegionInfo.get(spinnerState.getSelectedItemPosition()).regioncode : "";
            state = spinnerState.getVisibility() == View.VISIBLE ? spinnerState.getSelectedItem().toString() : "";
            county = "";

        }
        else{

            // Same lookup as above, but the selected name goes into county, and state keeps its
            // initial empty value.
            regionCode = spinnerState.getVisibility() == View.VISIBLE ? _countryRegionInfo.get(spinnerState.getSelectedItemPosition()).regioncode : "";
            county = spinnerState.getVisibility() == View.VISIBLE ? spinnerState.getSelectedItem().toString() : "";
        }



        List<NameValuePair> param = new ArrayList<NameValuePair>();

        // The email is sent twice, as both the login and the emailaddress parameter.
        param.add(new BasicNameValuePair("login", email));
        param.add(new BasicNameValuePair("name", name));
        param.add(new BasicNameValuePair("pw", password));
        param.add(new BasicNameValuePair("emailaddress", email));
        param.add(new BasicNameValuePair("hp", HP));
        param.add(new BasicNameValuePair("state", state));
        param.add(new BasicNameValuePair("regioncode", regionCode));
        param.add(new BasicNameValuePair("country", country));
        // Position-based lookup relies on FilterCountry being in the same order as the spinner's
        // names.
        param.add(new BasicNameValuePair("countrycode", FilterCountry.get(spinnerCountry.getSelectedItemPosition()).countrycode));
        param.add(new BasicNameValuePair("fbid", fbid));
        param.add(new BasicNameValuePair("GroupCode", country_groupcode));
        param.add(new BasicNameValuePair("region", region));
        param.add(new BasicNameValuePair("county", county));

        // App versions above 110 use the new signup endpoint
        try {

            // Looks up this app's own package through this activity's component to read its
            // manifest version code.
            ComponentName comp = new ComponentName(this, getClass());
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }

        if(versionCode != -1){

            // Version 111 and above post to URL_INSERT_NEW_SIGNUP, and 110 or below post to
            // URL_INSERT_SIGNUP. In both cases the fbid branches issue the same request, and the
            // Facebook id travels only as a parameter.
            if(versionCode > 110){

                if(fbid != ""){

                    InsertSignupTaskListener listener  = new InsertSignupTaskListener();
                    new HTTPJSONParser(param,listener,this,true).execute(URL_INSERT_NEW_SIGNUP);
                }
                else{

                    InsertSignupTaskListener listener  = new InsertSignupTaskListener();
                    new HTTPJSONParser(param,listener,this,true).execute(URL_INSERT_NEW_SIGNUP);
                }
            }
            else{

                if(fbid != ""){

                    InsertSignupTaskListener listener  = new InsertSignupTaskListener();
                    new HTTPJSONParser(param,listener,this,true).execute(URL_INSERT_SIGNUP);
                }
                else{

                    InsertSignupTaskListener listener  = new InsertSignupTaskListener();
                    new HTTPJSONParser(param,listener,this,true).execute(URL_INSERT_SIGNUP);
                }
            }
        }
    }

    /**
     * Parses a reply whose fields are separated by "*". A first field of "1" means success, "2"
     * opens a cancelable title-and-message dialog, and anything else is split on commas, with the
     * second piece shown as a toast.
     */
    private void signupReturn(String msg){

        // The "*" is escaped because split takes a regular expression; for example, "1*Welcome"
        // gives ["1", "Welcome"].
        String []signupReturn = msg.split("\\*");

        if(signupReturn[0].equals("1")){

            // A "^" in the message marks a voucher reply with four fields: message, voucher code,
            // expiry text and a navigation command. For example, "Hi^V10^soon^3||T1||4" shows V10
            // and later opens ThemeCategory with photo quantity 4.
            if(signupReturn[1].contains("^")){

                String[] voucherInfo = signupReturn[1].split("\\^");
                final String url = voucherInfo[3];

                final Dialog msgDialog = new Dialog(signup.this, R.style.DialogNoTitle);
                msgDialog.setContentView(R.layout.dialog_msg_signup);
                // The dialog cannot be dismissed except through its button, so the user-info
                // request and the navigation always follow.
                msgDialog.setCancelable(false);
                msgDialog.setCanceledOnTouchOutside(false);

                TextView msgText   = (TextView)msgDialog.findViewById(R.id.text);
                // The server sends a literal backslash followed by n, and it is turned into a real
                // line break here.
                msgText.setText(voucherInfo[0].replace("\\n",System.getProperty("line.separator")));

                txtVouchercode = (TextView)msgDialog.findViewById(R.id.txtVoucher);
                txtVouchercode.setText(voucherInfo[1]);

                TextView txtExpiryDate   = (TextView)msgDialog.findViewById(R.id.txtEnddate);
                txtExpiryDate.setText("Expiry date: " + voucherInfo[2]);

                ImageButton btnCopy = (ImageButton) msgDialog.findViewById(R.id.btnCopy);
                btnCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String text = txtVouchercode.getText().toString();

                        // The clip is plain text labelled "text" and holds exactly the voucher
                        // code shown in the dialog.
                        myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        myClip = ClipData.newPlainText("text", text);
                        myClipboard.setPrimaryClip(myClip);

                        Toast.makeText(getApplicationContext(), "Voucher Code Copied", Toast.LENGTH_SHORT).show();
                    }
                });

                Button btnStart = (Button) msgDialog.findViewById(R.id.btnStart);
                btnStart.setText("Start Project");

                btnStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user-info request is asynchronous, so navigation to the product page
                        // starts without waiting for the user to be stored.
                        getUserInfo();
                        goPage(url);

                        msgDialog.dismiss();
                    }

                });
                msgDialog.show();

            }
            else{
                final Dialog msgDialog = new Dialog(signup.this, R.style.DialogNoTitle);
                msgDialog.setContentView(R.layout.dialog_msg_signup);
                msgDialog.setCanceledOnTouchOutside(false);
                msgDialog.setCancelable(false);

                TextView msgText   = (TextView)msgDialog.findViewById(R.id.text);
                msgText.setText(signupReturn[1].replace("\\n",System.getProperty("line.separator")));

                LinearLayout secVoucher = (LinearLayout) msgDialog.findViewById(R.id.SecVoucher);
                // Without a voucher, the voucher row is hidden, and the same layout shows only the
                // message and the button.
                secVoucher.setVisibility(View.GONE);

                Button btnStart = (Button) msgDialog.findViewById(R.id.btnStart);
                btnStart.setText("Get Started");

                btnStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getUserInfo();
                        goLanding();

                        msgDialog.dismiss();
                    }



                });

                msgDialog.show();

            }
        }
        else if (signupReturn[0].equals("2")){

            final Dialog msgDialog = new Dialog(signup.this, R.style.DialogNoTitle);
            msgDialog.setContentView(R.layout.dialog_msg_signup);
            // Unlike the success dialogs, this one can be dismissed by back or by an outside
            // touch, and it has no button.
            msgDialog.setCancelable(true);
            msgDialog.setCanceledOnTouchOutside(true);

            // Title and message separated by "^"
            String []signupReturn1 = signupReturn[1].split("\\^");

            TextView txtTitle   = (TextView)msgDialog.findViewById(R.id.txtTitle);
            // Index 0 is the title and index 1 is the body; for example, "2*Oops^Email in use"
            // shows the title "Oops" and the body "Email in use".
            txtTitle.setText(signupReturn1[0].replace("\\n",System.getProperty("line.separator")));


            TextView msgText   = (TextView)msgDialog.findViewById(R.id.text);
            msgText.setText(signupReturn1[1].replace("\\n",System.getProperty("line.separator")));

            LinearLayout secVoucher = (LinearLayout) msgDialog.findViewById(R.id.SecVoucher);
            secVoucher.setVisibility(View.GONE);

            Button btnStart = (Button) msgDialog.findViewById(R.id.btnStart);
            btnStart.setVisibility(View.GONE);

            msgDialog.show();
        }
        else{

            // The whole reply is split on commas rather than "*"; for example, "0,Email exists"
            // shows "Email exists".
            String []signupReturn1 = msg.split("\\,");

            Toast.makeText(
                    getApplicationContext(),
                    signupReturn1[1], Toast.LENGTH_SHORT)
                    .show();
        }

    }

    // Opens the Home page
    private void goLanding(){

        // The progress dialog is non-cancelable and is dismissed from the thread right after
        // Landing is started with "action_home" as the fragment to load.
        final ProgressDialog dialog = ProgressDialog.show(signup.this, "", "Loading...");
        dialog.setCancelable(false);

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                Intent i = new Intent(getApplicationContext(), Landing.class);
                i.putExtra("frgToLoad", "action_home");
                startActivity(i);
                dialog.dismiss();
            }};
        thread.start();


    }

    private void getCountry(){

        // The country list request carries no parameters.
        ArrayList<NameValuePair> info = new ArrayList<NameValuePair>();

        CountryTaskListener listener  = new CountryTaskListener();

        new HTTPJSONParser(info,listener,this,true).execute(URL_GET_ALL_COUNTRY);
    }

    private void getState(String countryCode){

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        StateTaskListener listener  = new StateTaskListener();
        // The region list is keyed only by country code; BindState handles the reply.
        param.add(new BasicNameValuePair("countrycode", countryCode));

        new HTTPJSONParser(param,listener,this,true).execute(URL_GET_STATE);

    }

    private void getUserInfo(){

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        UserInfoTaskListener listener  = new UserInfoTaskListener();

        // Looks the user up by the trimmed email from the form, which is the same value sent as
        // login and emailaddress in insertSignup.
        param.add(new BasicNameValuePair("emailaddress", txtSignupEmail.getText().toString().trim()));
        // Unlike the other requests in this class, this one passes false as the parser's fourth
        // argument.
        new HTTPJSONParser(param,listener,this, false).execute(URL_GET_USER_INFO);

    }

    /**
     * Called only for an active user, as checked in UserInfoTaskListener. It persists the user,
     * logs the sign-up event and, when currencies were loaded, stores branding for the selected
     * country.
     */
    private void storeUserInfo(UserInfo userInfo){

        //Store user info
        UserInfo storedUser = new UserInfo(this);
        storedUser.store(userInfo);

        //Store country information
        BrandingInfo branding = new BrandingInfo(this);

        Calendar cal = Calendar.getInstance();
        // hh with a gives 12-hour time with an AM/PM marker, so a time of 14:05:09 is written as
        // 02:05:09 PM.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        String strDate =sdf.format(cal.getTime());
        AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
        Bundle params = new Bundle();
        params.putInt("userid", userInfo.id);
        params.putString("useremailaddress", userInfo.emailaddress);
        params.putString("userbranding", userInfo.groupcode);
        params.putString("dateaction", strDate);

        // The event is named "mb_sign_up" and carries the user id, email, group code and local
        // timestamp.
        logger.logEvent("mb_sign_up", params);


        // With an empty currency list, branding is not stored at all, not even with the default
        // currency.
        if (currencyList.size() > 0){

            try{

                for(int i = 0; i < currencyList.size(); i++){

                    // The first currency whose group code matches, ignoring case, wins. If none
                    // matches, CurrencySymbol and CurrencyCode keep their previous values, which
                    // start as RM and MYR.
                    if(currencyList.get(i).groupcode.equalsIgnoreCase(userInfo.groupcode)){

                        CurrencySymbol = currencyList.get(i).symbol;
                        CurrencyCode = currencyList.get(i).currencycode;
                        break;
                    }
                }
                // Stores the group code, the selected country's code and display name, and the
                // chosen currency. It reads the country spinner's current selection, which may
                // differ from the country the user signed up with if it was changed since.
                branding.store(userInfo.groupcode,FilterCountry.get(spinnerCountry.getSelectedItemPosition()).countrycode,spinnerCountry.getSelectedItem().toString(),CurrencySymbol,CurrencyCode);

            }
            catch (Exception e){
                // No country selected
            }
        }

    }

    private void getIPCountry()
    {

        ArrayList<NameValuePair> info = new ArrayList<NameValuePair>();
        IPCountryTaskListener listener  = new IPCountryTaskListener();
        // Plain GET to an IP geolocation service; the reply is parsed and stored by
        // IPCountryTaskListener.
        new HTTPGETJSON(info,listener,this,true).execute("https://freegeoip.net/json/");

    }

    /**
     * A null result is the failure signal from the parser; it shows the shared connection-error
     * toast, and the country spinner stays empty.
     */
    public class CountryTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {

            if(result != null){

                BindCountry(result);
            }
            else
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.err_connection_display), Toast.LENGTH_LONG)
                        .show();
        }
    }

    /**
     * On failure, the state spinner keeps whatever regions it showed before.
     */
    public class StateTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {

            if(result != null){

                BindState(result);
            }
            else
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.err_connection_display), Toast.LENGTH_LONG)
                        .show();
        }
    }

    /**
     * Hands any non-null reply to signupReturn; a null reply shows only a toast and leaves the
     * form as it was, so the user can try again.
     */
    public class InsertSignupTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {

            if(result != null){

                signupReturn(result);
            }
            else
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.err_connection_display), Toast.LENGTH_LONG)
                        .show();

        }
    }

    public class UserInfoTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {

            if(result != null){

                Gson gson = new Gson();
                UserInfo userInfo = null;
                Type type = new TypeToken<UserInfo>(){}.getType();
                // Parses the whole reply as one user object.
                userInfo = gson.fromJson(result, type);

                try{
                    // Any exception here, such as a null user from an unusable reply, shows the
                    // connection-error toast; inactive users are silently not stored.
                    if(userInfo.active == 1){

                        storeUserInfo(userInfo);

                    }
                }
                catch(Exception ex){
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.err_connection_display), Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.err_connection_display), Toast.LENGTH_LONG)
                        .show();
        }
    }

    public class IPCountryTaskListener implements HTTPGETJSON.TaskListener {
        @Override
        public void onFinished(String result) {

            // A null result is ignored without a message, and BindCountry then works with whatever
            // IP data was stored before.
            if(result != null){

                Gson gson = new Gson();
                IPAddressInfo ipAddressInfo = null;
                Type type = new TypeToken<IPAddressInfo>(){}.getType();
                ipAddressInfo = gson.fromJson(result, type);

                storeIPInfo(ipAddressInfo);

            }
        }
    }

    /**
     * Fills the country spinner, then chooses the starting country from stored geolocation data
     * and requests that country's regions. It appends to the lists, which are filled once because
     * getCountry runs only from onCreate.
     */
    private void BindCountry(String result){

        Gson gson = new Gson();
        Type listType = new TypeToken<List<CountryListInfo>>(){}.getType();

        _countryInfo = gson.fromJson(result, listType);

        for(int i = 0; i < _countryInfo.size(); i++){

            listCountry.add(_countryInfo.get(i).name);
            FilterCountry.add(_countryInfo.get(i));
        }

        IPAddressInfo geoLocate = new IPAddressInfo(getApplicationContext());

        // country_name is read after get(), so preselection depends on what storeIPInfo saved
        // before this reply arrived.
        geoLocate.get();

        populateSpinner(spinnerCountry, listCountry);

        // Preselect the country detected from the IP address
        if(geoLocate.country_name != "") {

            // getIndex returns 0 both for no match and for a match on the first entry; either way
            // the else branch below leaves the default selection and requests regions for the
            // fixed code "WM".
            int index = getIndex(spinnerCountry, geoLocate.country_name);
            if(index != 0) {

                // setSelection also fires the spinner listener, which sets region and
                // country_groupcode for this country.
                spinnerCountry.setSelection(index);
                getState(FilterCountry.get(index).countrycode);

            }else {

                getState("WM");
            }
        }
        else {
            getState("WM");
        }

    }

    private void BindState(String result){

        Gson gson = new Gson();
        Type listType = new TypeToken<List<CountryRegionInfo>>(){}.getType();
        List<String>list = new ArrayList<String>();
        // Gson yields null for an input such as JSON null, which is treated as a country with no
        // region list.
        _countryRegionInfo = gson.fromJson(result, listType);

        // No regions for this country
        if(_countryRegionInfo != null) {
            for (int i = 0; i < _countryRegionInfo.size(); i++) {

                list.add(_countryRegionInfo.get(i).regionname);
            }

            // Visibility is the flag insertSignup reads to decide whether to send a region code
            // and name.
            spinnerState.setVisibility(View.VISIBLE);
            populateSpinner(spinnerState, list);
        }
        else{

            // INVISIBLE hides the spinner but keeps its space, so the layout does not shift, and
            // insertSignup then sends empty region values.
            spinnerState.setVisibility(View.INVISIBLE);
        }


    }

    private void populateSpinner(Spinner spinner, List list) {
        // A new adapter replaces any previous items, so switching country fully replaces the
        // region list instead of adding to it.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_black_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

    }

    /**
     * Returns the first position whose item text equals myString, ignoring case. It returns 0 when
     * nothing matches or when the spinner throws; for example, "malaysia" matches "Malaysia"
     * wherever it sits in the list.
     */
    private int getIndex(Spinner spinner, String myString){

        int index = 0;
        try {

            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                    index = i;
                    break;
                }
            }
        }catch (Exception ex){

        }
        return index;
    }

    private void storeIPInfo(IPAddressInfo ipAddressInfo){

        //Store IP information
        IPAddressInfo objInfo = new IPAddressInfo(this);
        objInfo.store(ipAddressInfo);
    }

    @Override
    public boolean onNavigateUp()
    {
        // Pops the back stack when the up button is pressed
        FragmentManager fm = getFragmentManager();

        // Fragment back-stack entries are popped one per up press, and the activity is left only
        // when the stack is empty.
        if (fm.getBackStackEntryCount() > 0)
        {
            fm.popBackStack();
        } else
        {
            super.onBackPressed();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home/Up closes this screen
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:

                // The home arrow closes the activity directly, without going through onNavigateUp.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * The command is split on "||", and the first field picks the target. "1" needs five fields:
     * category, size, name and a sub-product flag. "2" needs four: category, a main-category flag
     * and a sub-product flag. "3" needs a product code and an integer photo quantity. Any other
     * first field opens nothing.
     */
    private void goPage(String cmd){

        String[] parm = cmd.split("\\|\\|");

        if(parm[0].equals("1")) {

            Bundle bundle = new Bundle();
            Intent i = new Intent(getApplicationContext(), ProductList.class);

            bundle.putString("productCategoryCode", parm[1]);
            bundle.putString("productSize", parm[2]);
            bundle.putString("productName", parm[3]);
            // A flag is true only when the text is exactly "true"; any other text, including
            // "TRUE", gives false.
            bundle.putBoolean("isSubProduct",parm[4].equals("true"));

            i.putExtras(bundle);
            startActivity(i);
        }
        else if(parm[0].equals("2")){

            Bundle bundle = new Bundle();
            Intent i = new Intent(getApplicationContext(), ProductSizeList.class);

            bundle.putString("productCategoryCode", parm[1]);
            bundle.putBoolean("IsMainCategory", parm[2].equals("true"));
            bundle.putBoolean("isSubProduct",parm[3].equals("true"));

            i.putExtras(bundle);
            startActivity(i);
        }
        else if(parm[0].equals("3")){

            Bundle bundle = new Bundle();
            Intent i = new Intent(getApplicationContext(), ThemeCategory.class);

            bundle.putString("ProductCode", parm[1]);
            // parseInt throws NumberFormatException when the quantity field is not a plain
            // integer.
            bundle.putInt("photoQuantity", Integer.parseInt(parm[2]));

            i.putExtras(bundle);
            startActivity(i);
        }
    }
}
