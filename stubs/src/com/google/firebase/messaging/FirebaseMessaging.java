// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: topic subscriptions are kept in
// memory for the process (getTopics() reads them) and each call answers with a completed Task.
// A topic name outside [a-zA-Z0-9-_.~%]{1,900} is refused, as the real library refuses it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final Set<String> topics = new TreeSet<String>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(check(topic));
        }
        return new Task<Void>(null, null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        synchronized (topics) {
            topics.remove(check(topic));
        }
        return new Task<Void>(null, null);
    }

    /** A sorted copy of the topics subscribed to now. */
    public static Set<String> getTopics() {
        synchronized (topics) {
            return new TreeSet<String>(topics);
        }
    }

    private static String check(String topic) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        return topic;
    }
}
