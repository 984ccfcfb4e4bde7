/*
 * Exercises setup screens through their UI and checks the stored results. Backups made by Backup
 * are removed from the database and fed back through ExtFileReceiver and Restore, covering good
 * files, damaged files and special characters. Other tests cover the BESKey PIN check, choosing a
 * keyboard layout that SendView then types with, and the autofill settings shortcut. `connectKey`
 * must run before the phrase helpers, because it sets `oi`, `key` and `start`, which they use.
 */
package com.midano.plock6.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midano.host.UsbKey;
import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.SKeyX;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.lib.ExtFileReceiver;
import com.midano.plock6.lib.SendView;
import com.midano.plock6.setup.BESKey;
import com.midano.plock6.setup.Backup;
import com.midano.plock6.setup.KBDLayout;
import com.midano.plock6.setup.Restore;
import com.midano.plock6.setup.SetupTable;
import com.midano.plock6.start.StartPLNK;

import androidx.core.content.FileProvider;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class SetupScreensTest extends AppTestBase {
    /**
     * The same key encrypts the phrases and decrypts them after a restore, so the restored data
     * can be compared directly.
     */
    static final AESPlnk KEY = new AESPlnk(new byte[32]);
    /**
     * Set by `connectKey`: the plugged-in key, its record index, and the screen that holds the
     * connection.
     */
    UsbKey key;
    String oi;
    StartPLNK start;

    @Test // a V3 backup shared from another app is restored into the emptied key; the phrases read the same
    public void sharedBackupIsRestored() throws Exception {
        connectKey("K1", "11");
        phrase("U1", "Mail", "anna", "pw1");
        phrase("U2", "Bank", "bert", "pw2");
        // The backup is built from a dump of this key's records; the phrases are deleted next, so
        // anything found after the restore must come from the file.
        String backup = Backup.innerPrepareBackup_V3(null, db.dumpUSBKeyBy_USB_Oi_Pidx(oi));
        for (String u : new String[]{"U1", "U2"}) db.delete_phrase_by_lidx(Integer.parseInt(db.getPhraseLidxByUUID(u, oi)));
        // Text that is not a backup is refused when it is received, before any restore.
        assertEquals("This file is not a valid backup.", receive(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("no backup at all"))));
        assertEquals("Backup received.", receive(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared(backup))));
        assertEquals("Backup restored.", restore());
        assertEquals("Mail", db.getPhraseItemByLidx(db.getPhraseLidxByUUID("U1", oi), "label"));
        assertEquals("pw1", PhraseX.getPhraseElement(KEY, p4("U1"), 2));
        assertEquals("bert", PhraseX.getPhraseElement(KEY, p4("U2"), 1));
    }

    @Test // a passkey whose names hold '&' and '<' comes back from a V3 backup with them
    public void credentialNamesSurviveBackup() throws Exception {
        connectKey("K1", "11");
        phrase("U1", "Mail", "anna", "pw1");
        // The credential and display names contain '&' and '<', the characters the backup text has
        // to carry without loss.
        db.storeResidentKeyRecord("U1", "mail.example", "Tom & Jerry", "tom", "id1", "T<3J", "rp1", "cr1", "RK-1", "k1");
        String backup = Backup.innerPrepareBackup_V3(null, db.dumpUSBKeyBy_USB_Oi_Pidx(oi));
        db.delete_All_residentCredData_4_credUUID("U1");
        receive(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file(backup)));
        assertEquals("Backup restored.", restore());
        // REC_00000000 is the first stored record; each field is a dictionary holding its text
        // under `_value_`.
        NSDictionary c = (NSDictionary) db.dumpPhraseResidentCreds("U1").objectForKey("REC_00000000");
        assertEquals("Tom & Jerry", DB.getDictStringValue((NSDictionary) c.objectForKey("credName"), "_value_"));
        assertEquals("T<3J", DB.getDictStringValue((NSDictionary) c.objectForKey("dname"), "_value_"));
    }

    @Test // a V2 backup (v01 key) opened from another app: a damaged copy is refused and changes nothing, the intact one restores
    public void damagedBackupChangesNothing() throws Exception {
        connectKey("K2", "12");
        phrase("U1", "Mail", "anna", "pw1");
        // Key K2 with record "12" is used with the V2 format here.
        String backup = Backup.innerPrepareBackup_V2(null, db.dumpUSBKeyBy_USB_Oi_Pidx(oi));
        db.delete_phrase_by_lidx(Integer.parseInt(db.getPhraseLidxByUUID("U1", oi)));
        // The offset points at the first character after the 8-character header line "V2 ----\n".
        int i = backup.indexOf("V2 ----\n") + 8;
        // Changes exactly one character: a 'Q' there becomes 'R', and anything else becomes 'Q'.
        receive(new Intent(Intent.ACTION_VIEW, file(backup.substring(0, i) + (backup.charAt(i) == 'Q' ? 'R' : 'Q') + backup.substring(i + 1))));
        // The damaged file's receive message is not checked; the mismatch is reported by Restore.
        assertEquals("This backup does not match the connected USB key.", restore());
        // A count of zero shows that the refused restore wrote no phrase.
        assertEquals(0, db.countPhrases_for_usbKey(oi, null));
        assertEquals("Backup received.", receive(new Intent(Intent.ACTION_VIEW, file(backup))));
        assertEquals("Backup restored.", restore());
        assertEquals("pw1", PhraseX.getPhraseElement(KEY, p4("U1"), 2));
    }

    @Test // BESKey takes the user key for a PCN server with its PIN and shows it; PCN encryption gets it from there
    public void besKeyIsSetAndShown() {
        String nm = "3C1E5B7A-2F44-4C1B-9A0D-6E2B7C8D9F01", user = "8FC49A43-7D41-4962-B861-E02BBC0CB770";
        db.setBackendServer(nm, "A201862D-ED4A-4459-979D-6D3CF941A90C", user, "Phone", "PCN_V1", "");
        DDXMLElement k = SKeyX.makeNewSKeyFromPIN("4711");
        BESKey b = launch(BESKey.class, new Intent().putExtra("SERVERUUID", nm)).get();
        ((EditText) b.findViewById(R.id.besKeyInput)).setText(SKeyX.export4Upload(k));
        ((EditText) b.findViewById(R.id.besKeyPin)).setText("1234");
        // PIN 1234 does not match the PIN 4711 the key was made with, so nothing may be stored.
        b.findViewById(R.id.besKeySet).performClick();
        assertNull(BESKey.getBESUserSkeyByUUID(nm, user));
        ((EditText) b.findViewById(R.id.besKeyPin)).setText("4711");
        b.findViewById(R.id.besKeySet).performClick();
        // With the right PIN, the key text is both displayed and stored for this server and user.
        assertEquals(SKeyX.getKey(k), ((TextView) b.findViewById(R.id.besKeyDisplay)).getText().toString());
        assertEquals(SKeyX.getKey(k), SKeyX.getKey(BESKey.getBESUserSkeyByUUID(nm, user)));
    }

    @Test // choosing DE_DE in KBDLayout (after EN_US) makes SendView type with that layout, German letters included
    public void chosenLayoutIsUsedForTyping() throws Exception {
        connectKey("K1", "11");
        // Starts from EN_US, so the switch to DE_DE is observable.
        db.setBlockdata("current_kbd_map", "EN_US");
        phrase("U1", "Mail", "zy@ä", null);
        SetupTable s = launch(SetupTable.class, new Intent()).get();
        // Row ids combine a high part shifted left 12 bits with a low part: 1 << 12 | 20 = 4096 +
        // 20 = 4116.
        tap(setupRow(s, 1 << 12 | 20));
        KBDLayout k = launch(KBDLayout.class, shadowOf(s).getNextStartedActivity()).get();
        ListView l = k.findViewById(R.id.kbdList);
        int de = 0;
        while (!"Deutsch (QWERTZ)".equals(l.getAdapter().getItem(de))) de++;
        l.performItemClick(null, de, de);
        // The plugged-in key is also set to DE_DE, so its typed text can be compared with the
        // phrase, including "ä".
        key.setKeyboard("DE_DE", 1);
        // SendView is started from StartPLNK, the screen holding the connection, and is then
        // launched from that start intent.
        PLActivity.SENDVIEW(start, KEY, "Mail", Integer.parseInt(db.getPhraseLidxByUUID("U1", oi)), null, null);
        SendView v = launch(SendView.class, shadowOf(start).getNextStartedActivity()).get();
        v.findViewById(R.id.sv_full_send).performClick();
        // Typing happens asynchronously, so the test polls the key until all four characters have
        // arrived.
        assertTrue(waitFor(() -> key.typed().equals("zy@ä")));
    }

    @Test // the autofill row asks, then opens the system autofill settings for this app
    public void autofillRowOpensSystemSettings() {
        SetupTable s = launch(SetupTable.class, new Intent()).get();
        // 3 << 12 | 2 = 12290; the dialog is confirmed before any settings intent exists.
        tap(setupRow(s, 3 << 12 | 2));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
    }

    void connectKey(String id, String oiPidx) throws Exception {
        // Clears any earlier connection, so the wait below only passes once this key connects.
        PhraseLockApplication.SET_TELKEY(null, null);
        oi = pairKey(id, oiPidx);
        key = plugIn(id, new byte[32]);
        start = launch(StartPLNK.class, new Intent()).get();
        assertTrue(waitFor(() -> PhraseLockApplication.TELKEY_NO_IV() != null));
    }

    void phrase(String uuid, String label, String p1, String p2) {
        db.initWithEmptyPhrase(KEY, oi, uuid, label, 1);
        // Replaces the empty phrase blob with one holding parts 1 and 2; p2 may be null, as in the
        // layout test.
        PhraseX.saveP4ByLidx(PhraseX.makeNewP4(KEY, p1, p2, null, null, null), db.getPhraseLidxByUUID(uuid, oi));
    }

    DDXMLElement p4(String uuid) {
        return PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(db.getPhraseLidxByUUID(uuid, oi), "p4"));
    }

    Uri file(String text) throws Exception {
        // Every call writes the same file name, so each call replaces the previous content.
        File f = new File(app.getExternalFilesDir(null), "Office Key.txt");
        Files.writeString(f.toPath(), text);
        return Uri.fromFile(f);
    }

    /** The content URI of the app's FileProvider, as Backup hands out the file it wrote. */
    Uri shared(String text) throws Exception {
        // Wraps the file in a content URI under the app's provider authority instead of a file
        // URI.
        return FileProvider.getUriForFile(app, "com.phraselock.fileprovider", new File(file(text).getPath()));
    }

    String receive(Intent i) {
        // Each call launches a new receiver and returns the message it shows.
        return ((TextView) launch(ExtFileReceiver.class, i).get().findViewById(R.id.rc_receive_msg)).getText().toString();
    }

    /** Setup → Restore row → apply; returns the message shown. */
    String restore() {
        SetupTable s = launch(SetupTable.class, new Intent()).get();
        // 5 << 12 | 2 = 20482 is the Restore row.
        tap(setupRow(s, 5 << 12 | 2));
        Restore r = launch(Restore.class, shadowOf(s).getNextStartedActivity()).get();
        r.findViewById(R.id.applyBtn).performClick();
        return alertMessage();
    }

    static View setupRow(SetupTable s, int id) {
        ListView lv = s.findViewById(R.id.setup_options);
        lv.measure(0, 0);
        // The tall layout makes the list create enough rows for the requested id to exist.
        lv.layout(0, 0, 1000, 10000);
        return s.findViewById(id);
    }
}
