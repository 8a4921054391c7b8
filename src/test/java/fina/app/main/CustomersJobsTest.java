/*
 * Drives the customer list screen and the customer cycle screen under Robolectric, after customers
 * are downloaded through SyncModule from the local back-office server whose port the base class
 * holds. The helpers lay out a RecyclerView at a fixed phone size so its rows exist, tap rows,
 * pick labelled entries from the latest list dialog, and read customers back from the server over
 * HTTP. Each test opens a screen and acts on it through taps, menu items, the search box or
 * dialogs. It then waits for asynchronous loads before checking adapters, toasts, started intents,
 * local tables through dm, or server data. The cycle tests depend on the dates and amounts served
 * for customer 1 and on the start date picked.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOfficeServer;
import fina.app.reports.TaraRestActivity;
import sync.SyncModule;
import testsupport.AppTest;

/** Customers (job 22) and the customer cycle (job 23), run against the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomersJobsTest extends AppTest {

    @Before
    public void downloadCustomers() {
        // The distributor id is set before syncing. The assertion on SyncCustomers' result makes a
        // test fail here when the download does not succeed, so each test body starts with the
        // customers table filled.
        dm.SetParamValue("distributorID", "1");
        assertTrue(new SyncModule(dm, RuntimeEnvironment.getApplication()).SyncCustomers());
    }

    /**
     * The tests pass "1" as isCorder to pick a customer and "" to get the row menu. This returns
     * only once the adapter holds rows, so a screen whose starting list is empty cannot be opened
     * this way.
     */
    private CustomersActivity open(String isCorder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomersActivity.class).putExtra("isCorder", isCorder);
        CustomersActivity activity = Robolectric.buildActivity(CustomersActivity.class, intent).setup().get();
        waitFor(() -> customers(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    private static RecyclerView customers(Activity activity) {
        return activity.findViewById(R.id.recyclerViewCustomers);
    }

    /** Row {@code position} of a list laid out as on a phone screen. */
    static View row(RecyclerView list, int position) {
        // Without an exact measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null. A height of 4000 pixels leaves room for
        // every row these tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(RecyclerView list, int position) {
        row(list, position).performClick();
    }

    static String rowText(RecyclerView list, int position, int textId) {
        return ((TextView) row(list, position).findViewById(textId)).getText().toString();
    }

    /** Types into the screen's search box (the toolbar's SearchView). */
    static void type(Activity activity, String text) {
        // The query is set without submitting it, so only text-change handling reacts. The
        // SearchView is looked up by type in the decor view because it sits in the toolbar.
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery(text, false);
    }

    /** Taps the item with this label in the latest list dialog. */
    static void chooseItem(String label) {
        // Assumes the most recent dialog is an AlertDialog with a list, so it must be called right
        // after the tap that opens the menu. Labels are compared with toString of each adapter
        // item.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(label)) {
                // The view argument can be null here; the position and id passed are both the row
                // index.
                items.performItemClick(null, i, i);
                return;
            }
        // An absent label fails the test at once, rather than leaving the menu open for a later
        // assertion to fail less clearly.
        throw new AssertionError("no menu item " + label);
    }

    /**
     * Each call fetches the whole customer list afresh from the server's GetCustomers endpoint, so
     * it reflects what the app has sent so far. Returns null when no customer carries the id.
     */
    private static JsonNode serverCustomer(int port, int id) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/GetCustomers/param=none/x").openStream()) {
            for (JsonNode c : new ObjectMapper().readTree(in).get("customers"))
                if (c.get("id").asInt() == id) return c;
        }
        return null;
    }

    @Test
    public void groupsAndSearchNarrowTheList() {
        dm.SetParamValue("showCustomerGroups", "1");
        // The screen is built directly instead of through open, because open waits for at least
        // one customer and the starting group 5 shows none.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomersActivity.class).putExtra("isCorder", "");
        CustomersActivity activity = Robolectric.buildActivity(CustomersActivity.class, intent).setup().get();
        RecyclerView groups = activity.findViewById(R.id.recyclerViewCustomerGroups);
        // starts in group 5: its child group 1 and the "..." step up to group 2
        assertEquals(2, groups.getAdapter().getItemCount());
        assertEquals("მაღაზიები", rowText(groups, 0, R.id.txt_group_listName));
        assertEquals("...", rowText(groups, 1, R.id.txt_group_listName));

        // Tapping a group row moves into that group; the next tap relies on row 0 then being
        // "...".
        tapRow(groups, 0);
        waitFor(() -> customers(activity).getAdapter().getItemCount() == 3);
        assertEquals("ი/მ ნანა ქავთარაძე", rowText(customers(activity), 0, R.id.id_list_customers_item_name));
        tapRow(groups, 0); // "..." back to group 5
        waitFor(() -> customers(activity).getAdapter().getItemCount() == 0);
        tapRow(groups, 1); // "..." up to the top group 2, which has no step up
        assertEquals(1, groups.getAdapter().getItemCount());
        assertEquals("საცალო ქსელი", rowText(groups, 0, R.id.txt_group_listName));
        waitFor(() -> customers(activity).getAdapter().getItemCount() == 1);
        assertEquals("შპს გემრიელი", rowText(customers(activity), 0, R.id.id_list_customers_item_name));

        // While text is in the search box the group list is hidden.
        type(activity, "ფრესკო");
        waitFor(() -> customers(activity).getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, groups.getVisibility());
        assertEquals("206789012", rowText(customers(activity), 0, R.id.id_list_customers_item_code));
        type(activity, "O'Neil"); // a quote in the text, and no such customer
        waitFor(() -> customers(activity).getAdapter().getItemCount() == 0);
        // Clearing the text brings the group list back.
        type(activity, "");
        assertEquals(View.VISIBLE, groups.getVisibility());
    }

    @Test
    public void pickingACustomerReturnsIdAndName() {
        CustomersActivity activity = open("1");
        assertEquals(4, customers(activity).getAdapter().getItemCount());
        // Row 2 is customer 1. With isCorder "1" a tap finishes the screen with RESULT_OK instead
        // of showing the menu.
        tapRow(customers(activity), 2);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The id comes back as a string extra, not an int.
        assertEquals("1", shadowOf(activity).getResultIntent().getStringExtra("c_id"));
        assertEquals("შპს ნიკორა", shadowOf(activity).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void contextMenuActivatesShowsInfoWithDebtOpensCycleAndTaraAndMarksVisit() {
        // Both params are set before the screen opens, because the visit and tara entries chosen
        // below are expected in the row menu.
        dm.SetParamValue("custVisit", "1");
        dm.SetParamValue("tara", "1");
        CustomersActivity activity = open("");
        tapRow(customers(activity), 2); // შპს ნიკორა, customer 1
        // Choosing the R.string.aqtivacia entry stores the customer's id as the curCust param.
        chooseItem(activity.getString(R.string.aqtivacia));
        assertEquals("1", dm.GetParamValue("curCust"));

        // Every action taps the row again so that chooseItem reads a fresh menu as the latest
        // dialog.
        tapRow(customers(activity), 2);
        chooseItem(activity.getString(R.string.informacia));
        // The details dialog is reached through its name field. getRootView then gives the
        // dialog's whole view, so the other fields can be found beside it.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.txtCustomerDetails_name);
        View details = info.getRootView();
        assertEquals("შპს ნიკორა", ((TextView) info).getText().toString());
        assertEquals("1000", ((TextView) details.findViewById(R.id.txtCustomerDetails_limit)).getText().toString());
        // 320 opening + 40 sold - 100 paid - 1.6 returned
        assertEquals("258.4 ლარი", ((TextView) details.findViewById(R.id.txtCustomerDetails_debt)).getText().toString());
        assertEquals(activity.getString(R.string.cust_debt), ((TextView) details.findViewById(R.id.txtCustomerDetails_debtTitle)).getText().toString());

        tapRow(customers(activity), 2);
        chooseItem(activity.getString(R.string.brunva));
        // getNextStartedActivity consumes the recorded intent, so the intent checked next is the
        // one started by the later tara choice.
        Intent cycle = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerCycleActivity.class.getName(), cycle.getComponent().getClassName());
        assertEquals(1, cycle.getIntExtra("customer_id", 0));
        tapRow(customers(activity), 2);
        chooseItem(activity.getString(R.string.taras_nashtebi));
        Intent tara = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaraRestActivity.class.getName(), tara.getComponent().getClassName());
        assertEquals(1, tara.getIntExtra("customer_id", 0));

        tapRow(customers(activity), 3);
        chooseItem(activity.getString(R.string.vizitis_shesruleba));
        // Row 3 is customer 4. The visit choice adds one customervisits row for it, counted
        // straight from the local database.
        assertEquals(1, dm.GetIntegerValue("select count(*) from customervisits where customer_id=4", null));
    }

    @Test
    public void addCustomerTakesNameFromTaxCodeSendsItAndReloads() {
        CustomersActivity activity = open("");
        // clickMenuItem fires the toolbar action as if it were tapped, and the form opens as the
        // latest dialog.
        shadowOf(activity).clickMenuItem(R.id.action_customer_new);
        Dialog form = ShadowDialog.getLatestDialog();
        EditText code = form.findViewById(R.id.editTxt_CustomerCode);
        EditText name = form.findViewById(R.id.editTxt_CustomerName);

        // a code of a wrong length looks nothing up, and a form with no name is not sent
        code.setText("20632210");
        // An eight-digit code makes the lookup do nothing, and saving with an empty name keeps the
        // form open, as the following checks show.
        form.findViewById(R.id.img_view_CustomerCodeFind).performClick();
        form.findViewById(R.id.buttonSaveCustomer).performClick();
        assertTrue(form.isShowing());
        assertEquals("", name.getText().toString());

        code.setText("206322102");
        form.findViewById(R.id.img_view_CustomerCodeFind).performClick();
        // The lookup with the nine-digit code is asynchronous, so the name field is polled until
        // the service's name lands in it.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("შპს ახალი ბაზარი", name.getText().toString());
        ((EditText) form.findViewById(R.id.editTxt_CustomerAddress)).setText("ბათუმი, გორგასლის 5");
        form.findViewById(R.id.buttonSaveCustomer).performClick();
        assertFalse(form.isShowing());

        // After a successful save the list reloads with the new customer as its fifth row. The
        // address typed on the form is stored in the local customers table.
        waitFor(() -> customers(activity).getAdapter().getItemCount() == 5);
        assertEquals(activity.getString(R.string.myidveli_daemata), ShadowToast.getTextOfLatestToast());
        assertEquals("ბათუმი, გორგასლის 5", dm.GetStringValue("select address from customers where code='206322102'", null));

        // the same tax code again: the service's refusal is shown and nothing is added
        shadowOf(activity).clickMenuItem(R.id.action_customer_new);
        // This time the name is typed rather than looked up. The refusal is matched by a fragment
        // of the toast text.
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.editTxt_CustomerCode)).setText("206322102");
        ((EditText) again.findViewById(R.id.editTxt_CustomerName)).setText("ორმაგი");
        again.findViewById(R.id.buttonSaveCustomer).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("უკვე არსებობს"));
        // Five local rows confirm that the refused customer was not inserted.
        assertEquals(5, dm.GetIntegerValue("select count(*) from customers", null));
    }

    @Test
    public void gpsSendsThePositionOnceLocationIsAllowed() throws Exception {
        CustomersActivity activity = open("");
        int fresko = 3; // შპს ფრესკო, customer 4, is the last row

        // no location permission yet: the app asks for it and sends nothing
        tapRow(customers(activity), fresko);
        chooseItem("GPS");
        // Request code 1 is the code the screen uses when asking for location. Granting the
        // permission afterwards through the shadow application lets the next GPS choice go ahead.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the device has no position yet: nothing is sent
        tapRow(customers(activity), fresko);
        chooseItem("GPS");
        // Work posted to the main looper runs before the server is checked, so a send that did
        // happen would show up.
        ShadowLooper.idleMainLooper();
        assertNull(serverCustomer(port, 4).get("latitude"));

        // Customer 4 gets a position first. Sending one for customer 2 afterwards, then re-reading
        // customer 4, shows that each send touches only its own customer.
        sendGps(activity, fresko, 4, 41.7151, 44.8271);
        sendGps(activity, 0, 2, 42.2679, 42.6946); // ი/მ ნანა ქავთარაძე, customer 2, is the first row
        assertEquals(41.7151, serverCustomer(port, 4).get("latitude").asDouble(), 1e-9);
    }

    /**
     * Feeds a simulated fix to the shadow LocationManager, taps the row and chooses GPS. It then
     * polls the server until the customer has a latitude and compares both coordinates within
     * 1e-9.
     */
    private void sendGps(CustomersActivity activity, int row, int customerId, double latitude, double longitude) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current time, so it carries a present-day timestamp rather
        // than zero.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        tapRow(customers(activity), row);
        chooseItem("GPS");
        waitFor(() -> {
            try {
                return serverCustomer(port, customerId).get("latitude") != null;
            } catch (Exception e) {
                // The lambda passed to waitFor cannot throw a checked exception, so the I/O
                // failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        assertEquals(latitude, serverCustomer(port, customerId).get("latitude").asDouble(), 1e-9);
        assertEquals(longitude, serverCustomer(port, customerId).get("longitude").asDouble(), 1e-9);
    }

    /**
     * Opens the cycle screen for one customer. Unlike open it does not wait, so callers wait for
     * the list adapter themselves.
     */
    private CustomerCycleActivity openCycle(int customerId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerCycleActivity.class).putExtra("customer_id", customerId);
        return Robolectric.buildActivity(CustomerCycleActivity.class, intent).setup().get();
    }

    /**
     * Months are zero-based for DatePickerDialog.updateDate, so (2024, 4, 1) is 1 May 2024, shown
     * as 2024-05-01. Idling the main looper lets the positive button's date handling run before
     * the caller waits on the list.
     */
    private static void pickStartDate(CustomerCycleActivity activity, int year, int month, int day) {
        activity.findViewById(R.id.edit_txt_StartDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cycleShowsTheRangeOpensTheLocalDocumentAndAnOperationsProducts() {
        // the money-in the service holds as its document 2, as saved on this device, after
        // another customer's money-in of the same amount and date
        ContentValues values = new ContentValues();
        // Documents 5 and 7 share a date and an amount, but only 7 belongs to customer 1 (cont_id
        // 1). The cycle row must therefore be matched to the local document by customer as well.
        for (int doc : new int[]{5, 7}) {
            values.put("_id", doc);
            values.put("tdate", "2024-05-03 12:00");
            values.put("cont_id", doc == 7 ? 1 : 2);
            values.put("sync_status", 1);
            dm.ExecuteInsertSql("generaldocs", values);
            // Clearing between inserts keeps the generaldocs columns out of the moneyin row, and
            // the moneyin columns out of the next generaldocs row.
            values.clear();
            values.put("_id", doc);
            values.put("general_id", doc);
            values.put("amount", 100);
            dm.ExecuteInsertSql("moneyin", values);
            values.clear();
        }

        dm.SetParamValue("lang", "1"); // English screens, Georgian purposes from the service
        CustomerCycleActivity activity = openCycle(1);
        ListView list = activity.findViewById(R.id.lvCustomerCycle);
        waitFor(() -> list.getAdapter() != null);
        // With no start date picked, the default range holds no operations for customer 1.
        assertEquals(0, list.getAdapter().getCount()); // nothing in the last month

        pickStartDate(activity, 2024, 4, 1);
        assertEquals("2024-05-01", ((TextView) activity.findViewById(R.id.edit_txt_StartDate)).getText().toString());
        // From 2024-05-01 the range holds three operations: row 0 is the sale and row 1 is the
        // money-in. The opening balance is 320.00 and the closing balance is 258.40.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("320.00", ((TextView) activity.findViewById(R.id.txt_StartAmount)).getText().toString().trim());
        assertEquals("258.40", ((TextView) activity.findViewById(R.id.txtEndAmount)).getText().toString().trim());
        assertEquals("თანხები", ((Map<?, ?>) list.getAdapter().getItem(1)).get("purpose"));

        list.performItemClick(null, 1, 1);
        chooseItem(activity.getString(R.string.operation));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoneyInActivity.class.getName(), opened.getComponent().getClassName());
        // general_id 7, not 5, is the money-in saved for customer 1.
        assertEquals(7, opened.getIntExtra("general_id", 0));

        // the sale has no local copy: nothing opens
        list.performItemClick(null, 0, 0);
        chooseItem(activity.getString(R.string.operation));
        // The sale has no local copy, so no activity is started and the queue of started intents
        // stays empty.
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.performItemClick(null, 0, 0);
        chooseItem(activity.getString(R.string.shetanili_saqoneli));
        // The products dialog fills after a download. The test waits until its list view exists,
        // then expects two lines.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewProductProcess) != null);
        RecyclerView lines = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewProductProcess);
        assertEquals(2, lines.getAdapter().getItemCount());
        assertEquals("მინერალური წყალი 0.5ლ", rowText(lines, 0, R.id.id_list_process_item_name));
    }

    @Test
    public void cycleReportsAFailedDownloadInsteadOfStopping() {
        CustomerCycleActivity activity = openCycle(1);
        ListView list = activity.findViewById(R.id.lvCustomerCycle);
        waitFor(() -> list.getAdapter() != null);
        pickStartDate(activity, 2024, 4, 1);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // the service stops answering: the sale's products and a new range each report the failure
        BackOfficeServer.stop();
        // The server is stopped through a static call, so every later request in this test goes
        // unanswered.
        String failed = activity.getString(R.string.chamotirtva_ver_shesrulda);
        list.performItemClick(null, 0, 0);
        chooseItem(activity.getString(R.string.shetanili_saqoneli));
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        // Resetting clears the earlier failure toast, so the next wait can only be satisfied by a
        // new toast caused by the changed date.
        ShadowToast.reset();
        pickStartDate(activity, 2024, 4, 2);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The screen still has its list after both failures, showing the activity kept running.
        assertNotNull(activity.findViewById(R.id.lvCustomerCycle));
    }
}
