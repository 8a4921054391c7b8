/*
 * Exercises SyncModule against the local BackOfficeServer that AppTest starts, through the
 * DataManager it prepares. The tests check four things: downloads fill their local tables, and a
 * repeat replaces rows rather than adding to them; the licence check is refused; each call returns
 * its failure value while the service is stopped; and the service address is looked up by its
 * unique code.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backoffice.BackOfficeServer;
import backoffice.FtpHost;
import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class SyncModuleTest extends AppTest {

    private SyncModule sync() {
        return new SyncModule(dm, RuntimeEnvironment.getApplication());
    }

    private int count(String table) {
        // The count comes back from GetStringValue as text and is parsed here. The table name is
        // joined straight into the SQL.
        return Integer.parseInt(dm.GetStringValue("select count(*) from " + table, null));
    }

    @Test
    public void downloadsFillTheirTablesAndARepeatReplacesThem() {
        SyncModule sync = sync();
        assertTrue(sync.SyncCustomers());
        assertTrue(sync.SyncStores(false));
        assertTrue(sync.SyncProducts());
        assertTrue(sync.SyncPrices());
        assertTrue(sync.SyncProductPrices());
        assertTrue(sync.SyncCompanyForRS());
        int customers = count("customers");
        assertTrue(customers > 1);
        assertTrue(count("stores") > 0);
        assertTrue(count("products") > 1);
        assertTrue(count("productgroups") > 0);
        assertTrue(count("prices") > 0);
        assertTrue(count("productprices") > 0);
        assertFalse(dm.getCompanyCode().isEmpty());

        // A second download on a new module must leave the customer count unchanged, so it
        // replaces the earlier rows instead of appending them.
        assertTrue(sync().SyncCustomers());
        assertEquals(customers, count("customers"));
    }

    @Test
    public void theLicenceIsRefused() {
        assertTrue(sync().CheckLicense().startsWith("Error:"));
    }

    @Test
    public void withTheServiceDownCallsReturnWhatTheirCallersTreatAsFailure() {
        // Stopping here is harmless for AppTest's @After, because stop does nothing once the
        // server is already null.
        BackOfficeServer.stop();
        SyncModule sync = sync();
        assertFalse(sync.SyncCustomers());
        assertNull(sync.CheckLicense());
        assertNull(sync.getCustomerDebt(1));
        assertNull(sync.GetDistributors());
        assertFalse(sync.SyncSingleMoneyIn(1));
        // Passes when the result is empty or its first element is false. The call is made twice.
        assertEquals(0, sync.SyncSingleProductOut(1).length == 0 ? 0 : ((Boolean) sync.SyncSingleProductOut(1)[0] ? 1 : 0));
    }

    @Test
    public void theDynamicAddressIsFoundByItsUniqueCode() throws Exception {
        dm.SetParamValue("serviceAddr", "");
        dm.SetParamValue("isDynamicIP", "1");
        dm.SetParamValue("servUniqueCode", "shop7");
        dm.SetParamValue("ftpAddr", "127.0.0.1");
        FtpServer ftp = FtpHost.start(21, "fina", "fina", "shop7", port);
        try {
            assertTrue(sync().SyncCustomers());
            assertEquals("127.0.0.1:" + port, dm.GetParamValue("dynamicIP").trim());
            // With a different unique code and the cached dynamicIP cleared, the lookup finds no
            // address, so the sync must fail.
            dm.SetParamValue("servUniqueCode", "other");
            dm.SetParamValue("dynamicIP", "");
            assertFalse(sync().SyncCustomers());
        } finally {
            // Stopping in finally frees port 21 even when an assertion fails.
            ftp.stop();
        }
    }
}
