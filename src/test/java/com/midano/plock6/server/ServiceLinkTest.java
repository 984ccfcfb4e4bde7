/*
 * Checks that links minted by the server are typed on the host through the plugged-in key and that
 * opening them reaches the server. Setup pairs K1 under oi_pidx "11", waits for StartPLNK to make
 * TELKEY_NO_IV, grants tier 1 and gives the key an uploaded sync key through
 * SyncPhraseTest.syncKey. Each test requests a link and waits for its received alert. typeLink
 * then confirms that alert, launches SendView from the started intent and returns the typed text.
 * Opening the URL must show up on the server as a service visit or a queued push.
 */
package com.midano.plock6.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.midano.host.UsbKey;
import com.midano.lib.AESPlnk;
import com.midano.lib.FC;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.lib.SendView;
import com.midano.plock6.setup.Service;
import com.midano.plock6.setup.SetupTable;
import com.midano.plock6.start.StartPLNK;
import com.midano.plock6.worker.Worker2;

import org.junit.Before;
import org.junit.Test;

import java.net.URL;

public class ServiceLinkTest extends AppTestBase {
    /**
     * Host-side key whose typed() output collects what SendView sends, including the closing
     * carriage return.
     */
    UsbKey key;
    AESPlnk aes;

    @Before
    public void licensedKey() throws Exception {
        pairKey("K1", "11");
        key = plugIn("K1", new byte[32]);
        // SendView types through this key, so its keyboard layout is set before any test runs.
        key.setKeyboard("DE_DE", 1);
        launch(StartPLNK.class, new Intent());
        // TELKEY_NO_IV becomes available only after StartPLNK has run, so aes is taken once the
        // wait succeeds.
        assertTrue(waitFor(() -> PhraseLockApplication.TELKEY_NO_IV() != null));
        aes = PhraseLockApplication.TELKEY_NO_IV();
        db.set_usb_key_tier("11", 1);
        SyncPhraseTest.syncKey(aes, server, true);
    }

    String tx(String k) { return db.getTransdata(k, k); }

    /** Confirms the link dialog; returns what SendView typed on the host, without the final CR. */
    String typeLink(Activity from) throws Exception {
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        launch(SendView.class, shadowOf(from).getNextStartedActivity());
        // The carriage return ends the typing, so its presence shows the whole link has arrived;
        // it is stripped before returning.
        assertTrue(waitFor(() -> key.typed().endsWith("\r")));
        return key.typed().replace("\r", "");
    }

    // the service link the server mints is typed on the host, where it opens
    @Test
    public void enterpriseLinkIsTyped() throws Exception {
        SetupTable s = launch(SetupTable.class, new Intent()).get();
        // The service row is found by its translated title and tapped, which starts the Service
        // activity read below.
        tap(row(s.findViewById(R.id.setup_options), tx("_GO_SERVICE_")));
        Service v = launch(Service.class, shadowOf(s).getNextStartedActivity()).get();
        v.findViewById(R.id.applyBtn).performClick();
        assertTrue(waitFor(() -> tx("SRV_LINK_RECEIVED").equals(alertMessage())));
        String link = typeLink(v);
        // Service links sit under the server's /s/ path and relink links under /r/.
        assertTrue(link.startsWith(server.base() + "/s/"));
        // Opening the link must record a visit under K1's serial.
        new URL(link).openStream().close();
        assertEquals(KEYS.getProperty("K1.sno"), server.serviceVisits.get(0));
    }

    // push-to-login with the address: the relink link is typed; opening it queues the push for the phrase
    @Test
    public void pushToLoginLinkIsTyped() throws Exception {
        db.initWithEmptyPhrase(aes, "11", "U1", "Mail", 1);
        String lidx = db.getPhraseLidxByUUID("U1", "11");
        // The phrase gets user, password and a login address; that address must later arrive as
        // the push body.
        PhraseX.saveP4ByLidx(PhraseX.makeNewP4(aes, "anna", "pw", null, "https://mail.example/", null), lidx);
        Worker2 w = launch(Worker2.class, new Intent().putExtra("PHRASE_OI_PIDX", Integer.parseInt(lidx))
                .putExtra("AESDUMP", FC.byteArrayToHexString(aes.getRawAES()))).get();
        idle();
        ListView lv = w.findViewById(R.id.main_list);
        // The list is measured and laid out by hand so its rows exist and the push button can be
        // found.
        lv.measure(0, 0); lv.layout(0, 0, 1000, 10000);
        lv.findViewById(R.id.workerPush2Login).performClick();
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(waitFor(() -> tx("REL_LINK_RECEIVED").equals(alertMessage())));
        String link = typeLink(w);
        assertTrue(link.startsWith(server.base() + "/r/"));
        new URL(link).openStream().close();
        // The queued push is tied to the phrase UUID U1 and carries the address stored above.
        assertEquals("U1", server.pushes.get(0).puuid());
        assertEquals("https://mail.example/", server.pushes.get(0).body());
    }
}
