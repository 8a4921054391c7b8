/*
 * Shows products filtered by a selected product group and lets the user search and sort them. When
 * started with an ORDER extra, it collects amounts or prices for chosen products into a cart list
 * and hands that list back as the activity result. Settings read in onCreate decide whether groups
 * are browsed one level at a time or a group's whole subtree is listed at once. Product rows come
 * from a loader whose query getSqlQuery rebuilds from the group, search text, sort column and
 * intent extras each time onReloadProducts restarts it. Tapping a row opens the calculator dialog,
 * whose OK button validates the value and passes it to returnData.
 */
package fina.app.main;

import adapters.GroupListAdapter;
import adapters.ProductsListAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import models.GroupDataModel;
import models.ProductDataModel;

import utils.CursorDataLoader;
import utils.Functions;

public class ProductsListActivity extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener
{
    //----< Members >----------------------------------------------------------
    public View calc_layout; // calculator.xml layout container

    public RecyclerView recyclerViewProductGroups;
    public RecyclerView recyclerViewProducts;
    private ProductsListAdapter productsAdapter;
    private GroupListAdapter groupAdapter;
    /**
     * Starting group, replaced in onCreate by the groupID setting; the group list and product
     * filters are built from it.
     */
    long currentGroupId = 11;
    /**
     * Guards FillGroups so the products list and its loader are set up only on the first call.
     */
    private boolean mFirstProductLoad = false;

    /**
     * Read by ProductCalcValidate: when set, an ORDER of "2" skips the check against the remaining
     * stock.
     */
    public boolean isOrderMinus = false;
    public boolean CodeAndName = false;
    /**
     * Comma-prefixed list of the current group and its descendant ids, such as ",12,15". It is
     * filled by getGroups only when groups are not shown, so readers strip the first character
     * with substring(1).
     */
    String currentGroupIds = "";
    boolean isProductSchedule = false;
    /**
     * Adapter position of the last tapped product row, or -1 until a row is tapped; the
     * calculator, returnData and ProductCalcValidate all read the row at this position.
     */
    int selectedProductPosition = -1;
    /**
     * Search text with single quotes already doubled; an empty value means no search filter in
     * getSqlQuery.
     */
    String searchLetters = "";
    /**
     * Calculator mode: "Amount" edits the quantity and checks it against stock, while "Summ" edits
     * the price in returnData; any other value is treated like the price mode in GetCalculator.
     */
    String calcSign = "Amount";
    /**
     * Column of products appended to "order by t0." in every product query; onFilterList switches
     * it between name, code and order_by.
     */
    String sortBy = "order_by";

