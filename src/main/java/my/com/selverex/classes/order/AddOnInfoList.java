package my.com.selverex.classes.order;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Groups add-on options under one section, with a code, a description, the option list, and a
 * maximum quantity that defaults to 99.
 */
public class AddOnInfoList {
    @Expose
    public String sectioncode;
    @Expose
    public String sectionDesc;
    @Expose
    public List<AddOnInfo> collectionOpt;
    @Expose
    public Integer maxqty = 99;
}
