/*
 * Checks the FIDO settings of a phrase in Worker2. editWithPin connects, opens the phrase in edit
 * mode, enters a PIN and ends the edit, after which the PIN switch activates a token on the key.
 * enter commits a row's text the way the keyboard's Done action does.
 */
package com.midano.plock6.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;

import com.midano.host.UsbKey;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.plock6.R;
import com.midano.plock6.start.StartPLNK;
import com.midano.plock6.worker.Worker2;

import org.junit.Test;

public class FidoTest extends UsbTestBase {
    // row types of Worker2
    static final int FIDO_PIN = 49, FIDO_COUNTER = 50;

    /** Worker2 in edit mode for a new phrase, with the FIDO PIN typed and confirmed. */
    private Worker2 editWithPin(String pin) throws Exception {
        int lidx = phrase("Mail", "anna", null, null, null);
        StartPLNK a = connect();
        // The last argument opens Worker2 in edit mode.
        PLActivity.WORKER2VIEW(a, PhraseLockApplication.TELKEY_NO_IV(), lidx, true);
        Worker2 w = show(Worker2.class, shadowOf(a).getNextStartedActivity());
        enter(w, FIDO_PIN, pin);
        // Done ends the edit, and the PIN switch is used only after that.
        shadowOf(w).clickMenuItem(R.id.ma_done);
        idle();
        return w;
    }

    private static void enter(Worker2 w, int rowType, String text) {
        EditText e = child(row(w, rowType), EditText.class);
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void activationLoadsTheTokenAndTheCounterRowIncrementsIt() throws Exception {
        Worker2 w = editWithPin("4711");
        child(row(w, FIDO_PIN), Switch.class).performClick();
        idle();
        // Activation loads exactly one token, and that token carries the PIN.
        assertEquals(1, key.tokens.size());
        UsbKey.Token t = key.tokens.values().iterator().next();
        assertEquals("4711", t.pin);
        // Editing the counter needs edit mode again.
        shadowOf(w).clickMenuItem(R.id.ma_edit);
        idle();
        enter(w, FIDO_COUNTER, "25");
        assertEquals(25, t.counter);
        assertEquals("25", child(row(w, FIDO_COUNTER), EditText.class).getText().toString());
        // A value that is not a number is refused, and the counter keeps 25.
        enter(w, FIDO_COUNTER, "x");
        assertEquals(25, t.counter);
    }

    @Test // a PIN shorter than 4 characters is not taken, activation is refused
    public void shortPinRefusesActivation() throws Exception {
        // Three characters, one short of the four required.
        Worker2 w = editWithPin("123");
        Switch s = child(row(w, FIDO_PIN), Switch.class);
        s.performClick();
        idle();
        assertFalse(s.isChecked());
        assertEquals(db.getTransdata("ERROR_NO_FIDO_PINCODE"), alertMessage());
        assertTrue(key.tokens.isEmpty());
    }
}
