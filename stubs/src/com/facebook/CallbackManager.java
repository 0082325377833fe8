// Stand-in for the Facebook SDK's CallbackManager: the stand-in's sign-in starts no activity,
// so there is never an activity result of its own to take.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
