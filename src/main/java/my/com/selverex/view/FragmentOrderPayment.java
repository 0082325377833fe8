package my.com.selverex.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Last stage of FragmentOrderMaster, shown under the tag "fragmentOrderPayment".
 */
public class FragmentOrderPayment extends Fragment {
    // The payment stage (view and proceedPayment) is filled in by the checkout work.

    public FragmentOrderPayment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    public void proceedPayment() {
    }
}
