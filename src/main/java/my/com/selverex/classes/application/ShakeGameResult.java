/*
 * Plain holder for a shake-game result; every field starts at 0 or an empty string, not null.
 */
package my.com.selverex.classes.application;

public class ShakeGameResult {
    public Integer resultstatus = 0;
    public String resultmsg = "";
    public Integer id = 0;
    public String datecreated = "";
    public Integer eventid = 0;
    public Integer userid = 0;
    public Integer giftid = 0;
    public String giftname = "";
}
