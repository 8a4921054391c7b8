/*
 * Lists return orders for the id passed in the launching intent's extras and lets the user act on
 * one of them. GetData runs SyncModule.getOrderReturnData on one background thread while a
 * progress dialog is shown. It then moves back to the main thread and either binds the rows
 * through refreshData or shows a failure toast. Tapping a row opens a two-choice dialog, and the
 * first choice hands that row's fields to onReturnRealize, which starts CustomerReturnActivity.
 * The shared state is the array field: the click handler reads rows from it by list position, so
 * it must stay in line with the adapter built from it.
 */
package fina.app.reports;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import fina.app.main.CustomerReturnActivity;
import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

public class OrderReturnsActivity extends FinaBaseActivity {
    private ListView lvMain;
    private ArrayList<HashMap<String, Object>> array;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_returns);
        setHeaderTitle(getString(R.string.dabrunebis_shekvetebi));
        lvMain = findViewById(R.id.lvProductRestFinal);
        // The extras must carry a String under "id"; ReportsMainActivity puts the "user" parameter
        // there.
        GetData(getIntent().getExtras().getString("id"));
        lvMain.setOnItemClickListener((adapter, v, pos, id) -> {
            CharSequence[] items = {
                    getString(R.string.dabruneba),
                    getString(R.string.daxurva)
            };
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(OrderReturnsActivity.this, R.style.FinaAlertDialog);
            alertDialog.setCancelable(true);
            alertDialog.setItems(items, (dialog, item) -> {
                String itemText = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(item);
                // The chosen entry is found by comparing its text with the string resource, not by
                // its index; any other entry just closes the dialog.
                if (itemText.contentEquals(getString(R.string.dabruneba))) {
                    // The casts require each row map to hold Integer values under id and
                    // customer_id and a list of maps under products; a row shaped any other way
                    // throws ClassCastException here.
                    onReturnRealize(
                            (Integer) array.get(pos).get("id")
                            , (Integer) array.get(pos).get("customer_id")
                            , array.get(pos).get("customer_name").toString()
                            , (ArrayList<HashMap<String, Object>>) array.get(pos).get("products")
                    );
                } else {
                    dialog.cancel();
                }
            }).create().show();
        });
    }

    private void onReturnRealize(int id,int customer_id, String customer_name, ArrayList<HashMap<String, Object>> productsList) {
            Intent intemt = new Intent(getApplicationContext(),CustomerReturnActivity.class);
            // The row's fields all travel as extras, together with an order_realize flag of "1";
            // products goes as a Serializable list of maps.
            intemt.putExtra("order_realize", "1");
            intemt.putExtra("id", id);
            intemt.putExtra("customer_id", customer_id);
            intemt.putExtra("customer_name", customer_name);
            intemt.putExtra("products",productsList);
            startActivity(intemt);

    }

    private void refreshData() {
        // Keys and view ids pair up by index, so tdate, customer_name and amount fill the three
        // text views of product_final_rest_list in that order.
        String[] from = {"tdate", "customer_name", "amount"};
        int[] to = {R.id.txt_prod_final_rest_code, R.id.txt_prod_final_rest_name, R.id.txt_prod_final_rest_amount};
        SimpleAdapter adapter = new SimpleAdapter(this, array, R.layout.product_final_rest_list, from, to);
        lvMain.setAdapter(adapter);
    }

    private void GetData(String id) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The shutdown call at the end does not cancel the queued task; the task still runs to
        // completion, and then the thread is released.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog dialog = DialogsForAll.getProgressDialog(this,true);
        dialog.show();
        executor.execute(() -> {
                    array = new SyncModule(GetDataManager(), OrderReturnsActivity.this).getOrderReturnData(id);
                    // The result is posted to the main looper because views, dialogs and toasts
                    // may only be touched on the main thread.
                    handler.post(() -> {
                        dialog.dismiss();
                        if (array != null) {
                            refreshData();
                        } else {
                            Toast.makeText(OrderReturnsActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                        }
                    });
                }
        );
        executor.shutdown();
    }
}
