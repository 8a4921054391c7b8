/*
 * Shows rows from getCashIncomeInvoiceReport for the intent's "id" extra over a date range held in
 * two text fields, both starting at today's date in yyyy-MM-dd form. Any text change in either
 * field calls GetData. GetData fetches on a worker thread, then dismisses its progress dialog on
 * the main thread and binds the rows in refreshData. The click handlers hand a field to the shared
 * date dialog, so any date written into it reloads the report through the watchers.
 */
package fina.app.reports;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

public class CashIncomeInvoiceActivity extends FinaBaseActivity {
    /**
     * Assigned inside the worker task and checked in the callback posted afterwards. A null value
     * means the latest load failed.
     */
    private ArrayList<HashMap<String, Object>> array;

    private TextView DateFrom;
    private TextView DateTo;
    private ListView lvCashIncomeInvoice;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_income_invoice);

        setHeaderTitle(getString(R.string.salaros_shemosavlis_orderi));

        lvCashIncomeInvoice = findViewById(R.id.lvCashIncomeInvoice);

        Calendar CalendarObject = Calendar.getInstance();

        DateFrom = findViewById(R.id.edit_txt_StartDate);
        DateTo = findViewById(R.id.edit_txt_EndDate);
        // The text is set before the watcher is attached, so this first write does not trigger a
        // load.
        DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(CalendarObject.getTime()));

        DateTo.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Every edit reloads the report. Each call starts its own executor and progress
                // dialog, so two quick changes run two separate loads.
                GetData();
            }

        });

        // This is also set before its watcher exists, so no load starts here. The one initial load
        // is the explicit call at the end of onCreate.
        DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(CalendarObject.getTime()));

        final TextWatcher txtStartDateChecker = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                GetData();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        };

        DateFrom.addTextChangedListener(txtStartDateChecker);

        // This is the only load for the starting range, today to today, because both setText calls
        // ran before the watchers were attached.
        GetData();
    }

    public void edit_txt_StartDate_Click(View v) {
        // Any text that ends up in DateFrom fires its watcher and reloads the report.
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View v) {
        showPayDate(DateTo);
    }


    private void showPayDate(TextView edittext) {
        DialogsForAll oDialog = new DialogsForAll(this, GetDataManager());
        oDialog.ShowDateTimeDialog(getString(R.string.tarigi), edittext);

    }

    private void refreshData() {
        // Keys pair with view ids by position, for example "customer" with the customer view and
        // "end_rest" with the end-rest view.
        String[] from = {"customer", "start_rest", "in", "debt_correct", "end_rest"};
        int[] to = {R.id.cash_income_invoice_list_customer, R.id.cash_income_invoice_list_start_rest, R.id.cash_income_invoice_list_in,
                R.id.cash_income_invoice_list_debt_correct, R.id.cash_income_invoice_list_end_rest};

        // A new adapter is built on every successful load, so the list always shows the latest
        // array object.
        SimpleAdapter adapter = new SimpleAdapter(this, array, R.layout.list_cash_income_invoice, from, to);
        lvCashIncomeInvoice.setAdapter(adapter);


    }

    private void GetData() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        AlertDialog progress = DialogsForAll.getProgressDialog(this, true);
        progress.show();
        executorService.execute(() -> {
            // The dates are passed exactly as they appear in the fields. Nothing here checks that
            // the start date comes before the end date.
            array = (new SyncModule(GetDataManager(), this)).getCashIncomeInvoiceReport(getIntent().getExtras().getString("id"),
                    DateFrom.getText().toString(), DateTo.getText().toString());

            mainHandler.post(() -> {
                progress.dismiss();
                // A null result shows the failure toast and leaves the previous adapter in place.
                if (array != null)
                    refreshData();
                else
                    Toast.makeText(this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            });
        });
        executorService.shutdown();

    }

}
