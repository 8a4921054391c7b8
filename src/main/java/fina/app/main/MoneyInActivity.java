/*
 * Records a payment received from a customer, either as a new document or by editing an existing
 * one when the intent carries a "general_id" extra. Choosing a customer starts a background load
 * of that customer's pay documents and debt, which then fills the list and the debt panel on the
 * main thread. Saving writes a generaldocs row, a moneyin row and, for each checked pay document,
 * a paydocuments row in one database transaction. A new save may then sync the document in the
 * background and mark it synced. View tags serve as shared state: the customer button's tag holds
 * the customer id, the amount field's tag holds the bare amount, and the save button's tag holds
 * the document id in edit mode.
 */
package fina.app.main;

import adapters.PayDocumentsAdapter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

/**
 * Edit mode and new mode share the same save button, told apart only by whether that button
 * carries a tag.
 */
public class MoneyInActivity extends FinaBaseActivity {

    /**
     * The visible text carries a currency suffix, so every code path that sets the text also sets
     * the tag to the plain number that saving reads.
     */
    TextView moneyinTxt;
    /**
     * Shown only for the two company codes checked in onCreate; for any other company
     * debtCorrection stays 0.
     */
    Switch debtCorrectionSwitch;

    /**
     * Minute-precision timestamps for generaldocs.tdate and for the customer visit update.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Changed only by the comment dialog's positive button or by loading an existing document, and
     * written to moneyin.comment on save or update.
     */
    private String mComment = "";
    private EditText messageEdit;

    /**
     * True only when the "docPay" parameter is exactly "1"; when false, GetPayDocuments leaves
     * array as it is and only the debt is refreshed.
     */
    private boolean isPayDoc = false;

    ListView lvPayDoc;

    /**
     * Rows for the pay document list, keyed by date, rest, pay_type, pay_type_id, due_days, id and
     * doc_num. Edit mode appends saved rows; a customer load may replace the whole list.
     */
    ArrayList<HashMap<String, Object>> array;
    /**
     * Debt string from SyncModule; while it is null, getCustomerDebt leaves the debt panel as it
     * is.
     */
    String custDebt;

    /**
     * Its checkeditems decide which pay documents receive part of the payment when a new document
     * is saved.
     */
    PayDocumentsAdapter pay_adapter;

    /**
     * Id of the generaldocs row; set by onMoneyIn_Save or by loading an existing document, then
     * used by the sync and by onUpdateAfterSync.
     */
    private int generalId;

