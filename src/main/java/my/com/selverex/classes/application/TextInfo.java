/*
 * One text element on a page: position, size, font, color and content, saved with its page through
 * Gson.
 */
package my.com.selverex.classes.application;

import android.widget.TextView;

import com.google.gson.annotations.Expose;

public class TextInfo {
    @Expose
    public String name;
    @Expose
    public String text;
    @Expose
    public float textHeight;
    @Expose
    public float x;
    @Expose
    public float y;
    @Expose
    public Integer textLength;
    @Expose
    public String textFont;
    @Expose
    public Integer textSize;
    @Expose
    public String textColor;
    public TextView textView;

}
