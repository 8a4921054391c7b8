/*
 * Shows a list of rest amounts for one customer as of a chosen date, with their total underneath.
 * The customer id comes from the launching intent, and the date field starts at today. GetData
 * reads two parameters on the UI thread and runs the SyncModule query on a background thread. It
 * then posts back to the main thread, where refreshData binds the rows and sums them. Any change
 * to the date text starts a new load.
 */
package fina.app.reports;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

public class TaraRestActivity extends FinaBaseActivity {

    private ListView lvTaraRest;
    /**
     * Holds the report date as yyyy-MM-dd text; its content is both what the user sees and the
     * query argument read in GetData.
     */
    private TextView Date;
    private TextView FullSum;
    private ArrayList<HashMap<String, Object>> array;
    private int loadGeneration;
    /**
     * The customer id as text, taken once in onCreate and reused by every reload.
     */
    private String id;

    DecimalFormat df = new DecimalFormat("#0.00");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tara_rest);
        setHeaderTitle(getResources().getString(R.string.taras_nashtebi));
        lvTaraRest = findViewById(R.id.lvTaraRest);
        FullSum = findViewById(R.id.txt_OperFullSum);
        // The launching intent must carry extras with a customer_id entry; its toString value is
        // what gets stored.
        id = getIntent().getExtras().get("customer_id").toString();
        Calendar c = Calendar.getInstance();

        Date = findViewById(R.id.txt_CustDebtDate);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date.setText(dateFormat.format(c.getTime()));

        // The watcher is attached only after the default date is set, so that initial setText does
        // not start a load; the explicit GetData call below does the first one.
        Date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every text change, including a date written by the picker dialog, so
                // each change starts its own query.
                GetData();

            }
        });
        GetData();
    }
    public void getDate_Click(View view) {
        showDate(Date);
    }

    /**
     * The dialog writes the picked date into the given TextView, which fires the watcher and
     * reloads.
     */
    private void showDate(TextView txtPayDate) {
        new DialogsForAll(this, GetDataManager()).ShowDateTimeDialog(getResources().getString(R.string.gadaxdis_tarigi), txtPayDate);}

    private void refreshData() {
        String[] from = {"name", "rest"};
        int[] to = {R.id.cust_debt_list_txtName, R.id.cust_debt_list_txtAmount};
        SimpleAdapter adapter = new SimpleAdapter(this, array, R.layout.list_tara_rest, from, to);
        lvTaraRest.setAdapter(adapter);

        Double dblFullSum = 0.0;

        // Each row's rest is parsed from its string form. For example, rests "2.5" and "3" give
        // 5.5, shown as 5.50. A row without rest throws from requireNonNull, and non-numeric text
        // throws NumberFormatException.
        for (HashMap<String, Object> item : array) {
            dblFullSum = dblFullSum + Double.parseDouble(Objects.requireNonNull(item.get("rest")).toString());
        }
        FullSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + df.format(dblFullSum));
    }

    private void GetData() {


        // Bound to the main looper so the result callback can touch views and the dialog.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);
        dialog.show();


        // Both parameters are read here on the UI thread and captured by the background lambda.
        String distributorId = GetDataManager().GetParamValue("distributorID");
        String groupTara = GetDataManager().GetParamValue("GroupTara");
        String date = Date.getText().toString();
        final int generation = ++loadGeneration;

        executor.execute(()->{

            // The result stays local to this load; a null result is the failure signal checked
            // below.
            ArrayList<HashMap<String, Object>> result = new SyncModule(GetDataManager(), TaraRestActivity.this).getTaraRest(date,distributorId,id,groupTara);
            handler.post(() -> {

                dialog.dismiss();
                if (generation != loadGeneration) {
                    return;
                }
                // Only a non-null result is bound; otherwise the old list stays on screen and a
                // toast is shown.
                if(result != null){
                    array = result;
                    refreshData();
                }
                else {
                    Toast toast = Toast.makeText(TaraRestActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        });
        executor.shutdown();


    }

}
