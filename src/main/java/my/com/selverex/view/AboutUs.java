/*
 * Shows the about-us screen by inflating a fixed layout when the activity is created, with no
 * logic of its own beyond the base class.
 */
package my.com.selverex.view;

import android.os.Bundle;

import my.com.selverex.R;
import my.com.selverex.util.BaseActivity;

public class AboutUs extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);setContentView(R.layout.about_us);
    }
}
