/*
 * Lets the user pick products for a store order from a group list and a product list, and edit
 * amounts or prices in a calculator dialog. Picking a group changes currentGroupId (and
 * currentGroupIds when groups are flattened), then restarts loader 0. onCreateLoader builds the
 * product SQL from that state and the search text. The cart list comes from the "cur_array" intent
 * extra and is shared by getSqlQuery, returnData and getCurSumm. Each confirmed amount goes into
 * the cart and is returned with RESULT_OK under "data".
 */
package fina.app.main;

import adapters.GroupListAdapter;
import adapters.StoreOrderProductsListAdapter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import models.StoreOrderProductDataModel;

import utils.CursorDataLoader;
import utils.Functions;

public class StoreOrderProductsActivity extends FinaBaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
    public RecyclerView recyclerViewProducts;
    public RecyclerView recyclerViewProductGroups;

    private StoreOrderProductsListAdapter productsAdapter;
    private GroupListAdapter groupAdapter;
    /**
     * True when the "showGroups" parameter is "1": groups are then browsed one level at a time,
     * otherwise a chosen group's products include all its descendant groups.
     */
    private boolean isShowGroups;
    /**
     * Keeps FillGroups from creating the product adapter and loader a second time.
     */
    private boolean mFirstProductLoad = false;
    public View calc_layout;
    public boolean isOrderMinus = false;
    public boolean CodeAndName = false;
    /**
     * Comma-prefixed list of group ids such as ",12,15", rebuilt by getGroups in flat mode;
     * substring(1) strips the leading comma before it is used in an IN clause.
     */
    String currentGroupIds = "";
    int selectedProductPosition = -1;
    /**
     * calcSign selects what the calculator value means: "Amount" for a quantity, "Summ" for a
     * price.
     */
    String groupsOper, calcSign = "Amount", searchLetters = "";
    /**
     * Group 10 is treated as the root, whose children or the groups in GroupsOper are listed.
     */
    long currentGroupId = 11;
    /**
     * The cart entries, each keyed by name, code, price, prod_id, amount and is_gift, read once
     * from the intent.
     */
    ArrayList<HashMap<String, String>> array = null;
    private String m_FilterWhereClause = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_storeordersproducts);
        setHeaderTitle(getString(R.string.sasaqonlo_sia));
        recyclerViewProducts = findViewById(R.id.recyclerViewProducts);
        recyclerViewProductGroups = findViewById(R.id.recyclerViewProductGroups);
        isShowGroups = GetDataManager().GetParamValue("showGroups").contentEquals("1");
        CodeAndName = GetDataManager().GetParamValue("CodeAndName").contentEquals("1");
        isOrderMinus = GetDataManager().GetParamValue("OrderMinus").contentEquals("1");
        // parseInt throws if the stored "groupID" parameter is not a whole number.
        currentGroupId = Integer.parseInt(GetDataManager().GetParamValue("groupID"));
        groupsOper = GetDataManager().GetParamValue("GroupsOper");
        // When GroupsOper limits the groups and the saved group is not in that list, the view
        // starts from the root instead.
        if (!groupsOper.isEmpty()) {
            String[] groups_array = groupsOper.split(",");
            if (!Functions.arrayContains(groups_array, String.valueOf(currentGroupId))) {
                currentGroupId = 10;
            }
        }
        FillGroups();
    }

    private void FillGroups() {
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerViewProductGroups.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewProductGroups.setLayoutManager(linearLayoutManager);
        recyclerViewProductGroups.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewProductGroups.getContext(),
                linearLayoutManager.getOrientation());
        recyclerViewProductGroups.addItemDecoration(dividerItemDecoration);
        // адаптер
        groupAdapter = new GroupListAdapter(getGroups(), (currentGroupId, position) -> {
            this.currentGroupId = currentGroupId;
            groupAdapter.refreshData(getGroups());
            onReloadProducts();
        });
        recyclerViewProductGroups.setAdapter(groupAdapter);
        // Products are set up only on the first call, so the loader is initialised once.
        if (!mFirstProductLoad) {
            FillProducts();
        }
        mFirstProductLoad = true;
    }

    private List<GroupDataModel> getGroups() {
        String sqlQuery;
        // In tree mode the list holds the current group's children plus a "..." row whose _id is
        // the parent. For group 12 with parent 10, tapping "..." sets currentGroupId to 10 and so
        // moves up a level.
        if (this.isShowGroups) {
            if (this.currentGroupId != 10) {
                sqlQuery = "select _id,name from productgroups where parent_id=" + this.currentGroupId + " union select parent_id as _id,'...' as name  from productgroups where _id=" + this.currentGroupId + "  order by _id asc";
            } else {
                // At the root the query lists either the root's children or exactly the groups
                // named in GroupsOper.
                sqlQuery = "select _id,name from productgroups where " + (this.groupsOper.isEmpty() ? "parent_id=" + this.currentGroupId : "_id in (" + groupsOper + ")") + " order by _id asc";
            }
        } else {
            // In flat mode only the "..." back row is listed, and currentGroupIds gathers every
            // group whose path starts with the current group's path, including the group itself.
            currentGroupIds = "";
            if (currentGroupId != 10) {
                String path = GetDataManager().GetStringValue("select path from productgroups where _id=" + currentGroupId, null);
                sqlQuery = "select parent_id as _id,('... ' || name) as name from productgroups where _id=" + currentGroupId + "  order by _id asc";
                Cursor cur = GetDataManager().GetCursor("select _id from productgroups where path like '" + path + "%'");
                if (cur.moveToFirst()) {
                    do {
                        currentGroupIds += "," + cur.getInt(0);
                    } while (cur.moveToNext());
                }
                cur.close();
            } else {
                sqlQuery = "select _id,name from productgroups where " + (this.groupsOper.isEmpty() ? "parent_id=" + currentGroupId : " _id in (" + groupsOper + ")") + "  order by _id asc";
            }
        }
        return GetDataManager().getGroupsListFromCursor(GetDataManager().GetCursor(sqlQuery));
    }

    private void FillProducts() {
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerViewProducts.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewProducts.setLayoutManager(linearLayoutManager);
        recyclerViewProducts.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewProducts.getContext(),
                linearLayoutManager.getOrientation());
        recyclerViewProducts.addItemDecoration(dividerItemDecoration);
        // адаптер
        productsAdapter = new StoreOrderProductsListAdapter(new ArrayList<>(), getApplicationContext(), (productId, selectedProductPosition) -> {
            this.selectedProductPosition = selectedProductPosition;
            GetCalculator();
        });
        recyclerViewProducts.setAdapter(productsAdapter);
        // initLoader reuses loader 0 if it already exists, otherwise it calls onCreateLoader.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private void onReloadProducts() {
        // restartLoader drops the old loader and calls onCreateLoader again, so the SQL is rebuilt
        // from the current group, search text and cart.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private String getSqlQuery() {
        Bundle extras = getIntent().getExtras();
        // Same rule as getFilterClause: flat mode with collected ids uses an IN list, otherwise a
        // single group id.
        String group_filter = !this.isShowGroups ? (this.currentGroupIds.isEmpty() ? "t0.group_id=" + this.currentGroupId : "t0.group_id IN (" + currentGroupIds.substring(1) + ")") : "t0.group_id=" + this.currentGroupId;
        // The extra is read only on the first query, so later reloads keep the cart edited here.
        if (null == array) {
            // noinspection unchecked
            array = (ArrayList<HashMap<String, String>>) extras.get("cur_array");
        }
        productsAdapter.setCartData(array);
        // bort_amount is reduced by the summed cur_amount in productsout_rest for the product, and
        // only rows with amount above zero are listed. With search text, the group filter comes
        // from m_FilterWhereClause and name plus code must contain the text, with quotes doubled
        // for SQL.
        return searchLetters.isEmpty() ? ("select t0._id,t0.name, t0.code,  (t0.bort_amount - " +
                "ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) as bort_amount,t0.amount " +
                " " +
                "from products as t0 " +
                "where " + group_filter + " and t0.amount > 0 order by t0.name")
                : ("select t0._id,t0.name, t0.code,  (t0.bort_amount - " +
                "ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) as bort_amount,t0.amount " +
                " " +
                "from products as t0 " +
                "where " + this.m_FilterWhereClause + " and t0.amount > 0 and upper(t0.name || t0.code) like '%" + searchLetters.replace("'", "''") + "%' order by t0.name");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.product_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        if (null != searchView) {
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getResources().getString(R.string.dzebna));
        }
        return true;
    }

    /**
     * An empty query clears searchLetters and reloads, so after the search text is erased the
     * unfiltered list is shown again.
     */
    public boolean onQueryTextChange(String searchLetter) {
        if (searchLetter.isEmpty()) {
            this.searchLetters = "";
            onReloadProducts();
            return false;
        }
        // The filter clause is refreshed from the current group state before the new search text
        // triggers a reload.
        getFilterClause();
        this.searchLetters = searchLetter;
        onReloadProducts();
        return false;
    }

    /**
     * Submitting does nothing extra because the list already follows each text change.
     */
    public boolean onQueryTextSubmit(String queryString) {
        return false;
    }

    public void getFilterClause() {
        this.m_FilterWhereClause = isShowGroups || currentGroupIds.isEmpty() ? "t0.group_id=" + currentGroupId : "t0.group_id IN (" + currentGroupIds.substring(1) + ")";
    }

    /**
     * The calculator's text field is the value saved, either as a price or as an amount depending
     * on calcSign.
     */
    private void returnData(int productId) {
        Intent intentBack = new Intent();
        String totalPrice = ((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString();
        // In price mode every cart entry with this prod_id gets the new price, and the method
        // returns at once without refreshing the adapter or setting a result.
        if (calcSign.contentEquals("Summ")) {
            for (HashMap<String, String> product : this.array) {
                int id = Integer.parseInt(Objects.requireNonNull(product.get("prod_id")));
                if (id == productId) {
                    product.put("price", totalPrice);
                }
            }
            return;
        } else {
            // check if exists
            boolean isContained = false;
            for (HashMap<String, String> product : this.array) {
                if (Objects.requireNonNull(product.get("prod_id")).contentEquals(String.valueOf(productId))) {
                    isContained = true;
                    product.put("amount", totalPrice);
                    break;
                }
            }
            // A new entry takes name and code from the tapped row and its price from productprices
            // with price_id 3.
            if (!isContained) {
                HashMap<String, String> product = new HashMap<>();
                StoreOrderProductDataModel productDataModel = productsAdapter.getRowData(selectedProductPosition);
                double price = GetDataManager().getDoubleValue("select manual_val from productprices where product_id=" + productId + " AND price_id=3 limit 1", null);
                product.put("name", productDataModel.getName());
                product.put("code", productDataModel.getCode());
                product.put("price", String.valueOf(price));
                product.put("prod_id", String.valueOf(productId));
                product.put("amount", totalPrice);
                product.put("is_gift", "0");
                this.array.add(product);
            }
        }
        // The result is set after every change, so whenever the activity closes the caller
        // receives the latest cart.
        productsAdapter.setCartData(this.array);
        onReloadProducts();
        intentBack.putExtra("data", this.array);
        this.setResult(RESULT_OK, intentBack);
    }


    /**
     * Adds price × amount over the cart and formats it with two decimals, e.g. price "2.5" and
     * amount "4" give "10.00"; a non-numeric value makes parseDouble throw.
     */
    private String getCurSumm() {
        double result = 0.0;
        for (HashMap<String, String> product : this.array) {
            result += Double.parseDouble(Objects.requireNonNull(product.get("price"))) * Double.parseDouble(Objects.requireNonNull(product.get("amount")));
        }
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(result);
    }

    private void GetCalculator() {
        LayoutInflater i = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        calc_layout = i.inflate(R.layout.calculator, (ViewGroup) findViewById(
                R.id.calc_layout), true);
        // The row is looked up once and captured by the OK handler, so the id passed to returnData
        // is the one tapped.
        StoreOrderProductDataModel dr = productsAdapter.getRowData(selectedProductPosition);
        final EditText txt = calc_layout.findViewById(R.id.txt_calc_res);
        TextView textView = calc_layout.findViewById(R.id.txt_calc_amountCount);
        if (null != textView) {
            textView.setText(String.valueOf(dr.getStoreRest()));
            textView = calc_layout.findViewById(R.id.txt_calc_prodName);
            textView.setText(dr.getName());
        }
        calc_layout.findViewById(R.id.calcAmountProductsSummTitle).setVisibility(View.VISIBLE);
        TextView textView2 = calc_layout.findViewById(R.id.txt_curProdsSumm_count);
        // Shows the cart's running total before this entry is confirmed.
        textView2.setText(String.format("%s%s", getString(R.string.grid_full_sum_title), getCurSumm()));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        builder.setView(calc_layout);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button btn = calc_layout.findViewById(R.id.calc_btn_close);
        btn.setOnClickListener(v -> alertDialog.dismiss());
        btn = calc_layout.findViewById(R.id.calc_btn_clear);
        // Backspace removes the last character and shows "0" instead of an empty field, e.g. "5"
        // becomes "0".
        btn.setOnClickListener(v -> {
            String value = txt.getText().toString();
            if (value.isEmpty())
                return;
            value = value.substring(0, value.length() - 1);
            if (value.isEmpty())
                value = "0";
            txt.setText(value);
        });
        btn = calc_layout.findViewById(R.id.calc_btn_c);
        btn.setOnClickListener(v -> txt.setText("0"));
        btn = calc_layout.findViewById(R.id.calc_btn_ok);
        // OK validates according to calcSign and closes the dialog only when the value passes.
        btn.setOnClickListener(v -> {
            if (calcSign.contentEquals("Amount")) {
                if (!ProductCalcValidate()) return;
            } else {
                if (!PriceCalcValidate()) return;
            }
            alertDialog.dismiss();
            returnData((int) dr.getId());
        });
    }

    /**
     * A digit replaces a lone "0" and is otherwise appended. A point is appended only once, so "0"
     * then "." gives "0.", and a second "." is ignored.
     */
    public void CalcNumberClick(View v) {
        final EditText txt = calc_layout.findViewById(R.id.txt_calc_res);
        String res = txt.getText().toString();
        Button btn = (Button) v;
        String txtVal = btn.getText().toString();
        if (txtVal.contentEquals(".")) {
            if (res.contains(".")) return;
            txtVal = res + txtVal;
        } else {
            if (!res.contentEquals("0")) {
                txtVal = res + txtVal;
            }
        }
        txt.setText(txtVal);
    }

    private boolean ProductCalcValidate() {
        StoreOrderProductDataModel dr = productsAdapter.getRowData(selectedProductPosition);
        final EditText txt = calc_layout.findViewById(R.id.txt_calc_res);
        // A value like "7." still parses, as 7.0.
        double res = Double.parseDouble(txt.getText().toString());
        double restQ = dr.getStoreRest();
        // A zero amount is refused with a message.
        if (res == 0) {
            Toast toast = Toast.makeText(this, R.string.ricxvi_arascoria, Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        Bundle extras = this.getIntent().getExtras();
        if (null != extras) {
            // The stock limit applies when ORDER is present and not "5", and is skipped for ORDER
            // "2" when isOrderMinus is set. For example, with ORDER "1" and a store rest of 3,
            // entering 5 is refused.
            if (extras.containsKey("ORDER") && !extras.get("ORDER").equals("5")) {
                if (!this.isOrderMinus || !extras.get("ORDER").equals("2")) {
                    if (res > restQ) {
                        Toast toast = Toast.makeText(this, R.string.mititebuli_nashti_agemateba_arsebul_nashts, Toast.LENGTH_SHORT);
                        toast.show();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A price is only checked for being non-zero.
     */
    private Boolean PriceCalcValidate() {
        final EditText txt = calc_layout.findViewById(R.id.txt_calc_res);
        double res = Double.parseDouble(txt.getText().toString());
        if (res == 0) {
            Toast toast = Toast.makeText(this, R.string.ricxvi_arascoria, Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The SQL is captured when the loader is created, which is why each reload goes through
        // restartLoader.
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each finished cursor is turned into row models and replaces the adapter's list.
        productsAdapter.refreshData(GetDataManager().getStoreOrderProductsListFromCursor(data));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // An empty list is passed in so the adapter keeps no rows from the cursor being released.
        List<StoreOrderProductDataModel> items = new ArrayList<>();
        productsAdapter.refreshData(items);
    }
}
