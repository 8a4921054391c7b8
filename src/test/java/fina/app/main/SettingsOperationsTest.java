/*
 * Drives the settings screen behind its password prompt, the database list and the operations
 * screen under Robolectric, and reads results back through the dm handle from AppTest. Helpers
 * turn UI steps into calls. enter types into the newest alert and confirms it. tapRow lays out a
 * ListView and clicks the row whose map carries a given label id, while tapOperation clicks rows
 * by their shown text. pickFromService waits for a loading dialog to close before choosing. Tests
 * that need service lists sync them first with SyncModule, and the last test sends HTTP and HTTPS
 * through a refusing proxy, clearing those properties in finally.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dbgenerator.DataBases;
import sync.SyncModule;
import testsupport.AppTest;

/** Settings (behind the sPass login), the databases list and Operations. */
@RunWith(RobolectricTestRunner.class)
public class SettingsOperationsTest extends AppTest {

    /**
     * Types into the first EditText of the newest alert and presses its positive button. Idling
     * the main looper afterwards runs what the click posted, so the caller's asserts see the saved
     * value or the next dialog.
     */
    private static void enter(String text) {
        find(lastAlert().getWindow().getDecorView(), EditText.class).setText(text);
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The table name is pasted into the SQL, so only fixed names belong here; the count comes back
     * as a string and is parsed to int.
     */
    private int count(String table) {
        return Integer.parseInt(dm.GetStringValue("select count(*) from " + table, new String[]{}));
    }

    /**
     * The activity must be built and set up first, because that is what shows the password prompt
     * that enter then answers.
     */
    private SettingsActivity settings(String password) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        enter(password);
        return activity;
    }

    // Taps the row of the given label as shown on screen (the click handler reads the row's views).
    private static void tapRow(ListView lv, int name) {
        // Searches the adapter maps from position 0 for the one whose "name" equals the label
        // resource id; the loop has no end bound, so the label must be in the list.
        int pos = 0;
        while ((int) ((Map<?, ?>) lv.getAdapter().getItem(pos)).get("name") != name) pos++;
        lv.setSelection(pos);
        // Without a measure and layout pass the list has no child views, and getChildAt would give
        // nothing for the click handler to read. setSelection first brings the row into the
        // laid-out window.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        // The child index is relative to the first visible row: with the wanted row at 30 and row
        // 25 first on screen, child 5 is clicked.
        lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
    }

    // Waits for a list loaded from the service, then picks an entry.
    private static void pickFromService(int which) {
        // The dialog is captured before waiting, so the wait tracks this loading dialog and not a
        // later one. Once it hides, the newest alert holds the loaded list and which is a position
        // in it.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        lastAlert().getListView().performItemClick(null, which, which);
    }

    @Test
    public void settingsWrongPasswordClosesTheScreen() {
        // A password other than the accepted one finishes the activity before the list adapter is
        // ever set, hence the null adapter.
        SettingsActivity activity = settings("1234");
        assertTrue(activity.isFinishing());
        assertNull(((ListView) activity.findViewById(R.id.lvSetting)).getAdapter());
    }

