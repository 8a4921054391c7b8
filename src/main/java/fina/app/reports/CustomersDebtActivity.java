/*
 * Shows per-customer rows from getCustomersDebt for a single date, together with the total of
 * their "amount" values. Rows can be filtered by name through a search view in the options menu.
 * Any change to the date field calls GetData, which fetches on a worker thread using the stored
 * "distributorID" parameter. On the main thread GetData copies the rows into filteredArray, binds
 * a new adapter over that copy and recomputes the total. Searching refills filteredArray from
 * array in place and notifies the adapter, so the list updates without a new adapter.
 */
package fina.app.reports;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

public class CustomersDebtActivity extends FinaBaseActivity implements SearchView.OnQueryTextListener {
    private ArrayList<HashMap<String, Object>> array;
    /**
     * The adapter holds this exact list object. Filtering must therefore change its contents, not
     * replace it, or the adapter would keep showing the old list.
     */
    private ArrayList<HashMap<String, Object>> filteredArray;
    private SimpleAdapter adapter;
    private TextView Date;
    private TextView FullSum;

    /**
     * Built once in onCreate and reused by every adapter that GetData creates.
     */
    private String[] from;
    private int[] to;

    private ListView lvCustdebt;

    /**
     * Formats to two decimals with at least one integer digit, for example 1234.5 becomes
     * "1234.50" and 0.456 becomes "0.46".
     */
    DecimalFormat df = new DecimalFormat("#0.00");

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customersdebt);
        setHeaderTitle(getResources().getString(R.string.momcodeblebis_brunva));
        lvCustdebt = findViewById(R.id.lvCustomersdebt);
        FullSum = findViewById(R.id.txt_OperFullSum);

        from = new String[]{"name", "code", "region", "amount"};
        to = new int[]{R.id.cust_debt_list_txtName, R.id.cust_debt_list_txtCode, R.id.cust_debt_list_txtRegion, R.id.cust_debt_list_txtAmount};

        Calendar CalendarObject = Calendar.getInstance();

        Date = findViewById(R.id.txt_CustDebtDate);
        // The date is set before the watcher is attached, so this write does not trigger a load.
        // The explicit call below does the first load.
        Date.setText(new SimpleDateFormat("yyyy-MM-dd").format(CalendarObject.getTime()));

        final TextWatcher txtStartDateChecker = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                GetData(Date.getText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        };

        Date.addTextChangedListener(txtStartDateChecker);

        GetData(Date.getText().toString());


    }


    public void getDate_Click(View v) {
        showDate(Date);
    }

    private void showDate(TextView edittext) {
        DialogsForAll oDialog = new DialogsForAll(this, GetDataManager());
        oDialog.ShowDateTimeDialog(getResources().getString(R.string.gadaxdis_tarigi), edittext);
    }

    private ArrayList<HashMap<String, Object>> getData(String date) {
        SyncModule syncModule = new SyncModule(GetDataManager(), this);
        // The distributor parameter is read again on every load, so a changed stored value takes
        // effect at the next date change.
        String distributorID = GetDataManager().GetParamValue("distributorID");

        return syncModule.getCustomersDebt(date, distributorID);
    }


    private void refreshSumm() {
        Double sumAmount = 0.00;
        // The total follows filteredArray, so it covers only the rows matching the current search.
        // Each "amount" must be non-null and parse as a double.
        for (HashMap<String, Object> obj : filteredArray) {
            sumAmount += Double.parseDouble(obj.get("amount").toString());
        }
        FullSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + df.format(sumAmount));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customers_debt, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getResources().getString(R.string.dzebna));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit action to the search view's default handling.
        // Filtering happens on each text change instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // This needs a completed successful load, because array and filteredArray are only
        // assigned in GetData's main-thread callback.
        filteredArray.clear();
        for (HashMap<String, Object> map : array) {
            // The match is a case-sensitive substring test. "ab" matches "Tab" but not "AB", and
            // an empty query matches every row, which restores the full list.
            if (map.get("name").toString().contains(newText))
                filteredArray.add(map);
        }

        adapter.notifyDataSetChanged();
        refreshSumm();

        return false;
    }

    private void GetData(String date) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        AlertDialog progress = DialogsForAll.getProgressDialog(this, true);
        progress.show();

        executorService.execute(() -> {

            array = getData(date);

            mainHandler.post(() -> {
                progress.dismiss();
                if (array != null) {
                    // The rows are copied so that later filtering, which clears and refills
                    // filteredArray, never changes array itself.
                    filteredArray = new ArrayList<>(array);
                    // Each load builds a new adapter over the new filteredArray, so the in-place
                    // filtering above always works on the list currently shown.
                    adapter = new SimpleAdapter(this, filteredArray, R.layout.customer_debt_list, from, to);
                    lvCustdebt.setAdapter(adapter);
                    refreshSumm();
                } else
                    Toast.makeText(this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
            });
        });
        executorService.shutdown();

    }


}
