/*
 * Checks the rows DeviceServiceTable shows for a connected key: switching the USB mode, the
 * offline switch that copies the master key into the key store, the rows hidden at licence tier 0,
 * and changing the master key through DBPWD. device connects first and opens the table for index
 * 11. dbpwd raises the tier, taps the encryption row and opens DBPWD with the new key typed in. p4
 * reads back a phrase's stored p4 so that it can be decrypted with a given key.
 */
package com.midano.plock6.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.midano.lib.AESPlnk;
import com.midano.lib.DDXMLElement;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.plock6.R;
import com.midano.plock6.setup.DBPWD;
import com.midano.plock6.setup.DeviceServiceTable;

import org.junit.Test;

import java.security.MessageDigest;

public class DeviceTest extends UsbTestBase {
    // row types of DeviceServiceTable
    static final int HID_MODE = 0x1011, OFFLINE = 0x2001, ENCRYPTION = 0x3001;
    /**
     * K1's key-store entry is looked up under this value.
     */
    final String ltc = KEYS.getProperty("K1.ltc");

    private DeviceServiceTable device() throws Exception {
        connect();
        return show(DeviceServiceTable.class, new Intent().putExtra("OI_PIDX", 11));
    }

    @Test
    public void usbModeRowSwitchesTheKeyAndFollowsItsReport() throws Exception {
        DeviceServiceTable d = device();
        View r = row(d, HID_MODE);
        assertEquals(db.getTransdata("_USB_MODE_KEYBOARD_CTAP2_"), ((TextView) r.findViewById(R.id.cellTitle)).getText().toString());
        tap(r);
        // Each tap moves the key to the next mode; the first tap goes to 2, whose title names
        // CTAP2 only.
        assertEquals(2, key.usbMode);
        assertEquals(db.getTransdata("_USB_MODE_CTAP2_"), ((TextView) row(d, HID_MODE).findViewById(R.id.cellTitle)).getText().toString());
        tap(row(d, HID_MODE));
        // The second tap goes on to 3.
        assertEquals(3, key.usbMode);
    }

    @Test
    public void offlineSwitchKeepsTheMasterKeyInTheKeyStore() throws Exception {
        int lidx = phrase("Mail", "anna", null, null, null);
        // Tier 1 makes the offline and encryption rows appear; at tier 0 they are absent.
        db.set_usb_key_tier(OI, 1);
        DeviceServiceTable d = device();
        // Before the switch, the key store holds no key for this key.
        assertNull(AESPlnk.ksReadUSBTokenKey(app, ltc));
        child(row(d, OFFLINE), Switch.class).setChecked(true);
        idle();
        assertTrue(db.get_offline_mode(OI));
        assertEquals("1", db.getPhraseItemByLidx(String.valueOf(lidx), "offline"));
        // Turning offline on marks the phrase offline and puts the master key in the key store;
        // turning it off below removes it again.
        assertArrayEquals(MK, AESPlnk.ksReadUSBTokenKey(app, ltc).getRawAES());
        child(row(d, OFFLINE), Switch.class).setChecked(false);
        idle();
        assertFalse(db.get_offline_mode(OI));
        assertNull(AESPlnk.ksReadUSBTokenKey(app, ltc));
    }

    @Test // no licence tier, no offline section
    public void tierZeroHidesTheOfflineAndEncryptionRows() throws Exception {
        DeviceServiceTable d = device();
        assertNull(row(d, OFFLINE));
        assertNull(row(d, ENCRYPTION));
    }

    /** DBPWD reached from the encryption row once the server allows the key change. */
    private DBPWD dbpwd(String newKey) throws Exception {
        db.set_usb_key_tier(OI, 1);
        DeviceServiceTable d = device();
        tap(row(d, ENCRYPTION));
        // DBPWD is started only after a wait, so the check polls for it.
        assertTrue(waitFor(() -> shadowOf(d).peekNextStartedActivity() != null));
        DBPWD p = show(DBPWD.class, shadowOf(d).getNextStartedActivity());
        ((EditText) p.findViewById(R.id.inputKey)).setText(newKey);
        return p;
    }

    @Test
    public void newMasterKeyIsStoredAndEveryPhraseReEncrypted() throws Exception {
        int l1 = phrase("Mail", "anna", "Secret!1", null, null), l2 = phrase("Bank", "bob", null, null, "https://bank.example/");
        DBPWD p = dbpwd("correct horse battery");
        // The expected new key is the SHA-256 of the typed text, taken with the platform's default
        // charset.
        byte[] nk = MessageDigest.getInstance("SHA-256").digest("correct horse battery".getBytes());
        p.findViewById(R.id.applyBtn).performClick();
        assertTrue(waitFor(() -> db.getTransdata("NEW_ENCRYPTION_DONE").equals(alertMessage())));
        assertArrayEquals(nk, key.masterKey);
        assertArrayEquals(nk, PhraseLockApplication.TELKEY_NO_IV().getRawAES());
        AESPlnk k = new AESPlnk(nk);
        assertEquals("Secret!1", PhraseX.getPhraseElement(k, p4(l1), 2));
        // Both phrases are re-encrypted, so the first one's password and the second one's link
        // decrypt with the new key.
        assertEquals("https://bank.example/", PhraseX.getLinkElement(k, p4(l2)));
    }

    @Test // the key keeps another key, the old one is set back
    public void mismatchRestoresTheOldKey() throws Exception {
        int l1 = phrase("Mail", "anna", null, null, null);
        // A 64-character hex string is typed as the new key.
        DBPWD p = dbpwd("0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF");
        BluetoothGatt g = app.ploem.getActivePeripheral();
        BluetoothGattCallback k = shadowOf(g).getGattCallback();
        // The wrapper passes every write on to the original callback, but first flips, in place,
        // the low bit of byte 3 of the first written value whose bytes 0 and 2 are 2 and 1.
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            boolean once;

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                byte[] v = c.getValue();
                // once limits the change to that first matching write; later writes pass through
                // unchanged.
                if (!once && v[0] == 2 && v[2] == 1) { once = true; v[3] ^= 1; }
                k.onCharacteristicWrite(g, c, s);
            }
        });
        p.findViewById(R.id.applyBtn).performClick();
        assertTrue(waitFor(() -> db.getTransdata("ERROR_SET_NEW_AES_KEY").equals(alertMessage())));
        // After the mismatch the key holds MK again, and the phrases still decrypt with it.
        assertArrayEquals(MK, key.masterKey);
        assertEquals("anna", PhraseX.getPhraseElement(new AESPlnk(MK), p4(l1), 1));
    }

    private DDXMLElement p4(int lidx) {
        return PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(String.valueOf(lidx), "p4"));
    }
}
