/*
 * Shows detailed staff sales rows for a date range, with a total and a text search. onCreate sets
 * the end date to today and the start date to one month earlier, then loads once. After that, any
 * change to either date field starts a new GetDataTask with both dates joined by a semicolon. The
 * task fetches rows through SyncModule.getStaffSalesDetaled, replaces array, binds a fresh copy
 * filteredArray to a new adapter and recomputes the sum. The search listener narrows filteredArray
 * from array, and refreshSumm always totals only the rows currently shown.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import sync.SyncModule;

import utils.DialogsForAll;

public class ReportStaffSalesDetaledActivity extends FinaBaseActivity implements SearchView.OnQueryTextListener {
    private ListView lv;
    private ArrayList<HashMap<String, Object>> array;
    private ArrayList<HashMap<String, Object>> filteredArray;
    private SimpleAdapter adapter;
    private String[] from;
    private int[] to;
    /**
     * Formats the total with at least one integer digit and exactly two decimals, so 0.5 becomes
     * 0.50.
     */
    DecimalFormat df = new DecimalFormat("#0.00");
    private TextView txtSum;
    private TextView DateFrom;
    private TextView DateTo;

    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_staff_sales_detaled);
        setHeaderTitle(getResources().getString(R.string.tanamshromlis_realizaciebi));
        lv = (ListView) findViewById(R.id.lv);
        Calendar calender = Calendar.getInstance();
        DateFrom = (TextView) findViewById(R.id.edit_txt_StartDate);
        txtSum = (TextView) findViewById(R.id.txt_OperFullSum);
        // from and to are parallel arrays: the key at each index fills the view id at the same
        // index in every row.
        from = new String[]{"date", "time", "name", "code", "quantity", "price", "amount", "customer"};
        to = new int[]{R.id.txtDate, R.id.txtTime, R.id.txtName, R.id.txtCode
                , R.id.txtQuantity, R.id.txtPrice, R.id.txtAmount, R.id.txtCustomer
        };
        DateTo = (TextView) findViewById(R.id.edit_txt_EndDate);
        // The text is set before the watcher is attached, so this first value does not start a
        // load.
        DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(calender.getTime()));
        DateTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reloads with the current text of both fields, so changing one date
                // keeps the other.
                String params = DateFrom.getText().toString() + ";" + DateTo.getText().toString();
                new GetDataTask().execute(params);
            }
        });
        // The same calendar is moved back one month for the start date. Calendar clamps the day
        // when the earlier month is shorter, so the 31st becomes the last day of that month.
        calender.add(Calendar.MONTH, -1);
        DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(calender.getTime()));
        DateFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String params = DateFrom.getText().toString() + ";" + DateTo.getText().toString();
                new GetDataTask().execute(params);
            }
        });
        // This explicit call is the only initial load, because both fields were filled before
        // their watchers were added.
        String params = DateFrom.getText().toString() + ";" + DateTo.getText().toString();
        new GetDataTask().execute(params);
    }

    public void edit_txt_StartDate_Click(View view) {
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View view) {
        showPayDate(DateTo);
    }

    private void showPayDate(TextView view) {
        DialogsForAll dlg = new DialogsForAll(this, GetDataManager());
        dlg.ShowDateTimeDialog(getResources().getString(R.string.tarigi), view);
    }

    private void refreshSumm() {
        Double summ = 0.0;
        for (HashMap<String, Object> map : filteredArray) {
            // Each amount is parsed from its string form; amounts 12.5 and 3.25 give a label
            // ending in 15.75.
            summ += Double.valueOf(map.get("amount").toString());
        }
        txtSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + df.format(summ));
    }

    private ArrayList<HashMap<String, Object>> getData(String from, String to) {
        return new SyncModule(GetDataManager(), ReportStaffSalesDetaledActivity.this).getStaffSalesDetaled(from, to);
    }

    private class GetDataTask extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
        private ProgressDialog Dialog = new ProgressDialog(ReportStaffSalesDetaledActivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
            try {
                // The single parameter holds both dates as "start;end", so dates[0] is the start
                // date and dates[1] is the end date.
                String[] dates = params[0].split(";");
                return getData(dates[0], dates[1]);
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, Object>> result) {
            Dialog.dismiss();
            // Only a null result from getData reaches the toast branch.
            if (result != null) {
                array = result;
                // Each load replaces both the copy and the adapter, so an active search filter is
                // dropped until the query changes again.
                filteredArray = new ArrayList<>(array);
                adapter = new SimpleAdapter(ReportStaffSalesDetaledActivity.this
                        , filteredArray, R.layout.staff_sales_detaled_list_item, from, to
                );
                lv.setAdapter(adapter);
                refreshSumm();
            } else {
                Toast.makeText(ReportStaffSalesDetaledActivity.this,
                        getResources().getString(R.string.chamotirtva_ver_shesrulda),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer_menu, menu);
        // The shared menu resource is reused with its action_customer_new entry removed.
        menu.removeItem(R.id.action_customer_new);
        mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        if (null != mSearchView) {
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setQueryHint(getResources().getString(R.string.dzebna));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Until the first load succeeds, array is null and there is nothing to filter.
        if (array == null) {
            return false;
        }
        // An empty query restores every row and recomputes the full total.
        if (newText.isEmpty()) {
            filteredArray.clear();
            filteredArray.addAll(array);
            adapter.notifyDataSetChanged();
            refreshSumm();
            return false;
        }
        // A single character leaves the current filter and total unchanged; filtering starts at
        // two characters.
        if (newText.length() < 2) {
            return false;
        }
        filteredArray.clear();
        // The match is a case-sensitive substring test on name, code, amount or customer, so "AB"
        // keeps a row named "ABC" but not one named "abc".
        for (HashMap<String, Object> map : array) {
            if (map.get("name").toString().contains(newText) ||
                    map.get("code").toString().contains(newText) ||
                    map.get("amount").toString().contains(newText) ||
                    map.get("customer").toString().contains(newText)) {
                filteredArray.add(map);
            }
        }
        adapter.notifyDataSetChanged();
        refreshSumm();

        return false;
    }
}
