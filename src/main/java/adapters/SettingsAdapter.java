/*
 * Shows the settings list from maps holding an Integer string resource under "name" and, for check
 * rows, an Integer under "check". A row with "check" shows only the checked text view, ticked when
 * the value is 1; other rows show only the plain label. Labels for a fixed set of string resources
 * are tagged "yes" under the R.id.setting_other_modal key, and all other labels "no".
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsAdapter extends SimpleAdapter{
    private final Context context;
    private final ArrayList<HashMap<String, Integer>> array;

    static class ViewHolder {
        protected TextView txtLabel;
        protected CheckedTextView chekText;
    }

    public SettingsAdapter(Context context, ArrayList<HashMap<String, Integer>> array, int resource, String[] from, int[] to) {
        super(context, array, resource, from, to);
        this.context = context;
        this.array = array;
    }

    @SuppressLint({"SetTextI18n", "UseCompatLoadingForColorStateLists"})
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // The holder is created once per inflated row and kept in its tag, so recycled rows skip
        // the view lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.settings_list, null);
            // configure view holder
            holder = new ViewHolder();
            holder.txtLabel = rowView.findViewById(R.id.settings_item_label);
            holder.chekText = rowView.findViewById(R.id.settings_checkText);
            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        HashMap<String, Integer> obj = array.get(position);

        // Both views are shown or hidden in each branch, since a recycled row may have displayed
        // the other kind before.
        boolean has_check = obj.containsKey("check");
        if(has_check){
            holder.chekText.setVisibility(View.VISIBLE);
            holder.txtLabel.setVisibility(View.GONE);

            // The Integer is unboxed, so == 1 compares values; 0 or any other number leaves the
            // row unchecked.
            holder.chekText.setChecked(obj.get("check") == 1);
            holder.chekText.setText(obj.get("name") );
        }
        else{
            holder.chekText.setVisibility(View.GONE);
            holder.txtLabel.setVisibility(View.VISIBLE);
            holder.txtLabel.setText(obj.get("name") );
            // Each == unboxes the stored Integer and compares it with the resource id, so the test
            // is by value; every row must carry "name", or unboxing throws.
            if(obj.get("name") == R.string.operaciebis_martva || obj.get("name") == R.string.serveris_misamarti ||
                    obj.get("name") == R.string.fasis_tipi || obj.get("name") == R.string.rs_ge ||
                    obj.get("name") == R.string.gadaxdis_saxeoba || obj.get("name") == R.string.marshrutebi || obj.get("name") == R.string.ena){
                holder.txtLabel.setTag(R.id.setting_other_modal, "yes");
            }
            else{
                holder.txtLabel.setTag(R.id.setting_other_modal, "no");
            }
        }

        return rowView;
    }
}
