/*
 * Tests Worker2's details and edit mode for a single phrase: masking, field edits, the row
 * switches, delete confirmation, the offline row, opening with no backend server, and
 * DisplayPXDiff's rows. Setup connects K1, takes the session key from TELKEY_NO_IV and creates
 * "Mail" (UUID U1) with first part "anna" encrypted with that key, and the assertions decrypt p4
 * with the same key. Worker2's rows are found by id only after its list has been measured and laid
 * out, so open, cell and type all call layout before reading views.
 */
package com.midano.plock6.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midano.lib.AESPlnk;
import com.midano.lib.DDXMLElement;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.setup.BackendList;
import com.midano.plock6.start.StartPLNK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Supplier;

public class WorkerTest extends AppTestBase {
    /**
     * The mask is a fixed run of 13 bullets: "anna" (4 characters) and "secret" (6) are both
     * expected to show exactly this string.
     */
    static final String BULLETS = "•••••••••••••";
    StartPLNK s;
    AESPlnk key;
    int lidx;

    @Before
    public void phrase() throws Exception {
        s = connect("K1", "11");
        key = PhraseLockApplication.TELKEY_NO_IV();
        db.initWithEmptyPhrase(key, "11", "U1", "Mail", 1);
        lidx = Integer.parseInt(db.getPhraseLidxByUUID("U1", "11"));
        PhraseX.saveP4ByLidx(PhraseX.makeNewP4(key, "anna", null, null, null, null), lidx);
    }

    // details show the label and mask the parts; edit shows them, the keyboard's Done stores each field
    @Test
    public void viewAndEdit() throws Exception {
        Worker2 w = open(false);
        assertEquals("Mail", w.row_label.getText().toString());
        assertEquals(BULLETS, w.row_p1.getText().toString());
        // In the details view the first part is masked and not focusable.
        assertFalse(w.row_p1.isFocusable());
        shadowOf(w).clickMenuItem(R.id.ma_edit);
        layout(w);
        assertEquals("anna", w.row_p1.getText().toString());
        // The field is supplied lazily because type lays the list out again before calling
        // field.get(), so the view is read only after that layout.
        type(w, () -> w.row_label, "Shop");
        type(w, () -> w.row_p2, "secret");
        type(w, () -> w.row_link, "https://shop.example");
        type(w, () -> w.row_txt, "note");
        // Leaving edit mode masks the parts again, while label and link stay readable.
        shadowOf(w).clickMenuItem(R.id.ma_done);
        layout(w);
        assertEquals("Shop", w.row_label.getText().toString());
        assertEquals(BULLETS, w.row_p2.getText().toString());
        assertEquals("https://shop.example", w.row_link.getText().toString());
        DDXMLElement p4 = p4();
        assertEquals("Shop", db.getPhraseItemByLidx(String.valueOf(lidx), "label"));
        // Index 2 is the second part, which was set to "secret" in edit mode.
        assertEquals("secret", PhraseX.getPhraseElement(key, p4, 2));
        assertEquals("https://shop.example", PhraseX.getLinkElement(key, p4));
        assertEquals("note", PhraseX.getTextElement(key, p4));
    }

    // the part's autosend switch and the final-Enter switch flip and store their flags
    @Test
    public void switchesStoreFlags() throws Exception {
        Worker2 w = open(false);
        cell(w, Worker2.ROW_P1).findViewById(R.id.cellSwitch).performClick();
        cell(w, Worker2.ROW_FINAL_ENTER).findViewById(R.id.cellSwitch).performClick();
        // After one click the first part is no longer sent automatically, and the final Enter flag
        // is set.
        assertFalse(PhraseX.isAutosend(p4(), 1));
        assertTrue(PhraseX.isWithFinalEnter(p4()));
        assertEquals("Not sent automatically", ((TextView) cell(w, Worker2.ROW_P1).findViewById(R.id.cellSubTitle)).getText().toString());
    }

    // delete (edit mode) asks first; "no" keeps the phrase, "delete" removes it and closes
    @Test
    public void deleteAsksFirst() throws Exception {
        Worker2 w = open(true);
        assertTrue(shadowOf(w).getOptionsMenu().findItem(R.id.ma_trash).isVisible());
        shadowOf(w).clickMenuItem(R.id.ma_trash);
        // The trash item only asks first; nothing is deleted until the alert is answered.
        assertTrue(alertMessage().startsWith("Delete this e"));
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        // The negative button leaves the phrase in db.
        assertNotNull(db.getPhraseItemByLidx(String.valueOf(lidx), "label"));
        shadowOf(w).clickMenuItem(R.id.ma_trash);
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertNull(db.getPhraseItemByLidx(String.valueOf(lidx), "label"));
        // Confirming removes the phrase from db and closes Worker2.
        assertTrue(w.isFinishing());
    }

    // a tap on the offline row marks the phrase for offline use (check shown), another tap unmarks it
    @Test
    public void offlineRowToggles() throws Exception {
        Worker2 w = open(false);
        // Each tap flips the offline flag; the first one sets it and shows the row's check.
        tap(cell(w, Worker2.ROW_USE_OFFLINE));
        assertTrue(db.usePhraseOffline_ByLidx(lidx));
        assertEquals(View.VISIBLE, cell(w, Worker2.ROW_USE_OFFLINE).findViewById(R.id.cellCheck).getVisibility());
        tap(cell(w, Worker2.ROW_USE_OFFLINE));
        assertFalse(db.usePhraseOffline_ByLidx(lidx));
    }

    // a key with a backup tier but no sync key opens its phrases while no backend server is set up
    @Test
    public void tierWithoutServerOpens() throws Exception {
        db.set_usb_key_tier("11", 1);
        // A backup tier of 1 with the backend server entry deleted is the setup that must still
        // open the phrase.
        db.deleteBackendServer(BackendList.PLES_SERVER_UUID);
        assertEquals("Mail", open(false).row_label.getText().toString());
    }

    // the import diff lists the five fields once, also after the screen was paused and resumed
    @Test
    public void diffRowsOnceAfterResume() throws Exception {
        ActivityController<DisplayPXDiff> c = launch(DisplayPXDiff.class,
                DisplayPXDiff.displayImportDiff(s, String.valueOf(lidx), "11", p4(), p4(), DisplayPXDiff.DIFFPX_MODE_IMP));
        c.pause().resume();
        // Pause and resume must not add the rows a second time: the five fields give five rows,
        // not ten.
        assertEquals(5, ((ListView) c.get().findViewById(R.id.px_list)).getCount());
    }

    private Worker2 open(boolean edit) {
        PLActivity.WORKER2VIEW(s, key, lidx, edit);
        Worker2 w = launch(Worker2.class, shadowOf(s).getNextStartedActivity()).get();
        layout(w);
        return w;
    }

    private DDXMLElement p4() {
        return PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(String.valueOf(lidx), "p4"));
    }

    private static ListView layout(Worker2 w) {
        idle();
        ListView lv = w.findViewById(R.id.main_list);
        lv.measure(0, 0);
        // A ListView only makes views for the rows that fit. Measuring and then laying out at 1000
        // by 10000 makes room for every row, so findViewById can reach each cell.
        lv.layout(0, 0, 1000, 10000);
        return lv;
    }

    private static ViewGroup cell(Worker2 w, int id) {
        return layout(w).findViewById(id);
    }

    private static void type(Worker2 w, Supplier<EditText> field, String text) {
        layout(w);
        EditText e = field.get();
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }
}
