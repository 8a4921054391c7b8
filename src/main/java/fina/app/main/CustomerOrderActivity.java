/*
 * Builds a new customer order, or edits or copies an existing one, and stores it in the local
 * database. It can then upload the order through SyncModule. The chosen customer, store, price
 * type, pay type, pay days, discount and sub-account are kept as tags on their TextViews, and
 * every save and calculation path reads those tags back. Order lines live in processData and in
 * the adapter that shows them. Any change to a line must be followed by getFullSumm, and usually
 * by onOfferStocks. Those two refresh the total and net views, their tags and _amount, which the
 * save paths and the limit checks then read. Network work runs on single-thread executors, and the
 * results are posted back to the main looper.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.app.DatePickerDialog;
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
import android.view.MenuInflater;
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
import androidx.annotation.NonNull;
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
 * GetDataManager, setHeaderTitle, setIsClosing, getCurCustomer, setCurCustomer and
 * ShowHideKeyboard come from FinaBaseActivity; this class only calls them.
 */
public class CustomerOrderActivity extends FinaBaseActivity {


    /**
     * Working list of order lines, handed to the adapter by refreshData; the product picker result
     * replaces it entirely, while totals and saving read adapter.getData().
     */
    private List<ProductProcessModel> processData = new ArrayList<>();
    private ProductProcessAdapter adapter;

    /**
     * Minute-precision timestamp used for the document date, customer visits and the stock
     * validity window; the yyyy-MM-dd HH:mm layout lets those strings compare correctly as text.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    RecyclerView recyclerViewProductProcess;
    /**
     * Tags carry the selected values: payType holds an index into Functions.getPayTypes, payDate
     * the number of pay days, priceType the current price id under R.id.first and the previous one
     * under R.id.second, discountTxt the percent, subAccountTxt the sub-account id, storeTxt the
     * store id.
     */
    TextView payType, payDate, priceType, discountTxt, subAccountTxt, storeTxt;
    /**
     * summView's tag holds the formatted gross sum, percFullView's tag the net sum after discount
     * and percentableView's tag the discount amount; the limit checks parse these tags.
     */
    TextView summView, percFullView, percentableView;
    /**
     * Formats amounts to mSummRound decimals with English symbols and no grouping, so the strings
     * can be parsed back with Double.parseDouble and stored in the database.
     */
    DecimalFormat df;
    public View calc_layout;


