package id.telkom.sinergy.smartoffice.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import id.telkom.sinergy.smartoffice.activity.MainActivity;

/**
 * A tab of MainActivity. Each tab adds to the options menu, so its onPrepareOptionsMenu runs when
 * it becomes the visible page.
 */
public class BaseFragment extends Fragment {
    protected MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
