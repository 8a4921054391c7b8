/*
 * Loads the rows from getCashesInRoadData for the "id" extra of the launching intent, fetching
 * them on a worker thread and binding them on the main thread. Tapping a row opens a two-item
 * dialog. Choosing the first item sends that row's "id" and "cash_id" to ApproveCashInRoad on
 * another worker thread, then posts GetData so the list reloads. The rows field is shared by the
 * click handler and the load path.
 */
package fina.app.reports;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

public class CashInRoadActivity extends FinaBaseActivity {
    /**
     * Rows last bound to the list. The click handler indexes this list by list position, so it
     * must be the same list the adapter in refreshData was built from.
     */
    private ArrayList<HashMap<String, Object>> array;
    private ListView lvCashInRoad;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_in_road);

        setHeaderTitle(getString(R.string.fuli_gzashi));

        lvCashInRoad = findViewById(R.id.lvCashInRoad);

        GetData();

        // Rows can only be tapped after refreshData has set an adapter, so by then array is
        // non-null and position is a valid index into it.
        lvCashInRoad.setOnItemClickListener((parent, view, position, id) -> {

            CharSequence[] names = {getString(R.string.dadastureba),getString(R.string.daxurva)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);

            builder.setCancelable(true);
            builder.setItems(names, (dialog, which) -> {
                // The choice is found by comparing the tapped item's text with the first option's
                // string. Any other item, which here is only the second, just cancels the dialog.
                String sel = ((AlertDialog) dialog).getListView().getItemAtPosition(which).toString();
                if (sel.contentEquals(getString(R.string.dadastureba)))
                    SetApproveCashInRoad((Integer) array.get(position).get("id"), (Integer) array.get(position).get("cash_id"));
                else
                    dialog.cancel();
            });

            builder.create().show();

        });
    }

    private void refreshData() {
        // Keys and view ids pair up by position: "tdate" goes to the date view, "cash_name" to the
        // cash view, and "amount" to the amount view.
        String[] from = {"tdate", "cash_name", "amount"};
        int[] to = {R.id.id_list_cash_in_road_item_date, R.id.id_list_cash_in_road_item_cash, R.id.id_list_cash_in_road_item_amount};

        SimpleAdapter adapter = new SimpleAdapter(this, array, R.layout.list_cash_in_road, from, to);
        lvCashInRoad.setAdapter(adapter);
    }

    /**
     * Every call builds a new single-thread executor that is shut down once its task is queued; the
     * list field is written and read only on the main thread, after the post.
     */
    private void GetData() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        AlertDialog progress = DialogsForAll.getProgressDialog(this, true);
        progress.show();
        executorService.execute(() -> {
            // This needs the activity to be started with extras holding an "id" string.
            ArrayList<HashMap<String, Object>> data = new SyncModule(GetDataManager(), this).getCashesInRoadData(getIntent().getExtras().getString("id"));

            mainHandler.post(() -> {
                progress.dismiss();
                // A null result means the load failed, so the list keeps whatever it showed
                // before.
                if (data != null) {
                    array = data;
                    refreshData();
                } else
                    Toast.makeText(this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            });
        });
        // shutdown() lets the task already queued run to the end and lets the thread stop
        // afterwards. It does not cancel the task.
        executorService.shutdown();

    }

    /**
     * No progress dialog is shown here. The reload is posted once ApproveCashInRoad returns, and
     * the code does not look at what that call produced.
     */
    private void SetApproveCashInRoad(int Id, int CashID) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            new SyncModule(GetDataManager(), this).ApproveCashInRoad(Id, CashID);

            // GetData shows a dialog and touches views, so it is posted to the main looper rather
            // than called on the worker thread.
            mainHandler.post(this::GetData);
        });
        executorService.shutdown();

    }
}
