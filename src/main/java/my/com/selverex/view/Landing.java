/*
 * Runs the app's main tabbed screen. On creation it loads the stored user, branding and gift
 * records and asks for storage permissions on SDK levels above 18. Once those are held, it reads
 * the currency list, checks the app version with a server and, for a logged-in user, stores
 * branding. A bottom navigation bar swaps Home, Promotion, Project and Account fragments into one
 * frame layout, and an intent extra named frgToLoad picks the tab to show on create and on resume.
 * Server replies arrive through HTTPJSONParser listeners, which either prompt an update or add a
 * badge to a navigation item. goPage turns a "||"-separated query into product screen launches.
 */
package my.com.selverex.view;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import my.com.selverex.Fragment.Account;
import my.com.selverex.Fragment.Home;
import my.com.selverex.Fragment.Project;
import my.com.selverex.Fragment.Promotion;
import my.com.selverex.R;
import my.com.selverex.classes.application.AppVersionInfo;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.CurrencyInfo;
import my.com.selverex.classes.application.CurrencyList;
import my.com.selverex.classes.application.GiftInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.BottomNavigationViewHelper;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Landing extends AppCompatActivity {

    /**
     * Request code given to startActivityForResult when opening Login; onActivityResult here only
     * calls super, so the code is never matched in this class.
     */
    public static int RESULT_LOGIN = 7;

    /**
     * Stored user record filled by get(); an id of 0 is treated as not logged in by the Project
     * tab, the gift dialog and the banner request.
     */
    public UserInfo _userinfo;
    private ClipData myClip;
    private ClipboardManager myClipboard;

    /**
     * Set from string resources in onCreate and null before that, so checkLatestVersion must not
     * run before onCreate.
     */
    private String URL_CHECK_VERSION;
    private String URL_GET_FREESIGNUPGIFT;
    /**
     * Set by onBackPressed and cleared by a delayed runnable 5000 ms later; while it is true, the
     * next back press ends the process.
     */
    private Boolean doubleBackToExitPressedOnce = false;
    /**
     * Display options built only by InitImageLoader and null until it has run.
     */
    public DisplayImageOptions options;
    /**
     * Replaced wholesale by LoadCurrencyList and scanned by storeBranding for a matching group
     * code; it stays empty if nothing has been loaded.
     */
    private ArrayList<CurrencyInfo> currencyList = new ArrayList<CurrencyInfo>();
    public BrandingInfo _brandinginfo;
    /**
     * False for the first version check so an up-to-date result shows no toast;
     * CheckVersionTaskListener flips it to true, and it is also passed to HTTPJSONParser as its
     * fourth argument.
     */
    private Boolean showAppMsg = false;
    /**
     * Name of the last selected tab; onResume without extras returns to Home unless this is
     * "action_account" or "action_promotion".
     */
    public String currentView = "action_home";
    /**
     * Order matters: onRequestPermissionsResult reads grant result 0 as read access and result 1
     * as write access.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    public GiftInfo _giftinfo;

    /**
     * Badge inflated by addBadgeView when a promotion banner result arrives; refreshBadgeView
     * hides it when the Promotion tab is chosen.
     */
    private View notificationBadge;
    public BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);
        setSupportActionBar(toolbar);

        URL_CHECK_VERSION = getString(R.string.URL_CHECK_VERSION);
        URL_GET_FREESIGNUPGIFT = getString(R.string.URL_GET_FREESIGNUPGIFT);
        // Each record must be loaded with get() before the checks below read id, groupcode or
        // vouchercode.
        _userinfo = new UserInfo(getApplicationContext());
        _userinfo.get();
        _brandinginfo = new BrandingInfo(getApplicationContext());
        _brandinginfo.get();
        _giftinfo = new GiftInfo(getApplicationContext());
        _giftinfo.get();
        // Runtime-permission path. If either storage permission is missing, only the request is
        // made here and the currency load, version check and branding are skipped; the permission
        // callback later re-runs only the version check.
        if(Build.VERSION.SDK_INT>18) {
            int writePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            } else {
                LoadCurrencyList();
                checkLatestVersion();
                // Branding is stored only for a logged-in user (id nonzero) with no group code
                // yet. storeBranding reads currencyList, so LoadCurrencyList must run before it.
                if (_userinfo.id != 0) {
                    if ("".equals(_brandinginfo.groupcode) || _brandinginfo.groupcode == null) {
                        storeBranding();
                    }
                }
            }
        }else{
            // Lower SDK levels skip the permission check and run the same three steps directly, in
            // the same order.
            LoadCurrencyList();
            checkLatestVersion();
            if (_userinfo.id != 0) {
                if ("".equals(_brandinginfo.groupcode) || _brandinginfo.groupcode == null) {
                    storeBranding();
                }
            }
        }


        bottomNavigationView=(BottomNavigationView) findViewById(R.id.bottom_navigation);
        // turn off shift mode on the bottom items
        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);

        // Each tab choice records currentView and commits a fresh fragment instance into
        // frame_layout; Home first reloads the user, and Promotion hides the badge.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // An unmatched item id leaves this null, so no transaction is made, yet
                        // true is still returned and the item shows as selected.
                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.action_home:

                                currentView = "action_home";
                                // The user is re-read from storage so that the Home fragment sees
                                // the current login state rather than the one from onCreate.
                                _userinfo = new UserInfo(getApplicationContext());
                                _userinfo.get();
                                selectedFragment = Home.newInstance();
                                break;
                            case R.id.action_promotion:
                                currentView = "action_promotion";
                                selectedFragment = Promotion.newInstance();
                                refreshBadgeView();
                                break;
                            case R.id.action_project:
                                currentView = "action_project";
                                selectedFragment = Project.newInstance();
                                // The Project fragment is committed whatever the login state; for
                                // id 0, goLogin additionally starts the login screen on top.
                                if (_userinfo.id == 0) {
                                    goLogin();
                                }
                                break;
                            case R.id.action_account:
                                currentView = "action_account";
                                selectedFragment = Account.newInstance();
                                break;
                        }

                        if (selectedFragment != null) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame_layout, selectedFragment);
                            transaction.commit();
                        }
                        return true;
                    }
                });

        // With "action_home", selecting the item makes the listener commit Home. With
        // "action_project", Project is committed directly without changing the selected item. Any
        // other non-empty value commits nothing here, and a missing value or absent extras load
        // Home.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String frgToLoad = extras.getString("frgToLoad");
            if ((frgToLoad != "") && (frgToLoad != null)) {
                switch (frgToLoad) {
                    case "action_home":
                        bottomNavigationView.setSelectedItemId(R.id.action_home);
                        break;
                    case "action_project":
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_layout, Project.newInstance());
                        transaction.commit();
                        break;
                }
            } else {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_layout, Home.newInstance());
                transaction.commit();
            }
        } else {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_layout, Home.newInstance());
            transaction.commit();
        }


        // Action bar shows the logo with no up or home button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setIcon(R.drawable.logo);

        // Only a logged-in user reaches the gift dialog check and the promotion banner request.
        if(_userinfo.id!=0){
            if(_giftinfo.vouchercode!=""){
                showGift();
            }
            getData();
        }
    }

    /**
     * Replaces the activity's intent so that the onResume which follows reads the frgToLoad extra
     * from the new launch instead of the old one.
     */
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        setIntent(intent);

    }

    /**
     * Selecting the Home item runs the navigation listener, which reloads the user and commits a
     * Home fragment.
     */
    public void setHome() {
        bottomNavigationView.setSelectedItemId(R.id.action_home);
    }

    /**
     * Posts the stored user's groupcode to the promotion banner URL, and only when a connection is
     * present; the reply goes to PromotionBannerTaskListener. A fresh UserInfo is read instead of
     * using _userinfo.
     */
    private void getData() {
        String URL = getString(R.string.URL_GET_PROMOTION_BANNER);
        UserInfo uinfo = new UserInfo(getApplicationContext());
        uinfo.get();
        List<NameValuePair> myparams = new ArrayList<NameValuePair>();
        myparams.add(new BasicNameValuePair("groupcode", uinfo.groupcode));

        if (Utils.isConnectedToInternet(getApplicationContext()))
            new HTTPJSONParser(myparams, new PromotionBannerTaskListener(), getApplicationContext(), false).execute(new String[]{URL});
    }

    /**
     * itemidx indexes the item views inside the menu view, which is the navigation view's first
     * child. Each call inflates and adds a new badge and keeps only the latest one in
     * notificationBadge.
     */
    private void addBadgeView(int itemidx) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(itemidx);

        notificationBadge = LayoutInflater.from(this)
                .inflate(R.layout.view_notification_badge, menuView, false);

        itemView.addView(notificationBadge);
    }

    /**
     * The badge is made invisible but stays attached to its item view.
     */
    private void refreshBadgeView() {
        if (notificationBadge != null) {
            notificationBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user record is reloaded on every resume so that tab logic uses the current login
        // state.
        _userinfo = new UserInfo(getApplicationContext());
        _userinfo.get();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String frgToLoad = extras.getString("frgToLoad");
            // For "action_home" or "action_project", the matching fragment is committed, the item
            // is selected and the extra is removed so that a later resume does not load it again;
            // other values leave the transaction uncommitted.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            if ((frgToLoad != "") && (frgToLoad != null)) {
                switch (frgToLoad) {
                    case "action_home":
                        transaction.replace(R.id.frame_layout, Home.newInstance());
                        transaction.commit();
                        bottomNavigationView.setSelectedItemId(R.id.action_home);
                        getIntent().removeExtra("frgToLoad");
                        break;
                    case "action_project":

                        transaction.replace(R.id.frame_layout, Project.newInstance());
                        transaction.commit();
                        bottomNavigationView.setSelectedItemId(R.id.action_project);
                        getIntent().removeExtra("frgToLoad");
                        break;
                }
            }
        } else {
            // Without extras, a resume returns to Home unless the last tab was Account or
            // Promotion, so the Project tab also falls back to Home.
            if (currentView != "action_account" && currentView != "action_promotion") {
                bottomNavigationView.setSelectedItemId(R.id.action_home);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either storage permission being granted is enough to continue. grantResults is read as
        // two entries in PERMISSIONS_STORAGE order; an interrupted request delivers none and counts
        // as denied.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // Only the version check runs after a grant; the currency load and branding steps
                // from onCreate are not repeated here.
                checkLatestVersion();
            } else {
                Toast.makeText(getApplicationContext(), "PERMISSION_DENIED", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the app's own GROUP_CODE resource, not the user's group code, to the version URL;
     * CheckVersionTaskListener handles the reply.
     */
    public void checkLatestVersion() {
        List<NameValuePair> myparams = new ArrayList<NameValuePair>();
        myparams.add(new BasicNameValuePair("groupcode", getString(R.string.GROUP_CODE)));

        new HTTPJSONParser(myparams, new CheckVersionTaskListener(), Landing.this, showAppMsg).execute(new String[]{URL_CHECK_VERSION});
    }

    /**
     * Compares the installed versionCode with the server's version and picks among a forced update
     * dialog, an optional update dialog, a store redirect or an up-to-date toast.
     */
    public class CheckVersionTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {
            // A null or empty reply is ignored, and no dialog or toast appears.
            if ((result != null) && (!result.equals(""))) {
                Integer currentVersionCode = -1;
                AppVersionInfo _appverinfo = null;

                Gson gson = new Gson();
                Type type = new TypeToken<AppVersionInfo>() {
                }.getType();
                // The reply is parsed into AppVersionInfo, whose version string is turned into an
                // int for the comparison below.
                _appverinfo = gson.fromJson(result, type);

                try {
                    // Only the package name is used, and it comes from the activity context, so
                    // the inner listener class passed here does not change which package is looked
                    // up.
                    ComponentName comp = new ComponentName(Landing.this, getClass());
                    PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
                    currentVersionCode = pinfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    currentVersionCode = -1;
                }

                // -1 marks a failed package lookup; the user is told and sent to the store.
                if (currentVersionCode == -1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_check_version_failed), Toast.LENGTH_LONG).show();
                    openPlayStore();
                } else if (currentVersionCode < Integer.parseInt(_appverinfo.version)) {
                    if (_appverinfo.isCritical == 1) {
                        new AlertDialog.Builder(Landing.this)
                                .setTitle("New Update Available ")
                                .setMessage(getString(R.string.info_download_latest_version_critical))
                                .setIcon(R.drawable.ic_dialog_info)
                                .setCancelable(false)
                                .setPositiveButton("UPDATE NOW", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        openPlayStore();
                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(Landing.this)
                                .setTitle("New Update Available ")
                                .setMessage(getString(R.string.info_download_latest_version))
                                .setIcon(R.drawable.ic_dialog_info)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        openPlayStore();
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                } else {
                    // The first up-to-date result only sets the flag; later checks in the same
                    // activity show the toast.
                    if (showAppMsg) {
                        Toast.makeText(getApplicationContext(), getString(R.string.info_check_version_latest), Toast.LENGTH_LONG).show();
                    } else {
                        showAppMsg = true;
                    }
                }
            }
        }
    }

    /**
     * Tries the store app's market: URI first; if no activity handles it, the same package id is
     * opened as a web store page.
     */
    private void openPlayStore() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Destroys an existing ImageLoader singleton so that init accepts the new configuration.
     * Images are then decoded as RGB_565 with power-of-two downsampling, with no disk cache and no
     * EXIF handling.
     */
    public void InitImageLoader() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(false)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * When connected, a non-cancellable progress dialog is shown while a new thread starts Login
     * for a result with RESULT_LOGIN and then dismisses the dialog; offline, only a toast appears.
     */
    private void goLogin() {
        if (Utils.isConnectedToInternet(getApplicationContext())) {
            final ProgressDialog progress = ProgressDialog.show(Landing.this, "", "Loading...");
            progress.setCancelable(false);

            new Thread() {
                public void run() {
                    Intent intent = new Intent(Landing.this, Login.class);
                    startActivityForResult(intent, RESULT_LOGIN);
                    progress.dismiss();
                }
            }.start();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.err_connection_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any non-null reply other than the text "null" in any letter case adds a badge to navigation
     * item index 2, the third item.
     */
    public class PromotionBannerTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {
            if ((result != null) && (!result.equalsIgnoreCase("null"))) {
                addBadgeView(2);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // The first press selects Home, sets the flag and shows a toast. A second press within
        // 5000 ms calls System.exit(0). Each press also posts its own reset runnable.
        if (doubleBackToExitPressedOnce) {
            System.exit(0);
        } else {
            bottomNavigationView.setSelectedItemId(R.id.action_home);
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 5000);
    }

    /**
     * Loads the currency list from file through CurrencyList and replaces currencyList with its
     * item list; storeBranding depends on this having run.
     */
    private void LoadCurrencyList() {
        CurrencyList cl = new CurrencyList(getApplicationContext());
        cl.loadFromFile();
        currencyList = cl.item;
    }

    /**
     * The group code falls back to "SELVEREX" when the user's is empty. The first currency entry
     * whose group code matches, ignoring case, wins, else RM/MYR. Nothing is stored when the list
     * is empty, and exceptions are swallowed, leaving branding unset.
     */
    private void storeBranding() {
        BrandingInfo brandingInfo = new BrandingInfo(Landing.this);
        // The user is reloaded so that the group code and country fields passed to store are
        // current.
        _userinfo = new UserInfo(getApplicationContext());
        _userinfo.get();

        String groupcode = "SELVEREX";
        if (_userinfo.groupcode != "") {
            groupcode = _userinfo.groupcode;
        }
        if (currencyList.size() > 0) {
            String currencysymbol = "RM";
            String currencycode = "MYR";
            try {
                for (int j = 0; j < currencyList.size(); j++) {
                    if (currencyList.get(j).groupcode != null && currencyList.get(j).groupcode.equalsIgnoreCase(groupcode)) {
                        currencysymbol = currencyList.get(j).symbol;
                        currencycode = currencyList.get(j).currencycode;
                        break;
                    }
                }
                // Country code and name come from the user record, while the currency symbol and
                // code come from the match found above or from the defaults.
                brandingInfo.store(groupcode, _userinfo.countrycode, _userinfo.countryname, currencysymbol, currencycode);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The query is split on "||", trailing empty fields kept, and the first field picks the
     * target. E.g. "3||CODE||4" opens ThemeCategory with ProductCode CODE and photoQuantity 4. A
     * non-numeric quantity throws, and too few fields or an unknown first field do nothing.
     */
    public void goPage(String query) {
        String[] seperated = query.split("\\|\\|", -1);
        // Type 1 needs at least five fields, e.g. "1||CAT||SIZE||NAME||true" opens ProductList
        // with isSubProduct true; any text other than exactly "true" gives false.
        if (seperated[0].equals("1") && seperated.length > 4) { // goto ProductList
            Bundle bundle = new Bundle();
            Intent inf = new Intent(Landing.this, ProductList.class);
            bundle.putString("productCategoryCode", seperated[1]);
            bundle.putString("productSize", seperated[2]);
            bundle.putString("productName", seperated[3]);
            bundle.putBoolean("isSubProduct", seperated[4].equals("true"));
            inf.putExtras(bundle);
            startActivity(inf);
        } else if (seperated[0].equals("2") && seperated.length > 3) { // goto ProductSizeList
            Bundle bundle = new Bundle();
            Intent inf = new Intent(Landing.this, ProductSizeList.class);
            bundle.putString("productCategoryCode", seperated[1]);
            bundle.putBoolean("IsMainCategory", seperated[2].equals("true"));
            bundle.putBoolean("isSubProduct", seperated[3].equals("true"));
            inf.putExtras(bundle);
            startActivity(inf);
        } else if (seperated[0].equals("3") && seperated.length > 2) { // goto Theme Category Selection
            Bundle bundle = new Bundle();
            Intent inf = new Intent(Landing.this, ThemeCategory.class);
            bundle.putString("ProductCode", seperated[1]);
            bundle.putInt("photoQuantity", Integer.parseInt(seperated[2]));
            inf.putExtras(bundle);
            startActivity(inf);
        }
    }

    /**
     * Builds the sign-up gift dialog from _giftinfo. Close dismisses it, copy puts the voucher
     * code on the clipboard, start passes redirectURL to goPage, and the project button switches
     * to the Project tab.
     */
    private void showGift() {
        final String url = _giftinfo.redirectURL;
        final String vcode = _giftinfo.vouchercode;
        final Dialog dialog = new Dialog(Landing.this, R.style.DialogNoTitle);
        dialog.setContentView(R.layout.dialog_msg_signup);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView txtMsg = (TextView) dialog.findViewById(R.id.txtTitle);
        String msg = _giftinfo.title;
        // The two-character sequence of a backslash followed by n is replaced by the system line
        // separator, so stored text can carry line breaks.
        msg = msg.replace("\\n", System.getProperty("line.separator"));
        txtMsg.setText(msg);

        TextView txtWelcomeMsg = (TextView) dialog.findViewById(R.id.text);
        msg = _giftinfo.message;
        msg = msg.replace("\\n", System.getProperty("line.separator"));
        txtWelcomeMsg.setText(msg);

        txtMsg = (TextView) dialog.findViewById(R.id.txtVoucher);
        txtMsg.setText(_giftinfo.vouchercode);

        txtMsg = (TextView) dialog.findViewById(R.id.txtEnddate);
        // The end date is shown as stored, with no parsing or formatting.
        txtMsg.setText("Voucher expires: " + _giftinfo.enddate);

        ImageButton btnClose = (ImageButton) dialog.findViewById(R.id.btnClose);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ImageButton btnCopy = (ImageButton) dialog.findViewById(R.id.btnCopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the voucher code captured when the dialog was built, not the current
                // _giftinfo value.
                myClip = ClipData.newPlainText("text", vcode);
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(getApplicationContext(), "Voucher Code Copied", Toast.LENGTH_SHORT).show();
            }
        });
        Button btnStart = (Button) dialog.findViewById(R.id.btnStart);
        btnStart.setText("Create Now");
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // redirectURL is treated as a goPage query, so it must follow the "||"-separated
                // format and is not opened as a web address.
                goPage(url);
                dialog.dismiss();
            }
        });
        Button btnProjectlist = (Button) dialog.findViewById(R.id.btnProject);
        btnProjectlist.setVisibility(View.VISIBLE);
        btnProjectlist.setText("Go to Project List");
        btnProjectlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Selecting the item updates the bar highlight. A Project fragment is then
                // committed here and, for a user with id 0, login is started before the dialog
                // closes.
                bottomNavigationView.setSelectedItemId(R.id.action_project);
                currentView = "action_project";
                Fragment fragment = null;
                fragment = Project.newInstance();
                if (_userinfo.id == 0) {
                    goLogin();
                }
                if (fragment != null) {
                    bottomNavigationView.setSelectedItemId(R.id.action_project);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_layout, fragment);
                    transaction.commit();
                }
                dialog.dismiss();
            }
        });


        dialog.show();
    }
}
