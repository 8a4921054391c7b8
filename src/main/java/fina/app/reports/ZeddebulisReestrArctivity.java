/*
 * Shows a register of entries between two dates and can print it as a report. Each date field
 * change, and the first display, starts a new AsyncTask that passes both dates joined by ";". The
 * task splits them, fetches rows through SyncModule, stores them in the shared array field and rebinds the
 * list on the UI thread. The print menu item turns the rows in array into a DOM document. It adds
 * a total, the distributor name and the date range, then hands the document to the report and
 * print helpers.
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

import org.w3c.dom.Element;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class ZeddebulisReestrArctivity extends FinaBaseActivity {

    private ListView lvZeddebulisReestr;
    private TextView DateFrom;
    private TextView DateTo;

    /**
     * Written by onPostExecute and read by refreshData and onPrintReport; each row is
     * expected to have num, customer and amount keys.
     */
    private ArrayList<HashMap<String, Object>> array;
    private SimpleAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zeddebulis_reestr);
        setHeaderTitle(getResources().getString(R.string.zeddebulis_reestri));
        lvZeddebulisReestr = findViewById(R.id.lvZeddebulisReestr);

        Calendar c = Calendar.getInstance();

        DateFrom = findViewById(R.id.edit_txt_StartDate);
        DateTo = findViewById(R.id.edit_txt_EndDate);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // DateTo gets today's date before its own watcher is attached, so this setText starts no
        // load.
        DateTo.setText(dateFormat.format(c.getTime()));

        DateTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // Both dates are joined with ";" because the task takes a single string and splits
                // it again in doInBackground.
                new GetZeddebulisReestri().execute(DateFrom.getText().toString() + ";" + DateTo.getText().toString());

            }
        });

        // DateFrom is filled before its watcher exists, and DateTo's watcher does not observe this
        // view, so no load starts here.
        DateFrom.setText(dateFormat.format(c.getTime()));

        DateFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                new GetZeddebulisReestri().execute(DateFrom.getText().toString() + ";" + DateTo.getText().toString());

            }
        });


        // The single initial load, with both fields holding today's date.
        new GetZeddebulisReestri().execute(DateFrom.getText().toString() + ";" + DateTo.getText().toString());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.print_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.print_report:
                onPrintReport();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a data root with an items list and a static block. Each item holds a 1-based iter,
     * num, customer and amount. Static holds summ, distributor and cur_date. If array is null or a
     * row lacks a key, the resulting exception is caught below and nothing prints.
     */
    private void onPrintReport(){
        try {
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            org.w3c.dom.Document doc = dBuilder.newDocument();
            org.w3c.dom.Element rootElement = doc.createElement("data");
            doc.appendChild(rootElement);

            Element items = doc.createElement("items");
            rootElement.appendChild(items);

            Double summ = 0.0;
            for(int i = 0; i< array.size(); i++) {

                org.w3c.dom.Element item = doc.createElement("item");
                items.appendChild(item);

                org.w3c.dom.Element ord = doc.createElement("iter");
                ord.appendChild(doc.createTextNode(String.valueOf(i + 1)));
                item.appendChild(ord);

                org.w3c.dom.Element num = doc.createElement("num");
                num.appendChild(doc.createTextNode((array.get(i).get("num")).toString()));
                item.appendChild(num);

                org.w3c.dom.Element customer = doc.createElement("customer");
                customer.appendChild(doc.createTextNode((array.get(i).get("customer")).toString()));
                item.appendChild(customer);

                org.w3c.dom.Element amount = doc.createElement("amount");
                amount.appendChild(doc.createTextNode((array.get(i).get("amount")).toString()));
                item.appendChild(amount);

                // Amounts are summed from their string form. For example, "10" and "2.5" give
                // 12.5, written as 12.50.
                summ += Double.valueOf(array.get(i).get("amount").toString());

            }

            org.w3c.dom.Element st = doc.createElement("static");
            rootElement.appendChild(st);

            org.w3c.dom.Element total = doc.createElement("summ");
            total.appendChild(doc.createTextNode((new DecimalFormat("#0.00")).format(summ)));
            st.appendChild(total);

            org.w3c.dom.Element distributor = doc.createElement("distributor");
            // Double quote characters in the distributor name are replaced by spaces before being
            // placed in the document.
            distributor.appendChild(doc.createTextNode(GetDataManager().GetParamValue("DistrName").replace('"', ' ')));
            st.appendChild(distributor);

            org.w3c.dom.Element date = doc.createElement("cur_date");
            // When both fields hold the same text, one date is written with '-' turned into '/'.
            // Otherwise the result has the form from - to, both with slashes.
            date.appendChild(doc.createTextNode(DateTo.getText().toString().contentEquals(DateFrom.getText().toString()) ? DateTo.getText().toString().replace('-', '/')
                                                        : DateFrom.getText().toString().replace('-', '/') + " - " + DateTo.getText().toString().replace('-', '/')));

            st.appendChild(date);

            // The document is rendered with the zeddebulis_reestr template, and the result is
            // passed to the print helper.
            Functions.onPrint(ZeddebulisReestrArctivity.this, Functions.creatSpecReport(ZeddebulisReestrArctivity.this, doc,"zeddebulis_reestr"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void edit_txt_StartDate_Click(View view) {
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View view) {
        showPayDate(DateTo);
    }

    private void showPayDate(TextView txtPayDate) {
        new DialogsForAll(this, GetDataManager()).ShowDateTimeDialog(getResources().getString(R.string.tarigi), txtPayDate);
    }

    private void refreshData() {
        String[] from = {"num", "customer", "amount"};
        // The num value is shown in the view with the txtDate id, and customer and amount go to
        // their matching ids in summ_in_list.
        int[] to = {R.id.summ_in_list_txtDate, R.id.summ_in_list_txtCustomer, R.id.summ_in_list_txtAmount};
        adapter = new SimpleAdapter(this, array, R.layout.summ_in_list, from, to);
        lvZeddebulisReestr.setAdapter(adapter);
    }

    private ArrayList<HashMap<String, Object>> getData(String dateFrom, String dateTo) {
        return new SyncModule(GetDataManager(), this).getZeddebulisReestri(dateFrom, dateTo);
    }


    /**
     * A new instance is created per load because an AsyncTask can run only once; overlapping loads
     * each pass their own rows to onPostExecute.
     */
    private class GetZeddebulisReestri extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {


        /**
         * Each task owns its own progress dialog, shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        private ProgressDialog Dialog = new ProgressDialog(ZeddebulisReestrArctivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... agentUsername) {

            ArrayList<HashMap<String, Object>> rows = null;
            try {
                // Split drops trailing empty parts, so an empty DateTo gives "x;" and a single
                // element. Reading dates[1] then throws, the catch below returns null, and
                // the user sees the toast.
                String[] dates = agentUsername[0].split(";");
                rows = getData(dates[0], dates[1]);

            } catch (Exception ex) {
                rows = null;
            }

            // Returns this task's own rows, which onPostExecute stores in array before rebinding.
            return rows;
        }

        @Override
        protected void onPreExecute() {
            this.Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            this.Dialog.show();
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
            Dialog.dismiss();
            // Only a non-null result rebinds the list; on failure the previous adapter stays in
            // place.
            if (result != null) {
                array = result;
                refreshData();
            } else {
                Toast toast = Toast.makeText(ZeddebulisReestrArctivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
