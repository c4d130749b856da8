/*
 * Shows a grid of apps, each paired with a country flag, where null entries act as "add app"
 * placeholder cells. Every add or remove edits the list given to the constructor in place, then
 * calls fixBeautyGridView. That method keeps the size a multiple of three, adds a row of
 * placeholders when none are left and trims a row when more than three appear. Clicks and long
 * clicks reach OnItemEvent with the adapter position.
 */
package vn.talrolor.vpnpro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import vn.talrolor.vpnpro.database.ApplicationObject;
import vn.talrolor.vpnpro.util.ResourceUtil;

class ListAppAdapter extends RecyclerView.Adapter<ListAppAdapter.AppViewHolder> {
    private Context context;
    private ArrayList<ApplicationObject> listPackages;
    private PackageManager packageManager;
    private OnItemEvent listener;

    /**
     * Pads without notifying because no views are bound yet.
     */
    ListAppAdapter(Context context, ArrayList<ApplicationObject> listApps) {
        this.listPackages = listApps;
        this.context = context;
        packageManager = context.getPackageManager();
        fixBeautyGridView(false);
    }

    public OnItemEvent getListener() {
        return listener;
    }

    void setListener(OnItemEvent listener) {
        this.listener = listener;
    }

    // Pads the list with null placeholder slots so the grid fills whole rows of three.
    private void fixBeautyGridView(boolean isNotify) {
        // Example: 7 apps give 7 % 3 = 1, so 2 nulls are added, giving 9 items.
        int createSlot = listPackages.size() % 3;
        if (createSlot != 0) {
            for (int i = 0; i < 3 - createSlot; i++) {
                listPackages.add(null);
            }
        }
        int nullCount = 0;
        for (ApplicationObject app : listPackages) {
            if (app == null) {
                nullCount++;
            }
        }
        // Keeps at least one placeholder: 6 apps with no nulls become 9 items, the last row all
        // "add app" cells.
        if (nullCount == 0) {
            for (int i = 0; i < 3; i++) {
                listPackages.add(null);
            }
        } else if (nullCount > 3) {
            for (int i = 0; i < 3; i++) {
                listPackages.remove(listPackages.size() - 1);
            }
        }
        if (isNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null both for a placeholder cell and for a position past the end.
     */
    ApplicationObject getItem(int position) {
        return position < listPackages.size() ? listPackages.get(position) : null;
    }

    /**
     * Fills the first placeholder, or appends when none exist: [a,b,null] plus c becomes [a,b,c],
     * which then gets three new placeholders.
     */
    void addItem(ApplicationObject item) {
        boolean isAdded = false;
        int size = listPackages.size();
        for (int i = 0; i < size; i++) {
            if (listPackages.get(i) == null) {
                listPackages.remove(i);
                listPackages.add(i, item);
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            listPackages.add(item);
        }
        fixBeautyGridView(true);
    }

    /**
     * The position counts placeholder cells too; the list is padded or trimmed afterwards.
     */
    public void removeItem(int position) {
        listPackages.remove(position);
        fixBeautyGridView(true);
    }

    /**
     * Matches by id rather than by reference and removes only the first match; nothing happens if
     * no entry matches.
     */
    public void removeItem(ApplicationObject object) {
        for (int i = 0; i < listPackages.size(); i++) {
            if (listPackages.get(i) != null && listPackages.get(i).getId() == object.getId()) {
                removeItem(i);
                break;
            }
        }
    }

    /**
     * The list entry is not replaced. The given object only supplies the id and the payload, and
     * the default payload path rebinds the row from the entry already stored.
     */
    public void update(ApplicationObject object) {
        for (int i = 0; i < listPackages.size(); i++) {
            if (listPackages.get(i) != null && listPackages.get(i).getId() == object.getId()) {
                notifyItemChanged(i, object);
                break;
            }
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_launcher_by_vpn, parent, false);
        // The listener is read when the holder is created, so a later setListener call does not
        // reach holders that already exist.
        return new AppViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        ApplicationObject object = listPackages.get(position);
        if (object != null) {
            try {
                // A package that is no longer installed throws NameNotFoundException and is shown
                // as an "add app" cell.
                ApplicationInfo packageInfo = packageManager.getApplicationInfo(object.getPackageName(), 0);
                holder.icon.setImageDrawable(packageInfo.loadIcon(packageManager));
                holder.title.setText(packageInfo.loadLabel(packageManager));
                holder.flagLayout.setVisibility(View.VISIBLE);
                holder.flag.setImageResource(ResourceUtil.getFlagFromCountryShort(context, object.getCountryShort()));
            } catch (PackageManager.NameNotFoundException e) {
                holder.icon.setImageResource(R.drawable.ic_app_icon_placeholder);
                holder.title.setText(R.string.add_app);
                holder.flagLayout.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            holder.icon.setImageResource(R.drawable.ic_app_icon_placeholder);
            holder.title.setText(R.string.add_app);
            holder.flagLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listPackages.size();
    }

    interface OnItemEvent {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Both click types are set on the item_root view, not on the whole item view.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView icon;
        TextView title;
        ImageView flag;
        View flagLayout;
        OnItemEvent listener;

        AppViewHolder(View itemView, @Nullable OnItemEvent listener) {
            super(itemView);
            this.listener = listener;
            icon = itemView.findViewById(R.id.item_app_launcher_icon);
            title = itemView.findViewById(R.id.item_app_launcher_title);
            flag = itemView.findViewById(R.id.item_app_launcher_flag);
            flagLayout = itemView.findViewById(R.id.item_app_launcher_flag_layout);
            itemView.findViewById(R.id.item_root).setOnClickListener(this);
            itemView.findViewById(R.id.item_root).setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                // changing, and it is passed on unchanged.
                listener.onClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (listener != null) {
                listener.onLongClick(view, getAdapterPosition());
                // Consumes the long click only when a listener exists; otherwise it returns false
                // so the event continues.
                return true;
            }
            return false;
        }
    }
}
