/*
 * Tests adding, cloning and re-sorting phrases, and the long-press context menu, on the start
 * screen's favourites and in a category's PhraseList. Setup pairs K1 as "11", turns user
 * verification off and creates "Bank", which the tests use as category 2. The static helpers
 * longPress, choose and buttons drive PLContextMenu and are also used by CredTest and SearchTest.
 * longPress launches the menu from the intent the opener started for a result, and choose feeds
 * the menu's result back to the opener, so a menu action only takes effect after choose.
 */
package com.midano.plock6.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.midano.lib.AESPlnk;
import com.midano.lib.DDXMLElement;
import com.midano.lib.ListItem;
import com.midano.lib.PLContextMenu;
import com.midano.lib.PhraseX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.start.StartPLNK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class PhraseTest extends AppTestBase {

    @Before
    public void key() {
        AESPlnk.ksSetUserVerification(app, false);
        pairKey("K1", "11");
        db.newCategory("Bank", 0, null, "x");
    }

    // "+" on the start screen adds an empty phrase; a tap on it opens Worker2 in edit mode
    @Test
    public void addFromStart() throws Exception {
        StartPLNK a = start();
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.ma_add).isVisible());
        shadowOf(a).clickMenuItem(R.id.ma_add);
        ListView lv = a.findViewById(R.id.favorit_list);
        // With no phrases yet, the add leaves exactly one row in the favourites.
        assertEquals(1, lv.getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        // The new phrase has no name yet, so its title field shows only the hint.
        assertEquals("Name of the entry", ((TextView) row.findViewById(R.id.cellTitle)).getHint().toString());
        row.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Worker2.class.getName(), next.getComponent().getClassName());
        // A new phrase opens in edit mode, not in the details view.
        assertTrue(next.getBooleanExtra("EDIT_RECORD", false));
    }

    // "+" in a category's PhraseList adds the phrase to that category
    @Test
    public void addInCategory() throws Exception {
        connect("K1", "11");
        PhraseList p = launch(PhraseList.class, new Intent().putExtra("CAT_OI_PIDX", 2)).get();
        assertTrue(p.mMenu.findItem(R.id.ma_add).isVisible());
        shadowOf(p).clickMenuItem(R.id.ma_add);
        ListView lv = p.findViewById(R.id.main_list);
        // The new phrase has an empty title and follows the "BANK" row.
        assertEquals(List.of("BANK", ""), titles(lv));
        // A list item's oi_pidx is the phrase's lidx, which the db checks below use.
        int lidx = ((ListItem<?>) lv.getItemAtPosition(1)).oi_pidx;
        assertTrue(db.isPhraseAssignedToCategorie(lidx, 2));
        assertFalse(db.isPhraseAssignedToCategorie(lidx, 1));
    }

    // context menu: a long press offers edit/clone/details; clone adds a copy to favourites
    @Test
    public void longPressMenuClones() throws Exception {
        int mail = phrase("Mail", 1);
        StartPLNK a = start();
        ListView lv = a.findViewById(R.id.favorit_list);
        PLContextMenu m = longPress(a, row(lv, "Mail"));
        assertEquals("Mail", ((TextView) m.findViewById(R.id.context_label)).getText().toString());
        // The buttons in order are cbutton1 Edit, cbutton2 Duplicate and cbutton3 Details, which
        // the choose calls in these tests rely on.
        assertEquals(List.of("Edit", "Duplicate", "Details"), buttons(m));
        choose(a, m, R.id.cbutton2);
        // The copy keeps the label with " (+)" appended and lands in the favourites next to the
        // original.
        assertEquals(List.of("Mail", "Mail (+)"), titles(lv));
        choose(a, longPress(a, row(lv, "Mail")), R.id.cbutton1);
        Intent w = shadowOf(a).getNextStartedActivity();
        // Edit starts Worker2 on the original phrase's lidx, in edit mode.
        assertEquals(mail, w.getIntExtra("PHRASE_OI_PIDX", 0));
        assertTrue(w.getBooleanExtra("EDIT_RECORD", false));
    }

    // context menu rule: a synced phrase managed by another key offers only details
    @Test
    public void externallyManagedOnlyDetails() throws Exception {
        // The lidx is turned into a string because getPhraseItemByLidx and saveP4ByLidx are called
        // with string lidx here.
        String team = String.valueOf(phrase("Team", 1));
        DDXMLElement p4 = PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(team, "p4"));
        PhraseX.setSyncActive(p4, true);
        // Sync is set active and the originating oi_pidx set to "12", a key other than the paired
        // "11". This is the case that should limit the menu to Details.
        PhraseX.setOrigOiPidx(p4, "12");
        PhraseX.saveP4ByLidx(p4, team);
        StartPLNK a = start();
        assertEquals(List.of("Details"), buttons(longPress(a, row(a.findViewById(R.id.favorit_list), "Team"))));
    }

    // clone in a category's PhraseList keeps the copy in that category
    @Test
    public void cloneInCategory() throws Exception {
        connect("K1", "11");
        phrase("Giro", 2);
        PhraseList p = launch(PhraseList.class, new Intent().putExtra("CAT_OI_PIDX", 2)).get();
        ListView lv = p.findViewById(R.id.main_list);
        choose(p, longPress(p, row(lv, "Giro")), R.id.cbutton2);
        assertEquals(List.of("BANK", "Giro", "Giro (+)"), titles(lv));
        // The copy stays in category 2; category 1 holds no items afterwards.
        assertEquals(0, db.countCategoryItems(1));
    }

    // in resort mode a row dragged onto another takes its place
    @Test
    public void dragReordersStart() throws Exception {
        for (String l : new String[]{"A", "B", "C"}) phrase(l, 1);
        StartPLNK a = start();
        ListView lv = a.findViewById(R.id.favorit_list);
        shadowOf(a).clickMenuItem(R.id.ma_sort);
        // Resort mode shows each row's sort handle.
        assertEquals(View.VISIBLE, row(lv, "C").findViewById(R.id.sorthandle).getVisibility());
        drag(lv, "C", "A");
        // C, dropped on A, takes A's place, and A and B move down one each.
        assertEquals(List.of("C", "A", "B"), titles(lv));
    }

    // the same in a category's PhraseList
    @Test
    public void dragReordersCategory() throws Exception {
        connect("K1", "11");
        for (String l : new String[]{"A", "B", "C"}) phrase(l, 2);
        PhraseList p = launch(PhraseList.class, new Intent().putExtra("CAT_OI_PIDX", 2)).get();
        ListView lv = p.findViewById(R.id.main_list);
        shadowOf(p).clickMenuItem(R.id.ma_sort);
        drag(lv, "C", "A");
        assertEquals(List.of("BANK", "C", "A", "B"), titles(lv));
    }

    /** StartPLNK in front; K1 plugged in after it shows, its periodic server check not due. */
    private StartPLNK start() throws Exception {
        // The last check time is stored as the current time in seconds, so StartPLNK finds its
        // periodic server check not yet due.
        db.setBlockdata("LAST_CONFIG_CHECK_TIME_WITH_USB_KEY", String.valueOf(System.currentTimeMillis() / 1000));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The window gets focus before the key is plugged in.
        StartPLNK a = launch(StartPLNK.class, new Intent()).windowFocusChanged(true).get();
        plugIn("K1", new byte[32]);
        // The favourites container shows up only after the key connects, so its visibility marks
        // the end of startup.
        assertTrue(waitFor(() -> a.findViewById(R.id.favoriteContainer).getVisibility() == View.VISIBLE));
        return a;
    }

    /**
     * A random UUID lets several phrases share a label without their lidx lookups colliding.
     */
    private int phrase(String label, int cat) {
        String uuid = java.util.UUID.randomUUID().toString();
        db.initWithEmptyPhrase(new AESPlnk(new byte[32]), "11", uuid, label, cat);
        return Integer.parseInt(db.getPhraseLidxByUUID(uuid, "11"));
    }

    static PLContextMenu longPress(Activity a, View row) {
        row.performLongClick();
        // The long press starts the menu for a result. Its intent is taken from the opener and the
        // menu is launched by hand.
        return launch(PLContextMenu.class, shadowOf(a).getNextStartedActivityForResult().intent).get();
    }

    static void choose(Activity a, PLContextMenu m, int button) {
        m.findViewById(button).performClick();
        ShadowActivity sm = shadowOf(m);
        // The menu's own launch intent stands for the request, and its result code and data are
        // passed to the opener as the menu set them.
        shadowOf(a).receiveResult(m.getIntent(), sm.getResultCode(), sm.getResultIntent());
        idle();
    }

    static List<String> buttons(PLContextMenu m) {
        android.view.ViewGroup g = m.findViewById(R.id.buttoncontainer);
        java.util.ArrayList<String> l = new java.util.ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) l.add(((TextView) g.getChildAt(i)).getText().toString());
        return l;
    }

    private static void drag(ListView lv, String from, String onto) {
        // The dragged item is read by its title's position before the drag starts, so titles must
        // be unique in the list. It travels as the drag's local state.
        Object item = lv.getItemAtPosition(titles(lv).indexOf(from));
        row(lv, from).performLongClick();
        View t = row(lv, onto);
        // DRAG_STARTED has to reach the target before DROP, or the drop is not taken.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP})
            t.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(item).build());
        idle();
    }
}
