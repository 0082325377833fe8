package my.com.selverex.classes.order;

/**
 * Plain holder for one country's ID, name, isocode3 and country code.
 */
public class CountryInfo {
    public Integer id;
    public String name;
    public String isocode3;
    public String countrycode;
}
