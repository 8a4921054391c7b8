/*
 * Shows one customer's account movements between two dates, fetched through
 * SyncModule.SyncCusrtomerCycle on a background thread and listed in a ListView. onCreate reads
 * the customer_id extra, fills the date fields with a one-month range ending today, then starts
 * the first load; after that, any edit to either date field reloads. The first map of each result
 * carries the opening and closing balances and is split off into deb_credit, while the remaining
 * maps become the list rows. Tapping a row offers either opening the matching local document,
 * found by amount, date and customer, or fetching that operation's products into a dialog.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class CustomerCycleActivity extends FinaBaseActivity {

    private TextView startDate;
    private TextView endDate;
    private ListView lvCycle;
    /**
     * Customer id from the launching intent; it is sent to the sync call and used as cont_id when
     * matching local documents.
     */
    private String id;
    /**
     * Holds start_amount and end_amount for the balance labels; a load whose result is empty keeps
     * the previous balances.
     */
    HashMap<String, Object> deb_credit;
    private ArrayList<HashMap<String, Object>> array;
    DecimalFormat df;
    /**
     * Number of decimals from the "round" parameter, shared by df and the product dialog's
     * adapter.
     */
    int mSummRound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_cycle);

        setHeaderTitle(getString(R.string.brunva));

        lvCycle = findViewById(R.id.lvCustomerCycle);

        Dates();

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry customer_id; toString is applied, so a numeric or string
        // extra both work.
        id = extras.get("customer_id").toString();

        // Dates sets the field text before attaching the watchers, so no load starts there and
        // this call performs the first one.
        GetCustomerCycle();

    }

	//region startdate & enddate fill
    private void Dates() {
        startDate = findViewById(R.id.edit_txt_StartDate);
        endDate = findViewById(R.id.edit_txt_EndDate);
        Calendar calendar = Calendar.getInstance();
        // The yyyy-MM-dd text of the two fields is what gets sent as the range to the sync call.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String endDateTxt = dateFormat.format(calendar.getTime());
        endDate.setText(endDateTxt);
        // Calendar.add clamps the day to the shorter month, so the 31st becomes the last day of a
        // 30-day previous month.
        calendar.add(Calendar.MONTH, -1);
        String startDateTxt = dateFormat.format(calendar.getTime());
        startDate.setText(startDateTxt);
        
        mSummRound=Functions.tryParse(GetDataManager().GetParamValue("round"));
        
// English symbols keep '.' as the decimal separator whatever the device locale.
df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound), new DecimalFormatSymbols(Locale.ENGLISH));
        
        startDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change starts a separate background load; two quick changes run two loads
                // and whichever finishes last fills the list.
                GetCustomerCycle();
            }
        });


        endDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                GetCustomerCycle();
            }
        });
    }
	//endregion
	

    private void ShowReportDoc(String operDate, String operName, String fact_amount,String pay_amount) {
        // A lookup result of 0 is treated as no matching document, so nothing is opened.
        int general_id = 0;
        Intent intent;
        String qryGeneralId;
        // Picks the document type by comparing the row's purpose text, which the service sends in
        // Georgian, with the strings of values/ whatever the chosen language, so a row whose purpose
        // matches none of the first three falls through to customer orders.
        Context ka = Functions.getGeorgianContext(this);
        if (operName.contentEquals(ka.getString(R.string.migebuli_tanxebi)))
        {
            // Looks up this customer's document by amount and date, with limit 1, so two of its
            // documents of the same type, amount and date resolve to whichever row comes first.
            qryGeneralId = "select t0._id from generaldocs as t0 inner join moneyin as t1 on t1.general_id=t0._id where t1.amount=? and t0.tdate=? and t0.cont_id=? limit 1";
            // Money-in and return documents are matched on the row's pay_amount, while sales and
            // orders are matched on its amount.
            general_id = GetDataManager().GetIntegerValue(qryGeneralId,new String[]{pay_amount,operDate,id});
            intent = new Intent(CustomerCycleActivity.this, MoneyInActivity.class);
        }
        else if(operName.contentEquals(ka.getString(R.string.gayidvebi)))
        {
            qryGeneralId = "select t0._id from generaldocs as t0 inner join productsout as t1 on t1.general_id=t0._id where t1.amount=? and t0.tdate=? and t0.cont_id=? limit 1";
            general_id = GetDataManager().GetIntegerValue(qryGeneralId,new String[]{fact_amount,operDate,id});
            intent = new Intent(CustomerCycleActivity.this, ProductOutActivity.class);
        }
        else if(operName.contentEquals(ka.getString(R.string.dabrunebebis_sia)))
        {
            qryGeneralId = "select t0._id from generaldocs as t0 inner join customerreturn as t1 on t1.general_id=t0._id where t1.amount=? and t0.tdate=? and t0.cont_id=? limit 1";
            general_id = GetDataManager().GetIntegerValue(qryGeneralId, new String[]{pay_amount,operDate,id});
            intent = new Intent(CustomerCycleActivity.this, CustomerReturnActivity.class);
        }
        else
        {
            qryGeneralId = "select t0._id from generaldocs as t0 inner join customerorders as t1 on t1.general_id=t0._id where t1.amount=? and t0.tdate=? and t0.cont_id=? limit 1";
            general_id = GetDataManager().GetIntegerValue(qryGeneralId,new String[]{fact_amount,operDate,id});
            intent = new Intent(CustomerCycleActivity.this,
                                CustomerOrderActivity.class);
        }

        if (general_id != 0){
            intent.putExtra("general_id", general_id);
            startActivity(intent);
        }

    }

	//region refreshdata
    private void refreshData() {
        // Each key in from is bound to the view at the same index in to, so the two arrays must
        // stay aligned.
        String[] from=new String[] { "date", "purpose", "amount", "pay_amount", "waybill_num", "full_date" };
        int[] to=new int[] { R.id.cust_cycle_list_txtDate, R.id.cust_cycle_list_txtPurpose, R.id.cust_cycle_list_txtAmount, R.id.cust_cycle_list_payAmount, R.id.cust_cycle_list_waybillNum, R.id.cust_cycle_list_txt_fullDate };

        SimpleAdapter adapter = new SimpleAdapter(this,
                array, R.layout.customer_cycle_list, from,to);

        lvCycle.setAdapter(adapter);

        // The lambda's id parameter shadows the field; ShowReportDoc still reads the field,
        // because the customer id is passed to it implicitly.
        lvCycle.setOnItemClickListener((parent, view, position, id) -> {
            final HashMap<String, Object> hashmap = array.get(position);
            final CharSequence[] items = new CharSequence[]{
                    getString(R.string.operation),
                    getString(R.string.shetanili_saqoneli),
                    getString(R.string.daxurva)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomerCycleActivity.this,R.style.FinaAlertDialog);
            builder.setCancelable(true);
            builder.setItems(items, (dialog, item) -> {
                final AlertDialog alert = (AlertDialog) dialog;
                String itemName = (String) alert.getListView().getItemAtPosition(item);
                // The chosen entry is identified by its text rather than its index, so reordering
                // items does not change which action runs.
                if (itemName.contentEquals(getString(R.string.operation))) {
                    ShowReportDoc(hashmap.get("full_date").toString(),hashmap.get("purpose").toString(), hashmap.get("amount").toString(),hashmap.get("pay_amount").toString());
                }
                else if(itemName.contentEquals(getString(R.string.shetanili_saqoneli)))
                {
                    // The row's id entry must be an Integer; it is the operation id handed to
                    // GetOperationProducts.
                    int product_flow_id=(int)hashmap.get("id");
                    GetCustomerCycleProducts(product_flow_id);
                }
                else {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        });

        // A missing deb_credit (no balances loaded yet) or a non-numeric amount lands in the catch
        // and leaves the labels unchanged.
        try{
            TextView txt_StartAmount = (TextView) findViewById(R.id.txt_StartAmount);
            TextView txtEndAmount = (TextView) findViewById(R.id.txtEndAmount);
            double startAmount = Double.parseDouble(deb_credit.get("start_amount").toString());
            double endAmount = Double.parseDouble(deb_credit.get("end_amount").toString());
            txt_StartAmount.setText(" "+df.format(startAmount));
            txtEndAmount.setText(" "+df.format(endAmount));
            LinearLayout.LayoutParams layoutParams;
            LinearLayout.LayoutParams layoutParams2;
            layoutParams = (LinearLayout.LayoutParams) txt_StartAmount.getLayoutParams();
            layoutParams2 = (LinearLayout.LayoutParams) txtEndAmount.getLayoutParams();
            float width=Functions.getDensity(CustomerCycleActivity.this);
            // Negative balances get a 125dp left margin and others 75dp; at density 2.0 that is
            // 250 or 150 pixels.
            if (startAmount < 0){
                layoutParams.setMargins((int)(125*width),0,0,0);
            }else {
                layoutParams.setMargins((int)(75*width),0,0,0);
            }
            txt_StartAmount.setLayoutParams(layoutParams);
            if (endAmount < 0){
                layoutParams2.setMargins((int)(125*width),0,0,0);
            }else {
                layoutParams2.setMargins((int)(75*width),0,0,0);
            }
            txtEndAmount.setLayoutParams(layoutParams2);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
	//endregion
	
    public void edit_txt_StartDate_Click(View v){
        // The field is handed to the date dialog; a change to its text fires the watcher added in
        // Dates, which reloads.
        showPayDate(startDate);
    }

    public void edit_txt_EndDate_Click(View v){
        showPayDate(endDate);
    }

    private void showPayDate(TextView txt) {
        DialogsForAll dialogsForAll=new DialogsForAll(CustomerCycleActivity.this,GetDataManager());
        dialogsForAll.ShowDateTimeDialog(getString(R.string.gadaxdis_tarigi), txt);
    }

    /**
     * Loads the customer cycle off the main thread and updates the views through the main looper;
     * a new executor is made per call and is shut down once its task is queued.
     */
    private void GetCustomerCycle() {
        // The handler is bound to the main looper so the posted block can touch views and dialogs.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        AlertDialog progressAlertDialog = DialogsForAll.getProgressDialog(CustomerCycleActivity.this, true);
        progressAlertDialog.show();
        executorService.execute(() -> {
            SyncModule sync = new SyncModule(GetDataManager(), CustomerCycleActivity.this);
            final ArrayList<HashMap<String, Object>> result = sync.SyncCusrtomerCycle(id, startDate.getText().toString(), endDate.getText().toString());
            HashMap<String, Object> balances = null;
            // For a result of five maps, index 0 becomes the balances and the other four become
            // rows.
            if (result != null && result.size() > 0){
                balances = result.get(0);
                result.remove(0);
            }
            final HashMap<String, Object> loadedBalances = balances;
            handler.post(() -> {
                progressAlertDialog.dismiss();
                // A null result is the failure case; an empty list still refreshes the rows and
                // keeps the old balances.
                if (result != null) {
                    array = result;
                    if (loadedBalances != null) {
                        deb_credit = loadedBalances;
                    }
                    refreshData();
                } else
                    Toast.makeText(CustomerCycleActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            });
        });
        // shutdown lets the queued task run to completion and then ends the worker thread.
        executorService.shutdown();
    }

    private void GetCustomerCycleProducts(int productFlowId) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        AlertDialog progressAlertDialog = DialogsForAll.getProgressDialog(CustomerCycleActivity.this, true);
        progressAlertDialog.show();
        executorService.execute(()->{
            SyncModule sync = new SyncModule(GetDataManager(), CustomerCycleActivity.this);
            final java.util.List<models.ProductProcessModel> operationProducts = sync.GetOperationProducts(productFlowId);
            handler.post(()->{
                progressAlertDialog.dismiss();
                // A null list and an empty list both produce the same failure toast.
                if (operationProducts != null && !operationProducts.isEmpty()){
                    View view = getLayoutInflater().inflate(R.layout.fragment_product_process, null);
                    RecyclerView mRecyclerView = view.findViewById(R.id.recyclerViewProductProcess);
                    final float scale = getResources().getDisplayMetrics().density;

                    AlertDialog alertDialogBuilder = new AlertDialog.Builder(CustomerCycleActivity.this)
                    .setTitle(R.string.shetanili_saqoneli)
                    .setNeutralButton(R.string.daxurva,null).create();

                    // Applies 3dp of spacing on every side of the inflated view, converted to
                    // pixels through the display density.
                    alertDialogBuilder.setView(view, (int)(3*scale),(int)(3*scale),(int)(3*scale),(int)(3*scale));
                    alertDialogBuilder.show();
                    mRecyclerView.setHasFixedSize(true);
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(CustomerCycleActivity.this));
                    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    mRecyclerView.addItemDecoration(new DividerItemDecoration(mRecyclerView.getContext(),DividerItemDecoration.VERTICAL));

                    // The item callback is empty, so tapping a product in this dialog does
                    // nothing.
                    ProductProcessAdapter mAdapter = new ProductProcessAdapter(operationProducts,mSummRound,((product, group_id) -> {

                    }));
                    mRecyclerView.setAdapter(mAdapter);
                }
                else {
                    Toast.makeText(CustomerCycleActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
            });
        });
        executorService.shutdown();



    }
}
