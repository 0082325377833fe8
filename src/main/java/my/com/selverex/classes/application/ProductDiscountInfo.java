/*
 * Gson model for a discount on one product code, with prices, messages and a voucher code;
 * ProductDiscountList keeps it only while its dates are accepted as current.
 */
package my.com.selverex.classes.application;

import com.google.gson.annotations.Expose;

public class ProductDiscountInfo {
    @Expose
    public String productcode;
    @Expose
    public Integer pagecount;
    @Expose
    public Double pricebeforediscount;
    @Expose
    public Double priveafterdiscount;
    @Expose
    public String message;
    @Expose
    public String message2;
    @Expose
    public String startdate;
    @Expose
    public String enddate;
    @Expose
    public String vouchercode;
    @Expose
    public String groupcode;


}
