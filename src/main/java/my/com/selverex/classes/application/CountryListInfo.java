package my.com.selverex.classes.application;

import com.google.gson.annotations.Expose;

/**
 * One country entry as exchanged in JSON: ids, codes, name, group code and region.
 */
public class CountryListInfo {

    @Expose
    public Integer id;

    @Expose
    public String name;

    @Expose
    public String countrycode;

    @Expose
    public String isocode3;

    @Expose
    public String groupcode;

    @Expose
    public String region;
}
