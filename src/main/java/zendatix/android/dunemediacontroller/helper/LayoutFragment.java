/*
 * Fragment whose whole view is a single layout resource chosen when the fragment is created.
 */
package zendatix.android.dunemediacontroller.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutFragment extends Fragment {

    public static LayoutFragment newInstance(int layoutResId) {
        Bundle args = new Bundle();
        // Stored in the arguments Bundle, which the framework restores when it recreates the
        // fragment; an instance built without newInstance has no arguments and fails in
        // onCreateView.
        args.putInt("args_resource_id", layoutResId);

        final LayoutFragment fragment = new LayoutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getArguments().getInt("args_resource_id"), container, false);
    }

}
