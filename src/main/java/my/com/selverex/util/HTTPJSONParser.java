/*
 * Runs one SOAP call off the UI thread and reports the raw response string to a listener.
 * execute(url) may show a blocking progress dialog. doInBackground then turns the URL into an
 * endpoint and method for ConnectionDB and sends the stored parameters. onPostExecute dismisses
 * the dialog and hands over the result, which is null on any failure; the response is passed on as
 * returned, without parsing.
 */
package my.com.selverex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class HTTPJSONParser extends AsyncTask<String, Void, String> {
    static InputStream is = null;
    private String json = "";
    private String url="";
    private List<NameValuePair> params;
    private ProgressDialog dialog;
    private Context context;
    private final TaskListener taskListener;
    private Boolean showProgressBar;

    public HTTPJSONParser(List<NameValuePair> params, TaskListener taskListener, Context context, Boolean showProgressBar) {
        this.params = params;
        this.taskListener = taskListener;
        this.showProgressBar = showProgressBar;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if(showProgressBar){
            dialog = new ProgressDialog(context);
            dialog.setMessage("Loading..");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Splits the URL at its last slash. A URL ending in Service.asmx/GetList gives an endpoint
     * ending in Service.asmx and the method GetList, with any .asmx text removed from the method
     * part. A URL with no slash makes substring throw, and doInBackground turns that into null.
     */
    public String getStringFromUrl(String url) {
        Integer slashIndex = 0;

        slashIndex = url.lastIndexOf("/");
        String urlCallback = url.substring(0, slashIndex);
        String methodCallback = url.substring(slashIndex+1).replace(".asmx", "");

        ConnectionDB connection = new ConnectionDB(urlCallback, methodCallback);

        if(params != null){
            if(params.size() > 0){
                try{
                    JSONObject jsonObject = new JSONObject();

                    for(int i1 = 0;i1<params.size();i1++){
                        // Each parameter becomes a SOAP property in list order, with its name and
                        // value taken unchanged.
                        connection.AddProperty(params.get(i1).getName(), params.get(i1).getValue());
                    }
                }
                catch(Exception e){
                    Log.e("JSON Parser", e.getMessage());
                    return null;
                }
            }
        }

        try{
            String result = connection.Call();
            Log.e("JSON Parser", result);
            return  result;
        }
        catch(Exception e){

        }

        // A failed call is swallowed above, so null stands for every kind of error.
        return null;
    }

    @Override
    protected String doInBackground(String... uri) {
        try{
            url = uri[0];
            return getStringFromUrl(url);
        }catch(Exception ex){
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if(showProgressBar){
            // The dialog exists only when showProgressBar was true in onPreExecute, so the same
            // flag guards its dismissal.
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
