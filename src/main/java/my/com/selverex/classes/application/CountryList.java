/*
 * Caches the country list as JSON in a local file. loadFromNet appends entries from a server
 * answer. save writes the @Expose fields, only item here, to Country.info through FileIO.
 * loadFromFile reads that file back and appends its entries.
 */
package my.com.selverex.classes.application;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import my.com.selverex.util.FileIO;

public class CountryList {
    private Context context;

    @Expose
    public ArrayList<CountryListInfo> item = new ArrayList<CountryListInfo>();

    private final String FILE_NAME = "Country.info";

    public CountryList( Context context )
    {
        this.context = context;
    }

    /**
     * Appends rather than replaces, so calling it twice, or after loadFromFile, duplicates
     * entries.
     */
    public void loadFromNet( List<CountryListInfo> countryInfoList )
    {
        for ( int i = 0; i < countryInfoList.size(); i++ )
        {
            item.add( countryInfoList.get( i ) );
        }
    }

    public void save()
    {
        Gson g = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();

        String json = g.toJson( this, CountryList.class );

        FileIO fileIO = new FileIO( context );
        fileIO.writeFile( json, FILE_NAME );
    }

    public void loadFromFile()
    {
        Gson g = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();

        FileIO fileIO = new FileIO( context );
        String json = fileIO.readFile( FILE_NAME );

        // Gson returns null for empty input, and that case leaves item unchanged. Null entries in
        // the saved array are skipped.
        CountryList list = g.fromJson( json, CountryList.class );

        if ( list != null )
        {
            for ( int i = 0; i < list.item.size(); i++ )
            {
                if ( list.item.get( i ) != null )
                    item.add( list.item.get( i ) );
            }
        }
    }
}
