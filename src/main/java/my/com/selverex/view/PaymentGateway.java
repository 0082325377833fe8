/*
 * Shows the payment_gateway layout and nothing else, and exposes REQUEST_CODE, with the value 1,
 * as a public constant.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import my.com.selverex.R;

public class PaymentGateway extends Activity {

    public static final int REQUEST_CODE = 1;

    private TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_gateway);
    }
}
