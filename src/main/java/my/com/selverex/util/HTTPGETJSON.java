/*
 * Appends each param to the url as a query string, opens the url with 30-second connect and read
 * timeouts, and reads the whole body as UTF-8 text. A status other than 200, or any exception
 * while encoding, connecting or reading, returns null. The connection is disconnected on every
 * path, the early null return included.
 */
package my.com.selverex.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTPJSONParser's task run as a plain HTTP GET, with the params as query string: the listener gets
 * the body, or null on any failure, on the UI thread.
 */
public class HTTPGETJSON extends HTTPJSONParser {
    /**
     * Kept here as well as passed to super so that getStringFromUrl can build the query; null
     * means the url is used as given.
     */
    private List<NameValuePair> params;

    public HTTPGETJSON(List<NameValuePair> params, TaskListener taskListener, Context context, Boolean showProgressBar) {
        super(params, taskListener, context, showProgressBar);
        this.params = params;
    }

    @Override
    public String getStringFromUrl(String url) {
        HttpURLConnection con = null;
        try {
            StringBuilder query = new StringBuilder(url);
            // The first param starts the query with '?' and each later one with '&'; e.g. url "u"
            // with a=1 and b="x y" gives "u?a=1&b=x+y", since URLEncoder turns a space into '+'.
            for (int i = 0; params != null && i < params.size(); i++) {
                query.append(i == 0 ? '?' : '&')
                        .append(URLEncoder.encode(params.get(i).getName(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(params.get(i).getValue(), "UTF-8"));
            }
            con = (HttpURLConnection) new URL(query.toString()).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            // Any status but 200 yields null without reading the body.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                Utils.CopyStream(is, body);
            } finally {
                is.close();
            }
            // The bytes are decoded once, after the full read, so a multibyte UTF-8 character
            // split across two reads stays whole.
            return body.toString("UTF-8");
        } catch (Exception e) {
            // An exception's message may be null, so String.valueOf gives Log.e the text "null"
            // instead.
            Log.e("HTTPGETJSON", String.valueOf(e.getMessage()));
            return null;
        } finally {
            // con is still null if building the url failed, so disconnect runs only for a
            // connection that was opened.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
