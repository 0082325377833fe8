package my.com.selverex.util;

import android.app.Activity;

/**
 * Base of the editors, SplashScreen, InsertText, ImageCrop and AboutUs. A plain Activity: the
 * editors drive their own AppCompatDelegate, which an AppCompatActivity would duplicate.
 */
public class BaseActivity extends Activity {
}