    /**
     * Stored as 1 or 0 in moneyin.debt_correction.
     */
    private int debtCorrection = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_in);

        // The field has no initializer, so the list is created here before edit mode appends saved
        // rows to it.
        if (array == null) {
            array = new ArrayList<>();
        }

        moneyinTxt = findViewById(R.id.txtMoneyIn);
        moneyinTxt.addTextChangedListener(noney_txt_change);
        debtCorrectionSwitch = findViewById(R.id.switchDebtCorrection);
        lvPayDoc = findViewById(R.id.lvPayDocs);
        // The header is added as not selectable and sits above the pay document rows.
        if (lvPayDoc.getChildCount() == 0) {
            ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.paydocument_list_header, lvPayDoc, false);
            lvPayDoc.addHeaderView(header, null, false);
        }

        isPayDoc = GetDataManager().GetParamValue("docPay").contentEquals("1");
        // Returning false leaves the long click unconsumed; nothing happens until a customer id is
        // stored on the customer button.
        findViewById(R.id.operation_new).setOnLongClickListener(view -> {
                    Object c_id = findViewById(R.id.imageButtonCustomer).getTag();
                    if (c_id != null) {
                        new DialogsForAll(MoneyInActivity.this, GetDataManager()).ShowCustomerContextMenu(Integer.parseInt(c_id.toString()));
                    }
                    return false;
                }
        );

        String companyCode = GetDataManager().getCompanyCode();
        // Only these two company codes get the debt-correction switch and its listener.
        if(Objects.equals(companyCode, "402050819") || Objects.equals(companyCode, "404507173")){
            debtCorrectionSwitch.setVisibility(View.VISIBLE);
            debtCorrectionSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
               this.debtCorrection = b ? 1 : 0;
            });
        }

        // The presence of "general_id" alone selects edit mode; its value is parsed in
        // SetExistingElementData.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {
            setHeaderTitle(getString(R.string.tanxis_migeba) + ":" + getString(R.string.redaqtireba));
            SetExistingElementData();

        } else {
            setHeaderTitle(getString(R.string.tanxis_migeba) + ":" + getString(R.string.axali));

            HashMap<String, String> customer = getCurCustomer();
            if (customer != null) {
                ((TextView) findViewById(R.id.txtCustomerName)).setText(customer.get("name"));
                findViewById(R.id.imageButtonCustomer).setTag(customer.get("id"));
                GetPayDocuments(customer.get("id"));
            }

            // Default tag of 0, so saving always finds a tag and rejects the document until an
            // amount is chosen.
            moneyinTxt.setTag(0);
            Bundle b = getIntent().getExtras();
            if (b != null) {
                if (b.containsKey("amount")) {
                    double amount = b.getDouble("amount");
                    // A zero or negative amount extra leaves the field blank with tag 0.
                    if (amount > 0) {
                        moneyinTxt.setText(String.format("%s %s", amount, getString(R.string.lari)));
                        moneyinTxt.setTag(amount);
                    } else {
                        moneyinTxt.setTag(0);
                    }
                }

                if (b.containsKey("dataInventory")) {
                    setControlsFromCustomerInventory(b);
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void SetExistingElementData() {
        int generalDocId = Functions.tryParse(getIntent().getExtras().get("general_id").toString());
        // Columns by index: 0 customer id, 1 name, 2 amount, 3 sync_status, 4 comment, 5 document
        // id, 6 debt_correction. At most the first matching row is read.
        Cursor cursor = GetDataManager().GetCursor("select t2._id,t2.name,t1.amount,t0.sync_status, t1.comment, t0._id, t1.debt_correction from generaldocs as t0 " +
                "inner join moneyin as t1 on t0._id=t1.general_id inner join customers as t2 on t0.cont_id=t2._id where t0._id=" + generalDocId);

        if (cursor.moveToFirst()) {
            String c_id = cursor.getString(0);
            String c_name = cursor.getString(1);
            Double amount = cursor.getDouble(2);
            int sync_status = cursor.getInt(3);
            mComment = cursor.getString(4);
            generalId = cursor.getInt(5);
            int debtCorrectionField = cursor.getInt(6);
            cursor.close();
            // Column 5, doc_general_id, feeds both "id" and "doc_num", so the list shows the
            // referenced document id as its number.
            Cursor cursor2 = GetDataManager().GetCursor("select _id,tdate,amount,pay_date,pay_type,doc_general_id from paydocuments where general_id=" + generalDocId);
            if (cursor2.moveToFirst()) {
                do {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("date", cursor2.getString(1));
                    map.put("rest", cursor2.getDouble(2));
                    // The stored pay_type is an index into Functions.getPayTypes; the label is
                    // shown and the raw index is kept under pay_type_id.
                    map.put("pay_type", Functions.getPayTypes(this)[cursor2.getInt(4)]);
                    map.put("pay_type_id", cursor2.getInt(4));
                    map.put("due_days", cursor2.getString(3));
                    map.put("id", cursor2.getInt(5));
                    map.put("doc_num", cursor2.getString(5));
                    // Marks rows that came from a saved document rather than a fresh customer
                    // load.
                    map.put("is_edit", 1);

                    array.add(map);
                } while (cursor2.moveToNext());
            }
            cursor2.close();
            // Builds the adapter only when at least one saved row was found.
            fillPayDocuments();
            ((TextView) findViewById(R.id.txtCustomerName)).setText(c_name);
            findViewById(R.id.imageButtonCustomer).setTag(c_id);
            moneyinTxt.setText(String.format("%s %s", amount, getString(R.string.lari)));
            moneyinTxt.setTag(amount);
            debtCorrectionSwitch.setChecked(debtCorrectionField == 1);
            Button saveButton = findViewById(R.id.btnMoneyInSaveUpdate);
            // A sync_status of 1 hides the save button, so a synced document becomes read-only
            // here. Otherwise the button's tag becomes the document id, which makes
            // MoneyInSaveUpdate_Click run an update instead of a new save.
            if (sync_status != 1) {
                saveButton.setTag(generalDocId);
                saveButton.setText(getString(R.string.ganaxleba));
            } else {
                saveButton.setVisibility(View.INVISIBLE);
            }
            // Called last because setText above fires noney_txt_change and fillPayDocuments may
            // also call setIsClosing(false); both would otherwise undo this.
            setIsClosing(true);
        } else {
            // No joined row means the form stays empty and the save button keeps no tag.
            cursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.comment_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.out_comment) {
            onShowCommentDoalog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onShowCommentDoalog() {
        // A new editor is built for each opening and prefilled with mComment. Closing the dialog
        // or dismissing it discards edits.
        messageEdit = new EditText(this);
        messageEdit.setLines(3);
        messageEdit.setText(mComment);
        messageEdit.setGravity(Gravity.TOP | Gravity.START);

        ShowHideKeyboard(true, messageEdit);

        AlertDialog alert = new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setTitle(getResources().getString(R.string.agwera))
                .setView(messageEdit)
                .setNegativeButton(getResources().getString(R.string.daxurva), (dialogInterface, i) -> dialogInterface.dismiss())
                .setPositiveButton(getResources().getString(R.string.shenaxva), (dialogInterface, i) -> {
                    mComment = messageEdit.getText().toString();
                    ShowHideKeyboard(false, messageEdit);
                }).create();
        alert.show();
    }

    public void getCustomer_Click(View v) {
        getCustomer();
    }

    private void setControlsFromCustomerInventory(Bundle bundleObject) {
        // The amount is copied to the tag as given, without numeric conversion; saving parses its
        // string form later.
        HashMap<String, Object> dataInventory = (HashMap<String, Object>) bundleObject.get("dataInventory");
        moneyinTxt.setText(String.format("%s %s", dataInventory.get("amount"), getString(R.string.lari)));
        moneyinTxt.setTag(dataInventory.get("amount"));

        Cursor cur = GetDataManager().GetCursor("select _id,name from customers where _id='" + dataInventory.get("id").toString() + "' limit 1");
        if (cur != null) {
            // On a fresh cursor moveToNext moves to the first row, so this reads the single
            // matching customer if one exists.
            if (cur.moveToNext()) {
                ((TextView) findViewById(R.id.txtCustomerName)).setText(cur.getString(1));
                // The tag is an Integer here but a String on other paths; readers call toString,
                // so both work.
                findViewById(R.id.imageButtonCustomer).setTag(cur.getInt(0));
                GetPayDocuments(cur.getString(0));
            }
            cur.close();
        }
    }

    /**
     * Registered as a field initializer so that registration happens before the activity is
     * started, which the Activity Result API requires. Cancelled results and results without data
     * are ignored.
     */
    ActivityResultLauncher<Intent> customersResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            if (result.getData() != null)
                setCustomer(result.getData());
        }
    });

    private void getCustomer() {
        Intent intent = new Intent(MoneyInActivity.this, CustomersActivity.class);
        // The "isCorder" extra is passed to CustomersActivity as the string "1".
        intent.putExtra("isCorder", "1");
        customersResultLauncher.launch(intent);
    }

    public void GetMoenyInCalc_Click(View v) {
        // The calculator is given moneyinTxt as its target along with the "MONEYIN" key.
        new DialogsForAll(this, GetDataManager()).GetCalculator(moneyinTxt, "MONEYIN");
    }

    public void MoneyInSaveUpdate_Click(View v) {
        Object customerIdObj = findViewById(R.id.imageButtonCustomer).getTag();
        // The tag, not the visible text, holds the amount, because the text carries the currency
        // suffix. It is set to 0 for every new document, so toString never sees a null tag.
        String payAmount = moneyinTxt.getTag().toString();

        // A missing tag or a tag of "0" both count as no customer chosen.
        if (customerIdObj == null || "0".equals(customerIdObj.toString())) {
            Toast.makeText(this, getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show();
            return;
        }

        // A zero or unparsable amount stops the save here; any other value, including a negative
        // one, goes on.
        double amount = Functions.tryDoubleParse(payAmount);
        if (amount == 0) {
            Toast.makeText(MoneyInActivity.this, getResources().getString(R.string.airchiet_tanxa), Toast.LENGTH_LONG).show();
            return;
        }

        // No tag on the save button means a new document. Both dialog buttons save. The positive
        // button then syncs the new document through generalId, which the save has just set. The
        // negative button only closes with RESULT_OK. Cancelling the dialog saves nothing.
        if (v.getTag() == null) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.FinaAlertDialog).setMessage(R.string.tan_avtvirto)
                    .setCancelable(true)
                    .setPositiveButton(R.string.diax, (dialog1, which) -> {
                        if (onMoneyIn_Save(customerIdObj, payAmount)) {
                            OnSyncSingleMoneyIn(generalId);
                        }
                    })
                    .setNegativeButton(R.string.ara, (dialog12, which) -> {
                        if (onMoneyIn_Save(customerIdObj, payAmount)) {
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    }).create();
            dialog.show();
        } else {
            // The button tag holds the generaldocs id set in SetExistingElementData.
            if (onMoneyIn_Update(customerIdObj, payAmount, v)) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    private boolean onMoneyIn_Save(Object customerIdObj, String payAmount) {

        ContentValues values = new ContentValues();

        String customerId = customerIdObj.toString();
        // The user_id column gets the value of the "cashID" parameter.
        String seller_id = GetDataManager().GetParamValue("cashID");

        Date date = new Date();

        // Every failure path below ends the transaction without setTransactionSuccessful, which
        // rolls back all rows written so far.
        GetDataManager().m_DataBase.beginTransaction();

        int generalDocId = GetDataManager().GetUniqueTableID("generaldocs");
        values.put("_id", generalDocId);
        values.put("tdate", formatter.format(date));
        values.put("user_id", seller_id);
        values.put("cont_id", customerId);
        // Starts as unsynced; onUpdateAfterSync later sets 1, which makes the document read-only
        // in edit mode.
        values.put("sync_status", "0");
        if (!GetDataManager().ExecuteInsertSql("generaldocs", values)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // Stored right after the header row succeeds so that OnSyncSingleMoneyIn can find this
        // document.
        generalId = generalDocId;

        int moneyInId = GetDataManager().GetUniqueTableID("moneyin");
        values.clear();
        values.put("_id", moneyInId);
        values.put("general_id", generalDocId);
        values.put("comment", mComment);
        values.put("amount", payAmount);
        values.put("debt_correction", debtCorrection);

        if (!GetDataManager().ExecuteInsertSql("moneyin", values)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        //Yvela gadasaxdelis gadawera
        if (pay_adapter != null) {
            // The payment is spread over checked documents in adapter order. Example: a payment of
            // 100 with checked rests of 60 then 70 writes 60, leaving 40, then 40, leaving 0. Any
            // later checked document gets a row with amount 0.
            double payAmountDouble = Double.parseDouble(payAmount);
            for (int i = 0; i < pay_adapter.getCount(); i++) {
                HashMap<String, Object> elem = (HashMap<String, Object>) pay_adapter.getItem(i);
                // checkeditems holds document ids as Integers, so each row's "id" is parsed before
                // the lookup.
                if (pay_adapter.checkeditems.contains(Integer.parseInt(Objects.requireNonNull(elem.get("id")).toString()))) {
                    values.clear();
                    double restAmount = Double.parseDouble(Objects.requireNonNull(elem.get("rest")).toString());
                    double calcPayAmount = 0;
                    if (payAmountDouble > restAmount) {
                        payAmountDouble -= restAmount;
                        calcPayAmount = restAmount;
                    } else if (payAmountDouble <= restAmount) {
                        calcPayAmount = payAmountDouble;
                        payAmountDouble = 0;
                    }

                    // Only the amount and the two document links are filled in; date and type
                    // fields are written as empty strings.
                    values.put("tdate", "");
                    values.put("amount", calcPayAmount);
                    values.put("pay_type", "");
                    values.put("pay_date", "");
                    values.put("doc_general_id", Objects.requireNonNull(elem.get("id")).toString());
                    values.put("general_id", generalDocId);
                    if (!GetDataManager().ExecuteInsertSql("paydocuments", values)) {
                        GetDataManager().m_DataBase.endTransaction();
                        return false;
                    }
                }
            }
        }

        // The customer's visit time is updated only when the "custVisit" parameter is "1", and a
        // failure there rolls back the whole save.
        if (GetDataManager().GetParamValue("custVisit").contentEquals("1")) {
            if (!GetDataManager().UpdateCustomerVisits(customerId, formatter.format(date))) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }

        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();

        return true;
    }

    private boolean onMoneyIn_Update(Object customerIdObj, String payAmount, View v) {
        ContentValues values = new ContentValues();

        String customerId = customerIdObj.toString();
        // The document id comes from the save button's tag, not from generalId.
        int generalDocId = Integer.parseInt(v.getTag().toString());

        GetDataManager().m_DataBase.beginTransaction();

        values.put("cont_id", customerId);
        // Only cont_id, amount, comment and debt_correction change; existing paydocuments rows and
        // sync_status are left as they are.
        if (!GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + generalDocId)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        values.clear();
        values.put("amount", payAmount);
        values.put("comment", mComment);
        values.put("debt_correction", debtCorrection);
        if (!GetDataManager().ExecuteUpdateSql("moneyin", values, "general_id=" + generalDocId)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();

        return true;
    }

    /**
     * Extras "name", "c_id" and an optional "amount" come from CustomersActivity.
     */
    private void setCustomer(Intent intent) {
        String customerName = intent.getStringExtra("name");
        String customerId = intent.getStringExtra("c_id");
        String returnAmount = intent.getStringExtra("amount");
        ((TextView) findViewById(R.id.txtCustomerName)).setText(customerName);
        findViewById(R.id.imageButtonCustomer).setTag(customerId);
        if (returnAmount != null) {
            // This path shows the returned amount without the currency suffix and stores it as a
            // String tag.
            moneyinTxt.setText(returnAmount);
            moneyinTxt.setTag(returnAmount);
        }
        // Reloads pay documents and debt for the newly chosen customer, then records the choice
        // with setCurCustomer.
        GetPayDocuments(customerId);
        setCurCustomer(customerId);
    }

    private void getCustomerDebt(String customerId) {
        if (custDebt != null) {

            // The absolute value is shown, and the title shows the sign. Example: "-25" shows 25
            // under the zedmetoba title; "40" shows 40 under cust_debt; zero also uses zedmetoba.
            double beginBalance = Functions.tryDoubleParse(custDebt);
            this.findViewById(R.id.LayoutMoneyInCustomerDebt).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.txtMoneyInCustDebt)).setText(String.format("%s %s", Math.abs(beginBalance), getString(R.string.lari)));

            if (beginBalance > 0) {
                ((TextView) this.findViewById(R.id.txtMoneyInCustDebt_Tilte)).setText(getString(R.string.cust_debt));
            } else {
                ((TextView) this.findViewById(R.id.txtMoneyInCustDebt_Tilte)).setText(getString(R.string.zedmetoba));
            }

            TextView txtCustLimit_Title = this.findViewById(R.id.txtMoneyInCustLimitTitle);
            TextView txtCustLimit = this.findViewById(R.id.txtMoneyInCustLimit);

            // A limit of 0 or less hides the limit row.
            double cust_limit = GetDataManager().getDoubleValue("select climit from customers where _id=? limit 1", new String[]{customerId});

            if (cust_limit > 0) {
                // Example: with a limit of 500, a balance of 600 turns the debt text red; 400
                // keeps the title's colour.
                if (beginBalance > cust_limit) {
                    ((TextView) this.findViewById(R.id.txtMoneyInCustDebt)).setTextColor(Color.RED);
                } else {
                    ((TextView) this.findViewById(R.id.txtMoneyInCustDebt)).setTextColor(txtCustLimit_Title.getTextColors());
                }
                txtCustLimit_Title.setVisibility(View.VISIBLE);
                txtCustLimit.setText(String.valueOf(cust_limit));

            } else {
                txtCustLimit_Title.setVisibility(View.GONE);
                txtCustLimit.setText("");
                ((TextView) this.findViewById(R.id.txtMoneyInCustDebt)).setTextColor(txtCustLimit_Title.getTextColors());
            }
        }
    }

    /**
     * Any change to the amount text marks the form as having unsaved data.
     */
    TextWatcher noney_txt_change = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            setIsClosing(false);
        }
    };


    private void fillPayDocuments() {
        // An empty list clears the old adapter, so pay_adapter never belongs to an earlier
        // customer.
        if (array != null && array.size() > 0) {
            PayDocumentsAdapter adapter = new PayDocumentsAdapter(this, array, R.layout.paydocuments_list, null, null);
            pay_adapter = adapter;
            lvPayDoc.setAdapter(adapter);

            // Rows on screen mark the form as having unsaved data.
            if (array.size() > 0){
                setIsClosing(false);
            }
        } else if (pay_adapter != null) {
            pay_adapter = null;
            lvPayDoc.setAdapter(null);
        }
    }

    /**
     * Runs only after a successful sync, so the document is read-only the next time it is opened
     * in edit mode.
     */
    private void onUpdateAfterSync() {
        ContentValues values = new ContentValues();
        values.put("sync_status", 1);
        GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + generalId);
    }

    /**
     * Syncs on one background thread and handles the result on the main looper. The activity
     * finishes with RESULT_OK either way; "pay_val" with the amount tag is added only on success.
     */
    private void OnSyncSingleMoneyIn(long Id) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();

        executor.execute(() -> {
            SyncModule dataModule = new SyncModule(GetDataManager(), getApplicationContext());
            boolean result = dataModule.SyncSingleMoneyIn((int) Id);
            handler.post(() -> {
                progressDialog.dismiss();
                Intent intent = new Intent();
                if (result) {
                    onUpdateAfterSync();
                    intent.putExtra("pay_val", moneyinTxt.getTag().toString());
                    Toast.makeText(MoneyInActivity.this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MoneyInActivity.this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }

                setResult(RESULT_OK, intent);
                finish();
            });
        });
        // shutdown lets the task already submitted finish and then releases the thread.
        executor.shutdown();
    }

    /**
     * Loads data on a background thread and updates the screen on the main thread after the
     * progress dialog closes. The customer id must parse as an int.
     */
    private void GetPayDocuments(String customerId) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();

        executor.execute(() -> {
            SyncModule dataModule = new SyncModule(GetDataManager(), this);
            if (isPayDoc) {
                // With pay documents enabled, the fetched list replaces array, so pay document
                // rows from an earlier customer are dropped.
                array = dataModule.GetPayDocuments(Integer.parseInt(customerId));
            }

            custDebt = dataModule.getCustomerDebt(Integer.parseInt(customerId));

            handler.post(() -> {
                progressDialog.dismiss();
                // The list is rebuilt first and the debt panel refreshed second, both from the
                // fields set by the background task.
                fillPayDocuments();
                getCustomerDebt(customerId);
            });
        });
        executor.shutdown();
    }
}
