/*
 * Runs the payment as a chain in which each step starts from the callback of the one before.
 * proceedPayment posts the temporary order, TempOrderTaskListener builds the payment record and
 * opens the payment screen, and onActivityResult posts the outcome. OrderTaskListener then opens
 * FileUpload for a paid order, and FileUpload's answer leads to MyOrder. The steps share state
 * through fields, not arguments: selectedMethod is set in proceedPayment, _paymentInfo in
 * TempOrderTaskListener and orderHeaderId in OrderTaskListener. Each later step reads what an
 * earlier one stored in this instance, and the amount is recomputed from the parent's _orderInfo
 * whenever the stage becomes visible.
 */
package my.com.selverex.view;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.ProjectInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.classes.order.AddOnInfo;
import my.com.selverex.classes.order.OrderInfo;
import my.com.selverex.classes.order.OrderResult;
import my.com.selverex.classes.order.PaymentInfo;
import my.com.selverex.classes.order.ShippingInfo;
import my.com.selverex.classes.order.TempOrderInfo;
import my.com.selverex.classes.order.TempOrderResult;
import my.com.selverex.util.HTTPJSONParser;
import my.com.selverex.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Last stage of FragmentOrderMaster, shown under the tag "fragmentOrderPayment". It offers the
 * stored user's payment methods; proceedPayment creates the order, pays through PaymentWebView
 * (gateway) or PaymentBrowser (Selverex credit), and a paid order is recorded on the project,
 * uploaded, reported to the server and shown in MyOrder.
 */
public class FragmentOrderPayment extends Fragment {
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult; they only need to
     * differ from one another.
     */
    private static final int RESULT_PAYMENT_GATEWAY = 9, RESULT_PAYMENT_CREDIT = 10, RESULT_UPLOAD = 11;
    /**
     * Equals Activity.RESULT_OK and is compared with the answers of PaymentBrowser and FileUpload.
     */
    private static final int RESULT_OK = -1;
    /**
     * Read from string resources in onCreateView, so they are set once the view has been created.
     */
    private String URL_INSERT_TEMP_ORDER, URL_INSERT_ORDER, URL_PAYMENT_GATEWAY, URL_UPDATE_UPLOAD_STATUS;
    private RadioGroup rdgPaymentMethod;
    private TextView txtPaymentAmount;
    /**
     * The host activity, cast in onCreateView; it holds the order being built in _orderInfo, along
     * with the product and project codes and names.
     */
    private FragmentOrderMaster parent;
    /**
     * The rounded total set by BindAmount. It is sent as the temporary order's total and as the
     * payment amount, so both carry the same figure.
     */
    private Double totalAmount;
    /**
     * Tag of the checked radio button: {method code, method name, gateway id}, with an empty
     * gateway id for CREDIT.
     */
    private String[] selectedMethod;
    /**
     * Created once the temporary order succeeds, and completed with the payment outcome in
     * onActivityResult.
     */
    private PaymentInfo _paymentInfo;
    /**
     * Order id the server returns for a paid order; it is read again when FileUpload answers.
     */
    private Integer orderHeaderId;

