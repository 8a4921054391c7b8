/*
 * Lists the customer inventory documents for a single day from the local database, loaded through
 * a CursorDataLoader into a RecyclerView, with their total shown below. The loader's SQL is built
 * from filterDate each time the loader is created, and the loader is restarted after a new date is
 * picked, a delete succeeds, a send succeeds or the edit screen returns. Tapping a row shows a
 * menu whose entries depend on the document's sync_status and the operDelete parameter. Sending
 * runs SyncModule on a worker thread; on success, the document is marked with sync_status 1 and
 * the list reloads.
 */
package fina.app.main;

import adapters.BaseListAdapter;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.CursorDataLoader;
import utils.DialogsForAll;
import utils.Functions;

public class CustomerInventoryListActivity extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView recyclerViewCustomerInventories;
    private TextView sumTxt;
    /**
     * The date of the shown documents in yyyy-MM-dd form, starting at today; FilterByDate reads it
     * by fixed character positions, so it must keep that shape.
     */
    String filterDate;
    private DecimalFormat df;
    BaseListAdapter baseListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customerinventories);

        setHeaderTitle(getResources().getString(R.string.myidvelis_agcerebi));
        recyclerViewCustomerInventories = findViewById(R.id.recyclerViewCustomerInventories);
        sumTxt = findViewById(R.id.txt_OperFullSum);
        int mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound), new DecimalFormatSymbols(Locale.ENGLISH));
        // Grouping is turned off so totals print without thousands separators.
        df.setGroupingUsed(false);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        filterDate = dateFormat.format(calendar.getTime());
        findViewById(R.id.btn_add).setOnClickListener((v) -> {
            OnNewCustomerInventory();
        });
        OnCustomerInventoriesFill();
    }

    private void OnCustomerInventoriesFill() {
        recyclerViewCustomerInventories.setHasFixedSize(true);
        recyclerViewCustomerInventories.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewCustomerInventories.setItemAnimator(new DefaultItemAnimator());
        recyclerViewCustomerInventories.addItemDecoration(new DividerItemDecoration(recyclerViewCustomerInventories.getContext(), DividerItemDecoration.VERTICAL));

        // The adapter starts empty and is filled by onLoadFinished.
        baseListAdapter = new BaseListAdapter(new ArrayList<>(),
                "CUSTOMER_INVENTORY", (gen_id, pos) -> {
                    final CharSequence[] items;
                    // Deleting is offered only when the operDelete parameter is exactly "1".
                    boolean delPer = (GetDataManager().GetParamValue("operDelete").contentEquals("1"));
                    int sync_status = GetDataManager().GetIntegerValue(
                            "select sync_status from generaldocs where _id=? limit 1", new String[]{String.valueOf(gen_id)});
                    // sync_status 1 marks an already sent document: it can only be viewed (and
                    // possibly deleted), while an unsent one can be edited and sent; this yields
                    // four possible menus.
                    if (sync_status == 1) {
                        if (delPer)
                            items = new CharSequence[]{getResources().getString(R.string.datvaliereba),
                                    getResources().getString(R.string.cashla),
                                    getResources().getString(R.string.daxurva)};
                        else
                            items = new CharSequence[]{getResources().getString(R.string.datvaliereba),
                                    getResources().getString(R.string.daxurva)};
                    } else if (delPer)
                        items = new CharSequence[]{getResources().getString(R.string.redaqtireba),
                                getResources().getString(R.string.cashla),
                                getResources().getString(R.string.gagzavna),
                                getResources().getString(R.string.daxurva)};
                    else
                        items = new CharSequence[]{getResources().getString(R.string.redaqtireba),
                                getResources().getString(R.string.gagzavna),
                                getResources().getString(R.string.daxurva)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomerInventoryListActivity.this, R.style.FinaAlertDialog);
                    builder.setCancelable(true);
                    builder.setItems(items, (dialog, item) -> {
                        final AlertDialog alert = (AlertDialog) dialog;
                        String itemName = (String) alert.getListView().getItemAtPosition(item);

                        // Viewing and editing both open the same document screen with the same id.
                        if (itemName.contentEquals(getResources().getString(R.string.datvaliereba))
                                || itemName.contentEquals(getResources().getString(R.string.redaqtireba))) {
                            OnEditCustomerInventory(gen_id);
                        } else if (itemName.contentEquals(getResources().getString(R.string.cashla))) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomerInventoryListActivity.this, R.style.FinaAlertDialog);

                            alertDialogBuilder.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri));
                            alertDialogBuilder
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.diax), (dialog1, which) -> {
                                        // The list reloads only when all three deletes succeed.
                                        if (OnDeleteCustomerInventory(String.valueOf(gen_id)))
                                            onUpdateRow();
                                    })
                                    .setNegativeButton(getResources().getString(R.string.ara), (dialog1, id2) -> dialog1.cancel());

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        } else if (itemName.contentEquals(getResources().getString(R.string.gagzavna))) {
                            // The long document id is narrowed to int for the sync call.
                            OnSyncSingleCustomerInventory((int) gen_id);
                        } else {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                });
        recyclerViewCustomerInventories.setAdapter(baseListAdapter);
        // initLoader reuses an existing loader with id 0 if there is one, so a new date needs
        // restartLoader rather than this call.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private String getSqlQuery() {
        // strftime reduces tdate to its date part, so documents at any time of filterDate match;
        // filterDate is concatenated directly into the SQL.
        return
                "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,'' as addit from generaldocs as t0 "
                        + " inner join customerinventory as t1 on t1.general_id=t0._id "
                        + " inner join customers as t2 on t2._id=t0.cont_id where strftime('%Y-%m-%d',t0.tdate)='" + filterDate + "'"
                        + " order by t0.tdate desc";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_operation_date:
                FilterByDate();
                return true;
            default:
                return false;
        }
    }

    /**
     * Sums the rows the adapter currently holds; it is called after every load so the total
     * follows the filter.
     */
    private void setSum() {
        double sum = baseListAdapter.getSum();
        sumTxt.setText(String.format("%s %s", getResources().getString(R.string.grid_full_sum_title_2), df.format(sum)));
    }

    private void onUpdateRow() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private void FilterByDate() {
        int year = Integer.parseInt(filterDate.substring(0, 4));
        // DatePickerDialog months are zero-based, so "-07-" becomes 6 here and the listener adds 1
        // back.
        int month = Integer.parseInt(filterDate.substring(5, 7)) - 1;
        int day = Integer.parseInt(filterDate.substring(8, 10));
        DatePickerDialog.OnDateSetListener mDateSetListener = (view, year1, month1, dayOfMonth) -> {
            // Month and day are zero-padded to match strftime's output; month1 2 and day 5 give
            // "-03-05".
            filterDate = year1 + "-" + ((month1 + 1) < 10 ? "0" + (month1 + 1) : (month1 + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
            onUpdateRow();
        };
        DatePickerDialog dialog = new DatePickerDialog(this, R.style.FinaAlertDialog, mDateSetListener, year, month, day);
        dialog.show();
    }


    private void OnEditCustomerInventory(long gen_id) {
        Intent intent = new Intent(this, CustomerInventoryActivity.class);
        intent.putExtra("general_id", gen_id);
        activityResultLauncher.launch(intent);
    }

    private void OnNewCustomerInventory() {
        Intent intent = new Intent(this, CustomerInventoryActivity.class);
        intent.putExtra("fromlist", "1");
        activityResultLauncher.launch(intent);
    }

    private boolean OnDeleteCustomerInventory(String gen_id) {
        // The three deletes share one transaction, child tables first; if any fails, the
        // transaction ends without being marked successful, so earlier deletes are rolled back.
        GetDataManager().m_DataBase.beginTransaction();

        if (!GetDataManager().ExecuteDeleteSql("customerinventory", "general_id=?", new String[]{gen_id})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{gen_id})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if (!GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?", new String[]{gen_id})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    private void OnSyncSingleCustomerInventory(int gen_id) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressAlertDialog = DialogsForAll.getProgressDialog(CustomerInventoryListActivity.this, true);
        progressAlertDialog.show();
        executor.execute(() -> {
            SyncModule sync = new SyncModule(GetDataManager(), getApplicationContext());
            // Runs on the worker thread; only the boolean result is passed to the main thread.
            boolean resSync = sync.SyncSingleCustomerInventory(gen_id);
            handler.post(() -> {
                progressAlertDialog.dismiss();
                if (resSync) {
                    Toast.makeText(CustomerInventoryListActivity.this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
                    // Marks the document as sent locally, which also changes its menu to the
                    // view-only set.
                    onUpdateAfterSync(gen_id);
                } else
                    Toast.makeText(CustomerInventoryListActivity.this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            });
        });
        executor.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            onUpdateRow();
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts; any result,
     * cancel included, reloads the list.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onUpdateRow());

    private void onUpdateAfterSync(long gen_id) {
        ContentValues cv = new ContentValues();
        cv.put("sync_status", 1);
        // The where clause is built by concatenating the numeric id.
        GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=" + gen_id);
        onUpdateRow();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
        // The SQL is captured when the loader is created, so a new filterDate takes effect only
        // through restartLoader.
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // Each finished query replaces the adapter's rows, and the total is then recomputed from
        // them.
        baseListAdapter.refreshData(GetDataManager().getBaseListDataFromCursor(cursor));
        setSum();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Empties the list when the loader's cursor is released.
        baseListAdapter.refreshData(new ArrayList<>());
    }
}
