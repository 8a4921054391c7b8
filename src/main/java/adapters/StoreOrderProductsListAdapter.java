/*
 * Lists products for a store order in a RecyclerView, each row with name, code and two rest
 * values. Products whose id appears under "prod_id" in the cart maps set through setCartData get a
 * fixed highlight color, other rows the theme's selectable background. A click reports the product
 * id and the position the row had when bound.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import models.StoreOrderProductDataModel;

public class StoreOrderProductsListAdapter extends RecyclerView.Adapter<StoreOrderProductsListAdapter.ViewHolder>{
    private final List<StoreOrderProductDataModel> data;
    private final OnItemClickListener itemClickListener;
    /**
     * Resolved once in the constructor; its resourceId is the background for rows outside the
     * cart.
     */
    TypedValue selectableBackgroundValue = new TypedValue();
    /**
     * Null until setCartData runs; while null, no row is highlighted.
     */
    ArrayList<HashMap<String, String>> cartArray;

    public StoreOrderProductsListAdapter(List<StoreOrderProductDataModel> data, Context context, OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
        this.data = data;
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackgroundValue, true);
    }

    @Override
    public StoreOrderProductsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_storeorder_products, parent, false);
        return new StoreOrderProductsListAdapter.ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * clear runs first, so passing the adapter's own list, as returned by getData, would leave it
     * empty.
     */
    public void refreshData(List<StoreOrderProductDataModel> data){
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(StoreOrderProductsListAdapter.ViewHolder holder, int position) {
        final int itemPosition = position;
        final StoreOrderProductDataModel data = this.data.get(position);

        holder.nameView.setText(data.getName());
        holder.codeView.setText(data.getCode());
        // String.valueOf prints both rests with no formatting applied.
        holder.bortRestView.setText(String.valueOf(data.getBortRest()));
        holder.storeRestView.setText(String.valueOf(data.getStoreRest()));

        // Every branch sets a background so a recycled row never keeps the highlight of the
        // product it showed before.
        if(this.cartArray != null){
            boolean cartExists = false;
            for (HashMap<String, String> hashCart : this.cartArray){
                // The cart id is parsed as a double and compared with the product id widened to
                // double, so "12" matches 12; the scan stops at the first match, and a map without
                // prod_id throws.
                double productId = Double.parseDouble(Objects.requireNonNull(hashCart.get("prod_id")));
                if(productId == data.getId()){
                    cartExists = true;
                    break;
                }
            }
            if(cartExists){
                holder.linearLayout.setBackgroundColor(Color.parseColor("#BCAAA4"));
            }
            else{
                holder.linearLayout.setBackgroundResource(this.selectableBackgroundValue.resourceId);
            }
        }
        else{
            holder.linearLayout.setBackgroundResource(this.selectableBackgroundValue.resourceId);
        }

        // The listener is replaced on every bind, so a recycled row reports the id of its current
        // product.
        holder.linearLayout.setOnClickListener(view -> itemClickListener.onItemClick(data.getId(), itemPosition));
    }

    @SuppressLint("Range")
    public List<StoreOrderProductDataModel> getData(){
        return data;
    }

    public StoreOrderProductDataModel getRowData(int position){
        return data.get(position);
    }

    /**
     * Stores the list reference without redrawing; the caller must notify the adapter so visible
     * rows update.
     */
    public void setCartData(ArrayList<HashMap<String, String>> cartArray){
        this.cartArray = cartArray;
    }

    public interface OnItemClickListener{
        void onItemClick(long id, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView codeView;
        public TextView bortRestView;
        public TextView storeRestView;
        public LinearLayout linearLayout;

        public ViewHolder(View v) {
            super(v);
            this.nameView = v.findViewById(R.id.id_list_products_item_name);
            this.codeView = v.findViewById(R.id.id_list_products_item_code);
            this.bortRestView = v.findViewById(R.id.id_list_products_item_bort_rest);
            this.storeRestView = v.findViewById(R.id.id_list_products_item_store_rest);

            this.linearLayout = v.findViewById(R.id.id_list_products_layout);
        }
    }

}
