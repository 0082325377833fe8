/*
 * Plain data holder for a verification record: IDs, group code, status, the affected field, a
 * message, the oldDts and newDts strings, and two flags.
 */
package my.com.selverex.classes.application;

import android.content.Context;

public class VerifyInfo {
    private Context context;
    public VerifyInfo(Context theContext){
        this.context = theContext;
    }
    public Integer id;
    public String groupcode;
    public String status;
    public String field;
    public String message;
    public Integer userId;
    public String oldDts;
    public String newDts;
    public boolean isVerify;
    public boolean isSend;
}
