/*
 * Builds the account and settings screen from the settings preference XML and wires each entry to
 * an action. onCreate loads the XML first, because every later findPreference call looks keys up
 * in that loaded hierarchy. It then keeps either the sign-in section or the account section,
 * depending on whether the host activity's cached user id is 0, and sets up only that section's
 * entries plus the shared ones. The host activity must be Landing, since its cached user, branding
 * and gift objects are read and reloaded through a cast of getActivity(). Logging out clears the
 * stored data, switches the messaging topic subscription and revokes the Facebook login
 * asynchronously.
 */
package my.com.selverex.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.firebase.messaging.FirebaseMessaging;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.GiftInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.Utils;
import my.com.selverex.view.Landing;
import my.com.selverex.view.LiveChat;
import my.com.selverex.view.Login;
import my.com.selverex.view.MyOrder;
import my.com.selverex.view.WebViewActivity;

/**
 * Each setter looks up a fixed key in the settings XML and calls a method on the result straight
 * away, so a key missing from the XML gives null and the next call throws.
 */
public class Account extends PreferenceFragment {
    /**
     * Group code of the signed-in user, captured in setUserEmail and used as the messaging topic
     * to leave on logout; it stays null on the signed-out path.
     */
    private String brandingtopic;
    /**
     * The URL fields are filled in onCreate and read only when an entry is clicked, so they always
     * hold their resource values by then.
     */
    private String URL_TESTIMONIAL;
    private String URL_PRIVACY_POLICY;
    private String URL_TERMS_SERVICE;

    public static Account newInstance(){
        return new Account();
    }

    /**
     * Request code sent with the login launch so its result can be matched to this request.
     */
    public static int RESULT_LOGIN = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read before any listener is attached, because the click handlers read these fields
        // rather than the resources.
        URL_TESTIMONIAL = getString(R.string.URL_TESTIMONIAL);
        URL_PRIVACY_POLICY = getString(R.string.URL_PRIVACY_POLICY);
        URL_TERMS_SERVICE = getString(R.string.URL_TERMS_SERVICE);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
        // An id of 0 means nobody is signed in. Each branch removes the other branch's category
        // and then sets up entries for the section it keeps, so the two groups of setters never
        // run together.
        if(((Landing)getActivity())._userinfo.id == 0){
            PreferenceCategory acc_flow = (PreferenceCategory) findPreference("account");
            getPreferenceScreen().removePreference(acc_flow);
            setSignIn();
        } else {
            PreferenceCategory sign_flow = (PreferenceCategory) findPreference("signin");
            getPreferenceScreen().removePreference(sign_flow);
            setUserEmail();
            setMyOrder();
        }

        // The change listener only logs, and returning true lets the preference store the new
        // checked state; no other code reacts to the toggle.
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("prefPushNotification");

        checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new value arrives as an Object; for a checkbox it is a Boolean,
                // round-tripped through its string form for the log.
                Log.e("chkboxchanged", Boolean.valueOf(o.toString())+"");
                return true;
            }
        });

        Log.e("chkbox", checkBoxPreference.isChecked() + "");
        
        // These entries sit outside the two removable categories, so they are set up on both the
        // signed-in and signed-out paths.
        setContactUs();

        setTestimonial();

        setTellFriends();

        setPrivacyPolicy();

        setTermService();

        setAppVersion();

    }

    /**
     * Wires the sign-in entry to open the login screen, first setting Landing's currentView to
     * "action_home".
     */
    private void setSignIn(){
        // set on preferenceclick listener
        Preference preferenceSignIn = findPreference("prefSignIn");
        preferenceSignIn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), Login.class);
                ((Landing)getActivity()).currentView = "action_home";
                // Launched through the fragment rather than the activity, so the result is
                // delivered back to this fragment under RESULT_LOGIN.
                startActivityForResult(intent, RESULT_LOGIN);
                return true;
            }
        });
    }

    /**
     * Opens the order list; it is only set up when a user is signed in.
     */
    private void setMyOrder(){
        // set on preferenceclick listener
        Preference prefMyOrder = findPreference("prefMyOrder");
        prefMyOrder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), MyOrder.class);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Reads the stored user record afresh rather than Landing's cached copy. The logout entry's
     * summary shows the email, or "-" when it is null or empty.
     */
    private void setUserEmail(){

        final UserInfo userInfo = new UserInfo(getActivity());
        userInfo.get();

        // Captured now because the logout handler runs later, after the stored user has been
        // removed and its group code can no longer be read.
        brandingtopic = userInfo.groupcode;
        
        Preference prefLogout = findPreference("prefLogout");
        prefLogout.setSummary(userInfo.emailaddress != null && !"".equals(userInfo.emailaddress) ? userInfo.emailaddress : "-");

        prefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Logout order matters. Unsubscribe while brandingtopic still holds the group
                // code, then clear the stored user, branding and gift data. Next, reload Landing's
                // cached copies with get() so they match the cleared state, and finally rejoin the
                // general topic. A user with no group code has no topic to leave.
                if (brandingtopic != null && !brandingtopic.isEmpty())
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(brandingtopic);

                ((Landing)getActivity()).setHome();

                new UserInfo(getActivity()).remove();
                new BrandingInfo(getActivity()).remove();
                new GiftInfo(getActivity()).remove();

                ((Landing)getActivity())._userinfo.get();
                ((Landing)getActivity())._brandinginfo.get();
                ((Landing)getActivity())._giftinfo.get();

                // Runs asynchronously, so the toast and the topic subscription below do not wait
                // for Facebook to finish.
                disconnectFromFacebook();

                Toast.makeText(getActivity(), getString(R.string.msg_logout), Toast.LENGTH_LONG).show();

                FirebaseMessaging.getInstance().subscribeToTopic("generalv2");
                return true;
            }
        });
    }

    /**
     * Opens the testimonial URL through ACTION_VIEW, so an external app that handles the link
     * shows it.
     */
    private void setTestimonial(){
        Preference prefTestimonial = findPreference("prefTestimonial");
        prefTestimonial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TESTIMONIAL));
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Shares a fixed subject and link as plain text through a chooser, so the user picks the
     * target app on every share.
     */
    private void setTellFriends(){
        Preference prefTellFriend = findPreference("prefTellFriend");
        prefTellFriend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Selverex Photo Book Apps");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=my.com.selverex");
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                return true;
            }
        });
    }


    /**
     * Returns one "Label : value" line per item, each ending with the system line separator, for
     * example "OS : " followed by the Android release string. The app version and memory figures
     * come from Utils.
     */
    private String getDeviceInfo() {
        String OSversion = Build.VERSION.RELEASE;
        String DEVICE = Build.DEVICE;
        String MODEL = Build.MODEL;
        String PRODUCT = Build.PRODUCT;
        String BRAND = Build.BRAND;
        String CPU_ABI = Build.CPU_ABI;
        String CPU_ABI2 = Build.CPU_ABI2;
        String MANUFACTURER = Build.MANUFACTURER;

        String Result =
                "Version : " + Utils.getAppVersion(getActivity()) + System.getProperty("line.separator") +
                        "OS : " + OSversion + System.getProperty("line.separator") +
                        "Memory : " + Utils.getTotalMemory() + System.getProperty("line.separator") +
                        "Device : " + DEVICE + System.getProperty("line.separator") +
                        "Model : " + MODEL + System.getProperty("line.separator") +
                        "Product : " + PRODUCT + System.getProperty("line.separator") +
                        "Brand : " + BRAND + System.getProperty("line.separator") +
                        "_CPU_ABI : " + CPU_ABI + System.getProperty("line.separator") +
                        "_CPU_ABI2 : " + CPU_ABI2 + System.getProperty("line.separator") +
                        "Manufacturer : " + MANUFACTURER + System.getProperty("line.separator");

        return Result;
    }

    /**
     * Shows a two-item dialog. The index passed to onClick is the item's position in the items
     * array, so 0 means email and 1 means live chat, and any change to the array order must be
     * matched below.
     */
    private void setContactUs(){
        Preference prefContactUs = findPreference("prefContactUs");
        prefContactUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                final CharSequence[] items = {"Email Us", "Live Chat"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.myDialogStyle);
                builder.setTitle("Contact us by");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item==0) //Mail us
                        {
                            // The leading blank lines give the user space to type above the
                            // support block that closes the message.
                            String msg =
                                    System.getProperty("line.separator") +
                                    System.getProperty("line.separator") +
                                    System.getProperty("line.separator") +
                                    System.getProperty("line.separator") +
                                    System.getProperty("line.separator") +
                                    System.getProperty("line.separator") +
                                    System.getProperty("line.separator") +
                                    System.getProperty("line.separator") +
                                    System.getProperty("line.separator") +
                                    "-- Support Info --"+System.getProperty("line.separator") +
                                    getDeviceInfo()
                                    ;

                            // ACTION_SENDTO with a mailto URI limits the chooser to email apps;
                            // the recipient address comes from a string resource.
                            Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts(
                                            "mailto",getString(R.string.contact_email), null));
                            mailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    "Android Mobile Inquiry/Support");
                            mailIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            startActivity(Intent.createChooser(mailIntent, "Send email..."));
                        }
                        else if (item==1) //Live chat
                        {
                            Intent intent = new Intent(getActivity(), LiveChat.class);
                            startActivity(intent);
                        }
                    }
                }).create().show();

                return true;
            }
        });
    }

    /**
     * Unlike the privacy policy, the terms page opens in an external app through ACTION_VIEW.
     */
    private void setTermService(){
        Preference prefTermsService = findPreference("prefService");
        prefTermsService.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TERMS_SERVICE));
                startActivity(intent);
                return true;
            }
        });
    }

    private void setPrivacyPolicy(){
        Preference prefPrivacyPolicy = findPreference("prefPolicy");
        prefPrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The privacy policy opens inside the app in WebViewActivity, with the address
                // passed as a string under the key "Url".
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                // Parsing to a Uri and converting back with String.valueOf gives the URL string
                // again.
                bundle.putString("Url",String.valueOf(Uri.parse(URL_PRIVACY_POLICY)));
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Only shows the app version as the summary; this entry has no click action.
     */
    private void setAppVersion(){
        Preference prefVersion = findPreference("prefVersion");
        prefVersion.setSummary(Utils.getAppVersion(getActivity()));
    }

    /**
     * With no current Facebook access token it returns at once. Otherwise it sends a DELETE to
     * /me/permissions/ to revoke the app's permissions.
     */
    public void disconnectFromFacebook() {

        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }

        // executeAsync keeps the request off the UI thread. The callback logs out of the Facebook
        // login manager whatever the response says, because graphResponse is never checked.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                .Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

}
