/*
 * Shows a list of stores in a RecyclerView, one text row per StoreDataModel, and reports each tap
 * through OnItemClickListener with the store's id and the row position. The adapter keeps the list
 * it was given and reads it for the item count, for binding rows and for getName. refreshData
 * replaces that list's contents in place and then redraws every row.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fina.app.main.R;

import java.util.List;

import models.StoreDataModel;

/**
 * Adapter for storing stores data and displaying in the RecyclerView
 */
public class StoresListAdapter extends RecyclerView.Adapter<StoresListAdapter.ViewHolder> {

    // Listener for store item click.
    private final OnItemClickListener itemClickListener;
    /**
     * Held by reference, so refreshData changes the caller's list as well.
     */
    private final List<StoreDataModel> data;

    
    public StoresListAdapter(List<StoreDataModel> data, OnItemClickListener itemClickListener) {
        // Initialize member data
        this.itemClickListener = itemClickListener;
        this.data = data;

    }

    public interface OnItemClickListener {
        /**
         * storeId is the tapped row's StoreDataModel.getId(), and position is the row index
         * captured when the row was bound.
         */
        void onItemClick(long storeId, int position);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Holds the views of a single list item
        public TextView nameView;
        public LinearLayout linearLayout;
        public ViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.id_list_item_text);
            linearLayout = (LinearLayout) view.findViewById(R.id.id_list_item_layout);
        }

    }

    @Override
    public StoresListAdapter.ViewHolder onCreateViewHolder
            (ViewGroup parent, int viewType) {
        // Inflate list item layout from XML
        View listItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent,  false);
        return new ViewHolder(listItemView);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void refreshData(List<StoreDataModel> ld){
        data.clear();
        data.addAll(ld);
        // Redraws all rows, since no per-item change is tracked.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder
            (ViewHolder holder, int position) {
        // Set the text for each list item based on its list position
        final StoreDataModel e = data.get(position);
        holder.nameView.setText(e.getName());

        // The click listener covers the whole row layout. A recycled holder gets a new listener on
        // each bind, so a tap always reports the store currently shown in that row.
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(e.getId(), position);
            }
        });

    }

    public String getName(int position){
        return data.get(position).getName();
    }


}
