/*
 * Keeps the selected branding (group code, country and currency) in the default shared
 * preferences, each field under its own key starting with "branding". get fills the public fields,
 * giving empty strings for keys never stored. store writes all five keys. remove sets them back to
 * empty strings, so a later get sees the same values as on a fresh install.
 */
package my.com.selverex.classes.application;

import android.content.Context;
import android.preference.PreferenceManager;

public class BrandingInfo {

    private Context context;

    public String groupcode;

    public String countrycode;

    public String countryname;

    public String currencysymbol;

    public String currencycode;

    public BrandingInfo( Context context )
    {
        this.context = context;
    }

    /**
     * Must be called before the public fields are read; until then they are null.
     */
    public void get()
    {
        groupcode = PreferenceManager.getDefaultSharedPreferences( context ).getString( "brandinggroupcode", "" );
        countrycode = PreferenceManager.getDefaultSharedPreferences( context ).getString( "brandingcountrycode", "" );
        countryname = PreferenceManager.getDefaultSharedPreferences( context ).getString( "brandingcountryname", "" );
        currencysymbol = PreferenceManager.getDefaultSharedPreferences( context ).getString( "brandingcurrencysymbol", "" );
        currencycode = PreferenceManager.getDefaultSharedPreferences( context ).getString( "brandingcurrencycode", "" );
    }

    /**
     * Each key is committed on its own, so remove does five synchronous writes.
     */
    public void remove()
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "brandinggroupcode", "" ).commit();
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "brandingcountrycode", "" ).commit();
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "brandingcountryname", "" ).commit();
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "brandingcurrencysymbol", "" ).commit();
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "brandingcurrencycode", "" ).commit();
    }

    public void store( final String pGroupCode
                           , final String pCountryCode
                           , final String pCountryName
                           , final String pCurrencySymbol
                           , final String pCurrencyCode )
    {
        // Any exception is swallowed. A failure part-way leaves the keys before it written and the
        // ones after it unchanged, with no sign to the caller.
        try
        {
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "brandinggroupcode", pGroupCode ).commit();
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "brandingcountrycode", pCountryCode ).commit();
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "brandingcountryname", pCountryName ).commit();
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "brandingcurrencysymbol", pCurrencySymbol ).commit();
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "brandingcurrencycode", pCurrencyCode ).commit();
        }
        catch ( Exception e )
        {
        }
    }
}
