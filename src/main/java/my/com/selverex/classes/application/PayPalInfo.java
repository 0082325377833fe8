/*
 * Keeps one string setting under the SharedPreferences key pp_clientid: store writes the value
 * taken from the passed object, get reads it into this object with an empty-string default, and
 * remove overwrites it with an empty string.
 */
package my.com.selverex.classes.application;

import android.content.Context;
import android.preference.PreferenceManager;

public class PayPalInfo {
    public String pp_clientid = "";
    private Context context;

    public PayPalInfo(Context c){
        this.context = c;
    }

    public void remove() {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("pp_clientid", "").commit();
    }

    public void get() {
        this.pp_clientid = PreferenceManager.getDefaultSharedPreferences(this.context).getString("pp_clientid", "");
    }

    public void store(PayPalInfo s){
        try {
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("pp_clientid", s.pp_clientid).commit();
        }catch (Exception ex){}
    }

}
