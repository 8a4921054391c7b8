/*
 * Builds, edits and saves a return order made of a customer, a store, an address and a list of
 * products with amounts and prices, stored across the generaldocs, returnorder and productsflow
 * tables. onCreate either loads an existing document through SetExistingData when a general_id
 * extra is present, or prepares a blank one with a preset customer and store. Every change to the
 * product list (barcode lookup, product picker, calculator, price edit, removal) goes through the
 * adapter and then getFullSumm, which writes the totals into view tags. The save and update
 * methods read those tags back, so the totals must be recomputed after each change. A new order is
 * inserted in one transaction and can then be synced on a background thread.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ProductProcessModel;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

/**
 * Activity holding the return order form. The product rows live in the ProductProcessAdapter, and
 * the customer, store and address choices live in view tags and in mCustAddress until a save
 * writes them to the database.
 */
public class ReturnOrderActivity extends FinaBaseActivity {
    /**
     * List handed to adapter.refreshData. The product picker result replaces it as a whole rather
     * than appending to it.
     */
    private List<ProductProcessModel> processData = new ArrayList<>();
    /**
     * Calculator view inflated by GetCalculator. CalcNumberClick looks up the result field through
     * it, so a calculator must have been opened before any digit button is pressed.
     */
    public View calc_layout;

    private ProductProcessAdapter adapter;
    RecyclerView recyclerViewProductProcess;
    /**
     * English-locale number format with grouping switched off, so 1234.5 prints as "1234.5" and
     * not "1,234.5". This keeps the tag strings usable as stored amounts.
     */
    DecimalFormat df;
    TextView summView, percFullView, percentableView;

    TextView storeTxt;
    /**
     * Timestamp format, to the minute, written to generaldocs.tdate on save.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * The "round" setting, passed to the adapter when it is built.
     */
    int mSummRound;

    /**
     * Customer discount in percent. Zero hides the discount lines, and the full sum is then saved
     * instead of the discounted sum.
     */
    private double percent = 0;
    /**
     * Price list used when picking products and when repricing after a customer change. It starts
     * from the priceId setting and is replaced by the customer's own list when that is non-zero.
     */
    private int price_id = 0;
    /**
     * Address choice with keys "id", "customer_id" and "address". Id 0 stands for the address in
     * the customers row, and any other id is a customeradresses row. The id is what gets saved to
     * returnorder.address.
     */
    private HashMap<String, Object> mCustAddress;

