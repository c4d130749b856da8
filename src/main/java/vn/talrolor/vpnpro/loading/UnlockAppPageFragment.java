/*
 * Renders one page of the unlock-app tutorial: an image and a description taken from resource ids
 * in its arguments, plus an extra detail view shown only with the first image.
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

public class UnlockAppPageFragment extends Fragment {
    /**
     * As with the tutorial pages, the ids live in the arguments bundle so a re-created fragment
     * can rebuild its view; the keys must match those read in onCreateView.
     */
    public static UnlockAppPageFragment newInstance(int resource, int description) {
        UnlockAppPageFragment fragment = new UnlockAppPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("resource", resource);
        bundle.putInt("description", description);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_unlock_app_tutorial, container, false);
        Bundle data         = getArguments();

        ImageView image     = (ImageView) view.findViewById(R.id.unlock_app_tut_image);
        int resourceId      = data.getInt("resource");
        image.setImageResource(resourceId);

        View detailFunction =  view.findViewById(R.id.unlock_app_description);
        // The check compares the image id, not the page position, so the detail view follows
        // whichever page carries unlock_app_1; every other page uses GONE so the view takes no
        // space.
        if(resourceId == R.drawable.unlock_app_1) detailFunction.setVisibility(View.VISIBLE);
        else detailFunction.setVisibility(View.GONE);

        TextView description = (TextView) view.findViewById(R.id.unlock_app_tut_description);
        description.setText(data.getInt("description"));

        return view;
    }
}
