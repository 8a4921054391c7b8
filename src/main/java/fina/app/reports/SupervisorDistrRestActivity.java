/*
 * Shows, for one distributor picked from a spinner, a list of rows with a name and a "rest"
 * amount, plus their total, and lets a search box narrow the list by name. On start OnStaffTask
 * loads the distributors in the background and fills the spinner behind a "----" placeholder at
 * position 0; choosing any later entry starts GetRest with that entry's "id". GetRest loads the
 * rows off the UI thread. Back on the UI thread it sets array to the full list and filteredArray
 * to a copy that backs the list adapter. onQueryTextChange then rebuilds filteredArray from array
 * in place, and refreshSumm totals what is shown.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;

import sync.SyncModule;

import utils.Functions;

public class SupervisorDistrRestActivity extends FinaBaseActivity implements SearchView.OnQueryTextListener {

    public ListView lv;
    private TextView summView;
    private Spinner spStaff;
    private SimpleAdapter adapter,sp_adapter;
    private String [] from;
    private int[] to;
    /**
     * array holds every row of the last successful load, and filteredArray is the adapter's
     * backing list, so filtering has to change it in place rather than replace it. Both stay null
     * until the first load succeeds.
     */
    private ArrayList<HashMap<String, Object>> array, filteredArray;
    private SearchView mSearchView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervisor_distr_rest);
        setHeaderTitle(getResources().getString(R.string.distributoris_nashtebi_bortze));

        // from and to pair by index: the "name" value goes to the name TextView and "rest" to the
        // amount TextView in each row of the list layout.
        from = new String[] {"name", "rest"};
        to = new int[] { R.id.cust_debt_list_txtName, R.id.cust_debt_list_txtAmount};

        lv = findViewById(R.id.lv);
        summView = findViewById(R.id.txt_OperFullSum);
        spStaff= findViewById(R.id.spinnerStaff);
        spStaff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Position 0 is the "----" placeholder added in OnStaffTask, so selecting it loads
                // nothing.
                if (pos>0)
                {
                    String[] params=new String[1];
                    // Spinner items are the maps handed to sp_adapter, so getItem returns a
                    // distributor map and "id" is read from it.
                    params[0]=((HashMap<String,String>) sp_adapter.getItem(pos)).get("id");
                    new GetRest().execute(params);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        new OnStaffTask().execute();
    }

    /**
     * Called from GetRest's background thread; a new SyncModule is made per call and its result,
     * possibly null, goes straight back to the task.
     */
    private ArrayList<HashMap<String, Object>> getData(String headId){
        SyncModule manager = new SyncModule(GetDataManager(), this);
        return manager.getBortRestByDistributor(headId);
    }

    /**
     * Sums "rest" over the rows shown (those matching the search); a non-numeric or missing value
     * throws here.
     */
    private void refreshSumm() {
        Double summ = 0.0;
        for (HashMap<String, Object> ob : filteredArray) {
            // Example: rest values "10.5" and "2" give 12.5, shown after the total title in
            // Double.toString form.
            summ += Double.valueOf(ob.get("rest").toString());
        }
        summView.setText(getResources().getString(R.string.grid_full_sum_title) + " " + summ.toString());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customers_debt, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // If the menu item supplies no action view, no query listener is set and the list is never
        // filtered.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (mSearchView != null)
        {
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setQueryHint(getResources().getString(R.string.dzebna));
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // nothing to filter until a distributor's data has been loaded
        if (filteredArray == null)
            return  false;
        // The list is cleared and refilled rather than replaced because the adapter holds this
        // very object. Rows keep array's order, and the match is a case-sensitive substring test
        // of "name" against the query after Functions.getLetters.
        filteredArray.clear();
        String finalQuery = Functions.getLetters(s,getApplicationContext());
        for (HashMap<String, Object> ob :array)
        {
            if (ob.get("name").toString().contains(finalQuery)){
                filteredArray.add(ob);
            }
        }
        // The list is redrawn and the total recomputed from the same filtered rows.
        adapter.notifyDataSetChanged();
        refreshSumm();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Filtering already happens on every change, so submit adds nothing, and false leaves the
        // SearchView's default handling in place.
        return false;
    }

    private class OnStaffTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        /**
         * Made together with the task, so each execute shows its own dialog; onPostExecute
         * dismisses it whether or not the list arrived.
         */
        private ProgressDialog mDialog = new ProgressDialog(SupervisorDistrRestActivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {

            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            return syncModule.GetDistributors();
        }

        @Override
        protected void onPreExecute() {
            mDialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            mDialog.show();
        }


        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
            mDialog.dismiss();
            // On a null result the spinner gets no adapter, so no distributor can be chosen.
            if (result != null) {
                HashMap<String,String> hashMap=new HashMap<>();
                hashMap.put("id","0");
                hashMap.put("name","----");
                // Inserting at index 0 shifts every distributor down by one, which is why the
                // selection listener ignores position 0.
                result.add(0,hashMap);
                sp_adapter = new SimpleAdapter(SupervisorDistrRestActivity.this, result, android.R.layout.simple_spinner_item,

                        new String[] { "name" },
                        new int[] { android.R.id.text1 });

                sp_adapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spStaff.setAdapter(sp_adapter);
            }
        }
    }

    private class GetRest extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

        private ProgressDialog Dialog = new ProgressDialog(SupervisorDistrRestActivity.this, R.style.FinaDialog);
        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... headId) {
            ArrayList<HashMap<String, Object>> loaded;
            try {

                // Loaded into a local; only onPostExecute assigns the field, on the UI thread.
                loaded = getData(headId[0]);
            }
            catch (Exception e)
            {
                loaded = null;
            }
            return loaded;
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, Object>> result) {
            Dialog.dismiss();
            // A null result, from a failed load or an exception in getData, keeps the previous
            // list and only shows a toast.
            if (result != null) {
                array = result;
                // The copy starts with every row, so later filtering never removes rows from
                // array.
                filteredArray = new ArrayList<>(result);
                // A fresh adapter for each load, bound to filteredArray so that onQueryTextChange
                // can update it with notifyDataSetChanged.
                adapter = new SimpleAdapter(SupervisorDistrRestActivity.this, filteredArray, R.layout.list_tara_rest , from, to);
                lv.setAdapter(adapter);
                refreshSumm();
            } else {
                Toast.makeText(SupervisorDistrRestActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            }
        }
    }

}
