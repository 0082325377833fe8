// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service the push service
// calls with a new token or a received message. A test delivers a push by calling
// onMessageReceived(new RemoteMessage(data)) on the created service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
