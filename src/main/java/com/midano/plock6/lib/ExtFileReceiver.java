/*
 * Receives a Phrase-Lock backup file opened or shared from another app, reads it as text and
 * stages it in the DB block data under CURRENT_BACKUP_INPUT. onCreate sets up the translated
 * dialog layout and then calls readExternalFile, which handles VIEW intents, where the URI is the
 * intent data, and SEND intents, where the URI is in EXTRA_STREAM. The text is checked for the V2
 * begin/end markers and, failing that, the V3 markers. A match stores the text and shows a success
 * message in rc_receive_msg. Back presses are ignored and outside touches do not close the dialog;
 * onCloseDlg ends the task.
 */
package com.midano.plock6.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midano.lib.DB;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.plock6.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;

public class ExtFileReceiver extends PLActivity {

    /**
     * The empty override swallows back presses, so the back key cannot dismiss the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    DB db = null;
    TextView rc_receive_msg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        decorView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);    //keep the Autofill service from being triggered
        setContentView(R.layout.activity_extfilereceiver);
        // Touches outside the dialog window do not finish the activity.
        this.setFinishOnTouchOutside(false);

        this.rc_receive_msg = findViewById(R.id.rc_receive_msg);

        db = PhraseLockApplication.getDB();

        // mTx, inherited from PLActivity, supplies the status texts set by the verify methods, so
        // it must be assigned before readExternalFile runs.
        mTx = new Translate(this, db);

        //perform page translation
        RelativeLayout pagerelativelayout = findViewById(R.id.EXTFILERECEIVER);
        Translate tx = new Translate(this, db);
        tx.translateRelativeLayout(pagerelativelayout);

        readExternalFile();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Reads the backup file passed by a VIEW or SEND intent.
     * Sanity  checks are made on the backup data before it is accepted
     **/
    public void readExternalFile() {
        Intent intent = getIntent();
        String action = intent.getAction();

        // The action is compared case-insensitively; for VIEW the file URI arrives as the intent
        // data string.
        if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
            String data_str = intent.getDataString();
            try {
                Uri myUri = Uri.parse(data_str);

                // Opening through the ContentResolver lets content URIs handed over by other apps
                // be read, as well as file URIs.
                InputStream inputStream = this.getContentResolver().openInputStream(myUri);
                InputStreamReader sdcardreader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(sdcardreader);

                StringBuilder fileout = new StringBuilder();
                // Reads one char at a time until -1 (end of stream), decoding with the platform
                // default charset because no charset is given.
                int c = reader.read();
                while (c != -1) {
                    fileout.append((char) c);
                    c = reader.read();
                }
                reader.close();
                String backup_encrypt = fileout.toString();

                // V2 is tried first and V3 only if V2 rejects; in this branch a file matching
                // neither format leaves rc_receive_msg as it was.
                boolean istypeV2 = verifyBackup_V2(backup_encrypt);
                if (istypeV2 != true) {
                    verifyBackup_V3(backup_encrypt);
                }
            } catch (Exception x) {
                if (DB.DBGEN) {
                    Log.d(DB.DBGLEVEL, "Exception android.intent.action.VIEW: " + x.toString());
                }
            }
        }
        else

