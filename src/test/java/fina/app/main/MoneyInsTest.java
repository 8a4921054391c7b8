/*
 * Exercises the money-in screen (`MoneyInActivity`) and the money-ins list
 * (`MoneyInsListActivity`) against the test back-office service. The `@Before` step loads
 * customers and the company and sets the payment parameters. The helpers then pick a customer
 * through the customers screen, tick open pay documents, enter amounts with the calculator and
 * save with or without sending. Each test checks the `moneyin`, `paydocuments` and `generaldocs`
 * rows, and where the document was sent, what the service reports for the customer afterwards. The
 * `PrintedPage` shadow captures printed HTML in a static field, so it is reset before each test.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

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

import sync.SyncModule;
import testsupport.AppTest;
import testsupport.PrintedPage;

/** Jobs 13-14: the money-ins list and the money-in document, against the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintedPage.class)
public class MoneyInsTest extends AppTest {

    /**
     * Customer names as shown in the customers list. Rows are found by matching this text.
     */
    private static final String FRESCO = "შპს ფრესკო", NIKORA = "შპს ნიკორა";
    private SyncModule sm;

    @Before
    public void loadCustomers() {
        sm = new SyncModule(dm, RuntimeEnvironment.getApplication());
        assertTrue(sm.SyncCustomers());
        assertTrue(sm.SyncCompanyForRS());
        dm.SetParamValue("docPay", "1");
        dm.SetParamValue("cashID", "1");
        dm.SetParamValue("distributorID", "1");
        PrintedPage.html = null;
    }

    /*---------------------------------------- helpers ----------------------------------------*/

    private static String today() {
        // Gives the date part that `uploadSale` prefixes to its time and that the list's date
        // picker is reset to.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    // A second open sale of the customer on the service, sent as the sales list sends one.
    private void uploadSale(int customer, double amount) {
        // Inserts a local sale with the fixed general id 900, so it can be called once per test.
        // `sync_status` 0 marks it unsent, and `SyncSingleProductOut(900)` must report success in
        // element 0 of its result.
        ContentValues v = new ContentValues();
        v.put("_id", 900);
        v.put("tdate", today() + " 08:00");
        v.put("cont_id", customer);
        v.put("sync_status", 0);
        dm.ExecuteInsertSql("generaldocs", v);
        v.clear();
        v.put("general_id", 900);
        v.put("amount", amount);
        dm.ExecuteInsertSql("productsout", v);
        assertEquals(true, sm.SyncSingleProductOut(900)[0]);
    }

    private MoneyInActivity open(Intent intent) {
        return Robolectric.buildActivity(MoneyInActivity.class, intent).setup().get();
    }

    private static Intent fromList() {
        return new Intent(RuntimeEnvironment.getApplication(), MoneyInActivity.class).putExtra("fromlist", "1");
    }

    /**
     * Searches the views depth first for a `TextView` whose text equals `text`, then climbs to the
     * first ancestor with a click listener and clicks it. It returns false while no such row
     * exists yet, which lets `waitFor` retry until a list has loaded.
     */
    private static boolean click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            return v.performClick();
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (click(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    // Through the customers list the screen opens, then back with its result; waits for the debt.
    private void pickCustomer(Activity screen, String name) {
        // The customer button starts the customers screen for a result. That screen is built from
        // the same intent, the named row is clicked once it exists, and its result code and intent
        // are passed back. The debt row becomes visible only after the customer's debt has loaded.
        screen.findViewById(R.id.imageButtonCustomer).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class, started.intent).setup().get();
        waitFor(() -> click(customers.findViewById(R.id.recyclerViewCustomers), name));
        shadowOf(screen).receiveResult(started.intent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
        waitFor(() -> screen.findViewById(R.id.LayoutMoneyInCustomerDebt).getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the calculator by tapping the amount field, then keys the digits as one string; for
     * example, 4, 0 types "40".
     */
    private static void calculator(MoneyInActivity a, int... digits) {
        a.findViewById(R.id.txtMoneyIn).performClick();
        StringBuilder keys = new StringBuilder();
        for (int d : digits) keys.append(d);
        calculator(keys.toString());
    }

    /**
     * `populateItems` lays the rows out so `getChildAt` works. Position 0 is not a document:
     * counts subtract one and document rows start at child 1.
     */
    private static ListView payDocs(MoneyInActivity a) {
        ListView list = a.findViewById(R.id.lvPayDocs);
        shadowOf(list).populateItems();
        return list;
    }

    // Save button, then "send now?": yes saves and sends, no only saves.
    private static void save(MoneyInActivity a, boolean send) {
        // Waiting for `isFinishing` ensures the save, and the send when chosen, completed before
        // the database is read.
        a.findViewById(R.id.btnMoneyInSaveUpdate).performClick();
        lastAlert().getButton(send ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(a::isFinishing);
    }

    private String moneyIn(int generalId, String column) {
        return dm.GetStringValue("select " + column + " from moneyin where general_id=?", new String[]{String.valueOf(generalId)});
    }

    /**
     * Relies on the newest money-in having the largest general id.
     */
    private int lastGeneralId() {
        return dm.GetIntegerValue("select max(general_id) from moneyin", new String[]{});
    }

    /*------------------------------------------ jobs ------------------------------------------*/

    @Test
    public void moneyInPaysTickedDocumentsWithCommentAndCorrectionAndIsSent() {
        // With customer 4's two open sales of 24 and 30, paying 40 covers the first: 40 − 24 = 16
        // goes to the second, leaving 30 − 16 = 14 open on the service.
        uploadSale(4, 30);
        MoneyInActivity a = open(fromList());
        pickCustomer(a, FRESCO);

        // start -40, sales 24 and 30, money-in 50: an overpayment of 36
        assertEquals(a.getString(R.string.zedmetoba), ((TextView) a.findViewById(R.id.txtMoneyInCustDebt_Tilte)).getText().toString());
        assertEquals("36.0 " + a.getString(R.string.lari), ((TextView) a.findViewById(R.id.txtMoneyInCustDebt)).getText().toString());
        ListView docs = payDocs(a);
        // Two open documents, the existing sale and the one just uploaded.
        assertEquals(2, docs.getAdapter().getCount() - 1);
        docs.getChildAt(1).performClick();
        docs.getChildAt(2).performClick();
        calculator(a, 4, 0);
        assertEquals("40 " + a.getString(R.string.lari), ((TextView) a.findViewById(R.id.txtMoneyIn)).getText().toString());
        // The switch is saved as `debt_correction` "1".
        a.findViewById(R.id.switchDebtCorrection).performClick();
        // The comment is entered in an alert opened from the options menu and kept only after its
        // positive button.
        shadowOf(a).clickMenuItem(R.id.out_comment);
        editText(lastAlert().getWindow().getDecorView()).setText("ორი ზედნადებით");
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        save(a, true);

        int id = lastGeneralId();
        assertEquals("40", moneyIn(id, "amount"));
        assertEquals("1", moneyIn(id, "debt_correction"));
        assertEquals("ორი ზედნადებით", moneyIn(id, "comment"));
        // Saving with "yes" sends the document, so its `sync_status` becomes 1.
        assertEquals(1, dm.GetIntegerValue("select sync_status from generaldocs where _id=?", new String[]{String.valueOf(id)}));
        // The amounts written to `paydocuments` add up to the money-in amount, 40.
        assertEquals(40.0, dm.getDoubleValue("select sum(amount) from paydocuments where general_id=?", new String[]{String.valueOf(id)}), 0.001);
        // the service now has the first sale paid and 14 left on the second
        ArrayList<HashMap<String, Object>> open = sm.GetPayDocuments(4);
        assertEquals(1, open.size());
        assertEquals(14.0, ((Number) open.get(0).get("rest")).doubleValue(), 0.001);
    }

    @Test
    public void saveAsksForTheCustomerThenForTheAmount() {
        MoneyInActivity a = open(fromList());
        // With no customer yet, the save button only shows a toast. After a customer is picked and
        // still no amount entered, it shows a second toast and saves nothing.
        a.findViewById(R.id.btnMoneyInSaveUpdate).performClick();
        assertEquals(a.getString(R.string.myidveli_ar_aris_archeuli), ShadowToast.getTextOfLatestToast());
        pickCustomer(a, NIKORA);
        // no amount entered: the calculator was never opened
        a.findViewById(R.id.btnMoneyInSaveUpdate).performClick();
        assertEquals(a.getString(R.string.airchiet_tanxa), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(0, dm.GetIntegerValue("select count(*) from moneyin", new String[]{}));
    }

    @Test
    public void savedMoneyInOpensWithItsPaidDocumentsAndUpdates() {
        MoneyInActivity a = open(fromList());
        pickCustomer(a, FRESCO);
        // Ticks the first open document, then pays 15 and saves without sending, so `sync_status`
        // stays 0.
        payDocs(a).getChildAt(1).performClick();
        calculator(a, 1, 5);
        save(a, false);
        int id = lastGeneralId();
        assertEquals(0, dm.GetIntegerValue("select sync_status from generaldocs where _id=?", new String[]{String.valueOf(id)}));

        // Passing `general_id` as a long opens the saved document for editing, and the button text
        // switches to the update label.
        MoneyInActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), MoneyInActivity.class).putExtra("general_id", (long) id));
        ListView docs = payDocs(edit);
        assertEquals(1, docs.getAdapter().getCount() - 1);
        // The paid document shows the 15.0 paid on it.
        assertEquals("15.0", ((TextView) docs.getChildAt(1).findViewById(R.id.pay_doc_list_txtRest)).getText().toString());
        TextView button = edit.findViewById(R.id.btnMoneyInSaveUpdate);
        assertEquals(edit.getString(R.string.ganaxleba), button.getText().toString());
        edit.findViewById(R.id.txtMoneyIn).performClick();
        calculator("20.5");                                       // the point key of the money calculator
        // The update finishes the screen at once with no send question. The amount becomes 20.5
        // while the paid documents still add up to 15.
        button.performClick();
        assertTrue(edit.isFinishing());
        assertEquals("20.5", moneyIn(id, "amount"));
        assertEquals(15.0, dm.getDoubleValue("select sum(amount) from paydocuments where general_id=?", new String[]{String.valueOf(id)}), 0.001);
    }

    @Test
    public void opensPrefilledFromAnInventoryOrALottoRealization() {
        // With `curCust` set to 1, the screen opens on that customer, here NIKORA, and takes the
        // "amount" extra, 12.5, as its amount.
        dm.SetParamValue("curCust", "1");
        MoneyInActivity a = open(new Intent(RuntimeEnvironment.getApplication(), MoneyInActivity.class).putExtra("amount", 12.5));
        waitFor(() -> a.findViewById(R.id.LayoutMoneyInCustomerDebt).getVisibility() == View.VISIBLE);
        assertEquals(NIKORA, ((TextView) a.findViewById(R.id.txtCustomerName)).getText().toString());
        assertEquals(a.getString(R.string.cust_debt), ((TextView) a.findViewById(R.id.txtMoneyInCustDebt_Tilte)).getText().toString());
        save(a, false);
        assertEquals("12.5", moneyIn(lastGeneralId(), "amount"));

        // an inventory with nothing due opens with no amount
        MoneyInActivity none = open(new Intent(RuntimeEnvironment.getApplication(), MoneyInActivity.class).putExtra("amount", 0.0));
        none.findViewById(R.id.btnMoneyInSaveUpdate).performClick();
        assertEquals(none.getString(R.string.airchiet_tanxa), ShadowToast.getTextOfLatestToast());

        // a lotto realization opens with no current customer (else two customers' documents load at once)
        dm.SetParamValue("curCust", "");
        // The "dataInventory" map gives the customer id 2 and the amount 30.0. The saved
        // document's `cont_id` shows the customer came from the map.
        HashMap<String, Object> lotto = new HashMap<>();
        lotto.put("id", 2);
        lotto.put("amount", 30.0);
        MoneyInActivity l = open(new Intent(RuntimeEnvironment.getApplication(), MoneyInActivity.class).putExtra("dataInventory", lotto));
        waitFor(() -> l.findViewById(R.id.LayoutMoneyInCustomerDebt).getVisibility() == View.VISIBLE
                && payDocs(l).getAdapter() != null);
        assertEquals("ი/მ ნანა ქავთარაძე", ((TextView) l.findViewById(R.id.txtCustomerName)).getText().toString());
        assertEquals(1, payDocs(l).getAdapter().getCount() - 1);
        save(l, false);
        assertEquals("2", dm.GetStringValue("select cont_id from generaldocs where _id=?", new String[]{String.valueOf(lastGeneralId())}));
        assertEquals("30", moneyIn(lastGeneralId(), "amount"));
    }

    @Test
    public void aNewSaleOpensTheMoneyInOnlyWhenMonInIsOn() {
        // Runs the same flow for MonIn "1" and "0". After the sale editor returns `RESULT_OK`, the
        // list starts `MoneyInActivity` with no extras only when MonIn is "1".
        for (String monIn : new String[]{"1", "0"}) {
            dm.SetParamValue("MonIn", monIn);
            ProductOutsListActivity sales = Robolectric.buildActivity(ProductOutsListActivity.class).setup().get();
            sales.findViewById(R.id.btn_add).performClick();
            Intent editor = shadowOf(sales).getNextStartedActivity();
            assertEquals(ProductOutActivity.class.getName(), editor.getComponent().getClassName());
            shadowOf(sales).receiveResult(editor, Activity.RESULT_OK, new Intent());
            Intent next = shadowOf(sales).getNextStartedActivity();
            if (monIn.equals("1")) {
                assertEquals(MoneyInActivity.class.getName(), next.getComponent().getClassName());
                assertNull(next.getExtras());
            } else {
                assertNull(next);
            }
        }
    }

    @Test
    public void debtCorrectionOnlyForItsTwoCompanies() {
        // The debt-correction switch shows while `company_rs` holds the company synced in
        // `@Before`, and hides once that table is emptied.
        assertEquals(View.VISIBLE, open(fromList()).findViewById(R.id.switchDebtCorrection).getVisibility());
        dm.DeleteTableData("company_rs");
        assertEquals(View.GONE, open(fromList()).findViewById(R.id.switchDebtCorrection).getVisibility());
    }

    /*------------------------------------------ list ------------------------------------------*/

    private void addFromList(MoneyInsListActivity list, String customer, int... digits) {
        // Adds one money-in through the list's add button. A first document is ticked only when
        // the pay-document list has an adapter, then the money-in is saved unsent and its result
        // is returned to the list.
        list.findViewById(R.id.btn_add).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        MoneyInActivity a = open(started.intent);
        pickCustomer(a, customer);
        if (((ListView) a.findViewById(R.id.lvPayDocs)).getAdapter() != null)
            payDocs(a).getChildAt(1).performClick();
        calculator(a, digits);
        save(a, false);
        shadowOf(list).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    private static int rows(MoneyInsListActivity list) {
        return ((RecyclerView) list.findViewById(R.id.recyclerViewMoneyIns)).getAdapter().getItemCount();
    }

    // Taps the customer's row and picks the entry of the row menu.
    private static void rowMenu(MoneyInsListActivity list, String customer, int entry) {
        // Opens the row menu of the named customer's money-in and clicks the entry whose text
        // matches the given string id. It throws when no entry matches.
        waitFor(() -> click(list.findViewById(R.id.recyclerViewMoneyIns), customer));
        AlertDialog menu = lastAlert();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (list.getString(entry).contentEquals((CharSequence) items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no entry " + list.getString(entry));
    }

    /**
     * The month is zero-based as in `DatePickerDialog`, so 0 is January, and the caller subtracts
     * 1 from today's month.
     */
    private static void pickDay(MoneyInsListActivity list, int year, int month, int day) {
        shadowOf(list).clickMenuItem(R.id.action_operation_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The customer's money-in status, found by joining on the customer name.
     */
    private int status(String customer) {
        return dm.GetIntegerValue("select t0.sync_status from generaldocs t0 inner join customers t2 on t2._id=t0.cont_id"
                + " inner join moneyin t1 on t1.general_id=t0._id where t2.name=?", new String[]{customer});
    }

    @Test
    public void listShowsTheDayWithItsTotalSendsPrintsAndDeletes() throws Exception {
        // `operDelete` "1" enables the delete entry used at the end.
        dm.SetParamValue("operDelete", "1");
        MoneyInsListActivity list = Robolectric.buildActivity(MoneyInsListActivity.class).setup().get();
        addFromList(list, NIKORA, 1, 0, 0);
        addFromList(list, FRESCO, 2, 5);
        waitFor(() -> rows(list) == 2);
        TextView sum = list.findViewById(R.id.txt_OperFullSum);
        // 100 for NIKORA plus 25 for FRESCO gives the day total 125.00.
        assertEquals(list.getString(R.string.grid_full_sum_title_2) + " 125.00", sum.getText().toString());

        // A day with no money-ins empties the list and resets the total to 0.00. Picking today
        // again brings both rows back.
        pickDay(list, 2020, 0, 1);
        waitFor(() -> rows(list) == 0);
        assertEquals(list.getString(R.string.grid_full_sum_title_2) + " 0.00", sum.getText().toString());
        String[] day = today().split("-");
        pickDay(list, Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
        waitFor(() -> rows(list) == 2);

        // the service is down: the money-in stays unsent
        stopBackOffice();
        rowMenu(list, NIKORA, R.string.gagzavna);
        waitFor(() -> list.getString(R.string.atvirtva_ver_shesrulda).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, status(NIKORA));
        startBackOffice();
        // After the restart, a new `SyncModule` reads NIKORA's debt on the service before the
        // send. The send then lowers it by exactly the 100 paid.
        sm = new SyncModule(dm, list);
        String before = sm.getCustomerDebt(1);
        rowMenu(list, NIKORA, R.string.gagzavna);
        waitFor(() -> status(NIKORA) == 1);
        assertEquals(list.getString(R.string.atvirtva_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals(Double.parseDouble(before) - 100, Double.parseDouble(sm.getCustomerDebt(1)), 0.001);

        // The print entry's HTML is captured by the `PrintedPage` shadow and holds the customer,
        // the company name and the amount.
        rowMenu(list, NIKORA, R.string.salaros_shemosavlis_orderi);
        assertTrue(PrintedPage.html.contains(NIKORA));
        assertTrue(PrintedPage.html.contains("შპს სატესტო კომპანია"));
        assertTrue(PrintedPage.html.contains("100.00"));

        // The view entry opens the money-in with its save button invisible.
        rowMenu(list, NIKORA, R.string.datvaliereba);
        MoneyInActivity view = open(shadowOf(list).getNextStartedActivityForResult().intent);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.btnMoneyInSaveUpdate).getVisibility());

        // Confirming this entry removes FRESCO's money-in and its paid documents. No
        // `paydocuments` rows remain, so NIKORA's money-in carried none.
        rowMenu(list, FRESCO, R.string.cashla);
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list) == 1);
        assertEquals(1, dm.GetIntegerValue("select count(*) from moneyin", new String[]{}));
        assertEquals(0, dm.GetIntegerValue("select count(*) from paydocuments", new String[]{}));
    }
}
