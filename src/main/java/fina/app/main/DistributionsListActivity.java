/*
 * Lists the shipping records stored for one day, shows their total, and lets the user add, delete
 * or close them. A cursor loader with id 0 runs the query built from filterDate. Each finished
 * load refills the adapter and recomputes the sum, so changing the date, deleting a row and
 * finishing an upload all end by restarting that loader. Uploading and closing run on a one-shot
 * background thread behind a progress dialog and report back on the main thread through a Handler.
 */
package fina.app.main;

import adapters.BaseListAdapter;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.CursorDataLoader;
import utils.DialogsForAll;
import utils.Functions;

public class DistributionsListActivity  extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    private RecyclerView recyclerViewDistributions;
    BaseListAdapter baseListAdapter;
    /**
     * The day being shown, as fixed-width yyyy-MM-dd text; getSqlQuery reads it, and FilterByDate
     * slices it by position to seed the picker, so it must keep that exact shape.
     */
    String filterDate;
    /**
     * Number format for the footer total, built once in onCreate and reused after every load.
     */
    private DecimalFormat df;
    private TextView sumTxt;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.distributions);

        setHeaderTitle(getResources().getString(R.string.distribuciebi));
        recyclerViewDistributions = findViewById(R.id.recyclerViewDistributions);
        sumTxt = findViewById(R.id.txt_OperFullSum);

        // The decimal pattern comes from the "round" parameter. English symbols keep a dot as the
        // decimal separator whatever the device locale, and grouping is off, so no thousands
        // separators appear.
        df = new DecimalFormat(Functions.getDecimaNumberZeros(Functions.tryParse(GetDataManager().GetParamValue("round"))), new DecimalFormatSymbols(Locale.ENGLISH));
        df.setGroupingUsed(false);

        Calendar cal = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Starts on today, formatted the same way as the strftime('%Y-%m-%d') comparison in the
        // query, so the two strings can match.
        filterDate = dateFormat.format(cal.getTime());

        findViewById(R.id.btn_add).setOnClickListener(view ->    onShipping());
        fillShippings();
    }

    private void fillShippings()
    {
        recyclerViewDistributions.setHasFixedSize(true);
        recyclerViewDistributions.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewDistributions.setItemAnimator(new DefaultItemAnimator());
        recyclerViewDistributions.addItemDecoration(new DividerItemDecoration(recyclerViewDistributions.getContext(), DividerItemDecoration.VERTICAL));


        // Tapping a row opens a three-item menu for that row's id. The choice is matched by its
        // text against the same string resources rather than by its position.
        baseListAdapter = new BaseListAdapter( new ArrayList<>(), "PRODUCT_SHIPPING", (id, position) -> {

            final CharSequence[] dialogitem = {getResources().getString(R.string.cashla), getResources().getString(R.string.rs_gauqmeba), getResources().getString(R.string.daxurva)};
            AlertDialog.Builder builder = new AlertDialog.Builder(DistributionsListActivity.this, R.style.FinaAlertDialog);
            builder.setCancelable(true);
            builder.setItems(dialogitem, (dialog, which) -> {
                String sel = (String) ((AlertDialog)dialog).getListView().getItemAtPosition(which);
                if(sel.contentEquals(getResources().getString(R.string.cashla)))
                {
                    // The list reloads only when the delete reports success; a failed delete
                    // leaves the screen unchanged.
                    if (DistributionsDel(String.valueOf(id))) {
                        onUpdateRow();
                    }
                }
                else  if(sel.contentEquals(getResources().getString(R.string.rs_gauqmeba)))
                {
                    // The waybill number is read from the tapped row by its _id and passed to the
                    // close request.
                    String wNo = GetDataManager().GetStringValue("select wabel_num from product_shipping where _id=? limit 1", new String[]{String.valueOf(id)});
                    SendCloseWaybill(wNo);
                }
                else {dialog.cancel();}
            });
            AlertDialog showDialog = builder.create();
            showDialog.show();
        });

        recyclerViewDistributions.setAdapter(baseListAdapter);
        // Id 0 is the only loader this screen uses. initLoader reuses an existing loader with that
        // id, and onUpdateRow restarts the same id.
        LoaderManager.getInstance(this).initLoader(0,null,DistributionsListActivity.this);
    }

    private String getSqlQuery()
    {

        // Matches rows whose tdate falls on filterDate, newest first. status and addit are
        // constant columns returned beside the real ones for the list conversion.
        return  "select _id, tdate, wabel_num,amount, 0 as status, '' as addit from product_shipping where strftime('%Y-%m-%d',tdate)=\'" + filterDate + "\' order by tdate desc";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_operation_date:
                FilterByDate();
                return true;
            default:return false;
        }
    }

    private void onUpdateRow()
    {
        // restartLoader discards the current loader and calls onCreateLoader again, so the query
        // is rebuilt from whatever filterDate holds now.
        LoaderManager.getInstance(this).restartLoader(0, null, DistributionsListActivity.this);
    }

    private void setSum(){
        // The total comes from the adapter, so this must run after refreshData has loaded the new
        // rows.
        double fullSum =  baseListAdapter.getSum();
        sumTxt.setText(String.format("%s %s", getResources().getString(R.string.grid_full_sum_title_2),df.format(fullSum)));
    }

    private void FilterByDate()
    {
        // Slices the fixed-width filterDate to seed the picker. The month is made zero-based
        // because DatePickerDialog counts January as 0.
        int year = Integer.parseInt(filterDate.substring(0, 4));
        int month = Integer.parseInt(filterDate.substring(5, 7)) - 1;
        int day = Integer.parseInt(filterDate.substring(8, 10));

        DatePickerDialog picker = new DatePickerDialog(this,R.style.FinaAlertDialog,
                (view, year1, month1, dayOfMonth) -> {
                    // Converts back to one-based and zero-padded text, e.g. month1 2 and day 7
                    // become "03" and "07", so the string matches the query's date format.
                    month1 += 1;
                    filterDate = year1 + "-" + ((month1 < 10) ? ("0" + month1) : (month1)) + "-" + ((dayOfMonth < 10) ? ("0" + dayOfMonth) : dayOfMonth);
                    onUpdateRow();
                }, year, month, day);
        picker.show();
    }

    private boolean DistributionsDel(String rowId)
    {
        return ( GetDataManager().ExecuteDeleteSql("product_shipping", "_id=?", new String[]{rowId}));
    }

    private void onShipping()
    {

        // The handler posts results back to the UI thread, where the progress dialog and toasts
        // must be touched.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this,true);
        progressDialog.show();

        executorService.execute(() -> {

            SyncModule SyncMod = new SyncModule(GetDataManager(), getApplicationContext());
            ArrayList<Boolean> result = null;

            // Product amounts are synced only after the shipping upload succeeds. result stays
            // null on failure; otherwise it holds true, then the amounts outcome at index 1.
            boolean sSent = SyncMod.SyncProductShipping();
            if(sSent)
            {
                result = new ArrayList<>();
                result.add(true);
                result.add(SyncMod.SyncProductsAmounts());
            }

            ArrayList<Boolean> finalResult = result;
            mainHandler.post(() -> {
                progressDialog.dismiss();
                if(finalResult != null)
                {
                    // A failed amounts sync still counts as uploaded; it only adds a warning line
                    // under the success message.
                    String str = finalResult.get(1) ? "" : getResources().getString(R.string.saqonlis_nashtebis_chamotvirtva_ver_moxerxda);
                    Toast.makeText(this, getString(R.string.atvirtva_shesrulda) +"\n"+ str, Toast.LENGTH_SHORT).show();
                    onUpdateRow();
                }
                else{
                    Toast.makeText(this, getString(R.string.distribuciis_zednadebis_gamocera_ver_moxerxda), Toast.LENGTH_SHORT).show();
                }
            });
        });
        // shutdown lets the queued task finish, accepts no more tasks, and lets the thread end
        // afterwards.
        executorService.shutdown();
    }
    private void SendCloseWaybill(String wNo)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this,true);
        progressDialog.show();

        executorService.execute(() -> {

            SyncModule SyncMod = new SyncModule(GetDataManager(), this);
            // Returns a message to show on success, or null, which is treated as failure.
            String sCloseWB = SyncMod.SyncCloseWaybil(wNo, "DISTRIBUTION");

            mainHandler.post(() -> {
                progressDialog.dismiss();
                if(sCloseWB!= null)
                {
                    Toast.makeText(this, sCloseWB, Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(this, getString(R.string.rs_daxurva_ver_shesrulda), Toast.LENGTH_LONG).show();
                }
            });
        });
        executorService.shutdown();
    }


    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
        // Each new loader takes the query for the filterDate current at creation time.
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery()) ;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursorRows) {
        // Converts the cursor into list items, then recomputes the footer total from the refreshed
        // adapter.
        baseListAdapter.refreshData(GetDataManager().getBaseListDataFromCursor(cursorRows));
        setSum();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Empties the list when the loader's data is released.
        baseListAdapter.refreshData(new ArrayList<>());
    }
}
