package my.com.selverex.classes.order;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import my.com.selverex.classes.application.ProjectInfo;
import my.com.selverex.classes.application.UserInfo;

public class OrderInfo {
    @Expose
    public UserInfo userInfo;
    @Expose
    public ProjectInfo projectInfo;
    @Expose
    public Integer orderQuantity;
    /**
     * addOnInfo and shippingOption start as empty objects, so callers can fill them in without
     * null checks; the other nested objects start as null.
     */
    @Expose
    public ArrayList<AddOnInfo> addOnInfo = new ArrayList<AddOnInfo>();
    @Expose
    public TaxInfo taxInfo;
    @Expose
    public ShippingInfo shippingInfo;
    @Expose
    public Pricing pricingDetail;
    @Expose
    public ShippingOption shippingOption = new ShippingOption();
    @Expose
    public DiscountInfo discountInfo;
    @Expose
    public Double productPrice = 0.00;
    @Expose
    public Double productWeight = 0.00;
    @Expose
    public Double shippingPrice = 0.00;
    @Expose
    public VoucherInfo voucherInfo;
}
