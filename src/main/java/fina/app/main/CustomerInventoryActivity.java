/*
 * Builds or edits one customer inventory document: a list of product rows, each with an amount, a
 * price and an inventory difference, plus an in-date, a customer, a comment and the customer's
 * debt. Without a "general_id" extra the screen starts empty with tomorrow's date; with one, the
 * rows are read back from generaldocs, productsflow, products and customerinventory joined on that
 * id. Rows come from a product picker or a barcode scan, amounts are set in a calculator dialog,
 * and a background request fills prices, differences and debt. Saving writes the header and all
 * rows in one database transaction, and a new document can then be synced off the main thread,
 * which sets sync_status to 1 on success.
 */
package fina.app.main;

import adapters.CustomerInventoryProcessAdepter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ProductProcessModel;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

/**
 * Uses GetDataManager, getCurCustomer, setCurCustomer, setHeaderTitle, setIsClosing and
 * ShowHideKeyboard, none of which are declared here, so they are inherited from FinaBaseActivity
 * or its parents.
 */
public class CustomerInventoryActivity extends FinaBaseActivity {

    RecyclerView recyclerViewProductProcess;

    /**
     * The activity's own copy of the rows, pushed into the adapter by refreshData. Totals, saving
     * and the picker read adapter.getData() and not this list, so a change made here shows on
     * screen only after refreshData or adapter.refreshData runs.
     */
    private List<ProductProcessModel> processData = new ArrayList<>();

