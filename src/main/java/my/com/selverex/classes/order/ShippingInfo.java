package my.com.selverex.classes.order;

/**
 * Plain holder for a receiver and delivery address. Every field starts as an empty string, so
 * reads see null only after a caller assigns one.
 */
public class ShippingInfo {
    public  String receiver = "";
    public  String contact = "";
    public  String address1 = "";
    public  String address2 = "";
    public  String postcode = "";
    public  String city = "";
    public  String state = "";
    public  String county = "";
    public  String country = "";
    public  String countryCode = "";
    public String regioncode = "";
}