    public FragmentOrderPayment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_payment, container, false);
        // Precondition: the host is a FragmentOrderMaster; any other activity makes this cast
        // throw.
        parent = (FragmentOrderMaster) getActivity();
        rdgPaymentMethod = (RadioGroup) v.findViewById(R.id.rdgPaymentMethod);
        txtPaymentAmount = (TextView) v.findViewById(R.id.txtPaymentAmount);
        URL_INSERT_TEMP_ORDER = getString(R.string.URL_INSERT_TEMP_ORDER);
        URL_INSERT_ORDER = getString(R.string.URL_INSERT_ORDER);
        URL_PAYMENT_GATEWAY = getString(R.string.URL_PAYMENT_GATEWAY);
        URL_UPDATE_UPLOAD_STATUS = getString(R.string.URL_UPDATE_UPLOAD_STATUS);
        BindAmount();
        BindPaymentMethod();
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The summary may have changed while this stage was hidden.
        if (!hidden) {
            BindAmount();
        }
    }

    //Amount to pay = product + shipping - discount + tax, as the summary shows it
    private void BindAmount() {
        OrderInfo orderInfo = parent._orderInfo;
        // e.g. product 100, shipping 10, discount 5 and tax 6.3 give 111.3.
        double total = orderInfo.productPrice + orderInfo.shippingPrice - orderInfo.discountInfo.total;
        // Tax counts only when a product tax code is set. getTempOrderInfo uses the same test, so
        // the amount and the tax fields agree.
        if (orderInfo.taxInfo != null && orderInfo.taxInfo.producttaxcode != null) {
            total += orderInfo.taxInfo.totalTax;
        }
        // Rounded half-up to two decimals, e.g. 111.304 becomes 111.3, so the shown, ordered and
        // paid figures are the same value.
        totalAmount = Utils.roundTwoDecimals(total);
        BrandingInfo brandingInfo = new BrandingInfo(getActivity());
        brandingInfo.get();
        // currencyDoubleDecimal pads to two decimals, so 111.3 shows as "111.30".
        txtPaymentAmount.setText("Total : " + brandingInfo.currencysymbol + " " + Utils.currencyDoubleDecimal(totalAmount));
    }

    /**
     * paymentmethods holds "code^name" entries separated by commas. IPAY88 is paid on the gateway's
     * page, with one choice per IPayChannel "gateway id^name" entry; CREDIT is the Selverex credit.
     */
    private void BindPaymentMethod() {
        UserInfo userInfo = new UserInfo(getActivity());
        userInfo.get();
        rdgPaymentMethod.removeAllViews();
        // An empty paymentmethods string still splits into one entry, "", which matches neither
        // code and adds no button.
        for (String method : userInfo.paymentmethods.split(",")) {
            String[] codeAndName = method.split("\\^");
            // Codes compare case-insensitively; any code other than IPAY88 or CREDIT gets no
            // button.
            if (codeAndName[0].equalsIgnoreCase("IPAY88")) {
                for (String channel : userInfo.IPayChannel.split(",")) {
                    String[] gatewayIdAndName = channel.split("\\^");
                    // Channels without exactly one '^' are skipped; e.g. "2^Card" becomes a button
                    // labelled "Card" and tagged {IPAY88, method name, "2"}.
                    if (gatewayIdAndName.length == 2)
                        addPaymentMethod(new String[]{codeAndName[0], codeAndName[1], gatewayIdAndName[0]}, gatewayIdAndName[1]);
                }
            } else if (codeAndName[0].equalsIgnoreCase("CREDIT")) {
                // Credit has no gateway, so the third slot is empty and the button shows the
                // method's own name.
                addPaymentMethod(new String[]{codeAndName[0], codeAndName[1], ""}, codeAndName[1]);
            }
        }
    }

    private void addPaymentMethod(String[] method, String label) {
        RadioButton methodButton = new RadioButton(getActivity());
        methodButton.setTextColor(getResources().getColor(R.color.text_black));
        methodButton.setText(label);
        methodButton.setTag(method);
        rdgPaymentMethod.addView(methodButton);
        // The first button added is checked, so a method is preselected whenever at least one
        // exists.
        if (rdgPaymentMethod.getChildCount() == 1)
            rdgPaymentMethod.check(methodButton.getId());
    }

    /**
     * Called by FragmentOrderMaster's "Next" on this stage: the order is created on the server
     * first, and TempOrderTaskListener then starts the chosen payment.
     */
    public void proceedPayment() {
        // With nothing checked the id is -1, for which findViewById returns null; this also covers
        // a group with no buttons.
        RadioButton checkedButton = (RadioButton) rdgPaymentMethod.findViewById(rdgPaymentMethod.getCheckedRadioButtonId());
        if (checkedButton == null) {
            Toast.makeText(getActivity(), "Please choose a payment method.", Toast.LENGTH_LONG).show();
            return;
        }
        // Kept in a field because TempOrderTaskListener and onActivityResult read it after this
        // method has returned.
        selectedMethod = (String[]) checkedButton.getTag();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("orderinfo", getTempOrderInfo().toJsonString()));
        // The payment screen opens only from TempOrderTaskListener, after the server has accepted
        // the temporary order.
        new HTTPJSONParser(params, new TempOrderTaskListener(), getActivity(), true).execute(URL_INSERT_TEMP_ORDER);
    }

    private TempOrderInfo getTempOrderInfo() {
        OrderInfo orderInfo = parent._orderInfo;
        UserInfo userInfo = new UserInfo(getActivity());
        userInfo.get();
        BrandingInfo brandingInfo = new BrandingInfo(getActivity());
        brandingInfo.get();

        TempOrderInfo tempOrderInfo = new TempOrderInfo();
        tempOrderInfo.userid = userInfo.id;
        tempOrderInfo.groupcode = brandingInfo.groupcode;
        tempOrderInfo.productcode = parent.productCode;
        tempOrderInfo.productname = parent.productName;
        tempOrderInfo.projectname = parent.projectName;
        tempOrderInfo.templatecode = parent.themeCode;
        tempOrderInfo.pagecount = parent.pageCount;
        tempOrderInfo.qty = orderInfo.orderQuantity;
        tempOrderInfo.componentcode = "";
        // Each add-on code is added to componentcode with a trailing '^', e.g. P1 then C2 gives
        // "P1^C2^". The paper and cover codes are also kept apart, and the last matching add-on
        // wins.
        for (AddOnInfo addOn : orderInfo.addOnInfo) {
            if (addOn.sectioncode.equalsIgnoreCase("paper"))
                tempOrderInfo.papercode = addOn.code;
            else if (addOn.sectioncode.equalsIgnoreCase("cover"))
                tempOrderInfo.covercode = addOn.code;
            tempOrderInfo.componentcode = tempOrderInfo.componentcode + addOn.code + "^";
        }
        // The unit price is the rounded share of the product price, e.g. 100 for 3 gives 33.33;
        // producttotalsell keeps the unrounded total.
        tempOrderInfo.productunitsell = Utils.roundTwoDecimals(orderInfo.productPrice / orderInfo.orderQuantity);
        tempOrderInfo.producttotalsell = orderInfo.productPrice;
        tempOrderInfo.producttotalweight = orderInfo.productWeight;
        tempOrderInfo.subtotal = orderInfo.productPrice;

        tempOrderInfo.shippingmethodcode = orderInfo.shippingOption.code;
        tempOrderInfo.shippingmethodname = orderInfo.shippingOption.name;
        tempOrderInfo.shippingratecode = orderInfo.shippingOption.shippingratecode;
        tempOrderInfo.shippingrateinfo = orderInfo.shippingOption.info;
        tempOrderInfo.shippingratecost = orderInfo.shippingOption.RateCost;
        tempOrderInfo.shippingratesell = orderInfo.shippingOption.RateSell;
        tempOrderInfo.shippingtotalsell = orderInfo.shippingPrice;
        tempOrderInfo.requiresdelivery = String.valueOf(orderInfo.shippingOption.requiresdelivery);
        ShippingInfo shippingInfo = orderInfo.shippingInfo;
        tempOrderInfo.shippingcontactfirstname = shippingInfo.receiver;
        tempOrderInfo.shippingcustomeremailaddress = userInfo.emailaddress;
        tempOrderInfo.shippingcustomertelephonenumber = shippingInfo.contact;
        tempOrderInfo.shippingcustomeraddress1 = shippingInfo.address1;
        tempOrderInfo.shippingcustomeraddress2 = shippingInfo.address2;
        tempOrderInfo.shippingcustomerpostcode = shippingInfo.postcode;
        tempOrderInfo.shippingcustomercity = shippingInfo.city;
        tempOrderInfo.shippingcustomerstate = shippingInfo.state;
        tempOrderInfo.shippingcustomercounty = shippingInfo.county;
        tempOrderInfo.shippingcustomerregioncode = shippingInfo.regioncode;
        tempOrderInfo.shippingcustomercountrycode = shippingInfo.countryCode;
        tempOrderInfo.shippingcustomercountryname = shippingInfo.country;

        // Without a product tax code the tax fields stay unset, just as BindAmount then adds no
        // tax.
        if (orderInfo.taxInfo != null && orderInfo.taxInfo.producttaxcode != null) {
            tempOrderInfo.taxcode = orderInfo.taxInfo.producttaxcode;
            tempOrderInfo.taxname = orderInfo.taxInfo.producttaxname;
            tempOrderInfo.taxrate = orderInfo.taxInfo.producttaxrate;
            tempOrderInfo.shippingratetaxcode = orderInfo.taxInfo.shippingtaxcode;
            tempOrderInfo.shippingratetaxname = orderInfo.taxInfo.shippingtaxname;
            tempOrderInfo.shippingratetaxrate = orderInfo.taxInfo.shippingtaxrate;
            tempOrderInfo.itemtotaltax = orderInfo.taxInfo.productTax;
            tempOrderInfo.shippingtotaltax = orderInfo.taxInfo.shippingTax;
            tempOrderInfo.totaltax = orderInfo.taxInfo.totalTax;
        }
        tempOrderInfo.discountvalue = orderInfo.discountInfo.discountProduct;
        tempOrderInfo.shippingdiscountvalue = orderInfo.discountInfo.discountShipping;
        tempOrderInfo.totaldiscount = orderInfo.discountInfo.total;
        // This figure leaves out both discount and tax, while total is the rounded amount with
        // tax; e.g. 100 and 10 give 110 against a total of 111.3.
        tempOrderInfo.totalbeforediscount = orderInfo.productPrice + orderInfo.shippingPrice;
        tempOrderInfo.total = totalAmount;
        // Voucher fields stay unset when no voucher applies. discountvalue is sent as text, so a
        // null value becomes "null".
        if (orderInfo.voucherInfo != null) {
            tempOrderInfo.vouchercode = orderInfo.voucherInfo.code;
            tempOrderInfo.vouchername = orderInfo.voucherInfo.name;
            tempOrderInfo.voucherdiscountsection = orderInfo.voucherInfo.discountsection;
            tempOrderInfo.voucherdiscounttype = orderInfo.voucherInfo.discounttype;
            tempOrderInfo.voucherdiscountvalue = String.valueOf(orderInfo.voucherInfo.discountvalue);
        }
        tempOrderInfo.paymentmethodcode = selectedMethod[0];
        tempOrderInfo.paymentmethodname = selectedMethod[1];
        tempOrderInfo.uploadappversion = Utils.getAppVersion(getActivity());
        return tempOrderInfo;
    }

    public class TempOrderTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {
            TempOrderResult tempOrder = result == null ? null : new Gson().fromJson(result, TempOrderResult.class);
            // A null body and any result other than "1" are both shown as a connection error, and
            // no payment screen opens.
            if (tempOrder == null || !"1".equals(tempOrder.result)) {
                Toast.makeText(getActivity(), getString(R.string.err_connection_display), Toast.LENGTH_LONG).show();
                return;
            }
            UserInfo userInfo = new UserInfo(getActivity());
            userInfo.get();
            BrandingInfo brandingInfo = new BrandingInfo(getActivity());
            brandingInfo.get();

            _paymentInfo = new PaymentInfo();
            _paymentInfo.userid = userInfo.id;
            _paymentInfo.groupcode = brandingInfo.groupcode;
            _paymentInfo.tempOrderHeaderid = tempOrder.tempOrderHeaderid;
            _paymentInfo.tempOrderItemsid = tempOrder.tempOrderItemsid;
            _paymentInfo.paymentmethodcode = selectedMethod[0];
            _paymentInfo.paymentmethodname = selectedMethod[1];
            // The gateway id for IPAY88, or "" for CREDIT.
            _paymentInfo.paymentchannel = selectedMethod[2];
            // The same rounded totalAmount that the temporary order carries as its total.
            _paymentInfo.paymentamount = totalAmount;
            _paymentInfo.currency = brandingInfo.currencycode;
            _paymentInfo.productcode = parent.productCode;

            Bundle b = new Bundle();
            if (selectedMethod[0].equalsIgnoreCase("IPAY88")) {
                Intent intent = new Intent(getActivity(), PaymentWebView.class);
                // The gateway page receives the temporary order id, the amount with two decimals,
                // the currency and the channel id, e.g.
                // "...?orderid=55&amount=111.30&currency=...&paymentid=2".
                b.putString("Url", URL_PAYMENT_GATEWAY + "?orderid=" + tempOrder.tempOrderHeaderid + "&amount="
                        + Utils.currencyDoubleDecimal(totalAmount) + "&currency=" + brandingInfo.currencycode
                        + "&paymentid=" + selectedMethod[2]);
                // The channel id is also passed as a number; it must be numeric text, since
                // parseInt throws otherwise.
                b.putInt("Gateway", Integer.parseInt(selectedMethod[2]));
                intent.putExtras(b);
                // Started from the fragment, so the answer comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, RESULT_PAYMENT_GATEWAY);
            } else {
                Intent intent = new Intent(getActivity(), PaymentBrowser.class);
                b.putDouble("Amount", totalAmount);
                intent.putExtras(b);
                startActivityForResult(intent, RESULT_PAYMENT_CREDIT);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_PAYMENT_GATEWAY || requestCode == RESULT_PAYMENT_CREDIT) {
            // PaymentWebView answers 1 (with "tranID") when paid and 0 when not; PaymentBrowser
            // answers RESULT_OK once the credit covers the amount.
            boolean paid = requestCode == RESULT_PAYMENT_GATEWAY ? resultCode == 1 : resultCode == RESULT_OK;
            // The pay date is device local time in this pattern, formatted with the default
            // locale.
            _paymentInfo.paydate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            // Both outcomes are posted to the order endpoint, but only a paid one can go on to the
            // upload.
            _paymentInfo.paymentstatus = paid ? "paid" : "unpaid";
            // A paid answer without data leaves tranID unset. An unpaid one records its result
            // code, e.g. 0 from PaymentWebView, or 0 when the screen is left with Back.
            if (paid && data != null) {
                _paymentInfo.tranID = data.getStringExtra("tranID");
            } else if (!paid) {
                _paymentInfo.error_code = String.valueOf(resultCode);
                _paymentInfo.error_desc = "Payment not completed";
            }
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("paymentinfo", _paymentInfo.toJsonString()));
            // paid goes to the listener, so a successful server answer on its own does not start
            // the upload for an unpaid payment.
            new HTTPJSONParser(params, new OrderTaskListener(paid), getActivity(), true).execute(URL_INSERT_ORDER);
        } else if (requestCode == RESULT_UPLOAD) {
            // On success the server is told that this order's upload is done. Its answer is not
            // inspected, and MyOrder opens either way.
            if (resultCode == RESULT_OK) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // orderHeaderId was set by OrderTaskListener before FileUpload was started.
                params.add(new BasicNameValuePair("orderheaderid", orderHeaderId.toString()));
                params.add(new BasicNameValuePair("productcode", parent.productCode));
                new HTTPJSONParser(params, new UpdateUploadTaskListener(), getActivity(), false).execute(URL_UPDATE_UPLOAD_STATUS);
            } else {
                // The order is paid; MyOrder offers the upload again.
                goMyOrder();
            }
        }
    }

    public class OrderTaskListener implements HTTPJSONParser.TaskListener {
        /**
         * Whether the payment screen reported success, fixed when the payment outcome is posted.
         */
        private boolean paid;

        public OrderTaskListener(boolean paid) {
            this.paid = paid;
        }

        @Override
        public void onFinished(String result) {
            // Here result is a Boolean, unlike the temporary order's text "1".
            OrderResult order = result == null ? null : new Gson().fromJson(result, OrderResult.class);
            if (order == null) {
                Toast.makeText(getActivity(), getString(R.string.err_connection_display), Toast.LENGTH_LONG).show();
            } else if (paid && Boolean.TRUE.equals(order.result)) {
                // The project carries its order from now on, so MyOrder can find it again.
                orderHeaderId = order.orderheaderid;
                // Both the saved project list and the project record receive the order id, keyed
                // by the project code.
                new SavedProjectList(getActivity()).updateOrderInfo(parent.projectCode, orderHeaderId);
                new ProjectInfo(getActivity()).update(parent.projectCode, orderHeaderId);
                Toast.makeText(getActivity(), order.resultmsg, Toast.LENGTH_LONG).show();

                Bundle b = new Bundle();
                Intent intent = new Intent(getActivity(), FileUpload.class);
                b.putString("projectCode", parent.projectCode);
                b.putInt("orderHeaderId", orderHeaderId);
                intent.putExtras(b);
                // FileUpload's answer comes back to onActivityResult under RESULT_UPLOAD.
                startActivityForResult(intent, RESULT_UPLOAD);
            } else {
                // Reached for an unpaid payment or a false server result; the dialog shows the
                // server's message, and the user stays on this stage.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Payment not completed")
                        .setMessage(order.resultmsg)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setPositiveButton("Okay", null)
                        .show();
            }
        }
    }

    public class UpdateUploadTaskListener implements HTTPJSONParser.TaskListener {
        @Override
        public void onFinished(String result) {
            // The answer, even a null one, only leads on to MyOrder.
            goMyOrder();
        }
    }

    private void goMyOrder() {
        Intent i = new Intent(getActivity(), MyOrder.class);
        // NEW_TASK together with CLEAR_TASK drops the whole back stack, so MyOrder is the only
        // screen and Back cannot return to the order flow. NO_HISTORY keeps MyOrder itself out of
        // the history once it is left.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        // Also finishes the order activity that hosts this fragment.
        getActivity().finish();
    }
}
