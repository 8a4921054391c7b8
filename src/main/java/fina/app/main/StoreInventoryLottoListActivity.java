/*
 * Lists the store inventory documents for one day (today at first) through a cursor loader that
 * joins generaldocs with storeinventory, and shows the adapter's total under the list. Tapping a
 * row opens a menu whose entries depend on the document's sync_status and on the operDelete
 * parameter. Creating and editing go to StoreInventoryLottoActivity through a result launcher,
 * deletion runs in one transaction, and realization or money-in do their database and SyncModule
 * work on a background executor before posting back to the main thread. Every refresh goes through
 * onUpdateRow, which restarts loader 0 so the query is rebuilt from the current filterDate.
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
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.CursorDataLoader;
import utils.DialogsForAll;
import utils.Functions;

public class StoreInventoryLottoListActivity extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Registered as a field initializer so it exists before the activity starts. The result is
     * ignored: any return from the launched screen, including a cancel, reloads the list.
     */
    ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onUpdateRow());
    private DecimalFormat df;
    private RecyclerView recyclerViewStoreInventories;
    /**
     * Always holds a yyyy-MM-dd string. getSqlQuery compares it with strftime('%Y-%m-%d', tdate),
     * and FilterByDate parses it by fixed character positions, so the format must not change.
     */
    String filterDate;
    BaseListAdapter baseListAdapter;
    private TextView sumTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_inventory_lotto_list);
        setHeaderTitle(getResources().getString(R.string.sawyobis_agwera));
        recyclerViewStoreInventories = findViewById(R.id.recyclerViewStoreInventories);
        sumTxt = findViewById(R.id.txt_OperFullSum);
        // English symbols keep the decimal separator a dot on every device locale. With grouping
        // off, the total is printed without thousands separators.
        int round = Functions.tryParse(GetDataManager().GetParamValue("round")).intValue();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        df = new DecimalFormat(Functions.getDecimaNumberZeros(round), decimalFormatSymbols);
        df.setGroupingUsed(false);

        Calendar calendar = Calendar.getInstance();
        // Starts the filter at the device's current date, in the same pattern that FilterByDate
        // later writes.
        filterDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

        findViewById(R.id.btn_add).setOnClickListener((v) -> OnNewStoreInventory());

        OnStoreInventoriesFill();
    }

    private void OnStoreInventoriesFill() {
        recyclerViewStoreInventories.setHasFixedSize(true);
        recyclerViewStoreInventories.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewStoreInventories.setItemAnimator(new DefaultItemAnimator());
        recyclerViewStoreInventories.addItemDecoration(new DividerItemDecoration(recyclerViewStoreInventories.getContext(), DividerItemDecoration.VERTICAL));
        // The list starts empty and is filled by onLoadFinished. The click callback receives the
        // generaldocs _id of the tapped row.
        baseListAdapter = new BaseListAdapter(new ArrayList<>(), "STORE_INVENTORY", (id, position) -> {
            // Deletion is offered only when the operDelete parameter is exactly "1".
            boolean allow_del = GetDataManager().GetParamValue("operDelete").contentEquals("1");
            int synced = GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1", new String[]{String.valueOf(id)});
            CharSequence[] items;
            // A sync_status of 1 (set locally by onUpdateAfterRealizec) gives datvaliereba and
            // tanxis_migeba. Any other value gives redaqtireba and realizacia. cashla is added
            // only when allow_del is true, and daxurva is always last.
            if (synced == 1) {
                items = allow_del ?
                        new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.tanxis_migeba), getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)} :
                        new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.tanxis_migeba), getResources().getString(R.string.daxurva)};
            }else{
                items = allow_del ?
                        new CharSequence[]{getResources().getString(R.string.redaqtireba), getResources().getString(R.string.realizacia), getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)} :
                        new CharSequence[]{getResources().getString(R.string.redaqtireba), getResources().getString(R.string.realizacia), getResources().getString(R.string.daxurva)};
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            builder.setItems(items, (dialog, item) -> {
                // The handler dispatches on the shown text, not the index, because the position of
                // each entry differs between the four arrays. daxurva falls through to the final
                // else and closes the dialog.
                String item_value = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(item);
                if(item_value.contentEquals(getResources().getString(R.string.datvaliereba)) || item_value.contentEquals(getResources().getString(R.string.redaqtireba))){
                    OnEditStoreInventory(id);
                }else if(item_value.contentEquals(getResources().getString(R.string.cashla))){
                    AlertDialog.Builder builderDelete = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
                    builderDelete.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri));
                    builderDelete.setCancelable(true);
                    builderDelete.setPositiveButton(getResources().getString(R.string.diax), (d, which) -> {
                        // The list is reloaded only when all deletes succeed. On failure nothing
                        // is shown to the user.
                        if(OnDeleteStoreInventory(String.valueOf(id))){
                            onUpdateRow();
                        }
                    });
                    builderDelete.setNegativeButton(getResources().getString(R.string.ara), (d, which) -> d.cancel());
                    builderDelete.create().show();
                }else if(item_value.contentEquals(getResources().getString(R.string.realizacia))){
                    onSendRealize((int) id);
                }else if(item_value.contentEquals(getResources().getString(R.string.tanxis_migeba))){
                    openMoneyIn((int) id);
                }else{
                    dialog.cancel();
                }
            });
            builder.create().show();
        });
        recyclerViewStoreInventories.setAdapter(baseListAdapter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * The inner join leaves out documents that have no storeinventory row. Rows are ordered newest
     * first. filterDate is inlined into the text, so the query must be rebuilt each time the
     * filter changes.
     */
    private String getSqlQuery(){
        return "select t0._id,t0.tdate,t1.store_name as name," +
                "t1.amount,t0.sync_status,'' as addit from generaldocs as t0 " +
                " inner join storeinventory as t1 on t1.general_id=t0._id " +
                " where strftime('%Y-%m-%d',t0.tdate)='"+filterDate+"' order by t0.tdate desc";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returning false for other items leaves them to default handling.
        if(id == android.R.id.home) {
            finish();
            return true;
        }else if(id == R.id.action_operation_date){
            FilterByDate();
            return true;
        }
        return false;
    }

    private void setSum(){
        // The total comes from the rows currently held by the adapter, so it must be recomputed
        // after every refreshData.
        double sum=baseListAdapter.getSum();
        sumTxt.setText(String.format("%s %s", getResources().getString(R.string.grid_full_sum_title_2), df.format(sum)));
    }

    private void onUpdateRow(){
        // restartLoader discards the old loader and calls onCreateLoader again, which picks up the
        // current filterDate. initLoader would reuse the existing query.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }
    private void FilterByDate(){
        // Reads characters 0–3 as the year, 5–6 as the month and 8–9 as the day. The month is
        // reduced by one because DatePickerDialog counts months from zero, so "03" becomes 2.
        int year = Integer.parseInt(filterDate.substring(0, 4));
        int month = Integer.parseInt(filterDate.substring(5, 7)) - 1;
        int day = Integer.parseInt(filterDate.substring(8, 10));
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.FinaAlertDialog, (view, year1, monthOfYear, dayOfMonth) -> {
            // Converts back to a 1-based month and zero-pads both parts. Picking month index 2 and
            // day 7 writes "-03-07" into filterDate.
            int curr_month = monthOfYear + 1;
            filterDate = year1 + "-" + ((curr_month < 10) ? "0" + curr_month : curr_month) + "-" + ((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth);
            onUpdateRow();
        }, year, month, day);
        datePickerDialog.show();

    }

    // Start New Intent
    private void OnEditStoreInventory(long id) {
        Intent intent = new Intent(this, StoreInventoryLottoActivity.class);
        intent.putExtra("general_id", id);
        // Launched through activityResultLauncher so the list reloads when the editor returns.
        activityResultLauncher.launch(intent);
    }
    private void OnNewStoreInventory() {
        Intent intent = new Intent(this, StoreInventoryLottoActivity.class);
        // Passes no general_id, unlike OnEditStoreInventory.
        intent.putExtra("fromlist", "1");
        activityResultLauncher.launch(intent);
    }
    private boolean OnDeleteStoreInventory(String id) {
        // The three deletes share one transaction: storeinventory rows, then productsflow rows,
        // then the generaldocs row. If any delete reports failure, endTransaction runs without
        // setTransactionSuccessful, so the earlier deletes are rolled back and false is returned.
        GetDataManager().m_DataBase.beginTransaction();
        if (!GetDataManager().ExecuteDeleteSql("storeinventory", "general_id=?", new String[]{id})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{id})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if (!GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?", new String[]{id})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    private void openMoneyIn(int id){

        SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
        // This lookup runs on the calling thread before the executor starts. The document's
        // cont_id is passed to GetCustomerIdByStoreId as the store id.
        int store_id=GetDataManager().GetIntegerValue("select cont_id from generaldocs where _id=? limit 1", new String[]{String.valueOf(id)});
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call creates a new single-thread executor that is shut down once its task is
        // submitted. The database
        // lookups run off the main thread, and the result is posted back through the main-looper
        // handler before the activity is started.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {

            //Background work here
            int customer_id=syncModule.GetCustomerIdByStoreId(store_id);
            // Values each product flow line at the productprices entry with price_id 3. The inner
            // join drops lines for products that have no such price row.
            double sum=GetDataManager().getDoubleValue("select SUM(t0.amount * pp.manual_val) from productsflow as t0 inner join productprices as pp on pp.product_id=t0.product_id and pp.price_id=3 where t0.general_id=?", new String[]{String.valueOf(id)});

            handler.post(() -> {
                //UI Thread work here
                HashMap<String, Object> data_map = new HashMap<>();
                // The map travels as the Serializable extra "dataInventory" under the keys "id"
                // and "amount".
                data_map.put("id", customer_id);
                data_map.put("amount", sum);

                Intent intent = new Intent(this, MoneyInActivity.class);
                intent.putExtra("dataInventory", data_map);
                startActivity(intent);
            });
        });
        executor.shutdown();


    }

    private void onSendRealize(int id){
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
        // The progress dialog is shown on the main thread before the work starts. It is dismissed
        // in the posted callback whether realization succeeds or fails.
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();

        executor.execute(() -> {
            //Background work here
            int store_id=GetDataManager().GetIntegerValue("select cont_id from generaldocs where _id=? limit 1", new String[]{String.valueOf(id)});
            // Both lookups and the realization call run off the main thread. Only the boolean
            // result is carried back to the handler.
            boolean result = syncModule.onRealizeStoreInventory(id, syncModule.GetCustomerIdByStoreId(store_id));

            handler.post(() -> {
                //UI Thread work here
                progressDialog.dismiss();
                if(result){
                    Toast.makeText(this, R.string.realizacia_warmatebit_moxerxda,Toast.LENGTH_LONG).show();
                    // On success the document is marked synced and the list reloads, so the row's
                    // menu switches to the synced entries.
                    onUpdateAfterRealizec(id);
                }else{
                    Toast.makeText(this, R.string.realizacia_ver_moxerxda,Toast.LENGTH_LONG).show();
                }
            });
        });
        // shutdown does not cancel the task already submitted. It only stops the executor from
        // accepting new tasks once that task ends.
        executor.shutdown();
    }
    private void onUpdateAfterRealizec(long id){
        ContentValues cvDoc=new ContentValues();
        cvDoc.put("sync_status",1);
        // Updates only the local sync_status, through a where clause built by concatenating the
        // id.
        GetDataManager().ExecuteUpdateSql("generaldocs", cvDoc,"_id="+id);
        onUpdateRow();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each new loader gets the query text built from filterDate at this moment.
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Converts the cursor into list rows, replaces the adapter data, and then recomputes the
        // total from those rows.
        baseListAdapter.refreshData(GetDataManager().getBaseListDataFromCursor(data));
        setSum();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the rows only. sumTxt keeps its last text until the next onLoadFinished.
        baseListAdapter.refreshData(new ArrayList<>());
    }
}
