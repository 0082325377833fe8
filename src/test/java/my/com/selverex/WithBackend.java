package my.com.selverex;

import android.Manifest;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that drive the app: a fresh backend stand-in for each test, and the storage
 * access that Landing asks for granted, as the user allows it.
 */
public abstract class WithBackend {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }
}
