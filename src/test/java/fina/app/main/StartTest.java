/*
 * Starts the launcher activity on a fresh install and checks what it leaves behind: a
 * databases.xml in the FINA folder of external storage, the app title, and a main menu of three
 * groups whose third holds four entries.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ExpandableListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallOpensTheMainMenu() {
        FinaActivity activity = Robolectric.buildActivity(FinaActivity.class).setup().get();

        // The file exists right after setup, so the launcher writes it while it starts.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "FINA/databases.xml").exists());
        assertEquals(activity.getString(R.string.fina_title), activity.getTitle().toString());
        ExpandableListView menu = activity.findViewById(R.id.lvMainMenu);
        assertEquals(3, menu.getExpandableListAdapter().getGroupCount());
        // with no server set the licence check has no answer: the whole "other" group stays
        assertEquals(4, menu.getExpandableListAdapter().getChildrenCount(2));
    }
}
