/*
 * Shows one stored phrase entry, or a raw string passed in, and delivers its parts in one of two
 * ways: typing them through a PLHID keyboard token, or copying them to the clipboard. onCreate
 * reads the key, index, label and optional direct string from the launching Intent and configures
 * PLHID with layout and speed settings. onResume decrypts the parts through PhraseX, starts the
 * OTP ticker and resolves a display mode. The mode decides which buttons appear and whether a tap
 * types or copies, and setMode persists it into the P4 element. Each send sets hidSendType first,
 * and delegateKeyboardStreamDone reads it when the stream ends to restore, redraw or close the
 * screen.
 */
package com.midano.plock6.lib;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.otp.OtpProvider;
import com.midano.hid.PLHID;
import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;

public class SendView extends PLActivity implements PLHID.HIDDelegate {

    /**
     * Intent extra keys read in onCreate; a caller passing LIDX -1 must also pass DIRECTSTRING,
     * which is then typed without loading any phrase.
     */
    final static public String DIRECTSTRING = "DIRECTSTRING";
    final static public String LABEL = "LABEL";
    final static public String LIDX = "LIDX";
    final static public String PUUID = "PUUID";
    final static public String AESDUMP = "AESDUMP";
    /**
     * Label attached to every ClipData this screen puts on the clipboard.
     */
    final static String cpLabel = "Phrase-Lock";
    /**
     * Posts the post-stream UI rebuild 100 ms after the token reports completion, on the thread
     * that created the activity.
     */
    final Handler rebuildHandler = new Handler();
    String directString;
    DB db = null;
    final SendView self = this;
    boolean isFido = false;
    /**
     * Database index of the phrase: values above 0 load a phrase in initPhraseData, -1 selects
     * direct-string mode, and 0 loads nothing.
     */
    int mCurrPhraseLidx = 0;
    /**
     * True only when the token is a V2 BLE token and P4 has FIDO active; gates the FIDO button and
     * sv_fido_send.
     */
    Boolean isFIDO = false;
    Menu mMenu = null;
    /**
     * Decoded P4 element holding the encrypted parts and flags. It is null until initPhraseData
     * succeeds, the PhraseX helpers read from it, and setMode writes the mode into it.
     */
    DDXMLElement mP4 = null;

    /**
     * Drives the OTP progress loop; prev_progress holds the previous tick's position so a
     * wrap-around can be detected.
     */
    final Handler optHandler = new Handler();
    int prev_progress = 0;
    OtpProvider mTotp = null;
    /**
     * Filled as a side effect of should_display_otp, which modifiPositions calls; the OTP ticker
     * and the OTP send paths read it afterwards.
     */
    String otpSecret = null;

    char prevc = (char) -1;
    /**
     * Built from the AESDUMP extra in onCreate and used to decrypt every phrase element.
     */
    AESPlnk mAesKey;
    private PLHID plhid;

    /**
     * Decrypted parts and link. Empty strings are turned into null, so a null check alone decides
     * whether a button is shown or a send happens.
     */
    String mP1 = null;
    String mP2 = null;
    String mP3 = null;
    String mLnk = null;
    String plaintxt = null;

    /**
     * Decides what delegateKeyboardStreamDone does once a stream finishes; every send path assigns
     * it just before executeSendHIDData.
     */
    enum HID_SENT_TYPE {PARTLY, CONTINUING, CONTITIONAL_CLOSE, ABSOLUTE_CLOSE};
    HID_SENT_TYPE hidSendType;

    /**
     * The ordinal is stored in P4 through PhraseX.setOpMode and read back with MODE.values()[...].
     * Reordering or inserting constants changes what already stored values mean.
     */
    enum MODE {START, SENDING, AUTO, MANU, COPY, DIRECT}
    /**
     * prev_display_Mode is the mode that was current before the last setMode call; restorePrevMode
     * returns to it after a send has switched to SENDING.
     */
    MODE prev_display_Mode, display_Mode;

    TextView sv_send_msg = null;
    Button sv_link_send = null;
    ImageView sv_background = null;
    Button sv_full_send = null;
    Button sv_p1_send = null;
    Button sv_p2_send = null;
    Button sv_p3_send = null;
    Button sv_otp_send = null;
    ImageButton sv_fido_send = null;
    ProgressBar sv_otp_progress = null;
    Button sv_abort_button = null;
    Button sendNowTAB;
    Button sendNowENTER;
    TextView sv_phrase_txt = null;

