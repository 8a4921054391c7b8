/*
 * Robolectric tests that drive each report screen of fina.app.reports through its real views and
 * check the rows, totals and printed HTML it shows for one fixed month of back-office data. The
 * @Before method syncs the company and customers and sets the parameters that the screens read.
 * The private helpers act as a user would: they open a screen, pick dates, spinner entries or
 * customers, type a search or choose a row action, and then wait for any shown dialog to close.
 * PrintedPage is installed as a shadow so that print can read the HTML a screen sends to printing.
 */
package fina.app.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fina.app.main.CustomerReturnActivity;
import fina.app.main.CustomersActivity;
import fina.app.main.R;
import sync.SyncModule;
import testsupport.AppTest;
import testsupport.PrintedPage;

/** The report screens against the back-office stand-in (data file documents of May 2024). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintedPage.class)
public class ReportsTest extends AppTest {

    /**
     * Runs before every test. The report screens read the distributor, user, store and cash ids
     * and the rounding digits as parameters, and they need the company and customer tables filled.
     * A failed sync stops the test here rather than surfacing later as an empty list.
     */
    @Before
    public void params() {
        // PrintedPage.html is static, so it is cleared here; otherwise print could return a page
        // left over from an earlier test.
        PrintedPage.html = null;
        assertTrue(new SyncModule(dm, RuntimeEnvironment.getApplication()).SyncCompanyForRS());
        assertTrue(new SyncModule(dm, RuntimeEnvironment.getApplication()).SyncCustomers());
        dm.SetParamValue("distributorID", "1");
        dm.SetParamValue("user", "3");
        dm.SetParamValue("storeID", "1");
        dm.SetParamValue("cashID", "1");
        // Later print tests look for this distributor name in the printed HTML.
        dm.SetParamValue("DistrName", "გიორგი მელაძე");
        dm.SetParamValue("round", "2");
    }

    /**
     * Screens load their data behind dialogs, so this polls via waitFor until no dialog that has
     * been shown is still showing. Every action helper calls it before anything is asserted.
     */
    protected static void settle() {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setClass replaces any component the intent already names, so an intent that another
        // screen started can be passed in and reused. setup() takes the activity through create,
        // start, resume and visible before the first settle.
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        settle();
        return activity;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent());
    }

    /** Picks the date in the screen's date dialog. */
    private static void setDate(Activity a, int id, String date) {
        // Clicking the date field is expected to show a DatePickerDialog, which then becomes the
        // latest dialog.
        a.findViewById(id).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = date.split("-");
        // For "Y-M-D", the three parts are parsed; DatePickerDialog counts months from zero, so
        // month 5 goes in as 4.
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper delivers the OK click, and the field must then show the date in
        // the same "Y-M-D" form before the helper waits for the reload.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(date, text(a, id));
        settle();
    }

    private static void may(Activity a) {
        // Both dates are set one after the other, and each pick waits for its own reload. The
        // start date goes in last, so the list checked afterwards reflects the full month range.
        setDate(a, R.id.edit_txt_EndDate, "2024-05-31");
        setDate(a, R.id.edit_txt_StartDate, "2024-05-01");
    }

    private static ListView list(Activity a, int id) {
        return a.findViewById(id);
    }

    private static int count(ListView lv) {
        // A null adapter counts as zero rows, so a screen that has not loaded anything yet reads
        // as empty instead of throwing.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** The text the row's view shows in the given field. */
    private static String shown(ListView lv, int row, int field) {
        // Passing a null convertView builds a fresh row view from the adapter, so the text comes
        // from the adapter's binding and not from whatever rows the ListView has laid out.
        View view = lv.getAdapter().getView(row, null, lv);
        return ((TextView) view.findViewById(field)).getText().toString();
    }

    private static String total(Activity a, double sum) {
        // Formats with Locale.ROOT and two decimals; for example, 222.4 becomes the sum title
        // followed by " 222.40", and -66 becomes " -66.00".
        return a.getString(R.string.grid_full_sum_title) + " " + String.format(java.util.Locale.ROOT, "%.2f", sum);
    }

    private static void search(Activity a, String query) {
        // A new MenuBuilder is built on each call, and the screen's own onCreateOptionsMenu fills
        // it. setQuery with submit false then relies on the screen reacting to text changes, so an
        // empty query should bring back the full list.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    private static String print(Activity a) {
        // Returns null when the menu click leads to no print, because params cleared the field.
        shadowOf(a).clickMenuItem(R.id.print_report);
        return PrintedPage.html;
    }

    private static void pick(Spinner spinner, int position) {
        // Idling the main looper delivers onItemSelected, which is where the screens start their
        // reload; settle then waits for that load to finish.
        spinner.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        settle();
    }

    /** The picker's answer, as CustomersActivity gives it. */
    private static void pickCustomer(Activity a, int id, String name) {
        // The click must start CustomersActivity for a result with isCorder "1". The reply is then
        // built the way that picker answers: RESULT_OK, with the id as a string under c_id and the
        // name under name.
        a.findViewById(R.id.imageButtonCustomer).performClick();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CustomersActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("isCorder"));
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("c_id", String.valueOf(id)).putExtra("name", name));
        settle();
    }

    /** Clicks the item with this label in the latest item dialog. */
    private static void clickItem(String label) {
        // Every item whose label matches is clicked. If no label matches, nothing happens and the
        // test fails later on its assertions.
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(label)) items.performItemClick(null, i, i);
    }

    private static void choose(ListView lv, int row, int label) {
        // Clicking a row is expected to open an item dialog of actions. The label is a string
        // resource, resolved here through the list's context.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        clickItem(lv.getContext().getString(label));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The entries of a fresh reports list; each one must open a screen. */
    private static List<String> entries() {
        // A new reports screen is opened on each call, so parameter or company changes made after
        // an earlier open are reflected in the list.
        ReportsMainActivity main = open(ReportsMainActivity.class);
        ListView lv = list(main, R.id.lvReports);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < count(lv); i++) {
            entries.add(lv.getItemAtPosition(i).toString());
            lv.performItemClick(null, i, i);
            // getNextStartedActivity takes the intent off the queue, so each row's click is
            // checked against its own start; the row label is the failure message.
            assertTrue(entries.get(i), shadowOf(main).getNextStartedActivity().getComponent() != null);
        }
        return entries;
    }

    @Test
    public void reportsMenuListsEntriesByParamsAndCompanyAndOpensThem() {
        // main is opened before entries() opens its own copy. Because both read the same
        // parameters, an index found in entries also points at the same row in main's list.
        Activity main = open(ReportsMainActivity.class);
        List<String> entries = entries();
        // The first pass, with no schedule or supervisor parameters and the company code still
        // unchanged, lists 17 entries: tanxis_gegma, distributoris_nashtebi_bortze and
        // samushaos_shesrulebis_statistika are absent, and salaros_wigni is present.
        assertEquals(17, entries.size());
        assertFalse(entries.contains(main.getString(R.string.tanxis_gegma)));
        assertFalse(entries.contains(main.getString(R.string.distributoris_nashtebi_bortze)));
        assertTrue(entries.contains(main.getString(R.string.salaros_wigni)));
        assertFalse(entries.contains(main.getString(R.string.samushaos_shesrulebis_statistika)));
        ListView lv = list(main, R.id.lvReports);
        int board = entries.indexOf(main.getString(R.string.saqonlis_nashtebi_bortze));
        lv.performItemClick(null, board, board);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductFinalRestActivity.class.getName(), started.getComponent().getClassName());
        // The board entry passes id "3" and the cash entry passes id "1";
        // stockOnBoardAndInStoreWithSearch opens ProductFinalRestActivity with id "3" for board
        // stock.
        assertEquals("3", started.getStringExtra("id"));
        int cash = entries.indexOf(main.getString(R.string.fuli_gzashi));
        lv.performItemClick(null, cash, cash);
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("id"));

        // Turning on schedule and supervisorReports and changing org_code in company_rs keeps the
        // count at 17 but changes which entries appear: salaros_wigni disappears and the plan,
        // detailed turnover and work statistics entries appear.
        dm.SetParamValue("schedule", "1");
        dm.SetParamValue("supervisorReports", "1");
        android.content.ContentValues code = new android.content.ContentValues();
        code.put("org_code", "401945222");
        dm.ExecuteUpdateSql("company_rs", code, null);
        entries = entries();
        assertEquals(17, entries.size());
        assertTrue(entries.contains(main.getString(R.string.tanxis_gegma)));
        assertTrue(entries.contains(main.getString(R.string.myidvelebis_detaluri_brunva)));
        assertTrue(entries.contains(main.getString(R.string.samushaos_shesrulebis_statistika)));
        assertFalse(entries.contains(main.getString(R.string.salaros_wigni)));
    }

    @Test
    public void customersDebtOnADateWithSearch() {
        CustomersDebtActivity a = open(CustomersDebtActivity.class);
        setDate(a, R.id.txt_CustDebtDate, "2024-05-31");
        ListView lv = list(a, R.id.lvCustomersdebt);
        // For the chosen date there are three debtors, and the total is 222.40.
        assertEquals(3, count(lv));
        assertEquals("შპს ნიკორა", shown(lv, 0, R.id.cust_debt_list_txtName));
        assertEquals("258.4", shown(lv, 0, R.id.cust_debt_list_txtAmount));
        assertEquals(total(a, 222.4), text(a, R.id.txt_OperFullSum));
        search(a, "ფრესკო");
        assertEquals(1, count(lv));
        // The total follows the filter: the one matching customer owes -66, so the total becomes
        // -66.00, and clearing the search restores 222.40.
        assertEquals(total(a, -66), text(a, R.id.txt_OperFullSum));
        search(a, "");
        assertEquals(3, count(lv));
        assertEquals(total(a, 222.4), text(a, R.id.txt_OperFullSum));
        // before the first of May only the opening debts count
        setDate(a, R.id.txt_CustDebtDate, "2024-04-30");
        assertEquals(2, count(list(a, R.id.lvCustomersdebt)));
        assertEquals(total(a, 280), text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void salesSummaryByGroupsWithTotal() {
        SalesSummaryActivity a = open(SalesSummaryActivity.class);
        // The list stays empty until a date range is chosen.
        assertEquals(0, count(list(a, R.id.lvSalesSummary)));
        may(a);
        ListView lv = list(a, R.id.lvSalesSummary);
        assertEquals(4, count(lv));
        assertEquals("სასმელები", shown(lv, 0, R.id.sales_summ_list_txtName));
        assertEquals("28.0", shown(lv, 0, R.id.sales_summ_list_txtAmount));
        // This total is built by hand because this screen shows one decimal ("94.0"), whereas the
        // total helper formats two.
        assertEquals(a.getString(R.string.grid_full_sum_title) + " 94.0", text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void moneyReceivedAndCashDeskReports() {
        SummInActivity summIn = open(SummInActivity.class);
        may(summIn);
        assertEquals(2, count(list(summIn, R.id.lvSummIn)));
        assertEquals("შპს ფრესკო", shown(list(summIn, R.id.lvSummIn), 1, R.id.summ_in_list_txtCustomer));
        assertEquals(total(summIn, 150), text(summIn, R.id.txt_OperFullSum));

        // The cash desk screens take the cash id through the "id" extra, matching the cashID
        // parameter.
        CashInActivity cashIn = open(CashInActivity.class, new Intent().putExtra("id", "1"));
        may(cashIn);
        ListView lv = list(cashIn, R.id.lvCashIn);
        assertEquals(1, count(lv));
        assertEquals("მთავარი სალარო", shown(lv, 0, R.id.id_list_cash_in_road_item_cash));
        assertEquals(total(cashIn, 100), text(cashIn, R.id.txt_OperFullSum));

        CashIncomeInvoiceActivity invoice = open(CashIncomeInvoiceActivity.class, new Intent().putExtra("id", "1"));
        may(invoice);
        lv = list(invoice, R.id.lvCashIncomeInvoice);
        assertEquals(2, count(lv));
        assertEquals("320.0", shown(lv, 0, R.id.cash_income_invoice_list_start_rest));
        assertEquals("100.0", shown(lv, 0, R.id.cash_income_invoice_list_in));
        // Row 0 starts at 320.0 and takes in 100.0; row 1 ends at -66.0.
        assertEquals("-66.0", shown(lv, 1, R.id.cash_income_invoice_list_end_rest));

        CashBookActivity book = open(CashBookActivity.class);
        may(book);
        lv = list(book, R.id.lvCashBook);
        assertEquals(2, count(lv));
        assertEquals("ინკასაცია ბანკში", shown(lv, 1, R.id.cash_book_list_item_purpose));
        // The start and end balances are shown with two decimals, unlike the row amounts.
        assertEquals("1000.00", text(book, R.id.txt_StartAmount));
        assertEquals("800.00", text(book, R.id.txtEndAmount));
    }

    @Test
    public void stockOnBoardAndInStoreWithSearch() {
        ProductFinalRestActivity board = open(ProductFinalRestActivity.class,
                new Intent().putExtra("id", "3").putExtra("title", R.string.saqonlis_nashtebi_bortze));
        ListView lv = list(board, R.id.lvProductRestFinal);
        assertEquals(4, count(lv));
        assertEquals("62.0", shown(lv, 0, R.id.txt_prod_final_rest_amount));
        search(board, "შოკ");
        assertEquals(1, count(lv));
        // The search narrows both the row count and the amounts shown, so row 0 now belongs to the
        // matching product.
        assertEquals("20.0", shown(lv, 0, R.id.txt_prod_final_rest_amount));
        search(board, "");
        assertEquals(4, count(lv));

        ProductFinalRestActivity store = open(ProductFinalRestActivity.class,
                new Intent().putExtra("id", "1").putExtra("title", R.string.saqonlis_nashtebi_sawyobshi));
        assertEquals(5, count(list(store, R.id.lvProductRestFinal)));
        assertEquals("288.0", shown(list(store, R.id.lvProductRestFinal), 1, R.id.txt_prod_final_rest_amount));
    }

    @Test
    public void waybillRegisterListsAndPrints() {
        ZeddebulisReestrArctivity a = open(ZeddebulisReestrArctivity.class);
        may(a);
        ListView lv = list(a, R.id.lvZeddebulisReestr);
        assertEquals(3, count(lv));
        assertEquals("#10", shown(lv, 1, R.id.summ_in_list_txtDate));
        String html = print(a);
        // The printed page must carry the document number, the total to two decimals and the
        // chosen range with slashes in place of dashes.
        assertTrue(html, html.contains("0000103") && html.contains("94.00") && html.contains("2024/05/01 - 2024/05/31"));
    }

    @Test
    public void cashCollectionRegisterListsAndPrints() {
        TanxisAmogebisReestrActivity a = open(TanxisAmogebisReestrActivity.class);
        may(a);
        assertEquals(2, count(list(a, R.id.lvTanxisAmogebisReestr)));
        String html = print(a);
        assertTrue(html, html.contains("შპს ნიკორა") && html.contains("150.00") && html.contains("გიორგი მელაძე"));
    }

    @Test
    public void workRegisterTakesTotalsFromTheFirstRowAndPrints() {
        SamushaosReestrActivity a = open(SamushaosReestrActivity.class);
        may(a);
        ListView lv = list(a, R.id.lvSamushaosReestr);
        assertEquals(5, count(lv));
        assertEquals("მინერალური წყალი 0.5ლ", shown(lv, 0, R.id.summ_in_list_txtCustomer));
        assertEquals("62.0", shown(lv, 0, R.id.summ_in_list_txtDate));
        String html = print(a);
        // The printed totals use three decimals, unlike the one-decimal amounts in the rows.
        assertTrue(html, html.contains("ლოტოს ბილეთი") && html.contains("94.000") && html.contains("64.000") && html.contains("-56.000"));
    }

    @Test
    public void customerInventoriesNeedACustomer() {
        CustomerInventoriesActivity a = open(CustomerInventoriesActivity.class);
        may(a);
        // The list stays empty for a date range alone; rows appear only once a customer is chosen.
        assertEquals(0, count(list(a, R.id.lvCustomerInvReport)));
        pickCustomer(a, 1, "შპს ნიკორა");
        assertEquals("შპს ნიკორა", text(a, R.id.txtCustomerName));
        ListView lv = list(a, R.id.lvCustomerInvReport);
        assertEquals(2, count(lv));
        assertEquals("20.0", shown(lv, 0, R.id.customer_inventory_list_all_outs));
        assertEquals("12.0", shown(lv, 0, R.id.customer_inventory_list_all_inv));
        assertEquals(total(a, 4.8), text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void amountScheduleBySpinnerWithSearch() {
        AmountScheduleActivity a = open(AmountScheduleActivity.class);
        Spinner spinner = a.findViewById(R.id.spinner);
        // The two spinner entries each select a different plan; the list loads after opening
        // without further action, hence the wait for two rows.
        assertEquals(2, spinner.getCount());
        ListView lv = list(a, R.id.lvAmountSchedule);
        waitFor(() -> count(lv) == 2);
        assertEquals(2, count(lv));
        assertEquals("20.0", shown(lv, 0, R.id.amount_schedule_list_done_amount));
        assertEquals("480.0", shown(lv, 0, R.id.amount_schedule_list_diff));
        search(a, "შოკ");
        assertEquals(1, count(lv));
        search(a, "");
        assertEquals(2, count(lv));
        pick(spinner, 1);
        // After picking entry 1, the list is fetched again, and row 0 then shows a planned amount
        // of 5000.0.
        assertEquals("5000.0", shown(list(a, R.id.lvAmountSchedule), 0, R.id.amount_schedule_list_amount));
    }

    @Test
    public void supervisorRestsByAddressPickAndPrint() {
        SupervisorDistrRestByAddressActivity a = open(SupervisorDistrRestByAddressActivity.class);
        Spinner spinner = a.findViewById(R.id.spinnerStaff);
        // The three staff entries leave the list without an adapter until one is picked. Entry 2
        // yields one address, and entry 1 yields three.
        assertEquals(3, spinner.getCount());
        assertNull(list(a, R.id.lv).getAdapter());
        pick(spinner, 2);
        assertEquals(1, count(list(a, R.id.lv)));
        pick(spinner, 1);
        ListView lv = list(a, R.id.lv);
        assertEquals(3, count(lv));
        assertEquals("თბილისი, პეკინის 12", shown(lv, 0, R.id.address));
        String html = print(a);
        assertTrue(html, html.contains("204567891") && html.contains("222.40"));
    }

    @Test
    public void supervisorRestsOnBoardWithSearch() {
        SupervisorDistrRestActivity a = open(SupervisorDistrRestActivity.class);
        search(a, "boTli");
        // A search before any staff pick must leave the adapter null, so the screen filters only a
        // list it has loaded.
        assertNull(list(a, R.id.lv).getAdapter());
        pick(a.findViewById(R.id.spinnerStaff), 1);
        ListView lv = list(a, R.id.lv);
        assertEquals(4, count(lv));
        // Total is hand-built because this screen shows one decimal; the filtered total follows
        // the single matching row (40.0).
        assertEquals(a.getString(R.string.grid_full_sum_title) + " 152.0", text(a, R.id.txt_OperFullSum));
        search(a, "boTli");
        assertEquals(1, count(lv));
        assertEquals("40.0", shown(lv, 0, R.id.cust_debt_list_txtAmount));
        assertEquals(a.getString(R.string.grid_full_sum_title) + " 40.0", text(a, R.id.txt_OperFullSum));
        search(a, "");
        assertEquals(4, count(lv));
        assertEquals(a.getString(R.string.grid_full_sum_title) + " 152.0", text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void customersDetailedDebtByDistributorAndDatesPrints() {
        CustomersDetailDebtActivity a = open(CustomersDetailDebtActivity.class);
        // The staff member is picked before the dates, and the rows load once both are set.
        pick(a.findViewById(R.id.spinnerStaff), 1);
        may(a);
        ListView lv = list(a, R.id.lv);
        assertEquals(3, count(lv));
        assertEquals("101.6", shown(lv, 0, R.id.paid));
        // This screen labels its total with saboloo_nashti instead of the sum title and shows two
        // decimals.
        assertEquals(a.getString(R.string.saboloo_nashti) + " 222.40", text(a, R.id.txt_OperFullSum));
        String html = print(a);
        assertTrue(html, html.contains("258.4") && html.contains("222.40") && html.contains("გიორგი მელაძე"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void returnOrderStartsAReturn() {
        // Order id "3" has one return row; id "4" at the end of the test has none.
        OrderReturnsActivity a = open(OrderReturnsActivity.class, new Intent().putExtra("id", "3"));
        ListView lv = list(a, R.id.lvProductRestFinal);
        assertEquals(1, count(lv));
        assertEquals("შპს ნიკორა", shown(lv, 0, R.id.txt_prod_final_rest_name));
        choose(lv, 0, R.string.dabruneba);
        settle();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomerReturnActivity.class.getName(), started.getComponent().getClassName());
        // The return screen gets an int id and customer_id and a serializable list of product
        // maps; an Integer product id of 3 is expected.
        assertEquals(9, started.getIntExtra("id", 0));
        assertEquals(1, started.getIntExtra("customer_id", 0));
        List<Map<String, Object>> products = (List<Map<String, Object>>) started.getSerializableExtra("products");
        assertEquals(3, products.get(0).get("id"));
        // The return screen needs the products of the return store, so returnStore is set and
        // products are synced before it is opened with the captured intent.
        dm.SetParamValue("returnStore", "3");
        assertTrue(new SyncModule(dm, a).SyncProducts());
        CustomerReturnActivity ret = open(CustomerReturnActivity.class, started);
        assertEquals("შპს ნიკორა", text(ret, R.id.txtCustomerName));
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) ret.findViewById(R.id.recyclerViewProductProcess)).getAdapter().getItemCount());
        assertEquals(0, count(list(open(OrderReturnsActivity.class, new Intent().putExtra("id", "4")), R.id.lvProductRestFinal)));
    }

    @Test
    public void movesInRoadViewAndApprove() {
        ApprovingProductMovesActivity a = open(ApprovingProductMovesActivity.class);
        may(a);
        ListView lv = list(a, R.id.lvMoveInRoad);
        assertEquals(1, count(lv));
        assertEquals("ცენტრალური საწყობი", shown(lv, 0, R.id.id_list_cash_in_road_item_cash));
        choose(lv, 0, R.string.datvaliereba);
        // The view action opens a dialog whose product list is filled later, so this waits until
        // its RecyclerView exists.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewProductProcess) != null);
        androidx.recyclerview.widget.RecyclerView products =
                ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewProductProcess);
        assertEquals(1, products.getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();
        choose(lv, 0, R.string.dadastureba);
        // Approval is confirmed through the reloaded row's is_approved flag, which must be Boolean
        // TRUE and not merely non-null.
        waitFor(() -> Boolean.TRUE.equals(((Map<?, ?>) list(a, R.id.lvMoveInRoad).getAdapter().getItem(0)).get("is_approved")));
        // the approved move is now on board
        ProductFinalRestActivity board = open(ProductFinalRestActivity.class,
                new Intent().putExtra("id", "3").putExtra("title", R.string.saqonlis_nashtebi_bortze));
        assertEquals("42.0", shown(list(board, R.id.lvProductRestFinal), 1, R.id.txt_prod_final_rest_amount));
    }

    @Test
    public void staffSalesDetailedWithSearch() {
        ReportStaffSalesDetaledActivity a = open(ReportStaffSalesDetaledActivity.class);
        may(a);
        ListView lv = list(a, R.id.lv);
        assertEquals(5, count(lv));
        assertEquals(total(a, 94), text(a, R.id.txt_OperFullSum));
        search(a, "ნ");
        // A single letter still matches all five rows; the full name narrows them to two, and the
        // total drops from 94.00 to 40.00.
        assertEquals(5, count(lv));
        search(a, "ნიკორა");
        assertEquals(2, count(lv));
        assertEquals(total(a, 40), text(a, R.id.txt_OperFullSum));
        search(a, "");
        assertEquals(5, count(lv));
    }

    @Test
    public void cashInRoadApproved() {
        CashInRoadActivity a = open(CashInRoadActivity.class, new Intent().putExtra("id", "1"));
        ListView lv = list(a, R.id.lvCashInRoad);
        assertEquals(1, count(lv));
        assertEquals("50.0", shown(lv, 0, R.id.id_list_cash_in_road_item_amount));
        choose(lv, 0, R.string.dadastureba);
        // The approved amount leaves the list, so the wait ends when no rows remain.
        waitFor(() -> count(list(a, R.id.lvCashInRoad)) == 0);
        CashBookActivity book = open(CashBookActivity.class);
        may(book);
        // 850.00 is the 800.00 that moneyReceivedAndCashDeskReports expects for the same range,
        // plus the 50.0 approved here.
        assertEquals("850.00", text(book, R.id.txtEndAmount));
    }

    @Test
    public void lottoCustomerSalesByCustomerAndSubAccount() {
        LottoCustomerSalesActivity a = open(LottoCustomerSalesActivity.class);
        may(a);
        // A refresh without a customer leaves the list without an adapter.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        assertNull(list(a, R.id.lv).getAdapter());
        pickCustomer(a, 2, "ი/მ ნანა ქავთარაძე");
        Spinner sub = a.findViewById(R.id.spinnerSubAccount);
        assertEquals(View.VISIBLE, sub.getVisibility());
        // Customer 2 has sub accounts, so the spinner shows three entries; after each change, the
        // list updates only on refresh.
        assertEquals(3, sub.getCount());
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        settle();
        ListView lv = list(a, R.id.lv);
        assertEquals(1, count(lv));
        // This screen shows its total with two decimals but builds the label itself.
        assertEquals(a.getString(R.string.grid_full_sum_title) + " 30.00", text(a, R.id.txt_OperFullSum));
        pick(sub, 2);
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        settle();
        assertEquals(0, count(list(a, R.id.lv)));
        // a customer without sub accounts hides the spinner and is asked for whole
        pickCustomer(a, 4, "შპს ფრესკო");
        assertEquals(View.GONE, sub.getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        settle();
        assertEquals(2, count(list(a, R.id.lv)));
    }

    @Test
    public void masterWorkStatistics() {
        MasterSamushaosShesrulebisActivity a = open(MasterSamushaosShesrulebisActivity.class);
        may(a);
        assertEquals("25.0", text(a, R.id.txt_orders_amount));
        assertEquals("222.4", text(a, R.id.txt_customers_debt));
        assertEquals("54.0", text(a, R.id.txt_customers_overdue_debt));
        assertEquals("6", text(a, R.id.txt_products_count));
        assertEquals("3", text(a, R.id.txt_customers_count));
        assertEquals("1", text(a, R.id.txt_under_five_hundread_orders_count));
    }

    @Test
    public void taraRestsFromTheCustomerMenu() {
        dm.SetParamValue("tara", "1");
        dm.SetParamValue("GroupTara", "13");
        // With tara turned on and GroupTara set, the customer row menu offers taras_nashtebi;
        // isCorder is empty here, unlike the "1" that report screens send.
        CustomersActivity customers = open(CustomersActivity.class, new Intent().putExtra("isCorder", ""));
        androidx.recyclerview.widget.RecyclerView rv = customers.findViewById(R.id.recyclerViewCustomers);
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        // RecyclerView creates view holders only after measure and layout, so without these steps
        // findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 2000);
        int row = 0;
        while (((adapters.CustomerListAdapter) rv.getAdapter()).getRowData(row).getId() != 4) row++;
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        clickItem(customers.getString(R.string.taras_nashtebi));
        settle();
        Intent started = shadowOf(customers).getNextStartedActivity();
        assertEquals(TaraRestActivity.class.getName(), started.getComponent().getClassName());

        TaraRestActivity a = open(TaraRestActivity.class, started);
        ListView lv = list(a, R.id.lvTaraRest);
        assertEquals(1, count(lv));
        assertEquals("60.0", shown(lv, 0, R.id.cust_debt_list_txtAmount));
        setDate(a, R.id.txt_CustDebtDate, "2024-05-06");
        // For the earlier date, the same tara item shows 0.0 instead of 60.0.
        assertEquals("0.0", shown(list(a, R.id.lvTaraRest), 0, R.id.cust_debt_list_txtAmount));
    }

    @Test
    public void notPaidOutOpens() {
        // Only checks that the screen opens and has a content view.
        assertTrue(open(NotPaidOutActivity.class).findViewById(android.R.id.content) != null);
    }

    @Test
    public void eachReportSaysSoWhenTheServiceDoesNotAnswer() {
        // With the back office stopped, every listed screen must show the
        // chamotirtva_ver_shesrulda toast after opening.
        stopBackOffice();
        Class<?>[] screens = {CustomersDebtActivity.class, SalesSummaryActivity.class, SummInActivity.class,
                ZeddebulisReestrArctivity.class, TanxisAmogebisReestrActivity.class, SamushaosReestrActivity.class,
                ApprovingProductMovesActivity.class, ReportStaffSalesDetaledActivity.class, CashBookActivity.class,
                MasterSamushaosShesrulebisActivity.class, CashInActivity.class, CashIncomeInvoiceActivity.class,
                CashInRoadActivity.class, OrderReturnsActivity.class, TaraRestActivity.class};
        for (Class<?> screen : screens) {
            // Resetting toasts before each open makes the latest toast belong to this screen.
            ShadowToast.reset();
            @SuppressWarnings("unchecked")
            Activity a = open((Class<Activity>) screen, new Intent().putExtra("id", "1").putExtra("customer_id", 4));
            assertEquals(screen.getSimpleName(), a.getString(R.string.chamotirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
        }
    }
}