    @Test
    public void settingsRowsWriteTheirParams() {
        SettingsActivity activity = settings("fina");
        ListView lv = activity.findViewById(R.id.lvSetting);
        assertFalse(activity.isFinishing());
        assertEquals(48, lv.getAdapter().getCount());

        tapRow(lv, R.string.operaciebis_cashla);
        // The operation-delete row writes "1" after one tap, while the all-stores row flips on
        // each tap: the first tap turns the default into "0", and the second turns it back into
        // "1".
        tapRow(lv, R.string.yvela_sawyobi);
        assertEquals("1", dm.GetParamValue("operDelete"));
        assertEquals("0", dm.GetParamValue("storesAll")); // on by default
        tapRow(lv, R.string.yvela_sawyobi);
        assertEquals("1", dm.GetParamValue("storesAll"));

        tapRow(lv, R.string.operaciebis_martva);
        // This multi-choice list is saved as one comma-joined flag per entry, in list order; after
        // entries 4 and 9 are clicked, those places read 1.
        lastAlert().getListView().performItemClick(null, 4, 4);
        lastAlert().getListView().performItemClick(null, 9, 9);
        assertEquals("1,1,1,1,1,0,0,0,0,1", dm.GetParamValue("oper"));

        tapRow(lv, R.string.rs_ge);
        // As the asserts show, entries 0 and 1 of this dialog are stored in RSupload and entry 2
        // in MoveRsUpload: clicking 0 and 2 gives "1,0" and "1".
        lastAlert().getListView().performItemClick(null, 0, 0);
        lastAlert().getListView().performItemClick(null, 2, 2);
        assertEquals("1,0", dm.GetParamValue("RSupload"));
        assertEquals("1", dm.GetParamValue("MoveRsUpload"));

        tapRow(lv, R.string.gadaxdis_saxeoba);
        lastAlert().getListView().performItemClick(null, 0, 0);
        assertEquals("0", dm.GetParamValue("payType"));

        tapRow(lv, R.string.parolis_shecvla);
        enter("ახალი-1");
        assertEquals("ახალი-1", dm.GetParamValue("sPass"));

        // numeric rows drop what does not parse as a number
        tapRow(lv, R.string.tanxis_damrgvaleba);
        EditText round = find(lastAlert().getWindow().getDecorView(), EditText.class);
        round.setText("x");
        assertEquals("", round.getText().toString());
        // After the field refused "x", a number goes through enter and is stored unchanged in
        // round.
        enter("3");
        assertEquals("3", dm.GetParamValue("round"));
    }

    @Test
    public void settingsListsComeFromTheService() {
        // storesAll is set before SyncStores(false), which must succeed so the service-backed rows
        // below have stores.
        dm.SetParamValue("storesAll", "1");
        assertTrue(new SyncModule(dm, RuntimeEnvironment.getApplication()).SyncStores(false));
        SettingsActivity activity = settings("fina");
        ListView lv = activity.findViewById(R.id.lvSetting);

        tapRow(lv, R.string.salaros_ID);
        // Each pick saves the chosen entry's id, not its position: position 1 gives cash id "2",
        // position 0 gives group "11", and position 2 gives "13".
        pickFromService(1);
        assertEquals("2", dm.GetParamValue("cashID"));
        tapRow(lv, R.string.jgufis_ID);
        pickFromService(0);
        assertEquals("11", dm.GetParamValue("groupID"));
        tapRow(lv, R.string.taras_jgufi);
        pickFromService(2);
        assertEquals("13", dm.GetParamValue("GroupTara"));
        tapRow(lv, R.string.bortis_ID);
        pickFromService(1);
        assertEquals("4", dm.GetParamValue("user"));
        tapRow(lv, R.string.shekvetis_sawyobi);
        pickFromService(0);
        assertEquals("1", dm.GetParamValue("storeID"));

        tapRow(lv, R.string.jgufebis_martva);
        // Choosing a group opens a multi-choice list whose clicks toggle ids in GroupsOper. Entry
        // 3 adds 14 to make "11,14", and clicking entry 0 again drops 11, leaving "14".
        pickFromService(0);
        lastAlert().getListView().performItemClick(null, 3, 3);
        assertEquals("11,14", dm.GetParamValue("GroupsOper"));
        lastAlert().getListView().performItemClick(null, 0, 0);
        assertEquals("14", dm.GetParamValue("GroupsOper"));
    }

    @Test
    public void priceTypesNeedSyncedPricesThenSaveTheChoiceAndTheCheckbox() {
        SettingsActivity activity = settings("fina");
        ListView lv = activity.findViewById(R.id.lvSetting);
        tapRow(lv, R.string.fasis_tipi);
        // Before prices are synced the price-type list is empty, so tapping the row only raises a
        // toast.
        assertEquals(activity.getString(R.string.fasis_tipebi_carielia), toast());

        assertTrue(new SyncModule(dm, RuntimeEnvironment.getApplication()).SyncPrices());
        tapRow(lv, R.string.fasis_tipi);
        ListView types = lastAlert().findViewById(R.id.lvDefpriceType);
        assertEquals(2, types.getCount()); // all but the min price
        // The adapter's item id is passed as the click id, and that id, not the position, becomes
        // priceId.
        types.performItemClick(null, 0, types.getAdapter().getItemId(0));
        assertEquals("1", dm.GetParamValue("priceId"));
        ((CheckBox) lastAlert().findViewById(R.id.chkEnablePriceypes)).setChecked(false);
        // Unchecking the box writes priceType "1" at once, with no button pressed.
        assertEquals("1", dm.GetParamValue("priceType"));
    }

