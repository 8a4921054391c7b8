/*
 * Builds a stock transfer between two stores, either as a new document or by reopening a saved
 * one. The screen holds a source store, a destination store, a list of product lines with amounts
 * and prices, and a running total. onCreate reads the rounding parameter and prepares the list
 * with fillData. It then either loads a saved document named by the "general_id" extra, or picks
 * default stores from parameters and refreshes local stock rests for the source store from a
 * remote call. Store and product pickers report back through activity result launchers, which
 * update the store views' tags (store ids) and the adapter's lines. Saving writes generaldocs,
 * productsmove, productsflow and productsout_rest rows in one database transaction, and can then
 * send the new document on a background thread, marking it as synced when the send succeeds.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.content.ContentValues;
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
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ProductProcessModel;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class ProductMoveActivity extends FinaBaseActivity {

    /**
     * Number of decimal places taken from the "round" parameter; it drives both the total's
     * DecimalFormat and the adapter's own display.
     */
    int mSummRound;

    /**
     * Id of the generaldocs row created by onProductMoveSave; SendProductMove and
     * onUpdateAfterSync read it, so a save must succeed before either runs.
     */
    private int mGeneralId;

    /**
     * View inflated by the latest GetCalculator call; CalcNumberClick looks up the result field
     * inside it, so it is only usable once a calculator has been opened.
     */
    public View calc_layout;
    /**
     * Lines loaded from the database or returned by the product picker; RefreshData pushes them
     * into the adapter.
     */
    private List<ProductProcessModel> processData = new ArrayList<>();
    private ProductProcessAdapter adapter;

    /**
     * summView's tag holds the formatted total that save and update store as the move amount; each
     * store view's tag holds the store id as an Integer, with 0 meaning no store chosen.
     */
    TextView summView,storeFromTxt,storeToTxt ;
    /**
     * Minute-precision timestamp written to generaldocs.tdate when a new move is saved.
     */
    private final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Grouping is turned off in onCreate so the formatted total has no thousands separators, since
     * the same string is stored as the move amount.
     */
    private DecimalFormat df;
    RecyclerView recyclerViewProductProcess;
    /**
     * Stock amount of the product whose calculator is open; set in GetCalculator and used as the
     * upper bound in its OK handler.
     */
    int anount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.productsmove);

        mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound));
        df.setGroupingUsed(false);
        summView = findViewById(R.id.txt_FullSum);
        recyclerViewProductProcess = findViewById(R.id.recyclerViewProductProcess);



        // Both store fragments contain a view with the same txtStoreName id, so each lookup is
        // scoped to its own fragment container.
        storeFromTxt = findViewById(R.id.store_from_fragment).findViewById(R.id.txtStoreName);
        storeToTxt =  findViewById(R.id.store_to_fragment).findViewById(R.id.txtStoreName);


        setHeaderTitle(getString(R.string.axali_gadatana));
        // The adapter must exist before setExistingData runs, because that path calls RefreshData
        // on it.
        fillData();

        // A "general_id" extra reopens a saved document; in that branch no store click listeners
        // are attached, so the stores cannot be changed.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {
            setExistingData();
        }
        else {

            // The storeID parameter may list several ids separated by commas; defaults are filled
            // only when it holds exactly one, e.g. "5" fills the stores while "5,7" clears both.
            String storeIDString = GetDataManager().GetParamValue("storeID");

            String allStore = "1";
            if (storeIDString.split(",").length == 1) {
                String storeId = storeIDString.split(",")[0];

                String storeReal = GetDataManager().GetStringValue("select name from stores where _id=?", new String[] { storeId });
                // The "user" parameter is also looked up as a store id and used as the second
                // store.
                String storeUser = GetDataManager().GetStringValue("select name from stores where _id=?", new String[] { GetDataManager().GetParamValue("user") });
                String companyCode = GetDataManager().getCompanyCode();

                // For these two company codes the direction is reversed, so the user store becomes
                // the source and the configured store the destination. The source picker is then
                // opened with "all" set to "0".
                if (!Objects.equals(companyCode, "402050819") && !Objects.equals(companyCode, "404507173")) {
                    allStore = "1";
                    storeFromTxt.setText(storeReal);
                    // After either branch the stock rests for whichever store ended up as the
                    // source are fetched.
                    storeFromTxt.setTag(Integer.parseInt(storeId));

                    storeToTxt.setText(storeUser);
                    storeToTxt.setTag(Integer.parseInt(GetDataManager().GetParamValue("user")));
                } else {
                    allStore = "0";
                    storeFromTxt.setText(storeUser);
                    storeFromTxt.setTag(Integer.parseInt(GetDataManager().GetParamValue("user")));

                    storeToTxt.setText(storeReal);
                    storeToTxt.setTag(Integer.parseInt(storeId));
                }
                // product final
                GetProductFinalRest(storeFromTxt.getTag().toString());
            } else {
                // With several configured stores both sides start unset, and tag 0 makes the save
                // click ask the user to pick a store.
                storeFromTxt.setText("");
                storeFromTxt.setTag(0);
                storeToTxt.setText("");
                storeToTxt.setTag(0);

            }
            // The click lambda needs an effectively final copy of the flag.
            String finalAllStore = allStore;
            // Only the source picker gets the computed "all" flag; the destination picker always
            // passes "1".
            findViewById(R.id.store_from_fragment).setOnClickListener(v -> {
                Intent myIntent = new Intent(this, StoresListActivity.class);
                myIntent.putExtra("fromMove", "1");
                myIntent.putExtra("all", finalAllStore);
                storeFromResultLauncher.launch(myIntent);
            });
            findViewById(R.id.store_to_fragment).setOnClickListener(v -> {
                Intent myIntent = new Intent(this, StoresListActivity.class);
                myIntent.putExtra("all", "1");
                myIntent.putExtra("fromMove", "1");
                storeToResultLauncher.launch(myIntent);
            });


        }
    }

    /**
     * Sets up the list with an empty adapter. Tapping a row opens a three-item menu whose
     * positions map to the switch cases below: change amount, delete and close.
     */
    private void fillData() {
        recyclerViewProductProcess.setHasFixedSize(true);
        recyclerViewProductProcess.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProductProcess.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductProcess.addItemDecoration(new DividerItemDecoration(recyclerViewProductProcess.getContext(), DividerItemDecoration.VERTICAL));

        adapter = new ProductProcessAdapter(new ArrayList<>(), mSummRound, (view, i) -> {
            ProductProcessModel model = adapter.getRowData(i);
            CharSequence[] items = new CharSequence[]{
                    getString(R.string.raodenobis_shecvla),
                    getString(R.string.cashla),
                    getString(R.string.daxurva)

            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            builder.setItems(items, (dialog, item) -> {
                switch (item) {
                    case 0:


                        // The product id is passed, so the calculator shows that product's stock
                        // and caps the new amount at it.
                        GetCalculator(String.valueOf(model.getAmount()), String.valueOf(model.getProductId()), i);
                        break;
                    case 1:

                        ProductMoveProductsDel(i);
                        break;
                    case 2:
                        dialog.cancel();
                        break;
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        });
        recyclerViewProductProcess.setAdapter(adapter);
    }

    /**
     * Loads a saved move with inner joins across generaldocs, productsflow, products and
     * productsmove, which return one row per product line. Header columns repeat on every row, so
     * they are read once from the first row. A document with no flow lines or no productsmove row
     * yields no rows, and the screen stays empty.
     */
    private void setExistingData() {
        Integer moveId = Functions.tryParse(getIntent().getExtras().get("general_id").toString());

        String select = "select t0._id,t0.cont_id,t2.name, t2.code, t1.product_id,t1.amount,t1.price,t0.sync_status,t0.user_id from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join productsmove as t3 on t3.general_id=t0._id where t0._id=" + moveId;
        Cursor mCursor = GetDataManager().GetCursor(select);
        if (mCursor.moveToFirst()) {


            // user_id holds the destination store and cont_id the source store, which is how
            // onProductMoveSave writes them.
            long user_id = mCursor.getLong(mCursor.getColumnIndex("user_id"));
            String store_to = GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{String
                    .valueOf(user_id)});

            long cont_id = mCursor.getLong(mCursor.getColumnIndex("cont_id"));
            String store_from = GetDataManager().GetStringValue("select name from stores where _id=?", new String[]{String
                    .valueOf(cont_id)});

            int sync_status = mCursor.getInt(mCursor.getColumnIndex("sync_status"));

            do {
                String mName = mCursor.getString(mCursor.getColumnIndex("name"));
                String mCode = mCursor.getString(mCursor.getColumnIndex("code"));
                Double mAmount = mCursor.getDouble(mCursor.getColumnIndex("amount"));
                Double mPrice = mCursor.getDouble(mCursor.getColumnIndex("price"));
                processData.add(new ProductProcessModel(moveId, mCursor.getInt(mCursor.getColumnIndex("product_id")), mName, mCode, mAmount, mPrice, false));

            } while (mCursor.moveToNext());
            // Pushes the loaded lines into the adapter and recomputes the total before the cursor
            // is closed.
            RefreshData();
            mCursor.close();

            storeFromTxt.setText(store_from);
            storeFromTxt.setTag((int) cont_id);

            storeToTxt.setText(store_to);
            storeToTxt.setTag((int) user_id);


            Button btnSave = findViewById(R.id.btnProductMoveSaveUpdate);
            // sync_status 1 is what onUpdateAfterSync sets after a successful send; such documents
            // get their save button hidden. Otherwise the button's tag makes the save click take
            // the update path.
            if (sync_status != 1) {
                // the tag carries the document id used when updating
                btnSave.setTag(moveId);
                btnSave.setText(R.string.ganaxleba);
            } else btnSave.setVisibility(View.INVISIBLE);
            getFullSumm();
            // This runs after getFullSumm, so it overrides the false that getFullSumm sets for a
            // non-zero total.
            setIsClosing(true);
        } else mCursor.close();

    }

    private void RefreshData() {
        adapter.refreshData(processData);
        getFullSumm();
    }


    /**
     * Adds getSum of every adapter line and formats the result with df. For example, lines summing
     * 10.0 and 5.5 give 15.5 before formatting. The same string goes to both text and tag, because
     * the tag is what gets saved. Only a non-zero total calls setIsClosing(false); a zero total
     * leaves the flag as it was.
     */
    public void getFullSumm() {

        Double mFullSumm = 0d;
        for (ProductProcessModel a : adapter.getData()) {
            mFullSumm += a.getSum();
        }
        summView.setText(df.format(mFullSumm));
        summView.setTag((df.format(mFullSumm)));
        if (mFullSumm != 0) {
            setIsClosing(false);
        }
    }

    /**
     * Deletion is confirmed first; the row is removed from the adapter's data and the total is
     * recomputed.
     */
    private void ProductMoveProductsDel(int mPos) {
        new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setMessage(R.string.caishalos_axnishnuli_chanaceri)
                .setCancelable(true)

                .setPositiveButton(R.string.diax, (dialog, id) -> {
                    adapter.removeItem(mPos);
                    adapter.refreshAdapter();
                    getFullSumm();
                    getFullSumm();
                })
                .setNegativeButton(R.string.ara, (dialog, id) -> dialog.cancel())
                .create()
                .show();
    }

    /**
     * Checks run in order: an empty list, then an unset store (tag 0), then identical source and
     * destination, which is refused. Tags are compared as strings, so Integer 5 and Integer 5
     * count as the same store. A null button tag means a new document; a tag holding a document id
     * means an update.
     */
    public void btnProductMoveSaveUpdate_Click(View v) {
        if (adapter.getData().size() == 0)
            Toast.makeText(this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_SHORT).show();
        else if (storeFromTxt.getTag().equals(0) || storeToTxt.getTag().equals(0))
            Toast.makeText(this, R.string.airchiet_sawyobi, Toast.LENGTH_SHORT).show();
        else if (!storeFromTxt.getTag().toString().contentEquals(storeToTxt.getTag().toString())) {
            if (v.getTag() == null) {

                new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                        .setMessage(R.string.tan_avtvirto)
                        .setCancelable(true)
                        .setPositiveButton(R.string.diax, (dialog, id) -> {
                            // The send only runs after a successful save, because it reads
                            // mGeneralId, which the save sets.
                            boolean mSaved = onProductMoveSave();
                            if (mSaved) SendProductMove();
                        })
                        .setNegativeButton(R.string.ara, (dialog, id) -> {
                            boolean mSaved = onProductMoveSave();
                            if (mSaved) {
                                // RESULT_OK is returned only when the screen was opened with
                                // "fromlist", so that caller can reload.
                                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist"))
                                    setResult(RESULT_OK, new Intent());
                                finish();
                            }
                        })
                        .create()
                        .show();
            } else {
                boolean mEdited = onProductMoveUpdate(v);
                if (mEdited) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            }
        } else
            Toast.makeText(this, R.string.gadatana_akrdzalulia, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the whole move inside one transaction. Ending the transaction without
     * setTransactionSuccessful rolls back every earlier insert, so each failure branch leaves
     * nothing behind. The order is: the generaldocs header, then the productsmove row pointing at
     * it, then for each line a productsflow row and a productsout_rest row.
     */
    private boolean onProductMoveSave() {
        GetDataManager().m_DataBase.beginTransaction();
        ContentValues values = new ContentValues();
        int moveId;

        int mId = GetDataManager().GetUniqueTableID("generaldocs");
        // moveTo holds the source store id and goes to cont_id; moveUser holds the destination id
        // and goes to user_id.
        String moveTo = storeFromTxt.getTag().toString();
        String moveUser = storeToTxt.getTag().toString();
        values.put("_id", mId);
        values.put("tdate", formatter.format(new Date()));
        values.put("user_id", moveUser);
        values.put("cont_id", moveTo);
        values.put("sync_status", "0");

        boolean mRet = GetDataManager().ExecuteInsertSql("generaldocs", values);
        if (!mRet) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        } else mGeneralId = mId;
        moveId = GetDataManager().GetUniqueTableID("productsmove");
        values.clear();
        values.put("_id", moveId);
        values.put("general_id", mId);
        // The amount is the string getFullSumm last placed in summView's tag.
        values.put("amount", summView.getTag().toString());
        // The destination is stored by name, taken from the view text rather than the id.
        values.put("to_store", storeToTxt.getText().toString());

        boolean mMovRet = GetDataManager().ExecuteInsertSql("productsmove", values);
        if (!mMovRet) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        for (ProductProcessModel mName : adapter.getData()) {

                values.clear();
                values.put("product_id", String.valueOf(mName.getProductId()));
                values.put("amount", mName.getAmount());
                values.put("price", mName.getPrice());
                values.put("general_id", mGeneralId);

                boolean mSerRet = GetDataManager().ExecuteInsertSql("productsflow", values);
                if (!mSerRet) {
                    GetDataManager().m_DataBase.endTransaction();
                    return false;
                }
            // set product rest amount
            values.clear();
            // Rest rows point at the productsmove id through out_id, with operation 2.
            // onProductMoveUpdate deletes them by that same pair.
            values.put("cur_amount", mName.getAmount());
            values.put("product_id", String.valueOf(mName.getProductId()));
            values.put("out_id", moveId);
            values.put("operation", 2);


            // With insert set to true, setProductsAmountRest ignores its id argument.
            boolean mAmountRet = setProductsAmountRest(moveId, values,true);
            if (!mAmountRet) {
                GetDataManager().m_DataBase.endTransaction();

                return false;
            }

        }
        // Commits only after every line and its rest row have been inserted.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * The button tag holds the generaldocs id. The header stores and the productsmove total and
     * destination are updated in place. All productsflow and productsout_rest rows for the move
     * are then deleted and rebuilt from the adapter, inside one transaction.
     */
    private boolean onProductMoveUpdate(View v) {
        int moveId = Integer.parseInt(v.getTag().toString());
        ContentValues values = new ContentValues();

        String moveTo = storeFromTxt.getTag().toString();
        String moveUser = storeToTxt.getTag().toString();

        GetDataManager().m_DataBase.beginTransaction();

        values.put("user_id", moveUser);
        values.put("cont_id", moveTo);
        boolean mRet = GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + moveId);
        if (!mRet) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        values.clear();
        values.put("to_store", storeToTxt.getText().toString());
        values.put("amount", summView.getTag().toString());
        boolean mMoveRet = GetDataManager().ExecuteUpdateSql("productsmove", values, "general_id=" + moveId);
        if (!mMoveRet) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // Rest rows are keyed on the productsmove id, which is distinct from the generaldocs id,
        // so it is looked up here.
        int mmoveId =  GetDataManager().GetIntegerValue("select _id from productsmove where general_id=?", new String[] {String.valueOf(moveId)});
        // Flow lines and their rest rows are replaced wholesale rather than diffed. The delete and the re-inserts
        // share one transaction, so a failure restores the old lines.
        boolean DelFlowRet = GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[] {String.valueOf(moveId)})
                && GetDataManager().ExecuteDeleteSql("productsout_rest", "out_id=? and operation=?", new String[] {String.valueOf(mmoveId), "2"});
        // Any failed delete ends the transaction uncommitted, so the header updates above roll
        // back as well.
        if (!DelFlowRet) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        for (ProductProcessModel mName : adapter.getData()) {

            values.clear();
            values.put("product_id", String.valueOf(mName.getProductId()));
            values.put("amount", mName.getAmount());
            values.put("price", mName.getPrice());
            values.put("general_id", moveId);

            boolean mSerRet = GetDataManager().ExecuteInsertSql("productsflow", values);
            if (!mSerRet) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
            // set product rest amount
            values.clear();
            values.put("cur_amount", mName.getAmount());
            values.put("product_id", String.valueOf(mName.getProductId()));
            values.put("out_id", mmoveId);
            values.put("operation", 2);


            // insert is true, so the moveId argument is not used.
            boolean mAmountRet = setProductsAmountRest(moveId, values,true);
            if (!mAmountRet) {
                GetDataManager().m_DataBase.endTransaction();

                return false;
            }

        }
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * Shows a progress dialog, runs SyncSingleProductMove on a single-thread executor and posts
     * the outcome back to the main thread. A null or blank result means failure. A result ending
     * in "." is shown as a message, and the document stays unsynced. Any other result counts as
     * success and is stored as the wabel_num. For example, "12345" is stored, while "Error." is
     * only shown. The activity finishes in every case.
     */
    private void SendProductMove() {

        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        androidx.appcompat.app.AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(),  ProductMoveActivity.this);

            String syncResult = syncModule.SyncSingleProductMove(mGeneralId);

            handler.post(() -> {
                progressDialog.dismiss();
                if (syncResult != null && !syncResult.trim().isEmpty()) {
                    if (syncResult.trim().endsWith(".")) {
                        Toast.makeText(this, syncResult, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
                        onUpdateAfterSync(syncResult);
                    }
                } else {
                    Toast.makeText(this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist"))
                    setResult(RESULT_OK, new Intent());
                finish();
            });
        });
        // shutdown lets the queued send finish and then releases the thread; no further tasks are
        // accepted.
        executor.shutdown();
    }

    /**
     * Marks the saved document as sent, which makes a later reopen hide its save button, and
     * stores the trimmed result on the productsmove row. The update results are not checked.
     */
    private void onUpdateAfterSync(String syncResult) {
        ContentValues values = new ContentValues();
        values.put("sync_status", 1);
        GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + mGeneralId);
        // The only caller passes a non-blank result, so this branch always runs from there.
        if (!syncResult.isEmpty()) {
            values.clear();
            values.put("wabel_num", syncResult.trim());
            GetDataManager().ExecuteUpdateSql("productsmove", values, "general_id=" + mGeneralId);
        }
    }

    /**
     * insert adds a new productsout_rest row; otherwise rows matching out_id and operation 2 are
     * updated. Both callers pass true.
     */
    private boolean setProductsAmountRest(int orderId, ContentValues values, boolean insert) {

        if (insert)
            return GetDataManager().ExecuteInsertSql("productsout_rest", values);
        else {

            return GetDataManager().ExecuteUpdateSql("productsout_rest", values,
                    "out_id=" + orderId + " and operation=2");
        }
    }



    /**
     * Click handler that opens the product picker.
     */
    public void img_btn_ProductMoveAdd_Click(View v) {
        onAddProducts();
    }




    /**
     * The picker gets the current lines in cur_array, and its result replaces the whole line list.
     */
    private void onAddProducts() {
        String moveTo = storeFromTxt.getTag().toString();
        String moveUser = GetDataManager().GetParamValue("user");

        Intent workerAdd = new Intent(this, ProductsListActivity.class);
        // ORDER is "1" when the source store id equals the "user" parameter, e.g. source 5 with
        // user "5", and "2" otherwise.
        workerAdd.putExtra("ORDER", moveTo.contentEquals(moveUser) ? "1" : "2");
        workerAdd.putExtra("CONTR_ID", "0");
        workerAdd.putExtra("cur_array", adapter.toHashArray());

        productsResultLauncher.launch(workerAdd);
    }

    /**
     * Applies a chosen source store whenever data comes back; the result code is not checked. The
     * long id is cast to int to match the Integer tags compared on save. Changing the source
     * refetches its stock rests.
     */
    ActivityResultLauncher<Intent> storeFromResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getData() != null) {

                    storeFromTxt.setText(result.getData().getStringExtra("name"));
                    storeFromTxt.setTag((int) result.getData().getLongExtra("id", 0));
                    GetProductFinalRest(storeFromTxt.getTag().toString());
                }
            });
    /**
     * Same as the source picker, but without a rest fetch; only the source store triggers one.
     */
    ActivityResultLauncher<Intent> storeToResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getData() != null) {

                    storeToTxt.setText(result.getData().getStringExtra("name"));
                    storeToTxt.setTag((int) result.getData().getLongExtra("id", 0));
                }
            });

    /**
     * Requires RESULT_OK and data. The "data" list is converted into models and replaces
     * processData entirely.
     */
    ActivityResultLauncher<Intent> productsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    if (result.getData() != null) {
                        processData = adapter.toClassArray((ArrayList) result.getData().getExtras().get("data"));
                        RefreshData();
                    }
                }
            });


    /**
     * Fetches per-product rests for the given store off the main thread. It then writes them on
     * the main thread in one transaction, so any failed update rolls back all of them. A null list
     * writes nothing. Each map must carry a String "id" and a Double "amount", or the casts throw.
     */
    private void GetProductFinalRest(String param) {

        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            SyncModule syncModule = new SyncModule((GetDataManager()), getApplicationContext());
            ArrayList prodArray = syncModule.getOrderStoreRest(param);

            handler.post(() -> {
                if (prodArray != null) {

                    GetDataManager().m_DataBase.beginTransaction();
                    for (HashMap h : (ArrayList<HashMap>) prodArray) {
                        boolean avalUpd = GetDataManager().UpdateProductStoreAmounts(
                                (String) h.get("id"),
                                (Double) h.get("amount")
                        );
                        if (!avalUpd) {
                            GetDataManager().m_DataBase.endTransaction();
                            // Returning without setTransactionSuccessful discards the updates
                            // already made in this batch.
                            return;
                        }
                    }
                    GetDataManager().m_DataBase.setTransactionSuccessful();
                    GetDataManager().m_DataBase.endTransaction();

                }
            });
        });
        executor.shutdown();

    }
    /**
     * Shows a calculator dialog seeded with def. When prodId is non-empty, it loads that product's
     * stock into anount and displays it. Otherwise the stock row is hidden and OK simply closes
     * the dialog. OK rejects zero and any amount above anount; an accepted amount is written to
     * the row, and the list and total are refreshed.
     */
    private void GetCalculator(String def, String prodId, int position) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        calc_layout = inflater.inflate(R.layout.calculator, (ViewGroup) findViewById(R.id.calc_layout), true);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        mBuilder.setView(calc_layout);
        final AlertDialog alertDialog = mBuilder.create();
        alertDialog.show();

        final EditText txtRes = calc_layout.findViewById(R.id.txt_calc_res);
        txtRes.setText(def);

        if (!prodId.isEmpty()){
            TextView txtcalc_amount = calc_layout.findViewById(R.id.txt_calc_amountCount);
            // The stock cap comes from products.amount, read as an integer and kept in the field
            // for the OK handler.
            anount = GetDataManager().GetIntegerValue("select amount from products where _id=? limit 1", new String[]{prodId});
            txtcalc_amount.setText(String.valueOf(anount));
        } else {
            View txtcalcAmoutTitle = calc_layout.findViewById(R.id.calcAmountTitlelayout);
            txtcalcAmoutTitle.setVisibility(View.GONE);
        }

        Button btn = calc_layout.findViewById(R.id.calc_btn_close);
        btn.setOnClickListener(v -> alertDialog.dismiss());

        btn = calc_layout.findViewById(R.id.calc_btn_clear);
        btn.setOnClickListener(v -> {
            String tmp = txtRes.getText().toString();
            if (!tmp.isEmpty()) {
                // Backspace keeps at least "0", e.g. "12.5" becomes "12.", then "12", then "1",
                // then "0".
                tmp = tmp.substring(0, tmp.length() - 1);
                if (tmp.isEmpty()) tmp = "0";
                txtRes.setText(tmp);
            }
        });
        btn = calc_layout.findViewById(R.id.calc_btn_c);
        btn.setOnClickListener(v -> {
            txtRes.setText("0");
        });

        btn = calc_layout.findViewById(R.id.calc_btn_ok);
        btn.setOnClickListener(v -> {
            double mAmountCal = Double.parseDouble(((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText()
                    .toString());
            if (prodId.isEmpty()) {alertDialog.dismiss(); return;}
            // A zero amount is refused, and the dialog stays open for another entry.
            if (mAmountCal == 0d) {
                Toast.makeText(this, R.string.ricxvi_arascoria, Toast.LENGTH_LONG).show();

                return;
            }
            // For example, with a stock of 10, an entry of 12 is refused while 10 is accepted.
            if (mAmountCal > anount) {
                Toast.makeText(this, R.string.mititebuli_nashti_agemateba_arsebul_nashts, Toast.LENGTH_LONG).show();

                return;
            }
            // Writes the new amount straight into the adapter row, then refreshes the list and the
            // total.
            adapter.getRowData(position).setAmount(mAmountCal);
            adapter.refreshAdapter();
            getFullSumm();
            alertDialog.dismiss();

        });


    }

    /**
     * Appends the tapped button's text to the calculator result. A second "." is ignored, and a
     * lone "0" is replaced by a digit so no leading zero remains. For example, "0" then "7" gives
     * "7", and "7" then "." gives "7.". It relies on calc_layout from the last GetCalculator call.
     */
    public void CalcNumberClick(View v) {
        EditText txtRes = calc_layout.findViewById(R.id.txt_calc_res);
        String res = txtRes.getText().toString();
        String AddText = ((Button) v).getText().toString();
        if (AddText.contentEquals(".")) {
            if (res.contains(".")) return;
            res = res + AddText;

        } else if (!res.contentEquals("0")) {
            res = res + AddText;
        } else res = AddText;
        txtRes.setText(res);
    }
}
