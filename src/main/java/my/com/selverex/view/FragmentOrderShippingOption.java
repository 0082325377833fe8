/*
 * Fetches the shipping options for the order held by the host FragmentOrderMaster and lets the
 * user pick one. getData sends the order's product, country, value, weight, quantity, page count,
 * member id and group code. ShippingOptionTaskListener parses the answer into listShippingOpt,
 * building the list through BindList the first time and refilling it in place afterwards. The
 * adapter reports the chosen option to the host through setShippingOption, starting with the first
 * row. A null or empty answer rewires the host's next button to show a no-shipping-option dialog.
 */
package my.com.selverex.view;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.classes.order.OrderInfo;
import my.com.selverex.classes.order.ShippingOption;
import my.com.selverex.util.HTTPJSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FragmentOrderShippingOption extends Fragment {
    LinearLayout layoutOrderShippingOption;
    private ListView listView;
    ArrayAdapter<ShippingOption> adapter;
    private Integer pageCount;
    /**
     * Shared by the listener and the adapter, since BindList hands this same list to the
     * ArrayAdapter; once the view exists it is refilled in place rather than replaced.
     */
    private ArrayList<ShippingOption> listShippingOpt;
    private String URL_GET_SHIPPING_OPTION;
    HTTPJSONParser _jsonParser;
    private Boolean isFirstLoad = true;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_shipping_option, container, false);

        // The container must be found before getData, because BindList adds the header and list to
        // it when the answer arrives.
        layoutOrderShippingOption = (LinearLayout) view.findViewById(R.id.layoutOrderShippingOption);
        URL_GET_SHIPPING_OPTION = getString(R.string.URL_GET_SHIPPING_OPTION);

        // Options are requested as soon as the view is created, from the order state the host
        // holds at that moment. A new view has no list yet, so the answer builds one in it.
        listShippingOpt = null;
        getData();
        return view;
    }

    public void onDestroy() {
        super.onDestroy();
        // Cancel the Http Request or background thread if its still running
        if (_jsonParser != null) {
            _jsonParser.cancel(true);
        }
    }

    /**
     * Reads the order from the host at call time, so _orderInfo must already carry shippingInfo
     * with a country code, and the price, weight, quantity, user id and page count must be
     * non-null because toString is called on each.
     */
    public void getData() {
        UserInfo _userinfo = new UserInfo(getActivity());
        _userinfo.get();
        BrandingInfo _brandingInfo = new BrandingInfo(getActivity());
        _brandingInfo.get();

        OrderInfo _orderinfo = ((FragmentOrderMaster) getActivity())._orderInfo;

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("productcode", ((FragmentOrderMaster) getActivity()).productCode));
        pairs.add(new BasicNameValuePair("CountryCode", _orderinfo.shippingInfo.countryCode));
        pairs.add(new BasicNameValuePair("OrderValue", _orderinfo.productPrice.toString()));
        pairs.add(new BasicNameValuePair("GroupCode", _brandingInfo.groupcode));
        pairs.add(new BasicNameValuePair("weight", _orderinfo.productWeight.toString()));
        pairs.add(new BasicNameValuePair("memberid", _userinfo.id.toString()));
        pairs.add(new BasicNameValuePair("qty", _orderinfo.orderQuantity.toString()));
        pairs.add(new BasicNameValuePair("pagecount", ((FragmentOrderMaster) getActivity()).pageCount.toString()));

        Log.e("", pairs.toString());

        // The previous parser reference is replaced, so onDestroy cancels only the latest request.
        _jsonParser = new HTTPJSONParser(pairs, new ShippingOptionTaskListener(), getActivity(), true);
        _jsonParser.execute(URL_GET_SHIPPING_OPTION);
    }

    public class ShippingOptionTaskListener implements HTTPJSONParser.TaskListener {

        @Override
        public void onFinished(String result) {
            {
                if (result != null) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<ShippingOption>>() {
                    }.getType();
                    Log.e("listShippingOpt", (listShippingOpt == null) + "");
                    // A later answer reuses the existing adapter: adapter and list are emptied,
                    // the list is refilled and the adapter told to redraw, so no second header or
                    // ListView is added.
                    if (listShippingOpt != null) {
                        adapter.clear();
                        listShippingOpt.clear();
                        listShippingOpt.addAll(gson.<ArrayList<ShippingOption>>fromJson(result, listType));
                        adapter.notifyDataSetChanged();

                    }else {
                        // The first answer stores the parsed list and builds the view around it.
                        listShippingOpt =gson.<ArrayList<ShippingOption>>fromJson(result, listType);
                        BindList();
                    }

                    // An empty list replaces the host's next-button listener with one that only
                    // shows the Sorry dialog; this class never sets that listener back if a later
                    // answer has options.
                    if(listShippingOpt.size()<=0) {
                        //Show message box as info if no shipping option can be found
                        ((FragmentOrderMaster) getActivity()).actionNext.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Sorry")
                                        .setMessage(getString(R.string.info_no_shipping_option))
                                        .setIcon(R.drawable.ic_dialog_info)
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            // The Okay button does nothing beyond closing the
                                            // dialog.
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();
                            }
                        });
                    }

                }else{
                    //Show message box as info if no shipping option can be found
                    ((FragmentOrderMaster) getActivity()).actionNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Sorry")
                                    .setMessage(getString(R.string.info_no_shipping_option))
                                    .setIcon(R.drawable.ic_dialog_info)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the section in code: a bold header and a ListView are appended to
     * layoutOrderShippingOption and bound to an adapter over listShippingOpt. The branding info is
     * read once here for the currency symbol shown in every row.
     */
    private void BindList() {

        final BrandingInfo _brandinginfo = new BrandingInfo(getActivity());
        _brandinginfo.get();

        listView = new ListView(getActivity().getApplicationContext());
        TextView txtShippingOption = new TextView(getActivity().getApplicationContext());
        LinearLayout.LayoutParams lParm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams txtParm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 50 below the header and 20 below the list.
        txtParm.bottomMargin = 50;
        txtShippingOption.setLayoutParams(txtParm);
        txtShippingOption.setTypeface(null, Typeface.BOLD);
        txtShippingOption.setTextColor(getResources().getColor(R.color.text_black));
        txtShippingOption.setText("Shipping Courier");
        lParm.bottomMargin = 20;
        listView.setLayoutParams(lParm);

        layoutOrderShippingOption.addView(txtShippingOption);
        layoutOrderShippingOption.addView(listView);

        adapter = new ArrayAdapter<ShippingOption>(getActivity(), R.layout.shipping_option_item, listShippingOpt) {
            // Index of the checked row, starting at 0 so the first option is the default; it is
            // kept in this adapter instance.
            int selectedPosition = 0;

            public View getView(final int position, View convertView, ViewGroup listViewParent) {
                // Rows are recycled, so the text, tags, listeners and checked state below are set
                // on every call, not only when a row is inflated.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.shipping_option_item, null);
                }
                TextView txtShippingOpt = (TextView) convertView.findViewById(R.id.txtShippingOpt1);
                txtShippingOpt.setTextColor(getResources().getColor(R.color.text_black));
                // Row text is the name, currency symbol and RateSell to two decimals in the
                // default locale, plus info on a new line when it is not blank; name Express,
                // symbol $ and rate 7.5 give Express (+ $ 7.50).
                txtShippingOpt.setText(listShippingOpt.get(position).name + " (+ " + _brandinginfo.currencysymbol + " " + String.format("%.2f", listShippingOpt.get(position).RateSell) + ")" + (listShippingOpt.get(position).info.trim().equals("") ? "" : "\n" + listShippingOpt.get(position).info));
                // The tag records the row position so the click handler knows its row even after
                // the view is recycled.
                txtShippingOpt.setTag(position);
                txtShippingOpt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Tapping the text selects the row, reports it to the host and invalidates
                        // the list so every row redraws its radio against the new selection.
                        selectedPosition = (Integer) v.getTag();

                        ((FragmentOrderMaster) getActivity()).setShippingOption("Shipping Courier", listShippingOpt.get(selectedPosition));
                        notifyDataSetInvalidated();
                    }
                });

                RadioButton rbShippingOpt = (RadioButton) convertView.findViewById(R.id.rbShippingOpt);
                // The checked state comes from selectedPosition on each draw, so only one radio
                // shows as checked, even on recycled views.
                rbShippingOpt.setChecked(position == selectedPosition);
                rbShippingOpt.setTag(position);
                rbShippingOpt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The radio button behaves exactly like tapping the row text.
                        selectedPosition = (Integer) v.getTag();

                        ((FragmentOrderMaster) getActivity()).setShippingOption("Shipping Courier", listShippingOpt.get(selectedPosition));
                        notifyDataSetInvalidated();
                    }
                });

                //Set default for first time

                ((FragmentOrderMaster) getActivity()).setShippingOption("Shipping Courier", listShippingOpt.get(selectedPosition));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }
}
