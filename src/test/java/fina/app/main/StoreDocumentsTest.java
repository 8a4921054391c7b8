/*
 * Runs store documents end to end from their list screens under Robolectric: store orders,
 * distributions, lotto store inventories and product moves. Before each test the directories are
 * downloaded. A test then builds a list activity, follows each screen the app starts with next,
 * feeds pickers rows and amounts, and returns their results with giveBack. The order is always
 * start, act in the child, hand back. Asserts read rows, toasts and database values through dm.
 * The static helpers in the upper part are package-visible.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import adapters.BaseListAdapter;
import adapters.StoreOrderProductsListAdapter;
import sync.SyncModule;
import testsupport.AppTest;

/** Product moves, store orders, lotto store inventories and distributions, run from their lists. */
@RunWith(RobolectricTestRunner.class)
public class StoreDocumentsTest extends AppTest {

    /**
     * Runs before each test: the distributor, store and user params are set, then stores, products
     * and product prices are synced. Each sync must succeed or the test stops here.
     */
    @Before
    public void downloadDirectories() {
        dm.SetParamValue("distributorID", "1");
        dm.SetParamValue("storeID", "1");
        dm.SetParamValue("user", "3");
        SyncModule sync = new SyncModule(dm, RuntimeEnvironment.getApplication());
        assertTrue(sync.SyncStores(false));
        assertTrue(sync.SyncProducts());
        assertTrue(sync.SyncProductPrices());
    }

