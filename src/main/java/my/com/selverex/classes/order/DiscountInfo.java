package my.com.selverex.classes.order;

/**
 * Holds product, shipping and overall discounts plus a combined total. The constructor uses the
 * overall discount as the total when it is non-zero, and otherwise adds the other two. For
 * example, (5.0, 2.0, 0.0) gives 7.0, while (5.0, 2.0, 3.0) gives 3.0.
 */
public class DiscountInfo {
    public Double discountTotal;
    public Double discountProduct;
    public Double discountShipping;
    public Double total;

    public DiscountInfo(Double theProductDiscount, Double theShippingDiscount, Double theTotalDiscount){
        this.discountProduct = theProductDiscount;
        this.discountShipping = theShippingDiscount;
        this.discountTotal = theTotalDiscount;
        // The comparison unboxes theTotalDiscount, so passing null throws NullPointerException.
        total = (theTotalDiscount == 0) ? theProductDiscount + theShippingDiscount : theTotalDiscount;
    }

}
