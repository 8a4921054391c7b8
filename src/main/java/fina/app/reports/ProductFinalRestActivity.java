/*
 * Shows a searchable list of product rest rows for the id and title resource passed in the intent
 * extras. GetData loads the rows off the main thread through SyncModule.getProductFinalRest and
 * keeps them in array. It then binds a separate copy, filteredArray, to the adapter in
 * refreshData. Each change in the action-bar SearchView rebuilds filteredArray from array and
 * notifies the adapter, so the full data set is kept. ReportsMainActivity opens this screen in two
 * ways: once with the user parameter as id and once with storeID.
 */
package fina.app.reports;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

public class ProductFinalRestActivity extends FinaBaseActivity implements SearchView.OnQueryTextListener {
    private ArrayList<HashMap<String, Object>> array;
    private ArrayList<HashMap<String, Object>> filteredArray;
    private ListView lvMain;
    private SimpleAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_final_rest);
        // The title extra holds an int string-resource id, which is turned into text here.
        setHeaderTitle(getResources().getString(getIntent().getExtras().getInt("title")));
        lvMain = findViewById(R.id.lvProductRestFinal);
        GetData(getIntent().getExtras().getString("id"));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customers_debt, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        if (null != searchView) {
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getResources().getString(R.string.dzebna));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, because filtering already runs on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query matches every row, so clearing the search shows the full list again.
        searchData(newText);
        return false;
    }

    private void searchData(String query) {
        // Both fields stay null until the load completes, so anything typed before then is ignored
        // and nothing is filtered.
        if (filteredArray == null || adapter == null) {
            return;
        }
        filteredArray.clear();
        // The match is a case-sensitive substring test on code, name or amount. For example, the
        // query "12" keeps a row whose amount text is "120.5".
        for (HashMap<String, Object> map : array) {
            if (map.get("code").toString().contains(query) ||
                    map.get("name").toString().contains(query) ||
                    map.get("amount").toString().contains(query)) {
                filteredArray.add(map);
            }
        }
        // The adapter holds filteredArray itself, so refilling that list in place and notifying
        // the adapter is enough; no new adapter is needed.
        adapter.notifyDataSetChanged();
    }

    private void refreshData() {
        String[] from = {"code", "name", "amount"};
        int[] to = {R.id.txt_prod_final_rest_code, R.id.txt_prod_final_rest_name, R.id.txt_prod_final_rest_amount};
        adapter = new SimpleAdapter(this, filteredArray, R.layout.product_final_rest_list, from, to);
        lvMain.setAdapter(adapter);
    }

    private ArrayList<HashMap<String, Object>> getData(String id) {
        return new SyncModule(GetDataManager(), ProductFinalRestActivity.this).getProductFinalRest(id);
    }

    private void GetData(String agent_id) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog dialog = DialogsForAll.getProgressDialog(this,true);
        dialog.show();
        executor.execute(() -> {
                    array = getData(agent_id);
                    handler.post(() -> {
                        dialog.dismiss();
                        if (array != null) {
                            // A copy is bound so that clearing and refilling it during a search
                            // leaves array intact as the source of every filter.
                            filteredArray = new ArrayList<>(array);
                            refreshData();
                        } else {
                            Toast.makeText(ProductFinalRestActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
                        }
                    });
                }
        );
        // The already-submitted load still runs after shutdown; only the thread is released once
        // it is done.
        executor.shutdown();
    }
}
