/*
 * Checks that Worker2's FIDO row opens CredList with the phrase's stored resident credentials, and
 * that deleting one through the long-press menu updates both the list and db. Two records are
 * stored under the phrase's UUID "U1": "anna" with display name "Anna", and "bob" with an empty
 * display name.
 */
package com.midano.plock6.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.midano.lib.AESPlnk;
import com.midano.lib.PLActivity;
import com.midano.lib.PLContextMenu;
import com.midano.lib.PhraseLockApplication;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.start.StartPLNK;

import org.junit.Test;

import java.util.List;

public class CredTest extends AppTestBase {

    // the FIDO row opens the phrase's resident credentials; a long press deletes one after the menu
    @Test
    public void listAndDeleteCredential() throws Exception {
        StartPLNK s = connect("K1", "11");
        AESPlnk key = PhraseLockApplication.TELKEY_NO_IV();
        db.initWithEmptyPhrase(key, "11", "U1", "Shop", 1);
        int lidx = Integer.parseInt(db.getPhraseLidxByUUID("U1", "11"));
        db.storeResidentKeyRecord("U1", "shop.example", "Shop", "anna", "id1", "Anna", "rp1", "cr1", "RK-0123456789", "k1");
        // With an empty display name, the row title is the user name alone ("bob"). With one, it
        // reads "anna / Anna".
        db.storeResidentKeyRecord("U1", "mail.example", "Mail", "bob", "id2", "", "rp2", "cr2", "RK-9876543210", "k2");
        PLActivity.WORKER2VIEW(s, key, lidx, false);
        Worker2 w = launch(Worker2.class, shadowOf(s).getNextStartedActivity()).get();
        idle();
        ListView wl = w.findViewById(R.id.main_list);
        titles(wl);
        tap(wl.findViewById(Worker2.ROW_FIDO_TOKEN));
        CredList c = launch(CredList.class, shadowOf(w).getNextStartedActivity()).get();
        ListView lv = c.findViewById(R.id.main_list);
        // "bob" was stored second but is expected first, right under the "STORED FIDO LOGINS" row.
        assertEquals(List.of("STORED FIDO LOGINS", "bob", "anna / Anna"), titles(lv));
        PLContextMenu m = PhraseTest.longPress(c, row(lv, "bob"));
        assertEquals(List.of("Delete"), PhraseTest.buttons(m));
        // Delete is the only button offered, and it sits at cbutton2.
        PhraseTest.choose(c, m, R.id.cbutton2);
        assertEquals(List.of("STORED FIDO LOGINS", "anna / Anna"), titles(lv));
        // The deletion reaches db too: only the "anna" record is left for "U1".
        assertEquals(1, db.dumpPhraseResidentCreds("U1").size());
    }
}
