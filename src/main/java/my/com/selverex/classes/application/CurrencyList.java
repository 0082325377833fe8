/*
 * Caches the currency list as JSON in a local file. loadFromNet appends entries from a server
 * answer. save writes the @Expose fields, only item here, to Currency.info through FileIO.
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

public class CurrencyList {
    private Context context;

    @Expose
    public ArrayList<CurrencyInfo> item = new ArrayList<CurrencyInfo>();

    private final String FILE_NAME = "Currency.info";

    public CurrencyList( Context context )
    {
        this.context = context;
    }

    /**
     * Appends rather than replaces, so calling it twice, or after loadFromFile, duplicates
     * entries.
     */
    public void loadFromNet( List<CurrencyInfo> currencyInfoList )
    {
        for ( int i = 0; i < currencyInfoList.size(); i++ )
        {
            item.add( currencyInfoList.get( i ) );
        }
    }

    public void save()
    {
        Gson g = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();

        String json = g.toJson( this, CurrencyList.class );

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
        CurrencyList list = g.fromJson( json, CurrencyList.class );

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
