package my.com.selverex.classes.application;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrivacyInfo {
    public Integer isAgree;

    private Context context;

    public PrivacyInfo(Context c){
        this.context = c;
    }

    public void get() {
        // Reads 0 when never stored, and also after remove().
        this.isAgree = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("isAgree", 0);
    }

    public void remove() {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt("isAgree", 0).commit();
    }

    /**
     * privacyInfo.isAgree is unboxed for putInt, so a null value throws and is swallowed, leaving the stored
     * value unchanged.
     */
    public void store(PrivacyInfo privacyInfo){
        try {
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt("isAgree", privacyInfo.isAgree).commit();
        }catch (Exception ex){}
    }



}
