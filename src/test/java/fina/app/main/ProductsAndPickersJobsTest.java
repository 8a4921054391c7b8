/*
 * Robolectric tests that drive the product list and the store, service and inventory-product
 * pickers against data that the @Before step downloads through SyncModule. Each test opens its
 * screen with start, which builds the activity from the given extras and waits until its list has
 * rows. The tests then type searches, tap rows and enter amounts through helpers shared with
 * CustomersJobsTest and AppTest. They read back adapter counts, row texts, dialogs and toasts. For
 * the pickers, they also read the cart that the activity puts in its result intent, which cart
 * unpacks.
 */
package fina.app.main;

import static fina.app.main.CustomersJobsTest.chooseItem;
import static fina.app.main.CustomersJobsTest.row;
import static fina.app.main.CustomersJobsTest.rowText;
import static fina.app.main.CustomersJobsTest.tapRow;
import static fina.app.main.CustomersJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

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

/** Products list (job 24) and the stores, services and inventory products pickers (job 25). */
@RunWith(RobolectricTestRunner.class)
public class ProductsAndPickersJobsTest extends AppTest {

    /**
     * Built fresh for every test over the shared dm, so tests that also need stores or RS company
     * data can run further sync calls on it.
     */
    private SyncModule sync;

    @Before
    public void download() {
        sync = new SyncModule(dm, RuntimeEnvironment.getApplication());
        // The distributor, store and user params are written before any sync call, so the
        // downloads below run with them already in place.
        dm.SetParamValue("distributorID", "1");
        dm.SetParamValue("storeID", "1");
        dm.SetParamValue("user", "3");
        // The && chain short-circuits, so the first download that returns false skips the rest and
        // fails the assertion; no test body runs on partly loaded data.
        assertTrue(sync.SyncProducts() && sync.SyncProductPrices() && sync.SyncProductsAmounts()
                && sync.SyncProductAmountSchedules() && sync.SyncProductImages());
    }

    /**
     * setClass writes the component into the caller's Intent, so that object now targets this
     * screen. setup() takes the activity through create, start and resume. The wait guarantees at
     * least one row before any assertion reads the list.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent extras, int listId) {
        T activity = Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        waitFor(() -> list(activity, listId).getAdapter().getItemCount() > 0);
        return activity;
    }

    /**
     * The generic findViewById casts to RecyclerView; an id that is not in the layout yields null
     * and fails at the first adapter call.
     */
    private static RecyclerView list(Activity activity, int listId) {
        return activity.findViewById(listId);
    }

