/*
 * Lets the user pick services from the services table and enter a quantity for each, building a
 * cart that is handed back to the calling screen. The cart arrives as the "cur_array" extra, a
 * list of string maps, and is shared with the adapter through setCartData. Tapping a row stores
 * its position and opens a calculator dialog; the digit buttons go through CalcNumberClick. The OK
 * button validates a non-zero quantity and then merges the entry in returnData, which sets the
 * whole cart as the result. Typing a search term restarts the loader with a LIKE filter on the
 * name.
 */
package fina.app.main;

import adapters.ServicesListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import models.ServiceDataModel;

import utils.CursorDataLoader;

public class ServicesListActivity extends FinaBaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    private RecyclerView recyclerViewServices;
    /**
     * Handed to the adapter at construction; its contents are later replaced through refreshData.
     */
    private final List<ServiceDataModel> services = new ArrayList<>();

    private ServicesListAdapter adapter;
    /**
     * Read from the intent at most once because of the null check in fillServices, then changed in
     * place by returnData.
     */
    ArrayList<HashMap<String, String>> cartArray = null;
    /**
     * Holds the view of the calculator that is currently open; CalcNumberClick,
     * ProductCalcValidate and returnData read it, so they work only after GetCalculator has run.
     */
    public View calc_layout;
    String searchLetters = "";
    /**
     * Stays -1 until a row is tapped, and is then the adapter position used by GetCalculator and
     * returnData.
     */
    int selectedServicePosition=-1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_list);

        recyclerViewServices = findViewById(R.id.recyclerViewServices);
        fillServices();
    }

    private void fillServices(){
        recyclerViewServices.setHasFixedSize(true);
        recyclerViewServices.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewServices.setItemAnimator(new DefaultItemAnimator());
        recyclerViewServices.addItemDecoration(new DividerItemDecoration(recyclerViewServices.getContext(), DividerItemDecoration.VERTICAL));

        adapter = new ServicesListAdapter(services, this, (rowId, position) -> {
            selectedServicePosition = position;
            GetCalculator();
        });
        recyclerViewServices.setAdapter(adapter);

        Bundle b1 = getIntent().getExtras();
        if(b1!=null) {
            if (cartArray == null)
                cartArray = (ArrayList<HashMap<String, String>>) b1.get("cur_array");
            // The adapter receives the same list object that returnData later changes.
            adapter.setCartData(cartArray);
        }

        LoaderManager.getInstance(this).initLoader(0, null,this);
    }

    private String getSqlQuery(){
        // An empty search lists all services, with no ordering.
        if(searchLetters.isEmpty())
            return "select _id, name, code, price from services ";
        // quotes are doubled so the search text stays inside the SQL literal
        return "select _id, name, code, price from services where name like '%"+searchLetters.replace("'", "''")+"%'";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.product_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // getActionView can return null, so the search setup is skipped in that case.
        if (null != searchView) {
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.dzebna));
        }

        return true;
    }


    /**
     * Sums price times amount over every cart entry. For example, entries (2.5, 4) and (1, 3) give
     * 13.00. requireNonNull throws if an entry lacks price or amount.
     */
    private String getCurSumm(){
        double baseSumm =0;

        for(HashMap<String,String> product: cartArray){
            HashMap<String,String> product_map = product;
            double price = Double.parseDouble(Objects.requireNonNull(product_map.get("price")));
            double amount = Double.parseDouble(Objects.requireNonNull(product_map.get("amount")));

            baseSumm += (price*amount);
        }

        // "#0.00" always prints two decimals and at least one integer digit, using the default
        // locale's symbols.
        DecimalFormat df1 = new DecimalFormat("#0.00");
        return df1.format(baseSumm);
    }

    private void returnData(){
        Intent upIntent = new Intent();

        ServiceDataModel serviceData = adapter.getRowData(selectedServicePosition);

        EditText txt_calc = calc_layout.findViewById(R.id.txt_calc_res);
        String amount = txt_calc.getText().toString();

        boolean hasProduct = false;
        // Entries are matched on prod_id against the service id. A match has its amount replaced
        // by the entered value, not added to it, so the cart never holds two entries for one
        // service.
        for(HashMap<String,String> product: cartArray){
            HashMap<String,String> product_map = product;
            int prod_id = Integer.parseInt(Objects.requireNonNull(product_map.get("prod_id")));

            if(prod_id == (int) serviceData.getId()) {
                hasProduct = true;
                product_map.put("amount", amount);
                break;
            }
        }

        if(!hasProduct) {
            // A new entry stores the price as text and marks is_gift as "0", using the same keys
            // getCurSumm and the match loop read.
            HashMap<String, String> map = new HashMap<>();
            map.put("name", serviceData.getName());
            map.put("code", serviceData.getCode());
            map.put("price", String.valueOf(serviceData.getPrice()));
            map.put("prod_id", String.valueOf(serviceData.getId()));
            map.put("amount", amount);
            map.put("is_gift", "0");

            cartArray.add(map);
        }

        // The updated cart goes back to the adapter and the list is reloaded, so the rows reflect
        // the new quantities.
        adapter.setCartData(cartArray);
        LoaderManager.getInstance(this).restartLoader(0, null,this);

        // The result is set after every change but the activity stays open, so several services
        // can be added before returning.
        upIntent.putExtra("data",cartArray);
        setResult(Activity.RESULT_OK, upIntent);
    }

    private boolean ProductCalcValidate(){
        // The entered text is parsed as a double; a zero quantity is rejected with a toast and the
        // dialog stays open.
        double demand_count = Double.parseDouble(((EditText)calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());
        if(demand_count==0){
            Toast.makeText(this,R.string.ricxvi_arascoria, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void GetCalculator(){
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The calculator layout is inflated and its amount count and title are hidden. The running
        // cart total is shown instead.
        calc_layout = inflater.inflate(R.layout.calculator,findViewById(R.id.calc_layout),true);

        ServiceDataModel selProdDM = adapter.getRowData(selectedServicePosition);

        final EditText txt_calc = calc_layout.findViewById(R.id.txt_calc_res);
        calc_layout.findViewById(R.id.txt_calc_amountCount).setVisibility(View.GONE);
        calc_layout.findViewById(R.id.txt_calc_Title).setVisibility(View.GONE);

        ((TextView) calc_layout.findViewById(R.id.txt_calc_prodName)).setText(selProdDM.getName());

        calc_layout.findViewById(R.id.calcAmountProductsSummTitle).setVisibility(View.VISIBLE);
        ((TextView) calc_layout.findViewById(R.id.txt_curProdsSumm_count)).setText(String.format("%s%s", getString(R.string.grid_full_sum_title), getCurSumm()));

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        builder.setView(calc_layout);
        final AlertDialog clc = builder.create();
        clc.show();

        Button close = calc_layout.findViewById(R.id.calc_btn_close);
        close.setOnClickListener(v -> clc.dismiss());

        Button clear = calc_layout.findViewById(R.id.calc_btn_clear);
        clear.setOnClickListener(v -> {
            String txtRes = txt_calc.getText().toString();
            if (!txtRes.isEmpty()) {
                // Backspace removes the last character; removing the final one leaves "0" rather
                // than an empty field.
                txtRes = txtRes.substring(0, txtRes.length() - 1);
                if (txtRes.isEmpty()) {
                    txtRes = "0";
                }
                txt_calc.setText(txtRes);
            }
        });

        Button clear_all = calc_layout.findViewById(R.id.calc_btn_c);
        clear_all.setOnClickListener(v -> txt_calc.setText("0"));

        Button apply = calc_layout.findViewById(R.id.calc_btn_ok);
        apply.setOnClickListener(v-> {
            // The dialog closes and the cart changes only after validation passes.
            if (!ProductCalcValidate()) return;

            clc.dismiss();
            returnData();
        });

    }

    /**
     * Appends the pressed button's text to the calculator field. A second '.' is ignored, and a
     * lone "0" is replaced by the first digit; for example, "0" then "7" gives "7", while "0" then
     * "." gives "0.".
     */
    public void CalcNumberClick(View view) {
        EditText txt_calc = calc_layout.findViewById(R.id.txt_calc_res);
        String txtRes = txt_calc.getText().toString();
        String numberTxt = ((android.widget.Button) view).getText().toString();

        if (numberTxt.contentEquals(".")) {
            if (txtRes.contains(".")) return;
            txtRes = txtRes + numberTxt;
        } else {
            if (!txtRes.contentEquals("0")) {
                txtRes = txtRes + numberTxt;
            } else {
                txtRes = numberTxt;
            }
        }
        txt_calc.setText(txtRes);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke restarts the loader, so the list filters while the user types.
        searchLetters = newText;
        LoaderManager.getInstance(this).restartLoader(0, null,this);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    //Cursor loader
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Replaces the adapter's rows with the services read from the fresh cursor.
        adapter.refreshData(GetDataManager().getServicesListFromCursor(data));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.refreshData(new ArrayList<>());
    }
}
