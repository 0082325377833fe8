/*
 * Holds five string settings and mirrors them to the app's default SharedPreferences, each under a
 * key spelled like its field. A caller fills the public fields and passes the object to store,
 * creates an instance with a Context and calls get to read the values back into its own fields,
 * and calls remove to blank them. Every field starts as an empty string and get falls back to an
 * empty string for a missing key, so none are null after get.
 */
package my.com.selverex.classes.application;

import android.content.Context;
import android.preference.PreferenceManager;

public class MolPayInfo {
    public String mp_username = "";
    public String mp_password = "";
    public String mp_appname = "";
    public String mp_merchantid = "";
    public String mp_verificationkey = "";
    private Context context;


    public MolPayInfo(Context c){
        this.context = c;
    }

    /**
     * Overwrites each key with an empty string rather than deleting it, so a later get returns the
     * same values it would for absent keys.
     */
    public void remove() {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("mp_username", "").commit();
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("mp_password", "").commit();
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("mp_appname", "").commit();
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("mp_merchantid", "").commit();
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("mp_verificationkey", "").commit();
    }

    public void get() {
        this.mp_username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("mp_username", "");
        this.mp_password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("mp_password", "");
        this.mp_appname = PreferenceManager.getDefaultSharedPreferences(this.context).getString("mp_appname", "");
        this.mp_merchantid = PreferenceManager.getDefaultSharedPreferences(this.context).getString("mp_merchantid", "");
        this.mp_verificationkey =  PreferenceManager.getDefaultSharedPreferences(this.context).getString("mp_verificationkey", "");
    }

    /**
     * Writes the fields of s, not of this object, each with its own commit; an exception on one
     * key is ignored, leaving earlier keys written and later ones unchanged.
     */
    public void store(MolPayInfo s){
        try {
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("mp_username", s.mp_username).commit();
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("mp_password", s.mp_password).commit();
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("mp_appname", s.mp_appname).commit();
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("mp_merchantid", s.mp_merchantid).commit();
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("mp_verificationkey", s.mp_verificationkey).commit();
        }catch (Exception ex){}
    }

}
