package my.com.selverex.classes.order;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class TempOrderInfo {
    @Expose
    public Integer userid;
    @Expose
    public String groupcode;
    @Expose
    public String productcode;
    @Expose
    public String productname;
    /**
     * Cost and sell figures are kept as separate pairs, a pattern repeated below for totals,
     * shipping rates, product totals and item totals.
     */
    @Expose
    public Double productunitcost ;
    @Expose
    public Double productunitsell ;
    @Expose
    public Integer qty;
    @Expose
    public Integer pagecount;
    @Expose
    public Double totalcost ;
    @Expose
    public Double totalsell ;
    @Expose
    public Double subtotal ;
    @Expose
    public Double discountvalue ;
    @Expose
    public String papercode;
    @Expose
    public String covercode;
    @Expose
    public String componentcode;
    @Expose
    public String taxcode;
    @Expose
    public String taxname;
    @Expose
    public Double taxrate ;
    @Expose
    public String shippingmethodcode;
    @Expose
    public String shippingmethodname;
    @Expose
    public String shippingratecode;
    /**
     * The shipping tax code, name and rate are kept apart from the product tax fields above, so
     * the two can differ, matching TaxInfo's split between product and shipping.
     */
    @Expose
    public String shippingratetaxcode;
    @Expose
    public String shippingratetaxname;
    @Expose
    public Double shippingratetaxrate ;
    @Expose
    public String shippingrateinfo;
    @Expose
    public String shippingcustomeremailaddress;
    @Expose
    public String shippingcustomertelephonenumber;
    @Expose
    public String shippingcustomeraddress1;
    @Expose
    public String shippingcustomeraddress2;
    @Expose
    public String shippingcustomeraddress3;
    @Expose
    public String shippingcustomeraddress4;
    @Expose
    public String shippingcustomerpostcode;
    @Expose
    public String shippingcustomercity;
    @Expose
    public String shippingcustomercounty;
    @Expose
    public String shippingcustomerstate;
    @Expose
    public String shippingcustomercountrycode;
    @Expose
    public String shippingcustomercountryname;
    @Expose
    public String shippingcontactfirstname;
    @Expose
    public String shippingcontactlastname;
    @Expose
    public Double shippingratecost ;
    @Expose
    public Double shippingratesell ;
    @Expose
    public String shippingcustomerregioncode;
    @Expose
    public String projectname;
    @Expose
    public String templatecode;
    @Expose
    public Double producttotalcost ;
    @Expose
    public Double producttotalsell ;
    @Expose
    public Double producttotalweight ;
    @Expose
    public Double itemtotalcost ;
    @Expose
    public Double itemtotalsell ;
    @Expose
    public Double itemtotaltax ;
    @Expose
    public Double shippingtotalcost ;
    @Expose
    public Double shippingtotalsell ;
    @Expose
    public Double shippingtotaltax ;
    @Expose
    public Double shippingtotalweight ;
    @Expose
    public Double totaltax ;
    @Expose
    public String paymentmethodcode;
    @Expose
    public String paymentmethodname;
    @Expose
    public String uploadappversion;
    @Expose
    public String requiresdelivery;
    @Expose
    public Double shippingdiscountvalue ;
    @Expose
    public Double totaldiscount ;
    @Expose
    public Double total ;
    @Expose
    public Double totalsellbeforediscount;
    @Expose
    public Double totalbeforediscount;
    @Expose
    public String voucherpromotioncode;
    /**
     * voucherdiscountvalue is a String, so the JSON carries it as quoted text rather than as a
     * number.
     */
    @Expose
    public String voucherdiscountvalue;
    @Expose
    public String vouchername;
    @Expose
    public String voucherpromotionname;
    @Expose
    public String vouchercode;
    @Expose
    public String voucherdiscountsection;
    @Expose
    public String voucherdiscounttype;
    @Expose
    public Double productunitweight ;


    /**
     * Gson skips null fields unless serializeNulls is set, so an object with nothing assigned
     * serializes to "{}". Keys match the Java field names exactly, for example "userid" and
     * "shippingcustomeraddress1", because no naming policy is set. Any exception is logged and ""
     * is returned, so callers must treat an empty string as a failure.
     */
    public String toJsonString(){
        try{
            Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
            return gson.toJson(this, TempOrderInfo.class);
        }
        catch (Exception e){
            Log.e("TempOrderInfo.toJsonString : ", e.getMessage());
            return "";
        }
    }
}
