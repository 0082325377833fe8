package my.com.selverex.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.MolPayInfo;
import my.com.selverex.classes.application.PayPalInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.classes.order.AddOnInfo;
import my.com.selverex.classes.order.DiscountInfo;
import my.com.selverex.classes.order.OrderInfo;
import my.com.selverex.classes.order.Pricing;
import my.com.selverex.classes.order.ShippingInfo;
import my.com.selverex.classes.order.ShippingOption;
import my.com.selverex.util.Asset;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.Utils;
import my.com.selverex.util.XmlParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fragment Order Master (when user want to order the photo product, show this master page)
 *
 */
public class FragmentOrderMaster extends AppCompatActivity {
    //URL List
    private String URL_GET_USER_INFO;
    private String URL_GET_MOLPAY_CONFIG;
    private String URL_GET_PAYPAL_CONFIG;
    //Variables Declaration
    public String productCode;
    public String productCategoryCode;
    public String projectCode;
    public String themeCode;
    public Integer pageCount;
    public String productName = "";
    public String projectName;
    public TextView actionNext;
    private int activeFragmentIndex;
    private String activeFragmentName;
    private ArrayList<String> arrayFragmentList=new ArrayList<String>();
    public OrderInfo _orderInfo = new OrderInfo();   //object for keep order information and validate the information entered
    public ArrayList<AddOnInfo> listSelected = new ArrayList<AddOnInfo>();


