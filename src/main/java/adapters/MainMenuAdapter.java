/*
 * Drives an expandable menu. Each group header is an Integer string resource id, and it keys a
 * list of child maps whose "title" is a string resource id and whose "image" is a drawable
 * resource id. getGroup and getChild resolve through the header list and then the child map. Both
 * view methods reuse convertView when given one and inflate otherwise.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class MainMenuAdapter extends BaseExpandableListAdapter {

  private final Context _context;
  private final ArrayList<Integer> _listDataHeader;
  private final HashMap<Integer, ArrayList<HashMap<String, Object>>> _listDataChild;

  public MainMenuAdapter(Context context, ArrayList<Integer> listDataHeader, HashMap<Integer, ArrayList<HashMap<String, Object>>> listChildData) {
    _context = context;
    _listDataHeader = listDataHeader;
    _listDataChild = listChildData;
  }

  public Object getChild(int groupPosition, int childPosititon) {
    // Throws NullPointerException when a header has no entry in the child map.
    return Objects.requireNonNull(_listDataChild.get(_listDataHeader.get(groupPosition))).get(childPosititon);
  }

  public long getChildId(int groupPosition, int childPosition) {
    // Ids are just positions, matching hasStableIds returning false.
    return childPosition;
  }

  public View getChildView(int groupPosition, final int childPosition,
                           boolean isLastChild, View convertView, ViewGroup parent) {

    // Unchecked cast, so each child must be a HashMap<String, Object>.
    final HashMap<String, Object> childText = (HashMap<String, Object>) getChild(groupPosition, childPosition);

    Integer title = (Integer) childText.get("title");

    if (convertView == null) {
      LayoutInflater infalInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = infalInflater.inflate(R.layout.list_main, null);
    }

    TextView textView = convertView.findViewById(R.id.lblListItem);
    ImageView imageView = convertView.findViewById(R.id.img_main_ist);
    // "image" must hold a non-null Integer, or unboxing throws.
    imageView.setImageResource((Integer) childText.get("image"));
    // The Integer unboxes to setText(int), so title is read as a string resource id.
    textView.setText(title);
    return convertView;
  }

  public int getChildrenCount(int groupPosition) {
    // A header missing from the child map throws NullPointerException here.
    return _listDataChild.get(_listDataHeader.get(groupPosition)).size();
  }

  public Object getGroup(int groupPosition) {
    return _listDataHeader.get(groupPosition);
  }

  public int getGroupCount() {
    return this._listDataHeader.size();
  }

  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  public View getGroupView(int groupPosition, boolean isExpanded,
                           View convertView, ViewGroup parent) {
    Integer headerTitle = (Integer) getGroup(groupPosition);
    if (convertView == null) {
      LayoutInflater infalInflater = (LayoutInflater) this._context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = infalInflater.inflate(R.layout.list_main_group, null);
    }

    TextView lblListHeader = convertView
        .findViewById(R.id.lblListHeader);
    // Bold is reapplied on every call, so reused header views always look the same.
    lblListHeader.setTypeface(null, Typeface.BOLD);
    lblListHeader.setText(headerTitle);
    return convertView;
  }

  /**
   * False tells the list that ids may not follow items when the data changes.
   */
  public boolean hasStableIds() {
    return false;
  }

  /**
   * Every child row can be selected and clicked.
   */
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }
}
