/*
 * Reports lotto sales for one chosen customer over a date range, optionally narrowed to a sub
 * account. onCreate binds the views, and Dates sets the range to the last month and builds the
 * number format from the round parameter. getCustomer_Click opens the customer picker, whose
 * result sets customerId and fills the sub-account spinner. The refresh menu item calls loadData,
 * which fetches rows through getData on a worker thread, then binds them and totals amount on the
 * main thread; customerId and array carry the state between these steps.
 */
package fina.app.reports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import fina.app.main.CustomersActivity;
import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class LottoCustomerSalesActivity extends FinaBaseActivity {
    /**
     * Zero until a customer is picked; loadData treats zero as no customer and does nothing.
     */
    int customerId;
    private TextView startDate, endDate;
    DecimalFormat df;
    /**
     * Decimal places for the total, read from the round parameter in Dates.
     */
    int mSumRound;
    private LinearLayout customer;
    private TextView FullSum;
    /**
     * Rows from the last fetch, assigned on the worker thread in loadData and read by refreshSum
     * on the main thread after the post.
     */
    private ArrayList<HashMap<String, Object>> array;
    private ListView lv;
    private Spinner subAccount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lotto_customer_sales);

        setHeaderTitle(getString(R.string.gayidvebi_myidvelebit));
        lv = findViewById(R.id.lv);
        customer = findViewById(R.id.customer_area);
        subAccount = findViewById(R.id.spinnerSubAccount);
        FullSum = findViewById(R.id.txt_OperFullSum);
        Dates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.refresh_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            loadData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void Dates() {

        startDate = findViewById(R.id.edit_txt_StartDate);

        endDate = findViewById(R.id.edit_txt_EndDate);

        Calendar c = Calendar.getInstance();

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        endDate.setText(df.format(c.getTime()));
        // The start is one calendar month before today; Calendar clamps the day, so from the 31st
        // it lands on the last day of a shorter previous month.
        c.add(Calendar.MONTH, -1);
        startDate.setText(df.format(c.getTime()));
        mSumRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
        this.df = new DecimalFormat(Functions.getDecimaNumberZeros(mSumRound), new DecimalFormatSymbols(Locale.ENGLISH));

    }

    public void edit_txt_StartDate_Click(View v) {
        showPayDate(startDate);
    }

    public void edit_txt_EndDate_Click(View v) {
        showPayDate(endDate);
    }

    private void showPayDate(TextView et) {
        DialogsForAll dd = new DialogsForAll(this, GetDataManager());
        dd.ShowDateTimeDialog(getString(R.string.tarigi), et);
    }
    /**
     * Registered as a field so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> customersResultLauncher = registerForActivityResult((new ActivityResultContracts.StartActivityForResult()),

            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {

                    // c_id arrives as a string and is parsed; a non-numeric value throws
                    // NumberFormatException.
                    customerId = Integer.parseInt(result.getData().getStringExtra("c_id"));
                    TextView custmerName = customer.findViewById(R.id.txtCustomerName);
                    custmerName.setText(result.getData().getStringExtra("name"));
                    // The id is also kept as the tag of the name view.
                    customer.findViewById(R.id.txtCustomerName).setTag(customerId);
                    fillCustomerSubAccounts(customerId);

                }

            });

    public void getCustomer_Click(View v) {
        Intent customersIntent = new Intent(this, CustomersActivity.class);
        // isCorder is passed as "1"; its effect is decided by CustomersActivity.
        customersIntent.putExtra("isCorder", "1");
        customersResultLauncher.launch(customersIntent);


    }

    private void fillCustomerSubAccounts(int customer_id) {
        // The query unions a placeholder row with _id 0 and the customer's sub accounts, so the
        // spinner's item id is 0 for the placeholder and the sub account's _id otherwise.
        AtomicReference<SimpleCursorAdapter> subCustomersAdapter = new AtomicReference<>(GetDataManager().getAdapter(this,
                android.R.layout.simple_spinner_item,
                new String[]{"sub_account"},
                new int[]{android.R.id.text1},
                "select 0 as _id, 'ქვე ანგარიში' as sub_account " +
                        "union select _id, sub_account from subcustomers where customer_id="
                        + customer_id));
        // the spinner is shown only when the customer has sub accounts besides the placeholder row
        if (subCustomersAdapter.get().getCount() > 1) {
            subAccount.setVisibility(View.VISIBLE);
            subCustomersAdapter.get().setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            subAccount.setAdapter(subCustomersAdapter.get());
        }
        else subAccount.setVisibility(View.GONE);


    }

    private void refreshSum() {
        Double full_sum = 0.0;
        // Sums amount over every row: 10.5 and 4.25 give 14.75 before formatting; a non-numeric
        // amount throws NumberFormatException.
        for (HashMap<String, Object> hm : array) full_sum += Double.parseDouble(hm.get("amount").toString());

        FullSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + df.format(full_sum));
    }

    private ArrayList<HashMap<String, Object>> getData() {

        // A hidden spinner may still hold the previous customer's sub accounts, so it sends none (0).
        int customer_sub_account = subAccount.getVisibility() == View.VISIBLE ? (int) subAccount.getSelectedItemId() : 0;

        SyncModule sm = new SyncModule(GetDataManager(), LottoCustomerSalesActivity.this);
        // Runs on the worker thread and sends the text of both date fields as the range.
        return sm.getLottoCustomerSalesData(
                startDate.getText().toString(),
                endDate.getText().toString(),
                customerId, customer_sub_account);
    }

    public void loadData() {
        if (customerId == 0)
            return;
        Handler uiHandler = new Handler(Looper.getMainLooper());
        // A new single-thread executor is created on every refresh and is shut down once its task is queued.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progress = DialogsForAll.getProgressDialog(this, true);
        progress.show();
        executor.execute(() -> {
            // array is replaced even by a null result; the list then keeps its old adapter and
            // only the toast is shown.
            array = getData();

            uiHandler.post(() -> {
                progress.dismiss();
                if (array != null) {
                    // The four keys fill the four row views in the same order.
                    String[] from = {"code", "name", "quantity", "amount"};
                    int[] to = {R.id.id_list_products_item_name, R.id.id_list_products_item_code,
                            R.id.id_list_products_item_bort_rest, R.id.id_list_products_item_store_rest};

                    SimpleAdapter sim_adapter = new SimpleAdapter(this, array,
                            R.layout.list_storeorder_products, from, to);
                    lv.setAdapter(sim_adapter);
                    refreshSum();


                } else {
                    Toast.makeText(this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();

                }

            });
        });
        // shutdown does not cancel the queued task; it lets it run and then ends the thread.
        executor.shutdown();


    }
}
