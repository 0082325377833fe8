/*
 * Caches product discounts in the file ProductDiscount.info. loadFromNet appends given entries,
 * save serializes the exposed item list with Gson and writes it through FileIO, and loadFromFile
 * parses the file and appends only non-null entries whose startdate and enddate
 * Utils.withinDateNow accepts.
 */
package my.com.selverex.classes.application;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import my.com.selverex.util.FileIO;
import my.com.selverex.util.Utils;

public class ProductDiscountList {
    @Expose
    public ArrayList<ProductDiscountInfo> item = new ArrayList<ProductDiscountInfo>();

    private Context context;
    private final String FILE_NAME="ProductDiscount.info";

    public ProductDiscountList(Context c){
        this.context = c;
    }

    /**
     * classList must be non-null here; its elements are appended after those already in item.
     */
    public void loadFromNet(List<ProductDiscountInfo> classList) {
        for (int i=0;i < classList.size();i++)
            this.item.add(classList.get(i));
    }

    public void save(){
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(this,ProductDiscountList.class);
        FileIO f = new FileIO(context);
        f.writeFile(json, FILE_NAME);
    }

    public void loadFromFile() {
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        FileIO f = new FileIO(context);
        String data = f.readFile(FILE_NAME);
        ProductDiscountList list = gson.fromJson(data, ProductDiscountList.class);
        // Gson yields null for null or empty data, which leaves item unchanged.
        if (list != null)
        for (int i=0;i < list.item.size();i++) {
            if (list.item.get(i) != null) {
                if (Utils.withinDateNow(list.item.get(i).startdate,list.item.get(i).enddate))
                    this.item.add(list.item.get(i));
            }
        }
    }

}
