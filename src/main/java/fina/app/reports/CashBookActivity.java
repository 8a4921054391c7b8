/*
 * Shows a cash book report for a date range, with both ends defaulting to today. Each date change,
 * and the end of onCreate, fetches the report in the background. The report map holds a data list
 * of rows, which is bound to the list, plus start_rest and end_rest balances, which are written to
 * their text views with two decimals.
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

public class CashBookActivity extends FinaBaseActivity {
    private TextView DateFrom;
    private TextView DateTo;
    private ListView lvCashBook;
    private TextView startRest;
    private TextView endRest;
    private ArrayList<HashMap<String, Object>> array;
    /**
     * Always prints at least one integer digit and exactly two decimals; for example, 1234.5
     * prints as "1234.50" and 0 as "0.00".
     */
    DecimalFormat df = new DecimalFormat("#0.00");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cash_book);
        setHeaderTitle(getString(R.string.salaros_wigni));

        lvCashBook = findViewById(R.id.lvCashBook);

        final Calendar c = Calendar.getInstance();

        DateFrom = findViewById(R.id.edit_txt_StartDate);
        DateTo = findViewById(R.id.edit_txt_EndDate);
        // Both dates are filled before their watchers are attached, so startup triggers only the
        // explicit GetData at the end of onCreate.
        DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        DateTo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                GetData();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        DateFrom.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                GetData();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // These views are looked up before the first GetData because its posted callback writes
        // the balances into them.
        startRest = findViewById(R.id.txt_StartAmount);
        endRest = findViewById(R.id.txtEndAmount);

        GetData();
    }

    public void edit_txt_StartDate_Click(View v) {
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View v) {
        showPayDate(DateTo);
    }

    private void showPayDate(TextView date_view) {
        DialogsForAll clsAll = new DialogsForAll(this, GetDataManager());
        clsAll.ShowDateTimeDialog(getString(R.string.tarigi), date_view);
    }

    private void refreshData(){

        // Keys pair by index with the view ids in to, so both arrays must keep the same order.
        String[] from = new String[] {"date", "time", "purpose", "amount_in", "amount_out"};
        int[] to = new int[] {R.id.cash_book_list_item_date, R.id.cash_book_list_item_time, R.id.cash_book_list_item_purpose,
                R.id.cash_book_list_item_amount_in, R.id.cash_book_list_item_amount_out };
        SimpleAdapter adapter = new SimpleAdapter(this, array, R.layout.list_cash_book, from, to);
        lvCashBook.setAdapter(adapter);
    }

    private void GetData() {
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);

        dialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);

            // The map is expected to hold a "data" list of row maps and Double values under
            // start_rest and end_rest; the cast to the list type is unchecked.
            HashMap<String, Object> result = syncModule.getCashBokReport(DateFrom.getText().toString(), DateTo.getText().toString());
            // If the report fails, array is cleared and the code below shows an error message.
            if (result != null) {
                array = (ArrayList<HashMap<String, Object>>) result.get("data");
            } else {
                array = null;
            }

            mainThreadHandler.post(() -> {
                dialog.dismiss();
                if (result != null) {
                    // The casts require Double values; a balance stored as another number type
                    // would throw ClassCastException here.
                    startRest.setText(df.format((Double) result.get("start_rest")));
                    endRest.setText(df.format((Double) result.get("end_rest")));
                }
                if (array != null) {
                    refreshData();
                } else {
                    // Removing the adapter keeps rows from an earlier range from showing under the
                    // failure message.
                    lvCashBook.setAdapter(null);
                    Toast.makeText(this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
            });
        });
        executor.shutdown();
    }
}
