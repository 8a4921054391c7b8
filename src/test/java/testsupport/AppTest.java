package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOfficeServer;
import dbgenerator.DataBases;
import dbgenerator.DataManager;
import dbgenerator.DbManager;
import fina.app.main.R;

/**
 * Base of the tests that run the app against the back-office stand-in: a fresh install whose
 * params point at the stand-in on a free local port, as the Preferences server dialog writes them.
 */
public abstract class AppTest {
    protected DataManager dm;
    protected int port;

    @Before
    public void startBackOffice() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        BackOfficeServer.start(port, new File("stubs/backoffice/data.json"));
        Context context = RuntimeEnvironment.getApplication();
        new DataBases(context).onInitDataBase();
        DbManager dbManager = new DbManager(context);
        dbManager.CreateDatabase();
        dm = new DataManager();
        dm.Initialize(dbManager.m_DataBase);
        dm.SetParamValue("serviceAddr", "127.0.0.1:" + port);
    }

    @After
    public void stopBackOffice() {
        BackOfficeServer.stop();
    }

    /** Runs the main looper until the condition holds (work posted back from worker threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the looper, then waits until no progress dialog shows (button clicks of dialogs arrive through the looper). */
    protected static void settle() {
        ShadowLooper.idleMainLooper();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && (d instanceof ProgressDialog || d.findViewById(R.id.text_progress_bar) != null)));
    }

    protected static AlertDialog lastAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static List<String> items(AlertDialog menu) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) list.add(menu.getListView().getItemAtPosition(i).toString());
        return list;
    }

    protected static void choose(AlertDialog menu, String text) {
        ListView items = menu.getListView();
        items.measure(0, 0);
        items.layout(0, 0, 1000, 4000);
        int i = items(menu).indexOf(text);
        if (i < 0) throw new AssertionError("no entry " + text + " in " + items(menu));
        shadowOf(items).performItemClick(i);
    }

    /** Picks the item with this text in the latest list dialog, clicking its row as laid out on a screen. */
    protected static void choose(String label) {
        ListView lv = lastAlert().getListView();
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        lv.layout(0, 0, 1080, lv.getMeasuredHeight());
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i).toString().equals(label)) {
                lv.performItemClick(lv.getChildAt(i), i, i);
                waitFor(() -> true);
                return;
            }
        throw new AssertionError("no item " + label);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the keys (digits and ".") on the calculator view, then its OK key. */
    protected static void calculator(View calc, String keys) {
        calc.findViewById(R.id.calc_btn_c).performClick();
        int[] k = {R.id.calc_btn_0, R.id.calc_btn_1, R.id.calc_btn_2, R.id.calc_btn_3, R.id.calc_btn_4,
                R.id.calc_btn_5, R.id.calc_btn_6, R.id.calc_btn_7, R.id.calc_btn_8, R.id.calc_btn_9};
        for (char c : keys.toCharArray()) calc.findViewById(c == '.' ? R.id.calc_btn_point : k[c - '0']).performClick();
        calc.findViewById(R.id.calc_btn_ok).performClick();
    }

    /** The same on the calculator dialog shown last. */
    protected static Dialog calculator(String keys) {
        Dialog calc = ShadowDialog.getLatestDialog();
        calculator(calc.getWindow().getDecorView(), keys);
        return calc;
    }

    /** The first view of the type in the tree. */
    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    protected static EditText editText(View root) {
        return find(root, EditText.class);
    }
}
