/*
 * Exercises connecting and disconnecting through StartPLNK's connect button and through
 * DeviceServiceTable's menu, and how the OS choice moves between the radio buttons, db and the
 * key's bank 0. key, phrase, connect, show and type come from UsbTestBase.
 */
package com.midano.plock6.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midano.lib.ListItem;
import com.midano.lib.PhraseLockApplication;
import com.midano.plock6.R;
import com.midano.plock6.setup.DeviceServiceTable;
import com.midano.plock6.start.StartPLNK;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class ConnectTest extends UsbTestBase {

    @Test
    public void connectButtonShowsKeyAndPhrasesAndDisconnectGoesOffline() throws Exception {
        // Auto-search is off, so nothing connects until the button is clicked.
        db.setBlockdata("AUTO_SEARCH_USB", "0");
        phrase("Mail", "anna", "secret", null, null);
        StartPLNK a = show(StartPLNK.class, new Intent());
        TextView name = a.findViewById(R.id.bleUSBKeyName), state = a.findViewById(R.id.bleStateLabel);
        assertTrue(waitLong(() -> state.getVisibility() == View.VISIBLE));
        assertTrue(PhraseLockApplication.IS_OFFLINE());
        // The key is plugged in only after the offline state has been seen, so the button click
        // alone causes the connect.
        key.plugIn();
        a.findViewById(R.id.connectBtn).performClick();
        assertTrue(waitFor(() -> name.getVisibility() == View.VISIBLE));
        assertEquals("Office Key", name.getText().toString());
        // The app's current key must hold the same raw bytes as MK.
        assertArrayEquals(MK, PhraseLockApplication.TELKEY_NO_IV().getRawAES());
        ListView list = a.findViewById(R.id.favorit_list);
        assertEquals("Mail", ((ListItem<?>) list.getAdapter().getItem(0)).title);
        // A second click on the same button disconnects.
        a.findViewById(R.id.connectBtn).performClick();
        idle();
        assertTrue(PhraseLockApplication.IS_OFFLINE());
        // The name is hidden with INVISIBLE, not GONE, and the state label comes back.
        assertEquals(View.INVISIBLE, name.getVisibility());
        assertEquals(View.VISIBLE, state.getVisibility());
    }

    @Test // a second connect while the first search runs replaces that search
    public void connectAgainWhileSearchingKeepsOneScan() throws Exception {
        db.setBlockdata("AUTO_SEARCH_USB", "0");
        StartPLNK a = show(StartPLNK.class, new Intent());
        assertTrue(waitLong(() -> a.findViewById(R.id.bleStateLabel).getVisibility() == View.VISIBLE));
        a.findViewById(R.id.connectBtn).performClick();
        // The second click lands while the first scan is still running, and exactly one scan may
        // be active afterwards.
        a.findViewById(R.id.connectBtn).performClick();
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void macChoiceIsStoredInBank0AndTypedWithTheMacLayout() throws Exception {
        phrase("Mail", "me@home", "{x}", null, null);
        // Sets keyboard layout DE_DE, variant 2, on the key.
        key.setKeyboard("DE_DE", 2);
        StartPLNK a = connect();
        RadioButton mac = a.findViewById(R.id.selMac);
        // Windows is selected before any choice is made.
        assertTrue(((RadioButton) a.findViewById(R.id.selWindows)).isChecked());
        mac.performClick();
        assertEquals("2", db.getBlockdata("OS_SELECTION_", null));
        // The choice is also written to bank 0, whose first byte in hex is "02".
        assertTrue(db.read_bank_0(OI).startsWith("02"));
        // The typed text is the user, a Tab and the password, typed after the Mac choice.
        assertEquals("me@home\t{x}", type(tap(a, 0), R.id.sv_full_send));
    }

    @Test // the key's bank 0 decides the OS on connect
    public void connectTakesTheOsFromBank0() throws Exception {
        // Bank 0 is 128 bytes written as 256 hex characters: "02" followed by 127 pairs of "00".
        db.update_usb_bank_0(OI, "02" + "00".repeat(127));
        StartPLNK a = connect();
        assertTrue(((RadioButton) a.findViewById(R.id.selMac)).isChecked());
        assertEquals("2", db.getBlockdata("OS_SELECTION_", null));
    }

    @Test // DeviceServiceTable
    public void deviceServiceMenuConnectsAndDisconnects() throws Exception {
        db.setBlockdata("AUTO_SEARCH_USB", "0");
        StartPLNK a = show(StartPLNK.class, new Intent());
        assertTrue(waitLong(() -> a.findViewById(R.id.bleStateLabel).getVisibility() == View.VISIBLE));
        DeviceServiceTable d = show(DeviceServiceTable.class, new Intent().putExtra("OI_PIDX", 11));
        // Nothing is connected yet, so the HID mode reads 0.
        assertEquals(0, PhraseLockApplication.APPDELEGATE().ploem.hidMode());
        Menu m = new RoboMenu(d);
        d.onCreateOptionsMenu(m);
        // While offline the visible item is disconnect_wire, and selecting it starts the connect.
        assertTrue(m.findItem(R.id.disconnect_wire).isVisible());
        key.plugIn();
        d.onOptionsItemSelected(m.findItem(R.id.disconnect_wire));
        // Once connected the menu shows connect_wire, and selecting that disconnects.
        assertTrue(waitFor(() -> m.findItem(R.id.connect_wire).isVisible()));
        assertArrayEquals(MK, PhraseLockApplication.TELKEY_NO_IV().getRawAES());
        // The HID mode row title follows the key's report after the connect.
        assertTrue(waitFor(() -> "USB mode: keyboard and FIDO2".equals(((TextView) row(d, DeviceTest.HID_MODE).findViewById(R.id.cellTitle)).getText().toString())));
        d.onOptionsItemSelected(m.findItem(R.id.connect_wire));
        idle();
        assertTrue(PhraseLockApplication.IS_OFFLINE());
        assertTrue(m.findItem(R.id.disconnect_wire).isVisible());
    }
}
