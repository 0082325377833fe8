// Stand-in for Firebase Instance ID's InstanceIdResult: this install's instance id.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String id;

    public InstanceIdResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
