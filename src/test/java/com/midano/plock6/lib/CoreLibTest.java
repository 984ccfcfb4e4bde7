/*
 * Checks core library behaviour on the Robolectric app that AppTestBase sets up. The tests cover
 * the P4 field encryption round trip, SKey protection by PIN, rejection of malformed hex and
 * Base64, the tables and core backend server made at start, migration from schema version 23, and
 * markup in the phrase dumps.
 */
package com.midano.plock6.lib;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.PhraseX;
import com.midano.lib.SKeyX;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.AppTestBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CoreLibTest extends AppTestBase {

    @Test // P4 values: Base64 -> saveP4ByLidx -> makeP4FromB64String, readable with the same raw key only
    public void p4ValuesComeBackWithTheSameKeyOnly() {
        byte[] raw = new byte[32];
        // Setting one byte makes this raw key differ from the zeroed array that later serves as
        // the wrong key.
        raw[0] = 7;
        AESPlnk key = new AESPlnk(raw);
        // Makes an empty phrase labelled Mail, found again right after by the same U1 and 11.
        db.initWithEmptyPhrase(key, "11", "U1", "Mail", -1);
        String lidx = db.getPhraseLidxByUUID("U1", "11");
        DDXMLElement p4 = PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(lidx, "p4"));
        // Phrase parts 1 to 3 get the texts part1, part2 and part3, the first three expected
        // values.
        for (int n = 1; n <= 3; n++) PhraseX.setPhraseElement(key, p4, "part" + n, n);
        PhraseX.setLinkElement(key, p4, "https://mail.example");
        PhraseX.setTextElement(key, p4, "note");
        PhraseX.setOTPSecretCode(key, p4, "JBFHX9CSUMMI2IFV");
        PhraseX.setFidoToken(key, p4, "TOKEN");
        PhraseX.setFidoPin(key, p4, "1234");
        // The OTP active flag takes no key, so it reads back without one.
        PhraseX.setOTPActive(p4, true);
        PhraseX.saveP4ByLidx(p4, lidx);

        DDXMLElement back = PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(lidx, "p4"));
        assertTrue(PhraseX.isOTPActive(back));
        assertArrayEquals(new String[]{"part1", "part2", "part3", "https://mail.example", "note", "JBFHX9CSUMMI2IFV", "TOKEN", "1234"},
                values(new AESPlnk(raw.clone()), back));
        // With the other key every getter returns null, and new String[8] holds eight nulls.
        assertArrayEquals(new String[8], values(new AESPlnk(new byte[32]), back));
    }

    @Test // an SKey exported with one PIN imports with it, not with another
    public void skeyImportsOnlyWithItsPin() {
        DDXMLElement sk = SKeyX.makeNewSKeyFromPIN("4711");
        String export = SKeyX.export4Upload(sk);
        DDXMLElement in = SKeyX.makeSKeyFromB64JSONImport(export, "4711");
        // The key and the IV both have to match after the round trip.
        assertEquals(SKeyX.getKey(sk), SKeyX.getKey(in));
        assertEquals(SKeyX.getIV(sk), SKeyX.getIV(in));
        // The same four digits in another order are still a wrong PIN.
        assertNull(SKeyX.makeSKeyFromB64JSONImport(export, "1174"));
    }

    @Test // invalid hex and invalid Base64 give null
    public void invalidHexAndBase64GiveNull() {
        // "0g" holds a character that is not a hex digit, and "abc" has an odd length.
        assertNull(FC.hexStringToByteArray("0g"));
        assertNull(FC.hexStringToByteArray("abc"));
        // "abcde" has five characters, a length no Base64 text can have.
        assertNull(AESPlnk.b64decode2String("abcde"));
        assertNull(PhraseX.makeP4FromB64String("abcde"));
        assertNull(new AESPlnk(new byte[32]).decryptStringFromB64("abcde"));
    }

    @Test // the app's start ran DB.initOnStartDB on the empty database: its tables, core server row
    public void initOnStartDBCreatesTablesAndCoreServer() {
        // No initOnStartDB call is made here; the test only reads what the app's start created.
        SQLiteDatabase s = db.getReadableDatabase();
        Set<String> tables = new HashSet<>();
        try (Cursor c = s.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        // The set of tables found is the failure message, so a missing table shows what was there.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("blockdata", "transdata", "lngdef", "kbddef", "usbkey",
                "phraselist", "category", "clink", "plnkversion", "blockedlist", "residentCredData", "backendserver", "backendKeyTable")));
        // The core server row is looked up by its fixed serverUUID.
        try (Cursor c = s.rawQuery("SELECT protocol, active FROM backendserver WHERE serverUUID=?",
                new String[]{"FF6E80C3-1939-4B88-9C4C-B625A82DEE70"})) {
            assertTrue(c.moveToFirst());
            assertEquals("PLES_V1", c.getString(0));
            assertEquals("1", c.getString(1));
        }
    }

    @Test // a database at version 23 with a key of the old PIN scheme migrates to the current version though the key has no name
    public void migrationFrom23GoesOnForAKeyWithoutName() {
        // A PIN in the plnk_keystore preferences gives the key of the old PIN scheme that the
        // migration meets.
        app.getSharedPreferences("plnk_keystore", 0).edit().putString("PL_MAIN_KEY_PIN", "1234").commit();
        pairKey("K1", "11");
        db.update_myname("11", "");
        // Setting the stored version back to 23 makes initOnStartDB run the migration steps again.
        db.getWritableDatabase().execSQL("UPDATE plnkversion SET dbv=23 WHERE idx=1");
        db.initOnStartDB(app);
        // The migration has to run through to version 29 instead of stopping at the key without a
        // name.
        assertEquals(29, DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT dbv FROM plnkversion WHERE idx=1", null));
    }

    @Test // a label with '&' and '<' comes back as stored from the phrase dumps and through dict2XML
    public void markupCharactersSurviveTheXmlDumps() {
        String label = "Tom & Jerry <3";
        db.initWithEmptyPhrase(new AESPlnk(new byte[32]), "11", "U1", label, 1);
        // The rows of dumpPhraseList4Worker are keyed PHRASE_0, PHRASE_1 and so on, and this
        // phrase is the only one.
        NSDictionary row = (NSDictionary) db.dumpPhraseList4Worker("11", 1, false).objectForKey("PHRASE_0");
        assertEquals(label, DB.getDictStringValue((NSDictionary) row.objectForKey("label"), "_value_"));
        NSDictionary one = db.dumpPhraseList4Worker_by_lidx("11", 1, Integer.parseInt(db.getPhraseLidxByUUID("U1", "11")));
        assertEquals(label, DB.getDictStringValue((NSDictionary) one.objectForKey("label"), "_value_"));
        // dict2XML writes the dictionary under a root element, and makeComplexDictionary parses it
        // back into nested dictionaries.
        NSDictionary back = (NSDictionary) DB.makeComplexDictionary(db.dict2XML("root", one)).objectForKey("root");
        assertEquals(label, DB.getDictStringValue((NSDictionary) back.objectForKey("label"), "_value_"));
    }

    /**
     * Reads the eight P4 fields in the same order as the expected arrays above.
     */
    private static String[] values(AESPlnk k, DDXMLElement p4) {
        return new String[]{PhraseX.getPhraseElement(k, p4, 1), PhraseX.getPhraseElement(k, p4, 2), PhraseX.getPhraseElement(k, p4, 3),
                PhraseX.getLinkElement(k, p4), PhraseX.getTextElement(k, p4), PhraseX.getOTPSecretCode(k, p4),
                PhraseX.getFidoToken(k, p4), PhraseX.getFidoPin(k, p4)};
    }
}
