package my.com.selverex.classes.order;

/**
 * Holds the result text and the temporary order header and item IDs, both as strings, the same way
 * PaymentInfo stores them.
 */
public class TempOrderResult {
    public String result;
    public String tempOrderHeaderid;
    public String tempOrderItemsid;
}
