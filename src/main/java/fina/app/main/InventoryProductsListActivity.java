/*
 * Lists the products passed in through the "data" intent extra, filters them as the user types in
 * the action bar search, and lets the user set a quantity for a tapped product with a calculator
 * dialog. populateProducts fills the products list, and filProducts gives that list to the adapter
 * and loads the cart from "cur_array". Tapping a row stores its position and opens the calculator,
 * whose number buttons go through CalcNumberClick. Its OK button calls returnData, which updates
 * or appends the cart entry and sets the whole cart as the "data" result. calc_layout and
 * selectedPosition are shared by these steps, so the calculator must have opened before
 * CalcNumberClick or returnData run.
 */
package fina.app.main;

import adapters.ProductsListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import models.ProductDataModel;

public class InventoryProductsListActivity extends  FinaBaseActivity implements SearchView.OnQueryTextListener{

    private RecyclerView recyclerViewProducts;
    private ProductsListAdapter adapter;
    private final List<ProductDataModel> products = new ArrayList<>();

    /**
     * Cart rows with string values for name, code, price, prod_id, amount and is_gift; loaded from
     * "cur_array" and then changed in place by returnData.
     */
    ArrayList<HashMap<String, String>> cartArray = null;
    /**
     * Set by GetCalculator; CalcNumberClick and returnData read the result field from it.
     */
    public View calc_layout;
    /**
     * Current search text; empty means every product is listed.
     */
    String searchLetters = "";
    /**
     * Adapter row tapped last; stays -1 until a row is tapped.
     */
    int selectedPosition = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The base onCreate opens the data manager and sets the language; the layout it sets is
        // replaced on the next line.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_products);
        recyclerViewProducts = (RecyclerView)findViewById(R.id.recyclerViewProducts);
        // The list is filled before filProducts hands this same list to the adapter.
        populateProducts();
        filProducts();
    }

    @SuppressWarnings("unchecked")
    private void populateProducts()
    {
        // Cleared first so that repeated calls from onQueryTextChange do not duplicate rows.
        products.clear();

        final Bundle extras = getIntent().getExtras();
        // Without a "data" extra the list stays empty.
        if (extras != null && extras.get("data") != null) {
            final ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) extras.get("data");
            if(searchLetters.isEmpty()) {
                for (final HashMap<String, Object> dataObject : list) {
                    // Each map must hold id as an Integer and price and quantity as Doubles; a
                    // missing key throws NullPointerException, and another boxed type throws
                    // ClassCastException at the casts.
                    products.add(new ProductDataModel((int) Objects.requireNonNull(dataObject.get("id")), Objects.requireNonNull(dataObject.get("name")).toString(),
                        Objects.requireNonNull(dataObject.get("code")).toString(), (double) Objects.requireNonNull(dataObject.get("price")),
                        (double) Objects.requireNonNull(dataObject.get("quantity")), ""));
                }
            }else
            {
                for (final HashMap<String, Object> dataObject : list) {
                    final String name = Objects.requireNonNull(dataObject.get("name")).toString();
                    final String code = Objects.requireNonNull(dataObject.get("code")).toString();
                    // Case-sensitive substring match on name or code: searching "ab" keeps "Cable"
                    // but not "CABLE".
                    if(name.contains(searchLetters) || code.contains(searchLetters)) {
                        products.add(new ProductDataModel((int) Objects.requireNonNull(dataObject.get("id")), name,
                            code, (double) Objects.requireNonNull(dataObject.get("price")),
                            (double) Objects.requireNonNull(dataObject.get("quantity")), ""));
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void filProducts()
    {
        recyclerViewProducts.setHasFixedSize(true);
        recyclerViewProducts.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProducts.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProducts.addItemDecoration(new DividerItemDecoration(recyclerViewProducts.getContext(), LinearLayoutManager.VERTICAL));
        // A tap stores the row position and opens the calculator; a long press returns false, so
        // it is not consumed.
        adapter = new ProductsListAdapter(products, false, true, getApplicationContext(), new ProductsListAdapter.OnItemClickListener() {
            @Override public void onItemClick(long productId, int pos) {
                selectedPosition = pos;
                GetCalculator();
            }

            @Override
            public boolean onItemLongClick(long productId, int pos) {
                return false;
            }
        });
        recyclerViewProducts.setAdapter(adapter);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read from the intent only while cartArray is still null.
            if(cartArray == null) {
                cartArray = (ArrayList<HashMap<String, String>>) extras.get("cur_array");
            }
            adapter.setCartData(cartArray);
            adapter.refreshAdapter();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.product_menu,menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        // Configure the search info and add any event listeners
        if (searchView != null) {
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.dzebna));
        }
        return true;
    }

    private void returnData()
    {
        final Intent intent = new Intent();
        // Uses the row tapped before the calculator opened, and takes the result field's text,
        // unparsed, as the amount.
        final ProductDataModel product = adapter.getRowData(selectedPosition);
        final EditText  numberControl = calc_layout.findViewById(R.id.txt_calc_res);
        final String productCount = numberControl.getText().toString();

        HashMap<String, String> item = null;
        // check and add to cart
        for (final HashMap<String, String> product_data : cartArray)
        {
            // Linear search by product id; a matching row only has its amount replaced, so its
            // name and price stay as first stored.
            if (Integer.parseInt(Objects.requireNonNull(product_data.get("prod_id"))) == (int) product.getId())
            {
                item = product_data;
                break;
            }
        }

        if(item != null)
        {
            item.put("amount", productCount);
        } else {
            item = new HashMap<>();
            item.put("name", product.getName());
            item.put("code", product.getCode());
            item.put("price", String.valueOf(product.getPrice()));
            item.put("prod_id", String.valueOf(product.getId()));
            item.put("amount", productCount);
            // Rows added here are always marked as not a gift.
            item.put("is_gift", "0");
            cartArray.add(item);
        }
        adapter.setCartData(cartArray);
        adapter.refreshAdapter();

        // The whole cart, including rows not touched here, becomes the result; setResult does not
        // close the screen, so more products can be set first.
        intent.putExtra("data", cartArray);
        setResult(RESULT_OK, intent);
    }
    private String getCurSumm(){
        // Sums price times amount over all cart rows and formats with two decimals: rows of 2.5 ×
        // 4 and 1 × 0.5 give "10.50".
        double sum = 0;
        for (final HashMap<String, String> product_data: cartArray) {
            sum += (Double.parseDouble(Objects.requireNonNull(product_data.get("price"))) *
                Double.parseDouble(Objects.requireNonNull(product_data.get("amount"))));
        }
        final DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(sum);
    }
    private void GetCalculator()
    {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The inflated view is kept in calc_layout for the click handlers that run after the
        // dialog opens.
        calc_layout = inflater.inflate(R.layout.calculator, findViewById(R.id.calc_layout), true);

        final ProductDataModel product = adapter.getRowData(selectedPosition);
        final EditText CalcRet = calc_layout.findViewById(R.id.txt_calc_res);

        // The amount count and title are hidden; the product name and the current cart total are
        // shown instead.
        calc_layout.findViewById(R.id.txt_calc_amountCount).setVisibility(View.GONE);
        calc_layout.findViewById(R.id.txt_calc_Title).setVisibility(View.GONE);
        final TextView pr_name = calc_layout.findViewById(R.id.txt_calc_prodName);
        pr_name.setText(product.getName());

        final TextView curProdsSumm_count = calc_layout.findViewById(R.id.txt_curProdsSumm_count);
        calc_layout.findViewById(R.id.calcAmountProductsSummTitle).setVisibility(View.VISIBLE);
        // The total is taken before this product's new amount is applied to the cart.
        curProdsSumm_count.setText(String.format("%s%s", getString(R.string.grid_full_sum_title), getCurSumm()));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        builder.setView(calc_layout);

        final AlertDialog alert_dialog = builder.create();
        alert_dialog.show();

        //Close button
        final Button close_button = calc_layout.findViewById(R.id.calc_btn_close);
        close_button.setOnClickListener(v -> alert_dialog.dismiss());
        //Clear button
        final Button clear_button = calc_layout.findViewById(R.id.calc_btn_clear);
        clear_button.setOnClickListener(v -> {
            // Removes the last character: "12" becomes "1", and "5" becomes "0", so this button
            // never leaves the field empty.
            final String fullText = CalcRet.getText().toString();
                if(fullText.isEmpty())
                    return;
                String newFullText = fullText.substring(0, fullText.length()-1);
                if(newFullText.isEmpty())
                    newFullText = "0";
                CalcRet.setText(newFullText);
            });
        //C button
        final Button c_button = calc_layout.findViewById(R.id.calc_btn_c);
        c_button.setOnClickListener(v -> CalcRet.setText("0"));
        //Apply button
        final Button ok_button = calc_layout.findViewById(R.id.calc_btn_ok);
        ok_button.setOnClickListener(v -> {
            // The dialog is dismissed before the cart is updated; returnData still reads the
            // result field from calc_layout afterwards.
            alert_dialog.dismiss();
            returnData();
        });
    }

    /**
     * Appends the clicked button's text to the result field. A "." is ignored when one is already
     * present, and a lone "0" is replaced by a digit: "0" then "5" gives "5", "0" then "." gives
     * "0.", and "12" then "3" gives "123".
     */
    public void CalcNumberClick(final View view)
    {
        //get edit text
        final EditText CalcRet = calc_layout.findViewById(R.id.txt_calc_res);

        final String etText = CalcRet.getText().toString();
        String numStr = ((Button)view).getText().toString();

        if(numStr.contentEquals("."))
        {
            if(etText.contains("."))
                return;
            else
                numStr = etText + numStr;
        }
        else
            if(!etText.contentEquals("0"))
                numStr = etText + numStr;
        CalcRet.setText(numStr);
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Submitting adds nothing, since filtering already runs on each change.
        return false;
    }
    @Override
    public boolean onQueryTextChange(final String newText) {
        // Each change rebuilds the product list from the intent data and refreshes the adapter;
        // returning false leaves the default handling to the SearchView.
        searchLetters = newText;
        populateProducts();
        adapter.refreshAdapter();
        return false;
    }
}
