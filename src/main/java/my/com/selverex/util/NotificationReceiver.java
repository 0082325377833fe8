/*
 * While the prefPushNotification preference is on (it defaults to on), starts NotificationService
 * for each broadcast received. For a boot-completed broadcast, it first calls
 * Utils.scheduleNotification. Exceptions are printed and caught, so they do not escape the
 * receiver.
 */
package my.com.selverex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            Boolean enableNotification = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefPushNotification", true));
            if(enableNotification){
                Log.e("Broadcast Receiver", "running");
                // The action is compared ignoring case, and a null action skips this step, so
                // broadcasts without an action only start the service.
                if (intent.getAction() != null && "android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent.getAction())) {
                    Utils.scheduleNotification(context);
                }

                Intent notificationService = new Intent(context, NotificationService.class);
                context.startService(notificationService);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
