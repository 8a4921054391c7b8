/*
 * Drives the main menu and the Preferences screen under Robolectric, checking which entries appear
 * and which screen or dialog each one opens. `startMenu` first lets the menu's licence check fail
 * against an address with no listener, so the full menu stays, and only then points `serviceAddr`
 * at the test service. The sync test and the amounts test then run the sync dialog and check the
 * rows it writes. The Preferences tests cover the server dialog, the unique-code lookup through an
 * FTP host, language choice and the rows that open other screens. The state shared between steps
 * is the parameter store `dm`, read back after each action.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backoffice.FtpHost;
import dbgenerator.DataBases;
import fina.app.reports.ReportsMainActivity;
import sync.SyncModule;
import testsupport.AppTest;

/** The main menu, its licence check, the sync dialog and Preferences, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTest {

    // Opens the main menu while no server answers (the licence check leaves the whole menu), then
    // points the params at the stand-in, as the server dialog does after a first start.
    private FinaActivity startMenu() {
        // Port 1 on the loopback address is expected to have no listener, so the licence request
        // fails at once instead of reaching the test service.
        dm.SetParamValue("serviceAddr", "127.0.0.1:1");
        FinaActivity activity = Robolectric.buildActivity(FinaActivity.class).setup().get();
        // The licence check's progress dialog is taken right after setup. Waiting until it hides
        // ensures the check has finished before the address changes, so a late request cannot
        // reach the working port.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        dm.SetParamValue("serviceAddr", "127.0.0.1:" + port);
        return activity;
    }

    /**
     * Each child of the menu adapter is a map whose "title" key holds a string resource id. The
     * cast unboxes it, so a child without that key fails with a null unboxing error.
     */
    private static int title(ExpandableListView lv, int group, int child) {
        return (int) ((Map<?, ?>) lv.getExpandableListAdapter().getChild(group, child)).get("title");
    }

    /**
     * Converts a group/child pair to a packed position and then to a flat list position, which
     * counts group rows as well as child rows. The click is made with a null view and id 0.
     */
    private static void clickEntry(ExpandableListView lv, int group, int child) {
        lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    /**
     * The table name is concatenated into the SQL, so only the fixed names used in these tests are
     * passed. The count comes back as a string and is parsed.
     */
    private int count(String table) {
        return Integer.parseInt(dm.GetStringValue("select count(*) from " + table, new String[]{}));
    }

    @Test
    public void everyMenuEntryOpensItsScreen() {
        // Ten comma-separated flags, all on, so every optional document entry is listed.
        dm.SetParamValue("oper", "1,1,1,1,1,1,1,1,1,1");
        // Stored with surrounding quotes. The assertion on the customer text view shows the menu
        // displays the name without them.
        dm.SetParamValue("DistrName", "\"გიორგი მელაძე\"");
        // Loads the company record, which adds the company-dependent entries to the menu.
        assertTrue(new SyncModule(dm, RuntimeEnvironment.getApplication()).SyncCompanyForRS());
        FinaActivity activity = startMenu();
        ExpandableListView lv = activity.findViewById(R.id.lvMainMenu);

        // Maps each entry title to the screen it must start. The sync entry has no mapping because
        // it opens a dialog instead. 11 + 2 + 4 = 17 entries: 16 mapped screens plus sync.
        Map<Integer, Class<? extends Activity>> screens = new HashMap<>();
        screens.put(R.string.gayidvebi, ProductOutsListActivity.class);
        screens.put(R.string.shekvetebi, CustomerOrdersListActivity.class);
        screens.put(R.string.migebuli_tanxebi, MoneyInsListActivity.class);
        screens.put(R.string.dabrunebebis_sia, CustomerReturnListActivity.class);
        screens.put(R.string.shekvetebi_sawyobshi, StoreOrdersListActivity.class);
        screens.put(R.string.dabrunebis_shekvetebi, ReturnOrdersListActivity.class);
        screens.put(R.string.gadatanebi, ProductMovesListActivity.class);
        screens.put(R.string.distribuciebi, DistributionsListActivity.class);
        screens.put(R.string.myidvelis_agcera, CustomerInventoryListActivity.class);
        screens.put(R.string.momsaxurebebi, ServiceOutListActivity.class);
        screens.put(R.string.sawyobis_agwera, StoreInventoryLottoListActivity.class);
        screens.put(R.string.myidvelebi, CustomersActivity.class);
        screens.put(R.string.sasaqonlo_sia, ProductsListActivity.class);
        screens.put(R.string.parametrebi, PreferencesActivity.class);
        screens.put(R.string.reports, ReportsMainActivity.class);
        screens.put(R.string.operaciebi, OperationsActivity.class);

        // all ten flags and a lotto company code: 11 documents, 2 directories, 4 others
        assertEquals(11, lv.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, lv.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(4, lv.getExpandableListAdapter().getChildrenCount(2));
        // `getNextStartedActivity` removes the intent it returns, so each iteration sees only what
        // its own click started.
        for (int g = 0; g < 3; g++)
            for (int c = 0; c < lv.getExpandableListAdapter().getChildrenCount(g); c++) {
                clickEntry(lv, g, c);
                Intent started = shadowOf(activity).getNextStartedActivity();
                // The sync entry starts no activity and leaves an alert showing.
                if (title(lv, g, c) == R.string.sincronizaia) {
                    assertNull(started);
                    assertTrue(lastAlert().isShowing());
                } else {
                    // An entry with no mapping makes `screens.get` return null, and the test fails
                    // there.
                    assertEquals(screens.get(title(lv, g, c)).getName(), started.getComponent().getClassName());
                }
            }
        // An empty queue after the loop shows that no click started a second screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", dm.GetParamValue("curCust"));
        assertEquals("გიორგი მელაძე", ((TextView) activity.findViewById(R.id.txtCurCustomer)).getText().toString());
        // With a single database the row showing the database name stays hidden; the next test
        // shows it with two.
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutBaseName).getVisibility());
    }

    @Test
    public void defaultFlagsGiveTheShortMenuAndSeveralDatabasesShowTheNameRow() {
        // A second database is what makes `LayoutBaseName` visible.
        new DataBases(RuntimeEnvironment.getApplication()).onAddDataBase("მეორე ბაზა");
        FinaActivity activity = startMenu();
        ExpandableListView lv = activity.findViewById(R.id.lvMainMenu);

        // oper 1,1,1,1,0,... and no company code: sales, orders, money-ins, returns
        assertEquals(4, lv.getExpandableListAdapter().getChildrenCount(0));
        // The fourth document entry is the returns list, so the short menu has no store or lotto
        // entries.
        assertEquals(R.string.dabrunebebis_sia, title(lv, 0, 3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutBaseName).getVisibility());
    }

    @Test
    public void licenceRefusalShowsAndLeavesTheReducedMenu() {
        // No address override here, so the licence check reaches the configured service. The test
        // expects the service to refuse, and the error alert to appear once its message view
        // exists.
        FinaActivity activity = Robolectric.buildActivity(FinaActivity.class).setup().get();
        waitFor(() -> lastAlert().findViewById(android.R.id.message) != null && lastAlert().isShowing());

        TextView message = lastAlert().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("ლიცენზიის შემოწმება"));
        // The neutral button closes the refusal. Idling the main looper runs the menu rebuild it
        // posts.
        lastAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        ExpandableListView lv = activity.findViewById(R.id.lvMainMenu);
        // The refused licence leaves empty document and directory groups and two other entries,
        // Preferences then Operations.
        assertEquals(0, lv.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(0, lv.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(2, lv.getExpandableListAdapter().getChildrenCount(2));
        clickEntry(lv, 2, 0);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickEntry(lv, 2, 1);
        assertEquals(OperationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A refused check stores no licence key.
        assertEquals("", dm.GetParamValue("license_key"));
    }

    @Test
    public void syncRunsEveryChosenTask() {
        // These flags switch on optional sync tasks; with the lotto company they make the dialog
        // list 11 tasks.
        for (String flag : new String[]{"product_images", "SettingsSync", "outsSync", "stocks"})
            dm.SetParamValue(flag, "1");
        dm.SetParamValue("distributorID", "1");
        dm.SetParamValue("user", "3");
        dm.SetParamValue("storeID", "1");
        assertTrue(new SyncModule(dm, RuntimeEnvironment.getApplication()).SyncCompanyForRS()); // a lotto company
        FinaActivity activity = startMenu();
        // In the third group, the first entry is the sync entry in this configuration.
        clickEntry(activity.findViewById(R.id.lvMainMenu), 2, 0);

        ListView tasks = lastAlert().getListView();
        assertEquals(11, tasks.getCount());
        // Clicking each row ticks every task before the positive button starts the run.
        for (int i = 0; i < tasks.getCount(); i++)
            tasks.performItemClick(null, i, i);
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the sync start. The toast appears only after the background
        // work ends, so the test waits for it.
        ShadowLooper.idleMainLooper();
        waitFor(() -> toast() != null);

        assertEquals(activity.getString(R.string.sinqronizacia_shesrulda), toast());
        assertEquals(4, count("customers"));
        assertEquals(4, count("stores")); // storesAll is on by default
        assertEquals(2, count("inventory_stores"));
        assertEquals(6, count("products"));
        // Product 1 gets both its store amount and its bort amount from the stock task, which
        // needs the user and store ids set above.
        assertEquals("500", dm.GetStringValue("select amount from products where _id=1", new String[]{}));
        assertEquals("62", dm.GetStringValue("select bort_amount from products where _id=1", new String[]{}));
        assertTrue(count("productprices") > 0);
        assertEquals(2, count("customerproductsprice"));
        assertEquals(1, count("productimages"));
        assertEquals(3, count("prices")); // the price types current today
        assertEquals(2, count("sales"));
        assertEquals("402050819", dm.getCompanyCode());
        assertEquals("1", dm.GetParamValue("MonIn"));
        assertEquals(2, count("productsout")); // the back office's own sales of distributor 1 on bort 3
        assertEquals(1, count("stocks"));
    }

    @Test
    public void amountsNeedUserAndStoreAndBringSchedules() {
        // The schedule flag adds the schedule task to the dialog.
        dm.SetParamValue("schedule", "1");
        dm.SetParamValue("distributorID", "1");
        FinaActivity activity = startMenu();
        ExpandableListView lv = activity.findViewById(R.id.lvMainMenu);

        clickEntry(lv, 2, 0);
        // Ticking row 3 with no `user` or `storeID` set shows a warning toast at once. Starting
        // the sync anyway ends with the failure toast.
        lastAlert().getListView().performItemClick(null, 3, 3);
        assertEquals(activity.getString(R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli), toast());
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> activity.getString(R.string.sinqronizacia_ver_shesrulda).equals(toast()));

        // Setting both ids lets the next run succeed. Rows 2 and 3 are ticked again, and the run
        // brings product amounts and two schedules.
        dm.SetParamValue("user", "3");
        dm.SetParamValue("storeID", "1");
        clickEntry(lv, 2, 0);
        lastAlert().getListView().performItemClick(null, 2, 2);
        lastAlert().getListView().performItemClick(null, 3, 3);
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> activity.getString(R.string.sinqronizacia_shesrulda).equals(toast()));
        assertEquals("30", dm.GetStringValue("select bort_amount from products where _id=2", new String[]{}));
        assertEquals(2, count("productschedules"));
    }

    @Test
    public void serverDialogKeepsAStaticAddress() {
        // Row 0 of Preferences opens the server dialog, prefilled with the current `serviceAddr`.
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ListView lv = prefs.findViewById(R.id.lvPreferences);
        lv.performItemClick(null, 0, 0);

        EditText address = lastAlert().findViewById(R.id.txtSettServerName);
        assertEquals("127.0.0.1:" + port, address.getText().toString());
        // While the address is static, the unique-code field is disabled.
        assertFalse(lastAlert().findViewById(R.id.txtSettServerUnique).isEnabled());
        address.setText("127.0.0.1:8089");
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("127.0.0.1:8089", dm.GetParamValue("serviceAddr"));
        // Saving a typed address stores it and clears `isDynamicIP` to "0".
        assertEquals("0", dm.GetParamValue("isDynamicIP"));
    }

    @Test
    public void dynamicAddressByUniqueCodeReachesTheDistributorList() throws Exception {
        dm.SetParamValue("ftpAddr", "127.0.0.1");
        dm.SetParamValue("ftpUser", "fina");
        dm.SetParamValue("ftpPass", "fina");
        // The FTP host is started on port 21 with these credentials. It knows only the code
        // "shop-7", linked to the test service's port.
        FtpServer ftp = FtpHost.start(21, "fina", "fina", "shop-7", port);
        try {
            PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            ListView lv = prefs.findViewById(R.id.lvPreferences);

            // a code the FTP host does not know: no address, so no list
            for (String code : new String[]{"shop-8", "shop-7"}) {
                lv.performItemClick(null, 0, 0);
                AlertDialog server = lastAlert();
                ((CheckBox) server.findViewById(R.id.checkIsStaticIp)).setChecked(true);
                assertFalse(server.findViewById(R.id.txtSettServerName).isEnabled());
                ((EditText) server.findViewById(R.id.txtSettServerUnique)).setText(code);
                server.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                assertEquals("1", dm.GetParamValue("isDynamicIP"));

                // Row 1 looks up the address for the saved code and shows a progress dialog. The
                // loop waits for it to close before trying the next code.
                lv.performItemClick(null, 1, 1);
                Dialog progress = lastAlert();
                waitFor(() -> !progress.isShowing());
            }
            // Only the lookup for "shop-7" resolves, giving the service address as `dynamicIP`.
            assertEquals("127.0.0.1:" + port, dm.GetParamValue("dynamicIP"));
            // The distributor list appears only after a resolved lookup. Picking its second row
            // stores distributor id 2 and that distributor's name.
            ListView distributors = lastAlert().getListView();
            assertEquals(2, distributors.getCount());
            distributors.performItemClick(null, 1, 1);
            assertEquals("2", dm.GetParamValue("distributorID"));
            assertEquals("ნინო ბერიძე", dm.GetParamValue("DistrName"));
        } finally {
            // Stopping in `finally` frees port 21 even when an assertion fails, so later tests can
            // start their own host.
            ftp.stop();
        }
    }

    @Test
    public void languageAppliesOnTheNextScreenAndRowsOpenSettingsAndDatabases() {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ListView lv = prefs.findViewById(R.id.lvPreferences);

        // Row 3 opens the language list. Item 1 stores `lang` "1", and an activity built
        // afterwards gets an English locale, so the choice takes effect on the next screen.
        lv.performItemClick(null, 3, 3);
        lastAlert().getListView().performItemClick(null, 1, 1);
        assertEquals("1", dm.GetParamValue("lang"));
        OperationsActivity next = Robolectric.buildActivity(OperationsActivity.class).setup().get();
        assertEquals("en", next.getResources().getConfiguration().locale.getLanguage());

        // Row 2 starts `SettingsActivity`, and row 4 starts `DataBaseListActivity`.
        lv.performItemClick(null, 2, 2);
        assertEquals(SettingsActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        lv.performItemClick(null, 4, 4);
        assertEquals(DataBaseListActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
    }
}
