/*
 * Shows a per-customer debt report for one distributor over a date range, and can print it.
 * onCreate fills both dates with today, binds the views, then starts OnStaffTask, which loads
 * distributors into the spinner behind a "----" row with id "0". Picking a real distributor, or
 * editing either date, starts GetData, which calls getData on a background thread and, on success,
 * binds the rows to the list and totals end_rest through refreshSumm. The array field keeps the
 * last loaded rows, and onPrintReport reads it again to build an XML document for the print
 * helpers.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class CustomersDetailDebtActivity extends FinaBaseActivity {

	/**
	 * Rows of the last successful load, each keyed by name, start_rest, in, paid and end_rest;
	 * null until GetData succeeds, and replaced, not merged, on every reload.
	 */
	private ArrayList<HashMap<String, Object>> array;
	/**
	 * Two fixed decimals for the total, e.g. 1234.5 shows as 1234.50 and 0 as 0.00; the local df
	 * in onCreate is a different, SimpleDateFormat variable.
	 */
	DecimalFormat df = new DecimalFormat("#0.00");

	/**
	 * Distributor rows with the placeholder at index 0; null until OnStaffTask finishes with a
	 * non-null list, and read by the listeners and by onPrintReport.
	 */
	private SimpleAdapter sp_adapter;

	private Spinner  spStaff;
	public ListView lv;
	private TextView summView,DateFrom,DateTo;
	/**
	 * from and to are parallel: the key at index i fills the view id at index i of each list row,
	 * so both need the same length and order.
	 */
	private String [] from;
	private int[] to;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.customers_detail_debt_activity);
		setHeaderTitle(getResources().getString(R.string.myidvelebis_detaluri_brunva));

		Calendar c = Calendar.getInstance();
		from = new String[]{"name", "start_rest", "in", "paid", "end_rest"};
		to = new int[]{R.id.name, R.id.start_rest, R.id.in, R.id.paid, R.id.end_rest};

		lv = (ListView) findViewById(R.id.lv);
		summView=(TextView) findViewById(R.id.txt_OperFullSum);
		spStaff=(Spinner) findViewById(R.id.spinnerStaff);
		spStaff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id)
			{
				// position 0 is the "----" placeholder
				if (position>0)
				{
					// The id comes from the row map under the "id" key, because a SimpleAdapter's
					// item id is only the row position.
					String [] params={(String) ((HashMap<String, Object>) sp_adapter.getItem(position)).get("id")};
					// A new task each time, since an AsyncTask instance can be executed only once.
					GetData g=new GetData();
					g.execute(params);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{

			}
		});
		DateFrom=(TextView)findViewById(R.id.edit_txt_StartDate);

		DateTo=(TextView)findViewById(R.id.edit_txt_EndDate);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// Both dates are filled before their watchers are attached, so these first values start no
		// load.
		DateTo.setText(df.format(c.getTime()));
		DateTo.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{



			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{

			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
				// Unlike the spinner listener this accepts position 0, so with the placeholder
				// selected the request goes out with id "0"; -1 means nothing is selected.
				if(spStaff.getSelectedItemPosition()!=-1)
				{
					String [] params={(String) ((HashMap<String, Object>) sp_adapter.getItem(spStaff.getSelectedItemPosition())).get("id")};
					GetData g=new GetData();
					g.execute(params);
				}
			}

		}
		);

		DateFrom.setText(df.format(c.getTime()));
		DateFrom.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{



			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{

			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
				if(spStaff.getSelectedItemPosition()!=-1)
				{
					// Same reload as for the end date: any change to either date fetches again for
					// the distributor selected at that moment.
					String [] params={(String) ((HashMap<String, Object>) sp_adapter.getItem(spStaff.getSelectedItemPosition())).get("id")};
					GetData g=new GetData();
					g.execute(params);
				}
			}

		}
		);

		// Runs after the listeners are attached; the spinner gets its adapter only when this task
		// finishes.
		OnStaffTask mAuthTask = new OnStaffTask();
		mAuthTask.execute();
	}

	/**
	 * Click handler bound from the layout; opens the date dialog on the start field, and any
	 * change to that field's text reloads through its watcher.
	 */
	public void edit_txt_StartDate_Click(View v)
	{
		showPayDate(DateFrom);
	}


	public void edit_txt_EndDate_Click(View v)
	{
		showPayDate(DateTo);
	}

	private void showPayDate(TextView et)
	{
		DialogsForAll dd=new DialogsForAll(this,GetDataManager());
		dd.ShowDateTimeDialog(getResources().getString(R.string.tarigi),et);
	}


	@SuppressWarnings("unchecked")
	private class OnStaffTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> 
	{

		/**
		 * Built with the task, so each run has its own dialog, shown in onPreExecute and dismissed
		 * in onPostExecute.
		 */
		private ProgressDialog mDialog = new ProgressDialog(CustomersDetailDebtActivity.this, R.style.FinaDialog);

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) 
		{
			SyncModule sm=new SyncModule(GetDataManager(),getApplicationContext());
			// Runs off the UI thread; a null result leaves the spinner without an adapter.
			return sm.GetDistributors();
		}

		@Override
		protected void onPreExecute()
		{
			mDialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			mDialog.show();
		}

		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> staff) 
		{
			mDialog.dismiss();
			if (staff != null)
			{
				HashMap<String,String>map=new HashMap<String, String>();
				map.put("id", "0");
				map.put("name", "----");
				// The placeholder goes first so index 0 matches the position>0 check in the
				// spinner listener; its id "0" is what date changes send while it is selected.
				staff.add(0, map);

				// Only the name key is shown; the id key stays in each map for the listeners to
				// read.
				sp_adapter = new SimpleAdapter(CustomersDetailDebtActivity.this, 
						staff, 
						android.R.layout.simple_spinner_item,
						new String[] { "name" }, 
						new int[] { android.R.id.text1 }
						);
				sp_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spStaff.setAdapter(sp_adapter);

			}


		}

	}


	private class GetData extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>>
	{

		private ProgressDialog Dialog = new ProgressDialog(CustomersDetailDebtActivity.this, R.style.FinaDialog);


		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(String... params)
		{
			ArrayList<HashMap<String, Object>> result;
			try
			{
				// params[0] is the distributor id; any exception becomes null, which onPostExecute
				// reports with a toast.
				result = getData(params[0]);
			} catch (Exception e)
			{
				result = null;
			}

			return result;
		}





				@Override
				protected void onPreExecute()
				{
					Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
					Dialog.show();
				}

				@Override
				protected void onPostExecute(ArrayList<HashMap<String, Object>> grouplist )
				{

					// Dismissed before the result is checked, so the dialog closes on failure too.
					Dialog.dismiss();

					if (grouplist != null)
					{
						// The list is bound directly to array, so refreshSumm and onPrintReport
						// read the same rows the list shows.
						array =grouplist;
						ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>(array);
						SimpleAdapter sim_adapter = new SimpleAdapter(CustomersDetailDebtActivity.this, array,
								 R.layout.list_customers_details_debt, from, to);



						lv.setAdapter(sim_adapter);

						refreshSumm();

						}

					else{Toast.makeText(CustomersDetailDebtActivity.this,R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();




						}

				}
			}

	/**
	 * Called on the background thread; the range is whatever text the two date fields hold at the
	 * moment the task runs.
	 */
	private ArrayList<HashMap<String, Object>> getData(String staff_id)
		{

				SyncModule sm = new SyncModule(GetDataManager(), CustomersDetailDebtActivity.this);
				return sm.getCustomersDetailDebts(
						staff_id,
								DateFrom.getText().toString(),
								DateTo.getText().toString());
			}

		private void refreshSumm()
		{

				// Sums end_rest over all rows: rows with 100 and -25.5 give 74.50; an empty result
				// gives 0.00, and a non-numeric end_rest throws NumberFormatException.
				Double full_sum=0.0;
				for (HashMap<String, Object> hm : array)

				{
					full_sum=full_sum+Double.parseDouble(hm.get("end_rest").toString());

				}

				summView.setText(getResources().getString(R.string.saboloo_nashti)+" "+df.format(full_sum));


			}



		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			MenuInflater mi = getMenuInflater();
			// Inflates the print menu, whose print_report item leads to onPrintReport.
			mi.inflate(R.menu.print_menu,menu);

			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			if(item.getItemId()==R.id.print_report){
				onPrintReport();
				return true;
			}


			return super.onOptionsItemSelected(item);
		}


		/**
		 * Builds a data root holding an items list, one item per row, and a static block with the
		 * total, the distributor name and the date range, then hands it to Functions under the
		 * name customer_detail_debt. Any exception, such as array still being null before a load,
		 * is caught and printed, so nothing is printed and no message is shown.
		 */
		private void onPrintReport() {

			try{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.newDocument();


				Element mainRootElement = doc.createElement("data");
				doc.appendChild(mainRootElement);

				Element items = doc.createElement("items");
				mainRootElement.appendChild(items);

				double full_summ = 0;
				for (int i=0;i<array.size();i++){
					Element item = doc.createElement("item");
					items.appendChild(item);

					Element name = doc.createElement("name");
					Node name_text = doc.createTextNode(array.get(i).get("name").toString());
					name.appendChild(name_text);
					item.appendChild(name);

					Element start_rest = doc.createElement("start_rest");
					Node start_rest_text = doc.createTextNode(array.get(i).get("start_rest").toString());
					start_rest.appendChild(start_rest_text);
					item.appendChild(start_rest);

					Element in = doc.createElement("in");
					Node in_text = doc.createTextNode(array.get(i).get("in").toString());
					in.appendChild(in_text);
					item.appendChild(in);

					Element paid = doc.createElement("paid");
					Node paid_text = doc.createTextNode(array.get(i).get("paid").toString());
					paid.appendChild(paid_text);
					item.appendChild(paid);

					Element end_rest = doc.createElement("end_rest");
					Node end_rest_text = doc.createTextNode(array.get(i).get("end_rest").toString());
					end_rest.appendChild(end_rest_text);
					item.appendChild(end_rest);
					// The printed total is recomputed here from end_rest rather than read from the
					// summary view, with the same two-decimal format.
					full_summ += Double.valueOf(array.get(i).get("end_rest").toString());

				}

				Element staticValues = doc.createElement("static");
				mainRootElement.appendChild(staticValues);

				Element summ = doc.createElement("summ");						
				Node full_summ_text = doc.createTextNode(new DecimalFormat("#0.00").format(full_summ));
				summ.appendChild(full_summ_text);
				staticValues.appendChild(summ);




			@SuppressWarnings("unchecked")
			String dist= ((HashMap<String, String>)sp_adapter.getItem(spStaff.getSelectedItemPosition())).get("name");
				Element distributor = doc.createElement("distributor");
				Node distributor_text = doc.createTextNode(dist);
				distributor.appendChild(distributor_text);
				staticValues.appendChild(distributor);

				Element cur_date = doc.createElement("cur_date");
				// Dashes become slashes for printing, so yyyy-MM-dd prints as yyyy/MM/dd.
				String startDateText = DateFrom.getText().toString().replace('-','/');
				String endDateText = DateTo.getText().toString().replace('-','/');
				Node cur_date_text;
				// a single date when the range covers one day
				if(DateTo.getText().toString().contentEquals(DateFrom.getText().toString()))
					cur_date_text = doc.createTextNode(endDateText);
				else
					cur_date_text = doc.createTextNode(startDateText + " - "+ endDateText);

				cur_date.appendChild(cur_date_text);
				staticValues.appendChild(cur_date);



				// creatSpecReport receives the document and the report name, and its result is
				// passed to onPrint.
				Functions.onPrint(this,Functions.creatSpecReport(this, doc,"customer_detail_debt"));


			}catch (Exception e) {
				e.printStackTrace();
			}		

		}






	}
