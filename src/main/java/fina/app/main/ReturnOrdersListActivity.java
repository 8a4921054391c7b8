/*
 * Shows the return order documents dated on one chosen day, each with its customer name, plus
 * their total, and lets the user add, open, delete or send each one. onCreate sets the number
 * format and puts today's date in filterDate. ReturnOrdersFill then wires the list and starts
 * loader 0, whose CursorDataLoader runs getSqlQuery, and onLoadFinished fills the adapter and the
 * total. A picked date, a delete, a return from the editor and a successful send all call
 * onUpdateRow, which restarts the loader so the query is rebuilt from the current filterDate.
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

public class ReturnOrdersListActivity extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView recyclerViewReturnOrders;
    /**
     * Holds the rows of the last load and gives the total shown by setSum.
     */
    BaseListAdapter baseListAdapter;
    private TextView sumTxt;
    /**
     * Formats the total with the decimal count taken from the "round" parameter.
     */
    private DecimalFormat df;
    /**
     * The day being listed, kept as yyyy-MM-dd because getSqlQuery matches it against the date
     * part of tdate and FilterByDate reads it back by fixed positions.
     */
    String filterDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_orders_list);
        setHeaderTitle(getResources().getString(R.string.dabrunebis_shekvetebi));
        recyclerViewReturnOrders = findViewById(R.id.recyclerViewReturnOrders);
        sumTxt = findViewById(R.id.txt_OperFullSum);

        int digits_after_comma = Functions.tryParse(GetDataManager().GetParamValue("round")).intValue();
        // English symbols keep a dot as the decimal separator on any locale, and grouping is off
        // so no thousands separators are added.
        df = new DecimalFormat(Functions.getDecimaNumberZeros(digits_after_comma), new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The list opens on today's date.
        filterDate = sdf.format(calendar.getTime());

        View buttonnew = findViewById(R.id.btn_add);
        buttonnew.setOnClickListener(view -> OnNewReturnOrder());
        ReturnOrdersFill();
    }

    /**
     * Meant to run once: each call adds another divider decoration, and it starts the first load
     * with initLoader.
     */
    private void ReturnOrdersFill() {
        recyclerViewReturnOrders.setHasFixedSize(true);
        recyclerViewReturnOrders.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewReturnOrders.setItemAnimator(new DefaultItemAnimator());
        recyclerViewReturnOrders.addItemDecoration(new DividerItemDecoration(recyclerViewReturnOrders.getContext(), DividerItemDecoration.VERTICAL));
        baseListAdapter = new BaseListAdapter(new ArrayList<>(), "RETURN_ORDER", (id, pos) -> {
            // Delete items appear only when the "operDelete" parameter is exactly "1"; any other
            // value hides them from every menu.
            boolean isDelete = GetDataManager().GetParamValue("operDelete").contentEquals("1");
            final CharSequence[] items;
            int syncStatus = GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1", new String[]{String.valueOf(id)});
            // sync_status 1 or 2 gives a view item and no send item, and 1 with deletes allowed
            // also lists dabruneba; any other status gives edit and send. For example, sync_status
            // 0 with deletes allowed yields edit, delete, send and close.
            if (syncStatus == 1)
                items = isDelete ? new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.dabruneba), getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)}
                        : new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.daxurva)};
            else if (syncStatus == 2)
                items = isDelete ? new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)}
                        : new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.daxurva)};
            else
                items = isDelete ? new CharSequence[]{getResources().getString(R.string.redaqtireba), getResources().getString(R.string.cashla), getResources().getString(R.string.gagzavna), getResources().getString(R.string.daxurva)}
                        :new CharSequence[]{getResources().getString(R.string.redaqtireba), getResources().getString(R.string.gagzavna), getResources().getString(R.string.daxurva)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            builder.setItems(items, (dialog, item) -> {
                ListView lw = ((AlertDialog) dialog).getListView();
                // Matched by text against the string resources, since an item's position differs
                // among the six possible arrays.
                String checkedItem = (String) lw.getItemAtPosition(item);
                if (checkedItem.contentEquals(getResources().getString(R.string.datvaliereba)) || checkedItem.contentEquals(getResources().getString(R.string.redaqtireba))) {
                    // View and edit open the same editor with this id.
                    OnEditReturnOrder(id);
                } else if (checkedItem.contentEquals(getResources().getString(R.string.cashla))) {
                    new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                            .setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.diax), (dialog1, which) -> {
                                // Reloads only when every step of the delete succeeded.
                                boolean res = OnDeleteReturnOrder(String.valueOf(id));
                                if (res) {
                                    onUpdateRow();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.ara), (dialog12, which) -> dialog12.cancel()).create().show();

                } else if (checkedItem.contentEquals(getResources().getString(R.string.gagzavna))) {
                    // The long id is narrowed to int for the send.
                    OnSyncSingleReturnOrder((int)id);
                } else {
                    // The close item, and any item whose text matches none of the branches above,
                    // just dismisses the menu.
                    dialog.cancel();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        });
        recyclerViewReturnOrders.setAdapter(baseListAdapter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Lists each generaldocs row with its returnorder row and the customer named by cont_id, for
     * the day in filterDate, newest first; the inner joins drop a document lacking either match.
     * The sixth column is an empty literal so rows keep the same six-column shape as the product
     * move list.
     */
    private String getSqlQuery() {
        return "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,'' as addit " +
                "from generaldocs as t0 " +
                "inner join returnorder as t1 on t1.general_id=t0._id " +
                "inner join customers as t2 on t2._id=t0.cont_id where strftime('%Y-%m-%d',t0.tdate)=" +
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

    private void setSum() {
        double fullSum = baseListAdapter.getSum();
        sumTxt.setText(String.format("%s %s", getResources().getString(R.string.grid_full_sum_title_2), df.format(fullSum)));
    }

    private void onUpdateRow() {
        // restartLoader makes the loader call onCreateLoader again, so a changed filterDate takes
        // effect; initLoader would reuse the existing loader.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private void FilterByDate() {
        int year = Integer.parseInt(filterDate.substring(0, 4));
        // DatePickerDialog months start at 0, hence the minus one here and the plus one in the
        // callback.
        int month = Integer.parseInt(filterDate.substring(5, 7)) - 1;
        int day = Integer.parseInt(filterDate.substring(8, 10));
        DatePickerDialog mDatePickerDialog = new DatePickerDialog(this, R.style.FinaAlertDialog, (datePicker, year1, monthOfYear, dayOfMonth) -> {

            String year1_s = String.valueOf(year1);
            String month_s = String.valueOf(monthOfYear + 1);
            // Padding keeps the yyyy-MM-dd shape: monthOfYear 10 gives "11" unchanged, while day 5
            // becomes "05".
            if (month_s.length() < 2) month_s = "0" + month_s;
            String day_s = String.valueOf(dayOfMonth);
            if (day_s.length() < 2) day_s = "0" + day_s;
            filterDate = year1_s + "-" + month_s + "-" + day_s;
            onUpdateRow();

        }, year, month, day);
        mDatePickerDialog.show();
    }

    /**
     * Sets sync_status to 1, which moves the document's menu to the view set without send, then
     * reloads.
     */
    private void onUpdateAfterSync(long docId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_status", 1);
        GetDataManager().ExecuteUpdateSql("generaldocs", contentValues, "_id=" + docId);
        onUpdateRow();
    }

    /**
     * Removes the document's returnorder and productsflow rows, then its generaldocs row, in one
     * transaction; at the first failed delete it ends the transaction without marking it
     * successful, so the deletes already made are not committed, and returns false.
     */
    private boolean OnDeleteReturnOrder(String id) {
        GetDataManager().m_DataBase.beginTransaction();

        boolean res = GetDataManager().ExecuteDeleteSql("returnorder", "general_id=?", new String[]{id});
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
        // Reached only when all three deletes succeeded.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * A field initializer, so it is registered before the activity starts, as
     * registerForActivityResult requires; every result from the editor, whatever its code, reloads
     * the list.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onUpdateRow());

    private void OnNewReturnOrder() {
        Intent intent = new Intent(this, ReturnOrderActivity.class);
        // A new order is opened with the "fromlist" flag instead of a "general_id".
        intent.putExtra("fromlist", "1");
        activityResultLauncher.launch(intent);
    }

    private void OnEditReturnOrder(long id) {
        Intent intent = new Intent(this, ReturnOrderActivity.class);
        intent.putExtra("general_id", id);
        activityResultLauncher.launch(intent);
    }

    /**
     * Sends one return order in the background under a progress dialog; the handler posts the
     * boolean result back to the main thread, which dismisses the dialog, shows a toast and on
     * success marks the document as sent.
     */
    private void OnSyncSingleReturnOrder(int docId) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Each send makes its own executor, which is shut down once its task has been handed over.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();

        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            boolean res = syncModule.SyncSingleReturnOrder(docId);
            handler.post(() -> {
                progressDialog.dismiss();
                if (res) {
                    Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
                    onUpdateAfterSync(docId);
                } else {
                    Toast.makeText(this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
            });
        });
        // shutdown leaves the queued send running and only lets the thread stop afterwards.
        executor.shutdown();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The query is built when the loader is created or restarted, so it reflects filterDate at
        // that moment.
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        baseListAdapter.refreshData(GetDataManager().getBaseListDataFromCursor(cursor));
        // The total is recomputed from the adapter right after its rows are replaced.
        setSum();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Clears the list when the loader's cursor is released, so no rows from it remain.
        baseListAdapter.refreshData(new ArrayList<>());
    }

}
