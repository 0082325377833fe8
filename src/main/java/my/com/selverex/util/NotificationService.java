/*
 * Fetches the pending notification list for the current user and group and shows at most one new
 * notification per run. onHandleIntent starts an asynchronous HTTPJSONParser request, and its
 * listener decodes the JSON reply into NotificationInfo objects. triggerNotification picks the
 * first id not yet recorded in the default shared preferences, marks it as shown and displays it,
 * loading its icon first through LoadIcon when one is given. The chosen item is kept in the
 * notificationInfo field, which showNotification reads, possibly only after the icon download
 * finishes.
 */
package my.com.selverex.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.NotificationInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.view.SplashScreen;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class NotificationService extends IntentService {
    /**
     * Set in onHandleIntent before any request is made and read later by the listener and the icon
     * callbacks.
     */
    private Context context;
    /**
     * A single fixed id, so each new notification replaces the one shown before it.
     */
    private static final int MY_NOTIFICATION_ID = 1;
    private String URL_GET_NOTIFICATION;

    public static final String ACTION_FOO = "my.com.selverex.util.action.FOO";
    public static final String ACTION_BAZ = "my.com.selverex.util.action.BAZ";

    public static final String EXTRA_PARAM1 = "my.com.selverex.util.extra.PARAM1";
    public static final String EXTRA_PARAM2 = "my.com.selverex.util.extra.PARAM2";

    private NotificationInfo notificationInfo = new NotificationInfo();
    public static final String CHANNEL_ID = "my.com.selverex";
    private static final String CHANNEL_NAME = "SELVEREX";

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            context = getApplicationContext();
            URL_GET_NOTIFICATION = context.getString(R.string.URL_GET_NOTIFICATION);

            try {
                getNotificationList();
                // execute only starts the request, so stopService runs before the response
                // arrives; the listener handles the result afterwards.
                stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getNotificationList() {
        UserInfo userInfo = new UserInfo(context);
        userInfo.get();

        BrandingInfo brandingInfo = new BrandingInfo(context);
        brandingInfo.get();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("groupcode", brandingInfo.groupcode));
        // An empty user id is sent as "0".
        params.add(new BasicNameValuePair("userid", (userInfo.id.toString().isEmpty() ? "0" : userInfo.id.toString())));

        // Runs without a progress dialog because a service has no window to show one in.
        HTTPJSONParser jsonParser = new HTTPJSONParser(params, new NotificationTaskListener(), context, false);
        jsonParser.execute(URL_GET_NOTIFICATION);
    }

    public class NotificationTaskListener implements HTTPJSONParser.TaskListener{
        @Override
        public void onFinished(String result) {
            // A null or empty response shows nothing. A non-JSON reply, such as ConnectionDB's
            // error text, makes Gson throw, and the exception is caught and printed.
            if(result != null && result != ""){
                try{
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<NotificationInfo>>(){}.getType();
                    ArrayList<NotificationInfo> list = new ArrayList<NotificationInfo>();
                    list.addAll((ArrayList<NotificationInfo>)gson.fromJson(result, type));
                    triggerNotification(list);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    private void triggerNotification(ArrayList<NotificationInfo> notificationInfos) {
        if(notificationInfos != null && notificationInfos.size() > 0){
            for(int i=0;i<notificationInfos.size();i++){
                // Each shown id is remembered under the key "notf-" followed by the id, so id 42
                // uses notf-42. An empty stored value means the notification has not been shown
                // yet.
                String oldNotf = ("" + PreferenceManager.getDefaultSharedPreferences(context).getString("notf-" + notificationInfos.get(i).id, ""));
                if(oldNotf.equalsIgnoreCase("")){
                    notificationInfo = notificationInfos.get(i);

                    if(!notificationInfo.iconlink.trim().equalsIgnoreCase("")){
                        // The id is marked below before the icon download finishes, so the
                        // notification already counts as shown even though it appears later.
                        new LoadIcon().execute(notificationInfo.iconlink.trim()); //will call showNotification method in the end
                    }
                    else{
                        showNotification(null);
                    }

                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("notf-" + notificationInfos.get(i).id, "true").commit();
                    // Stops at the first unseen entry, so one run shows at most one notification
                    // and later ones wait for following runs.
                    break;
                }
            }
        }
    }

    private void showNotification(Bitmap bmp) {
        Context context = getApplicationContext();

        PendingIntent pIntent = null;
        // WEB opens actionlink in a viewing activity, EXTEND gets no intent, and any other action
        // launches SplashScreen as the launcher entry.
        if(notificationInfo.action.equalsIgnoreCase("WEB")){
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(notificationInfo.actionlink));
            pIntent = PendingIntent.getActivity(this, 0, webIntent, 0);
        }
        else if(notificationInfo.action.equalsIgnoreCase("EXTEND")){
            // no tap action
        }
        else{
            Intent intent = new Intent(context, SplashScreen.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(notificationInfo.title)
               .setContentText(notificationInfo.shortDesc)
               .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationInfo.longDesc))
               .setSmallIcon(R.drawable.ic_launcher)
               .setAutoCancel(true);

        if(pIntent != null) builder.setContentIntent(pIntent);
        if(bmp != null) builder.setLargeIcon(bmp);

        Notification notification = null;
        notification = builder.build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Support for SDK API 26 and greater
        if(Build.VERSION.SDK_INT >= 26){
            // Creating a channel id that already exists does not duplicate it, so this can run on
            // every notification. On API 26 and later, a notification posted to a channel that
            // does not exist would not appear.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            manager.createNotificationChannel(mChannel);
        }

        //Build the notification and issues it with notification manager.
        manager.notify(MY_NOTIFICATION_ID, notification);
    }

    /**
     * Downloads the icon through DownloadCache on a background thread, then decodes it and shows
     * the notification on the UI thread. If the file cannot be decoded, the bitmap is null and the
     * notification appears without a large icon.
     */
    class LoadIcon extends AsyncTask<String, String, String> {
        private DownloadCache downloadCache = new DownloadCache(getApplicationContext());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            return downloadCache.download(args[0]);
        }

        @Override
        protected void onPostExecute(String imgPath) {
            Bitmap bmp = BitmapFactory.decodeFile(imgPath);
            showNotification(bmp);
        }
    }
}
