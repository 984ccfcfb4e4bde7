/*
 * Drives the key screens end to end: two paired keys appear in USBList, tapping one opens its
 * details in DeviceServiceTable with that key's index, and the edits made there are checked in db
 * and in the list once the list resumes.
 */
package com.midano.plock6.setup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class KeysTest extends AppTestBase {

    // USBList lists the keys; a key's details rename it and pause it for auto-search
    @Test
    public void listRenameAndPauseAKey() throws Exception {
        pairKey("K1", "11");
        pairKey("K2", "12");
        ActivityController<USBList> c = launch(USBList.class, new Intent());
        ListView lv = c.get().findViewById(R.id.main_list);
        assertEquals(List.of("_USBKEY_ACTIVE_TITLE_", "Home Key", "Office Key", "  "), titles(lv));
        // Office Key belongs to K1, so the next started intent must carry index 11, the value K1
        // was paired with.
        tap(row(lv, "Office Key"));
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(11, i.getIntExtra("OI_PIDX", -1));
        // The list stays paused while the detail screen is in front; resuming it at the end must
        // rebuild the rows with the new label and subtitle.
        c.pause();
        DeviceServiceTable d = launch(DeviceServiceTable.class, i).get();
        ListView dl = d.findViewById(R.id.main_list);
        EditText name = (EditText) ((ViewGroup) row(dl, "Office Key")).getChildAt(0);
        // The ampersand and angle brackets are expected to be stored verbatim.
        name.setText("Desk & Co <2>");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Desk & Co <2>", db.read_label("11"));
        tap(row(dl, "_PAUSE_USB_KEY"));
        assertTrue(db.get_ignore_mode(11));
        // K2 is still active, so only one key is left in the auto-search filter.
        assertEquals(1, db.getScanListFilter(null, false).size());
        assertEquals(View.VISIBLE, row(dl, "_PAUSE_USB_KEY").findViewById(R.id.cellCheck).getVisibility());
        c.resume();
        View r = row(lv, "Desk & Co <2>");
        assertEquals("_FOR_AUTO_SEARCH_IGNORED", ((TextView) r.findViewById(R.id.cellSubTitle)).getText().toString());
    }
}
