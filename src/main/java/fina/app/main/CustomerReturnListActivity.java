/*
 * Shows the customer return documents of one day in a list with their total, and lets the user
 * add, open, delete, send, print or handle waybills for each one. onCreate sets the day to today
 * and calls CustomerReturnsFill, which installs the adapter and starts loader 0. The loader runs
 * getSqlQuery against filterDate, and onLoadFinished pushes the rows into baseListAdapter and the
 * total into sumTxt. A successful delete, send or upload, and any return from the editor, ends in
 * onUpdateRow, which restarts the same loader so the list and total are rebuilt from the database.
 * Network calls in OnSyncSingleCustomerReturn, RSUpload and SendCloseWaybill each run on a new
 * single-thread executor and post their outcome back to the main thread.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.RSService;
import sync.SyncModule;

import utils.CursorDataLoader;
import utils.DialogsForAll;
import utils.Functions;
import utils.NumberString;

public class CustomerReturnListActivity extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Day shown in the list, as "yyyy-MM-dd". FilterByDate parses it by fixed character positions
     * and getSqlQuery compares it with the date part of tdate, so it must keep exactly that
     * layout.
     */
    String filterDate;
    private RecyclerView recyclerViewCustomerReturns;
    private TextView sumTxt;
    /**
     * Formatter for the total, built in onCreate from the "round" parameter with English symbols
     * and no grouping, so the total always uses '.' as the decimal point whatever the device
     * locale.
     */
    private DecimalFormat df;
    BaseListAdapter baseListAdapter;

    /**
     * Any result from the editor, whatever its result code, restarts the loader, so additions and
     * edits made in CustomerReturnActivity show up as soon as it closes.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                onUpdateRow();
            });



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customerreturns);
        setHeaderTitle(getResources().getString(R.string.dabrunebebis_sia));

        recyclerViewCustomerReturns = (RecyclerView) findViewById(R.id.recyclerViewCustomerReturns);
        sumTxt = findViewById(R.id.txt_OperFullSum);


        int round = Functions.tryParse(GetDataManager().GetParamValue("round"));
        df=new DecimalFormat(Functions.getDecimaNumberZeros(round), new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);


        Calendar calendar=Calendar.getInstance();
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
        // The list starts on today's date, in the same pattern that FilterByDate writes back after
        // a pick.
        filterDate = dateFormat.format(calendar.getTime());

        findViewById(R.id.btn_add).setOnClickListener(view -> {
            OnAddCustomerReturn();
        });

        // Must run after filterDate is set, because it starts the loader whose query reads
        // filterDate.
        CustomerReturnsFill();


    }

    /**
     * Configures the RecyclerView, installs an adapter that starts empty and is filled by
     * onLoadFinished, and gives it a row-click callback that builds the action menu for that
     * document.
     */
    private void CustomerReturnsFill() {
        recyclerViewCustomerReturns.setHasFixedSize(true);
        recyclerViewCustomerReturns.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewCustomerReturns.setItemAnimator(new DefaultItemAnimator());
        recyclerViewCustomerReturns.addItemDecoration(new DividerItemDecoration(recyclerViewCustomerReturns.getContext(), DividerItemDecoration.VERTICAL));

        // The callback receives the row's document id and position; only the id is used.
        baseListAdapter=new BaseListAdapter(new ArrayList<>(),"CUSTOMER_RETURN",(ID,position)->
        {

            // Delete entries are offered only when the operDelete parameter is exactly "1".
            boolean ishead=GetDataManager().GetParamValue("operDelete").contentEquals("1");
            // The document's sync_status is read fresh on each click. Values above 0 other than 2
            // offer only datvaliereba, daxurva and, when allowed, cashla; 0 or below offers
            // redaqtireba, gagzavna and RS_atvirtva; 2 puts rs_gauqmeba, bechdva and gagzavna in
            // front of the view entries.
            int sync_status=GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1",new String[] { String.valueOf(ID) });

            // Synced documents can only be viewed; status 2 means a waybill number was received
            CharSequence[] items;
            if (sync_status> 0){
                if (sync_status==2){
                    if (ishead){
                        items = new CharSequence[]
                                {getResources().getString(R.string.rs_gauqmeba),getResources().getString(R.string.bechdva), getResources().getString(R.string.gagzavna),
                                        getResources().getString(R.string.datvaliereba),getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)
                                };}
                    else{
                        items = new CharSequence[]
                                {getResources().getString(R.string.rs_gauqmeba),getResources().getString(R.string.bechdva), getResources().getString(R.string.gagzavna),
                                        getResources().getString(R.string.datvaliereba), getResources().getString(R.string.daxurva)
                                };
                    }
                }
                else{



                    if (ishead){
                        items = new CharSequence[]
                                {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)};}
                    else{
                        items = new CharSequence[]
                                { getResources().getString(R.string.datvaliereba), getResources().getString(R.string.daxurva)};
                    }
                }


            }
            else {

                if (ishead){
                    items = new CharSequence[]
                            {getResources().getString(R.string.redaqtireba),getResources().getString(R.string.cashla),getResources().getString(R.string.gagzavna),getResources().getString(R.string.RS_atvirtva), getResources().getString(R.string.daxurva)};}
                else{
                    items = new CharSequence[]
                            { getResources().getString(R.string.redaqtireba),getResources().getString(R.string.gagzavna),getResources().getString(R.string.RS_atvirtva), getResources().getString(R.string.daxurva)  };
                }
            }


            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            dialog.setCancelable(true);
            dialog.setItems(items,
                    (dialog1, item) -> {
                        ListView lw = ((AlertDialog) dialog1).getListView();
                        Object checkedItem = lw.getItemAtPosition(item);

                        // Choices are matched by their label text instead of by index, because the
                        // item list and its order change with sync_status and operDelete. The view
                        // and edit labels open the same editor.
                        if (checkedItem.toString().contentEquals(getResources().getString(R.string.datvaliereba))||checkedItem.toString().contentEquals(getResources().getString(R.string.redaqtireba))) {
                            OnEditCustomerReturn(ID);
                        }

                        else if (checkedItem.toString().contentEquals(getResources().getString(R.string.cashla))) {

                            // Deletion needs a second confirmation; the list reloads only when
                            // OnDeleteCustomerReturn reports that all three deletes succeeded.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
                            builder.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.diax), (dialog2, which) -> {
                                        if(Boolean.TRUE.equals(OnDeleteCustomerReturn(String.valueOf(ID))))
                                            onUpdateRow();
                                    })
                                    .setNegativeButton(getResources().getString(R.string.ara), (dialog2, id) -> dialog2.cancel());
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else if(checkedItem.toString().contentEquals(getResources().getString(R.string.gagzavna))){
                            OnSyncSingleCustomerReturn((int) ID);
                        }
                        else if (checkedItem.toString().contentEquals(getResources().getString(R.string.rs_gauqmeba))) {
                            // The waybill number is read from customerreturn by the document id
                            // just before the close request is sent.
                            String wabel_id=GetDataManager().GetStringValue("select t1.wabel_num from generaldocs as t0 " +
                                    "inner join customerreturn as t1 on t1.general_id=t0._id " +
                                    "where t0._id=? limit 1",new String[]{ String.valueOf(ID) });

                            SendCloseWaybill(wabel_id);
                        }
                        else if(checkedItem.toString().contentEquals(getResources().getString(R.string.RS_atvirtva))){
                            RSUpload(ID);
                        }
                        else if(checkedItem.toString().contentEquals(getResources().getString(R.string.bechdva))){
                            OnDocumentPrint(ID);
                        }
                        else{
                            // Any other label, which here is daxurva, only closes the menu.
                            dialog1.cancel();
                        }
                    });
            AlertDialog alert = dialog.create();
            alert.show();

        });
        recyclerViewCustomerReturns.setAdapter(baseListAdapter);
        // initLoader reuses loader 0 if it already exists and otherwise creates it through
        // onCreateLoader; onUpdateRow uses restartLoader instead, so that a changed filterDate
        // takes effect.
        LoaderManager.getInstance(this).initLoader(0, null, this);


    }


    private String getSqlQuery()
    {

        // Lists only documents that have both a customerreturn row and a customer, comparing just
        // the date part of tdate with filterDate, newest first. filterDate is placed into the SQL
        // text as a literal, so its format has to match what strftime('%Y-%m-%d') yields.
        return "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,t1.wabel_num from generaldocs as t0 " +
                "inner join customerreturn as t1 on t1.general_id=t0._id " +
                "inner join customers as t2 on t2._id=t0.cont_id " +
                "where strftime('%Y-%m-%d',t0.tdate)='"+filterDate+"' order by t0.tdate desc";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button closes the screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        else if (itemId == R.id.action_operation_date) {
            FilterByDate();
            return true;
        }

        // Returning false leaves any other menu item to default handling.
        return false;
    }

    private void setSum() {
        // The total comes from the adapter's current rows, so it must run after refreshData to
        // match the day being shown.
        double sum=baseListAdapter.getSum();
        sumTxt.setText(String.format("%s %s",getResources().getString(R.string.grid_full_sum_title_2),df.format(sum)));
    }


        private void onUpdateRow ()
        {

            // restartLoader drops the previous loader and builds a new one from getSqlQuery, so it
            // picks up the current filterDate and database contents; the rows arrive in
            // onLoadFinished.
            LoaderManager.getInstance(this).restartLoader(0, null, this);


        }

        /**
         * Records a successful send. sync_status becomes 1 when no waybill number came back and 2
         * when one did, and only in the second case is wabel_num stored on the customerreturn row.
         * For example, an empty wabelNum leaves the document at 1, which makes its row menu offer
         * only view, close and possibly delete.
         */
        private void onUpdateAfterSync(String wabelNum,long id){
            String s_id=String.valueOf(id);

            ContentValues customerReturn=new ContentValues();
            customerReturn.put("sync_status", wabelNum.isEmpty()?1:2);

            GetDataManager().ExecuteUpdateSql("generaldocs",customerReturn,"_id="+s_id);

            if (!wabelNum.isEmpty()){
                customerReturn.clear();
                customerReturn.put("wabel_num",wabelNum);
                GetDataManager().ExecuteUpdateSql("customerreturn",customerReturn,"general_id="+s_id);

            }

            // Reloads so the row shows its new status.
            onUpdateRow();


        }



        /**
         * Opens a date picker preset to filterDate. DatePickerDialog months are 0-based, so the
         * parsed month is lowered by one here and raised by one in the callback. Month and day are
         * zero-padded: month index 2 and day 5 become "-03-05", matching the strftime output
         * compared in getSqlQuery.
         */
        private void FilterByDate ()
        {

            int year = Integer.parseInt(filterDate.substring(0, 4));
            int month = Integer.parseInt(filterDate.substring(5, 7))-1;
            int day = Integer.parseInt(filterDate.substring(8, 10));

            DatePickerDialog dialog=new DatePickerDialog(this, R.style.FinaAlertDialog, (view, year1, month1, day1) -> {

                month1++;
                filterDate =year1+ "-" +( month1<10?("0"+month1):(month1))+ "-" +(day1<10?("0"+day1):(day1));
                onUpdateRow();
            }, year, month, day);
            dialog.show();
        }

        /**
         * Deletes the document in one transaction: first the customerreturn row, then its
         * productsflow lines, then the generaldocs header. If any ExecuteDeleteSql call reports
         * false, the transaction ends without setTransactionSuccessful, so the earlier deletes are
         * rolled back and false is returned.
         */
        private boolean OnDeleteCustomerReturn(String string_id){

            GetDataManager().m_DataBase.beginTransaction();
            if (!GetDataManager().ExecuteDeleteSql("customerreturn","general_id=?",new String[]{ string_id })) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
            if (!GetDataManager().ExecuteDeleteSql("productsflow","general_id=?",new String[]{ string_id })) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
            if (!GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?", new String[]{string_id})) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
            GetDataManager().m_DataBase.setTransactionSuccessful();
            GetDataManager().m_DataBase.endTransaction();
            return true;

        }

        /**
         * Opens the editor for an existing document; the id travels as the long extra
         * "general_id".
         */
        private void OnEditCustomerReturn(long general_id){
            Intent mainActivity=new Intent(this, CustomerReturnActivity.class);
            mainActivity.putExtra("general_id", general_id);
            activityResultLauncher.launch(mainActivity);
        }

        /**
         * Opens the editor for a new document, marked with the string extra "fromlist" set to "1".
         */
        private void OnAddCustomerReturn(){

            Intent mainActivity=new Intent(this, CustomerReturnActivity.class);
            mainActivity.putExtra("fromlist", "1");
            activityResultLauncher.launch(mainActivity);

        }

        /**
         * Sends one document in the background and reports the outcome. The response is read as
         * [success flag, waybill number]. An empty array or a false flag gives the failure toast;
         * on success the second element decides the upload note and is passed to
         * onUpdateAfterSync.
         */
        private void OnSyncSingleCustomerReturn(int id){

            // When RsActiveDate is "1", the document's tdate is overwritten with the current time
            // before sending, even if the send later fails. A document from another day can then
            // drop out of the filtered list after the next reload.
            if (GetDataManager().GetParamValue("RsActiveDate").contentEquals("1")) {
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ContentValues generaldocs=new ContentValues();
                generaldocs.put("tdate", dateformat.format(new Date()));
                GetDataManager().ExecuteUpdateSql("generaldocs",generaldocs,"_id="+id);
            }


            Handler handler = new Handler(Looper.getMainLooper());
            // A new single-thread executor is created per send and shut down once its task is queued.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The progress dialog is shown before the task is queued and is dismissed in the
            // posted block on every outcome.
            AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);
            dialog.show();
            executor.execute(() -> {

                var syncModule= new SyncModule(GetDataManager(), getApplicationContext());
                Object[] resp=syncModule.SyncSingleCustomerReturn(id);

                // The dialog, toasts and reload are posted to the main looper because the sync
                // call ran on the executor thread.
                handler.post(() -> {

                    dialog.dismiss();
                    if (resp.length!=0){
                        if ( (boolean)resp[0]){

                            String rsRadio=GetDataManager().GetParamValue("RSupload");
                            // The first comma-separated flag of RSupload controls the extra line.
                            // When it is "1", the note says whether a waybill number came back;
                            // otherwise the line is empty.
                            String rsAtvirtva= rsRadio.split(",")[0].contentEquals("1") ?
                                    ((String)resp[1]).isEmpty()? getString(R.string.rs_atvirtva_ver_shesrulda) : getString(R.string.RS_atvirtva_shesrulda) : "";
                            Toast.makeText(this, getString(R.string.atvirtva_shesrulda) + "\n" + rsAtvirtva, Toast.LENGTH_LONG).show();

                            onUpdateAfterSync((String)resp[1],id);

                        }
                        else {
                            Toast.makeText(this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        Toast.makeText(this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
                    }
                });
            });
            executor.shutdown();

        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Reacts only to request code 1 with RESULT_OK, by reloading the list.
            switch (requestCode) {
                case 1:
                    if (resultCode == Activity.RESULT_OK) {
                        onUpdateRow();
                    }
                    break;
            }
        }

        /**
         * Builds the key/value map that Functions.createHtml turns into a printable document and
         * hands the result to Functions.onPrint. Header fields come from the first company_rs row,
         * document and customer fields from the first joined row, and there is one products entry
         * per productsflow line. Any exception, such as a tdate without a space, is only logged,
         * and nothing is printed.
         */
        private void OnDocumentPrint(long id){

            try{
                Date date=new Date();
                HashMap<String,Object> map=new HashMap<>();
                ArrayList<HashMap<String, String>> products = new ArrayList<>();
                try (Cursor rs = GetDataManager().GetCursor("select * from company_rs")) {
                    if (rs.moveToFirst()) {

                        map.put("transport_type",getResources().getString(R.string.saavtomobilo));
                        map.put("transport_number",rs.getString(rs.getColumnIndex("auto_num")));
                        map.put("driver_code",rs.getString(rs.getColumnIndex("con_code")));
                        map.put("transport_xarji","0,00");
                        map.put("buyer_name",rs.getString(rs.getColumnIndex("org_name")));
                        map.put("buyer_code",rs.getString(rs.getColumnIndex("org_code")));
                        map.put("operation_purpose",getResources().getString(R.string.ukan_dabruneba));
                        map.put("transp_start",rs.getString(rs.getColumnIndex("transp_start")));
                        map.put("print_date",Functions.getDateForPrint(date,getApplicationContext()));

                    }
                }
                int round=Functions.tryParse(GetDataManager().GetParamValue("round"));
                // All joins are inner joins, so a document with no product lines yields no rows.
                // The map then lacks the document fields and products stays empty, but printing
                // still proceeds.
                try (Cursor cursor = GetDataManager().GetCursor("select " +
                        "t0._id,t3.wabel_num,t0.cont_id,t4.name as cont_name,t4.code as cust_code,t4.address," +
                        "t2.name as prod_name,t2.code as prod_code,t1.product_id,t1.amount,t1.price,t0.tdate,t3.amount as full_amount,t2.unit_name from generaldocs as t0 " +
                        "inner join productsflow as t1 on t1.general_id=t0._id " +
                        "inner join products as t2 on t2._id=t1.product_id " +
                        "inner join customers as t4 on t4._id=t0.cont_id " +
                        "inner join customerreturn as t3 on t3.general_id=t0._id " +
                        "where t0._id=" + id)) {
                    if (cursor.moveToFirst()) {

                        SimpleDateFormat formatDate=new SimpleDateFormat("yyyy/MM/dd");
                        SimpleDateFormat formatTime=new SimpleDateFormat("HH:mm");
                        DecimalFormat priceFormat = new DecimalFormat("#0.0000");
                        map.put("customer_name",cursor.getString(cursor.getColumnIndex("cont_name")));
                        map.put("customer_code",cursor.getString(cursor.getColumnIndex("cust_code")));
                        map.put("transp_end",cursor.getString(cursor.getColumnIndex("address")));
                        map.put("number",cursor.getString(cursor.getColumnIndex("wabel_num")));
                        // tdate is "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss"; the date part gets slashes and
                        // a time part without seconds gets ":00" appended, so "2024-03-05 14:20" prints as
                        // 2024/03/05 and 14:20:00.
                        map.put("date",cursor.getString(cursor.getColumnIndex("tdate")).split(" ")[0].replace('-','/'));
                        String time=cursor.getString(cursor.getColumnIndex("tdate")).split(" ")[1];
                        map.put("time",time.split(":").length==2?time+":00":time);
                        // The total is formatted twice: once with the default locale for display,
                        // and once with English symbols so Double.parseDouble can read it back
                        // before NumberString turns it into words with the lari and tetri labels.
                        map.put("full_amount",(new DecimalFormat(Functions.getDecimaNumberZeros(round))).format(cursor.getDouble(cursor.getColumnIndex("full_amount")))+" - "+NumberString.getNumberGeorgianString(Double.parseDouble((new DecimalFormat(Functions.getDecimaNumberZeros(round), new DecimalFormatSymbols(Locale.ENGLISH))).format(cursor.getDouble(cursor.getColumnIndex("full_amount")))),".",getResources().getString(R.string.lari),getResources().getString(R.string.tetri)));
                        map.put("buyer_license","");
                        map.put("customer_license","");
                        map.put("prod_date",formatDate.format(date));
                        // prod_date and prod_time use the moment of printing, not the document's
                        // date, and the seconds are always written as 00.
                        map.put("prod_time",formatTime.format(date)+":00");
                        do {
                            HashMap<String, String> product = new HashMap<>();
                            product.put("name",cursor.getString(cursor.getColumnIndex("prod_name")));
                            // price is the line total, unit price times amount: 2.5 times 4 gives
                            // 10.0000. The unit price goes separately under unit_price, and all
                            // three values use four decimals.
                            product.put("price",priceFormat.format(cursor.getDouble(cursor.getColumnIndex("price"))*cursor.getDouble(cursor.getColumnIndex("amount"))));
                            product.put("amount",priceFormat.format(cursor.getDouble(cursor.getColumnIndex("amount"))));
                            product.put("code",cursor.getString(cursor.getColumnIndex("prod_code")));
                            product.put("unit",cursor.getString(cursor.getColumnIndex("unit_name")));
                            product.put("unit_price",priceFormat.format(cursor.getDouble(cursor.getColumnIndex("price"))));
                            products.add(product);
                        } while (cursor.moveToNext());
                    }
                }

                map.put("products",products);
                Functions.onPrint(this,Functions.createHtml(this,map));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Creates the waybill for one document in the background. RSService is initialised with
         * the id and refreshed before use; when it is not enabled, no request is made and the
         * progress dialog closes without a message. Otherwise element 0 holds "1" on success or an
         * error text, and element 1 holds the close result, which is reported only when the second
         * RSupload flag is "1". RSupload therefore needs at least two comma-separated values.
         */
        private void RSUpload(long id){

            Handler handler = new Handler(Looper.getMainLooper());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);
            dialog.show();
            executor.execute(() -> {


                RSService rsHandler=new RSService(GetDataManager());
                String[] rsResponse=null;

                rsHandler.Initialize(String.valueOf(id));
                rsHandler.updateServiceData();

                if(rsHandler.isEnabled()){
                    rsResponse=rsHandler.CreateWaybill("RETURN");
                }

                // Copied into an effectively final variable so the posted lambda can capture it.
                String[] finalRsResponse = rsResponse;

                handler.post(() -> {

                    dialog.dismiss();
                    if (finalRsResponse !=null){
                        if ( !finalRsResponse[0].contentEquals("1")){
                            Toast.makeText(this, getString(R.string.rs_atvirtva_ver_shesrulda) + "\n" + finalRsResponse[0], Toast.LENGTH_LONG).show();
                        }
                        else {

                            String rsRadio=GetDataManager().GetParamValue("RSupload");
                            String rsDaxurva= rsRadio.split(",")[1].contentEquals("1") ?
                                    finalRsResponse[1].contentEquals("1")? getString(R.string.rs_daxurva_shesrulda):getString(R.string.rs_daxurva_ver_shesrulda) + "\n" + finalRsResponse[1] : "";
                            Toast.makeText(this, getString(R.string.RS_atvirtva_shesrulda) + "\n" + rsDaxurva, Toast.LENGTH_LONG).show();

                            // The list reloads only after a successful upload; a failure leaves it
                            // as it is.
                            onUpdateRow();

                        }

                    }
                });
            });
            executor.shutdown();


        }

        /**
         * Sends a close request for the given waybill number in the background and shows the
         * returned text; a null response shows the generic failure text instead. The list is not
         * reloaded afterwards.
         */
        private void SendCloseWaybill(String wabel_id){

            Handler handler = new Handler(Looper.getMainLooper());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);
            dialog.show();
            executor.execute(() -> {


                var syncModule= new SyncModule(GetDataManager(), this);
                String resp=syncModule.SyncCloseWaybil(wabel_id,"RETURN");

                handler.post(() -> {

                    dialog.dismiss();
                    if (resp !=null){

                        Toast.makeText(this, resp, Toast.LENGTH_LONG).show();

                    }
                    else {
                        Toast.makeText(this, getString(R.string.rs_daxurva_ver_shesrulda), Toast.LENGTH_LONG).show();
                    }
                });
            });
            executor.shutdown();

        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // A fresh query string is built each time the loader is created, which is why
            // onUpdateRow restarts the loader to apply a new filterDate.
            return new CursorDataLoader(this, GetDataManager(),getSqlQuery());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Rows are converted from the cursor, and the total is recomputed on every load.
            baseListAdapter.refreshData(GetDataManager().getBaseListDataFromCursor(data));
            setSum();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Empties the list when the loader is reset; the total label is left unchanged.
            baseListAdapter.refreshData(new ArrayList<>());
        }

}