    /** Clicks the view, or the first view inside it that takes clicks. */
    static boolean click(View v) {
        // A view with a listener counts as clicked even if performClick returns false. Otherwise
        // children are tried depth first and the first one that takes the click wins. false means
        // nothing in the tree listens, which the store-picker tests assert against.
        if (v.hasOnClickListeners()) return v.performClick() || true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    /** The first text field of the latest dialog. */
    static EditText edit(View v) {
        // Searches depth first and returns the first EditText found, or null when the tree has
        // none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (edit(((ViewGroup) v).getChildAt(i)) != null) return edit(((ViewGroup) v).getChildAt(i));
        return null;
    }

    static EditText edit() {
        return edit(lastAlert().getWindow().getDecorView());
    }

    /**
     * Waits until the adapter holds more than position items, then lays the list out 5000 px tall
     * so the wanted row gets a bound view holder. A row that does not fit has no holder, and the
     * null it returns makes itemView fail.
     */
    static View row(RecyclerView list, int position) {
        waitFor(() -> list.getAdapter().getItemCount() > position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(RecyclerView list, int position) {
        click(row(list, position));
    }

    /**
     * Opens the date picker from the list's date menu item, sets the day and confirms it. The
     * month is zero-based as in Calendar, so 0 is January.
     */
    private static void pickDay(Activity list, int year, int month, int day) {
        shadowOf(list).clickMenuItem(R.id.action_operation_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** The list shows today's n documents and their total; another day is empty, and today comes back. */
    static void dayAndBack(Activity list, RecyclerView rows, int n, String total) {
        // The sum label is the title string, one space and the total, for example the title
        // followed by " 12.00"; an empty day shows 0.00.
        String title = list.getString(R.string.grid_full_sum_title_2) + " ";
        waitFor(() -> rows.getAdapter().getItemCount() == n);
        assertEquals(title + total, text(list, R.id.txt_OperFullSum));
        // A past day with no documents must empty the list and zero the sum, and then today's
        // documents and total must come back unchanged.
        pickDay(list, 2020, 0, 1);
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        assertEquals(title + "0.00", text(list, R.id.txt_OperFullSum));
        Calendar today = Calendar.getInstance();
        pickDay(list, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        waitFor(() -> rows.getAdapter().getItemCount() == n);
        assertEquals(title + total, text(list, R.id.txt_OperFullSum));
    }

    static void answer(int button) {
        // Presses the given button of the newest alert.
        lastAlert().getButton(button).performClick();
        waitFor(() -> true);
    }

    /** Types the amount into the latest calculator and presses OK. */
    static void calculate(String amount) {
        // The calculator is captured before typing, so the text and OK go to the same dialog. A
        // rejected amount leaves a toast, and callers then calculate again.
        AlertDialog calc = lastAlert();
        ((EditText) calc.findViewById(R.id.txt_calc_res)).setText(amount);
        calc.findViewById(R.id.calc_btn_ok).performClick();
        waitFor(() -> true);
    }

    /** Starts the screen the activity launched last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        // Takes and removes the intent the activity started last, then builds that class with the
        // same intent so its extras arrive. With nothing started the intent is null and the call
        // fails, and an unknown class becomes an AssertionError.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the picker's result back to the screen that started it. */
    static void giveBack(Activity caller, Activity picker) {
        // Passes the picker's own launch intent, which Robolectric matches to the caller's pending
        // request, along with the picker's result code and data. It therefore applies to screens
        // the caller started for a result.
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> true);
    }

    /** In the picker the document opened last, enters an amount on each of the first rows. */
    static void pick(Activity document, int listId, String... amounts) {
        // The i-th amount goes on row i, so "25", "150" puts 25 on row 0 and 150 on row 1 before
        // the result is handed back.
        Activity picker = next(document);
        for (int i = 0; i < amounts.length; i++) {
            tapRow(picker.findViewById(listId), i);
            calculate(amounts[i]);
        }
        giveBack(document, picker);
    }

    /**
     * Thin wrappers that let asserts read one number or string from the database with bound
     * arguments.
     */
    double value(String sql, String... args) {
        return dm.getDoubleValue(sql, args);
    }

    String text(String sql, String... args) {
        return dm.GetStringValue(sql, args);
    }

    @Test
    public void storeOrderIsSavedEditedAndSentFromTheList() {
        // operDelete is set so the delete action is offered in the list at the end.
        dm.SetParamValue("operDelete", "1");
        StoreOrdersListActivity list = Robolectric.buildActivity(StoreOrdersListActivity.class).setup().get();
        click(list.findViewById(R.id.btn_add));
        StoreOrderActivity order = next(list);
        // Opening the order loads the store rests from the service; product 1 reaching 500 marks
        // that load as done.
        waitFor(() -> value("select amount from products where _id=1") == 500);

        // the picker shows the bort rest less what unsent sales hold, and the store rest
        dm.m_DataBase.execSQL("update products set bort_amount=40 where _id=1");
        // With bort 40 and 15 held by an unsent sale, the picker must show 40 − 15 = 25 as the
        // bort rest.
        dm.m_DataBase.execSQL("insert into productsout_rest(product_id,cur_amount,operation) values(1,15,1)");
        order.img_btn_ProductsAdd_Click(null);
        Activity picker = next(order);
        RecyclerView products = picker.findViewById(R.id.recyclerViewProducts);
        // Waiting for row 1 ensures both products are bound. The row of product 1 is then found by
        // id, because it may sit at either position.
        row(products, 1);
        View first = row(products, ((StoreOrderProductsListAdapter) products.getAdapter()).getRowData(0).getId() == 1 ? 0 : 1);
        assertEquals("25.0", ((TextView) first.findViewById(R.id.id_list_products_item_bort_rest)).getText().toString());
        assertEquals("500.0", ((TextView) first.findViewById(R.id.id_list_products_item_store_rest)).getText().toString());
        // 4 goes on row 0 and 6 on row 1, whichever products those are.
        tapRow(products, 0);
        calculate("4");
        tapRow(products, 1);
        calculate("6");
        giveBack(order, picker);

        order.findViewById(R.id.btnStoreOrderSaveUpdate).performClick();
        // The negative answer saves without sending; the order is sent from the list further down.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(order.isFinishing());
        // The order's result goes back to the list so it reloads and shows the saved document.
        giveBack(list, order);
        RecyclerView rows = list.findViewById(R.id.recyclerViewStoreOrders);
        dayAndBack(list, rows, 1, "12.00");
        String id = text("select general_id from storeorders");

        // edit: the second line (product 1) becomes 7; the product ids stay
        tapRow(rows, 0);
        choose(list.getString(R.string.redaqtireba));
        order = next(list);
        tapRow(order.findViewById(R.id.recyclerViewProductProcess), 1);
        choose(order.getString(R.string.raodenobis_shecvla));
        // 0 is refused as a number and 600 as more than the rest of 500; only 7 is taken, and each
        // try gets its own toast.
        calculate("0");
        assertEquals(order.getString(R.string.ricxvi_arascoria), toast());
        calculate("600");
        assertEquals(order.getString(R.string.mititebuli_nashti_agemateba_arsebul_nashts), toast());
        calculate("7");
        order.findViewById(R.id.btnStoreOrderSaveUpdate).performClick();
        assertTrue(order.isFinishing());
        // Editing an amount keeps the lines' product ids, read back sorted as 1 and 2.
        assertEquals("1,2", text("select group_concat(product_id) from (select product_id from productsflow where general_id=? order by product_id)", id));
        assertEquals(13.0, value("select amount from storeorders"), 0.001);

        tapRow(rows, 0);
        choose(list.getString(R.string.gagzavna));
        // Sending sets the header's sync_status to 1 and raises the upload-done toast.
        waitFor(() -> (int) value("select sync_status from generaldocs where _id=?", id) == 1);
        assertEquals(list.getString(R.string.atvirtva_shesrulda), toast());

        tapRow(rows, 0);
        choose(list.getString(R.string.cashla));
        // After the positive confirm the delete removes the document together with its product
        // lines.
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        assertEquals(0, (int) value("select count(*) from productsflow"));
    }

    /** An order realized today, sent the way the order screen sends it. */
    private void sendOrder(int customer, double amount) {
        // Builds a customer order dated today with sync_status 0 and one line of product 1 at
        // price 1, so the line total equals amount. It is then sent with SyncSingleCustomerOrder,
        // which must return a positive result.
        int id = dm.GetUniqueTableID("generaldocs");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        dm.m_DataBase.execSQL("insert into generaldocs(_id,tdate,user_id,cont_id,sync_status) values(?,?,3,?,0)", new Object[]{id, today + " 09:00", customer});
        dm.m_DataBase.execSQL("insert into customerorders(general_id,amount,realize_date) values(?,?,?)", new Object[]{id, amount, today});
        dm.m_DataBase.execSQL("insert into productsflow(general_id,product_id,amount,price) values(?,1,?,1)", new Object[]{id, amount});
        assertTrue(new SyncModule(dm, RuntimeEnvironment.getApplication()).SyncSingleCustomerOrder(id) > 0);
    }

    @Test
    public void distributionsAreDownloadedClosedAndDeleted() {
        // Two orders of 30 and 12.5 are sent first. The list's add button then downloads them as
        // distributions whose sum is 42.50.
        sendOrder(1, 30);
        sendOrder(2, 12.5);
        DistributionsListActivity list = Robolectric.buildActivity(DistributionsListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerViewDistributions);
        click(list.findViewById(R.id.btn_add));
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(list.getString(R.string.atvirtva_shesrulda) + "\n", toast());
        dayAndBack(list, rows, 2, "42.50");
        // then the product amounts: bort 3 holds 80 of product 1, less 20 sold, plus 2 returned
        assertEquals(62.0, value("select bort_amount from products where _id=1"), 0.001);

        // The waybill number and list position of the 30 row are looked up so the toasts can be
        // matched; the rows may come in either order.
        String number = text("select wabel_num from product_shipping where amount=30");
        int position = ((BaseListAdapter) rows.getAdapter()).getData().get(0).getId() == (int) value("select _id from product_shipping where amount=30") ? 0 : 1;
        tapRow(rows, position);
        choose(list.getString(R.string.rs_gauqmeba));
        // The first close raises a toast naming the waybill, and a second close on the same row
        // gets the already-closed message.
        waitFor(() -> toast().contains(number));
        assertEquals("ზედნადები " + number + " დაიხურა", toast());
        tapRow(rows, position);
        choose(list.getString(R.string.rs_gauqmeba));
        waitFor(() -> toast().endsWith("უკვე დახურულია"));

        // Deleting the 30 row leaves only the 12.5 shipping.
        tapRow(rows, position);
        choose(list.getString(R.string.cashla));
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(12.5, value("select amount from product_shipping"), 0.001);
    }

    @Test
    public void lottoStoreInventoryIsSavedRealizedAndPaid() {
        // Company data and stores are synced first, and both syncs must succeed.
        SyncModule sync = new SyncModule(dm, RuntimeEnvironment.getApplication());
        assertTrue(sync.SyncCompanyForRS());
        assertTrue(sync.SyncStores(true));
        dm.SetParamValue("operDelete", "1");
        StoreInventoryLottoListActivity list = Robolectric.buildActivity(StoreInventoryLottoListActivity.class).setup().get();
        click(list.findViewById(R.id.btn_add));
        StoreInventoryLottoActivity inventory = next(list);
        // Saving with no products is refused with the empty-list toast, and the screen stays open.
        inventory.findViewById(R.id.btnStoreInventorySaveUpdate).performClick();
        assertEquals(inventory.getString(R.string.sasaqonlo_sia_carielia), toast());

        // the inventory store, then its first sub-account's products from the service
        click(inventory.findViewById(R.id.store_from_fragment));
        StoresListActivity stores = next(inventory);
        tapRow(stores.findViewById(R.id.recyclerViewStores), 0);
        giveBack(inventory, stores);
        Spinner subAccounts = inventory.findViewById(R.id.spinnerCustomerSubAccounts);
        // a placeholder (the whole store) and the store's two sub-accounts
        waitFor(() -> subAccounts.getAdapter() != null && subAccounts.getAdapter().getCount() == 3);
        // The first wait lets the alert from the store pick close. Choosing sub-account 1 then
        // brings up a new alert that must close too, so the products are in before any are added.
        waitFor(() -> !lastAlert().isShowing());
        subAccounts.setSelection(1);
        waitFor(() -> lastAlert().isShowing());
        waitFor(() -> !lastAlert().isShowing());

        inventory.img_btn_StoreInventoryAdd_Click(null);
        pick(inventory, R.id.recyclerViewProducts, "25", "150");
        inventory.findViewById(R.id.btnStoreInventorySaveUpdate).performClick();
        assertTrue(inventory.isFinishing());
        // The header carries contractor 10 from the picked store and sub-account 1 from the
        // spinner.
        assertEquals("10", text("select cont_id from generaldocs"));
        assertEquals(1, (int) value("select sub_id from generaldocs"));
        // 25 bars at 3.00 and 150 tickets at 1.00
        assertEquals(225.0, value("select amount from storeinventory"), 0.001);

        // Back in the list, one inventory of 225.00 shows, and realization then marks it synced.
        // The customer debt that follows is 30 + 225 = 255.0.
        giveBack(list, inventory);
        RecyclerView rows = list.findViewById(R.id.recyclerViewStoreInventories);
        dayAndBack(list, rows, 1, "225.00");
        tapRow(rows, 0);
        choose(list.getString(R.string.realizacia));
        waitFor(() -> (int) value("select sync_status from generaldocs") == 1);
        assertEquals(list.getString(R.string.realizacia_warmatebit_moxerxda), toast());

        // the realized inventory is now a sale to the store's customer (2), who owed 30 before
        assertEquals("255.0", sync.getCustomerDebt(2));

        tapRow(rows, 0);
        choose(list.getString(R.string.tanxis_migeba));
        // peek waits without taking the intent; getNextStartedActivity then takes it, and its
        // dataInventory map carries id 2.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent moneyIn = shadowOf(list).getNextStartedActivity();
        assertEquals(MoneyInActivity.class.getName(), moneyIn.getComponent().getClassName());
        java.util.HashMap<?, ?> data = (java.util.HashMap<?, ?>) moneyIn.getSerializableExtra("dataInventory");
        assertEquals(2, data.get("id"));
    }

    /** A new move from the list with products 1 and 2 in these amounts. */
    private ProductMoveActivity newMove(ProductMovesListActivity list, String first, String second) {
        // Opens a new move from the list and waits for the source store's rests from the service.
        // The two amounts then go on the picker's first two rows.
        click(list.findViewById(R.id.btn_add));
        ProductMoveActivity move = next(list);
        // the source store's rests come from the service
        waitFor(() -> value("select amount from products where _id=1") > 0);
        move.img_btn_ProductMoveAdd_Click(null);
        pick(move, R.id.recyclerViewProducts, first, second);
        return move;
    }

    @Test
    public void productMovesAreSentWithTheirWaybillRefusedAndUpdated() {
        // With MoveRsUpload "1", a sent move gets a waybill number, as the wabel_num asserts show.
        dm.SetParamValue("MoveRsUpload", "1");
        ProductMovesListActivity list = Robolectric.buildActivity(ProductMovesListActivity.class).setup().get();
        ProductMoveActivity first = newMove(list, "490", "5");
        // the destination picked in the store list: the source store itself is refused
        click(first.findViewById(R.id.store_to_fragment));
        StoresListActivity stores = next(first);
        tapRow(stores.findViewById(R.id.recyclerViewStores), 0);
        giveBack(first, stores);
        // With the source store picked as destination the save is refused; picking row 1 instead
        // lets the save go through.
        first.findViewById(R.id.btnProductMoveSaveUpdate).performClick();
        assertEquals(first.getString(R.string.gadatana_akrdzalulia), toast());
        click(first.findViewById(R.id.store_to_fragment));
        stores = next(first);
        tapRow(stores.findViewById(R.id.recyclerViewStores), 1);
        giveBack(first, stores);
        first.findViewById(R.id.btnProductMoveSaveUpdate).performClick();
        // The negative answer keeps the first move unsent. The second move is answered positive
        // and sent at once.
        answer(AlertDialog.BUTTON_NEGATIVE);
        giveBack(list, first);

        ProductMoveActivity second = newMove(list, "20", "5");
        second.findViewById(R.id.btnProductMoveSaveUpdate).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(second::isFinishing);
        assertEquals(second.getString(R.string.atvirtva_shesrulda), toast());
        // The sent move of 20 and 5 totals 27.5 and gets its number. Both moves show 525.00
        // together, so the first totals 497.5.
        assertEquals("0000200", text("select wabel_num from productsmove where amount=27.5"));
        giveBack(list, second);

        // the service has 480 left in store 1, so the first move is refused with its message
        RecyclerView rows = list.findViewById(R.id.recyclerViewCustomerOrders);
        dayAndBack(list, rows, 2, "525.00");
        // Only the first move is unsent, so sync_status 0 finds it; its row position is matched by
        // id.
        String firstId = text("select _id from generaldocs where sync_status=0");
        int position = ((BaseListAdapter) rows.getAdapter()).getData().get(0).getId() == Long.parseLong(firstId) ? 0 : 1;
        tapRow(rows, position);
        choose(list.getString(R.string.gagzavna));
        waitFor(() -> toast().endsWith("."));
        // 490 on its first line is more than the service holds, so the send is refused with the
        // service's message and the status stays 0.
        assertEquals("მინერალური წყალი 0.5ლ -ის ნაშთი საწყობში არ არის საკმარისი.", toast());
        assertEquals(0, (int) (int) value("select sync_status from generaldocs where _id=?", firstId));

        tapRow(rows, position);
        choose(list.getString(R.string.redaqtireba));
        ProductMoveActivity edit = next(list);
        tapRow(edit.findViewById(R.id.recyclerViewProductProcess), 0);
        choose(edit.getString(R.string.raodenobis_shecvla));
        // 600 is refused against the rest, and 400 is taken in place of 490.
        calculate("600");
        assertEquals(edit.getString(R.string.mititebuli_nashti_agemateba_arsebul_nashts), toast());
        calculate("400");
        edit.findViewById(R.id.btnProductMoveSaveUpdate).performClick();
        assertTrue(edit.isFinishing());
        // Operation-2 rests hold 400 + 5 from this move and 20 + 5 from the sent one, 430 in all,
        // so the edited line is not counted twice.
        assertEquals(400.0, value("select amount from productsflow where general_id=?", firstId), 0.001);
        // what the move takes from the rests is counted once
        assertEquals(430.0, value("select sum(cur_amount) from productsout_rest where operation=2"), 0.001);

        tapRow(rows, position);
        choose(list.getString(R.string.gagzavna));
        // Within the rest now, the send succeeds and the move gets the next waybill number after
        // the first.
        waitFor(() -> (int) value("select sync_status from generaldocs where _id=?", firstId) == 1);
        assertEquals("0000201", text("select wabel_num from productsmove where general_id=?", firstId));
    }

    @Test
    public void lottoStoreInventoryBySubAccountSearchBarcodeCommentAndDate() {
        // BarcodeFind and summ are set before the screen is built, and the fromlist extra opens
        // the inventory screen directly.
        SyncModule sync = new SyncModule(dm, RuntimeEnvironment.getApplication());
        assertTrue(sync.SyncCompanyForRS());
        assertTrue(sync.SyncStores(true));
        dm.SetParamValue("BarcodeFind", "1");
        dm.SetParamValue("summ", "1");
        StoreInventoryLottoActivity inventory = Robolectric.buildActivity(StoreInventoryLottoActivity.class, new Intent().putExtra("fromlist", "1")).setup().get();
        click(inventory.findViewById(R.id.store_from_fragment));
        StoresListActivity stores = next(inventory);
        tapRow(stores.findViewById(R.id.recyclerViewStores), 1);
        giveBack(inventory, stores);
        Spinner subAccounts = inventory.findViewById(R.id.spinnerCustomerSubAccounts);
        // Store row 1 has six sub-accounts, so with the placeholder the spinner holds seven items.
        waitFor(() -> subAccounts.getAdapter() != null && subAccounts.getAdapter().getCount() == 7);
        waitFor(() -> !lastAlert().isShowing());

        // more than five sub-accounts: a touch opens the search dialog
        subAccounts.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog search = lastAlert();
        ((android.widget.SearchView) search.findViewById(R.id.subAccountsSearchView)).setQuery("სალარო 5", false);
        // The query leaves one match, and choosing it selects the spinner item with id 7.
        RecyclerView found = search.findViewById(R.id.recyclerViewSubAccountsSearch);
        assertEquals(1, found.getAdapter().getItemCount());
        tapRow(found, 0);
        waitFor(() -> !lastAlert().isShowing());
        assertEquals(7, subAccounts.getSelectedItemId());

        shadowOf(inventory).clickMenuItem(R.id.out_barcode_find);
        AlertDialog barcodeDialog = lastAlert();
        EditText barcode = edit();
        // Enter in the barcode field finds the product and opens the calculator, where 12 goes in;
        // the barcode dialog is then closed by hand.
        barcode.setText("4860001000055");
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        calculate("12");
        barcodeDialog.dismiss();
        // The save is refused with the price toast until the line's price is changed to 1.5.
        inventory.btnStoreInventorySaveUpdate_Click(inventory.findViewById(R.id.btnStoreInventorySaveUpdate));
        assertEquals(inventory.getString(R.string.fasi_daushvebelia), toast());
        tapRow(inventory.findViewById(R.id.recyclerViewProductProcess), 0);
        choose(inventory.getString(R.string.fasis_shecvla));
        calculate("1.5");

        shadowOf(inventory).clickMenuItem(R.id.address);
        // The text typed in the address menu's dialog is saved as the inventory's address.
        edit().setText("ვიტრინა");
        answer(AlertDialog.BUTTON_POSITIVE);
        inventory.getDate_Click(null);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 0, 15);
        date.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        inventory.findViewById(R.id.btnStoreInventorySaveUpdate).performClick();
        assertTrue(inventory.isFinishing());
        assertEquals(7, (int) value("select sub_id from generaldocs"));
        assertEquals("ვიტრინა", text("select address from storeinventory"));
        // Only the first 11 characters are compared: the picked date and the space before the
        // time.
        assertEquals("2026-01-15 ", text("select in_date from storeinventory").substring(0, 11));
        // 12 at 1.5 gives the amount of 18.
        assertEquals(18.0, value("select amount from storeinventory"), 0.001);
    }

    @Test
    public void storeOrderTakesItsStoreFromThePickerWhenSeveralStoresAreConfigured() {
        // With two store ids configured, the order's store has to be picked, and click returns
        // true because the store field takes clicks.
        dm.SetParamValue("storeID", "1,2");
        StoreOrdersListActivity list = Robolectric.buildActivity(StoreOrdersListActivity.class).setup().get();
        click(list.findViewById(R.id.btn_add));
        StoreOrderActivity order = next(list);
        assertTrue(click(order.findViewById(R.id.store_to_fragment)));
        StoresListActivity stores = next(order);
        tapRow(stores.findViewById(R.id.recyclerViewStores), 1);
        giveBack(order, stores);
        // the picked store's rests come from the service
        waitFor(() -> value("select amount from products where _id=1") > 0);
        order.img_btn_ProductsAdd_Click(null);
        pick(order, R.id.recyclerViewProducts, "4");
        order.findViewById(R.id.btnStoreOrderSaveUpdate).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(order.isFinishing());
        // Joins the header with its lines: user 3, contractor 2 from picker row 1, and one product
        // line give "3:2:1".
        assertEquals("3:2:1", text("select user_id || ':' || cont_id || ':' || count(*) from generaldocs join productsflow on general_id=generaldocs._id"));
    }

    @Test
    public void moveTakesBothStoresFromThePickersWhenSeveralStoresAreConfigured() {
        dm.SetParamValue("storeID", "1,2");
        ProductMovesListActivity list = Robolectric.buildActivity(ProductMovesListActivity.class).setup().get();
        click(list.findViewById(R.id.btn_add));
        ProductMoveActivity move = next(list);
        // from the central store (row 0) into bort 1 (row 2)
        int[][] pickerRow = {{R.id.store_from_fragment, 0}, {R.id.store_to_fragment, 2}};
        for (int[] picked : pickerRow) {
            assertTrue(click(move.findViewById(picked[0])));
            StoresListActivity stores = next(move);
            tapRow(stores.findViewById(R.id.recyclerViewStores), picked[1]);
            giveBack(move, stores);
        }
        waitFor(() -> value("select amount from products where _id=1") > 0);
        move.img_btn_ProductMoveAdd_Click(null);
        pick(move, R.id.recyclerViewProducts, "5", "5");
        move.findViewById(R.id.btnProductMoveSaveUpdate).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(move.isFinishing());
        // Read as cont_id, then user_id: contractor 1 and user 3.
        assertEquals("1:3", text("select cont_id || ':' || user_id from generaldocs"));
    }

    @Test
    public void lottoCompanyMovesFromTheUsersStoreToAnotherStore() {
        // With all stores allowed and return store 2 set, the move opens with both store fields
        // filled from the synced stores.
        dm.SetParamValue("storesAll", "1");
        dm.SetParamValue("returnStore", "2");
        SyncModule sync = new SyncModule(dm, RuntimeEnvironment.getApplication());
        assertTrue(sync.SyncCompanyForRS());
        assertTrue(sync.SyncStores(true));
        ProductMoveActivity move = Robolectric.buildActivity(ProductMoveActivity.class, new Intent().putExtra("fromlist", "1")).setup().get();
        assertEquals("ბორტი 1", ((TextView) move.findViewById(R.id.store_from_fragment).findViewById(R.id.txtStoreName)).getText().toString());
        assertEquals("ცენტრალური საწყობი", ((TextView) move.findViewById(R.id.store_to_fragment).findViewById(R.id.txtStoreName)).getText().toString());
        // the source is the user's store or the return store; the destination any other
        for (int picker : new int[]{R.id.store_from_fragment, R.id.store_to_fragment}) {
            click(move.findViewById(picker));
            RecyclerView stores = next(move).findViewById(R.id.recyclerViewStores);
            // Each store picker offers exactly two stores.
            waitFor(() -> stores.getAdapter().getItemCount() == 2);
        }
    }
}
