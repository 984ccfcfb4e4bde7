/*
 * Checks the Setup screen and what its settings change elsewhere: the switches, the key chooser,
 * user verification in front of other screens, the speed page and the info rows. Values are read
 * back from db and from the AESPlnk key-store flag. Effects are checked on StartPLNK after keys
 * have been paired and plugged in. sendable creates a phrase that can be sent, and it must run
 * after a connect because it encrypts with TELKEY_NO_IV.
 */
package com.midano.plock6.setup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midano.lib.AESPlnk;
import com.midano.lib.DDXMLElement;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.lib.SelectKey;
import com.midano.plock6.lib.SendView;
import com.midano.plock6.start.StartPLNK;
import com.midano.plock6.worker.AllPhrase;
import com.midano.plock6.worker.CategoryList;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.List;

public class SettingsTest extends AppTestBase {

    // the switches store their settings; with auto-connect off the start screen stays idle
    @Test
    public void switchesStoreTheSettings() throws Exception {
        ListView lv = launch(SetupTable.class, new Intent()).get().findViewById(R.id.setup_options);
        // Each switch gets one click; the fifth, biometric, is not checked in db but through the
        // key-store flag below.
        for (String t : new String[]{"_PL_SETUP_AUTO_SEARCH", "PRE_USB_LIST", "_PL_SETUP_ALPHA_SEARCH", "_SETUP_FULL_TEXT_VIEW_", "PL_SETUP_BIOMETRIC"})
            row(lv, t).findViewById(R.id.cellSwitch).performClick();
        // After the clicks, auto-search and the pre-list read "0", alphabetic search reads "1" and
        // full text reads "0".
        assertEquals(List.of("0", "0", "1", "0"), List.of(db.getBlockdata("AUTO_SEARCH_USB", null), db.getBlockdata("PRE_USBLIST", null),
                db.getBlockdata("ALPHABETIC_SEARCH", null), db.getBlockdata("FULL_TEXT_VIEW", null)));
        assertFalse(AESPlnk.ksGetUserVerification(app));
        pairKey("K1", "11");
        plugIn("K1", new byte[32]);
        StartPLNK s = launch(StartPLNK.class, new Intent()).get();
        TextView state = s.findViewById(R.id.bleStateLabel);
        assertTrue(waitFor(() -> state.getText().length() > 0));
        // Auto-search is off, so no connect starts even though K1 is plugged in: the label settles
        // on the connection-state text and the app stays offline.
        assertEquals(s.mTx.item("_PL_BLE_CON_STATE_", null), state.getText().toString());
        assertTrue(PhraseLockApplication.IS_OFFLINE());
    }

