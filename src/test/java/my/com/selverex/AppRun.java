package my.com.selverex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.Backend;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.view.Landing;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app in its host, Robolectric, the way the device would: runs the main looper while
 * AsyncTasks finish on their own threads, lets time pass for postDelayed work, and starts the
 * activities that the app asked for.
 */
public final class AppRun {
    private AppRun() {
    }

    /**
     * Runs the main looper, its clock moving on as a device's would, until the condition holds;
     * background work goes on meanwhile. The wait is at least two minutes: on a loaded machine the
     * host runs slowly.
     */
    public static void until(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 120000);
        try {
            while (true) {
                pass(50);
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the app");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the given time pass on the main looper's clock, running what falls due. */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the app's background tasks (serial AsyncTasks) and the main looper to settle. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The next activity intent the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and returns its intent. */
    public static Intent awaitStarted(long timeoutMs) {
        final Intent[] found = new Intent[1];
        until(() -> (found[0] = nextStarted()) != null, timeoutMs);
        return found[0];
    }

    /** Starts the activity of the intent as the system would, and returns it resumed and visible. */
    public static <T extends Activity> T launch(Intent intent) {
        return AppRun.<T>started(intent).get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> started(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A tap on the app's icon: the launcher runs (assets copied, data fetched) until Landing shows. */
    public static Landing startApp() {
        launch(launcherIntent());
        Landing landing = launch(awaitStarted(60000));
        settle();
        return landing;
    }

    /** The launcher intent that the manifest names, as the home screen's icon sends it. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Stores the backend's user with this id as the signed-in user, as the app stores a GetUserInfo answer. */
    public static void signIn(Backend backend, int userId) {
        Gson gson = new Gson();
        UserInfo user = gson.fromJson(gson.toJson(backend.store.user(userId)), UserInfo.class);
        new UserInfo(RuntimeEnvironment.getApplication()).store(user);
    }

    /** Taps the row of the preference with this key in a shown PreferenceFragment's list. */
    public static void tapPreference(android.preference.PreferenceFragment fragment, String key) {
        android.widget.ListView list = (android.widget.ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no preference row " + key);
    }

    /**
     * Starts the activity as launch does and gives its window the focus, as a device does once
     * the window shows (activities that start work in onWindowFocusChanged need it).
     */
    public static <T extends Activity> T launchFocused(Intent intent) {
        return AppRun.<T>started(intent).windowFocusChanged(true).get();
    }
}
