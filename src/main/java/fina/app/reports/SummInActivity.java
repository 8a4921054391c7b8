/*
 * Shows payments received over a date range, listing date, customer and amount per row with a
 * total computed on the device. Opening the screen or editing either date field calls GetData.
 * GetData fetches rows through SyncModule on a background thread into the array field. Then, on
 * the main thread, it dismisses the progress dialog and either calls refreshData or shows a
 * failure toast. No totals row is expected in the fetched list; every row is listed and summed.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

@SuppressWarnings("ALL")
public class SummInActivity extends FinaBaseActivity {

	private ListView lvSummIn;
	
	private TextView DateTo;
	private TextView DateFrom;
	private TextView SalesFullSum;
	private ArrayList<HashMap<String,Object>> array;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.summ_in);
		
		setHeaderTitle(getString(R.string.mighebuli_tanxebi));
				
		lvSummIn = (ListView)findViewById(R.id.lvSummIn);
				
		final Calendar c = Calendar.getInstance();
	
		DateFrom = (TextView)findViewById(R.id.edit_txt_StartDate);		
		SalesFullSum = (TextView)findViewById(R.id.txt_OperFullSum);
		DateTo = (TextView)findViewById(R.id.edit_txt_EndDate);
		// The end date defaults to today and is set before its watcher is attached, so it starts
		// no load.
		DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
		DateTo.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) {    			
    			GetData(DateFrom.getText().toString(), DateTo.getText().toString());
            }
        });
				
		// the start date defaults to one month back
		c.add(Calendar.MONTH,-1);

		// Calendar.add moves back one month and clamps the day, so a day-of-month the previous
		// month lacks becomes that month's last day. The text is set before the watcher, so only
		// the call at the end of onCreate loads.
		DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
		DateFrom.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) {     			
            	GetData(DateFrom.getText().toString(), DateTo.getText().toString());            	
            }
        });
		
		GetData(DateFrom.getText().toString(), DateTo.getText().toString());
		
	}
	
	public void edit_txt_StartDate_Click(View view){
		showPayDate(DateFrom);
	}
	
	public void edit_txt_EndDate_Click(View view){
		showPayDate(DateTo);		
	}	
	
	private void showPayDate(final TextView txt){
		
		DialogsForAll dialog = new DialogsForAll(SummInActivity.this, GetDataManager());
		dialog.ShowDateTimeDialog(getResources().getString(R.string.tarigi), txt);
		
	}		
	
	private void refreshData(){		

		double sum =0;
		
		String[] from = {"date", "customer", "amount"};
		int[] to = {R.id.summ_in_list_txtDate, R.id.summ_in_list_txtCustomer, R.id.summ_in_list_txtAmount};		
		
		SimpleAdapter adapter = new SimpleAdapter(SummInActivity.this, array, R.layout.summ_in_list, from, to);
		
		lvSummIn.setAdapter(adapter);
		
		// The total comes from the adapter's rows. Each "amount" value must parse as a double, and
		// an empty list gives 0.
		for (int i = 0; i < adapter.getCount(); i++) {
			HashMap<String, Object> item = (HashMap<String, Object>)adapter.getItem(i);
			String value = item.get("amount").toString();	
			sum += Double.parseDouble(value);
		}

		// Two decimals, e.g. amounts 10.5 and 4 give "14.50".
		SalesFullSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + (new DecimalFormat("#0.00").format(sum)));
		
	}

	private ArrayList<HashMap<String,Object>> getData(String StartDate, String EndDate) {
		SyncModule syncModule = new SyncModule(GetDataManager(), this);
		return syncModule.getSummIn(StartDate,EndDate);
	}
	
	private void GetData(String StartDate, String EndDate){

		Handler handler = new Handler(Looper.getMainLooper());
		// A new executor and dialog per call, so overlapping date edits each start their own fetch
		// and the last to finish sets array.
		ExecutorService executorService = Executors.newSingleThreadExecutor();

		AlertDialog progressDialog = DialogsForAll.getProgressDialog(SummInActivity.this, true);
		progressDialog.show();

		executorService.execute(() -> {
			array = getData(StartDate, EndDate);
			// The adapter and toast must be touched on the main looper, hence the post from the
			// worker thread.
			handler.post(() -> {
				progressDialog.dismiss();
				if (array != null) {
					refreshData();
				} else {
					Toast.makeText(SummInActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
				}
			});
		});
		executorService.shutdown();

	}

}
