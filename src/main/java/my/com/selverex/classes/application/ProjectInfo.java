/*
 * Stores one project's design, pages included, as Gson JSON in a file named by its projectCode.
 * saveContent and toJsonString build the same JSON from the @Expose fields; loadContent reads a
 * named file and hands the text to fromJsonString, which parses a temporary instance and copies
 * each field onto this one. update chains loading and saving to change a saved project's order id.
 */
package my.com.selverex.classes.application;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import my.com.selverex.util.FileIO;

public class ProjectInfo {
    @Expose
    public String themeCode;
    @Expose
    public ArrayList<PageInfo> page;
    @Expose
    public String dateCreate;
    @Expose
    public String projectName;
    @Expose
    public String projectCode;
    @Expose
    public Integer pageCount;
    @Expose
    public String productCode;
    @Expose
    public String productCategoryCode;
    @Expose
    public Integer userId;
    @Expose
    public String productDesc;
    /**
     * These defaults of 0 hold for instances made by the constructor; after fromJsonString the
     * values are whatever the JSON held.
     */
    @Expose
    public Integer orderHeaderId = 0;
    @Expose
    public Integer version = 0;

    private Context context;

    public ProjectInfo(Context c){
        this.context = c;
    }

    public void loadContent(String fileName){
        FileIO f = new FileIO(this.context);
        String data = f.readFile(fileName);
        fromJsonString(data);
    }

    public void saveContent(){
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(this,ProjectInfo.class);
        FileIO f = new FileIO(this.context);
        // projectCode must be set, since it is the file name.
        f.writeFile(json, this.projectCode);
    }

    public String toJsonString(){
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this,ProjectInfo.class);
    }

    /**
     * The save goes to the file named by the projectCode read from fileName, so if the two differ
     * the changed copy lands in another file; update("P1", 42) on a file whose projectCode is P1
     * rewrites P1 with orderHeaderId 42.
     */
    public void update(String fileName,Integer orderId){
        loadContent(fileName);
        this.orderHeaderId = orderId;
        saveContent();
    }

    public void fromJsonString(String jsonstring){
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        ProjectInfo s = gson.fromJson(jsonstring,ProjectInfo.class);
        this.dateCreate = s.dateCreate;
        this.page = s.page;
        this.themeCode = s.themeCode;
        this.productCode = s.productCode;
        this.projectCode = s.projectCode;
        this.projectName = s.projectName;
        this.pageCount = s.pageCount;
        this.productCategoryCode = s.productCategoryCode;
        this.userId = s.userId;
        this.productDesc = s.productDesc;
        this.orderHeaderId = s.orderHeaderId;
        this.version = s.version;
        // JSON without a version key parses to null, so version is reset to 0 and is never null
        // after loading.
        if (this.version == null) this.version = 0;
    }


}
