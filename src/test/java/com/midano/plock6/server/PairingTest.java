/*
 * Drives USB-key pairing through Robolectric activities and checks the local database, the
 * server's pairing map and the alert texts together. Pairing starts in USBList with the add-key
 * menu item, a confirming alert and a faked scanner result carrying the QR code. pairByQr then
 * waits until the key row under oi_pidx "1" reads mode "1". Completing and deleting the key happen
 * in DeviceServiceTable. Alert texts are compared with raw keys such as
 * "USBKEY_ALREADY_INSTALLED".
 */
package com.midano.plock6.server;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.midano.lib.AESPlnk;
import com.midano.lib.ListItem;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.setup.DeviceServiceTable;
import com.midano.plock6.setup.USBList;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class PairingTest extends AppTestBase {
    /**
     * K1's code from the KEYS properties; scanning it twice in one test is what produces the
     * already-installed alert.
     */
    static final String QRC = KEYS.getProperty("K1.qrc");

    // "+" -> scanned QR code -> _REQUEST_FOR_PAIRING_ -> the key row waits for registration
    @Test
    public void scannedQrCodePairsTheKey() throws Exception {
        USBList a = pairByQr(QRC);
        assertTrue(titles(a.findViewById(R.id.main_list)).contains("PLS_FINISH_REGISTER"));
        // The scan stores K1's serial under oi_pidx "1", so the read by that index must return it.
        assertEquals(KEYS.getProperty("K1.sno"), db.read_usb_sno_by_oi_pidx("1"));
        // A second scan of the same code must be refused, and the alert is awaited rather than
        // read at once.
        pairByQr(QRC);
        assertTrue(waitFor(() -> "USBKEY_ALREADY_INSTALLED".equals(alertMessage())));
    }

    @Test
    public void unknownQrCodeOrNoInternetIsRefused() throws Exception {
        // A code the server does not know is refused, and read_mode returning null shows no key
        // row was written.
        launchPairing("PLQR-00000000-0000000000000000");
        assertTrue(waitFor(() -> "PAIRING_QRC_NOT_POSSIBLE".equals(alertMessage())));
        assertNull(db.read_mode("1"));
        // With no active network, USBList refuses the add-key item itself; the alert is read
        // without waiting, so the refusal comes before any dialog or scan.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(USBList.class, new Intent()).get().onOptionsItemSelected(new RoboMenuItem(R.id.add_usbKey));
        assertEquals("NO_VALID_INTERNET_CONNECTION", alertMessage());
    }

    // connecting the newly paired key checks its licence and completes the pairing
    @Test
    public void connectingThePairedKeyCompletesThePairing() throws Exception {
        pairByQr(QRC);
        plugIn("K1", new byte[32]);
        launchFocused(DeviceServiceTable.class, new Intent().putExtra("OI_PIDX", 1));
        assertTrue(waitFor(() -> "INSTALLATION_WILL_COMPLETET".equals(alertMessage())));
        clickAlert(BUTTON_POSITIVE);
        // Completion shows in three places: the server marks pairing "1" true under this device's
        // GUID, the local mode moves from "1" to "2", and without a licence extension the key goes
        // into offline mode.
        assertTrue(waitFor(() -> Boolean.TRUE.equals(server.pairings.get(AESPlnk.GetDeviceGUID(app)).get("1"))));
        assertTrue(waitFor(() -> "2".equals(db.read_mode("1"))));
        assertEquals("NO_LIC_EXT_AVAILABLE", alertMessage());
        assertTrue(db.get_offline_mode("1"));
    }

    // three confirmations -> _FREE_USBKEY_ -> key, phrases and links deleted
    @Test
    public void deletingTheKeyFreesItAndRemovesItsData() throws Exception {
        pairByQr(QRC);
        // A phrase under key "1" gives the deletion something to remove; afterwards both its
        // phrases and the clink table must be empty.
        db.initWithEmptyPhrase(new AESPlnk(new byte[32]), "1", null, "Mail", 1);
        DeviceServiceTable a = launch(DeviceServiceTable.class, new Intent().putExtra("OI_PIDX", 1)).get();
        assertTrue(waitFor(() -> "INSTALLATION_WILL_COMPLETET".equals(alertMessage())));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.trash_delete));
        for (int i = 0; i < 3; i++) clickAlert(BUTTON_POSITIVE);
        // The database and server checks run only after the activity has finished.
        assertTrue(waitFor(a::isFinishing));
        assertNull(db.read_mode("1"));
        assertEquals(0, db.countPhrases_for_usbKey("1", null));
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "clink"));
        assertTrue(server.pairings.get(AESPlnk.GetDeviceGUID(app)).isEmpty());
    }

    @Test
    public void keyTheServerDoesNotReleaseStays() throws Exception {
        // The key starts in mode "2", which the last assertion expects to remain after the refused
        // deletion.
        pairKey("K1", "1");
        DeviceServiceTable a = launch(DeviceServiceTable.class, new Intent().putExtra("OI_PIDX", 1)).get();
        ListView lv = a.findViewById(R.id.main_list);
        // The original row object is kept so that the wait below can recognise a rebuilt adapter
        // by identity rather than by content.
        Object nameRow = lv.getAdapter().getItem(1);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.trash_delete));
        for (int i = 0; i < 3; i++) clickAlert(BUTTON_POSITIVE);
        // the refusal rebuilds the list, which still shows the key
        assertTrue(waitFor(() -> lv.getAdapter().getCount() > 1 && lv.getAdapter().getItem(1) != nameRow));
        assertEquals("Office Key", ((ListItem<?>) lv.getAdapter().getItem(1)).title);
        assertFalse(a.isFinishing());
        assertEquals("2", db.read_mode("1"));
    }

    /** Pairs through USBList with a scanned code and waits for the stored key. */
    private USBList pairByQr(String qrc) throws Exception {
        USBList a = launchPairing(qrc);
        assertTrue(waitFor(() -> "1".equals(db.read_mode("1"))));
        return a;
    }

    /**
     * Shared start for both scanning paths: the add-key item opens an alert, whose positive button
     * starts the scanner for a result. The code is then fed back under SCAN_RESULT. Nothing is
     * awaited, so each caller chooses which outcome to wait for.
     */
    private USBList launchPairing(String qrc) {
        USBList a = launch(USBList.class, new Intent()).get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.add_usbKey));
        clickAlert(BUTTON_POSITIVE);
        // The scanner intent that was started is passed back with the result so the reply matches
        // that request.
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qrc));
        return a;
    }
}
