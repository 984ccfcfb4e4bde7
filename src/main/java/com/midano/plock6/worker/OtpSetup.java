/*
 * This activity attaches a TOTP secret to one stored phrase, found through the "LIDX" intent
 * extra, and shows the live code with a 30-second progress bar. onCreate loads the phrase record
 * and decodes its p4 block; when OTP is active and an AES key exists, it decrypts the stored
 * secret and starts the timer. A new secret comes from typing into inputKey and pressing Done, or
 * from a scanned QR URI's "secret" parameter; each path goes through verifySecret, which encrypts
 * and saves the secret into p4 before runOTPTimer starts. The repeating otpRunnable is shared
 * state: onPause removes it and onResume posts it again.
 */
package com.midano.plock6.worker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.google.otp.OtpProvider;
import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;
import com.midano.plock6.lib.QRScanner;
import com.midano.plock6.lib.ScanOptions2;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class OtpSetup extends PLActivity {
    /**
     * Lets anonymous listeners reach the activity, because inside them `this` is the inner object.
     */
    final OtpSetup self = this;
    AESPlnk currAESKey;
    DB                                                  db = null;
    Menu                                                mMenu   = null;
    private NSDictionary                                usbKeyObj  = null;
    EditText                                            inputKey   = null;
    TextView                                            explain      = null;
    TextView                                            otp_current  = null;
    ProgressBar                                         otp_progress = null;
    /**
     * Last progress step the timer saw; a value below it means the 30-second window has wrapped.
     */
    int prev_progress = 0;
    OtpProvider mTotp = null;
    String otpSecret = null;
    /**
     * Created while the activity is constructed on the main thread, so every tick of otpRunnable
     * runs on the UI thread and may touch views.
     */
    final Handler optHandler = new Handler();
    Runnable otpRunnable = null;

    String phrase_lidx = null;
    String label = null;
    NSDictionary phrase = null;

    /**
     * Decoded p4 block of the phrase; it holds the OTP secret, encrypted with currAESKey, and the
     * active flag, and is written back with saveP4ByLidx after every change.
     */
    DDXMLElement   mP4    = null;
    /**
     * Registered at construction, because activity result launchers must be registered before the
     * activity starts; getContents() is null when the scan is cancelled.
     */
    private final ActivityResultLauncher<ScanOptions> qrScannerLauncher = registerForActivityResult(new ScanContract(),
    result ->  {
            if(result.getContents() != null) {
                String url = result.getContents();
                if(url != null) {
                    Uri u = Uri.parse(url);
                    if(u != null) {
                        String sec = u.getQueryParameter("secret");
                        if (sec != null) {
                            // Upper-casing lets a URI like "...?secret=abcd" verify as "ABCD";
                            // setText true shows the scanned secret in the field.
                            if(verifySecret(sec.toUpperCase(), true)) {
                                setEditFieldCurrentState(inputKey, false);
                                runOTPTimer();
                            }
                        }
                    }
                }
            }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Excludes the whole window from autofill so the secret field is not offered to autofill
        // services.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_otpsetup);

        db = PhraseLockApplication.getDB();
        mTx = new Translate(this, db);
        String stepback = mTx.item("STEP_BACK", null);
        String otpmgm = mTx.item("OTP_SETUP_TITLE", null);
        setTitle(stepback+"  —  "+otpmgm);

        inputKey = findViewById(R.id.inputKey);
        explain = findViewById(R.id.explain);
        inputKey.setHint(mTx.item("OTP_CODE_PH", null));
        otp_current = findViewById(R.id.otp_current);
        otp_progress = findViewById(R.id.otp_progress);

        Intent i  = getIntent();
        String phrase_lidx = i.getStringExtra("LIDX");
        this.phrase_lidx = phrase_lidx;
        // Integer.valueOf throws NumberFormatException when LIDX is missing or not numeric, so
        // this screen requires a numeric LIDX extra.
        phrase = db.dumpPhraseByLidx(Integer.valueOf(phrase_lidx));
        // The label's plain value becomes the title of the delete dialog.
        label = ((NSDictionary) phrase.objectForKey("label")).objectForKey("_value_").toString();
        // Can be null; then the stored secret is not decrypted and no timer starts here.
        currAESKey = AESPlnk.getCorrectAesKeyForPhrase(self, phrase_lidx, false);
        NSDictionary p4Base64 = (NSDictionary) phrase.objectForKey("p4");
        String p4str = p4Base64.objectForKey("_value_").toString();
        if(p4str != null) {
            mP4 = PhraseX.makeP4FromB64String(p4str);
            // verifySecret and the timer both call mTotp, so they only work once this line has
            // run.
            mTotp = new OtpProvider(getApplicationContext());
            if(mP4 != null && PhraseX.isOTPActive(mP4) && currAESKey != null) {
                otpSecret = PhraseX.getOTPSecretCode(currAESKey, mP4);
                // setText false clears the field instead of showing the stored secret;
                // verifySecret still re-encrypts and saves p4.
                if (otpSecret != null && verifySecret(otpSecret, false)) {
                    runOTPTimer();
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        mTx.translateRelativeLayout(findViewById(R.id.OTPSETUP));
        // Puts the field into its locked, tap-to-edit state each time the screen returns.
        setEditFieldCurrentState(inputKey, false);
        // The code loop stopped in onPause runs again while the screen is in front.
        if (otpRunnable != null) {
            // Removing before posting keeps a single loop even if a tick is still queued.
            optHandler.removeCallbacks(otpRunnable);
            optHandler.post(otpRunnable);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the per-50-ms ticks while the screen is not in front; onResume restarts them.
        optHandler.removeCallbacks(otpRunnable);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_otpsetup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if ( id == android.R.id.home) {
            // Back arrow returns RESULT_CANCELED with the starting intent.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        }
        if(id == R.id.ma_trash) {
            // The trash item acts only while OTP is active; otherwise selection falls through to
            // the superclass.
            if(mP4 != null && PhraseX.isOTPActive(mP4)) {
                String del_now = mTx.item("RUN_DEACTIVATE_OTP_NOW", null);
                String abort = mTx.item("ABORT", null);
                String rem_nobackup = mTx.item("REMOVE_OTP_NOW", null);
                // The negative button carries the delete action, the positive one only dismisses.
                new PLAlertBuilder(self)
                        .setTitle(label)
                        .setMessage(rem_nobackup)
                        .setNegativeButton(del_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the active flag, saves p4 under the same lidx, then
                                // closes with RESULT_CANCELED.
                                PhraseX.setOTPActive(mP4, false);
                                PhraseX.saveP4ByLidx(mP4, Integer.valueOf(phrase_lidx));
                                setResult(RESULT_CANCELED, getIntent());
                                finish();
                            }
                        })
                        .setPositiveButton(abort, null)
                        .create().show();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    public void onSyncOTPOnOff(View v) {
        if(DB.DBGEN) Log.d(DB.DBGLEVEL, "onSyncOTPOnOff");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String url = intent.getStringExtra("SCAN_RESULT");
                if(url != null && url.length() >= 0) {
                    Uri u = Uri.parse(url);
                    if(u != null) {
                        String sec = u.getQueryParameter("secret");
                        if (sec != null) {
                            if(verifySecret(sec.toUpperCase(), true)) {
                                setEditFieldCurrentState(inputKey, false);
                                runOTPTimer();
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Posts to the focused view so the work runs after pending UI events; it clears focus, hides
     * the keyboard with two flag sets, and makes an EditText unfocusable so it cannot pull the
     * keyboard back up.
     */
    public void hideKeyboard() {
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final View v = getCurrentFocus();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    if(OtpSetup.this.getWindow().getCurrentFocus() != null) {
                        OtpSetup.this.getWindow().getCurrentFocus().clearFocus();
                    }
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (v instanceof EditText) {
                        EditText ev = (EditText) v;
                        ev.setFocusable(false);
                        ev.setFocusableInTouchMode(false);
                    }
                }
            });
        }
    }
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };
    /**
     * On Done, the typed text is verified; the field is locked in both outcomes but the timer
     * starts only on success. Returning false lets the default editor handling continue.
     */
    TextView.OnEditorActionListener editorEvent = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            v.getId();
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    if(verifySecret(v.getText().toString(), true)) {
                        setEditFieldCurrentState(inputKey, false);
                        runOTPTimer();
                    }
                    else {
                        setEditFieldCurrentState(inputKey, false);
                    }
                    break;
            }
            return false;
        }
    };
    /**
     * Tapping the locked field switches it back to editing mode.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setEditFieldCurrentState(inputKey, true);
        }
    };

    /**
     * true makes the field editable with Done wired to editorEvent and shows the keyboard; false
     * keeps it enabled and clickable but unfocusable, because a disabled view would not deliver
     * the click that reopens editing.
     */
    private void setEditFieldCurrentState(EditText etv, boolean state) {
        if(etv != null) {
            if (state) {
                etv.setEnabled(true);
                etv.setFocusable(true);
                etv.setFocusableInTouchMode(true);
                // NO_SUGGESTIONS asks the keyboard not to offer suggestions for the typed secret.
                etv.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                etv.setImeOptions(EditorInfo.IME_ACTION_DONE);
                etv.setOnEditorActionListener(editorEvent);
                etv.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                imm.showSoftInput(etv, InputMethodManager.SHOW_FORCED);
            } else {
                etv.setEnabled(true);
                etv.setFocusable(false);
                etv.setFocusableInTouchMode(false);
                etv.setClickable(true);
                etv.setOnClickListener(clickListener);
                etv.setImeOptions(EditorInfo.IME_ACTION_NONE);
                etv.clearFocus();
                hideKeyboard();
            }
        }
    }


    /**
     * A secret counts as valid when mTotp produces a code from its upper-cased form; null or empty
     * input returns false untouched, and any exception is logged and also yields false. On success
     * the upper-cased secret goes to otpSecret, is encrypted into mP4, the active flag is set and
     * p4 is saved.
     */
    private boolean verifySecret(String secret, boolean setText) {
        boolean res = false;
        if(secret != null && secret.length() > 0) {
            try {
                String otp_current = mTotp.getCurrentCode(secret.toUpperCase());
                if (otp_current != null) {
                    otpSecret = secret.toUpperCase();
                    if(setText)
                        inputKey.setText(secret);
                    else
                        inputKey.setText(null);
                    // Resets the text colour after each accepted secret.
                    inputKey.setTextColor(getColor(R.color.pl_very_black));

                    PhraseX.setOTPSecretCode(currAESKey, mP4, otpSecret);
                    PhraseX.setOTPActive(mP4, true);
                    PhraseX.saveP4ByLidx(mP4, Integer.valueOf(phrase_lidx));
                    res = true;
                } else {
                    res = false;
                }
            } catch (Exception e) {
                Log.d(DB.DBGLEVEL, "OTP::verifySecret exception: " + e.getMessage());
            }
        }
        return res;
    }
    private void clearOTPTimer() {
        otp_current.setVisibility(View.INVISIBLE);
        otp_progress.setVisibility(View.INVISIBLE);
        if(otpRunnable != null)
            optHandler.removeCallbacks(otpRunnable);
        otpRunnable = null;
    }
    /**
     * The bar has 600 steps of 50 ms, one 30-second window. The code text is refreshed only when
     * the step wraps or hits 0.
     */
    private void runOTPTimer() {
        otp_current.setVisibility(View.VISIBLE);
        otp_progress.setVisibility(View.VISIBLE);
        otp_progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#004080")));
        otp_progress.setMax(600);
        otp_progress.setProgress(0);

        // The old runnable is removed first, so a second call still leaves a single loop.
        optHandler.removeCallbacks(otpRunnable);
        otpRunnable = null;
        otpRunnable = new Runnable() {
            public void run() {
                // Example: 1,000,000,025 ms / 50 = 20,000,000, and 20,000,000 % 600 = 200, so the
                // bar is 10 seconds into its window.
                int progress = (int) (System.currentTimeMillis() / 50 % 600);
                otp_progress.setProgress(progress);
                if (progress < prev_progress || progress == 0) {
                    try {
                        String current = mTotp.getCurrentCode(otpSecret);
                        // Shows the code as "123 456"; any exception, such as a null or short
                        // code, is swallowed and the old text stays.
                        otp_current.setText(current.substring(0,3)+" "+current.substring(3));
                    } catch (Exception e) {
                    }
                }
                prev_progress = progress;
                // Reschedules itself every 50 ms; only removeCallbacks in onPause or a new
                // runOTPTimer call stops it.
                optHandler.postDelayed(this, 50);
            }
        };
        // 0xffff (65535) is above any step (0..599), so the first tick always fetches a code.
        prev_progress = 0xffff;
        optHandler.post(otpRunnable);
    }
    /**
     * Locks the field and hides the keyboard, then opens QRScanner as the capture activity in QR
     * mode; the result arrives in the qrScannerLauncher callback.
     */
    public void onStartScanner(View view) {
        setEditFieldCurrentState(inputKey, false);
        hideKeyboard();
        ScanOptions2 opt = new ScanOptions2();
        // The scanner's stop button gets the translated abort label.
        opt.stopTitle = mTx.item("ABORT");
        opt.setCaptureActivity(QRScanner.class);
        opt.addExtra("SCAN_MODE", "QR_CODE_MODE");
        qrScannerLauncher.launch(opt);

    }
}
