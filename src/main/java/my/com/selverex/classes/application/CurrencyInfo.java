/*
 * One currency entry in JSON: code, group code and symbol.
 */
package my.com.selverex.classes.application;

import com.google.gson.annotations.Expose;

public class CurrencyInfo {

    @Expose
    public String currencycode;

    @Expose
    public String groupcode;

    @Expose
    public String symbol;

}
