/*
 * Builds a customer return document (product rows with amounts and prices, a customer, a store, an
 * address and a sub-account), saves it to the local database and can upload it. onCreate either
 * loads a saved document by general_id through SetExistingData or starts a new one, which may be
 * prefilled from a return order. Rows come from the product list screen, the barcode dialog or the
 * order extras and go into processData and the adapter. Every edit ends in getFullSumm, which
 * recomputes the total kept on summView. View tags carry shared state: the customer id on
 * imageButtonCustomer, the store id on storeTxt and the document id on the save button.
 */
package fina.app.main;

import adapters.IdNameListAdapter;
import adapters.ProductProcessAdapter;

import android.content.ContentValues;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ProductProcessModel;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

/**
 * @noinspection ALL
 */
public class CustomerReturnActivity extends FinaBaseActivity {
    /**
     * Shows the document rows. Its adapter's data, not processData, is what totals, validation and
     * saving read.
     */
    RecyclerView recyclerViewProductProcess;
    private ProductProcessAdapter adapter;
    /**
     * Rows handed to the adapter by RefreshData. The list is replaced as a whole when the product
     * list screen returns, and it grows when a barcode or a return-order line is added.
     */
    private List<ProductProcessModel> processData = new ArrayList<>();

    /**
     * Its tag is read as the stored amount only when percent is non-zero.
     */
    TextView percFullView;
    TextView percentableView;
    /**
     * getFullSumm writes the formatted total into both its text and its tag. The tag is the amount
     * text saved to customerreturn when percent is 0.
     */
    TextView summView;
    /**
     * The tag holds the store id as an int, and 0 means no store is chosen.
     * btnCustomerReturnSaveUpdate_Click casts this tag to int and refuses to save while it is 0.
     */
    TextView storeTxt;
    /**
     * Set by GetCalculator and read by CalcNumberClick, so the digit buttons act on the calculator
     * opened most recently.
     */
    public View calc_layout;
    
    
    /**
     * Formats the current time for generaldocs.tdate and for the customer visit update, using the
     * same pattern for both.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * English-locale number format with grouping turned off. Totals therefore render as plain text
     * such as "1234.5" rather than "1,234.5", and the tags that are saved as amount text keep that
     * form.
     */
    DecimalFormat df;
    /**
     * Rounding setting taken from the "round" parameter and passed to the adapter.
     */
    int mSummRound;
    /**
     * generaldocs id of the current document. It is set when an existing document loads or when a
     * new one is inserted. productsflow rows, the upload and onUpdateAfterSync all use it.
     */
    private int mGeneralId;
    
