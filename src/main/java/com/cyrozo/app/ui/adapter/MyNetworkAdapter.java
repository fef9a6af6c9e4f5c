/*
 * Shows a fixed list of titles from a string array resource in single-line rows; nothing changes
 * the list after construction.
 */
package com.cyrozo.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrozo.app.App;
import com.cyrozo.app.R;

/**
 * The rows of the my network screen, from R.array.my_network_items.
 */
public class MyNetworkAdapter extends RecyclerView.Adapter<MyNetworkAdapter.ViewHolder> {

    /**
     * Read when the adapter is built, through App.getInstance, so App.onCreate must have run. The
     * array's length sets the row count.
     */
    private final String[] items = App.getInstance().getResources().getStringArray(R.array.my_network_items);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.titleTv.setText(items[position]);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView titleTv;

        ViewHolder(View itemView) {
            super(itemView);
            // text1 is the single TextView in simple_list_item_1.
            titleTv = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
