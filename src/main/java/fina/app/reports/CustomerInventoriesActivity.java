/*
 * Shows per-product rows from getCustomerInventories for a single customer over a date range,
 * together with a total of the "diff" column. Nothing loads until a customer is chosen in
 * CustomersActivity. Before that, GetData returns at once because customerId is still 0, so date
 * edits have no effect. The result launcher stores the chosen customer's id and reloads, and later
 * date edits reload for that same customer. refreshData binds the rows and computes the footer
 * total.
 */
package fina.app.reports;

import android.app.Activity;
import android.content.Intent;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import fina.app.main.CustomersActivity;
import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

public class CustomerInventoriesActivity extends FinaBaseActivity {
    private ArrayList<HashMap<String, Object>> array;
    private ListView lvMain;
    private TextView DateFrom;
    private TextView DateTo;
    private TextView FullSum;
    /**
     * A value of 0 means no customer has been chosen yet, and GetData skips loading while it stays
     * 0.
     */
    private int customerId = 0;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_inventory_report);
        setHeaderTitle(getResources().getString(R.string.myidvelis_agcerebi));

        lvMain = findViewById(R.id.lvCustomerInvReport);

        FullSum = findViewById(R.id.txt_OperFullSum);

        Calendar CalendarObject = Calendar.getInstance();

        DateFrom = findViewById(R.id.edit_txt_StartDate);
        DateTo = findViewById(R.id.edit_txt_EndDate);
        // The text is set before the watcher is attached, and customerId is still 0 at this point,
        // so no load could start even if it were.
        DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(CalendarObject.getTime()));

        DateTo.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                GetData();
            }

        });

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

        // Once this watcher is attached, a start-date edit reloads only after a customer has been
        // picked, because of the guard in GetData.
        DateFrom.addTextChangedListener(txtStartDateChecker);

    }

    public void getCustomer_Click(View v) {
        Intent intent = new Intent(this, CustomersActivity.class);
        intent.putExtra("isCorder", "1");

        // The picked customer comes back through the launcher callback below, not as a return
        // value.
        customersResultLauncher.launch(intent);
    }

    /**
     * The launcher is registered as a field initializer, so registration happens when the activity
     * is constructed. registerForActivityResult needs this to happen before the activity is
     * started.
     */
    ActivityResultLauncher<Intent> customersResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick, or a result with no data, leaves the previous customer and
                // rows unchanged.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        TextView lCustomerName = findViewById(R.id.txtCustomerName);
                        lCustomerName.setText(result.getData().getStringExtra("name"));

                        // The same "c_id" string is stored as the button's tag and parsed into
                        // customerId. A non-numeric value throws NumberFormatException, and a
                        // "c_id" of "0" leaves GetData doing nothing.
                        findViewById(R.id.imageButtonCustomer).setTag(result.getData().getStringExtra("c_id"));
                        customerId = Integer.parseInt(result.getData().getStringExtra("c_id"));

                        GetData();
                    }
                }
            });


    public void edit_txt_StartDate_Click(View v) {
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
        // Keys pair with view ids by position. For example, the seventh key, "diff", fills
        // customer_inventory_list_diff.
        String[] from = {"product_name", "product_code", "all_outs", "all_invs", "last_out", "last_inv", "diff"};
        int[] to = {R.id.customer_inventory_product_name, R.id.customer_inventory_product_code, R.id.customer_inventory_list_all_outs, R.id.customer_inventory_list_all_ins,
                R.id.customer_inventory_list_last_out, R.id.customer_inventory_list_all_inv, R.id.customer_inventory_list_diff};

        SimpleAdapter adapter = new SimpleAdapter(this, array, R.layout.list_customer_inventories_report, from, to);
        lvMain.setAdapter(adapter);

        // The total is taken over the adapter's items, which are the same rows as array. Every row
        // needs a non-null "diff" that parses as a double: requireNonNull throws on null, and
        // parseDouble throws on bad text. For example, diffs "2.5", "-1" and "0.3" sum to 1.8,
        // which is shown as "1.80".
        double sumAmount = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            HashMap<String, Object> itemMap = (HashMap<String, Object>) adapter.getItem(i);
            String amount = Objects.requireNonNull(itemMap.get("diff")).toString();
            sumAmount += Double.parseDouble(amount);
        }
        FullSum.setText(getString(R.string.grid_full_sum_title) + " " + new DecimalFormat("#0.00").format(sumAmount));

    }

    private void GetData() {
        // Without this guard, a date edit before any customer is chosen would query with id 0.
        if (customerId == 0)
            return;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        AlertDialog progress = DialogsForAll.getProgressDialog(this, true);
        progress.show();
        executorService.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);
            // Both dates are read from the fields as they stand and are passed unchanged, together
            // with the current customerId.
            array = syncModule.getCustomerInventories(customerId, this.DateFrom.getText().toString(), this.DateTo.getText().toString());

            mainHandler.post(() -> {
                progress.dismiss();
                // A null result shows the failure toast, and the previous rows and total stay on
                // screen.
                if (array != null)
                    refreshData();
                else
                    Toast.makeText(this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            });
        });
        executorService.shutdown();

    }

}
