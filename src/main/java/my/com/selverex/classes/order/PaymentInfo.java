package my.com.selverex.classes.order;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class PaymentInfo {

    @Expose
    public Integer userid;

    @Expose
    public String groupcode;

    @Expose
    public String tempOrderHeaderid;

    @Expose
    public String tempOrderItemsid;

    @Expose
    public String paymentmethodcode;
    @Expose
    public String paymentmethodname;
    @Expose
    public String paymentstatus;
    @Expose
    public String paymentchannel;
    @Expose
    public String paydate;
    @Expose
    public String tranID;
    @Expose
    public Double paymentamount;
    @Expose
    public String currency;
    @Expose
    public String domain;
    @Expose
    public String error_code;
    @Expose
    public String error_desc;
    @Expose
    public String productcode;


    /**
     * Gson leaves out null fields by default, so unset values do not appear in the output. Keys
     * match the Java field names exactly, for example "tranID" and "error_code". On any exception
     * this logs and returns an empty string, so callers must treat "" as a failure.
     */
    public String toJsonString(){
        try{
            Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
            return gson.toJson(this, PaymentInfo.class);
        }
        catch (Exception e){
            Log.e("PaymentInfo..toJsonString : ", e.getMessage());
            return "";
        }
    }

}
