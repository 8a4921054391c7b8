/*
 * Drives customer inventories and service-out documents end to end through their Robolectric
 * activities, after setup downloads customers, products and product prices through the sync
 * module. Each test opens a document from its list or directly with an intent, picks a customer
 * through CustomersActivity with pickCustomer, and adds lines with the picker helpers shared from
 * StoreDocumentsTest. It then checks the totals on screen, the rows written to the local database
 * through dm, and what the service reports back. A negative answer saves a document unsent and a
 * positive one sends it; the list steps then send or delete saved documents.
 */
package fina.app.main;

import static fina.app.main.StoreDocumentsTest.answer;
import static fina.app.main.StoreDocumentsTest.calculate;
import static fina.app.main.StoreDocumentsTest.click;
import static fina.app.main.StoreDocumentsTest.dayAndBack;
import static fina.app.main.StoreDocumentsTest.edit;
import static fina.app.main.StoreDocumentsTest.giveBack;
import static fina.app.main.StoreDocumentsTest.next;
import static fina.app.main.StoreDocumentsTest.pick;
import static fina.app.main.StoreDocumentsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adapters.CustomerListAdapter;
import models.ProductProcessModel;
import sync.SyncModule;
import testsupport.AppTest;

/** Customer inventories and service outs, run from their lists. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDocumentsTest extends AppTest {

    /**
     * Kept so tests can ask the service for debts and inventory prices after a document is sent,
     * using the same dm as the activities.
     */
    private SyncModule sync;

    /**
     * The parameters are set before the SyncModule is built and the downloads run. Each sync must
     * report success, so a failed download stops the test in setup instead of surfacing later as a
     * missing customer or price.
     */
    @Before
    public void downloadDirectories() {
        dm.SetParamValue("distributorID", "1");
        dm.SetParamValue("storeID", "1");
        dm.SetParamValue("user", "3");
        dm.SetParamValue("showCustomerGroups", "0");
        sync = new SyncModule(dm, RuntimeEnvironment.getApplication());
        assertTrue(sync.SyncCustomers());
        assertTrue(sync.SyncProducts());
        assertTrue(sync.SyncProductPrices());
    }

    /** Picks the customer in the customer list the document opened. */
    private static void pickCustomer(android.app.Activity document, long customerId) {
        // The document has just started CustomersActivity; next builds that activity from the
        // started intent so its rows can be scanned.
        CustomersActivity customers = next(document);
        RecyclerView rows = customers.findViewById(R.id.recyclerViewCustomers);
        // The adapter can fill after the activity starts, so the scan waits for at least one row
        // before it reads the count.
        AppTest.waitFor(() -> rows.getAdapter().getItemCount() > 0);
        CustomerListAdapter adapter = (CustomerListAdapter) rows.getAdapter();
        // Matches on the row's id rather than its position, so the customer is found whatever
        // order the list sorts into; giveBack then hands the list's result to the document that
        // asked for it.
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getRowData(i).getId() == customerId) {
                tapRow(rows, i);
                giveBack(document, customers);
                return;
            }
        // Reached only when no row carries the id, so a customer missing from the download fails
        // here with its id in the message.
        throw new AssertionError("no customer " + customerId);
    }

    /**
     * Reads one number from the local database with bound arguments; text below reads one string
     * and passes null for the arguments.
     */
    private double value(String sql, String... args) {
        return dm.getDoubleValue(sql, args);
    }

    private String text(String sql) {
        return dm.GetStringValue(sql, null);
    }

    @Test
    public void customerInventoryTakesPricesAndDifferencesFromTheServiceAndIsSent() {
        CustomerInventoryListActivity list = Robolectric.buildActivity(CustomerInventoryListActivity.class).setup().get();
        click(list.findViewById(R.id.btn_add));
        CustomerInventoryActivity inventory = next(list);
        inventory.getCustomer_Click(null);
        pickCustomer(inventory, 1);
        assertEquals("შპს ნიკორა", text(inventory, R.id.txtCustomerName));

        inventory.img_btn_CustInventoryAdd_Click(null);
        // The picker gets counts 10 and 3, which the comment further down treats as product 1 and
        // product 2.
        pick(inventory, R.id.recyclerViewProducts, "10", "3");
        // the picker's prices are dropped: they come from the service
        inventory.findViewById(R.id.btnCustomerInventorySaveUpdate).performClick();
        // Saving before getPrices_Click has run is refused with the fasi_daushvebelia toast.
        assertEquals(inventory.getString(R.string.fasi_daushvebelia), toast());

        // getPrices_Click fetches prices and expected counts from the service; the wait lets its
        // dialog close before the totals are read.
        inventory.getPrices_Click(null);
        waitFor(() -> !lastAlert().isShowing());
        // the service expects 12 of product 1 (the last count) and none of product 2:
        // (12 - 10) * 0.75 + (0 - 3) * 1.20
        assertEquals(inventory.getString(R.string.gadasaxdelia) + "-2.10", text(inventory, R.id.txt_invOutSum));
        // The expected debt label adds a trailing "0" to the debt string the service returns.
        assertEquals(inventory.getString(R.string.debt_short) + sync.getCustomerDebt(1) + "0", text(inventory, R.id.txt_invdebtSumm));

        // The positive answer sends the document: the activity finishes, returns RESULT_OK to its
        // list, and the local row keeps the -2.10 amount with sync_status 1.
        inventory.findViewById(R.id.btnCustomerInventorySaveUpdate).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(inventory::isFinishing);
        assertEquals(inventory.getString(R.string.atvirtva_shesrulda), toast());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(inventory).getResultCode());
        assertEquals(1, (int) value("select sync_status from generaldocs"));
        assertEquals(-2.1, value("select amount from customerinventory"), 0.001);

        // the service now counts from this inventory: 10 of product 1
        List<ProductProcessModel> counted = new java.util.ArrayList<>();
        counted.add(new ProductProcessModel(0, 1, "", "", 10.0, 0.0, false));
        // A line of product 1 counted at 10 now gives a diff of 0, so the sent count has become
        // the one the service compares against.
        assertEquals(0.0, (Double) sync.getCustomerInventoryProductPrices(1, counted).get(0).get("diff"), 0.001);

        // Set before the list is rebuilt, so that the row menu offers deletion.
        dm.SetParamValue("operDelete", "1");
        list = Robolectric.buildActivity(CustomerInventoryListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerViewCustomerInventories);
        // dayAndBack is called with one expected row and the -2.10 total before that row's menu is
        // opened.
        dayAndBack(list, rows, 1, "-2.10");
        tapRow(rows, 0);
        choose(list.getString(R.string.cashla));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Choosing cashla and confirming empties the list even though this inventory was already
        // sent.
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
    }

    @Test
    public void serviceOutTakesTheCustomersDiscountAndOpensTheMoneyIn() {
        // MonIn makes the list start MoneyInActivity once a service out comes back, and operDelete
        // enables deletion in the list later on.
        dm.SetParamValue("MonIn", "1");
        dm.SetParamValue("operDelete", "1");
        ServiceOutListActivity list = Robolectric.buildActivity(ServiceOutListActivity.class).setup().get();
        click(list.findViewById(R.id.btn_add));
        ServiceOutActivity service = next(list);
        service.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        // Saving with no lines is refused with the sasaqonlo_sia_carielia toast, before any
        // customer has been chosen.
        assertEquals(service.getString(R.string.sasaqonlo_sia_carielia), toast());

        service.getCustomer_Click(null);
        pickCustomer(service, 4);
        waitFor(() -> !lastAlert().isShowing());
        // Picking customer 4 brings up a dialog while the debt loads; the debt label then shows
        // the absolute value of the service's debt followed by the lari string.
        assertEquals(Math.abs(Double.parseDouble(sync.getCustomerDebt(4))) + " " + service.getString(R.string.lari), text(service, R.id.txtMoneyInCustDebt));

        service.img_btn_CustOrderAdd_Click(null);
        pick(service, R.id.recyclerViewServices, "2", "1");
        // The two counts entered in the service picker give 45.00 before any discount.
        assertEquals("45.00", text(service, R.id.txt_FullSum));

        // The discount menu takes 10 percent: 45.00 × 0.90 = 40.50, stored as the amount with
        // discount_percent 10. The negative answer keeps the document unsent, and the activity
        // finishes at once.
        shadowOf(service).clickMenuItem(R.id.service_out_discount);
        edit().setText("10");
        answer(AlertDialog.BUTTON_POSITIVE);
        service.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(service.isFinishing());
        assertEquals(40.5, value("select amount from servicesout"), 0.001);
        assertEquals(10.0, value("select discount_percent from servicesout"), 0.001);

        giveBack(list, service);
        // Handing the result back to the list starts MoneyInActivity even though the document was
        // saved unsent.
        Intent moneyIn = shadowOf(list).getNextStartedActivity();
        assertEquals(MoneyInActivity.class.getName(), moneyIn.getComponent().getClassName());
        RecyclerView rows = list.findViewById(R.id.recyclerViewServiceOuts);
        dayAndBack(list, rows, 1, "40.50");
        tapRow(rows, 0);
        choose(list.getString(R.string.gagzavna));
        // Sending from the row menu completes asynchronously, so the test polls generaldocs until
        // sync_status turns 1.
        waitFor(() -> (int) value("select sync_status from generaldocs") == 1);
        tapRow(rows, 0);
        choose(list.getString(R.string.cashla));
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        // After the delete, servicesout itself is empty, not only the list.
        assertEquals(0, value("select count(*) from servicesout"), 0);

        // saved and sent: the list shows it and the money-in opens too
        click(list.findViewById(R.id.btn_add));
        service = next(list);
        service.getCustomer_Click(null);
        pickCustomer(service, 4);
        waitFor(() -> !lastAlert().isShowing());
        service.img_btn_CustOrderAdd_Click(null);
        pick(service, R.id.recyclerViewServices, "2");
        service.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        // This time the positive answer sends from the document itself, so the atvirtva_shesrulda
        // toast appears before the list receives the result.
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(service::isFinishing);
        assertEquals(service.getString(R.string.atvirtva_shesrulda), toast());
        giveBack(list, service);
        assertEquals(MoneyInActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The list reloads with the new sent document as its only row, since the earlier one was
        // deleted.
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
    }

    @Test
    public void serviceOutVisitPriceChangeAndUpdate() {
        dm.SetParamValue("curCust", "1");
        dm.SetParamValue("custVisit", "1");
        dm.SetParamValue("summ", "1");
        // Built directly with the fromlist extra, with curCust naming customer 1 and custVisit on;
        // the wait lets the customer dialog close first.
        ServiceOutActivity service = Robolectric.buildActivity(ServiceOutActivity.class, new Intent().putExtra("fromlist", "1")).setup().get();
        waitFor(() -> !lastAlert().isShowing());
        // the customer menu from a long press: the visit is recorded
        service.findViewById(R.id.operation_new).performLongClick();
        choose(service.getString(R.string.vizitis_shesruleba));
        // Exactly one visit row is written for customer 1.
        assertEquals(1, (int) value("select count(*) from customervisits where customer_id=1"));

        service.img_btn_CustOrderAdd_Click(null);
        pick(service, R.id.recyclerViewServices, "3");
        RecyclerView lines = service.findViewById(R.id.recyclerViewProductProcess);
        tapRow(lines, 0);
        choose(service.getString(R.string.fasis_shecvla));
        // Three of the service, repriced through the row menu and calculator: 3 × 12.5 = 37.50.
        calculate("12.5");
        assertEquals("37.50", text(service, R.id.txt_FullSum));
        service.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // The general_id of the saved row is read back so the next activity can open that same
        // document.
        String id = text("select general_id from servicesout");

        // reopened unsent: the amount changes and the document is updated in place
        service = Robolectric.buildActivity(ServiceOutActivity.class, new Intent().putExtra("general_id", Long.parseLong(id))).setup().get();
        // Reopened by general_id, the document restores its line and the 37.50 total.
        assertEquals("37.50", text(service, R.id.txt_FullSum));
        lines = service.findViewById(R.id.recyclerViewProductProcess);
        tapRow(lines, 0);
        choose(service.getString(R.string.raodenobis_shecvla));
        calculate("0");
        // A zero count is refused with the ricxvi_arascoria toast and leaves the calculator open,
        // so the next calculate call types into it again.
        assertEquals(service.getString(R.string.ricxvi_arascoria), toast());
        calculate("2");
        // Saving the edited unsent document asks no question and finishes at once. The amount is 2
        // × 12.5 = 25.0, and productsflow still has one row, so the update replaced the line
        // instead of adding one.
        service.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        assertTrue(service.isFinishing());
        assertEquals(25.0, value("select amount from servicesout"), 0.001);
        assertEquals(1, (int) value("select count(*) from productsflow"));
    }

    @Test
    public void customerInventoryByBarcodeWithPriceCommentMoneyInAndUpdate() {
        dm.SetParamValue("curCust", "1");
        dm.SetParamValue("BarcodeFind", "1");
        dm.SetParamValue("summ", "1");
        CustomerInventoryActivity inventory = Robolectric.buildActivity(CustomerInventoryActivity.class, new Intent().putExtra("fromlist", "1")).setup().get();
        // BarcodeFind makes this menu item available; the barcode dialog's field is taken with
        // edit().
        shadowOf(inventory).clickMenuItem(R.id.out_barcode_find);
        android.widget.EditText barcode = edit();
        barcode.setText("999");
        // Enter submits the code; the unknown code gives the saqoneli_ver_moidzebna toast and
        // leaves the dialog open for another code.
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(inventory.getString(R.string.saqoneli_ver_moidzebna), toast());
        barcode.setText("4860001000024");
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A known code opens the calculator, which takes the count 4.
        calculate("4");
        waitFor(() -> !lastAlert().isShowing());
        RecyclerView lines = inventory.findViewById(R.id.recyclerViewProductProcess);
        tapRow(lines, 0);
        choose(inventory.getString(R.string.fasis_shecvla));
        // The line's price is changed to 2; productsflow stores that price once the document is
        // saved.
        calculate("2");

        shadowOf(inventory).clickMenuItem(R.id.address);
        // The text typed in the address dialog is stored in customerinventory.address.
        edit().setText("დახლთან");
        answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(inventory).clickMenuItem(R.id.inventory_money_in);
        Intent moneyIn = shadowOf(inventory).getNextStartedActivity();
        assertEquals(MoneyInActivity.class.getName(), moneyIn.getComponent().getClassName());
        // none of product 2 was expected at the customer: 4 * 1.20 to pay back
        assertEquals(-4.8, moneyIn.getDoubleExtra("amount", 0), 0.001);

        inventory.findViewById(R.id.btnCustomerInventorySaveUpdate).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(inventory.isFinishing());
        String id = text("select general_id from customerinventory");
        assertEquals("დახლთან", text("select address from customerinventory"));
        assertEquals(2.0, value("select price from productsflow"), 0.001);

        // Reopening by general_id turns the save button into the ganaxleba label.
        inventory = Robolectric.buildActivity(CustomerInventoryActivity.class, new Intent().putExtra("general_id", Long.parseLong(id))).setup().get();
        waitFor(() -> !lastAlert().isShowing());
        assertEquals(inventory.getString(R.string.ganaxleba), text(inventory, R.id.btnCustomerInventorySaveUpdate));
        tapRow(inventory.findViewById(R.id.recyclerViewProductProcess), 0);
        choose(inventory.getString(R.string.raodenobis_shecvla));
        calculate("5");
        waitFor(() -> !lastAlert().isShowing());
        // With the count raised to 5 the update saves without a question. The line stores 5, and
        // the document amount becomes 5 × 1.20 owed back, -6.0, again not the line price of 2.
        inventory.findViewById(R.id.btnCustomerInventorySaveUpdate).performClick();
        assertTrue(inventory.isFinishing());
        assertEquals(5.0, value("select amount from productsflow where general_id=?", id), 0.001);
        assertEquals(-6.0, value("select amount from customerinventory"), 0.001);
    }
}
