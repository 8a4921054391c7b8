/*
 * Robolectric tests for customer returns and return orders. The document screens are driven
 * through their own buttons and menus, but the customer, store, product and sale-link pickers are
 * answered with hand-made activity results instead of being run. After saving, the tests check the
 * rows written to generaldocs, customerreturn, returnorder, productsflow and customervisits. The
 * @Before step downloads the needed data, sets the params the documents read, and starts a local
 * RsWaybillServer; its port goes into rsServiceAddr, so sending, waybill closing and RS upload
 * talk to that server. @After stops the server. The PrintedPage shadow records printed HTML in a
 * static field, which is cleared before each test.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fina.app.reports.OrderReturnsActivity;
import rs.RsWaybillServer;
import sync.SyncModule;
import testsupport.AppTest;
import testsupport.PrintedPage;

/** Jobs 11, 12 and 20: customer returns (list, document, sale links) and return orders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintedPage.class)
public class ReturnsJobsTest extends AppTest {

    /**
     * NIKORA is the display name handed back together with customer 1 whenever a test picks that
     * customer.
     */
    private static final String NIKORA = "შპს ნიკორა", NANA = "ი/მ ნანა ქავთარაძე";
    /**
     * Created per test over dm; the tests also use it to read customer debt and the return-order
     * report data.
     */
    private SyncModule sm;

    @Before
    public void download() throws Exception {
        sm = new SyncModule(dm, RuntimeEnvironment.getApplication());
        dm.SetParamValue("distributorID", "1");
        dm.SetParamValue("user", "3");
        dm.SetParamValue("priceId", "1");
        dm.SetParamValue("round", "2");
        dm.SetParamValue("returnStore", "3");
        dm.SetParamValue("RSupload", "1,1");
        // The && chain stops at the first download that returns false, failing the test before any
        // document is built.
        assertTrue(sm.SyncCustomers() && sm.SyncCompanyForRS() && sm.SyncStores(false) && sm.SyncProducts()
                && sm.SyncPrices() && sm.SyncProductPrices());
        // The port that start returns is placed into the service address, so every RS call the app
        // makes reaches the local server for this test.
        dm.SetParamValue("rsServiceAddr", "http://127.0.0.1:" + RsWaybillServer.start(0) + "/WayBillService/WayBillService.asmx");
        // The printed HTML is static, so it is cleared here; otherwise a print left over from an
        // earlier test could satisfy the contains checks.
        PrintedPage.html = null;
    }

    @After
    public void stopRs() {
        // Stopped after every test so that the next @Before can start a new server.
        RsWaybillServer.stop();
    }

    /*---------------------------------------- helpers ----------------------------------------*/

    /** AppTest.choose, then settles. */
    protected static void choose(AlertDialog menu, String text) {
        AppTest.choose(menu, text);
        settle();
    }

    /**
     * Pops the next activity that the from screen started for a result, checks that it targets
     * type, and builds that screen from the same Intent so it receives the same extras. Each call
     * consumes one started activity, so the caller must have triggered exactly the start it
     * expects.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    /** The customer as CustomersActivity hands it back. */
    private static void pickCustomer(Activity doc, int id, String name) {
        doc.findViewById(R.id.txtCustomerName).performClick();
        Intent asked = shadowOf(doc).getNextStartedActivityForResult().intent;
        // The reply carries c_id as a String, not an int, matching what the document reads.
        shadowOf(doc).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("c_id", String.valueOf(id)).putExtra("name", name));
        settle();
    }

    /** The cart as ProductsListActivity hands it back, with one product added at the list's price. */
    private void addProduct(Activity doc, int id, double amount) {
        // Each document class has its own add handler, so the call is cast by type; a null view is
        // passed because the handler is called directly.
        if (doc instanceof CustomerReturnActivity) ((CustomerReturnActivity) doc).img_btn_CustReturnAdd_Click(null);
        else ((ReturnOrderActivity) doc).img_btn_CustReturnAdd_Click(null);
        Intent asked = shadowOf(doc).getNextStartedActivityForResult().intent;
        // Both document types open the product list with ORDER "5".
        assertEquals("5", asked.getStringExtra("ORDER"));
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, String>> cart = (ArrayList<HashMap<String, String>>) asked.getSerializableExtra("cur_array");
        String[] p = {String.valueOf(id)};
        HashMap<String, String> line = new HashMap<>();
        line.put("prod_id", p[0]);
        line.put("name", dm.GetStringValue("select name from products where _id=?", p));
        line.put("code", dm.GetStringValue("select code from products where _id=?", p));
        // The price is manual_val for the price list named by the PRICE extra; if that extra is
        // missing, price list 0 is queried instead.
        line.put("price", String.valueOf(dm.getDoubleValue("select manual_val from productprices where product_id=? and price_id=?",
                new String[]{p[0], String.valueOf(asked.getIntExtra("PRICE", 0))})));
        line.put("amount", String.valueOf(amount));
        line.put("is_gift", "0");
        cart.add(line);
        // Returned under data, as the product list does, and then settled so the document has
        // rebuilt its lines and totals.
        shadowOf(doc).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("data", cart));
        settle();
    }

    /** The sale-link screen the document opens for its last line: widens the dates, picks a row. */
    private static CustomerReturnPurposesActivity purposes(CustomerReturnActivity doc, String from) {
        // The document opens the sale-link screen right after a product is added, so this must
        // follow addProduct. The start date is moved earlier so that older sales appear, and
        // populateItems makes the ListView create its child views.
        CustomerReturnPurposesActivity screen = next(doc, CustomerReturnPurposesActivity.class);
        ((TextView) screen.findViewById(R.id.edit_txt_StartDate)).setText(from);
        settle();
        shadowOf((ListView) screen.findViewById(R.id.lvMain)).populateItems();
        return screen;
    }

    private static void pickPurpose(CustomerReturnActivity doc, CustomerReturnPurposesActivity screen, int row) {
        shadowOf((ListView) screen.findViewById(R.id.lvMain)).performItemClick(row);
        // The screen's result code and Intent are delivered to the document against the Intent
        // that started the screen.
        shadowOf(doc).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    private static void barcode(Activity doc, String code) {
        shadowOf(doc).clickMenuItem(R.id.out_barcode_find);
        // The barcode menu shows an alert holding one EditText. An Enter key-down submits the
        // code, and a calculator then asks for the amount.
        EditText edit = find(lastAlert().getWindow().getDecorView(), EditText.class);
        edit.setText(code);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static void tapLine(Activity doc) {
        RecyclerView lines = doc.findViewById(R.id.recyclerViewProductProcess);
        lines.measure(0, 0);
        // An explicit measure and layout make the RecyclerView create view holders; without them
        // findViewHolderForAdapterPosition(0) returns null.
        lines.layout(0, 0, 1000, 4000);
        lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.id_list_process_layout).performClick();
    }

    /** product:amount:price of the document's lines, by product. */
    private String lines(int generalId) {
        // Lines are ordered by product_id, so a document always yields the same string, for
        // example "1:4.0:0.8,4:2.0:1.9".
        return value("select group_concat(product_id||':'||amount||':'||price) from (select * from productsflow where general_id=? order by product_id)", generalId);
    }

    private static void save(Activity doc, boolean send) {
        doc.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        // The positive button saves and sends, the negative one saves without sending.
        lastAlert().getButton(send ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    private String value(String sql, Object id) {
        return dm.GetStringValue(sql, new String[]{String.valueOf(id)});
    }

    private int lastDoc() {
        // The newest generaldocs id, which is the document the test has just saved.
        return dm.GetIntegerValue("select max(_id) from generaldocs", null);
    }

    private double debt(int customer) {
        // The debt comes back as text and is parsed here; a non-numeric value throws.
        return Double.parseDouble(sm.getCustomerDebt(customer));
    }

    private static AlertDialog rowMenu(Activity list, int recyclerId, int generalId) {
        RecyclerView rows = list.findViewById(recyclerId);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        // Rows are matched by the id in the adapter data, not by position. If no row matches,
        // nothing is clicked and the dialog returned is whatever alert was shown last.
        adapters.BaseListAdapter adapter = (adapters.BaseListAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getData().get(i).getId() == generalId)
                rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.id_list_baselist_layout).performClick();
        return lastAlert();
    }

    /*------------------------------------------ jobs ------------------------------------------*/

    private CustomerReturnListActivity openReturns() {
        CustomerReturnListActivity list = Robolectric.buildActivity(CustomerReturnListActivity.class).setup().get();
        // Waits until the list holds as many rows as the customerreturn table, so a list that has
        // not loaded yet is never asserted on.
        waitFor(() -> list.baseListAdapter.getItemCount() == dm.GetIntegerValue("select count(*) from customerreturn", null));
        return list;
    }

    /** From the list: customer 1, product 1 linked to its sale of 2024-05-02, saved (and sent). */
    private int newReturn(CustomerReturnListActivity list, boolean send) {
        list.findViewById(R.id.btn_add).performClick();
        CustomerReturnActivity doc = next(list, CustomerReturnActivity.class);
        pickCustomer(doc, 1, NIKORA);
        addProduct(doc, 1, 2);
        // The first sale row found from that start date is linked to the line.
        pickPurpose(doc, purposes(doc, "2024-05-01"), 0);
        save(doc, send);
        assertTrue(doc.isFinishing());
        return lastDoc();
    }

    @Test
    public void returnDocumentLinksEachLineToASaleChecksItOnTheServiceSavesAndSends() {
        dm.SetParamValue("check_return", "1");
        CustomerReturnListActivity list = openReturns();
        list.findViewById(R.id.btn_add).performClick();
        CustomerReturnActivity doc = next(list, CustomerReturnActivity.class);
        // The store field starts from the returnStore param set in @Before.
        assertEquals("ბორტი 1", text(doc, R.id.txtStoreName));
        pickCustomer(doc, 1, NIKORA);
        // the second of customer 1's addresses
        shadowOf(doc).clickMenuItem(R.id.menu_addresses);
        ((Spinner) lastAlert().findViewById(R.id.spinnerCustomerAddresses)).setSelection(2);
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        addProduct(doc, 1, 2);
        CustomerReturnPurposesActivity sales = purposes(doc, "2024-05-01");
        ListView rows = sales.findViewById(R.id.lvMain);
        // Only one sale of product 1 to customer 1 falls in the widened range.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("0000101", ((TextView) rows.getChildAt(0).findViewById(R.id.custReturnPurpPurpose)).getText().toString());
        pickPurpose(doc, sales, 0);
        addProduct(doc, 3, 1);
        pickPurpose(doc, purposes(doc, "2024-05-01"), 0);
        assertEquals("4", text(doc, R.id.txt_FullSum));   // 2 x 0.8 + 1 x 2.4, the sale prices
        // Read before saving, so that the drop caused by this return can be checked afterwards.
        double before = debt(1);

        save(doc, true);
        // Saving with send finishes the screen only after sending completes, hence the wait.
        waitFor(doc::isFinishing);
        int id = lastDoc();
        assertEquals("2", value("select sync_status from generaldocs where _id=?", id));
        // The document total of 4.0, store 3 and the waybill number come from the local RS server.
        assertEquals("4.0|3|0000200", value("select amount||'|'||store_id||'|'||wabel_num from customerreturn where general_id=?", id));
        assertEquals("რუსთავი, მეგობრობის 5", value("select t1.address from customerreturn t0 join customeradresses t1 on t1._id=t0.address where general_id=?", id));
        // out_id keeps the sale each line was linked to: 1 for product 1 and 2 for product 3.
        assertEquals("1:2.0:1,3:1.0:2", value("select group_concat(product_id||':'||amount||':'||out_id) from (select * from productsflow where general_id=? order by product_id)", id));
        assertEquals(before - 4, debt(1), 0.001);
    }

    @Test
    public void returnDocumentRefusesAnEmptyListNoStoreAnUnlinkedLineAndProductsNeverSold() {
        dm.SetParamValue("check_return", "1");
        // With returnStore empty no store is preset, so the store check can be reached. fromlist
        // opens the document directly without its list.
        dm.SetParamValue("returnStore", "");
        CustomerReturnActivity doc = Robolectric.buildActivity(CustomerReturnActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomerReturnActivity.class).putExtra("fromlist", "1")).setup().get();
        doc.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        // Checks run in a fixed order: empty cart, then missing store, then a line with no price,
        // then a product never sold to the customer.
        assertEquals(doc.getString(R.string.sasaqonlo_sia_carielia), toast());

        pickCustomer(doc, 1, NIKORA);
        addProduct(doc, 1, 2);
        // Cancelling the sale-link screen leaves the line unlinked, so its price is not filled in.
        shadowOf(doc).receiveResult(shadowOf(doc).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        doc.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        assertEquals(doc.getString(R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli), toast());
        doc.findViewById(R.id.store_fragment).performClick();
        shadowOf(doc).receiveResult(shadowOf(doc).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", 3L).putExtra("name", "ბორტი 1"));
        // no sale picked for the line: its price stays 0
        doc.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        assertEquals(doc.getString(R.string.fasi_daushvebelia), toast());

        // line removed; biscuits (never sold to customer 1) by barcode at its price list 1
        tapLine(doc);
        choose(lastAlert(), doc.getString(R.string.cashla));
        // The delete choice asks for confirmation, and the line goes only after the positive
        // button.
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, ((RecyclerView) doc.findViewById(R.id.recyclerViewProductProcess)).getAdapter().getItemCount());
        barcode(doc, "4860001000048");
        calculator("3");
        // The biscuits line is 3 × 1.9 = 5.7.
        assertEquals("5.7", text(doc, R.id.txt_FullSum));
        assertEquals(1, ((RecyclerView) doc.findViewById(R.id.recyclerViewProductProcess)).getAdapter().getItemCount());
        save(doc, true);
        assertEquals("ორცხობილა 200გ\r\nარ არის შეტანილი", ((TextView) lastAlert().findViewById(android.R.id.message)).getText().toString());
        assertFalse(doc.isFinishing());
        // Although the message names the product, nothing is written: no customerreturn row
        // exists.
        assertEquals(0, dm.GetIntegerValue("select count(*) from customerreturn", null));
    }

    @Test
    public void returnsListShowsTheDayWithItsTotalEditsPicksADayAndDeletes() {
        CustomerReturnListActivity list = openReturns();
        int first = newReturn(list, false);
        int second = newReturn(list, false);
        list = openReturns();
        assertEquals(2, list.baseListAdapter.getItemCount());
        // Each of the two returns is 2 × 0.8 = 1.6, so the day total reads 3.20.
        assertEquals(list.getString(R.string.grid_full_sum_title_2) + " 3.20", text(list, R.id.txt_OperFullSum));

        // edit: the first line's amount becomes 5; its sale link stays
        choose(rowMenu(list, R.id.recyclerViewCustomerReturns, first), list.getString(R.string.redaqtireba));
        CustomerReturnActivity doc = next(list, CustomerReturnActivity.class);
        // Opened for editing, the save button carries the update text.
        assertEquals(list.getString(R.string.ganaxleba), text(doc, R.id.btnCustomerReturnSaveUpdate));
        tapLine(doc);
        choose(lastAlert(), doc.getString(R.string.raodenobis_shecvla));
        calculator("5");
        doc.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        assertTrue(doc.isFinishing());
        // The amount becomes 5 × 0.8 = 4, and the line keeps out_id 1.
        assertEquals(4, dm.getDoubleValue("select amount from customerreturn where general_id=?", new String[]{String.valueOf(first)}), 0.001);
        assertEquals("5.0:1", value("select amount||':'||out_id from productsflow where general_id=?", first));

        shadowOf(list).clickMenuItem(R.id.action_operation_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month. The chosen day holds none of the returns saved
        // above, so the list empties.
        picker.updateDate(2024, 4, 2);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // An effectively final copy, because list is reassigned and the lambda cannot capture it.
        CustomerReturnListActivity shown = list;
        waitFor(() -> shown.baseListAdapter.getItemCount() == 0);

        // delete only with operDelete=1
        list = openReturns();
        // Without operDelete the row menu has no delete item; the menu is dismissed before the
        // param is turned on.
        assertFalse(items(rowMenu(list, R.id.recyclerViewCustomerReturns, second)).contains(list.getString(R.string.cashla)));
        lastAlert().dismiss();
        dm.SetParamValue("operDelete", "1");
        choose(rowMenu(list, R.id.recyclerViewCustomerReturns, second), list.getString(R.string.cashla));
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CustomerReturnListActivity after = list;
        waitFor(() -> after.baseListAdapter.getItemCount() == 1);
        // Deleting the document also removes its productsflow lines.
        assertEquals(0, dm.GetIntegerValue("select count(*) from productsflow where general_id=" + second, null));
    }

    @Test
    public void returnsListSendsCancelsTheWaybillOncePrintsAndUploadsToRs() {
        CustomerReturnListActivity list = openReturns();
        int sent = newReturn(list, false);
        int rs = newReturn(list, false);
        list = openReturns();
        choose(rowMenu(list, R.id.recyclerViewCustomerReturns, sent), list.getString(R.string.gagzavna));
        // Sending from the list does both the upload and the RS upload, giving a toast with both
        // messages.
        assertEquals(list.getString(R.string.atvirtva_shesrulda) + "\n" + list.getString(R.string.RS_atvirtva_shesrulda), toast());
        assertEquals("2|0000200", value("select sync_status||'|'||wabel_num from generaldocs t0 join customerreturn t1 on t1.general_id=t0._id where t0._id=?", sent));

        CustomerReturnListActivity shown = list;
        // Waits until the row shows the waybill number in its additional field, before the print
        // and cancel actions are used.
        waitFor(() -> shown.baseListAdapter.getData().stream().anyMatch(r -> "0000200".equals(r.getAdditional())));
        choose(rowMenu(list, R.id.recyclerViewCustomerReturns, sent), list.getString(R.string.bechdva));
        // The printed page contains the waybill number and the product name.
        assertTrue(PrintedPage.html.contains("0000200"));
        assertTrue(PrintedPage.html.contains("მინერალური წყალი 0.5ლ"));
        choose(rowMenu(list, R.id.recyclerViewCustomerReturns, sent), list.getString(R.string.rs_gauqmeba));
        assertEquals("ზედნადები 0000200 დაიხურა", toast());
        // A second cancel finds the waybill already closed and reports that instead.
        choose(rowMenu(list, R.id.recyclerViewCustomerReturns, sent), list.getString(R.string.rs_gauqmeba));
        assertEquals("ზედნადები 0000200 უკვე დახურულია", toast());

        choose(rowMenu(list, R.id.recyclerViewCustomerReturns, rs), list.getString(R.string.RS_atvirtva));
        assertEquals(list.getString(R.string.RS_atvirtva_shesrulda) + "\n" + list.getString(R.string.rs_daxurva_shesrulda), toast());
        // RS upload alone gives sync status 3 and a new waybill number, where a full send gives
        // status 2.
        assertEquals("3|0000000001", value("select sync_status||'|'||wabel_num from generaldocs t0 join customerreturn t1 on t1.general_id=t0._id where t0._id=?", rs));
    }

    private ReturnOrdersListActivity openOrders() {
        ReturnOrdersListActivity list = Robolectric.buildActivity(ReturnOrdersListActivity.class).setup().get();
        waitFor(() -> list.baseListAdapter.getItemCount() == dm.GetIntegerValue("select count(*) from returnorder", null));
        return list;
    }

    /** From the list: product 1 x 4, customer 1, biscuits x 2 by barcode (its price list 1). */
    private int newReturnOrder(ReturnOrdersListActivity list, boolean send) {
        list.findViewById(R.id.btn_add).performClick();
        ReturnOrderActivity doc = next(list, ReturnOrderActivity.class);
        addProduct(doc, 1, 4);
        pickCustomer(doc, 1, NIKORA);
        barcode(doc, "4860001000048");
        calculator("2");
        save(doc, send);
        waitFor(doc::isFinishing);
        return lastDoc();
    }

    @Test
    public void returnOrderIsMadeWithCustomerStoreLinesAddressAndBarcodeThenUpdatedSentAndDeleted() {
        // priceId 3 is the price list the order's product list uses, giving product 1 at 0.8.
        dm.SetParamValue("priceId", "3");
        dm.SetParamValue("returnStore", "");
        ReturnOrdersListActivity list = openOrders();
        list.findViewById(R.id.btn_add).performClick();
        ReturnOrderActivity doc = next(list, ReturnOrderActivity.class);
        doc.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        assertEquals(doc.getString(R.string.sasaqonlo_sia_carielia), toast());
        addProduct(doc, 1, 4);
        assertEquals("4", text(doc, R.id.txt_FullSum));
        pickCustomer(doc, 1, NIKORA);
        barcode(doc, "4860001000048");
        calculator("2");
        assertEquals("7", text(doc, R.id.txt_FullSum));   // 4 x 0.8 + 2 x 1.9
        doc.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        assertEquals(doc.getString(R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli), toast());
        doc.findViewById(R.id.store_fragment).performClick();
        shadowOf(doc).receiveResult(shadowOf(doc).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", 3L).putExtra("name", "ბორტი 1"));
        shadowOf(doc).clickMenuItem(R.id.menu_addresses);
        // The address dialog here is searched for its Spinner by type instead of by id.
        find(lastAlert().getWindow().getDecorView(), Spinner.class).setSelection(1);
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        save(doc, false);
        assertTrue(doc.isFinishing());
        int id = lastDoc();
        // The total is 7.0 = 4 × 0.8 + 2 × 1.9, with store 3 and the address picked above.
        assertEquals("7.0|3|თბილისი, ჭავჭავაძის 30", value("select amount||'|'||store_id||'|'||t1.address from returnorder t0 join customeradresses t1 on t1._id=t0.address where general_id=?", id));
        assertEquals("1:4.0:0.8,4:2.0:1.9", lines(id));

        list = openOrders();
        assertEquals(list.getString(R.string.grid_full_sum_title_2) + " 7.00", text(list, R.id.txt_OperFullSum));
        choose(rowMenu(list, R.id.recyclerViewReturnOrders, id), list.getString(R.string.redaqtireba));
        doc = next(list, ReturnOrderActivity.class);
        tapLine(doc);
        choose(lastAlert(), doc.getString(R.string.cashla));
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        doc.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        assertTrue(doc.isFinishing());
        // Deleting product 1's line leaves 3.8 = 2 × 1.9, and one line remains.
        assertEquals("3.8|1", value("select amount||'|'||(select count(*) from productsflow where general_id=t.general_id) from returnorder t where general_id=?", id));

        choose(rowMenu(list, R.id.recyclerViewReturnOrders, id), list.getString(R.string.gagzavna));
        assertEquals(list.getString(R.string.atvirtva_shesrulda), toast());
        // A sent return order gets sync status 1, where a sent customer return gets 2.
        assertEquals("1", value("select sync_status from generaldocs where _id=?", id));
        assertEquals(2, sm.getOrderReturnData("3").size());   // the data file's and this one
        // a sent order opens for viewing only
        choose(rowMenu(list, R.id.recyclerViewReturnOrders, id), list.getString(R.string.datvaliereba));
        doc = next(list, ReturnOrderActivity.class);
        // The save button is hidden on a sent order that is opened for viewing.
        assertEquals(View.INVISIBLE, doc.findViewById(R.id.btnCustomerReturnSaveUpdate).getVisibility());

        dm.SetParamValue("operDelete", "1");
        choose(rowMenu(list, R.id.recyclerViewReturnOrders, id), list.getString(R.string.cashla));
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReturnOrdersListActivity after = list;
        waitFor(() -> after.baseListAdapter.getItemCount() == 0);
        // With operDelete on, deleting the only order leaves no productsflow rows at all.
        assertEquals(0, dm.GetIntegerValue("select count(*) from productsflow", null));
    }

    @Test
    public void returnStartedFromAReturnOrderOfTheReportTakesItsLinesAndRealizesIt() {
        newReturnOrder(openOrders(), true);   // product 1 x 4 at 0.8, biscuits x 2 at 1.9
        OrderReturnsActivity report = Robolectric.buildActivity(OrderReturnsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderReturnsActivity.class).putExtra("id", "3")).setup().get();
        settle();
        ListView rows = report.findViewById(R.id.lvProductRestFinal);
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getAdapter().getCount());   // the data file's order and this one
        // The report row's id is kept so the new return can be checked for pointing to that order.
        Object orderId = ((HashMap<?, ?>) rows.getAdapter().getItem(1)).get("id");
        shadowOf(rows).performItemClick(1);
        choose(lastAlert(), report.getString(R.string.dabruneba));
        // The report starts the return with a plain startActivity, so the next started activity is
        // taken, not one started for a result.
        CustomerReturnActivity doc = Robolectric.buildActivity(CustomerReturnActivity.class, shadowOf(report).getNextStartedActivity()).setup().get();
        settle();
        assertEquals(NIKORA, text(doc, R.id.txtCustomerName));
        // The return takes the order's customer and lines: 3.2 + 3.8 = 7.
        assertEquals("7", text(doc, R.id.txt_FullSum));

        save(doc, true);
        waitFor(doc::isFinishing);
        int id = lastDoc();
        // order_id ties the return to the report's order, and the return is sent with status 2.
        assertEquals(orderId + "|2", value("select order_id||'|'||sync_status from customerreturn t join generaldocs g on g._id=t.general_id where general_id=?", id));
        assertEquals("1:4.0:0.8,4:2.0:1.9", lines(id));
        // Once realized by the return, the order no longer appears in the report data, which drops
        // from two orders to one.
        assertEquals(1, sm.getOrderReturnData("3").size());
    }

    @Test
    public void customerMenuOfBothDocumentsMarksTheVisit() {
        dm.SetParamValue("custVisit", "1");
        // Both document types run the same steps, and each must record the visit.
        for (Class<? extends Activity> type : List.of(CustomerReturnActivity.class, ReturnOrderActivity.class)) {
            // Customer 4's visits are removed first, so a count of exactly 1 shows that this
            // document added one visit.
            dm.ExecuteDeleteSql("customervisits", "customer_id=?", new String[]{"4"});
            Activity doc = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("fromlist", "1")).setup().get();
            pickCustomer(doc, 4, "შპს ფრესკო");
            // A long press on operation_new opens the customer menu that holds the visit action.
            doc.findViewById(R.id.operation_new).performLongClick();
            choose(lastAlert(), doc.getString(R.string.vizitis_shesruleba));
            assertEquals(1, dm.GetIntegerValue("select count(*) from customervisits where customer_id=4", null));
        }
    }
}
