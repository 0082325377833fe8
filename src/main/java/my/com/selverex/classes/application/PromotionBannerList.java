/*
 * Caches promotion banners in the private file PromotionBanner.info. loadFromNet appends banners
 * received elsewhere, save writes the exposed item list as Gson JSON after deleting any existing
 * copy, and loadFromFile parses the file and appends the non-null banners whose startdate and
 * enddate Utils.withinDateNow accepts. Neither loader clears item first.
 */
package my.com.selverex.classes.application;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import my.com.selverex.util.FileIO;
import my.com.selverex.util.Utils;

public class PromotionBannerList {
    @Expose
    public ArrayList<PromotionBannerInfo> item = new ArrayList<PromotionBannerInfo>();

    private Context context;
    private final String FILE_NAME="PromotionBanner.info";

    public PromotionBannerList(Context c){
        this.context = c;
    }

    public void save(){
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(this,PromotionBannerList.class);
        // The file is looked up in getFilesDir and removed with deleteFile before FileIO writes
        // the new JSON.
        File path = context.getFilesDir();
        File file = new File(path,FILE_NAME);
        if (file.exists())
            context.deleteFile(FILE_NAME);

        FileIO f = new FileIO(context);
        f.writeFile(json, FILE_NAME);
    }

    public void loadFromNet(List<PromotionBannerInfo> bannerList) {
        // A null list adds nothing.
        if (bannerList != null)
            for (int i=0;i < bannerList.size();i++)
                this.item.add(bannerList.get(i));
    }

    public void loadFromFile() {
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        FileIO f = new FileIO(context);
        String data = f.readFile(FILE_NAME);
        PromotionBannerList list = gson.fromJson(data, PromotionBannerList.class);

        // Gson returns null for null or empty data, so that case appends nothing; null elements
        // are skipped too.
        if (list != null)
        for (int i=0;i < list.item.size();i++) {
            if (list.item.get(i) != null) {
                if (Utils.withinDateNow(list.item.get(i).startdate,list.item.get(i).enddate))
                    this.item.add(list.item.get(i));
            }
        }
    }

}
