package my.com.selverex.classes.order;

/**
 * Plain holder for one row of an order list: IDs, status, order date, tracking reference and URL,
 * and product code and name. canupload is text rather than a boolean, so callers compare strings.
 */
public class OrderListInfo {
    public Integer orderheaderid;
    public String exjobno;
    public Integer ExOnHoldCombineShipping;
    public String orderstatus;
    public String dateorder;
    public String trackingref;
    public String trackingurl;
    public String canupload;
    public String flipbookurl;
    public String orderfrom;
    public String groupshippingurl;
    public String productcode;
    public String productname;
}
