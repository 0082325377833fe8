/*
 * Keeps one gift message in the default shared preferences, each field under a plain key named
 * after it. get loads the fields, giving empty strings for keys never stored. store copies another
 * GiftInfo's fields in, and remove blanks all five.
 */
package my.com.selverex.classes.application;

import android.content.Context;
import android.preference.PreferenceManager;

public class GiftInfo
{
    private Context context;

    public String title;

    public String message;

    public String redirectURL;

    public String vouchercode;

    public String enddate;

    public GiftInfo( Context context )
    {
        this.context = context;
    }

    /**
     * Must be called before the public fields are read; until then they are null.
     */
    public void get()
    {
        title = PreferenceManager.getDefaultSharedPreferences( context ).getString( "title", "" );
        message = PreferenceManager.getDefaultSharedPreferences( context ).getString( "message", "" );
        redirectURL = PreferenceManager.getDefaultSharedPreferences( context ).getString( "redirectURL", "" );
        vouchercode = PreferenceManager.getDefaultSharedPreferences( context ).getString( "vouchercode", "" );
        enddate = PreferenceManager.getDefaultSharedPreferences( context ).getString( "enddate", "" );
    }

    /**
     * Writes empty strings rather than deleting keys, so get afterwards returns "" for every
     * field.
     */
    public void remove()
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "title", "" ).commit();
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "message", "" ).commit();
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "redirectURL", "" ).commit();
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "vouchercode", "" ).commit();
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "enddate", "" ).commit();
    }

    /**
     * Takes its values from the instance passed in, so a GiftInfo filled elsewhere can be saved
     * through one that has a context. The fields of the instance doing the storing are not
     * updated.
     */
    public void store( GiftInfo giftInfo )
    {
        // Any exception is swallowed. A failure part-way leaves the keys before it written and the
        // ones after it unchanged.
        try
        {
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "title", giftInfo.title ).commit();
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "message", giftInfo.message ).commit();
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "redirectURL", giftInfo.redirectURL ).commit();
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "vouchercode", giftInfo.vouchercode ).commit();
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "enddate", giftInfo.enddate ).commit();
        }
        catch ( Exception e )
        {
        }
    }
}