    /**
     * Initial our layout setup, resource usage and event listener will use
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_order_master);  //setting our display layout

        InitActionBar();

        if(!Utils.isConnectedToInternet(this)){
            Toast.makeText(this, "No Internet Connection. Retry again later.", Toast.LENGTH_LONG).show();
            finish();
        }

        Bundle bundle = getIntent().getExtras();
        productCode = bundle.getString("productCode");  //get the product code we want to order
        projectCode = bundle.getString("projectCode");  //get the project code we used to order
        // This defaults to 0 when the extra is absent. It is only forwarded for PTT0406 when
        // returning to the editor.
        pageCount = bundle.getInt("pageCount", 0);  //get the number of pages in the project we used to order
        productCategoryCode = bundle.getString("productCategoryCode");  //get the product category code we used to order
        projectName= bundle.getString("projectName");  //get the project name we used to order
        themeCode = bundle.getString("themeCode");  //get the theme code we used to order

        URL_GET_USER_INFO = getString(R.string.URL_GET_USER_INFO); //URL for getting user information
        URL_GET_MOLPAY_CONFIG = getString(R.string.URL_GET_MOLPAY_CONFIG); //URL for getting the MOLPay payment gateway configuration
        URL_GET_PAYPAL_CONFIG = getString(R.string.URL_GET_PAYPAL_CONFIG); //URL for getting the PayPal payment gateway configuration

        //call the function
        InitUserInfo();
        getProductName();
        // The list must be filled before setActiveFragment runs further down. Otherwise the index
        // would stay 0 ("back"), and the first "next" would return to the spec page.
        buildFragmentList();
        getMolPayConfig();
        getPayPalConfig();

        //switch to OrderSpec Fragment when enter this page
        if (findViewById(R.id.fragment_container) != null) {
            // On re-creation the fragment manager restores its own fragments, and adding the spec
            // fragment again would stack a duplicate. The restored stage that is not hidden is the
            // active one.
            if (savedInstanceState != null) {
                for (String name : arrayFragmentList) {
                    Fragment restored = getFragmentManager().findFragmentByTag(name);
                    if (restored != null && !restored.isHidden())
                        setActiveFragment(name);
                }
                return;
            }

            FragmentOrderSpec orderSpecFragment = new FragmentOrderSpec();

            //pass variable
            orderSpecFragment.setArguments(getIntent().getExtras());

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            ft.replace(R.id.fragment_container, orderSpecFragment, "fragmentOrderSpec");
            // This first stage goes on the back stack too, so the back-stack count is at least 1
            // from here on. Pressing back on the spec page therefore goes through
            // FragmentTrans(-1) and reaches the "back" confirmation dialog.
            ft.addToBackStack("fragmentOrderSpec");
            ft.commit();

            setActiveFragment("fragmentOrderSpec");
        }

    }

    /**
     * Initial the action bar for this page
     */
    private void InitActionBar(){

        //Setting our Custom Top Tool Bar
        Toolbar topBar=(Toolbar)this.findViewById(R.id.top_tool_bar);
        //Use the tool bar as the action bar
        this.setSupportActionBar(topBar);
        //Inflate the custom "next" menu layout
        LinearLayout lLayout = new LinearLayout(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflater is given a parent only so that the layout's params resolve. attachToRoot is
        // false, so the view is attached solely by setCustomView.
        final View customView = inflater.inflate(R.layout.custom_menu_next, lLayout, false);

        actionNext = (TextView)customView.findViewById(R.id.actionNext);

        ActionBar actionBar = getSupportActionBar();
        // The custom "next" view is pinned right and centred vertically in the bar.
        // DISPLAY_SHOW_CUSTOM must stay in the options below, or the view is hidden.
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

        actionNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTrans(1);
            }
        });
    }

    /**
     * Using to get the user information from local
     */
    private void InitUserInfo()
    {
        // get user info
        UserInfo uInfo = new UserInfo(this);
        uInfo.get();  // get the user information from local

        // The server is queried only when an email is stored locally. Without one, no user lookup
        // is sent.
        if (uInfo.emailaddress != null && !uInfo.emailaddress.isEmpty()) {
            getUserInfo(uInfo.emailaddress);  // get matching user info from remote server
        }

    }

    /**
     * Active Fragment Show up, check the fragment index, and fragment list
     * Fragment Index is the currently show up fragment index in its object list
     * Index Start from 0
     * @param fragmentName
     */
    private void setActiveFragment(String fragmentName)
    {
        this.activeFragmentName = fragmentName;
        for(int i=0; i<arrayFragmentList.size(); i++)
        {
            // Matching is by reference (==), so callers must pass the same string literals used in
            // buildFragmentList. A name built at run time would match nothing, and the index would
            // keep its old value while activeFragmentName changes.
            if(arrayFragmentList.get(i)==fragmentName)
            {
                this.activeFragmentIndex=i;
                break;
            }
        }
    }
    /**
     * Storing current Fragment List with their own Fragment Index
     *
     */
    private void buildFragmentList()
    {
        // The "back" and "end" entries guard both ends of the list. From any real stage (index 1
        // to 5), index+1 and index-1 stay in range. The position of each name is the gotoindex
        // passed to getNewFragment, so the order must match its switch cases.
        arrayFragmentList.add("back");
        arrayFragmentList.add("fragmentOrderSpec");
        arrayFragmentList.add("fragmentOrderShippingDetail");
        arrayFragmentList.add("fragmentOrderShippingOption");
        arrayFragmentList.add("fragmentOrderSummary");
        arrayFragmentList.add("fragmentOrderPayment");
        arrayFragmentList.add("end");
    }

    /**
     * Get new Fragment based on what stage user in?
     * @param gotoindex Stage user now proceed
     *                  1 = user proceed to fragment order specification page
     *                  2 = user proceed to fragment order shipping info page
     *                  3 = user proceed to fragment order shipping option page
     *                  4 = user proceed to fragment order summary and verification page
     *                  5 = user proceed to fragment order payment page
     * @return
     */
    private Fragment getNewFragment(int gotoindex)
    {

        switch(gotoindex)
        {
            case 2:
                return new FragmentOrderShippingDetail();
            case 3:
                return new FragmentOrderShippingOption();
            case 4:
                return new FragmentOrderSummary();
            case 5:
                return new FragmentOrderPayment();
            default:
                return new FragmentOrderSpec();
        }
    }

    /**
     * Do Fragment Transaction
     * @param action 1 to go to the next fragment, otherwise go to the previous one
     */
    public void FragmentTrans(int action){  //change fragment when user click next action tab
        String gotofragment;
        int gotoindex;
        // The keyboard is hidden before switching, so it does not stay over a hidden stage's
        // field.
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        if(action == 1) {  //when user press next tab, get the ID number of the next fragment
            gotofragment = arrayFragmentList.get(activeFragmentIndex + 1);
            gotoindex = activeFragmentIndex + 1;
        } else {  //when user back to the previous page/fragment, get the ID number of the previous fragment
            gotofragment = arrayFragmentList.get(activeFragmentIndex - 1);
            gotoindex = activeFragmentIndex - 1;
        }
        if(gotofragment == "back")  //check, if is the first page
        {
            new AlertDialog.Builder(this)  //show alert dialog for ask user confirmation
                    .setTitle("Confirm")
                    .setMessage("Do you want back to editor?")
                    .setIcon(R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // The product codes in this list open PhotobookEditor. Because this
                            // check comes first, a code that also appears in the next list goes
                            // here.
                            if(productCode.equalsIgnoreCase("SCS0606") || productCode.equalsIgnoreCase("IHL0608") || productCode.equalsIgnoreCase("IHP1108") ||
                                    productCode.equalsIgnoreCase("SCL0608") || productCode.equalsIgnoreCase("SCS0808") || productCode.equalsIgnoreCase("SCL8512") ||
                                    productCode.equalsIgnoreCase("IHS0808") || productCode.equalsIgnoreCase("SCP1008") || productCode.equalsIgnoreCase("SCS0606_48") ||
                                    productCode.equalsIgnoreCase("IHL8511") || productCode.equalsIgnoreCase("IHS1111") || productCode.equalsIgnoreCase("IHL1115") ||
                                    productCode.equalsIgnoreCase("IHL1216") || productCode.equalsIgnoreCase("WOP148210H") || productCode.equalsIgnoreCase("WOP148210S") ||
                                    productCode.equalsIgnoreCase("PBSCVS0606036") || productCode.equalsIgnoreCase("PBSCVS0606036_48") || productCode.equalsIgnoreCase("PBHIWS0606036") ||
                                    productCode.equalsIgnoreCase("PBHIWS0606036_48") || productCode.equalsIgnoreCase("SCL0608_24") || productCode.equalsIgnoreCase("SCP0806") ||
                                    productCode.equalsIgnoreCase("SCP0806_24")) {
                                Intent intent2 = new Intent(FragmentOrderMaster.this, PhotobookEditor.class);
                                Bundle extras2 = new Bundle();  //pass the theme, project ID and product code
                                // Keys here are capitalized ("ProductCode"), unlike the lowercase
                                // keys read in onCreate.
                                extras2.putString("ProductCode", productCode);
                                extras2.putString("ThemeCode", themeCode);
                                extras2.putString("ProjectCode", projectCode);
                                intent2.putExtras(extras2);
                                FragmentOrderMaster.this.startActivity(intent2);  //execute the Activity
                                FragmentOrderMaster.this.finish();
                            } else {
                                Intent intent;
                                Bundle extras;
                                if(productCode.equalsIgnoreCase("LHP5742") || productCode.equalsIgnoreCase("LHL0608") || productCode.equalsIgnoreCase("LHP0806") ||
                                        productCode.equalsIgnoreCase("LHP1108") || productCode.equalsIgnoreCase("LHP1185") || productCode.equalsIgnoreCase("LHS0808") ||
                                        productCode.equalsIgnoreCase("PCL0608P28") || productCode.equalsIgnoreCase("PCP0806P28") || productCode.equalsIgnoreCase("SCP0806") ||
                                        productCode.equalsIgnoreCase("SCP0806_24")) {
                                    intent = new Intent(FragmentOrderMaster.this, LayflatEditor.class);
                                    extras = new Bundle();  //pass the theme, project ID and product code
                                    extras.putString("ProductCode", productCode);
                                    extras.putString("ThemeCode", themeCode);
                                    extras.putString("ProjectCode", projectCode);
                                    intent.putExtras(extras);
                                    FragmentOrderMaster.this.startActivity(intent);  //execute the Activity
                                    FragmentOrderMaster.this.finish();
                                } else {
                                    // contains() is case-sensitive, unlike the equalsIgnoreCase
                                    // checks above. Any code holding "PTT" goes to the print
                                    // editor, and every other code goes to CardEditor.
                                    if (productCode.contains("PTT")) {  //when user want to come back from the PhotoPrints editor
                                        intent = new Intent(FragmentOrderMaster.this, PhotoPrintsEditor.class);
                                    } else {  //when user want to come back from the Card editor
                                        intent = new Intent(FragmentOrderMaster.this, CardEditor.class);
                                    }
                                    extras = new Bundle();  //pass the theme, project ID, and product code
                                    extras.putString("ProductCode", productCode);
                                    extras.putString("ThemeCode", themeCode);
                                    extras.putString("ProjectCode", projectCode);
                                    // equals() is exact here, so a lowercase "ptt0406" would not
                                    // pass PageCount on.
                                    if ("PTT0406".equals(productCode)) //if is 4R print photo product, also need to pass the number of pages
                                        extras.putInt("PageCount", pageCount);
                                    intent.putExtras(extras);
                                    FragmentOrderMaster.this.startActivity(intent); //execute the Activity
                                    FragmentOrderMaster.this.finish();
                                }
                            }
                        }
                    })
                    .setNegativeButton("No", null).show();

        }else if(gotofragment == "end"){  //if is final page, show the activity based on the last fragment
            // Reaching "end" needs no transaction. The payment stage must already exist under this
            // tag, and it takes over from here.
            FragmentOrderPayment fragmentOrderpayment = (FragmentOrderPayment) getFragmentManager().findFragmentByTag("fragmentOrderPayment");
            fragmentOrderpayment.proceedPayment();
        }else{

            if (gotofragment == "fragmentOrderShippingOption") {  //get user input for each fragment proceed to the next fragment
                FragmentOrderShippingDetail fragmentOrderShippingDetail = (FragmentOrderShippingDetail) getFragmentManager().findFragmentByTag("fragmentOrderShippingDetail");

                //validation of the address and information entered by user
                if (!fragmentOrderShippingDetail.checkAddressInput()) {
                    return;
                }

                FragmentManager fm = getFragmentManager();
                fragmentOrderShippingDetail.onHiddenChanged(true);

                // An option stage created before is re-shown, not rebuilt, so getData() is called
                // to refresh it with the address just entered.
                if (fm.findFragmentByTag(gotofragment) != null) {
                    FragmentOrderShippingOption fso = (FragmentOrderShippingOption) getFragmentManager().findFragmentByTag(gotofragment);
                    fso.getData();
                }

            }

            if(gotofragment == "fragmentOrderPayment") {  //get user input for each fragment proceed to the next fragment

                FragmentOrderSummary fos = (FragmentOrderSummary) getFragmentManager().findFragmentByTag("fragmentOrderSummary");
                // The summary's checks gate the payment stage, just as the address check gates the
                // option stage.
                if (!fos.checking())  //validate the user input at the summary fragment page
                    return;
            }

            //Get Fragment Transaction
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            //Get New Fragment
            Fragment newFragment = getNewFragment(gotoindex);



            // Stages already created are hidden and shown, not replaced, so their views and
            // entered input survive moving back and forth. Moving back always takes this branch,
            // because the previous stage was added earlier.
            if(getFragmentManager().findFragmentByTag(gotofragment)!=null)
            {
                ft.hide((getFragmentManager().findFragmentByTag(activeFragmentName)));
                ft.show((getFragmentManager().findFragmentByTag(gotofragment)));
            }

            else {

                ft.hide((getFragmentManager().findFragmentByTag(activeFragmentName)));
                // The tag is the list name, which later findFragmentByTag lookups depend on. Only
                // this forward-adding path pushes back-stack entries, and moving back never pops
                // them, so the count does not drop.
                ft.add(R.id.fragment_container, newFragment, gotofragment);
                ft.addToBackStack(gotofragment);
            }

            // The index is updated now, although commit runs asynchronously. Lookups by tag that
            // run before the transaction executes still see the old state.
            setActiveFragment(gotofragment);
            //Commit the Transaction
            ft.commit();

        }

    }

    //GET USER INFORMATION
    private void getUserInfo(String email) {

        // get branding info (client groupcode)
        BrandingInfo brandingInfo = new BrandingInfo(this);
        brandingInfo.get();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("emailaddress", email));
        // The groupcode comes from locally stored branding info, so the lookup is scoped to that
        // group.
        params.add(new BasicNameValuePair("groupcode", brandingInfo.groupcode));

        UserInfoTaskListener listener = new UserInfoTaskListener();
        boolean debug = false;
        HTTPJSONParser task = new HTTPJSONParser(params, listener, this, debug);
        task.execute(URL_GET_USER_INFO);

    }

    /**
     * store the user information to local
     * @param uInfo
     */
    private void storeUserInfo(UserInfo uInfo) {
        UserInfo localData = new UserInfo(this);

        localData.store(uInfo);

    }

    private void storeMolpayInfo(MolPayInfo payInfo) {
        MolPayInfo localData = new MolPayInfo(this);

        localData.store(payInfo);

    }

    private void storePayPalInfo(PayPalInfo payInfo) {

        PayPalInfo localData = new PayPalInfo(this);

        localData.store(payInfo);
    }

    private void getMolPayConfig() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(); //set the variable

        MolPayTaskListener listener = new MolPayTaskListener();
        boolean debug = false;
        HTTPJSONParser task = new HTTPJSONParser(params, listener, this, debug);  //execute the HTTPJSONParser method
        task.execute(URL_GET_MOLPAY_CONFIG);  //get the MOLPay configuration
    }

    private void getPayPalConfig() {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        PayPalTaskListener listener = new PayPalTaskListener();
        boolean debug = false;
        HTTPJSONParser task = new HTTPJSONParser(params, listener, this, debug);
        task.execute(URL_GET_PAYPAL_CONFIG);

    }

    // get user info
    public class UserInfoTaskListener implements HTTPJSONParser.TaskListener
    {
        @Override
        public void onFinished(String result)
        {
            // A null result skips the store, so the previously stored user details remain.
            if(result != null){

                // convert the json string to object
                Gson gson = new Gson();
                Type type = new TypeToken<UserInfo>(){}.getType();
                UserInfo data =  gson.fromJson(result, type);

                // save user details to local storage
                storeUserInfo(data);
            }
        }
    }

    public class MolPayTaskListener implements HTTPJSONParser.TaskListener {

        @Override
        public void onFinished(String result) {
            // As with the user info, a null response leaves any stored MolPay settings untouched.
            if (result != null) {
                // convert the json string to object
                Gson gson = new Gson();
                Type type = new TypeToken<MolPayInfo>() {}.getType();  //convert String to MolPayInfo object
                MolPayInfo data = gson.fromJson(result, type);

                storeMolpayInfo(data); // save info to local
            }

        }
    }

    public class PayPalTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {
            // A null response leaves any stored PayPal settings untouched.
            if (result != null) {
                // convert the json string to object
                Gson gson = new Gson();
                Type type = new TypeToken<PayPalInfo>() {
                }.getType();
                PayPalInfo data = gson.fromJson(result, type);

                storePayPalInfo(data); // save info to local
            }
        }
    }

    public void getProductName(){  //get the product name from the product XML assets
        try {
            Asset asset = new Asset(getApplicationContext());

            InputStream productfile = getResources().getAssets().open("Product.xml");
            InputStream subProductfile = getResources().getAssets().open("SubProduct.xml");

            XmlParser parser = new XmlParser();
            XmlParser parser2 = new XmlParser();

            // Both files feed one list, so a code is looked up across products and sub-products
            // alike. If several entries match, the last one wins.
            List<HashMap<String, String>> productList = parser.parse(productfile, 1); //get the products from Product.xml
            productList.addAll(parser2.parse(subProductfile, 6));       //get the subproducts from SubProduct.xml
            //Loop each information in Product.xml and SubProduct.xml
            for(int i=0; i<productList.size(); i++){
                if(productCode.equalsIgnoreCase(productList.get(i).get("ProductCode"))){
                    productName = productList.get(i).get("ProductName"); //take the name of the matching product
                }
            }

        } catch (Exception e) {
        }

    }

    public void setPriceWeight(){  //get each product price and weigh
        Double productPrice = 0.0;  //initial the value, price and weigh
        Double productWeight = 0.0;
        // The totals are recomputed from scratch on every call. For example, options of 10.0 and
        // 5.5 give a productPrice of 15.5.
        for (int i=0; i<_orderInfo.addOnInfo.size(); i++) {  //looping for the product options the user had selected
            productPrice += _orderInfo.addOnInfo.get(i).totalPrice;  //calculate current option price
            productWeight += _orderInfo.addOnInfo.get(i).totalWeight;  //calculate current option weight
        }
        _orderInfo.productPrice = productPrice;  //stored it
        _orderInfo.productWeight = productWeight;
    }

    public void setShippingPrice(){  //get the shipping price and store in the _orderInfo

        // shippingOption must be set before this runs. setShippingOption assigns it first for that
        // reason.
        _orderInfo.shippingPrice = _orderInfo.shippingOption.RateSell;  //store in _orderInfo
    }

    public void setPricingDetail(Pricing pricingDetail) {
        _orderInfo.pricingDetail = pricingDetail;  //store the new price information
    }

    public void setDiscountInfo(Double productDiscount, Double shippingDiscount, Double totalDiscount) {
        _orderInfo.discountInfo = new DiscountInfo(productDiscount, shippingDiscount, totalDiscount);  //store the information
    }

    public void setOrderSpec(String code, String desc, AddOnInfo addOnInfo){  //get the option the user had selected

        int index = -1;  //setting initial variables and values first
        // Section codes are compared ignoring case, so each section holds at most one option.
        for (int i=0; i<_orderInfo.addOnInfo.size(); i++) {  //find whether an option for this section is already in the list
            if (_orderInfo.addOnInfo.get(i).sectioncode.equalsIgnoreCase(code)) {
                index = i;
                break;
            }
        }
        if (index != -1) {  //if the section was selected before, replace the option at the same position
            addOnInfo.sectioncode = code;
            addOnInfo.sectiondesc = desc;
            // Removing and re-inserting at the same index keeps the options in their original
            // selection order while swapping the choice.
            _orderInfo.addOnInfo.remove(index);
            _orderInfo.addOnInfo.add(index, addOnInfo);
        } else {  //otherwise append it
            addOnInfo.sectioncode = code;
            addOnInfo.sectiondesc = desc;
            _orderInfo.addOnInfo.add(addOnInfo);
        }
        // The price and weight totals are refreshed after every change, so they always reflect the
        // current option list.
        setPriceWeight();

    }

    public void setShippingDetail(ShippingInfo shippingInfo) { //pass the shipping information into the _orderInfo
        _orderInfo.shippingInfo = shippingInfo;
    }

    public void setShippingOption(String code, ShippingOption shippingOption) {  //store the selected shipping option

        _orderInfo.shippingOption = shippingOption;
        setShippingPrice();
    }




    @Override
    public boolean onNavigateUp() {
        // Because the first stage is on the back stack, this normally steps back a stage rather
        // than leaving the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            FragmentTrans(-1);  //switch fragment when user press back button
        }
        else{
            super.onBackPressed();  //show previous page
        }

        return true;
    }

    @Override
    public void onBackPressed() {  //active when user press back button on Handphone
        if (getFragmentManager().getBackStackEntryCount() > 0) {  //if there are fragments on the back stack, retrieve to the previous stage
            FragmentTrans(-1);

            //once user is back on the shipping detail stage, restore the button action to proceed to the next stage/fragment
            if (activeFragmentIndex == 2) { //Fragment Order Shipping Detail
                actionNext.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FragmentTrans(1);
                    }
                });
            }

        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow follows the same path as the hardware back key, including
                // the shipping-detail listener rebinding.
                onBackPressed();  //logical equivalent to the back button
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
