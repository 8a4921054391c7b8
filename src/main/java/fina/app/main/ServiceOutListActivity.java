/*
 * Lists the service-out documents stored locally for one selected day, together with the day's
 * total. A loader runs the SQL built from filterDate, and onLoadFinished puts the rows into the
 * adapter and recomputes the sum. Every change goes through onUpdateRow, which restarts that
 * loader: picking a date, deleting, uploading, or returning from the editor. Tapping a row opens a
 * menu whose choices depend on the document's sync_status and the operDelete parameter. New and
 * existing documents are edited in ServiceOutActivity, launched for a result. Uploading a single
 * document runs on a background thread and, on success, sets its sync_status to 1.
 */
package fina.app.main;

import adapters.BaseListAdapter;

import android.app.Activity;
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

public class ServiceOutListActivity extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private RecyclerView recyclerViewServiceOuts;
    BaseListAdapter baseListAdapter;
    private TextView sumTxt;
    /**
     * Formats the total with the zero pattern derived from the "round" parameter; English symbols
     * force '.' as the decimal separator, and grouping is off so no thousands separators appear.
     */
    private DecimalFormat df;

    /**
     * Kept as a yyyy-MM-dd string, because getSqlQuery compares it to the day part of tdate and
     * FilterByDate reads it back by fixed substring positions.
     */
    String filterDate;
    /**
     * Only a RESULT_OK from ServiceOutActivity reloads the list and then may open the money-in
     * screen; cancelling the editor leaves the list as it was.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    onUpdateRow();
                    openMoneyIn();
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_outs);

        recyclerViewServiceOuts = findViewById(R.id.recyclerViewServiceOuts);
        sumTxt = findViewById(R.id.txt_OperFullSum);

        setHeaderTitle(getString(R.string.momsaxurebebi));
        String digs = Functions.getDecimaNumberZeros(Functions.tryParse(GetDataManager().GetParamValue("round")).intValue());
        df = new DecimalFormat(digs, new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd");

        // Starts at today's date, so the screen first shows only documents dated today.
        filterDate = df_date.format(c.getTime());


        findViewById(R.id.btn_add).setOnClickListener(v -> {
            ONewCustomerOrder();
        });

        ServicesOutFill();
    }

    private void ServicesOutFill() {

        recyclerViewServiceOuts.setHasFixedSize(true);
        recyclerViewServiceOuts.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewServiceOuts.setItemAnimator(new DefaultItemAnimator());

        recyclerViewServiceOuts.addItemDecoration(new DividerItemDecoration(recyclerViewServiceOuts.getContext(),DividerItemDecoration.VERTICAL));

        // Reads sync_status fresh from the database on every tap, so the menu reflects the latest
        // upload. Statuses 1 and 2 offer viewing only, while any other status offers editing and
        // sending. The delete entry appears in every case, but only when operDelete is "1".
        baseListAdapter = new BaseListAdapter(new ArrayList<>(),"SERVICE_OUT", (rowId, position) -> {
            boolean openOperDeletePerm = GetDataManager().GetParamValue("operDelete").contentEquals("1");
            int syncStatus = GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1", new String[]{String.valueOf(rowId)});
            CharSequence[] obj;

            if(syncStatus ==1)  //gagzavnili
                obj = openOperDeletePerm
                        ? new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.cashla),getString(R.string.daxurva)}
                        : new CharSequence[]{ getString(R.string.datvaliereba), getString(R.string.daxurva)};
            else if(syncStatus ==2)
                obj = openOperDeletePerm
                        ? new CharSequence[]{ getString(R.string.datvaliereba), getString(R.string.cashla),getString(R.string.daxurva)}
                        : new CharSequence[]{ getString(R.string.datvaliereba), getString(R.string.daxurva)};
            else
                obj = openOperDeletePerm
                            ? new CharSequence[]{ getString(R.string.redaqtireba),getString(R.string.cashla), getString(R.string.gagzavna), getString(R.string.daxurva)}
                            : new CharSequence[]{ getString(R.string.redaqtireba), getString(R.string.gagzavna), getString(R.string.daxurva)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            builder.setItems(obj ,(dialog, position2) -> {
                AlertDialog clickedAlertDialog = ((AlertDialog) dialog);
                // The choice is matched by the clicked item's text rather than its index, because
                // the lists differ in length. Viewing and editing both open the same editor with
                // the row id.
                String clickedText = (String) clickedAlertDialog.getListView().getItemAtPosition(position2);

                if(clickedText.contentEquals(getString(R.string.datvaliereba))|| clickedText.contentEquals(getString(R.string.redaqtireba)) )
                    OnEditCustomerOrder(rowId);
                else if(clickedText.contentEquals(getString(R.string.cashla)) ){

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
                    AlertDialog alertDialog = builder1.setMessage(getString(R.string.caishalos_axnishnuli_chanaceri))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.diax), (dialog1, id) -> {
                            // The list is refreshed only when all three deletes in
                            // OnDeleteServiceOut succeeded.
                            if(OnDeleteServiceOut(String.valueOf(rowId)))
                                onUpdateRow();
                        })
                        .setNegativeButton(getString(R.string.ara), (dialog12, id) -> dialog12.cancel()).create();
                    alertDialog.show();
                }
                else if(clickedText.contentEquals(getString(R.string.gagzavna)) )
                    OnSyncSingleServiceOut(rowId);
                else
                    dialog.cancel();
            }).create().show();
        });
        recyclerViewServiceOuts.setAdapter(baseListAdapter);

        // Uses loader id 0, the same id onUpdateRow restarts, so each restart rebuilds the query
        // from the current filterDate.
        LoaderManager.getInstance(this).initLoader(0, null,this);
    }

    private String getSqlQuery() {
        // Joins the document header, its service row and its customer, keeps only rows whose tdate
        // falls on filterDate, and lists the newest first; wabel_num is always empty for these
        // rows.
        String sql_str = "select t0._id,strftime('%Y-%m-%d %H:%M',t0.tdate) AS tdate,t2.name,t1.amount,t0.sync_status,'' as wabel_num " +
                         "from generaldocs as t0 inner join servicesout as t1 on t1.general_id=t0._id " +
                         "inner join customers as t2 on t2._id=t0.cont_id " +
                         "where strftime('%Y-%m-%d',t0.tdate)='" + filterDate + "' order by t0.tdate desc";
        return sql_str;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id == R.id.action_operation_date) {
            FilterByDate();
            return true;
        }
        else if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Returning false leaves unhandled menu items to the default handling.
        return false;
    }

    private void onUpdateRow() {
        // restartLoader drops the old loader, so onCreateLoader runs again and picks up the
        // current filterDate.
        LoaderManager.getInstance(this).restartLoader(0, null,this);
    }

    private void ONewCustomerOrder(){
        Intent resultIntent = new Intent(this, ServiceOutActivity.class);

        // The "fromlist" extra marks a new document, while editing passes general_id instead.
        resultIntent.putExtra("fromlist", "1");
        activityResultLauncher.launch(resultIntent);
    }

    private void OnEditCustomerOrder(long id) {
        Intent resultIntent = new Intent(this, ServiceOutActivity.class);

        resultIntent.putExtra("general_id", id);
        activityResultLauncher.launch(resultIntent);
    }

    public void openMoneyIn() {
        // The money-in screen opens only when the MonIn parameter is "1". It is started without a
        // result, so the list does not react when it closes.
        String openMoneyInPerm = GetDataManager().GetParamValue("MonIn");
        if(openMoneyInPerm.contentEquals("1")) {
            Intent resultIntent = new Intent(this, MoneyInActivity.class);
            startActivity(resultIntent);
        }
    }

    private boolean OnDeleteServiceOut(String gn_id) {
        // Deletes the service rows, product-flow rows and then the header inside one transaction.
        // On any failure, endTransaction runs without setTransactionSuccessful, which rolls back
        // the earlier deletes, so a document is never left half removed.
        GetDataManager().m_DataBase.beginTransaction();
        if(!GetDataManager().ExecuteDeleteSql("servicesout","general_id=?",new String[]{gn_id})){
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if(!GetDataManager().ExecuteDeleteSql("productsflow","general_id=?",new String[]{gn_id})){
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if(!GetDataManager().ExecuteDeleteSql("generaldocs","_id=?",new String[]{gn_id})){
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    private void FilterByDate(){
        DatePickerDialog dpDialog;
        // Relies on the fixed yyyy-MM-dd layout. DatePickerDialog counts months from 0, so m-1 is
        // passed in and month+1 is written back.
        int y = Integer.parseInt( filterDate.substring(0,4) );
        int m = Integer.parseInt( filterDate.substring(5,7) );
        int d = Integer.parseInt( filterDate.substring(8,10) );

        dpDialog = new DatePickerDialog(this, R.style.FinaAlertDialog,(dpView, year, month, day) -> {

                // The zero-padding keeps the two-digit month and day that the query and the
                // substring parsing expect; for example, month index 8 and day 7 become "09" and
                // "07".
                filterDate = year +"-"+ (month+1 < 10 ? "0"+(month+1) : month+1)+"-"+( day < 10 ? "0"+day : day);
                onUpdateRow();
            },y,(m-1),d);
        dpDialog.show();
    }

    private void onUpdateAfterSync(long id) {
        ContentValues cv = new ContentValues();
        // Status 1 falls into the first branch of the row menu, so an uploaded document then
        // offers viewing only.
        cv.put("sync_status",1);

        GetDataManager().ExecuteUpdateSql("generaldocs",cv,"_id="+ id);
        onUpdateRow();
    }

    private void setSum(){
        // The sum comes from the adapter's current rows, so it always matches the filtered day
        // shown.
        double val = baseListAdapter.getSum();
        sumTxt.setText(String.format("%s %s", getResources().getString(R.string.grid_full_sum_title_2), df.format(val)));
    }

    private void OnSyncSingleServiceOut(long id){
        // Android allows views to be touched only on the main thread, so the result is posted back
        // through a main-looper handler; that is where the dialog, the toast, the status update
        // and the reload run.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // The progress dialog is shown before the work starts and is dismissed in the posted
        // callback in both outcomes.
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this,true);
        progressDialog.show();

        executor.execute(()-> {
            SyncModule syncModule = new SyncModule(GetDataManager(),getApplicationContext());

            // The document id is narrowed to int for SyncSingleServiceOut.
            boolean isSynced = syncModule.SyncSingleServiceOut((int)id);
            handler.post(() -> {
                progressDialog.dismiss();

                if(isSynced) {
                    onUpdateAfterSync(id);
                    Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();

            });
        });
        executor.shutdown();
    }

    //Cursor loader
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The SQL is captured when the loader is created, which is why filter changes need
        // restartLoader.
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The sum is recomputed after the rows are replaced, so the total always follows the
        // loaded data.
        baseListAdapter.refreshData(GetDataManager().getBaseListDataFromCursor(data));
        setSum();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Clears the adapter so it keeps no rows from the released cursor.
        baseListAdapter.refreshData(new ArrayList<>());
    }
}