    /**
     * generaldocs id of the loaded or just-saved document. It is used to sync the order and to
     * mark it as synced.
     */
    private int mGeneralId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_order);

        mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        // With grouping off, the formatted sums carry no separators and can be written straight
        // into the amount columns.
        df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        df.setGroupingUsed(false);

        summView = findViewById(R.id.txt_FullSum);
        recyclerViewProductProcess = findViewById(R.id.recyclerViewProductProcess);
        percFullView = findViewById(R.id.txt_summ);
        percentableView = findViewById(R.id.txt_percentableSum);
        summView = findViewById(R.id.txt_FullSum);
        storeTxt = findViewById(R.id.txtStoreName);
        mCustAddress = new HashMap<>();

        // A long press opens the customer context menu only after a customer id has been put in
        // the customer button's tag. Returning false leaves the long click unconsumed.
        findViewById(R.id.operation_new).setOnLongClickListener(v -> {
            Object tag = findViewById(R.id.imageButtonCustomer).getTag();
            if(tag != null) {
                DialogsForAll dialogsForAll = new DialogsForAll(this, GetDataManager());
                dialogsForAll.ShowCustomerContextMenu(Integer.parseInt(tag.toString()), () -> { });
            }
            return false;
        });
        // The chosen store comes back through storesResultLauncher, which fills storeTxt and its
        // id tag.
        findViewById(R.id.store_fragment).setOnClickListener(v -> {
            Intent intent = new Intent(this, StoresListActivity.class);
            storesResultLauncher.launch(intent);
        });

        recyclerViewProductProcess.setHasFixedSize(true);
        recyclerViewProductProcess.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProductProcess.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductProcess.addItemDecoration(new DividerItemDecoration(recyclerViewProductProcess.getContext(), DividerItemDecoration.VERTICAL));

        // The adapter starts empty and is filled by refreshData. A row click opens an action menu
        // for that row's position.
        adapter = new ProductProcessAdapter(new ArrayList<>(), mSummRound, (view1, position) -> {
            ProductProcessModel eModel = adapter.getRowData(position);

            String summ = GetDataManager().GetParamValue("summ");
            final CharSequence[] dialogItems;
            // The price-change item is offered only when the "summ" setting is exactly "1".
            // Otherwise the menu has three items instead of four.
            if(!summ.contentEquals("1"))
                dialogItems = new CharSequence[]{
                        getString(R.string.raodenobis_shecvla),
                        getString(R.string.cashla),
                        getString(R.string.daxurva)};
            else
                dialogItems = new CharSequence[]{
                        getString(R.string.raodenobis_shecvla),
                        getString(R.string.fasis_shecvla),
                        getString(R.string.cashla),
                        getString(R.string.daxurva)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            // The chosen item is matched by its text rather than its index, because the index of
            // each action shifts with the menu length.
            builder.setItems(dialogItems, (dialog, item) -> {
                ListView lw = ((AlertDialog)dialog). getListView();
                String checkedItem = (String) lw.getItemAtPosition(item);
                TextView price = (TextView)lw.getChildAt(1);
                price.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        ProductPriceChange(Double.parseDouble(s.toString()), position);
                    }
                });
                // The current price is put in the tag of the second menu row, where
                // DialogsForAll.GetCalculator can read it. Any text that calculator writes into
                // the row goes through the watcher above to ProductPriceChange for this position.
                price.setTag(String.valueOf(eModel.getPrice()));
                // Matching is by resource string, so removing a resource or changing the menu text
                // also changes which branch runs. The daxurva item and anything unmatched just
                // cancel the dialog.
                if(checkedItem.contentEquals(getResources().getString(R.string.raodenobis_shecvla)))
                    GetCalculator(String.valueOf(eModel.getAmount()), String.valueOf(eModel.getProductId()), position);
                else if(checkedItem.contentEquals(getResources().getString(R.string.cashla)))
                    ReturnOrderProductsDel(position);
                else if(checkedItem.contentEquals(getResources().getString(R.string.fasis_shecvla))) {
                    DialogsForAll dialogsForAll = new DialogsForAll(this, GetDataManager());
                    dialogsForAll.GetCalculator(price, "PRICE");
                }
                else
                    dialog.cancel();
            });
            AlertDialog alert = builder.create();
            alert.show();
        });
        recyclerViewProductProcess.setAdapter(adapter);

        // Sets the default price list first, so default_Customer can override it for a loaded
        // customer.
        price_id = Functions.tryParse(GetDataManager().GetParamValue("priceId"));

        HashMap<String, String> curCustomerData = getCurCustomer();
        // The presence of a general_id extra selects edit mode. Without it, a new blank order is
        // prepared.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {
            setHeaderTitle(getString(R.string.dabrunebis_shekveta) + ":" + getString(R.string.redaqtireba));
            SetExistingData();
        }
        else {
            setHeaderTitle(getString(R.string.dabrunebis_shekveta) + ":" + getString(R.string.axali));
            // With id 0, default_Customer returns at once, so a new order starts with no customer
            // loaded, no discount and the default price list.
            default_Customer(0);
            refreshData();
            // Address id 0 points at the customer's main address, which is filled in below when a
            // current customer is known.
            mCustAddress.put("id", 0);
            // When a current customer was remembered, the order is preset to that customer's id
            // and main address. Otherwise id 0 and an empty address are kept until a customer is
            // chosen.
            if(curCustomerData != null) {
                mCustAddress.put("customer_id", Integer.parseInt(curCustomerData.get("id")));
                mCustAddress.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{curCustomerData.get("id")}));
            } else {
                mCustAddress.put("customer_id", 0);
                mCustAddress.put("address", "");
            }
            // "returnStore" holds comma-separated store ids. A single id such as "4" preselects
            // that store. A list such as "4,7" leaves the tag at 0, and the save button then
            // refuses until a store is picked.
            String param = GetDataManager().GetParamValue("returnStore");
            if (param.split(",").length == 1) {
                String id = param.split(",")[0];
                storeTxt.setText(GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{id}));
                storeTxt.setTag(Functions.tryParse(id));
            } else {
                storeTxt.setText("");
                storeTxt.setTag(0);
            }
        }
    }

    /**
     * Loads an existing document, one cursor row per product line. The header fields (customer,
     * store, fixed flag) are taken from the first row, and every row becomes a
     * ProductProcessModel.
     */
    private void SetExistingData() {
        int general_id = Functions.tryParse(getIntent().getExtras().get("general_id").toString());
        // Inner joins mean a document with no product lines, or no returnorder row, yields no
        // rows, and nothing is loaded.
        String sql = "select t0._id,t0.cont_id,t2.name, t2.code, t1.product_id,t1.amount,t1.price,t1.unit_id,t0.sync_status,t3.address, t3.store_id from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join returnorder as t3 on t3.general_id=t0._id where t0._id="+general_id;
        Cursor c = GetDataManager().GetCursor(sql);
        // If the query returns nothing, the form stays empty but keeps its edit-mode title.
        if (c.moveToFirst()) {
            mGeneralId = c.getInt(0);
            String contr_id = String.valueOf(c.getInt(1));
            String customerName = GetDataManager().GetStringValue("select name from customers where _id=?", new String[]{contr_id});
            // The sync status of the first row is read as fixed. It decides below whether the save
            // button becomes an update button or is hidden.
            int fixed = c.getInt(c.getColumnIndex("sync_status"));

            String store_id = String.valueOf(c.getInt(c.getColumnIndex("store_id")));
            String storeName = GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{store_id});
            // Loads the customer's discount and price list before the rows are added, so the
            // totals computed afterwards include the discount.
            default_Customer(c.getInt(1));
            int address_id = 0;
            String address = "";

            // Each row adds one product line. address_id is taken from returnorder.address, which
            // is the same on every row of one document, so the last value read is the one kept.
            do {
                ProductProcessModel eModel = new ProductProcessModel(general_id, c.getInt(c.getColumnIndex("product_id")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("code")), c.getDouble(c.getColumnIndex("amount")), c.getDouble(c.getColumnIndex("price")), false);
                this.processData.add(eModel);
                address_id = c.getInt(c.getColumnIndex("address"));
                address = GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{contr_id});
            } while (c.moveToNext());
            c.close();
            // Pushes the loaded lines to the adapter and computes the totals shown.
            refreshData();

            ((TextView) findViewById(R.id.txtCustomerName)).setText(customerName);
            findViewById(R.id.imageButtonCustomer).setTag(contr_id);

            storeTxt.setText(storeName);
            storeTxt.setTag(Integer.parseInt(store_id));

            Button btnSaveUpdate = findViewById(R.id.btnCustomerReturnSaveUpdate);
            // A fixed value below 1 tags the button with the document id, which sends
            // btnCustomerReturnSaveUpdate_Click down the update path. Any other value hides the
            // button, so the document cannot be changed from here.
            if (fixed < 1) {
                btnSaveUpdate.setTag(general_id);
                btnSaveUpdate.setText(R.string.ganaxleba);
            } else
                btnSaveUpdate.setVisibility(View.INVISIBLE);

            mCustAddress.put("customer_id", Integer.parseInt(contr_id));
            mCustAddress.put("id", address_id);
            mCustAddress.put("address", address);
            getFullSumm();

            // Called after getFullSumm, so it replaces the false that getFullSumm sets for a
            // non-zero total.
            setIsClosing(true);
        } else
            c.close();
    }

    /**
     * Applies a customer's name, discount and price list to the form. Id 0 changes nothing, and a
     * customer whose price_id is 0 keeps the current price list.
     */
    private void default_Customer(int custId) {
        if(custId == 0) return;

        Cursor customer = GetDataManager().GetCustomerByID(custId);
        if (customer.moveToFirst()) {
            ((TextView) findViewById(R.id.txtCustomerName)).setText(customer.getString(customer.getColumnIndex("name")));
            // The customer button's tag holds the chosen customer id, and the save, barcode and
            // picker code all read it from there.
            findViewById(R.id.imageButtonCustomer).setTag(custId);

            percent = customer.getDouble(customer.getColumnIndex("discount"));

            if (customer.getInt(customer.getColumnIndex("price_id")) != 0)
                price_id = customer.getInt(customer.getColumnIndex("price_id"));
        }
        customer.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customerretun, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_addresses) {
            getAddressesDialog();
            return true;
        } else if (id == R.id.out_barcode_find) {
            onShowBarcodeDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Kept in a field so the key listener can read and clear the same field for repeated scans.
     * Closing the dialog sets it back to null.
     */
    private EditText barcodeEdit = null;
    private void onShowBarcodeDialog() {
        barcodeEdit = new EditText(this);
        barcodeEdit.setEms(10);
        barcodeEdit.requestFocus();
        // Only the Enter key-down runs a lookup. Single quotes are doubled because the code is
        // placed inside an SQL string literal.
        barcodeEdit.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                String code = barcodeEdit.getText().toString().replace("'", "''");
                String custId;
                Object customerTag = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
                // With no customer chosen, custId is "0", which takes the first branch of the
                // price CASE.
                if (customerTag != null)
                    custId = customerTag.toString();
                else
                    custId = "0";
                // customer-specific price if one is set, otherwise the order's price list
                String sql = "select t0._id, t0.name, t0.code, " +
                        "(case '" + custId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + price_id + " and t1.product_id=t0._id),0.0) " +
                        " else " +
                        "(case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + custId + " and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + price_id + " and t1.product_id=t0._id),0.0) " +
                        " else " +
                        "ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + custId + " and t3.prod_id=t0._id),0.0) end) " +
                        "end) as price " +
                        " from products as t0 where t0.barcodes like '%" + code + "%' limit 1";
                Cursor client = GetDataManager().GetCursor(sql);
                // The first matching product is added with amount 1 and its looked-up price. The
                // calculator then opens on the new last row so the amount can be changed right
                // away.
                if (client.moveToFirst()) {
                    processData.add(new ProductProcessModel(0, client.getInt(client.getColumnIndex("_id")), client.getString(client.getColumnIndex("name")), client.getString(client.getColumnIndex("code")), 1.0, client.getDouble(client.getColumnIndex("price")), false));
                    adapter.refreshData(processData);
                    getFullSumm();
                    GetCalculator("1", client.getString(0), processData.size() - 1);
                } else
                    Toast.makeText(getApplicationContext(), R.string.saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
                client.close();
                // The field is cleared and refocused while the dialog stays open, so the next
                // barcode can be scanned without reopening it.
                barcodeEdit.setText("");
                barcodeEdit.requestFocus();
                return true;
            }
            return false;
        });
        new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setTitle(getResources().getString(R.string.shtrixkodit_dzebna))
                .setView(barcodeEdit)
                .setNegativeButton(R.string.daxurva, (dialog, whichButton) -> {
                    dialog.dismiss();
                    barcodeEdit = null;
                }).create().show();
    }

    /**
     * Lists the main address as a fixed first row with id 0, followed by the customer's rows from
     * customeradresses. Choosing one stores both the id and the text in mCustAddress.
     */
    private void getAddressesDialog() {
        Spinner addressDropdown = new Spinner(this);
        String sql = "select 0 AS _id, '" + String.valueOf(mCustAddress.get("address")).replace("'", "''") + "' as address " +
                "union all select _id, address from customeradresses where customer_id=" + mCustAddress.get("customer_id");

        SimpleCursorAdapter adapter = GetDataManager().getAdapter(this, android.R.layout.simple_spinner_item, new String[]{"address"}, new int[]{android.R.id.text1}, sql);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        addressDropdown.setAdapter(adapter);
        // Preselects the row whose id matches the saved address id, so id 0 highlights the main
        // address.
        addressDropdown.setSelection(Functions.getAdapterPositionById(adapter, (int) mCustAddress.get("id")));

        new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setTitle(R.string.misamartebi)
                .setView(addressDropdown)
                .setPositiveButton(R.string.shenaxva, (dialog, whichButton) -> {
                    // The spinner's item id is the _id column, so picking the first row stores id
                    // 0.
                    mCustAddress.put("id", (int) addressDropdown.getSelectedItemId());
                    mCustAddress.put("address", ((Cursor) addressDropdown.getSelectedItem()).getString(1));
                })
                .setNegativeButton(R.string.daxurva, (dialog, whichButton) -> {
                    dialog.dismiss();
                }).create().show();
    }

    /**
     * Hands processData to the adapter and recomputes the totals. It must run after processData is
     * replaced.
     */
    private void refreshData() {
        adapter.refreshData(this.processData);
        getFullSumm();
    }

    /**
     * pid is an adapter position. The row's sum changes with its price, so the totals are
     * recomputed here.
     */
    private void ProductPriceChange(Double price, int pid) {
        ProductProcessModel model = adapter.getRowData(pid);
        model.setPrice(price);
        adapter.refreshAdapter();
        getFullSumm();
    }

    /**
     * Adds up the adapter rows' sums and stores the formatted total both as text and as a tag,
     * because the save methods read the tag. For example, rows of 10.5 and 4.25 give "14.75".
     */
    public void getFullSumm() {
        Double summ = 0.0;
        for (ProductProcessModel pp : adapter.getData()) {
            summ += pp.getSum();
        }
        summView.setText(df.format(summ));
        summView.setTag(df.format(summ));
        getPercentableSumm(summ);
        // A non-zero total marks the form as having content. A zero total leaves the earlier state
        // unchanged.
        if(summ != 0.0)
            setIsClosing(false);
        summView.setText(df.format(summ));
        summView.setTag(df.format(summ));
    }

    /**
     * Shows the discount and the discounted total when percent is non-zero. For example, percent
     * 10 and summ 200 give a discount of 20 and a total of 180, and "180" becomes the tag saved as
     * the amount.
     */
    public void getPercentableSumm(double summ) {
        if (percent != 0) {
            double perc = percent / 100;
            double percentable = perc * summ;
            String format = df.format(percentable);
            percentableView.setVisibility(View.VISIBLE);
            percentableView.setText(String.format("%s:%s", getString(R.string.fasdakleba_short), format));
            percentableView.setTag(format);
            percFullView.setVisibility(View.VISIBLE);
            percFullView.setText(String.format("%s%s", getString(R.string.grid_full_sum_title), df.format(summ - percentable)));
            percFullView.setTag(df.format(summ - percentable));
        }
        else {
            // With no discount, both views are hidden, and the save methods use the full sum
            // instead of their tags.
            percentableView.setVisibility(View.GONE);
            percFullView.setVisibility(View.GONE);
        }
    }

    public void getCustomer_Click(View v) {
        getCustomer();
    }

    /**
     * The isCorder extra is passed to the customer list, and the choice comes back through
     * customersResultLauncher.
     */
    private void getCustomer() {
        Intent i = new Intent(ReturnOrderActivity.this, CustomersActivity.class);
        i.putExtra("isCorder", "1");
        customersResultLauncher.launch(i);
    }

    /**
     * Opens the product picker with the order kind "5", the current price list, the customer id
     * ("0" if none) and the current rows. The result then replaces processData.
     */
    public void img_btn_CustReturnAdd_Click(View v) {
        Intent intent = new Intent(this, ProductsListActivity.class);
        intent.putExtra("ORDER", "5");
        intent.putExtra("PRICE", price_id);
        Object tag = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
        intent.putExtra("CONTR_ID", tag != null ? tag.toString() : "0");
        intent.putExtra("cur_array", adapter.toHashArray());
        productsResultLauncher.launch(intent);
    }

    /**
     * Any returned data is applied whatever the result code is. The id comes back as a long and is
     * stored as an int, because the save check casts the tag to int.
     */
    ActivityResultLauncher<Intent> storesResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getData() != null) {
                    storeTxt.setText(result.getData().getStringExtra("name"));
                    storeTxt.setTag((int)result.getData().getLongExtra("id", 0));
                }
            });

    /**
     * On a customer choice, stores the id in the button tag and as the current customer, loads the
     * discount and price list, reprices every row from that list's manual_val, and resets the
     * address text to the customer's main address.
     */
    ActivityResultLauncher<Intent> customersResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if(result.getData() != null) {
                        String custName = result.getData().getStringExtra("name");
                        String contr_id = result.getData().getStringExtra("c_id");
                        ((TextView) findViewById(R.id.txtCustomerName)).setText(custName);
                        ((ImageView) findViewById(R.id.imageButtonCustomer)).setTag(contr_id);
                        setCurCustomer(contr_id);
                        Cursor customer = GetDataManager().GetCustomerByID(Integer.parseInt(contr_id));
                        if(customer.moveToFirst()) {
                            percent = customer.getDouble(customer.getColumnIndex("discount"));
                            if(customer.getInt(customer.getColumnIndex("price_id")) != 0)
                                price_id = customer.getInt(customer.getColumnIndex("price_id"));
                            else
                                price_id = Integer.parseInt(GetDataManager().GetParamValue("priceId"));
                            double price;
                            for(ProductProcessModel p : adapter.getData()){
                                price = GetDataManager().getDoubleValue("select manual_val from productprices where product_id=? and price_id=?", new String[]{String.valueOf(p.getProductId()), String.valueOf(price_id)});
                                p.setPrice(price);
                            }
                            adapter.refreshAdapter();

                            // The customer_id and the address text are replaced here, and the
                            // address id is reset to 0, the main address.
                            mCustAddress.put("id", 0);
                            mCustAddress.put("customer_id", Integer.parseInt(contr_id));
                            mCustAddress.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{contr_id}));
                            getFullSumm();
                        }
                    }
                }
            });

    ActivityResultLauncher<Intent> productsResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if(result.getData() != null) {
                        // The picker returns the complete list, which is converted back to models
                        // and replaces the current rows.
                        this.processData = adapter.toClassArray((ArrayList)result.getData().getExtras().get("data"));
                        refreshData();
                    }
                }
            });

    /**
     * Checks run in order: the list is not empty, a store is chosen, and no line has price 0. The
     * button's tag then picks the path: no tag saves a new order, and a document id updates that
     * document.
     */
    public void btnCustomerReturnSaveUpdate_Click(View v) {
        if(adapter.getData().size() == 0) {
            Toast.makeText(this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_LONG).show();
        }
        else if((int)storeTxt.getTag() == 0){
            Toast.makeText(this, R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli, Toast.LENGTH_LONG).show();
        } else {
            for(ProductProcessModel p : adapter.getData()) {
                if(p.getPrice() == 0.0) {
                    Toast.makeText(this, getResources().getString(R.string.fasi_daushvebelia), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // For a new order, the dialog asks whether to sync straight away. Both answers save
            // first. The yes path then syncs the document whose id the save just put in
            // mGeneralId.
            if(v.getTag() == null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
                alert.setMessage(R.string.tan_avtvirto).setCancelable(true)
                        .setPositiveButton(R.string.diax, (dialog, id) -> {
                            if (OnReturnOrderSave()) {
                                OnSyncSingleReturnOrder(mGeneralId);
                            }
                        })
                        .setNegativeButton(R.string.ara, (dialog, id) -> {
                            if (OnReturnOrderSave()) {
                                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")) {
                                    Intent data = new Intent();
                                    // RESULT_OK is returned only when the
                                    // list screen opened this activity with the "fromlist" extra.
                                    setResult(RESULT_OK, data);
                                }
                                finish();
                            }
                        });
                alert.create().show();
            } else {
                if (OnReturnOrderUpdate(v)) {
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    /**
     * Inserts the header, the returnorder row and one productsflow row per line inside one
     * transaction. Every failure ends the transaction without marking it successful, so nothing
     * partial is kept. Returns false on any failure or when no customer is set.
     */
    private boolean OnReturnOrderSave() {
        ContentValues values = new ContentValues();
        Object customerTag = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
        if(customerTag == null || customerTag == "0") {
            Toast.makeText(this, R.string.myidveli_ar_aris_archeuli, Toast.LENGTH_LONG).show();
            return false;
        }
        String contr_id = customerTag.toString();
        String user = GetDataManager().GetParamValue("user");
        Date date = new Date();

        GetDataManager().m_DataBase.beginTransaction();

        // The id is obtained before the insert and written explicitly, because the returnorder and
        // productsflow rows need it as general_id.
        int uniqueId = GetDataManager().GetUniqueTableID("generaldocs");

        values.put("_id", uniqueId);
        values.put("tdate", formatter.format(date));
        values.put("user_id", user);
        values.put("cont_id", contr_id);
        // A new document starts unsynced. onUpdateAfterSync sets the status to 1 after a
        // successful upload.
        values.put("sync_status", "0");

        if (!GetDataManager().ExecuteInsertSql("generaldocs", values)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        mGeneralId = uniqueId;

        int uniqueOID = GetDataManager().GetUniqueTableID("returnorder");

        values.clear();
        values.put("_id", uniqueOID);
        values.put("general_id", uniqueId);
        // Saves the chosen address id, where 0 means the customer's main address.
        values.put("address", (int)mCustAddress.get("id"));
        values.put("store_id", storeTxt.getTag().toString());
        // The amount comes from the tags getFullSumm set: the full sum without a discount, or the
        // discounted total with one.
        if(percent == 0)
            values.put("amount", summView.getTag().toString());
        else
            values.put("amount", percFullView.getTag().toString());
        if (!GetDataManager().ExecuteInsertSql("returnorder", values)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        // mGeneralId was set from uniqueId above, so every line is linked to the header inserted
        // in this transaction.
        for (ProductProcessModel pp : adapter.getData()) {
            values.clear();
            values.put("product_id", String.valueOf(pp.getProductId()));
            values.put("amount", pp.getAmount());
            values.put("price", pp.getPrice());

            values.put("general_id", mGeneralId);

            if (!GetDataManager().ExecuteInsertSql("productsflow", values)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }
        // Marking the transaction successful just before ending it commits all three inserts
        // together.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * Updates the customer on the header and the amount, address and store on returnorder. It then
     * replaces all product lines by deleting them and inserting the current ones, all in one
     * transaction, so a failure keeps the old lines.
     */
    private boolean OnReturnOrderUpdate(View v) {
        ContentValues values = new ContentValues();
        Object customerTag = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
        if(customerTag == null || customerTag == "0") {
            Toast.makeText(this, R.string.myidveli_ar_aris_archeuli, Toast.LENGTH_LONG).show();
            return false;
        }
        String contr_id = customerTag.toString();

        // The tag holds the general_id that SetExistingData put on the button.
        int genId = Integer.parseInt(v.getTag().toString());

        GetDataManager().m_DataBase.beginTransaction();

        values.put("cont_id", contr_id);

        if (!GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + genId)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        values.clear();
        if(percent == 0)
            values.put("amount", summView.getTag().toString());
        else
            values.put("amount", percFullView.getTag().toString());
        values.put("address", (int)mCustAddress.get("id"));
        values.put("store_id", storeTxt.getTag().toString());
        if (!GetDataManager().ExecuteUpdateSql("returnorder", values, "general_id=" + genId)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        // Deleting all lines first means removed, changed and new rows need no matching against
        // the stored ones.
        if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(genId)})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        for (ProductProcessModel pp : adapter.getData()) {
            values.clear();
            values.put("product_id", String.valueOf(pp.getProductId()));
            values.put("amount", pp.getAmount());
            values.put("price", pp.getPrice());
            values.put("general_id", mGeneralId);
            // Unlike the insert path, the update also stores each line's out_id.
            values.put("out_id", pp.getOutId());
            if (!GetDataManager().ExecuteInsertSql("productsflow", values)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * Asks for confirmation before removing the row at position pid, then recomputes the totals.
     */
    private void ReturnOrderProductsDel(int pid) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        AlertDialog alertDialog = alert.setMessage(R.string.caishalos_axnishnuli_chanaceri).setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.diax),
                        (dialog, id) -> {
                            adapter.removeItem(pid);
                            processData.remove(pid);
                            adapter.refreshAdapter();
                            getFullSumm();
                        })
                .setNegativeButton(R.string.ara, (dialog, id) -> dialog.cancel())
                .create();
        alertDialog.show();
    }

    /**
     * Marks the current document as synced. It is called only after SyncSingleReturnOrder reports
     * success.
     */
    private void onUpdateAfterSync() {
        ContentValues values = new ContentValues();
        values.put("sync_status", 1);
        GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + mGeneralId);
    }

    /**
     * Opens the amount calculator seeded with setValue. mainId is the product id used to show
     * products.amount next to the result. OK writes the entered amount into the row at position
     * pid.
     */
    private void GetCalculator(String setValue, String mainId, int pid) {
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated view is kept in calc_layout so CalcNumberClick, wired from the layout's
        // digit buttons, edits the same result field.
        calc_layout = li.inflate(R.layout.calculator, (ViewGroup) findViewById(R.id.calc_layout), true);
        AlertDialog.Builder alert_oper = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        alert_oper.setView(calc_layout);
        AlertDialog alertDialog = alert_oper.create();
        alertDialog.show();

        final EditText txt_cnt = calc_layout.findViewById(R.id.txt_calc_res);
        txt_cnt.setText(setValue);
        TextView txtDesc = calc_layout.findViewById(R.id.txt_calc_amountCount);
        txtDesc.setText(String.valueOf(GetDataManager().GetIntegerValue("select amount from products where _id=?", new String[]{mainId})));
        calc_layout.findViewById(R.id.calc_btn_close).setOnClickListener(v -> {
            alertDialog.dismiss();
        });
        // Works as a backspace, for example "12" becomes "1" and "1" becomes "0", so the field is
        // never left empty.
        calc_layout.findViewById(R.id.calc_btn_clear).setOnClickListener(v -> {
            String str = txt_cnt.getText().toString();
            if(!str.isEmpty()) {
                str = str.substring(0, str.length() - 1);
                txt_cnt.setText(str.isEmpty() ? "0" : str);
            }
        });
        calc_layout.findViewById(R.id.calc_btn_c).setOnClickListener(v -> {
            txt_cnt.setText("0");
        });

        // An amount of 0 is rejected with a toast and the dialog stays open. Any other value
        // updates the row, the list and the totals, then closes the dialog.
        calc_layout.findViewById(R.id.calc_btn_ok).setOnClickListener(v -> {
            EditText txt_d = calc_layout.findViewById(R.id.txt_calc_res);
            double d = Double.parseDouble(txt_d.getText().toString());
            if(d == 0){
                Toast.makeText(this, this.getResources().getString(R.string.ricxvi_arascoria), Toast.LENGTH_SHORT).show();
            } else {
                ProductProcessModel model = adapter.getRowData(pid);
                model.setAmount(d);
                adapter.refreshAdapter();
                getFullSumm();
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Appends the pressed button's text to the calculator result. For example, "0" and "7" give
     * "7", "12" and "3" give "123", "0" and "." give "0.", and a second "." is ignored.
     */
    public void CalcNumberClick(View v) {
        EditText txt = calc_layout.findViewById(R.id.txt_calc_res);
        String text = txt.getText().toString();
        String addTxt = ((Button)v).getText().toString();

        if(addTxt.contentEquals(".")) {
            if(text.contains("."))
                return;
            text = text + addTxt;
        } else {
            if(!text.contentEquals("0"))
                text = text + addTxt;
            else
                text = addTxt;
        }
        txt.setText(text);
    }

    /**
     * Runs SyncModule.SyncSingleReturnOrder on a single background thread while a progress dialog
     * is shown, then posts the outcome to the main looper. Both outcomes close the activity, and
     * only a successful sync marks the document as synced.
     */
    private void OnSyncSingleReturnOrder(int order) {
        Handler myHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);
        dialog.show();
        executorService.execute(() -> {
            boolean successful = false;
            // The sync module is created on the worker thread, so its network and database work
            // stays off the main thread.
            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            successful = syncModule.SyncSingleReturnOrder(order);

            boolean finalSuccessful = successful;
            // Dialog, toast and finish calls must run on the main thread, so the result is handed
            // back through the main-looper handler.
            myHandler.post(() -> {
                dialog.dismiss();
                if (finalSuccessful) {
                    Toast.makeText(this, getString(R.string.atvirtva_shesrulda), Toast.LENGTH_SHORT).show();

                    onUpdateAfterSync();
                    if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")) {
                        setResult(RESULT_OK, new Intent());
                    }
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_SHORT).show();
                    if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")) {
                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                    }
                    finish();
                }
            });
        });
        executorService.shutdown();
    }
}
