/*
 * Summary entry for one saved project in SavedProjectList. Gson uses the implicit no-argument
 * constructor, so status "New" and orderHeaderId 0 remain when the JSON omits them.
 */
package my.com.selverex.classes.application;

import com.google.gson.annotations.Expose;

public class SavedProjectInfo {

    @Expose
    public String projectCode;
    @Expose
    public String projectName;
    @Expose
    public String productDesc;

    @Expose
    public String status = "New";
    @Expose
    public Integer orderHeaderId = 0;
    @Expose
    public Integer isEnable;
    @Expose
    public String themeCode;
    @Expose
    public String dateCreate;
    @Expose
    public String productCode;


}
