/*
 * Builds the home screen: an expandable menu whose entries open the app's list screens, plus a
 * manual sync dialog and a startup license check. onCreate starts the license check on a
 * background thread, fills and expands the menu, and wires child taps to activities by the
 * string-resource id each entry carries. Which entries appear depends on the comma-separated
 * "oper" parameter, the company code and whether the license check passed. A failed check rebuilds
 * the menu with most entries removed. Sync runs the ticked tasks in sequence on one background
 * thread and reports a single toast on the main thread.
 */
package fina.app.main;

import adapters.MainMenuAdapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import fina.app.reports.ReportsMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class FinaActivity extends FinaBaseActivity
{
    private ExpandableListView lvMain;
    private MainMenuAdapter mAdapter;
    /**
     * Set once in onCreate from the "schedule" parameter. When true, the stock amounts sync is
     * followed by the schedule sync.
     */
    private boolean isProductSchedule = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_fina);

    	// Runs asynchronously, so the menu below is built at once and may be rebuilt later if the
    	// check reports an error.
    	GetLicense();
    	isProductSchedule = GetDataManager().GetParamValue("schedule").contentEquals("1");

        lvMain = (ExpandableListView)findViewById(R.id.lvMainMenu);

        onFillMenu(true);

        // Expanding header links
        lvMain.expandGroup(0);
        // Indexes 0 to 2 are the three groups onFillMenu adds, so every group starts expanded.
        lvMain.expandGroup(1);
        lvMain.expandGroup(2);

        lvMain.setOnChildClickListener((parent, v, groupPosition, childPosition, id)
                -> {
            // Each child is a map built in onFillMenu. Its "title" holds a string-resource id,
            // which also serves as the key for choosing the screen.
            HashMap<String, Object> obj = (HashMap<String, Object>)mAdapter.getChild(groupPosition, childPosition);
            int position = (int)obj.get("title");
            boolean needLaunch = true;

            Intent i;
            switch (position) {
                case R.string.gayidvebi:
                    i = new Intent(FinaActivity.this, ProductOutsListActivity.class);
                    break;

                case R.string.gadatanebi:
                    i = new Intent(FinaActivity.this, ProductMovesListActivity.class);
                    break;

                case R.string.shekvetebi:
                    i = new Intent(FinaActivity.this, CustomerOrdersListActivity.class);
                    break;

                case R.string.migebuli_tanxebi:
                    i = new Intent(FinaActivity.this, MoneyInsListActivity.class);
                    break;

                case R.string.dabrunebebis_sia:
                    i = new Intent(FinaActivity.this, CustomerReturnListActivity.class);
                    break;

                case R.string.shekvetebi_sawyobshi:
                    i = new Intent(FinaActivity.this, StoreOrdersListActivity.class);
                    break;

                case R.string.myidvelis_agcera:
                    i = new Intent(FinaActivity.this, CustomerInventoryListActivity.class);
                    break;
                case R.string.momsaxurebebi:
                    i = new Intent(FinaActivity.this, ServiceOutListActivity.class);
                    break;

                case R.string.myidvelebi:
                    i = new Intent(FinaActivity.this, CustomersActivity.class);
                    i.putExtra("isCorder", "");
                    break;

                case R.string.sasaqonlo_sia:
                    i = new Intent(FinaActivity.this, ProductsListActivity.class);
                    i.putExtra("NOT_ORDER", "1");
                    break;

                case R.string.sincronizaia:
                    // Sync opens a dialog instead of a screen. The empty Intent only fills the
                    // variable and is not started, because needLaunch is false.
                    needLaunch = false;
                    OnSyncronize();
                    i = new Intent();
                    break;

                case R.string.parametrebi:
                    i = new Intent(FinaActivity.this, PreferencesActivity.class);
                    break;

                case R.string.distribuciebi:
                    i = new Intent(FinaActivity.this, DistributionsListActivity.class);
                    break;

                case R.string.sawyobis_agwera:
                    i = new Intent(FinaActivity.this, StoreInventoryLottoListActivity.class);
                    break;

                case R.string.dabrunebis_shekvetebi:
                    i = new Intent(FinaActivity.this, ReturnOrdersListActivity.class);
                    break;

                case R.string.reports:
                    i = new Intent(FinaActivity.this, ReportsMainActivity.class);
                    break;

                case R.string.operaciebi:
                    i = new Intent(FinaActivity.this, OperationsActivity.class);
                    break;

                default:
                    i = new Intent();
                    break;
            }
            if(needLaunch)
            {
                startActivity(i);
            }

            // Returning false reports the click as not consumed by this listener.
            return  false;
        });

        OnContentFill();
        // Clears the stored current customer each time this screen is created.
        GetDataManager().SetParamValue("curCust", "");
        setHeaderTitle(getResources().getString(R.string.fina_title));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Shows the stored DistrName with every double quote removed.
        String sCustName = GetDataManager().GetParamValue("DistrName");
        ((TextView)findViewById(R.id.txtCurCustomer)).setText(sCustName.replace("\"", ""));
    }

    private void OnContentFill() {

        // mDataBaseCount comes from the base activity. The base-name row is shown only when there
        // is more than one database, and it reads the name saved under "currentBaseName" in the
        // "DataBase" preferences.
        if (mDataBaseCount > 1)
        {
            findViewById(R.id.LayoutBaseName).setVisibility(View.VISIBLE);

            SharedPreferences sp = getSharedPreferences("DataBase", MODE_PRIVATE);
            String sCurBaseName = sp.getString("currentBaseName", "");
            ((TextView) findViewById(R.id.txtCurDataBase)).setText(sCurBaseName);
        }

    }

    /**
     * Builds the three groups in a fixed order and installs a new adapter. With showItems false,
     * entries guarded by it are dropped and the others stay. For example, with every flag set,
     * group 0 keeps only dabrunebis_shekvetebi, myidvelis_agcera and momsaxurebebi (plus
     * sawyobis_agwera for the two listed company codes), group 1 is empty, and group 2 keeps
     * parametrebi and operaciebi.
     */
    private void onFillMenu(boolean showItems){

        ArrayList<HashMap<String, Object>> groupData = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> obj;
        ArrayList<Integer> title = new ArrayList<Integer>();

        // Maps each group's title resource id to that group's children. MainMenuAdapter receives
        // this map and the ordered title list.
        HashMap<Integer, ArrayList<HashMap<String, Object>>> childGroup = new HashMap<Integer, ArrayList<HashMap<String, Object>>>();

        // Each position of "oper" turns one entry on when it equals "1". Indexes up to 9 are read,
        // so the value needs at least ten entries. Entries are added in a display order that
        // differs from index order: index 5 and 7 come before 4, and 9 before 6.
        String[] opers = GetDataManager().GetParamValue("oper").split(",");

        title.add(R.string.dziritadi);
        title.add(R.string.cnobarebi);
        title.add(R.string.sxva);


        if (opers[0].contentEquals("1")) {
            // Adding child data
            groupData = new ArrayList<HashMap<String, Object>>();
            obj = new HashMap<String, Object>();
            obj.put("title", R.string.gayidvebi);
            obj.put("image", R.drawable.ic_productout);
            if(showItems)  groupData.add(obj);
        }

        if (opers[1].contentEquals("1")) {
            obj = new HashMap<String, Object>();
            obj.put("title", R.string.shekvetebi);
            obj.put("image", R.drawable.ic_orders);
           if(showItems) groupData.add(obj);
        }

        if (opers[2].contentEquals("1")) {

            obj = new HashMap<String, Object>();
            obj.put("title", R.string.migebuli_tanxebi);
            obj.put("image", R.drawable.ic_money);
            if(showItems) groupData.add(obj);
        }

        // Adding customer returns menu
        if (opers[3].contentEquals("1")) {
            obj = new HashMap<String, Object>();
            obj.put("title", R.string.dabrunebebis_sia);
            obj.put("image", R.drawable.ic_customerreturn);
            if(showItems) groupData.add(obj);
        }

        // shekvetebi sawyobshi
        if (opers[5].contentEquals("1")) {
            obj = new HashMap<String, Object>();
            obj.put("title", R.string.shekvetebi_sawyobshi);
            obj.put("image", R.drawable.ic_orders);
            if(showItems) groupData.add(obj);
        }

        // shekvetebi dabrunebebze
        if (opers[7].contentEquals("1")) {
            obj = new HashMap<String, Object>();
            obj.put("title", R.string.dabrunebis_shekvetebi);
            obj.put("image", R.drawable.ic_orders);
            groupData.add(obj);
        }

        if (opers[4].contentEquals("1")) {
            obj = new HashMap<String, Object>();
            obj.put("title", R.string.gadatanebi);
            obj.put("image", R.drawable.ic_productmove);
            if(showItems) groupData.add(obj);
        }

        // distribuciebi
        if (opers[9].contentEquals("1")) {
            obj = new HashMap<String, Object>();
            obj.put("title", R.string.distribuciebi);
            obj.put("image", R.drawable.ic_distribution);
            if(showItems) groupData.add(obj);
        }

        if (opers[6].contentEquals("1")) {
            obj = new HashMap<String, Object>();
            obj.put("title", R.string.myidvelis_agcera);
            obj.put("image", R.drawable.ic_customerinventory);
            groupData.add(obj);
        }

        if (opers[8].contentEquals("1")) {
            obj = new HashMap<String, Object>();
            obj.put("title", R.string.momsaxurebebi);
            obj.put("image", R.drawable.ic_serviceouts);
            groupData.add(obj);
        }

        String cCode = GetDataManager().getCompanyCode();
        // This entry depends only on the company code matching one of two fixed values, not on
        // "oper". SyncData applies the same test to store sync.
        if (Objects.equals(cCode, "402050819") || Objects.equals(cCode, "404507173")) {
            obj = new HashMap<String, Object>();
            obj.put("title", R.string.sawyobis_agwera);
            obj.put("image", R.drawable.ic_customerinventory);
            groupData.add(obj);
        }

        // Keyed by the group title, so the adapter can find each header's children.
        childGroup.put(title.get(0), groupData);

        // Adding child data
        groupData = new ArrayList<HashMap<String, Object>>();
        obj = new HashMap<String, Object>();
        obj.put("title", R.string.myidvelebi);
        obj.put("image", R.drawable.ic_customers);
        if(showItems) groupData.add(obj);

        obj = new HashMap<String, Object>();
        obj.put("title", R.string.sasaqonlo_sia);
        obj.put("image", R.drawable.ic_products);
        if(showItems) groupData.add(obj);

        childGroup.put(title.get(1), groupData);

        // Adding child data
        groupData = new ArrayList<HashMap<String, Object>>();
        obj = new HashMap<String, Object>();
        obj.put("title", R.string.sincronizaia);
        obj.put("image", R.drawable.ic_sync);
        if(showItems) groupData.add(obj);

        // data for Settings
        obj = new HashMap<String, Object>();
        obj.put("title",  R.string.parametrebi);
        obj.put("image", R.drawable.ic_pref);
        // Settings and operations are added even when showItems is false, so they stay reachable
        // after a failed license check.
        groupData.add(obj);

        // data for reports
        obj = new HashMap<String, Object>();
        obj.put("title",  R.string.reports);
        obj.put("image", R.drawable.ic_reports);
        if(showItems) groupData.add(obj);

        // data for menu Operations
        obj = new HashMap<String, Object>();
        obj.put("title", R.string.operaciebi);
        obj.put("image", R.drawable.ic_operations);
        groupData.add(obj);

        childGroup.put(title.get(2), groupData);

        mAdapter = new MainMenuAdapter(FinaActivity.this, title, childGroup);
        lvMain.setAdapter(mAdapter);
    }

    /**
     * Offers the sync tasks as checkboxes. The five base tasks and the last two fixed ones are
     * always listed, and four more depend on parameters set to "1". tasksId collects ticked ids in
     * the order they were ticked, and SyncData runs them in that order.
     */
    private void OnSyncronize()
    {
        ArrayList<Integer> tasksId = new ArrayList<>();

        ArrayList<Integer> res = new ArrayList<>();
        res.add(R.string.myidvelebi);
        res.add(R.string.sawyobebi);
        res.add(R.string.sasaqonlo_sia);
        res.add(R.string.saqonlis_nashtebi);
        res.add(R.string.saqonlis_pasebi);

        if (GetDataManager().GetParamValue("product_images").contentEquals("1")) {
            res.add(R.string.saqonlis_suratebi);
        }

        res.add(R.string.fasis_tipi);
        res.add(R.string.companiis_rekvizitebi);

        if (GetDataManager().GetParamValue("SettingsSync").contentEquals("1")) {
            res.add(R.string.parametrebi);
        }

        if (GetDataManager().GetParamValue("outsSync").contentEquals("1")) {
            res.add(R.string.gayidvebi);
        }

        if (GetDataManager().GetParamValue("stocks").contentEquals("1")) {
            res.add(R.string.aqciebi);
        }

        ArrayList<String> rStr = new ArrayList<>();

        for (Integer re : res)
            rStr.add(getResources().getString(re));

        // Passing null as the checked array starts every box unchecked, matching the empty
        // tasksId.
        AlertDialog alertDialog = new AlertDialog.Builder(FinaActivity.this, R.style.FinaAlertDialog)
                .setTitle(R.string.sincronizaia)

                .setMultiChoiceItems(Functions.toCharSequence(rStr), null, (dialog, which, isChecked) -> {

                            if (isChecked) {

                                // Stock amounts need both a user and a main store. If either is
                                // empty or "0", a toast is shown and the task is not added.
                                if (res.get(which) == R.string.saqonlis_nashtebi) {

                                    String user = GetDataManager().GetParamValue("user");
                                    String storeID = GetDataManager().GetParamValue("storeID");

                                    if (user.isEmpty() || user.contentEquals("0") || storeID.isEmpty() || storeID.contentEquals("0")) {
                                        Toast.makeText(FinaActivity.this,R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }

                                // The contains check keeps each task id at most once, even if it
                                // is ticked again.
                                if (!tasksId.contains(res.get(which))) {
                                    tasksId.add(res.get(which));
                                }

                            } else {
                                // res.get returns an Integer, so this calls remove(Object) and
                                // drops that id, not the element at that index.
                                tasksId.remove(res.get(which));
                            }
                        }

                )
                .setCancelable(true)
                .setPositiveButton(R.string.shesruleba, (dialog, which) -> SyncData(tasksId))
                .setNegativeButton(R.string.daxurva, (dialog, which) ->  dialog.dismiss()).create();

        alertDialog.show();

    }

    /**
     * Runs each id in tasks, in list order, on one background thread. sTask holds the value set by
     * the last task run, and because it starts false, an empty task list ends in the failure
     * toast.
     */
    private void SyncData(ArrayList<Integer> tasks) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this,true);
        progressDialog.show();

        executorService.execute(() -> {
            boolean sTask = false;
            SyncModule SyncMod = new SyncModule(GetDataManager(), this);

            String companyCode = GetDataManager().getCompanyCode();

            for (int tasksId : tasks) {
                switch (tasksId) {
                    case R.string.companiis_rekvizitebi:
                        sTask = SyncMod.SyncCompanyForRS();
                        break;

                    case R.string.parametrebi:
                        sTask = SyncMod.SyncSettings();
                        break;

                    case R.string.sawyobebi:
                        // The flag passed to store sync is true only for the same two company
                        // codes that add sawyobis_agwera to the menu.
                        sTask = SyncMod.SyncStores(Objects.equals(companyCode, "402050819") || Objects.equals(companyCode, "404507173"));
                        break;

                    case R.string.myidvelebi:
                        sTask = SyncMod.SyncCustomers();
                        break;
                    case R.string.sasaqonlo_sia:
                        sTask = SyncMod.SyncProducts();
                        break;
                    case R.string.saqonlis_pasebi:
                        sTask = SyncMod.SyncProductPrices();
                        // Customer prices are fetched only after product prices succeed; otherwise
                        // sTask stays false and the second call is skipped.
                        if(sTask)
                        {
                            sTask = SyncMod.SyncCustomerPrices();
                        }
                        break;
                    case R.string.fasis_tipi:
                        sTask = SyncMod.SyncPrices();
                        // Sales are synced only after price types succeed, following the same
                        // pattern as product and customer prices.
                        if(sTask)
                        {
                            sTask = SyncMod.SyncSales();
                        }
                        break;
                    case R.string.saqonlis_suratebi:
                        sTask = SyncMod.SyncProductImages();
                        break;
                    case R.string.aqciebi:
                        sTask = SyncMod.SyncStocks();
                        break;
                    case R.string.gayidvebi:
                        sTask = SyncMod.SyncProductOuts();
                        break;

                    case R.string.saqonlis_nashtebi:
                        sTask = SyncMod.SyncProductsAmounts();
                        // With schedules on, the schedule sync runs after the amounts sync, and
                        // its result replaces the amounts result.
                        if(isProductSchedule)
                        {
                            sTask = SyncMod.SyncProductAmountSchedules();
                        }
                        break;
                }
            }

            final boolean succ = sTask;

            // Posted to the main thread because the progress dialog and toasts must be handled
            // there; the toasts use the application context.
            mainHandler.post(() -> {
                progressDialog.dismiss();
                if(succ)
                {
                    Toast.makeText(getApplicationContext(),R.string.sinqronizacia_shesrulda, Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getApplicationContext(),R.string.sinqronizacia_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * Checks the license on a background thread behind a progress dialog. On the main thread it
     * then either stores the returned key or shows the error and shrinks the menu.
     */
    private void GetLicense() {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this,false);
        progressDialog.show();

        executorService.execute(() -> {

            SyncModule SyncMod = new SyncModule(GetDataManager(), getApplicationContext());
            String res = SyncMod.CheckLicense();

           mainHandler.post(() -> {
               progressDialog.dismiss();

               // A reply that starts with "Error:" after trimming is treated as an error.
               // substring(6) drops those six characters, so "Error:X" shows "X".
               if(res != null && !res.isEmpty() && res.trim().startsWith("Error:"))
               {
                   AlertDialog alertDialog = new AlertDialog.Builder(FinaActivity.this, R.style.FinaAlertDialog)
                           .setTitle(R.string.fina_title)
                           .setMessage(res.substring(6))
                           .setCancelable(false)

                           .setNeutralButton(R.string.ok,
                                   (dialog, which) -> {
                                       // The error dialog is not cancelable, so this button is the
                                       // only way out. It rebuilds the menu with showItems false
                                       // and expands only the last group.
                                       dialog.dismiss();
                                       onFillMenu(false);
                                       lvMain.expandGroup(2);
                                   }).create();

                   alertDialog.show();
               }
               else  if(res != null)
               {
                   // Any other non-null reply, including an empty one, is saved as license_key. A
                   // null reply saves nothing.
                   GetDataManager().SetParamValue("license_key", res);
               }
           });
        });


    }
}
