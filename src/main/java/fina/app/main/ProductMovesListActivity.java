/*
 * Shows the product move documents dated on one chosen day, with their total, and lets the user
 * add, open, delete or send each one. onCreate sets up the number format and puts today's date in
 * filterDate. fillProductMoves then wires the list and starts loader 0, whose CursorDataLoader
 * runs getSqlQuery, and onLoadFinished hands the rows to the adapter and refreshes the total. A
 * picked date, a delete, a return from the editor and a finished send all end in onUpdateRow,
 * which restarts that loader so the query is rebuilt from the current filterDate.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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

public class ProductMovesListActivity extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView recyclerViewProductMoves;
    /**
     * Built in fillProductMoves; it holds the rows of the last load and supplies the total that
     * setSum prints.
     */
    BaseListAdapter baseListAdapter;
    /**
     * Number format for the total; its decimal count comes from the "round" parameter.
     */
    private DecimalFormat df;
    private TextView sumTxt;
    /**
     * The day being listed, always kept as yyyy-MM-dd because getSqlQuery compares it with the
     * date part of tdate and FilterByDate reads it back by fixed character positions.
     */
    String filterDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.productmoves);
        setHeaderTitle(getResources().getString(R.string.gadatanebi));
        recyclerViewProductMoves = findViewById(R.id.recyclerViewCustomerOrders);
        sumTxt = findViewById(R.id.txt_OperFullSum);

        int digits_after_comma = Functions.tryParse(GetDataManager().GetParamValue("round")).intValue();
        // English symbols fix the decimal separator as a dot whatever the device locale, and
        // grouping is off so no thousands separators appear.
        df = new DecimalFormat(Functions.getDecimaNumberZeros(digits_after_comma), new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);

        Calendar calendar = Calendar.getInstance();
        // The list starts on today's date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        filterDate = sdf.format(calendar.getTime());

        View buttonnew = findViewById(R.id.btn_add);
        buttonnew.setOnClickListener(view -> OnAddProductMove());
        fillProductMoves();
    }

    /**
     * Meant to run once per activity: each call adds another divider decoration, and it starts the
     * first load through initLoader.
     */
    private void fillProductMoves() {
        recyclerViewProductMoves.setHasFixedSize(true);
        recyclerViewProductMoves.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProductMoves.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductMoves.addItemDecoration(new DividerItemDecoration(recyclerViewProductMoves.getContext(), DividerItemDecoration.VERTICAL));
        // The click callback receives the generaldocs id of the tapped row, and the menu it builds
        // depends on that document's sync_status.
        baseListAdapter = new BaseListAdapter(new ArrayList<>(), "PRODUCT_MOVE", (id, pos) -> {
            final CharSequence[] items;
            int syncStatus = GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=?", new String[]{String.valueOf(id)});
            // A document with sync_status 1 is offered view, delete and close only; any other
            // status gets edit, delete, send and close.
            if (syncStatus == 1)
                items = new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)};
            else
                items = new CharSequence[]{getResources().getString(R.string.redaqtireba), getResources().getString(R.string.cashla), getResources().getString(R.string.gagzavna), getResources().getString(R.string.daxurva)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            builder.setItems(items, (dialog, item) -> {
                ListView lw = ((AlertDialog) dialog).getListView();
                // The chosen item is matched by its text against the string resources, not by its
                // position, because the two item arrays differ in length.
                String checkedItem = (String) lw.getItemAtPosition(item);
                if (checkedItem.contentEquals(getResources().getString(R.string.datvaliereba)) || checkedItem.contentEquals(getResources().getString(R.string.redaqtireba))) {
                    // Viewing and editing both open the same editor with this document id.
                    OnEditProductMove(id);
                } else if (checkedItem.contentEquals(getResources().getString(R.string.cashla))) {
                    new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                            .setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.diax), (dialog1, which) -> {
                                // The list is reloaded only when every delete step succeeded.
                                boolean res = OnDeleteProductMove(String.valueOf(id));
                                if (res) {
                                    onUpdateRow();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.ara), (dialog12, which) -> dialog12.cancel()).create().show();

                } else if (checkedItem.contentEquals(getResources().getString(R.string.gagzavna))) {
                    OnSyncSingleProductMove(id);
                } else {
                    // The close item, or any text that matches none of the branches above, just
                    // dismisses the menu.
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        });
        recyclerViewProductMoves.setAdapter(baseListAdapter);
        // Loader id 0 is the one that onUpdateRow restarts.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Joins each generaldocs row to its productsmove row and keeps those whose tdate date part
     * equals filterDate, newest first; the six columns are what getBaseListDataFromCursor
     * receives.
     */
    private String getSqlQuery() {
        return "select t0._id,t0.tdate,t1.to_store," +
                "t1.amount,t0.sync_status,t1.wabel_num from generaldocs as t0 " +
                "inner join productsmove as t1 on t1.general_id=t0._id where strftime('%Y-%m-%d',t0.tdate)=" +
                "'" + filterDate + "' order by t0.tdate desc";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_operation_date) {
            FilterByDate();
            return true;
        }
        return false;
    }

    /**
     * Called after each load so the total matches the rows on screen.
     */
    private void setSum() {
        double fullSum = baseListAdapter.getSum();
        sumTxt.setText(String.format("%s %s", getResources().getString(R.string.grid_full_sum_title_2), df.format(fullSum)));
    }

    /**
     * restartLoader, unlike initLoader, drops the old loader and calls onCreateLoader again, which
     * is how a new filterDate takes effect.
     */
    private void onUpdateRow() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private void FilterByDate() {
        int year = Integer.parseInt(filterDate.substring(0, 4));
        // DatePickerDialog counts months from 0, so the stored month is lowered by one here and
        // raised by one in the callback.
        int month = Integer.parseInt(filterDate.substring(5, 7)) - 1;
        int day = Integer.parseInt(filterDate.substring(8, 10));
        DatePickerDialog mDatePickerDialog = new DatePickerDialog(this, R.style.FinaAlertDialog, (datePicker, year1, monthOfYear, dayOfMonth) -> {

            String year1_s = String.valueOf(year1);
            String month_s = String.valueOf(monthOfYear + 1);
            // Month and day are padded to two digits to keep the yyyy-MM-dd shape; for example
            // monthOfYear 2 becomes "3" and then "03", and day 7 becomes "07".
            if (month_s.length() < 2) month_s = "0" + month_s;
            String day_s = String.valueOf(dayOfMonth);
            if (day_s.length() < 2) day_s = "0" + day_s;
            filterDate = year1_s + "-" + month_s + "-" + day_s;
            onUpdateRow();

        }, year, month, day);
        mDatePickerDialog.show();
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts; any
     * result from the editor, whatever its code, triggers a reload.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onUpdateRow());

    private void OnEditProductMove(long id) {
        Intent intent = new Intent(this, ProductMoveActivity.class);
        intent.putExtra("general_id", id);
        activityResultLauncher.launch(intent);
    }

    private void OnAddProductMove() {
        Intent intent = new Intent(this, ProductMoveActivity.class);
        // A new document is opened with the "fromlist" flag instead of a "general_id".
        intent.putExtra("fromlist", "1");
        activityResultLauncher.launch(intent);
    }

    /**
     * Deletes one product move document in one transaction, dependent rows first and the
     * generaldocs row last; at the first failed delete it ends the transaction without marking it
     * successful, so the deletes already made are not committed, and returns false.
     */
    private boolean OnDeleteProductMove(String id) {
        GetDataManager().m_DataBase.beginTransaction();
        // The productsmove row's own _id is read before that row is deleted, because the
        // productsout_rest rows are keyed by it together with operation "2".
        String toDeleteProductMoveId = String.valueOf(GetDataManager().GetIntegerValue("select _id from productsmove where general_id=?", new String[]{id}));

        boolean res = GetDataManager().ExecuteDeleteSql("productsout_rest", "out_id=? and operation=?",
                new String[]{toDeleteProductMoveId, "2"});
        if (!res) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        res = GetDataManager().ExecuteDeleteSql("productsmove", "general_id=?", new String[]{id});
        if (!res) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        res = GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{id});
        if (!res) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        res = GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?", new String[]{id});
        if (!res) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // Reached only when all four deletes succeeded, so the whole deletion is committed
        // together.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * Sends one document on a background thread while a progress dialog shows; the handler brings
     * the reply back to the main thread, where the dialog is dismissed and the toasts and database
     * update run.
     */
    private void OnSyncSingleProductMove(long docId) {
        Handler handler = new Handler(Looper.getMainLooper());
        // A new single-thread executor is made for each send and is shut down once its task is queued.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();

        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            // The long id is narrowed to int for the sync call.
            String wabel_num = syncModule.SyncSingleProductMove((int) docId);
            handler.post(() -> {
                progressDialog.dismiss();
                // A null or blank reply counts as a failed send.
                if (wabel_num!=null && !wabel_num.trim().isEmpty()) {
                    // a reply ending with "." is a message to show; anything else is the waybill number ("-1" for none)
                    if(wabel_num.trim().endsWith(".")){
                        Toast.makeText(this, wabel_num, Toast.LENGTH_LONG).show();
                    }else {
                        // For example a reply of "-1" becomes an empty string, so
                        // onUpdateAfterSync marks the document as sent but stores no waybill
                        // number.
                        String wabNum = wabel_num.contentEquals("-1") ? "" : wabel_num;
                        Toast.makeText(this, getString(R.string.atvirtva_shesrulda), Toast.LENGTH_LONG).show();
                        onUpdateAfterSync(wabNum, docId);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
                }
            });
        });
        // shutdown does not cancel the task already queued; it only lets the thread end once that
        // task finishes.
        executor.shutdown();
    }

    /**
     * Sets sync_status to 1, which switches the row's menu to the view set, stores the waybill
     * number when one came back, then reloads.
     */
    private void onUpdateAfterSync(String wabel_num, long docId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_status", 1);
        GetDataManager().ExecuteUpdateSql("generaldocs", contentValues, "_id=" + docId);
        if (!wabel_num.isEmpty()) {
            // Cleared so sync_status is not also written into the productsmove row.
            contentValues.clear();
            contentValues.put("wabel_num", wabel_num);
            GetDataManager().ExecuteUpdateSql("productsmove", contentValues, "general_id=" + docId);
        }
        onUpdateRow();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Runs on the first initLoader and on each restart; the query string is built at this
        // point, so it uses whatever filterDate holds then.
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // The cursor is turned into list items before the total is taken from the adapter.
        baseListAdapter.refreshData(GetDataManager().getBaseListDataFromCursor(cursor));
        setSum();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Empties the list when the loader's cursor is released, so the adapter keeps no rows from
        // it.
        baseListAdapter.refreshData(new ArrayList<>());
    }
}
