/*
 * Runs a sign-in screen where two login routes lead to the same result. Typed username and
 * password are checked for blanks and sent to the check-login URL. A Facebook login instead
 * fetches the Graph "me" profile and sends its email and id to the Facebook check URL. A status of
 * "1" from either reply calls getUserInfo, whose listener stores the user, logs an event, sets
 * branding and currency, subscribes to a messaging topic, requests a sign-up gift and opens
 * Landing. Views, URLs, the currency list and callbackManager are all set in onCreateView, so
 * clicks and onActivityResult depend on it having run.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.CurrencyInfo;
import my.com.selverex.classes.application.CurrencyList;
import my.com.selverex.classes.application.GiftInfo;
import my.com.selverex.classes.application.SignInInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen supporting username/password and Facebook login.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends Fragment implements AppCompatCallback {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Created in onCreateView and fed by onActivityResult, so the Facebook login result reaches
     * the callback registered with LoginManager.
     */
    CallbackManager callbackManager;
    /**
     * Filled by the Graph callback and read again by FBLoginTaskListener when the server answers
     * status "2".
     */
    private String fbID, fbName;
    private Button btnLogin;
    private TextView btnForgetLogin, btnSignup;
    private EditText txtLoginUser, txtLoginPassword;
    private BrandingInfo _brandinginfo;
    /**
     * Replaced in onCreateView by the list loaded from file; storeUserInfo searches it for the
     * user's group code.
     */
    private ArrayList<CurrencyInfo> currencyList = new ArrayList<CurrencyInfo>();
    /**
     * Fallback currency stored with the branding when no entry in currencyList matches the group
     * code; a match overwrites both fields.
     */
    private String CurrencySymbol = "RM";
    private String CurrencyCode = "MYR";
    /**
     * Read from string resources in onCreateView, so a request sent before the view exists would
     * use null URLs.
     */
    private String URL_CHECK_LOGIN, URL_CHECK_FB_LOGIN, URL_GET_USER_INFO, URL_GET_FREESIGNUPGIFT;
    //Facebook SDK
    List<String> permissions = new ArrayList<String>();
    private LoginButton loginButton;
    private String emailAddress;
    private static final String TAG = "MainFragment";

    /**
     * Lets this fragment install its own Toolbar as a support action bar, with this class acting
     * as the AppCompatCallback.
     */
    private AppCompatDelegate delegate;
    // The gift reply can arrive after Login has finished, when getActivity() is null.
    private Context appContext;

    public MainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are currently ignored.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance(String param1, String param2) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate must exist and receive onCreate before onCreateView uses it for the
        // toolbar.
        delegate=AppCompatDelegate.create(getActivity(),this);
        appContext = getActivity().getApplicationContext();
        delegate.onCreate(savedInstanceState);


        // Runs in onCreate, which comes before onCreateView inflates the layout that holds the
        // LoginButton.
        FacebookSdk.sdkInitialize(getActivity());

        AppEventsLogger.activateApp(getContext());


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.login, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.top_tool_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        delegate.setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran just above.
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        delegate.getSupportActionBar().setHomeButtonEnabled(true);
        delegate.getSupportActionBar().setTitle("Sign In");

        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnSignup = (TextView) view.findViewById(R.id.btnSignup);
        btnForgetLogin = (TextView) view.findViewById(R.id.btnForgetLogin);
        txtLoginUser = (EditText) view.findViewById(R.id.txtLoginUser);
        txtLoginPassword = (EditText) view.findViewById(R.id.txtLoginPassword);
        loginButton = (LoginButton) view.findViewById(R.id.login_button);
        // Asking for the email permission is what lets the Graph reply carry the "email" field
        // that onSuccess reads.
        loginButton.setReadPermissions("email");
        // Binding the button to this fragment routes the login result to this fragment's
        // onActivityResult.
        loginButton.setFragment(this);

        URL_CHECK_LOGIN = getString(R.string.URL_CHECK_LOGIN);
        URL_GET_USER_INFO = getString(R.string.URL_GET_USER_INFO);
        URL_CHECK_FB_LOGIN = getString(R.string.URL_CHECK_FB_LOGIN);
        URL_GET_FREESIGNUPGIFT = getString(R.string.URL_GET_FREESIGNUPGIFT);

        _brandinginfo = new BrandingInfo(getActivity());
        _brandinginfo.get();
        CurrencyList cur = new CurrencyList(getActivity());
        cur.loadFromFile();
        // The loaded items replace the empty list the field started with.
        currencyList = cur.item;

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signupPage = new Intent(getActivity(), signup.class);
                startActivity(signupPage);
                // Finishing the host activity means backing out of sign-up does not return to this
                // screen.
                getActivity().finish();
            }
        });

        btnForgetLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the sign-up link, the host activity stays open here, so backing out of
                // ForgetLogin returns to sign-in.
                Intent ForgetPage = new Intent(getActivity(), ForgetLogin.class);
                startActivity(ForgetPage);
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only when neither field is blank after trimming is a request sent; otherwise a
                // toast is shown and nothing leaves the device.
                if (validateInput() == true) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), "Username and password cannot be empty.", Toast.LENGTH_LONG).show();
                }
            }
        });


        callbackManager =
                CallbackManager.Factory.create();

        // The callback is registered with the LoginManager singleton through callbackManager, so
        // it fires only once onActivityResult forwards the result.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        Profile profile = Profile.getCurrentProfile();
                        // getString throws JSONException when a field is absent, for example when
                        // email was not granted; the catch then skips checkFBLogin and the user
                        // sees nothing.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.v("LoginActivity Response ", response.toString());

                                try {
                                    fbName = object.getString("name");
                                    emailAddress = object.getString("email");
                                    fbID = object.getString("id");

                                    Log.i(TAG, "User ID :" + fbID);
                                    Log.i(TAG, "Name : " + fbName);
                                    Log.i(TAG, "Email :" + emailAddress);

                                    checkFBLogin(emailAddress, fbID);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        Bundle parameters = new Bundle();
                        // Five fields are requested, but only id, name and email are read in
                        // onCompleted.
                        parameters.putString("fields", "id,name,email,gender, birthday");
                        request.setParameters(parameters);
                        // Returns at once; the server check happens later, inside onCompleted.
                        request.executeAsync();


                    }


                    // A cancelled Facebook login leaves the screen unchanged, with no message.
                    @Override
                    public void onCancel() {

                    }

                    // A Facebook error is likewise dropped without a message.
                    @Override
                    public void onError(FacebookException exception) {

                    }
                });


        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Without this forward the Facebook callback above would never run.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns false if either field is blank after trimming; a username of three spaces trims to
     * "" and fails.
     */
    private boolean validateInput() {
        boolean flag = true;

        if (txtLoginUser.getText().toString().trim().equalsIgnoreCase("")) {
            flag = false;
        } else if (txtLoginPassword.getText().toString().trim().equalsIgnoreCase("")) {
            flag = false;
        }
        return flag;
    }

    /**
     * Both values are trimmed before sending, so a password's leading or trailing spaces are not
     * sent.
     */
    private void checkLogin() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("Login", txtLoginUser.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("Pw", txtLoginPassword.getText().toString().trim()));
        // The reply comes back through LoginTaskListener.onFinished.
        new HTTPJSONParser(nameValuePairs, new LoginTaskListener(), getActivity(), true).execute(URL_CHECK_LOGIN);
    }

    /**
     * Reply comes back through FBLoginTaskListener.onFinished.
     */
    private void checkFBLogin(String emailaddress, String fbid) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("emailaddress", emailaddress));
        nameValuePairs.add(new BasicNameValuePair("fbid", fbid));
        new HTTPJSONParser(nameValuePairs, new FBLoginTaskListener(), getActivity(), true).execute(URL_CHECK_FB_LOGIN);
    }

    /**
     * Shared next step for both login routes, keyed by the email in the server's reply rather than
     * by what the user typed.
     */
    private void getUserInfo(String emailaddress) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("emailaddress", emailaddress));
        new HTTPJSONParser(nameValuePairs, new UserInfoTaskListener(), getActivity(), true).execute(URL_GET_USER_INFO);
    }

    /**
     * A null result is treated as a connection failure and shown as the connection error string; a
     * parsed status of "1" continues to getUserInfo, and any other status shows the server's
     * message.
     */
    public class LoginTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {
            if (result != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<SignInInfo>() {
                }.getType();
                SignInInfo rs = gson.fromJson(result, type);
                if (rs.status.equalsIgnoreCase("1")) {
                    getUserInfo(rs.emailaddress);
                } else {
                    Toast.makeText(getActivity(), rs.message, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_connection_display), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Status "1" continues like a normal login, "2" opens sign-up prefilled, and anything else
     * shows the server's message. A null result is ignored silently here, unlike in
     * LoginTaskListener.
     */
    public class FBLoginTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {
            if (result != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<SignInInfo>() {
                }.getType();
                SignInInfo rs = gson.fromJson(result, type);
                if (rs.status.equalsIgnoreCase("1")) {
                    getUserInfo(rs.emailaddress);
                } else if (rs.status.equalsIgnoreCase("2")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("fbid", fbID);
                    bundle.putString("name", fbName);
                    // The email comes from the server reply, while fbid and name come from the
                    // earlier Graph callback.
                    bundle.putString("email", rs.emailaddress);
                    Intent signupPage = new Intent(getActivity(), signup.class);
                    signupPage.putExtras(bundle);
                    // The host activity is not finished, so backing out of sign-up returns here.
                    startActivity(signupPage);
                } else {
                    Toast.makeText(getActivity(), rs.message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Stores the user first, then requests the gift without waiting for it, then opens Landing.
     * The gift reply may therefore arrive after this screen has closed.
     */
    public class UserInfoTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {
            if (result != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<UserInfo>() {
                }.getType();
                UserInfo rs = gson.fromJson(result, type);
                storeUserInfo(rs);
                getFreeSignUpGift(rs.id.toString());
                /*check if got extra userid and sign*/
                Intent mIntent = getActivity().getIntent();
                if (mIntent != null) {
                    Bundle mBundle = mIntent.getExtras();
                    if (mBundle != null) {
                        String linkUserId;
                        linkUserId = mBundle.getString("userid");
                        String linkSign = mBundle.getString("sign");
                        if (linkUserId != null && !linkUserId.isEmpty() &&
                                linkSign != null && !linkSign.isEmpty()) {
                            // Both extras are removed from the intent so they are not read from it
                            // again.
                            getActivity().getIntent().removeExtra("userid");
                            getActivity().getIntent().removeExtra("sign");
                            Intent landing = new Intent(getActivity(), Landing.class);
                            // NEW_TASK with CLEAR_TASK clears the back stack, so Back from Landing
                            // cannot return to sign-in.
                            landing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getActivity().setResult(Activity.RESULT_OK, landing);
                            startActivity(landing);
                            getActivity().finish();
                        } else {
                            goLanding();
                        }
                    } else {
                        goLanding();
                    }
                } else {
                    goLanding();
                }
            }
        }
    }

    /**
     * Saves the user, logs an "mb_login" app event, stores branding with the matched currency, and
     * moves push subscriptions from the general topic to the user's group.
     */
    private void storeUserInfo(UserInfo info) {
        UserInfo store = new UserInfo(getActivity());
        store.store(info);
        BrandingInfo _branding = new BrandingInfo(getActivity());
        // hh is a 12-hour clock with an AM/PM marker, so 13:05:09 is written as 01:05:09 PM in the
        // time part.
        String pattern = "yyyy-MM-dd hh:mm:ss a";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        String reportDate = sdf.format(cal.getTime());
        AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
        Bundle parameters = new Bundle();
        parameters.putInt("userid", info.id.intValue());
        parameters.putString("useremailaddress", info.emailaddress);
        parameters.putString("userbranding", info.groupcode);
        parameters.putString("dateaction", reportDate);
        logger.logEvent("mb_login", parameters);
        // With an empty currency list neither the lookup nor the branding store runs; any
        // exception inside the block is caught and dropped.
        if (currencyList.size() > 0) {
            try {
                int x;
                for (x = 0; x < currencyList.size(); x++) {
                    // The first entry whose group code matches case-insensitively wins, so "abc"
                    // matches "ABC"; entries with a null group code are skipped.
                    if (currencyList.get(x).groupcode != null && currencyList.get(x).groupcode.equalsIgnoreCase(info.groupcode)) {
                        CurrencySymbol = currencyList.get(x).symbol;
                        CurrencyCode = currencyList.get(x).currencycode;
                        break;
                    }
                }
                // With no match, the stored symbol and code are the current field values, which
                // start as RM and MYR.
                _branding.store(info.groupcode, info.countrycode, info.countryname, CurrencySymbol, CurrencyCode);
            } catch (Exception ex) {

            }
        }
        // A user with no group code stays on the general topic.
        if (info.groupcode != null && !info.groupcode.isEmpty()) {
            // The user joins the topic named after the group code and leaves "generalv2".
            FirebaseMessaging.getInstance().subscribeToTopic(info.groupcode);
            FirebaseMessaging.getInstance().unsubscribeFromTopic("generalv2");
        }
    }

    /**
     * Same navigation as the link branch in UserInfoTaskListener, but without touching the intent
     * extras.
     */
    private void goLanding() {
        Intent landing = new Intent(getActivity(), Landing.class);
        landing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().setResult(Activity.RESULT_OK, landing);
        startActivity(landing);
        getActivity().finish();
    }

    /**
     * No custom action mode is supplied; the two callbacks below also do nothing.
     */
    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    /**
     * No request is made when there is no connection, so no gift is stored for that login. This
     * call passes false as the last constructor argument, where the login calls pass true.
     */
    public void getFreeSignUpGift(String userID) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("userid", userID));
        if (Utils.isConnectedToInternet(getActivity()) == true) {
            new HTTPJSONParser(nameValuePairs, new FreeSignUpGiftTaskListener(), getActivity(), false).execute(URL_GET_FREESIGNUPGIFT);
        }
    }

    public class FreeSignUpGiftTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {
            // A body that is the literal text "null" is treated as no gift, just like a missing
            // result.
            if (result != null && !result.equalsIgnoreCase("null")) {
                Gson gson = new Gson();
                Type type = new TypeToken<GiftInfo>() {
                }.getType();
                GiftInfo gift = gson.fromJson(result, type);
                storeGiftInfo(gift);
            }
        }
    }

    private void storeGiftInfo(GiftInfo info) {
        // appContext is used instead of getActivity() so the gift can still be stored after the
        // activity has finished.
        GiftInfo store = new GiftInfo(appContext);
        store.store(info);
    }


}
