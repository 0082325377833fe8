/*
 * Runs the launch screen: it decides whether the bundled asset tree must be copied into app
 * storage, starts background requests whose listeners save countries, currencies, product
 * discounts, size messages, promotion banners, user info or a sign-up gift, sets Firebase topic
 * subscriptions and then opens the next screen. When the version check passes and the CopyAssets
 * preference is already true, a 4000 ms timer calls nextActivity. Otherwise the CopyAsset task
 * walks the assets through copyFileOrDir and copyFile, merging Theme_Edit.xml into an existing
 * Theme.xml, and its completion sets the preference and calls nextActivity. nextActivity waits a
 * further 1500 ms, picks Login or Landing from the launching intent's data and finishes this
 * activity; navigation never waits for the request listeners.
 */
package my.com.selverex.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.CountryList;
import my.com.selverex.classes.application.CountryListInfo;
import my.com.selverex.classes.application.CurrencyInfo;
import my.com.selverex.classes.application.CurrencyList;
import my.com.selverex.classes.application.GiftInfo;
import my.com.selverex.classes.application.ProductDiscountInfo;
import my.com.selverex.classes.application.ProductDiscountList;
import my.com.selverex.classes.application.ProductSizeInfo;
import my.com.selverex.classes.application.ProductSizeInfoList;
import my.com.selverex.classes.application.PromotionBannerInfo;
import my.com.selverex.classes.application.PromotionBannerList;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.Asset;
import my.com.selverex.util.BaseActivity;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.Utils;
import my.com.selverex.util.XmlParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each request listener is an inner class, so it can reach getApplicationContext and the store
 * helpers of this activity.
 */
public class SplashScreen extends BaseActivity {

    /**
     * Made visible only on the copy path; txtProgress below it shows the running copy count.
     */
    private ProgressBar progressBarSplash;
    private TextView txtProgress;
    /**
     * Set true only inside nextActivity's delayed runnable, just before finish; the 4000 ms
     * fast-path runnable checks it and does not navigate a second time once it has already
     * happened.
     */
    private Boolean isNext = false;
    /**
     * Endpoint addresses, each filled from the string resource of the same name at the start of
     * onCreate, before any request below uses it.
     */
    private String URL_GET_PRODUCT_DISCOUNT;
    private String URL_GET_PROMOTION_BANNER;
    private String URL_LOG_LAUNCH_INFO;
    private String URL_GET_ALL_COUNTRY;
    private String URL_GET_PRODUCT_CATEGORY_DISCOUNT;
    private String URL_GET_CURRENCY;
    private String URL_GET_USER_INFO;
    private String URL_GET_SIZE_MSG;
    private String URL_GET_FREESIGNUPGIFT;
    /**
     * Count shown in the progress text; it starts at 1 and goes up only after a file has been
     * fully written, so a copy that throws does not advance it.
     */
    private Integer copyCounter=1;
    private UserInfo _userinfo;
    private BrandingInfo _brandinginfo;
    private ArrayList<CountryListInfo> countryList= new ArrayList<CountryListInfo>();
    private ArrayList<CurrencyInfo> currencyList= new ArrayList<CurrencyInfo>();
    /**
     * Tag for the Firebase instance id log lines.
     */
    private static final String TAG="MyFirebaseMsgService";