    int mSummRound;
    private int mGeneralId;
    private boolean isAutoSale;
    private boolean isBarcodeFind;
    /**
     * Keys are "id" (address id, 0 when none), "customer_id" (0 when no customer) and "address"
     * (text); it is passed to the settings dialog and used by setCustomer to detect a change of
     * customer.
     */
    private HashMap<String, Object> mCustAddress;
    /**
     * Filled only by CheckCustomerLimit when the fetched debt is positive, and added to the net
     * sum in the credit-limit check on save.
     */
    private Double mDebt = 0.0;
    /**
     * A value of -1 marks a customer excluded from automatic sales; getFullSumm then skips
     * setAutomaticSales.
     */
    private double mCustomerDiscount = 0.0;
    /**
     * Starts from the globalDiscount parameter and is replaced by a loaded document's discount, by
     * the settings dialog; setAutomaticSales restores it into discountTxt before scanning tiers.
     */
    private double mGlobalDiscount;
    private boolean isOrderMinus = false;
    private boolean isOrderRestCheck = false;
    private boolean isCustomerVisit = false;
    /**
     * Set by CheckPaidAutomatization when the customer has overdue debt; after that the save
     * button returns silently for the rest of this screen's life.
     */
    boolean disableSave = false;
    private String mComment = "";
    private EditText messageEdit;
    private EditText barcodeEdit = null;
    private boolean mIsMinPrice = false;
    /**
     * Either null or a yyyy-MM-dd string; it is written as-is into realize_date on insert and
     * update.
     */
    private String orderRealizeDate;
    /**
     * True when the loaded document already has sync_status 1; saving then updates it and
     * re-uploads it with the flow variant of the sync call.
     */
    boolean mFlowUpdate = false;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.customer_order);
        // Number of decimals for sums, from the round parameter; it drives both df and the
        // adapter's display.
        mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound), new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);
        // When minPrice is 1, saving is refused if any line is priced below that product's minimum
        // price.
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
        storeTxt = findViewById(R.id.txtStoreName);
        // Seed tags so that getUtils_Click and getPercentableSumm can parse them before a customer
        // or sub-account has been chosen.
        discountTxt.setText("0 %");
        discountTxt.setTag(0d);
        subAccountTxt.setTag(0L);


        mGlobalDiscount = Double.parseDouble(GetDataManager().GetParamValue("globalDiscount"));
        mCustAddress = new HashMap<>();
        isAutoSale = GetDataManager().GetParamValue("sales").contentEquals("1");
        isOrderMinus = GetDataManager().GetParamValue("OrderMinus").contentEquals("1");
        isOrderRestCheck = GetDataManager().GetParamValue("orderRestCheck").contentEquals("1");
        isCustomerVisit = GetDataManager().GetParamValue("custVisit").contentEquals("1");

        // Long-pressing this control opens the customer context menu only when a customer id tag
        // is set; returning false leaves the event unconsumed.
        findViewById(R.id.operation_new).setOnLongClickListener(view -> {
            Object customerId = findViewById(R.id.imageButtonCustomer).getTag();
            if (customerId != null)
                new DialogsForAll(CustomerOrderActivity.this, GetDataManager()).ShowCustomerContextMenu(Integer.parseInt(customerId.toString()));
            return false;
        });

        // The chosen store comes back through storesResultLauncher, which also reloads the store's
        // product rests.
        findViewById(R.id.store_fragment).setOnClickListener(view -> {
            Intent intent = new Intent(CustomerOrderActivity.this, StoresListActivity.class);
            storesResultLauncher.launch(intent);
        });

        recyclerViewProductProcess.setHasFixedSize(true);


        recyclerViewProductProcess.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProductProcess.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductProcess.addItemDecoration(new DividerItemDecoration(recyclerViewProductProcess.getContext(), DividerItemDecoration.VERTICAL));

        // The adapter starts empty and is filled by RefreshData. Tapping a row opens an action
        // menu for that position: change amount, change price (only when the summ parameter is 1),
        // delete, or close.
        adapter = new ProductProcessAdapter(new ArrayList<>(), mSummRound, (v, position) -> {
            ProductProcessModel selectedItem = adapter.getRowData(position);

            CharSequence[] menuItem;
            if (GetDataManager().GetParamValue("summ").contentEquals("1"))
                menuItem = new CharSequence[]{getString(R.string.raodenobis_shecvla), getString(R.string.fasis_shecvla), getString(R.string.cashla), getString(R.string.daxurva)};
            else
                menuItem = new CharSequence[]{getString(R.string.raodenobis_shecvla), getString(R.string.cashla), getString(R.string.daxurva)};

            AlertDialog.Builder builder = new AlertDialog.Builder(CustomerOrderActivity.this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            // The picked item is matched by its text against the string resources, so the branch
            // still works whichever menu variant was shown.
            builder.setItems(menuItem, (dialog, which) -> {
                AlertDialog currDialog = (AlertDialog) dialog;
                ListView lv = currDialog.getListView();
                String itemName = (String) lv.getItemAtPosition(which);
                // Second row of the menu list; its tag is seeded with the row's price, and the
                // watcher below turns every text change on it into ProductPriceChange for this
                // position.
                TextView priceView = (TextView) lv.getChildAt(1);

                priceView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The new text is parsed as a double and applied as both price and
                        // original price of the row.
                        ProductPriceChange(Double.parseDouble(editable.toString()), position);
                    }
                });
                priceView.setTag(String.valueOf(selectedItem.getPrice()));
                // Gift rows, recognised by the gift flag, accept no action; the method returns
                // before any branch runs.
                if (selectedItem.getIsGift()) return;

                if (itemName.contentEquals(getString(R.string.raodenobis_shecvla))) {
                    if (!selectedItem.getIsGift())
                        GetCalculator(String.valueOf(selectedItem.getAmount()), String.valueOf(selectedItem.getProductId()), position);
                } else if (itemName.contentEquals(getString(R.string.cashla)))
                    CustomerOrderProductsDel(position);
                else if (itemName.contentEquals(getString(R.string.fasis_shecvla)))
                    new DialogsForAll(CustomerOrderActivity.this, GetDataManager()).GetCalculator(priceView, "PRICE");
                else
                    dialog.cancel();
            }).create().show();
        });
        recyclerViewProductProcess.setAdapter(adapter);

        // Three start modes: general_id without copy edits an existing document, general_id with
        // copy starts a new document from an existing one's lines, and no general_id starts an
        // empty new order.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {
            if (!getIntent().getExtras().containsKey("copy")) {
                // Edit mode loads everything from the stored document, including which action the
                // save button performs.
                this.setHeaderTitle(getString(R.string.shekvetebi) + ":" + getString(R.string.redaqtireba));
                SetExistingData();
            }// copy
            else {
                this.setHeaderTitle(getString(R.string.shekvetebi) + ":" + getString(R.string.axali));
                // Copy mode first sets the defaults of a new order (price list, 30 pay days,
                // current customer, store, pay type), then overlays the source document.
                String priceId = GetDataManager().GetParamValue("priceId");
                priceType.setTag(R.id.first, Integer.valueOf(priceId));
                priceType.setText(GetDataManager().GetStringValue("select name from prices where _id=? limit 1", new String[]{priceId}));

                payDate.setText(String.format("30 %s", getString(R.string.dge)));
                payDate.setTag(30);
                // getCurCustomer gives the customer last chosen in the app, or null when there is
                // none.
                HashMap<String, String> customer = getCurCustomer();
                if (customer != null) {
                    ((TextView) findViewById(R.id.txtCustomerName)).setText(customer.get("name"));
                    findViewById(R.id.imageButtonCustomer).setTag(customer.get("id"));
                    // With PaidAutomatization enabled, an overdue-debt check runs in the
                    // background and may disable saving.
                    if (GetDataManager().GetParamValue("PaidAutomatization").contentEquals("1"))
                        CheckPaidAutomatization(Long.parseLong(Objects.requireNonNull(customer.get("id"))));
                    // The debt is fetched in the background; its panel appears when the result
                    // arrives.
                    getCustomerDebt(Integer.parseInt(Objects.requireNonNull(customer.get("id"))));
                    Cursor customerC = GetDataManager().GetCustomerByID(Integer.parseInt(Objects.requireNonNull(customer.get("id"))));
                    if (customerC.moveToFirst()) {
                        // The customer's discount and price list are shown here, but the discount
                        // is overwritten further down by mGlobalDiscount, and the pay days may be
                        // overwritten by consigmentterms.
                        discountTxt.setText(customerC.getString(customerC.getColumnIndex("discount")) + " %");
                        discountTxt.setTag(customerC.getString(customerC.getColumnIndex("discount")));
                        if (customerC.getInt(customerC.getColumnIndex("price_id")) != 0) {
                            priceType.setTag(R.id.first, customerC.getString(customerC.getColumnIndex("price_id")));
                            priceType.setText(GetDataManager().getPriceNameByID(customerC.getString(customerC.getColumnIndex("price_id"))));
                        }
                        payDate.setText(customerC.getInt(customerC.getColumnIndex("cons_period")) + " " + getString(R.string.dge));
                        payDate.setTag(customerC.getInt(customerC.getColumnIndex("cons_period")));
                    }
                    customerC.close();
                }
                // storeID is a comma-separated list. A single entry such as "3" preselects that
                // store and refreshes its rests. A list such as "3,5" leaves the store blank with
                // tag 0 so it can be picked.
                String store_id = GetDataManager().GetParamValue("storeID");
                if (store_id.split(",").length == 1) {
                    String storeId = store_id.split(",")[0];
                    storeTxt.setText(GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{storeId}));
                    storeTxt.setTag(Integer.parseInt(storeId));
                    GetProductFinalRest(storeId);
                } else {
                    storeTxt.setText("");
                    storeTxt.setTag(0);
                }
                // The payType parameter is an index into the array of pay-type names.
                int payTypeId = Integer.parseInt(GetDataManager().GetParamValue("payType"));
                payType.setText(Functions.getPayTypes(this)[payTypeId]);
                payType.setTag(payTypeId);

                //consigment
                int consigmentDay = GetDataManager().GetIntegerValue(
                        "select value from consigmentterms limit 1", null);
                // A positive value in the first consigmentterms row overrides the pay days taken
                // from the default or from the customer.
                if (consigmentDay > 0) {
                    payDate.setText(consigmentDay + " " + getString(R.string.dge));
                    payDate.setTag(consigmentDay);
                }
                // The global discount replaces whatever customer discount was shown above.
                discountTxt.setText(String.format("%s %%", mGlobalDiscount));
                discountTxt.setTag(mGlobalDiscount);
                // Address id 0 means no separate delivery address is chosen yet.
                mCustAddress.put("id", 0);
                if (customer != null) {
                    mCustAddress.put("customer_id", Integer.parseInt(Objects.requireNonNull(customer.get("id"))));
                    mCustAddress.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{customer.get("id")}));
                } else {
                    mCustAddress.put("customer_id", 0);
                    mCustAddress.put("address", "");
                }
                // In this branch the copy key is always present, so SetExistingData loads the
                // source lines and header over these defaults; because the button tag stays null,
                // the copy is saved as a new document.
                if (getIntent().getExtras().containsKey("copy"))
                    SetExistingData();
                else
                    RefreshData();

            }
        }
        else {
            // New-order path with the same defaults as the copy branch; which of the two final
            // calls runs depends only on the copy key.
            this.setHeaderTitle(getString(R.string.shekvetebi) + ":" + getString(R.string.axali));
            String priceId = GetDataManager().GetParamValue("priceId");
            priceType.setTag(R.id.first, Integer.valueOf(priceId));
            priceType.setText(GetDataManager().GetStringValue("select name from prices where _id=? limit 1", new String[]{priceId}));

            payDate.setText(String.format("30 %s", getString(R.string.dge)));
            payDate.setTag(30);
            // The remembered customer, if any, is filled in with its discount, price list, pay
            // days, overdue check and debt.
            HashMap<String, String> customer = getCurCustomer();
            if (customer != null) {
                ((TextView) findViewById(R.id.txtCustomerName)).setText(customer.get("name"));
                findViewById(R.id.imageButtonCustomer).setTag(customer.get("id"));
                if (GetDataManager().GetParamValue("PaidAutomatization").contentEquals("1"))
                    CheckPaidAutomatization(Long.parseLong(Objects.requireNonNull(customer.get("id"))));
                getCustomerDebt(Integer.parseInt(Objects.requireNonNull(customer.get("id"))));
                Cursor customerC = GetDataManager().GetCustomerByID(Integer.parseInt(Objects.requireNonNull(customer.get("id"))));
                if (customerC.moveToFirst()) {
                    discountTxt.setText(customerC.getString(customerC.getColumnIndex("discount")) + " %");
                    discountTxt.setTag(customerC.getString(customerC.getColumnIndex("discount")));
                    if (customerC.getInt(customerC.getColumnIndex("price_id")) != 0) {
                        priceType.setTag(R.id.first, customerC.getString(customerC.getColumnIndex("price_id")));
                        priceType.setText(GetDataManager().getPriceNameByID(customerC.getString(customerC.getColumnIndex("price_id"))));
                    }
                    payDate.setText(customerC.getInt(customerC.getColumnIndex("cons_period")) + " " + getString(R.string.dge));
                    payDate.setTag(customerC.getInt(customerC.getColumnIndex("cons_period")));
                }
                customerC.close();

            }


            // Single store in the storeID parameter means preselection and a rest refresh; several
            // leave the choice open with tag 0.
            String store_id = GetDataManager().GetParamValue("storeID");
            if (store_id.split(",").length == 1) {
                String storeId = store_id.split(",")[0];
                storeTxt.setText(GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{storeId}));
                storeTxt.setTag(Integer.parseInt(storeId));
                GetProductFinalRest(storeId);
            } else {
                storeTxt.setText("");
                storeTxt.setTag(0);
            }

            int payTypeId = Integer.parseInt(GetDataManager().GetParamValue("payType"));
            payType.setText(Functions.getPayTypes(this)[payTypeId]);
            payType.setTag(payTypeId);

            //consigment
            int consigmentDay = GetDataManager().GetIntegerValue(
                    "select value from consigmentterms limit 1", null);
            if (consigmentDay > 0) {
                payDate.setText(consigmentDay + " " + getString(R.string.dge));
                payDate.setTag(consigmentDay);
            }
            // As in the copy branch, the global discount ends up as the shown discount.
            discountTxt.setText(String.format("%s %%", mGlobalDiscount));
            discountTxt.setTag(mGlobalDiscount);
            mCustAddress.put("id", 0);
            if (customer != null) {
                mCustAddress.put("customer_id", Integer.parseInt(Objects.requireNonNull(customer.get("id"))));
                mCustAddress.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{Objects.requireNonNull(customer.get("id"))}));
            } else {
                mCustAddress.put("customer_id", 0);
                mCustAddress.put("address", "");
            }

            // Without a copy key, this only pushes the empty line list to the adapter and computes
            // zero totals.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("copy"))
                SetExistingData();
            else
                RefreshData();
        }
    }//oncreate

    /**
     * Reads one stored order and fills the screen from it. The query yields one row per product
     * line, with the header columns repeated, so header values come from the first row. When the
     * document has no rows, the screen keeps its defaults and the button stays in save-as-new
     * mode.
     */
    private void SetExistingData() {
        Integer generalId = Functions.tryParse(getIntent().getExtras().get("general_id").toString());
        int generalIdValue = generalId;
        // Joins the document header, its product lines, product names and codes, and the order
        // row, all selected by the document id.
        Cursor cursor = GetDataManager().GetCursor("select t0._id,t0.cont_id, " +
                "t2.name, t2.code,t1.product_id,t1.amount,t1.price,t1.unit_id,t0.sync_status," +
                "t3.pay_type,t3.pay_date,t3.discount_percent,t3.price_type,t3.pay_days,t3.comment, t3.address, t0.user_id, t0.sub_id, t3.realize_date " +
                "from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id " +
                "inner join customerorders as t3 on t3.general_id=t0._id where t0._id=" + generalIdValue);
        String custName = "", userName = "", subAccountName = "";
        long subID = 0;
        if (cursor.moveToFirst()) {
            // mGeneralId is used later as general_id for reinserted lines and as the id passed to
            // the sync call.
            mGeneralId = cursor.getInt(0);
            String custID = String.valueOf(cursor.getInt(1));
            custName = GetDataManager().GetStringValue("select name from customers where _id=?", new String[]{custID});

            // The sync status decides below whether the document can be updated, re-uploaded or
            // only viewed.
            int sync_status = cursor.getInt(cursor.getColumnIndex("sync_status"));
            int userID = cursor.getInt(cursor.getColumnIndex("user_id"));
            // user_id holds the store id, the same column OnCustomerOrderSave writes storeTxt's
            // tag into, so its name is looked up in stores.
            userName = GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{String.valueOf(userID)});
            int pay_type_id = cursor.getInt(cursor.getColumnIndex("pay_type"));
            String payDateS = cursor.getString(cursor.getColumnIndex("pay_days"));
            double disc_percent = cursor.getDouble(cursor.getColumnIndex("discount_percent"));
            int price_type = cursor.getInt(cursor.getColumnIndex("price_type"));
            mComment = cursor.getString(cursor.getColumnIndex("comment"));
            int addressID = cursor.getInt(cursor.getColumnIndex("address"));
            // The address text comes from the customer's own record, while the stored address id
            // is kept separately in mCustAddress.
            String addressNm = GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{custID});
            orderRealizeDate = cursor.getString(cursor.getColumnIndex("realize_date"));
            // Pay type 5 is stored for the type shown at index 4; saving maps 4 back to 5.
            if (pay_type_id == 5) pay_type_id = 4;
            payType.setText(Functions.getPayTypes(this)[pay_type_id]);
            payType.setTag(pay_type_id);
            // A null sub_id keeps subID at 0, which leaves the sub-account row hidden.
            if (!cursor.isNull(cursor.getColumnIndex("sub_id"))) {
                subID = cursor.getLong(cursor.getColumnIndex("sub_id"));
                subAccountName = GetDataManager().GetStringValue("select sub_account from subcustomers where _id=?", new String[]{String.valueOf(subID)});
            }
            // Each row becomes a model; a price of exactly 0.001 sets the gift flag, matching the
            // price onOfferStocks gives to gift lines.
            do
                processData.add(new ProductProcessModel(
                        generalIdValue,
                        cursor.getInt(cursor.getColumnIndex("product_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("code")),
                        cursor.getDouble(cursor.getColumnIndex("amount")),
                        cursor.getDouble(cursor.getColumnIndex("price")), cursor.getDouble(cursor.getColumnIndex("price")) == 0.001));
            while (cursor.moveToNext());
            // Pushes the lines to the adapter now; totals are computed again at the end, once the
            // document's discount tag is in place.
            RefreshData();

            cursor.close();

            ((TextView) findViewById(R.id.txtCustomerName)).setText(custName);
            findViewById(R.id.imageButtonCustomer).setTag(custID);
            storeTxt.setText(userName);
            storeTxt.setTag(userID);
            Button button = findViewById(R.id.btnCustomerOrderSaveUpdate);
            // In copy mode the button is left alone so the copy inserts a new document. In edit
            // mode, status 0 or 1 puts the document id on the button so saving updates it, and
            // status 1 also sets mFlowUpdate. Status 2 hides the button, so the document cannot be
            // saved again.
            if (!getIntent().getExtras().containsKey("copy")) {
                if (sync_status == 0 || sync_status == 1) {
                    button.setTag(generalId);
                    button.setText(getResources().getString(R.string.ganaxleba));

                    mFlowUpdate = sync_status == 1;
                } else if (sync_status == 2) button.setVisibility(View.INVISIBLE);
            }

            payDate.setText(String.format("%s %s", payDateS, getString(R.string.dge)));
            // pay_days is stored as text; it is parsed back into an integer tag because later code
            // parses the tag as an int.
            payDate.setTag(Integer.valueOf(payDateS));
            priceType.setText(GetDataManager().getPriceNameByID(String.valueOf(price_type)));
            priceType.setTag(R.id.first, price_type);
            discountTxt.setText(String.format("%s %%", disc_percent));
            discountTxt.setTag(disc_percent);
            // Automatic sales then start from the document's own discount rather than the global
            // parameter.
            mGlobalDiscount = disc_percent;
            subAccountTxt.setTag(subID);
            subAccountTxt.setText(subAccountName);
            if (subID > 0) findViewById(R.id.layoutSubAccountTxt).setVisibility(View.VISIBLE);
            mCustAddress.put("customer_id", Integer.parseInt(custID));
            mCustAddress.put("id", addressID);
            mCustAddress.put("address", addressNm);
            // getFullSumm marks the screen as changed for any nonzero sum, so setIsClosing(true)
            // must come after it for a freshly loaded document to count as unchanged.
            getFullSumm();
            setIsClosing(true);
        } else cursor.close();
    }

    /**
     * Shared step after processData changes: the adapter gets the list, then totals and discounts
     * are recomputed.
     */
    private void RefreshData() {
        adapter.refreshData(processData);
        getFullSumm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.out, menu);
        // The barcode search entry is offered only when the BarcodeFind parameter is 1.
        if (!isBarcodeFind)
            menu.removeItem(R.id.out_barcode_find);
        menu.findItem(R.id.menu_item_realize_date).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.out_comment:
                onShowCommentDoalog();
                return true;
            case R.id.out_barcode_find:
                onShowBarcodeDialog();
                return true;
            case R.id.menu_item_realize_date:
                OnSetRealizeDate();
                return true;
            case R.id.menu_item_sort:
                onSortList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Opens the order settings dialog seeded from the current tags, so every tag must hold a
     * numeric string here. The callback writes the chosen values back into the tags and texts, and
     * then recomputes totals.
     */
    public void getUtils_Click(View v) {
        double shownDiscount = Double.parseDouble(discountTxt.getTag().toString());
        new DialogsForAll(CustomerOrderActivity.this, GetDataManager()).ShowProductOutDialog(
                Integer.parseInt(payType.getTag().toString()), Integer.parseInt(payDate.getTag().toString()),
                Integer.parseInt(priceType.getTag(R.id.first).toString()), shownDiscount,
                Long.parseLong(subAccountTxt.getTag().toString()),
                mCustAddress,
                (payType_id, payType_name, discount, discount_name, priceType_id, priceType_name,
                 subAccountID, subAccountName, addressID, addressName, payDateVal, payDateName) -> {
                    payType.setTag(payType_id);
                    payType.setText(payType_name);
                    discountTxt.setTag(discount);
                    discountTxt.setText(discount_name);
                    // The previous price id is stashed under R.id.second before R.id.first is
                    // overwritten, so a change of price list can be detected below.
                    priceType.setTag(R.id.second, priceType.getTag(R.id.first));
                    priceType.setTag(R.id.first, priceType_id);
                    priceType.setText(priceType_name);
                    subAccountTxt.setTag(subAccountID);
                    subAccountTxt.setText(subAccountName);
                    if (subAccountID > 0)
                        ((LinearLayout) subAccountTxt.getParent()).setVisibility(View.VISIBLE);
                    payDate.setTag(payDateVal);
                    payDate.setText(payDateName);
                    mCustAddress.put("id", addressID);
                    mCustAddress.put("address", addressName);
                    // Setting the discount to 0 while a global or tier discount was shown turns
                    // automatic sales off for the rest of this screen; no shown code sets
                    // stopAutoSales back to false.
                    if (discount == 0 && shownDiscount > 0) stopAutoSales = true;
                    mGlobalDiscount = discount;
                    // A different price id offers to reprice all lines; an unchanged one just
                    // recomputes. In both cases getFullSumm runs once more below.
                    if (priceType.getTag(R.id.second) != null) {
                        if (priceType_id != Integer.parseInt(priceType.getTag(R.id.second).toString()))
                            ShowPriceChangeDialog(priceType.getTag(R.id.first).toString());
                        else getFullSumm();
                    }
                    getFullSumm();
                });
    }

    /**
     * Reorders the adapter's rows and redraws them; processData itself is not re-read.
     */
    void onSortList() {
        adapter.sort();
        adapter.refreshAdapter();
    }

    /**
     * Opens a barcode entry dialog. Each Enter press looks up one product and adds it as a new
     * line with amount 1. The field is cleared afterwards so the next code can be scanned without
     * closing the dialog.
     */
    private void onShowBarcodeDialog() {
        barcodeEdit = new EditText(CustomerOrderActivity.this);
        barcodeEdit.setEms(10);
        barcodeEdit.requestFocus();
        barcodeEdit.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                // quotes are doubled so the barcode stays inside the SQL string literal
                String eanNumber = barcodeEdit.getText().toString().replace("'", "''");
                // A missing customer tag becomes "0", which selects the plain price-list branch of
                // the query.
                Object customerId = findViewById(R.id.imageButtonCustomer).getTag();
                String cust_id = customerId != null ? customerId.toString() : "0";
                // Price choice: with no customer, the manual_val of the current price list is
                // used. With a customer, a customer-specific price from customerproductsprice is
                // used when it is nonzero, and otherwise the price list. For example, customer 12
                // with no own price for the product gets the price list's manual_val. The barcode
                // matches as a substring, and only the first hit is taken.
                String sql = "select t0._id, t0.name, t0.code, (case '" + cust_id + "' when '0' then "
                        + "ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="
                        + priceType.getTag(R.id.first).toString() + " and t1.product_id=t0._id),0.0)  "
                        + "else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="
                        + cust_id + " and t3.prod_id=t0._id),0.0) when 0.0 then "
                        + "ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="
                        + priceType.getTag(R.id.first).toString() + " and t1.product_id=t0._id),0.0)  "
                        + "else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="
                        + cust_id + " and t3.prod_id=t0._id),0.0) end) end) as price  "
                        + "from products as t0 where t0.barcodes like '%" + eanNumber + "%' limit 1";
                Cursor cursor = GetDataManager().GetCursor(sql);
                if (cursor.moveToFirst()) {
                    // The new line has document id 0, amount 1 and the looked-up price, and is not
                    // a gift.
                    adapter.getData().add(new ProductProcessModel(
                            0, cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("code")),
                            1.0d, cursor.getDouble(cursor.getColumnIndex("price")), false));
                    adapter.refreshAdapter();
                    // Opens the amount calculator for the line just appended, which is the
                    // adapter's last position.
                    GetCalculator("1", cursor.getString(0), adapter.getItemCount() - 1);
                } else
                    Toast.makeText(getApplicationContext(), R.string.saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
                cursor.close();

                // Clears and refocuses the field so the next scan starts empty.
                barcodeEdit.setText("");
                barcodeEdit.requestFocus();
                return true;
            }
            return false;
        });
        new AlertDialog.Builder(CustomerOrderActivity.this, R.style.FinaAlertDialog).setTitle(R.string.shtrixkodit_dzebna)
                .setView(barcodeEdit)
                .setNegativeButton(R.string.daxurva, (dialog, whichButton) -> {
                    dialog.dismiss();
                    // Dropping the reference ends this dialog's use of the field; a new EditText
                    // is made on the next open.
                    barcodeEdit = null;
                }).create().show();
    }

    /**
     * Edits the order comment in a dialog prefilled with the current text; mComment changes only
     * when the positive button is pressed.
     */
    private void onShowCommentDoalog() {
        messageEdit = new EditText(CustomerOrderActivity.this);
        messageEdit.setLines(3);
        messageEdit.setText(mComment);
        messageEdit.requestFocus();
        messageEdit.setGravity(Gravity.TOP | Gravity.LEFT);
        ShowHideKeyboard(true, messageEdit);
        new AlertDialog.Builder(CustomerOrderActivity.this, R.style.FinaAlertDialog).setTitle(R.string.agwera)
                .setView(messageEdit)
                .setNegativeButton(R.string.daxurva, (dialog, whichButton) -> dialog.dismiss())
                .setPositiveButton(R.string.shenaxva, (dialog, whichButton) -> {
                    mComment = messageEdit.getText().toString();
                    ShowHideKeyboard(false, messageEdit);
                }).create().show();
    }

    /**
     * Lets the user pick the date the order should be realised, starting from today or from the
     * stored date.
     */
    private void OnSetRealizeDate() {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        if (orderRealizeDate != null) {
            String[] arr = orderRealizeDate.split("-");
            mYear = Integer.parseInt(arr[0]);
            // The stored month is 1-based text, while Calendar and DatePickerDialog use 0-based
            // months, hence the minus one.
            mMonth = Integer.parseInt(arr[1]) - 1;
            mDay = Integer.parseInt(arr[2]);
        }

        // The picked date is stored zero-padded as yyyy-MM-dd; for example, picker month 2 and day
        // 7 give month "03" and day "07".
        DatePickerDialog datePickerDialog = new DatePickerDialog(CustomerOrderActivity.this, R.style.FinaAlertDialog,
                (view, year, monthOfYear, dayOfMonth) ->
                        orderRealizeDate = year + "-" + ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth), mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Sums getSum of every adapter line and shows the result both as text and as a tag through df.
     * Automatic sales may then change the discount tag before getPercentableSumm reads it, so
     * these steps must stay in this order.
     */
    public void getFullSumm() {
        Double res = 0d;
        for (ProductProcessModel item : adapter.getData())
            res += item.getSum();
        summView.setText(df.format(res));
        summView.setTag(df.format(res));
        // Automatic tiers apply only when the sales parameter is on, the customer is not excluded
        // with -1, and no manual zero discount has stopped them.
        if (isAutoSale && mCustomerDiscount != -1 && !stopAutoSales) {
            setAutomaticSales(res);
        }

        getPercentableSumm(res);
        // Any nonzero total marks the screen as having unsaved content.
        if (res != 0) setIsClosing(false);
    }

    /**
     * Computes the discount amount and the net sum from the percent in discountTxt's tag, and
     * stores the net in _amount; only a tag reading exactly "0" counts as no discount.
     */
    public void getPercentableSumm(double res) {
        if (!discountTxt.getTag().toString().contentEquals("0")) {
            // For example, a tag of 10 and a gross of 250 give a discount of 25 and a net of 225.
            double discVal = Double.parseDouble(discountTxt.getTag().toString()) / 100 * res;
            String discAmount = df.format(discVal);
            percentableView.setVisibility(View.VISIBLE);
            percentableView.setText(getString(R.string.fasdakleba_short) + ":" + discAmount);
            percentableView.setTag(discAmount);
            percFullView.setVisibility(View.VISIBLE);
            percFullView.setText(getString(R.string.grid_full_sum_title) + df.format(res - discVal));
            percFullView.setTag(df.format(res - discVal));
            _amount = res - discVal;
        } else {
            percentableView.setVisibility(View.GONE);
            percFullView.setVisibility(View.GONE);
            // With no discount the net equals the gross, and the discount and net rows are hidden.
            _amount = res;
        }
    }

    /**
     * Net order total after discount, kept by getPercentableSumm; the update path writes it as the
     * order amount, while the insert path writes adapter.getAmount() instead.
     */
    double _amount = 0.0;

    /**
     * Save button handler. It checks, in order, the overdue block, an empty order and the minimum
     * prices. It then chooses between updating an uploaded document, inserting a new one, or
     * updating an unsent one, according to mFlowUpdate and the button tag.
     */
    public void btnCustomerOrderSaveUpdate_Click(View v) {
        if (disableSave) return;
        if (adapter.getData().size() == 0) {
            Toast.makeText(this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_LONG).show();
            return;
        }
        // Minimum prices come from the price list whose name equals the literal in the query; the
        // code reads each row's product id under "id" and the minimum under "name".
        if (mIsMinPrice) {
            ArrayList<HashMap<String, Object>> minPricesList = GetDataManager().getKeyValueData(
                    "select pp.product_id,pp.manual_val from productprices as pp inner join prices as p on p._id=pp.price_id " +
                            "where p.name = 'მინ ფასი'");
            for (HashMap<String, Object> price : minPricesList) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    ProductProcessModel item = adapter.getRowData(i);
                    // The first line priced below its product's minimum stops the save with a
                    // message naming that product.
                    if (((Integer) price.get("id")) == item.getProductId() && (double) (price.get("name")) > item.getPrice()) {
                        Toast.makeText(this, item.getName() + " -ის" + getString(R.string.fasi_agemateba_minimalur_fass), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

            }
        }
        // The tag is null for a new order and holds the document id in edit mode, as set by
        // SetExistingData.
        Object gid = v.getTag();
        // For an already uploaded document, the save goes through the rest check when it is
        // enabled; otherwise the local update is done and, if it succeeds, the document is
        // uploaded again.
        if (mFlowUpdate) {
            if (isOrderRestCheck)
                onCheckOrderRest();
            else if (OnCustomerOrderUpdate(v))
                OnSyncSingleCustomerOrder(mGeneralId);
        } else if (gid == null) {
            // For a new order, the user is asked whether to upload it right away. Yes saves and
            // syncs, and the sync finishes the screen. No only saves, then returns RESULT_OK if
            // opened from the list.
            new AlertDialog.Builder(this, R.style.FinaAlertDialog).setMessage(R.string.tan_avtvirto)
                    .setCancelable(true)
                    .setPositiveButton(R.string.diax, (dialog, id) -> {
                        if (isOrderRestCheck)
                            onCheckOrderRest();
                        else if (OnCustomerOrderSave())
                            OnSyncSingleCustomerOrder(mGeneralId);
                    })
                    .setNegativeButton(R.string.ara, (dialog, id) -> {
                        if (OnCustomerOrderSave()) {
                            if (getIntent().getExtras() != null)
                                if (getIntent().getExtras().containsKey("fromlist"))
                                    setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    }).create().show();
        } else {
            // Unsent existing document: update it locally and close with RESULT_OK; nothing is
            // uploaded.
            if (OnCustomerOrderUpdate(v)) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }

    }

    /**
     * Turns the adapter lines into a cart of string maps (p_id, amount, name) for the server-side
     * rest check, which saves and syncs only if every amount is available.
     */
    private void onCheckOrderRest() {

        final ArrayList<HashMap<String, String>> cart = new ArrayList<>();
        for (ProductProcessModel item : adapter.getData()) {
            HashMap<String, String> productT = new HashMap<>();
            productT.put("p_id", String.valueOf(item.getProductId()));
            productT.put("amount", item.getAmount().toString());
            productT.put("name", item.getName());
            cart.add(productT);
        }
        if (cart.size() > 0) ChekOrderRest(cart); //check
    }

    /**
     * Inserts the order as a new document. First the validations run (customer chosen, then
     * credit, minimum amount, debt term and staff daily limit). Then one transaction writes
     * generaldocs, customerorders, the productsflow lines and optionally the visit. Returns true
     * only when all of these writes succeed.
     */
    private boolean OnCustomerOrderSave() {
        ContentValues valuesObj = new ContentValues();
        Object customerId = findViewById(R.id.imageButtonCustomer).getTag();
        if (customerId == null || customerId == "0") {
            Toast.makeText(this, R.string.myidveli_ar_aris_archeuli, Toast.LENGTH_LONG).show();
            return false;
        }
        String custID = customerId.toString();
        String storeID = storeTxt.getTag().toString();
        String pyTypeId = payType.getTag().toString();
        // The pay type shown at index 4 is stored as 5, and type 5 skips every limit check below.
        if (pyTypeId.contentEquals("4")) pyTypeId = "5";
        if (!pyTypeId.contentEquals("5")) {
            if (GetDataManager().GetParamValue("check_limit").contentEquals("1")) { //limit
                // Net total used by the checks: the gross summView tag when the discount tag is
                // "0", otherwise the discounted percFullView tag.
                String ffullsumS = (discountTxt.getTag().toString().contentEquals("0") ?
                        summView : percFullView).getTag().toString();
                double customerLimit = GetDataManager().getDoubleValue(
                        "SELECT climit FROM customers WHERE _id=" + custID + " limit 1", null);
                // A limit of 0 means none. For example, limit 1000, debt 800 and net 250 give
                // 1050, which blocks the save.
                if (customerLimit > 0 && mDebt + Double.parseDouble(ffullsumS) > customerLimit) {
                    Toast.makeText(this, getString(R.string.myidvelis_vali_gascda_limits)
                                    + " ," + getResources().getString(R.string.davalianeba_mokle)
                                    + " " + mDebt,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            if (GetDataManager().GetParamValue("minAmountLimit").contentEquals("1")) {
                String ffullsumS;
                double ffullsum;
                ffullsumS = (discountTxt.getTag().toString().contentEquals("0") ? summView : percFullView).getTag().toString();
                ffullsum = Double.parseDouble(ffullsumS);
                // A minimum of 0 means none; for example, a minimum of 100 with a net of 80 blocks
                // the save.
                double min_limit = GetDataManager().getDoubleValue(
                        "SELECT order_min_amount FROM Customers WHERE _id=? limit 1", new String[]{custID}
                );
                if (min_limit > 0 && ffullsum < min_limit) {
                    Toast.makeText(this, getString(R.string.saboloo_tanxa_naklebia_minimaluri_tanxis_limiti)
                            + ": " + min_limit, Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            if (GetDataManager().GetParamValue("debtLimitCheck").contentEquals("1")) {
                // A null result (the check failed or threw) lets the save continue; only an
                // explicit false blocks it.
                Boolean limitTerm = CustomerLimitTermCheck(Integer.parseInt(custID));
                if (limitTerm != null && !limitTerm) {
                    Toast.makeText(this, R.string.davalianebis_xangrdzlivoba_agemateba_limits,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            if (GetDataManager().GetParamValue("staffDailyLimit").contentEquals("1")) { //daily limit
                // The distributor's sold-today figure plus this order's net must not exceed its
                // daily limit; for example, sold 900 plus 150 against a limit of 1000 blocks the
                // save. A null result skips the check.
                HashMap<String, Double> limit = StaffDailyLimitCheck(
                        Integer.parseInt(GetDataManager().GetParamValue("distributorID")));
                if (limit != null
                        && limit.get("sold") + Double.parseDouble((discountTxt.getTag().toString().contentEquals("0") ?
                        summView : percFullView).getTag().toString()) > limit.get("limit")) {
                    Toast.makeText(CustomerOrderActivity.this, getString(R.string.tanamshromlis_gayiduli_tanxa)
                                    + " (" + limit.get("sold") + ") " + getString(R.string.tanamshromlis_dgiuri_limiti_agemateba)
                                    + " (" + limit.get("limit") + ")",
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }//pay type<>5

        // A missing tag is treated as sub-account 0.
        String subAccountID = subAccountTxt.getTag() != null ? subAccountTxt.getTag().toString() : "0";
        // Every failure below calls endTransaction without setTransactionSuccessful, so the rows
        // already inserted in this save are rolled back.
        GetDataManager().m_DataBase.beginTransaction();

        //insert general docs
        int genDocUniqueID = GetDataManager().GetUniqueTableID("generaldocs");
        // The header id is obtained before insert so the order row and the lines can reference it.
        valuesObj.put("_id", genDocUniqueID);
        valuesObj.put("tdate", formatter.format(Calendar.getInstance().getTime()));
        // The store id goes into user_id, the column SetExistingData reads the store from.
        valuesObj.put("user_id", storeID);
        valuesObj.put("cont_id", custID);
        // Status 0 marks the order as not uploaded, which keeps it editable; onUpdateAfterSync
        // later sets 1.
        valuesObj.put("sync_status", "0");
        valuesObj.put("sub_id", subAccountID);
        if (!GetDataManager().ExecuteInsertSql("generaldocs", valuesObj)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // Remembered for the line inserts below and for the sync that may follow.
        mGeneralId = genDocUniqueID;

        //insert customer orders
        Calendar c = Calendar.getInstance();
        // The due date is today plus the pay days, so a tag of 30 gives the date 30 days from now,
        // as yyyy-MM-dd.
        c.add(Calendar.DATE, Integer.parseInt(payDate.getTag().toString()));
        String pDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        int orderUniqueID = GetDataManager().GetUniqueTableID("customerorders");
        valuesObj.clear();
        valuesObj.put("_id", orderUniqueID);
        valuesObj.put("general_id", genDocUniqueID);
        // The order amount here comes from the adapter's own total, formatted with df.
        valuesObj.put("amount", df.format(adapter.getAmount()));
        valuesObj.put("pay_type", pyTypeId);
        valuesObj.put("pay_date", pDate);
        valuesObj.put("pay_days", payDate.getTag().toString());
        valuesObj.put("discount_percent", discountTxt.getTag().toString());
        valuesObj.put("price_type", priceType.getTag(R.id.first).toString());
        valuesObj.put("comment", mComment);
        valuesObj.put("address", (Integer) mCustAddress.get("id"));
        // Null when no realise date was chosen.
        valuesObj.put("realize_date", orderRealizeDate);
        if (!GetDataManager().ExecuteInsertSql("customerorders", valuesObj)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        //insert products flow

        for (ProductProcessModel item : adapter.getData()) {
            // One productsflow row per adapter line, each with its price rounded by df and linked
            // to the new header.
            valuesObj.clear();
            valuesObj.put("product_id", String.valueOf(item.getProductId()));
            valuesObj.put("amount", item.getAmount());
            valuesObj.put("price", df.format(item.getPrice()));
            valuesObj.put("general_id", mGeneralId);
            if (!GetDataManager().ExecuteInsertSql("productsflow", valuesObj)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }
        // With custVisit on, the customer's visit time is written inside the same transaction, so
        // a failure there also undoes the order.
        if (isCustomerVisit) {
            if (!GetDataManager().UpdateCustomerVisits(custID, formatter.format(Calendar.getInstance().getTime()))) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }
        // Commits only after every insert has returned true.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * Rewrites the document whose id is on the save button. The header and order rows are updated
     * in place, while the lines are replaced wholesale. It returns false, after rolling back, as
     * soon as any write fails.
     */
    private boolean OnCustomerOrderUpdate(View v) {
        ContentValues valuesObj = new ContentValues();
        Object customerId = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
        // A null customer tag is refused before any database work starts.
        if (customerId == null) {
            Toast.makeText(this, getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show();
            return false;
        }
        if (customerId != "0") {
            String custID = customerId.toString();
            // The document id comes from the view's tag, so this must be called with the save
            // button.
            int docG_id = Integer.parseInt(v.getTag().toString());
            GetDataManager().m_DataBase.beginTransaction();
            valuesObj.put("cont_id", custID);
            valuesObj.put("user_id", storeTxt.getTag().toString());
            // Customer and store, then sub-account, are written in two separate updates of the same
            // header row, inside one transaction.
            if (!GetDataManager().ExecuteUpdateSql("generaldocs", valuesObj, "_id=" + docG_id)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }

            //pay date
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, Integer.parseInt(payDate.getTag().toString()));
            String pDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
            String pyTypeId = payType.getTag().toString();
            if (pyTypeId.contentEquals("4")) pyTypeId = "5";
            String subAccountID = subAccountTxt.getTag() != null ? subAccountTxt.getTag().toString() : "0";
            //sub account
            valuesObj.clear();
            valuesObj.put("sub_id", subAccountID);
            if (!GetDataManager().ExecuteUpdateSql("generaldocs", valuesObj, "_id=" + docG_id)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
            //update customer orders
            valuesObj.clear();
            // The amount is the net after discount from _amount, which must be current, so
            // getFullSumm has to run after the last change.
            valuesObj.put("amount", df.format(_amount));
            valuesObj.put("pay_type", pyTypeId);
            valuesObj.put("pay_date", pDate);
            valuesObj.put("pay_days", payDate.getTag().toString());
            valuesObj.put("discount_percent", discountTxt.getTag().toString());
            valuesObj.put("price_type", priceType.getTag(R.id.first).toString());
            valuesObj.put("comment", mComment);
            valuesObj.put("address", (Integer) mCustAddress.get("id"));
            valuesObj.put("realize_date", orderRealizeDate);
            // After the order row, every productsflow line of the document is deleted and rebuilt
            // from the adapter, so removed, added and edited lines all come out right without
            // comparing them.
            if (!GetDataManager().ExecuteUpdateSql("customerorders", valuesObj, "general_id=" + docG_id)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }

            //delete products flow
            if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(docG_id)})) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }

            //insert products flow

            for (ProductProcessModel item : adapter.getData()) {
                valuesObj.clear();
                valuesObj.put("product_id", String.valueOf(item.getProductId()));
                valuesObj.put("amount", item.getAmount());
                valuesObj.put("price", df.format(item.getPrice()));
                // mGeneralId equals the button's document id here, because SetExistingData sets
                // both from the same row.
                valuesObj.put("general_id", mGeneralId);
                if (!GetDataManager().ExecuteInsertSql("productsflow", valuesObj)) {
                    GetDataManager().m_DataBase.endTransaction();
                    return false;
                }
            }
            GetDataManager().m_DataBase.setTransactionSuccessful();
            GetDataManager().m_DataBase.endTransaction();
            return true;
        } else {
            Toast.makeText(this, getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Add-products button handler; opens the product picker.
     */
    public void img_btn_CustOrderAdd_Click(View v) {
        onAdd_Products();
    }

    private void onAdd_Products() {
        Intent prodintent = new Intent(this, ProductsListActivity.class);
        // The picker mode is "5" when orders may exceed stock, and "2" otherwise.
        prodintent.putExtra("ORDER", isOrderMinus ? "5" : "2");
        prodintent.putExtra("PRICE", Integer.valueOf(priceType.getTag(R.id.first).toString()));
        Object customerId = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
        prodintent.putExtra("CONTR_ID", customerId != null ? customerId.toString() : "0");
        // The current lines are passed along so the picker can show and edit them; its result
        // replaces the whole list.
        prodintent.putExtra("cur_array", adapter.toHashArray());
        productsResultLauncher.launch(prodintent);
    }

    /**
     * On a successful pick, the returned maps become the new processData, the totals are redone
     * and the stock offers are re-evaluated.
     */
    ActivityResultLauncher<Intent> productsResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            processData = adapter.toClassArray((ArrayList<HashMap<String, String>>) result.getData().getExtras().get("data"));
            RefreshData();
            onOfferStocks();//chevketot akciebi
        }
    });

    /**
     * Runs whenever the result carries data, whatever the result code; the id extra is a long
     * narrowed to int, and the rests of the new store are refreshed.
     */
    ActivityResultLauncher<Intent> storesResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getData() != null) {
                    storeTxt.setText(result.getData().getStringExtra("name"));
                    storeTxt.setTag((int) result.getData().getLongExtra("id", 0));
                    GetProductFinalRest(storeTxt.getTag().toString());
                }
            });

    /**
     * Applies a manually entered price to one line. The original price changes too, so later stock
     * discounts are taken off the new price.
     */
    private void ProductPriceChange(Double price, int pos) {
        ProductProcessModel productProc = adapter.getRowData(pos);
        productProc.setPrice(price);
        productProc.setOriginalPrice(price);
        adapter.refreshAdapter();
        getFullSumm();
        onOfferStocks();//chevketot akciebi
    }

    /**
     * Deletes a line only after confirmation, then recomputes totals and stock offers, because the
     * removal can change which offers apply.
     */
    private void CustomerOrderProductsDel(int pos) {
        new AlertDialog.Builder(CustomerOrderActivity.this, R.style.FinaAlertDialog).setMessage(R.string.caishalos_axnishnuli_chanaceri)
                .setCancelable(true)
                .setPositiveButton(R.string.diax, (dialog, id) -> {
                    adapter.removeItem(pos);
                    adapter.refreshAdapter();
                    getFullSumm();
                    onOfferStocks();//chevketot akciebi
                })
                .setNegativeButton(R.string.ara, (dialog, id) -> dialog.cancel()).create().show();
    }

    public void getCustomer_Click(View v) {
        getCustomer();
    }

    /**
     * Opens the customer list in order-picking mode; the choice arrives through
     * customersResultLauncher and is applied by setCustomer.
     */
    public void getCustomer() {
        Intent customers = new Intent(this, CustomersActivity.class);
        customers.putExtra("isCorder", "1");
        customersResultLauncher.launch(customers);
    }
    ActivityResultLauncher<Intent> customersResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) setCustomer(result.getData());
    });

    /**
     * Offers to reprice every line from the given price list. It does nothing when the order has
     * no lines, and the dialog cannot be cancelled by tapping outside it.
     */
    private void ShowPriceChangeDialog(String price_id) {
        if (adapter.getItemCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomerOrderActivity.this, R.style.FinaAlertDialog);
            builder.setCancelable(false).setTitle(getResources().getString(R.string.sheicvalos_arsebuli_faebi_shesabamisi_tipis_fasebit));
            builder.setPositiveButton(R.string.diax, (dialog, id) -> {
                // Each line takes the manual_val of its product in the given price list; the
                // original price is left as it was.
                for (ProductProcessModel model : adapter.getData())
                    model.setPrice(GetDataManager().getDoubleValue(
                            "select manual_val from productprices where product_id=? and price_id=?",
                            new String[]{String.valueOf(model.getProductId()), price_id}));
                adapter.refreshAdapter();
                getFullSumm();
                onOfferStocks();
                dialog.dismiss();
            })
                    .setNegativeButton(R.string.ara, (dialog, id) -> dialog.dismiss())
                    .create().show();
        }
    }

    /**
     * Offers to empty the line list, used when a different customer is chosen for an order that
     * already has lines.
     */
    private void ShowProductsClearDialog() {
        if (adapter.getItemCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomerOrderActivity.this, R.style.FinaAlertDialog);
            builder.setCancelable(false).setTitle(R.string.waishalos_sasaqonlo_sia);
            builder.setPositiveButton(R.string.diax, (dialog, id) -> {
                adapter.clear();
                adapter.refreshAdapter();
                dialog.dismiss();
            })
                    .setNegativeButton(R.string.ara, (dialog, id) -> dialog.dismiss())
                    .create().show();
        }
    }

    /**
     * Builds the line product ids as a comma list for SQL IN; for example, products 4 and 9 give
     * "4,9". An empty order gives "0", so the IN clause stays valid.
     */
    private String getProductsIds() {
        StringBuilder _products_ids = new StringBuilder();
        for (ProductProcessModel item : adapter.getData()) {
            _products_ids.append(",");
            _products_ids.append(item.getProductId());
        }
        return _products_ids.length() > 0 ? _products_ids.substring(1) : "0";
    }

    /**
     * Sums getSum over lines whose product is in the given list; a product on two lines counts
     * twice.
     */
    public double getProductsSummaryAmount(ArrayList<Integer> in_products_ids) {
        double fastotalamount = 0;
        for (ProductProcessModel item : adapter.getData())
            if (in_products_ids.contains(item.getProductId())) fastotalamount += item.getSum();
        return fastotalamount;
    }

    /**
     * Same as the amount sum, but adds line quantities, for quantity-based stocks.
     */
    public double getProductsSummaryCount(ArrayList<Integer> in_products_ids) {
        double counttotalamount = 0;
        for (ProductProcessModel item : adapter.getData())
            if (in_products_ids.contains(item.getProductId())) counttotalamount += item.getAmount();
        return counttotalamount;
    }

    /**
     * Removes gift lines by index so that gifts do not count towards the offers recalculated
     * afterwards.
     */
    private void onResetGifts() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ProductProcessModel productProc = adapter.getRowData(i);
            if (productProc.getIsGift())
                adapter.removeItem(i--);
        }
        adapter.refreshAdapter();
    }

    /**
     * Returns the number of times the given stock applied, or 0 when the stock is not in the list.
     */
    private double getStockQuantity(ArrayList<Pair<String, Integer>> amountList, int stock_id) {
        double out_quntity = 0.0;
        for (Pair<String, Integer> strP : amountList) {
            if (stock_id == Integer.parseInt(strP.first)) {
                out_quntity = strP.second;
                break;
            }
        }
        return out_quntity;
    }

    /**
     * Re-evaluates the active stocks (promotions) against the current lines. Gift stocks offer a
     * gift product, with a quantity equal to the number of times the threshold is met. Discount
     * stocks lower prices from the original price. The whole step is off when the stocks parameter
     * is "0".
     */
    private void onOfferStocks() {
        if (GetDataManager().GetParamValue("stocks").contentEquals("0")) return;
        // Old gifts are removed first, so a change that drops an offer also drops its gift.
        onResetGifts();
        // stocks that offer gift products, with the number of times each applies
        ArrayList<Pair<String, Integer>> resultProducts = new ArrayList<>();
        // stocks that give a percent discount for the current price type
        ArrayList<Pair<String, Integer>> discountProducts = new ArrayList<>();
        // Only active stocks whose validity window contains the current minute are considered.
        Cursor curStocks = GetDataManager().GetCursor("select _id, stock_type, type_value, price_type, discount from stocks " +
                "where is_active=1 " +
                "and stdate <= '" + formatter.format(new Date()) + "' " +
                "and etdate > '" + formatter.format(new Date()) + "'");
        if (curStocks.moveToFirst()) {
            do {
                int stock_id = curStocks.getInt(0),
                        stock_type = curStocks.getInt(1);
                // The threshold is read as an integer, so a fractional value is truncated before
                // any comparison.
                double type_value = curStocks.getInt(2);
                int price_type = curStocks.getInt(3),
                        discount = curStocks.getInt(4);
                // Narrows the stock's products to those present in this order.
                ArrayList<Integer> products_ids = GetDataManager().GetObjectIDsArray(
                        "select product_id from stock_action_products where stock_id = " + stock_id + " " +
                                "and product_id in (" + getProductsIds() + ")",
                        new String[]{});
                // Type 1 compares money. For example, a threshold of 100 and a matching sum of 250
                // qualify twice, since (int)(250/100) is 2.
                if (stock_type == 1) {//fasi
                    double curRes = getProductsSummaryAmount(products_ids);
                    if (curRes >= type_value) {
                        resultProducts.add(new Pair<>(String.valueOf(stock_id), (int) (curRes / type_value)));
                    }
                } else if (stock_type == 2) { //odenoba
                    // Type 2 applies the same rule to quantities instead of money.
                    double curRes = getProductsSummaryCount(products_ids);
                    if (curRes >= type_value) {
                        resultProducts.add(new Pair<>(String.valueOf(stock_id), (int) (curRes / type_value)));
                    }
                } else if (stock_type == 3) {
                    // Type 3 needs the quantity threshold and the current price list to equal the
                    // stock's price type; its discount percent is recorded instead of a gift
                    // count.
                    double curRes = getProductsSummaryCount(products_ids);
                    if (curRes >= type_value && Integer.parseInt(priceType.getTag(R.id.first).toString()) == price_type) {
                        discountProducts.add(new Pair<>(String.valueOf(stock_id), discount));
                    }
                }

            }
            while (curStocks.moveToNext());
        }
        curStocks.close();
        if (resultProducts.size() > 0) {
            ArrayList<String> strSTockIds = new ArrayList<>();
            for (Pair<String, Integer> strP : resultProducts) {
                strSTockIds.add(strP.first);
            }
            // Lists the gift products of every qualifying gift stock in one single-choice list.
            Cursor curP = GetDataManager().GetCursor("select p._id, p.name, s.stock_id, p.code from stock_result_products as s " +
                    "inner join products as p on p._id=s.product_id where s.stock_id in (" + String.join(",", strSTockIds) + ") ");
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            // Only one gift can be picked per dialog; the cursor is moved to the checked row to
            // read the product.
            ad.setTitle(R.string.sachuqari).setSingleChoiceItems(curP, -1, "name", (dialog, whichButton) -> {
                ListView lw = ((AlertDialog) dialog).getListView();
                if (curP.moveToPosition(lw.getCheckedItemPosition())) {
                    int productId = curP.getInt(0);
                    String name = curP.getString(1), code = curP.getString(3);
                    int stockId = curP.getInt(2);
                    // The gift line's quantity is the stock's application count, and its price is
                    // 0.001, which is how gift lines are recognised elsewhere.
                    adapter.getData().add(new ProductProcessModel(0, productId, name, code,
                            getStockQuantity(resultProducts, stockId), 0.001, true));
                    adapter.refreshAdapter();
                    dialog.dismiss();
                }
            });
            AlertDialog alert = ad.create();
            alert.setOnDismissListener(d -> curP.close());
            alert.show();
        }

        // Every line whose product belongs to a discount stock gets its original price minus the
        // percent, so a 50 at 10% becomes 45. When no discount stock applies, all lines go back to
        // their original prices.
        if (discountProducts.size() > 0) {
            for (Pair<String, Integer> strP : discountProducts) {
                ArrayList<Integer> _products_ids = GetDataManager().GetObjectIDsArray(
                        "select product_id from stock_action_products where stock_id = " + strP.first, new String[]{});
                for (Integer pro_id : _products_ids)
                    for (ProductProcessModel item : adapter.getData())
                        if (item.getProductId() == pro_id)
                            item.setPrice(item.getOriginalPrice() - item.getOriginalPrice() * strP.second / 100);
            }
        } else
            for (ProductProcessModel item : adapter.getData())
                item.setPrice(item.getOriginalPrice());
        // Redraws and recomputes totals after the price changes above.
        adapter.refreshAdapter();
        getFullSumm();
    }

    /**
     * Applies a customer picked from the list. It runs the background checks and debt fetch. It
     * offers to clear lines when the customer changed, and then loads that customer's discount,
     * pay days, price list and address.
     */
    private void setCustomer(Intent _intent) {
        String cus_Name = _intent.getStringExtra("name"), cust_id = _intent.getStringExtra("c_id");
        ((TextView) findViewById(R.id.txtCustomerName)).setText(cus_Name);
        findViewById(R.id.imageButtonCustomer).setTag(cust_id);
        // Remembers the choice so later new orders start with this customer.
        setCurCustomer(cust_id);
        if (GetDataManager().GetParamValue("check_limit").contentEquals("1"))
            CheckCustomerLimit(Long.parseLong(cust_id));
        if (GetDataManager().GetParamValue("PaidAutomatization").contentEquals("1"))
            CheckPaidAutomatization(Long.parseLong(cust_id));
        getCustomerDebt(Integer.parseInt(cust_id));
        // Clearing the previous price id makes the next settings callback skip its repricing
        // comparison.
        priceType.setTag(R.id.second, null);
        Cursor customerC = GetDataManager().GetCustomerByID(Integer.parseInt(cust_id));
        if (customerC.moveToFirst()) {

            // Only a switch from one real customer to another offers to clear the lines; a first
            // choice keeps them.
            if (!Objects.equals(mCustAddress.get("customer_id"), 0) && !Objects.equals(mCustAddress.get("customer_id"), Integer.parseInt(cust_id)))
                ShowProductsClearDialog();
            mCustomerDiscount = customerC.getDouble(customerC.getColumnIndex("discount"));
            // A discount of -1 is shown as 0 and, through mCustomerDiscount, also disables
            // automatic sales for this customer.
            if (mCustomerDiscount == -1) {
                discountTxt.setText("0 %");
                discountTxt.setTag("0");
            } else {
                discountTxt.setText(customerC.getDouble(customerC.getColumnIndex("discount")) + " %");
                discountTxt.setTag(customerC.getDouble(customerC.getColumnIndex("discount")));
            }
            payDate.setText(customerC.getInt(customerC.getColumnIndex("cons_period")) + " " + getResources().getString(R.string.dge));
            payDate.setTag(customerC.getInt(customerC.getColumnIndex("cons_period")));
            // A customer with its own price list gets it, and everyone else gets the default
            // priceId. Repricing is offered only when that differs from the current one, and the
            // id is passed directly because the tag is overwritten right after.
            if (customerC.getInt(customerC.getColumnIndex("price_id")) != 0) {
                int price_id = customerC.getInt(customerC.getColumnIndex("price_id"));
                if (Integer.parseInt(priceType.getTag(R.id.first).toString()) != price_id)
                    ShowPriceChangeDialog(String.valueOf(price_id));
                priceType.setTag(R.id.first, customerC.getString(customerC.getColumnIndex("price_id")));
                priceType.setText(GetDataManager().getPriceNameByID(customerC.getString(customerC.getColumnIndex("price_id"))));
            } else {
                int price_id = Integer.parseInt(GetDataManager().GetParamValue("priceId"));
                if (Integer.parseInt(priceType.getTag(R.id.first).toString()) != price_id)
                    ShowPriceChangeDialog(String.valueOf(price_id));
                priceType.setTag(R.id.first, price_id);
                priceType.setText(GetDataManager().getPriceNameByID(String.valueOf(price_id)));
            }
            // The address id is left unchanged here; only the customer id and the address text are
            // replaced.
            mCustAddress.put("customer_id", Integer.parseInt(cust_id));
            mCustAddress.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{cust_id}));
            getFullSumm();
        }
        customerC.close();
    }

    /**
     * Fetches the customer's debt from SyncModule on a background thread behind a progress dialog,
     * then posts the display to the main thread; a null answer shows nothing.
     */
    private void getCustomerDebt(int customerId) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        executor.execute(() -> {
            String debtS = new SyncModule(GetDataManager(), CustomerOrderActivity.this).getCustomerDebt(customerId);
            handler.post(() -> {
                progressDialog.dismiss();
                if (debtS != null) drawCustomerDebt(String.valueOf(customerId), Double.parseDouble(debtS));
            });
        });
    }

    /**
     * Shows the debt panel. A positive value is titled as debt and any other value as overpayment;
     * the absolute value is shown, so -20 appears as 20 under the overpayment title.
     */
    private void drawCustomerDebt(String customerId, double debtD) {
        findViewById(R.id.LayoutMoneyInCustomerDebt).setVisibility(View.VISIBLE);
        TextView debtV = findViewById(R.id.txtMoneyInCustDebt);
        debtV.setText(String.format("%s %s", Math.abs(debtD), getString(R.string.lari)));
        if (debtD > 0)
            ((TextView) findViewById(R.id.txtMoneyInCustDebt_Tilte)).setText(getResources().getString(R.string.cust_debt));
        else
            ((TextView) findViewById(R.id.txtMoneyInCustDebt_Tilte)).setText(getResources().getString(R.string.zedmetoba));

        TextView limitT = findViewById(R.id.txtMoneyInCustLimitTitle);
        TextView limitV = findViewById(R.id.txtMoneyInCustLimit);
        double climit = GetDataManager().getDoubleValue("select climit from customers where _id=? limit 1", new String[]{customerId});
        // With a positive credit limit, the limit is shown and the debt turns red when it exceeds
        // it.
        if (climit > 0) {
            if (debtD > climit) debtV.setTextColor(Color.RED);
            limitT.setVisibility(View.VISIBLE);
            limitV.setText(String.valueOf(climit));
        } else {
            limitT.setVisibility(View.GONE);
            limitV.setText("");
            // Without a limit, the debt text takes the title's colours, undoing any red left from
            // a previous customer.
            debtV.setTextColor(limitT.getTextColors());
        }

    }

    /**
     * Set once by a manual zero discount in getUtils_Click; while true, getFullSumm no longer
     * applies sales tiers.
     */
    boolean stopAutoSales = false;

    /**
     * Picks an automatic discount tier for the given gross from the sales table. The first
     * matching row wins, and it updates the discount tag.
     */
    private void setAutomaticSales(Double fullSum) {
        // A zero total leaves the discount untouched.
        if (fullSum == 0) return;
        // The last global discount is restored first, so it stays in effect when no tier matches.
        discountTxt.setText(String.format("%s %%", mGlobalDiscount));
        discountTxt.setTag(mGlobalDiscount);
        Cursor currency = GetDataManager().GetCursor("select amount_from,amount_to,percent, pay_type from sales");
        if (currency.moveToFirst()) {
            do {
                // An amount_to of 0 is read as an upper bound of 1000.
                double from_v = currency.getDouble(currency.getColumnIndex("amount_from")),
                        to_v = currency.getDouble(currency.getColumnIndex("amount_to")) == 0 ? 1000 :
                                currency.getDouble(currency.getColumnIndex("amount_to")),
                        percent_v = currency.getDouble(currency.getColumnIndex("percent"));
                int pay_t = currency.getInt(currency.getColumnIndex("pay_type"));
                // A pay_type of -1 applies to every pay type; other rows must equal the current
                // pay-type tag.
                if (pay_t != -1) {
                    // A tier matches a sum above from and up to and including to. For example,
                    // with rows 0–500 at 5% and 500–0 at 8%, a sum of 600 gets 8%.
                    if (fullSum > from_v && fullSum <= to_v && pay_t == Integer.parseInt(payType.getTag().toString())) {
                        discountTxt.setText(String.format("%s %%", percent_v));
                        discountTxt.setTag(percent_v);
                        break;
                    }
                } else {
                    if (fullSum > from_v && fullSum <= to_v) {
                        discountTxt.setText(String.format("%s %%", percent_v));
                        discountTxt.setTag(percent_v);
                        break;
                    }
                }
            }
            while (currency.moveToNext());
        }
        currency.close();
    }

    /**
     * Opens a keypad dialog to set a line's quantity. A non-empty productId shows that product's
     * stock and enforces it; an empty one just closes on OK. calc_layout is kept in a field
     * because CalcNumberClick types into it.
     */
    private void GetCalculator(String _val, String productId, int pos) {
        // The layout is inflated again for each call, and the new view replaces calc_layout.
        calc_layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.calculator, (ViewGroup) findViewById(R.id.calc_layout), true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        builder.setView(calc_layout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final EditText calc_res = calc_layout.findViewById(R.id.txt_calc_res);
        calc_res.setText(_val);
        // With a product, its stored amount is shown and kept in anount for the check on OK.
        if (productId.isEmpty()) calc_layout.findViewById(R.id.calcAmountTitlelayout).setVisibility(View.GONE);
        else {
            ((TextView) calc_layout.findViewById(R.id.txt_calc_amountCount)).setText(String.valueOf(
                    anount = GetDataManager().GetIntegerValue("select amount from products where _id=? limit 1",
                            new String[]{productId})));
        }
        (calc_layout.findViewById(R.id.calc_btn_close)).setOnClickListener(v -> dialog.dismiss());
        //clear
        (calc_layout.findViewById(R.id.calc_btn_clear)).setOnClickListener(v -> {
            String res = calc_res.getText().toString();
            if (!res.isEmpty()) {
                // Backspace removes the last character and falls back to "0" when nothing is left.
                res = res.substring(0, res.length() - 1);
                calc_res.setText(res.isEmpty() ? "0" : res);
            }
        });
        (calc_layout.findViewById(R.id.calc_btn_c)).setOnClickListener(v -> calc_res.setText("0"));
        //ok
        (calc_layout.findViewById(R.id.calc_btn_ok)).setOnClickListener(v -> {
            // OK parses the typed value and applies it to the given row, after the checks below.
            EditText calc_res1 = calc_layout.findViewById(R.id.txt_calc_res);
            double res = Double.parseDouble(calc_res1.getText().toString());
            if (!productId.isEmpty()) {
                // A zero amount is refused, and the dialog stays open.
                if (res == 0) {
                    Toast.makeText(CustomerOrderActivity.this, R.string.ricxvi_arascoria,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Unless orders may go below stock, a quantity above the product's stored amount
                // is refused.
                if (!isOrderMinus && res > anount) {
                    Toast.makeText(CustomerOrderActivity.this, R.string.mititebuli_nashti_agemateba_arsebul_nashts,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The row's amount is updated, then totals and stock offers are redone, since
                // quantity thresholds may now be met or lost.
                ProductProcessModel processModel = adapter.getRowData(pos);
                processModel.setAmount(res);
                adapter.refreshAdapter();
                getFullSumm();
                onOfferStocks();
            }
            dialog.dismiss();
        });
    }

    /**
     * Stored amount of the product in the open calculator, read as an integer from
     * products.amount.
     */
    int anount;

    /**
     * Appends the pressed key's text to the calculator value: "." only once, and a lone "0" is
     * replaced by a digit. For example, "0" then "5" gives "5", "12" then "3" gives "123", and "0"
     * then "." gives "0.".
     */
    public void CalcNumberClick(View view) {
        EditText calc_res = calc_layout.findViewById(R.id.txt_calc_res);
        String res1 = calc_res.getText().toString();
        String btn_text = ((Button) view).getText().toString();
        if (btn_text.contentEquals(".")) {
            if (!res1.contains(btn_text)) res1 += btn_text;
            else return;
        } else if (!res1.contentEquals("0"))
            res1 += btn_text;
        else
            res1 = btn_text;
        calc_res.setText(res1);
    }

    /**
     * Marks the current document as uploaded (status 1) and stores the server's id in fina_id.
     */
    private void onUpdateAfterSync(int syncID) {
        ContentValues data = new ContentValues();
        data.put("sync_status", 1);
        data.put("fina_id", syncID);
        GetDataManager().ExecuteUpdateSql("generaldocs", data,
                "_id=" + mGeneralId);
    }

    /**
     * Fetches the debt in the background and, on the main thread, warns when debt plus the current
     * net total exceeds the customer's limit. It only warns; the block happens in
     * OnCustomerOrderSave, which reads the mDebt stored here.
     */
    private void CheckCustomerLimit(long customerId) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            String debtS = syncModule.getCustomerDebt((int) customerId);
            double debtD = debtS != null ? Double.parseDouble(debtS) : 0;
            handler.post(() -> {
                progressDialog.dismiss();
                if (debtD > 0) {
                    mDebt = debtD;
                    String ffullsumS = (discountTxt.getTag().toString().contentEquals("0") ? summView : percFullView).getTag().toString();
                    double customerLimit = GetDataManager().getDoubleValue(
                            "SELECT climit FROM customers WHERE _id=" + customerId + " limit 1", null);
                    // For example, a debt of 700, a net of 400 and a limit of 1000 give 1100,
                    // which shows the warning.
                    if (customerLimit > 0 && debtD + Double.parseDouble(ffullsumS) > customerLimit) {
                        new AlertDialog.Builder(CustomerOrderActivity.this, R.style.FinaAlertDialog)
                                .setMessage(R.string.myidvelis_vali_gascda_limits)
                                .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                                .create().show();
                    }
                }
            });
        });
    }

    /**
     * Runs the debt-term check on a worker thread but waits for it with future.get on the calling
     * thread. The progress dialog is dismissed right after submitting, and any exception gives
     * null.
     */
    private Boolean CustomerLimitTermCheck(int customerId) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
        Future<Boolean> future = executor.submit(() -> syncModule.CustomerLimitTermCheck(customerId));
        progressDialog.dismiss();
        try {
            return future.get();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same blocking pattern for the staff daily limit; it returns a map with sold and limit, or
     * null on any exception.
     */
    private HashMap<String, Double> StaffDailyLimitCheck(int uid) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
        Future<HashMap<String, Double>> future = executor.submit(() -> syncModule.StaffDailyLimitCheck(uid));
        progressDialog.dismiss();
        try {
            return future.get();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Asks SyncModule whether the customer's debt is paid on time; if not, saving is disabled and
     * a message is shown.
     */
    private void CheckPaidAutomatization(long customerId) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            boolean paidCorrect = syncModule.checkOverdueDebt((int) customerId);
            handler.post(() -> {
                progressDialog.dismiss();
                if (!paidCorrect) {
                    disableSave = true;
                    Toast.makeText(getApplicationContext(),
                            R.string.myidvelis_davalianeba_vadagacilebulia, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Downloads the chosen store's product rests. On the main thread it writes each product's
     * amount in one transaction, and the first failed update ends it without committing. A null
     * list changes nothing.
     */
    private void GetProductFinalRest(String storeId) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, false);
        progressDialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            // Each entry carries the product id under "id" as a String and the rest under "amount"
            // as a Double.
            ArrayList<HashMap<String, Object>> remainsList = syncModule.getOrderStoreRest(storeId);
            handler.post(() -> {
                progressDialog.dismiss();
                if (remainsList != null) {
                    GetDataManager().m_DataBase.beginTransaction();
                    for (HashMap<String, Object> productT : remainsList) {
                        if (!GetDataManager().UpdateProductStoreAmounts((String) productT.get("id"),
                                (Double) productT.get("amount"))) {
                            GetDataManager().m_DataBase.endTransaction();
                            return;
                        }
                    }
                    GetDataManager().m_DataBase.setTransactionSuccessful();
                    GetDataManager().m_DataBase.endTransaction();
                }
            });
        });
    }

    /**
     * Sends the cart to the server for a rest check. If every cart amount is within the returned
     * rest, it saves and uploads. Otherwise it lists the products that exceed their rest, and a
     * null answer reports that rests could not be checked.
     */
    private void ChekOrderRest(ArrayList<HashMap<String, String>> cart) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            ArrayList<HashMap<String, String>> products = syncModule.SyncOrderRestCheck(cart);
            handler.post(() -> {
                Boolean chek = true;
                StringBuilder errorM = new StringBuilder();
                if (products != null) {
                    for (HashMap<String, String> item : products) {
                        for (HashMap<String, String> cartItem : cart) {
                            // The server's prod_id is matched to the cart's p_id; cart products
                            // absent from the answer are not compared.
                            if (Objects.requireNonNull(cartItem.get("p_id"))
                                    .contentEquals(Objects.requireNonNull(item.get("prod_id")))) {
                                if (Double.parseDouble(Objects.requireNonNull(cartItem.get("amount"))) >
                                        Double.parseDouble(Objects.requireNonNull(item.get("amount")))) {
                                    errorM.append("\n\r ");
                                    errorM.append(cartItem.get("name")).append(" -ის ნაშთი აღემატება რეალურ ნაშთს");
                                    chek = false;
                                }
                                // Only the first cart entry with the same product is compared for
                                // each server row.
                                break;
                            }
                        }
                    }
                    // All amounts fit, so the order is inserted (an edited uploaded one updated)
                    // and uploaded, and the sync finishes the screen.
                    if (chek) {
                        if (mFlowUpdate ? OnCustomerOrderUpdate(findViewById(R.id.btnCustomerOrderSaveUpdate)) : OnCustomerOrderSave())
                            OnSyncSingleCustomerOrder(mGeneralId);
                    } else {
                        // Drops the three-character separator that precedes the first product name.
                        errorM = new StringBuilder(errorM.substring(3));
                        Toast.makeText(getApplicationContext(), errorM.toString(), Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.nashtebi_ver_shemocmda),
                            Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Uploads one saved document in the background. The flow variant is used when an uploaded
     * document was edited. A positive server id marks the local row as synced; otherwise a failure
     * message is shown.
     */
    private void OnSyncSingleCustomerOrder(long invoiceID) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            int syncID = 0;
            if (!mFlowUpdate)
                syncID = syncModule.SyncSingleCustomerOrder((int) invoiceID);
            else syncID = syncModule.SyncSingleCustomerOrderFlow((int) invoiceID);
            int finalSyncID = syncID;
            handler.post(() -> {
                progressDialog.dismiss();
                // Only a positive id counts as success; 0 or less leaves sync_status unchanged.
                if (finalSyncID > 0) {
                    onUpdateAfterSync(finalSyncID);
                    Toast.makeText(CustomerOrderActivity.this, R.string.atvirtva_shesrulda,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CustomerOrderActivity.this, R.string.atvirtva_ver_shesrulda,
                            Toast.LENGTH_LONG).show();
                    // Even after a failed upload, a list caller gets RESULT_OK, since the order is
                    // already saved locally.
                    if (getIntent().getExtras() != null)
                        if (getIntent().getExtras().containsKey("fromlist"))
                            setResult(RESULT_OK, new Intent());
                }
                // The screen closes whether or not the upload succeeded.
                finish();
            });
        });
    }


}
