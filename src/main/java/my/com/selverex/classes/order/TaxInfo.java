package my.com.selverex.classes.order;

/**
 * Holds product and shipping tax codes, names and rates plus the computed tax amounts. The amounts
 * are primitives that start at zero, while the rates may be null.
 */
public class TaxInfo {
    public String producttaxcode;
    public String producttaxname;
    public Double producttaxrate;
    public double productTax = 0.00;
    public String shippingtaxcode;
    public String shippingtaxname;
    public Double shippingtaxrate;
    public double shippingTax = 0.00;
    public double totalTax = 0.00;
}