    /**
     * Saved to discount_percent. When it is 0 the amount comes from summView's tag; otherwise it
     * comes from percFullView's tag.
     */
    private double percent = 0;
    /**
     * Price list used for barcode lookups, the product list screen and repricing. It starts from
     * the "priceId" parameter and is replaced by the customer's own price list when that list is
     * non-zero.
     */
    private int price_id = 0;
    /**
     * Keys are "id" (a customeradresses id, where 0 means the customer's main address),
     * "customer_id" and "address" (display text). The dialog casts "id" and "customer_id" to int,
     * so both must hold Integer values.
     */
    private HashMap<String, Object> mCustAddress;
    /**
     * Keys are "id" (a subcustomers id, where 0 means none) and "account". "id" is written to
     * generaldocs.sub_id on save and update.
     */
    private HashMap<String, Object> mCustSubAccount;
    /**
     * Single worker thread for the return-purposes lookup started after products are picked;
     * returnPurposesHandler posts the result back to the UI thread.
     */
    ExecutorService returnPurposesExecutor = Executors.newSingleThreadExecutor();
    Handler returnPurposesHandler = new Handler(Looper.getMainLooper());
    /**
     * True when the "check_return" parameter is "1". An upload then goes through OnCheckReturn
     * first, and saving happens only if the server reports no missing products.
     */
    private boolean isReturnCheck = false;
    /**
     * Id of the return order being realised, 0 otherwise. It is written to
     * customerreturn.order_id.
     */
    int orderId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_return);

        // Number format with a fixed English locale, so the decimal separator is always a dot
        // whatever the device locale.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
        mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));

        df = (DecimalFormat) nf;
        df.setGroupingUsed(false);

        recyclerViewProductProcess = findViewById(R.id.recyclerViewProductProcess);
        percFullView = findViewById(R.id.txt_summ);
        percentableView = findViewById(R.id.txt_percentableSum);
        summView = findViewById(R.id.txt_FullSum);
        storeTxt = findViewById(R.id.txtStoreName);
        mCustAddress = new HashMap<>();
        mCustSubAccount = new HashMap<>();
        // contentEquals compares the text itself, so only the exact value "1" enables the server
        // check.
        isReturnCheck = GetDataManager().GetParamValue("check_return").contentEquals("1");

        // A long press on the new-operation button opens the context menu of the chosen customer.
        // Nothing happens when no customer tag is set. Returning false leaves the event
        // unconsumed.
        findViewById(R.id.operation_new).setOnLongClickListener(v -> {
            View cust = findViewById(R.id.imageButtonCustomer);
            // The tag may be an Integer or a String, depending on which method set it. Going
            // through toString before parseInt handles both.
            if (cust.getTag() != null)
                new DialogsForAll(CustomerReturnActivity.this, GetDataManager()).ShowCustomerContextMenu(Integer.parseInt(cust.getTag().toString()), () -> { });
            return false;
        });
        // Opens the store list with all stores allowed. storesResultLauncher puts the chosen name
        // and id on storeTxt.
        findViewById(R.id.store_fragment).setOnClickListener(view -> {
            Intent intent = new Intent(CustomerReturnActivity.this, StoresListActivity.class);
            intent.putExtra("all", "1");
            storesResultLauncher.launch(intent);
        });
        recyclerViewProductProcess.setHasFixedSize(true);
        recyclerViewProductProcess.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProductProcess.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductProcess.addItemDecoration(new DividerItemDecoration(recyclerViewProductProcess.getContext(), DividerItemDecoration.VERTICAL));


        // Row click handler. It builds an action menu for the clicked position and acts on the
        // chosen entry.
        adapter = new ProductProcessAdapter(new ArrayList<>(), mSummRound, (view, position) -> {
            // handle item row click
            final ProductProcessModel model = adapter.getRowData(position);
            final CharSequence[] items;
            // When the "summ" parameter is not "1", the price-change entry is left out. The menu
            // then has three entries instead of four.
            if (!GetDataManager().GetParamValue("summ").contentEquals("1")) {
                items = new CharSequence[] {getResources().getString(R.string.raodenobis_shecvla), getString(R.string.cashla), getString(R.string.daxurva)};
            } else {
                items = new CharSequence[] {getResources().getString(R.string.raodenobis_shecvla), getResources().getString(R.string.fasis_shecvla), getString(R.string.cashla), getString(R.string.daxurva)};
            }
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            builderSingle.setCancelable(true);
            builderSingle.setItems(items, (dialog, which) -> {
                        // The chosen entry is found by its displayed text, so the comparisons
                        // below must use the same resource strings that built items.
                        ListView dlg = ((AlertDialog)dialog).getListView();
                        final String selectedItem = (String) dlg.getItemAtPosition(which);
                        // The list child at index 1 is used as a holder for the price. Its tag
                        // gets the row's current price, and any text change on it is applied to
                        // the row as the new price.
                        TextView objText = (TextView)dlg.getChildAt(1);
                        objText.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                            }

                            @Override
                            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                            }

                            @Override
                            public void afterTextChanged(final Editable s) {
                                // The new text must parse as a double, and the row at the clicked
                                // position is repriced through ProductPriceChange.
                                ProductPriceChange(Double.parseDouble(s.toString()), position);
                            }

                        });
                        objText.setTag(String.valueOf(model.getPrice()));
                        if (selectedItem.contentEquals(getResources().getString(R.string.raodenobis_shecvla)))
                        {
                            // Opens the amount calculator, starting from the row's current amount.
                            // The calculator writes the new amount back to row position.
                            GetCalculator(String.valueOf(model.getAmount()), String.valueOf(model.getProductId()), position);
                        }
                        else if (selectedItem.contentEquals(getString(R.string.cashla)))
                        {
                            // Asks for confirmation before removing the row.
                            CustomerReturnProductsDel(position);
                        }
                        else if (selectedItem.contentEquals(getString(R.string.fasis_shecvla)))
                        {
                            DialogsForAll dlgAll = new DialogsForAll(this, GetDataManager());
                            // Hands the holder view to the shared price calculator; the text
                            // watcher above applies whatever text it receives.
                            dlgAll.GetCalculator(objText, "PRICE");
                        }
                        else
                        {
                            // Any other entry, that is the close entry, just cancels the menu.
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builderSingle.create();
            alertDialog.show();
        });

        recyclerViewProductProcess.setAdapter(adapter);
        //Prices
        price_id = Functions.tryParse(GetDataManager().GetParamValue("priceId"));

        // Customer remembered through setCurCustomer. It is used only to fill the address of a new
        // document.
        HashMap<String, String> cust_map = getCurCustomer();

        // The presence of a general_id extra selects edit mode; otherwise a new document is
        // started.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("general_id"))
        {
            setHeaderTitle(getString(R.string.dabruneba) + ":" + getString(R.string.redaqtireba));
            SetExistingData();
        }
        else
        {
            Bundle extras = this.getIntent().getExtras();
            setHeaderTitle(getString(R.string.dabruneba) + ":" + getString(R.string.axali));
            // With 0 the call changes nothing, so a new document starts with no customer set on
            // the view tag.
            default_Customer(0);
            RefreshData();
            // Address id 0 stands for the customer's main address text, which the address dialog
            // lists first.
            mCustAddress.put("id", 0);
            if (cust_map != null) {
                // The remembered customer id must be numeric text, or parseInt throws.
                mCustAddress.put("customer_id", Integer.parseInt(cust_map.get("id")));
                mCustAddress.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{cust_map.get("id")}));
            }else {
                mCustAddress.put("customer_id", 0);
                mCustAddress.put("address", "");
            }
            mCustSubAccount.put("id", 0);
            mCustSubAccount.put("account", "");

            // "returnStore" is a comma-separated list of store ids. One id preselects that store;
            // for example "3" selects store 3. Several ids, such as "3,5", leave tag 0, so the
            // user must pick a store. An empty parameter also splits into one element and takes
            // the first branch.
            String stores = GetDataManager().GetParamValue("returnStore");
            if (stores.split(",").length == 1){
                String storeId = stores.split(",")[0];
                storeTxt.setText(GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{ storeId }));
                storeTxt.setTag(Functions.tryParse(storeId));
            }
            else {
                storeTxt.setText("");
                storeTxt.setTag(0);
            }
            // Realising a return order. The extras carry the order id, the customer and a list of
            // product maps with "id", "quantity" and "price" keys.
            if (extras != null && extras.containsKey("order_realize")) {
                orderId = extras.getInt("id");
                fillFromReturnOrder(extras.getInt("customer_id"), extras.getString("customer_name"), ((ArrayList<HashMap<String, Object>>)extras.get("products")));
            }
        }
    }


    /**
     * Shows the customer's name and puts the id on the customer button as an Integer. It switches
     * price_id only when the customer has a non-zero price list. Passing 0 changes nothing.
     */
    private void default_Customer(int curCust){
        if (curCust!=0) {
            Cursor cust = GetDataManager().GetCustomerByID(curCust);
            if (cust.moveToFirst()) {
                TextView txt_cust = findViewById(R.id.txtCustomerName);
                txt_cust.setText(cust.getString(cust.getColumnIndex("name")));
                findViewById(R.id.imageButtonCustomer).setTag(curCust);
                if (cust.getInt(cust.getColumnIndex("price_id")) != 0) {
                    price_id = cust.getInt(cust.getColumnIndex("price_id"));
                }
            }
            // The cursor is closed whether or not a row was found.
            cust.close();
        }
    }
     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customerretun, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu entries open the address dialog or the barcode search. Any other item falls through
        // to the base class.
        switch (item.getItemId()){
            case R.id.menu_addresses:
                getAddressesDialog();
                return true;
            case R.id.out_barcode_find:
                onShowBarcodeDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private EditText barcodeEdit = null;
    /**
     * Opens a dialog with a text field. Each Enter press looks up one product by barcode, adds it
     * as a new row with amount 1 and opens the amount calculator for it.
     */
    private void onShowBarcodeDialog() {
        barcodeEdit = new EditText(this);
        barcodeEdit.setEms(10);
        barcodeEdit.requestFocus();

        barcodeEdit.setOnKeyListener((v, keyCode, event) ->
        {
            // Only the key-down of Enter runs the lookup. Returning true consumes that event, and
            // other keys return false so the field handles them normally.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER))
            {
                String barc = barcodeEdit.getText().toString();

                // "0" stands for no customer, and the price query selects the price-list branch
                // for it.
                View cust = findViewById(R.id.imageButtonCustomer);
                String cust_id = "0";
                if (cust.getTag() != null)
                    cust_id = cust.getTag().toString();
                // Price rule: with no customer (tag "0") the manual value from the return's price
                // list is used. With a customer, the customer-specific price is used when it is
                // non-zero, otherwise that price list. A missing price becomes 0.0. The barcode
                // matches by substring and only the first hit is taken. Quotes are doubled so the
                // typed text stays inside the SQL literal.
                String sql_str = "select t0._id, t0.name, t0.code, " +
                        "(case '" + cust_id + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + price_id + " and t1.product_id=t0._id),0.0)  " +
                        "else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + cust_id + " and t3.prod_id=t0._id),0.0) when 0.0 then " +
                        "ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + price_id + " and t1.product_id=t0._id),0.0)  " +
                        "else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id=" + cust_id + " and t3.prod_id=t0._id),0.0) end) end) " +
                        "as price  from products as t0 where t0.barcodes like '%" + barc.replace("'", "''") + "%' limit 1";
                // At most one row comes back, because of the limit in the query.
                Cursor prods = GetDataManager().GetCursor(sql_str);
                if(prods.moveToFirst()) {
                    // New rows get document id 0, amount 1.0 and the looked-up price.
                    processData.add(new ProductProcessModel(0, prods.getInt(prods.getColumnIndex("_id")), prods.getString(prods.getColumnIndex("name")), prods.getString(prods.getColumnIndex("code")), 1.0, prods.getDouble(prods.getColumnIndex("price")), false));
                    adapter.refreshData(processData);
                    // Column 0 is the product _id. The calculator edits the row just appended,
                    // which is at the last index.
                    GetCalculator("1", prods.getString(0), processData.size() - 1);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
                }
                prods.close();
                // Clears and refocuses the field so the next scan goes straight into it.
                barcodeEdit.setText("");
                barcodeEdit.requestFocus();
                return true;
            }
            return false;
        });
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        builderSingle.setTitle(getResources().getString(R.string.shtrixkodit_dzebna))
                .setView(barcodeEdit)
                .setNegativeButton(getResources().getString(R.string.daxurva), (dialog, which) -> {
                    dialog.dismiss();
                    // The field reference is dropped when the dialog is closed.
                    barcodeEdit = null;
                });
        AlertDialog alertDialog = builderSingle.create();
        alertDialog.show();
    }

    /**
     * Lets the user pick the delivery address and, for a known customer, a sub-account. The
     * choices are written into mCustAddress and mCustSubAccount only when the save button is
     * pressed.
     */
    private void getAddressesDialog(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); //grab its layout inflater
        // Inflated without a parent, because the view becomes the content of an AlertDialog.
        View layout = inflater.inflate(R.layout.return_addresses_dialog, null);
        Spinner addressSpin = layout.findViewById(R.id.spinnerCustomerAddresses);
        Spinner subAccountSpin = layout.findViewById(R.id.spinnerCustomerSubAccounts);
        // Row 0 carries the current address text, the customer's main address, under id 0. The
        // customer's extra addresses follow it. A customer with two extra addresses therefore
        // gives three rows.
        String sqlAddress = "select 0 AS _id, '" + String.valueOf(mCustAddress.get("address")).replace("'", "''") + "' as address union all select _id, address from customeradresses where customer_id=" + mCustAddress.get("customer_id");
        SimpleCursorAdapter sqliteadapter = GetDataManager().getAdapter(this, android.R.layout.simple_spinner_item,
                                                new String[]{ "address" }, new int[]{ android.R.id.text1 }, sqlAddress);
        sqliteadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Set Addresses
        if (sqliteadapter.getCount() <=5 ){
            addressSpin.setAdapter(sqliteadapter);
            addressSpin.setSelection(Functions.getAdapterPositionById(sqliteadapter, (int)mCustAddress.get("id")));
        }
        else {
            // With an extra address already chosen, the spinner lists the customer's addresses and
            // selects it. Otherwise a single-string adapter shows the main address, or a
            // placeholder text when that address is empty.
            if ((int)mCustAddress.get("id") > 0) {
                SimpleCursorAdapter sqliteadapterEx = GetDataManager().getAdapter(this, android.R.layout.simple_spinner_item,
                        new String[]{ "address" }, new int[]{ android.R.id.text1 }, "select _id, address from customeradresses where customer_id=" + mCustAddress.get("customer_id"));
                addressSpin.setAdapter(sqliteadapterEx);
                addressSpin.setSelection(Functions.getAdapterPositionById(sqliteadapterEx, (int)mCustAddress.get("id")));
            }
            else {
                String vtName = mCustAddress.get("address").equals("") ? "მისამართი" : mCustAddress.get("address").toString();
                // This item is a String, not a Cursor. Saving therefore keeps mCustAddress
                // unchanged unless a search pick replaces this adapter.
                addressSpin.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{ vtName } ));
            }
            // Touch-down opens the searchable address list instead of the spinner's dropdown.
            // Returning true consumes every touch, so the dropdown itself never opens.
            addressSpin.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LayoutInflater inflater1 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layoutSearch = inflater1.inflate(R.layout.dialog_search_sub_account, null);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(CustomerReturnActivity.this);
                    alertDialog.setTitle(R.string.misamartebi)
                            .setView(layoutSearch);
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();

                    final RecyclerView searchList = layoutSearch.findViewById(R.id.recyclerViewSubAccountsSearch);
                    SearchView searchView = layoutSearch.findViewById(R.id.subAccountsSearchView);
                    IdNameListAdapter _subAccountsAdapter =
                            new IdNameListAdapter(GetDataManager().getIdNameData("select _id, address from customeradresses where customer_id=" + mCustAddress.get("customer_id")),
                                    (id, position) -> {
                                        addressSpin.setAdapter(GetDataManager().getAdapter(CustomerReturnActivity.this, android.R.layout.simple_spinner_item, new String[]{ "address" },
                                                new int[]{ android.R.id.text1 }, "select _id, address from customeradresses where _id=" + id));
                                        addressSpin.setSelection(0);
                                        dialog.dismiss();
                                    });
                    searchList.setAdapter(_subAccountsAdapter);

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(final String s) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(final String newText) {
                            // Filters the customer's addresses by substring. Single quotes are
                            // doubled so the typed text stays inside the SQL literal.
                            _subAccountsAdapter.refreshData(GetDataManager().getIdNameData("select _id, address AS name from customeradresses where customer_id=" + mCustAddress.get("customer_id") + " AND address like '%"+newText.replace("'", "''")+"%' "));
                            return false;
                        }
                    });
                    searchList.setHasFixedSize(true);
                    searchList.setLayoutManager(new LinearLayoutManager(this));
                    searchList.setItemAnimator(new DefaultItemAnimator());
                    searchList.addItemDecoration(new DividerItemDecoration(searchList.getContext(), DividerItemDecoration.VERTICAL));
                }
                return true;
            });
        }

        // Sub-accounts are offered only once a customer is known.
        if ((int)mCustAddress.get("customer_id") > 0) {
            //Set Subaccounts
            SimpleCursorAdapter sqliteadapter1 = GetDataManager().getAdapter(this, android.R.layout.simple_spinner_item,
                    new String[]{"sub_account"}, new int[]{android.R.id.text1}, "select 0 as _id, 'ქვე ანგარიში' as sub_account union select _id, sub_account from subcustomers where customer_id=" + mCustAddress.get("customer_id"));

            sqliteadapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The count includes the placeholder, so the section becomes visible only when at
            // least one real sub-account exists.
            if (sqliteadapter1.getCount() > 1)
                layout.findViewById(R.id.layoutCustomerSubAccounts).setVisibility(View.VISIBLE);

            // The same rule as for addresses: up to five rows use a plain spinner, and more rows
            // open a search dialog on touch.
            if (sqliteadapter1.getCount() <= 5) {
                subAccountSpin.setAdapter(sqliteadapter1);
                subAccountSpin.setSelection(Functions.getAdapterPositionById(sqliteadapter1, (int) mCustSubAccount.get("id")));
            } else {
                if ((int) mCustSubAccount.get("id") > 0) {
                    SimpleCursorAdapter sqliteadapterEx = GetDataManager().getAdapter(this, android.R.layout.simple_spinner_item,
                            new String[]{"sub_account"}, new int[]{android.R.id.text1}, "select _id, sub_account from subcustomers where customer_id=" + mCustAddress.get("customer_id"));
                    subAccountSpin.setAdapter(sqliteadapterEx);
                    subAccountSpin.setSelection(Functions.getAdapterPositionById(sqliteadapterEx, (int) mCustSubAccount.get("id")));
                } else {
                    // A String item that saving ignores until a search pick puts a cursor adapter
                    // in its place.
                    subAccountSpin.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"ქვე ანგარიში"}));
                }

                subAccountSpin.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        LayoutInflater inflater12 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layoutSearch2 = inflater12.inflate(R.layout.dialog_search_sub_account, null);

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(CustomerReturnActivity.this);
                        alertDialog.setTitle(R.string.qve_angarishi)
                                .setView(layoutSearch2);
                        AlertDialog dialog = alertDialog.create();
                        dialog.show();

                        final RecyclerView searchList = layoutSearch2.findViewById(R.id.recyclerViewSubAccountsSearch);
                        SearchView searchView = layoutSearch2.findViewById(R.id.subAccountsSearchView);
                        IdNameListAdapter _subAccountsAdapter =
                                new IdNameListAdapter(GetDataManager().getIdNameData("select _id, sub_account AS name from subcustomers where customer_id=" + mCustAddress.get("customer_id")),
                                        (id, position) -> {
                                            // The chosen sub-account becomes a one-row cursor
                                            // adapter, so the save handler can read it.
                                            subAccountSpin.setAdapter(GetDataManager().getAdapter(CustomerReturnActivity.this, android.R.layout.simple_spinner_item, new String[]{"sub_account"},
                                                    new int[]{android.R.id.text1}, "select _id, sub_account from subcustomers where _id=" + id));
                                            subAccountSpin.setSelection(0);
                                            dialog.dismiss();
                                        });
                        searchList.setAdapter(_subAccountsAdapter);

                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(final String s) {
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(final String newText) {
                                // Sub-account search by substring, with single quotes doubled the
                                // same way as in the address search.
                                _subAccountsAdapter.refreshData(GetDataManager().getIdNameData("select _id, sub_account AS name from subcustomers where customer_id=" + mCustAddress.get("customer_id") + " AND sub_account like '%" + newText.replace("'", "''") + "%' "));
                                return false;
                            }
                        });
                        searchList.setHasFixedSize(true);
                        searchList.setLayoutManager(new LinearLayoutManager(this));
                        searchList.setItemAnimator(new DefaultItemAnimator());
                        searchList.addItemDecoration(new DividerItemDecoration(searchList.getContext(), DividerItemDecoration.VERTICAL));
                    }
                    return true;
                });
            }
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setTitle(R.string.misamartebi)
                .setView(layout)
                .setPositiveButton(R.string.shenaxva, (dialog, which) -> {
                    // A selected item is read only when it is a Cursor. Column 1 is the address or
                    // sub_account text from the queries above.
                    if (addressSpin.getSelectedItem() instanceof Cursor) {
                        // getSelectedItemId is the row's _id column, and 0 for the placeholder
                        // rows.
                        mCustAddress.put("id", (int)addressSpin.getSelectedItemId());
                        mCustAddress.put("address",((Cursor)addressSpin.getSelectedItem()).getString(1));
                    }
                    if ((int)mCustAddress.get("customer_id") > 0 && subAccountSpin.getSelectedItem() instanceof Cursor) {
                        mCustSubAccount.put("id", (int) subAccountSpin.getSelectedItemId());
                        mCustSubAccount.put("account", ((Cursor) subAccountSpin.getSelectedItem()).getString(1));
                    }
                })
                .setNegativeButton(R.string.daxurva, (dialog, whichButton) -> {
                    dialog.dismiss();
                })
                .create();
        alertDialog.show();
    }

    /**
     * Loads a saved document for editing: its customer, sub-account, address id, store and product
     * rows. It then sets the save button to update or hides it.
     */
    private void SetExistingData()
    {
        int customerId=0;
        // The extra may be any type whose text is the document id.
        Integer gId = Functions.tryParse(this.getIntent().getExtras().get("general_id").toString());

        // One row per productsflow line, joined with the document, the product and customerreturn.
        // Because every join is an inner join, a document without product lines returns no rows
        // and the screen stays empty.
        Cursor cursor = GetDataManager().GetCursor("select t0._id,t0.cont_id,t2.name, t2.code,t1.product_id,t1.amount,t1.price,t1.unit_id,t0.sync_status,t3.address, t3.store_id, " +
                "ifnull(t1.out_id, 0) as out_id, t0.sub_id from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id " +
                " inner join products as t2 on t2._id=t1.product_id " +
                " inner join customerreturn as t3 on t3.general_id=t0._id where t0._id=" + gId);
        if(cursor.moveToFirst()) {
            mGeneralId = cursor.getInt(0);
            customerId=cursor.getInt(1);
            String customer = GetDataManager().GetStringValue("select name from customers where _id=?", new String[]{String.valueOf(customerId)});
            int sync_status = cursor.getInt(cursor.getColumnIndex("sync_status"));
            int store = cursor.getInt(cursor.getColumnIndex("store_id"));
            String stores = GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{String.valueOf(store)});

            // Sets the customer name and, when the customer has one, the customer's price list.
            default_Customer(cursor.getInt(1));

            // A NULL sub_id is treated as no sub-account, with id 0.
            if (!cursor.isNull(cursor.getColumnIndex("sub_id"))){
                mCustSubAccount.put("id", cursor.getInt(cursor.getColumnIndex("sub_id")));
                mCustSubAccount.put("account", GetDataManager().GetStringValue("select sub_account from subcustomers where _id=?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("sub_id")))}));
            } else {
                mCustSubAccount.put("id", 0);
                mCustSubAccount.put("account", "");
            }

            // Each line becomes a row that keeps its out_id. The address values are the same for
            // every line of one document, so they are rewritten with equal values on each pass.
            do{
                ProductProcessModel dataItem = new ProductProcessModel(gId, cursor.getInt(cursor.getColumnIndex("product_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("code")), cursor.getDouble(cursor.getColumnIndex("amount")), cursor.getDouble(cursor.getColumnIndex("price")), false);
                dataItem.setOutId(cursor.getInt(cursor.getColumnIndex("out_id")));
                processData.add(dataItem);
                // customerreturn.address holds an address id, which the address dialog uses for
                // selection.
                mCustAddress.put("id", cursor.getInt(cursor.getColumnIndex("address")));
                mCustAddress.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{String.valueOf(customerId)}));
            }while (cursor.moveToNext());
            RefreshData();
            cursor.close();

            TextView txt_cust = findViewById(R.id.txtCustomerName);
            txt_cust.setText(customer);
            // The tag is stored as a String here. default_Customer has already stored an Integer,
            // and this overrides it.
            findViewById(R.id.imageButtonCustomer).setTag(String.valueOf(customerId));

            storeTxt.setText(stores);
            storeTxt.setTag(store);

            Button btn_up_del= findViewById(R.id.btnCustomerReturnSaveUpdate);
            // A sync_status below 1 means the document has not been uploaded. The button then
            // becomes an update button whose tag is the document id, which sends the click to
            // OnCustomerReturnUpdate. Uploaded documents hide the button.
            if(sync_status<1) {
                btn_up_del.setTag(gId);
                btn_up_del.setText(getResources().getString(R.string.ganaxleba));
            }else{
                btn_up_del.setVisibility(View.INVISIBLE);
            }
            mCustAddress.put("customer_id", Integer.parseInt(String.valueOf(customerId)));
            getFullSumm();
            // Called after getFullSumm, so it overrides the false that getFullSumm sets for a
            // non-zero total.
            setIsClosing(true);
        }
    }

    /**
     * Prefills a new document from a return order. Each product's name and code come from the
     * database, and the quantity and price come from the order.
     */
    private void fillFromReturnOrder(int customerId, String customerProductName, ArrayList<HashMap<String, Object>> products) {
        // The customer is set before any rows exist. The repricing inside getCustomer therefore
        // does not overwrite the order's prices.
        getCustomer(String.valueOf(customerId), customerProductName);
        String[] productIds = new String[products.size()];
        for (int i = 0; i < products.size(); i++)
            productIds[i] = Objects.requireNonNull(products.get(i).get("id")).toString();
        // The ids are joined into an IN list; for example ids 4 and 9 give "in (4,9)".
        Cursor prodCursor = GetDataManager().GetCursor("select p.name, p.code, p._id from products as p where p._id in (" + Functions.join(productIds, ",") + ")");
        if (prodCursor.moveToFirst()) {
            do {
                // Rows are matched back to the incoming products by id, which is column 2 of the
                // query. Quantity and price come from that matched entry and must be non-null
                // numeric text.
                int prodPos = Functions.getArrayListPositionForObjects(products, prodCursor.getString(2));
                ProductProcessModel dataItem = new ProductProcessModel(0,
                        prodCursor.getInt(prodCursor.getColumnIndex("_id")),
                        prodCursor.getString(prodCursor.getColumnIndex("name")),
                        prodCursor.getString(prodCursor.getColumnIndex("code")),
                        Double.parseDouble(Objects.requireNonNull(products.get(prodPos).get("quantity")).toString()),
                        Double.parseDouble(Objects.requireNonNull(products.get(prodPos).get("price")).toString()),
                        false);
                processData.add(dataItem);
                // The adapter is refreshed and the total recomputed after each added row.
                RefreshData();
            } while (prodCursor.moveToNext());
            prodCursor.close();
            getFullSumm();
            setIsClosing(true);
        }
    }

    /**
     * Pushes processData to the adapter and recomputes the total. Use it after processData
     * changes.
     */
    private void RefreshData()
    {
        adapter.refreshData(processData);
        getFullSumm();
    }

    /**
     * Changes the row object held by the adapter in place, then redraws the rows and updates the
     * total.
     */
    private void ProductPriceChange(Double newPrice, int pos)
    {
        final ProductProcessModel row = adapter.getRowData(pos);
        row.setPrice(newPrice);
        adapter.refreshAdapter();
        getFullSumm();
    }

    /**
     * Adds up getSum over the adapter's rows. With the default three fraction digits of the number
     * format, rows summing to 7.0 and 4.0 show "11", and 7.12345 shows "7.123".
     */
    public void getFullSumm()
    {
        double full_summ= 0;
        for (ProductProcessModel data:adapter.getData())
        {
            full_summ += data.getSum();
        }
        summView.setText(df.format(full_summ));
        summView.setTag(df.format(full_summ));

        // Any non-zero total calls setIsClosing(false). Load paths call setIsClosing(true)
        // afterwards.
        if(full_summ != 0)
            setIsClosing(false);

        summView.setText(df.format(full_summ));
        summView.setTag(df.format(full_summ));
    }

    /**
     * Validates in order: the list must not be empty, a store must be chosen and every price must
     * be non-zero. The first failure shows a toast and stops. The button's tag then decides
     * between inserting a new document and updating a saved one.
     */
    public void btnCustomerReturnSaveUpdate_Click(View view)
    {
        if(adapter.getData().size()==0) {
            Toast.makeText(CustomerReturnActivity.this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_LONG).show();
        }
        else
        {
            if ((int)storeTxt.getTag() == 0){
                Toast.makeText(CustomerReturnActivity.this, R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli, Toast.LENGTH_LONG).show();
                return;
            }
           for (ProductProcessModel data:adapter.getData()){
               if (data.getPrice() == 0) {
                   Toast.makeText(CustomerReturnActivity.this, getResources().getString(R.string.fasi_daushvebelia), Toast.LENGTH_LONG).show();
                   return;
               }
           }
            if(view.getTag()==null)
            {
                // For a new document, yes saves and uploads it (with the server check first when
                // isReturnCheck is set), and no saves it locally and closes the screen.
                AlertDialog alertDialog = new AlertDialog.Builder(CustomerReturnActivity.this, R.style.FinaAlertDialog)
                    .setMessage(getResources().getString(R.string.tan_avtvirto))
                    .setCancelable(true)
                    .setPositiveButton(R.string.diax, (dialog, which) -> {
                        // Here the save happens inside OnCheckReturn, and only when no products
                        // are reported missing.
                        if(isReturnCheck) {
                            onCheckReturnRest();
                        }
                        else {
                            if (OnCustomerReturnSave() ) {
                                onSendCustomerReturn();
                            }
                        }
                    })
                    .setNegativeButton(R.string.ara, (dialog, whichButton) -> {
                        if (OnCustomerReturnSave()) {
                            // RESULT_OK is returned only when opened from the list, and
                            // the document stays local and unsent.
                            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")) setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    })
                    .create();
                alertDialog.show();
            }
            else
            {
                // The update path only rewrites local rows and never uploads.
                if (OnCustomerReturnUpdate(view)) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            }
        }
    }

    /**
     * Inserts the document into generaldocs, customerreturn and productsflow, and updates the
     * customer visit when enabled, all in one transaction. Any failed step ends the transaction
     * without marking it successful, so the database rolls back every insert of this call and the
     * method returns false.
     */
    private boolean OnCustomerReturnSave(){
        final ContentValues cv = new ContentValues();
        View cust = findViewById(R.id.imageButtonCustomer);
        // A customer must be chosen. Otherwise a toast is shown and nothing is written.
        if(cust.getTag()!=null && cust.getTag()!="0"){
            String customerId = cust.getTag().toString();
            // write global data
            String user_id = GetDataManager().GetParamValue("user");
            Date curdate = new Date();

            GetDataManager().m_DataBase.beginTransaction();

            // The new document id comes from GetUniqueTableID before the insert.
            int general_id = GetDataManager().GetUniqueTableID("generaldocs");

            cv.put("_id", general_id);
            cv.put("tdate", formatter.format(curdate));
            cv.put("user_id", user_id);
            cv.put("cont_id", customerId);
            cv.put("sync_status", "0");
            // The sub-account id is stored as text, and is 0 when none is chosen.
            cv.put("sub_id", Objects.requireNonNull(mCustSubAccount.get("id")).toString());

            // for general data
            if(GetDataManager().ExecuteInsertSql("generaldocs", cv)){
                // Saved so the productsflow rows below, and the later upload, point at this
                // document.
                mGeneralId = general_id;

                int returnId = GetDataManager().GetUniqueTableID("customerreturn");
                cv.clear();
                cv.put("_id", returnId);
                cv.put("general_id", general_id);
                cv.put("discount_percent", percent);
                cv.put("address", (Integer)mCustAddress.get("id"));
                cv.put("store_id", storeTxt.getTag().toString());
                cv.put("order_id", orderId);
                // The amount is the formatted total text taken from a view tag, not a recomputed
                // number.
                String amount = (percent == 0)?summView.getTag().toString():percFullView.getTag().toString();

                cv.put("amount", amount);

                // general customer return table
                if(!GetDataManager().ExecuteInsertSql("customerreturn", cv))
                {
                    GetDataManager().m_DataBase.endTransaction();
                    return false;
                }
                else{
                    // One productsflow line per adapter row, keeping each row's out_id.
                    for (ProductProcessModel data:adapter.getData()){
                        cv.clear();
                        cv.put("product_id", String.valueOf(data.getProductId()));
                        cv.put("amount", data.getAmount());
                        cv.put("price", data.getPrice());
                        cv.put("general_id", mGeneralId);
                        cv.put("out_id", data.getOutId());
                        if(!GetDataManager().ExecuteInsertSql("productsflow", cv)) {
                            GetDataManager().m_DataBase.endTransaction();
                            return false;
                        }
                    }
                    // When the "custVisit" parameter is "1", the visit date is recorded as part of
                    // the same transaction.
                    if(GetDataManager().GetParamValue("custVisit").contentEquals("1")) {
                        if (!GetDataManager().UpdateCustomerVisits(customerId, formatter.format(curdate))) {
                            GetDataManager().m_DataBase.endTransaction();
                            return false;
                        }
                    }
                    // The transaction is committed only after every insert has succeeded.
                    GetDataManager().m_DataBase.setTransactionSuccessful();
                    GetDataManager().m_DataBase.endTransaction();
                    return true;
                }
            }
            else {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }
        else {
            Toast.makeText(CustomerReturnActivity.this, R.string.myidveli_ar_aris_archeuli, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Rewrites a saved document inside one transaction: its customer and sub-account, its return
     * header, and all of its product lines. Any failure rolls back the whole update.
     */
    private boolean OnCustomerReturnUpdate(View view){
        final ContentValues cv = new ContentValues();
        View cust = findViewById(R.id.imageButtonCustomer);
        if(cust.getTag()!=null && cust.getTag()!="0"){
            String customerId = cust.getTag().toString();
            // write global data
            int general_id = Integer.parseInt(view.getTag().toString());

            GetDataManager().m_DataBase.beginTransaction();
            cv.put("cont_id", customerId);
            cv.put("sub_id", Objects.requireNonNull(mCustSubAccount.get("id")).toString());
            if(GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=" + general_id))
            {
                cv.clear();

                cv.put("amount", (percent == 0)?summView.getTag().toString():percFullView.getTag().toString());
                cv.put("discount_percent", percent);
                cv.put("address", (Integer)mCustAddress.get("id"));
                cv.put("store_id", storeTxt.getTag().toString());

                if(!GetDataManager().ExecuteUpdateSql("customerreturn", cv, "general_id=" + general_id)){
                    GetDataManager().m_DataBase.endTransaction();
                    return false;
                }
                else {
                    // Existing lines are deleted and the current rows inserted again. Removed rows
                    // therefore disappear and the stored lines match the adapter.
                    if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(general_id)})) {
                        GetDataManager().m_DataBase.endTransaction();
                        return false;
                    }
                    for (ProductProcessModel data:adapter.getData()){
                        cv.clear();
                        cv.put("product_id", String.valueOf(data.getProductId()));
                        cv.put("amount", data.getAmount());
                        cv.put("price", data.getPrice());
                        // mGeneralId was set by SetExistingData to the same document id.
                        cv.put("general_id", mGeneralId);
                        cv.put("out_id", data.getOutId());
                        if(!GetDataManager().ExecuteInsertSql("productsflow", cv))
                        {
                            GetDataManager().m_DataBase.endTransaction();
                            return false;
                        }
                    }
                    // The update is committed only when every step has succeeded.
                    GetDataManager().m_DataBase.setTransactionSuccessful();
                    GetDataManager().m_DataBase.endTransaction();
                    return true;
                }
            }
            else {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }
        else {
            Toast.makeText(CustomerReturnActivity.this, R.string.myidveli_ar_aris_archeuli, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Collects the product ids of all rows as "p_id" maps and passes them to the server check. An
     * empty list skips the check.
     */
    private void onCheckReturnRest(){
        ArrayList<HashMap<String, String>> products = new ArrayList<>();

        for (ProductProcessModel data:adapter.getData()){
            HashMap<String, String> product = new HashMap<>();
            product.put("p_id", String.valueOf(data.getProductId()));
            products.add(product);
        }
        if(products.size()>0)
           OnCheckReturn(products);
    }

    public void img_btn_CustReturnAdd_Click(View view)
    {
        onAdd_Products();
    }

    /**
     * Opens the product list with order type "5", the current price list, the customer id ("0"
     * when none) and the current rows. The full list returned by that screen then replaces the
     * rows.
     */
    private void onAdd_Products()
    {
        Intent mnuProductsList = new Intent(this, ProductsListActivity.class);
        mnuProductsList.putExtra("ORDER", "5");
        mnuProductsList.putExtra("PRICE", price_id);
        View cust = findViewById(R.id.imageButtonCustomer);
        mnuProductsList.putExtra("CONTR_ID", (cust.getTag()!=null)?cust.getTag().toString():"0");
        mnuProductsList.putExtra("cur_array", adapter.toHashArray());
        productsResultLauncher.launch(mnuProductsList);
    }

    /**
     * On OK the returned rows replace processData. With a customer chosen, the server is then
     * asked for return purposes of the last row over the past month, on the worker thread.
     */
    ActivityResultLauncher<Intent> productsResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if(result.getResultCode() == RESULT_OK) {
            if (result.getData() != null) {
                processData = adapter.toClassArray((ArrayList<HashMap<String, String>>) result.getData().getExtras().get("data"));
                RefreshData();
                View customer = findViewById(R.id.imageButtonCustomer);
                if (customer.getTag() != null && customer.getTag() != "0") {
                    // The last row is taken as the product just added.
                    ProductProcessModel lastProduct = adapter.getRowData(adapter.getItemCount() - 1);
                    AlertDialog progDialog = DialogsForAll.getProgressDialog(this, true);
                    progDialog.show();
                    returnPurposesExecutor.execute(() -> {
                        // The window ends today and starts on the same day one month earlier, both
                        // formatted as year-month-day.
                        Calendar dateCal = Calendar.getInstance();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        String dateTo = dateFormat.format(dateCal.getTime());
                        dateCal.add(Calendar.MONTH, -1);
                        String dateFrom = dateFormat.format(dateCal.getTime());
                        SyncModule sm = new SyncModule(GetDataManager(), (CustomerReturnActivity.this));
                        ArrayList<HashMap<String, Object>> purposeReturns = sm.getCustomerReturnPurposes(customer.getTag().toString(), String.valueOf(lastProduct.getProductId()), dateFrom, dateTo);
                        returnPurposesHandler.post(() -> {
                            // When purposes come back, the row's price is reset to 0 until the
                            // purposes screen returns one. Cancelling that screen leaves price 0,
                            // which blocks saving.
                            if (purposeReturns != null) {
                                lastProduct.setPrice(0.0);
                                adapter.refreshAdapter();
                                getFullSumm();
                                openPurposes(String.valueOf(lastProduct.getProductId()), customer.getTag().toString(), purposeReturns);
                            }
                            progDialog.dismiss();
                        });
                    });
                }
            }
        }
    });

    /**
     * Opens the purposes screen for one product and customer. The found records are passed as the
     * "data" extra.
     */
    void openPurposes(String productId, String customerId, ArrayList<HashMap<String, Object>> data) {
        Intent returnPurposes = new Intent(this, CustomerReturnPurposesActivity.class);
        returnPurposes.putExtra("product_id", productId);
        returnPurposes.putExtra("customer_id", customerId);
        returnPurposes.putExtra("data", data);
        purposeActivityResultLauncher.launch(returnPurposes);
    }

    ActivityResultLauncher<Intent> purposeActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            // Both extras arrive as text. out_id must parse as an int and price as a double.
            int outId = Integer.parseInt(data.getExtras().getString("out_id"));
            Double price = Double.parseDouble(data.getExtras().getString("price"));
            // The result is applied to the last row, the same row whose purposes were looked up.
            ProductProcessModel lastProduct = adapter.getRowData(adapter.getItemCount() - 1);
            lastProduct.setPrice(price);
            lastProduct.setOutId(outId);
            adapter.refreshAdapter();
            getFullSumm();
        }
    });

    /**
     * Asks for confirmation, then removes the row at posI from both the adapter and processData
     * and recomputes the total.
     */
    private void CustomerReturnProductsDel(int posI)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(CustomerReturnActivity.this, R.style.FinaAlertDialog)
            .setMessage(getString(R.string.caishalos_axnishnuli_chanaceri))
            .setCancelable(true)
            .setPositiveButton(R.string.diax, (dialog, which) -> {
                adapter.removeItem(posI);
                processData.remove(posI);
                adapter.refreshAdapter();
                getFullSumm();
                getFullSumm();
            })
            .setNegativeButton(R.string.ara, (dialog, whichButton) -> {
                dialog.cancel();
            })
            .create();
        alertDialog.show();
    }

    public void getCustomer_Click(View v) {
        getCustomer();
    }

    /**
     * Opens the customer list; customersResultLauncher applies the chosen customer.
     */
    private void getCustomer()
    {
        Intent mnuAgents = new Intent(this, CustomersActivity.class);
        mnuAgents.putExtra("isCorder", "1");
        customersResultLauncher.launch(mnuAgents);
    }

    ActivityResultLauncher<Intent> customersResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if(result.getResultCode() == RESULT_OK) {
            if (result.getData() != null) {
                // The chosen customer's id arrives as text in "c_id" and the name in "name".
                getCustomer(result.getData().getStringExtra("c_id"), result.getData().getStringExtra("name"));
            }
        }
    });

    /**
     * Applies a chosen customer: shows its name, puts its id on the button as text and remembers
     * it. It then picks the price list and reprices every row from that list. The customer's main
     * address becomes the address text.
     */
    private void getCustomer(String customerId, String customerProductName)
    {
        TextView customerName = findViewById(R.id.txtCustomerName);
        customerName.setText(customerProductName);
        findViewById(R.id.imageButtonCustomer).setTag(customerId);

        // select/set
        setCurCustomer(customerId);

        // price list
        Cursor customer = GetDataManager().GetCustomerByID(Integer.parseInt(customerId));
        // The price list is the customer's own when non-zero, otherwise the "priceId" parameter.
        // Every row then gets that list's manual_val for its product.
        if(customer.moveToFirst()){
            if (customer.getInt(customer.getColumnIndex("price_id")) != 0) {
                price_id = customer.getInt(customer.getColumnIndex("price_id"));
            }else{
                price_id = Integer.parseInt(GetDataManager().GetParamValue("priceId"));
            }
            for(ProductProcessModel p: adapter.getData()) {
                p.setPrice(GetDataManager().getDoubleValue("select manual_val from productprices where product_id=? and price_id=?",
                        new String[]{String.valueOf(p.getProductId()), String.valueOf(price_id)}));
            }
            adapter.refreshAdapter();
            // Address
            mCustAddress.put("customer_id", Integer.parseInt(customerId));
            mCustAddress.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{ customerId} ));
            getFullSumm();
        }
        // The cursor is closed even when the customer is not found, in which case prices and
        // address stay unchanged.
        customer.close();
    }

    /**
     * Opens a numeric keypad dialog that edits the amount of row idx. It starts from the given
     * amount and shows products.amount for the product alongside.
     */
    private void GetCalculator(String amount, String productId, int idx)
    {
        LayoutInflater inflater = (LayoutInflater) CustomerReturnActivity.this
                .getSystemService(LAYOUT_INFLATER_SERVICE); //grab its layout inflater
        calc_layout = inflater.inflate(R.layout.calculator,
                (ViewGroup) findViewById(R.id.calc_layout), true);
        AlertDialog.Builder builder = new AlertDialog.Builder(CustomerReturnActivity.this, R.style.FinaAlertDialog);
        builder.setView(calc_layout);
        AlertDialog calcDialog = builder.create();
        calcDialog.show();
        EditText calc_res = calc_layout.findViewById(R.id.txt_calc_res);
        calc_res.setText(amount);
        TextView amount_count = calc_layout.findViewById(R.id.txt_calc_amountCount);
        amount_count.setText(String.valueOf(GetDataManager().GetIntegerValue("select amount from products where _id=?", new String[]{productId})));
        Button calc_select = calc_layout.findViewById(R.id.calc_btn_close);
        calc_select.setOnClickListener(v -> {
            calcDialog.dismiss();
        });
        Button calc_clear = calc_layout.findViewById(R.id.calc_btn_clear);
        // Backspace removes the last character and shows "0" instead of an empty field; for
        // example "12" becomes "1", then "0".
        calc_clear.setOnClickListener(v -> {
            String curText = calc_res.getText().toString();
            if (!curText.isEmpty()) {
                curText = curText.substring(0, curText.length() - 1);
                calc_res.setText((curText.isEmpty())?"0":curText);
            }
        });
        Button calc_c = calc_layout.findViewById(R.id.calc_btn_c);
        calc_c.setOnClickListener(v -> {
            calc_res.setText("0");
        });
        Button calc_ok = calc_layout.findViewById(R.id.calc_btn_ok);
        calc_ok.setOnClickListener(v -> {
            // The field must hold a number. Zero is rejected with a toast and the dialog stays
            // open; any other value becomes the row amount.
            double amountNum =Double.parseDouble(((EditText) calc_layout.findViewById(R.id.txt_calc_res))
                    .getText().toString());
            if (amountNum == 0){
                Toast.makeText(CustomerReturnActivity.this, getResources().getString(R.string.ricxvi_arascoria), Toast.LENGTH_SHORT).show();
            }
            else {
                final ProductProcessModel row = adapter.getRowData(idx);
                row.setAmount(amountNum);
                adapter.refreshAdapter();
                getFullSumm();
                calcDialog.dismiss();
            }
        });
    }

    /**
     * Digit buttons append their text unless the field shows exactly "0", in which case the digit
     * replaces it. A dot is appended only once. For example "0" then "5" gives "5", "5" then "."
     * gives "5.", and a second "." is ignored.
     */
    public void CalcNumberClick(View v)
    {
        EditText cal_results = calc_layout.findViewById(R.id.txt_calc_res);
        String old_amount = cal_results.getText().toString();

        String clickedNum = ((Button)v).getText().toString();
        if(clickedNum.contentEquals("."))
        {
            if(old_amount.contains("."))
                return;
            else
                clickedNum = old_amount + clickedNum;
        }
        else{
            if (!old_amount.contentEquals("0"))
                clickedNum = old_amount + clickedNum;
        }

        cal_results.setText(clickedNum);
    }

    /**
     * Marks the document uploaded: sync_status becomes 1 when no wabelId came back, and 2 when one
     * did, which is then stored in customerreturn.wabel_num.
     */
    private void onUpdateAfterSync(String wabelId){
        ContentValues cv = new ContentValues();
        cv.put("sync_status",(wabelId.isEmpty())?1:2);
        GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id="+ mGeneralId);
        if(!wabelId.isEmpty()) {
            cv.clear();
            cv.put("wabel_num", wabelId);
            GetDataManager().ExecuteUpdateSql("customerreturn", cv, "general_id=" + mGeneralId);
        }
    }

    /**
     * Asks the server, on a worker thread, which of the products cannot be returned for this
     * customer. If any are reported, their names are listed in an alert and nothing is saved;
     * otherwise the document is saved and uploaded.
     */
    private void OnCheckReturn(ArrayList<HashMap<String, String>> products){
        Object custTag = findViewById(R.id.imageButtonCustomer).getTag();
        if (custTag == null) {
            Toast.makeText(CustomerReturnActivity.this, R.string.myidveli_ar_aris_archeuli, Toast.LENGTH_LONG).show();
            return;
        }
        Handler m_Handler = new Handler(Looper.getMainLooper());
        ExecutorService m_executor = Executors.newSingleThreadExecutor();
        // The progress dialog stays up until the worker posts its result to the UI thread.
        AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);
        dialog.show();
        m_executor.execute(() -> {
            SyncModule m_sync = new SyncModule(GetDataManager(), getApplicationContext());
            // The customer tag is read before the check starts.
            ArrayList<HashMap<String, String>> notFoundProducts = m_sync.SyncReturnCheck(products, custTag.toString());

            m_Handler.post(() -> {
                dialog.dismiss();
                StringBuilder ss = new StringBuilder();
                if (notFoundProducts!=null && notFoundProducts.size() > 0) {

                    // Each missing product name goes on its own line, followed by the fixed
                    // closing text.
                    for (HashMap<String, String>  m: notFoundProducts){
                        ss.append(m.get("name"));
                        ss.append("\r\n");
                    }
                    ss.append("არ არის შეტანილი");
                    onShowAlert(ss.toString());
                }
                else {
                    if (OnCustomerReturnSave() ) {
                        onSendCustomerReturn();
                    }
                }
            });
        });
        // shutdown does not cancel the submitted task. It lets the task finish and then ends the
        // thread.
        m_executor.shutdown();
    }

    private void onShowAlert(String text){
        TextView alertText = new TextView(this);
        alertText.setText(text);

        new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setMessage(text)
                .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /**
     * Uploads the saved document mGeneralId on a worker thread. On the UI thread it reports the
     * result, records the sync status on success, and then finishes the screen in every case.
     */
    private void onSendCustomerReturn(){
        Handler m_Handler = new Handler(Looper.getMainLooper());
        ExecutorService m_executor = Executors.newSingleThreadExecutor();
        m_executor.execute(() -> {
            SyncModule m_sync = new SyncModule(GetDataManager(), getApplicationContext());
            Object[] result = m_sync.SyncSingleCustomerReturn(mGeneralId);
            m_Handler.post(() -> {
                // The result array holds success at index 0 and the returned wabel id text at
                // index 1. An empty array counts as a failure.
                if(result.length != 0)
                {
                    if ((boolean)result[0]) {
                        String vtMessage = "";
                        // When the first item of "RSupload" is "1", a second message says whether
                        // a wabel id came back.
                        vtMessage = (GetDataManager().GetParamValue("RSupload").split(",")[0].contentEquals("1")) ?
                                    (getString(((String)result[1]).isEmpty()?R.string.rs_atvirtva_ver_shesrulda:R.string.RS_atvirtva_shesrulda)):"";
                        Toast.makeText(CustomerReturnActivity.this, getString(R.string.atvirtva_shesrulda) + "\n" + vtMessage, Toast.LENGTH_SHORT).show();
                        onUpdateAfterSync((String)result[1]);
                    }
                    else
                        Toast.makeText(CustomerReturnActivity.this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(CustomerReturnActivity.this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_SHORT).show();
                // Screens opened from the list get RESULT_OK so they can refresh.
                if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("fromlist")){
                    if(getIntent().getExtras().containsKey("fromlist"))
                        setResult(RESULT_OK, new Intent());
                    else if (getIntent().getExtras().containsKey("order_realize")) {
                        Intent sresult = new Intent();
                        sresult.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                        startActivity(sresult);
                    }
                }
                finish();
            });
        });
    }

    /**
     * Applies any returned store regardless of the result code. The id arrives as a long and is
     * stored as an int tag, the form the save click casts.
     */
    ActivityResultLauncher<Intent> storesResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getData() != null) {
            storeTxt.setText(result.getData().getStringExtra("name"));
            storeTxt.setTag((int)result.getData().getLongExtra("id", 0));
        }
    });
}
