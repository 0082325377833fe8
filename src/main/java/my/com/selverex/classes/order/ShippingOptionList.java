package my.com.selverex.classes.order;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Titled list of shipping options; both fields are marked for Gson's exposed-only handling.
 */
public class ShippingOptionList {
    @Expose
    public String title;
    @Expose
    public List<ShippingOption> list;
}
