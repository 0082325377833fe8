package my.com.selverex.classes.order;

import com.google.gson.annotations.Expose;

/**
 * Answer of the voucher check. voucherstatus "true" (any case) means valid. discountsection is
 * product, shipping or total; discounttype "value" is a fixed amount, anything else a percentage.
 * lockqty "true" asks for exactly maximumqty pieces; the quantity limits are numeric text.
 */
public class VoucherInfo {
    @Expose
    public String code;
    @Expose
    public String name;
    @Expose
    public String discountsection;
    @Expose
    public String discounttype;
    @Expose
    public Double discountvalue;
    @Expose
    public String voucherstatus;
    @Expose
    public String voucherMsg;
    @Expose
    public String lockqty;
    @Expose
    public String maximumqty;
    @Expose
    public String minimumqty;
}
