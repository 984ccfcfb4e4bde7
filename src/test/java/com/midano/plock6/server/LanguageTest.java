/*
 * Refreshes SelectLanguage's list from the server, then installs the newer German version through
 * the list's prompt. The test waits on the database and on the dialogs, because download and
 * install run asynchronously.
 */
package com.midano.plock6.server;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;

import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.setup.SelectLanguage;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class LanguageTest extends AppTestBase {

    // the list is refreshed from the server; the newer German version is downloaded and shown
    @Test
    public void newerLanguageIsDownloadedAndShown() throws Exception {
        SelectLanguage a = launch(SelectLanguage.class, new Intent()).get();
        // The downsync menu action fetches the language list from the server.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.ma_downsync));
        // Polls the lngdef table until the DE entry records version 2 as available.
        assertTrue(waitFor(() -> DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT nvers FROM lngdef WHERE idx='DE'", null) == 2));
        ListView lv = a.findViewById(R.id.main_list);
        View de = row(lv, "DE");
        lv.performItemClick(de, lv.getPositionForView(de), 0);
        // Tapping DE shows the update prompt, whose message here is its key text.
        assertEquals("LOAD_LNG_UPDATE_NOW", alertMessage());
        clickAlert(BUTTON_POSITIVE);
        // Waits until the result message is shown and the progress dialog has closed.
        assertTrue(waitFor(() -> alertMessage().startsWith("Language is") && !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals(2, db.getCurrentLngVersion("DE"));
        assertEquals("DE", db.GETLNG());
        // "Englisch" in the list shows that the titles are now in the German text.
        assertTrue(titles(a.findViewById(R.id.main_list)).contains("Englisch"));
    }
}
