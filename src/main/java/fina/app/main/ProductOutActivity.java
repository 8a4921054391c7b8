/*
 * Builds a new sales document or edits an existing one: the user picks a customer, adds products
 * with amounts and prices, and the screen keeps running totals with discounts, promotions and
 * credit checks. Product rows live in processData and the ProductProcessAdapter. Header values
 * (pay type, pay days, price type, discount, sub account, customer id) are kept as view tags,
 * which dialogs write and which save, update and the SQL queries read back. getFullSumm recomputes
 * totals whenever rows or header values change. Saving writes generaldocs, productsout,
 * productsflow and productsout_rest rows inside one database transaction. Remote checks and sync
 * run through SyncModule on single-thread executors and report back on the main looper.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.concurrent.Future;

import models.ProductProcessModel;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

/**
 * Screen for one sales document; edit mode is chosen by the "general_id" intent extra, and the
 * save button's tag selects insert or update when saving.
 */
public class ProductOutActivity extends FinaBaseActivity {

    /**
     * Calculator view from the latest GetCalculator call; CalcNumberClick reads its result field,
     * so it only works after GetCalculator has inflated it.
     */
    public View calc_layout;
    /**
     * Number formatter with mSummRound decimal places; English symbols and no grouping keep the
     * output parseable by Double.parseDouble, which the limit checks rely on when they read totals
     * back from view tags.
     */
    DecimalFormat df;
    /**
     * Stock on hand (bort_amount) of the product open in the calculator; the calculator's OK
     * handler rejects larger amounts.
     */
    int anount;
    /**
     * Several of these views carry values in their tags, not just in their text: payType, payDate,
     * discountTxt, subAccountTxt and priceType (under R.id.first and R.id.second).
     */
    TextView priceType, discountTxt, summView, payDate, payType, subAccountTxt, percFullView, percentableView;
    RecyclerView recyclerViewProductProcess;
    private ProductProcessAdapter adapter;
    /**
     * Rows shown by the adapter; replaced wholesale when the product picker returns, and appended
     * to by the barcode and gift flows.
     */
    private List<ProductProcessModel> processData  = new ArrayList<>();
    /**
     * Minute-precision timestamp format, used for the document date, the customer visit and the
     * string comparison against the stocks date window.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Id of the generaldocs row being edited or just inserted; sync and the after-sync status
     * update target this id.
     */
    private int mGeneralId;
    /**
     * Customer debt, set only by CheckCustomerLimit when the fetched debt is positive, and added
     * to the order total in the credit-limit check on save.
     */
    private Double mDebt = 0.0;
    /**
     * Customer discount from the customer row; the value -1 turns automatic tier discounts off in
     * getFullSumm.
     */
    private double mCustomerDiscount = 0.0;
    /**
     * Set by CheckPaidAutomatization when the overdue check fails; the save button handler then
     * returns immediately. Nothing in this class sets it back to false.
     */
    boolean disableSave = false;
    private String mComment = "";
    private boolean mIsMinPrice = false;
    /**
     * Set when the user sets the discount to 0 while a global or tier discount was shown; after
     * that, getFullSumm no longer applies automatic tiers.
     */
    boolean stopAutoSales = false;
    private boolean isBarcodeFind, isAutoSale;
    /**
     * Base discount percent; setAutomaticSales starts from it and shows a matched tier percent
     * instead, leaving it unchanged.
     */
    private double mGlobalDiscount;
    /**
     * Keys used: "id" holds the delivery address id that is saved to productsout.address,
     * "customer_id" holds the customer id (0 when none) and "address" holds the address text.
     */
    private HashMap<String, Object> mCustAddress;
    /**
     * Discounted total from the last getPercentableSumm call; saved as productsout.amount on
     * insert.
     */
    double _amount = 0.0;
    int mSummRound;
    private EditText messageEdit;
    /**
     * Non-null only while the barcode dialog is open; GetCalculator uses it to return focus after
     * closing and to decide whether to drop an auto-added row.
     */
    private EditText barcodeEdit = null;