    /**
     * getSerializableExtra returns a plain Serializable, hence the unchecked cast. getResultIntent
     * is null until the activity calls setResult with an Intent, and then this throws.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<HashMap<String, String>> cart(Activity activity) {
        return (ArrayList<HashMap<String, String>>) shadowOf(activity).getResultIntent().getSerializableExtra("data");
    }

    @Test
    public void productsListBrowsesGroupsSortsSearchesAndShowsTheImage() {
        // Opened with NOT_ORDER instead of the ORDER, PRICE and cart extras used in the picker
        // test below, so there is no cart and a long press shows images.
        ProductsListActivity activity = start(ProductsListActivity.class, new Intent().putExtra("NOT_ORDER", "1"), R.id.recyclerViewProducts);
        RecyclerView products = list(activity, R.id.recyclerViewProducts);
        RecyclerView groups = list(activity, R.id.recyclerViewProductGroups);
        // group 11 (the groupID param): its two drinks, with price list 3
        assertEquals(2, products.getAdapter().getItemCount());
        assertEquals("P001", rowText(products, 0, R.id.id_list_products_item_code));
        // The price cell is trimmed because the comparison is only about the number, not any
        // padding around it.
        assertEquals("1.00", rowText(products, 0, R.id.id_list_products_item_price).trim());

        // the image of a product that has one opens on a long press; one without shows nothing
        row(products, 0).performLongClick();
        // Kept so that the second long press can be checked for not opening a newer dialog.
        Dialog image = ShadowDialog.getLatestDialog();
        assertTrue(image.isShowing());
        // The dialog's content view holds the ImageView as its first child; a non-null drawable
        // shows that the bytes from SyncProductImages were loaded.
        assertNotNull(((ImageView) ((ViewGroup) image.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());
        row(products, 1).performLongClick();
        // The same dialog is still the latest one, so the row with no image opened nothing.
        assertSame(image, ShadowDialog.getLatestDialog());

        tapRow(groups, 0); // "..." up to the top
        // After moving up, the group list shows four rows, and the next tap enters the one at
        // position 1.
        assertEquals(4, groups.getAdapter().getItemCount());
        tapRow(groups, 1); // ტკბილეული
        // The product list reloads after the group tap, so this waits until P003 heads it instead
        // of asserting at once.
        waitFor(() -> "P003".equals(rowText(products, 0, R.id.id_list_products_item_code)));

        // The sort menu offers its orders in a chooser; picking the one named by that string
        // resource makes P004 the first row.
        shadowOf(activity).clickMenuItem(R.id.action_products_sort);
        chooseItem(activity.getString(R.string.dasaxelebit));
        waitFor(() -> "P004".equals(rowText(products, 0, R.id.id_list_products_item_code)));

        // The search box matches barcodes as well as codes: this barcode narrows the list to one
        // product.
        type(activity, "4860001000031"); // a barcode
        waitFor(() -> products.getAdapter().getItemCount() == 1);
        assertEquals("შოკოლადი 100გ", rowText(products, 0, R.id.id_list_products_item_name));
        // The search runs only inside the current group, so a code from another group leaves zero
        // rows.
        type(activity, "P001"); // in another group: not found here
        waitFor(() -> products.getAdapter().getItemCount() == 0);
    }

    @Test
    public void amountPickerReturnsTheCartWithRestAndScheduleColumns() {
        // With the schedule param on, the rows show the schedule-amount column checked below.
        dm.SetParamValue("schedule", "1");
        HashMap<String, String> inCart = new HashMap<>();
        inCart.put("prod_id", "2");
        inCart.put("amount", "1");
        inCart.put("price", "1.5");
        ArrayList<HashMap<String, String>> cart = new ArrayList<>();
        cart.add(inCart);
        // The cart passed in holds product 2 at amount 1. PRICE selects price list 3, and the
        // returned line's price of 1.0 comes from that list.
        Intent extras = new Intent().putExtra("ORDER", "2").putExtra("PRICE", 3).putExtra("CONTR_ID", "0").putExtra("cur_array", cart);
        ProductsListActivity activity = start(ProductsListActivity.class, extras, R.id.recyclerViewProducts);
        RecyclerView products = list(activity, R.id.recyclerViewProducts);
        // The rest column shows 500, the stock that the calculator entry of 600 below exceeds.
        assertEquals("500.0", rowText(products, 0, R.id.id_list_products_item_rest));
        assertEquals("20.0 (0%)", rowText(products, 0, R.id.id_list_products_item_scheduleAmount));

        tapRow(products, 0);
        // An amount above the rest is refused with a toast and the calculator stays open; zero is
        // refused with a different toast. Only 12 closes it.
        Dialog calculator = calculator("600"); // more than the 500 in store
        assertTrue(calculator.isShowing());
        assertEquals(activity.getString(R.string.mititebuli_nashti_agemateba_arsebul_nashts), ShadowToast.getTextOfLatestToast());
        calculator("0");
        assertEquals(activity.getString(R.string.ricxvi_arascoria), ShadowToast.getTextOfLatestToast());
        calculator("12");
        assertFalse(calculator.isShowing());

        // A second product tapped with amount 3 makes the activity return. Because product 2 was
        // already in the cart, its existing line is updated instead of a new line being appended.
        tapRow(products, 1);
        calculator("3");
        ArrayList<HashMap<String, String>> result = cart(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, result.size());
        // Index 0 is the line passed in, and the newly picked product 1 is appended after it.
        assertEquals("3", result.get(0).get("amount")); // the line already there is changed
        assertEquals("1", result.get(1).get("prod_id"));
        assertEquals("12", result.get(1).get("amount"));
        assertEquals("1.0", result.get(1).get("price"));
    }

    @Test
    public void storesPickerListsStoresBortAndAllWithSearch() {
        // The false argument to SyncStores loads a set in which the default picker shows two
        // stores. Only the all extra brings in the bort stores.
        assertTrue(sync.SyncStores(false));
        StoresListActivity stores = start(StoresListActivity.class, new Intent(), R.id.recyclerViewStores);
        assertEquals(2, list(stores, R.id.recyclerViewStores).getAdapter().getItemCount()); // no bort stores
        StoresListActivity all = start(StoresListActivity.class, new Intent().putExtra("all", "1"), R.id.recyclerViewStores);
        RecyclerView rows = list(all, R.id.recyclerViewStores);
        assertEquals(4, rows.getAdapter().getItemCount());

        type(all, "ბორტი 2");
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // A quote character goes into the filter with no error and simply matches nothing.
        type(all, "ბორტი '"); // a quote, and no such store
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        type(all, "ვაკ");
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        tapRow(rows, 0);
        assertTrue(all.isFinishing());
        // The picked store comes back as a long id plus its name, and the picker finishes itself.
        assertEquals(2L, shadowOf(all).getResultIntent().getLongExtra("id", 0));
        assertEquals("ვაკის საწყობი", shadowOf(all).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void lottoStoresPickerSplitsBortAndReturnStoresFromTheRestAndListsInventoryStores() {
        assertTrue(sync.SyncCompanyForRS());
        // This time SyncStores(true) is used, together with the RS company data.
        assertTrue(sync.SyncStores(true));
        // returnStore names the store that, in move mode, is split off from the others; each of
        // the two views below lists two rows.
        dm.SetParamValue("returnStore", "1");
        Intent move = new Intent().putExtra("fromMove", "1");
        // new Intent(move) copies the fromMove extra, so each launch adds its own all value
        // without changing the shared Intent.
        RecyclerView own = list(start(StoresListActivity.class, new Intent(move).putExtra("all", "0"), R.id.recyclerViewStores), R.id.recyclerViewStores);
        assertEquals(2, own.getAdapter().getItemCount());
        assertEquals("ცენტრალური საწყობი", rowText(own, 0, R.id.id_list_item_text));
        RecyclerView others = list(start(StoresListActivity.class, new Intent(move).putExtra("all", "1"), R.id.recyclerViewStores), R.id.recyclerViewStores);
        assertEquals(2, others.getAdapter().getItemCount());
        assertEquals("ვაკის საწყობი", rowText(others, 0, R.id.id_list_item_text));

        // With fromStoreInventory the picker lists inventory stores. Picking the one found by name
        // returns id 11, the store whose stock the inventory test below loads.
        StoresListActivity inventory = start(StoresListActivity.class,
                new Intent().putExtra("fromStoreInventory", "1").putExtra("all", "0"), R.id.recyclerViewStores);
        RecyclerView rows = list(inventory, R.id.recyclerViewStores);
        assertEquals(2, rows.getAdapter().getItemCount());
        type(inventory, "საბურთალო");
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        tapRow(rows, 0);
        assertEquals(11L, shadowOf(inventory).getResultIntent().getLongExtra("id", 0));
    }

    @Test
    public void servicesPickerAddsServicesToTheCartWithSearch() {
        // An empty cur_array starts the services picker with no cart lines.
        ServicesListActivity activity = start(ServicesListActivity.class, new Intent().putExtra("cur_array", new ArrayList<>()), R.id.recyclerViewServices);
        RecyclerView services = list(activity, R.id.recyclerViewServices);
        assertEquals(2, services.getAdapter().getItemCount());

        tapRow(services, 0);
        // Zero is refused with a toast and the calculator stays open; 2 is accepted for the first
        // service.
        Dialog calculator = calculator("0");
        assertTrue(calculator.isShowing());
        assertEquals(activity.getString(R.string.ricxvi_arascoria), ShadowToast.getTextOfLatestToast());
        calculator("2");
        // After the search narrows the list to one service, position 0 is that service, which
        // returns with code S02 and price 25.0.
        type(activity, "მონტაჟი");
        waitFor(() -> services.getAdapter().getItemCount() == 1);
        tapRow(services, 0);
        calculator("3");

        ArrayList<HashMap<String, String>> result = cart(activity);
        assertEquals(2, result.size());
        assertEquals("1", result.get(0).get("prod_id"));
        assertEquals("2", result.get(0).get("amount"));
        assertEquals("S02", result.get(1).get("code"));
        assertEquals("25.0", result.get(1).get("price"));
        assertEquals("3", result.get(1).get("amount"));
    }

    @Test
    public void inventoryProductsPickerListsTheStoreStockWithSearch() {
        // Loads the stock of store 11 and hands it to the picker as its data extra.
        ArrayList<HashMap<String, Object>> stock = sync.getStoreInventoryProducts(11, 0);
        Intent extras = new Intent().putExtra("cur_array", new ArrayList<>()).putExtra("data", stock);
        InventoryProductsListActivity activity = start(InventoryProductsListActivity.class, extras, R.id.recyclerViewProducts);
        RecyclerView products = list(activity, R.id.recyclerViewProducts);
        assertEquals(2, products.getAdapter().getItemCount());

        type(activity, "ბილეთი");
        // Filtering here is checked at once, without waitFor, unlike the other screens.
        assertEquals(1, products.getAdapter().getItemCount());
        tapRow(products, 0);
        calculator("5");
        // Lower-case p006 finds nothing, while P006 then matches one row.
        type(activity, "p006"); // the search is case-sensitive
        assertEquals(0, products.getAdapter().getItemCount());
        type(activity, "P006");
        tapRow(products, 0);
        calculator("7");

        ArrayList<HashMap<String, String>> result = cart(activity);
        assertEquals(2, result.size());
        assertEquals("5", result.get(0).get("prod_id"));
        assertEquals("5", result.get(0).get("amount"));
        assertEquals("7", result.get(1).get("amount"));
        // The second line carries the price of 0.2 stored with that stock row, and its amount is
        // the 7 typed in the calculator.
        assertEquals("0.2", result.get(1).get("price"));
    }
}
