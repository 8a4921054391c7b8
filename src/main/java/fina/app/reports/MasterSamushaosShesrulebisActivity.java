/*
 * Shows work statistics for a date range in nine text fields. Both dates start at today, and
 * GetData runs once at the end of onCreate and again on every change of either date. GetData
 * fetches one map on a worker thread, then on the main thread stores it in map and has refreshData
 * copy each value into its view.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

public class MasterSamushaosShesrulebisActivity extends FinaBaseActivity {
    private TextView DateFrom, DateTo;
    /**
     * Latest successful result; written only on the main thread and read by refreshData.
     */
    private HashMap<String, Object> map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_samushaos_shesrulebis);
        setHeaderTitle(getString(R.string.samushaos_shesrulebis_statistika));
        Calendar c = Calendar.getInstance();

        DateFrom = findViewById(R.id.edit_txt_StartDate);

        DateTo = findViewById(R.id.edit_txt_EndDate);
        // Each date is set before its watcher is attached, so only the explicit GetData call at
        // the end of onCreate loads the first result.
        DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        DateTo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

                // Any edit reloads, with no check that the start comes before the end.
                GetData();
            }

        }
        );

        DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        DateFrom.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                GetData();
            }

        }
        );

        GetData();
    }

    /**
     * Click handler bound from the layout; opens the date dialog on the start field, and a change
     * to its text reloads through the watcher.
     */
    public void edit_txt_StartDate_Click(View v) {
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View v) {
        showPayDate(DateTo);
    }

    private void showPayDate(TextView et) {
        DialogsForAll dd = new DialogsForAll(this, GetDataManager());
        dd.ShowDateTimeDialog(getString(R.string.tarigi), et);
    }

    /**
     * Each key must be present: Objects.requireNonNull throws NullPointerException for a missing
     * or null value, and the fields after it keep their old text.
     */
    private void refreshData() {
        ((TextView) findViewById(R.id.txt_orders_amount)).
                setText(Objects.requireNonNull(map.get("orders_amount")).toString());
        ((TextView) findViewById(R.id.txt_customers_debt)).
                setText(Objects.requireNonNull(map.get("customers_debt")).toString());
        ((TextView) findViewById(R.id.txt_customers_overdue_debt)).
                setText(Objects.requireNonNull(map.get("customers_overdue_debt")).toString());
        ((TextView) findViewById(R.id.txt_products_count)).
                setText(Objects.requireNonNull(map.get("products_count")).toString());
        ((TextView) findViewById(R.id.txt_used_products_count)).
                setText(Objects.requireNonNull(map.get("used_products_count")).toString());
        ((TextView) findViewById(R.id.txt_customers_count)).
                setText(Objects.requireNonNull(map.get("customers_count")).toString());
        ((TextView) findViewById(R.id.txt_used_customers_count)).
                setText(Objects.requireNonNull(map.get("used_customers_count")).toString());
        ((TextView) findViewById(R.id.txt_under_five_hundread_orders_count)).
                setText(Objects.requireNonNull(map.get("under_five_hundread_orders_count")).toString());
        ((TextView) findViewById(R.id.txt_over_five_hundread_orders_count)).
                setText(Objects.requireNonNull(map.get("over_five_hundread_orders_count")).toString());
    }


    private void GetData() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        // Each call makes its own executor, so quick successive date changes run separate fetches
        // that can finish in any order, and the last one to post sets the fields.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // One dialog per call, dismissed in the posted callback whether or not the fetch
        // succeeded.
        ProgressDialog prD = new ProgressDialog(this, R.style.FinaDialog);
        prD.setMessage(getString(R.string.gtxovt_daelodot));
        prD.show();
        executor.execute(() -> {
            SyncModule sm = new SyncModule(GetDataManager(),
                    MasterSamushaosShesrulebisActivity.this);
            // The result is kept locally and only assigned to the shared map on the UI thread.
            HashMap<String, Object> result = sm.getMasterSamushaShesrulebaData(DateFrom.getText().toString(),
                    DateTo.getText().toString());
            uiHandler.post(() -> {
                prD.dismiss();
                // On null, map keeps the previous result and the fields keep their values.
                if (result != null) {
                    map = result;
                    refreshData();
                } else
                    Toast.makeText(this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            });
        });
        // shutdown lets the queued fetch finish and then ends the worker thread.
        executor.shutdown();


    }

}
