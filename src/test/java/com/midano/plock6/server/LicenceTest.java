/*
 * Checks the licence area of DeviceServiceTable and the SyncKey screen against the test server.
 * `connected` stores a tier, opens the key's screen and connects over the menu, so every test
 * starts with a filled list in `lv`. Tests then press row buttons and wait for the resulting
 * dialog, the stored tier, or the requests the server recorded. The sync-key tests create, upload
 * and revoke a PIN-based key, and also save one directly while the screen is stopped.
 */
package com.midano.plock6.server;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.midano.lib.DDXMLElement;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.SKeyX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.setup.DeviceServiceTable;
import com.midano.plock6.setup.SyncKey;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class LicenceTest extends AppTestBase {
    /**
     * The list of the screen opened by `connected`, which sets it before any test uses it.
     */
    ListView lv;

    @Before
    public void keyAndServer() throws Exception {
        // Record index "1" is the value later used for the tier and for the sync key.
        pairKey("K1", "1");
        plugIn("K1", new byte[32]);
    }

    // the licence button is refused -> NO_LIC_EXT_AVAILABLE, tier 0, tier sections hidden
    @Test
    public void refusedLicenceResetsTheTier() throws Exception {
        // Tier 2 shows the tier-dependent sections, such as _ENCRYPTION_, before the check.
        connected(2);
        assertTrue(titles(lv).contains("_ENCRYPTION_"));
        row(lv, "CHECK_LICENSE_BTN").findViewById(R.id.syncLData).performClick();
        assertTrue(waitFor(() -> "NO_LIC_EXT_AVAILABLE".equals(alertMessage())));
        // A refused check resets the stored tier to 0, and the list drops the tier sections.
        assertEquals(0, db.read_usb_key_tier("1"));
        assertFalse(titles(lv).contains("_ENCRYPTION_"));
    }

    // with no active backend server the licensed sections are shown without the sync-key section
    @Test
    public void noActiveBackendServerLeavesOutTheSyncKey() throws Exception {
        // With no active backend server, the sync-key section is left out, while the other
        // licensed sections stay.
        db.activateBackendServer(null);
        connected(2);
        assertTrue(titles(lv).containsAll(java.util.List.of("_ENCRYPTION_", "_PL_CUSTOMER_ID_TITLE_")));
        assertFalse(titles(lv).contains("_PL_EDIT_SYNCKEY_TITLE_"));
    }

    // the main-device check reaches the server and shows the unlicensed answer
    @Test
    public void mainDeviceCheckIsUnlicensed() throws Exception {
        connected(0);
        row(lv, "CHECK_MAIN_INST_BTN").findViewById(R.id.syncLData).performClick();
        assertTrue(waitFor(() -> "NO_LIC_EXT_AVAILABLE".equals(alertMessage())));
        // Exactly one check, the main-installation one, reached the server.
        assertEquals("[Main-Installation]", server.checks.toString());
    }

    // the customer-ID request reaches the server; unlicensed, nothing is offered to type
    @Test
    public void customerIdIsUnlicensed() throws Exception {
        connected(2);
        row(lv, "READ_CUST_ID_BTN").findViewById(R.id.requestCustID).performClick();
        // After the server has seen the request, idle lets the reply finish; no dialog may appear.
        assertTrue(waitFor(() -> server.checks.contains("Customer ID")));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // sync key created with a PIN, uploaded (_SET_SYNC_KEY_) and revoked (_REVOKE_SYNC_KEY_)
    @Test
    public void syncKeyIsCreatedUploadedAndRevoked() throws Exception {
        DeviceServiceTable d = connected(2);
        tap(row(lv, "_PL_SKEY_MANAGEMENT"));
        // The screen is started asynchronously, so the test peeks until it exists and only then
        // takes it.
        assertTrue(waitFor(() -> shadowOf(d).peekNextStartedActivity() != null));
        SyncKey a = launch(SyncKey.class, shadowOf(d).getNextStartedActivity()).get();
        a.findViewById(R.id.makeNewKey).performClick();
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlgUserInput)).setText("4711");
        // The PIN 4711 entered in the dialog is used to create the key.
        clickAlert(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "UPLOAD_SKEY_2_ACTIVATE".equals(alertMessage())));
        clickAlert(BUTTON_POSITIVE);
        // The created key is shown as 64 characters.
        assertEquals(64, ((TextView) a.findViewById(R.id.keycontainer)).getText().length());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.start_upload_synckey));
        assertTrue(waitFor(() -> "UPLOAD_OK_SYNC_NOW".equals(alertMessage())));
        // The server stores uploaded keys under the key's serial number, read from KEYS.
        assertNotNull(server.syncKeys.get(KEYS.getProperty("K1.sno")));
        // The locally saved key is marked as uploaded after a successful upload.
        assertTrue(SKeyX.isUpload(SKeyX.getSKey_by_usb_oi_pidx(PhraseLockApplication.TELKEY_NO_IV(), "1")));
        a.findViewById(R.id.revokeKey).performClick();
        // The negative button confirms the revoke; afterwards the server holds no key and creating
        // a new one is offered again.
        clickAlert(BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> "REVOCE_DONE_OK".equals(alertMessage())));
        assertTrue(server.syncKeys.isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.makeNewKey).getVisibility());
    }

    // a sync key uploaded elsewhere while the screen was left is shown on return, with revoke offered
    @Test
    public void syncKeyScreenShowsTheKeyOnReturn() throws Exception {
        DeviceServiceTable d = connected(2);
        tap(row(lv, "_PL_SKEY_MANAGEMENT"));
        assertTrue(waitFor(() -> shadowOf(d).peekNextStartedActivity() != null));
        ActivityController<SyncKey> c = launch(SyncKey.class, shadowOf(d).getNextStartedActivity());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.makeNewKey).getVisibility());
        // The screen is paused and stopped before a key is saved elsewhere, as if the user had
        // left it.
        c.pause().stop();
        DDXMLElement k = SKeyX.makeNewSKeyFromPIN("4711");
        SKeyX.setUpload(k, true);
        SKeyX.saveSKey_by_usb_oi_pidx(PhraseLockApplication.TELKEY_NO_IV(), k, "1");
        // Coming back through restart, start and resume must show the saved key, offer revoke, and
        // hide the create button.
        c.restart().start().resume();
        idle();
        assertEquals(64, ((TextView) c.get().findViewById(R.id.keycontainer)).getText().length());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.revokeKey).getVisibility());
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.makeNewKey).getVisibility());
    }

    /** The key's screen with the tier a licensed reply would have stored, connected via its menu. */
    private DeviceServiceTable connected(int tier) throws Exception {
        // Stores the tier a licensed reply would have set, before the screen reads it.
        db.set_usb_key_tier("1", tier);
        DeviceServiceTable a = launchFocused(DeviceServiceTable.class, new Intent().putExtra("OI_PIDX", 1)).get();
        lv = a.findViewById(R.id.main_list);
        // Connecting is triggered through the connect_wire menu item.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.connect_wire));
        // Waits until the licence row has been created with its button.
        assertTrue(waitFor(() -> row(lv, "CHECK_LICENSE_BTN").findViewById(R.id.syncLData) != null));
        return a;
    }
}
