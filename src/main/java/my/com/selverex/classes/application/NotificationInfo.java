/*
 * Data holder for one notification record. Every field carries @Expose, so all of them are read
 * and written by a Gson built with excludeFieldsWithoutExposeAnnotation.
 */
package my.com.selverex.classes.application;

import com.google.gson.annotations.Expose;

public class NotificationInfo {
    @Expose
    public String shortDesc;
    @Expose
    public String longDesc;
    @Expose
    public String title;
    @Expose
    public String action;
    @Expose
    public String actionlink;
    @Expose
    public String subaction;
    @Expose
    public String subactionlink;
    @Expose
    public String startdate;
    @Expose
    public String enddate;
    @Expose
    public String iconlink;
    @Expose
    public Integer isactive;
    @Expose
    public Integer id;
    @Expose
    public String datecreated;
    @Expose
    public String groupcode;


}
