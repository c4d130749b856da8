/*
 * Renders one tutorial page from the icon, title and description resource ids passed in its
 * arguments.
 */
package vn.talrolor.vpnpro.loading;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import vn.talrolor.vpnpro.R;

public class TutorialPageFragment extends Fragment {
    /**
     * The ids go into the arguments bundle rather than fields so they are still there when the
     * framework re-creates the fragment; the keys must match those read in onCreateView.
     */
    public static TutorialPageFragment newInstance(int icon, int title, int description) {
        TutorialPageFragment fragment = new TutorialPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("icon", icon);
        bundle.putInt("title_id", title);
        bundle.putInt("desc_id", description);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_page_tutorial, container, false);

        // The arguments are null if the fragment was built without newInstance, and the first
        // getInt would then fail.
        Bundle data = getArguments();

        ImageView icon = (ImageView) view.findViewById(R.id.tutorial_page_icon);
        icon.setImageResource(data.getInt("icon"));

        TextView title = (TextView) view.findViewById(R.id.tutorial_page_title);
        title.setText(data.getInt("title_id"));

        TextView description = (TextView) view.findViewById(R.id.tutorial_page_description);
        description.setText(data.getInt("desc_id"));

        return view;
    }
}
