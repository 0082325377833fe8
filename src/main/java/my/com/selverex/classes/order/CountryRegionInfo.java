package my.com.selverex.classes.order;

/**
 * Plain holder that links a region's code, name and group code to a country code.
 */
public class CountryRegionInfo {
    public Integer id;
    public String countrycode;
    public String regioncode;
    public String regionname;
    public String regiongroupcode;
}
