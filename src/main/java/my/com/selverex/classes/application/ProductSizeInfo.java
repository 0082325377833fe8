/*
 * Gson model for one size code of a product category, with a message and the dates
 * ProductSizeInfoList filters on.
 */
package my.com.selverex.classes.application;

import com.google.gson.annotations.Expose;

public class ProductSizeInfo {
    @Expose
    public String productcategorycode;
    @Expose
    public String sizecode;
    @Expose
    public String startdate;
    @Expose
    public String enddate;
    @Expose
    public String message;
    @Expose
    public String groupcode;
}
