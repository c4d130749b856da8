/*
 * Binds a list of server locations to row views, one row per entry, so row n always shows entry n
 * of the caller's list.
 */
package vn.talrolor.vpnpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import vn.talrolor.vpnpro.database.LocationObject;
import vn.talrolor.vpnpro.util.ResourceUtil;

/**
 * Rows of the server picker: the flag and the country name of each server, in list order, so a
 * dialog's which index addresses the same list.
 */
public class ListServerAdapter extends BaseAdapter {
    private Context context;
    /**
     * Used as given, not copied, so the caller's order is the row order.
     */
    private ArrayList<LocationObject.LocationDetail> list;

    public ListServerAdapter(Context context, ArrayList<LocationObject.LocationDetail> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public LocationObject.LocationDetail getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they don't follow an entry if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only a null convertView is inflated; attachToRoot
        // is false because the list view attaches the row itself.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_server, parent, false);
        }
        // Flag and name are both set on every call, so a recycled row never keeps the picture or
        // text of the entry it showed before.
        LocationObject.LocationDetail location = getItem(position);
        ((ImageView) view.findViewById(R.id.item_server_flag))
                .setImageResource(ResourceUtil.getFlagFromCountryShort(context, location.getCountryShort()));
        ((TextView) view.findViewById(R.id.item_server_name)).setText(location.getCountryLong());
        return view;
    }
}
