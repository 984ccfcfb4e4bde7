/*
 * Drives the phrase editor Worker2 and the OTP screen OtpSetup end to end under Robolectric, then
 * checks what ends up in the database. Each test starts from one empty phrase created in the setup
 * and reads results back through `p4()`, which decrypts the stored phrase blob with KEY. The
 * password test takes counts from RandomSetup into Worker2's generator. The QR test fills the
 * phrase from a scan result. The OTP tests compare the displayed code with a local RFC 6238
 * computation and check that the refresh loop follows the activity lifecycle.
 */
package com.midano.plock6.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midano.lib.AESPlnk;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.PhraseX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.lib.QRScanner;
import com.midano.plock6.setup.RandomSetup;
import com.midano.plock6.worker.OtpSetup;
import com.midano.plock6.worker.Worker2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PhraseToolsTest extends AppTestBase {
    /**
     * Both the setup and the assertions use this one key instance: the empty phrase is created
     * with it and every phrase part is decrypted with it.
     */
    static final AESPlnk KEY = new AESPlnk(new byte[32]);
    // RFC 6238 test secret "12345678901234567890" in Base32
    static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    /**
     * Local index of phrase U1 under key record "11", set before every test and used for all
     * database lookups.
     */
    String lidx;

    @Before
    public void phrase() {
        // Pairs K1 as record "11" and stores one empty phrase labelled Mail, so each test edits
        // exactly one phrase.
        pairKey("K1", "11");
        db.initWithEmptyPhrase(KEY, "11", "U1", "Mail", 1);
        lidx = db.getPhraseLidxByUUID("U1", "11");
    }

    @Test // the counts set in RandomSetup make the generated password
    public void randomPasswordHasTheSetCounts() {
        Worker2 w = worker();
        shadowOf(w).clickMenuItem(R.id.ma_random);
        ActivityController<RandomSetup> r = Robolectric.buildActivity(RandomSetup.class, shadowOf(w).getNextStartedActivity()).setup();
        int[] ids = {R.id.randomAA, R.id.randomaz, R.id.random09, R.id.randomxx};
        // The four fields get 2, 3, 4 and 5 in the order of `ids`, so the password must be 2+3+4+5
        // = 14 long with 2 uppercase, 3 lowercase and 4 digits; the remaining 5 characters fall
        // outside those three classes.
        for (int i = 0; i < 4; i++) ((EditText) r.get().findViewById(ids[i])).setText(String.valueOf(i + 2));
        // RandomSetup is paused before the generator runs; the test relies on that transition for
        // the counts to reach Worker2.
        r.pause();
        EditText p1 = field(w, 18);
        // The generator writes into the focused field, so row 18's EditText must hold focus before
        // the label is clicked.
        p1.requestFocus();
        w.findViewById(R.id.ctx_menu_pwdgen_label).performClick();
        String pwd = p1.getText().toString();
        assertEquals(14, pwd.length());
        assertEquals(2, pwd.replaceAll("[^A-Z]", "").length());
        assertEquals(3, pwd.replaceAll("[^a-z]", "").length());
        assertEquals(4, pwd.replaceAll("[^0-9]", "").length());
    }

    @Test // a scanned QR text fills label, parts and link of the phrase
    public void qrScanFillsThePhrase() {
        Worker2 w = worker();
        w.findViewById(R.id.workerQrBtn).performClick();
        // The QR button must start QRScanner for a result; the fake scan result is then delivered
        // against that same intent.
        Intent scan = shadowOf(w).getNextStartedActivityForResult().intent;
        assertEquals(QRScanner.class.getName(), scan.getComponent().getClassName());
        shadowOf(w).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "<n>Bank</n><p1>anna</p1><p2>s3cret</p2><p3>42</p3><l>https://bank.example</l>"));
        // Runs the queued main-looper work so the scan result is saved before it is read back.
        idle();
        assertEquals("Bank", db.getPhraseItemByLidx(lidx, "label"));
        // Parts 1 to 3 and the link are decrypted from the stored blob, so they prove the save
        // happened and not only the display.
        assertEquals("anna", PhraseX.getPhraseElement(KEY, p4(), 1));
        assertEquals("s3cret", PhraseX.getPhraseElement(KEY, p4(), 2));
        assertEquals("42", PhraseX.getPhraseElement(KEY, p4(), 3));
        assertEquals("https://bank.example", PhraseX.getLinkElement(KEY, p4()));
    }

    @Test // a typed secret activates OTP and shows the current RFC 6238 code; deactivate clears it
    public void otpShowsCurrentCodeUntilDeactivated() throws Exception {
        connect("K1", "11");
        OtpSetup o = otp();
        // The expected code is computed both before and after typing; accepting either one
        // tolerates the 30-second step rolling over in between, for example counter 57 before and
        // 58 when the screen computed its code.
        String before = totp();
        type(o, SECRET);
        // The displayed code has spaces between digit groups, which are removed before comparing.
        String shown = ((TextView) o.findViewById(R.id.otp_current)).getText().toString().replace(" ", "");
        assertTrue(shown.equals(before) || shown.equals(totp()));
        assertTrue(PhraseX.isOTPActive(p4()));
        shadowOf(o).clickMenuItem(R.id.ma_trash);
        // The negative button is the one that confirms deactivation here; afterwards OTP is off
        // and the screen closes itself.
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PhraseX.isOTPActive(p4()));
        assertTrue(o.isFinishing());
    }

    @Test // an invalid secret is refused; a scanned otpauth URL is taken
    public void otpRefusesInvalidSecretTakesScannedUrl() throws Exception {
        connect("K1", "11");
        OtpSetup o = otp();
        type(o, "NOT-BASE32!");
        assertFalse(PhraseX.isOTPActive(p4()));
        // A refused secret leaves OTP inactive and the current-code field empty.
        assertEquals("", ((TextView) o.findViewById(R.id.otp_current)).getText().toString());
        o.findViewById(R.id.scanBtn).performClick();
        Intent scan = shadowOf(o).getNextStartedActivityForResult().intent;
        // The secret is sent in lower case, and the assertion below expects the upper-case form
        // back, so the scan path has to normalise the case.
        shadowOf(o).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "otpauth://totp/Mail?secret=" + SECRET.toLowerCase() + "&issuer=Mail"));
        idle();
        assertTrue(PhraseX.isOTPActive(p4()));
        assertEquals(SECRET, PhraseX.getOTPSecretCode(KEY, p4()));
    }

    @Test // with OTP active the code loop stops while the screen is away and runs again when it is back
    public void otpLoopStopsWhilePaused() throws Exception {
        connect("K1", "11");
        DDXMLElement p4 = p4();
        // OTP is stored as active before the screen opens, so the code loop runs from the first
        // resume.
        PhraseX.setOTPSecretCode(KEY, p4, SECRET);
        PhraseX.setOTPActive(p4, true);
        PhraseX.saveP4ByLidx(p4, lidx);
        ActivityController<OtpSetup> c = Robolectric.buildActivity(OtpSetup.class,
                new Intent(app, OtpSetup.class).putExtra("LIDX", lidx)).setup();
        ProgressBar bar = c.get().findViewById(R.id.otp_progress);
        c.pause();
        // 600 lies outside the 0 to 599 the loop writes, so any loop tick would change it: while
        // paused it has to stay 600, and after resume it has to move.
        bar.setProgress(600); // the loop sets 0 to 599
        idle();
        assertEquals(600, bar.getProgress());
        c.resume();
        idle();
        assertNotEquals(600, bar.getProgress());
    }

    Worker2 worker() {
        // The index string is passed as an int, and the key as a hex dump of its raw bytes.
        Worker2 w = launch(Worker2.class, new Intent(app, Worker2.class).putExtra("PHRASE_OI_PIDX", Integer.parseInt(lidx))
                .putExtra("EDIT_RECORD", true).putExtra("AESDUMP", FC.byteArrayToHexString(KEY.getRawAES()))).get();
        ListView lv = w.findViewById(R.id.main_list);
        // Measuring and laying out the list makes it create its row views, so rows can be found by
        // id afterwards.
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 5000);
        return w;
    }

    /** The EditText of the Worker2 row with that id. */
    static EditText field(Worker2 w, int row) {
        ViewGroup cell = w.findViewById(row);
        // Returns the first direct child of the row that is an EditText.
        for (int i = 0; ; i++) if (cell.getChildAt(i) instanceof EditText) return (EditText) cell.getChildAt(i);
    }

    OtpSetup otp() {
        return launch(OtpSetup.class, new Intent(app, OtpSetup.class).putExtra("LIDX", lidx)).get();
    }

    static void type(OtpSetup o, String s) {
        EditText in = o.findViewById(R.id.inputKey);
        in.performClick();
        in.setText(s);
        // The Done editor action submits the key; the click and the text alone do not, and
        // `idle()` lets the resulting work finish.
        in.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    DDXMLElement p4() {
        // Re-reads and decodes the base64 blob on each call, so it reflects the latest saved
        // state.
        return PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(lidx, "p4"));
    }

    /** RFC 6238 (SHA-1, 6 digits, 30 s) of the test secret now. */
    static String totp() throws Exception {
        Mac m = Mac.getInstance("HmacSHA1");
        m.init(new SecretKeySpec("12345678901234567890".getBytes(), "HmacSHA1"));
        // The counter is the number of whole 30-second steps since the epoch (59000 ms gives 1),
        // written as 8 big-endian bytes.
        byte[] h = m.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // Dynamic truncation: the low 4 bits of the last of the 20 HMAC bytes pick an offset from
        // 0 to 15 (0x5A gives 10). The 4 bytes there form an int, the sign bit is masked off, and
        // the last six decimal digits are kept with zero padding.
        return String.format("%06d", (ByteBuffer.wrap(h, h[19] & 15, 4).getInt() & 0x7fffffff) % 1000000);
    }
}
