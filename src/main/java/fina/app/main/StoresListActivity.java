/*
 * Lets the user pick a store from a searchable list and returns the chosen store's id and name to
 * the caller as RESULT_OK. Which stores appear depends on intent extras, on the "user" and
 * "returnStore" parameters, and on whether the company code is one of two fixed values. Each
 * change to the search text restarts loader 0, and the loader calls getSqlQuery again.
 */
package fina.app.main;

import adapters.StoresListAdapter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import models.StoreDataModel;

import utils.CursorDataLoader;

public class StoresListActivity extends FinaBaseActivity implements
        SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor>{

    private StoresListAdapter adapter;
    /**
     * Store id from the "user" parameter; getSqlQuery includes it or excludes it together with
     * returnId.
     */
    String bortId;
    String returnId;
    boolean fromMove;
    boolean fromStoreInventory;
    boolean isLotto;

    /**
     * Backing list passed to the adapter once; each load then replaces the adapter's data through
     * refreshData.
     */
    private final List<StoreDataModel> stores = new ArrayList<>();
    private RecyclerView recyclerViewStores;
    /**
     * Current search text; an empty string means no name filter.
     */
    String searchLetters = "";
    boolean allStores = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stores_list);

        recyclerViewStores = findViewById(R.id.recyclerViewStores);
        if (getIntent().getExtras() != null) {
            // "all" counts only when its value is "1", while fromMove and fromStoreInventory are
            // set by the mere presence of their keys.
            allStores = getIntent().getExtras().containsKey("all") && getIntent().getExtras().getString("all").contentEquals("1");
            fromMove = getIntent().getExtras().containsKey("fromMove");
            fromStoreInventory = getIntent().getExtras().containsKey("fromStoreInventory");
        }
        bortId = GetDataManager().GetParamValue("user");
        returnId = GetDataManager().GetParamValue("returnStore");
        String company_code = GetDataManager().getCompanyCode();
        // isLotto is true only for the two listed company codes, and it selects the first set of
        // queries in getSqlQuery.
        isLotto = Objects.equals(company_code, "402050819") || Objects.equals(company_code, "404507173");

        fillStores();
    }

    private void fillStores() {
        recyclerViewStores.setHasFixedSize(true);
        recyclerViewStores.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewStores.setItemAnimator(new DefaultItemAnimator());
        recyclerViewStores.addItemDecoration(new DividerItemDecoration(recyclerViewStores.getContext(), DividerItemDecoration.VERTICAL));
        adapter = new StoresListAdapter(stores, (id, position) -> {
            Intent intent = new Intent();
            // Sends back the id and the display name at the clicked position, then closes the
            // picker.
            intent.putExtra("id", id);
            intent.putExtra("name", adapter.getName(position));
            setResult(RESULT_OK, intent);
            finish();
        });

        recyclerViewStores.setAdapter(adapter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private String getSqlQuery() {
        String select_sql;
        // Quotes in the search text are doubled so it stays inside the SQL string literal
        String letters = searchLetters.replace("'", "''");

        // When fromMove is set, "all" switches between only the two parameter stores and every
        // other store. The inventory case reads inventory_stores. The remaining case ignores the
        // search text.
        if(isLotto) {
            if(fromMove) {
                if(!allStores){
                    if(searchLetters.isEmpty()){
                        select_sql = "select _id, name from stores where _id in (" + bortId + ", " + returnId + ")";
                    }
                    else {
                        select_sql = "select _id, name from stores where name like '%" + letters + "%' AND _id in (" + bortId + ", " + returnId + ")";
                    }
                }
                else {
                    if(searchLetters.isEmpty()) {
                        select_sql = "select _id, name from stores where _id not  in (" + bortId + ", " + returnId + ")";
                    }
                    else {
                        select_sql = "select _id, name from stores where _id not  in (" + bortId + ", " + returnId + ") and name like '%" + letters + "%'";
                    }
                }
            }
            else if(fromStoreInventory) {
                if(searchLetters.isEmpty()){
                    select_sql = "select _id, name from inventory_stores";
                }
                else {
                    select_sql = "select _id, name from inventory_stores where name like '%" + letters + "%'";
                }
            }
            else {
                select_sql = "select _id, name from stores where _id not  in (" + bortId + ", " + returnId + ")";
            }
        }
        else {
            // Without isLotto, stores with is_bort other than 0 are hidden unless "all" was
            // passed. In the search branch concat applies to the closing "%'" literal, so " and
            // is_bort=0" still ends up after the like clause.
            if (searchLetters.isEmpty())
                select_sql = "select _id, name from stores ".concat(!allStores ? " where is_bort=0" : "");
            else
                select_sql = "select _id, name from stores where name like '%" + letters + "%'".concat(!allStores ? " and is_bort=0" : "");
        }
        return select_sql;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.product_menu, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The action view can be null, in which case the list simply has no search.
        if (null != searchView) {
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.dzebna));
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the default handling, since filtering already happens
        // on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        searchLetters = s;
        // Every keystroke rebuilds the query with the new text.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        return false;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new CursorDataLoader(this, this.GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Replaces the adapter's rows with the stores read from the cursor.
        adapter.refreshData(this.GetDataManager().getStoresListFromCursor(data));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.refreshData(new ArrayList<>());
    }
}
