package my.com.selverex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Runs a plain HTTP GET in the background, with the params as query string, and hands the body,
 * or null on any failure, to the listener on the UI thread.
 */
public class HTTPGETJSON extends AsyncTask<String, Void, String> {
    private List<NameValuePair> params;
    private ProgressDialog dialog;
    private Context context;
    private final TaskListener taskListener;
    private Boolean showProgressBar;

    public HTTPGETJSON(List<NameValuePair> params, TaskListener taskListener, Context context, Boolean showProgressBar) {
        this.params = params;
        this.taskListener = taskListener;
        this.showProgressBar = showProgressBar;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // The dialog needs a context able to show windows, e.g. an Activity.
        if (showProgressBar) {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Loading..");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(String... uri) {
        HttpURLConnection con = null;
        try {
            StringBuilder url = new StringBuilder(uri[0]);
            if (params != null && params.size() > 0) {
                url.append(uri[0].contains("?") ? '&' : '?');
                for (int i = 0; i < params.size(); i++) {
                    if (i > 0) {
                        url.append('&');
                    }
                    url.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(params.get(i).getValue(), "UTF-8"));
                }
            }

            con = (HttpURLConnection) new URL(url.toString()).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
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
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("HTTPGETJSON", String.valueOf(e.getMessage()));
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (showProgressBar) {
            dialog.dismiss();
        }

        if (taskListener != null) {
            taskListener.onFinished(result);
        }
    }

    public interface TaskListener {
        void onFinished(String result);
    }
}
