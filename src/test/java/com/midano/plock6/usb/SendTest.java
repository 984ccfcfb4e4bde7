/*
 * Covers SendView's ways of delivering a phrase: auto mode typing the whole login and closing,
 * manual mode with single parts plus Tab, Enter and link, copy mode to the clipboard, characters
 * the layout cannot type, the OTP loop's life cycle, and copying offline with the key from the key
 * store. tap on the first row of a connected StartPLNK opens SendView for that phrase.
 */
package com.midano.plock6.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.midano.lib.AESPlnk;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.PhraseX;
import com.midano.plock6.R;
import com.midano.plock6.lib.SendView;
import com.midano.plock6.start.StartPLNK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SendTest extends UsbTestBase {

    @Before
    public void setUpLayout() throws Exception {
        // Every case types with keyboard layout DE_DE, variant 1.
        key.setKeyboard("DE_DE", 1);
    }

    @Test
    public void fullLoginIsTypedAndAutoModeCloses() throws Exception {
        phrase("Mail", "anna", "Secret!1", null, null);
        SendView s = tap(connect(), 0);
        assertEquals(View.VISIBLE, s.findViewById(R.id.sv_full_send).getVisibility());
        // Auto mode types the user, a Tab and the password in one go.
        assertEquals("anna\tSecret!1", type(s, R.id.sv_full_send));
        assertTrue(s.isFinishing());
    }

    @Test
    public void manualModeTypesPartsLinkTabAndEnterAndStaysOpen() throws Exception {
        phrase("Mail", "anna", "Secret!1", null, "https://mail.example/");
        SendView s = tap(connect(), 0);
        shadowOf(s).clickMenuItem(R.id.ma_manual_send);
        assertEquals("Send web address", ((TextView) s.findViewById(R.id.sv_link_send)).getText().toString());
        type(s, R.id.sv_p1_send);
        type(s, R.id.sv_tab);
        type(s, R.id.sv_p2_send);
        type(s, R.id.sv_enter);
        // type returns everything typed so far, so this holds the four earlier parts followed by
        // the link; Enter arrives as a carriage return.
        assertEquals("anna\tSecret!1\rhttps://mail.example/", type(s, R.id.sv_link_send));
        assertFalse(s.isFinishing());
        assertEquals(View.VISIBLE, s.findViewById(R.id.sv_p1_send).getVisibility());
    }

    @Test // the mode chosen in the menu outlasts a Tab and a return to the screen
    public void manualModeStaysAfterTabAndResume() throws Exception {
        phrase("Mail", "anna", "Secret!1", null, null);
        SendView s = tap(connect(), 0);
        shadowOf(s).clickMenuItem(R.id.ma_manual_send);
        // Only a Tab, because this is the first thing typed in this case.
        assertEquals("\t", type(s, R.id.sv_tab));
        assertEquals(View.VISIBLE, s.findViewById(R.id.sv_p1_send).getVisibility());
        // Pausing and resuming must not switch the screen back to auto mode.
        front.pause().resume();
        assertEquals(View.VISIBLE, s.findViewById(R.id.sv_p1_send).getVisibility());
    }

    @Test // the OTP code loop runs once while the screen is in front and ends with it
    public void otpLoopRunsOnceAndEndsWithTheScreen() throws Exception {
        // The phrase is rebuilt with an OTP secret and the OTP flag set, then saved over the
        // single phrase created above.
        int lidx = phrase("Mail", "anna", "Secret!1", null, null);
        DDXMLElement p4 = PhraseX.makeNewP4(new AESPlnk(MK), "anna", "Secret!1", null, null, null);
        PhraseX.setOTPSecretCode(new AESPlnk(MK), p4, "JBFHX9CSUMMI2IFV");
        PhraseX.setOTPActive(p4, true);
        PhraseX.saveP4ByLidx(p4, lidx);
        SendView s = tap(connect(), 0);
        assertEquals(View.VISIBLE, s.findViewById(R.id.sv_otp_send).getVisibility());
        front.pause().resume();
        // One pending loop after the pause and resume, so a resume does not start a second one.
        assertEquals(1, pending(SendView.class));
        front.pause().stop().destroy();
        // Destroying the screen removes the loop.
        assertEquals(0, pending(SendView.class));
    }

    @Test
    public void unsupportedCharacterAsksToContinueOrAbort() throws Exception {
        // Both parts contain é, which the layout cannot type.
        phrase("Mail", "café", "née", null, null);
        SendView s = tap(connect(), 0);
        shadowOf(s).clickMenuItem(R.id.ma_manual_send);
        s.findViewById(R.id.sv_p1_send).performClick();
        // The alert ends with a blank line followed by the character that cannot be typed.
        assertTrue(alertMessage().endsWith("\n\né"));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        // Continuing sends the rest of the part with é left out.
        assertEquals("caf", sent(s));
        s.findViewById(R.id.sv_p2_send).performClick();
        // The negative button aborts: the screen closes and nothing of the second part is typed.
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(s.isFinishing());
        assertEquals("caf", key.typed());
    }

    @Test
    public void copyModePutsPartOnClipboard() throws Exception {
        phrase("Mail", "anna", "Secret!1", null, null);
        SendView s = tap(connect(), 0);
        shadowOf(s).clickMenuItem(R.id.ma_copy_send);
        s.findViewById(R.id.sv_p2_send).performClick();
        assertEquals("Secret!1", clip());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\nSecret!1"));
        // Copy mode types nothing on the key.
        assertEquals("", key.typed());
    }

    @Test
    public void offlineSendViewCopiesWithTheStoredKey() throws Exception {
        int lidx = phrase("Mail", "anna", "Secret!1", null, null);
        db.set_offline_mode(OI, true);
        db.update_phrase_offline(lidx, 1);
        // The master key is stored in the key store as hex under K1's ltc, so the offline screen
        // can decrypt without a connect.
        AESPlnk.ksWriteUSBTokenKey(app, KEYS.getProperty("K1.ltc"), FC.byteArrayToHexString(MK), "");
        StartPLNK a = show(StartPLNK.class, new Intent());
        assertTrue(waitLong(() -> a.findViewById(R.id.offlineText).getVisibility() == View.VISIBLE));
        SendView s = tap(a, 0);
        // There is no full send while offline.
        assertEquals(View.INVISIBLE, s.findViewById(R.id.sv_full_send).getVisibility());
        s.findViewById(R.id.sv_p1_send).performClick();
        assertEquals("anna", clip());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\nanna"));
    }

    private String clip() {
        // Reads the text of the first item of the primary clip.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
