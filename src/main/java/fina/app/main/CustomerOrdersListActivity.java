/*
 * Shows the customer orders of a single day, read from the local database through a cursor loader,
 * with a running total and a per-row action menu for opening, copying, deleting, sending or
 * realizing an order. The fields filterDate and querySort are spliced into the loader's SQL, so
 * every change to them is followed by onUpdateRow, which restarts loader 0 and rebuilds the query.
 * onLoadFinished pushes the new rows into the adapter and only then recomputes the sum. Sending
 * and realizing run on a background executor and post their outcome to the main thread, where the
 * document's sync_status is updated and the list is reloaded.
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
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.CursorDataLoader;
import utils.DialogsForAll;
import utils.Functions;

public class CustomerOrdersListActivity extends FinaBaseActivity  implements LoaderManager.LoaderCallbacks<Cursor> {
    private RecyclerView recyclerViewCustomerOrders;
    private TextView sumTxt;
    BaseListAdapter baseListAdapter;
    /**
     * ORDER BY clause appended verbatim to the query, newest document date first by default, until
     * SortByAddress replaces it.
     */
    String querySort="t0.tdate desc";
    /**
     * Formatter for the total, built once in onCreate from the round parameter.
     */
    private DecimalFormat df;
    /**
     * Day being listed, as yyyy-MM-dd text, compared against the day part of generaldocs.tdate.
     */
    String filterDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customerorders);
        setHeaderTitle(getResources().getString(R.string.shekvetebi));
        recyclerViewCustomerOrders = (RecyclerView) findViewById(R.id.recyclerViewCustomerOrders);
        sumTxt = (TextView) findViewById(R.id.txt_OperFullSum);

        // The pattern comes from Functions.getDecimaNumberZeros applied to the integer value of
        // the round parameter. ENGLISH symbols keep the decimal separator a dot whatever the
        // device locale, and grouping is turned off so no thousands separators appear.
        this.df = new DecimalFormat(Functions.getDecimaNumberZeros(Functions.tryParse(this.GetDataManager().GetParamValue("round")).intValue()), new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);

        final Calendar calender = Calendar.getInstance();
        // The list starts on the current day; FilterByDate later parses this exact yyyy-MM-dd
        // layout by character position.
        filterDate = new SimpleDateFormat("yyyy-MM-dd").format(calender.getTime());

        findViewById(R.id.btn_add).setOnClickListener(v->{
            OnNewCustomerOrder();
        });

        CustomerOrdersFill();
    }

    /**
     * Configures the RecyclerView, installs the adapter with its row-click menu, and starts loader
     * 0, whose first result fills the list.
     */
    private void CustomerOrdersFill() {
        recyclerViewCustomerOrders.setHasFixedSize(true);
        recyclerViewCustomerOrders.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewCustomerOrders.setItemAnimator(new DefaultItemAnimator());
        recyclerViewCustomerOrders.addItemDecoration(new DividerItemDecoration(recyclerViewCustomerOrders.getContext(), DividerItemDecoration.VERTICAL));

        baseListAdapter= new BaseListAdapter(new ArrayList<>(),"CUSTOMER_ORDER",(linkId, i) -> {
            // Deletion appears in the menu only when the operDelete parameter is exactly "1".
            boolean deleteOper = GetDataManager().GetParamValue("operDelete").contentEquals("1");
            // The document's sync_status is read fresh on each click, so the menu reflects uploads
            // done since the list was loaded. Status 1 offers realizacia, status 2 offers neither
            // realizacia nor gagzavna, and any other value offers redaqtireba and gagzavna instead
            // of datvaliereba.
            int doc_sync = GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1",new String[]{String.valueOf(linkId)});
            // menu items depend on the document's sync status and the delete permission
            CharSequence[] menu = doc_sync==1?
                    deleteOper?
                            new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.damateba_kopirebit), getString(R.string.realizacia), getString(R.string.cashla), getString(R.string.daxurva)}
                            :new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.damateba_kopirebit), getString(R.string.realizacia), getString(R.string.daxurva)}
                    :
                    doc_sync==2?
                            deleteOper?
                                    new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.damateba_kopirebit), getString(R.string.cashla), getString(R.string.daxurva)}
                                    :new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.damateba_kopirebit), getString(R.string.daxurva)}
                            :
                            deleteOper?
                                    new CharSequence[]{getString(R.string.redaqtireba), getString(R.string.damateba_kopirebit), getString(R.string.cashla), getString(R.string.gagzavna), getString(R.string.daxurva)}
                                    :new CharSequence[]{getString(R.string.redaqtireba), getString(R.string.damateba_kopirebit), getString(R.string.gagzavna), getString(R.string.daxurva)};
            AlertDialog.Builder dialogBuilder = new  AlertDialog.Builder(this, R.style.FinaAlertDialog);
            dialogBuilder.setCancelable(true).setItems(menu, (dialog1, which1) -> {
                // The chosen entry is matched by its displayed text, so the strings compared below
                // must be the same resources used to build the arrays.
                String selected_menu = (String)((AlertDialog)dialog1).getListView().getItemAtPosition(which1);
                // Both datvaliereba and redaqtireba open the same editor. Execution then continues
                // into the chain below and ends in its final else, which cancels the dialog;
                // daxurva reaches only that else.
                if (selected_menu.contentEquals(getString(R.string.datvaliereba)) || selected_menu.contentEquals(getString(R.string.redaqtireba)))
                    OnEditCustomerOrder(linkId);

                if (selected_menu.contentEquals(getString(R.string.damateba_kopirebit)))
                    OnNewCustomerOrderWithCopy(linkId);
                 else if (selected_menu.contentEquals(getString(R.string.cashla)))  {
                    AlertDialog.Builder dialogBuilder1 = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
                    // Deletion asks for confirmation first, and the list is reloaded only if all
                    // three deletes succeeded.
                    dialogBuilder1.setMessage(getString(R.string.caishalos_axnishnuli_chanaceri)).setCancelable(true).setPositiveButton(getString(R.string.diax), (dialog2, which2) -> {
                        if (OnDeleteCustomerOrder(String.valueOf(linkId)))
                            onUpdateRow();
                    }).setNegativeButton(getString(R.string.ara), (dialog21, which11) -> dialog21.cancel()).create().show();
                }
                 else if (selected_menu.contentEquals(getString(R.string.gagzavna))) {
                    OnSyncSingleCustomerOrder(linkId);
                } else if (selected_menu.contentEquals(getString(R.string.realizacia))) {
                    OnRealize(linkId);
                }
                else
                    dialog1.cancel();
            }).create().show();

        });

        recyclerViewCustomerOrders.setAdapter(baseListAdapter);
        // Loader id 0 is the only loader; onUpdateRow restarts this same id.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private String getSqlQuery(){
       // The six columns are id, date, customer name, order amount, sync status, and the delivery
       // address, falling back to the subcustomer's sub_account when there is no address row. The
       // left joins keep orders that have neither. strftime cuts tdate down to its date part so
       // any time of day on filterDate matches.
       String sqlStr="select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status, ifnull(ca.address, sc.sub_account) from generaldocs as t0 " +
                "inner join customerorders as t1 on t1.general_id=t0._id "+
               "inner join customers as t2 on t2._id=t0.cont_id "+
               "left join customeradresses as ca on ca._id=t1.address "+
               "left join subcustomers as sc on sc._id=t0.sub_id "+
                "where strftime('%Y-%m-%d',t0.tdate)='"+filterDate+ "' order by "+querySort;
       return sqlStr;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.operations, menu);
            // Makes the filter item visible; here it triggers address sorting rather than a
            // filter.
            menu.findItem(R.id.action_operation_filter).setVisible(true);
            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_operation_date:
                FilterByDate();
                return true;
            case R.id.action_operation_filter:
                SortByAddress();
                return true;
            default:
                return false;
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. The
     * result code is ignored: every return from CustomerOrderActivity reloads the list, whether it
     * saved or not.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
           new ActivityResultContracts.StartActivityForResult(),
           result->{onUpdateRow();});

    private void OnNewCustomerOrder(){
     Intent oper=new Intent(this,CustomerOrderActivity.class);
     // The fromlist extra is set for new and copied orders but not when editing an existing one.
     oper.putExtra("fromlist","1");
     activityResultLauncher.launch(oper);
    }

    private void OnNewCustomerOrderWithCopy(long id){
        Intent oper=new Intent(this,CustomerOrderActivity.class);
        oper.putExtra("fromlist","1");
        // Copy mode passes the source document id together with copy=true, so
        // CustomerOrderActivity receives both.
        oper.putExtra("general_id", id);
        oper.putExtra("copy",true);
        activityResultLauncher.launch(oper);
    }

    private void OnEditCustomerOrder(long id){
        Intent oper=new Intent(this,CustomerOrderActivity.class);
        oper.putExtra("general_id", id);
        activityResultLauncher.launch(oper);
    }

    /**
     * Deletes the order row, then its productsflow rows, then the generaldocs header, inside one
     * transaction. Each step runs only if the previous one succeeded.
     */
    private boolean OnDeleteCustomerOrder(String id){
        GetDataManager().m_DataBase.beginTransaction();
        boolean successful=GetDataManager().ExecuteDeleteSql("customerorders", "general_id=?", new String[]{id});
        if (successful)
           successful=GetDataManager().ExecuteDeleteSql("productsflow","general_id=?",new String[]{id});
        if (successful)
           successful=GetDataManager().ExecuteDeleteSql("generaldocs","_id=?",new String[]{id});
        // Only when all three deletes succeed is the transaction marked successful before it ends.
        // On any failure it ends unmarked, so none of the deletes is committed.
        if (successful) {
            GetDataManager().m_DataBase.setTransactionSuccessful();
            GetDataManager().m_DataBase.endTransaction();
        }
        else{
            GetDataManager().m_DataBase.endTransaction();
        }

        return successful;
    }

    private void onUpdateRow(){
        // Restarting rather than re-initialising forces onCreateLoader to run again, so the SQL
        // picks up the current filterDate and querySort.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private void setSum()
    {
        // Reads the adapter's total, so this must run after refreshData has loaded the new rows.
        double sum=baseListAdapter.getSum();
        sumTxt.setText(String.format("%s %s", getResources().getString(R.string.grid_full_sum_title_2), this.df.format(sum)));
    }

    private void SortByAddress() {
        // Replaces the date ordering with address order, with no direction given, so SQL sorts
        // ascending. The date ordering is not restored later in this activity.
        querySort=" ifnull(ca.address, sc.sub_account)";
        onUpdateRow();
    }

    private void FilterByDate() {
        int year = Integer.parseInt(filterDate.substring(0, 4));
        // DatePickerDialog months are zero-based, so the two month digits are reduced by one, e.g.
        // "03" becomes 2.
        int month = Integer.parseInt(filterDate.substring(5, 7))-1;
        int day = Integer.parseInt(filterDate.substring(8, 10));

        DatePickerDialog dialog = new  DatePickerDialog(this,R.style.FinaAlertDialog, (view, year1, monthOfYear, dayOfMonth) -> {
            // Rebuilds yyyy-MM-dd with zero padding, e.g. monthOfYear 2 becomes "03" and
            // dayOfMonth 7 becomes "07", so that it equals strftime's output in the query.
            filterDate=year1 +
                    "-" +((monthOfYear + 1) < 10 ?"0"+(monthOfYear+1):(monthOfYear+1)) +
                    "-" + ((dayOfMonth) < 10 ?"0"+(dayOfMonth): (dayOfMonth));
            onUpdateRow();
        }, year, month, day);
        dialog.show();
    }

    /**
     * Applied after a successful single send: marks the document as status 1 and stores the id
     * returned by the send as fina_id.
     */
    private void onUpdateAfterSync(long linkId,int id){
        ContentValues userToUpdate = new ContentValues();
        userToUpdate.put("sync_status", 1);
        userToUpdate.put("fina_id",id);
        GetDataManager().ExecuteUpdateSql("generaldocs", userToUpdate, "_id=" + linkId);
        onUpdateRow();
    }

    /**
     * Asks for a realization date, defaulting to today, independent of filterDate, and hands the
     * padded yyyy-MM-dd text to sendRealize.
     */
    private void OnRealize(long linkId) {
        final Calendar calender = Calendar.getInstance();
        int year=calender.get(Calendar.YEAR);
        int montth=calender.get(Calendar.MONTH);
        int day=calender.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new  DatePickerDialog(this,R.style.FinaAlertDialog, (view, year1, monthOfYear, dayOfMonth) -> {
            String selectedMonth = String.valueOf((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1));
            String selectedDay = String.valueOf((dayOfMonth) < 10 ? "0" + (dayOfMonth) : (dayOfMonth));
            String selectedDate = year1 + "-" + selectedMonth + "-" + selectedDay;
            sendRealize(linkId,selectedDate);
        }, year, montth, day);
        dialog.show();
    }

    private void sendRealize(long linkId,String date) {
        // The handler posts back to the main thread, because the dialog, toasts and loader restart
        // must run there.
        Handler handler= new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog dialog=DialogsForAll.getProgressDialog(this, true);
        dialog.show();

        // The database read and the SyncModule call both run on the executor thread, off the UI
        // thread.
        executor.execute(()->{
            Cursor cursor=GetDataManager().GetCursor("select gd.tdate, co.amount,gd.cont_id from generaldocs as gd " +
                    "inner join customerorders as co on co.general_id=gd._id "+
                    "where gd._id="+linkId);
            // Reads only the first row; the query filters on a single generaldocs _id.
            cursor.moveToFirst();
            // Passes the chosen date, the document's tdate, the order amount and cont_id in that
            // order. The result array is read as a success flag at index 0 and a waybill string at
            // index 1.
            Object[] result = new SyncModule(GetDataManager(),getApplicationContext()).onRealizeOrder(date,cursor.getString(0), cursor.getDouble(1), cursor.getInt(2));
            cursor.close();
            handler.post(()->{
                dialog.dismiss();
                // An empty result means the call failed before producing a status, and gets the
                // realizacia_ver_moxerxda message.
                if (result.length!=0){
                    if ((boolean)result[0]){
                        String rs=GetDataManager().GetParamValue("RSupload");
                        String RSpar[]=rs.split(",");
                        // The extra message is added only when the first comma-separated field of
                        // RSupload is "1". Its text depends on whether the returned waybill is
                        // empty.
                        String rsMessage =RSpar[0].contentEquals("1") ? getString(((String) result[1]).isEmpty()?R.string.rs_atvirtva_ver_shesrulda:R.string.RS_atvirtva_shesrulda):"";

                        Toast.makeText(getApplicationContext(),getString(R.string.atvirtva_shesrulda)+"\n"+rsMessage, Toast.LENGTH_SHORT).show();
                        String wayBill = (String) result[1];
                        ContentValues userToUpdate = new ContentValues();
                        // A non-empty waybill moves the document to status 2, which removes
                        // realizacia from its menu. An empty one leaves it at status 1.
                        userToUpdate.put("sync_status", wayBill.isEmpty()?1:2);
                        GetDataManager().ExecuteUpdateSql("generaldocs", userToUpdate, "_id=" + linkId);

                        if (!wayBill.isEmpty()){
                            userToUpdate.clear();
                            userToUpdate.put("wabel_num", wayBill.trim());
                            // The trimmed waybill is written to every productsout row of this
                            // document.
                            GetDataManager().ExecuteUpdateSql("productsout", userToUpdate, "general_id=" + linkId);
                        }
                        onUpdateRow();
                    }else{
                        Toast.makeText(getApplicationContext(), getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.realizacia_ver_moxerxda, Toast.LENGTH_LONG).show();
                }
            });
        });
        executor.shutdown();
    }

    private void OnSyncSingleCustomerOrder(long linkId){
        Handler handler= new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog dialog=DialogsForAll.getProgressDialog(this, true);
        dialog.show();

        executor.execute(()->{
            // Uploads one order and returns a positive id on success. Zero or a negative value
            // counts as failure and leaves the document unchanged.
            int id=new SyncModule(GetDataManager(),getApplicationContext()).SyncSingleCustomerOrder((int)linkId);
            handler.post(()->{
                dialog.dismiss();
                if (id>0){
                   onUpdateAfterSync(linkId, id);
                   Toast.makeText(this,R.string.atvirtva_shesrulda,Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
            });
        });
        executor.shutdown();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the loader with the query text as it stands now; later changes to filterDate or
        // querySort need a restart.
        return new CursorDataLoader(this,GetDataManager(),getSqlQuery());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Converts the cursor into the adapter's row list, then updates the total so it matches
        // the rows shown.
        baseListAdapter.refreshData(GetDataManager().getBaseListDataFromCursor(cursor));
        setSum();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the list so the adapter keeps no rows from a loader that is being reset.
        baseListAdapter.refreshData(new ArrayList<>());
    }
}
