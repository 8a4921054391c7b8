/*
 * Edits one store inventory document and saves it to the local database. Picking a store on
 * another screen loads that store's sub-accounts in the background into the spinner. Choosing a
 * sub-account fetches the store's stock list into `products` and clears the rows. Rows come from
 * the product list screen or from a barcode lookup. Amounts and prices are changed through
 * calculator dialogs, and each change recomputes the total in `invOutSum`. Saving writes the
 * `generaldocs`, `storeinventory` and `productsflow` rows in one transaction. If the save button
 * carries a tag, it instead updates the existing document and rewrites its product rows.
 */
package fina.app.main;

import adapters.IdNameListAdapter;
import adapters.IdNameSpinnerAdapter;
import adapters.ProductProcessAdapter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ProductProcessModel;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class StoreInventoryLottoActivity extends FinaBaseActivity {
    RecyclerView recyclerViewProductProcess;
    private ProductProcessAdapter adapter;
    /**
     * Working row list handed to the adapter by refreshData. The product list result replaces it,
     * a barcode hit appends to it, and a sub-account change clears it. Sums and saves read
     * `adapter.getData()` rather than this list.
     */
    private List<ProductProcessModel> processData=new ArrayList<ProductProcessModel>();
     /**
      * Built in onCreate from the "round" parameter. The total it formats is both shown and saved
      * as the document amount.
      */
     DecimalFormat df;
    TextView invOutSum;
    private TextView InDate;
    /**
     * Gives `tdate` and the default `in_date`. showDate relies on the text starting with the
     * yyyy-MM-dd part this pattern produces.
     */
    DateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private EditText barcodeEdit=null,messageEdit;
    private boolean isBarcodeFind;
    /**
     * Stock list filled by getStoreData on a worker thread and passed to the product list screen
     * as "data". It stays null until a sub-account load succeeds.
     */
    private ArrayList<HashMap<String, Object>> products;
    /**
     * Text entered in the address dialog, written to the `address` column on save and update.
     */
    private String mComment="";
    /**
     * Set by GetCalculator and read by CalcNumberClick, so the number buttons only work once a
     * calculator has been opened.
     */
    public View calc_layout;
    private Spinner spinnerSubAccounts;
    /**
     * Id of the `generaldocs` row, taken from the loaded document or from a new insert. Every
     * `productsflow` row written by save or update carries it.
     */
    private int mGeneralId;
    int mSumRound;
    /**
     * On RESULT_OK the returned "data" array is converted to row models and replaces processData
     * entirely. Rows absent from the result are dropped.
     */
    ActivityResultLauncher<Intent> productsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        processData=adapter.toClassArray((ArrayList<HashMap<String, String>>) data.getExtras().get("data"));
                        //მონაცემთა მასივის შევსება
                        refreshData();
                    }
                }
            });
    /**
     * The result code is not checked, so any return that carries data updates the store. A missing
     * "id" extra becomes 0, which the save and update paths reject.
     */
    ActivityResultLauncher<Intent> storeFromResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
                    result -> {
        Intent data = result.getData();
        if (data != null){
            int storeId = (int)data.getLongExtra("id", 0);
            ((TextView) findViewById(R.id.txtStoreName)).setText(data.getStringExtra("name"));
            // The store id is kept as the tag of the store button. Later code reads it through
            // `toString()`, so an Integer tag here and the String tag set by SetExistingData both
            // work.
            findViewById(R.id.imageButtonStore).setTag(storeId);
            // wamovigot qveangarishebi sawyobis mixedvit
            getSubAccounts(storeId);
        }});
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_inventory_lotto);
        // Number of decimal places for sums, which is also passed to the adapter. The same value
        // builds the DecimalFormat pattern.
        mSumRound=Functions.tryParse(GetDataManager().GetParamValue("round"));
        df=new DecimalFormat(Functions.getDecimaNumberZeros(mSumRound));
        // Only the value "1" enables the barcode search menu item.
        isBarcodeFind=GetDataManager().GetParamValue("BarcodeFind").contentEquals("1")?true:false;

        recyclerViewProductProcess=(RecyclerView)findViewById(R.id.recyclerViewProductProcess);
        invOutSum=(TextView)findViewById(R.id.txt_invOutSum);
        InDate=(TextView)findViewById(R.id.txt_CustInvInDate);
        spinnerSubAccounts = (Spinner)findViewById(R.id.spinnerCustomerSubAccounts);


        recyclerViewProductProcess.setHasFixedSize(true);
        recyclerViewProductProcess.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProductProcess.setItemAnimator(new DefaultItemAnimator());
        recyclerViewProductProcess.addItemDecoration(new DividerItemDecoration(recyclerViewProductProcess.getContext(), DividerItemDecoration.VERTICAL));
        // The adapter starts empty. Clicking a row opens an action list whose choices depend on
        // the "summ" parameter: the price change option appears only when it is "1".
        adapter = new ProductProcessAdapter(new ArrayList<ProductProcessModel>(), mSumRound, (view,position)->{
            ProductProcessModel rData=adapter.getRowData(position);
            CharSequence[] ChooseType=GetDataManager().GetParamValue("summ").contentEquals("1")?
                    new CharSequence[]{getString(R.string.raodenobis_shecvla),getString(R.string.fasis_shecvla),getString(R.string.cashla),getString(R.string.daxurva)}:
                    new CharSequence[]{getString(R.string.raodenobis_shecvla),getString(R.string.cashla),getString(R.string.daxurva)};
            AlertDialog.Builder builder0 = new AlertDialog.Builder(this,R.style.FinaAlertDialog);
            builder0.setCancelable(true);
            builder0.setItems(ChooseType, (dialog, which) -> {
                ListView lv = ((AlertDialog) dialog).getListView();
                // Choices are matched by their displayed text, so each branch below compares
                // against the same string resources used to build the list.
                final String selectedItem = (String) lv.getItemAtPosition(which);
                // The second visible row of the choice list gets a watcher. Any later change to
                // its text is parsed as a double and applied as the price of the clicked row, so
                // text that is not numeric throws.
                final TextView txt=(TextView)lv.getChildAt(1);
                txt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ProductPriceChange(Double.parseDouble(s.toString()),position);
                    }
                });
                // The tag carries the row's current price as a string for the price calculator.
                txt.setTag(String.valueOf(rData.getPrice()));
                if (selectedItem.contentEquals(getString(R.string.raodenobis_shecvla))) {
                    // Opens the quantity calculator, prefilled with the row's amount, for this row
                    // position.
                    GetCalculator(String.valueOf(rData.getAmount()),String.valueOf(rData.getProductId()),position);
                } else if (selectedItem.contentEquals(getResources().getString(R.string.cashla))) {
                    ProductsDel(position);
                }else  if(selectedItem.contentEquals(getString(R.string.fasis_shecvla))){
                    // The price calculator works on `txt`. A new value written there reaches
                    // ProductPriceChange through the watcher above.
                    DialogsForAll dialog4All= new DialogsForAll(this,GetDataManager());
                    dialog4All.GetCalculator(txt, "PRICE");
                }
                else {
                    dialog.cancel();
                }
            }).create().show();
        });
        recyclerViewProductProcess.setAdapter(adapter);

        // Without a "general_id" extra the screen creates a new document. Otherwise it loads an
        // existing one.
        if (getIntent().getExtras()==null || !getIntent().getExtras().containsKey("general_id")) {
           setHeaderTitle(getString(R.string.myidvelis_agcera) + ":" + getString(R.string.axali));
            refreshData();
            //დროის დადგენა ავტომატურად
            Calendar c = Calendar.getInstance();
            // The default date is tomorrow at the current time, formatted as yyyy-MM-dd HH:mm.
            c.add(Calendar.DAY_OF_MONTH,1);

            InDate.setText(formatter.format(c.getTime()));

        } else {
            setHeaderTitle(getString(R.string.myidvelis_agcera) + ":" + getString(R.string.redaqtireba));
            SetExistingData();
        }
        // Opens the store list with its two extras and receives the chosen store through
        // storeFromResultLauncher.
        findViewById(R.id.store_from_fragment).setOnClickListener(view -> {
            Intent intent = new Intent(this, StoresListActivity.class);
            intent.putExtra("fromStoreInventory", "1");
            intent.putExtra("all", "0");
            storeFromResultLauncher.launch(intent);
        });
        spinnerSubAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the store id stored as the button tag. Selecting a sub-account before a
                // store is chosen would parse a null tag.
                Object mainAccountId = findViewById(R.id.imageButtonStore).getTag();
                getStoreData(Integer.parseInt(mainAccountId.toString()), (int)id);
                // Rows entered so far are discarded whenever the sub-account changes, and the
                // total is recomputed from the empty list.
                processData.clear();
                refreshData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    // არსებულის შევსება და ასახვა სია და რედაქტირება
    private void SetExistingData() {

        // The extra is turned into text and parsed, so both numeric and string extras are
        // accepted.
        Integer general_id=Functions.tryParse(getIntent().getExtras().get("general_id").toString());
        // One result row per product line, with the header columns repeated on each row. Because
        // every join is inner, a document without product rows returns nothing and the screen
        // stays empty. `in_date` is cut to the date part by strftime.
        Cursor c=GetDataManager().GetCursor("select t0._id,t0.cont_id,t2.name, t2.code, t1.product_id,t1.amount,t1.price,t0.sync_status,strftime('%Y-%m-%d',t3.in_date) as in_date, t3.store_name from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join storeinventory as t3 on t3.general_id=t0._id where t0._id="+general_id);
        try {
        if(c.moveToFirst()) {
            // Header values are read once from the first row. The loop below reads only the
            // product columns.
            mGeneralId=c.getInt(0);
            String cont_id = String.valueOf(c.getInt(1));//kontragenti
            String storeName = c.getString(c.getColumnIndex("store_name"));

            // Read before the loop. It decides below whether the document can still be updated.
            int syncStatus = c.getInt(c.getColumnIndex("sync_status"));//operaciis status-i
            InDate.setText(c.getString(c.getColumnIndex("in_date")));
            do {
                processData.add(new ProductProcessModel(general_id,
                        c.getInt(c.getColumnIndex("product_id")),
                        c.getString(c.getColumnIndex("name")),
                        c.getString(c.getColumnIndex("code")),
                        c.getDouble(c.getColumnIndex("amount")),
                        c.getDouble(c.getColumnIndex("price")),false));
            } while (c.moveToNext());
            refreshData();
            c.close();

            ((TextView)findViewById(R.id.txtStoreName)).setText(storeName);
            // The store tag is set as a String here. The save and update paths convert it with
            // `toString()`, so this works like the Integer set by the store picker.
            findViewById(R.id.imageButtonStore).setTag(cont_id);
            Button saveUpdateBtn = (Button)findViewById(R.id.btnStoreInventorySaveUpdate);
            //tu jer ar aris sinqronizebuli, ganaxleba shesadzlebelia
            if (syncStatus < 1) {
                saveUpdateBtn.setTag(general_id);
                saveUpdateBtn.setText(getString(R.string.ganaxleba));
            }else
            {
                // Synced documents cannot be saved again because their button is hidden.
                saveUpdateBtn.setVisibility(View.INVISIBLE);
            }
            getFullSum();
            // Runs after getFullSum, which clears the closing flag for a nonzero total, so a
            // freshly loaded document ends with the flag set.
            setIsClosing(true);
        }
        } finally {
            c.close();
        }
    }
    //fasis cvlilebis metodi
    private void ProductPriceChange(Double price,int position){
        // Changes the model inside the adapter directly, then redraws and recomputes the total.
        adapter.getRowData(position).setPrice(price);
        adapter.refreshAdapter();
        getFullSum();
    }
    //tarigis archeva
    public void getDate_Click(View v){ showDate(); }
    private void showDate(){
        // Expects text that starts with yyyy-MM-dd, such as the default date or the date-only
        // value loaded from the database.
        String date=InDate.getText().toString();
        int year=Integer.parseInt(date.substring(0,4));
        // The dialog counts months from 0, so a month of "07" becomes 6 here. The callback adds
        // the 1 back.
        int month=Integer.parseInt(date.substring(5,7))-1;
        int day=Integer.parseInt(date.substring(8,10));
        DatePickerDialog datePicker=new DatePickerDialog(this, R.style.FinaAlertDialog, (picker, y, m, d)->{
            int monthNum=m+1;
            // Day and month are zero-padded: m=2, d=5 gives "-03-05". The time part is the current
            // time, not the time previously shown.
            String newDate=y+"-"+(monthNum<10?"0"+monthNum:String.valueOf(monthNum))+"-"+(d<10?"0"+d:String.valueOf(d))+" "
                    +new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
            InDate.setText(newDate);
        }, year, month, day);
        datePicker.setTitle(R.string.tarigi);
        datePicker.show();
    }
    private void refreshData(){
        // Pushes processData into the adapter and refreshes the total shown.
        adapter.refreshData(processData);
        getFullSum();
    }
    //sul gadasaxdeli jamis datvla
    public void getFullSum() {
        // Adds up `getSum()` over the adapter's rows, so it always reflects what is displayed.
        Double sum= Double.valueOf(0);
        List<ProductProcessModel> processClassData= adapter.getData();
        for(ProductProcessModel rs:processClassData){
            sum+=rs.getSum();
        }
       // A nonzero total clears the closing flag. A zero total leaves the flag as it was.
       if(sum!=0){setIsClosing(false);}

        //ამოთვლილი ჯამის ჩაწერა
        invOutSum.setText(getString(R.string.gadasaxdelia)+ df.format(sum));//ტოტალის დაბეჭდვა
        // The tag keeps the formatted total without the label text. Save and update write this tag
        // as both `amount` and `debt_amount`.
        invOutSum.setTag(df.format(sum));
    }
    //ჩანაწერის წაშლა
    private void ProductsDel(int postison){
        AlertDialog.Builder CloseDialog = new AlertDialog.Builder(this,R.style.FinaAlertDialog);
        CloseDialog.setMessage(R.string.caishalos_axnishnuli_chanaceri)
                .setCancelable(true)
                .setPositiveButton(R.string.diax, (dialog, id) -> {
                    // Removal happens only after the user confirms. The total is then recomputed
                    // from the remaining rows.
                    adapter.removeItem(postison);
                    adapter.refreshAdapter();
                    getFullSum();
                })
                .setNegativeButton(R.string.ara, (dialog, id) -> dialog.cancel()).create().show();
    }
    //ინვენტარიზაციის პროდუქტების დამატება
    public void img_btn_StoreInventoryAdd_Click(View v){ onAdd_Products(); }
    private void onAdd_Products(){
        Intent intent=new Intent(this, InventoryProductsListActivity.class);
        // Sends the current rows as "cur_array" and the loaded stock as "data". The stock is null
        // if no sub-account has loaded yet.
        intent.putExtra("cur_array",adapter.toHashArray());
        intent.putExtra("data", products);
        productsResultLauncher.launch(intent);
    }
    //დოკუმენტის შენახვა / განახლება
    public void btnStoreInventorySaveUpdate_Click(View v){

        // An empty row list is refused before any database work.
        if(adapter.getData().size()==0)
        {
            Toast.makeText(StoreInventoryLottoActivity.this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_LONG).show();
            return;
        }

        // Any row with a price of 0 blocks saving. This includes barcode rows, which start at
        // price 0 until it is changed.
        for(ProductProcessModel pmodel:adapter.getData())
        {//tu fasi dawerili ar aqvs aprodukts ar gavushvebT
          if(pmodel.getPrice()==0)
            {
                Toast.makeText(StoreInventoryLottoActivity.this, getResources().getString(R.string.fasi_daushvebelia) , Toast.LENGTH_LONG).show();
                return;
            }}
        // A null tag on the save button means a new document. SetExistingData puts the document id
        // there for an update.
        if (v.getTag()==null)
        {
            if (OnInventorySave()){
                if (getIntent().getExtras()!=null && getIntent().getExtras().containsKey("fromlist"))
                {
                    // A new save returns RESULT_OK only when the caller passed "fromlist". An
                    // update always returns it.
                    setResult(RESULT_OK, new Intent()); // tu es gamodzaxeba mxolod da mxolod listidanaa
                }
                finish();
            }
        }else {//update
            if(OnInventoryUpdate(v))
            {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }
    //axali dokumentis shenaxva
    private boolean OnInventorySave()
    {
        ContentValues cv=new ContentValues();
        Object cont_id=findViewById(R.id.imageButtonStore).getTag();
        // A missing store or an id of 0 stops here, before a transaction is opened.
        if(cont_id==null || cont_id.toString().equals("0"))
        {
            Toast.makeText(this,R.string.airchiet_sawyobi,Toast.LENGTH_LONG).show();
            return false;
        }
        String storeId=cont_id.toString();
        String userId = GetDataManager().GetParamValue("user");
        Date date = new Date();
        // Every failure below ends the transaction without marking it successful. The header and
        // product rows are therefore written all together or not at all.
        GetDataManager().m_DataBase.beginTransaction();

        int generalId=GetDataManager().GetUniqueTableID("generaldocs");
        cv.put("_id", generalId);
        // `tdate` records the moment of saving, while `in_date` below comes from the date field.
        cv.put("tdate", formatter.format(date));
        cv.put("user_id", userId);
        cv.put("cont_id", storeId);
        cv.put("sync_status", "0");
        // Stores the id of the spinner's selected sub-account with the document header.
        cv.put("sub_id", spinnerSubAccounts.getSelectedItemId());

        if (!GetDataManager().ExecuteInsertSql("generaldocs", cv)){
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // Kept in the field so the product rows below, and any later update, use this document id.
        mGeneralId=generalId;
        //storeinventory cxrilshi chawera
        int storeInventoryId=GetDataManager().GetUniqueTableID("storeinventory");
        cv.clear();
        cv.put("_id", storeInventoryId);
        cv.put("general_id",mGeneralId);//generaldocs cxrilis id
        cv.put("in_date", InDate.getText().toString());
        cv.put("amount", invOutSum.getTag().toString());
        cv.put("address", mComment);
        cv.put("store_name", ((TextView)findViewById(R.id.txtStoreName)).getText().toString());
        cv.put("debt_amount", invOutSum.getTag().toString());

        if (!GetDataManager().ExecuteInsertSql("storeinventory", cv)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        // One `productsflow` row per displayed row, linked to the document through `general_id`.
        // No `_id` is given for these rows.
        for(ProductProcessModel item:adapter.getData())
        {
            cv.clear();
            cv.put("product_id", String.valueOf(item.getProductId()));
            cv.put("amount", item.getAmount());
            cv.put("price", item.getPrice());
            cv.put("general_id", mGeneralId);

            if(!GetDataManager().ExecuteInsertSql("productsflow", cv))
            {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }

        // Marked successful only after every insert above has returned true.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }
    //arsebuli dokumentis ganaxleba
    private boolean OnInventoryUpdate(View v)
    {
        ContentValues cv=new ContentValues();
        Object cont_id=findViewById(R.id.imageButtonStore).getTag();

        if(cont_id==null || cont_id.toString().equals("0"))
        {
            Toast.makeText(this,R.string.airchiet_sawyobi,Toast.LENGTH_LONG).show();
            return false;
        }

        String storeId=cont_id.toString();
        // The document id comes from the save button's tag, set by SetExistingData.
        int generalId=Integer.parseInt(v.getTag().toString());
        GetDataManager().m_DataBase.beginTransaction();

        // Only the store is changed in the header. `tdate`, `user_id` and `sub_id` keep their
        // saved values.
        cv.put("cont_id",storeId);
        if(!GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id="+generalId)){
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        cv.clear();
        cv.put("amount", (invOutSum.getTag().toString()));
        cv.put("in_date", InDate.getText().toString());
        cv.put("debt_amount", (invOutSum.getTag().toString()));
        cv.put("address", mComment);
        cv.put("store_name", ((TextView)findViewById(R.id.txtStoreName)).getText().toString());

        if(!GetDataManager().ExecuteUpdateSql("storeinventory", cv, "general_id="+generalId)){
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        //dzveli chanawerebi ishleba da tavidan iwereba
        if(!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(generalId)})){
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        for(ProductProcessModel item:adapter.getData())
        {
            cv.clear();
            cv.put("product_id", String.valueOf(item.getProductId()));
            cv.put("amount", item.getAmount());
            cv.put("price", item.getPrice());
            // mGeneralId was read from the loaded row whose `_id` equals the tag value, so the new
            // rows link to the same document.
            cv.put("general_id", mGeneralId);

            if(!GetDataManager().ExecuteInsertSql("productsflow", cv))
            {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }

        // Commits the header update, the delete and every re-insert together.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }
    //menios konfigureba
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer_inventory, menu);
        // The barcode item stays only when the BarcodeFind parameter enables it. The money-in item
        // is always removed on this screen.
        if (!this.isBarcodeFind)
            menu.removeItem(R.id.out_barcode_find);
        menu.removeItem(R.id.inventory_money_in);
        return true;

    }
    //meniu punqtebis damushaveba
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.out_barcode_find:
                // Barcode search reports the item as handled. The address item opens its dialog
                // but returns false.
                onShowBarcodeDialog();return true;
            case R.id.address:
                onShowAddressDoalog();return false;

        }
        return super.onOptionsItemSelected(item);
    }
    //shtrix kodis dialogi
    private void onShowBarcodeDialog(){
        // A new input field is made each time the dialog opens, and the field is set to null again
        // when the dialog closes.
        barcodeEdit=new EditText(this);
        barcodeEdit.setEms(10);
        barcodeEdit.requestFocus();
        barcodeEdit.setOnKeyListener((v, keyCode, event)->{
            // Only the Enter key-down starts a lookup, and the event is consumed. Other keys pass
            // through so normal typing works.
            if ((event.getAction() == KeyEvent.ACTION_DOWN&& keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Single quotes in the typed text are doubled before it goes into the LIKE
                // pattern. The first product whose barcodes contain the text is used, and its
                // price is always 0.
                String sql="select t0._id,t0.name as name, t0.code, 0 as price,  '' as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule  from products as t0 left join productschedules as t2 on t2.product_id=t0._id WHERE t0.barcodes like '%"+barcodeEdit.getText().toString().replace("'", "''")+"%' limit 1";
                Cursor cursor = GetDataManager().GetCursor(sql);
                if(cursor.moveToFirst()){
                    // A match is appended with amount 1 and price 0 and no document id, and it is
                    // shown at once.
                    processData.add(new ProductProcessModel(0,
                            cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("code")),
                            Double.valueOf(1),
                            cursor.getDouble(cursor.getColumnIndex("price")),false));
                    adapter.refreshData(processData);
                    // Opens the quantity calculator for the new last row. Column 0 is the product
                    // `_id`, which the calculator uses to show stock.
                    GetCalculator("1",cursor.getString(0),processData.size()-1);
                }
                else{
                    Toast.makeText(getApplicationContext(),R.string.saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
                }
                cursor.close();
                // The field is cleared and refocused, so several barcodes can be entered one after
                // another.
                barcodeEdit.setText("");barcodeEdit.requestFocus();
                return true;
            }
            return false;
        });
        AlertDialog.Builder CloseDialog =new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        CloseDialog.setTitle(getResources().getString(R.string.shtrixkodit_dzebna))
                .setView(barcodeEdit)
                .setNegativeButton(R.string.daxurva,(dialog, id)-> {dialog.dismiss(); barcodeEdit=null;}).create().show();
    }
    private void onShowAddressDoalog(){
        messageEdit=new EditText(this);
        messageEdit.setLines(3);
        messageEdit.setGravity(Gravity.TOP | Gravity.START);
        // The keyboard is shown when the dialog opens and hidden only after the user saves the
        // text.
        ShowHideKeyboard(true,messageEdit);
        AlertDialog.Builder CloseDialog = new AlertDialog.Builder(this,R.style.FinaAlertDialog);
        CloseDialog.setTitle(getResources().getString(R.string.agwera))
                .setView(messageEdit)
                .setNegativeButton(R.string.daxurva, (dialog, id)-> dialog.dismiss())
                .setPositiveButton(R.string.shenaxva, (dialog, id) -> {
                    // User clicked OK button
                    mComment=messageEdit.getText().toString();
                    ShowHideKeyboard(false,messageEdit);
                }).create().show();
    }
    /**
     * Calculator dialog for a row's quantity. `count` is the starting display, `rowId` a product
     * id used to show its stock, and `position` is the row that OK updates.
     */
    private void GetCalculator(String count, String rowId, int position){
        calc_layout = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.calculator,(ViewGroup)findViewById(R.id.calc_layout),true);
        AlertDialog.Builder dialog=new AlertDialog.Builder(this,R.style.FinaAlertDialog);
        dialog.setView(calc_layout);
        AlertDialog calc_dialog=dialog.create();
        calc_dialog.show();
        final EditText calc_txt=(EditText)calc_layout.findViewById(R.id.txt_calc_res);
        calc_txt.setText(count);
        ((TextView)calc_layout.findViewById(R.id.txt_calc_amountCount)).setText(String.valueOf(GetDataManager().GetIntegerValue("select amount from products where _id=?", new String[]{rowId})));
        (calc_layout.findViewById(R.id.calc_btn_close)).setOnClickListener((v)->calc_dialog.dismiss());
        (calc_layout.findViewById(R.id.calc_btn_clear)).setOnClickListener(view -> {
            // Backspace removes the last character. Removing the only character leaves "0", never
            // an empty display.
            String text=calc_txt.getText().toString();
            if(!text.isEmpty()) {
                text = text.substring(0, text.length() - 1);
                calc_txt.setText(text.isEmpty() ? "0" : text);
            }
        });
        (calc_layout.findViewById(R.id.calc_btn_c)).setOnClickListener(view -> {
            calc_txt.setText("0");
        });
        (calc_layout.findViewById(R.id.calc_btn_ok)).setOnClickListener(view -> {
            // Parses the display as a double and sets it as the amount of the row at `position`,
            // then redraws and recomputes the total.
            double c_count= Double.parseDouble(((EditText)calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());
            adapter.getRowData(position).setAmount(c_count);
            adapter.refreshAdapter();
            getFullSum();
            calc_dialog.dismiss();
        });

    }
    /**
     * Number button handler, which depends on calc_layout from GetCalculator. A digit replaces a
     * lone "0" and is otherwise appended, so "0" then "5" gives "5" and "12" then "3" gives "123".
     */
    public void CalcNumberClick(View v){
        EditText calc_txt=(EditText)calc_layout.findViewById(R.id.txt_calc_res);
        String text = calc_txt.getText().toString();
        String number= ((Button) v).getText().toString();
        if(!number.contentEquals(".")) {
            if(!text.contentEquals("0"))
                number = text + number;
        }
        else {if (text.contains(".")) return;
            number = text + number;}
       calc_txt.setText(number);
    }
    /**
     * მოაქვს ყველა ქვეანგარიში საწყობისთვის
     * @param storeId - ძირითადი ანგარიშის ID, ანუ საწყობის ID
     */
    private void getSubAccounts(int storeId) {
        // The sub-account fetch runs on a one-thread executor. The spinner is filled on the main
        // thread through a Handler tied to the main Looper.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);
            List subAccounts = syncModule.getStoreSubAccounts(storeId);
            handler.post(() -> {
                // Each store gets a new spinner adapter. Selecting the first entry hands loading
                // over to the selection listener set in onCreate.
                IdNameSpinnerAdapter spinnerAdapter = new IdNameSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, subAccounts);
                spinnerSubAccounts.setAdapter(spinnerAdapter);
                spinnerSubAccounts.setSelection(0);
                spinnerSubAccounts.setVisibility(View.VISIBLE);
                // With more than five sub-accounts, a touch opens a searchable list instead.
                // Returning true consumes the touch, so the spinner's own dropdown does not open.
                if (subAccounts.size() > 5) {
                    spinnerSubAccounts.setOnTouchListener((view, motionEvent) -> {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View searchView = inflater.inflate(R.layout.dialog_search_sub_account, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.qve_angarishi).setView(searchView);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            RecyclerView recyclerView = searchView.findViewById(R.id.recyclerViewSubAccountsSearch);
                            SearchView searchViewCustomer = searchView.findViewById(R.id.subAccountsSearchView);
                            IdNameListAdapter subAccountsAdapter = new IdNameListAdapter(subAccounts, (customerId, position) -> {
                                // The picked id is mapped back to its spinner position. Stock for
                                // that sub-account is then loaded directly, without waiting for
                                // the selection listener.
                                spinnerSubAccounts.setSelection(spinnerAdapter.getItemPositionById((int) customerId));
                                dialog.dismiss();
                                getStoreData(Integer.parseInt(findViewById(R.id.imageButtonStore).getTag().toString()), (int)customerId);
                            });
                            recyclerView.setAdapter(subAccountsAdapter);
                            searchViewCustomer.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String querySubmit) {
                                    return false;
                                }
                                @Override
                                public boolean onQueryTextChange(String queryChanged) {
                                    // Each keystroke refilters the list through the spinner
                                    // adapter and shows the result in the dialog.
                                    subAccountsAdapter.refreshData(spinnerAdapter.getFilteredArray(queryChanged));
                                    return false;
                                }
                            });
                            recyclerView.setHasFixedSize(true);
                            recyclerView.setLayoutManager(new LinearLayoutManager(this));
                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
                        }
                        return true;
                    });
                }
            });
        });
        // shutdown lets the submitted task finish and then stops the thread. No further tasks are
        // accepted.
        executor.shutdown();
    }
    /**
     * მოაქვს საწყობის ნაშთი სინქრონიზაციის გზით
     *
     * @param storeId    - ძირითადი ანგარიშის ID, ანუ საწყობის ID
     * @param subAccountId - ქვეანგარიშის ID
     */
    private void getStoreData(int storeId, int subAccountId) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The progress dialog is shown on the calling thread before the background work starts,
        // and it is dismissed from the main-thread callback.
        AlertDialog loaderDialog = DialogsForAll.getProgressDialog(this, true);
        loaderDialog.show();
        executor.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);
            // Assigned on the worker thread. onAdd_Products reads this field later on the main
            // thread.
            products = syncModule.getStoreInventoryProducts(storeId, subAccountId);
            handler.post(() -> {
                loaderDialog.dismiss();
                // A null result means the load failed, and a message is shown. On success only the
                // total is refreshed, because the stock list itself is not displayed here.
                if (products != null) {
                    getFullSum();
                } else {
                    Toast.makeText(this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_SHORT).show();
                }
            });
        });
        executor.shutdown();
    }
}