    /**
     * Comma-separated group ids from the GroupsOper setting; an empty value means no restriction
     * on groups.
     */
    String groupsOper;
    private boolean isShowGroups;
    /**
     * Cart rows as string maps with the keys name, code, price, prod_id, amount and is_gift. With
     * ORDER the list is taken once from the cur_array extra; without it, getSqlQuery resets it to
     * an empty list.
     */
    ArrayList<HashMap<String, String>> array = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products);
        setHeaderTitle(getString(R.string.sasaqonlo_sia));

        recyclerViewProducts = findViewById(R.id.recyclerViewProducts);
        recyclerViewProductGroups = findViewById(R.id.recyclerViewProductGroups);
        // Each flag below is on only when its stored parameter is exactly "1".
        isShowGroups = GetDataManager().GetParamValue("showGroups").contentEquals("1");
        CodeAndName = GetDataManager().GetParamValue("CodeAndName").contentEquals("1");
        isOrderMinus = GetDataManager().GetParamValue("OrderMinus").contentEquals("1");
        isProductSchedule = GetDataManager().GetParamValue("schedule").contentEquals("1");
        // Integer.parseInt throws if the groupID parameter is not a number, so that setting must
        // hold a valid id.
        currentGroupId = Integer.parseInt(GetDataManager().GetParamValue("groupID"));
        groupsOper = GetDataManager().GetParamValue("GroupsOper");

        if(isProductSchedule) {
            findViewById(R.id.id_header_list_products_item_scheduleAmount).setVisibility(View.VISIBLE);
        }
        // If an allowed-groups list exists and the stored group is not in it, the screen falls
        // back to group 10, which getGroups lists by parent or by the groupsOper ids.
        if(!groupsOper.isEmpty()) {
            String[] splitted = groupsOper.split(",");
            if(!Functions.arrayContains(splitted, String.valueOf(currentGroupId)))
                currentGroupId = 10;
        }

        // The groups are built first because FillGroups also starts the first product load.
        FillGroups();
    }

    //----< functions >--------------------------------------------------------

    // Fill Product Groups grid and set its events
    private void FillGroups()
    {
        // Tapping a group makes it current, then rebuilds the group list before reloading
        // products. That order matters: getGroups also recomputes currentGroupIds, and the
        // reloaded product query reads it.
        recyclerViewProductGroups.setHasFixedSize(true);
        recyclerViewProductGroups.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProductGroups.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductGroups.addItemDecoration(new DividerItemDecoration(recyclerViewProductGroups.getContext(), DividerItemDecoration.VERTICAL));
        groupAdapter = new GroupListAdapter(getGroups(), (groupId, position) -> {
            currentGroupId = groupId;

            groupAdapter.refreshData(getGroups());
            onReloadProducts();

        });
        recyclerViewProductGroups.setAdapter(groupAdapter);

        // run product fillin
        if (!mFirstProductLoad)
            FillProducts();

        mFirstProductLoad = true;
    }

    // Get sql-query for fill Product Groups or upper group for backwards
    private List<GroupDataModel> getGroups() {

        // Builds one of four group queries. With groups shown and a group other than 10, it
        // returns the group's children plus a "..." row whose _id is the parent, so tapping that
        // row moves one level up. With group 10, it returns the children of 10, or only the
        // groupsOper ids when that list is set.
        String sGroups;
        if (isShowGroups) {
            if (currentGroupId != 10) {
                sGroups = "select _id,name from productgroups where parent_id=" + currentGroupId;
                sGroups += " union ";
                sGroups += "select parent_id as _id,'...' as name  from productgroups where _id=" + currentGroupId;
                sGroups += "  order by _id asc";
            } else {
                sGroups = "select _id,name from productgroups where ";

                if (groupsOper.isEmpty())
                    sGroups += "parent_id=" + currentGroupId;
                else
                    sGroups += "_id in (" + groupsOper + ")";

                sGroups += " order by _id asc";
            }
        } else {
            // Reset here so that it stays empty for group 10 and the product filter then falls
            // back to a single group_id comparison.
            currentGroupIds = "";
            if (currentGroupId != 10) {
                // In this mode only a "... name" row leading to the parent is listed. Instead,
                // every group whose path starts with the current group's path is collected, which
                // includes the current group itself, so its whole subtree shows in the product
                // list.
                String gPath = GetDataManager().GetStringValue("select path from productgroups where _id=" + currentGroupId, null);

                sGroups = "select parent_id as _id,('... ' || name) as name from productgroups where _id=" + currentGroupId;
                sGroups += "  order by _id asc";

                Cursor cursor = GetDataManager().GetCursor("select _id from productgroups where path like '" + gPath + "%'");
                if (cursor.moveToFirst()) {
                    do {
                        // Each id is added with a leading comma; ids 12 and 15 give ",12,15".
                        currentGroupIds = currentGroupIds + "," + cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } else {
                sGroups = "select _id,name from productgroups where ";

                if (groupsOper.isEmpty())
                    sGroups += "parent_id=" + currentGroupId;
                else
                    sGroups += " _id in (" + groupsOper + ")";
                sGroups += "  order by _id asc";
            }
        }

        //return cursor -> map values -> list
        Cursor data = GetDataManager().GetCursor(sGroups);
        // The group cursor is turned into GroupDataModel objects for the adapter.
        return GetDataManager().getGroupsListFromCursor(data);
    }



    // Fill Products to recycler view
    private void FillProducts()
    {
        // The intent must carry extras, because the click handler and the adapter call containsKey
        // on this bundle.
        final Bundle bundle = getIntent().getExtras();
        recyclerViewProducts.setHasFixedSize(true);
        recyclerViewProducts.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProducts.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProducts.addItemDecoration(new DividerItemDecoration(recyclerViewProducts.getContext(), DividerItemDecoration.VERTICAL));
        ProductsListAdapter.OnItemClickListener onItemClickListener = new ProductsListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(long prodId, int position) {
                // The position is kept so that GetCalculator, the validators and returnData can
                // fetch the same row. The calculator opens only when the screen was started with
                // an ORDER extra.
                selectedProductPosition = position;

                if (bundle.containsKey("ORDER"))
                    GetCalculator();
            }

            @Override
            public boolean onItemLongClick(long id, int position) {

                // A long press shows the first image stored for the product, if any, decoded from
                // its blob and shown in a dialog without a title. requestFeature has to run before
                // setContentView, as Android requires for window features.
                Cursor cursor = GetDataManager().GetCursor("SELECT img FROM productimages WHERE product_id=" + id + " LIMIT 1");
                if (cursor.moveToFirst()) {
                    byte[] byres = cursor.getBlob(0);
                    ImageView myiimageview = new ImageView(ProductsListActivity.this);
                    myiimageview.setImageBitmap(BitmapFactory.decodeByteArray(byres, 0, byres.length));
                    myiimageview.setScaleType(ImageView.ScaleType.CENTER);
                    Dialog builder = new Dialog(ProductsListActivity.this);
                    builder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    builder.setContentView(myiimageview);
                    builder.show();
                }
                cursor.close();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        };
        // The adapter starts empty, and the loader fills it through onLoadFinished. The ORDER flag
        // tells the adapter whether it serves an order.
        productsAdapter = new ProductsListAdapter(new ArrayList<>(), isProductSchedule, bundle.containsKey("ORDER"), getApplicationContext(), onItemClickListener);

        recyclerViewProducts.setAdapter(productsAdapter);
        // The loader with id 0 is created here, and onCreateLoader builds its SQL at that moment.
        // Later changes reach the list only through restartLoader in onReloadProducts.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }


    // Build the products query for the current group, order type and search text
    private String m_FilterWhereClause = "";
    /**
     * Returns one SELECT with the columns _id, name, code, price, amount, unit_id and schedule.
     * Without a search it filters by gClause. With a search it filters by m_FilterWhereClause,
     * which onQueryTextChange sets first, plus a match of searchLetters against name, code and
     * barcodes joined and upper-cased.
     */
    private String getSqlQuery()
    {
        Bundle bundle = getIntent().getExtras();
        String gClause;

        // gClause picks either the single current group or, in subtree mode, every id collected by
        // getGroups; ",12,15" becomes "t0.group_id IN (12,15)".
        if (!isShowGroups) {
            if (currentGroupIds.isEmpty())
                gClause = "t0.group_id=" + currentGroupId;
            else
                gClause = "t0.group_id IN (" + currentGroupIds.substring(1) + ")";
        } else
            gClause = "t0.group_id=" + currentGroupId;
        // The price list id defaults to 3 unless the PRICE extra gives another one.
        int priceNum = 3;
        if (bundle.containsKey("PRICE")) {
            priceNum = bundle.getInt("PRICE");
        }
        String sql = "";
        if (bundle.containsKey("ORDER")) {
            // The cart is taken from the intent only once, so amounts added by returnData survive
            // later reloads.
            if (array == null) {
                array = (ArrayList<HashMap<String, String>>) bundle.get("cur_array");
            }
            productsAdapter.setCartData(array);
            String contrId = bundle.getString("CONTR_ID");
            if (contrId != null)
                Long.parseLong(contrId); // customer id is written into the query as a number
            // For ORDER extras the price column is the customer's own price from
            // customerproductsprice when CONTR_ID is not '0' and that price is non-zero. Otherwise
            // it is manual_val from the selected price list, and 0.0 when neither exists.
            if (bundle.get("ORDER").equals("1")) {
                if (searchLetters.isEmpty())
                    sql = "select t0._id,t0.name, t0.code,(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0) " +
                            " else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) end) end) as price, ";
                else
                    sql = "select t0._id,t0.name, t0.code,(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0) " +
                            " else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) end) end) as price, ";

                // For ORDER "1", the amount is bort_amount minus the summed cur_amount in
                // productsout_rest. The schedule column shows the done amount and its integer
                // percentage; done 5 of 8 gives "5 (62%)".
                sql += " (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule ";
            } else if (bundle.get("ORDER").equals("5")) {
                if (searchLetters.isEmpty())
                    sql += "select t0._id,t0.name, t0.code,(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0) " +
                            " else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) end) end) as price,  t0.amount as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule ";
                else sql += "select t0._id,t0.name, t0.code,(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0) " +
                        " else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) end) end) as price,  t0.amount as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule ";
            } else {
                if (searchLetters.isEmpty())
                    sql += "select t0._id,t0.name, t0.code,(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0) " +
                            " else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) end) end) as price,t0.amount as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule ";
                else
                    sql += "select t0._id,t0.name, t0.code,(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0) " +
                            " else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + priceNum + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + contrId + " and t3.prod_id=t0._id),0.0) end) end) as price,t0.amount as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule ";
            }
            // The stock filter differs by ORDER. "1" keeps rows whose computed remainder is above
            // 0, "5" keeps every product of the group, and any other value keeps rows whose amount
            // is above 0.
            if (bundle.get("ORDER").equals("1")) {
                sql += " from products as t0 left join productschedules as t2 on t2.product_id=t0._id where ";
                if (searchLetters.isEmpty())
                    sql += gClause + " and (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) > 0 order by t0." + sortBy;
                else
                    sql += m_FilterWhereClause + " and (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) > 0 and upper(t0.name || t0.code || t0.barcodes) like '%" + searchLetters + "%' order by t0." + sortBy;
            } else if (bundle.get("ORDER").equals("5")) {
                sql += " from products as t0 left join productschedules as t2 on t2.product_id=t0._id where ";
                if (searchLetters.isEmpty())
                    sql += gClause + " order by t0." + sortBy;
                else
                    sql += m_FilterWhereClause + " and upper(t0.name || t0.code || t0.barcodes) like '%" + searchLetters + "%' order by t0." + sortBy;
            } else {
                sql += " from products as t0";
                sql += " left join productprices as t1 on t1.product_id=t0._id and t1.price_id="+ priceNum;
                sql += " left join productschedules as t2 on t2.product_id=t0._id where ";
                if (searchLetters.isEmpty())
                    sql += gClause + " and t0.amount > 0 order by t0." + sortBy;
                else
                    sql += m_FilterWhereClause + " and t0.amount > 0 and upper(t0.name || t0.code || t0.barcodes) like '%" + searchLetters + "%' order by t0." + sortBy;
            }
        } else {
            // Without ORDER, the cart is replaced by an empty list on each unfiltered load. Price
            // comes only from the selected price list, amount is empty, and schedule is 0.
            if (searchLetters.isEmpty()) {
                array = new ArrayList<>();
                sql = "select t0._id,t0.name, t0.code,ifnull(t1.manual_val,0.0) as price,'' as amount,t0.unit_id, 0 as schedule ";
                sql += "from products as t0 left join productprices as t1 on t1.product_id=t0._id and t1.price_id="+ priceNum +" where ";
                sql += gClause;
                sql += " order by t0." + sortBy;
            } else {
                sql = "select t0._id,t0.name, t0.code,ifnull(t1.manual_val,0.0) as price,'' as amount,t0.unit_id, 0 as schedule ";
                sql += "from products as t0 left join productprices as t1 on t1.product_id=t0._id and t1.price_id="+ priceNum +" where ";
                sql += m_FilterWhereClause + " and upper(t0.name || t0.code || t0.barcodes) like '%" + searchLetters + "%' order by t0." + sortBy;
            }
        }
        return sql;
    }



    //----< Menu >-------------------------------------------------------------
    // Create Menu Items (Top Menu)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.product_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Attach Search Event Listener if searchView !=null
        if (searchView != null) {
            // The search starts collapsed, and text changes go to onQueryTextChange in this class.
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.dzebna));
        }
        return true;
    }

    // Event for menu options
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
    	{
    	case android.R.id.home:
	            finish();
	            return true;

            case R.id.action_products_sort:

                // Opens the sort chooser, which reloads the list after a choice.
                onFilterList();
                return true;
    	}
    	
    	return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // each text change.
        return false;
    }

    /**
     * The search event for the search view in toolbar.
     * It searches letters in each product list item.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        // The group list is hidden while there is search text and shown again when the text is
        // cleared.
        if (newText.isEmpty()) {
            recyclerViewProductGroups.setVisibility(View.VISIBLE);
        } else {
            recyclerViewProductGroups.setVisibility(View.GONE);
        }
        // The filter clause has to be set before the reload, because a non-empty search makes
        // getSqlQuery use m_FilterWhereClause instead of gClause.
        getFilterClause();
        // quotes are doubled so the text stays inside the SQL literal
        this.searchLetters = newText.replace("'", "''");

        //in search loaders are reloaded
        onReloadProducts();
        // Returns false, so the SearchView also applies its default handling.
        return false;
    }

    private void onFilterList() {

        new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setTitle(R.string.sortireba)
                .setItems(R.array.product_filter, (di, i) -> {
                    // Index 0 of product_filter sorts by name and index 1 by code; any other index
                    // goes back to order_by.
                    switch(i){
                        case(0):
                            sortBy = "name";
                            break;
                        case(1):
                            sortBy = "code";
                            break;
                        default:
                            sortBy = "order_by";
                            break;
                    }

                    onReloadProducts();
                }).create().show();
    }

    //----< Loader Events >----------------------------------------------------
    /**
     * Returns a data cursor
     *
     * @param id      The ID whose data cursor should be created
     * @param args    Any arguments supplied by the caller
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each creation or restart builds the SQL from the state at that moment, so all state
        // changes must be made before onReloadProducts.
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery());
    }

    /**
     * Called when a previously created loader has finished loading
     *
     * @param loader The Loader that has finished.
     * @param data The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The loaded cursor is converted to a list of ProductDataModel and replaces the adapter's
        // rows.
        productsAdapter.refreshData(GetDataManager().getProductsListFromCursor(data));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // When the loader's cursor is released, the list is cleared.
        productsAdapter.refreshData(new ArrayList<>(0));
    }

    // return products data
    private void returnData()
    {

        // Reads the value typed in the calculator, which GetCalculator has already inflated into
        // calc_layout.
        Intent in = new Intent();
        ProductDataModel model = productsAdapter.getRowData(selectedProductPosition);
        String amount = ((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString();

        // In "Summ" mode the typed value becomes the price of every cart row with this product id.
        // The method then returns without reloading and without setting a result.
        if (calcSign.equals("Summ")) {
            for(HashMap<String, String> m:array)
            {
                int id = Integer.parseInt(Objects.requireNonNull(m.get("prod_id")));
                if (id == (int) model.getId()) {
                    m.put("price",amount);
                }
            }
            return;
        }else {
            // In amount mode the first cart row with the same product id gets the new amount. If
            // none matches, a new row is added with the product's name, code, price and id, and
            // with is_gift "0".
            boolean modified = false;
            for (HashMap<String, String> m : array) {
                int id = Integer.parseInt(Objects.requireNonNull(m.get("prod_id")));
                if (id == (int) model.getId()) {
                    modified = true;
                    m.put("amount", amount);
                    break;
                }
            }
            if (!modified) {
                HashMap<String, String> subCart = new HashMap<>();
                subCart.put("name",model.getName());
                subCart.put("code", model.getCode());
                subCart.put("price", String.valueOf(model.getPrice()));
                subCart.put("prod_id", String.valueOf(model.getId()));
                subCart.put("amount", amount);
                subCart.put("is_gift", "0");
                array.add(subCart);
            }
        }
        // The updated cart goes to the adapter and the list reloads. The cart is then set as the
        // "data" extra of an OK result, which the caller receives when this activity finishes.
        productsAdapter.setCartData(array);
        onReloadProducts();
        in.putExtra("data", array);
        setResult(Activity.RESULT_OK, in);
    }
    private void onReloadProducts()
    {
        // restartLoader throws away the old loader, so onCreateLoader runs again with a freshly
        // built query.
        LoaderManager.getInstance(this).restartLoader(0, null,  this);
    }

    public void getFilterClause()
    {
        // Builds the same group condition as gClause in getSqlQuery and stores it for search
        // queries. A single group is used when groups are shown or no subtree ids were collected.
        if (isShowGroups || currentGroupIds.isEmpty())
            m_FilterWhereClause = "t0.group_id=" + currentGroupId;
        else
            m_FilterWhereClause = "t0.group_id IN (" + currentGroupIds.substring(1) + ")";
    }

    private String getCurSumm()
    {
        // Sums price times amount over every cart row and formats the result with two decimals;
        // rows 2.5×4 and 1.2×3 give "13.60". A row without a price or amount throws.
        double result = 0.0d;
        for(HashMap<String, String> subCart:array) {
            result += Double.parseDouble(Objects.requireNonNull(subCart.get("price"))) * Double.parseDouble(Objects.requireNonNull(subCart.get("amount")));
        }
        DecimalFormat format = new DecimalFormat("#0.00");
        return format.format(result);
    }
    private void GetCalculator()
    {
        // The inflated layout is kept in calc_layout because CalcNumberClick, the validators and
        // returnData read txt_calc_res from it.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        calc_layout = inflater.inflate(R.layout.calculator, (ViewGroup) findViewById(R.id.calc_layout), true);

        ProductDataModel model = productsAdapter.getRowData(selectedProductPosition);
        final EditText  calcResult = calc_layout.findViewById(R.id.txt_calc_res);

        TextView calcAmountCount =  calc_layout.findViewById(R.id.txt_calc_amountCount);
        if (calcAmountCount!=null){
            // In amount mode the dialog shows the product's remaining stock. Otherwise it shows
            // the current price, retitles the field and pre-fills the input with that price.
            if(calcSign.contentEquals("Amount")) {
                calcAmountCount.setText(String.valueOf(model.getRest()));
            } else {
                calcAmountCount.setText(String.valueOf(model.getPrice()));
                TextView textAmount =  calc_layout.findViewById(R.id.txt_calc_Title);
                textAmount.setText(String.format("%s: ", getString(R.string.grid_cust_order_hPrice)));
                calcResult.setText(String.valueOf(model.getPrice()));
            }
            TextView calcProdName =  calc_layout.findViewById(R.id.txt_calc_prodName);
            calcProdName.setText(model.getName());
        }
        calc_layout.findViewById(R.id.calcAmountProductsSummTitle).setVisibility(View.VISIBLE);
        TextView curProdsSumm =  calc_layout.findViewById(R.id.txt_curProdsSumm_count);
        // Shows the current cart total from getCurSumm next to the product being edited.
        curProdsSumm.setText(String.format("%s%s", getString(R.string.grid_full_sum_title), getCurSumm()));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.FinaAlertDialog);
        builder.setView(calc_layout);
        final AlertDialog dialog =builder.create();
        dialog.show();

            Button btn_close = calc_layout.findViewById(R.id.calc_btn_close);
            btn_close.setOnClickListener(v -> dialog.dismiss());

        Button btn_clear = calc_layout.findViewById(R.id.calc_btn_clear);
        // Removes the last character and shows "0" when nothing is left, so "12" becomes "1" and
        // "1" becomes "0".
        btn_clear.setOnClickListener(v -> {
            String curAmount = calcResult.getText().toString();
            if (!curAmount.isEmpty())
            {
                String newAmount = curAmount.substring(0, curAmount.length() - 1);
                calcResult.setText(newAmount.isEmpty() ? "0" : newAmount);
            }
        });
        Button btn_c = calc_layout.findViewById(R.id.calc_btn_c);
        btn_c.setOnClickListener(v -> calcResult.setText("0"));

        Button btn_ok = calc_layout.findViewById(R.id.calc_btn_ok);
        // OK runs the validator for the current mode and keeps the dialog open if it fails.
        // Otherwise the dialog is dismissed and returnData stores the value.
        btn_ok.setOnClickListener(v -> {
            if(calcSign.contentEquals("Amount")) {
                if (!ProductCalcValidate())
                    return;
            } else {
                if (!PriceCalcValidate())
                    return;
            }
            dialog.dismiss();
            returnData();
        });


    }

    /**
     * Appends the text of the pressed calculator button to the input shown in calc_layout, so
     * GetCalculator must have run first.
     */
    public void CalcNumberClick(View v)
    {
        EditText calcResult =  calc_layout.findViewById(R.id.txt_calc_res);
        String curRest = calcResult.getText().toString();
        String calcBtn = ((Button) v).getText().toString();

        // allow only one decimal point
        if(calcBtn.contentEquals(".")) {
            // A "." is added only if the input has none yet; "0" then becomes "0.".
            if (curRest.contains(".")) return;
            calcResult.setText(curRest + calcBtn);
            return;
        }
        // remove first zero
        if(curRest.contentEquals("0"))
            calcResult.setText(calcBtn);
        else
            calcResult.setText(curRest + calcBtn);
    }

    /**
     * Rejects a zero value. It also rejects a value above the row's remaining stock, unless ORDER
     * is "5" or isOrderMinus is on and ORDER is "2". With a rest of 4 and ORDER "1", an input of 5
     * is refused.
     */
    private boolean ProductCalcValidate(){

        double ricxvi = Double.parseDouble(((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());
        double count = productsAdapter.getRowData(selectedProductPosition).getRest();

        if(ricxvi == 0){
            Toast.makeText(this,R.string.ricxvi_arascoria,Toast.LENGTH_SHORT).show();
            return false;
        }

        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("ORDER")
                && !b.get("ORDER").equals("5") && !(isOrderMinus && b.get("ORDER").equals("2"))) {

                if (ricxvi > count){
                    Toast.makeText(this, R.string.mititebuli_nashti_agemateba_arsebul_nashts, Toast.LENGTH_SHORT).show();
                    return false;
                }
        }
        return true;
    }

    /**
     * Price mode checks only that the typed value is not zero; any positive price is accepted.
     */
    private Boolean PriceCalcValidate()
    {
        if (Double.parseDouble(((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString()) == 0) {
            Toast.makeText(this, R.string.ricxvi_arascoria, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
