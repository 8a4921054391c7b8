/*
 * Host stand-in: starts the app the way Android's launcher does, under Robolectric (the host here),
 * and prints what the first screen shows. Run: see README ("Start the program").
 */
package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.appcompat.app.AlertDialog;

import fina.app.main.FinaActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(FinaActivity.class).setup().get();
        // the licence check runs on a worker thread and posts its answer to the main thread
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            // Robolectric runs main-thread work only when the looper is idled here, unlike a
            // device, whose main thread runs it as it arrives, so anything posted after these
            // fifty rounds of about 100 ms never reaches the printed screen.
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Title: " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()) {
            printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        ExpandableListView menu = activity.findViewById(fina.app.main.R.id.lvMainMenu);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            System.out.println("[" + activity.getString((Integer) adapter.getGroup(g)) + "]");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                HashMap<?, ?> child = (HashMap<?, ?>) adapter.getChild(g, c);
                System.out.println("  - " + activity.getString((Integer) child.get("title")));
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE || view instanceof ExpandableListView) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
