package my.com.selverex.classes.order;

/**
 * Plain holder for the outcome of placing an order: job number, header ID, success flag and
 * message.
 */
public class OrderResult {
    public String exjobno;
    public Integer orderheaderid;
    public Boolean result;
    public String resultmsg;
}
