/*
 * Builds an encrypted text backup of the phrases stored for the current USB key, shows it on
 * screen, and lets the user send it to another app as a file. The V3 path also includes a
 * credential list. onCreate resolves the current USB key into usbTokenObj. onRunBackup then swaps
 * the explanation for a scroll view, posts a runnable that picks the V2 or V3 builder, and sets
 * the upload menu item's visibility. The builder leaves its text in strBackup, which the upload
 * menu action writes to a .txt file and shares through a FileProvider URI and a chooser.
 */
package com.midano.plock6.setup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.FC;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.SKeyX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Backup extends PLActivity {

    /**
     * Reference to this activity, passed as the Context to uploadDump from the menu handler.
     */
    final Backup self = this;

    DB db = null;

    Menu mMenu = null;

    /**
     * Dictionary for the current USB key, or null when no USB UUID is known. Entries such as
     * oi_pidx, sno and myname keep their string under "_value_", and a null here makes both
     * builders return null.
     */
    NSDictionary usbTokenObj = null;

    TextView explain = null;
    Button applyButton = null;
    ScrollView scrollview = null;
    TextView content = null;

    private Handler backup_Handler = null;
    private Runnable backup_Runnable = null;

    /**
     * Full backup text from the last builder run; null until onRunBackup's runnable has run, or
     * when the builder produced nothing. This is the data handed to uploadDump.
     */
    String strBackup = null;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Excludes the whole view tree from autofill, so the backup text shown below is not
        // offered to autofill services.
        this.getWindow().getDecorView().setImportantForAutofill( View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS );
        setContentView(R.layout.activity_backup);
        db = PhraseLockApplication.getDB();

        // Created after the DB is fetched because it is given that DB; every user-facing string
        // below goes through mTx.item.
        mTx = new Translate(this, db);
        setTitle(null);

        explain = findViewById(R.id.explain);
        explain.setText(mTx.item("_EXPLAIN_BACKUP_", null));
        applyButton = findViewById(R.id.applyBtn);
        applyButton.setVisibility(View.VISIBLE);

        content = findViewById(R.id.content);
        content.setText(null);

        scrollview = findViewById(R.id.scrollview);
        // Stays invisible until onRunBackup reveals it together with the content view.
        scrollview.setVisibility(View.INVISIBLE);

        // Resolves the key in two steps, UUID to oi_pidx, then oi_pidx to the full dictionary;
        // with no UUID, usbTokenObj stays null.
        String usb_uuid = PhraseLockApplication.USB_UUID();
        if ( usb_uuid !=null ) {
            String oi_pidx = db.read_oi_pidx_by_ltc(usb_uuid);
            usbTokenObj = db.dumpUSBKeyBy_USB_Oi_Pidx(oi_pidx);
        }
    }	// onCreate

    @Override
    protected void onResume () {
        super.onResume();

        RelativeLayout layout = findViewById(R.id.BACKUP);
        // Translates the layout again on every resume, not only on creation.
        mTx.translateRelativeLayout(layout);
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        // Kept because onRunBackup later reads this menu to show the upload item, so the menu must
        // exist before the button is used.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_backup, menu);
        mMenu.findItem(R.id.start_upload).setVisible(false);
        return true;
    }

    /**
     * Shows the error dialog 200 ms later through a Handler bound to the calling thread's Looper.
     * pos identifies the failing step in uploadDump: 2 for locating the file, 3 or 4 for writing,
     * 5 for launching the chooser.
     */
    public static void displayBackuError ( Context ctx, int pos, String detail ) {
        Handler timer = new Handler();
        Runnable displayMsg = new Runnable() {
            @Override
            public void run() {
                String msg = String.format("(%d)Sorry for the inconvenience! File Write Error: \n %s \n\n Please contact support@app.example! ", pos, detail);
                PLAlertBuilder alertBuilder = new PLAlertBuilder(ctx);
                alertBuilder.setTitle("SYSTEM ERROR!")
                    .setMessage(msg)
                    .setPositiveButton("Ok", null)
                    .create().show();
            }
        };
        timer.postDelayed(displayMsg, 200);
    }


    /**
     * Writes data to "<file_name>.txt" in the app's external files directory, replacing any
     * earlier file. It then launches an ACTION_SEND chooser titled open_in with the file's content
     * URI. Each failing step shows an error and stops the chain, so for example "MyKey" becomes
     * "MyKey.txt" and is shared only if the write succeeded.
     */
    public static void uploadDump ( Context act, ActivityResultLauncher<Intent> mStartForUploadResult, String open_in, String data, String file_name ) {
        String expFilename = file_name + ".txt";

        File privatePath = null;
        File out = null;
        FileOutputStream fOut = null;
        Uri branchedUri = null;
        try {
            privatePath = new File(act.getExternalFilesDir(null), expFilename);
            // getUriForFile throws when the path is not covered by that provider's configured
            // paths; the catch then reports code 2 and the method returns before writing.
            branchedUri = FileProvider.getUriForFile(act, "com.phraselock.fileprovider", privatePath);
            out = privatePath;
        } catch (Exception e) {
            displayBackuError(act, 2, e.getMessage());
            e.printStackTrace();
        }
        if ((out == null)) {
            return;
        }
        if (out != null) {
            try {
                // Removes an earlier export of the same name; a failure here is only logged, since
                // the stream below truncates the file anyway.
                out.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            fOut = new FileOutputStream(out);
            // String.getBytes uses the platform default charset.
            fOut.write(data.getBytes());
            fOut.close();
        } catch (Exception e) {
            // Clearing out makes the share condition below fail after a write error; closing the
            // stream is best-effort.
            out = null;
            try {
                if (fOut != null) fOut.close();
            } catch (Exception ce) {
            }
            if (branchedUri != null) {
                displayBackuError(act, 3, e.getMessage()+"\n\n"+branchedUri.getPath());
            } else {
                displayBackuError(act, 4, e.getMessage());
            }
            e.printStackTrace();
        }

        // fOut is non-null only once the stream was opened, and out survives only if the write did
        // not throw.
        if ((out != null) && (branchedUri != null)&&(fOut!=null)) {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction( Intent.ACTION_SEND ) ;
                sendIntent.putExtra(Intent.EXTRA_STREAM, branchedUri);
                sendIntent.setType("text/plain");
                Intent openInIntent = Intent.createChooser(sendIntent, open_in);
                mStartForUploadResult.launch(openInIntent);
            } catch (Exception e) {
                e.printStackTrace();
                displayBackuError(act, 5, e.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        int id = item.getItemId();
        if ( id == R.id.start_upload ) {
            // Uses the key's display name as the file name; this needs a non-null usbTokenObj,
            // which the upload item's visibility is tied to.
            String usb_name = ((NSDictionary)usbTokenObj.objectForKey("myname")).objectForKey("_value_").toString();
            uploadDump(self, uploadLauncher, mTx.item("_OPEN_IN_"), strBackup, usb_name);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. The callback only reads the returned Intent.
     */
    private final ActivityResultLauncher<Intent> uploadLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent resultData = result.getData();
                }
        );

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent resultData ) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only logs when DB.DBGEN is set.
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "onActivityResult: Upload File requestCode:" + requestCode + " resultCode:" + resultCode);
    }


    private void prepareBackup_V2 () {
        strBackup = innerPrepareBackup_V2( null, usbTokenObj );
        if ( strBackup != null ) {
            if ( strBackup.length() > 10000 ) { // show only head and tail of long backups
                // For a 12000-character backup this shows characters 0–2499, the translated
                // marker, then 9500–11999.
                content.setText(strBackup.substring(0, 2500) + "\n\n...." + mTx.item("TRUNCATE_MIDDLE", null) + ".....\n\n" + strBackup.substring(strBackup.length() - 2500, strBackup.length()));
            } else {
                content.setText(strBackup);
            }

        }
    }


    /**
     * Gathers the key's record XML and its phrase dump XML, then wraps them in a root frame. The
     * frame carries a random ID, a date, format 020 and an MD5 of each part. The frame is stripped
     * of tabs, encrypted with the key's AES object into base64, then base64-encoded again between
     * header lines. Returns null when the token is null or either XML part is null or empty.
     */
    static public String innerPrepareBackup_V2 ( String bk_filter, NSDictionary usbTokenObj ) {
        if ( usbTokenObj !=null ) {
            DB db = PhraseLockApplication.getDB();
            String oiPidx = DB.getDictStringValue((NSDictionary)usbTokenObj.objectForKey("oi_pidx"), "_value_");
            String sno = DB.getDictStringValue((NSDictionary)usbTokenObj.objectForKey("sno"), "_value_");
            String usbName = DB.getDictStringValue((NSDictionary)usbTokenObj.objectForKey("myname"), "_value_");

            // The same AES object both feeds the phrase dump and encrypts the finished frame.
            AESPlnk tmpAES = AESPlnk.getCorrectAesKeyForUSBKey(PhraseLockApplication.APPDELEGATE().getBaseContext(),oiPidx, false);  // try to find existting aes key

            String usbListXML = db.dumpUSBKeyBy_USB_Oi_Pidx_to_XML_for_Backup(oiPidx);

            String usbDumpXML = db.dumpUSBPhrase_V2(tmpAES, oiPidx,  bk_filter);
            if ( (usbListXML != null) && (usbListXML.length() > 0)
                    && (usbDumpXML != null) && (usbDumpXML.length() > 0 ) ) {

                String randID = java.util.UUID.randomUUID().toString().toUpperCase();
                // The header date runs year-first, while the XML date runs seconds-first; a fixed
                // Locale keeps digit formatting independent of the device locale.
                String headerDate = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.GERMAN).format(new Date());
                String xmlDate = new SimpleDateFormat("ss:mm:HH dd-MM-yyyy", Locale.GERMAN).format(new Date());
                // Hashes are taken from the parts as returned, before the tab stripping applied to
                // the whole frame below.
                String usbListHash = DB.makeMD5(usbListXML);
                String usbDumpHash = DB.makeMD5(usbDumpXML);


                String xmlFrame = "<root><rd>%s</rd><date>%s</date><format>020</format><usbcrc>%s</usbcrc><dumpcrc>%s</dumpcrc><usbkey>%s</usbkey><phraselist>%s</phraselist> </root>";

                String dataToBackup = String.format(xmlFrame, randID, xmlDate, usbListHash, usbDumpHash, usbListXML, usbDumpXML);
                // replaceAll takes a regex; here a literal tab character, so every tab in the
                // frame is removed.
                dataToBackup = dataToBackup.replaceAll("\t", "");
                String encryptedB64 = tmpAES.encryptStringToB64(dataToBackup);

                String OUT = "";
                OUT = "USBKEYNAME=" + usbName + "\n";
                OUT += "DATE=" + headerDate + "\n";
                OUT += "FORMAT=" + "V2.0" + "\n";
                OUT += "USBSERNR=" + sno + "\n";
                OUT += "---- BEGIN PHRASE-LOCK BACKUP V2 ----\n";
                // The body is base64 of the string that is already base64 ciphertext.
                OUT += AESPlnk.b64encode2String(encryptedB64) + "\n";
                OUT += "---- END PHRASE-LOCK BACKUP V2 ----\n";

                return OUT;
            }

        }
        return null;
    }

    private void prepareBackup_V3 () {
        strBackup = innerPrepareBackup_V3( null, usbTokenObj );
        if ( strBackup != null ) {
            if ( strBackup.length() > 10000 ) { // show only head and tail of long backups
                content.setText(strBackup.substring(0, 2500) + "\n\n...." + mTx.item("TRUNCATE_MIDDLE", null) + ".....\n\n" + strBackup.substring(strBackup.length() - 2500, strBackup.length()));
            } else {
                content.setText(strBackup);
            }

        }
    }


    /**
     * Differs from V2 in several ways. It adds a credential list, which is empty when null but
     * still hashed. It drops the rd element. It encrypts with a fresh IV that is written as hex in
     * an IV= header, and it uses a single base64 layer. Only the key record and phrase dump must
     * be non-empty for a result.
     */
    static public String innerPrepareBackup_V3 ( String bk_filter, NSDictionary usbTokenObj ) {
        if ( usbTokenObj !=null ) {
            DB db = PhraseLockApplication.getDB();
            String oiPidx = DB.getDictStringValue((NSDictionary)usbTokenObj.objectForKey("oi_pidx"), "_value_");
            String sno = DB.getDictStringValue((NSDictionary)usbTokenObj.objectForKey("sno"), "_value_");
            String usbName = DB.getDictStringValue((NSDictionary)usbTokenObj.objectForKey("myname"), "_value_");

            AESPlnk tmpAES = AESPlnk.getCorrectAesKeyForUSBKey(PhraseLockApplication.APPDELEGATE().getBaseContext(),oiPidx, false);  // try to find existting aes key

            String usbListXML = db.dumpUSBKeyBy_USB_Oi_Pidx_to_XML_for_Backup(oiPidx);

            String usbDumpXML = db.dumpUSBPhrase_V3(tmpAES, oiPidx,  bk_filter);
            String credListXML = db.dumpCredList_V3(tmpAES, oiPidx,  bk_filter);
            if ( (usbListXML != null) && (usbListXML.length() > 0)
                    && (usbDumpXML != null) && (usbDumpXML.length() > 0 ) ) {

                if ( credListXML == null ) {
                    credListXML = "";
                }
                String tempIV =  SKeyX.makeNewIV();
                // Converts the hex IV to bytes for the cipher; the header keeps the hex form so
                // the IV travels with the backup.
                byte[] tmpIVBA = FC.hexStringToByteArray(tempIV);
                String headerDate = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.GERMAN).format(new Date());
                String xmlDate = new SimpleDateFormat("ss:mm:HH dd-MM-yyyy", Locale.GERMAN).format(new Date());
                String usbListHash = DB.makeMD5(usbListXML);
                String usbDumpHash = DB.makeMD5(usbDumpXML);
                String credListHash = DB.makeMD5(credListXML);

                String xmlFrame = "<root><date>%s</date><format>030</format><usbcrc>%s</usbcrc><dumpcrc>%s</dumpcrc><credcrc>%s</credcrc><usbkey>%s</usbkey><phraselist>%s</phraselist><credlist>%s</credlist></root>";

                String dataToBackup = String.format(xmlFrame, xmlDate, usbListHash, usbDumpHash, credListHash, usbListXML, usbDumpXML, credListXML );
                dataToBackup = dataToBackup.replaceAll("\t", "");

                // Builds a separate cipher object from the raw key and the fresh IV instead of
                // encrypting with tmpAES directly.
                AESPlnk tmP = new AESPlnk(tmpAES.getRawAES(), tmpIVBA);
                // getBytes uses the platform default charset.
                String encryptedB64 = tmP.encryptByteArrayToB64(dataToBackup.getBytes());
                String OUT = "";
                OUT = "USBKEYNAME=" + usbName + "\n";
                OUT += "DATE=" + headerDate + "\n";
                OUT += "IV=" + tempIV+ "\n";
                OUT += "FORMAT=" + "V3.0" + "\n";
                OUT += "USBSERNR=" + sno + "\n";
                OUT += "---- BEGIN PHRASE-LOCK BACKUP V3 ----\n";
                OUT += encryptedB64 + "\n";
                OUT += "---- END PHRASE-LOCK BACKUP V3 ----\n";

                return OUT;
            }

        }
        return null;
    }


    /**
     * Swaps the explanation and apply button for the content view, then queues the build.
     */
    public void onRunBackup ( View view ) {
        explain.setVisibility(View.INVISIBLE);
        applyButton.setVisibility(View.INVISIBLE);
        scrollview.setVisibility(View.VISIBLE);
        content.setVisibility(View.VISIBLE);
        backup_Handler = new Handler();
        backup_Runnable = new Runnable() {
            @Override
            public void run() {
                // phraselock_v01() returning true selects the V2 format; any other result selects
                // V3.
                if ( PhraseLockApplication.APPDELEGATE().ploem.phraselock_v01() ) {
                    prepareBackup_V2();
                } else {
                    prepareBackup_V3();
                }
            }};

        // The runnable runs after this handler returns, still on the main thread, so strBackup is
        // not yet set when the menu item becomes visible.
        backup_Handler.post( backup_Runnable);

        // The upload item stays hidden from menu creation until a backup of a known USB key has
        // been started here.
        mMenu.findItem(R.id.start_upload).setVisible(usbTokenObj != null);
    }

}
