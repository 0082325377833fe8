/*
 * AsyncTask that can show a non-cancellable payment progress dialog and runs a background step on
 * four string parameters. When that step returns true, it dismisses the dialog and passes
 * HTMLResult to the listener.
 */
package my.com.selverex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class MOLPayRequestResult extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private String HTMLResult;
    private final TaskListener taskListener;
    private Boolean showProgressBar;
    private ProgressDialog dialog;

    public MOLPayRequestResult(Context context, TaskListener taskListener, Boolean showProgressBar) {
        this.context = context;
        this.taskListener = taskListener;
        this.showProgressBar = showProgressBar;
    }

    @Override
    protected void onPreExecute() {
        if(showProgressBar){
            dialog = new ProgressDialog(context);
            dialog.setMessage("Payment Processing. It may take up few minute to complete..");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(String... param) {
        // Needs at least four parameters, or the indexing throws on the worker thread. The third
        // must also parse with Float.parseFloat, or a NumberFormatException is thrown.
        String amount = "" + param[0], apiKey = "" + param[1];
        Float currency = Float.parseFloat(param[2]);
        String mobile = "" + param[3];

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if(showProgressBar){
            dialog.dismiss();
        }

        // The listener is skipped when the background step reports false.
        if (taskListener != null && result) {
            taskListener.onFinished(HTMLResult);
        }
    }

    public interface TaskListener {
        void onFinished(String result);
    }
}
