/*
 * Lists store orders for one day, reading generaldocs rows joined to storeorders through a cursor
 * loader, and shows their total amount under the list. The day starts as today and is changed with
 * a date picker. A date change, any return from StoreOrderActivity, a confirmed delete and a
 * successful send each restart loader 0, which rebuilds the SQL from filterDate. Tapping a row
 * opens a menu whose choices depend on that row's sync_status and the operDelete parameter.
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
import android.widget.ListView;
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

public class StoreOrdersListActivity extends FinaBaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Receives the rows from each finished load and supplies the total that setSum shows.
     */
    BaseListAdapter baseListAdapter;

    private RecyclerView recyclerViewStoreOrders;
    private TextView sumTxt;
    /**
     * Formats the total, with the number of decimals taken from the "round" parameter in onCreate.
     */
    private DecimalFormat df;
    /**
     * Day being shown, as yyyy-MM-dd text; getSqlQuery compares against it and FilterByDate reads
     * its parts back by fixed offsets.
     */
    String filterDate;

    /**
     * Registered as a field initializer so registration happens before the activity starts. Every
     * result, including a cancel, reloads the list because onUpdateRow ignores the result.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onUpdateRow()
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storeorders);
        setHeaderTitle(getString(R.string.shekvetebi_sawyobshi));

        recyclerViewStoreOrders = findViewById(R.id.recyclerViewStoreOrders);
        sumTxt = findViewById(R.id.txt_OperFullSum);

        // The "round" parameter sets the decimal places used when the total is formatted.
        int round = Functions.tryParse(GetDataManager().GetParamValue("round")).intValue();
        // English symbols keep '.' as the decimal separator whatever the device locale is.
        df = new DecimalFormat(Functions.getDecimaNumberZeros(round), new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);

        Calendar calendar = Calendar.getInstance();
        // This pattern must match the strftime('%Y-%m-%d') filter in getSqlQuery and the substring
        // offsets in FilterByDate.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        filterDate = simpleDateFormat.format(calendar.getTime());

        findViewById(R.id.btn_add).setOnClickListener(view -> {
            OnNewCustomerOrder();
        });

        CustomerOrdersFill();
    }

    private void CustomerOrdersFill() {
        recyclerViewStoreOrders.setHasFixedSize(true);
        recyclerViewStoreOrders.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewStoreOrders.setItemAnimator(new DefaultItemAnimator());
        recyclerViewStoreOrders.addItemDecoration(new DividerItemDecoration(recyclerViewStoreOrders.getContext(), DividerItemDecoration.VERTICAL));
        // The row callback receives the clicked row's id, which the menu actions use as the
        // generaldocs _id.
        baseListAdapter = new BaseListAdapter(new ArrayList<>(), "STORE_ORDER", (id, position) -> {

            boolean allowDelete = this.GetDataManager().GetParamValue("operDelete").contentEquals("1");
            // sync_status 1 marks an order as already sent; onUpdateAfterSync sets that value
            // after a successful send.
            boolean isSynced = this.GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1", new String[]{String.valueOf(id)}) == 1;

            CharSequence[] dialog_list;
            // Sent orders can only be viewed (R.string.datvaliereba); unsent ones get
            // R.string.redaqtireba and a send item (R.string.gagzavna). The delete item appears
            // only when operDelete is "1".
            if(isSynced) {
                dialog_list = allowDelete
                        ? new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.cashla), getString(R.string.daxurva)}
                        : new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.daxurva)};
            }
            else {
                dialog_list = allowDelete
                        ? new CharSequence[]{getString(R.string.redaqtireba), getString(R.string.cashla), getString(R.string.gagzavna), getString(R.string.daxurva)}
                        : new CharSequence[]{getString(R.string.redaqtireba), getString(R.string.gagzavna), getString(R.string.daxurva)};
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            builder.setItems(dialog_list, (dialog, item_id) -> {
                AlertDialog alert = (AlertDialog) dialog;
                ListView lw = alert.getListView();
                // The choice is found by comparing the tapped label with the resource strings,
                // because the item index differs between the four menu variants.
                String operation = (String) lw.getItemAtPosition(item_id);

                // Viewing and editing both open the same order screen; the launcher reloads the
                // list when that screen returns.
                if(operation.contentEquals(getString(R.string.datvaliereba)) || operation.contentEquals(getString(R.string.redaqtireba))) {
                    OnEditCustomerOrder(id);
                }
                else if(operation.contentEquals(getResources().getString(R.string.cashla))) {
                    // Deleting asks for confirmation first; the list reloads only if every delete
                    // step succeeds.
                    new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                            .setMessage(getString(R.string.caishalos_axnishnuli_chanaceri)).setCancelable(true)
                            .setPositiveButton(R.string.diax, (dialog1, i) -> {
                                if (OnDeleteCustomerOrder(String.valueOf(id))) {
                                    onUpdateRow();
                                }
                            })
                            .setNegativeButton(R.string.ara, (dialog12, i) -> dialog12.cancel())
                            .create()
                            .show();
                }
                else if(operation.contentEquals(getString(R.string.gagzavna))) {
                    OnSyncSingleCustomerOrder((int) id);
                }
                else {
                    // Only the close item (R.string.daxurva) reaches this branch.
                    dialog.cancel();
                }
            });
            builder.create().show();
        });
        recyclerViewStoreOrders.setAdapter(baseListAdapter);
        // Loader id 0 is shared with onUpdateRow; initLoader reuses an existing loader, for
        // example after a rotation, instead of querying again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private String getSqlQuery() {
        // The inner join keeps only documents that have a storeorders row. The date filter
        // compares just the day part of tdate, and rows come newest first.
        String select_sql = "select t0._id,t0.tdate,t1.store_name AS name,t1.amount,t0.sync_status, '' as addit " +
                "from generaldocs as t0 " +
                "inner join storeorders as t1 on t1.general_id=t0._id " +
                "where strftime('%Y-%m-%d',t0.tdate)='" + filterDate + "' " +
                "order by t0.tdate desc";
        return select_sql;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_operation_date) {
            FilterByDate();
            return true;
        } else if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called after each load so the total always matches the rows that are shown.
     */
    private void setSum() {
        double fullSum = baseListAdapter.getSum();
        sumTxt.setText(String.format("%s %s", getString(R.string.grid_full_sum_title_2), df.format(fullSum)));
    }

    private void onUpdateRow() {
        // Restarting makes onCreateLoader run again, so the query picks up the current filterDate.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private void FilterByDate() {
        // Opens the picker on the shown day; the month is reduced by one because DatePickerDialog
        // counts months from 0.
        int year = Integer.parseInt(filterDate.substring(0, 4));
        int month = Integer.parseInt(filterDate.substring(5, 7)) - 1;
        int day = Integer.parseInt(filterDate.substring(8, 10));

        DatePickerDialog.OnDateSetListener in_OnDateSetListener = (view, year_1, monthOfYear, dayOfMonth) -> {
            // Rebuilds yyyy-MM-dd with zero padding; for example, monthOfYear 2 and dayOfMonth 7
            // give "-03-07", so the offsets above still match.
            filterDate = year_1
                    + "-"
                    + ((monthOfYear + 1 < 10) ? "0" + (monthOfYear + 1) : monthOfYear + 1)
                    + "-"
                    + ((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth);
            onUpdateRow();
        };

        DatePickerDialog pic = new DatePickerDialog(this, R.style.FinaAlertDialog, in_OnDateSetListener, year, month, day);
        pic.show();
    }

    /**
     * Marks the document as sent, so the next tap on it shows the menu without edit and send.
     */
    private void onUpdateAfterSync(long gen_id) {
        ContentValues cv = new ContentValues();
        cv.put("sync_status", 1);
        this.GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=" + gen_id);
        onUpdateRow();
    }

    /**
     * Deletes the order's storeorders, productsflow and generaldocs rows inside one transaction. A
     * failed step returns false before setTransactionSuccessful, so the transaction ends without
     * being marked successful.
     */
    private boolean OnDeleteCustomerOrder(String idvalue){
        this.GetDataManager().m_DataBase.beginTransaction();

        if(!this.GetDataManager().ExecuteDeleteSql("storeorders", "general_id=?", new String[]{idvalue})){
            this.GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if(!this.GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{idvalue})){
            this.GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if(!this.GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?", new String[]{idvalue})){
            this.GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        this.GetDataManager().m_DataBase.setTransactionSuccessful();
        this.GetDataManager().m_DataBase.endTransaction();

        return true;
    }

    private void OnNewCustomerOrder() {
        final Intent in = new Intent(this, StoreOrderActivity.class);
        // The "fromlist" extra is passed only for new orders; edits pass "general_id" instead.
        in.putExtra("fromlist", "1");
        activityResultLauncher.launch(in);
    }

    private void OnEditCustomerOrder(long gen_id) {
        final Intent in = new Intent(this, StoreOrderActivity.class);
        in.putExtra("general_id", gen_id);

        activityResultLauncher.launch(in);
    }

    /**
     * Sends one order on a background thread while a progress dialog is shown. The result is
     * handled on the main thread because it touches views and the database helper.
     */
    private void OnSyncSingleCustomerOrder(int gen_id) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // A new single-thread executor is made for each send. Calling shutdown after execute still
        // lets the queued task run, but no further tasks are accepted.
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        AlertDialog loaderDialog = DialogsForAll.getProgressDialog(this, true);
        loaderDialog.show();

        executorService.execute(() -> {
            SyncModule syncModule = new SyncModule(this.GetDataManager(), this.getApplicationContext());
            boolean result = syncModule.SyncSingleStoreOrder(gen_id);
            mainHandler.post(() -> {
                loaderDialog.dismiss();
                if(result) {
                    Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
                    // The local sync_status is changed only after the send module reports success.
                    onUpdateAfterSync(gen_id);
                }
                else {
                    Toast.makeText(this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
            });
        });
        executorService.shutdown();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Runs the SQL built from filterDate at the moment the loader is created.
        return new CursorDataLoader(this, this.GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The cursor rows are converted into the adapter's list, and the shown total is then
        // recalculated.
        baseListAdapter.refreshData(this.GetDataManager().getBaseListDataFromCursor(data));
        setSum();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Clears the list when the loader's cursor is released.
        baseListAdapter.refreshData(new ArrayList<>());
    }
}