    /**
     * Called by PLHID when a keyboard stream ends; the error byte is not inspected. The follow-up
     * runs through rebuildHandler 100 ms later rather than inside the callback.
     */
    @Override
    public void delegateKeyboardStreamDone(byte error) {
        rebuildHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Branches on the type recorded by the send that just finished.
                switch (hidSendType) {
                    // Single parts, the link and FIDO pin go back to the mode recorded before
                    // SENDING; Tab and Enter never left it. Both redraw the buttons, so the screen
                    // stays open for further sends.
                    case  PARTLY:
                    case CONTINUING:
                        if (hidSendType == HID_SENT_TYPE.PARTLY) restorePrevMode();
                        displayCurrentMode();
                        break;
                    // The full-login send keeps the screen open only while an OTP or FIDO step
                    // remains to be sent; otherwise it closes.
                    case CONTITIONAL_CLOSE:
                        restorePrevMode();
                        if(PhraseX.isOTPActive(mP4) || PhraseX.isFidoActive(mP4)){
                            displayCurrentMode();
                        }
                        else{
                            onAbortDlg(sv_abort_button);
                        }
                        break;
                    // A direct string always closes the screen. Otherwise the previous mode is
                    // restored, and the screen closes only if that mode is AUTO; MANU stays open.
                    case ABSOLUTE_CLOSE:
                        if(display_Mode == MODE.DIRECT){
                            onAbortDlg(sv_abort_button);
                        }
                        else{
                            restorePrevMode();
                            if(display_Mode == MODE.AUTO){
                                onAbortDlg(sv_abort_button);
                            }
                            else{
                                displayCurrentMode();
                            }
                        }
                        break;
                }
            }
        }, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Excludes the window and all its descendants from autofill, so decrypted parts shown on
        // buttons are not offered to autofill services.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_sendview);
        // Touches outside the window don't finish it. Because onBackPressed is empty, the screen
        // ends only through abort, the alert's Abort button or the close branches after a stream.
        setFinishOnTouchOutside(false);

        db = PhraseLockApplication.getDB();
        // Localizes the layout's texts through Translate before the views are looked up; mTx is
        // also used for every message below.
        mTx = new Translate (this, db);
        mTx.translateRelativeLayout(findViewById(R.id.SENDVIEW));


        sv_send_msg = findViewById(R.id.sv_send_msg);
        sv_background = findViewById(R.id.sv_background);
        sv_link_send = findViewById(R.id.sv_link_send);
        sendNowTAB = findViewById(R.id.sv_tab);
        sendNowENTER = findViewById(R.id.sv_enter);
        sv_full_send = findViewById(R.id.sv_full_send);
        sv_p1_send = findViewById(R.id.sv_p1_send);
        sv_p2_send = findViewById(R.id.sv_p2_send);
        sv_p3_send = findViewById(R.id.sv_p3_send);
        sv_otp_send = findViewById(R.id.sv_otp_send);
        sv_fido_send = findViewById(R.id.sv_fido_send);
        sv_abort_button = findViewById(R.id.sv_abort_button);
        sv_otp_progress = findViewById(R.id.sv_otp_progress);
        sv_phrase_txt = findViewById(R.id.sv_phrase_txt);

        // One OtpProvider serves both the ticker and the OTP send and copy paths, each asking it
        // for the current code of otpSecret.
        mTotp = new OtpProvider(getApplicationContext());

        Intent intent = getIntent();
        // The key extra is parsed as a hex string into bytes before AESPlnk is built.
        String akHex = intent.getStringExtra(AESDUMP);
        mAesKey = new AESPlnk(FC.hexStringToByteArray(akHex));

        // A missing LIDX defaults to 0, which makes initPhraseData load nothing.
        mCurrPhraseLidx = intent.getIntExtra(LIDX, 0);
        String label = intent.getStringExtra(LABEL);
        self.setTitle(label);

        directString = null;
        // Only index -1 reads the direct string; onResume then enters DIRECT mode instead of
        // loading phrase data.
        if (mCurrPhraseLidx == -1) {
            directString = intent.getStringExtra(DIRECTSTRING);
        }



        // The delegate must be set so that stream completion reaches delegateKeyboardStreamDone.
        plhid = new PLHID();
        plhid.setPLProtocol(PhraseLockApplication.APPDELEGATE().ploem, DB.DBGEN);
        plhid.setDelegate(this);
        int os_selection = 1;
        // Stored settings are strings. The null check keeps the default of 1, but a non-numeric
        // value makes parseInt throw.
        String v = db.getBlockdata("OS_SELECTION_","1");
        if (v != null) {
            os_selection = Integer.parseInt(v);
        }

        // Defaults are 5 for speed and 20 for the press/release factor; a non-numeric stored value
        // throws NumberFormatException.
        int hid_speed = Integer.parseInt(db.getBlockdata("HID_SPEED","5"));
        int press_release_delay_factor = Integer.parseInt(db.getBlockdata("PRESS_RELEASE_DELAY_FACTOR","20"));

        String keyboardXMLLayout = PhraseLockApplication.APPDELEGATE().getKeyboardXMLLayout();

        plhid.setKBDLayout(keyboardXMLLayout, os_selection);
        // V2 BLE tokens get a scaled delay of factor/8 + 2 using integer division, so the default
        // 20 becomes 20/8+2 = 4. Other tokens get the factor unchanged (20). Both values are cast
        // to short.
        if(plhid.isV2BLEToken()){
            plhid.setStreamParam((short) hid_speed, (short) (press_release_delay_factor / 8 + 2));
        }
        else{
            plhid.setStreamParam((short) hid_speed,(short) (press_release_delay_factor));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers under the local class name; onStop and onDestroy remove the registration using
        // the same key.
        PhraseLockApplication.APPDELEGATE().ploem.addPLDelegate(this, getLocalClassName());
        // Every resume starts from START, so displayCurrentMode re-resolves the mode from stored
        // data or the offline state.
        setMode(MODE.START);
        if(directString != null){
            setMode(MODE.DIRECT);
        }
        else {
            // initPhraseData must run before startOTP: startOTP checks mP4, and its loop uses the
            // otpSecret filled during initPhraseData.
            initPhraseData();
            startOTP();
        }
        displayCurrentMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the OTP loop; onResume starts it again.
        optHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the token ID and the delegate registration; the same pair runs again in
        // onDestroy.
        PhraseLockApplication.APPDELEGATE().ploem.unLoadTokenID();
        PhraseLockApplication.APPDELEGATE().ploem.delPLDelegate(getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PhraseLockApplication.APPDELEGATE().ploem.unLoadTokenID();
        PhraseLockApplication.APPDELEGATE().ploem.delPLDelegate(getLocalClassName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so displayMenu and hideAll can toggle its items; both skip the menu
        // while it is still null. displayMenu runs at once so the items match the mode already
        // chosen.
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_sendview, menu);
        displayMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int i = item.getItemId();
        // Each item switches the mode, which also persists it into P4, then rebuilds the visible
        // controls.
        if (i == R.id.ma_auto_send) {
            setMode(MODE.AUTO);
            displayCurrentMode();
        } else if (i == R.id.ma_manual_send) {
            setMode(MODE.MANU);
            displayCurrentMode();
        } else if (i == R.id.ma_copy_send) {
            setMode(MODE.COPY);
            displayCurrentMode();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs only when OTP is active. The bar's maximum of 600 at 50 ms per tick gives a 30 s cycle
     * aligned to wall-clock time.
     */
    private void startOTP() {
        if(PhraseX.isOTPActive(mP4)){
            sv_otp_progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#004080")));
            sv_otp_progress.setMax(600);
            sv_otp_progress.setProgress(0);
            // 0xffff is larger than any progress value, so the first tick always loads a code.
            prev_progress = 0xffff;
            optHandler.post(new Runnable() {
                public void run() {
                    // Example: at 1,234,567 ms, 1,234,567/50 = 24,691 and 24,691 % 600 = 91, so
                    // the bar shows 91 of 600.
                    int progress = (int)((System.currentTimeMillis()/50)%(600));
                    sv_otp_progress.setProgress(progress);
                    // A new code is fetched when the position wraps (drops below the last tick) or
                    // lands on 0. It is shown split after three characters, so "123456" becomes
                    // "123 456". Any exception, including a null secret, leaves the previous text
                    // on the button.
                    if(progress < prev_progress || progress == 0){
                        try {
                            String code = mTotp.getCurrentCode(otpSecret);
                            sv_otp_send.setText(code.substring(0,3) + " " + code.substring(3));
                        } catch (Exception e) {
                        }
                    }
                    prev_progress = progress;
                    // The runnable reposts itself every 50 ms.
                    optHandler.postDelayed(this, 50);
                }
            });
        }
    }


    /**
     * Re-anchors views when sections are absent. The should_display_otp call also fills otpSecret,
     * so it must stay here.
     */
    private void modifiPositions(){
        // Without OTP, the OTP button and progress bar are anchored to the parent bottom instead
        // of above a sibling. The button's bottom margin shrinks by 24 px when there is no plain
        // text and grows by 16 px otherwise.
        if(!should_display_otp()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sv_otp_send.getLayoutParams();
            lp.removeRule(RelativeLayout.ABOVE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            if (plaintxt == null) {
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin - 24);
            } else {
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin + 16);
            }
            sv_otp_send.setLayoutParams(lp);
            lp = (RelativeLayout.LayoutParams) sv_otp_progress.getLayoutParams();
            lp.removeRule(RelativeLayout.ABOVE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            sv_otp_progress.setLayoutParams(lp);
        }
        // Without plain text, the text view is anchored to the bottom with 50 px of extra top
        // margin.
        if (plaintxt == null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sv_phrase_txt.getLayoutParams();
            lp.removeRule(RelativeLayout.ABOVE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            lp.setMargins(lp.leftMargin, lp.topMargin+50, lp.rightMargin, lp.bottomMargin);
            sv_phrase_txt.setLayoutParams(lp);
        }
    }

    /**
     * Parts are reset first, so a failed or skipped load leaves every part null and hides its
     * buttons.
     */
    protected void initPhraseData() {
        mP4 = null;
        mP1 = null;
        mP2 = null;
        mP3 = null;
        mLnk = null;
        if (mCurrPhraseLidx > 0) {
            // FULL_TEXT_VIEW defaults to "1"; only "0" turns on masking of long parts.
            String v = db.getBlockdata("FULL_TEXT_VIEW", "1");
            Boolean fullPTW = Integer.parseInt(v) != 0;
            NSDictionary dict = db.dumpPhraseByLidx(mCurrPhraseLidx);
            if (dict != null) {
                // Each field of the dumped record is a nested dictionary whose value sits under
                // "_value_"; the label stored there replaces the title set from the Intent.
                self.setTitle(((NSDictionary) dict.objectForKey("label")).objectForKey("_value_").toString());
                String usb_oi_pidx = ((NSDictionary) dict.objectForKey("usb_oi_pidx")).objectForKey("_value_").toString();
                String p5 = ((NSDictionary) dict.objectForKey("p5")).objectForKey("_value_").toString();
                String p4b64 = ((NSDictionary) dict.objectForKey("p4")).objectForKey("_value_").toString();
                if (p4b64 != null) {
                    mP4 = PhraseX.makeP4FromB64String(p4b64);
                    if(mP4 != null){
                        // FIDO is considered only for V2 BLE tokens, and the FIDO token is loaded
                        // only when online, using p5 and usb_oi_pidx.
                        if(plhid.isV2BLEToken()) {
                            isFIDO = PhraseX.isFidoActive(mP4);
                        }
                        else{
                            isFIDO = false;
                        }
                        if(isFIDO && !PhraseLockApplication.IS_OFFLINE()) {
                            PhraseLockApplication.APPDELEGATE().loadFIDOToken(p5, usb_oi_pidx, null, false);
                        }
                        // Decrypts parts 1 to 3 and the link with mAesKey.
                        mP1 = PhraseX.getPhraseElement(mAesKey, mP4, 1);
                        mP2 = PhraseX.getPhraseElement(mAesKey, mP4, 2);
                        mP3 = PhraseX.getPhraseElement(mAesKey, mP4, 3);
                        mLnk = PhraseX.getLinkElement(mAesKey, mP4);
                        // equalsIgnoreCase("") matches only the empty string, so this turns empty
                        // parts into null.
                        if(mP1 != null && mP1.equalsIgnoreCase("")) mP1 = null;
                        if(mP2 != null && mP2.equalsIgnoreCase("")) mP2 = null;
                        if(mP3 != null && mP3.equalsIgnoreCase("")) mP3 = null;
                        if(mLnk != null && mLnk.equalsIgnoreCase("")) mLnk = null;

                        plaintxt = PhraseX.getTextElement(mAesKey, mP4);
                        // With masking on, a part longer than 5 characters shows five bullets and
                        // its last five characters: "password123" becomes "••••• rd123". Parts of
                        // five characters or fewer are always shown in full.
                        if(mP1 != null && mP1.length() > 5 && fullPTW == false) {
                            sv_p1_send.setText("•••••" + " " + mP1.substring(mP1.length() - 5, mP1.length()));
                        }
                        else {
                            sv_p1_send.setText(mP1);
                        }
                        if(mP2 != null && mP2.length() > 5 && fullPTW == false) {
                            sv_p2_send.setText("•••••" + " " + mP2.substring(mP2.length() - 5, mP2.length()));
                        }
                        else {
                            sv_p2_send.setText(mP2);
                        }
                        if(mP3 != null && mP3.length() > 5 && fullPTW == false) {
                            sv_p3_send.setText("•••••" + " " + mP3.substring(mP3.length() - 5, mP3.length()));
                        }
                        else {
                            sv_p3_send.setText(mP3);
                        }

                        if(plaintxt != null){
                            sv_phrase_txt.setText(plaintxt);
                        }

                        // Must follow the plaintxt assignment, because modifiPositions decides the
                        // layout from it.
                        modifiPositions();
                    }
                }

            }
        }
    }

    /**
     * Hides every send control and menu item and clears the message; each display path calls this
     * first and then shows only what applies. INVISIBLE keeps each view's space, so RelativeLayout
     * rules that refer to it still resolve.
     */
    private void hideAll() {
        if (mMenu != null) {
            mMenu.findItem(R.id.ma_auto_send).setVisible(false);
            mMenu.findItem(R.id.ma_manual_send).setVisible(false);
            mMenu.findItem(R.id.ma_copy_send).setVisible(false);
        }
        sv_link_send.setVisibility(View.INVISIBLE);
        sendNowTAB.setVisibility(View.INVISIBLE);
        sendNowENTER.setVisibility(View.INVISIBLE);
        sv_full_send.setVisibility(View.INVISIBLE);
        sv_p1_send.setVisibility(View.INVISIBLE);
        sv_p2_send.setVisibility(View.INVISIBLE);
        sv_p3_send.setVisibility(View.INVISIBLE);
        sv_otp_send.setVisibility(View.INVISIBLE);
        sv_fido_send.setVisibility(View.INVISIBLE);
        sv_otp_progress.setVisibility(View.INVISIBLE);
        sv_send_msg.setVisibility(View.INVISIBLE);
        sv_send_msg.setText("");
    }

    /**
     * Persists the mode ordinal into P4 and saves it by index whenever P4 is loaded, except for
     * START, which only marks the stored mode as still to be resolved. It then shifts the current
     * mode into prev_display_Mode and refreshes the background and menu.
     */
    private void setMode(MODE mode) {
        if (mP4 != null && mode != MODE.START) {
            PhraseX.setOpMode(mP4, mode.ordinal());
            PhraseX.saveP4ByLidx(mP4, mCurrPhraseLidx);
        }
        prev_display_Mode = display_Mode;
        display_Mode = mode;
        displayModeImage();
        displayMenu();
    }

    /**
     * Because setMode runs again, the previous and current modes end up equal. For example, AUTO
     * then a P1 tap gives SENDING with previous AUTO, and restoring yields AUTO for both.
     */
    private void restorePrevMode() {
        display_Mode = prev_display_Mode;
        setMode(display_Mode);
    }

    /**
     * DIRECT has no branch, so the background keeps whatever state it had.
     */
    private void displayModeImage() {
        if (display_Mode == MODE.START) {
            sv_background.setVisibility(View.INVISIBLE);
        } else if (display_Mode == MODE.MANU) {
            sv_background.setVisibility(View.VISIBLE);
            sv_background.setImageResource(R.drawable.manuel);
        } else if (display_Mode == MODE.AUTO) {
            sv_background.setVisibility(View.VISIBLE);
            sv_background.setImageResource(R.drawable.computer);
        } else if (display_Mode == MODE.COPY) {
            sv_background.setVisibility(View.VISIBLE);
            sv_background.setImageResource(R.drawable.copy);
        } else if (display_Mode == MODE.SENDING) {
            sv_background.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Entering SENDING through setMode is what records the mode that restorePrevMode later returns
     * to.
     */
    private void displayWhileSending() {
        hideAll();
        setMode(MODE.SENDING);
        sv_send_msg.setVisibility(View.VISIBLE);
        sv_send_msg.setText(mTx.item("_KBD_SEND_MSG_"));
        sv_send_msg.setVisibility(View.VISIBLE);

    }

    /**
     * The menu offers switching to the modes other than the current one. Offline COPY offers none,
     * so an offline screen stays in COPY, and START, DIRECT and SENDING hide every item.
     */
    private void displayMenu() {
        if (mMenu != null) {
            if (display_Mode == MODE.START) {
                mMenu.findItem(R.id.ma_auto_send).setVisible(false);
                mMenu.findItem(R.id.ma_manual_send).setVisible(false);
                mMenu.findItem(R.id.ma_copy_send).setVisible(false);
            }  else if (display_Mode == MODE.DIRECT) {
                mMenu.findItem(R.id.ma_auto_send).setVisible(false);
                mMenu.findItem(R.id.ma_manual_send).setVisible(false);
                mMenu.findItem(R.id.ma_copy_send).setVisible(false);
            } else if (display_Mode == MODE.SENDING) {
                mMenu.findItem(R.id.ma_auto_send).setVisible(false);
                mMenu.findItem(R.id.ma_manual_send).setVisible(false);
                mMenu.findItem(R.id.ma_copy_send).setVisible(false);
            } else if (display_Mode == MODE.COPY) {
                if(!PhraseLockApplication.IS_OFFLINE()) {
                    mMenu.findItem(R.id.ma_auto_send).setVisible(true);
                    mMenu.findItem(R.id.ma_manual_send).setVisible(true);
                    mMenu.findItem(R.id.ma_copy_send).setVisible(false);
                }
                else{
                    mMenu.findItem(R.id.ma_auto_send).setVisible(false);
                    mMenu.findItem(R.id.ma_manual_send).setVisible(false);
                    mMenu.findItem(R.id.ma_copy_send).setVisible(false);
                }
            } else if (display_Mode == MODE.MANU) {
                mMenu.findItem(R.id.ma_auto_send).setVisible(true);
                mMenu.findItem(R.id.ma_manual_send).setVisible(false);
                mMenu.findItem(R.id.ma_copy_send).setVisible(true);
            } else if (display_Mode == MODE.AUTO) {
                mMenu.findItem(R.id.ma_auto_send).setVisible(false);
                mMenu.findItem(R.id.ma_manual_send).setVisible(true);
                mMenu.findItem(R.id.ma_copy_send).setVisible(true);
            }
        }
    }

    /**
     * Skips setMode(SENDING), so display_Mode stays DIRECT and the ABSOLUTE_CLOSE branch finishes
     * the screen once the stream ends.
     */
    private void displayAndSendDirectString() {
        hideAll();
        sv_send_msg.setText(mTx.item("_KBD_SEND_MSG_"));
        sv_send_msg.setVisibility(View.VISIBLE);
        hidSendType = HID_SENT_TYPE.ABSOLUTE_CLOSE;
        executeSendHIDData(self.directString);
    }


    /**
     * Rebuilds the visible controls for display_Mode.
     */
    private void displayCurrentMode() {
        hideAll();
        // DIRECT sends as a side effect of displaying, so each call in this mode types the string
        // again.
        if(display_Mode == MODE.DIRECT){
            displayAndSendDirectString();
            return;
        }
        // START is resolved here. Offline it becomes COPY. Online, the stored ordinal is kept if
        // it is MANU or AUTO, and START, SENDING, COPY or DIRECT become AUTO.
        if (display_Mode == MODE.START) {
            if(PhraseLockApplication.IS_OFFLINE()){
                setMode( MODE.COPY);
            }
            else {
                MODE currMode = MODE.values()[PhraseX.getOpMode(mP4)];
                if (currMode == MODE.MANU || currMode == MODE.AUTO) {
                    setMode(currMode);
                } else {
                    setMode(MODE.AUTO);
                }
            }
        } else {
            // Other modes are already set, so only the menu is refreshed.
            displayMenu();
        }

        // The FIDO button appears only when FIDO is active, the app is online and the mode is not
        // COPY.
        if (isFIDO && !PhraseLockApplication.IS_OFFLINE() && display_Mode != MODE.COPY) {
            sv_fido_send.setVisibility(View.VISIBLE);
        } else {
            sv_fido_send.setVisibility(View.INVISIBLE);
        }

        // COPY: no Tab or Enter buttons, and the link button offers copy or open. Each present
        // part is shown, in normal style if its autosend flag is set and gray otherwise; both
        // styles stay tappable.
        if (display_Mode == MODE.COPY) {
            self.sendNowTAB.setVisibility(View.INVISIBLE);
            self.sendNowENTER.setVisibility(View.INVISIBLE);
            if (mLnk != null) {
                sv_link_send.setText(mTx.item ("COPY_4_PASTE_LINK"));
                sv_link_send.setVisibility(View.VISIBLE);
            }
            if (mP1 != null && PhraseX.isAutosend(mP4, 1)) {
                sv_p1_send.setVisibility(View.VISIBLE);
                sv_p1_send.setBackgroundResource(R.drawable.button_shape);
                sv_p1_send.setTextColor (getColor (R.color.pl_white));
            }
            else if (mP1 != null) {
                sv_p1_send.setVisibility(View.VISIBLE);
                sv_p1_send.setBackgroundResource(R.drawable.button_shape_gray);
                sv_p1_send.setTextColor (getColor (R.color.pl_dark_gray));
            }
            if (mP2 != null && PhraseX.isAutosend(mP4, 2)) {
                sv_p2_send.setVisibility(View.VISIBLE);
                sv_p2_send.setBackgroundResource(R.drawable.button_shape);
                sv_p2_send.setTextColor (getColor (R.color.pl_white));
            }
            else if (mP2 != null) {
                sv_p2_send.setVisibility(View.VISIBLE);
                sv_p2_send.setBackgroundResource(R.drawable.button_shape_gray);
                sv_p2_send.setTextColor (getColor (R.color.pl_dark_gray));
            }
            if (mP3 != null && PhraseX.isAutosend(mP4, 3)) {
                sv_p3_send.setVisibility(View.VISIBLE);
                sv_p3_send.setBackgroundResource(R.drawable.button_shape);
                sv_p3_send.setTextColor (getColor (R.color.pl_white));
            }
            else if (mP3 != null) {
                sv_p3_send.setVisibility(View.VISIBLE);
                sv_p3_send.setBackgroundResource(R.drawable.button_shape_gray);
                sv_p3_send.setTextColor (getColor (R.color.pl_dark_gray));
            }

            if (PhraseX.isOTPActive(mP4)) {
                sv_otp_send.setVisibility(View.VISIBLE);
                sv_otp_progress.setVisibility(View.VISIBLE);
            }
        } else if (display_Mode == MODE.MANU) {
            self.sendNowTAB.setVisibility(View.VISIBLE);
            self.sendNowENTER.setVisibility(View.VISIBLE);
            if (mLnk != null) {
                sv_link_send.setText(mTx.item ("SEND_HTTP_LINK"));
                sv_link_send.setVisibility(View.VISIBLE);
            }
            if (mP1 != null && PhraseX.isAutosend(mP4, 1)) {
                sv_p1_send.setVisibility(View.VISIBLE);
                sv_p1_send.setBackgroundResource(R.drawable.button_shape);
                sv_p1_send.setTextColor (getColor (R.color.pl_white));
            }
            else if (mP1 != null) {
                sv_p1_send.setVisibility(View.VISIBLE);
                sv_p1_send.setBackgroundResource(R.drawable.button_shape_gray);
                sv_p1_send.setTextColor (getColor (R.color.pl_dark_gray));
            }
            if (mP2 != null && PhraseX.isAutosend(mP4, 2)) {
                sv_p2_send.setVisibility(View.VISIBLE);
                sv_p2_send.setBackgroundResource(R.drawable.button_shape);
                sv_p2_send.setTextColor (getColor (R.color.pl_white));
            }
            else if (mP2 != null) {
                sv_p2_send.setVisibility(View.VISIBLE);
                sv_p2_send.setBackgroundResource(R.drawable.button_shape_gray);
                sv_p2_send.setTextColor (getColor (R.color.pl_dark_gray));
            }
            if (mP3 != null && PhraseX.isAutosend(mP4, 3)) {
                sv_p3_send.setVisibility(View.VISIBLE);
                sv_p3_send.setBackgroundResource(R.drawable.button_shape);
                sv_p3_send.setTextColor (getColor (R.color.pl_white));
            }
            else if (mP3 != null) {
                sv_p3_send.setVisibility(View.VISIBLE);
                sv_p3_send.setBackgroundResource(R.drawable.button_shape_gray);
                sv_p3_send.setTextColor (getColor (R.color.pl_dark_gray));
            }
            if (PhraseX.isOTPActive(mP4)) {
                sv_otp_send.setVisibility(View.VISIBLE);
                sv_otp_progress.setVisibility(View.VISIBLE);
            }
        } else if (display_Mode == MODE.AUTO) {
            self.sendNowTAB.setVisibility(View.VISIBLE);
            self.sendNowENTER.setVisibility(View.VISIBLE);
            if (mLnk != null) {
                sv_link_send.setText(mTx.item ("SEND_HTTP_LINK"));
                sv_link_send.setVisibility(View.VISIBLE);
            }
            if (mP1 != null || mP2 != null || mP3 != null) {
                sv_full_send.setVisibility(View.VISIBLE);
            }
            if (PhraseX.isOTPActive(mP4)) {
                sv_otp_send.setVisibility(View.VISIBLE);
                sv_otp_progress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decrypts the OTP secret into otpSecret on every call, and returns true only if a secret
     * exists and the OTP flag is set.
     */
    boolean should_display_otp()
    {
        otpSecret = PhraseX.getOTPSecretCode(mAesKey, mP4);
        boolean isOTPActive = PhraseX.isOTPActive(mP4);

        return(otpSecret != null && isOTPActive);
    }

    /**
     * Used as a click handler and also called directly by the close branches; always finishes the
     * activity.
     */
    public void onAbortDlg(View view) {
        finish();
    }


    /**
     * Back is ignored, so a send in progress cannot be left this way.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    /**
     * Callers must set hidSendType first, because completion arrives later through
     * delegateKeyboardStreamDone.
     */
    private void executeSendHIDData(final String keyboardHIDStream) {
        plhid.setHIDStream(keyboardHIDStream);
        String result = plhid.verifyKBDStream();
        // A non-null verification result is shown after the localized unsupported-characters text.
        // Continue types the stream anyway, and Abort finishes the screen without streaming.
        if(result != null){
            result = mTx.item("UNSUPPORTED_CHARS") + "\n\n" + result;
            new PLAlertBuilder(self)
                    .setPositiveButton(mTx.item("CONTINUE", null), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            plhid.startdKBDStream();
                        }
                    })
                    .setNegativeButton(mTx.item("ABORT"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            self.finish();
                        }
                    })
                    .setTitle(mTx.item("PHRASE_LOCK_NAME"))
                    .setMessage(result)
                    .create().show();
        }
        else {
            plhid.startdKBDStream();
        }
    }

    /**
     * Null text does nothing. Otherwise the text is placed as a plain-text clip, and a toast
     * centered 80 px below middle shows the localized message followed by the copied text itself.
     */
    private void copycmd(String label, String mTxt) {
        if(mTxt != null) {
            ClipboardManager clipboard = (ClipboardManager) self.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, mTxt);
            clipboard.setPrimaryClip(clip);
            Toast t = Toast.makeText(self, mTx.item("_COPY_PASTE_", null)  + "\n" + mTxt, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 80);
            t.show();
        }
    }

    /**
     * Opens the link with ACTION_VIEW. When no activity handles it, the alert is posted with zero
     * delay, so it appears after the current click callback returns, and it quotes the link.
     */
    private void openLink(final String link) {
        try {
            Uri uri = Uri.parse(link);
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setData(uri);
            startActivity(in);
        } catch (ActivityNotFoundException e) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new PLAlertBuilder(self)
                            .setPositiveButton("Ok", null)
                            .setTitle(mTx.item("PHRASE_ATTN", null))
                            .setMessage("„" + link + "\" " + mTx.item("_CAN_NOT_OPEN_LINK_", null))
                            .create().show();
                }
            }, 0);
        }
    }

    /**
     * PhraseX assembles the full login stream from P4. A null result sends nothing and leaves the
     * mode unchanged.
     */
    public void sv_full_send(View view) {
       if(mP4 != null) {
           String loginDataToSend = PhraseX.prepareFullLoginDataToSend(mAesKey, mP4);
           if (loginDataToSend != null) {
               displayWhileSending();
               hidSendType = HID_SENT_TYPE.CONTITIONAL_CLOSE;
               executeSendHIDData(loginDataToSend);
           }
       }
    }

    public void sv_link_send(View view) {
        if(mLnk != null){
            if (display_Mode == MODE.COPY) {
                clipLink();
            } else {
                String sendString = mLnk;
                //Link
                if (PhraseX.isWithFinalEnter(mP4)) {
                    sendString = String.format("%s%s", mLnk, "\r");
                }
                displayWhileSending();
                hidSendType = HID_SENT_TYPE.PARTLY;
                executeSendHIDData(sendString);
            }
        }
    }

    /**
     * Abort only dismisses the dialog; the log line is written only when DBGEN is set.
     */
    public void clipLink() {
        new PLAlertBuilder(this)
                .setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                .setMessage(mTx.item("WHAT_LINK_ACTION", null))
                .setPositiveButton(mTx.item("COPY_LINK",null), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copycmd(cpLabel, mLnk);
                    }
                })
                .setNegativeButton(mTx.item("OPEN_LINK",null), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(DB.DBGEN) {
                            Log.d(DB.DBGLEVEL, "P2L without Link");
                        }
                        openLink(mLnk);
                    }
                })
                .setNeutralButton(mTx.item("ABORT", null), null)
                .create().show();
    }

    /**
     * Types a single Tab without entering SENDING, so the buttons stay visible during the stream;
     * CONTINUING keeps the current mode afterwards.
     */
    public void sv_tab(View view) {
        hidSendType = HID_SENT_TYPE.CONTINUING;
        executeSendHIDData("\t");
    }

    /**
     * Same as sv_tab but with a carriage return.
     */
    public void sv_enter(View view) {
        hidSendType = HID_SENT_TYPE.CONTINUING;
        executeSendHIDData("\r");
    }

    /**
     * COPY copies the whole decrypted part, not the masked label. Other modes type it with no
     * final Enter and keep the screen open.
     */
    public void sv_p1_send(View view) {
        if(mP1 != null) {
            if (display_Mode == MODE.COPY) {
                clipP1();
            } else {
                displayWhileSending();
                hidSendType = HID_SENT_TYPE.PARTLY;
                executeSendHIDData(mP1);
            }
        }
    }

    /**
     * Same pattern as sv_p1_send, for part 2.
     */
    public void sv_p2_send(View view) {
        if(mP2 != null) {
            if (display_Mode == MODE.COPY) {
                clipP2();
            } else {
                displayWhileSending();
                hidSendType = HID_SENT_TYPE.PARTLY;
                executeSendHIDData(mP2);
            }
        }
    }

    /**
     * Same pattern as sv_p1_send, for part 3.
     */
    public void sv_p3_send(View view) {
        if(mP3 != null) {
            if (display_Mode == MODE.COPY) {
                clipP3();
            } else {
                displayWhileSending();
                hidSendType = HID_SENT_TYPE.PARTLY;
                executeSendHIDData(mP3);
            }
        }
    }

    /**
     * Copies the full unmasked value of part 1.
     */
    public void clipP1() {
        copycmd(cpLabel, mP1);
    }

    public void clipP2() {
        copycmd(cpLabel, mP2);
    }

    public void clipP3() {
        copycmd(cpLabel, mP3);
    }

    /**
     * COPY copies the code. Otherwise the code is computed at tap time, gets a carriage return
     * when the final-enter flag is set, and the screen closes afterwards if the restored mode is
     * AUTO.
     */
    public void sv_otp_send(View view) {
        if (display_Mode == MODE.COPY) {
            clipOTP();
        } else {
            String otpString = null;
            if (PhraseX.isOTPActive(mP4)) {
                try {
                    otpString = mTotp.getCurrentCode(otpSecret);
                    if (PhraseX.isWithFinalEnter(mP4)) {
                        otpString = String.format("%s%s", otpString, "\r");
                    }
                } catch (Exception e) {
                }
                displayWhileSending();
                hidSendType = HID_SENT_TYPE.ABSOLUTE_CLOSE;
                executeSendHIDData(otpString);
            }
        }
    }

    /**
     * If code generation fails, otpString is null and copycmd does nothing.
     */
    public void clipOTP() {
        String otpString = null;
        try {
            otpString = mTotp.getCurrentCode(otpSecret);
        } catch (Exception e) {
            otpString = null;
        }
        copycmd(cpLabel, otpString);
    }

    /**
     * The pin must have at least 4 characters; a shorter or missing pin sends nothing. With the
     * final-enter flag, "1234" is typed as "1234\r".
     */
    public void sv_fido_send(View view) {
        if(isFIDO) {
            String pin = PhraseX.getFidoPin(mAesKey, mP4);
            if (pin != null && pin.length() >= 4) {
                String sendString = pin;
                if (PhraseX.isWithFinalEnter(mP4)) {
                    sendString = String.format("%s\r", pin);
                }
                displayWhileSending();
                hidSendType = HID_SENT_TYPE.PARTLY;
                executeSendHIDData(sendString);
            }
        }
    }

    /**
     * Lock-key states reported by the token are ignored.
     */
    @Override
    public void delegateKeyStatus(boolean numLockOn, boolean scrollLockOn, boolean capsLockOn) {
        // do nothing
    }

}
