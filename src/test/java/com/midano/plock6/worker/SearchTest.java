/*
 * Tests AllPhrase search, online and offline. Setup creates "Mail" in category 1 and "Giro" in
 * category 2 ("Bank") under UUIDs U1 and U2, each with first part "anna", encrypted with MK. The
 * offline test writes the same MK as K1's stored key, and the SendView intent is expected to carry
 * MK's hex form.
 */
package com.midano.plock6.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.midano.lib.AESPlnk;
import com.midano.lib.FC;
import com.midano.lib.PhraseX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.start.StartPLNK;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class SearchTest extends AppTestBase {
    static final byte[] MK = new byte[32];

    @Before
    public void phrases() {
        AESPlnk.ksSetUserVerification(app, false);
        pairKey("K1", "11");
        db.newCategory("Bank", 0, null, "x");
        AESPlnk k = new AESPlnk(MK);
        for (String[] p : new String[][]{{"U1", "Mail", "1"}, {"U2", "Giro", "2"}}) {
            // The third entry of each row is the category lidx; Bank is category 2.
            db.initWithEmptyPhrase(k, "11", p[0], p[1], Integer.parseInt(p[2]));
            PhraseX.saveP4ByLidx(PhraseX.makeNewP4(k, "anna", null, null, null, null), db.getPhraseLidxByUUID(p[0], "11"));
        }
    }

    // AllPhrase lists the phrases of all categories and narrows them as you type; the cancel icon clears
    @Test
    public void searchNarrowsAndClears() throws Exception {
        connect("K1", "11");
        AllPhrase a = launch(AllPhrase.class, new Intent().putExtra("CAT_OI_PIDX", -1)).get();
        ListView lv = a.findViewById(R.id.main_list);
        // With the category given as -1, the phrases of both categories are listed under a header
        // that counts them, Giro before Mail.
        assertEquals(List.of(" ", "OFFICE KEY (2)", "Giro", "Mail"), titles(lv));
        ((EditText) a.findViewById(R.id.searchtext)).setText("ir");
        idle();
        // "ir" keeps only Giro, and the header's count drops from 2 to 1.
        assertEquals(List.of(" ", "OFFICE KEY (1)", "Giro"), titles(lv));
        a.findViewById(R.id.cancelIcon).performClick();
        // The cancel icon clears the search, bringing back all four rows.
        assertEquals(4, titles(lv).size());
        // cbutton3 is Details.
        PhraseTest.choose(a, PhraseTest.longPress(a, row(lv, "Mail")), R.id.cbutton3);
        Intent w = shadowOf(a).getNextStartedActivity();
        assertEquals(Worker2.class.getName(), w.getComponent().getClassName());
        // The default of true makes a missing extra fail as well: Details must say EDIT_RECORD
        // false explicitly.
        assertFalse(w.getBooleanExtra("EDIT_RECORD", true));
    }

    // without a connection the offline phrases are searched; a tap opens one with the key kept on the phone
    @Test
    public void offlinePhraseOpensWithStoredKey() throws Exception {
        // Only Mail (U1) is marked offline, so only it can be found without a connection.
        db.set_offline_mode("11", true);
        db.update_phrase_offline(Integer.parseInt(db.getPhraseLidxByUUID("U1", "11")), 1);
        // MK is stored as K1's USB token key in hex, looked up through KEYS' "K1.ltc" property.
        AESPlnk.ksWriteUSBTokenKey(app, KEYS.getProperty("K1.ltc"), FC.byteArrayToHexString(MK), "");
        // StartPLNK is launched but no key is plugged in, so AllPhrase has only offline data to
        // work with.
        launch(StartPLNK.class, new Intent());
        AllPhrase a = launch(AllPhrase.class, new Intent().putExtra("CAT_OI_PIDX", -1)).get();
        ListView lv = a.findViewById(R.id.main_list);
        // The offline header counts only the single offline phrase.
        assertEquals(List.of(" ", "ALL OFFLINE ENTRIES (1)", "Mail"), titles(lv));
        row(lv, "Mail").performClick();
        idle();
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals("Mail", send.getStringExtra("LABEL"));
        // The key stored on the phone is passed on in hex as AESDUMP, the same value written
        // above.
        assertEquals(FC.byteArrayToHexString(MK), send.getStringExtra("AESDUMP"));
    }
}
