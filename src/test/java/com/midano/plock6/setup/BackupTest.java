/*
 * Checks the backup text made by Setup's Backup screen and by Worker2's backup menu, and how each
 * is shared. backup connects a key, adds an empty phrase, opens Backup from its Setup row, runs it
 * and presses upload. shared unpacks the chooser intent, checks the file provider URI and reads
 * back the file named after the key or phrase. The format follows the key: K1 yields a V3 backup
 * and K2 a V2 one.
 */
package com.midano.plock6.setup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.SKeyX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.start.StartPLNK;
import com.midano.plock6.worker.Worker2;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class BackupTest extends AppTestBase {

    // Setup -> Backup -> run: a v02 key gives a V3 backup, written to a file and offered to the share chooser
    @Test
    public void backupOfAV02KeyIsV3() throws Exception {
        String text = backup("K1", "11");
        // A V3 backup starts with the key's name line and contains an IV line before the begin
        // marker.
        assertTrue(text.startsWith("USBKEYNAME=Office Key\n"));
        assertTrue(text.contains("\nIV=") && text.contains("---- BEGIN PHRASE-LOCK BACKUP V3 ----\n"));
    }

    // a v01 key gives a V2 backup
    @Test
    public void backupOfAV01KeyIsV2() throws Exception {
        String text = backup("K2", "12");
        // A V2 backup carries its FORMAT line directly followed by K2's serial.
        assertTrue(text.contains("FORMAT=V2.0\nUSBSERNR=" + KEYS.getProperty("K2.sno")));
        assertTrue(text.endsWith("---- END PHRASE-LOCK BACKUP V2 ----\n"));
    }

    // Worker2 "backup" shares the one phrase's backup
    @Test
    public void backupOfOnePhrase() throws Exception {
        StartPLNK s = connect("K1", "11");
        db.set_usb_key_tier("11", 2);
        // Tier 2 and a saved sync key are set up before Worker2 opens, and the backup item is then
        // expected to be visible.
        SKeyX.saveSKey_by_usb_oi_pidx(PhraseLockApplication.TELKEY_NO_IV(), SKeyX.makeNewSKeyFromPIN("1234"), "11");
        db.initWithEmptyPhrase(PhraseLockApplication.TELKEY_NO_IV(), "11", "P-MAIL", "Mail", 1);
        // WORKER2VIEW starts Worker2 from s, and the recorded intent is then launched here by
        // hand.
        PLActivity.WORKER2VIEW(s, PhraseLockApplication.TELKEY_NO_IV(), Integer.parseInt(db.getPhraseLidxByUUID("P-MAIL", "11")), false);
        Worker2 w = launch(Worker2.class, shadowOf(s).getNextStartedActivity()).get();
        assertTrue(shadowOf(w).getOptionsMenu().findItem(R.id.ma_backup).isVisible());
        shadowOf(w).clickMenuItem(R.id.ma_backup);
        // A one-phrase backup file is named after the phrase label, Mail.
        assertTrue(shared(w, "Mail").contains("---- BEGIN PHRASE-LOCK BACKUP V3 ----"));
    }

    // without a USB key there is nothing to back up, so no upload is offered
    @Test
    public void noUploadWithoutAKey() throws Exception {
        // No key is connected in this test, so running Backup must leave the upload item hidden.
        Backup b = launch(Backup.class, new Intent()).get();
        b.findViewById(R.id.applyBtn).performClick();
        idle();
        assertFalse(b.mMenu.findItem(R.id.start_upload).isVisible());
    }

    String backup(String id, String oi) throws Exception {
        connect(id, oi);
        db.initWithEmptyPhrase(PhraseLockApplication.TELKEY_NO_IV(), oi, null, "Mail", 1);
        SetupTable st = launch(SetupTable.class, new Intent()).get();
        // The backup row is found by the title the activity's own translations give.
        tap(row(st.findViewById(R.id.setup_options), st.mTx.item("_EDIT_USB_BACKUP_BTN_", null)));
        Backup b = launch(Backup.class, shadowOf(st).getNextStartedActivity()).get();
        b.findViewById(R.id.applyBtn).performClick();
        idle();
        String text = ((TextView) b.findViewById(R.id.content)).getText().toString();
        shadowOf(b).clickMenuItem(R.id.start_upload);
        // Upload must share exactly the text shown on screen, in a file named after the key's name
        // from KEYS.
        assertEquals(text, shared(b, KEYS.getProperty(id + ".name")));
        return text;
    }

    static String shared(Activity a, String name) throws Exception {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI must come from the app's file provider authority and end with the
        // expected file name.
        assertEquals("com.phraselock.fileprovider", u.getAuthority());
        assertTrue(u.getPath().endsWith("/" + name + ".txt"));
        // The file is read from the activity's external files directory so its content can be
        // compared with the displayed text.
        return new String(Files.readAllBytes(new File(a.getExternalFilesDir(null), name + ".txt").toPath()));
    }
}
