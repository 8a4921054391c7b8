/*
 * Lists a work-completion register for a date range and can print it as an XML-built report.
 * Opening the screen or changing either date field runs the GetSamushaosReestr AsyncTask. The task
 * fetches rows from SyncModule into the array field, and onPostExecute then calls refreshData.
 * refreshData moves the first row into sums as the totals and binds the remaining rows to the
 * list. Printing from the options menu reads both array and sums, so it depends on a load having
 * completed. onPrintReport turns them into a data/items/static document and passes the generated
 * file path to the print helper.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class SamushaosReestrActivity extends FinaBaseActivity {
	
	private ListView lvSamushaosReestr;
	private TextView DateTo, DateFrom;
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String,Object>> array;
	/**
	 * Totals row taken off the front of the fetched list; onPrintReport reads its consig_sum,
	 * diff_sum, out_moneyIn_sum and out_sum values.
	 */
	HashMap<String,Object> sums;
	/**
	 * Pattern for the printed totals: at least one integer digit and exactly three decimals, e.g.
	 * 12.5 becomes "12.500" and 0.1234 becomes "0.123".
	 */
	DecimalFormat df = new DecimalFormat("#0.000");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.samushaos_reestr);
		
		setHeaderTitle(getResources().getString(R.string.samushaos_shesrulebis_reestri));
		
		lvSamushaosReestr = (ListView)findViewById(R.id.lvSamushaosReestr);
		
		Calendar c = Calendar.getInstance();
		
		DateFrom = (TextView)findViewById(R.id.edit_txt_StartDate);
		DateTo = (TextView)findViewById(R.id.edit_txt_EndDate);
		
		// Both fields default to today, and each text is set before its own watcher is attached,
		// so the defaults start no load.
		DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
		DateTo.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) { 
    			// The dates travel as one "from;to" string because the task takes a single
    			// parameter; doInBackground splits it back on the semicolon.
    			GetSamushaosReestr async = new GetSamushaosReestr();
    			async.execute(new String[] { DateFrom.getText().toString() + ";" + DateTo.getText().toString() });            	
            }
        });
		   
		DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
		DateFrom.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) { 
    			GetSamushaosReestr async = new GetSamushaosReestr();
    			async.execute(new String[] { DateFrom.getText().toString() + ";" + DateTo.getText().toString() });            	
            }
        });
		
		// Initial load for the default single-day range.
		GetSamushaosReestr async = new GetSamushaosReestr();
		async.execute(new String[] { DateFrom.getText().toString() + ";" + DateTo.getText().toString() });
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.print_menu, menu);  
        return true;		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only the print item is handled here and reports the event as consumed; every other item
		// goes to the superclass.
		switch (item.getItemId()) {
	        case R.id.print_report: {
	        	onPrintReport();
	            break;
	        }
	        default:{
	            return super.onOptionsItemSelected(item);	        	
	        }
	    }	    
				
		return true;		
	}
	
	/**
	 * Builds one item element per listed row, then a static element with the four formatted
	 * totals, the distributor name and the period. Precondition: a load has succeeded, so array
	 * holds item rows and sums is set. Without such a load a toast is shown instead. A non-numeric
	 * total throws into the catch, which prints the stack trace, and no report is produced.
	 */
	private void onPrintReport(){
		
		if (array == null || sums == null){
			Toast.makeText(SamushaosReestrActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
			return;
		}
		
		try{
	    	
	    	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;  
	    	
			docBuilder = docFactory.newDocumentBuilder();

	    	Document doc = docBuilder.newDocument();
	    	
	    	Element rootElement = doc.createElement("data");
	    	doc.appendChild(rootElement);		
	    	
	    	Element items = doc.createElement("items");
	    	rootElement.appendChild(items);
	    	
	    	// Rows are visited in list order, the same order shown on screen, and iter numbers
	    	// them from 1, not 0.
	    	for (int i=0;i<array.size();i++){

			    Element item = doc.createElement("item");
			    items.appendChild(item);		    	

			    Element field1 = doc.createElement("iter");
			    field1.appendChild(doc.createTextNode(String.valueOf(i + 1)));
			    item.appendChild(field1);			    
			    
			    Element field2 = doc.createElement("out_amount");
			    field2.appendChild(doc.createTextNode(array.get(i).get("out_amount").toString()));
			    item.appendChild(field2);			    
			    
			    Element field3 = doc.createElement("product");
			    field3.appendChild(doc.createTextNode(array.get(i).get("product").toString()));
			    item.appendChild(field3);			    

			    Element field4 = doc.createElement("bort_amount");
			    field4.appendChild(doc.createTextNode(array.get(i).get("bort_amount").toString()));
			    item.appendChild(field4);			
	    	}
	    	
	    	Element statics = doc.createElement("static");
	    	rootElement.appendChild(statics);    	
	    	
			Element consig_sum = doc.createElement("consig_sum");
			// Totals are parsed as doubles and reformatted, so a value arriving as "7" prints as
			// "7.000".
			consig_sum.appendChild(doc.createTextNode(df.format(Double.valueOf(sums.get("consig_sum").toString()))));
			statics.appendChild(consig_sum);
						
			Element diff_sum = doc.createElement("diff_sum");
			diff_sum.appendChild(doc.createTextNode(df.format(Double.valueOf(sums.get("diff_sum").toString()))));
			statics.appendChild(diff_sum);			

			Element out_moneyIn_sum = doc.createElement("out_moneyIn_sum");
			out_moneyIn_sum.appendChild(doc.createTextNode(df.format(Double.valueOf(sums.get("out_moneyIn_sum").toString()))));
			statics.appendChild(out_moneyIn_sum);
			
			Element out_sum = doc.createElement("out_sum");
			out_sum.appendChild(doc.createTextNode(df.format(Double.valueOf(sums.get("out_sum").toString()))));
			statics.appendChild(out_sum);
			
	    	Element distr = doc.createElement("distributor");
	    	// Double quotes in the DistrName parameter are replaced by spaces before the name goes
	    	// into the document.
	    	distr.appendChild(doc.createTextNode(GetDataManager().GetParamValue("DistrName").replace('"', ' ')));
	    	statics.appendChild(distr);
	    	
	    	Element date_now = doc.createElement("cur_date");
	    	// When both fields hold the same day, the period is that day with dashes turned into
	    	// slashes. Otherwise it is "from - to" in the same form, i.e. yyyy/MM/dd - yyyy/MM/dd.
	    	date_now.appendChild(doc.createTextNode(DateTo.getText().toString().contentEquals(DateFrom.getText().toString())
	        ? DateTo.getText().toString().replace('-', '/')
	    	: DateFrom.getText().toString().replace('-', '/') + " - " +
			DateTo.getText().toString().replace('-', '/')));
	    	statics.appendChild(date_now);	    			
	    	
	    	// The document is written under the "samushaos_reestr" name, and the path returned is
	    	// what onPrint receives.
	    	String filePath = Functions.creatSpecReport(this, doc, "samushaos_reestr");
			Functions.onPrint(SamushaosReestrActivity.this, filePath);
	    	
		}catch (Exception e) {
			e.printStackTrace();    		
		}		
	}
	
	public void edit_txt_StartDate_Click(View view){
		showPayDate(DateFrom);
	}
	
	public void edit_txt_EndDate_Click(View view){
		showPayDate(DateTo);
	}	
	
	private void showPayDate(final TextView txt){
		
		DialogsForAll dialog = new DialogsForAll(SamushaosReestrActivity.this, GetDataManager());
		dialog.ShowDateTimeDialog(getResources().getString(R.string.tarigi), txt);
		
	}
	
	private void refreshData(){
		
		String[] from = {"product", "out_amount", "bort_amount"};
		int[] to = {R.id.summ_in_list_txtCustomer, R.id.summ_in_list_txtAmount, R.id.summ_in_list_txtDate};
		
		// the first row carries the report totals
		sums = array.remove(0);
		
		// Precondition: the fetched list was non-empty, since its first row has already been moved
		// into sums. Keys in from map to the views in to by position, so out_amount fills the
		// amount view and bort_amount the date view.
		adapter = new SimpleAdapter(SamushaosReestrActivity.this, array, R.layout.zedd_list, from, to);
		lvSamushaosReestr.setAdapter(adapter);
		
	}
	
	private class GetSamushaosReestr extends AsyncTask<String, Void, ArrayList<HashMap<String,Object>>> {
		
		/**
		 * Each task instance owns its own dialog; every date change creates a new task and so
		 * shows a new dialog.
		 */
		private ProgressDialog Dialog = new ProgressDialog(SamushaosReestrActivity.this, R.style.FinaDialog);
	    
		@Override
	    protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {

			try{
				// Index 0 of the split pair is the start date and index 1 the end date.
				String[] arrayStr = params[0].split(";");
				
		    	array = getData(arrayStr[0], arrayStr[1]);
			}catch (Exception e){	    			    		
	    		// Any failure, including a pair without a semicolon, leaves array null, which
	    		// onPostExecute reports with a toast.
	    		array = null;
	    	}			
		      
			// The field and the returned value are the same list, so refreshData can work on array
			// directly.
			return array;
		}
		
		protected void onPreExecute() {
	        Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));		 
	        Dialog.show();	    }
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String,Object>> result) {

			// Runs on the main thread, so the adapter can be replaced here.
			Dialog.dismiss();
			
	        if (result != null){        	
	        	refreshData();
	        	
	        }else{
	        	Toast.makeText(SamushaosReestrActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
	        }
		}		
    }
	
	private ArrayList<HashMap<String,Object>> getData(String da_date,String to_date){
		SyncModule syncModule = new SyncModule(GetDataManager(), this);
		return syncModule.getSamushaosReestr(da_date, to_date);
	}
	
}
