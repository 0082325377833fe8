/*
 * Describes one app launch and turns it into JSON. toJsonString serialises only the @Expose
 * fields; if Gson throws, it logs the message and returns an empty string.
 */
package my.com.selverex.classes.application;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class LaunchLogInfo {
    /**
     * Defaults of 0 and empty strings make unset fields serialise with those values. datecreated
     * has no default, so it is left out while null, since Gson skips null fields by default.
     */
    @Expose
    public Integer userid = 0;

    @Expose
    public String datecreated;

    @Expose
    public String emailaddress = "";

    @Expose
    public String hp = "";

    @Expose
    public String appversion = "";

    @Expose
    public String phonemodel = "";

    @Expose
    public String androidversion = "";

    public String toJsonString()
    {
        String jsonString = "";

        try
        {
            Gson g = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
            jsonString = g.toJson( this, LaunchLogInfo.class );
        }
        catch ( Exception e )
        {
            Log.e( "LaunchLogInfo.toJsonString : ", e.getMessage() );
        }

        return jsonString;
    }
}
