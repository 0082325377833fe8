/*
 * Gson model for one product-category discount; its startdate and enddate decide whether
 * ProductCategoryDiscountList keeps it when loading from file.
 */
package my.com.selverex.classes.application;

import com.google.gson.annotations.Expose;

public class ProductCategoryDiscountInfo {
    @Expose
    public String productcategory;
    @Expose
    public String startdate;
    @Expose
    public String enddate;
    @Expose
    public String message;
    @Expose
    public String groupcode;

}
