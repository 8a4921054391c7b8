/*
 * Lists product moves between two dates, defaulting to one month ago through today, and lets the
 * user view a move's products or approve it. A change to either date field, and the end of
 * onCreate, calls GetData, which fetches the moves in the background into array and rebinds the
 * list through refreshData. Tapping a row opens a menu whose items depend on the row's is_approved
 * flag. Approving calls ApproveMoveInRoad off the main thread and then reloads through GetData,
 * while viewing fetches the move's products into a RecyclerView shown in a dialog.
 */
package fina.app.reports;

import adapters.ProductProcessAdapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import utils.Functions;

public class ApprovingProductMovesActivity extends FinaBaseActivity {
    private TextView DateFrom;
    private TextView DateTo;
    private ListView lvMoveInRoad;
    /**
     * Rows from the latest GetData in display order, so a click position indexes it. The code
     * reads the keys id and store_id as int, is_approved as boolean, and tdate, store_name and
     * amount for display.
     */
    private ArrayList<HashMap<String, Object>> array;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_approving_product_moves);
        setHeaderTitle(getString(R.string.shida_gadazidvebi));

        lvMoveInRoad = findViewById(R.id.lvMoveInRoad);
        lvMoveInRoad.setOnItemClickListener((parent, view, position, id) -> {
            // Direct indexing works because the list shows array unfiltered and in the same order.
            HashMap<String, Object> map = array.get(position);

            CharSequence[] PopupMenuItems;
            // The cast unboxes the value, so each row must carry a non-null Boolean under
            // is_approved.
            if ((boolean) map.get("is_approved")) {
                PopupMenuItems = new CharSequence[] {getString(R.string.datvaliereba), getString(R.string.daxurva)};
            } else {
                PopupMenuItems = new CharSequence[] {getString(R.string.datvaliereba), getString(R.string.dadastureba), getString(R.string.daxurva)};
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
            dialogBuilder.setCancelable(true);
            // The choice is matched by its text, not by which, because the approved menu has two
            // items and the other has three, so the same index would name different actions.
            dialogBuilder.setItems(PopupMenuItems, (dialog, which) -> {
                AlertDialog current_dlg = (AlertDialog) dialog;
                String item = (String) current_dlg.getListView().getItemAtPosition(which);
                if (item.contentEquals(getString(R.string.dadastureba))) {
                    SetApproveMove((int) map.get("id"), (int) map.get("store_id"));
                } else if (item.contentEquals(getString(R.string.datvaliereba))) {
                    GetMoveProducts((int) map.get("id"));
                } else {
                    // The remaining item is the close entry, which only dismisses the menu.
                    dialog.cancel();
                }
            });
            dialogBuilder.create().show();


        });
        //get current Date
        final Calendar c = Calendar.getInstance();

        DateFrom = findViewById(R.id.edit_txt_StartDate);
        DateTo = findViewById(R.id.edit_txt_EndDate);
        // The text is set before the watcher is attached, so filling the default does not start a
        // fetch; the single startup load is the explicit GetData call at the end of onCreate.
        DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        DateTo.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                GetData();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        //Start - now -1 month
        c.add(Calendar.MONTH, -1);
        // c was moved back one calendar month just above. The text is again set before the watcher
        // is added, for the same reason as DateTo.
        DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        DateFrom.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Every edit of the start date, including one made through the date dialog,
                // reloads the list.
                GetData();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        GetData();
    }

    /**
     * Fetches one move's products and shows them in a dialog. A null or empty result gets the same
     * failure toast, so a move with no products looks like a failed load.
     */
    private void GetMoveProducts(int id) {
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);

        dialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);
            java.util.List<models.ProductProcessModel> result = syncModule.GetOperationProducts(id);
            mainThreadHandler.post(() -> {
                dialog.dismiss();
                if (result != null && !result.isEmpty()) {
                    LayoutInflater inflater = getLayoutInflater();

                    @SuppressLint("InflateParams") View ProductView = inflater.inflate(R.layout.fragment_product_process, null);
                    RecyclerView recyclerView = ProductView.findViewById(R.id.recyclerViewProductProcess);
                    float scale = getResources().getDisplayMetrics().density;

                    //instantiate custom view
                    AlertDialog builder = new AlertDialog.Builder(this)
                            .setNeutralButton(R.string.daxurva, null)
                            .create();

                    // Converts 3 dp to pixels for the dialog padding; for example, a density of
                    // 2.0 gives 6 px on each side.
                    int dpAsPixels = (int) (3 * scale);

                    builder.setView(ProductView, dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    builder.show();

                    // The RecyclerView is set up after the dialog is shown; it is already part of
                    // ProductView, so its adapter can be attached at this point.
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

                    ProductProcessAdapter productProcessAdapter;
                    // The "round" parameter, parsed by Functions.tryParse, is handed to
                    // ProductProcessAdapter together with the rows.
                    int round_num = Functions.tryParse(GetDataManager().GetParamValue("round"));
                    // The item callback is empty, so tapping a product in this dialog does
                    // nothing.
                    productProcessAdapter = new ProductProcessAdapter(result, round_num, (model, position) -> {
                    });

                    recyclerView.setAdapter(productProcessAdapter);
                } else {
                    Toast.makeText(this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
            });
        });
        executor.shutdown();
    }

    public void edit_txt_StartDate_Click(View v) {
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View v) {
        showPayDate(DateTo);
    }

    private void showPayDate(TextView date_view) {
        DialogsForAll clsAll = new DialogsForAll(this, GetDataManager());
        clsAll.ShowDateTimeDialog(getString(R.string.tarigi), date_view);
    }

    /**
     * Builds a new adapter over array on every reload; the keys in from map by index onto the row
     * views in to.
     */
    private void refreshData(){
        String[] from = new String[] {"is_approved", "tdate", "store_name", "amount"};
        int[] to = new int[] {R.id.id_list_cash_in_road_item_img, R.id.id_list_cash_in_road_item_date,
                R.id.id_list_cash_in_road_item_cash, R.id.id_list_cash_in_road_item_amount };
        SimpleAdapter adapter = new SimpleAdapter(this, array, R.layout.list_cash_in_road, from, to);
        lvMoveInRoad.setAdapter(adapter);
        // Only the image view is handled here. Returning false for every other view lets
        // SimpleAdapter bind the text columns itself.
        adapter.setViewBinder((view, data, textRepresentation) -> {
            if(view.getId()==R.id.id_list_cash_in_road_item_img){
                boolean select = (boolean) data;
                // A recycled row view can keep the icon from an earlier row, so the image is
                // cleared when the flag is false.
                if(select) {
                    ((ImageView)view).setImageResource(R.drawable.ic_uploaded);
                } else {
                    ((ImageView)view).setImageDrawable(null);
                }
                return true;
            }
            return false;
        });
    }

    /**
     * array is assigned on the executor thread and read on the main thread only inside the posted
     * callback, after the fetch has finished.
     */
    private void GetData() {
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);

        dialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);

            array = syncModule.getMovesInRoadData(DateFrom.getText().toString(), DateTo.getText().toString());

            mainThreadHandler.post(() -> {
                dialog.dismiss();
                // On failure a toast is shown, and the adapter from the previous load stays on the
                // list.
                if (array != null) {
                    refreshData();
                } else {
                    Toast.makeText(this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
            });
        });
        executor.shutdown();
    }

    /**
     * No progress dialog is shown and the return value of ApproveMoveInRoad is not used. The list
     * is reloaded either way, so the refreshed approval icon is the only sign of the result.
     */
    private void SetApproveMove(int id, int store_id) {
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);

            syncModule.ApproveMoveInRoad(id, store_id);

            // GetData is posted to the main thread because it creates and shows a dialog.
            mainThreadHandler.post(this::GetData);
        });
        executor.shutdown();
    }
}
