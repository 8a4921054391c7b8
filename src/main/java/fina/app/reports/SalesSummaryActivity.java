/*
 * Shows a per-item sales summary for a date range picked in two date fields, with a grand total
 * under the list. Opening the screen or editing either date calls GetData. GetData fetches rows
 * through SyncModule on a background thread. Back on the main thread it stores them in the shared
 * array field and hands them to refreshData. The fetched list's last row is not an item but carries
 * the total, so refreshData takes it off before binding the rest.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;

@SuppressWarnings("ALL")
public class SalesSummaryActivity extends FinaBaseActivity {

	private ListView lvSummIn;

	private TextView DateTo;
	private TextView DateFrom;
	private TextView SalesFullSum;
	/**
	 * Set on the main thread to each finished fetch's own list and read by refreshData; a null result is
	 * treated as a failed load and shown as a toast.
	 */
	private ArrayList<HashMap<String,Object>> array;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sales_summary);

		setHeaderTitle(getResources().getString(R.string.gaxidvebi_jamuri));

		lvSummIn = (ListView)findViewById(R.id.lvSalesSummary);

		SalesFullSum = findViewById(R.id.txt_OperFullSum);

		// Both dates start as today in yyyy-MM-dd form, so the first load covers a single day.
		final Calendar c = Calendar.getInstance();

		DateFrom = (TextView)findViewById(R.id.edit_txt_StartDate);
		DateTo = (TextView)findViewById(R.id.edit_txt_EndDate);
		// The text is set before this watcher is attached, so the default does not start a load;
		// only the explicit call at the end of onCreate does.
		DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
		DateTo.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Any change to the end date reloads with the current pair of dates, read fresh from
            // both fields.
            public void afterTextChanged(Editable s) {
				GetData(DateFrom.getText().toString(), DateTo.getText().toString());
            }
        });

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

		DialogsForAll dialog = new DialogsForAll(SalesSummaryActivity.this, GetDataManager());
		dialog.ShowDateTimeDialog(getResources().getString(R.string.tarigi), txt);

	}

	private void refreshData(){

		String[] from = {"name", "amount"};
		int[] to = {R.id.sales_summ_list_txtName, R.id.sales_summ_list_txtAmount};

		// the last row carries the total sum
		String SumName = "summ";
		// Precondition: the list holds at least the totals row with a "summ" value. Removing it
		// leaves only item rows for the adapter, and the total is shown as its raw text with no
		// number formatting.
		String Sum = array.remove(array.size()-1).get(SumName).toString();

		SimpleAdapter adapter = new SimpleAdapter(SalesSummaryActivity.this, array, R.layout.sales_summary_list, from, to);

		lvSummIn.setAdapter(adapter);

		SalesFullSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + Sum);
	}

	private ArrayList<HashMap<String,Object>> getData(String StartDate, String EndDate) {
		SyncModule syncModule = new SyncModule(GetDataManager(), this);
		return syncModule.getSalesSummary(StartDate,EndDate);
	}

	private void GetData(String StartDate, String EndDate){

		// Each call makes a new single-thread executor and progress dialog, so quick successive
		// date edits run separate fetches, each writing array when it finishes.
		Handler handler = new Handler(Looper.getMainLooper());
		ExecutorService executorService = Executors.newSingleThreadExecutor();

		AlertDialog progressDialog = DialogsForAll.getProgressDialog(SalesSummaryActivity.this, true);
		progressDialog.show();

		executorService.execute(() -> {
			ArrayList<HashMap<String,Object>> result = getData(StartDate, EndDate);
			// Adapter and toast work must happen on the main looper, hence the post back from the
			// worker thread.
			handler.post(() -> {
				progressDialog.dismiss();
				array = result;
				if (array != null) {
					refreshData();
				} else {
					Toast.makeText(SalesSummaryActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
				}
			});
		});
		executorService.shutdown();

	}
}
