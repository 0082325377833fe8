package my.com.selverex.classes.order;

import com.google.gson.annotations.Expose;

/**
 * One shipping choice with its code, rate cost and sell, price, rate code, delivery flag, name and
 * info. price is a primitive that defaults to 0, while RateCost and RateSell start as null.
 */
public class ShippingOption {
    @Expose
    public String code;
    @Expose
    public Double RateCost;
    @Expose
    public Double RateSell;
    @Expose
    public double price;
    @Expose
    public String shippingratecode;
    @Expose
    public Integer requiresdelivery;
    @Expose
    public String name;
    @Expose
    public String info;
}