    @Test
    public void databasesAddRenameAndDeleteButNeverTheLast() {
        DataBaseListActivity activity = Robolectric.buildActivity(DataBaseListActivity.class).setup().get();
        ListView lv = activity.findViewById(R.id.lvDatabases);
        DataBases bases = new DataBases(activity);

        for (String name : new String[]{"ბაზა 2", "", "ბაზა 3"}) {
            // Each add opens a name prompt. The blank name adds nothing, so the starting database
            // plus two named ones give three rows, the third backed by fina_3.db.
            shadowOf(activity).clickMenuItem(R.id.action_odatabase_add);
            enter(name);
        }
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("fina_3.db", bases.getDataBases().get(2).get("file"));

        lv.performItemClick(null, 1, 1);
        // A row tap opens an action list in which entry 0 renames and entry 1 deletes.
        lastAlert().getListView().performItemClick(null, 0, 0);
        enter("საწყობის ბაზა");
        assertEquals("საწყობის ბაზა", bases.getDataBases().get(1).get("name"));

        // Deleting from the end keeps the remaining positions valid. Once rows 2 and 1 are gone,
        // deleting row 0 is refused, so fina.db stays.
        for (int pos : new int[]{2, 1, 0}) {
            lv.performItemClick(null, pos, pos);
            lastAlert().getListView().performItemClick(null, 1, 1);
        }
        ArrayList<HashMap<String, String>> left = bases.getDataBases();
        assertEquals(1, left.size());
        assertEquals("fina.db", left.get(0).get("file"));
        assertEquals(1, lv.getAdapter().getCount());
    }

    private ListView operations() {
        // Builds a fresh activity on each call, so the row count reflects the params at that
        // moment; the licence test relies on this to see a row go.
        OperationsActivity activity = Robolectric.buildActivity(OperationsActivity.class).setup().get();
        return activity.findViewById(R.id.lvOperations);
    }

