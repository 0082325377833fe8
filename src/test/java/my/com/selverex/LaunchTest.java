package my.com.selverex;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.Backend;
import my.com.selverex.view.Landing;
import my.com.selverex.view.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void launcherRunsToLandingWithTabsAndHomeProducts() {
        Intent launcher = AppRun.launcherIntent();
        assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
        AppRun.launch(launcher);
        Intent next = AppRun.awaitStarted(60000);
        assertEquals(Landing.class.getName(), next.getComponent().getClassName());
        Landing landing = AppRun.launch(next);
        AppRun.settle();

        Menu menu = ((BottomNavigationView) landing.findViewById(R.id.bottom_navigation)).getMenu();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            tabs.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals("[Home, Project, Promotion, Account]", tabs.toString());

        ListView list = (ListView) landing.findViewById(R.id.list);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            codes.add(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("ProductCode").toString());
        }
        assertEquals("[PHOTOBOOK, PHOTOPRINT, CARD, SCS0606]", codes.toString());
    }
}
