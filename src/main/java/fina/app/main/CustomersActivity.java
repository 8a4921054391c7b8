/*
 * Shows the customers stored in the local database, optionally next to a navigable list of
 * customer groups, and lets the user search them, pick one for a calling screen, add a new one or
 * send GPS coordinates for one. Every refresh of the customer list goes through one loader with id
 * 0. A group click or a search edit changes currentGroupId or searchLetters and then restarts the
 * loader. onCreateLoader rebuilds the SQL from getSqlQuery, and onLoadFinished pushes the rows
 * into customerAdapter. Network calls through SyncModule run on single-thread executors, and their
 * results are posted back to the main looper before any view or dialog is touched.
 */
package fina.app.main;

import adapters.CustomerListAdapter;
import adapters.GroupListAdapter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.GroupDataModel;

import sync.SyncModule;

import utils.CursorDataLoader;
import utils.DialogsForAll;

/**
 * Implements the loader callbacks and the search listener itself, so this instance is what
 * LoaderManager and the SearchView are given.
 */
public class CustomersActivity extends FinaBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    /**
     * Set once FillGroups has run, so that FillGroups builds the customer list only on its first
     * call.
     */
    private boolean mFirstCustomerLoad = false;
    private boolean isCustomerVisit = false;
    /**
     * Group whose customers and child groups are listed. 0 drops the group filter from the
     * customer query entirely.
     */
    private long currentGroupId = 5L;
    private RecyclerView recyclerViewCustomerGroups;
    private RecyclerView recyclerViewCustomers;
    private GroupListAdapter groupAdapter;
    private CustomerListAdapter customerAdapter;
    /**
     * Current search text. While it is non-empty the customer query ignores currentGroupId and
     * filters by text alone.
     */
    String searchLetters = "";
    /**
     * Kept in a field because the location result arrives later, after the permission prompt and
     * the location callback, and SendCoordinates reads it then.
     */
    int mCustomerId = 0;
    /**
     * Non-empty puts the screen in picker mode, where a click returns the customer to the caller
     * instead of opening a menu. It is null when the intent carries no "isCorder" extra.
     */
    String mFromOperation;
    private EditText editTxtCode;
    private EditText editTxtName;
    /**
     * Taken once here, so visit matching keeps using this day for as long as the activity lives.
     */
    String dateNow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customers);
        setHeaderTitle(getString(R.string.myidvelebi));

        recyclerViewCustomerGroups = (RecyclerView) findViewById(R.id.recyclerViewCustomerGroups);
        recyclerViewCustomers = (RecyclerView) findViewById(R.id.recyclerViewCustomers);

        Calendar calendar2 = Calendar.getInstance();
        dateNow = new SimpleDateFormat("yyyy-MM-dd").format(calendar2.getTime());

        // Only the parameter value "1" turns on the visit join in getSqlQuery. Any other value
        // makes every row report visit 0.
        isCustomerVisit = GetDataManager().GetParamValue("custVisit").contentEquals("1");
        mFromOperation = getIntent().getStringExtra("isCorder");

        // Without the group list, currentGroupId is forced to 0 so that the first query lists all
        // customers. The group RecyclerView is then never given an adapter.
        if (GetDataManager().GetParamValue("showCustomerGroups").contentEquals("1")) {
            FillGroups();
        } else {
            currentGroupId = 0L;
            CustomersFill();
        }
    }

    private void FillGroups() {
        // Sets up the group list, whose click handler drives navigation between groups.
        recyclerViewCustomerGroups.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewCustomerGroups.setLayoutManager(layoutManager);
        recyclerViewCustomerGroups.setItemAnimator(new DefaultItemAnimator());
        recyclerViewCustomerGroups.addItemDecoration(new DividerItemDecoration(recyclerViewCustomerGroups.getContext(), DividerItemDecoration.VERTICAL));
        groupAdapter = new GroupListAdapter(getGroups(),
                (long id, int position) -> {
                    // Moving to the clicked group means reloading both lists. getGroups now
                    // returns that group's children plus its "..." parent row, and the restarted
                    // loader filters customers by the new id.
                    this.currentGroupId = id;
                    groupAdapter.refreshData(getGroups());
                    onReloadCustomers();
                });
        recyclerViewCustomerGroups.setAdapter(groupAdapter);

        // CustomersFill creates the adapter and starts the loader, so it must run exactly once.
        if (mFirstCustomerLoad == false) {
            CustomersFill();
        }
        mFirstCustomerLoad = true;
    }

    private void CustomersFill() {
        recyclerViewCustomers.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewCustomers.setLayoutManager(layoutManager);
        recyclerViewCustomers.setItemAnimator(new DefaultItemAnimator());
        recyclerViewCustomers.addItemDecoration(new DividerItemDecoration(recyclerViewCustomers.getContext(), DividerItemDecoration.VERTICAL));
        // The adapter starts empty. Rows arrive only through onLoadFinished, which is why this
        // adapter has to exist before initLoader below can deliver.
        customerAdapter = new CustomerListAdapter(new ArrayList<>(), getApplicationContext(),
                (long id, int position) -> {
                    int customer_id = (int) id;
                    // In picker mode the chosen id and name go back as the activity result, and
                    // the screen closes. With an empty extra, the customer context menu opens
                    // instead, and it reloads the list when it is done.
                    if (mFromOperation != null) {
                        if (!mFromOperation.isEmpty()) {
                            Intent intent = new Intent();
                            intent.putExtra("c_id", String.valueOf(id));
                            intent.putExtra("name", customerAdapter.getRowData(position).getName());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            DialogsForAll dialogsForAll = new DialogsForAll(this, GetDataManager());
                            dialogsForAll.ShowCustomerContextMenu(customer_id, () -> {
                                           onReloadCustomers();
                                    }
                            );
                        }
                    }
                });
        recyclerViewCustomers.setAdapter(customerAdapter);
        // initLoader reuses an existing loader 0 if there is one. Later changes therefore go
        // through onReloadCustomers, which restarts the loader so that onCreateLoader builds a
        // fresh query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Builds one of six queries from three inputs: whether search text is present, whether
     * currentGroupId is 0, and whether visits are enabled. Every variant returns the same six
     * columns in the same order (id, name, code, address, region with null replaced by '', and
     * visit), which the cursor-to-list conversion relies on.
     */
    private String getSqlQuery() {
        String query;
        if (searchLetters.isEmpty()) {
            // Group 0 means no group filter, so every customer is listed.
            if (currentGroupId == 0) {
                if(isCustomerVisit){
                    // The left join keeps customers with no visit today. For them ifnull yields
                    // visit 0, and otherwise visit is the id of today's visit row. %% becomes a
                    // single % in String.format, so strftime receives '%Y-%m-%d' to compare with
                    // dateNow, for example '2024-05-01'.
                    query = "select t0._id,t0.name,t0.code,t0.address,ifnull(t0.region, ''),ifnull(t1._id,0) AS visit from customers as t0 left join customervisits as t1 on t1.customer_id=t0._id and strftime('%%Y-%%m-%%d',t1.visit_date)='%s' order by name";
                    query = String.format(query, dateNow);
                }else {
                    query = "select _id,name,code,address,ifnull(region, ''),0 as visit from customers order by name";
                }
            } else {
            if(isCustomerVisit){
                query = "select t0._id,t0.name,t0.code,t0.address,ifnull(t0.region, ''),ifnull(t1._id,0) AS visit from customers as t0 left join customervisits as t1 on t1.customer_id=t0._id and strftime('%%Y-%%m-%%d',t1.visit_date)='%s' where t0.group_id=%d order by name";
                query = String.format(query, dateNow, currentGroupId);
            }else {
                query = "select _id,name,code,address,ifnull(region, ''),0 as visit from customers where group_id=%d order by name";
                query = String.format(query, currentGroupId);
            }
            }
        } else {
            // Quotes are doubled so the search text stays inside the SQL literal
            String escapedLetters = searchLetters.replace("'", "''");
            if(isCustomerVisit){
                // The LIKE runs against name, code and address joined into one string, so a match
                // can also span two fields. Searching "O'Ne" becomes like '%O''Ne%' after the
                // escaping above.
                query = "select t0._id,t0.name,t0.code,t0.address,ifnull(t0.region, ''),ifnull(t1._id,0) AS visit from customers as t0  left join customervisits as t1 on t1.customer_id=t0._id and strftime('%%Y-%%m-%%d',t1.visit_date)='%s' where name || code || address like '%%%s%%' order by name";
                query = String.format(query, dateNow, escapedLetters);
            }else {
                query = "select _id,name,code,address,ifnull(region, ''),0 AS visit from customers where name || code || address like '%%%s%%' order by name";
                query = String.format(query, escapedLetters);
            }
        }
        return query;
    }

    /**
     * Lists the child groups of currentGroupId. For every group except id 2 it also adds a row
     * named "..." whose _id is the current group's parent_id, so clicking that row navigates one
     * level up.
     */
    private List<GroupDataModel> getGroups() {
        String query;
        if (currentGroupId != 2) {
            // For example, with currentGroupId 5 and that group's parent_id 2, the result holds
            // all groups whose parent is 5 plus ('...', 2), sorted by _id. UNION also drops
            // duplicate rows.
            query = "select _id,name from customergroups where parent_id=" + currentGroupId + " union select parent_id as _id,'...' as name  from customergroups where _id=" + currentGroupId + "  order by _id asc";
        } else {
            // Group 2 gets no "..." row, so there is no upward step from it.
            query = "select _id,name from customergroups where parent_id=" + currentGroupId + " order by _id asc";
        }
        Cursor cursor = GetDataManager().GetCursor(query);
        return GetDataManager().getGroupsListFromCursor(cursor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer_menu, menu);
        // Adding a customer is hidden in picker mode, and otherwise unless the custAdd parameter
        // is "1".
        if (mFromOperation != null && !mFromOperation.isEmpty()) {
            menu.removeItem(R.id.action_customer_new);
        } else {
            if (!GetDataManager().GetParamValue("custAdd").contentEquals("1")) {
                menu.removeItem(R.id.action_customer_new);
            }
        }
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchViewItem.getActionView();
        if (null != searchView) {
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getResources().getString(R.string.dzebna));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on every keystroke in onQueryTextChange. Returning false
        // leaves the submit to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The group list is hidden while text is present because the search query ignores groups,
        // and it returns when the text is cleared.
        if (newText.isEmpty()) {
            recyclerViewCustomerGroups.setVisibility(View.VISIBLE);
        } else {
            recyclerViewCustomerGroups.setVisibility(View.GONE);
        }
        searchLetters = newText;
        onReloadCustomers();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_customer_new) {
            AddCustomer();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void AddCustomer() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Builds the add-customer form. The code and name fields are kept in fields so that the
        // asynchronous tax-code lookup can fill in the name later.
        View dialogView = inflater.inflate(R.layout.customer_add_dialog, (ViewGroup) findViewById(R.id.id_customer_add_dialog), true);
        Spinner spinnerVats = (Spinner) dialogView.findViewById(R.id.spinnerCustomerVat);
        editTxtCode = (EditText) dialogView.findViewById(R.id.editTxt_CustomerCode);
        editTxtName = (EditText) dialogView.findViewById(R.id.editTxt_CustomerName);
        EditText editTxtAddress = (EditText) dialogView.findViewById(R.id.editTxt_CustomerAddress);
        EditText editTxtRegion = (EditText) dialogView.findViewById(R.id.editTxt_CustomerRegion);
        EditText editTxtPhone = (EditText) dialogView.findViewById(R.id.editTxt_CustomerPhone);
        Spinner spinnerTypes = (Spinner) dialogView.findViewById(R.id.spinnerCustomerType);

        ((ImageView) dialogView.findViewById(R.id.img_view_CustomerCodeFind)).setOnClickListener(view2 -> {
            String code = editTxtCode.getText().toString().trim();
            // The lookup runs only for a trimmed code of exactly 11 or 9 characters. Any other
            // length does nothing.
            if (code.length() == 11 || code.length() == 9) {
                RSGetCustomerCode(code);
            }
        });
        Resources res = getResources();
        String[] items = res.getStringArray(R.array.customervats_array);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerVats.setAdapter(arrayAdapter);
        // Both spinners start at position 1 rather than at the first entry.
        spinnerVats.setSelection(1);
        String[] items2 = res.getStringArray(R.array.customertypes_array);
        ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items2);
        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTypes.setAdapter(arrayAdapter2);
        spinnerTypes.setSelection(1);
        AlertDialog.Builder dialogTypesbuilder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        dialogTypesbuilder.setTitle(R.string.myidvelis_damateba).setView(dialogView);
        AlertDialog dialog = dialogTypesbuilder.create();
        dialog.show();

        dialogView.findViewById(R.id.buttonSaveCustomer).setOnClickListener(view -> {
            // A name is the only required field. Tapping save with an empty name leaves the dialog
            // open and sends nothing.
            if (editTxtName.getText().toString().isEmpty()) return;
            HashMap<String, Object> values = new HashMap<>();
            values.put("code", editTxtCode.getText().toString());
            values.put("name", editTxtName.getText().toString());
            values.put("address", editTxtAddress.getText().toString());
            // VAT and type are sent as spinner positions, that is as indexes into the string
            // arrays, not as the displayed text.
            values.put("vat", spinnerVats.getSelectedItemPosition());
            values.put("type", spinnerTypes.getSelectedItemPosition());
            values.put("region", editTxtRegion.getText().toString());
            values.put("phone", editTxtPhone.getText().toString());
            SendNewCustomer(values);
            // The dialog closes right after the send starts. The outcome is reported later by a
            // toast from SendNewCustomer.
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.buttonCancelSaveCustomer).setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * Public entry for sending the device position for a customer. The id is stored first, because
     * the permission path reaches SendCoordinates only through onRequestPermissionsResult.
     */
    public void sendCoordinates(int customerId) {
        this.mCustomerId = customerId;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The prompt appears only when neither fine nor coarse location is granted. It uses
            // request code 1 and asks for both permissions.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            SendCoordinates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either location permission is enough to continue. requestCode is not checked, so any
        // permission result triggers a send once a location permission is held.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            SendCoordinates();
        }
    }

    private void SendCoordinates() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Asks for one fresh high-accuracy fix. All further work happens in the success listener.
        fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationTokenSource().getToken()
        ).addOnSuccessListener(location -> {
            // The location can be null when none is available
            if (location == null) return;
            // The progress dialog is shown on the main thread, the upload runs on a new
            // single-thread executor, and the dismissal is posted back through the main looper.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
            progressDialog.show();
            executor.execute(() -> {
                SyncModule syncModule = new SyncModule(GetDataManager(), this);
                // mCustomerId is read when the background task runs, not when the fix was
                // requested.
                syncModule.SyncGpsCoordinates(location.getLatitude(), location.getLongitude(), mCustomerId);
                uiHandler.post(() -> {
                    progressDialog.dismiss();
                });
            });
            executor.shutdown();
        });
    }

    private void onReloadCustomers() {
        // Restarting discards the old loader, so the query is rebuilt from the current group,
        // search text and date.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /**
     * Looks up a customer name by tax code in the background. A null result leaves the form
     * untouched, and otherwise the name field is filled and the keyboard is hidden.
     */
    private void RSGetCustomerCode(String taxCode) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);
            String customerName = syncModule.getNameFromCustomerCode(taxCode);
            uiHandler.post(() -> {
                if (customerName != null) {
                    editTxtName.setText(customerName);
                    ShowHideKeyboard(false, editTxtCode);
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Uploads the new customer with a progress dialog shown during the call, and reports the
     * outcome on the main thread.
     */
    private void SendNewCustomer(HashMap<String, Object> values) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);
            String newCustomerSyncResult = syncModule.SyncNewCustomer(values);
            uiHandler.post(() -> {
                progressDialog.dismiss();
                if (null != newCustomerSyncResult) {
                    // A reply of "1", after trimming whitespace, means success, and only then is
                    // the list reloaded. Any other text is shown as-is, and null shows the generic
                    // failure message.
                    if (newCustomerSyncResult.trim().contentEquals("1")) {
                        onReloadCustomers();
                        Toast.makeText(this, getString(R.string.myidveli_daemata), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, newCustomerSyncResult, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.myidvelis_damateba_ver_moxerxda), Toast.LENGTH_LONG).show();
                }
            });
        });
        executor.shutdown();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The SQL is fixed when the loader is created. This is why every change of filter goes
        // through restartLoader.
        return new CursorDataLoader(this, GetDataManager(), getSqlQuery());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Converts the whole cursor into row models and replaces the adapter contents.
        customerAdapter.refreshData(GetDataManager().getCustomersListFromCursor(data));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Empties the list so the adapter keeps nothing from a cursor that is no longer valid.
        customerAdapter.refreshData(new ArrayList<>());
    }
}
