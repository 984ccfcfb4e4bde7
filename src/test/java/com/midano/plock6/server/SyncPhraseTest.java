package com.midano.plock6.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.midano.host.StandInServer;
import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.SKeyX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.worker.DisplayPXDiff;
import com.midano.plock6.worker.Worker2;

import org.junit.Before;
import org.junit.Test;

public class SyncPhraseTest extends AppTestBase {
    static final String P5 = "6A0B7C1D-2E3F-4A5B-8C9D-0E1F2A3B4C5D";
    AESPlnk key;
    String lidx;

    @Before
    public void phrase() throws Exception {
        connect("K1", "11");
        key = PhraseLockApplication.TELKEY_NO_IV();
        db.set_usb_key_tier("11", 1);
        db.initWithEmptyPhrase(key, "11", P5, "Mail", 1);
        lidx = db.getPhraseLidxByUUID(P5, "11");
        setP1("alice");
    }

    /** K1 (oi_pidx 11) gets a sync key, marked uploaded; the server holds it only if uploaded. */
    static DDXMLElement syncKey(AESPlnk key, StandInServer server, boolean uploaded) {
        DDXMLElement sk = SKeyX.makeNewSKeyFromPIN("1234");
        SKeyX.setUpload(sk, true);
        SKeyX.saveSKey_by_usb_oi_pidx(key, sk, "11");
        server.pidx.put(KEYS.getProperty("K1.sno"), "11");
        if (uploaded) server.syncKeys.put(KEYS.getProperty("K1.sno"), SKeyX.export4Upload(sk));
        return sk;
    }

    /** The stand-in's PCN device becomes the active backend server. */
    static void pcn(DB db, StandInServer server) {
        db.setBackendServer(BackendServerTest.NM, BackendServerTest.DEV, BackendServerTest.USER, "Phone", "PCN_V1",
                AESPlnk.b64encode2String(BackendServerTest.config(server.pcnUrl(), "standin-pass-1")));
        db.activateBackendServer(BackendServerTest.NM);
    }

    void plesKey() { syncKey(key, server, true); }

    void pcn() { pcn(db, server); }

    void setP1(String v) {
        DDXMLElement p4 = p4();
        PhraseX.setPhraseElement(key, p4, v, 1);
        PhraseX.saveP4ByLidx(p4, lidx);
    }

    String tx(String k) { return db.getTransdata(k, k); }

