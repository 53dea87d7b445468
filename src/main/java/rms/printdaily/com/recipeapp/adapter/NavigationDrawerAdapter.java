/*
 * Fills the navigation drawer with rows of title and icon from a list of NavDrawerItem, tinting
 * each row's background by the kind of entry. onBindViewHolder chooses the tint from the item's
 * code, then from its title, and the Logout row also shows a second separator. delete removes one
 * entry from the same list and animates only that row out.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.model.NavDrawerItem;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {

    /**
     * Replaced by the caller's list in the constructor; that list is used directly, so delete
     * edits the caller's list.
     */
    List<NavDrawerItem> data = Collections.emptyList();
    private LayoutInflater inflater;
    private Context context;

    public NavigationDrawerAdapter(Context context, List<NavDrawerItem> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    /**
     * The list must support remove and position must be a valid index; notifyItemRemoved lets
     * RecyclerView shift later rows up without rebinding them all.
     */
    public void delete(int position) {
        data.remove(position);

        notifyItemRemoved(position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);

        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int i) {

        NavDrawerItem item = data.get(i);

        viewHolder.title.setText(item.getTitle());
        viewHolder.icon.setImageResource(item.getIcon());

        // Hidden on every bind so a holder reused from the Logout row does not keep showing it.
        viewHolder.separator2.setVisibility(View.GONE);

        // Reset to transparent because holders are reused; the row titled exactly "Settings" keeps it.
        viewHolder.bg.setBackgroundColor(Color.argb(0, 255, 255, 255));
        if (!item.getTitle().equals("Settings")) {

            // The first matching test wins, codes before titles, so an item whose code holds both
            // "recipe" and "assets" gets the blue assets tint. Items matching none of the tests
            // end up transparent.
            if (item.getCode().contains("assets")) {
                viewHolder.bg.setBackgroundColor(Color.argb(255, 221, 231, 255));
            } else if (item.getCode().contains("receiving")) {
                viewHolder.bg.setBackgroundColor(Color.argb(255, 242, 255, 243));
            } else if (item.getCode().contains("inventory")) {
                viewHolder.bg.setBackgroundColor(Color.argb(255, 252, 245, 238));
            }  else if (item.getCode().contains("label")) {
                viewHolder.bg.setBackgroundColor(Color.argb(255, 249, 245, 253));
            } else if (item.getCode().contains("recipe")) {
                viewHolder.bg.setBackgroundColor(Color.argb(255, 253, 251, 235));
            }  else if (item.getTitle().contains("S.O.P")) {
                viewHolder.bg.setBackgroundColor(Color.argb(255, 240, 248, 255));
            } else if (item.getTitle().equals("Logout")) {
                viewHolder.bg.setBackgroundColor(Color.argb(255, 255, 231, 231));
                viewHolder.separator2.setVisibility(View.VISIBLE);
            } else {
                viewHolder.bg.setBackgroundColor(Color.argb(0, 255, 255, 255));
            }

        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        LinearLayout separator;
        LinearLayout separator2;
        RelativeLayout bg;

        public MyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
            separator = itemView.findViewById(R.id.separator);
            separator2 = itemView.findViewById(R.id.separator2);
            bg = itemView.findViewById(R.id.background);
        }
    }

}
