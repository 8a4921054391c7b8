/*
 * Shows one distributor's rows of code, name, address and amount, chosen from a spinner, with
 * their total, and can print them as a report. OnStaffTask loads the distributors and puts a
 * "----" placeholder at spinner position 0; choosing any later entry runs GetRest with that
 * entry's "id". GetRest fetches the rows in the background. On the UI thread it stores them in
 * array, binds them to the list and totals "amount". The print menu item turns array into an XML
 * document, which Functions.creatSpecReport writes under the "supervisor_dist_rest_by_address"
 * name and Functions.onPrint prints.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sync.SyncModule;

import utils.Functions;

public class SupervisorDistrRestByAddressActivity extends FinaBaseActivity {

    public ListView lv;
    private TextView summView;
    private Spinner spStaff;
    private SimpleAdapter adapter,sp_adapter;
    private String [] from;
    private int[] to;
    /**
     * array holds the rows of the last successful load and feeds the list, the on-screen total and
     * the printed report; it is null until a load succeeds.
     */
    private ArrayList<HashMap<String, Object>> array, filteredArray;
    private SearchView mSearchView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervisor_distr_rest_by_address);
        setHeaderTitle(getString(R.string.distributoris_nashtebi_misamartebit));

        // from and to pair by index, so each of the four keys fills the TextView at the same
        // position in each row.
        from = new String[] {"code", "name", "address", "amount"};
        to = new int[] {R.id.code, R.id.name, R.id.address, R.id.amount};

        lv = findViewById(R.id.lv);
        summView = findViewById(R.id.txt_OperFullSum);
        spStaff= findViewById(R.id.spinnerStaff);
        spStaff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Position 0 is the "----" placeholder added in OnStaffTask, so selecting it loads
                // nothing.
                if (pos>0)
                {
                    String[] params=new String[1];
                    // Spinner items are the maps handed to sp_adapter, so getItem returns a
                    // distributor map and "id" is read from it.
                    params[0]=((HashMap<String,String>) sp_adapter.getItem(pos)).get("id");
                    new GetRest().execute(params);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        new OnStaffTask().execute();
    }

    /**
     * Called from GetRest's background thread with a new SyncModule each time; a null result
     * travels back to the task as is.
     */
    private ArrayList<HashMap<String, Object>> getData(String headId){
        SyncModule manager = new SyncModule(GetDataManager(), this);
        return manager.getCustomersDebtByDistributor(headId);
    }

    /**
     * Sums "amount" over every row in array; a missing or non-numeric value throws. Example: 100
     * and 20.25 give 120.25, shown after the total title.
     */
    private void refreshSumm() {
        Double summ = 0.0;
        for (HashMap<String, Object> ob : array) {
            summ += Double.valueOf(ob.get("amount").toString());
        }
        summView.setText(getResources().getString(R.string.grid_full_sum_title) + " " + summ.toString());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the print menu is inflated here, so this screen has no search box, and
        // onOptionsItemSelected reacts only to print_report.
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
            // The report is a DOM tree: data holds items, with one item per row of array, and then
            // static, with the total and the distributor name.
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
                Element name = doc.createElement("name");
                name.appendChild(doc.createTextNode(array.get(i).get("name").toString()));
                item.appendChild(name);
                Element code = doc.createElement("code");
                code.appendChild(doc.createTextNode(array.get(i).get("code").toString()));
                item.appendChild(code);
                Element address = doc.createElement("address");
                address.appendChild(doc.createTextNode(array.get(i).get("address").toString()));
                item.appendChild(address);
                Element amount = doc.createElement("amount");
                amount.appendChild(doc.createTextNode(array.get(i).get("amount").toString()));
                item.appendChild(amount);
                // The total comes from the same rows as the on-screen sum and stays an unrounded
                // double until it is formatted.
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

            // creatSpecReport receives the finished document and a report name and returns a file
            // path, which onPrint then prints.
            String filePath = Functions.creatSpecReport(this, doc, "supervisor_dist_rest_by_address");
            Functions.onPrint(this, filePath);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class OnStaffTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        /**
         * Made together with the task, so each execute shows its own dialog; onPostExecute
         * dismisses it whatever the result.
         */
        private ProgressDialog mDialog = new ProgressDialog(SupervisorDistrRestByAddressActivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {

            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            return syncModule.GetDistributors();
        }

        @Override
        protected void onPreExecute() {
            mDialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            mDialog.show();
        }


        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
            mDialog.dismiss();
            // On a null result the spinner gets no adapter, so no distributor can be chosen.
            if (result != null) {
                HashMap<String,String> hashMap=new HashMap<>();
                hashMap.put("id","0");
                hashMap.put("name","----");
                // Inserting at index 0 shifts every distributor down by one, which is why the
                // selection listener ignores position 0.
                result.add(0,hashMap);
                sp_adapter = new SimpleAdapter(SupervisorDistrRestByAddressActivity.this, result, android.R.layout.simple_spinner_item,

                        new String[] { "name" },
                        new int[] { android.R.id.text1 });

                sp_adapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spStaff.setAdapter(sp_adapter);
            }
        }
    }

    private class GetRest extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

        private ProgressDialog Dialog = new ProgressDialog(SupervisorDistrRestByAddressActivity.this, R.style.FinaDialog);
        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... headId) {
            ArrayList<HashMap<String, Object>> data;
            try {

                // Loaded into a local here; array is assigned from result in onPostExecute.
                data = getData(headId[0]);
            }
            catch (Exception e)
            {
                data = null;
            }
            return data;
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, Object>> result) {
            Dialog.dismiss();
            // A null result, from a failed load or an exception in getData, keeps the previous
            // rows and shows a toast.
            if (result != null) {
                array = result;
                filteredArray = new ArrayList<>(result);
                // Bound to array itself, so the list always shows every loaded row, and print and
                // total read the same list.
                adapter = new SimpleAdapter(SupervisorDistrRestByAddressActivity.this, array, R.layout.list_supervisor_rest_by_address , from, to);
                lv.setAdapter(adapter);
                refreshSumm();
            } else {
                Toast.makeText(SupervisorDistrRestByAddressActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            }
        }
    }

}
