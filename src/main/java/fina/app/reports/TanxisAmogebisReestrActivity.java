/*
 * Lists the records that SyncModule.getTanxisAmogebisReestri returns for a date range, showing
 * customer, amount and date, and prints them as a report. Both dates start as today in yyyy-MM-dd
 * form. Picking a date through DialogsForAll changes a TextView, whose watcher starts a new
 * GetTanxisAmogebisReestri load with both dates joined by ";". The task splits the dates apart
 * again and fetches in the background; if it got rows, it stores them in array and rebinds the
 * list. The print menu item turns array, the total of "amount" and the date range into an XML
 * document, which Functions.creatSpecReport writes and Functions.onPrint prints.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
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

public class TanxisAmogebisReestrActivity extends FinaBaseActivity {

    private TextView DateFrom, DateTo;
    private SimpleAdapter adapter;
    /**
     * Holds the rows of the last successful load; it feeds both the list and the report and stays
     * null until a load succeeds.
     */
    private ArrayList<HashMap<String, Object>> array;
    private ListView lvTanxisAmogebisReestr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tanxis_amogebis_reestr);
        setHeaderTitle(getResources().getString(R.string.tanxis_amogebis_reestri));

        lvTanxisAmogebisReestr  = findViewById(R.id.lvTanxisAmogebisReestr);
        // One Calendar reading supplies today's date to both fields.
        Calendar c = Calendar.getInstance();
        DateFrom = (TextView) findViewById(R.id.edit_txt_StartDate);
        DateTo = (TextView)findViewById(R.id.edit_txt_EndDate);
        // The text is set before the watcher is attached, so this first value starts no load.
        DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        DateTo.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                // Every change starts its own task, and the task reads both fields at the moment
                // of the change, not only the one edited.
                GetTanxisAmogebisReestri Task = new GetTanxisAmogebisReestri();
                Task.execute(DateFrom.getText().toString() + ";" + DateTo.getText().toString());
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count){
            }
        });
        DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        // Like the end date, this watcher is attached after setText, and any later change reloads
        // with both current values.
        DateFrom.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                GetTanxisAmogebisReestri Task = new GetTanxisAmogebisReestri();
                Task.execute(DateFrom.getText().toString() + ";" + DateTo.getText().toString());
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count){
            }
        });
        // The first load, for today to today; it has to be started here because the setText calls
        // above ran before any watcher was attached.
        GetTanxisAmogebisReestri Task = new GetTanxisAmogebisReestri();
        Task.execute(DateFrom.getText().toString() + ";" + DateTo.getText().toString());

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.print_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.print_report:
                onPrintReport();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * If no load has succeeded, array is null. That exception, like any from a missing field or
     * the file and print helpers, is caught at the end, so nothing is printed.
     */
    private void onPrintReport() {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // root elements
            Document doc = documentBuilder.newDocument();
            Element rootElement = doc.createElement("data");
            doc.appendChild(rootElement);


            Element items = doc.createElement("items");
            rootElement.appendChild(items);
            double summ=0.0;

            for(int i=0;i< array.size();i++)
            {
                Element item = doc.createElement("item");
                items.appendChild(item);
                Element iter = doc.createElement("iter");
                // iter numbers rows from 1, so the third row of array gets 3.
                iter.appendChild(doc.createTextNode(String.valueOf(i + 1)));
                item.appendChild(iter);
                Element date = doc.createElement("date");
                date.appendChild(doc.createTextNode(array.get(i).get("date").toString()));
                item.appendChild(date);
                Element customer = doc.createElement("customer");
                customer.appendChild(doc.createTextNode(array.get(i).get("customer").toString()));
                item.appendChild(customer);
                Element amount = doc.createElement("amount");
                amount.appendChild(doc.createTextNode(array.get(i).get("amount").toString()));
                item.appendChild(amount);
                // The total is an unrounded double over every row of array and is formatted only
                // when written to the summ element.
                summ += Double.valueOf(array.get(i).get("amount").toString());
            }

            Element staticData = doc.createElement("static");
            rootElement.appendChild(staticData);

            Element summTotal = doc.createElement("summ");
            // The pattern #0.00 keeps at least one integer digit and exactly two decimals: 1234.5
            // prints as 1234.50 and 0.5 as 0.50.
            DecimalFormat d = new DecimalFormat("#0.00");
            summTotal.appendChild(doc.createTextNode(d.format(summ)));
            staticData.appendChild(summTotal);
            Element distributor = doc.createElement("distributor");
            // The distributor name comes from the stored DistrName parameter, with each double
            // quote turned into a space.
            distributor.appendChild(doc.createTextNode(
                    (GetDataManager().GetParamValue("DistrName").replace('"', ' '))));
            staticData.appendChild(distributor);
            Element curDate = doc.createElement("cur_date");
            // cur_date holds one date when both fields match and "from - to" otherwise; in both
            // forms every hyphen becomes a slash.
            if (DateTo.getText().toString().contentEquals(DateFrom.getText().toString()))
                curDate.appendChild(doc.createTextNode(DateTo.getText().toString().replace('-', '/')));
            else
                curDate.appendChild(doc.createTextNode(
                        DateFrom.getText().toString().replace('-', '/') + " - " + DateTo.getText().toString().replace('-', '/')));
            staticData.appendChild(curDate);

            // creatSpecReport receives the finished document and a report name and returns a file
            // path, which onPrint then prints.
            String filePath = Functions.creatSpecReport(this, doc, "tanxisamogebis_reestr");
            Functions.onPrint(this, filePath);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Public with a single View parameter, which fits an android:onClick handler; it opens the
     * date dialog for the start-date field.
     */
    public void edit_txt_StartDate_Click(View v)
    {
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View v)
    {
        showPayDate(DateTo);
    }

    /**
     * AssignedView is passed to DialogsForAll.ShowDateTimeDialog, and any text set there fires
     * that field's watcher and reloads the list.
     */
    private void showPayDate(TextView AssignedView)
    {
        DialogsForAll Dialog = new DialogsForAll(this,GetDataManager());
        Dialog.ShowDateTimeDialog(getResources().getString(R.string.tarigi), AssignedView);
    }

    /**
     * Builds a fresh adapter over the current array on each call; by index, customer, amount and
     * date go to their TextViews in each row.
     */
    private void refreshData() {
        String[] from = { "customer", "amount", "date" };
        int[] to = {R.id.summ_in_list_txtCustomer, R.id.summ_in_list_txtAmount, R.id.summ_in_list_txtDate};

        adapter = new SimpleAdapter(this, array, R.layout.zedd_list, from, to);
        lvTanxisAmogebisReestr.setAdapter(adapter);
    }

    /**
     * Called from the task's background thread with a new SyncModule each time; the two dates are
     * passed on as the strings taken from the fields.
     */
    private ArrayList<HashMap<String, Object>> getData(String date1, String date2){
        SyncModule manager = new SyncModule(GetDataManager(), this);
        return manager.getTanxisAmogebisReestri(date1, date2);
    }

    private class GetTanxisAmogebisReestri extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

        /**
         * Made together with the task, so each execute shows its own dialog; onPostExecute
         * dismisses it whatever the result.
         */
        private ProgressDialog Dialog = new ProgressDialog(TanxisAmogebisReestrActivity.this, R.style.FinaDialog);
        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
            try {
                // The single argument carries both dates as "from;to"; splitting gives param[0]
                // and param[1], and a string with no ";" throws, which the catch turns into null.
                String [] param  = params[0].split(";");
                return getData(param[0], param[1]);
            }
            catch (Exception e)
            {
                // Failure returns null and leaves array holding the rows that are shown.
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, Object>> result) {
            Dialog.dismiss();
            if (result != null) {
                // refreshData reads the array field, so it is set from this load's result first.
                array = result;
                refreshData();
            } else {
                Toast.makeText(TanxisAmogebisReestrActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
            }
        }
    }

}
