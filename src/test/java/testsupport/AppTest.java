package testsupport;

import android.content.Context;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backoffice.BackOfficeServer;
import dbgenerator.DataBases;
import dbgenerator.DataManager;
import dbgenerator.DbManager;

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
}
