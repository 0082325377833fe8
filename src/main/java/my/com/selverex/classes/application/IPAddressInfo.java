/*
 * Keeps the device's IP lookup result (address, country code and country name) in the default
 * shared preferences under keys named after the fields. get loads the fields, giving empty strings
 * for keys never stored. store copies them from another instance, and remove blanks them.
 */
package my.com.selverex.classes.application;

import android.content.Context;
import android.preference.PreferenceManager;

public class IPAddressInfo {

    private Context context;

    public String ip;

    public String country_code;

    public String country_name;

    public IPAddressInfo( Context context )
    {
        this.context = context;
    }

    /**
     * Must be called before the public fields are read; until then they are null.
     */
    public void get()
    {
        ip = PreferenceManager.getDefaultSharedPreferences( context ).getString( "ip", "" );
        country_code = PreferenceManager.getDefaultSharedPreferences( context ).getString( "country_code", "" );
        country_name = PreferenceManager.getDefaultSharedPreferences( context ).getString( "country_name", "" );
    }

    public void remove()
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "ip", "" ).commit();
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "country_code", "" ).commit();
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "country_name", "" ).commit();
    }

    /**
     * Copies the values of objIP, not of this instance. Any exception is swallowed, which can
     * leave the keys before the failure written and the ones after it unchanged.
     */
    public void store( IPAddressInfo objIP )
    {
        try
        {
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "ip", objIP.ip ).commit();
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "country_code", objIP.country_code ).commit();
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "country_name", objIP.country_name ).commit();
        }
        catch ( Exception e )
        {
        }
    }
}
