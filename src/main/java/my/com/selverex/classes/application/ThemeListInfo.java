/*
 * Plain holder for one theme entry; no field has @Expose, and isDownload starts false.
 */
package my.com.selverex.classes.application;

public class ThemeListInfo {
    public boolean isDownload = false;
    public String themecode;
    public String themecategorycode;
    public String themename;
    public String productcode;
    public String groupcode;
    public String active;
    public String imgpath;
    public String filenames;
    public String DownloadPath;
}