    /**
     * The URL fields and _userinfo must be loaded before the requests further down read them,
     * which is why they come first.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        progressBarSplash = (ProgressBar) findViewById(R.id.progressBarSplash);
        URL_GET_PRODUCT_DISCOUNT = getString(R.string.URL_GET_PRODUCT_DISCOUNT);
        URL_GET_PROMOTION_BANNER = getString(R.string.URL_GET_PROMOTION_BANNER);
        URL_LOG_LAUNCH_INFO = getString(R.string.URL_LOG_LAUNCH_INFO);
        URL_GET_PRODUCT_CATEGORY_DISCOUNT = getString(R.string.URL_GET_PRODUCT_CATEGORY_DISCOUNT);
        URL_GET_ALL_COUNTRY = getString(R.string.URL_GET_ALL_COUNTRY);
        URL_GET_CURRENCY = getString(R.string.URL_GET_CURRENCY);
        URL_GET_USER_INFO = getString(R.string.URL_GET_USER_INFO);
        URL_GET_SIZE_MSG = getString(R.string.URL_GET_SIZE_MSG);
        URL_GET_FREESIGNUPGIFT = getString(R.string.URL_GET_FREESIGNUPGIFT);
        // Together with the CopyAssets preference, this result chooses between the timer path and
        // the copy path below.
        Boolean IsLatest = Utils.checkLatestAppVersion(SplashScreen.this.getApplicationContext());
        _userinfo = new UserInfo(getApplicationContext());
        _userinfo.get();
        // On API level 21 and below, a notification schedule is set up through Utils on every
        // launch.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            startNotifyService();
        }

        // The preference is false until CopyAsset has finished a full copy once.
        Boolean isCopyAssets = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("CopyAssets", false);
        // Fast path: the version check passed and a previous copy finished, so nothing is copied
        // and navigation starts after 4000 ms. With the 1500 ms delay inside nextActivity, the
        // splash shows for about 5.5 s.
        if (IsLatest == true && isCopyAssets == true) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (isNext == false) {
                        nextActivity();
                    }
                }
            }, 4000);
        } else {
            // Copy path: the progress bar is shown and the copy runs on an AsyncTask, whose
            // completion, not a timer, leads to nextActivity.
            initProgressBar();
            new CopyAsset().execute();
            // Only on the copy path is the image loader initialised and both its disk and memory
            // caches emptied.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
            ImageLoader.getInstance().init(config);
            ImageLoader.getInstance().clearDiskCache();
            ImageLoader.getInstance().clearMemoryCache();
        }

        // These requests are started on both paths, and nothing here waits for their listeners
        // before navigation is scheduled; each listener saves its own result.
        getCountry();
        getCurrencyList();
        getEmail();


        getProductDiscount();
        getProductSizeMsg();

        _brandinginfo = new BrandingInfo(getApplicationContext());
        _brandinginfo.get();
        // Banners are requested only when the stored group code is not the empty string; a null
        // group code also passes this test.
        if(!"".equals(_brandinginfo.groupcode)) {
            getPromotionBanner();
        }
        // Only for a stored user, meaning an id other than 0: without a group code, whether empty
        // or null, the profile is refreshed by email address; with one, the free sign-up gift is
        // requested by user id instead, so at most one of the two calls is made.
        if(_userinfo.id != 0) {
            if ("".equals(_brandinginfo.groupcode) || _brandinginfo.groupcode == null) {
                getUserInfo(_userinfo.emailaddress);
            }
            else
            {
                getFreeSignUpGift(_userinfo.id.toString());
            }
        }
        // Only the outcome of the instance id request is logged under TAG; the returned token is
        // not read here.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        Log.d(TAG, "getInstanceId succeeded");
                    }
                });

        // The "general" topic is dropped on every launch; a branded install subscribes to its
        // group code topic and leaves "generalv2", any other install joins "generalv2".
        FirebaseMessaging.getInstance().unsubscribeFromTopic("general");
        if(!"".equals(_brandinginfo.groupcode)) {
            FirebaseMessaging.getInstance().subscribeToTopic(_brandinginfo.groupcode);
            FirebaseMessaging.getInstance().unsubscribeFromTopic("generalv2");
        }
        else
        {
            FirebaseMessaging.getInstance().subscribeToTopic("generalv2");
        }
    }

    /**
     * Recursively copies the asset at path, a file or a directory, starting from the root "" when
     * called by CopyAsset.
     */
    public void copyFileOrDir(final String path, final String outputPath) {
        AssetManager assetManager = this.getAssets();
        String assets[] = null;
        // An IOException while listing ends only this branch quietly; the caller's loop goes on
        // with the next sibling.
        try {
            assets = assetManager.list(path);
            // An empty listing means path names a single file, so it is copied; for the root ""
            // the listing holds the top-level entries instead.
            if (assets.length == 0) {
                // Theme.xml gets special treatment so that a copy already in storage is merged
                // with the edits, not overwritten.
                if(path.equalsIgnoreCase("Theme.xml")) {
                    try {
                        File f = new File(outputPath + path);
                        if(f.exists() == false) {
                            copyFile(path, outputPath);
                        } else {
                            updateThemeFile();
                        }
                    } catch (Exception e) {
                        // If checking for the existing copy throws, a fresh copy is written over
                        // it.
                        copyFile(path,outputPath);
                    }
                }
                else {
                    copyFile(path,outputPath);
                }
            } else {
                // mkdir creates one level only; the parent levels come from earlier steps of the
                // recursion, which runs from the root downward.
                String fullPath = outputPath + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists()){
                    dir.mkdir();
                }
                // The skip test looks at the current directory path, so a directory named in the
                // list is still created, but none of its entries are visited.
                for (int i = 0; i < assets.length; ++i) {
                    // these folders are not copied
                    if (path.equalsIgnoreCase("background") ||
                            path.equalsIgnoreCase("images") ||
                            path.equalsIgnoreCase("sounds") ||
                            path.equalsIgnoreCase("webkit") ||
                            path.equalsIgnoreCase("theme") ||
                            path.equalsIgnoreCase("template") ||
                            path.equalsIgnoreCase("theme_preview")) {
                    } else {
                        // Child paths are built from the parent: at the root the entry name is
                        // used alone, e.g. "Theme.xml", while below it a slash is inserted, e.g.
                        // "fonts" + "/" + "a.ttf".
                        if (path == "") {
                            copyFileOrDir(path + assets[i], outputPath);
                        } else {
                            copyFileOrDir(path + "/" + assets[i], outputPath);
                        }
                    }
                }
            }
        } catch (IOException ex) {
        }
    }
    /**
     * Streams one asset file into storage and bumps the progress count; any exception is
     * swallowed, so a failed file leaves the count unchanged.
     */
    private void copyFile(String filename,String outputPath) {
        AssetManager assetManager = this.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            // The target name is outputPath followed directly by the asset path, with no separator
            // added here.
            String newFileName = outputPath + filename;
            out = new BufferedOutputStream(
                    new FileOutputStream(newFileName));

            // Transfer bytes from in to out
            byte[] buf = new byte[1024 * 2];
            int len;
            BufferedInputStream bufferinstream = new BufferedInputStream(
                    in, buf.length);
            // read returns -1 at end of stream; each pass writes only the len bytes actually read,
            // so a short final read is written exactly.
            while ((len = bufferinstream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            bufferinstream.close();
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
            // copyFile runs on CopyAsset's worker thread, so the view is changed through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtProgress.setText("Loading data.. Copying files ["+ String.valueOf(copyCounter) +"]");
                }
            });
            copyCounter++;
        } catch (Exception e) {
        }
    }

    /**
     * Merges Theme_Edit.xml from the assets into the stored Theme.xml: each Theme entry whose
     * ThemeCode is not already present is appended, and the stored entries are normalised on the
     * way.
     */
    private void updateThemeFile() {
        try {
            String fileTheme = (new Asset(getApplicationContext())).getPath("Theme.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            DocumentBuilder db1 = dbf1.newDocumentBuilder();
            Document fileDoc = db.parse(new File(fileTheme));
            Document editDoc = db1.parse(getAssets().open("Theme_Edit.xml"));

            // getFirstChild is taken as the root of each document, and the loops below walk its
            // direct children.
            Node nodeTargetDoc = fileDoc.getFirstChild();
            Node editRoot = editDoc.getFirstChild();

            for (int iArray = 0; iArray < editRoot.getChildNodes().getLength(); iArray++){
                Node nodeTheme = editRoot.getChildNodes().item(iArray);
                if(nodeTheme.getNodeName().equalsIgnoreCase("Theme")) {
                    Boolean isTheme = false;
                    String themeCode = "";
                    // If an entry has several ThemeCode children the last one wins; with none, the
                    // code stays the empty string.
                    for (int iThemeChild = 0; iThemeChild < nodeTheme.getChildNodes().getLength(); iThemeChild++) {
                        if (nodeTheme.getChildNodes().item(iThemeChild).getNodeName().equalsIgnoreCase("ThemeCode")) {
                            themeCode = nodeTheme.getChildNodes().item(iThemeChild).getFirstChild().getNodeValue();
                        }
                    }

                    // Every stored entry is scanned for each edit entry; the normalisation steps
                    // in this pass give the same result however often they run.
                    for (int iTarget = 0; iTarget < nodeTargetDoc.getChildNodes().getLength(); iTarget++) {
                        NodeList oNodeChild = nodeTargetDoc.getChildNodes().item(iTarget).getChildNodes();
                        // isProject is reset for each stored entry, so IsEnable is set to "0" only
                        // when a ThemeName containing "Update Project" appears before IsEnable
                        // within that same entry.
                        Boolean isProject = false;
                        for (int iTargetChild = 0; iTargetChild < oNodeChild.getLength(); iTargetChild++) {
                            Node oNode=oNodeChild.item(iTargetChild);
                            if (oNode.getNodeName().equalsIgnoreCase("ThemeCode")) {
                                String currentThemeCode = oNode.getFirstChild().getNodeValue();
                                // Codes match ignoring case, e.g. "abc" matches a stored "ABC",
                                // and then the edit entry is not added.
                                if (currentThemeCode.equalsIgnoreCase(themeCode)) {
                                    isTheme = true;
                                }
                            }
                            else if(oNode.getNodeName().equalsIgnoreCase("ThemeName")) {
                                try {
                                    if(oNode.getFirstChild() != null) {
                                        if (oNode.getFirstChild().getNodeValue().contains("Update Project")) {
                                            isProject = true;
                                        }
                                    }
                                }
                                catch(Exception e)
                                {

                                }
                            }
                            else if(oNode.getNodeName().equalsIgnoreCase("DisplayImage")) {
                                try {
                                    // A name without the extension gets ".jpg" appended, e.g.
                                    // "beach" becomes "beach.jpg", while "beach.jpg" is left as it
                                    // is; an element with no text child throws and is skipped.
                                    if (!oNode.getFirstChild().getNodeValue().endsWith(".jpg")) {
                                        String fName = oNode.getFirstChild().getNodeValue() + ".jpg";
                                        oNode.getFirstChild().setNodeValue(fName);
                                    }
                                }
                                catch(Exception e)
                                {

                                }
                            }
                            else if(oNode.getNodeName().equalsIgnoreCase("IsEnable")) {
                                try {
                                    if(isProject == true)
                                    {
                                        oNode.getFirstChild().setNodeValue("0");
                                    }
                                }
                                catch(Exception e)
                                {

                                }
                            }


                        }
                    }
                    // adoptNode moves the edit entry into fileDoc, so it can be appended under the
                    // stored document element.
                    if(isTheme == false) {
                        fileDoc.getDocumentElement().appendChild(fileDoc.adoptNode(nodeTheme));
                    }
                }
            }

            // The merged document is written back over the same Theme.xml path; any exception from
            // parsing, merging or writing is only printed.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(fileDoc);

            File myFilePath = new File(fileTheme);
            FileOutputStream fos = new FileOutputStream(myFilePath);
            StreamResult result = new StreamResult(fos);
            transformer.transform(source, result);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initProgressBar() {
        progressBarSplash.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the whole asset copy off the UI thread, then records completion and moves on.
     */
    class CopyAsset extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The destination is the app's files directory joined with the app_assets_path string
            // resource.
            copyFileOrDir("",getFilesDir()+getResources().getString(R.string.app_assets_path));
            return "";
        }
        @Override
        protected void onPostExecute(String _result) {
            super.onPostExecute(_result);
            // onPostExecute runs on the UI thread after the full walk; commit writes the flag
            // before navigation, so the next launch can take the timer path if the version check
            // also passes.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("CopyAssets", true).commit();
            nextActivity();
        }
    }

    /**
     * Reads Product.xml and SubProduct.xml from the assets with XmlParser; product entries come
     * first, followed by sub-product entries.
     */
    private List<HashMap<String, String>> loadProductList() {
        try {
            InputStream myInput;
            InputStream myInput1;
            XmlParser parser = new XmlParser();

            AssetManager assetManager = getResources().getAssets();
            myInput = assetManager.open("Product.xml");
            myInput1 = assetManager.open("SubProduct.xml");
            XmlParser parser1 = new XmlParser();
            List<HashMap<String, String>> oListProduct = parser.parse(myInput, 1);
            List<HashMap<String, String>> oListSubProduct = parser1.parse(myInput1, 6);
            oListProduct.addAll(oListSubProduct);

            return oListProduct;
        }
        catch(Exception ex){return null;}
    }

    /**
     * Returns the name of the first device account that matches the standard email pattern, or the
     * empty string when none does.
     */
    private String getEmail() {
        String email="";
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccounts();

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                email = account.name;
                break;
            }
        }
        return email;
    }
    /**
     * Runs only while connected, and does nothing when the product list is null; otherwise it
     * starts one request for each list entry, each with an empty parameter list and the activity
     * itself as context.
     */
    private void getProductDiscount()
    {
        if (Utils.isConnectedToInternet(getApplicationContext())) {
            List<HashMap<String, String>> lst = loadProductList();
            if(lst != null) {
                for(int i=0; i < lst.size(); i++) {
                    List<NameValuePair> params = new ArrayList<>();
                    new HTTPJSONParser(params, new ProductDiscountTaskListener(), SplashScreen.this, false).execute(URL_GET_PRODUCT_DISCOUNT);
                }
            }
        }
    }

    /**
     * Skips both a null result and the literal text "null"; otherwise the JSON array is turned
     * into ProductDiscountInfo objects, loaded into a ProductDiscountList and saved.
     */
    public class ProductDiscountTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String _result) {
            if(_result != null && _result.equalsIgnoreCase("null") == false){
                Gson gson = new Gson();
                Type listType = new TypeToken<List<ProductDiscountInfo>>() {}.getType();
                ProductDiscountList discounts = new ProductDiscountList(getApplicationContext());
                List<ProductDiscountInfo> oProductDiscountInfo = gson.fromJson(_result, listType);
                discounts.loadFromNet(oProductDiscountInfo);
                discounts.save();

            }
        }
    }

    /**
     * Sends the stored group code as the "groupcode" parameter.
     */
    private void getPromotionBanner()
    {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("groupcode", _brandinginfo.groupcode));
        new HTTPJSONParser(params, new PromotionBannerTaskListener(), getApplicationContext(), false).execute(URL_GET_PROMOTION_BANNER);
    }

    /**
     * Only a null result is skipped here; the JSON array is stored as the promotion banner list.
     */
    public class PromotionBannerTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String _result) {
            if(_result != null){
                Gson gson = new Gson();
                Type listType = new TypeToken<List<PromotionBannerInfo>>() {}.getType();
                PromotionBannerList banners = new PromotionBannerList(getApplicationContext());
                List<PromotionBannerInfo> oPromotionBannerList = gson.fromJson(_result, listType);
                banners.loadFromNet(oPromotionBannerList);
                banners.save();
            }
        }
    }

    /**
     * Discards whatever result it receives.
     */
    public class LogLaunchInfoTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String _result) {

        }
    }

    /**
     * Requests the full country list with no parameters, and unlike the discount request it does
     * not check connectivity first.
     */
    private void getCountry()
    {
        List<NameValuePair> params = new ArrayList<>();
        new HTTPJSONParser(params, new CountryListTaskListener(), getApplicationContext(), false).execute(URL_GET_ALL_COUNTRY);
    }

    /**
     * Parses the JSON array into CountryListInfo objects and saves them through CountryList.
     */
    public class CountryListTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String _result) {
            if(_result != null){
                Gson gson = new Gson();
                Type listType = new TypeToken<List<CountryListInfo>>() {}.getType();
                CountryList countries = new CountryList(getApplicationContext());
                List<CountryListInfo> oCountryList = gson.fromJson(_result, listType);
                countries.loadFromNet(oCountryList);
                countries.save();
            }
        }
    }
    /**
     * Requests all currencies with no parameters.
     */
    private void getCurrencyList()
    {
        List<NameValuePair> params = new ArrayList<>();
        new HTTPJSONParser(params, new CurrencyListTaskListener(), getApplicationContext(), false).execute(URL_GET_CURRENCY);
    }

    /**
     * Parses the JSON array into CurrencyInfo objects and saves them through CurrencyList.
     */
    public class CurrencyListTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String _result) {
            if(_result != null){
                Gson gson = new Gson();
                Type listType = new TypeToken<List<CurrencyInfo>>() {}.getType();
                CurrencyList currencies = new CurrencyList(getApplicationContext());
                List<CurrencyInfo> oCurrencyList = gson.fromJson(_result, listType);
                currencies.loadFromNet(oCurrencyList);
                currencies.save();
            }
        }
    }

    /**
     * Looks up the profile by the "emailaddress" parameter; its listener stores the result.
     */
    private void getUserInfo(String emailaddress)
    {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("emailaddress",emailaddress));
        new HTTPJSONParser(params, new UserInfoTaskListener(), getApplicationContext(), false).execute(URL_GET_USER_INFO);
    }

    /**
     * The result is a single JSON object, not a list, and it is stored through storeUserInfo.
     */
    public class UserInfoTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String _result) {
            if(_result != null){
                Gson gson = new Gson();
                Type type = new TypeToken<UserInfo>() {}.getType();
                UserInfo userInfo = gson.fromJson(_result, type);
                storeUserInfo(userInfo);
            }
        }
    }


    /**
     * Requests the product size messages with no parameters.
     */
    private void getProductSizeMsg()
    {
        List<NameValuePair> params = new ArrayList<>();
        new HTTPJSONParser(params, new ProductSizeListTaskListener(), getApplicationContext(), false).execute(URL_GET_SIZE_MSG);
    }

    /**
     * Like the discount listener, it skips null and the literal text "null" before parsing and
     * saving the list.
     */
    public class ProductSizeListTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String _result) {
            if(_result != null && _result.equalsIgnoreCase("null") == false){
                Gson gson = new Gson();
                Type listType = new TypeToken<List<ProductSizeInfo>>() {}.getType();
                ProductSizeInfoList obj = new ProductSizeInfoList(getApplicationContext());
                List<ProductSizeInfo> oProductSizeListInfo = gson.fromJson(_result, listType);
                obj.loadFromNet(oProductSizeListInfo);
                obj.save();

            }
        }
    }

    /**
     * Called only on API level 21 and below, from onCreate.
     */
    private void startNotifyService() {
        Utils.scheduleNotification(getApplicationContext());
    }

    /**
     * After a 1500 ms delay, opens Login when the launching intent carries sign-in query
     * parameters and Landing in every other case, then finishes this screen.
     */
    private void nextActivity() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                Intent intent = getIntent();

                if(intent != null) {
                    String action = intent.getAction();
                    Uri data = intent.getData();
                    // For example, a data URI whose query holds u=123 and s=abc opens Login with
                    // the extras userid "123" and sign "abc"; a URI missing either parameter, or
                    // an intent with no data at all, opens Landing.
                    if(data != null) {

                        String userId = data.getQueryParameter("u");
                        String sign = data.getQueryParameter("s");
                        if (userId != null && sign != null && userId != "" && sign != "") {
                            Intent osplash = new Intent(SplashScreen.this, Login.class);
                            Bundle oBundle = new Bundle();
                            oBundle.putString("userid", userId);
                            oBundle.putString("sign", sign);
                            osplash.putExtras(oBundle);
                            SplashScreen.this.startActivity(osplash);
                        } else {
                            Intent osplash = new Intent(SplashScreen.this, Landing.class);
                            SplashScreen.this.startActivity(osplash);
                        }
                    }
                    else
                    {
                        Intent osplash=new Intent(SplashScreen.this, Landing.class);
                        SplashScreen.this.startActivity(osplash);
                    }
                }
                else
                {
                    Intent osplash=new Intent(SplashScreen.this, Landing.class);
                    SplashScreen.this.startActivity(osplash);
                }

                // Marking isNext stops the fast-path timer from navigating again, and finish
                // removes the splash screen, so back does not return to it.
                isNext = true;
                finish();

            }
        }, 1500);
    }

    /**
     * Persists the downloaded profile through a new UserInfo bound to this activity.
     */
    private void storeUserInfo(UserInfo pUserInfo) {
        UserInfo userinfo = new UserInfo(this);
        userinfo.store(pUserInfo);
    }

    /**
     * Sends the "userid" parameter only while connected; nothing is requested offline.
     */
    public void getFreeSignUpGift(String userid)
    {
        UserInfo userinfo = new UserInfo(getApplicationContext());
        userinfo.get();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("userid", userid));

        if(Utils.isConnectedToInternet(getApplicationContext())) {
            new HTTPJSONParser(params, new FreeSignUpGiftTaskListener(), getApplicationContext(), false).execute(URL_GET_FREESIGNUPGIFT);
        }
    }
    /**
     * Persists the gift through a new GiftInfo bound to this activity.
     */
    private void storeGiftInfo(GiftInfo _giftinfo) {
        GiftInfo gift = new GiftInfo(this);
        gift.store(_giftinfo);
    }

    /**
     * Skips null and the literal text "null"; otherwise it parses a single GiftInfo object and
     * stores it.
     */
    public class FreeSignUpGiftTaskListener implements HTTPJSONParser.TaskListener{
        @Override
        public void onFinished(String _result) {
            if(_result != null && !_result.equalsIgnoreCase("null")) {
                Gson gson = new Gson();
                Type type = new TypeToken<GiftInfo>() {}.getType();
                GiftInfo gift = gson.fromJson(_result, type);
                storeGiftInfo(gift);
            }
        }
    }
}
