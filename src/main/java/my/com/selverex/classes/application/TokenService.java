/*
 * Receives Firebase Cloud Messaging callbacks and turns incoming data messages into local system
 * notifications. onNewToken only logs that a token arrived; the token itself is not stored or sent
 * anywhere here. onMessageReceived reads the "prefPushNotification" boolean from the default
 * shared preferences. It then builds a notification from the "title" and "body" keys of the data
 * map and posts it under an ID from createID.
 */
package my.com.selverex.classes.application;

import android.app.Notification;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import my.com.selverex.R;

public class TokenService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Defaults to true, so a user who has never changed the setting still gets notifications.
        Boolean isNotificationEnable = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("prefPushNotification", true);
        // A notification is raised only for data payloads on API levels above 21, and only while
        // the Account tab's push switch is on. Notification-only payloads are just logged below.
        if (isNotificationEnable && remoteMessage.getData().size() > 0 && android.os.Build.VERSION.SDK_INT >21) {
            int iNotifyId = createID();
            String sMessageTitle ="";
            String sMessageText = "";
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Either key may be missing from the map; get then returns null and the notification
            // shows no title or no text.
            sMessageTitle = remoteMessage.getData().get("title");
            sMessageText = remoteMessage.getData().get("body");

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(sMessageTitle)
                    .setContentText(sMessageText)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
            // Each ID comes from the current time, so a new message normally adds another
            // notification instead of replacing the last one.
            notificationManager.notify(iNotifyId, notification);
        }

        // This check is separate from the one above, so a message that has both payloads is shown
        // and also logged.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Builds the ID from day of month, hour, minute and second. For example, the 9th at 14:05:37
     * formats as "09140537" and parses to 9140537, and the largest value, 31235959, fits in an
     * int. Two messages in the same second get the same ID, so the second notification replaces
     * the first.
     */
    public int createID() {
        Date now = new Date();
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(now));
    }
}
