/*
 * Shows one day's money-in documents in a list with a total, and lets the user add, edit, delete,
 * upload or print each one. onCreate reads the round parameter into the total formatter and sets
 * filterDate to today. It then wires the adapter and starts loader 0, whose query is built from
 * filterDate. Every change (picking a date, returning from the editor, a delete, a successful
 * upload) restarts that loader, and onLoadFinished refreshes the adapter and then the sum. Uploads
 * run on a worker thread and post their outcome back to the main looper.
 */
package fina.app.main;

import adapters.BaseListAdapter;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sync.SyncModule;

import utils.CursorDataLoader;
import utils.DialogsForAll;
import utils.Functions;
import utils.NumberString;

public class MoneyInsListActivity extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView recyclerViewMoneyIns;
    BaseListAdapter baseListAdapter;
    private TextView sumTxt;
    /**
     * Day shown in the list, kept as yyyy-MM-dd; getSqlQuery compares it with the date part of
     * tdate and FilterByDate reads it back by fixed character offsets, so it must keep exactly
     * that shape.
     */
    String filterDate;
    /**
     * Formats the total with the configured number of decimals; the date formatter also named df
     * inside onCreate shadows this field only within that method.
     */
    private DecimalFormat df;

    /**
     * Registered as a field initialiser so it exists before the activity starts, as the Activity
     * Result API requires; the callback ignores the result code, so even a cancelled editor
     * reloads the list.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onUpdateRow());


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_ins);
        setHeaderTitle(getString(R.string.migebuli_tanxebi));
        recyclerViewMoneyIns = (RecyclerView)findViewById(R.id.recyclerViewMoneyIns);
        sumTxt = (TextView)findViewById(R.id.txt_OperFullSum);
        // The round parameter gives the decimal count from which the DecimalFormat pattern is
        // built; English symbols keep '.' as the separator whatever the device locale, and
        // grouping is turned off so no thousands separators appear.
        int digit = Functions.tryParse(GetDataManager().GetParamValue("round"));
        df = new DecimalFormat(Functions.getDecimaNumberZeros(digit), new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        filterDate = df.format(c.getTime());
        View btnAdd = findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(v -> OnAddMoneyIn());
        // Must run after filterDate is set, because initLoader calls onCreateLoader, which builds
        // the query from it.
        FillMoneyIns();
    }

    private void FillMoneyIns() {

        recyclerViewMoneyIns.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerViewMoneyIns.setLayoutManager(llm);
        recyclerViewMoneyIns.setItemAnimator(new DefaultItemAnimator());
        recyclerViewMoneyIns.addItemDecoration(new DividerItemDecoration(recyclerViewMoneyIns.getContext(), DividerItemDecoration.VERTICAL));


        // The click callback receives the document id and rebuilds its choice list on each tap, so
        // it reflects the current sync_status and operDelete value.
        baseListAdapter = new BaseListAdapter(new ArrayList<>(), "MONEY_IN", (id, position) -> {
            // sync_status 1 marks an uploaded document (onUpdateAfterSync writes it); such rows
            // get view and print but no send, while unsynced rows get edit and send.
            int synced = GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1", new String[]{String.valueOf(id)});
            boolean showDelButton = (GetDataManager().GetParamValue("operDelete").contentEquals("1"));
            // Four cases: synced with operDelete "1" gives view, print order, delete, close;
            // unsynced without it gives edit, send, close.
            CharSequence[] items = (synced == 1)?
                    (showDelButton)?
                            new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.salaros_shemosavlis_orderi), getString(R.string.cashla), getString(R.string.daxurva)}:
                            new CharSequence[]{getString(R.string.datvaliereba), getString(R.string.salaros_shemosavlis_orderi), getString(R.string.daxurva)} :
                    (showDelButton)?
                            new CharSequence[]{getString(R.string.redaqtireba), getString(R.string.cashla), getString(R.string.gagzavna), getString(R.string.daxurva)}:
                            new CharSequence[]{getString(R.string.redaqtireba), getString(R.string.gagzavna), getString(R.string.daxurva)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            builder.setItems(items, (dialog, item) -> {
                // The choice is matched by its text rather than its index because the four arrays
                // differ in length and order; view and edit both open the same editor.
                String selected = String.valueOf(((AlertDialog) dialog).getListView().getItemAtPosition(item));
                if(selected.contentEquals(getString(R.string.datvaliereba)) || selected.contentEquals(getString(R.string.redaqtireba)))
                    OnEditMoneyIn(id);
                else if (selected.contentEquals(getString(R.string.cashla))) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
                    // The list reloads only when OnDeleteMoneyIn reports that every delete step
                    // succeeded.
                    builder1.setMessage(R.string.caishalos_axnishnuli_chanaceri).setCancelable(true).setPositiveButton(R.string.diax, (dialog1, which) -> {
                        boolean deleted = OnDeleteMoneyIn(String.valueOf(id));
                        if (deleted)
                            onUpdateRow();
                    }).setNegativeButton(R.string.ara, (dialog12, which) -> dialog12.cancel());
                    builder1.create().show();
                }else if (selected.contentEquals(getString(R.string.gagzavna)))
                    OnSyncSingleMoneyIn((int) id);
                else if (selected.contentEquals(getString(R.string.salaros_shemosavlis_orderi)))
                    onMoneyInInvoice(id);
                else dialog.cancel();

            });
            AlertDialog alert = builder.create();
            alert.show();

        });
        recyclerViewMoneyIns.setAdapter(baseListAdapter);
        // Loader 0 is reused if it already exists; later reloads go through restartLoader so a
        // fresh query with the current filterDate is built.
        LoaderManager.getInstance(this).initLoader(0, null, this);

    }

    private String getSqlQuery()
    {
        // Returns one row per money-in document dated filterDate, newest first, with the customer
        // name, amount and sync status, and a fixed label in addit when debt_correction is 1,
        // otherwise empty. The inner joins leave out any document lacking a moneyin or customer
        // row.
        return "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status, case when debt_correction=1 then 'ვალის კორექცია' else '' end AS addit from generaldocs as t0 inner join moneyin as t1" +
                " on t1.general_id=t0._id inner join customers as t2 on t2._id=t0.cont_id where strftime('%Y-%m-%d',t0.tdate)='" + filterDate + "' order by t0.tdate desc";
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button closes the screen and the date action opens the picker; any other item
        // returns false so default handling applies.
        if (id == android.R.id.home) {
           finish();
            return true;
        } if (id == R.id.action_operation_date) {
            FilterByDate();
            return true;
        }
        return false;
    }

    private void setSum()
    {
        // Read after refreshData in onLoadFinished, so the total matches the rows just loaded.
        double sum = baseListAdapter.getSum();
        String amount = df.format(sum);
        sumTxt.setText(String.format("%s %s", getResources().getString(R.string.grid_full_sum_title_2), amount));

    }

    private void onUpdateRow()
    {
        // Restarting discards loader 0 and calls onCreateLoader again, which is what makes a
        // changed filterDate take effect.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }


    private void FilterByDate()
    {
        // Fixed offsets pick year, month and day out of yyyy-MM-dd; a month of "03" becomes 2
        // because DatePickerDialog counts months from 0.
        int year = Integer.parseInt(filterDate.substring(0, 4));
        int month = Integer.parseInt(filterDate.substring(5, 7)) - 1;
        int day = Integer.parseInt(filterDate.substring(8, 10));
        DatePickerDialog d = new DatePickerDialog(this, R.style.FinaAlertDialog, (v, year1, monthOfYear, dayOfMonth) -> {
            // Month and day are zero-padded to match strftime('%Y-%m-%d') in the query and the
            // offsets above; for example monthOfYear 8 and dayOfMonth 5 give "-09-05".
            filterDate = year1 + "-" + (((monthOfYear + 1) < 10) ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" +
                    ((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth);
            onUpdateRow();
        }, year, month, day);
        d.show();
    }

    private void onUpdateAfterSync(long id)
    {
        // Written only after the upload succeeded; the reload then shows the row as synced, so
        // later taps offer view and print instead of edit and send.
        ContentValues v = new ContentValues();
        v.put("sync_status", 1);
        GetDataManager().ExecuteUpdateSql("generaldocs", v,"_id=" + id);
        onUpdateRow();
    }

    private boolean OnDeleteMoneyIn(String doc_id) {
        // The three deletes share one transaction; a false from any step skips the rest, and
        // endTransaction without setTransactionSuccessful rolls back, so a partial delete is not
        // kept.
        GetDataManager().m_DataBase.beginTransaction();
        boolean db = GetDataManager().ExecuteDeleteSql("moneyin","general_id=?", new String[]{doc_id});
        if (db)
            db = GetDataManager().ExecuteDeleteSql("generaldocs","_id=?", new String[]{doc_id});
        if (db)
            db = GetDataManager().ExecuteDeleteSql("paydocuments","general_id=?", new String[]{doc_id});
        if (!db) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        } else {
            GetDataManager().m_DataBase.setTransactionSuccessful();
            GetDataManager().m_DataBase.endTransaction();
            return true;
        }
    }

    private void OnAddMoneyIn() {
        Intent intent = new Intent(this, MoneyInActivity.class);
        // A new document carries only the fromlist flag, while an edit passes general_id instead.
        intent.putExtra("fromlist", "1");
        activityResultLauncher.launch(intent);
    }

    private void OnEditMoneyIn(long id) {
        Intent intent = new Intent(this, MoneyInActivity.class);
        intent.putExtra("general_id", id);
        activityResultLauncher.launch(intent);
    }

    private void OnSyncSingleMoneyIn(int id) {
        // The handler runs the dismiss, the status update and the toasts on the main thread;
        // shutdown right after execute lets the queued task finish and then frees the single
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        executor.execute(() -> {
            // Created and run on the worker thread so SyncSingleMoneyIn's work stays off the UI
            // thread.
            SyncModule sm = new SyncModule(GetDataManager(), this);
            boolean sync = sm.SyncSingleMoneyIn(id);
            handler.post(() -> {
                progressDialog.dismiss();
                if (sync) {
                    // The local status changes only on success, so a failed upload leaves the
                    // document editable and sendable.
                    onUpdateAfterSync(id);
                    Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
            });


        });
        executor.shutdown();
    }

    private void onMoneyInInvoice(long id) {
        try {
            String full_amount, comment, contragent_name, create_date, staff, amount, name, company;
            // Company name and code stay empty when company_rs has no row.
            staff = GetDataManager().GetParamValue("DistrName");
            company = "";
            String org_code = "";
            Cursor chashier = GetDataManager().GetCursor("select * from company_rs");
            if (chashier.moveToFirst()) {
                company = chashier.getString(chashier.getColumnIndex("org_name"));
                org_code = chashier.getString(chashier.getColumnIndex("org_code"));
            }
            chashier.close();
            Cursor rsCursor = GetDataManager().GetCursor("select t0.tdate, t2.name, t1.amount, ifnull(t1.comment, '') as comment from generaldocs as t0 inner join moneyin as t1" +
                    " on t1.general_id=t0._id inner join customers as t2 on t2._id=t0.cont_id where t0._id=" + id);
            full_amount = "";
            comment = "";
            contragent_name = "";
            create_date = "";
            amount = "";
            if (rsCursor.moveToFirst()) {
                // formatted with '.' as separator so that Double.parseDouble can read it back
                double _amount = Double.parseDouble(new DecimalFormat(Functions.getDecimaNumberZeros(2), new DecimalFormatSymbols(Locale.ENGLISH)).format(rsCursor.getDouble(rsCursor.getColumnIndex("amount"))));
                full_amount = NumberString.getNumberGeorgianString(_amount, ".", getString(R.string.lari), getString(R.string.tetri));
                comment = rsCursor.getString(rsCursor.getColumnIndex("comment"));
                contragent_name = rsCursor.getString(rsCursor.getColumnIndex("name"));
                name = rsCursor.getString(rsCursor.getColumnIndex("tdate"));
                // Only the part of tdate before the first space is kept as the date.
                create_date = name.split(" ")[0];
                // Printed amount with two decimals, formatted with the default locale's symbols,
                // unlike the English-symbol formatter above.
                amount = new DecimalFormat(Functions.getDecimaNumberZeros(2)).format(rsCursor.getDouble(rsCursor.getColumnIndex("amount")));
            }
            rsCursor.close();
            // Builds a data root with a single static element holding one child per field; the
            // organisation code is written into the element named company_address.
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Element data = document.createElement("data");
            document.appendChild(data);
            Element root_static = document.createElement("static");
            data.appendChild(root_static);
            Element company_name = document.createElement("company_name");
            company_name.appendChild(document.createTextNode(company));
            root_static.appendChild(company_name);
            Element organization_code = document.createElement("company_address");
            organization_code.appendChild(document.createTextNode(org_code));
            root_static.appendChild(organization_code);
            Element full_amount_el = document.createElement("full_amount");
            full_amount_el.appendChild(document.createTextNode(full_amount));
            root_static.appendChild(full_amount_el);
            Element staff_name = document.createElement("staff_name");
            staff_name.appendChild(document.createTextNode(staff));
            root_static.appendChild(staff_name);
            Element contragent_name_el = document.createElement("contragent_name");
            contragent_name_el.appendChild(document.createTextNode(contragent_name));
            root_static.appendChild(contragent_name_el);
            Element comment_el = document.createElement("comment");
            comment_el.appendChild(document.createTextNode(comment));
            root_static.appendChild(comment_el);
            Element create_date_el = document.createElement("create_date");
            create_date_el.appendChild(document.createTextNode(create_date));
            root_static.appendChild(create_date_el);
            Element amount_el = document.createElement("amount");
            amount_el.appendChild(document.createTextNode(amount));
            root_static.appendChild(amount_el);
            // The report is built from the salaros_shemosavlis_orderi template name and then
            // printed; any exception from the queries, XML or printing is only logged, so the user
            // sees nothing.
            String file = Functions.creatSpecReport(this, document, "salaros_shemosavlis_orderi");
            Functions.onPrint(this, file);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The SQL text is fixed when the loader is created, which is why date changes need
        // restartLoader.
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The cursor is turned into list items before setSum, so the sum reads the new data.
        baseListAdapter.refreshData(GetDataManager().getBaseListDataFromCursor(data));
        setSum();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // On reset the adapter gets an empty list; the sum text is left as it was.
        baseListAdapter.refreshData(new ArrayList<>());
    }

}
