/*
 * Builds and edits a stock order between two stores. onCreate either loads a saved document named
 * by the "general_id" extra or starts a new one with stores taken from saved params. The product
 * lines live in ProductProcessAdapter. Lines come back from StoreOrderProductsActivity, quantities
 * change through a calculator dialog, and each change recomputes the total kept in summView's text
 * and tag. Saving writes one generaldocs row, one storeorders row and one productsflow row per
 * line inside one database transaction, and updating rewrites the same rows for mGeneralId. Store
 * selection and upload run on a single-thread executor and post their results back to the main
 * thread.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
 * The two store TextViews keep the chosen store id as an Integer tag, and onSave and onUpdate read
 * that tag back as a string.
 */
public class StoreOrderActivity extends FinaBaseActivity {
    TextView storeFromTxt;
    TextView storeToTxt;
    TextView summView;
    RecyclerView recyclerViewProductProcess;

    private ProductProcessAdapter adapter;
    /**
     * Holds rows loaded from a saved document or returned by the product picker. RefreshData hands
     * it to the adapter, and after that totals and saves read adapter.getData().
     */
    private List<ProductProcessModel> processData = new ArrayList<ProductProcessModel>();
    private DecimalFormat df;
    /**
     * Stores dates to the minute, so a save at 14:05:59 is written as 14:05.
     */
    private final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Id of the document on screen. setExistingData sets it, and so does onSave after its
     * generaldocs insert. onUpdate, upload and onUpdateAfterSync all address rows by it.
     */
    private int mGeneralId;
    /**
     * Number of decimal places from the "round" param. It builds the df pattern and is also passed
     * to the adapter.
     */
    int mSummRound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_order);
        //dasamrgvaleblebis raodenoba
        mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        // Grouping is turned off next, so a total such as 12345 is formatted without a thousands
        // separator. This matters because the formatted text is also stored as the storeorders
        // amount.
        df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound));
        df.setGroupingUsed(false);

        summView = findViewById(R.id.txt_FullSum);
        recyclerViewProductProcess = findViewById(R.id.recyclerViewProductProcess);

        // Both store panels contain a view with the same id, so txtStoreName is looked up inside
        // each container to get two separate TextViews.
        storeFromTxt = findViewById(R.id.store_from_fragment).findViewById(R.id.txtStoreName);
        storeToTxt = findViewById(R.id.store_to_fragment).findViewById(R.id.txtStoreName);
        setHeaderTitle(getString(R.string.axali_shekveta));
        // The adapter must exist before setExistingData or RefreshData run, because both use it.
        fillData();
        // An intent carrying "general_id" opens a saved order. Any other intent prepares a new
        // one.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {
            setExistingData();
        } else {
            String user_id = GetDataManager().GetParamValue("user");
            String store_id = GetDataManager().GetParamValue("storeID");
            // A non-empty "user" param fixes the source store to that id, and parseInt throws on a
            // non-numeric value. The listener for changing the source store is attached only in
            // this branch.
            if (!user_id.isEmpty()) {
                String querySelect = "select name from stores where _id=?";
                String user_name = GetDataManager().GetStringValue(querySelect, new String[]{user_id});
                storeFromTxt.setText(user_name);
                storeFromTxt.setTag(Integer.parseInt(user_id));
                View.OnClickListener onLinearLayoutListener = view -> {
                    Intent intent = new Intent(StoreOrderActivity.this, StoresListActivity.class);
                    storeFromResultLauncher.launch(intent);
                };
                findViewById(R.id.store_from_fragment).setOnClickListener(onLinearLayoutListener);

            } else {
                // With no "user" param, tag 0 marks that no store is chosen, and onSave still
                // writes it as "0".
                storeFromTxt.setText("");
                storeFromTxt.setTag(0);
            }
            // Only a single id in the comma-separated "storeID" param preselects the destination.
            // For example, "5" selects store 5 and fetches its stock, while "5,7" leaves the field
            // empty with tag 0.
            if (!store_id.isEmpty() && store_id.split(",").length == 1) {
                String actualStoreId = store_id.split(",")[0];
                String querySelect = "select name from stores where _id=?";
                String cont_name = GetDataManager().GetStringValue(querySelect, new String[]{actualStoreId});
                storeToTxt.setText(cont_name);
                storeToTxt.setTag(Integer.parseInt(actualStoreId));
                // Refreshes product stock amounts for this store in the background.
                GetProductFinalRest(actualStoreId);
            } else {
                storeToTxt.setText("");
                storeToTxt.setTag(0);
            }
            // The destination picker is launched with "all" set to "1", and its answer arrives in
            // storeToResultLauncher.
            View.OnClickListener onLinearLayoutListener = view -> {
                Intent intent = new Intent(StoreOrderActivity.this, StoresListActivity.class);
                intent.putExtra("all", "1");
                storeToResultLauncher.launch(intent);
            };
            findViewById(R.id.store_to_fragment).setOnClickListener(onLinearLayoutListener);
            // At this point processData is empty, so the list shows nothing and the total is zero.
            RefreshData();
        }
    }

    /**
     * Sets up the list and its adapter. Tapping a row opens a three-item menu: index 0 edits the
     * quantity, 1 deletes the row and 2 closes the menu.
     */
    private void fillData() {
        recyclerViewProductProcess.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerViewProductProcess.setLayoutManager(mLayoutManager);
        recyclerViewProductProcess.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductProcess.addItemDecoration(new DividerItemDecoration(recyclerViewProductProcess.getContext(), DividerItemDecoration.VERTICAL));

        adapter = new ProductProcessAdapter(new ArrayList<>(), mSummRound, (v, position) -> {
            ProductProcessModel datarow = adapter.getRowData(position);
            CharSequence[] items = {getString(R.string.raodenobis_shecvla), getString(R.string.cashla), getString(R.string.daxurva)};
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(StoreOrderActivity.this, R.style.FinaAlertDialog);
            alertDialog.setCancelable(true);
            alertDialog.setItems(items, (dialog, which) -> {
                switch (which) {
                    case 0: {
                        // Amount and product id are passed as strings. A non-empty id makes the
                        // calculator enforce the product's stock limit.
                        GetCalculator(String.valueOf(datarow.getAmount()), String.valueOf(datarow.getProductId()), position);
                    }
                    break;
                    case 1: {
                        StoreOrdersProductsDel(position);
                    }
                    break;
                    case 2: {
                        dialog.cancel();
                    }
                    break;
                }
            });
            alertDialog.create().show();
        });
        recyclerViewProductProcess.setAdapter(adapter);
    }

    /**
     * Pushes processData into the adapter and recomputes the total, so the shown sum always
     * follows the list.
     */
    private void RefreshData() {
        adapter.refreshData(processData);
        getFullSumm();
    }

    private void setExistingData() {
        // The extra is read through toString, so it works whether it was put as a string or a
        // number.
        int general_id = Functions.tryParse(getIntent().getExtras().get("general_id").toString());
        // The inner joins return rows only for a document that has a storeorders row and at least
        // one product line. Otherwise cursor.moveToFirst fails and nothing is filled in.
        Cursor cursor = GetDataManager().GetCursor("select t0._id,t0.cont_id,t2.name, t2.code,t1.product_id,t1.amount,t1.price,t0.sync_status, t0.user_id " +
                "from generaldocs as t0 " +
                "inner join productsflow as t1 on t1.general_id=t0._id " +
                "inner join products as t2 on t2._id=t1.product_id " +
                "inner join storeorders as t3 on t3.general_id=t0._id " +
                "where t0._id=" + general_id);
        // The header columns (id, user_id, cont_id, sync_status) repeat on every joined row, so
        // they are read once from the first row. The loop then turns each row into one product
        // line.
        if (cursor.moveToFirst()) {
            mGeneralId = cursor.getInt(0);
            long user_id = cursor.getLong(cursor.getColumnIndex("user_id"));
            String user_name = GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{String.valueOf(user_id)});
            long cont_id = cursor.getLong(cursor.getColumnIndex("cont_id"));
            String cont_name = GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{String.valueOf(cont_id)});
            int sync_status = cursor.getInt(cursor.getColumnIndex("sync_status"));
            do {
                ProductProcessModel model = new ProductProcessModel(0L,
                        cursor.getInt(cursor.getColumnIndex("product_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("code")),
                        cursor.getDouble(cursor.getColumnIndex("amount")),
                        cursor.getDouble(cursor.getColumnIndex("price")), false);
                processData.add(model);
            } while (cursor.moveToNext());
            // The list is shown before the store fields are filled, and the cursor is closed only
            // after every line has been read.
            RefreshData();
            cursor.close();
            storeToTxt.setText(cont_name);
            storeToTxt.setTag((int) cont_id);
            storeFromTxt.setText(user_name);
            storeFromTxt.setTag((int) user_id);
            Button btnSaveNew = findViewById(R.id.btnStoreOrderSaveUpdate);
            // A sync_status of 1 is the value onUpdateAfterSync writes after upload, and it hides
            // the button. Otherwise the button's tag is set to the id, which switches
            // btnStoreOrderSaveUpdate_Click to update mode.
            if (sync_status != 1) {
                btnSaveNew.setTag(general_id);
                btnSaveNew.setText(R.string.ganaxleba);
            } else {
                btnSaveNew.setVisibility(View.INVISIBLE);
            }
            getFullSumm();
            setIsClosing(true);
        } else {
            cursor.close();
        }

    }

    /**
     * An empty list is rejected. A null button tag means a new document: "yes" saves and then
     * uploads, and "no" only saves and closes. A tagged button updates the existing rows instead.
     */
    public void btnStoreOrderSaveUpdate_Click(View view) {
        if (adapter.getData().size() == 0) {
            Toast.makeText(this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_SHORT).show();
            return;
        }
        if (view.getTag() == null) {
            final AlertDialog.Builder alertDialog =
                    new AlertDialog.Builder(StoreOrderActivity.this, R.style.FinaAlertDialog);
            alertDialog.setMessage(R.string.tan_avtvirto)
                    .setCancelable(true)
                    .setPositiveButton(
                            R.string.diax,
                            (dialog, id) -> {
                                // onSave has just set mGeneralId to the new document's id, so the
                                // upload gets the row that was written.
                                if (onSave()) OnSyncSingleCustomerOrder(mGeneralId);
                            })
                    .setNegativeButton(
                            R.string.ara,
                            (dialog, id) -> {
                                if (onSave()) {
                                    // RESULT_OK is reported only when the screen was opened with
                                    // the "fromlist" extra.
                                    if (getIntent().getExtras() != null&&getIntent().getExtras().containsKey("fromlist")) {
                                        setResult(RESULT_OK, new Intent());
                                    }
                                    finish();
                                }
                            }).create().show();
        } else {
            if (onUpdate(view)) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    /**
     * Takes a new id from GetUniqueTableID and writes the header with sync_status "0", the
     * storeorders row and one productsflow row per line. A failed insert ends the transaction
     * without setTransactionSuccessful, so SQLite rolls back every earlier insert and the method
     * returns false.
     */
    private boolean onSave() {
        GetDataManager().m_DataBase.beginTransaction();
        ContentValues values = new ContentValues();
        int general_id = GetDataManager().GetUniqueTableID("generaldocs");
        String cust_id = storeFromTxt.getTag().toString();
        String stor_id = storeToTxt.getTag().toString();
        values.put("_id", general_id);
        values.put("tdate", formatter.format(new Date()));
        values.put("user_id", cust_id);
        values.put("cont_id", stor_id);
        String sync_status = "0";
        values.put("sync_status", sync_status);
        if (!GetDataManager().ExecuteInsertSql("generaldocs", values)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        mGeneralId = general_id;
        // shekvetis(movachi) insertebi
        values.clear();
        values.put("general_id", general_id);
        // The tag holds the df-formatted string set by getFullSumm, so the stored amount has
        // mSummRound decimals rather than the raw double.
        values.put("amount", summView.getTag().toString());
        values.put("store_name", storeToTxt.getText().toString());
        if (!GetDataManager().ExecuteInsertSql("storeorders", values)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        //shemosavali chanaceris insertebi
        for (ProductProcessModel product : adapter.getData()) {
            values.clear();
            values.put("product_id", String.valueOf(product.getProductId()));
            values.put("amount", product.getAmount());
            values.put("price", product.getPrice());
            values.put("general_id", general_id);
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
     * Rewrites the store ids and the total for mGeneralId. Then it deletes all productsflow rows
     * of the document and inserts the current lines, so removed lines disappear. tdate and
     * sync_status are left as they were. Any failure rolls back the whole transaction and returns
     * false.
     */
    private boolean onUpdate(View view) {
        ContentValues values = new ContentValues();
        String cust_id = storeFromTxt.getTag().toString();
        String stor_id = storeToTxt.getTag().toString();
        GetDataManager().m_DataBase.beginTransaction();
        values.put("user_id", cust_id);
        values.put("cont_id", stor_id);
        if (!GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + mGeneralId)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        values.clear();
        values.put("amount", summView.getTag().toString());
        values.put("store_name", storeToTxt.getText().toString());
        if (!GetDataManager().ExecuteUpdateSql("storeorders", values, "general_id=" + mGeneralId)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // The delete must come before the inserts, otherwise every update would add a second copy
        // of the lines.
        if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(mGeneralId)})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        for (ProductProcessModel product : adapter.getData()) {
            values.clear();
            values.put("product_id", String.valueOf(product.getProductId()));
            values.put("amount", product.getAmount());
            values.put("price", product.getPrice());
            values.put("general_id", mGeneralId);
            if (!GetDataManager().ExecuteInsertSql("productsflow", values)) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    //shekvetis jami
    public void getFullSumm() {
        // Adds getSum of each adapter line. For example, line sums of 2.5 and 1.25 give 3.75,
        // which is formatted with df into both the label text and the tag that saves read.
        Double summ = 0.0;
        for (ProductProcessModel item : adapter.getData()) {
            summ += item.getSum();
        }
        summView.setText(df.format(summ));
        summView.setTag(df.format(summ));
        // A non-zero total calls setIsClosing(false), while a zero total leaves that flag as it
        // was.
        if (summ != 0)
            setIsClosing(false);

    }

    /**
     * The picker returns a "name" string and a long "id". The id is narrowed to int for the tag,
     * with 0 if missing, and stock is then fetched for the picked store.
     */
    ActivityResultLauncher<Intent> storeFromResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A picker closed without data leaves the current selection as it is.
                if (result.getData() != null) {
                    storeFromTxt.setText(result.getData().getStringExtra("name"));
                    storeFromTxt.setTag((int) result.getData().getLongExtra("id", 0));
                    GetProductFinalRest(storeFromTxt.getTag().toString());
                }
            });

    ActivityResultLauncher<Intent> storeToResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Same handling as the source picker, applied to the destination field.
                if (result.getData() != null) {
                    storeToTxt.setText(result.getData().getStringExtra("name"));
                    storeToTxt.setTag((int) result.getData().getLongExtra("id", 0));
                    GetProductFinalRest(storeToTxt.getTag().toString());
                }
            });

    //shemosavali chanaceris washla
    private void StoreOrdersProductsDel(int position) {
        // After confirmation, removes the row at the tapped position, redraws the list and
        // recomputes the total.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(StoreOrderActivity.this, R.style.FinaAlertDialog);
        alertDialog.setMessage(R.string.caishalos_axnishnuli_chanaceri)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.diax), (dialog, id) -> {
                    adapter.removeItem(position);
                    adapter.refreshAdapter();
                    getFullSumm();
                    getFullSumm();
                })
                .setNegativeButton(R.string.ara, (dialog, id) -> dialog.cancel()).create().show();

    }

    //daematos axali chanaceri
    ActivityResultLauncher<Intent> productsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The returned list replaces processData entirely rather than being appended to
                // it.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    processData = adapter.toClassArray((ArrayList<HashMap<String, String>>)
                            result.getData().getExtras().get("data"));
                    RefreshData();
                }
            });

    private void onAddProducts() {
        // The picker receives the current lines as a hash array in "cur_array", with "CONTR_ID"
        // set to "0".
        Intent intent = new Intent(this, StoreOrderProductsActivity.class);
        intent.putExtra("CONTR_ID", "0");
        intent.putExtra("cur_array", adapter.toHashArray());
        productsResultLauncher.launch(intent);
    }

    public void img_btn_ProductsAdd_Click(View view) {
        onAddProducts();
    }

    public View calc_layout;
    /**
     * Stock amount of the product whose calculator is open. The OK handler uses it as the upper
     * limit.
     */
    int anount;

    /**
     * Inflates the calculator into a dialog prefilled with the current quantity. OK parses the
     * value, checks it against the stock limit and writes it back to the row at the given
     * position.
     */
    private void GetCalculator(String amount, String id, int position) {
        calc_layout = (((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.calculator, (ViewGroup) findViewById(R.id.calc_layout), true));
        AlertDialog.Builder dialog = new AlertDialog.Builder(StoreOrderActivity.this, R.style.FinaAlertDialog);
        dialog.setView(calc_layout);

        AlertDialog alertDialogCust = dialog.create();
        alertDialogCust.show();
        EditText editText = calc_layout.findViewById(R.id.txt_calc_res);
        editText.setText(amount);
        if (id.isEmpty()) {
            calc_layout.findViewById(R.id.calcAmountTitlelayout).setVisibility(View.GONE);
        } else {
            // The limit comes from products.amount and is also displayed. For example, a stock of
            // 10 accepts 1 to 10.
            anount = GetDataManager().GetIntegerValue("select amount from products where _id=? limit 1", new String[]{id});
            ((TextView) calc_layout.findViewById(R.id.txt_calc_amountCount)).setText(String.valueOf(anount));
        }
        Button btnClose = calc_layout.findViewById(R.id.calc_btn_close);
        btnClose.setOnClickListener(view -> alertDialogCust.dismiss());
        Button btnRem = calc_layout.findViewById(R.id.calc_btn_clear);
        btnRem.setOnClickListener(view -> {
            String str = editText.getText().toString();
            if (!str.isEmpty()) {
                // Backspace removes the last character. Removing the only digit leaves "0" rather
                // than an empty field, which keeps the parse on OK from getting an empty string.
                str = str.substring(0, str.length() - 1);
                editText.setText(str.isEmpty() ? "0" : str);
            }
        });
        Button btnC = calc_layout.findViewById(R.id.calc_btn_c);
        btnC.setOnClickListener(v -> editText.setText("0"));
        Button btnOk = calc_layout.findViewById(R.id.calc_btn_ok);
        btnOk.setOnClickListener(v -> {
            EditText editText1 = calc_layout.findViewById(R.id.txt_calc_res);
            // The value is parsed as a number and taken as an integer. A field holding only a
            // decimal point would throw here, which is why CalcNumberClick rejects "." keys.
            int amount1 = (int) Double.parseDouble(editText1.getText().toString());
            // With an empty id the checks and the row update are skipped, and OK only closes the
            // dialog.
            if (!id.isEmpty()) {
                // invalid amounts keep the calculator open
                if (amount1 == 0) {
                    Toast.makeText(StoreOrderActivity.this, R.string.ricxvi_arascoria, Toast.LENGTH_LONG).show();
                    return;
                }
                // For example, with anount 10, entering 12 shows a toast and keeps the dialog
                // open, while entering 7 sets the line amount to 7.0 and refreshes the total.
                if (amount1 > anount) {
                    Toast.makeText(StoreOrderActivity.this, R.string.mititebuli_nashti_agemateba_arsebul_nashts, Toast.LENGTH_LONG).show();
                    return;
                }
                adapter.getRowData(position).setAmount((double) amount1);
                adapter.refreshAdapter();
                getFullSumm();
            }
            alertDialogCust.dismiss();
        });
    }

    /**
     * Digit keys append to the field. A lone "0" is replaced by the first digit, so "0" then 5
     * gives "5", and a further 3 gives "53". The "." key never changes the field.
     */
    public void CalcNumberClick(View view) {
        EditText editText = calc_layout.findViewById(R.id.txt_calc_res);
        if (editText.getText().toString().contentEquals("0") && !((Button) view).getText().toString().contentEquals(".")) {
            editText.setText(((Button) view).getText().toString());
        } else {
            if (((Button) view).getText().toString().contentEquals(".")) {
                return;
            }
            editText.setText(editText.getText().toString() + ((Button) view).getText().toString());
        }
    }

    /**
     * Marks the document as uploaded, after which setExistingData hides the save button for it.
     */
    private void onUpdateAfterSync() {
        ContentValues values = new ContentValues();
        values.put("sync_status", 1);
        GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + mGeneralId);
    }

    /**
     * Fetches store stock through SyncModule on a background thread, then writes the amounts on
     * the main thread in one transaction. The first failed update ends the transaction without
     * success, rolling back rows already written. A null result changes nothing.
     */
    private void GetProductFinalRest(String customerId) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(
                () -> {
                    SyncModule module = new SyncModule(GetDataManager(), getApplicationContext());
                    ArrayList<HashMap<String, Object>> jsonArray = module.getOrderStoreRest(customerId);
                    // The database writes are posted to the main thread through the handler, not
                    // run on the worker.
                    handler.post(() -> {
                        if (jsonArray != null) {
                            GetDataManager().m_DataBase.beginTransaction();
                            for (HashMap<String, Object> row : jsonArray) {
                                // Each row must carry "id" as a String and "amount" as a Double,
                                // or the casts throw.
                                if (!GetDataManager().UpdateProductStoreAmounts((String) row.get("id"), (Double) row.get("amount"))) {
                                    GetDataManager().m_DataBase.endTransaction();
                                    return;
                                }
                            }
                            GetDataManager().m_DataBase.setTransactionSuccessful();
                            GetDataManager().m_DataBase.endTransaction();
                        }
                    });
                });
        // shutdown does not cancel the submitted task. It lets that task finish and then stops the
        // thread.
        executorService.shutdown();
    }

    /**
     * Shows a progress dialog, uploads the order on a background thread, then on the main thread
     * dismisses the dialog, shows a toast and finishes either way. Only a successful upload sets
     * sync_status to 1, so a failed one leaves the document editable later.
     */
    private void OnSyncSingleCustomerOrder(int id) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final AlertDialog pDialog = DialogsForAll.getProgressDialog(this, true);
        pDialog.show();
        executorService.execute(
                () -> {
                    SyncModule module = new SyncModule(GetDataManager(), getApplicationContext());
                    boolean resultSync = module.SyncSingleStoreOrder(id);
                    handler.post(() -> {
                        pDialog.dismiss();
                        if (resultSync) {
                            Toast.makeText(StoreOrderActivity.this, R.string.atvirtva_shesrulda, Toast.LENGTH_SHORT).show();
                            onUpdateAfterSync();
                            if (getIntent().getExtras() != null&&getIntent().getExtras().containsKey("fromlist"))
                                setResult(RESULT_OK, new Intent());
                            finish();
                        } else {
                            Toast.makeText(StoreOrderActivity.this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_SHORT).show();
                            if (getIntent().getExtras() != null&&getIntent().getExtras().containsKey("fromlist"))
                                setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    });
                });
        executorService.shutdown();
    }

}
