/*
 * Runs the app once outside a test suite. main runs the Run class through JUnitCore and exits with
 * 0 on success, or with 1 after printing each failure's trace. Run.start brings up the backend and
 * launches the launcher activity. It follows the activity that one starts into Landing, then
 * prints Landing's tab titles and home products. The backend is stopped in finally, even when a
 * step fails.
 */
package my.com.selverex;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import backend.Backend;
import my.com.selverex.view.Landing;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user's tap on its icon would: the backend stand-in comes up, the launcher
 * activity that the manifest names runs in the host (Robolectric) until Landing shows, and what
 * Landing shows is printed. Run: see README.
 */
public class StartApp {

    public static void main(String[] args) {
        // Set before the runner starts, so this run instruments the Android classes itself instead
        // of using preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Backend backend = Backend.start();
            // The user allows the storage access that Landing asks for.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            try {
                Intent launcher = AppRun.launcherIntent();
                System.out.println("Launching " + launcher.getComponent().getClassName());
                AppRun.launch(launcher);
                // The launcher activity starts the next screen itself, with up to 60000 allowed
                // for it. That intent is launched and used as Landing.
                Intent next = AppRun.awaitStarted(60000);
                Landing landing = AppRun.launch(next);
                AppRun.settle();

                BottomNavigationView nav = (BottomNavigationView) landing.findViewById(R.id.bottom_navigation);
                Menu menu = nav.getMenu();
                StringBuilder tabs = new StringBuilder();
                // Titles are joined with " | ", for example A | B | C for three tabs.
                for (int i = 0; i < menu.size(); i++) {
                    tabs.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
                }
                System.out.println("Landing tabs: " + tabs);
                ListView list = (ListView) landing.findViewById(R.id.list);
                System.out.println("Home products:");
                // Home list items are string maps, and each printed line shows one product's name,
                // code and image.
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> product = (HashMap<String, String>) list.getAdapter().getItem(i);
                    System.out.println("  " + product.get("ProductName") + " (" + product.get("ProductCode")
                            + ", image " + product.get("DisplayImage") + ")");
                }
            } finally {
                backend.stop();
            }
        }
    }
}
