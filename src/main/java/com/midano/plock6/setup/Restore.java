/*
 * onRunRestore passes the stored backup text to restoreBackup and shows the translation key it
 * returns in an alert. restoreBackup cuts out the body between the start and end markers of the
 * version it detects. It decrypts the body with the AES key of the connected key and checks the
 * phraselist, credlist and usbkey sections against their MD5 fields. It then writes phrases,
 * category links and FIDO credentials.
 */
package com.midano.plock6.setup;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.Translate;
import com.midano.plock6.R;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Puts a received backup (blockdata CURRENT_BACKUP_INPUT, V2 or V3 as Backup writes it) back into
 * the DB for the connected key: phrases, their category links and the FIDO credentials.
 */
public class Restore extends PLActivity {

    final Restore self = this;

    DB db = null;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        this.getWindow().getDecorView().setImportantForAutofill( View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS );
        setContentView(R.layout.activity_restore);
        db = PhraseLockApplication.getDB();

        mTx = new Translate(this, db);
        setTitle(null);
    }

    @Override
    protected void onResume () {
        super.onResume();

        RelativeLayout layout = findViewById(R.id.RESTORE);
        mTx.translateRelativeLayout(layout);
    }

    public void onRunRestore ( View view ) {
        // A missing backup defaults to an empty string, which has no marker and so gives the
        // format error.
        String msg = restoreBackup(db.getBlockdata("CURRENT_BACKUP_INPUT", ""));
        if (DB.DBGEN) Log.d(DB.DBGLEVEL, "Restore: " + msg);
        new PLAlertBuilder(self).setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                .setMessage(mTx.item(msg, null))
                .setPositiveButton("Ok", null)
                .create().show();
    }

    /**
     * Returns the translation key of the result. Everything is decrypted, checked and parsed before
     * the first write, so a failure leaves the DB as it was.
     */
    String restoreBackup ( String backup ) {
        // Text that holds the V3 start marker is read as V3; anything else is tried as V2.
        boolean v3 = backup.contains(DB.BACKUPSTART_V3);
        String start = v3 ? DB.BACKUPSTART_V3 : DB.BACKUPSTART_V2;
        int beginPos = backup.indexOf(start);
        int endPos = backup.indexOf(v3 ? DB.BACKUPEND_V3 : DB.BACKUPEND_V2);
        // A missing start marker, a missing end marker (-1) or an end before the start all give
        // the format error.
        if ( beginPos < 0 || endPos < beginPos ) return "BACKUP_RESTORE_FORMAT_ERROR";
        String body = backup.substring(beginPos + start.length(), endPos).trim();

        // V3 carries its IV in the plain header
        String iv = null;
        // Only the lines before the start marker are scanned, and the last line that begins with
        // the IV prefix wins.
        for ( String line : backup.substring(0, beginPos).split("\n") ) {
            if ( line.startsWith(DB.BACKUPEND_IV) ) iv = line.substring(DB.BACKUPEND_IV.length()).trim();
        }

        // The AES key is that of the paired key whose ltc is the current USB_UUID; with no such
        // key, or no matching AES key, the result is a wrong key.
        String oiPidx = db.read_oi_pidx_by_ltc(PhraseLockApplication.USB_UUID());
        AESPlnk aes = (oiPidx == null) ? null : AESPlnk.getCorrectAesKeyForUSBKey(this, oiPidx, false);
        if ( aes == null ) return "_RESTORE_WRONG_KEY_";

        String xml = null;
        if ( v3 ) {
            xml = new AESPlnk(aes.getRawAES(), FC.hexStringToByteArray(iv)).decryptStringFromB64(body);
        } else {
            // V2 is Base64 of the Base64 ciphertext
            String b64 = AESPlnk.b64decode2String(body);
            if ( b64 != null ) xml = aes.decryptStringFromB64(b64);
        }
        // Each section must match its MD5. A V2 backup carries no credentials, so it takes an
        // empty credential list instead.
        String dump = (xml == null) ? null : checked(xml, "phraselist", "dumpcrc");
        String cred = (xml == null || !v3) ? "" : checked(xml, "credlist", "credcrc");
        // The usbkey section is only checked, not used. A failed decryption ends here too, as a
        // wrong key.
        if ( dump == null || cred == null || checked(xml, "usbkey", "usbcrc") == null ) return "_RESTORE_WRONG_KEY_";

        // The sections hold several top-level elements, so each is wrapped in one root before
        // parsing.
        DDXMLElement phrases = DDXMLElement.initWithXMLString("<roo>" + dump + "</roo>");
        DDXMLElement creds = DDXMLElement.initWithXMLString("<roo>" + cred + "</roo>");
        if ( phrases == null || creds == null ) return "BACKUP_RESTORE_FORMAT_ERROR";

        String sno = db.read_usb_sno_by_oi_pidx(oiPidx);
        NodeList pl = phrases.getElementsByTagName("PHRASE");
        for ( int i = 0; i < pl.getLength(); i++ ) {
            Element ph = (Element) pl.item(i);
            // The P4 element comes first; extern managed phrases are written as an empty PHRASE.
            Node p4 = ph.getFirstChild();
            if ( p4 == null ) continue;
            // P4 is taken out before the lookups below, so its children are not read as label, p
            // fields or cat elements.
            ph.removeChild(p4);
            DDXMLElement row = new DDXMLElement(ph);
            String label = AESPlnk.b64decode2String(row.firstElementStringValue("label", ""));
            // An existing phrase with this p5 is reused, otherwise one is made with the label; a
            // row without p5 passes null.
            String lidx = db.getOrMakePhraseLidxByUUID(aes, row.firstElementStringValue("p5", null), oiPidx, label);
            int iLidx = Integer.parseInt(lidx);
            db.update_phrase_label(iLidx, label);
            for ( String px : new String[] { "p1", "p2", "p3" } ) {
                String val = row.firstElementStringValue(px, null);
                // Only the parts present in the row overwrite the stored p1 to p3.
                if ( val != null ) db.update_px(lidx, px, AESPlnk.b64decode2String(val));
            }
            // The taken-out P4 goes through encryptP4FromBackup with the same AES key before it is
            // saved for the phrase.
            PhraseX.saveP4ByLidx(PhraseX.encryptP4FromBackup(aes, new DDXMLElement(p4)), lidx);

            NodeList cats = ph.getElementsByTagName("cat");
            for ( int j = 0; j < cats.getLength(); j++ ) {
                Element cat = (Element) cats.item(j);
                // The category is found or made from its uuid, decoded title and numeric type
                // attribute.
                int cidx = Integer.parseInt(db.getOrMakeCategoryLidxByUUID(cat.getAttribute("uuid"), DB._CAT_FAVORITE_UUID,
                        AESPlnk.b64decode2String(cat.getTextContent()), Integer.parseInt(cat.getAttribute("type"))));
                // A link is added only when it is missing, so restoring the same backup twice adds
                // no duplicate links.
                if ( !db.isPhraseAssignedToCategorie(iLidx, cidx) ) db.addPhrase2Category(cidx, iLidx, sno);
            }
        }

        NodeList cl = creds.getElementsByTagName("CRED");
        for ( int k = 0; k < cl.getLength(); k++ ) {
            DDXMLElement c = new DDXMLElement(cl.item(k));
            // A field missing from a CRED element is stored as an empty string.
            db.storeResidentKeyRecord(c.firstElementStringValue("credUUID", ""), c.firstElementStringValue("credDomain", ""),
                    c.firstElementStringValue("credName", ""), c.firstElementStringValue("uname", ""),
                    c.firstElementStringValue("userid", ""), c.firstElementStringValue("dname", ""),
                    c.firstElementStringValue("rpidhash", ""), c.firstElementStringValue("cridhash", ""),
                    c.firstElementStringValue("residentkey", ""), c.firstElementStringValue("privkey", ""));
        }
        return "_RESTORE_DONE_";
    }

    // Section text between <tag> and </tag>; the crc field holds its MD5 as Backup computed it.
    private static String checked ( String xml, String tag, String crcTag ) {
        // A missing section gives null. So does an MD5 that differs from the crc section, and a
        // missing crc section never matches.
        String s = section(xml, tag);
        return (s != null && DB.makeMD5(s).equals(section(xml, crcTag))) ? s : null;
    }

    private static String section ( String xml, String tag ) {
        int open = xml.indexOf("<" + tag + ">");
        int close = xml.indexOf("</" + tag + ">");
        // Only the first occurrence of each tag counts; the +2 skips "<" and ">". For "<a>x</a>",
        // open is 0 and close is 4, so substring(3, 4) gives "x".
        return (open < 0 || close < open) ? null : xml.substring(open + tag.length() + 2, close);
    }
}
