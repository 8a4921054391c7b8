/*
 * Spinner adapter over the caller's IdNameModel list, which first gets a placeholder item with id
 * 0 at index 0. Both the closed view and the drop-down rows show the item's name with fixed
 * padding. getItemPositionById and getFilteredArray scan that same list, placeholder included.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fina.app.main.R;

import java.util.ArrayList;
import java.util.List;

import models.IdNameModel;

public class IdNameSpinnerAdapter extends ArrayAdapter<IdNameModel> {

  private final List<IdNameModel> items;

  public IdNameSpinnerAdapter(Context context, int layoutResourceId, List<IdNameModel> items) {
    super(context, layoutResourceId, items);
    this.items = items;
    // Changes the caller's list. Building two adapters on one list inserts two placeholders, and
    // all real items shift up one index.
    this.items.add(0, new IdNameModel(0, context.getString(R.string.qve_angarishi)));
  }

  @Override
  public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
    // The layout must have a TextView as its root, or this cast throws ClassCastException.
    TextView view = (TextView) super.getDropDownView(position, cnvtView, prnt);
    // The padding values are raw pixels, not dp.
    view.setPadding(16, 20, 16, 20);
    IdNameModel m = items.get(position);
    view.setText(m.getName());

    return view;
  }

  /**
   * find array index by id
   *
   * @param id id to find
   * @return index in array
   */
  public int getItemPositionById(int id) {

    // Returns the first index with that id, or -1 when absent; id 0 matches the placeholder at
    // index 0.
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).getId() == id) {
        return i;
      }
    }

    return -1;
  }

  public List<IdNameModel> getFilteredArray(String text) {
    List<IdNameModel> result = new ArrayList<>();

    for (IdNameModel item : items) {
      // Case-sensitive prefix match; an empty text returns every item, placeholder included.
      if (item.getName().startsWith(text)) {
        result.add(item);
      }
    }

    return result;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public IdNameModel getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Returns the model's id instead of the row position.
    return items.get(position).getId();
  }

  @Override
  public View getView(int position, View cnvtView, ViewGroup prnt) {
    TextView view = (TextView) super.getView(position, cnvtView, prnt);
    view.setPadding(16, 20, 16, 20);
    view.setText(items.get(position).getName());
    return view;
  }


}
