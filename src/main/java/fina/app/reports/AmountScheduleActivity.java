/*
 * Shows an amount schedule report. On creation it loads the list of schedules in the background
 * and fills a spinner with them. Each spinner selection then loads that schedule's rows for the
 * current staff id into the list. The full rows live in array, while the list view is bound to
 * filteredArray, which the search box refills with the rows whose name contains the query. Each
 * load runs on its own single-thread executor and posts its result back to the main thread through
 * a Handler.
 */
package fina.app.reports;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class AmountScheduleActivity extends FinaBaseActivity implements SearchView.OnQueryTextListener {

    /**
     * Read once in onCreate from the "distributorID" parameter and sent with every schedule id to
     * getAmountScheduleFlow.
     */
    private String mStaffId;
    private SimpleAdapter adapter;
    /**
     * All rows of the selected schedule; filtering reads from here and never changes it.
     */
    private ArrayList<HashMap<String, Object>> array;
    /**
     * The list the adapter is bound to. Filtering clears and refills this same instance so that
     * notifyDataSetChanged on the existing adapter is enough.
     */
    private ArrayList<HashMap<String, Object>> filteredArray;
    /**
     * Same list the spinner adapter shows, so a spinner position indexes it directly; each row
     * must carry an "id".
     */
    private ArrayList<HashMap<String, Object>> spinnerArray;
    private ListView lv;
    /**
     * Pairs with to by index: "name" goes to the name view, "amount" to the amount view, and so
     * on, so both arrays must keep the same order.
     */
    private String[] from;
    private int[] to;
    Spinner spinner;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_amountschedule);

        setHeaderTitle(getResources().getString(R.string.tanxis_gegma));

        lv = findViewById(R.id.lvAmountSchedule);

        mStaffId = GetDataManager().GetParamValue("distributorID");

        spinner = findViewById(R.id.spinner);
        // Once the spinner gets an adapter it selects the first item and fires this listener, so
        // the first schedule's rows load without a tap.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id is passed as a string through toString, so the stored value may be of any
                // type, but it must not be missing.
                GetScheduleFlow(spinnerArray.get(position).get("id").toString());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Set before GetSchedules because GetScheduleFlow, reached through the spinner, builds its
        // adapter from these arrays.
        from = new String[] { "name", "amount", "done_amount", "diff", "probable" };
        to = new int[] { R.id.amount_schedule_list_name, R.id.amount_schedule_list_amount, R.id.amount_schedule_list_done_amount, R.id.amount_schedule_list_diff, R.id.amount_schedule_list_probable};
        GetSchedules();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customers_debt, menu);
        MenuItem item = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) item.getActionView();

        if (searchView != null) {
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getResources().getString(R.string.dzebna));
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.isEmpty()) {
            // show the full list again once the query is cleared
            if (adapter != null) {
                filteredArray.clear();
                filteredArray.addAll(array);
                adapter.notifyDataSetChanged();
            }
            return false;
        }
        // A non-empty query typed before any schedule has loaded finds filteredArray and adapter
        // still null, so there is nothing to filter yet.
        if (adapter == null) {
            return false;
        }
        filteredArray.clear();

        // The query passes through Functions.getLetters before matching, and the match is a
        // case-sensitive substring test against each row's name.
        String newText2 = Functions.getLetters(newText, getApplicationContext());
        for (HashMap<String, Object> map : array) {
            // Every row must have a "name" entry, or toString would throw here.
            String name = map.get("name").toString();
            if (name.contains(newText2)) {
                filteredArray.add(map);
            }
        }
        adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Runs on the executor thread inside GetScheduleFlow. A null return means the load failed, and
     * the caller reports it with a toast.
     */
    private ArrayList<HashMap<String, Object>> getData(String schedule_id) {

        SyncModule syncModule = new SyncModule(GetDataManager(), this);
        return syncModule.getAmountScheduleFlow(schedule_id, mStaffId);
    }

    /**
     * Fills the spinner. If the result is null, the dialog closes and the spinner stays empty with
     * no message.
     */
    private void GetSchedules() {
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog dialog = DialogsForAll.getProgressDialog(this, false);

        dialog.show();

        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);
            ArrayList<HashMap<String, Object>> result = syncModule.getAmountSchedules();

            mainThreadHandler.post(() -> {
                dialog.dismiss();
                if (result != null) {
                    spinnerArray = result;
                    SimpleAdapter spinnerArrayAdapter = new SimpleAdapter(this, result,
                            android.R.layout.simple_spinner_item, new String[]{"name"}, new int[]{android.R.id.text1});
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerArrayAdapter);
                }
            });
        });
        // shutdown still lets the already submitted task run; it only rejects new tasks, so the
        // thread ends after this one load.
        executor.shutdown();
    }

    private void GetScheduleFlow(String schedule_id) {
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog dialog = DialogsForAll.getProgressDialog(this, false);

        dialog.show();

        executor.execute(() -> {
            ArrayList<HashMap<String, Object>> result = getData(schedule_id);

            mainThreadHandler.post(() -> {
                dialog.dismiss();
                if (result != null) {
                    array = result;
                    // A copy, so later filtering of filteredArray never removes rows from array.
                    filteredArray = new ArrayList<>(result);
                    adapter = new SimpleAdapter(this, filteredArray, R.layout.list_amountschedule, from, to);
                    lv.setAdapter(adapter);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
                }
            });
        });
        executor.shutdown();
    }
}
