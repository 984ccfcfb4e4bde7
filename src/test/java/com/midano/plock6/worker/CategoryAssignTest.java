/*
 * Tests how phrases get linked to and unlinked from a category through the SelPhrase and
 * SelPhrase_OLD pickers and through the CategorySelect screen opened from Worker2. Every test
 * starts from the same fixture: key K1 paired as "11", a category "Bank" expected at lidx 2, a
 * phrase "Giro" in it and a phrase "Mail" in category 1. The assertions read the link state back
 * from db, not only from the list, so a tap that redraws the list but stores nothing still fails
 * the test. Helpers phrase and click create a phrase and return its lidx, or click a row by its
 * title.
 */
package com.midano.plock6.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.midano.lib.AESPlnk;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.start.StartPLNK;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class CategoryAssignTest extends AppTestBase {
    StartPLNK s;
    int cat, giro, mail;

    @Before
    public void phrases() throws Exception {
        pairKey("K1", "11");
        db.newCategory("Bank", 0, "C-BANK", "x");
        // The category's lidx is taken as 2, not returned by newCategory. The label check on the
        // next line makes the setup fail if that numbering changes, so the tests never run against
        // some other category.
        cat = 2;
        assertEquals("Bank", db.getCategoryLabelByLidx(cat));
        giro = phrase("Giro", cat);
        mail = phrase("Mail", 1);
    }

    // the category's "modify" opens SelPhrase; a tap links or unlinks a phrase, the search narrows the rows
    @Test
    public void selPhraseLinksAndUnlinksPhrases() throws Exception {
        connect("K1", "11");
        PhraseList p = launch(PhraseList.class, new Intent().putExtra("CAT_OI_PIDX", cat)).get();
        shadowOf(p).clickMenuItem(R.id.ma_modify);
        SelPhrase sp = launch(SelPhrase.class, shadowOf(p).getNextStartedActivity()).get();
        ListView lv = sp.findViewById(R.id.main_list);
        // Mail starts unlinked and Giro linked. These two taps flip both, and the two asserts
        // below check that Mail is now linked and Giro is not.
        row(lv, "Mail").performClick();
        idle();
        row(lv, "Giro").performClick();
        idle();
        assertTrue(db.isPhraseAssignedToCategorie(mail, cat));
        assertFalse(db.isPhraseAssignedToCategorie(giro, cat));
        ((EditText) sp.findViewById(R.id.searchtext)).setText("ai");
        idle();
        // The search text "ai" drops Giro, which does not contain it. The " " and "BANK" rows stay
        // in front of the one match.
        assertEquals(List.of(" ", "BANK", "Mail"), titles(lv));
    }

    // a label with '&' and '<' is listed as typed, in the category's PhraseList as in SelPhrase
    @Test
    public void labelWithMarkupCharactersIsListed() throws Exception {
        connect("K1", "11");
        phrase("Tom & Jerry <3", cat);
        PhraseList p = launch(PhraseList.class, new Intent().putExtra("CAT_OI_PIDX", cat)).get();
        // The category's own list holds only its linked phrases (Giro and the new one). SelPhrase,
        // below, also lists the unlinked Mail. The label must come back exactly as typed, '&' and
        // '<' included.
        assertEquals(List.of("BANK", "Giro", "Tom & Jerry <3"), titles(p.findViewById(R.id.main_list)));
        shadowOf(p).clickMenuItem(R.id.ma_modify);
        SelPhrase sp = launch(SelPhrase.class, shadowOf(p).getNextStartedActivity()).get();
        assertEquals(List.of(" ", "BANK", "Giro", "Mail", "Tom & Jerry <3"), titles(sp.findViewById(R.id.main_list)));
    }

    // offline, both phrase pickers list the phrases when they open; unlinking a phrase drops its offline copy, linking keeps one
    @Test
    public void offlinePickersFollowTheLink() throws Exception {
        // No connect here: key 11 is put in offline mode and both phrases are marked for offline
        // use, so the pickers must open from that offline data.
        db.set_offline_mode("11", true);
        db.update_phrase_offline(mail, 1);
        db.update_phrase_offline(giro, 1);
        for (Class<? extends PLActivity> picker : List.of(SelPhrase.class, SelPhrase_OLD.class)) {
            PLActivity a = launch(picker, new Intent().putExtra("CAT_OI_PIDX", cat)).get();
            ListView lv = a.findViewById(R.id.main_list);
            assertEquals(View.VISIBLE, a.findViewById(R.id.searchGroup).getVisibility());
            // Giro starts linked, so the first tap unlinks it (expected false) and the second
            // links it again (expected true). The offline flag is expected to follow the link
            // state after each tap.
            for (boolean linked : new boolean[]{false, true}) {
                // SelPhrase is driven by a click on the row view itself, SelPhrase_OLD by the
                // ListView's item click through click().
                if (a instanceof SelPhrase) row(lv, "Giro").performClick(); else click(lv, "Giro");
                idle();
                assertEquals(linked, db.isPhraseAssignedToCategorie(giro, cat));
                assertEquals(linked, db.usePhraseOffline_ByLidx(giro));
            }
        }
    }

    // the phrase's "categories" opens CategorySelect; a tap adds or removes a category
    @Test
    public void categorySelectTogglesCategories() throws Exception {
        s = connect("K1", "11");
        // The last argument selects edit mode, as in WorkerTest.open; false opens the details
        // view. The Worker2 intent this starts on s is picked up on the next line.
        PLActivity.WORKER2VIEW(s, PhraseLockApplication.TELKEY_NO_IV(), mail, false);
        Worker2 w = launch(Worker2.class, shadowOf(s).getNextStartedActivity()).get();
        assertTrue(shadowOf(w).getOptionsMenu().findItem(R.id.ma_categories).isVisible());
        shadowOf(w).clickMenuItem(R.id.ma_categories);
        CategorySelect c = launch(CategorySelect.class, shadowOf(w).getNextStartedActivity()).get();
        ListView lv = c.findViewById(R.id.main_list);
        click(lv, "Bank");
        assertTrue(db.isPhraseAssignedToCategorie(mail, cat));
        // Once linked, the category's row shows its cellImage, read from a freshly found row view.
        assertEquals(View.VISIBLE, row(lv, "Bank").findViewById(R.id.cellImage).getVisibility());
        // A second click on the same category unlinks the phrase again.
        click(lv, "Bank");
        assertFalse(db.isPhraseAssignedToCategorie(mail, cat));
    }

    /**
     * The UUID is built as "P-" plus the label, so each label used in a test must be distinct for
     * the lidx lookup to find the right phrase. getPhraseLidxByUUID yields the lidx as a string,
     * hence the parse.
     */
    int phrase(String label, int c) {
        db.initWithEmptyPhrase(new AESPlnk(new byte[32]), "11", "P-" + label, label, c);
        return Integer.parseInt(db.getPhraseLidxByUUID("P-" + label, "11"));
    }

    /**
     * Clicks through the ListView's item-click path, using the row's position and its id. It then
     * idles so the click's work has run before the caller asserts.
     */
    static void click(ListView lv, String title) {
        View r = row(lv, title);
        lv.performItemClick(r, lv.getPositionForView(r), r.getId());
        idle();
    }
}