    /**
     * Handles the product picker result: the returned "data" list replaces all rows, then totals
     * are recomputed and promotions are re-evaluated.
     */
    ActivityResultLauncher<Intent> productsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if(result.getData()!=null){
                        // The whole list is replaced, so earlier gift rows only survive if the
                        // picker sent them back; onOfferStocks removes gift rows anyway before
                        // offering new ones.
                        processData =  adapter.toClassArray((ArrayList) result.getData().getExtras().get("data"));
                        RefreshData();
                        onOfferStocks();
                    }
                }
            });

    /**
     * Handles the customer picker result: it stores the customer in the tags, runs the optional
     * remote checks, then loads discount, pay days and price type from the customer row.
     */
    ActivityResultLauncher<Intent> customersResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if(result.getData()!=null){
                        String retName = result.getData().getStringExtra("name");
                        String curCustomerID = result.getData().getStringExtra("c_id");
                        ((TextView) findViewById(R.id.txtCustomerName)).setText(retName);
                        (findViewById(R.id.imageButtonCustomer)).setTag(curCustomerID);
                        // Passes the id to setCurCustomer, the counterpart of the getCurCustomer
                        // call that onCreate uses to preselect a customer.
                        setCurCustomer(curCustomerID);

                        // Both checks run in the background; the limit check only warns, while the
                        // overdue check can set disableSave.
                        if(GetDataManager().GetParamValue("check_limit").contentEquals("1")) {
                            CheckCustomerLimit(Long.parseLong(curCustomerID));
                        }
                        if(GetDataManager().GetParamValue("PaidAutomatization").contentEquals("1")) {
                            CheckPaidAutomatization(Long.parseLong(curCustomerID));
                        }

                        // Fetches the debt remotely and shows the debt panel when a response
                        // arrives.
                        getCustomerDebt(Integer.parseInt(curCustomerID));

                        // Clears the previous-price-type slot, which getUtils_Click fills and
                        // compares against.
                        priceType.setTag(R.id.second, null);     // reset second price type



                        // Reads the new customer's row; mCustAddress still holds the previous
                        // customer here, which the clear-list check below depends on.
                        Cursor crs = GetDataManager().GetCustomerByID(Integer.parseInt(curCustomerID));
                        if(crs.moveToFirst()) {
                            // offer to clear the product list if another customer was selected
                            if(!mCustAddress.get("customer_id").equals(0)) {
                                if(!mCustAddress.get("customer_id").toString().equals(curCustomerID)) {
                                    ShowProductsClearDialog();
                                }
                            }

                            mCustomerDiscount = crs.getDouble(crs.getColumnIndex("discount"));
                            // A discount of -1 is shown and tagged as "0" so that the
                            // discount-percent checks treat it as no discount.
                            if(mCustomerDiscount == -1) {
                                discountTxt.setText("0 %");
                                discountTxt.setTag("0");
                            }
                            else {
                                discountTxt.setText(crs.getDouble(crs.getColumnIndex("discount")) + " %");
                                discountTxt.setTag(crs.getDouble(crs.getColumnIndex("discount")));
                            }

                            // The customer's consignment period replaces the pay days in both the
                            // text and the tag.
                            payDate.setText(crs.getInt(crs.getColumnIndex("cons_period")) + " " + getResources().getString(R.string.dge));
                            payDate.setTag(crs.getInt(crs.getColumnIndex("cons_period")));

                            // A non-zero price_id on the customer wins; otherwise the "priceId"
                            // parameter is the fallback. Either way, when it differs from the
                            // current price type the reprice prompt is offered, receiving the new
                            // id as an argument, so updating the tag afterwards does not affect
                            // it.
                            if(crs.getInt(crs.getColumnIndex("price_id")) != 0) {
                                int newID = crs.getInt(crs.getColumnIndex("price_id"));
                                // if current price id is different, show change price dialog
                                if(Integer.parseInt(Objects.requireNonNull(priceType.getTag(R.id.first).toString())) != newID) {
                                    ShowPriceChangeDialog(String.valueOf(newID));
                                }
                                // Stored as a String here and as an Integer in the else branch;
                                // every reader calls toString first, so both forms work.
                                priceType.setTag(R.id.first, crs.getString(crs.getColumnIndex("price_id")));
                                priceType.setText(GetDataManager().getPriceNameByID(crs.getString(crs.getColumnIndex("price_id"))));
                            }
                            else {
                                int curID = Integer.parseInt(GetDataManager().GetParamValue("priceId"));
                                if(Integer.parseInt(Objects.requireNonNull(priceType.getTag(R.id.first).toString())) != curID) {
                                    ShowPriceChangeDialog(String.valueOf(curID));
                                }

                                priceType.setTag(R.id.first, curID);
                                priceType.setText(GetDataManager().getPriceNameByID(String.valueOf(curID)));
                            }

                            // mCustAddress is updated only after the comparison above has used the
                            // old customer_id.
                            mCustAddress.put("customer_id", Integer.parseInt(curCustomerID));
                            mCustAddress.put("address", GetDataManager().GetStringValue(
                                    "select address from customers where _id=?",
                                    new String[]{curCustomerID}));

                            // Recomputes totals so the new discount applies to the existing rows.
                            getFullSumm();
                        }
                        crs.close();
                    }
                }
            });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products_out);

        // Decimal places for money; a non-numeric "round" parameter is handled by
        // Functions.tryParse.
        mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound), new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);
        // Feature flags are read once here; changing parameters while the screen is open has no
        // effect until it is recreated.
        mIsMinPrice = GetDataManager().GetParamValue("minPrice").contentEquals("1");
        isBarcodeFind = GetDataManager().GetParamValue("BarcodeFind").contentEquals("1");

        recyclerViewProductProcess = findViewById(R.id.recyclerViewProductProcess);
        percFullView = findViewById(R.id.txt_summ);
        percentableView = findViewById(R.id.txt_percentableSum);
        summView = findViewById(R.id.txt_FullSum);
        payType = findViewById(R.id.txtPayTypeText);
        payDate = findViewById(R.id.txtPayDateText);
        priceType = findViewById(R.id.txtPriceTypeText);
        discountTxt = findViewById(R.id.txtDiscountText);
        subAccountTxt = findViewById(R.id.subAccountTxt);

        // Initial tag values make the parses in getUtils_Click and save valid before any customer
        // or dialog has set them.
        discountTxt.setText("0 %");
        discountTxt.setTag(0);
        subAccountTxt.setTag(0L);
        mCustAddress = new HashMap<>();
        isAutoSale = GetDataManager().GetParamValue("sales").contentEquals("1");
        // Double.parseDouble throws if the "globalDiscount" parameter is empty or not numeric.
        mGlobalDiscount = Double.parseDouble(GetDataManager().GetParamValue("globalDiscount"));

        // A long press opens the customer context menu once a customer tag exists; returning false
        // leaves the event unconsumed.
        findViewById(R.id.operation_new).setOnLongClickListener(view -> {
            // customer context menu
            Object cont = findViewById(R.id.imageButtonCustomer).getTag();
            if(cont != null) new DialogsForAll(ProductOutActivity.this, GetDataManager()).ShowCustomerContextMenu(Integer.parseInt(cont.toString()));
            return false;
        });

        recyclerViewProductProcess.setHasFixedSize(true);
        recyclerViewProductProcess.setLayoutManager(new LinearLayoutManager(ProductOutActivity.this));
        recyclerViewProductProcess.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductProcess.addItemDecoration(new DividerItemDecoration(recyclerViewProductProcess.getContext(), DividerItemDecoration.VERTICAL));
        // Row click handler: it builds an action list whose content depends on the "summ"
        // parameter; the price-change entry appears only when it is "1".
        adapter = new ProductProcessAdapter(new ArrayList<>(), mSummRound,(v, position) -> {

            ProductProcessModel selectedItem = adapter.getRowData(position);
            CharSequence[] data;


            data = !GetDataManager().GetParamValue("summ").contentEquals("1") ?
                    new CharSequence[]{
                            getResources().getString(R.string.raodenobis_shecvla),
                            getResources().getString(R.string.cashla),
                            getResources().getString(R.string.daxurva)} :
                    new CharSequence[]{
                            getResources().getString(R.string.raodenobis_shecvla),
                            getResources().getString(R.string.fasis_shecvla),
                            getResources().getString(R.string.cashla),
                            getResources().getString(R.string.daxurva)};


            AlertDialog.Builder builder = new AlertDialog.Builder(ProductOutActivity.this, R.style.FinaAlertDialog);
            builder.setItems(data, (dialogInterface, item) -> {
                // The selected entry's text is compared with the resource strings below to choose
                // the action, so the order of entries in data does not matter.
                ListView listView =((AlertDialog) dialogInterface).getListView();
                String rr = (String) listView.getItemAtPosition(item);
                // The dialog list's second child is used as a carrier view: the price calculator
                // writes into it, and the watcher below passes each new text to ProductPriceChange
                // for this row.
                TextView txt_price = (TextView)listView.getChildAt(1);

                txt_price.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Double.parseDouble throws on text that is not a number, so the
                        // calculator must only write numeric strings into this view.
                        ProductPriceChange(Double.parseDouble(editable.toString()), position);
                    }
                });
                // The carrier's tag starts as the row's current price before it is handed to
                // DialogsForAll.GetCalculator.
                txt_price.setTag(String.valueOf(selectedItem.getPrice()));

                // Gift rows ignore every action; their amount and price come from the promotion
                // that created them.
                if(selectedItem.getIsGift()) return;

                if(rr.contentEquals(getString(R.string.raodenobis_shecvla))) {
                    // Opens the amount calculator with the row's amount, limited by the product's
                    // stock on hand.
                    if(!selectedItem.getIsGift()) GetCalculator(String.valueOf(selectedItem.getAmount()), String.valueOf(selectedItem.getProductId()), position);
                }
                else if(rr.contentEquals(getString(R.string.cashla))) {
                    // Asks for confirmation before removing the row.
                    ProductOutProductsDel(position);
                }
                else if(rr.contentEquals(getString(R.string.fasis_shecvla))) {
                    // Price calculator; the result reaches ProductPriceChange through the
                    // carrier's text watcher.
                    new DialogsForAll(ProductOutActivity.this, GetDataManager()).GetCalculator(txt_price, "PRICE");
                }
                else {
                    // Any other entry, which is only the close entry, just cancels the dialog.
                    dialogInterface.cancel();
                }
            });

            AlertDialog alert11 = builder.create();
            alert11.show();
        });
        // From here on, processData and the adapter only change through RefreshData, refreshData
        // and refreshAdapter calls.
        recyclerViewProductProcess.setAdapter(adapter);

        // if edit data
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {
            setHeaderTitle(String.format("%s:%s", getString(R.string.gayidvebi), getString(R.string.redaqtireba)));
            SetExistingData();
        }
        else {
            setHeaderTitle(String.format("%s:%s", getString(R.string.gayidvebi), getString(R.string.axali)));

            // Default price type from parameters, stored as an Integer tag.
            String curPriceID = GetDataManager().GetParamValue("priceId");
            priceType.setTag(R.id.first, Integer.valueOf(curPriceID));
            priceType.setText(GetDataManager().getPriceNameByID(curPriceID));

            // Pay days default to 30; later steps may override it with the customer's period and
            // then with the consignment term.
            payDate.setText(String.format("30 %s", getString(R.string.dge)));
            payDate.setTag(30);

            // set previously selected customer
            HashMap<String, String> curCustomer = getCurCustomer();
            // Restores the previously chosen customer and repeats the remote checks and row
            // lookups that the customer picker would run.
            if(curCustomer != null) {
                ((TextView) findViewById(R.id.txtCustomerName)).setText(curCustomer.get("name"));
                (findViewById(R.id.imageButtonCustomer)).setTag(curCustomer.get("id"));

                if(GetDataManager().GetParamValue("PaidAutomatization").contentEquals("1")) {
                    CheckPaidAutomatization(Long.parseLong(curCustomer.get("id")));
                }

                getCustomerDebt(Integer.parseInt(Objects.requireNonNull(curCustomer.get("id"))));

                // set customer info
                Cursor crs = GetDataManager().GetCustomerByID(Integer.parseInt(Objects.requireNonNull(curCustomer.get("id"))));
                if(crs.moveToFirst()) {
                    // The customer discount set here is overwritten further down by
                    // mGlobalDiscount, so a new document starts with the global discount.
                    discountTxt.setText(String.format("%s %%", crs.getString(crs.getColumnIndex("discount"))));
                    discountTxt.setTag(crs.getString(crs.getColumnIndex("discount")));

                    // A customer price type of 0 keeps the default from the parameters.
                    if(crs.getInt(crs.getColumnIndex("price_id")) != 0) {
                        priceType.setTag(R.id.first, crs.getString(crs.getColumnIndex("price_id")));
                        priceType.setText(GetDataManager().getPriceNameByID(crs.getString(crs.getColumnIndex("price_id"))));
                    }

                    payDate.setText(String.format("%d %s", crs.getInt(crs.getColumnIndex("cons_period")), getString(R.string.dge)));
                    payDate.setTag(crs.getInt(crs.getColumnIndex("cons_period")));
                }
                crs.close();

                if(GetDataManager().GetParamValue("check_limit").contentEquals("1")) {
                    CheckCustomerLimit(Long.parseLong(curCustomer.get("id")));
                }
            }

            // The pay type parameter is an index into the array from Functions.getPayTypes; an
            // out-of-range value throws here.
            int defPayType = Integer.parseInt(GetDataManager().GetParamValue("payType"));
            payType.setText(Functions.getPayTypes(this)[defPayType]);
            payType.setTag(defPayType);

            // A positive consignment term from the database overrides both the 30-day default and
            // the customer's period.
            int consigment = GetDataManager().GetIntegerValue("select value from consigmentterms limit 1", null);
            if (consigment>0) {
                payDate.setText(String.format("%d %s", consigment, getString(R.string.dge)));
                payDate.setTag(consigment);
            }

            discountTxt.setText(String.format("%s %%", mGlobalDiscount));
            discountTxt.setTag(mGlobalDiscount);

            // With no rows yet, this sets the totals to zero and applies the initial discount
            // display.
            RefreshData();

            // Address id 0 means no address has been picked; it is saved to productsout.address as
            // 0.
            mCustAddress.put("id", 0);

            if(curCustomer != null) {
                mCustAddress.put("customer_id", Integer.parseInt(Objects.requireNonNull(curCustomer.get("id"))));
                mCustAddress.put("address", GetDataManager().GetStringValue(
                        "select address from customers where _id=?",
                        new String[]{curCustomer.get("id")}));
            }
            else {
                mCustAddress.put("customer_id", 0);
                mCustAddress.put("address", "");
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.out, menu);
        // The barcode search menu entry exists only when the BarcodeFind parameter is "1".
        if(!isBarcodeFind) menu.removeItem(R.id.out_barcode_find);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sorting, barcode search and comment entries are handled here; anything else goes to the
        // base class.
        switch (item.getItemId()) {
            case R.id.menu_item_sort:
                onSortList();
                return true;
            case R.id.out_barcode_find:
                onShowBarcodeDialog();
                return true;
            case R.id.out_comment:
                onShowCommentDoalog();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Opens the combined header dialog with the current tag values; all five tags must parse as
     * numbers, which the onCreate defaults ensure.
     */
    public void getUtils_Click(View v) {

        double shownDiscount = Double.parseDouble(discountTxt.getTag().toString());
        new DialogsForAll(this, GetDataManager())
                .ShowProductOutDialog(
                        Integer.parseInt(payType.getTag().toString()),
                        Integer.parseInt(payDate.getTag().toString()),
                        Integer.parseInt(priceType.getTag(R.id.first).toString()),
                        shownDiscount,
                        Long.parseLong(subAccountTxt.getTag().toString()),
                        mCustAddress, (pType, pTypeTxt, pDiscount, pDiscountTxt, pPrice, pPriceTxt, subAccount, subAccountText, pHAddress, pAddressTxt, pPayDays, pPayDaysTxt) -> {
                            // The callback replaces every header tag and text with the dialog's
                            // choices.
                            payType.setTag(pType);
                            payType.setText(pTypeTxt);

                            discountTxt.setTag(pDiscount);
                            discountTxt.setText(pDiscountTxt);

                            // keep the previous price type
                            priceType.setTag(R.id.second, priceType.getTag(R.id.first));
                            // The previous price type was copied into R.id.second just before
                            // this, so the comparison below can detect a change.
                            priceType.setTag(R.id.first, pPrice);
                            priceType.setText(pPriceTxt);

                            subAccountTxt.setTag(subAccount);
                            subAccountTxt.setText(subAccountText);

                            // for show subaccount layout
                            if(subAccount>0) ((LinearLayout)subAccountTxt.getParent()).setVisibility(View.VISIBLE);

                            payDate.setTag(pPayDays);
                            payDate.setText(pPayDaysTxt);

                            mCustAddress.put("id", pHAddress);
                            mCustAddress.put("address", pAddressTxt);

                            // disable automatic sale
                            if(pDiscount == 0 && shownDiscount>0)  {
                                stopAutoSales = true;
                            }
                            mGlobalDiscount = pDiscount;

                            // if price type changed - offer to change prices
                            if (priceType.getTag(R.id.second)!=null) {
                                if (pPrice!=Integer.parseInt(priceType.getTag(R.id.second).toString())) {
                                    ShowPriceChangeDialog(priceType.getTag(R.id.first).toString());
                                }
                                else {
                                    getFullSumm();
                                }
                            }
                            else getFullSumm();
                        });


    }






    void onSortList() {

        // Sorting is done inside the adapter; the list is then redrawn. processData is not
        // reordered here.
        adapter.sort();
        adapter.refreshAdapter();

    }

    private void onShowBarcodeDialog() {

        // Builds an input field for a scanner that types a code and presses Enter; each Enter runs
        // one lookup.
        barcodeEdit = new EditText(ProductOutActivity.this);
        barcodeEdit.setEms(10);
        barcodeEdit.requestFocus();
        barcodeEdit.setOnKeyListener((view, i, keyEvent) -> {
            if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                // Doubling single quotes keeps the scanned text inside the SQL string literal it
                // is concatenated into.
                String code = barcodeEdit.getText().toString().replace("'", "''");
                Object contrTag = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
                // Without a customer, "0" selects the price-type branch in the query's case
                // expression.
                String contrID = (contrTag != null) ? contrTag.toString() : "0";

                // Picks the first product whose barcodes contain the code and whose remaining
                // stock (bort_amount minus the productsout_rest amounts) is positive. Its price is
                // the customer-specific price when it is non-zero, otherwise the price-type price.
                // Example: customer 12 with a customer price of 0 for the product falls back to
                // productprices.manual_val for the current price type.
                String query = "select t0._id, t0.name, t0.code, " +
                        "(case '"+contrID+"' when '0' then " +
                        "ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="+
                        priceType.getTag(R.id.first).toString() +" and t1.product_id=t0._id),0.0) "+

                        " else " +
                        "(case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+
                        contrID+" and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="+
                        priceType.getTag(R.id.first).toString() +" and t1.product_id=t0._id),0.0) "+
                        " else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+
                        contrID+" and t3.prod_id=t0._id),0.0) end) end) as price "+
                        " from products as t0 where t0.barcodes like '%"+code+"%' and " +
                        "(t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) > 0 limit 1";


                Cursor cr = GetDataManager().GetCursor(query);

                // When no product matches, only a toast is shown and the field is cleared for the
                // next scan.
                if (cr.moveToFirst()) {
                    double price = cr.getDouble(cr.getColumnIndex("price"));

                    ProductProcessModel object = new ProductProcessModel(0L,
                            cr.getInt(cr.getColumnIndex("_id")),
                            cr.getString(cr.getColumnIndex("name")),
                            cr.getString(cr.getColumnIndex("code")),
                            1.0,
                            price,
                            price == 0.001);

                    // The product is added with amount 1 and the calculator opens on the new last
                    // row, so the user can adjust the quantity right away.
                    adapter.getData().add(object);
                    adapter.refreshAdapter();
                    GetCalculator("1",  cr.getString(0), adapter.getItemCount()-1);
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
                }
                cr.close();
                // Clearing and refocusing prepares the field for the next scan; returning true
                // consumes the Enter key.
                barcodeEdit.setText("");
                barcodeEdit.requestFocus();
                return true;
            }
            return false;
        });

        AlertDialog.Builder builderQuantity = new AlertDialog.Builder(ProductOutActivity.this, R.style.FinaAlertDialog);
        builderQuantity.setTitle(getResources().getString(R.string.shtrixkodit_dzebna))
                .setView(barcodeEdit).setNegativeButton(getResources().getString(R.string.daxurva), (dialog, which) -> {
            dialog.dismiss();
            barcodeEdit = null;
        }).create().show();
    }

    private void onShowCommentDoalog() {

        // A fresh editor is prefilled with the current comment each time the dialog opens.
        messageEdit = new EditText(ProductOutActivity.this);
        messageEdit.setLines(3);
        messageEdit.setText(mComment);
        messageEdit.requestFocus();
        messageEdit.setGravity(Gravity.TOP | Gravity.START);
        ShowHideKeyboard(true, messageEdit);

        AlertDialog.Builder builder = new AlertDialog.Builder(ProductOutActivity.this, R.style.FinaAlertDialog)
                .setTitle(getResources().getString(R.string.agwera))
                .setView(messageEdit)
                .setNegativeButton(getResources().getString(R.string.daxurva), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(getResources().getString(R.string.shenaxva), (dialog, which) -> {
                    // The comment changes only on the positive button; closing the dialog keeps
                    // the old text.
                    mComment = messageEdit.getText().toString();
                    ShowHideKeyboard(false, messageEdit);
                });

        builder.create().show();
    }


    /**********************************************************************************************/
    /*                                         Process functions                                  */
    /**********************************************************************************************/

    private void RefreshData() {
        // Pushes processData into the adapter first, because getFullSumm sums the adapter's data,
        // not processData.
        adapter.refreshData(processData);
        getFullSumm();
    }

    // get total summ
    public void getFullSumm() {
        // Sums getSum over the adapter rows and stores the formatted total as both the text and
        // the tag of summView; save parses that tag. Automatic tiers may then change the discount
        // tag before getPercentableSumm reads it, so this order matters.
        Double sum = 0.0;

        List<ProductProcessModel> tmpData = adapter.getData();

        for (ProductProcessModel item : tmpData) {
            sum = sum +  item.getSum();
        }
        summView.setText(df.format(sum));
        summView.setTag(df.format(sum));

        //if global discount
        if(isAutoSale && mCustomerDiscount != -1 && !stopAutoSales) {
            // Skipped when the customer discount is -1 or the user has turned discounts off.
            setAutomaticSales(sum);
        }

        getPercentableSumm(sum);

        // A non-zero total calls setIsClosing(false); SetExistingData calls setIsClosing(true)
        // after loading a saved document.
        if (sum != 0) {
            setIsClosing(false);
        }
    }

    // if discount > 0 get operation full summ
    public void getPercentableSumm(double sum) {
        // Any discount tag other than the literal "0" shows the discount and discounted-total
        // lines. Example: tag "10", sum 250 → discount 25, total 225, and _amount becomes 225.
        if(!discountTxt.getTag().toString().contentEquals("0")) {
            double  disSum = (Double.parseDouble(discountTxt.getTag().toString()) / 100) * sum;
            String percSum = df.format(disSum);

            percentableView.setVisibility(TextView.VISIBLE);
            String full_sum_title = getString(R.string.fasdakleba_short) + ":";
            percentableView.setText(full_sum_title + percSum);
            // percentableView and percFullView keep their formatted numbers in their tags; the
            // save checks read percFullView's tag when a discount applies.
            percentableView.setTag(percSum);

            percFullView.setVisibility(TextView.VISIBLE);
            full_sum_title = getString(R.string.grid_full_sum_title);
            percFullView.setText(full_sum_title + df.format(sum - disSum));
            percFullView.setTag(df.format(sum - disSum));
            _amount = (sum - disSum);
        }
        else {
            percentableView.setVisibility(TextView.GONE);
            percFullView.setVisibility(TextView.GONE);
            // Without a discount, the saved amount equals the plain row total.
            _amount = sum;
        }
    }

    // set exists product data when editing
    private void SetExistingData() {
        // Loads a saved document; the joins return one row per productsflow line with the header
        // columns repeated, so the header values are read from the first row only.
        Integer generalID = Functions.tryParse(getIntent().getExtras().get("general_id").toString());
        String query = "select t0._id,t0.cont_id, t2.name, t2.code " +
                ",t1.product_id,t1.amount,t1.price,t1.unit_id,t0.sync_status,t3.pay_type," +
                "t3.pay_date,t3.discount_percent,t3.price_type,t3.pay_days,t3.comment,t3.address, t0.sub_id from generaldocs as t0 " +
                "inner join productsflow as t1 on t1.general_id=t0._id " +
                "inner join products as t2 on t2._id=t1.product_id " +
                "inner join productsout as t3 on t3.general_id=t0._id where t0._id="
                + generalID;

        Cursor crs = GetDataManager().GetCursor(query);
        // A document with no product lines returns no rows, and the screen then keeps its empty
        // state.
        if(crs.moveToFirst()) {
            // Column 0 is generaldocs._id, which becomes the target of any later sync.
            mGeneralId = crs.getInt(0);
            String customerName = GetDataManager().
                    GetStringValue("select name from customers where _id=?",
                            new String[]{String.valueOf(crs.getInt(crs.getColumnIndex("cont_id")))} );

            String customerID = String.valueOf(crs.getInt(crs.getColumnIndex("cont_id")));

            int syncStatus = crs.getInt(crs.getColumnIndex("sync_status"));
            int paytypeID = crs.getInt(crs.getColumnIndex("pay_type"));
            String payDays = crs.getString(crs.getColumnIndex("pay_days"));
            double discount = crs.getDouble(crs.getColumnIndex("discount_percent"));
            int priceID = crs.getInt(crs.getColumnIndex("price_type"));
            mComment = crs.getString(crs.getColumnIndex("comment"));

            int historyAddress = crs.getInt(crs.getColumnIndex("address"));
            String addressTxt = GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{customerID});
            // Save stores pay type 4 as 5, so a stored 5 is shown as 4 again to keep the pay-type
            // array index in range.
            paytypeID = (paytypeID == 5) ? 4 : paytypeID;

            payType.setText(Functions.getPayTypes(this)[paytypeID]);
            payType.setTag(paytypeID);

            String subAcc = "";
            long subId = 0;
            // A null sub_id leaves the sub account at 0 with empty text.
            if(!crs.isNull(crs.getColumnIndex("sub_id"))) {
                subId = crs.getLong(crs.getColumnIndex("sub_id"));
                subAcc = GetDataManager().GetStringValue("select sub_account from subcustomers where _id=?", new String[]{String.valueOf(subId)});
            }

            do {
                // Rows saved with a zero price are flagged as gifts.
                processData.add(new ProductProcessModel(generalID,
                        crs.getInt(crs.getColumnIndex("product_id")),
                        crs.getString(crs.getColumnIndex("name")),
                        crs.getString(crs.getColumnIndex("code")),
                        crs.getDouble(crs.getColumnIndex("amount")),
                        crs.getDouble(crs.getColumnIndex("price")),
                        crs.getDouble(crs.getColumnIndex("price")) == 0.0));
            } while (crs.moveToNext());

            RefreshData();
            crs.close();

            ((TextView) findViewById(R.id.txtCustomerName)).setText(customerName);
            (findViewById(R.id.imageButtonCustomer)).setTag(customerID);

            Button btn = findViewById(R.id.btnProductOutSaveUpdate);
            // Unsynced documents (sync_status below 1) get the id as the button tag, which sends
            // the save handler to the update path; synced documents hide the button so they cannot
            // be changed.
            if(syncStatus<1) {
                btn.setTag(generalID);
                btn.setText(getString(R.string.ganaxleba));
            }
            else {
                btn.setVisibility(View.INVISIBLE);
            }

            payDate.setText( String.format("%s %s", payDays, getResources().getString(R.string.dge)));
            // pay_days must be an integer string or this parse throws.
            payDate.setTag(Integer.parseInt(payDays));

            priceType.setText(GetDataManager().getPriceNameByID(String.valueOf(priceID)));
            priceType.setTag(R.id.first, priceID);

            discountTxt.setText(String.format("%s %%", discount));
            discountTxt.setTag(discount);
            // Keeping mGlobalDiscount in step means automatic tiers start from the saved discount.
            mGlobalDiscount = discount;

            // set sub account
            subAccountTxt.setTag(subId);
            subAccountTxt.setText(subAcc);
            if(subId>0) {
                findViewById(R.id.layoutSubAccountTxt).setVisibility(View.VISIBLE);
            }


            // customer_id is set, so choosing another customer later offers to clear the list.
            mCustAddress.put("customer_id", Integer.parseInt(customerID));
            mCustAddress.put("id", historyAddress);
            mCustAddress.put("address", addressTxt);

            getFullSumm();

            setIsClosing(true);
        }
        else crs.close();
    }

    // apply the changed price to the row
    private void ProductPriceChange(Double cPrice, int item) {
        // Setting the original price too means promotion discounts, which are computed from the
        // original price, start from the user's new price.
        ProductProcessModel obj = adapter.getRowData(item);
        obj.setPrice(cPrice);
        obj.setOriginalPrice(cPrice);
        adapter.refreshAdapter();
        getFullSumm();
        // Promotions are re-evaluated because a price change can cross a sum threshold.
        onOfferStocks();
    }

    // delete product
    private void ProductOutProductsDel(final int selItem) {

        // Asks for confirmation; on yes the row is removed, then totals and promotions are
        // recomputed.
        AlertDialog.Builder builder = new AlertDialog.Builder(ProductOutActivity.this, R.style.FinaAlertDialog);
        builder.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.diax), (dialog, id) -> {
                    adapter.removeItem(selItem);
                    adapter.refreshAdapter();
                    getFullSumm();
                    onOfferStocks();
                })
                .setNegativeButton(getResources().getString(R.string.ara), (dialog, id) -> dialog.cancel());
        AlertDialog alert11 = builder.create();
        alert11.show();

    }


    public void btnProductsOutSaveUpdate_Click(final View v) {
        // Blocked once the overdue-debt check has failed for this customer.
        if(disableSave) return;

        if(adapter.getData().size() == 0) {
            Toast.makeText(ProductOutActivity.this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_LONG).show();
            return;
        }

        // MIN PRICE - check
        if(mIsMinPrice) {
            // Minimum prices come from the price list with this exact name. The code reads the
            // product id under the "id" key and the minimum price under the "name" key of each map
            // returned by getKeyValueData.
            String minPriceQuery = "select pp.product_id,pp.manual_val from productprices as pp inner join prices as p on p._id=pp.price_id where p.name = 'მინ ფასი'";
            List<HashMap<String, Object>> priceListData = GetDataManager().getKeyValueData(minPriceQuery);

            for (HashMap<String, Object> object : priceListData) {
                for (int position = 0; position < adapter.getItemCount(); position++) {
                    ProductProcessModel obj = adapter.getRowData(position);

                    if((int)object.get("id") == obj.getProductId()) {
                        // Any row priced below its minimum stops the save. Example: minimum 5.0
                        // and row price 4.5 → toast, nothing is written.
                        if ((Double) object.get("name") > obj.getPrice()) {
                            Toast.makeText(ProductOutActivity.this, obj.getName() + " -ის" + getString(R.string.fasi_agemateba_minimalur_fass), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            }
        }

        // No button tag means a new document: yes saves and then syncs, no saves and closes.
        if(v.getTag() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ProductOutActivity.this, R.style.FinaAlertDialog);
            builder.setMessage(getResources().getString(R.string.tan_avtvirto))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.diax), (dialog, id) -> {

                        if(OnProductsOutSave()){
                            OnSyncSingleProductOut(mGeneralId);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.ara), (dialog, id) -> {

                        if(OnProductsOutSave()) {
                            // Callers that opened the screen with "fromlist" get RESULT_OK so they
                            // can refresh.
                            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")) {
                                Intent res = new Intent();
                                setResult(Activity.RESULT_OK, res);
                            }
                            finish();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
        else {
            // Edit path: the button tag carries the generaldocs id set by SetExistingData.
            if(OnProductsOutUpdate(v)) {
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        }
    }

    /**********************************************************************************************/
    /*                                        Save - Update                                       */
    /**********************************************************************************************/
    // save data
    @SuppressLint("Range")
    private boolean OnProductsOutSave() {

        ContentValues CV = new ContentValues();

        Object contrID = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
        // A missing customer tag stops the save before any database work starts.
        if (contrID == null || contrID=="0")
        {
            Toast.makeText(ProductOutActivity.this, getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show();
            return false;
        }

        String payTypeID = payType.getTag().toString();
        // Pay type 4 is stored as 5, and a line with the usasxidlo string is appended to the
        // comment unless it already ends with it.
        if(payTypeID.contentEquals("4")) {
            if(!String.valueOf(mComment).endsWith(getResources().getString(R.string.usasxidlo))) mComment += "\r\n" + getResources().getString(R.string.usasxidlo);
            payTypeID = "5";
        }


        // limit checks are skipped for pay type 5
        if(!payTypeID.contentEquals("5")) {
            // ამოწმებს, მომხმარებელს აქვს თუ არა ლიმიტი
            if(GetDataManager().GetParamValue("check_limit").contentEquals("1")) {
                // The amount tested against the limit is the plain total when the discount tag is
                // "0", and the discounted total otherwise.
                String tSum = discountTxt.getTag().toString().contentEquals("0") ? summView.getTag().toString() : (String) percFullView.getTag();

                double cLimit = GetDataManager().getDoubleValue("SELECT climit FROM customers WHERE _id="+contrID+" limit 1", null);
                if(cLimit>0) {
                    // Example: debt 900, order 200, limit 1000 → 1100 > 1000, so the save is
                    // refused. mDebt is the positive debt CheckCustomerLimit fetched for this customer, else 0.
                    if(mDebt + Double.parseDouble(tSum) > cLimit) {
                        Toast.makeText(ProductOutActivity.this, getResources().getString(R.string.myidvelis_vali_gascda_limits) + " ," + getResources().getString(R.string.davalianeba_mokle) + " " + mDebt, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }

            // ამოწმებს, მომხმარებელს ადევს თუ არა მინიმალური შესაძენი თანხის ლიმიტი
            if(GetDataManager().GetParamValue("minAmountLimit").contentEquals("1")) {
                double tSum = Double.parseDouble(discountTxt.getTag().toString().contentEquals("0") ? summView.getTag().toString() : (String) percFullView.getTag());

                double cLimit = GetDataManager().getDoubleValue("SELECT order_min_amount FROM Customers WHERE _id=? limit 1",
                        new String[]{String.valueOf(contrID)});
                // Example: minimum 50, order 40 → refused; a minimum of 0 or less disables the
                // check.
                if(cLimit>0 && tSum<cLimit) {
                    Toast.makeText(ProductOutActivity.this, getString(R.string.saboloo_tanxa_naklebia_minimaluri_tanxis_limiti) + ": " + cLimit, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            // ამოწმებს, მომხმარებელს მოკიდული აქვს თუ არა დავალიანება
            if(GetDataManager().GetParamValue("debtLimitCheck").contentEquals("1")) {
                // Only an explicit false blocks the save; a null result (the check failed) lets it
                // go on.
                Boolean dgoba = CustomerLimitTermCheck(Integer.parseInt(contrID.toString()));

                if(dgoba != null && !dgoba) {
                    Toast.makeText(ProductOutActivity.this, R.string.davalianebis_xangrdzlivoba_agemateba_limits, Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            // checks the staff daily sales limit
            if(GetDataManager().GetParamValue("staffDailyLimit").contentEquals("1")) {
                int staffId = Integer.parseInt(GetDataManager().GetParamValue("distributorID"));
                // A null map means the limit could not be fetched, and the check is skipped.
                HashMap<String, Double> limitObj = StaffDailyLimitCheck(staffId);
                if(limitObj != null){
                    double mySoldAmount = Double.parseDouble((discountTxt.getTag().toString().contentEquals("0") ? summView : percFullView).getTag().toString());
                    // Example: already sold 700, this order 400, limit 1000 → refused.
                    if(limitObj.get("sold") + mySoldAmount > limitObj.get("limit")) {
                        Toast.makeText(ProductOutActivity.this,
                                getString(R.string.tanamshromlis_gayiduli_tanxa) + " (" + limitObj.get("sold") + ") "+
                                        getString(R.string.tanamshromlis_dgiuri_limiti_agemateba) + " (" + limitObj.get("limit") +")",
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }

        String userID = GetDataManager().GetParamValue("user");

        Date curDate = new Date();
        // The sub account tag is 0 unless the header dialog or the edit load set one.
        String sub_account = (subAccountTxt.getTag() != null) ? subAccountTxt.getTag().toString() : "0";

		/*GENERALDOCS */

        // create transaction
        GetDataManager().m_DataBase.beginTransaction();

        // Every failure below ends the transaction without setTransactionSuccessful, so SQLite
        // rolls back all rows inserted so far and nothing partial is kept.
        int Operation_ID = GetDataManager().GetUniqueTableID("generaldocs");
        CV.put("_id", Operation_ID);
        CV.put("tdate", formatter.format(curDate));
        CV.put("user_id", userID);
        CV.put("cont_id", String.valueOf(contrID));
        CV.put("sync_status", "0");
        CV.put("sub_id", sub_account);

        if(!GetDataManager().ExecuteInsertSql("generaldocs",CV)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        // Stored here so the sync started after saving and onUpdateAfterSync target the new
        // document.
        mGeneralId = Operation_ID;


		/*PRODUCTS OUT*/

        Calendar cal = Calendar.getInstance();
        // Due date = today plus the pay days, date only. Example: 30 days from 1 March → 31 March.
        cal.add(Calendar.DATE, Integer.parseInt(payDate.getTag().toString()));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String pay_date = dateFormat.format(cal.getTime());

        int productOutID = GetDataManager().GetUniqueTableID("productsout");
        CV.clear();
        CV.put("_id", productOutID);
        CV.put("general_id", Operation_ID);
        // The discounted total from the last getPercentableSumm call is saved, not the raw row
        // sum.
        CV.put("amount", df.format(_amount));
        CV.put("pay_type", payTypeID);
        CV.put("pay_date", pay_date);
        CV.put("pay_days",payDate.getTag().toString());
        CV.put("discount_percent",discountTxt.getTag().toString());
        CV.put("price_type",priceType.getTag(R.id.first).toString());
        CV.put("wabel_id", 0);
        CV.put("comment", mComment);
        CV.put("address", (Integer) mCustAddress.get("id"));


        if(!GetDataManager().ExecuteInsertSql("productsout", CV)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

		/*PRODUCTS FLOW*/

        for (ProductProcessModel item : adapter.getData()) {
            CV.clear();
            CV.put("product_id", String.valueOf(item.getProductId()));
            CV.put("amount", item.getAmount());
            CV.put("price", df.format(item.getPrice()));
            CV.put("general_id", mGeneralId);
            if(!GetDataManager().ExecuteInsertSql("productsflow", CV)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }

            CV.clear();
            CV.put("cur_amount", item.getAmount());
            CV.put("out_id", productOutID);
            CV.put("product_id", String.valueOf(item.getProductId()));
            CV.put("operation", 1);

            if(!setProductsAmountRest(productOutID, CV, true)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }

        }

        // Customer visit tracking is part of the same transaction, so a failure here also undoes
        // the document.
        if(GetDataManager().GetParamValue("custVisit").contentEquals("1")){
            if(!GetDataManager().UpdateCustomerVisits(String.valueOf(contrID), formatter.format(curDate))) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }

        // Only this call commits; endTransaction alone would roll back.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();

        return true;
    }

    // update data
    @SuppressLint("Range")
    private boolean OnProductsOutUpdate(final View v) {

        ContentValues contentValues = new ContentValues();

        // The customer is required again, because it can be changed while editing.
        Object contrID = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
        if (contrID == null || contrID=="0") {
            Toast.makeText(ProductOutActivity.this, getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show();
            return false;
        }

        // The button tag carries the generaldocs id set by SetExistingData.
        int Operation_ID = Integer.parseInt(v.getTag().toString());

        /*GENERALDOCS */


        // create transaction
        GetDataManager().m_DataBase.beginTransaction();

        contentValues.put("cont_id", String.valueOf(contrID));
        // The customer id is written first; a failing minimum-amount check below rolls it back
        // together with everything else.
        if(!GetDataManager().ExecuteUpdateSql("generaldocs", contentValues, "_id=" +Operation_ID)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        // ამოწმებს მომხმრებელი რომ ადევს ჩამოსატვირთი ლიმიტი თუ არა
        if(GetDataManager().GetParamValue("minAmountLimit").contentEquals("1")) {
            double tSum = Double.parseDouble(discountTxt.getTag().toString().contentEquals("0") ? summView.getTag().toString() : (String) percFullView.getTag());

            double cLimit = GetDataManager().getDoubleValue("SELECT order_min_amount FROM Customers WHERE _id=? limit 1",
                    new String[]{contrID.toString()});
            if(cLimit>0 && tSum<cLimit) {
                GetDataManager().m_DataBase.endTransaction();
                Toast.makeText(ProductOutActivity.this, getString(R.string.saboloo_tanxa_naklebia_minimaluri_tanxis_limiti) + ": " + cLimit, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, Integer.parseInt(payDate.getTag().toString()));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String pay_date = dateFormat.format(cal.getTime());

        // Same pay type 4 to 5 mapping and comment suffix as on insert.
        String payTypeID = payType.getTag().toString();
        if(payTypeID.contentEquals("4")) {
            if(!String.valueOf(mComment).endsWith(getResources().getString(R.string.usasxidlo))) mComment += "\r\n" + getResources().getString(R.string.usasxidlo);
            payTypeID = "5";
        }

        String subAcc = (subAccountTxt.getTag() != null) ? subAccountTxt.getTag().toString() : "0";

        contentValues.clear();
        contentValues.put("sub_id", subAcc);

        if(!GetDataManager().ExecuteUpdateSql("generaldocs", contentValues, "_id=" +Operation_ID)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        contentValues.clear();
        // As on insert, the stored amount is the discounted _amount.
        contentValues.put("amount", df.format(_amount));
        contentValues.put("pay_type", payTypeID);
        contentValues.put("pay_date", pay_date);
        contentValues.put("comment", mComment);
        contentValues.put("pay_days",payDate.getTag().toString());
        contentValues.put("discount_percent",discountTxt.getTag().toString());
        contentValues.put("price_type",priceType.getTag(R.id.first).toString());
        contentValues.put("address", (Integer) mCustAddress.get("id"));


        if(!GetDataManager().ExecuteUpdateSql("productsout",contentValues,"general_id=" + Operation_ID)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        // The productsout id is looked up because the rest rows reference it through out_id.
        int productOutID = GetDataManager().GetIntegerValue("select _id from productsout where general_id=?", new String[]{String.valueOf(Operation_ID)});

        String reWorkWhereis = "general_id=?";

        // All product lines of the document and their rest rows are deleted and rewritten from
        // the current rows, so removed rows disappear and changed amounts are replaced.
        if(!GetDataManager().ExecuteDeleteSql("productsflow", reWorkWhereis, new String[]{String.valueOf(Operation_ID)})
                || !GetDataManager().ExecuteDeleteSql("productsout_rest", "out_id=? and operation=1", new String[]{String.valueOf(productOutID)})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

		/*PRODUCTS FLOW*/

        for (ProductProcessModel item : adapter.getData()) {
            contentValues.clear();
            contentValues.put("product_id", String.valueOf(item.getProductId()));
            contentValues.put("amount", item.getAmount());
            contentValues.put("price", df.format(item.getPrice()));
            // mGeneralId was set by SetExistingData to this same document id.
            contentValues.put("general_id", mGeneralId);
            if(!GetDataManager().ExecuteInsertSql("productsflow", contentValues)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }

            contentValues.clear();
            contentValues.put("cur_amount", item.getAmount());
            contentValues.put("out_id", productOutID);
            contentValues.put("product_id", String.valueOf(item.getProductId()));
            contentValues.put("operation", 1);

            if(!setProductsAmountRest(mGeneralId, contentValues, true)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }

        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();

        return true;
    }


    /**********************************************************************************************/
    /*                            Navigate to other activities                                    */
    /**********************************************************************************************/
    private boolean setProductsAmountRest(int productOutID, ContentValues CV, boolean isInsert) {
        // Every caller passes true; the update branch would rewrite the operation-1 rest rows of
        // that productsout id.
        if(isInsert) {
            return GetDataManager().ExecuteInsertSql("productsout_rest", CV);
        }
        else {
            return GetDataManager().ExecuteUpdateSql("productsout_rest", CV, "out_id=" + productOutID + " and operation=1");
        }
    }



    // Add product activity
    public void btnProductsAdd_Click(View v) {
        onAdd_Products();
    }

    private void onAdd_Products() {
        // Passes the current price type, the customer ("0" if none) and the current rows, so the
        // picker can price products and return the full list.
        Intent in = new Intent(this, ProductsListActivity.class);
        in.putExtra("ORDER", "1");
        in.putExtra("PRICE", Integer.valueOf(priceType.getTag(R.id.first).toString()));
        Object contrID = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
        in.putExtra("CONTR_ID", (contrID != null) ? contrID.toString() : "0");
        in.putExtra("cur_array", adapter.toHashArray());
        productsResultLauncher.launch(in);
    }

    // customers list activity
    public void getCustomer_Click(View v) {
        getCustomer();
    }

    private void getCustomer() {
        // "isCorder" is passed to the customer list; the result goes to customersResultLauncher.
        Intent in = new Intent(this, CustomersActivity.class);
        in.putExtra("isCorder", "1");
        customersResultLauncher.launch(in);
    }



    /**********************************************************************************************/
    /*                           Dialogs                                             */
    /**********************************************************************************************/

    private void ShowPriceChangeDialog(final String priceID) {
        // The prompt only appears when rows exist; it cannot be dismissed without choosing yes or
        // no.
        if(adapter.getItemCount()>0) {
            AlertDialog.Builder popDialog = new AlertDialog.Builder(ProductOutActivity.this, R.style.FinaAlertDialog);
            popDialog.setCancelable(false)
                    .setTitle(R.string.sheicvalos_arsebuli_faebi_shesabamisi_tipis_fasebit);
            popDialog.setPositiveButton(R.string.diax, (dialog, which) -> {

                // Each row gets the manual_val for its product and the given price type; only the
                // current price is changed, the original price stays.
                for (ProductProcessModel item : adapter.getData()) {
                    item.setPrice(GetDataManager().getDoubleValue("select manual_val from productprices where product_id=? and price_id=?",
                            new String[]{String.valueOf(item.getProductId()), priceID}));
                }

                adapter.refreshAdapter();
                getFullSumm();
                // Promotions are re-run because the new prices can change sum thresholds and
                // discounted prices.
                onOfferStocks();
                dialog.dismiss();
            })
                    .setNegativeButton(R.string.ara, (dialog, which) -> dialog.dismiss()).create().show();
        }
    }

    // offer to clear the product list
    private void ShowProductsClearDialog() {
        // Offered when the customer changes with rows present; yes empties the adapter.
        if(adapter.getItemCount()>0) {
            AlertDialog.Builder popDialog1 = new AlertDialog.Builder(ProductOutActivity.this, R.style.FinaAlertDialog);
            popDialog1.setCancelable(false)
                    .setTitle(R.string.waishalos_sasaqonlo_sia);
            popDialog1.setPositiveButton(R.string.diax, (dialog, which) -> {

                adapter.clear();
                adapter.refreshAdapter();

                dialog.dismiss();
            })
                    .setNegativeButton(R.string.ara, (dialog, which) -> dialog.dismiss()).create().show();
        }
    }


    // separated list of product id
    private String getProductsIds() {
        // Builds a comma list of the row product ids. Example: ids 3 and 7 → ",3,7" → "3,7"; no
        // rows → "0", which keeps the in (...) clause valid.
        StringBuilder productIDs = new StringBuilder();
        for (ProductProcessModel item: adapter.getData()) {
            productIDs.append(",");
            productIDs.append(item.getProductId());
        }
        return productIDs.length()>0 ? productIDs.substring(1) : "0";
    }

    // get summary product amount
    public double getProductsSummaryAmount(ArrayList<Integer> productIDs) {
        // Adds up the row totals of products in the list; a product listed in several rows counts
        // once per row.
        double sum = 0;

        for (ProductProcessModel item: adapter.getData()) {
            if(productIDs.contains(item.getProductId())) {
                sum += item.getSum();
            }
        }
        return sum;
    }

    // get summary product count
    public double getProductsSummaryCount(ArrayList<Integer> productIDs) {
        // Same as the amount version, but it adds quantities, for count-based promotions.
        double sum = 0;
        for (ProductProcessModel item: adapter.getData()) {
            if(productIDs.contains(item.getProductId())) {
                sum += item.getAmount();
            }
        }
        return sum;
    }

    // remove gift rows
    private void onResetGifts() {
        // Walks backwards so removing a row does not shift positions that are still to be visited.
        for (int position = adapter.getItemCount() - 1; position >= 0; position--) {
            ProductProcessModel obj = adapter.getRowData(position);
            if(obj.getIsGift()) adapter.removeItem(position);
        }
        adapter.refreshAdapter();
    }

    /**
     * Matches the given id against pair.first, which in giftData holds the stock id, and returns
     * that stock's gift count; 0 when there is no match.
     */
    private double getStockQuantity(ArrayList<Pair<String, Integer>> pairs , int productId) {
        int amount =0;
        for (Pair<String, Integer> item: pairs) {
            if(productId==Integer.parseInt(item.first)) {
                amount = item.second;
                break;
            }
        }
        return amount;
    }

    // order stocks
    private void onOfferStocks() {

        // get main pref
        if(GetDataManager().GetParamValue("stocks").contentEquals("0")) return;
        // Gift rows are removed first so they do not count toward thresholds, and a fresh gift
        // offer replaces the old one.
        onResetGifts();

        ArrayList<Pair<String, Integer>> giftData = new ArrayList<>();
        ArrayList<Pair<String, Integer>> discountData = new ArrayList<>();

        // Active promotions whose date window contains the current minute; the dates are compared
        // as "yyyy-MM-dd HH:mm" strings.
        String saleStocks = "select _id, stock_type, type_value,price_type,discount from stocks where is_active=1 and " +
                "stdate <= '"+ formatter.format(new Date())+ "' and "+
                "etdate > '"+ formatter.format(new Date())+ "'";

        ArrayList<Integer> stockData;
        Cursor cr = GetDataManager().GetCursor(saleStocks);
        if(cr.moveToFirst()) {

            do {
                final int stockId = cr.getInt(0);
                int stockType = cr.getInt(1);
                // The threshold is read as an integer column value.
                double typeValue = cr.getInt(2);
                int stockPriceType = cr.getInt(3);
                int discount = cr.getInt(4);


                // product ids with current stock
                String preSales = "select product_id from stock_action_products where stock_id = " + stockId + " and product_id in ("+ getProductsIds() +")";
                stockData = GetDataManager().GetObjectIDsArray(preSales, new String[]{});

                // sum or  count
                if(stockType == 1) {
                    double sumAmount = getProductsSummaryAmount(stockData);
                    if(sumAmount>=typeValue) {
                        giftData.add(new Pair<>(String.valueOf(stockId), (int) (sumAmount / typeValue)));
                    }
                }
                else if(stockType == 2) {
                    // Type 2 is a quantity threshold giving gifts. Example: threshold 10 and 25
                    // units → 2 gifts.
                    double sumAmount = getProductsSummaryCount(stockData);
                    if(sumAmount>=typeValue) {
                        giftData.add(new Pair<>(String.valueOf(stockId), (int) (sumAmount / typeValue)));
                    }
                }

                else if (stockType ==3){
                    // Type 3 is a quantity threshold that gives a percent discount, and only when
                    // the document's price type equals the promotion's price type.
                    double sumAmount = getProductsSummaryCount(stockData);
                    if(sumAmount>=typeValue) {
                        int productPriceType = Integer.parseInt(priceType.getTag(R.id.first).toString());
                        if (productPriceType==stockPriceType) {
                            discountData.add(new Pair<>(String.valueOf(stockId), discount));
                        }
                    }
                }
            } while (cr.moveToNext());

        }
        cr.close();



        // Gift products of all qualifying promotions are offered in one single-choice list;
        // picking one adds it as a gift row and closes the dialog.
        if(giftData.size()>0) {
            // list of stock data
            ArrayList<String> stockIDs = new ArrayList<>();
            for (Pair<String, Integer> item : giftData) {
                stockIDs.add(item.first);
            }

            String giftQuery = "select p._id, p.name, s.stock_id, p.code from stock_result_products as s inner join products as p on p._id=s.product_id " +
                    "where s.stock_id in ("+String.join(",", stockIDs)+") ";

            Cursor crsGift =  GetDataManager().GetCursor(giftQuery);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sachuqari)
                    .setSingleChoiceItems(crsGift,  -1, "name", (dialog, which) -> {
                        // The checked position selects the cursor row: column 0 is the product id,
                        // column 1 the name, column 2 the stock id and column 3 the code.
                        if(crsGift.moveToPosition(((AlertDialog) dialog).getListView().getCheckedItemPosition())){

                            int g_id = crsGift.getInt(0);  //  product id
                            String g_name = crsGift.getString(1);  //  product name
                            String g_code = crsGift.getString(3);  //  product code
                            int s_id = crsGift.getInt(2);   //  stock id

                            // The gift's quantity is the gift count of its own promotion, and its
                            // price is the 0.001 gift marker.
                            ProductProcessModel objNew = new ProductProcessModel(0L,
                                    g_id,
                                    g_name,
                                    g_code,
                                    getStockQuantity(giftData, s_id),
                                    0.001,
                                    true);

                            adapter.getData().add(objNew);
                            adapter.refreshAdapter();
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setOnDismissListener(d -> crsGift.close());
            alert.show();
        }

        // Every product of a discount promotion, not only the ones counted, gets price = original
        // − original × percent / 100. Example: 20 at 15% → 17. When several promotions hit the
        // same product, the last one wins, since each is computed from the original price.
        if(discountData.size()>0){
            for (Pair<String, Integer> item : discountData) {
                String productDiscount = "select product_id from stock_action_products where stock_id = " + item.first;
                stockData = GetDataManager().GetObjectIDsArray(productDiscount, new String[]{});

                for (int Id :stockData){

                    for (ProductProcessModel product: adapter.getData()){

                        if (product.getProductId()==Id){

                            product.setPrice(product.getOriginalPrice()-product.getOriginalPrice()*item.second/100.0);
                        }
                    }
                }
            }

        adapter.refreshAdapter();
        getFullSumm();
        }
        else {
            // With no qualifying discount, all rows go back to their original price, which undoes
            // discounts from earlier evaluations.
            for (ProductProcessModel product: adapter.getData()){
                product.setPrice(product.getOriginalPrice());
            }
            adapter.refreshAdapter();
            getFullSumm();
        }
    }

    // automatic summ discounts
    private void setAutomaticSales(Double sum) {

        // The discount is first reset to mGlobalDiscount, so when no tier matches, that base
        // percent applies.
        discountTxt.setText(String.format("%s %%", mGlobalDiscount));
        discountTxt.setTag(mGlobalDiscount);

        Cursor cursor = GetDataManager().GetCursor("select amount_from,amount_to,percent,pay_type from sales");
        if(cursor.moveToFirst()) {
            do {
                double amoutFrom = cursor.getDouble(cursor.getColumnIndex("amount_from"));
                double amoutTo;
                // An amount_to of 0 means an upper bound of 1000.
                if(cursor.getDouble(cursor.getColumnIndex("amount_to"))==0) amoutTo = 1000;
                else amoutTo = cursor.getDouble(cursor.getColumnIndex("amount_to"));

                double percent = cursor.getDouble(cursor.getColumnIndex("percent"));

                Integer salePayType = null;
                if (!cursor.isNull(cursor.getColumnIndex("pay_type")) && cursor.getInt(cursor.getColumnIndex("pay_type")) != -1)
                    salePayType = cursor.getInt(cursor.getColumnIndex("pay_type"));

                // A tier with a pay type only applies when it equals the current pay type tag,
                // while a tier without one (or with -1) applies to any pay type. The first matching
                // row wins.
                // Example: tier from 100 to 0 at 5% and sum 250 → 5%.
                if(salePayType!=null){
                    if(sum > amoutFrom && sum <= amoutTo && salePayType == Integer.parseInt(payType.getTag().toString())) {
                        discountTxt.setText(String.format("%s %%", percent));
                        discountTxt.setTag(percent);
                        break;
                    }
                }else {
                    if(sum > amoutFrom && sum <= amoutTo) {
                        discountTxt.setText(String.format("%s %%", percent));
                        discountTxt.setTag(percent);
                        break;
                    }
                }

            } while (cursor.moveToNext());

        }
        cursor.close();

    }

    private void getCustomerDebt(int id) {

        // The remote fetch runs on a worker thread, and the UI update is posted back to the main
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AlertDialog progdialog = DialogsForAll.getProgressDialog(ProductOutActivity.this, true);
        progdialog.show();

        executor.execute(() -> {
            SyncModule sync = new SyncModule(GetDataManager(), ProductOutActivity.this);
            String resp = sync.getCustomerDebt(id);

            handler.post(() -> {
                progdialog.dismiss();
                // A null response leaves the debt panel hidden.
                if(resp!=null) {
                    drawCustomerDebt(String.valueOf(id), Double.parseDouble(resp));
                }
            });
        });
        executor.shutdown();
    }

    private Boolean CustomerLimitTermCheck(int id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AlertDialog progdialog = DialogsForAll.getProgressDialog(ProductOutActivity.this, true);
        progdialog.show();

        SyncModule sync = new SyncModule(GetDataManager(), getApplicationContext());
        // The submitted task's get() waits for the result; any exception yields null, which the
        // save path treats as passing.
        Future<Boolean> dgResp = executor.submit(() -> sync.CustomerLimitTermCheck(id));
        executor.shutdown();

        progdialog.dismiss();

        try {
            return dgResp.get();
        }
        catch (Exception e) {
            return null;
        }
    }

    private void drawCustomerDebt(String customerID, double customerDebtTxt) {
        // The absolute value is shown; the title tells debt (positive) from the zedmetoba case
        // (zero or negative). Example: -40 shows 40.0 with the zedmetoba title.
        findViewById(R.id.LayoutMoneyInCustomerDebt).setVisibility(View.VISIBLE);

        TextView txtDebt = findViewById(R.id.txtMoneyInCustDebt);
        txtDebt.setText(String.format("%s %s", Math.abs(customerDebtTxt), getString(R.string.lari)));

        if(customerDebtTxt>0) {
            ((TextView) findViewById(R.id.txtMoneyInCustDebt_Tilte)).setText(getResources().getString(R.string.cust_debt));
        }
        else {
            ((TextView) findViewById(R.id.txtMoneyInCustDebt_Tilte)).setText(getResources().getString(R.string.zedmetoba));
        }

        TextView txtCurLimitTitle = findViewById(R.id.txtMoneyInCustLimitTitle);
        TextView txtCurLimit = findViewById(R.id.txtMoneyInCustLimit);

        double customerLimit = GetDataManager().getDoubleValue("select climit from customers where _id=? limit 1", new String[]{String.valueOf(customerID)});

        // Debt above a positive credit limit turns red; without a limit, the limit title is hidden
        // and the debt text takes the title's colors.
        if(customerLimit>0) {
            if (customerDebtTxt > customerLimit) {
                txtDebt.setTextColor(Color.RED);
            }
            txtCurLimitTitle.setVisibility(View.VISIBLE);
            txtCurLimit.setText(String.valueOf(customerLimit));
        }
        else {
            txtCurLimitTitle.setVisibility(View.GONE);
            txtCurLimit.setText("");
            txtDebt.setTextColor(txtCurLimitTitle.getTextColors());
        }
    }


    // check credit limit
    private void CheckCustomerLimit(long customerID) {

        // Fetches the debt in the background and on the main thread compares debt plus the current
        // total with climit; it only warns, and the save path enforces the limit.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AlertDialog progdialog = DialogsForAll.getProgressDialog(ProductOutActivity.this, true);
        progdialog.show();

        executor.execute(() -> {
            SyncModule sync = new SyncModule(GetDataManager(), getApplicationContext());
            String resp = sync.getCustomerDebt((int) customerID);
            // A null response counts as 0; only a positive debt is kept in mDebt.
            double debt = (resp != null) ? Double.parseDouble(resp) : 0.0;

            handler.post(() -> {
                progdialog.dismiss();
                mDebt = Math.max(debt, 0.0);

                if(debt>0) {
                    // Same total selection as in the save path: plain total when the discount tag
                    // is "0", discounted total otherwise.
                    String tSum = discountTxt.getTag().toString().contentEquals("0") ? summView.getTag().toString() : (String) percFullView.getTag();
                    double cLimit = GetDataManager().getDoubleValue("SELECT climit FROM customers WHERE _id="+customerID+" limit 1", null);
                    if(cLimit>0) {
                        if(mDebt + Double.parseDouble(tSum) > cLimit) {
                            new AlertDialog.Builder(ProductOutActivity.this, R.style.FinaAlertDialog)
                                    .setMessage(R.string.myidvelis_vali_gascda_limits)
                                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                                    .create().show();
                        }
                    }
                }
            });
        });
    }

    /**
     * Returns a map with "sold" and "limit" for the staff member, or null when the call throws.
     */
    private HashMap<String, Double> StaffDailyLimitCheck(int userid) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AlertDialog progdialog = DialogsForAll.getProgressDialog(ProductOutActivity.this, true);
        progdialog.show();

        SyncModule sync = new SyncModule(GetDataManager(), getApplicationContext());

        Future<HashMap<String, Double>> dgResp = executor.submit(() -> sync.StaffDailyLimitCheck(userid));
        executor.shutdown();

        progdialog.dismiss();

        try {
            return dgResp.get();
        }
        catch (Exception e) {
            return null;
        }
    }

    // check overdue debt, block saving if it is overdue
    private void CheckPaidAutomatization(long customerID) {
        // A false overdue check sets disableSave, which blocks saving until a customer passes it.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AlertDialog progdialog = DialogsForAll.getProgressDialog(ProductOutActivity.this, true);
        progdialog.show();

        executor.execute(() -> {
            SyncModule sync = new SyncModule(GetDataManager(), getApplicationContext());
            boolean resp = sync.checkOverdueDebt((int) customerID);

            handler.post(() -> {
                progdialog.dismiss();
                disableSave = !resp;
                if(!resp) {
                    Toast.makeText(getApplicationContext(), R.string.myidvelis_davalianeba_vadagacilebulia, Toast.LENGTH_LONG).show();
                }
            });
        });
    }



    /**********************************************************************************************/
    /*                            Barcode activities                                              */
    /**********************************************************************************************/


    private void GetCalculator(String quantity, final String productID, final int position)
    {

        // A fresh calculator view is inflated each time, and calc_layout then points to the latest
        // one for CalcNumberClick.
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        calc_layout = li.inflate(R.layout.calculator, (ViewGroup)findViewById(R.id.calc_layout), true);

        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        adb.setView(calc_layout);

        final AlertDialog dialog = adb.create();
        dialog.show();

        final EditText editCalc = calc_layout.findViewById(R.id.txt_calc_res);
        editCalc.setText(quantity);

        // An empty product id hides the stock line; otherwise bort_amount is loaded into anount
        // for the OK check.
        if(productID.isEmpty()) {
            calc_layout.findViewById(R.id.calcAmountTitlelayout).setVisibility(View.GONE);
        }
        else {
            String query = "select bort_amount from products where _id=? limit 1";
            anount = GetDataManager().GetIntegerValue(query,new String[]{productID});
            ((TextView) calc_layout.findViewById(R.id.txt_calc_amountCount)).setText(String.valueOf(anount));
        }

        Button btnClose = calc_layout.findViewById(R.id.calc_btn_close);
        // Closing returns focus to the barcode field when barcode mode is active.
        btnClose.setOnClickListener(v -> {
            dialog.dismiss();
            if(barcodeEdit!=null) barcodeEdit.requestFocus();
        });

        Button btnClear = calc_layout.findViewById(R.id.calc_btn_clear);
        // Works as a backspace. Example: "12" → "1", and "1" → "0", so the field never becomes
        // empty.
        btnClear.setOnClickListener(v -> {
            String cVal = editCalc.getText().toString();
            if (!cVal.isEmpty()) {
                cVal = cVal.substring(0, cVal.length() - 1);
                editCalc.setText(cVal.isEmpty() ? "0" : cVal);
            }
        });

        Button btnC = calc_layout.findViewById(R.id.calc_btn_c);
        btnC.setOnClickListener(v -> editCalc.setText("0"));

        Button btnOk = calc_layout.findViewById(R.id.calc_btn_ok);
        btnOk.setOnClickListener(v -> {

            // The field only ever holds digits and at most one point, so this parse succeeds.
            double amount = Double.parseDouble(((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());
            if(!productID.isEmpty()) {
                // Zero amounts are refused for product rows.
                if(amount == 0) {
                    Toast.makeText(ProductOutActivity.this, R.string.ricxvi_arascoria, Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(amount>anount) {
                    Toast.makeText(ProductOutActivity.this, R.string.mititebuli_nashti_agemateba_arsebul_nashts, Toast.LENGTH_SHORT).show();
                    if(barcodeEdit != null && amount == 1){
                        try {
                            adapter.removeItem(position);
                            adapter.refreshAdapter();
                            getFullSumm();
                        } catch (Exception e) { }
                    }
                    return;
                }

                // The row's amount is updated in place; totals and promotions are recomputed
                // because quantity thresholds may change.
                adapter.getRowData(position).setAmount(amount);
                adapter.refreshAdapter();
                getFullSumm();
                onOfferStocks();
            }
            dialog.dismiss();
            if(barcodeEdit!=null) barcodeEdit.requestFocus();
        });
    }

    // after sync single, sync status, remote number update
    private void onUpdateAfterSync(final String remoteCode) {
        // An empty remote code marks the document as status 1; a non-empty one marks status 2 and
        // stores the trimmed code as wabel_num.
        ContentValues updateContent = new ContentValues();
        updateContent.put("sync_status", remoteCode.isEmpty() ? 1 : 2);
        GetDataManager().ExecuteUpdateSql("generaldocs", updateContent, "_id=" + mGeneralId);

        if(!remoteCode.isEmpty()) {
            updateContent.clear();
            updateContent.put("wabel_num", remoteCode.trim());
            GetDataManager().ExecuteUpdateSql("productsout", updateContent, "general_id=" + mGeneralId);
        }
    }


    // calculator 1,2,3,4,5 buttons click event
    public void CalcNumberClick(View v) {
        // Appends the pressed button's text to the calculator field. Examples: "0"+"5" → "5",
        // "0"+"." → "0.", "12"+"3" → "123"; a second point is ignored.
        EditText editCalc = calc_layout.findViewById(R.id.txt_calc_res);

        String curText = editCalc.getText().toString();

        String btnText = ((Button)v).getText().toString();
        if (btnText.contentEquals(".")) {
            if (curText.contains(".")) {
                return;
            }

            btnText = curText + btnText;

        }else if (!curText.contentEquals("0")) {
            btnText = curText + btnText;
        }

        editCalc.setText(btnText);
    }


    // sync single product out
    private void OnSyncSingleProductOut(long generalId) {

        // Syncs the saved document in the background; result[0] is the success flag and result[1]
        // the remote code.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AlertDialog progdialog = DialogsForAll.getProgressDialog(ProductOutActivity.this, true);
        progdialog.show();

        executor.execute(() -> {
            SyncModule sync = new SyncModule(GetDataManager(), getApplicationContext());
            Object[] result = sync.SyncSingleProductOut((int) generalId);

            handler.post(() -> {
                progdialog.dismiss();

                if(result.length != 0){
                            if((Boolean)result[0]) {
                                // With the first comma field of the RSupload parameter set to "1",
                                // a second line reports whether that upload produced a code.
                                boolean rs = GetDataManager().GetParamValue("RSupload").split(",")[0].contentEquals("1");
                                String rs_message = rs ? getString((((String)result[1]).isEmpty() ? R.string.rs_atvirtva_ver_shesrulda : R.string.RS_atvirtva_shesrulda)) : "";
                                Toast.makeText(ProductOutActivity.this, getString(R.string.atvirtva_shesrulda) + "\n" +  rs_message, Toast.LENGTH_SHORT).show();
                                // Records the sync status and remote code only on success.
                                onUpdateAfterSync((String)result[1]);
                            }
                            else {
                                Toast.makeText(ProductOutActivity.this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            Toast.makeText(ProductOutActivity.this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_SHORT).show();
                        }


                // The screen always closes after syncing, whatever the result; callers that passed
                // "fromlist" get RESULT_OK.
                if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")) {
                    Intent res = new Intent();
                    setResult(Activity.RESULT_OK, res);
                }
                finish();
            });
        });
    }

}
