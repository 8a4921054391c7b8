/*
 * Lists amounts received for the id passed in the launching intent's extras, over a date range
 * whose two ends both default to today. Date changes and the end of onCreate call GetData, which
 * fetches rows in the background into array. refreshData then binds those rows to the list and
 * sums their amount column into a total line.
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

public class CashInActivity extends FinaBaseActivity {
    private TextView DateFrom;
    private TextView DateTo;
    private TextView SalesFullSum;
    private ListView lvCashIn;
    /**
     * Rows of the latest load; each row supplies tdate, cash_name and amount, and amount must
     * parse as a double.
     */
    private ArrayList<HashMap<String, Object>> array;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cash_in);
        setHeaderTitle(getString(R.string.jixurisgan_migebuli_tanxebi));

        lvCashIn = findViewById(R.id.lvCashIn);

        final Calendar c = Calendar.getInstance();

        DateFrom = findViewById(R.id.edit_txt_StartDate);
        SalesFullSum = findViewById(R.id.txt_OperFullSum);
        DateTo = findViewById(R.id.edit_txt_EndDate);
        // The text is set before the watcher is attached, so only the explicit GetData at the end
        // of onCreate runs at startup.
        DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        DateTo.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                GetData();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        DateFrom.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                GetData();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });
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

        String[] from = new String[] {"tdate", "cash_name", "amount"};
        int[] to = new int[] {R.id.id_list_cash_in_road_item_date, R.id.id_list_cash_in_road_item_cash,
                R.id.id_list_cash_in_road_item_amount };
        SimpleAdapter adapter = new SimpleAdapter(this, array, R.layout.list_cash_in_road, from, to);
        lvCashIn.setAdapter(adapter);
        // Sums the amount of every row through the adapter, which returns the maps from array. For
        // example, rows of 12.5 and 7.25 give 19.75, shown after the title as "19.75"; an empty
        // list shows 0.00.
        double full_sum = 0;
        for(int i = 0; i < adapter.getCount(); i++) {
            HashMap currentMap = (HashMap)adapter.getItem(i);
            // amount is parsed from its string form, so a numeric value and a numeric string both
            // work, but a missing amount throws.
            full_sum += Double.parseDouble(currentMap.get("amount").toString());
        }
        DecimalFormat df = new DecimalFormat("#0.00");
        SalesFullSum.setText(getString(R.string.grid_full_sum_title) + " " + df.format(full_sum));
    }
    private void GetData() {
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);

        dialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);

            // The launching intent must carry extras with an "id" string, which is sent together
            // with both dates to getCashesInReportData.
            array = syncModule.getCashesInReportData(getIntent().getExtras().getString("id"), DateFrom.getText().toString(), DateTo.getText().toString());

            mainThreadHandler.post(() -> {
                dialog.dismiss();
                // On failure only a toast is shown; the list and the total keep the values from
                // the previous load.
                if (array != null) {
                    refreshData();
                } else {
                    Toast.makeText(this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
            });
        });
        executor.shutdown();
    }
}
