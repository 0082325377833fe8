package my.com.selverex.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Sign-in screen: hosts MainFragment, which reads the "userid" and "sign" extras of this
 * activity's intent. Fragment-started results (Facebook) reach MainFragment through
 * FragmentActivity.onActivityResult.
 */
public class Login extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment())
                    .commit();
        }
    }

    /**
     * The up button of MainFragment's toolbar arrives here as android.R.id.home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
