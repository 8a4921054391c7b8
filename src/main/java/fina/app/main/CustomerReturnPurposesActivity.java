/*
 * Lists entries for one customer and product, showing tdate, purpose, quantity and price, and
 * returns the chosen row's id and price to the caller. The first rows come from the launching
 * intent. Changing either date field fetches a new list through SyncModule on a single background
 * thread and redraws it on the main thread. That thread lives as long as the activity and is
 * stopped in onDestroy.
 */
package fina.app.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

public class CustomerReturnPurposesActivity extends FinaBaseActivity {

    /**
     * Rows shown in the list. Each map must hold tdate, purpose, quantity, price and id, because
     * the adapter and the click handler read them.
     */
    private ArrayList<HashMap<String,Object>> array;
    private TextView DateFrom,DateTo;

    private String productId,customerId;
    private ListView lvMain;


    /**
     * One executor for the whole activity, so fetches run one after another in request order.
     */
    ExecutorService returnPurposesExecutor = Executors.newSingleThreadExecutor();
    Handler returnPurposesHandler = new Handler(Looper.getMainLooper());


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_return_purposes);
        setHeaderTitle(getResources().getString(R.string.gayidvebi));

        lvMain = (ListView) findViewById(R.id.lvMain);

        Calendar calendar = Calendar.getInstance();
        DateFrom =(TextView)findViewById(R.id.edit_txt_StartDate);
        DateTo =(TextView)findViewById(R.id.edit_txt_EndDate);
        // The end date defaults to today.
        DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
        // Each field's text is set before its watcher is attached, so opening the screen shows the
        // passed-in data without a fetch.
        DateTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                getData();
            }
        });

        // The start date is one month earlier; Calendar.add clamps the day, so day 31 becomes the
        // last day of a shorter previous month.
        calendar.add(Calendar.MONTH, -1);
        DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
        DateFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                getData();
            }
        });




        // Requires the extras data, product_id and customer_id; without any extras, getExtras()
        // returns null and the screen cannot open.
        array = (ArrayList<HashMap<String, Object>>) getIntent().getExtras().get("data");
        productId=getIntent().getExtras().getString("product_id");
        customerId=getIntent().getExtras().getString("customer_id");
        refreshData();


        lvMain.setOnItemClickListener((parent, itemView, position, id) -> {
            Intent returnIntent = new Intent();
            // Returns the row's id as out_id and its price, both as strings, with RESULT_OK.
            returnIntent.putExtra("out_id", array.get(position).get("id").toString());
            returnIntent.putExtra("price", array.get(position).get("price").toString());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

        });


    }

    public void edit_txt_StartDate_Click(View v)
    {
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View v)
    {
        showPayDate(DateTo);
    }

    /**
     * Any text change the dialog makes to the field triggers that field's watcher, and so a new
     * fetch.
     */
    private void showPayDate(TextView textView)
    {
        DialogsForAll dialogsForAll = new DialogsForAll(this, GetDataManager());
        dialogsForAll.ShowDateTimeDialog(getResources().getString(R.string.tarigi), textView);
    }

    private void refreshData(){

        String[] from = {"tdate","purpose","quantity","price"};
        int[] to = { R.id.custReturnPurpTdate,R.id.custReturnPurpPurpose,R.id.custReturnQuantity,R.id.custReturnPrice };

        SimpleAdapter sAdapter = new SimpleAdapter(this, array, R.layout.list_customer_return_purposes, from, to);
        lvMain.setAdapter(sAdapter);

    }

    private void getData(){

        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();

        // The SyncModule call runs off the main thread, reading the date texts from the views at
        // that moment.
        returnPurposesExecutor.execute(() ->{

            SyncModule syncModule=new SyncModule(GetDataManager(),this);

            ArrayList<HashMap<String,Object>> data=syncModule.getCustomerReturnPurposes(customerId,productId,DateFrom.getText().toString(), DateTo.getText().toString());

            // A null result keeps the previous rows, so the list is redrawn unchanged.
            if (data != null)
                array=data;

            returnPurposesHandler.post(()->{
                refreshData();
                progressDialog.dismiss();
            });

        });


    }

    @Override
    public void onDestroy() {
        // shutdownNow drops queued fetches and interrupts a running one before the activity goes
        // away.
        returnPurposesExecutor.shutdownNow();
        super.onDestroy();
    }
}
