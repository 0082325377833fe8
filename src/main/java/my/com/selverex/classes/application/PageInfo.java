/*
 * Describes one page of a project: its exposed fields hold the page settings, text entries keyed
 * by name and boxes, and are saved inside ProjectInfo's JSON.
 */
package my.com.selverex.classes.application;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;

public class PageInfo {
    @Expose
    public String pageBackground;
    @Expose
    public int pageOrder;
    @Expose
    public String pageDesc;
    @Expose
    public HashMap<String,TextInfo> Text;
    @Expose
    public ArrayList<BoxInfo> Box;
    @Expose
    public int isText;
    @Expose
    public int isPicture;
    @Expose
    public int isTemplate;
    @Expose
    public String templateID;
    @Expose
    public String contentType;

    public LinearLayout baseLayout;
    public ImageView imgFrame;
    public LinearLayout layoutPointerArea;
    public ImageView imgPointer;
    public Button btnTemplatePointer;
    public FrameLayout backLayout;


}
