/*
 * Exercises customer orders through CustomerOrdersListActivity and CustomerOrderActivity after
 * setup downloads company data, customers, stores, products and prices. The helpers never run the
 * customer, product or store pickers: they capture the intent the order starts for a result and
 * hand back what that screen would return, with each line priced from the productprices table for
 * the order's price id. Most tests build an order with newDocument or newOrder, change lines
 * through the row menu and the calculator, and save it sent or unsent. They then check the totals
 * shown and the generaldocs, customerorders and productsflow rows, with dm parameters switching
 * limits, rest checks, discounts, gifts and deletion.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sync.SyncModule;
import testsupport.AppTest;

/** Customer orders (list and document) against the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomerOrdersTest extends AppTest {

    /**
     * The downloads run before the parameters are set, and each one must succeed. storeID and
     * priceId select store 1's rests and price list 1 for every order.
     */
    @Before
    public void downloads() {
        SyncModule sync = new SyncModule(dm, RuntimeEnvironment.getApplication());
        assertTrue(sync.SyncCompanyForRS());
        assertTrue(sync.SyncCustomers());
        assertTrue(sync.SyncStores(false));
        assertTrue(sync.SyncProducts());
        assertTrue(sync.SyncPrices());
        assertTrue(sync.SyncProductPrices());
        dm.SetParamValue("distributorID", "1");
        dm.SetParamValue("user", "3");
        dm.SetParamValue("storeID", "1");
        dm.SetParamValue("priceId", "1");
    }

    /*------------------------------------------ helpers -----------------------------------------*/

    private static void layout(RecyclerView view) {
        // Robolectric views start with no size, so the RecyclerView is measured and laid out at
        // 1000 by 4000 pixels. Without this it would create no child rows, and rowMenu and
        // lineMenu would find nothing to click.
        view.measure(0, 0);
        view.layout(0, 0, 1000, 4000);
    }

    private CustomerOrdersListActivity openList() {
        // The adapter loads after setup, so the list is returned only once it holds as many rows
        // as customerorders; an order that was never saved shows up here as a wait that never
        // ends.
        CustomerOrdersListActivity list = Robolectric.buildActivity(CustomerOrdersListActivity.class).setup().get();
        waitFor(() -> list.baseListAdapter.getItemCount() == count("select count(*) from customerorders"));
        return list;
    }

    private int count(String sql) {
        return dm.GetIntegerValue(sql, null);
    }

    private static CustomerOrderActivity open(Activity from) {
        // Takes the activity the caller last started, so it must follow a click that started one;
        // settle lets the new order finish loading before it is used.
        Intent intent = shadowOf(from).getNextStartedActivity();
        CustomerOrderActivity order = Robolectric.buildActivity(CustomerOrderActivity.class, intent).setup().get();
        settle();
        return order;
    }

    /** The customer as CustomersActivity hands it back. */
    private static void pickCustomer(CustomerOrderActivity order, int id, String name) {
        // The customer screen never runs. The test checks that the order asked in order mode
        // (isCorder "1") and returns the id, as a string, with the name as an OK result.
        order.findViewById(R.id.txtCustomerName).performClick();
        Intent asked = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals("1", asked.getStringExtra("isCorder"));
        shadowOf(order).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("c_id", String.valueOf(id)).putExtra("name", name));
        settle();
    }

    /** The cart as ProductsListActivity hands it back: {prod_id, amount} pairs priced from the list. */
    private void addProducts(CustomerOrderActivity order, double... pairs) {
        order.img_btn_CustOrderAdd_Click(null);
        Intent asked = shadowOf(order).getNextStartedActivityForResult().intent;
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, String>> cart = (ArrayList<HashMap<String, String>>) asked.getSerializableExtra("cur_array");
        // The arguments are read two at a time, product id then amount, so an odd count throws on
        // the missing amount. The cart from cur_array is appended to, so a later call adds lines
        // after the ones already there.
        for (int k = 0; k < pairs.length; k += 2) {
            String id = String.valueOf((int) pairs[k]);
            HashMap<String, String> line = new HashMap<>();
            line.put("prod_id", id);
            line.put("name", dm.GetStringValue("select name from products where _id=?", new String[]{id}));
            line.put("code", dm.GetStringValue("select code from products where _id=?", new String[]{id}));
            // Each price is manual_val for the PRICE extra the order sent, or 0 if it sent none.
            // The totals below come to 0.80 for product 1, 1.20 for product 2, 2.40 for product 3
            // and 1.90 for product 4; for example, 10 of product 1 and 2 of product 3 give 8.00 +
            // 4.80 = 12.80.
            line.put("price", String.valueOf(dm.getDoubleValue("select manual_val from productprices where product_id=? and price_id=?",
                    new String[]{id, String.valueOf(asked.getIntExtra("PRICE", 0))})));
            // Amounts go in as String.valueOf of a double, such as "10.0", and is_gift "0" marks
            // every added line as bought rather than given.
            line.put("amount", String.valueOf(pairs[k + 1]));
            line.put("is_gift", "0");
            cart.add(line);
        }
        shadowOf(order).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("data", cart));
        settle();
    }

    /** The header dialog: picks the given rows of the address and sub-account spinners. */
    private static void header(CustomerOrderActivity order, int address, int subAccount) {
        order.getUtils_Click(null);
        // The spinners are set by position and the dialog is confirmed with its positive button;
        // settle then lets the order take the new header.
        AlertDialog dialog = lastAlert();
        ((Spinner) dialog.findViewById(R.id.spinnerCustomerAddresses)).setSelection(address);
        ((Spinner) dialog.findViewById(R.id.spinnerCustomerSubAccounts)).setSelection(subAccount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void save(CustomerOrderActivity order, boolean send) {
        order.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        // Saving always asks here: the positive button sends the order and the negative one keeps
        // it unsent.
        lastAlert().getButton(send ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    /** A new order from the list: customer, products, saved (and sent when asked). */
    private int newOrder(CustomerOrdersListActivity list, int customer, String name, boolean send, double... lines) {
        // Passes 0 for both, which the longer form treats as leaving the header dialog closed.
        return newOrder(list, customer, name, 0, 0, send, lines);
    }

    private int newOrder(CustomerOrdersListActivity list, int customer, String name, int address, int subAccount, boolean send, double... lines) {
        list.findViewById(R.id.btn_add).performClick();
        CustomerOrderActivity order = open(list);
        pickCustomer(order, customer, name);
        addProducts(order, lines);
        // The header dialog opens only when a row other than the first was asked for in either
        // spinner.
        if (address + subAccount > 0) header(order, address, subAccount);
        save(order, send);
        assertTrue(order.isFinishing());
        // The new order is taken to be the highest generaldocs id, which holds only while each
        // save appends a row with a larger id.
        return dm.GetIntegerValue("select max(_id) from generaldocs", null);
    }

    private AlertDialog rowMenu(CustomerOrdersListActivity list, int generalId) {
        RecyclerView rows = list.findViewById(R.id.recyclerViewCustomerOrders);
        layout(rows);
        // Only the children that exist after layout are scanned. Each is mapped to its adapter row
        // by position and matched on the document id, and clicking the row's layout opens its
        // menu, which is returned as the latest alert.
        for (int i = 0; i < rows.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = rows.getChildViewHolder(rows.getChildAt(i));
            if (list.baseListAdapter.getData().get(holder.getAdapterPosition()).getId() == generalId) {
                holder.itemView.findViewById(R.id.id_list_baselist_layout).performClick();
                return lastAlert();
            }
        }
        throw new AssertionError("no row " + generalId);
    }

    /*------------------------------------------- jobs -------------------------------------------*/

    @Test
    public void ordersListShowsTheDayWithItsTotalPicksADaySortsByAddressAndDeletes() {
        CustomerOrdersListActivity list = openList();
        // the first to a sub-account of customer 2, the second to customer 1's second address
        newOrder(list, 2, "ი/მ ნანა ქავთარაძე", 0, 1, false, 2, 5);        // 6.00
        int second = newOrder(list, 1, "შპს ნიკორა", 2, 0, false, 1, 10, 3, 2); // 8.00 + 4.80
        list = openList();

        assertEquals(2, list.baseListAdapter.getItemCount());
        // The total label joins the grid_full_sum_title_2 string and the sum of both orders.
        assertEquals(list.getString(R.string.grid_full_sum_title_2) + " 20.30", ((TextView) list.findViewById(R.id.txt_OperFullSum)).getText().toString());

        // The filter item reorders the rows by address, which moves the second order to the top;
        // getAdditional holds each row's address or sub-account text.
        shadowOf(list).clickMenuItem(R.id.action_operation_filter);
        CustomerOrdersListActivity sorted = list;
        waitFor(() -> sorted.baseListAdapter.getData().get(0).getId() == second);
        assertEquals("რუსთავი, მეგობრობის 5", sorted.baseListAdapter.getData().get(0).getAdditional());
        assertEquals("ჯიხური 1", sorted.baseListAdapter.getData().get(1).getAdditional());

        // Picking a day with no orders empties the list and brings the total to 0.00;
        // DatePickerDialog months are numbered from zero.
        shadowOf(list).clickMenuItem(R.id.action_operation_date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 4, 2);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> sorted.baseListAdapter.getItemCount() == 0);
        assertTrue(((TextView) list.findViewById(R.id.txt_OperFullSum)).getText().toString().endsWith(" 0.00"));

        // delete is offered only with operDelete=1
        list = openList();
        // cashla is missing while operDelete is unset. The alert is dismissed so the next rowMenu
        // reads a fresh menu.
        assertFalse(items(rowMenu(list, second)).contains(list.getString(R.string.cashla)));
        lastAlert().dismiss();
        dm.SetParamValue("operDelete", "1");
        // The menu is built when the row is clicked, so setting operDelete on the list that is
        // already open is enough for cashla to appear.
        choose(rowMenu(list, second), list.getString(R.string.cashla));
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CustomerOrdersListActivity after = list;
        waitFor(() -> after.baseListAdapter.getItemCount() == 1);
        // Deleting removes the order's productsflow lines and its generaldocs row, not just the
        // row on screen.
        assertEquals(0, count("select count(*) from productsflow where general_id=" + second));
        assertEquals(0, count("select count(*) from generaldocs where _id=" + second));
    }

    private double debt(int customer) {
        // A new SyncModule asks the service for the current debt, which comes back as text and is
        // parsed into a double.
        return Double.parseDouble(new SyncModule(dm, RuntimeEnvironment.getApplication()).getCustomerDebt(customer));
    }

    private void realize(CustomerOrdersListActivity list, int generalId) {
        // Realizing asks for a date through a DatePickerDialog; the date is confirmed, and settle
        // waits for the upload to finish.
        choose(rowMenu(list, generalId), list.getString(R.string.realizacia));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 5, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void ordersListSendsAnOrderKeepingItsServerIdAndRealizesItOnceOnAChosenDate() {
        CustomerOrdersListActivity list = openList();
        int id = newOrder(list, 1, "შპს ნიკორა", false, 1, 10, 3, 2);
        list = openList();
        List<String> menu = items(rowMenu(list, id));
        // An unsent order offers gagzavna but not realizacia, so an order must be sent before it
        // can be realized.
        assertTrue(menu.contains(list.getString(R.string.gagzavna)) && !menu.contains(list.getString(R.string.realizacia)));
        choose(lastAlert(), list.getString(R.string.gagzavna));
        settle();
        assertEquals(1, count("select sync_status from generaldocs where _id=" + id));
        // Sending sets sync_status 1 and stores a positive fina_id taken from the service.
        assertTrue(count("select fina_id from generaldocs where _id=" + id) > 0);

        double before = debt(1);
        realize(list, id);
        assertEquals(list.getString(R.string.atvirtva_shesrulda) + "\n", ShadowToast.getTextOfLatestToast());
        // Realizing adds the order's 12.80 to customer 1's debt on the service; the success toast
        // ends with a newline.
        assertEquals(before + 12.8, debt(1), 0.001);
        assertEquals(1, count("select sync_status from generaldocs where _id=" + id));   // no waybill without RSupload

        // the stand-in realizes an order once
        realize(list, id);
        // Realizing the same order again is refused with atvirtva_ver_shesrulda, and the debt
        // stays where the first realize left it.
        assertEquals(list.getString(R.string.atvirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 12.8, debt(1), 0.001);

        // with RS upload the waybill moves the order to status 2: neither send nor realize is offered
        dm.SetParamValue("RSupload", "1,0");
        // With RSupload set to "1,0", this order is sent as it is saved, so it can be realized
        // right away.
        int rs = newOrder(list, 2, "ი/მ ნანა ქავთარაძე", true, 2, 5);
        list = openList();
        realize(list, rs);
        // The realize toast ends with RS_atvirtva_shesrulda, which shows the waybill upload ran
        // after the realize.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(list.getString(R.string.RS_atvirtva_shesrulda)));
        assertEquals(2, count("select sync_status from generaldocs where _id=" + rs));
        menu = items(rowMenu(list, rs));
        assertFalse(menu.contains(list.getString(R.string.gagzavna)) || menu.contains(list.getString(R.string.realizacia)));
    }

    @Test
    public void ordersListCopiesAnOrderIntoANewOneAndEditsAnUnsentOne() {
        CustomerOrdersListActivity list = openList();
        int id = newOrder(list, 1, "შპს ნიკორა", false, 1, 10, 3, 2);
        list = openList();
        // damateba_kopirebit opens a new document filled from the order, and its button reads
        // shenaxva because it will be saved as a new document.
        choose(rowMenu(list, id), list.getString(R.string.damateba_kopirebit));
        CustomerOrderActivity copy = open(list);
        assertEquals(list.getString(R.string.shenaxva), ((TextView) copy.findViewById(R.id.btnCustomerOrderSaveUpdate)).getText().toString());
        save(copy, false);
        int copied = dm.GetIntegerValue("select max(_id) from generaldocs", null);
        assertTrue(copied != id);
        // The copy gets its own generaldocs id with both lines and the same 12.80 amount.
        assertEquals(2, count("select count(*) from productsflow where general_id=" + copied));
        assertEquals(12.8, dm.getDoubleValue("select amount from customerorders where general_id=" + copied, null), 0.001);

        // The list is reopened so its rows include the copy; redaqtireba opens the original with
        // the ganaxleba label.
        choose(rowMenu(openList(), id), list.getString(R.string.redaqtireba));
        CustomerOrderActivity edit = open(list);
        assertEquals(list.getString(R.string.ganaxleba), ((TextView) edit.findViewById(R.id.btnCustomerOrderSaveUpdate)).getText().toString());
        lineAmount(edit, 0, "4");
        // Updating the unsent order asks no question and finishes at once. With 4 of product 1 and
        // 2 of product 3 it comes to 3.20 + 4.80 = 8.00, and customerorders still has two rows, so
        // no third order was made.
        edit.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(8.0, dm.getDoubleValue("select amount from customerorders where general_id=" + id, null), 0.001);
        assertEquals(4.0, dm.getDoubleValue("select amount from productsflow where general_id=" + id + " and product_id=1", null), 0.001);
        assertEquals(2, count("select count(*) from customerorders"));
    }

    private static void lineMenu(CustomerOrderActivity order, int position, int item) {
        RecyclerView rows = order.findViewById(R.id.recyclerViewProductProcess);
        layout(rows);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, hence the
        // layout call first; clicking the row's layout opens its menu, and the item is chosen by
        // its string.
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.id_list_process_layout).performClick();
        choose(lastAlert(), order.getString(item));
    }

    /** A line's menu, "change amount", the calculator with the typed value, OK. */
    private static void lineAmount(CustomerOrderActivity order, int position, String amount) {
        lineMenu(order, position, R.string.raodenobis_shecvla);
        ((TextView) order.calc_layout.findViewById(R.id.txt_calc_res)).setText(amount);
        order.calc_layout.findViewById(R.id.calc_btn_ok).performClick();
    }

    private CustomerOrderActivity newDocument(int customer, String name) {
        CustomerOrdersListActivity list = openList();
        list.findViewById(R.id.btn_add).performClick();
        CustomerOrderActivity order = open(list);
        pickCustomer(order, customer, name);
        return order;
    }

    private static void deleteLine(CustomerOrderActivity order, int position) {
        lineMenu(order, position, R.string.cashla);
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Save, "No" to sending: the toast when refused, null when saved. */
    private String refusal(CustomerOrderActivity order) {
        // Counting generaldocs before the save shows that a refused save writes nothing and a save
        // that goes through writes exactly one document.
        int docs = count("select count(*) from generaldocs");
        // Toasts are cleared so an earlier toast cannot be mistaken for this refusal.
        ShadowToast.reset();
        save(order, false);
        assertEquals(order.isFinishing() ? docs + 1 : docs, count("select count(*) from generaldocs"));
        return order.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void orderHeaderIsSavedForACustomerWithLongSubAccountAndAddressLists() {
        // Customer 2 gets three more sub-accounts and five more addresses before the order is
        // opened.
        for (int i = 3; i <= 5; i++) dm.InsertSubCustomer(i, 2, "ჯიხური " + i);
        for (int i = 1; i <= 5; i++) dm.InsertCustomerAdresses(2, "ბათუმი, გორგასლის " + i);
        CustomerOrderActivity order = newDocument(2, "ი/მ ნანა ქავთარაძე");
        addProducts(order, 2, 5);
        // neither a sub account nor an address is picked from the search dialogs
        header(order, 0, 0);
        save(order, false);
        assertTrue(order.isFinishing());
        int id = count("select max(_id) from generaldocs");
        // ifnull maps a missing sub_id to 0, so the check passes whether the column is null or
        // zero.
        assertEquals(0, count("select ifnull(sub_id, 0) from generaldocs where _id=" + id));
        assertEquals(0, count("select address from customerorders where general_id=" + id));
    }

    @Test
    public void anAddressPickedFromTheLongListStaysWhenTheHeaderIsOpenedAgain() {
        for (int i = 1; i <= 5; i++) dm.InsertCustomerAdresses(2, "ბათუმი, გორგასლის " + i);
        CustomerOrderActivity order = newDocument(2, "ი/მ ნანა ქავთარაძე");
        addProducts(order, 2, 5);
        order.getUtils_Click(null);
        AlertDialog header = lastAlert();
        // Touching the address spinner opens a search dialog instead of the spinner's own list;
        // its last row is taken as the newest address inserted above.
        header.findViewById(R.id.spinnerCustomerAddresses).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        RecyclerView found = lastAlert().findViewById(R.id.recyclerViewSubAccountsSearch);
        CustomersJobsTest.tapRow(found, found.getAdapter().getItemCount() - 1);
        header.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        header(order, 0, 0);   // opened again and confirmed as it shows
        save(order, false);
        // The saved address must be the highest customeradresses id, the one tapped in the search
        // list, even after the header was confirmed again.
        assertEquals(count("select max(_id) from customeradresses"),
                count("select address from customerorders where general_id=(select max(_id) from generaldocs)"));
    }

    @Test
    public void amountDiscountGoesWhenTheTotalLeavesEveryTier() {
        // Sales rules come from the service, and sales=1 makes the order apply them to its total.
        assertTrue(new SyncModule(dm, RuntimeEnvironment.getApplication()).SyncSales());
        dm.SetParamValue("sales", "1");
        dm.SetParamValue("OrderMinus", "1");
        CustomerOrderActivity order = newDocument(1, "შპს ნიკორა");
        addProducts(order, 1, 20);
        assertEquals("2.0 %", text(order, R.id.txtDiscountText));     // 16.00: 0-500
        lineAmount(order, 0, "2000");                                   // 1600.00: above the last tier
        assertEquals("0.0 %", text(order, R.id.txtDiscountText));
    }

    @Test
    public void orderDocumentTakesTheStoreRestsCapsAmountsByThemDeletesALineAndIsSavedAndSent() {
        dm.SetParamValue("summ", "1");
        CustomerOrderActivity order = newDocument(1, "შპს ნიკორა");
        // With summ on, products.amount holds the rest in the chosen store, 500 for product 1 in
        // store 1; the debt and limit labels come from the customer data.
        assertEquals(500, count("select amount from products where _id=1"));   // store 1 (storeID) from the stand-in
        assertEquals("258.4 " + order.getString(R.string.lari), text(order, R.id.txtMoneyInCustDebt));
        assertEquals("1000.0", text(order, R.id.txtMoneyInCustLimit));

        addProducts(order, 1, 10, 3, 2, 2, 1);
        // 600 is over the 500 in stock, so the change is refused with a toast and the line stays
        // at 10: 8.00 + 4.80 + 1.20 = 14.00.
        lineAmount(order, 0, "600");
        assertEquals(order.getString(R.string.mititebuli_nashti_agemateba_arsebul_nashts), ShadowToast.getTextOfLatestToast());
        assertEquals("14.00", text(order, R.id.txt_FullSum));
        // Deleting the third line, one of product 2 at 1.20, leaves 12.80.
        deleteLine(order, 2);
        assertEquals("12.80", text(order, R.id.txt_FullSum));
        lineMenu(order, 0, R.string.fasis_shecvla);
        // The price dialog gets 0.9: 10 × 0.9 + 4.80 = 13.80.
        editText(lastAlert().getWindow().getDecorView()).setText("0.9");
        lastAlert().findViewById(R.id.calc_btn_ok).performClick();
        assertEquals("13.80", text(order, R.id.txt_FullSum));

        // The store screen is answered like the other pickers. Returning store 2 reloads the
        // rests, now 120 for product 1.
        order.findViewById(R.id.store_fragment).performClick();
        Intent asked = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(StoresListActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(order).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("id", 2L).putExtra("name", "ვაკის საწყობი"));
        settle();
        assertEquals(120, count("select amount from products where _id=1"));

        // Sent on save, so the row gets sync_status 1 and a positive fina_id, and the product 1
        // line keeps the 0.9 price.
        save(order, true);
        assertTrue(order.isFinishing());
        int id = count("select max(_id) from generaldocs");
        assertEquals(order.getString(R.string.atvirtva_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("select sync_status from generaldocs where _id=" + id));
        assertTrue(count("select fina_id from generaldocs where _id=" + id) > 0);
        assertEquals(2, count("select user_id from generaldocs where _id=" + id));
        assertEquals(0.9, dm.getDoubleValue("select price from productsflow where general_id=" + id + " and product_id=1", null), 0.001);
    }

    @Test
    public void orderDocumentRefusesOverTheCustomerLimitBelowItsMinimumOverTheStaffLimitAndForOverdueDebt() {
        dm.SetParamValue("OrderMinus", "1");
        dm.SetParamValue("check_limit", "1");
        CustomerOrderActivity order = newDocument(1, "შპს ნიკორა");   // debt 258.4, limit 1000, minimum 50
        addProducts(order, 1, 450, 3, 190);                            // 360 + 456
        // With check_limit on, the 258.4 debt plus 816.00 goes past the 1000 limit, so the save is
        // refused and no document is written.
        assertTrue(refusal(order).startsWith(order.getString(R.string.myidvelis_vali_gascda_limits)));
        deleteLine(order, 1);
        dm.SetParamValue("minAmountLimit", "1");
        lineAmount(order, 0, "50");                                    // 40 < 50
        // With minAmountLimit on, 50 × 0.80 = 40 falls below the 50 minimum, and the refusal text
        // ends with that minimum.
        assertEquals(order.getString(R.string.saboloo_tanxa_naklebia_minimaluri_tanxis_limiti) + ": 50.0", refusal(order));
        dm.SetParamValue("check_limit", "0");
        dm.SetParamValue("minAmountLimit", "0");
        dm.SetParamValue("staffDailyLimit", "1");
        addProducts(order, 4, 800);                                    // 40 + 1520 > 1500 a day
        // With only staffDailyLimit on, 800 of product 4 adds 1520.00 at 1.90 each; the refusal
        // starts with the staff total sold so far, 0.0.
        assertTrue(refusal(order).startsWith(order.getString(R.string.tanamshromlis_gayiduli_tanxa) + " (0.0)"));
        deleteLine(order, 1);
        // Back at 40 with the other checks off, nothing refuses and the order is saved.
        assertNull(refusal(order));

        dm.SetParamValue("debtLimitCheck", "1");
        order = newDocument(3, "შპს გემრიელი");                        // a sale unpaid past its 7 days
        addProducts(order, 1, 10);
        // With debtLimitCheck on, customer 3 is refused for a debt kept past its term.
        assertEquals(order.getString(R.string.davalianebis_xangrdzlivoba_agemateba_limits), refusal(order));
        dm.SetParamValue("PaidAutomatization", "1");
        // With PaidAutomatization on, picking that customer again shows a warning toast and
        // switches saving off: the click opens no new dialog.
        pickCustomer(order, 3, "შპს გემრიელი");
        assertEquals(order.getString(R.string.myidvelis_davalianeba_vadagacilebulia), ShadowToast.getTextOfLatestToast());
        Dialog before = ShadowDialog.getLatestDialog();
        order.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());           // saving is off
    }

    @Test
    public void orderRestCheckStopsAnOrderOverTheRestAndAnEditedSentOrderIsSentAgain() {
        dm.SetParamValue("orderRestCheck", "1");
        CustomerOrderActivity order = newDocument(1, "შპს ნიკორა");
        addProducts(order, 1, 600, 3, 2);                               // store 1 holds 500
        order.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // Sending 600 of product 1 against store 1's 500 is refused with a toast that names the
        // product, and generaldocs stays empty.
        assertEquals("მინერალური წყალი 0.5ლ -ის ნაშთი აღემატება რეალურ ნაშთს", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("select count(*) from generaldocs"));
        // 10 fits the rest, so the same document now saves and sends.
        lineAmount(order, 0, "10");
        order.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(order::isFinishing);
        int id = count("select max(_id) from generaldocs");
        int finaId = count("select fina_id from generaldocs where _id=" + id);
        assertEquals(1, count("select sync_status from generaldocs where _id=" + id));

        // opened again from the list, changed and saved: sent again under the same server id
        CustomerOrdersListActivity list = openList();
        // datvaliereba opens the sent order; after product 1 goes to 20 the save asks no question
        // and sends it again: 16.00 + 4.80 = 20.80, still one document with the same fina_id.
        choose(rowMenu(list, id), list.getString(R.string.datvaliereba));
        CustomerOrderActivity edit = open(list);
        lineAmount(edit, 0, "20");
        edit.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.atvirtva_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("select count(*) from generaldocs"));
        assertEquals(finaId, count("select fina_id from generaldocs where _id=" + id));
        assertEquals(20.8, dm.getDoubleValue("select amount from customerorders where general_id=" + id, null), 0.001);
        // the stand-in holds the new amount: the order realizes with it
        double before = debt(1);
        // Realizing adds the updated 20.80 to the debt, not the 12.80 first sent.
        realize(openList(), id);
        assertEquals(before + 20.8, debt(1), 0.001);
    }

    @Test
    public void orderDocumentOffersGiftsAndAmountDiscountsFindsBarcodesAndKeepsCommentSortAndRealizeDate() {
        SyncModule sync = new SyncModule(dm, RuntimeEnvironment.getApplication());
        // Stocks and sales are downloaded and both switched on, so line changes bring up gift
        // offers and the amount discount.
        assertTrue(sync.SyncStocks() && sync.SyncSales());
        dm.SetParamValue("stocks", "1");
        dm.SetParamValue("sales", "1");
        dm.SetParamValue("BarcodeFind", "1");
        CustomerOrderActivity order = newDocument(1, "შპს ნიკორა");
        addProducts(order, 1, 20);                                      // 16.00: the stock (10 a gift) applies once
        pickGift();
        lineAmount(order, 0, "30");                                     // 24.00: twice
        pickGift();
        // Gift lines are collected as id x amount; a single product 2 line with 2 shows that the
        // second offer replaced the earlier gift instead of adding another line.
        List<String> gifts = new ArrayList<>();
        for (models.ProductProcessModel line : adapter(order).getData())
            if (line.getIsGift()) gifts.add(line.getProductId() + "x" + line.getAmount());
        assertEquals(Arrays.asList("2x2.0"), gifts);
        assertEquals("2.0 %", text(order, R.id.txtDiscountText));      // 0-500: 2 %

        shadowOf(order).clickMenuItem(R.id.out_barcode_find);
        android.widget.EditText code = editText(lastAlert().getWindow().getDecorView());
        code.setText("999999");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        // The unknown barcode gives the saqoneli_ver_moidzebna toast and the dialog stays open for
        // the next code.
        assertEquals(order.getString(R.string.saqoneli_ver_moidzebna), ShadowToast.getTextOfLatestToast());
        code.setText("4860001000031");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The known code opens the calculator, and OK adds the scanned product with the count it
        // shows.
        order.calc_layout.findViewById(R.id.calc_btn_ok).performClick();
        pickGift();                                                     // offers are checked again
        // Three lines: product 1, the gift line and the scanned product.
        assertEquals(3, adapter(order).getItemCount());

        shadowOf(order).clickMenuItem(R.id.menu_item_sort);
        assertEquals("ლიმონათი 1ლ", adapter(order).getRowData(0).getName());
        shadowOf(order).clickMenuItem(R.id.out_comment);
        AlertDialog comment = lastAlert();
        editText(comment.getWindow().getDecorView()).setText("კარამდე მიტანა");
        // The comment dialog's text is confirmed with its positive button and later stored on
        // customerorders.
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(order).clickMenuItem(R.id.menu_item_realize_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 0, 15);
        // The realize date is stored as text; because DatePickerDialog months are numbered from
        // zero, the stored month is one higher than the one passed here.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        // refusal returning null means the order was saved unsent, so its comment, realize date, 2
        // percent discount and three lines can be read back.
        assertNull(refusal(order));

        int id = count("select max(_id) from generaldocs");
        assertEquals("კარამდე მიტანა", dm.GetStringValue("select comment from customerorders where general_id=?", new String[]{String.valueOf(id)}));
        assertEquals("2026-01-15", dm.GetStringValue("select realize_date from customerorders where general_id=?", new String[]{String.valueOf(id)}));
        assertEquals(2.0, dm.getDoubleValue("select discount_percent from customerorders where general_id=" + id, null), 0.001);
        assertEquals(3, count("select count(*) from productsflow where general_id=" + id));
    }

    private static void pickGift() {
        // settle comes first so the gift dialog is showing; its list view is then laid out so
        // performItemClick has a row at position 0, and the second settle lets the gift's changes
        // reach the lines.
        settle();
        AlertDialog gift = lastAlert();
        gift.getListView().measure(0, 0);
        gift.getListView().layout(0, 0, 1000, 4000);
        shadowOf(gift.getListView()).performItemClick(0);
        settle();
    }

    private static adapters.ProductProcessAdapter adapter(CustomerOrderActivity order) {
        // Casts the lines list's adapter so tests can read every line model, including gifts.
        return (adapters.ProductProcessAdapter) ((RecyclerView) order.findViewById(R.id.recyclerViewProductProcess)).getAdapter();
    }
}