        if (action.equalsIgnoreCase(Intent.ACTION_SEND)) {
            if (intent.getExtras() != null) {
                // Only the EXTRA_STREAM key matters; the method returns at the first one found,
                // whether or not it succeeds.
                Set<String> keys = intent.getExtras().keySet();
                if (keys != null) {
                    Iterator<String> it = keys.iterator();

                    while (it.hasNext()) {
                        String key = it.next();
                        if (key.equals(Intent.EXTRA_STREAM)) {
                            Uri uri = (Uri) getIntent().getExtras().get(key);
                            if (uri != null) {
                                // accepted stays false if opening or reading throws, which leads
                                // to the format-error message below.
                                boolean accepted = false;
                                try {
                                    InputStream inputStream = this.getContentResolver().openInputStream(uri);
                                    InputStreamReader sdcardreader = new InputStreamReader(inputStream);
                                    BufferedReader reader = new BufferedReader(sdcardreader);

                                    StringBuilder fileout = new StringBuilder();
                                    int c = reader.read();
                                    while (c != -1) {
                                        fileout.append((char) c);
                                        c = reader.read();
                                    }
                                    reader.close();
                                    String backup_encrypt = fileout.toString();

                                    accepted = verifyBackup_V2(backup_encrypt);
                                    if (accepted != true) {
                                        accepted = verifyBackup_V3(backup_encrypt);
                                    }
                                } catch (Exception x) {
                                    if (DB.DBGEN) {
                                        Log.d(DB.DBGLEVEL, "android.intent.action.SEND: " + x.toString());
                                    }
                                }
                                // A match has already set the success text, so the method returns
                                // without changing the message.
                                if (accepted == true) {
                                    return;
                                }
                            }
                            // Reached when the stream URI is null or unreadable, or when the text
                            // matches neither marker pair.
                            rc_receive_msg.setText(mTx.item("BACKUP_RESTORE_FORMAT_ERROR", null));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Verify that Backup is in given format, valid and readable.
     *
     * @param backup Parameter is the Backup message
     * @return Boolean, returns true if all verify satisfied..
     **/
    private Boolean verifyBackup_V2(String backup) {
        int blen = 0;            //length of backup data
        int bpos1 = 0;            //beginning marker
        int bpos2 = 0;            //ending marker

        // Input of 20 characters or fewer is rejected and leaves the staged backup untouched;
        // longer input first clears CURRENT_BACKUP_INPUT, so a failed check leaves it empty
        // instead of holding an older backup.
        if (backup != null && (blen = backup.length()) > 20) {
            db.setBlockdata("CURRENT_BACKUP_INPUT","");

            blen = backup.length();
            bpos1 = backup.indexOf("---- BEGIN PHRASE-LOCK BACKUP V2 ----");
            bpos2 = backup.indexOf("---- END PHRASE-LOCK BACKUP V2 ----");
            // bpos1 > 0 requires at least one character before the begin marker, so a file
            // starting exactly with it fails; the length test reduces to blen > bpos2. Example:
            // one newline then the begin marker gives bpos1 = 1, which passes if the end marker
            // comes later.
            if (bpos1 > 0 && bpos2 > 0 && blen > ((bpos2 - bpos1) + bpos1) && bpos1 < bpos2) {
                // The whole text is stored, including the markers and anything around them, not
                // just the part between them.
                db.setBlockdata("CURRENT_BACKUP_INPUT", backup);

                rc_receive_msg.setText(mTx.item("_BACKUP_RECEIVED_OK_"));
                return true;
            }
        }
        return false;
    }

    /**
     * Verify that Backup is in given format, valid and readable.
     *
     * @param backup Parameter is the Backup message
     * @return Boolean, returns true if all verify satisfied..
     **/
    private Boolean verifyBackup_V3(String backup) {
        int blen = 0;            //length of backup data
        int bpos1 = 0;            //beginning marker
        int bpos2 = 0;            //ending marker

        if (backup != null && (blen = backup.length()) > 20) {
            // This clear also runs on every call; after a V2 failure it clears again, and the
            // outcome depends on the V3 check alone.
            db.setBlockdata("CURRENT_BACKUP_INPUT","");

            blen = backup.length();
            bpos1 = backup.indexOf("---- BEGIN PHRASE-LOCK BACKUP V3 ----");
            bpos2 = backup.indexOf("---- END PHRASE-LOCK BACKUP V3 ----");
            // Same test as V2 using the V3 markers: both must be present and the begin marker must
            // come first.
            if (bpos1 > 0 && bpos2 > 0 && blen > ((bpos2 - bpos1) + bpos1) && bpos1 < bpos2) {
                db.setBlockdata("CURRENT_BACKUP_INPUT", backup);

                rc_receive_msg.setText(mTx.item("_BACKUP_RECEIVED_OK_"));
                return true;
            }
        }
        return false;
    }


    public void onCloseDlg(View view) {
        // Removes the whole task, not just this activity.
        finishAndRemoveTask();
    }

}
