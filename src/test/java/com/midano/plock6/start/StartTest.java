/*
 * Covers StartPLNK's start-up cases: a first start with nothing paired, a connected key whose
 * phrases are listed and filtered, and an offline key of which only the offline phrases are shown.
 * phrases gives owner index "11" two phrases, Mail and Bank, which the later cases filter.
 */
package com.midano.plock6.start;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.midano.lib.AESPlnk;
import com.midano.lib.ListItem;
import com.midano.lib.PhraseLockApplication;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test // first start: translation progress, EN texts from the assets, translated screen, no-key message
    public void firstStartLoadsTranslationsAndReportsNoKey() throws Exception {
        StartPLNK a = launchFocused(StartPLNK.class, new Intent()).get();
        // The translation progress dialog is already up right after launch.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("No usable USB key found.", ShadowToast.getTextOfLatestToast());
        // The hint text comes from the translations loaded at first start.
        assertEquals("Search", ((SearchView) a.findViewById(R.id.searchView)).getQueryHint().toString());
    }

    @Test // connecting K1 lists its phrases; the search field filters them as you type
    public void connectShowsTheKeysPhrases() throws Exception {
        pairKey("K1", "11");
        phrases();
        plugIn("K1", new byte[32]);
        StartPLNK a = launchFocused(StartPLNK.class, new Intent()).get();
        // A non-null USB_UUID means the connect has finished.
        assertTrue(waitFor(() -> PhraseLockApplication.USB_UUID() != null));
        assertNotNull(PhraseLockApplication.TELKEY_NO_IV());
        ListView list = a.findViewById(R.id.favorit_list);
        assertTrue(waitFor(() -> list.getCount() == 2));
        assertEquals("Office Key", ((TextView) a.findViewById(R.id.bleUSBKeyName)).getText().toString());
        ((SearchView) a.findViewById(R.id.searchView)).setQuery("ma", false);
        // Idling lets the query pass through the list filter.
        idle();
        // "ma" matches Mail but not Bank, even though Mail starts with a capital M.
        assertEquals(1, list.getCount());
        assertEquals("Mail", ((ListItem<?>) list.getItemAtPosition(0)).title);
    }

    @Test // without a connection the offline phrases of a key in offline mode are listed and filtered
    public void offlineListShowsOnlyOfflinePhrases() throws Exception {
        pairKey("K1", "11");
        phrases();
        db.set_offline_mode("11", true);
        // Only U1, Mail, is marked offline, so one of the two phrases is listed.
        db.update_phrase_offline(Integer.parseInt(db.getPhraseLidxByUUID("U1", "11")), 1);
        StartPLNK a = launchFocused(StartPLNK.class, new Intent()).get();
        TextView off = a.findViewById(R.id.offlineText);
        assertTrue(waitFor(() -> off.getVisibility() == View.VISIBLE));
        assertEquals("Offline mode", off.getText().toString());
        ListView list = a.findViewById(R.id.favorit_list);
        assertEquals(1, list.getCount());
        ((SearchView) a.findViewById(R.id.searchView)).setQuery("a", false);
        idle();
        // "a" occurs in both titles, yet only Mail is listed because Bank is not offline.
        assertEquals(1, list.getCount());
        assertEquals("Mail", ((ListItem<?>) list.getItemAtPosition(0)).title);
        assertNull(PhraseLockApplication.USB_UUID());
    }

    private void phrases() {
        AESPlnk key = new AESPlnk(new byte[32]);
        db.initWithEmptyPhrase(key, "11", "U1", "Mail", 1);
        db.initWithEmptyPhrase(key, "11", "U2", "Bank", 1);
    }
}
