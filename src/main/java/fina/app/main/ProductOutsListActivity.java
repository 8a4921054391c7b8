/*
 * Lists one day's product-out documents, shows their running total, and offers per-row actions
 * that depend on each document's sync status. Rows come from loader 0, whose query is rebuilt from
 * filterDate each time onUpdateRow restarts it, and onLoadFinished hands them to the adapter and
 * recomputes the total. Tapping a row builds a menu from the document's status and the operDelete
 * parameter, then matches the chosen label to print, edit, delete, send, RS upload, close or
 * status-update code. Network work runs on a fresh single-thread executor, and the result is
 * posted back to the main looper, where dialogs, toasts and list reloads happen. After a change to
 * the data, onUpdateRow is called so the list matches the database again.
 */
package fina.app.main;

import adapters.BaseListAdapter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import models.BaseListDataModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sync.RSService;
import sync.SyncModule;

import utils.CursorDataLoader;
import utils.Functions;
import utils.NumberString;
import utils.SyncStatus;

/**
 * Implements the loader callbacks so that the activity itself creates, fills and clears the cursor
 * behind the list.
 */
public class ProductOutsListActivity extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private RecyclerView recyclerViewProductOuts;
    private TextView sumTxt;
    /**
     * Holds the rows for the current date, in the same order as the positions passed to the row
     * callback. The statusis_ganaxleba action indexes into its data by that position, and setSum
     * reads its total.
     */
    BaseListAdapter baseListAdapter;
    /**
     * Built once in onCreate from the "round" parameter, with English symbols and no grouping, so
     * the total always uses '.' and has no thousands separators. Only setSum uses it.
     */
    private DecimalFormat df;
    /**
     * Always a "yyyy-MM-dd" string. getSqlQuery compares it with strftime('%Y-%m-%d'), and
     * FilterByDate reads it by fixed character positions, so both break if the format changes.
     */
    String filterDate;
    /**
     * The status of the row last tapped. It is set when that row's menu is built and read later by
     * the menu actions and by OnSyncSingleProductOut. OnSyncSingleProductOut keeps its own copy,
     * so a later tap does not change how its result is handled.
     */
    private Enum isSynced;

    /**
     * Registered as a field initializer so registration happens before the activity starts, as
     * AndroidX requires. Both the new-document and the edit paths launch through it. Only
     * RESULT_OK reloads the list and may open the money-in screen; any other result does nothing.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                onUpdateRow();
                openMoneyIn();
            }
        });

    /**
     * The order matters. The views and df are set before ProductsOutFill, and filterDate is set
     * before it too, because ProductsOutFill ends by starting the loader, whose query reads
     * filterDate and whose finish handler formats the total with df.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.productsouts);

        recyclerViewProductOuts = findViewById(R.id.recyclerViewProductOuts);
        sumTxt = findViewById(R.id.txt_OperFullSum);

        setHeaderTitle(getResources().getString(R.string.gayidvebi));

        int rounds = Functions.tryParse(GetDataManager().GetParamValue("round"));
        // Locale.ENGLISH keeps the decimal separator as '.' whatever the device locale is.
        df = new DecimalFormat(Functions.getDecimaNumberZeros(rounds), new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);

        Calendar calendar = Calendar.getInstance();
        // Starts the list on today's date, taken from the device clock and default time zone.
        filterDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

        findViewById(R.id.btn_add).setOnClickListener(v -> ONewCustomerOrder());

        ProductsOutFill();
    }

    /**
     * Sets up the list and its adapter, then starts loader 0. The row callback gets id, which
     * every action uses as the generaldocs _id, and i, the row's position in the adapter.
     */
    private void ProductsOutFill() {
        recyclerViewProductOuts.setHasFixedSize(true);
        recyclerViewProductOuts.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProductOuts.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductOuts.addItemDecoration(new DividerItemDecoration(recyclerViewProductOuts.getContext(), DividerItemDecoration.VERTICAL));
        baseListAdapter = new BaseListAdapter(new ArrayList<>(), "PRODUCT_OUT", (id, i) -> {
            // When operDelete is "1", each menu also gets the cashla item. Otherwise no delete
            // entry is offered.
            boolean isDeleteorEdit = GetDataManager().GetParamValue("operDelete").contentEquals("1");
            CharSequence[] items;
            // The status is read from the database at tap time, not from the loaded row, so a
            // status changed by an earlier sync is seen even before the list reloads.
            isSynced = GetDataManager().GetSyncStatus(String.valueOf(id));
            // LOCAL offers datvaliereba, gagzavna and RS_atvirtva. LOCAL_AND_UPLOADED offers
            // bechdva and statusis_ganaxleba. FULL offers bechdva and rs_gauqmeba. RS offers
            // bechdva, gagzavna and rs_gauqmeba, and RS_CLOSED drops rs_gauqmeba. Any other value,
            // including null, falls to the redaqtireba menu.
            if (isSynced == SyncStatus.LOCAL) {
                items = isDeleteorEdit ? new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.cashla), getString(R.string.gagzavna), getString(R.string.RS_atvirtva), getString(R.string.daxurva)} : new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.gagzavna), getString(R.string.RS_atvirtva), getString(R.string.daxurva)};
            }
            else if(isSynced == SyncStatus.LOCAL_AND_UPLOADED){
                items = isDeleteorEdit ? new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.bechdva), getString(R.string.statusis_ganaxleba), getString(R.string.cashla), getString(R.string.daxurva)} : new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.bechdva), getString(R.string.statusis_ganaxleba), getString(R.string.daxurva)};
            }
            else if(isSynced == SyncStatus.FULL){
                // Objects.equals is used, so a null company code simply matches neither value and
                // gets the plain FULL menu.
                String companyCode = GetDataManager().getCompanyCode();
                // these companies also get the simplified waybill print
                if(Objects.equals(companyCode, "402050819") || Objects.equals(companyCode, "404507173")){
                    items = isDeleteorEdit ? new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.bechdva), getString(R.string.gamartivebuli_zednadebi), getString(R.string.rs_gauqmeba), getString(R.string.cashla), getString(R.string.daxurva)} : new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.bechdva), getString(R.string.gamartivebuli_zednadebi), getString(R.string.rs_gauqmeba), getString(R.string.daxurva)};
                }
                else{
                    items = isDeleteorEdit ? new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.bechdva), getString(R.string.rs_gauqmeba), getString(R.string.cashla), getString(R.string.daxurva)} : new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.bechdva), getString(R.string.rs_gauqmeba), getString(R.string.daxurva)};
                }
            }
            else{
                if(isSynced == SyncStatus.RS){
                    items = isDeleteorEdit ? new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.bechdva), getString(R.string.gagzavna), getString(R.string.rs_gauqmeba), getString(R.string.cashla), getString(R.string.daxurva)} : new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.bechdva), getString(R.string.gagzavna), getString(R.string.rs_gauqmeba), getString(R.string.daxurva)};
                }
                else if(isSynced == SyncStatus.RS_CLOSED){
                    items = isDeleteorEdit ? new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.bechdva), getString(R.string.gagzavna), getString(R.string.cashla), getString(R.string.daxurva)} : new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.bechdva), getString(R.string.gagzavna), getString(R.string.daxurva)};
                }
                else{
                    items = isDeleteorEdit ? new CharSequence[]{getString(R.string.redaqtireba), getString(R.string.cashla), getString(R.string.gagzavna), getString(R.string.RS_atvirtva), getString(R.string.cashla), getString(R.string.daxurva)} : new CharSequence[]{getString(R.string.redaqtireba), getString(R.string.cashla), getString(R.string.gagzavna), getString(R.string.RS_atvirtva), getString(R.string.daxurva)};
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            builder.setItems(items, (dialogInterface, ix) -> {
                // Dispatch compares label text, not the index, because item positions shift with
                // operDelete and status. For that reason, every label used here must resolve to a
                // distinct string.
                String selectedText = (String) ((AlertDialog) dialogInterface).getListView().getItemAtPosition(ix);
                if (selectedText.contentEquals(getString(R.string.bechdva))) {
                    OnDocumentPrint(id);
                } else if (selectedText.contentEquals(getString(R.string.datvaliereba)) || selectedText.contentEquals(getString(R.string.redaqtireba))) {
                    OnEditCustomerOrder(id);
                } else if (selectedText.contentEquals(getString(R.string.cashla))) {
                    // Deletion needs a second confirmation. The list is reloaded only when every
                    // delete in OnDeleteProductOut succeeded.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
                    builder1.setMessage(R.string.caishalos_axnishnuli_chanaceri).setCancelable(true).setPositiveButton(R.string.diax, (dialogInterface1, id1) -> {
                        if (OnDeleteProductOut(String.valueOf(id))) {
                            onUpdateRow();
                        }
                    }).setNegativeButton(R.string.ara, (dialogInterface1, id12) -> dialogInterface1.cancel()).create().show();
                } else if (selectedText.contentEquals(getString(R.string.gagzavna))) {
                    // The id is narrowed to int because OnSyncSingleProductOut takes an int.
                    OnSyncSingleProductOut((int) id);
                }
                else if (selectedText.contentEquals(getString(R.string.rs_gauqmeba))) {
                    // rs_gauqmeba is offered only for RS and FULL. RS closes through RSService
                    // using wabel_id, while FULL sends the close through SyncModule using
                    // wabel_num, so each reads a different productsout column.
                    if(isSynced == SyncStatus.RS){
                        String wabelID = GetDataManager().GetStringValue("select t1.wabel_id from generaldocs as t0 inner join productsout as t1 on t1.general_id=t0._id where t0._id=? limit 1", new String[]{String.valueOf(id)});
                        CloseRSWaybill(id, wabelID);
                    }
                    else if(isSynced == SyncStatus.FULL){
                        String wabelID = GetDataManager().GetStringValue("select t1.wabel_num from generaldocs as t0 inner join productsout as t1 on t1.general_id=t0._id where t0._id=? limit 1", new String[]{String.valueOf(id)});
                        SendCloseWaybill(wabelID);
                    }
                }
                else if (selectedText.contentEquals(getString(R.string.RS_atvirtva))) {
                    RSUpload(id);
                }
                else if (selectedText.contentEquals(getString(R.string.gamartivebuli_zednadebi))) {
                    onWaybillPrintLite(id);
                }
                else if (selectedText.contentEquals(getString(R.string.statusis_ganaxleba))) {
                    // Uses the tapped position to get the row's customer name (param1) and amount.
                    // The emptiness check covers a list that was cleared before the item was
                    // chosen.
                    List<BaseListDataModel> baseListDataModelList = baseListAdapter.getData();
                    if(!baseListDataModelList.isEmpty()){
                        BaseListDataModel baseListDataModel = baseListDataModelList.get(i);
                        OnStatusChange(baseListDataModel.getId(), baseListDataModel.getParam1(), baseListDataModel.getAmount());
                    }
                }
                else {
                    // The daxurva item and any unmatched label just dismiss the menu.
                    dialogInterface.cancel();
                }
            }).create().show();
        });

        recyclerViewProductOuts.setAdapter(baseListAdapter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Returns the document id, a minute-precision time, the customer name, the document amount,
     * the sync status and the waybill number for documents whose date part equals filterDate,
     * newest first. The inner joins drop any document without a productsout row or a matching
     * customer.
     */
    private String getSqlQuery() {
        String query = "select t0._id,strftime('%Y-%m-%d %H:%M',t0.tdate) AS tdate,t2.name,t1.amount,t0.sync_status,t1.wabel_num from generaldocs as t0 " +
                "inner join productsout as t1 on t1.general_id=t0._id " +
                "inner join customers as t2 on t2._id=t0.cont_id " +
                "where strftime('%Y-%m-%d',t0.tdate)='" + filterDate + "' order by t0.tdate desc";
        return query;
    }

    /**
     * Inflates the operations menu, whose action_operation_date item opens the date filter.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    /**
     * Unhandled items return false, so other handlers can still take them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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
     * restartLoader discards the existing loader and calls onCreateLoader again, which rebuilds
     * the SQL with the current filterDate. initLoader would reuse the old loader and its old
     * query, so date changes and edits need this call.
     */
    private void onUpdateRow(){
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /**
     * Gathers the values the status request needs. The customer id is found by matching the name
     * shown in the row, the date comes from generaldocs, and the distributor and user come from
     * parameters. The amount is sent as String.valueOf(double), so 12.5 becomes "12.5".
     */
    private void OnStatusChange(long id, String customerName, double amount) {
        String tdate = GetDataManager().GetStringValue("select tdate from generaldocs where _id=?", new String[]{String.valueOf(id)});
        String customerID = GetDataManager().GetStringValue("select _id from customers where name=?", new String[]{customerName});
        String distributorID = GetDataManager().GetParamValue("distributorID");
        String user = GetDataManager().GetParamValue("user");
        GetProductOutOutStatus(id, tdate, customerID, String.valueOf(amount), distributorID, user);
    }

    /**
     * Builds an XML document for the zednadebi_lite report. The header comes from the first row:
     * date, customer name and code, and waybill number. Each productsflow row adds a product with
     * its name, code and amount. If the query returns no rows, doc stays null and is still passed
     * on to the report and print calls.
     */
    private void onWaybillPrintLite(long id){
        // Two decimals using the device locale's symbols. For example, 3.456 formats as "3.46".
        DecimalFormat productAmountDf = new DecimalFormat("#0.00");

        Cursor cursor = GetDataManager().GetCursor("select t0.tdate, t3.wabel_num,t4.name as cont_name,t4.code as cust_code,t2.name as prod_name,t2.code as prod_code,t1.amount from generaldocs as t0 " +
                "inner join productsflow as t1 on t1.general_id=t0._id " +
                "inner join products as t2 on t2._id=t1.product_id " +
                "inner join customers as t4 on t4._id=t0.cont_id " +
                "inner join productsout as t3 on t3.general_id=t0._id " +
                "where t0._id=" + id);

        Document doc = null;

        if(cursor.moveToFirst()){
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

                Element data = doc.createElement("data");
                doc.appendChild(data);

                Element date = doc.createElement("date");
                // Only the dashes are replaced, so the time part stays. For example, "yyyy-MM-dd
                // HH:mm" becomes "yyyy/MM/dd HH:mm".
                date.appendChild(doc.createTextNode(cursor.getString(cursor.getColumnIndex("tdate")).replace('-', '/')));
                data.appendChild(date);

                Element customerName = doc.createElement("customer_name");
                customerName.appendChild(doc.createTextNode(cursor.getString(cursor.getColumnIndex("cont_name"))));
                data.appendChild(customerName);

                Element customerCode = doc.createElement("customer_code");
                customerCode.appendChild(doc.createTextNode(cursor.getString(cursor.getColumnIndex("cust_code"))));
                data.appendChild(customerCode);

                Element waybillNum = doc.createElement("wabel_num");
                waybillNum.appendChild(doc.createTextNode(cursor.getString(cursor.getColumnIndex("wabel_num"))));
                data.appendChild(waybillNum);

                Element products = doc.createElement("products");
                data.appendChild(products);
                // The loop starts on the row that moveToFirst already selected, so the header row
                // is also the first product.
                do {
                    Element product = doc.createElement("product");
                    products.appendChild(product);

                    Element productName = doc.createElement("name");
                    productName.appendChild(doc.createTextNode(cursor.getString(cursor.getColumnIndex("prod_name"))));
                    product.appendChild(productName);

                    Element productCode = doc.createElement("code");
                    productCode.appendChild(doc.createTextNode(cursor.getString(cursor.getColumnIndex("prod_code"))));
                    product.appendChild(productCode);

                    Element amount = doc.createElement("amount");
                    amount.appendChild(doc.createTextNode(productAmountDf.format(cursor.getDouble(cursor.getColumnIndex("amount")))));
                    product.appendChild(amount);

                } while (cursor.moveToNext());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cursor is closed before printing in both the empty and the filled case.
        cursor.close();
        Functions.onPrint(this, Functions.creatSpecReport(this, doc, "zednadebi_lite"));
    }

    /**
     * Collects header fields and a list of product maps into one HashMap for Functions.createHtml,
     * then prints the result. Any exception, including one from the tdate split, is logged, and
     * nothing is printed.
     */
    private void OnDocumentPrint(long id) {
        Cursor cursor = null;
        try {
            Date now = new Date();
            HashMap<String, Object> activityReport = new HashMap<>();
            ArrayList<HashMap<String, String>> products = new ArrayList<>();

            // Only the first company_rs row is used. If the table is empty, the transport, buyer
            // and print_date keys are left out of the report.
            cursor = GetDataManager().GetCursor("select * from company_rs");
            if (cursor.moveToFirst()) {
                activityReport.put("transport_type", getResources().getString(R.string.saavtomobilo));
                activityReport.put("transport_number", cursor.getString(cursor.getColumnIndex("auto_num")));
                activityReport.put("driver_code", cursor.getString(cursor.getColumnIndex("con_code")));
                // The transport cost is always the fixed text "0,00".
                activityReport.put("transport_xarji", "0,00");
                activityReport.put("buyer_name", cursor.getString(cursor.getColumnIndex("org_name")));
                activityReport.put("buyer_code", cursor.getString(cursor.getColumnIndex("org_code")));
                activityReport.put("operation_purpose", getResources().getString(R.string.qvezednadebi));
                activityReport.put("transp_start", cursor.getString(cursor.getColumnIndex("transp_start")));
                activityReport.put("print_date", Functions.getDateForPrint(now, getApplicationContext()));
            }
            cursor.close();

            int roundInt = Functions.tryParse(GetDataManager().GetParamValue("round"));

            // The unit price is discounted in SQL as price - price*discount_percent/100. For
            // example, price 10 with 15 percent gives 8.5. Each row is one productsflow line, and
            // the header columns repeat on every row.
            cursor = GetDataManager().GetCursor("select t0._id,t3.wabel_num,t0.cont_id,t4.name as cont_name,t4.code as cust_code,t4.address,t2.name as prod_name," +
                    "t2.code as prod_code,t1.product_id,t1.amount,(t1.price - (t1.price * t3.discount_percent/100)) as price,t0.tdate,t3.amount as full_amount,t2.unit_name from generaldocs as t0 " +
                    "inner join productsflow as t1 on t1.general_id=t0._id " +
                    "inner join products as t2 on t2._id=t1.product_id " +
                    "inner join customers as t4 on t4._id=t0.cont_id " +
                    "inner join productsout as t3 on t3.general_id=t0._id " +
                    "where t0._id=" + id);
            if (cursor.moveToFirst()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                // Four fixed decimals in the device locale. For example, 8.5 formats as "8.5000".
                DecimalFormat productAmountDf = new DecimalFormat("#0.0000");

                activityReport.put("customer_name", cursor.getString(cursor.getColumnIndex("cont_name")));
                activityReport.put("customer_code", cursor.getString(cursor.getColumnIndex("cust_code")));
                activityReport.put("transp_end", cursor.getString(cursor.getColumnIndex("address")));
                activityReport.put("number", cursor.getString(cursor.getColumnIndex("wabel_num")));
                // tdate is "yyyy-MM-dd HH:mm" or, after a send with RsActiveDate, "yyyy-MM-dd HH:mm:ss".
                // For example, "2020-01-05 10:30" gives date "2020/01/05" and time "10:30:00". If a
                // value has no space, the time split throws and the whole print is skipped.
                activityReport.put("date", cursor.getString(cursor.getColumnIndex("tdate")).split(" ")[0].replace('-', '/'));
                String time = cursor.getString(cursor.getColumnIndex("tdate")).split(" ")[1];
                activityReport.put("time", time.split(":").length == 2 ? time + ":00" : time);
                // The total is rounded to "round" places first, then parsed back, so the amount in
                // words matches the digits. The copy that is parsed back uses Locale.ENGLISH, so
                // Double.parseDouble always sees '.' as the decimal separator.
                activityReport.put("full_amount", new DecimalFormat(Functions.getDecimaNumberZeros(roundInt)).format(cursor.getDouble(cursor.getColumnIndex("full_amount"))) + " - " + NumberString.getNumberGeorgianString(Double.parseDouble(new DecimalFormat(Functions.getDecimaNumberZeros(roundInt), new DecimalFormatSymbols(Locale.ENGLISH)).format(cursor.getDouble(cursor.getColumnIndex("full_amount")))), ".", getResources().getString(R.string.lari), getResources().getString(R.string.tetri)));
                activityReport.put("buyer_license", "");
                activityReport.put("customer_license", "");
                // The production date and time are the moment of printing, not the document date.
                activityReport.put("prod_date", dateFormat.format(now));
                activityReport.put("prod_time", timeFormat.format(now) + ":00");

                do {
                    HashMap<String, String> product = new HashMap<>();
                    product.put("name", cursor.getString(cursor.getColumnIndex("prod_name")));
                    // The line total is the discounted unit price times the quantity. For example,
                    // 8.5 × 2 formats as "17.0000".
                    product.put("price", productAmountDf.format(cursor.getDouble(cursor.getColumnIndex("price")) * cursor.getDouble(cursor.getColumnIndex("amount"))));
                    product.put("amount", productAmountDf.format(cursor.getDouble(cursor.getColumnIndex("amount"))));
                    product.put("code", cursor.getString(cursor.getColumnIndex("prod_code")));
                    product.put("unit", cursor.getString(cursor.getColumnIndex("unit_name")));
                    product.put("unit_price", productAmountDf.format(cursor.getDouble(cursor.getColumnIndex("price"))));
                    products.add(product);
                } while (cursor.moveToNext());
            }
            cursor.close();

            // The product list is added even when empty, so the report always finds the key.
            activityReport.put("products", products);
            Functions.onPrint(this, Functions.createHtml(this, activityReport));
        } catch (Exception ex) {
            ex.printStackTrace();
            // Closes the cursor left open when an error interrupts either query.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

    }

    /**
     * Opens the editor with the "fromlist" flag. Launching through activityResultLauncher means a
     * successful save reloads the list and may open money-in.
     */
    private void ONewCustomerOrder() {
        Intent intent = new Intent(this, ProductOutActivity.class);
        intent.putExtra("fromlist", "1");
        activityResultLauncher.launch(intent);
    }

    /**
     * The id is passed as a long extra under general_id, which the editor uses to load the
     * existing document.
     */
    private void OnEditCustomerOrder(long id) {
        Intent intent = new Intent(this, ProductOutActivity.class);
        intent.putExtra("general_id", id);
        activityResultLauncher.launch(intent);
    }

    /**
     * Opens money-in only when the MonIn parameter is "1". It is started without a result, so
     * nothing here reacts when it closes.
     */
    public void openMoneyIn() {
        if (GetDataManager().GetParamValue("MonIn").contentEquals("1")) {
            Intent intent = new Intent(this, MoneyInActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Deletes one document inside a single transaction. If any ExecuteDeleteSql returns false, the
     * code ends the transaction without setTransactionSuccessful, so SQLite rolls back every
     * delete made before it. Returns true only after all deletes are committed.
     */
    private boolean OnDeleteProductOut(String id) {
        GetDataManager().m_DataBase.beginTransaction();
        String generalID = id;
        // out_id must be read before the productsout row is deleted, because productsout_rest is
        // keyed by that row's _id and not by the document id.
        String out_id = String.valueOf(GetDataManager().GetIntegerValue("select _id from productsout where general_id=?", new String[]{id}));

        // Rest rows with operation "1" are removed only for LOCAL documents. Other statuses keep
        // their productsout_rest rows.
        if(GetDataManager().GetSyncStatus(id) == SyncStatus.LOCAL){
            if (!GetDataManager().ExecuteDeleteSql("productsout_rest", "out_id=? and operation=?", new String[]{out_id, "1"})) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }

        if (!GetDataManager().ExecuteDeleteSql("productsout", "general_id=?", new String[]{generalID})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // The order is child tables first and generaldocs last, so each query that still uses
        // general_id runs while its rows exist.
        if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{generalID})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if (!GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?", new String[]{generalID})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * Opens a date picker preset to the current filter. For example, month "03" becomes 2, because
     * DatePickerDialog months start at 0.
     */
    private void FilterByDate() {
        int year = Integer.parseInt(filterDate.substring(0, 4));
        int month = Integer.parseInt(filterDate.substring(5, 7)) - 1;
        int day = Integer.parseInt(filterDate.substring(8, 10));

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.FinaAlertDialog, (view, year1, month1, dayOfMonth) -> {
            // Adds one back to the 0-based month and zero-pads month and day. For example, month1
            // 2 and day 7 give "-03-07", which keeps filterDate in yyyy-MM-dd form.
            filterDate = year1 + "-" + ((month1 + 1) < 10 ? "0" + (month1 + 1) : (month1 + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
            onUpdateRow();
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Marks a sent document. An empty waybill number sets sync_status 1. A non-empty one sets 2
     * and also stores that number in productsout. It then reloads the list so the new status and
     * number show.
     */
    private void onUpdateAfterSync(String wabelNum, long generalID) {
        ContentValues values = new ContentValues();
        // The same ContentValues object is cleared and reused for the second update, so
        // sync_status is not written to productsout.
        values.put("sync_status", wabelNum.isEmpty() ? 1 : 2);
        GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + generalID);

        if (!wabelNum.isEmpty()) {
            values.clear();
            values.put("wabel_num", wabelNum);
            GetDataManager().ExecuteUpdateSql("productsout", values, "general_id=" + generalID);
        }
        onUpdateRow();
    }

    /**
     * Used after a non-LOCAL send. It sets sync_status 2 and leaves the stored waybill number as
     * it is.
     */
    private void onUpdateAfterSync(long generalID) {
        ContentValues values = new ContentValues();
        values.put("sync_status", 2);
        GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + generalID);
        onUpdateRow();
    }

    /**
     * Shows the adapter's total using df, so the number of decimals follows the "round" parameter.
     */
    private void setSum() {
        double sum = baseListAdapter.getSum();
        sumTxt.setText(String.format("%s %s", getResources().getString(R.string.grid_full_sum_title_2), df.format(sum)));
    }

    /**
     * Sends one document in the background, then updates its status. LOCAL documents use
     * SyncSingleProductOut, which gives a success flag and a waybill string. Other statuses use
     * SyncRSUploadedProductOut.
     */
    private void OnSyncSingleProductOut(int id) {
        // With RsActiveDate set to "1", the document date is moved to now, with seconds, before
        // the send starts, so the send and later prints see that time.
        if (GetDataManager().GetParamValue("RsActiveDate").contentEquals("1")) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ContentValues values = new ContentValues();
            values.put("tdate", dateFormat.format(new Date()));
            GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + id);
        }

        Enum syncStatus = isSynced;
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call makes a new single-thread executor that is shut down once its task is queued,
        // so its thread ends when the task finishes. The work runs off
        // the main thread, and the result is posted back through the main-looper handler, which
        // owns every UI change.
        ExecutorService executors = Executors.newSingleThreadExecutor();

        ProgressDialog dialog = new ProgressDialog(this, R.style.FinaDialog);
        dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
        dialog.show();

        executors.execute(() -> {
            SyncModule syncModule = new SyncModule(this.GetDataManager(), this);
            // The boolean from the non-LOCAL call is wrapped in a one-element array, so both paths
            // read success from result[0].
            Object[] result = syncStatus == SyncStatus.LOCAL ? syncModule.SyncSingleProductOut(id) : new Object[]{syncModule.SyncRSUploadedProductOut(id)};

            handler.post(() -> {
                dialog.dismiss();

                if (syncStatus == SyncStatus.LOCAL) {
                    // The length check treats an empty array from SyncSingleProductOut as a
                    // failure. On success, result[1] is used as a String and is never
                    // null-checked.
                    if (result.length != 0 && (boolean) result[0]) {
                        String rsMessage = "";
                        // RSupload is a comma-separated flag list. When its first field is "1", an
                        // RS line is added that reports success only if result[1] is non-empty.
                        // For example, "1,0" adds the line.
                        if (GetDataManager().GetParamValue("RSupload").split(",")[0].contentEquals("1")) {
                            rsMessage = getString(((String) result[1]).isEmpty() ? R.string.rs_atvirtva_ver_shesrulda : R.string.RS_atvirtva_shesrulda);
                        }
                        Toast.makeText(this, getString(R.string.atvirtva_shesrulda) + "\n" + rsMessage, Toast.LENGTH_LONG).show();
                        // Passes the waybill string on, so an empty one records status 1 and a
                        // non-empty one records status 2.
                        onUpdateAfterSync((String) result[1], id);
                    }
                    else {
                        Toast.makeText(this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    if ((boolean) result[0]) {
                        onUpdateAfterSync(id);
                        Toast.makeText(this, getString(R.string.atvirtva_shesrulda), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
                    }
                }
            });
        });
        // shutdown still lets the queued task run. It only stops new tasks, and the worker thread
        // ends when the task finishes.
        executors.shutdown();
    }

    /**
     * Creates an RS waybill for the document in the background. If the service is disabled,
     * finalResult stays null and the dialog just closes with no message. Only a first element of
     * "1" counts as success and reloads the list; any other value is shown as the error text.
     */
    private void RSUpload(long id) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executors = Executors.newSingleThreadExecutor();

        ProgressDialog dialog = new ProgressDialog(this, R.style.FinaDialog);
        dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
        dialog.show();

        executors.execute(() -> {
            RSService rs = new RSService(this.GetDataManager());
            String[] result = null;
            rs.Initialize(String.valueOf(id));
            rs.updateServiceData();
            if (rs.isEnabled()) {
                result = rs.CreateWaybill("OUT");
            }
            // An effectively final copy is needed because result is reassigned above and the
            // posted lambda must capture a fixed value.
            String[] finalResult = result;
            handler.post(() -> {
                dialog.dismiss();
                if (finalResult != null) {
                    if (!finalResult[0].contentEquals("1"))
                        Toast.makeText(this, getString(R.string.rs_atvirtva_ver_shesrulda) + "\n" + finalResult[0], Toast.LENGTH_LONG).show();
                    else {
                        String daxm = "";
                        // When the second RSupload field is "1", the message also reports the
                        // closing step. A second element of "1" means it succeeded; any other
                        // value is appended as its error.
                        if (GetDataManager().GetParamValue("RSupload").split(",")[1].contentEquals("1")) {
                            daxm = finalResult[1].contentEquals("1") ? getString(R.string.rs_daxurva_shesrulda) : getString(R.string.rs_daxurva_ver_shesrulda) + "\n" + finalResult[1];
                        }
                        Toast.makeText(this, getString(R.string.RS_atvirtva_shesrulda) + "\n" + daxm, Toast.LENGTH_LONG).show();
                        onUpdateRow();
                    }
                }
            });
        });
        executors.shutdown();
    }

    /**
     * Closes an RS waybill by its wabel_id and only shows a toast. The list is not reloaded and
     * the stored status is not changed here.
     */
    private void CloseRSWaybill(long generalID, String wabel_id) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executors = Executors.newSingleThreadExecutor();

        ProgressDialog dialog = new ProgressDialog(this, R.style.FinaDialog);
        dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
        dialog.show();

        executors.execute(() -> {
            RSService rs = new RSService(this.GetDataManager());
            rs.Initialize(String.valueOf(generalID));
            rs.updateServiceData();
            boolean result = rs.CloseWaybill(wabel_id);

            handler.post(() -> {
                dialog.dismiss();
                if (result) {
                    Toast.makeText(this, getString(R.string.rs_daxurva_shesrulda), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, getString(R.string.rs_daxurva_ver_shesrulda), Toast.LENGTH_LONG).show();
                }
            });
        });
        executors.shutdown();
    }

    /**
     * Sends a close for a waybill number through SyncModule. Any non-null reply is shown to the
     * user as it is, and null is reported as a failure. The list is not reloaded.
     */
    private void SendCloseWaybill(String wabel_num) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executors = Executors.newSingleThreadExecutor();

        ProgressDialog dialog = new ProgressDialog(this, R.style.FinaDialog);
        dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
        dialog.show();

        executors.execute(() -> {
            SyncModule syncModule = new SyncModule(this.GetDataManager(), this);
            String result = syncModule.SyncCloseWaybil(wabel_num, "OUT");

            handler.post(() -> {
                dialog.dismiss();
                if (result != null) {
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, getString(R.string.rs_daxurva_ver_shesrulda), Toast.LENGTH_LONG).show();
                }
            });
        });
        executors.shutdown();
    }

    /**
     * Asks the server for the document's current state. A null reply or "no" is a failure. Any
     * other reply has its backslashes stripped and is trimmed, then is treated as the waybill
     * number. For example, " 12\34 " becomes "1234", and a reply that ends up empty records status
     * 1.
     */
    private void GetProductOutOutStatus(long id, String tdate, String customerID, String amount, String distributorID, String user) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executors = Executors.newSingleThreadExecutor();

        ProgressDialog dialog = new ProgressDialog(this, R.style.FinaDialog);
        dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
        dialog.show();

        executors.execute(() -> {
            SyncModule syncModule = new SyncModule(this.GetDataManager(), this);
            String result = syncModule.SyncProductOutStatus(tdate, customerID, amount, distributorID, user);

            handler.post(() -> {
                dialog.dismiss();
                if (result != null && !result.contentEquals("no")) {
                    Toast.makeText(this, getString(R.string.statusi_ganaxlebulia), Toast.LENGTH_LONG).show();
                    onUpdateAfterSync(result.replace("\\","").trim(), id);
                }
                else {
                    Toast.makeText(this, getString(R.string.statusis_ganaxleba_ver_moxerxda), Toast.LENGTH_LONG).show();
                }
            });
        });
        executors.shutdown();
    }

    /**
     * The loader id and args are ignored. The query is built now, so it uses the filterDate
     * current at creation, which is why a date change needs restartLoader.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new CursorDataLoader(this, this.GetDataManager(), getSqlQuery());
    }

    /**
     * Turns the cursor into list models, replaces the adapter data, and then recomputes the total
     * from the new data.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        baseListAdapter.refreshData(this.GetDataManager().getBaseListDataFromCursor(data));
        setSum();
    }

    /**
     * Empties the list when the loader is reset. The total text is left as it was, because setSum
     * is not called here.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        baseListAdapter.refreshData(new ArrayList<>());
    }
}
