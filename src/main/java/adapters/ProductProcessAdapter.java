/*
 * Lists product lines in a RecyclerView, each row showing name, code, and the price, amount and
 * sum formatted with a fixed number of decimals. The adapter keeps the list passed in, so its
 * mutators change the caller's list too. refreshData and refreshAdapter redraw, while removeItem,
 * clear and sort do not. toHashArray and toClassArray turn rows into string maps and back,
 * getAmount totals the row sums, and a row click reports its id and position to the listener.
 */
package adapters;

import android.annotation.SuppressLint;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import models.ProductProcessModel;

import utils.Functions;

public class ProductProcessAdapter extends RecyclerView.Adapter<ProductProcessAdapter.ViewHolder>{
    private final List<ProductProcessModel> data;
    private final OnItemClickListener itemClickListener;
    private final DecimalFormat amountFormat;

    public ProductProcessAdapter(List<ProductProcessModel> data, int decimals, OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
        this.data = data;
        // The pattern comes from Functions.getDecimaNumberZeros for the given decimals; English
        // symbols fix the decimal separator to a dot whatever the device locale, and grouping is
        // off so large values print with no thousands separator.
        this.amountFormat = new DecimalFormat(Functions.getDecimaNumberZeros(decimals), new DecimalFormatSymbols(Locale.ENGLISH));
        this.amountFormat.setGroupingUsed(false);
    }

    @Override
    public ProductProcessAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_process_item, parent, false);
        return new ProductProcessAdapter.ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * clear runs before addAll, so the argument must be a different list from the one held here,
     * such as getData's result, or the adapter ends up empty.
     */
    public void refreshData(List<ProductProcessModel> data){
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void refreshAdapter(){
        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ProductProcessAdapter.ViewHolder holder, int position) {
        // position is copied into a final local so the click lambda can report it; since the
        // listener is replaced on each bind, a recycled row reports the id of the model it shows
        // now.
        final int itemPosition = position;
        final ProductProcessModel data = this.data.get(position);

        holder.nameView.setText(data.getName());
        holder.codeView.setText(data.getCode());
        holder.priceView.setText(amountFormat.format(data.getPrice()));
        holder.amountView.setText(amountFormat.format(data.getAmount()));
        holder.sumView.setText(amountFormat.format(data.getSum()));

        holder.linearLayout.setOnClickListener(view -> {
            itemClickListener.onItemClick(data.getId(), itemPosition);
        });
    }

    @SuppressLint("Range")
    public List<ProductProcessModel> getData(){
        return data;
    }

    @SuppressLint("Range")
    public double getAmount(){
        // Adds up getSum of every row; e.g. rows with sums 2.5 and 4.0 give 6.5, and an empty list
        // gives 0.
        double amount = 0;
        for(ProductProcessModel data : this.data){
            amount = amount + data.getSum();
        }

        return amount;
    }

    public ProductProcessModel getRowData(int position){
        return data.get(position);
    }

    /**
     * Neither this nor clear nor sort notifies the RecyclerView, so the caller must follow with
     * refreshAdapter to update the screen.
     */
    public void removeItem(int position){
        data.remove(position);
    }

    public void clear(){
        data.clear();
    }

    public void sort(){
        // Orders rows by name with String.compareTo, which is case-sensitive, so uppercase names
        // sort before lowercase ones.
        Collections.sort(this.data, (d1, d2) -> d1.getName().compareTo(d2.getName()));
    }

    /**
     * Builds one string map per row with keys name, code, price, prod_id, amount, is_gift ("1" or
     * "0") and out_id; the sum is not written, and these are the keys toClassArray reads back.
     */
    public ArrayList<HashMap<String, String>> toHashArray(){
        ArrayList<HashMap<String, String>> readyData = new ArrayList<>();
        for (ProductProcessModel obj : data) {
            final HashMap<String, String> map = new HashMap<>();
            map.put("name", obj.getName());
            map.put("code", obj.getCode());
            map.put("price", obj.getPrice().toString());
            map.put("prod_id", String.valueOf(obj.getProductId()));
            map.put("amount", obj.getAmount().toString());
            map.put("is_gift", obj.getIsGift() ? "1" : "0");
            map.put("out_id", String.valueOf(obj.getOutId()));
            readyData.add(map);
        }

        return readyData;
    }

    /**
     * Reverses toHashArray: numbers are parsed back, is_gift is true only for "1", a missing
     * out_id becomes 0, and the first constructor argument is a literal 0 since the map carries
     * nothing for it. Any other missing key, or text that does not parse, throws.
     */
    public List<ProductProcessModel> toClassArray(ArrayList<HashMap<String, String>> readyData){
        List<ProductProcessModel> localData = new ArrayList<>();
        for (HashMap<String, String> obj : readyData) {
            ProductProcessModel modelItem = new ProductProcessModel(0,
                    Integer.parseInt(Objects.requireNonNull(obj.get("prod_id"))),
                    Objects.requireNonNull(obj.get("name")),
                    Objects.requireNonNull(obj.get("code")),
                    Double.parseDouble(Objects.requireNonNull(obj.get("amount"))),
                    Double.parseDouble(Objects.requireNonNull(obj.get("price"))),
                    Objects.requireNonNull(obj.get("is_gift")).contentEquals("1"));
            modelItem.setOutId(obj.containsKey("out_id") ? Integer.parseInt(obj.get("out_id")) : 0);
            localData.add(modelItem);
        }

        return localData;
    }

    public interface OnItemClickListener{
        void onItemClick(long id, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView codeView;
        public TextView priceView;
        public TextView amountView;
        public TextView sumView;
        public LinearLayout linearLayout;

        public ViewHolder(View v) {
            super(v);
            this.nameView = v.findViewById(R.id.id_list_process_item_name);
            this.codeView = v.findViewById(R.id.id_list_baselist_item_code);
            this.amountView = v.findViewById(R.id.id_list_baselist_item_amount);
            this.priceView = v.findViewById(R.id.id_list_baselist_item_price);
            this.sumView = v.findViewById(R.id.id_list_baselist_item_sum);
            this.linearLayout = v.findViewById(R.id.id_list_process_layout);
        }
    }

}