    DDXMLElement p4() { return PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(lidx, "p4")); }

    Worker2 open() {
        Intent i = new Intent().putExtra("PHRASE_OI_PIDX", Integer.parseInt(lidx)).putExtra("AESDUMP", FC.byteArrayToHexString(key.getRawAES()));
        return launch(Worker2.class, i).get();
    }

    Worker2 sync() {
        Worker2 w = open();
        shadowOf(w).clickMenuItem(R.id.ma_sync);
        idle();
        return w;
    }

    /** Syncs the phrase for the first time, confirming the activation. */
    void activate(java.util.Map<String, ?> on) throws InterruptedException {
        sync();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> on.containsKey(P5)));
    }

    static View row(Worker2 w, int id) {
        ListView lv = w.findViewById(R.id.main_list);
        lv.measure(0, 0); lv.layout(0, 0, 1000, 10000);
        return lv.findViewById(id);
    }

    // a phrase is activated for sync and uploaded to PLES
    @Test
    public void plesCreate() throws Exception {
        plesKey();
        sync();
        assertEquals(tx("SYNC_AKTIVATE"), alertMessage());
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> server.items.containsKey(P5)));
        assertEquals("Mail", server.items.get(P5).label);
        assertTrue(PhraseX.isSyncActive(p4()));
    }

    // a changed phrase shows the diff; abort and continue change nothing, export uploads, import takes the server's
    @Test
    public void plesConflict() throws Exception {
        plesKey();
        activate(server.items);
        String cipher = server.items.get(P5).cipher;
        setP1("bob");
        for (int b : new int[]{R.id.divpx_button_abort, R.id.divpx_button_continue}) {
            answer(sync(), b);
            assertEquals("bob", PhraseX.getPhraseElement(key, p4(), 1));
            assertEquals(cipher, server.items.get(P5).cipher);
        }
        answer(sync(), R.id.divpx_button_export);
        sync();
        assertEquals(tx("SYNC_LDATA_EQUAL"), alertMessage());
        setP1("carol");
        answer(sync(), R.id.divpx_button_import);
        assertEquals("bob", PhraseX.getPhraseElement(key, p4(), 1));
    }

    // PCN: the phrase is created on the PCN server
    @Test
    public void pcnCreate() throws Exception {
        pcn();
        sync();
        assertEquals(tx("SYNC_AKTIVATE"), alertMessage());
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> server.pcnRecords.containsKey(P5)));
        assertTrue(server.pcnRecords.get(P5).contains("\"p1\":\"alice\""));
    }

    // PCN: import takes the server's record, export updates it
    @Test
    public void pcnConflict() throws Exception {
        pcn();
        activate(server.pcnRecords);
        server.pcnRecords.put(P5, server.pcnRecords.get(P5).replace("\"p1\":\"alice\"", "\"p1\":\"carol\""));
        answer(sync(), R.id.divpx_button_import);
        assertEquals("carol", PhraseX.getPhraseElement(key, p4(), 1));
        setP1("dave");
        answer(sync(), R.id.divpx_button_export);
        assertTrue(waitFor(() -> server.pcnRecords.get(P5).contains("\"p1\":\"dave\"")));
    }

    // PCN: a create that cannot reach the server reports the error
    @Test
    public void pcnCreateWithoutServerShowsError() throws Exception {
        pcn();
        sync();
        server.stop();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> String.valueOf(alertMessage()).startsWith(tx("SYNC_ERROR"))));
    }

    // PCN: a bearer taken more than 30 minutes ago is renewed before the next request
    @Test
    public void pcnBearerRenewedAfterThirtyMinutes() throws Exception {
        pcn();
        activate(server.pcnRecords);
        Worker2 w = sync();
        int tokens = server.bearers.size();
        java.lang.reflect.Field f = Worker2.class.getDeclaredField("backendServer");
        f.setAccessible(true);
        Object bes = f.get(w);
        java.lang.reflect.Field age = bes.getClass().getDeclaredField("mBearerAge");
        age.setAccessible(true);
        age.setLong(bes, System.currentTimeMillis() / 1000 - 60);    // token of 31 minutes ago
        shadowOf(w).clickMenuItem(R.id.ma_sync);
        idle();
        assertEquals(tokens + 1, server.bearers.size());
    }

    // the server refuses sync for a key whose sync key it does not hold
    @Test
    public void plesRefusedWithoutUploadedSyncKey() throws Exception {
        syncKey(key, server, false);
        sync();
        assertEquals(tx("SYNC_NOT_POSSIBLE"), alertMessage());
        assertFalse(PhraseX.isSyncActive(p4()));
    }

    // a phrase synced with another server is not synced with the active one
    @Test
    public void boundToOtherServerIsNotSynced() throws Exception {
        plesKey();
        activate(server.items);
        pcn();
        sync();
        assertEquals(tx("SYNC_UNDO_CURRENT_BES"), alertMessage());
        assertTrue(server.pcnRecords.isEmpty());
    }

    // stopping the sync clears the phrase's sync state
    @Test
    public void stopSync() throws Exception {
        plesKey();
        activate(server.items);
        Worker2 w = open();
        tap(row(w, 83));
        assertEquals(tx("SYNC_DEAKTIVATE"), alertMessage());
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertFalse(PhraseX.isSyncActive(p4()));
        assertNull(row(w, 83));
    }

    /** Opens the diff the sync started, presses a button and hands its result back. */
    void answer(Worker2 w, int button) {
        Intent d = shadowOf(w).getNextStartedActivityForResult().intent;
        DisplayPXDiff x = launch(DisplayPXDiff.class, d).get();
        x.findViewById(button).performClick();
        shadowOf(w).receiveResult(d, shadowOf(x).getResultCode(), shadowOf(x).getResultIntent());
        idle();
    }
}
