/*
 * Gson model for one promotion banner: an image path, a link, integer flags for clicking, login
 * and how it opens, and the dates PromotionBannerList filters on.
 */
package my.com.selverex.classes.application;

import com.google.gson.annotations.Expose;

public class PromotionBannerInfo {
    @Expose
    public String startdate;
    @Expose
    public String enddate;
    @Expose
    public String imgpath;
    @Expose
    public String url;
    @Expose
    public Integer canclick;
    @Expose
    public Integer requirelogin;
    @Expose
    public Integer isreturnurl;
    @Expose
    public Integer openby;
    @Expose
    public String branding;

}
