/*
 * Exercises Setup's bulk sync actions against the server: own import, own export, shared import
 * and the PCN full sync, plus the tier lock and private encryption. Before each test, K1 is
 * connected under oi_pidx "11" with tier 1 and an uploaded sync key skey. Helpers seed both sides:
 * item puts an encrypted item on the server as another device would, and synced stores a local
 * phrase already bound to PLES. run opens SetupTable and presses the sync button of the row with a
 * given title. Results are read back through p4 and p1, which decrypt the phrase's first element
 * with the phone key.
 */
package com.midano.plock6.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.midano.host.StandInServer;
import com.midano.lib.AESPlnk;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.SKeyX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.setup.BackendList;
import com.midano.plock6.setup.SetupTable;
import com.midano.plock6.worker.DisplayPXDiff;
import com.midano.plock6.worker.Worker2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SyncSetupTest extends AppTestBase {
    AESPlnk key;
    /**
     * K1's sync key, returned by syncKey and used again to encrypt server items owned by "11".
     */
    DDXMLElement skey;

    @Before
    public void keyWithSyncKey() throws Exception {
        connect("K1", "11");
        key = PhraseLockApplication.TELKEY_NO_IV();
        db.set_usb_key_tier("11", 1);
        skey = SyncPhraseTest.syncKey(key, server, true);
    }

    /** Opens Setup and presses the button of the sync row with that title. */
    SetupTable run(String title) {
        SetupTable s = launch(SetupTable.class, new Intent()).get();
        // The row is matched by its translated title, and the syncLData button inside that row
        // starts the action.
        row(s.findViewById(R.id.setup_options), db.getTransdata(title, title)).findViewById(R.id.syncLData).performClick();
        // Queued work runs before the caller inspects alerts or started activities.
        idle();
        return s;
    }

    /** An item on the server as another device of its owner uploaded it. */
    void item(String uuid, String owner, String label, String p1, DDXMLElement sk) {
        StandInServer.Item i = new StandInServer.Item();
        // id follows the map size, so items added in turn get ids 1, 2 and so on; ts and ft are
        // fixed values.
        i.uuid = uuid; i.owner = owner; i.label = label; i.id = server.items.size() + 1; i.ts = "1700000000"; i.ft = "2023-11-14";
        // The cipher is built the way a sync export is, with the sync key passed in, so a
        // different sk models another owner's data.
        i.cipher = PhraseX.exportForSync(key, PhraseX.makeNewP4(key, p1, null, null, null, null), label, sk);
        server.items.put(uuid, i);
    }

    DDXMLElement p4(String uuid) {
        return PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(db.getPhraseLidxByUUID(uuid, "11"), "p4"));
    }

    String p1(String uuid) {
        return PhraseX.getPhraseElement(key, p4(uuid), 1);
    }

    /** A local phrase, marked synced with the PLES server. */
    void synced(String uuid, String label, String p1) {
        db.initWithEmptyPhrase(key, "11", uuid, label, 1);
        DDXMLElement p4 = PhraseX.makeNewP4(key, p1, null, null, null, null);
        // Sync active plus the PLES server UUID as backend makes the phrase count as synced with
        // PLES, which own import and export look for.
        PhraseX.setSyncActive(p4, true);
        PhraseX.setBESUUID(p4, BackendList.PLES_SERVER_UUID);
        PhraseX.saveP4ByLidx(p4, db.getPhraseLidxByUUID(uuid, "11"));
    }

    // without a licence tier the own-data rows are locked
    @Test
    public void withoutTierOwnRowsAreLocked() {
        // Tier 0 removes the row's sync button and puts the licence-or-sync-key message in its
        // subtitle.
        db.set_usb_key_tier("11", 0);
        SetupTable s = launch(SetupTable.class, new Intent()).get();
        android.view.View r = row(s.findViewById(R.id.setup_options), db.getTransdata("_PL_SETUP_RUN_SYNC_OWN_IMP", null));
        assertNull(r.findViewById(R.id.syncLData));
        assertEquals(db.getTransdata("NO_VALID_LIC_OR_SKEY", null), ((android.widget.TextView) r.findViewById(R.id.cellSubTitle)).getText().toString());
    }

    // own import creates the phrases the server holds for this key
    @Test
    public void ownImport() throws Exception {
        // Owner "11" and K1's own sync key make this an own item that the import can decrypt.
        item("U1", "11", "Mail", "anna", skey);
        run("_PL_SETUP_RUN_SYNC_OWN_IMP");
        assertTrue(waitFor(() -> db.getTransdata("SYNC_OWN_IMPORT_DONE", "SYNC_OWN_IMPORT_DONE").equals(alertMessage())));
        assertEquals("anna", p1("U1"));
        assertEquals("Mail", db.getPhraseItemByLidx(db.getPhraseLidxByUUID("U1", "11"), "label"));
    }

    // own import stops at a changed synced phrase until its diff is answered, then goes on
    @Test
    public void ownImportWaitsForDiff() throws Exception {
        // U1 exists locally with another value than on the server, while U4 exists only on the
        // server.
        synced("U1", "Mail", "bob");
        item("U1", "11", "Mail", "anna", skey);
        item("U4", "11", "Shop", "carl", skey);
        SetupTable s = run("_PL_SETUP_RUN_SYNC_OWN_IMP");
        // The import has stopped at U1's diff; U4's absence proves it did not go on before the
        // answer.
        Intent d = shadowOf(s).getNextStartedActivityForResult().intent;
        assertNull(db.getPhraseLidxByUUID("U4", "11"));
        DisplayPXDiff x = launch(DisplayPXDiff.class, d).get();
        x.findViewById(R.id.divpx_button_continue).performClick();
        // Passing the diff's result code and intent back to SetupTable is what resumes the import.
        shadowOf(s).receiveResult(d, shadowOf(x).getResultCode(), shadowOf(x).getResultIntent());
        assertTrue(waitFor(() -> db.getTransdata("SYNC_OWN_IMPORT_DONE", "SYNC_OWN_IMPORT_DONE").equals(alertMessage())));
        assertEquals("carl", p1("U4"));
        // No second diff is opened, because U4 had no local copy to compare.
        assertNull(shadowOf(s).getNextStartedActivityForResult());
    }

    // own export uploads the synced phrases the server lacks and keeps the server's change time
    @Test
    public void ownExport() throws Exception {
        synced("U2", "Bank", "bert");
        run("_PL_SETUP_RUN_SYNC_OWN_EXP");
        assertTrue(waitFor(() -> db.getTransdata("SYNC_OWN_EXPORT_DONE", "SYNC_OWN_EXPORT_DONE").equals(alertMessage())));
        assertEquals("Bank", server.items.get("U2").label);
        // After the upload, the local change date equals the ts the server holds for the item.
        assertEquals(server.items.get("U2").ts, PhraseX.getChangeDateTs(p4("U2")));
        assertEquals("bert", p1("U2"));
    }

    // shared import asks once for the owner's PIN, then takes the shared phrase as extern managed
    @Test
    public void sharedImport() throws Exception {
        DDXMLElement other = SKeyX.makeNewSKeyFromPIN("5678");
        // K2's sync key, made from PIN 5678, is registered under oi_pidx "12" so the server can
        // serve the shared item.
        server.pidx.put(KEYS.getProperty("K2.sno"), "12");
        server.syncKeys.put(KEYS.getProperty("K2.sno"), SKeyX.export4Upload(other));
        item("U3", "12", "Shop", "carl", other);
        // U3, owned by "12", is shared with "11", which makes it visible to the shared import.
        server.share("U3", "11", true, false, true);
        run("_PL_SETUP_RUN_SYNC_EXT_IMP");
        // Before the import can decrypt, it asks for the source owner's PIN; it must match the PIN
        // that other was made from.
        assertTrue(waitFor(() -> db.getTransdata("ENTER_EXT_SOURCE_PIN", "ENTER_EXT_SOURCE_PIN").equals(alertMessage())));
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlgUserInput)).setText("5678");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> db.getTransdata("SYNC_EXT_IMPORT_DONE", "SYNC_EXT_IMPORT_DONE").equals(alertMessage())));
        assertEquals("carl", p1("U3"));
        DDXMLElement p4 = PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(db.getPhraseLidxByUUID("U3", "11"), "p4"));
        // The imported phrase keeps "12" as its origin owner, which marks it as managed
        // externally.
        assertEquals("12", PhraseX.getOrigOiPidx(p4));
    }

    /**
     * Activates the PCN backend and seeds one JSON record, U9, owned by the backend user. It then
     * runs the full sync and waits for its done alert.
     */
    void pcnFullSync() throws Exception {
        SyncPhraseTest.pcn(db, server);
        server.pcnOwner.put("U9", BackendServerTest.USER);
        server.pcnRecords.put("U9", "{\"creduuid\":\"U9\",\"useruuid\":\"" + BackendServerTest.USER + "\",\"name\":\"Wiki\",\"p1\":\"walt\",\"p2\":\"pw9\",\"p3\":\"\",\"link\":\"\","
                + "\"fido\":{\"token\":\"\",\"pin\":\"\",\"counter\":0},\"operation\":{\"private\":false,\"fidocredshash\":\"\"},\"otp\":{\"len\":0,\"intv\":0,\"base\":\"\"}}");
        run("_PL_SETUP_RUN_BES_FULL_SYNC");
        assertTrue(waitFor(() -> db.getTransdata("SYNC_FULL_ALL_DONE", "SYNC_FULL_ALL_DONE").equals(alertMessage())));
    }

    // the PCN full sync creates the user's folder and phrases
    @Test
    public void pcnFullSyncCreatesFolderAndPhrase() throws Exception {
        pcnFullSync();
        String lidx = db.getPhraseLidxByUUID("U9", "11");
        assertEquals("Wiki", db.getPhraseItemByLidx(lidx, "label"));
        assertEquals("walt", p1("U9"));
        // The phrase's category dump must contain this fixed folder UUID, showing the folder was
        // created and assigned.
        assertTrue(db.dumpCategories4Phrase(lidx).XMLString().contains("B7297368-771A-4E2A-BE5C-2427CA8AA5F1"));
    }

    // private encryption of a PCN phrase re-uploads it encrypted with the user's server key
    @Test
    public void privateEncryption() throws Exception {
        // A backend key made from PIN 4711 is stored for the user before the sync, so private
        // encryption has a key to use.
        db.setBackendKeyByUUID(BackendServerTest.NM, BackendServerTest.USER, SKeyX.export4Upload(SKeyX.makeNewSKeyFromPIN("4711")), "4711");
        pcnFullSync();
        Intent i = new Intent().putExtra("PHRASE_OI_PIDX", Integer.parseInt(db.getPhraseLidxByUUID("U9", "11")))
                .putExtra("AESDUMP", FC.byteArrayToHexString(key.getRawAES()));
        Worker2 w = launch(Worker2.class, i).get();
        idle();
        android.widget.ListView lv = w.findViewById(R.id.main_list);
        lv.measure(0, 0); lv.layout(0, 0, 1000, 10000);
        tap(lv.findViewById(84));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        // The record is re-uploaded flagged private.
        assertTrue(waitFor(() -> server.pcnRecords.get("U9").contains("\"private\":true")));
        // The plain p1 value "walt" must no longer appear in the stored record.
        assertFalse(server.pcnRecords.get("U9").contains("walt"));
    }
}