    private CustomerInventoryProcessAdepter adapter;
    /**
     * Holds "yyyy-MM-dd HH:mm" in new mode and after a date is picked, but only "yyyy-MM-dd" when
     * loaded in edit mode. showDate reads only the first ten characters, so it handles both.
     */
    private TextView InDate;
    /**
     * Each of these views carries its shown number as a plain formatted string in its tag, without
     * the label. Saving and openMoneyIn read the tags, not the text.
     */
    TextView invdebtSumm, invOutSum;
    /**
     * Written on the worker thread in getProductPrices and read only inside the main-thread
     * callback that the same request posts.
     */
    private ArrayList<HashMap<String, Object>> productPrices;

    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Built in onCreate from the "round" parameter, so every sum shown or stored through it has
     * the same number of decimals.
     */
    DecimalFormat df;
    int mSummRound;
    /**
     * Shared with CalcNumberClick, which looks up the result field inside it. GetCalculator must
     * therefore have inflated it before any digit button is pressed.
     */
    public View calc_layout;
    private EditText messageEdit;
    private EditText barcodeEdit = null;
    private boolean isBarcodeFind;
    /**
     * Set by SetExistingData in edit mode, or by OnCustomerInventorySave once the header row is
     * inserted. Sync, onUpdateAfterSync and the update's product rows all read it.
     */
    private int mGeneralId;
    /**
     * Stays 0 until a price request returns a parsable debt. getFullSumm formats it into
     * invdebtSumm.
     */
    double mCustomerDebt = 0;
    /**
     * Kept only in memory until a save or update writes it to the "address" column.
     */
    private String mComment = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_inventory);
        // The number of decimal places used for sums. tryParse turns the stored parameter text
        // into that int.
        mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound));
        // Only the exact value "1" turns on the barcode search menu item. Any other value removes
        // it in onCreateOptionsMenu.
        isBarcodeFind = GetDataManager().GetParamValue("BarcodeFind").contentEquals("1");

        recyclerViewProductProcess = findViewById(R.id.recyclerViewProductProcess);
        invdebtSumm = findViewById(R.id.txt_invdebtSumm);
        invOutSum = findViewById(R.id.txt_invOutSum);
        InDate = findViewById(R.id.txt_CustInvInDate);

        findViewById(R.id.process_list_header_sum).setVisibility(View.GONE);
        recyclerViewProductProcess.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewProductProcess.setLayoutManager(layoutManager);
        recyclerViewProductProcess.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductProcess.addItemDecoration(new DividerItemDecoration(recyclerViewProductProcess.getContext(), DividerItemDecoration.VERTICAL));
        // Tapping a row opens a list of actions for it. The chosen action works on that row's
        // position in the adapter.
        adapter = new CustomerInventoryProcessAdepter(new ArrayList<>(), mSummRound, (view, position) -> {
            ProductProcessModel rowData = adapter.getRowData(position);
            CharSequence[] values;

            // When the "summ" parameter is not "1", the price-change action is left out, so the
            // list has three actions instead of four.
            if (!GetDataManager().GetParamValue("summ").contentEquals("1"))
                values = new CharSequence[]{getString(R.string.raodenobis_shecvla), getString(R.string.cashla), getString(R.string.daxurva)};
            else
                values = new CharSequence[]{getString(R.string.raodenobis_shecvla), getString(R.string.fasis_shecvla), getString(R.string.cashla), getString(R.string.daxurva)};

            AlertDialog.Builder commonDialog = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            commonDialog.setCancelable(true);
            commonDialog.setItems(values, (di, i) -> {
                // The watcher added below writes every text change of the list's second child into
                // the row's price. Text that is not a number makes Double.parseDouble throw.
                ListView lw = ((AlertDialog) di).getListView();
                Object checkedItem = lw.getItemAtPosition(i);
                final TextView summEdit = (TextView) lw.getChildAt(1);
                summEdit.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        ProductPriceChange(Double.parseDouble(s.toString()), position);
                    }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });
                // Stores the row's current price in the view's tag before the price calculator is
                // opened on that view.
                summEdit.setTag(String.valueOf(rowData.getPrice()));

                // The action is found by comparing the clicked label with the string resources,
                // not by its index, because the list holds three or four items depending on
                // "summ". The remaining label, the close action, cancels the dialog.
                if (checkedItem.toString().contentEquals(getString(R.string.raodenobis_shecvla)))
                    GetCalculator(String.valueOf(rowData.getAmount()), String.valueOf(rowData.getProductId()), position);
                else if (checkedItem.toString().contentEquals(getResources().getString(R.string.cashla)))
                    CustomerInventoryProductsDel(position);
                else if (checkedItem.toString().contentEquals(getString(R.string.fasis_shecvla)))  //fasis shecvla
                    new DialogsForAll(this, GetDataManager()).GetCalculator(summEdit, "PRICE");
                else
                    di.cancel();
            }).create().show();
        });
        // The listener above calls adapter.getRowData, so it only runs after this assignment has
        // completed.
        recyclerViewProductProcess.setAdapter(adapter);

        // default customer start
        HashMap<String, String> selected_customer = getCurCustomer();
        // A customer remembered by an earlier pick on the customers screen is preselected. The
        // imageButtonCustomer tag holds the customer id, and save, update and price requests all
        // read it.
        if (selected_customer != null) {
            ((TextView) findViewById(R.id.txtCustomerName)).setText(selected_customer.get("name"));
            findViewById(R.id.imageButtonCustomer).setTag(selected_customer.get("id"));
        }
        // default customer end

        // if exists generaldocs data edit mode
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {

            // An id passed in the extras means edit mode. SetExistingData loads the rows and
            // overrides the customer set above with the document's own customer.
            setHeaderTitle(getString(R.string.myidvelis_agcera) + ":" + getString(R.string.redaqtireba));
            SetExistingData();
        } else { //new mode
            setHeaderTitle(getString(R.string.myidvelis_agcera) + ":" + getString(R.string.axali));
            // Passing 0 does nothing inside default_Customer, so new mode keeps only the
            // remembered customer from above.
            default_Customer(0);
            refreshData();
            Calendar cal = Calendar.getInstance();
            // The default in-date is the current moment plus one day, keeping the current hour and
            // minute, formatted as "yyyy-MM-dd HH:mm".
            cal.add(Calendar.DATE, 1);
            InDate.setText(formatter.format(cal.getTime()));
        }
    }

    private void SetExistingData() {
        // tryParse on the extra's text. The query below embeds this int directly into the SQL.
        int general_id = Functions.tryParse(getIntent().getExtras().get("general_id").toString());

        // Returns one row per productsflow line of the document. Because every join is inner, a
        // document missing its customerinventory row or a product yields no rows, and the method
        // only closes the cursor.
        String sql = "select t0._id,t0.cont_id,t2.name, t2.code, t1.product_id,t1.amount,t1.price," +
                "t0.sync_status,strftime('%Y-%m-%d',t3.in_date) as in_date, t1.inv_diff " +
                "from generaldocs as t0 " +
                "inner join productsflow as t1 on t1.general_id=t0._id " +
                "inner join products as t2 on t2._id=t1.product_id " +
                "inner join customerinventory as t3 on t3.general_id=t0._id " +
                "where t0._id=" + general_id;
        Cursor cur = GetDataManager().GetCursor(sql);
        if (cur.moveToFirst()) {
            // Column 0 is t0._id, which equals general_id, so mGeneralId ends up the same as the
            // id passed in.
            mGeneralId = cur.getInt(0);
            String customerId = String.valueOf(cur.getInt(1));
            String customerName = GetDataManager().GetStringValue("select name from customers where _id=?", new String[]{customerId});
            int sync_status = cur.getInt(cur.getColumnIndex("sync_status"));
            InDate.setText(cur.getString(cur.getColumnIndex("in_date")));
            default_Customer(cur.getInt(1));

            do {
                // Each row is built with the document id and stored amount and price. The last
                // argument is false for every row loaded here.
                ProductProcessModel processModel = new ProductProcessModel(
                        general_id,
                        cur.getInt(cur.getColumnIndex("product_id")),
                        cur.getString(cur.getColumnIndex("name")),
                        cur.getString(cur.getColumnIndex("code")),
                        cur.getDouble(cur.getColumnIndex("amount")),
                        cur.getDouble(cur.getColumnIndex("price")),
                        false
                );
                processModel.setInvDif(cur.getDouble(cur.getColumnIndex("inv_diff")));
                processData.add(processModel);
            } while (cur.moveToNext());

            // Pushes the loaded rows into the adapter and recomputes the totals. The cursor is no
            // longer needed after the loop, so it is closed afterwards.
            refreshData();
            cur.close();

            ((TextView) findViewById(R.id.txtCustomerName)).setText(customerName);
            findViewById(R.id.imageButtonCustomer).setTag(customerId);

            Button btn = findViewById(R.id.btnCustomerInventorySaveUpdate);
            // A sync_status below 1 means the document is still editable. The button's tag becomes
            // the document id, which makes the click handler take the update path. Synced
            // documents hide the button so they cannot be saved again.
            if (sync_status < 1) {
                btn.setTag(general_id);
                btn.setText(getString(R.string.ganaxleba));
            } else
                btn.setVisibility(View.INVISIBLE);

            // The true flag fetches only the customer's debt and keeps the stored prices and
            // differences unchanged.
            getProductPrices(Integer.parseInt(customerId), true);
            getFullSumm();
            setIsClosing(true);

        } else
            cur.close();
    }

    public void getDate_Click(View v)
    {
        // Opens the date picker set to the date currently shown in InDate.
        showDate();
    }

    private void showDate() {
         // Parse the date currently shown
        String date = InDate.getText().toString();
        // Characters 0–3 are the year, 5–6 the month and 8–9 the day. The month is reduced by one
        // because DatePickerDialog counts months from zero. Text shorter than ten characters
        // throws.
        int mYear = Integer.parseInt(date.substring(0, 4));
        int mMonth = Integer.parseInt(date.substring(5, 7)) - 1;
        int mDay = Integer.parseInt(date.substring(8, 10));

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.FinaAlertDialog,
                (view, year, monthOfYear, dayOfMonth) -> {
                    // Rebuilds "yyyy-MM-dd HH:mm" with zero padding. For example, monthOfYear 2
                    // and dayOfMonth 7 become "03" and "07". The time part is the current clock
                    // time, not the time previously shown.
                    String tran_date = String.valueOf(year) + "-" +
                            (monthOfYear + 1 < 10 ? ("0" + String.valueOf(monthOfYear + 1)) : String.valueOf(monthOfYear + 1)) + "-" +
                            (dayOfMonth < 10 ? ("0" + String.valueOf(dayOfMonth)) : String.valueOf(dayOfMonth)) + " " +
                            new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
                    InDate.setText(tran_date);
                }, mYear, mMonth, mDay);
        datePickerDialog.setTitle(R.string.tarigi);
        datePickerDialog.show();
    }

    private void refreshData() {
        // Must run before getFullSumm, because the totals are read back from the adapter's data.
        adapter.refreshData(processData);
        getFullSumm();
    }

    /**
     * Adds up getInvDiff over the adapter's rows. For example, differences of 1.5 and 2.25 give
     * 3.75, which is formatted with df. Both totals are written as labelled text and as a bare tag
     * string, and the save and money-in paths read the tags.
     */
    public void getFullSumm() {
        Double invOutSumm = 0D;

        List<ProductProcessModel> data = adapter.getData();
        for (ProductProcessModel productProcessModel : data)
            invOutSumm += productProcessModel.getInvDiff();

        invdebtSumm.setText(getString(R.string.debt_short) + df.format(mCustomerDebt));
        invdebtSumm.setTag(df.format(mCustomerDebt));
        invOutSum.setText(getString(R.string.gadasaxdelia) + df.format(invOutSumm));
        invOutSum.setTag(df.format(invOutSumm));
    }

    public void btnCustomerInventorySaveUpdate_Click(View v) {

        // Saving is refused when the list is empty, and also when any row's price is exactly 0. A
        // row added by barcode starts at price 0, so it blocks saving until it gets a price.
        if (adapter.getData().size() == 0) {
            Toast.makeText(this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_LONG).show();
            return;
        }

        //product price check
        for (ProductProcessModel orderProduct : adapter.getData()) {
            if (orderProduct.getPrice() == 0) {
                Toast.makeText(this, getResources().getString(R.string.fasi_daushvebelia), Toast.LENGTH_LONG).show();
                return;
            }
        }
        //product price check end


        if (v.getTag() == null) {
            // A button without a tag means a new document. "Yes" saves and then syncs; the sync
            // callback closes the screen. "No" saves and closes, returning RESULT_OK only when the
            // screen was opened with the "fromlist" extra. If the save fails, the screen stays
            // open.
            AlertDialog syncAlert = new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                    .setMessage(R.string.tan_avtvirto)
                    .setCancelable(true)
                    .setPositiveButton(R.string.diax, (dialog, which) -> { //sync

                        if (OnCustomerInventorySave())  //to save data
                            OnSyncSingleCustomerInventory(mGeneralId);

                    })
                    .setNegativeButton(R.string.ara, (dialog, which) -> {  //to save data

                        if (OnCustomerInventorySave()) {
                            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist"))
                                setResult(Activity.RESULT_OK, new Intent()); //for list data fresh

                            finish();
                        }
                    }).create();
            syncAlert.show();

        } else { //update

            // The tag is the document id set by SetExistingData. On success RESULT_OK is always
            // returned.
            if (OnCustomerInventoryUpdate(v)) {
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        }
    }

    /**
     * Inserts the generaldocs header, then the customerinventory row, then one productsflow row
     * per adapter row, all in one transaction. Any insert that fails ends the transaction without
     * marking it successful, so nothing is kept, and the method returns false.
     */
    private boolean OnCustomerInventorySave() {
        String cont_id = null;
        ContentValues values = new ContentValues();

        Object tmp = (findViewById(R.id.imageButtonCustomer)).getTag();
        // A customer must be chosen. A missing tag shows a toast and stops before any transaction
        // is opened.
        if (tmp != null && tmp != "0")
            cont_id = tmp.toString();
        else {
            Toast.makeText(this, R.string.myidveli_ar_aris_archeuli, Toast.LENGTH_LONG).show();
            return false;
        }

        String user_id = GetDataManager().GetParamValue("user");
        Date d = new Date();
        int id = 0;

        // Once begun, every return below ends the transaction; only the path that reaches the end
        // commits it.
        GetDataManager().m_DataBase.beginTransaction(); //begin transaction

        //generaldocs
        id = GetDataManager().GetUniqueTableID("generaldocs");
        values.put("_id", id);
        values.put("tdate", formatter.format(d));
        values.put("user_id", user_id);
        values.put("cont_id", cont_id);
        // New documents start with sync_status "0", which is what lets SetExistingData offer them
        // for update later.
        values.put("sync_status", "0");

        if (!GetDataManager().ExecuteInsertSql("generaldocs", values)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // Set before the child rows are inserted, so those rows and a later sync use this id. It
        // stays set even if a later insert fails and everything is rolled back.
        mGeneralId = id;

        //customerinventory
        id = GetDataManager().GetUniqueTableID("customerinventory");
        values.clear();
        values.put("_id", id);
        values.put("general_id", mGeneralId);
        values.put("in_date", InDate.getText().toString());
        // These are the formatted strings stored in the tags by getFullSumm, not freshly computed
        // numbers.
        values.put("amount", invOutSum.getTag().toString());
        values.put("address", mComment);
        values.put("debt_amount", invdebtSumm.getTag().toString());

        if (!GetDataManager().ExecuteInsertSql("customerinventory", values)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        for (ProductProcessModel orderProduct : adapter.getData()) {
            //productsflow
            values.clear();
            values.put("product_id", String.valueOf(orderProduct.getProductId()));
            values.put("amount", orderProduct.getAmount());
            values.put("price", orderProduct.getPrice());
            values.put("general_id", mGeneralId);
            values.put("inv_diff", orderProduct.getInvDiff());

            if (!GetDataManager().ExecuteInsertSql("productsflow", values)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }

        // Committed only after every insert has succeeded.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction(); // end transaction

        return true;
    }

    /**
     * Rewrites an unsynced document in place. The header customer and the customerinventory fields
     * are updated first, then every productsflow row of the document is deleted and the current
     * adapter rows are inserted again, so removed rows disappear. All steps share one transaction,
     * and any failure rolls back and returns false.
     */
    private boolean OnCustomerInventoryUpdate(View v) {
        String cont_id = null;
        ContentValues values = new ContentValues();

        Object tmp = findViewById(R.id.imageButtonCustomer).getTag();
        if (tmp != null && tmp != "0")
            cont_id = tmp.toString();
        else {
            Toast.makeText(this, R.string.myidveli_ar_aris_archeuli, Toast.LENGTH_LONG).show();
            return false;
        }

        int gId = Integer.parseInt(v.getTag().toString());

        GetDataManager().m_DataBase.beginTransaction(); //begin transaction

        //general
        values.put("cont_id", cont_id);
        if (!GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + gId)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        //customerinventory
        values.clear();
        values.put("amount", invOutSum.getTag().toString());
        values.put("in_date", InDate.getText().toString());
        values.put("debt_amount", invdebtSumm.getTag().toString());
        values.put("address", mComment);

        if (!GetDataManager().ExecuteUpdateSql("customerinventory", values, "general_id=" + gId)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        //delete all by general_id
        if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(gId)})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        for (ProductProcessModel orderProduct : adapter.getData()) {
            //productsflow
            values.clear();
            values.put("product_id", String.valueOf(orderProduct.getProductId()));
            values.put("amount", orderProduct.getAmount());
            values.put("price", orderProduct.getPrice());
            values.put("inv_diff", orderProduct.getInvDiff());
            // In edit mode mGeneralId was loaded from the same document as gId, so the re-inserted
            // rows stay attached to it.
            values.put("general_id", mGeneralId);

            if (!GetDataManager().ExecuteInsertSql("productsflow", values)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }

        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction(); // end transaction

        return true;
    }


    public void img_btn_CustInventoryAdd_Click(View view) {
        onAdd_Products();
    }

    private void onAdd_Products() {
        // Sends the current rows to the picker as "cur_array" so it can show what is already
        // chosen. "ORDER" carries the value "5".
        Intent order_products = new Intent(this, ProductsListActivity.class);
        order_products.putExtra("cur_array", adapter.toHashArray());
        order_products.putExtra("ORDER", "5");
        productsResultLauncher.launch(order_products);
    }

    /**
     * An OK result replaces processData with the list sent back under "data". Prices are then
     * reset through the adapter, so a fresh price request is needed before saving.
     */
    ActivityResultLauncher<Intent> productsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        Bundle extras = result.getData().getExtras();
                        processData = adapter.toClassArray((ArrayList<HashMap<String, String>>) extras.get("data"));
                        refreshData();
                        adapter.resetPrices();
                        adapter.refreshAdapter();
                    }
                }
            });

    private void CustomerInventoryProductsDel(int position) {
        // Only a positive answer removes the row and recomputes the totals. The negative button
        // just cancels.
        AlertDialog commonDialog = new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setMessage(R.string.caishalos_axnishnuli_chanaceri)
                .setCancelable(true).setPositiveButton(R.string.diax, (dialog, which) -> {

                    adapter.removeItem(position);
                    adapter.refreshAdapter();
                    getFullSumm();
                    getFullSumm();
                }).setNegativeButton(R.string.ara, (dialog, id) -> dialog.cancel()).create();

        commonDialog.show();
    }

    // get customer
    public void getCustomer_Click(View v) {
        getCustomer();
    }

    private void getCustomer() {
        // The "isCorder" extra is sent with the value "1". The pick comes back through
        // customersResultLauncher.
        Intent i = new Intent(this, CustomersActivity.class);
        i.putExtra("isCorder", "1");
        customersResultLauncher.launch(i);
    }

    /**
     * An OK result with data shows the returned name and stores "c_id" in the button tag.
     * setCurCustomer remembers it, which is what getCurCustomer preselects on the next opening.
     */
    ActivityResultLauncher<Intent> customersResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK
                        && result.getData() != null) {
                    String name = result.getData().getStringExtra("name");
                    String id = result.getData().getStringExtra("c_id");
                    ((TextView) findViewById(R.id.txtCustomerName)).setText(name);
                    findViewById(R.id.imageButtonCustomer).setTag(id);
                    setCurCustomer(id);
                }
            });

    // get customer end

    private void ProductPriceChange(Double p, int position) {
        // The price is set on the adapter's row object, then the list and totals are refreshed.
        // The value comes from the text watcher in the row action dialog.
        ProductProcessModel rowData = adapter.getRowData(position);
        rowData.setPrice(p);

        adapter.refreshAdapter();
        getFullSumm();
    }

    public void getPrices_Click(View v) {
        // Prices are fetched for the tagged customer. Without a customer only a toast is shown.
        Object tmp = (findViewById(R.id.imageButtonCustomer)).getTag();
        if (tmp != null && tmp != "0")
            getProductPrices(Integer.parseInt(tmp.toString()), false);
        else
            Toast.makeText(this, R.string.myidveli_ar_aris_archeuli, Toast.LENGTH_LONG).show();
    }

    /**
     * The debt (and, when isEdit is false, prices for the current rows) is fetched on a single
     * worker thread, then applied on the main thread through the posted block. The progress dialog
     * is shown before the work starts and dismissed when the results arrive.
     */
    private void getProductPrices(int customer_id, boolean isEdit) {
        // Run the request off the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), CustomerInventoryActivity.this);
            String regulied_debt = syncModule.getCustomerDebt(customer_id);
            // Edit mode skips the price request so that stored prices and differences are kept.
            if (!isEdit)
                productPrices = syncModule.getCustomerInventoryProductPrices(customer_id, processData);
            mainHandler.post(() -> {
                progressDialog.dismiss();
                if (!isEdit) {
                    // Each returned item is matched to a row by its "id". Items with no matching
                    // row are ignored, and a matched row takes both "price" and "diff".
                    for (HashMap<String, Object> item : productPrices) {
                        ProductProcessModel rowDataByProductId = adapter.getRowDataByProductId((Integer) item.get("id"));
                        if (rowDataByProductId != null) {
                            rowDataByProductId.setPrice((Double) item.get("price"));
                            rowDataByProductId.setInvDif((Double) item.get("diff"));
                        }
                    }
                    adapter.refreshAdapter();
                }
                // A null debt means the request did not succeed: a toast is shown and
                // mCustomerDebt keeps its previous value.
                if (regulied_debt != null) {
                    mCustomerDebt = Functions.tryDoubleParse(regulied_debt);
                    getFullSumm();
                } else
                    Toast.makeText(this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_SHORT).show();
            });
        });
        // shutdown stops the executor from accepting more work. The task already submitted still
        // runs, after which the thread ends.
        executor.shutdown();
    }

    /**
     * Opens a numeric calculator for one row's amount. fillText is the starting value, and pos is
     * the row to update when OK is pressed.
     */
    private void GetCalculator(String fillText, String product_id, int pos) {
        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        calc_layout = li.inflate(R.layout.calculator, (ViewGroup) findViewById(R.id.calc_layout), true);
        AlertDialog.Builder calcDialog = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        calcDialog.setView(calc_layout);
        AlertDialog dialog = calcDialog.create();
        dialog.show();
        EditText resTxt = calc_layout.findViewById(R.id.txt_calc_res);
        resTxt.setText(fillText);

        // Shows the products table's amount for this product as an integer, next to the value
        // being typed.
        int maxCount = GetDataManager().GetIntegerValue("select amount from products where _id=?", new String[]{product_id});
        TextView txt_calc_amountCount = calc_layout.findViewById(R.id.txt_calc_amountCount);
        txt_calc_amountCount.setText(String.valueOf(maxCount));

        Button closeButton = calc_layout.findViewById(R.id.calc_btn_close);
        closeButton.setOnClickListener(b -> dialog.dismiss());

        Button clearButton = calc_layout.findViewById(R.id.calc_btn_clear);
        // Removes the last character, and an emptied field falls back to "0". For example, "12"
        // becomes "1", then "0".
        clearButton.setOnClickListener(b -> {
            String txt = resTxt.getText().toString();

            if (!txt.isEmpty()) {
                txt = txt.substring(0, txt.length() - 1);
                if (txt.isEmpty())
                    txt = "0";
                resTxt.setText(txt);
            }
        });

        Button cButton = calc_layout.findViewById(R.id.calc_btn_c);
        cButton.setOnClickListener(b -> resTxt.setText("0"));

        Button okButton = calc_layout.findViewById(R.id.calc_btn_ok);
        okButton.setOnClickListener(okbtn -> {
            // The typed text is parsed as a double, so a value like "5." is accepted. The amount
            // is stored on the row before the totals are recomputed and prices are requested again
            // for the whole list.
            double res = Double.parseDouble(((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());
            ProductProcessModel rowData = adapter.getRowData(pos);
            rowData.setAmount(res);
            adapter.refreshAdapter();
            getFullSumm();
            getPrices_Click(okbtn);
            dialog.dismiss();
        });
    }

    /**
     * Digit buttons are bound outside this class. Each press appends the button's text to the
     * calculator result field.
     */
    public void CalcNumberClick(View v) {
        EditText resTxt = calc_layout.findViewById(R.id.txt_calc_res);
        String txt = resTxt.getText().toString();
        String clickBtn = ((Button) v).getText().toString();

        // A second decimal point is ignored, and a digit replaces a lone "0". For example, "0"
        // then "5" gives "5", "." gives "5.", and another "." leaves "5.".
        if (clickBtn.contentEquals(".")) {
            if (txt.contains("."))
                return;
            else
                txt = txt + clickBtn;

        } else {
            if (txt.contentEquals("0"))
                txt = clickBtn;
            else
                txt = txt + clickBtn;
        }
        resTxt.setText(txt);

    }

    /**
     * Marks the current document as synced, which makes SetExistingData hide the save button when
     * the document is opened again.
     */
    private void onUpdateAfterSync() {
        ContentValues values = new ContentValues();
        values.put("sync_status", 1);
        GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + mGeneralId);
    }


    /**
     * An id of 0 is ignored. A customer that is not found leaves the name and tag as they were.
     */
    private void default_Customer(int customer_id) {
        if (customer_id != 0) {
            Cursor cur = GetDataManager().GetCustomerByID(customer_id);
            if (cur.moveToFirst()) {
                ((TextView) findViewById(R.id.txtCustomerName)).setText(cur.getString(cur.getColumnIndex("name")));
                findViewById(R.id.imageButtonCustomer).setTag(customer_id);
            }
            cur.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer_inventory, menu);
        // Removes the barcode item when the "BarcodeFind" parameter is not "1".
        if (!isBarcodeFind)
            menu.removeItem(R.id.out_barcode_find);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The money-in and address items break out of the switch and return false. The barcode
            // item returns true, and any other item goes to the superclass.
            case R.id.inventory_money_in:
                openMoneyIn();
                break;
            case R.id.address:
                onShowAddressDoalog();
                break;
            case R.id.out_barcode_find:
                onShowBarcodeDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        return false;
    }

    public void openMoneyIn() {
        // Opens the money-in screen with the formatted difference total from the tag, parsed back
        // into a double.
        String amount = (String) invOutSum.getTag();
        Intent intent = new Intent(this, MoneyInActivity.class);
        intent.putExtra("amount", Functions.tryDoubleParse(amount));
        startActivity(intent);
    }

    private void onShowAddressDoalog() {
        // A new three-line field is created each time, so it starts empty. The text is kept only
        // when the positive button is pressed.
        messageEdit = new EditText(this);
        messageEdit.setLines(3);
        messageEdit.setGravity(Gravity.TOP | Gravity.START);
        ShowHideKeyboard(true, messageEdit);
        new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setTitle(getResources().getString(R.string.agwera))
                .setView(messageEdit)
                .setNegativeButton(R.string.daxurva, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.shenaxva, (dialog, which) -> {
                    mComment = messageEdit.getText().toString();
                    ShowHideKeyboard(false, messageEdit);
                }).create().show();
    }

    /**
     * Opens a dialog with a field that takes one barcode per Enter press. Each barcode that is
     * found adds a row and opens the amount calculator for it.
     */
    private void onShowBarcodeDialog() {
        barcodeEdit = new EditText(this);
        barcodeEdit.setEms(10);
        barcodeEdit.requestFocus();
        barcodeEdit.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down event for Enter is handled, so each press runs once. Returning
            // true consumes the event.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // escape quotes so the scanned text stays inside the SQL literal
                String sql = "select t0._id,t0.name as name, t0.code, 0 as price," +
                        "  '' as amount,t0.unit_id, " +
                        "ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' " +
                        "as schedule  from products as t0 " +
                        "left join productschedules as t2 on t2.product_id=t0._id" +
                        " WHERE t0.barcodes like '%" + barcodeEdit.getText().toString().replace("'", "''") + "%' limit 1";

                // Takes the first product whose barcodes column contains the typed text, because
                // the query uses LIKE with wildcards on both sides and limit 1.
                Cursor cur = GetDataManager().GetCursor(sql);

                if (cur.moveToFirst()) {
                    // The new row starts with amount 1 and price 0, so it cannot be saved until it
                    // gets a price.
                    processData.add(new ProductProcessModel(0,
                            cur.getInt(cur.getColumnIndex("_id")),
                            cur.getString(cur.getColumnIndex("name")),
                            cur.getString(cur.getColumnIndex("code")),
                            1D,
                            cur.getDouble(cur.getColumnIndex("price")),
                            false
                    ));
                    adapter.refreshData(processData);
                    // processData.size() - 1 is the position of the row just appended. The
                    // calculator's OK then recomputes the totals and requests prices.
                    GetCalculator("1", cur.getString(0), processData.size() - 1);
                } else
                    Toast.makeText(getApplicationContext(), R.string.saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
                cur.close();

                // The field is cleared and refocused so the next scan can follow at once.
                barcodeEdit.setText("");
                barcodeEdit.requestFocus();
                return true;
            }
            return false;
        });
        new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle(getResources().getString(R.string.shtrixkodit_dzebna))
                .setView(barcodeEdit).setNegativeButton(R.string.daxurva, (dialog, which) -> {
                    dialog.dismiss();
                    // Cleared when the dialog is closed, so the field does not stay attached to a
                    // dismissed dialog.
                    barcodeEdit = null;
                }).create().show();
    }

    //sync...start

    private void OnSyncSingleCustomerInventory(int general_id) {
        // Run the sync off the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Sends one saved document through SyncModule on a worker thread and handles the outcome
        // on the main thread, as getProductPrices does.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            boolean sync = syncModule.SyncSingleCustomerInventory(general_id);
            mainHandler.post(() -> {
                progressDialog.dismiss();
                // On success the document is marked synced; on either result the screen closes
                // and the list gets its result.
                if (sync) {
                    Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_SHORT).show();
                    // Only a successful sync marks the document with sync_status 1. A failed one
                    // stays at 0, so it can still be edited and updated later.
                    onUpdateAfterSync();
                }
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist"))
                    setResult(Activity.RESULT_OK, new Intent());
                finish();
            });
        });
        executor.shutdown();
    }

}
