/*
 * Screen that shows, creates, uploads and revokes the sync key of the USB key reported by
 * PhraseLockApplication.USB_UUID. onResume resolves that key's record and loads its stored sync
 * key into cskey, then rebuilds the options menu, and onCreateOptionsMenu calls displaySkey to
 * choose which of the upload item, new-key button and revoke button are visible. A new key is
 * built locally from a PIN and then sent by the upload item, while revoke sends its own request.
 * Both server replies arrive in asyncReply, which on status 1 saves or removes the key locally and
 * refreshes the display. cskey and currend_oi_pidx are the state these callbacks share.
 */
package com.midano.plock6.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.midano.def.IAsyncCB;
import com.midano.lib.AsyncRQT;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.SKeyX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;

public class SyncKey extends PLActivity implements IAsyncCB {
    final SyncKey self = this;
    DB db = null;
    Menu mMenu = null;
    /**
     * Set only in onResume when a USB id is available. Upload and revoke use it to look up the
     * serial number, so without it they run with null.
     */
    private String currend_oi_pidx = null;
    /**
     * The key being shown. It is replaced in onResume from storage and in onMakeNewKey by a fresh,
     * unsaved key.
     */
    DDXMLElement cskey = null;
    TextView keycontainer = null;
    Button makeNewKey = null;
    Button revokeKey = null;
    private Handler backup_Handler = null;
    private Runnable backup_Runnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_synckey);
        db = PhraseLockApplication.getDB();
        this.mTx = new Translate(this,db);
        setTitle ( null );
        keycontainer = findViewById(R.id.keycontainer);
        keycontainer.setText("");
        makeNewKey = findViewById(R.id.makeNewKey);
        // Both buttons stay hidden until displaySkey decides the state. That happens once the
        // options menu exists.
        makeNewKey.setVisibility(View.INVISIBLE);
        revokeKey = findViewById(R.id.revokeKey);
        revokeKey.setVisibility(View.INVISIBLE);
   }

    @Override
    protected void onResume() {
        super.onResume();
        this.mTx.translateRelativeLayout(findViewById(R.id.SYNCKEY));
        // With no USB id nothing is loaded, cskey keeps its previous value (null on first start),
        // and the menu is not rebuilt from here.
        String ltc = PhraseLockApplication.USB_UUID();
        if ( ltc != null ) {
            currend_oi_pidx = db.read_oi_pidx_by_ltc(ltc);
            setTitle(db.read_label_by_ltc(ltc));
            cskey = SKeyX.getSKey_by_usb_oi_pidx(PhraseLockApplication.TELKEY_NO_IV(),currend_oi_pidx);
            // Rebuilding the menu runs onCreateOptionsMenu again, which shows the reloaded key.
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu lMenu) {
        mMenu = lMenu;
        getMenuInflater().inflate(R.menu.menu_synckey, lMenu);
        // Hidden by default; displaySkey then decides whether the item should show.
        mMenu.findItem(R.id.start_upload_synckey).setVisible(false);
        // The display is set here rather than in onCreate because displaySkey uses mMenu, which
        // is null until this method runs.
        displaySkey(cskey);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Starting the upload still falls through to super, while home closes the screen and
        // returns true.
        if (id == R.id.start_upload_synckey) {
            upLoadNewSkey();
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (DB.DBGEN) {
            Log.d(DB.DBGLEVEL, "onActivityResult: Upload File requestCode:" + requestCode + " resultCode:" + resultCode);
        }
    }

    /**
     * Chooses between three states. An uploaded key shows only the revoke button. A key not yet
     * uploaded shows the upload item and the new-key button. No key shows only the new-key button
     * with blank text. It dereferences mMenu, so it must only run after onCreateOptionsMenu.
     */
    private void displaySkey(DDXMLElement ck) {
        if ( ck != null ) {
            keycontainer.setText(SKeyX.export4Display(cskey));
            if ( SKeyX.isUpload(ck) ) {
                mMenu.findItem(R.id.start_upload_synckey).setVisible(false);
                makeNewKey.setVisibility(View.INVISIBLE);
                revokeKey.setVisibility(View.VISIBLE);
            } else {
                mMenu.findItem(R.id.start_upload_synckey).setVisible(true);
                makeNewKey.setVisibility(View.VISIBLE);
                revokeKey.setVisibility(View.INVISIBLE);
            }
        } else {
            keycontainer.setText(" ");
            mMenu.findItem(R.id.start_upload_synckey).setVisible(false);
            makeNewKey.setVisibility(View.VISIBLE);
            revokeKey.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for a PIN in a dialog. Continue with at least 4 characters replaces cskey with a new
     * key made from it; the key is neither saved nor uploaded yet. displaySkey then reveals the
     * upload item, and an alert 250 ms later says the key must be uploaded to take effect. Shorter
     * input closes the dialog with no change.
     */
    public void onMakeNewKey(View view) {
        LayoutInflater li = LayoutInflater.from(self);
        View promptsView = li.inflate(R.layout.prompt_pincode, null);

        PLAlertBuilder alertDialogBuilder = new PLAlertBuilder(self);

        // HEADLINE:
        TextView dlgTitle = promptsView.findViewById(R.id.dlgTitle);
        dlgTitle.setText(mTx.item("PHRASE_LOCK_NAME", null));

        // set the PIN prompt layout to the alert dialog builder
        alertDialogBuilder.setView(promptsView);

        final TextView dlgMessage = promptsView.findViewById(R.id.dlgMessageView);
        dlgMessage.setText(mTx.item("_SKEY_PINCODE_TITLE_", null));

        final EditText userInput = promptsView
                .findViewById(R.id.dlgUserInput);

        userInput.setHint(mTx.item("_SKEY_PINCODE_PLACEHOLDER_", null));
        // set dialog message
        alertDialogBuilder
                .setPositiveButton( mTx.item("CONTINUE",null),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                String input = userInput.getText().toString();
                                if ( input != null ) {
                                    if ( input.length() >= 4 ) {
                                        cskey = SKeyX.makeNewSKeyFromPIN(input);
                                        displaySkey(cskey);
                                        final Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                new PLAlertBuilder(self)
                                                        .setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                                                        .setMessage(mTx.item("UPLOAD_SKEY_2_ACTIVATE", null))
                                                        .setPositiveButton("Ok", null)
                                                        .create()
                                                        .show();
                                            }
                                        }, 250);
                                    }
                                }
                            }
                        })
                .setNegativeButton(mTx.item("ABORT",null),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog and show it
        alertDialogBuilder.create().show();

        // Focus and the soft keyboard are requested in a posted runnable, so they run after show()
        // has returned and the dialog's views are in place.
        userInput.setFocusableInTouchMode(true);
        userInput.setFocusable(true);
        userInput.post(new Runnable() {
            @Override
            public void run() {
                userInput.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userInput, 0);
            }
        });

    }

    /**
     * Sends the serial number and the exported cskey as request _SET_SYNC_KEY_, with this activity
     * as the callback for asyncReply. It relies on cskey being non-null, which holds while the
     * upload item is visible. The wait dialog's abort button cancels the task.
     */
    void upLoadNewSkey() {
        final String usb_sno = db.read_usb_sno_by_oi_pidx(currend_oi_pidx);
        if (DB.DBGEN) {
            Log.d(DB.DBGLEVEL, "upLoadNewSkey");
        }

        final AsyncRQT abt = new AsyncRQT();
        abt.initRQT(this,"_SET_SYNC_KEY_",this);
        abt.setParam(usb_sno, "IPX-USB-SNO");
        abt.setParam(SKeyX.export4Upload(cskey),"IPX-EXP-SKEY");
        abt.execute("");
        startIdleAbortDlg(0, mTx.item("_IDLE_PLS_BE_PATIENT_",null),mTx.item("ABORT",null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                abt.cancel(true);
            }
        });

    }

    /**
     * Asks for confirmation first. REVOKE sits on the negative button and ABORT on the positive
     * one, which only dismisses. After 250 ms it sends _REVOKE_SYNC_KEY_ with only the serial
     * number, again behind a cancellable wait dialog.
     */
    public void onRevokeKey(View view) {
        new PLAlertBuilder(this)
                .setTitle(mTx.item("PHRASE_ATTN", null))
                .setMessage(mTx.item("EXPLAIN_SKEY_REVOKE", null))
                .setNegativeButton(mTx.item("REVOKE", null), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                final String usb_sno = db.read_usb_sno_by_oi_pidx(currend_oi_pidx);
                                final AsyncRQT abt = new AsyncRQT();
                                abt.initRQT(self,"_REVOKE_SYNC_KEY_",self);
                                abt.setParam(usb_sno, "IPX-USB-SNO");
                                abt.execute("");
                                startIdleAbortDlg(0, mTx.item("_IDLE_PLS_BE_PATIENT_",null),mTx.item("ABORT",null), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        abt.cancel(true);
                                    }
                                });
                            }
                        }, 250);
                    }
                })
                .setPositiveButton(mTx.item("ABORT", null), null)
                .create()
                .show();
    }

    @Override
    public void asyncReply(String service_name, byte[] ans) {
        // Closes the wait dialog before anything else, so a null or unusable reply still ends the
        // wait.
        stopIdleAbortDlg();
        if ( ans != null ) {
            try {
                // The reply must parse into a dictionary holding _phpres, with restype naming the
                // request plus "_r" and cres holding _value_. A missing restype throws in toString
                // and ends up in the catch.
                NSDictionary serverResponse = DB.makeComplexDictionary(new String(ans));
                if ( serverResponse != null ) {
                    NSDictionary _phpres = (NSDictionary) serverResponse.objectForKey("_phpres");
                    if (_phpres != null) {
                        String this_restype = _phpres.objectForKey("restype").toString();
                        int status = DB.getDictIntValue((NSDictionary) _phpres.objectForKey("cres"), "_value_");
                        if ((this_restype != null) && (this_restype.equals("_SET_SYNC_KEY__r"))) {
                            // Only status 1 is acted on; any other status leaves the key and the
                            // display unchanged with no message.
                            if ( status == 1 ) {
                               // Marks the key uploaded and saves it, then reloads it from storage
                               // so the screen reflects what was stored; an uploaded key leaves
                               // only the revoke button visible.
                               SKeyX.setUpload(cskey,true);
                               SKeyX.saveSKey_by_usb_oi_pidx(PhraseLockApplication.TELKEY_NO_IV(),cskey,currend_oi_pidx);
                               DDXMLElement upKey  = SKeyX.getSKey_by_usb_oi_pidx(PhraseLockApplication.TELKEY_NO_IV(),currend_oi_pidx);
                               displaySkey(upKey);
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        new PLAlertBuilder(self)
                                                .setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                                                .setMessage(mTx.item("UPLOAD_OK_SYNC_NOW", null))
                                                .setPositiveButton("Ok", null)
                                                .create()
                                                .show();
                                    }
                                }, 250);
                            }
                        } else if ( ( this_restype != null ) && (this_restype.equals("_REVOKE_SYNC_KEY__r"))) {
                            if ( status == 1 ) {
                                // Deletes the stored key for this record and switches the display
                                // to the no-key state, where only the new-key button is visible.
                                SKeyX.revokeSKeyByUsbOiPidx(currend_oi_pidx);
                                displaySkey(null);
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        new PLAlertBuilder(self)
                                                .setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                                                .setMessage(mTx.item("REVOCE_DONE_OK", null))
                                                .setPositiveButton("Ok", null)
                                                .create()
                                                .show();
                                    }
                                }, 250);

                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the reply is swallowed and logged only when DBGEN is
                // set, so the user sees no message.
                if (DB.DBGEN) { Log.d(DB.DBGLEVEL, "EXCEPTION asyncReply: " + e.getMessage()); }
            }
        }
    }
}
