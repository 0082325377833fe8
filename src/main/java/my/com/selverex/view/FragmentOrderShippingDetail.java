/*
 * Collects the shipping address for an order. The text fields are prefilled from the stored user
 * profile, a country list is fetched into one spinner, and each country selection fetches that
 * country's regions into a second spinner. Both requests go through HTTPJSONParser, and their
 * listeners pass the JSON to the Bind methods. Those methods parse it with Gson and keep each
 * parsed list index-aligned with its spinner items. Whenever the fragment is hidden or shown, the
 * current input is packed into a ShippingInfo and handed to the host FragmentOrderMaster, while
 * checkAddressInput is a separate validation step.
 */
package my.com.selverex.view;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.CountryListInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.classes.order.CountryRegionInfo;
import my.com.selverex.classes.order.ShippingInfo;
import my.com.selverex.util.HTTPJSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FragmentOrderShippingDetail extends Fragment  {
    /**
     * Spinner labels for the country adapter; position i holds the name of _countryInfo entry i,
     * so a spinner position can index _countryInfo directly.
     */
    private List listCountry = new ArrayList();
    private Spinner spinnerCountry, spinnerState;
    /**
     * region holds the selected country's region type, which onHiddenChanged compares with STATE
     * to decide where the region code goes; it stays null until a country has been selected.
     */
    private String region, URL_GET_COUNTRY, URL_GET_STATE, URL_GET_ALL_COUNTRY;
    /**
     * Counts country selections; BindState restores the profile's saved state only while this is
     * 1, so later selections leave the state spinner at its first item.
     */
    private int firstLoad = 0;
    HTTPJSONParser _jsonParserState, _jsonParserCountry;
    /**
     * Parsed country list, null until the first country response is bound; onHiddenChanged reads
     * it by spinner position.
     */
    private List<CountryListInfo> _countryInfo;
    /**
     * Regions of the most recently bound country, indexed by the state spinner's position.
     */
    private List<CountryRegionInfo> _countryRegionInfo;
    private CheckBox chkAgree;
    /**
     * Country name and state from the profile, set by bindInput and used to preselect matching
     * spinner items once the lists arrive.
     */
    private String countryname = "", state = "";

    private EditText txtReceiver, txtContact, txtAddress1, txtAddress2, txtPostcode, txtCity;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_shipping_detail, container, false);

        txtReceiver = (EditText) view.findViewById(R.id.txtReceiver);
        txtContact = (EditText) view.findViewById(R.id.txtContact);
        txtAddress1 = (EditText) view.findViewById(R.id.txtAddress1);
        txtAddress2 = (EditText) view.findViewById(R.id.txtAddress2);
        txtPostcode = (EditText) view.findViewById(R.id.txtPostcode);
        txtCity = (EditText) view.findViewById(R.id.txtCity);
        spinnerCountry = (Spinner) view.findViewById(R.id.spinnerCountry);
        spinnerState = (Spinner) view.findViewById(R.id.spinnerState);
        chkAgree = (CheckBox) view.findViewById(R.id.chkAgree);
        // These endpoint fields must be set before getCountry below reads URL_GET_ALL_COUNTRY.
        URL_GET_COUNTRY = getString(R.string.URL_GET_COUNTRY);
        URL_GET_STATE = getString(R.string.URL_GET_STATE);
        URL_GET_ALL_COUNTRY = getString(R.string.URL_GET_ALL_COUNTRY);

        getCountry();
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made in code by BindCountry also reach this listener; the count lets
                // BindState restore the saved state only for the first selection.
                firstLoad++;
                // position is valid for _countryInfo because listCountry was built from it in the
                // same order; every selection starts a new state request for that country code.
                getState(_countryInfo.get(position).countrycode.toString());
                region = _countryInfo.get(position).region.toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        TextView linkTextView = (TextView) view.findViewById(R.id.txtAgree);
        // The agreement text is parsed as HTML so that its two anchors become URLSpan ranges,
        // which the loop below rewrites.
        CharSequence styledText = Html.fromHtml("I agree to the Snapmora  <a href='https://www.snapmora.example/legal-stuff/privacy-policy'>Privacy Policy</a> and <a href='https://www.snapmora.example/legal-stuff/terms-of-service'>Terms of Service</a>");

        // Create an object used to store
        // String with any kind of markup
        // and used for text view
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(styledText);
        // Each URLSpan is swapped for a ClickableSpan over the same start, end and flags, so the
        // link text stays in place but a tap opens WebViewActivity with the link under the Url
        // extra; removing the original keeps it from also reacting.
        URLSpan[] urlSpans = ssBuilder.getSpans(0, styledText.length(), URLSpan.class);
        // span is final so the anonymous ClickableSpan can read its URL when tapped.
        for (final URLSpan span : urlSpans) {
            int start = ssBuilder.getSpanStart(span);
            int end = ssBuilder.getSpanEnd(span);
            int flags = ssBuilder.getSpanFlags(span);
            ClickableSpan myActivityLauncher = new ClickableSpan() {
                public void onClick(View view) {
                    Intent intentPA = new Intent(getActivity(), WebViewActivity.class);

                    Bundle b = new Bundle();
                    b.putString("Url", span.getURL());
                    intentPA.putExtras(b);
                    startActivity(intentPA);
                }
            };
            ssBuilder.setSpan(myActivityLauncher, start, end, flags);
            ssBuilder.removeSpan(span);
        }
        linkTextView.setText(ssBuilder);
        linkTextView.setLinksClickable(true);
        // LinkMovementMethod is what dispatches taps to the ClickableSpans; without it the text
        // does not respond.
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Stores countryname and state as well as filling the fields; BindCountry and BindState
        // read them when the responses are handled.
        bindInput();

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        UserInfo _userinfo = new UserInfo(getActivity());
        _userinfo.get();
        try {
            ShippingInfo _shippingInfo = new ShippingInfo();
            _shippingInfo.receiver = txtReceiver.getText().toString().trim();
            _shippingInfo.contact = txtContact.getText().toString().trim();
            _shippingInfo.address1 = txtAddress1.getText().toString().trim();
            _shippingInfo.address2 = txtAddress2.getText().toString().trim();
            _shippingInfo.postcode = txtPostcode.getText().toString().trim();
            _shippingInfo.city = txtCity.getText().toString().trim();
            // Throws if _countryInfo is still null or the spinner has no selection (position -1);
            // the catch then requests the country list again instead of sending details.
            _shippingInfo.countryCode = _countryInfo.get(spinnerCountry.getSelectedItemPosition()).countrycode;
            _shippingInfo.country = spinnerCountry.getCount() > 0 ? spinnerCountry.getSelectedItem().toString() : "";
            // For region type STATE the selected region's code goes to regioncode, for any other
            // type to county; a null region throws into the catch. A visible spinner's label goes
            // to state, and a hidden one gives empty strings.
            if (region.equalsIgnoreCase("STATE")) {
                _shippingInfo.state = spinnerState.getVisibility()==View.VISIBLE ? spinnerState.getSelectedItem().toString() : "";
                _shippingInfo.regioncode = spinnerState.getVisibility()==View.VISIBLE ? _countryRegionInfo.get(spinnerState.getSelectedItemPosition()).regioncode : "";
            } else {
                _shippingInfo.state = spinnerState.getVisibility()==View.VISIBLE ? spinnerState.getSelectedItem().toString() : "";
                _shippingInfo.county = spinnerState.getVisibility()==View.VISIBLE ? _countryRegionInfo.get(spinnerState.getSelectedItemPosition()).regioncode : "";
            }
            ((FragmentOrderMaster) getActivity()).setShippingDetail(_shippingInfo);
        } catch (Exception ex) {
            getCountry();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Cancel the Http Request or background thread if its still running
        if (_jsonParserState != null) {
            _jsonParserState.cancel(true);
        }

        if (_jsonParserCountry != null) {
            _jsonParserCountry.cancel(true);
        }
    }

    /**
     * Prefills the inputs from the stored UserInfo, joining first and last name with a space for
     * the receiver. Country and state are only remembered, because their spinners stay empty until
     * the requests return.
     */
    private void bindInput() {
        UserInfo _userinfo = new UserInfo(getActivity());
        _userinfo.get();

        txtReceiver.setText(_userinfo.contactfirstname + " " + _userinfo.contactlastname);
        txtContact.setText(_userinfo.hp);
        txtAddress1.setText(_userinfo.address1);
        txtAddress2.setText(_userinfo.address2);
        txtPostcode.setText(_userinfo.postcode);
        txtCity.setText(_userinfo.city);
        countryname = _userinfo.countryname;
        state = _userinfo.state;
    }

    /**
     * Requests every country with no parameters; the field is overwritten each call, so onDestroy
     * cancels only the latest request.
     */
    private void getCountry() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        _jsonParserCountry = new HTTPJSONParser(pairs, new CountryTaskListener(), getActivity(), true);
        _jsonParserCountry.execute(URL_GET_ALL_COUNTRY);
    }

    /**
     * Posts the selected country code as countrycode; StateTaskListener hands the answer to
     * BindState.
     */
    private void getState(String pcountrycode) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("countrycode", pcountrycode));
        _jsonParserState = new HTTPJSONParser(pairs, new StateTaskListener(), getActivity(), true);
        _jsonParserState.execute(URL_GET_STATE);
    }

    private void BindCountry(String strjson) {
        Gson gson = new Gson();
        // The TypeToken subclass keeps the full List<CountryListInfo> type, which a plain class
        // literal loses to erasure, so Gson builds CountryListInfo elements.
        Type listType = new TypeToken<List<CountryListInfo>>() {
        }.getType();
        _countryInfo = gson.<List<CountryListInfo>>fromJson(strjson, listType);
        // Keep the spinner items aligned with _countryInfo when the list is reloaded
        listCountry.clear();
        for (int i = 0; i < _countryInfo.size(); i++) {
            listCountry.add(_countryInfo.get(i).name);

        }
        populateSpinner(spinnerCountry, listCountry);
        // Preselects the profile's country by case-insensitive name; with no match getIndex gives
        // 0 and the first country is chosen.
        spinnerCountry.setSelection(getIndex(spinnerCountry, countryname));
    }

    /**
     * Receives the country response; a null result is ignored, so the spinner keeps whatever it
     * showed before.
     */
    public class CountryTaskListener implements HTTPJSONParser.TaskListener {

        @Override
        public void onFinished(String result) {
            if (result != null) {
                BindCountry(result);
            }
        }
    }

    /**
     * A null state result leaves the state spinner and _countryRegionInfo as they were for the
     * previous country.
     */
    public class StateTaskListener implements HTTPJSONParser.TaskListener {

        @Override
        public void onFinished(String result) {
            if (result != null) {
                BindState(result);
            }
        }
    }

    private void BindState(String strjson) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<CountryRegionInfo>>() {
        }.getType();
        List listState = new ArrayList();
        _countryRegionInfo = gson.<List<CountryRegionInfo>>fromJson(strjson, listType);
        // Labels are built in the same order as _countryRegionInfo, so spinner positions index it
        // in onHiddenChanged.
        if (_countryRegionInfo != null && !_countryRegionInfo.isEmpty()) {
            for (int i = 0; i < _countryRegionInfo.size(); i++) {
                listState.add(_countryRegionInfo.get(i).regionname);

            }
            spinnerState.setVisibility(View.VISIBLE);
            populateSpinner(spinnerState, listState);
            // For example, if the user then picks another country, firstLoad becomes 2 and the new
            // region list starts at its first entry instead of the saved state.
            if(firstLoad==1) {
                spinnerState.setSelection((getIndex(spinnerState, state )));
                }
        } else {
            // A response that parses to null or to no regions hides the state spinner, and
            // onHiddenChanged then records an empty state and code. INVISIBLE keeps the spinner's
            // space in the layout.
            spinnerState.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Both spinners use the same item and dropdown layouts, with the given list as the adapter's
     * items.
     */
    private void populateSpinner(Spinner spinner, List idata) {
         ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_black_item, idata);
         adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
         spinner.setAdapter(adapter);
    }

    public  Boolean checkAddressInput(){
        Boolean isValid = true;
        String strErrMessage = "";



        if(!chkAgree.isChecked()){
            strErrMessage = "Please indicate that you have read and agree to the Terms and Service and Privacy Policy.";

        }else if (txtReceiver.getText().toString().trim().equalsIgnoreCase("")) {
            strErrMessage = "Receiver cannot be empty.";
        } else if (txtContact.getText().toString().trim().equalsIgnoreCase("")) {
            strErrMessage = "Contact number cannot be empty.";
        } else if (txtAddress1.getText().toString().trim().equalsIgnoreCase("")) {
            strErrMessage = "Address cannot be empty.";
        } else if (txtPostcode.getText().toString().trim().equalsIgnoreCase("")) {
            strErrMessage = "Postcode cannot be empty.";
        } else if (txtCity.getText().toString().trim().equalsIgnoreCase("")) {
            strErrMessage = "City cannot be empty.";
        }

        if (strErrMessage != ""){
            Toast.makeText(getActivity(), strErrMessage, Toast.LENGTH_LONG).show();
            isValid = false;
        }

        return isValid;

    }

    /**
     * Returns the position of the first item equal to myString ignoring case, so a saved canada
     * matches a Canada label; with no match, a null myString or an empty spinner it returns 0.
     */
    private int getIndex(Spinner spinner, String myString)
    {
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }
        return index;
    }
}
