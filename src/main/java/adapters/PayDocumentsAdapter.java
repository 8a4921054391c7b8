/*
 * Shows payable documents in a checkable list built from one map per row. Rows are recycled
 * through a holder kept in the view's tag. Checking a box, or clicking anywhere on its row, adds
 * that row's "id" to the public checkeditems list, and unchecking removes it, so callers read the
 * selection from that list.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class PayDocumentsAdapter extends SimpleAdapter{
    private final Context context;
    private final ArrayList<HashMap<String, Object>> array;
    /**
     * Holds the "id" values of checked rows, parsed as int from the checkbox tag, not list
     * positions; each id appears at most once because add is guarded by contains.
     */
    public ArrayList<Integer> checkeditems;

    static class ViewHolder {
        protected TextView txtDocNum;
        protected TextView txtDays;
        protected TextView txtRest;
        protected CheckBox txtChckBox;
    }

    public PayDocumentsAdapter(Context context, ArrayList<HashMap<String, Object>> array, int resource, String[] from, int[] to) {
        super(context, array, resource, from, to);
        this.context = context;
        this.array = array;
        checkeditems = new ArrayList<>();
    }

    @SuppressLint("SetTextI18n, UnSafeExt")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.paydocuments_list, null);
            // configure view holder
            holder = new ViewHolder();
            holder.txtDocNum = rowView.findViewById(R.id.pay_doc_list_txtDocNum);
            holder.txtDays = rowView.findViewById(R.id.pay_doc_list_txtDays);
            holder.txtChckBox = rowView.findViewById(R.id.pay_doc_chkDoc);
            holder.txtRest = rowView.findViewById(R.id.pay_doc_list_txtRest);
            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        HashMap<String, Object> obj = array.get(position);

        // requireNonNull makes a row map that lacks "doc_num", "due_days" or "rest" throw instead
        // of showing an empty cell.
        holder.txtDocNum.setText(Objects.requireNonNull(obj.get("doc_num")).toString());
        holder.txtDays.setText(Objects.requireNonNull(obj.get("due_days")).toString());
        holder.txtRest.setText(Objects.requireNonNull(obj.get("rest")).toString());
        holder.txtChckBox.setTag(obj.get("id"));
        // Detach the previous listener before restoring this row's checked state, so a recycled
        // checkbox neither shows nor changes another row's selection.
        holder.txtChckBox.setOnCheckedChangeListener(null);
        holder.txtChckBox.setChecked(isCheckedId(obj.get("id")));
        // The listener is set again on every bind because the checkbox may be recycled for another
        // row; it reads the id from the tag when the event fires, so it always uses the id bound
        // last.
        holder.txtChckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = Integer.parseInt(buttonView.getTag().toString());
                try{
                    if(isChecked){
                        if(!checkeditems.contains(position)){
                            checkeditems.add(position);
                        }
                    }
                    else{
                        if(checkeditems.contains(position)){
                            // The cast selects remove(Object), so the id value itself is removed;
                            // with a plain int, remove(int) would treat it as an index, e.g. id 7
                            // would drop the eighth entry.
                            checkeditems.remove((Integer) position);
                        }
                    }
                }catch (Exception ignored){
                }
            }
        });

        // Toggling the checkbox from a row click fires the listener above, so the selection list
        // stays in step either way.
        rowView.setOnClickListener(c -> {
            holder.txtChckBox.setChecked(!holder.txtChckBox.isChecked());
        });

        return rowView;
    }

    private boolean isCheckedId(Object id) {
        try {
            return checkeditems.contains(Integer.parseInt(id.toString()));
        } catch (Exception e) {
            return false;
        }
    }
}
