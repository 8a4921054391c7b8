/*
 * Robolectric tests that drive the sale document (ProductOutActivity) and the sales list
 * (ProductOutsListActivity) through their screens, then read back the rows they write to
 * generaldocs, productsout, productsflow and productsout_rest. Before each test, SyncModule loads
 * the reference data and a local RsWaybillServer is started; its address goes into the
 * rsServiceAddr parameter, and the server is stopped again after the test. The helpers link the
 * screens by hand: a click records the started intent, the child activity is built from that
 * intent and driven, and its result is handed back with receiveResult followed by settle(). Each
 * test first switches on the checks and features it covers through dm parameters. The helpers row
 * and tapRow come from CustomersJobsTest; the unqualified ones such as settle, waitFor, calculator
 * and lastAlert are inherited from AppTest.
 */
package fina.app.main;

import static fina.app.main.CustomersJobsTest.row;
import static fina.app.main.CustomersJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rs.RsWaybillServer;
import sync.SyncModule;
import testsupport.AppTest;
import testsupport.PrintedPage;

/** Jobs 7-8: the sales list (send, RS waybill, cancel, status, prints) and the sale document. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintedPage.class)
public class SalesJobsTest extends AppTest {

    /**
     * Customer names exactly as the customers list shows them, because pickCustomer compares the
     * row text for equality.
     */
    private static final String NIKORA = "შპს ნიკორა", FRESCO = "შპს ფრესკო";
    /**
     * Created anew for each test; besides the downloads in the setup, tests use it for extra syncs
     * (stocks, sales) and for SyncProductOutStatus.
     */
    private SyncModule sm;

    /**
     * Runs before every test: the distributor, store and user parameters are set first, then the
     * syncs run. Because && short-circuits, the first sync that returns false stops the chain and
     * fails the assertion.
     */
    @Before
    public void download() throws Exception {
        sm = new SyncModule(dm, RuntimeEnvironment.getApplication());
        dm.SetParamValue("distributorID", "1");
        dm.SetParamValue("storeID", "1");
        dm.SetParamValue("user", "3");
        assertTrue(sm.SyncCustomers() && sm.SyncCompanyForRS() && sm.SyncProducts() && sm.SyncPrices()
                && sm.SyncProductPrices() && sm.SyncCustomerPrices() && sm.SyncProductsAmounts());
        // start(0) returns the port the server listens on, and that port is put into the service
        // address that the sale screens read.
        dm.SetParamValue("rsServiceAddr", "http://127.0.0.1:" + RsWaybillServer.start(0) + "/WayBillService/WayBillService.asmx");
        // PrintedPage is the shadow named in @Config and keeps the last printed page; clearing it
        // stops a print check from seeing a page left by an earlier test.
        PrintedPage.html = null;
    }

    /**
     * Stops the waybill server after each test so the next setup can start a fresh one.
     */
    @After
    public void stopRs() {
        RsWaybillServer.stop();
    }

    /*---------------------------------------- helpers ----------------------------------------*/

    private static ProductOutActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and loaders
        // exist before a test touches them.
        return Robolectric.buildActivity(ProductOutActivity.class, intent).setup().get();
    }

    /**
     * A new sale is opened with the "fromlist" extra set to "1"; an existing sale is opened
     * instead with a long "general_id" extra.
     */
    private static Intent fromList() {
        return new Intent(RuntimeEnvironment.getApplication(), ProductOutActivity.class).putExtra("fromlist", "1");
    }

    // Through the customers list and back with its result; waits for the debt the service gives.
    private static void pickCustomer(ProductOutActivity sale, String name) {
        // The customer button starts the customers list for a result; Robolectric only records
        // that start, so the list is built here from the recorded intent.
        sale.findViewById(R.id.imageButtonCustomer).performClick();
        ShadowActivity.IntentForResult started = shadowOf(sale).getNextStartedActivityForResult();
        CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class, started.intent).setup().get();
        RecyclerView list = customers.findViewById(R.id.recyclerViewCustomers);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // The loop has no upper bound and ends only when a row's name text equals the given name
        // exactly.
        for (int i = 0; ; i++)
            if (name.equals(((TextView) row(list, i).findViewById(R.id.id_list_customers_item_name)).getText().toString())) {
                tapRow(list, i);
                break;
            }
        // The chosen customer's result is handed back to the sale by hand; settle() then lets the
        // sale load that customer's debt and limit, which the first test checks.
        shadowOf(sale).receiveResult(started.intent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
        settle();
    }

    // Through the product picker (bort rests of store 3, drinks group): row and amount pairs.
    private static void addProducts(ProductOutActivity sale, String... rowAmount) {
        // rowAmount holds pairs of values. For example "0","10","1","5" taps product row 0 and
        // types 10 into the calculator that opens, then taps row 1 and types 5. The click handler
        // is called directly with a null view.
        sale.btnProductsAdd_Click(null);
        ShadowActivity.IntentForResult started = shadowOf(sale).getNextStartedActivityForResult();
        ProductsListActivity picker = Robolectric.buildActivity(ProductsListActivity.class, started.intent).setup().get();
        RecyclerView products = picker.findViewById(R.id.recyclerViewProducts);
        waitFor(() -> products.getAdapter().getItemCount() > 0);
        for (int i = 0; i < rowAmount.length; i += 2) {
            tapRow(products, Integer.parseInt(rowAmount[i]));
            // Each row tap opens a dialog; the amount is typed into the calculator in that
            // dialog's decor view before the next row is tapped.
            calculator(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rowAmount[i + 1]);
        }
        // The picker's result carries the chosen products back into the sale's lines.
        shadowOf(sale).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    private static RecyclerView lines(ProductOutActivity sale) {
        return sale.findViewById(R.id.recyclerViewProductProcess);
    }

    // Taps a line of the document and picks an entry of its menu.
    private static void lineMenu(ProductOutActivity sale, int position, int entry) {
        // position is the adapter position of the line; entry is the string resource whose text
        // choose() looks for among the menu items.
        tapRow(lines(sale), position);
        choose(lastAlert(), sale.getString(entry));
    }

    // Save button, then "send now?": yes saves and sends, no only saves.
    private static void save(ProductOutActivity sale, boolean send) {
        // Pressing save asks whether to send now: the positive button saves and sends, the
        // negative one only saves.
        sale.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        lastAlert().getButton(send ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    /**
     * Read just after a save, the highest general_id is taken as the sale that was just written.
     */
    private int lastSale() {
        return count("select max(general_id) from productsout");
    }

    /**
     * The column name is put into the SQL text, while the general id is passed as a bound
     * argument.
     */
    private String out(int generalId, String column) {
        return dm.GetStringValue("select " + column + " from productsout where general_id=?", new String[]{String.valueOf(generalId)});
    }

    /**
     * The tests expect 0 for a sale only saved, 1 for one sent, 2 for one sent that has a waybill,
     * and 3 for one uploaded only to RS.
     */
    private int status(int generalId) {
        return count("select sync_status from generaldocs where _id=" + generalId);
    }

    /**
     * Runs any query that returns one integer, not only count(*) queries; the value comes from the
     * first column of the first row.
     */
    private int count(String sql) {
        return dm.GetIntegerValue(sql, new String[]{});
    }

    private double value(String sql) {
        return dm.getDoubleValue(sql, new String[]{});
    }

    /*-------------------------------------- sale document --------------------------------------*/

    @Test
    public void saleWithTwoProductsChangedInPlaceIsSavedAndSent() {
        // summ is switched on here, and the debt title and the 1000.0 limit are checked right
        // after the customer is picked.
        dm.SetParamValue("summ", "1");
        ProductOutActivity sale = open(fromList());
        pickCustomer(sale, NIKORA);
        assertEquals(sale.getString(R.string.cust_debt), text(sale, R.id.txtMoneyInCustDebt_Tilte));
        assertEquals("1000.0", text(sale, R.id.txtMoneyInCustLimit));
        // 10 x 0.75 = 7.50 plus 5 x 1.2 = 6.00 gives the 13.50 total.
        addProducts(sale, "0", "10", "1", "5");                 // water 10 x 0.75 (its own price), lemonade 5 x 1.2
        assertEquals("13.50", text(sale, R.id.txt_FullSum));
        lineMenu(sale, 0, R.string.raodenobis_shecvla);
        // Asking for 90 of the water, with 80 on board, is refused with a toast, and the second
        // attempt with 20 is accepted.
        calculator(sale.calc_layout, "90");                       // more than the 80 on board
        assertEquals(sale.getString(R.string.mititebuli_nashti_agemateba_arsebul_nashts), ShadowToast.getTextOfLatestToast());
        calculator(sale.calc_layout, "20");
        lineMenu(sale, 1, R.string.fasis_shecvla);
        // The price calculator is the latest dialog, not the in-layout calculator used for
        // amounts.
        calculator(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1.35");  // the point after the amount calculator
        // 20 x 0.75 = 15.00 plus 5 x 1.35 = 6.75 gives 21.75.
        assertEquals("21.75", text(sale, R.id.txt_FullSum));

        // Saving with send finishes the screen and leaves status 1, customer 1, and the changed
        // amount and price in productsflow.
        save(sale, true);
        assertTrue(sale.isFinishing());
        int id = lastSale();
        assertEquals(1, status(id));
        assertEquals(21.75, Double.parseDouble(out(id, "amount")), 0.001);
        assertEquals(1, count("select cont_id from generaldocs where _id=" + id));
        assertEquals(20.0, value("select amount from productsflow where product_id=1 and general_id=" + id), 0.001);
        assertEquals(1.35, value("select price from productsflow where product_id=2 and general_id=" + id), 0.001);
    }

    @Test
    public void headerCommentSortBarcodeThenUpdateOfTheSavedSale() {
        // BarcodeFind switches on the barcode search menu entry used below.
        dm.SetParamValue("BarcodeFind", "1");
        ProductOutActivity sale = open(fromList());
        pickCustomer(sale, NIKORA);
        addProducts(sale, "1", "3");
        sale.getUtils_Click(null);
        AlertDialog header = lastAlert();
        ((Spinner) header.findViewById(R.id.spinnerPayTypes)).setSelection(0);
        ((Spinner) header.findViewById(R.id.spinnerCustomerAddresses)).setSelection(2);
        header.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(utils.Functions.getPayTypes(sale)[0], text(sale, R.id.txtPayTypeText));

        shadowOf(sale).clickMenuItem(R.id.out_barcode_find);
        EditText code = editText(lastAlert().getWindow().getDecorView());
        code.setText("9999");
        // The enter key sends the typed code; the unknown code 9999 only shows the not-found toast
        // and adds no line.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(sale.getString(R.string.saqoneli_ver_moidzebna), ShadowToast.getTextOfLatestToast());
        // On the second pass the chocolate line (position 1) is deleted before the same code is
        // scanned again, so the document ends with two lines, not three.
        for (int scan = 0; scan < 2; scan++) {                  // chocolate, deleted once and scanned again
            if (scan == 1) {
                lineMenu(sale, 1, R.string.cashla);
                lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                settle();
            }
            code.setText("4860001000031");
            code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            calculator(sale.calc_layout, "2");
        }
        lastAlert().dismiss();
        assertEquals(2, lines(sale).getAdapter().getItemCount());
        shadowOf(sale).clickMenuItem(R.id.menu_item_sort);
        assertEquals("ლიმონათი 1ლ", ((adapters.ProductProcessAdapter) lines(sale).getAdapter()).getRowData(0).getName());
        shadowOf(sale).clickMenuItem(R.id.out_comment);
        AlertDialog comment = lastAlert();
        editText(comment.getWindow().getDecorView()).setText("საღამოს");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saved without sending, so status stays 0.
        save(sale, false);
        int id = lastSale();
        assertEquals(0, status(id));
        assertEquals("0", out(id, "pay_type"));
        assertEquals("საღამოს", out(id, "comment"));
        assertEquals(dm.GetStringValue("select _id from customeradresses where address=?", new String[]{"რუსთავი, მეგობრობის 5"}), out(id, "address"));
        // The amount is 3 x 1.2 = 3.60 plus 2 x 2.4 = 4.80, which is 8.40.
        assertEquals(3 * 1.2 + 2 * 2.4, Double.parseDouble(out(id, "amount")), 0.001);

        // Opening by general_id gives the update button text, and pressing it finishes the screen
        // without the send question.
        ProductOutActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), ProductOutActivity.class).putExtra("general_id", (long) id));
        assertEquals(edit.getString(R.string.ganaxleba), text(edit, R.id.btnProductOutSaveUpdate));
        lineMenu(edit, 0, R.string.cashla);
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        edit.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        assertTrue(edit.isFinishing());
        // After the lemonade line is deleted only the chocolate remains in productsflow, and the
        // rest table keeps only product 3 with 2.0.
        assertEquals(1, count("select count(*) from productsflow where general_id=" + id));
        // the rests kept for the bort: only the chocolate's 2, the lemonade's 3 went with its line
        assertEquals("3:2.0", dm.GetStringValue("select group_concat(product_id || ':' || cur_amount) from productsout_rest", new String[]{}));
    }

    @Test
    public void promotionGiftAndAmountDiscountGoIntoTheSale() {
        // Stocks and sales are downloaded and their parameters switched on, so adding products can
        // offer a gift and apply an amount discount.
        assertTrue(sm.SyncStocks() && sm.SyncSales());
        dm.SetParamValue("stocks", "1");
        dm.SetParamValue("sales", "1");
        ProductOutActivity sale = open(fromList());
        pickCustomer(sale, NIKORA);
        // 30 x 0.75 = 22.50, which is two times the 10 the stock asks for.
        addProducts(sale, "0", "30");                            // water 30 x 0.75 = 22.50: twice the 10 of the stock
        // Typing the amount again offers the gift a second time; picking it again still leaves two
        // lines (one gift line), as checked after the loop.
        for (int offer = 0; offer < 2; offer++) {               // the amount typed again offers the gift again
            if (offer == 1) {
                lineMenu(sale, 0, R.string.raodenobis_shecvla);
                calculator(sale.calc_layout, "30");
            }
            AlertDialog gift = lastAlert();
            // A ListView creates its item views only after measure and layout, so it is laid out
            // here before its first item is clicked.
            gift.getListView().measure(0, 0);
            gift.getListView().layout(0, 0, 1000, 4000);
            shadowOf(gift.getListView()).performItemClick(0);
            settle();
        }
        assertEquals(2, lines(sale).getAdapter().getItemCount());
        // The second line is the gift: product 2, amount 2, flagged as a gift.
        models.ProductProcessModel present = ((adapters.ProductProcessAdapter) lines(sale).getAdapter()).getRowData(1);
        assertTrue(present.getIsGift());
        assertEquals(2, present.getProductId());
        assertEquals(2.0, present.getAmount(), 0.001);
        assertEquals("2.0 %", text(sale, R.id.txtDiscountText)); // the 0-500 tier
        save(sale, false);
        int id = lastSale();
        assertEquals(2.0, Double.parseDouble(out(id, "discount_percent")), 0.001);
        // 22.50 less 2 % is 22.05, so the gift line adds nothing to the amount, although it is
        // still written to productsflow.
        assertEquals(22.05, Double.parseDouble(out(id, "amount")), 0.001);
        assertEquals(2, count("select count(*) from productsflow where general_id=" + id));
    }

    @Test
    public void amountDiscountGoesWhenTheTotalLeavesEveryTier() {
        assertTrue(sm.SyncSales());
        dm.SetParamValue("sales", "1");
        ProductOutActivity sale = open(fromList());
        pickCustomer(sale, NIKORA);
        // Two waters make 1.50, which falls in the 0-500 tier and so gets 2 %; once the only line
        // is deleted, the discount shows 0.0 %.
        addProducts(sale, "0", "2");
        assertEquals("2.0 %", text(sale, R.id.txtDiscountText)); // the 0-500 tier
        lineMenu(sale, 0, R.string.cashla);
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("0.0 %", text(sale, R.id.txtDiscountText));
    }

    @Test
    public void saveRefusesWhatItsChecksFind() {
        dm.SetParamValue("summ", "1");
        dm.SetParamValue("minPrice", "1");
        ProductOutActivity sale = open(fromList());
        // With no lines, the save click only shows the empty-list toast.
        sale.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        assertEquals(sale.getString(R.string.sasaqonlo_sia_carielia), ShadowToast.getTextOfLatestToast());
        addProducts(sale, "1", "2");
        // With products but no customer, the customer-not-chosen toast appears.
        save(sale, false);
        assertEquals(sale.getString(R.string.myidveli_ar_aris_archeuli), ShadowToast.getTextOfLatestToast());
        pickCustomer(sale, FRESCO);
        lineMenu(sale, 0, R.string.fasis_shecvla);
        // A price of 1 is below the lemonade's minimum of 1.1, and the toast starts with the
        // product name.
        calculator(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1");   // lemonade's min price is 1.1
        sale.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        assertEquals("ლიმონათი 1ლ -ის" + sale.getString(R.string.fasi_agemateba_minimalur_fass), ShadowToast.getTextOfLatestToast());
        lineMenu(sale, 0, R.string.fasis_shecvla);
        // The lemonade line now costs 2 x 1500 = 3000, which is enough to trip each of the limit
        // checks below.
        calculator(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1500");  // 3000 on the one line

        String[][] checks = {{"check_limit", "myidvelis_vali_gascda_limits"}, {"debtLimitCheck", "davalianebis_xangrdzlivoba_agemateba_limits"},
                {"staffDailyLimit", "tanamshromlis_gayiduli_tanxa"}};
        // Each check is switched on alone, one save is tried, the toast must start with that
        // check's message, and the check is switched off before the next one. getIdentifier turns
        // the resource name into its id at run time.
        for (String[] check : checks) {
            dm.SetParamValue(check[0], "1");
            save(sale, false);
            String toast = ShadowToast.getTextOfLatestToast();
            assertTrue(toast, toast.startsWith(sale.getString(sale.getResources().getIdentifier(check[1], "string", sale.getPackageName()))));
            dm.SetParamValue(check[0], "0");
        }
        dm.SetParamValue("minAmountLimit", "1");
        ProductOutActivity small = open(fromList());
        pickCustomer(small, NIKORA);
        // Two waters make 1.50, below the 50 set as the least amount, and the toast ends with ":
        // 50.0".
        addProducts(small, "0", "2");                            // 1.50 where 50 is the least
        save(small, false);
        assertEquals(small.getString(R.string.saboloo_tanxa_naklebia_minimaluri_tanxis_limiti) + ": 50.0", ShadowToast.getTextOfLatestToast());
        // Neither screen finished, and generaldocs is still empty, so none of the refused saves
        // wrote anything.
        assertFalse(sale.isFinishing() || small.isFinishing());
        assertEquals(0, count("select count(*) from generaldocs"));
    }

    @Test
    public void limitCheckUsesTheDebtOfTheCustomerOnTheScreen() {
        dm.SetParamValue("check_limit", "1");
        dm.SetParamValue("summ", "1");
        ProductOutActivity sale = open(fromList());
        // Picking a second customer must replace the first one's debt. With FRESCO's overpayment
        // and limit of 2000, 2 x 990 = 1980 passes the check, so the save finishes.
        pickCustomer(sale, NIKORA);                             // a debt, then FRESCO: an overpayment, limit 2000
        pickCustomer(sale, FRESCO);
        addProducts(sale, "1", "2");
        lineMenu(sale, 0, R.string.fasis_shecvla);
        calculator(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "990");   // 1980
        save(sale, false);
        assertTrue(sale.isFinishing());
    }

    @Test
    public void overdueDebtBlocksTheSaleOfThatCustomerOnly() {
        // PaidAutomatization makes an overdue debt block the sale. Picking FRESCO shows the
        // overdue toast, and pressing save neither finishes the screen nor adds a document.
        dm.SetParamValue("PaidAutomatization", "1");
        ProductOutActivity onTime = open(fromList());
        pickCustomer(onTime, NIKORA);
        addProducts(onTime, "0", "2");
        save(onTime, false);
        assertTrue(onTime.isFinishing());
        ProductOutActivity late = open(fromList());
        pickCustomer(late, FRESCO);
        assertEquals(late.getString(R.string.myidvelis_davalianeba_vadagacilebulia), ShadowToast.getTextOfLatestToast());
        addProducts(late, "0", "2");
        late.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        assertFalse(late.isFinishing());
        assertEquals(1, count("select count(*) from generaldocs"));
        // Switching the same screen to a customer without overdue debt lets the save go through.
        pickCustomer(late, NIKORA);                              // then one who paid on time
        save(late, false);
        assertTrue(late.isFinishing());
    }

    /*---------------------------------------- sales list ----------------------------------------*/

    private static ProductOutsListActivity openList() {
        // The list is built without an intent.
        return Robolectric.buildActivity(ProductOutsListActivity.class).setup().get();
    }

    // A new sale from the list's add button: customer, products, saved (and sent when asked).
    private int newSale(ProductOutsListActivity list, String customer, boolean send, String... rowAmount) {
        // The add button starts the sale with a plain start, but its result is still handed back,
        // and lastSale() gives the id of the sale just saved.
        list.findViewById(R.id.btn_add).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        ProductOutActivity sale = open(started);
        pickCustomer(sale, customer);
        addProducts(sale, rowAmount);
        save(sale, send);
        shadowOf(list).receiveResult(started, shadowOf(sale).getResultCode(), shadowOf(sale).getResultIntent());
        settle();
        return lastSale();
    }

    // Taps the sale's row and returns its menu.
    private static AlertDialog rowMenu(ProductOutsListActivity list, int generalId) {
        // Waits until the list's data holds the id before the index search, so the while loop
        // below is sure to stop on that row.
        waitFor(() -> list.baseListAdapter.getData().stream().anyMatch(r -> r.getId() == generalId));
        int i = 0;
        while (list.baseListAdapter.getData().get(i).getId() != generalId) i++;
        tapRow(list.findViewById(R.id.recyclerViewProductOuts), i);
        return lastAlert();
    }

    private static void act(ProductOutsListActivity list, int generalId, int entry) {
        choose(rowMenu(list, generalId), list.getString(entry));
        settle();
    }

    /**
     * The picker's months count from 0, so month 4 is the fifth month; the list then shows only
     * the sales of the chosen day.
     */
    private static void pickDay(ProductOutsListActivity list, int year, int month, int day) {
        shadowOf(list).clickMenuItem(R.id.action_operation_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void listShowsTheDayWithItsTotalDeletesAndOpensASentSaleReadOnly() {
        // operDelete switches on the delete entry of the row menu.
        dm.SetParamValue("operDelete", "1");
        ProductOutsListActivity list = openList();
        int first = newSale(list, NIKORA, false, "0", "10", "1", "5");
        int second = newSale(list, FRESCO, true, "0", "4");
        waitFor(() -> list.baseListAdapter.getItemCount() == 2);
        // 13.50 for the first sale and 16.70 in all means 3.20 for FRESCO's four waters.
        assertEquals(list.getString(R.string.grid_full_sum_title_2) + " 16.70", text(list, R.id.txt_OperFullSum));
        dm.SetParamValue("disc", "1");
        // disc allows a discount in the header, and sales_limit caps it at 10.
        dm.SetParamValue("sales_limit", "10");
        act(list, first, R.string.datvaliereba);                 // unsent: opens for update, 9.5 % off its 13.50
        Intent started = shadowOf(list).getNextStartedActivity();
        ProductOutActivity edit = open(started);
        edit.getUtils_Click(null);
        AlertDialog header = lastAlert();
        header.findViewById(R.id.layoutChoiseDiscount).performClick();
        // A discount of 12 is over the 10 limit: an alert with the limit message appears, and the
        // discount stays 0.
        Dialog calc = calculator("12");                          // over the limit: refused, and not kept
        assertEquals(edit.getString(R.string.fasdakleba_agemateba_limits), ((TextView) lastAlert().findViewById(android.R.id.message)).getText().toString());
        lastAlert().dismiss();
        calc.dismiss();
        header.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0.0, Double.parseDouble(edit.findViewById(R.id.txtDiscountText).getTag().toString()), 0.001);
        edit.getUtils_Click(null);
        header = lastAlert();
        header.findViewById(R.id.layoutChoiseDiscount).performClick();
        calculator("9.5");
        header.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        edit.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        shadowOf(list).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // 13.50 less 9.5 % is 12.2175, stored as 12.22; after the list reloads, its total is 12.22
        // + 3.20 = 15.42.
        assertEquals(12.22, Double.parseDouble(out(first, "amount")), 0.001);
        waitFor(() -> text(list, R.id.txt_OperFullSum).equals(list.getString(R.string.grid_full_sum_title_2) + " 15.42"));  // the list reloads
        pickDay(list, 2020, 0, 1);
        waitFor(() -> list.baseListAdapter.getItemCount() == 0);
        // Today's date is split into year, month and day, and one is taken off the month for the
        // picker.
        String[] day = new SimpleDateFormat("yyyy-MM-dd").format(new Date()).split("-");
        pickDay(list, Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
        waitFor(() -> list.baseListAdapter.getItemCount() == 2);

        act(list, second, R.string.datvaliereba);
        ProductOutActivity view = open(shadowOf(list).getNextStartedActivity());
        // A sent sale opens read-only, with the save button invisible.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.btnProductOutSaveUpdate).getVisibility());

        // Deleting the unsent sale removes its productsflow rows and its list row, leaving one row
        // in productsout_rest.
        act(list, first, R.string.cashla);
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.baseListAdapter.getItemCount() == 1);
        assertEquals(0, count("select count(*) from productsflow where general_id=" + first));
        assertEquals(1, count("select count(*) from productsout_rest"));
    }

    @Test
    public void sendGetsTheWaybillNumberPrintsBothWaybillsAndCancelsOnTheServer() throws Exception {
        // RSupload "1,0" makes a send also upload the waybill to RS; RsActiveDate makes the send
        // date the sale to the second.
        dm.SetParamValue("RSupload", "1,0");
        dm.SetParamValue("RsActiveDate", "1");                          // the send dates the sale to the second
        ProductOutsListActivity list = openList();
        int id = newSale(list, NIKORA, false, "0", "10", "1", "5");
        // With the back office down the send fails, and status stays 0.
        stopBackOffice();
        act(list, id, R.string.gagzavna);
        assertEquals(list.getString(R.string.atvirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals(0, status(id));
        startBackOffice();
        act(list, id, R.string.gagzavna);
        // A successful send shows both toasts, sets status 2 and stores a non-empty waybill
        // number.
        assertEquals(list.getString(R.string.atvirtva_shesrulda) + "\n" + list.getString(R.string.RS_atvirtva_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals(2, status(id));
        String number = out(id, "wabel_num");
        assertFalse(number.isEmpty());

        act(list, id, R.string.bechdva);
        assertTrue(PrintedPage.html.contains(NIKORA) && PrintedPage.html.contains(number) && PrintedPage.html.contains("13.50"));
        // The printed time must not carry a second ":00" after hh:mm:ss.
        assertFalse(PrintedPage.html.matches("(?s).*\\d\\d:\\d\\d:\\d\\d:00.*"));
        // The simplified waybill includes the number, the company code and the product name.
        act(list, id, R.string.gamartivebuli_zednadebi);                // for this company code only
        assertTrue(PrintedPage.html.contains(number) && PrintedPage.html.contains("204567891") && PrintedPage.html.contains("მინერალური წყალი 0.5ლ"));

        // The first cancel closes the waybill, and the second reports it already closed.
        act(list, id, R.string.rs_gauqmeba);
        assertEquals("ზედნადები " + number + " დაიხურა", ShadowToast.getTextOfLatestToast());
        act(list, id, R.string.rs_gauqmeba);
        assertEquals("ზედნადები " + number + " უკვე დახურულია", ShadowToast.getTextOfLatestToast());

        // Once company_rs holds a different code, the row menu no longer offers the simplified
        // waybill.
        ContentValues other = new ContentValues();
        other.put("org_code", "205123456");
        dm.ExecuteUpdateSql("company_rs", other, "1=1");
        assertFalse(items(rowMenu(list, id)).contains(list.getString(R.string.gamartivebuli_zednadebi)));
    }

    @Test
    public void rsUploadKeepsTheWaybillOnRsCancelsItThereAndSendsIt() {
        ProductOutsListActivity list = openList();
        int id = newSale(list, NIKORA, false, "0", "10", "1", "5");
        ContentValues pass = new ContentValues();
        // A wrong RS password makes the upload fail; the toast carries the service's message, and
        // status stays 0.
        pass.put("rs_s_pass", "wrong");
        dm.ExecuteUpdateSql("company_rs", pass, "1=1");
        act(list, id, R.string.RS_atvirtva);
        assertEquals(list.getString(R.string.rs_atvirtva_ver_shesrulda) + "\nService user name or password is wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(0, status(id));
        pass.put("rs_s_pass", "rs-test");
        dm.ExecuteUpdateSql("company_rs", pass, "1=1");
        // With the right password, the upload alone sets status 3 and keeps waybill id 1 and
        // number 0000000001.
        act(list, id, R.string.RS_atvirtva);
        assertEquals(list.getString(R.string.RS_atvirtva_shesrulda) + "\n", ShadowToast.getTextOfLatestToast());
        assertEquals(3, status(id));
        assertEquals("1", out(id, "wabel_id"));
        assertEquals("0000000001", out(id, "wabel_num"));

        // The first cancel closes the waybill on RS, and a second cancel fails.
        act(list, id, R.string.rs_gauqmeba);
        assertEquals(list.getString(R.string.rs_daxurva_shesrulda), ShadowToast.getTextOfLatestToast());
        act(list, id, R.string.rs_gauqmeba);
        assertEquals(list.getString(R.string.rs_daxurva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
        // Sending afterwards sets status 2, and the status sync with the sale's tdate returns the
        // same number.
        act(list, id, R.string.gagzavna);
        assertEquals(list.getString(R.string.atvirtva_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals(2, status(id));
        assertEquals("0000000001", sm.SyncProductOutStatus(dm.GetStringValue("select tdate from generaldocs where _id=?", new String[]{String.valueOf(id)}),
                "1", "13.5", "1", "3"));

        // with the close flag on, the upload closes the new waybill at once
        dm.SetParamValue("RSupload", "0,1");
        // RSupload "0,1" closes the new waybill right after the upload, so the cancel that follows
        // fails.
        int next = newSale(list, FRESCO, false, "0", "4");
        act(list, next, R.string.RS_atvirtva);
        assertEquals(list.getString(R.string.RS_atvirtva_shesrulda) + "\n" + list.getString(R.string.rs_daxurva_shesrulda), ShadowToast.getTextOfLatestToast());
        act(list, next, R.string.rs_gauqmeba);
        assertEquals(list.getString(R.string.rs_daxurva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusRefreshTakesTheWaybillTheServiceGaveLater() {
        // two sales of 2 May 2024 sent before: the service has given the first one its waybill since
        int[] ids = {501, 502};
        // Rows are written straight into generaldocs and productsout with status 1; the two tdates
        // differ only in the hour (10 and 11).
        double[] amounts = {40, 12};
        for (int k = 0; k < 2; k++) {
            ContentValues v = new ContentValues();
            v.put("_id", ids[k]);
            v.put("tdate", "2024-05-02 1" + k + ":15");
            v.put("cont_id", 1);
            v.put("sync_status", 1);
            dm.ExecuteInsertSql("generaldocs", v);
            v.clear();
            v.put("general_id", ids[k]);
            v.put("amount", amounts[k]);
            dm.ExecuteInsertSql("productsout", v);
        }
        ProductOutsListActivity list = openList();
        pickDay(list, 2024, 4, 2);
        // The refresh for 501 gets waybill 0000101 and status 2; for 502 the refresh fails, and
        // status stays 1.
        act(list, 501, R.string.statusis_ganaxleba);
        assertEquals(list.getString(R.string.statusi_ganaxlebulia), ShadowToast.getTextOfLatestToast());
        assertEquals(2, status(501));
        assertEquals("0000101", out(501, "wabel_num"));
        act(list, 502, R.string.statusis_ganaxleba);
        assertEquals(list.getString(R.string.statusis_ganaxleba_ver_moxerxda), ShadowToast.getTextOfLatestToast());
        assertEquals(1, status(502));
    }
}
