/*
 * Lists services in a RecyclerView with name, code and a price printed with two decimals and a dot
 * separator. Services whose id appears under "prod_id" in the cart maps given to setCartData are
 * drawn with a fixed highlight color, the rest with the theme's selectable background. A click on
 * a row reports the service id and the position it had when bound.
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import models.ServiceDataModel;

public class ServicesListAdapter  extends RecyclerView.Adapter<ServicesListAdapter.ViewHolder>{
    private final List<ServiceDataModel> data;
    private final OnItemClickListener itemClickListener;
    private final DecimalFormat amountFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.ENGLISH));
    /**
     * Resolved in the constructor from the theme; its resourceId is the background of rows not in
     * the cart.
     */
    TypedValue selectableBackgroundValue = new TypedValue();
    ArrayList<HashMap<String, String>> cartArray;

    public ServicesListAdapter(List<ServiceDataModel> data, Context context, OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
        this.data = data;
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackgroundValue, true);
    }

    @Override
    public ServicesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_services, parent, false);
        return new ServicesListAdapter.ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * clear runs before addAll, so the argument must not be the adapter's own list, or it would
     * end up empty.
     */
    public void refreshData(List<ServiceDataModel> data){
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Stores the reference only; there is no redraw here, so the caller must call
     * notifyDataSetChanged or refreshData for visible rows to pick up the change.
     */
    public void setCartData(ArrayList<HashMap<String, String>> cartArray){
        this.cartArray = cartArray;
    }

    public ServiceDataModel getRowData(int position) {
        return data.get(position);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ServicesListAdapter.ViewHolder holder, int position) {
        final int itemPosition = position;
        final ServiceDataModel data = this.data.get(position);

        holder.nameView.setText(data.getName());
        holder.codeView.setText(data.getCode());
        holder.priceView.setText(amountFormat.format(data.getPrice()));

        // A null cart leaves every row unhighlighted; every branch sets the background so that a
        // recycled row drops any highlight left from its earlier service.
        if(this.cartArray != null){
            boolean cartExists = false;
            for (HashMap<String, String> hashCart : this.cartArray){
                // The cart id is parsed as a double and compared with the id widened to double, so
                // "8" matches id 8; the scan stops at the first match, and a map missing prod_id
                // throws.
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

        holder.linearLayout.setOnClickListener(view -> itemClickListener.onItemClick(data.getId(), itemPosition));
    }

    public interface OnItemClickListener{
        void onItemClick(long id, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView codeView;
        public TextView priceView;
        public LinearLayout linearLayout;

        public ViewHolder(View v) {
            super(v);
            this.nameView = v.findViewById(R.id.id_list_services_item_name);
            this.codeView = v.findViewById(R.id.id_list_services_item_code);
            this.priceView = v.findViewById(R.id.id_list_services_item_price);
            this.linearLayout = v.findViewById(R.id.id_list_services_layout);
        }
    }
}