    /**
     * Compares each adapter item itself with the label, so the items are the shown strings. Every
     * matching row is clicked, and no match clicks nothing. getView builds the row view for the
     * click because the list is never laid out here.
     */
    private static void tapOperation(ListView lv, String label) {
        for (int pos = 0; pos < lv.getCount(); pos++)
            if (label.equals(lv.getItemAtPosition(pos)))
                lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    private void insertDoc(int id, String table, String date) {
        // Writes a generaldocs header carrying the date, then a document row in the given table
        // that points at the header through general_id. This is how the delete operation ties a
        // document to its date.
        ContentValues general = new ContentValues();
        general.put("_id", id);
        general.put("tdate", date);
        dm.ExecuteInsertSql("generaldocs", general);
        ContentValues doc = new ContentValues();
        doc.put("_id", id);
        doc.put("general_id", id);
        dm.ExecuteInsertSql(table, doc);
    }

    @Test
    public void deleteOldOperationsAfterTheLoginInEnglish() {
        // operDelete "1" puts the delete row on the operations screen. Of the four documents, one
        // sale is dated after the cut-off used below and the rest before it.
        dm.SetParamValue("operDelete", "1");
        insertDoc(1, "productsout", "2024-05-02 10:15");
        insertDoc(2, "productsout", "2024-07-01 09:00");
        insertDoc(3, "moneyin", "2024-05-03 12:00");
        insertDoc(4, "customerorders", "2024-05-03 12:00");
        ListView prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get().findViewById(R.id.lvPreferences);
        // As the English labels later show, preferences row 3 opens the language list and entry 1
        // there is English, so the operations screen built next uses English.
        prefs.performItemClick(null, 3, 3);
        lastAlert().getListView().performItemClick(null, 1, 1); // English
        ListView lv = operations();
        String delete = "Delete operations";
        assertEquals(delete, lv.getItemAtPosition(1));

        tapOperation(lv, delete);
        // A wrong password closes the prompt and deletes nothing: all four headers remain.
        enter("wrong");
        assertFalse(lastAlert().isShowing());
        assertEquals(4, count("generaldocs"));

        tapOperation(lv, delete);
        enter("fina");
        ListView kinds = lastAlert().findViewById(R.id.lvOperationsList);
        assertEquals(6, kinds.getCount());
        assertEquals("Sales", kinds.getItemAtPosition(0));
        // Entries 0 (sales) and 2 are chosen, and the deletion runs on the positive button.
        kinds.performItemClick(null, 0, 0);
        kinds.performItemClick(null, 2, 2);
        ((TextView) lastAlert().findViewById(R.id.txt_operDelDate)).setText("2024-06-01");
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Deleted successfully", toast());
        // Only chosen kinds dated before the cut-off go, meaning sale 1 and money-in 3 with their
        // headers. Four headers become two, while the later sale 2 and the unchosen order stay.
        assertEquals("2", dm.GetStringValue("select group_concat(general_id) from productsout", new String[]{}));
        assertEquals(0, count("moneyin"));
        assertEquals(1, count("customerorders")); // orders were not chosen
        assertEquals(2, count("generaldocs"));
    }

    @Test
    public void androidIdAboutBoxAndLicenceReturn() {
        dm.SetParamValue("license_key", "K-77");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7b21d846");
        ListView lv = operations();
        assertEquals(5, lv.getCount());

        tapOperation(lv, "AndroidId");
        assertEquals(Settings.Secure.getString(lv.getContext().getContentResolver(), Settings.Secure.ANDROID_ID), toast());

        tapOperation(lv, lv.getContext().getString(R.string.programis_shesaxeb));
        String about = ((TextView) lastAlert().findViewById(R.id.legal_text)).getText().toString();
        assertTrue(about, about.contains(lv.getContext().getString(R.string.licenzia) + " K-77"));
        assertTrue(about, about.contains(lv.getContext().getString(R.string.versia) + " " + BuildConfig.VERSION_NAME));

        tapOperation(lv, lv.getContext().getString(R.string.licenziis_sheyvana));
        // With a key present this row returns the licence: the key is emptied, and a new
        // operations screen lists one row fewer, four instead of five.
        assertEquals(lv.getContext().getString(R.string.licenzia_dabrunebulia), toast());
        assertEquals("", dm.GetParamValue("license_key"));
        assertEquals(4, operations().getCount());
    }

    @Test
    public void connectionCheckAndUpdateReachTheirErrorPathsWithoutNetwork() {
        // every outside address goes to a closed local port
        for (String scheme : new String[]{"http", "https"}) {
            // These are the standard Java networking proxy properties, so every HTTP and HTTPS
            // request in this test fails to connect instead of reaching the network.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "1");
        }
        try {
            ListView lv = operations();
            tapOperation(lv, lv.getContext().getString(R.string.kavshiris_shamocmeba));
            waitFor(() -> toast() != null);
            assertEquals(lv.getContext().getString(R.string.kavshiris_araris), toast());

            // Clearing toasts makes toast() null again, so the wrong password below can be shown
            // to raise none.
            ShadowToast.reset();
            tapOperation(lv, lv.getContext().getString(R.string.programis_ganaxleba));
            enter("wrong");
            assertNull(toast());
            tapOperation(lv, lv.getContext().getString(R.string.programis_ganaxleba));
            // The accepted password starts the download, which fails through the proxy and ends in
            // the download-failed toast.
            enter("FINA_password");
            waitFor(() -> toast() != null);
            assertEquals(lv.getContext().getString(R.string.chamotirtva_ver_shesrulda), toast());
        } finally {
            // The properties are cleared in finally so that a failing assert does not leave later
            // tests in the same JVM behind the dead proxy.
            for (String scheme : new String[]{"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }
}