    // with two keys and the chooser on, connecting asks SelectKey first and connects the chosen key
    @Test
    public void keyChooserBeforeConnect() throws Exception {
        // Stores the current epoch time in whole seconds, that is milliseconds divided by 1000.
        db.setBlockdata("LAST_CONFIG_CHECK_TIME_WITH_USB_KEY", String.valueOf(System.currentTimeMillis() / 1000));
        pairKey("K1", "11");
        pairKey("K2", "12");
        plugIn("K1", new byte[32]);
        plugIn("K2", new byte[32]);
        StartPLNK s = launch(StartPLNK.class, new Intent()).get();
        // With two keys plugged in, StartPLNK starts SelectKey for a result instead of connecting.
        assertTrue(waitFor(() -> shadowOf(s).peekNextStartedActivityForResult() != null));
        Intent sel = shadowOf(s).getNextStartedActivityForResult().intent;
        SelectKey k = launch(SelectKey.class, sel).get();
        tap(row(k.findViewById(R.id.main_list), "Home Key"));
        // The result is handed back by hand under the same intent the request used, so StartPLNK
        // receives SelectKey's code and data.
        shadowOf(s).receiveResult(sel, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
        // Home Key is K2, so the connected key's id must equal K2's ltc, compared without regard
        // to case.
        assertTrue(waitFor(() -> KEYS.getProperty("K2.ltc").equalsIgnoreCase(PhraseLockApplication.USB_UUID())));
    }

    // alphabetic order; with user verification on, Setup, Folders, Search and sending ask first, a cancel opens nothing
    @Test
    public void userVerificationGuardsTheScreens() throws Exception {
        db.setBlockdata("ALPHABETIC_SEARCH", "1");
        AESPlnk.ksSetUserVerification(app, true);
        connect("K1", "11");
        sendable("Zeta");
        sendable("Alpha");
        StartPLNK s = launch(StartPLNK.class, new Intent()).get();
        ListView lv = s.findViewById(R.id.favorit_list);
        // Zeta was added first, yet alphabetic order lists Alpha first.
        assertEquals(List.of("Alpha", "Zeta"), titles(lv));
        // The four ways in, in order: the setup icon, the folders and search menu items, and
        // tapping a phrase to send it.
        Runnable[] paths = {() -> s.getActionBar().getCustomView().findViewById(R.id.setupIcon).performClick(),
                () -> shadowOf(s).clickMenuItem(R.id.ma_folders), () -> shadowOf(s).clickMenuItem(R.id.ma_search),
                () -> row(lv, "Alpha").performClick()};
        BiometricPrompt last = null;
        for (Runnable p : paths) {
            p.run();
            idle();
            // The old value of last is read before the assignment, so each path must raise a new
            // prompt and not the one left over from the previous path.
            assertNotSame(last, last = ShadowBiometricPrompt.getCurrentPrompt());
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by user");
            idle();
            // A cancelled verification starts no screen.
            assertNull(shadowOf(s).getNextStartedActivity());
        }
        // Indexed like paths: entry i is the screen that path i must open.
        Class<?>[] opened = {SetupTable.class, CategoryList.class, AllPhrase.class, SendView.class};
        for (int i = 0; i < paths.length; i++) {
            paths[i].run();
            idle();
            // Only the first path is authenticated; the later three must open without asking
            // again.
            if (i == 0) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            idle();
            assertEquals(opened[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // Setup -> Speed: the radio buttons set the typing speed and the key-press delay
    @Test
    public void speedSetsTypingSpeedAndDelay() {
        SetupTable st = launch(SetupTable.class, new Intent()).get();
        tap(row(st.findViewById(R.id.setup_options), "_PL_SETUP_SPEED"));
        // Speed is opened with the intent that SetupTable started for that row.
        Speed sp = launch(Speed.class, shadowOf(st).getNextStartedActivity()).get();
        sp.findViewById(R.id.selSpeed3).performClick();
        sp.findViewById(R.id.selDelay1).performClick();
        assertEquals("7", db.getBlockdata("HID_SPEED", null));
        assertEquals("100", db.getBlockdata("PRESS_RELEASE_DELAY_FACTOR", null));
        assertTrue(((RadioButton) sp.findViewById(R.id.selSpeed3)).isChecked() && ((RadioButton) sp.findViewById(R.id.selDelay1)).isChecked());
    }

    // the info rows show the device id and the version
    @Test
    public void infoRowsShowDeviceIdAndVersion() {
        SetupTable st = launch(SetupTable.class, new Intent()).get();
        ListView lv = st.findViewById(R.id.setup_options);
        String id = ((TextView) row(lv, "_PL_SETUP_DEV_ID").findViewById(R.id.cellSubTitle)).getText().toString();
        // The id must be uppercase hex in groups of 8, 4, 4, 4 and 12 characters.
        assertTrue(id.matches("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}"));
        assertEquals("2.2.0", ((TextView) row(lv, "_PL_SETUP_PL_VERSION").findViewById(R.id.cellSubTitle)).getText().toString());
    }

    /**
     * Creates an empty phrase for owner "11" with the UUID "P-" plus the label, finds its lidx,
     * decodes its p4, sets element 1 and saves it back, all under TELKEY_NO_IV.
     */
    void sendable(String label) {
        AESPlnk k = PhraseLockApplication.TELKEY_NO_IV();
        db.initWithEmptyPhrase(k, "11", "P-" + label, label, 1);
        String lidx = db.getPhraseLidxByUUID("P-" + label, "11");
        DDXMLElement p4 = PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(lidx, "p4"));
        PhraseX.setPhraseElement(k, p4, "joe", 1);
        PhraseX.saveP4ByLidx(p4, lidx);
    }
}
