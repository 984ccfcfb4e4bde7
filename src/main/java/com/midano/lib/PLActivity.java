/*
 * Abstract base activity that gates app features on hardware state, runtime permissions and a
 * time-windowed biometric or device-credential check, and hosts shared dialogs.
 * verifyHardwareAndPermissions runs the Bluetooth, location-service and permission checks in that
 * order. It stops at the first check that fails and shows a dialog in the single mAlertDlg slot.
 * verifyPLSecurity reads a shared-preferences deadline, so one successful unlock lets later calls
 * pass until that deadline expires. A separate idle dialog, shown at once or after a delay on the
 * activity's handler, is started, updated and torn down through startIdleAbortDlg,
 * updateIdleMessage and stopIdleAbortDlg. Static helpers launch the send and worker screens with
 * the raw key passed as a hex string.
 */
package com.midano.lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.midano.PhraseLockStatusDelegate;
import com.midano.def.IPLSecurity;
import com.midano.hid.PLHID;
import com.midano.plock6.lib.SendView;
import com.midano.plock6.start.StartPLNK;
import com.midano.plock6.worker.Worker2;

import java.util.ArrayList;

/**
 * Both delegate interfaces are implemented with empty bodies at the end of the class, so a
 * subclass only overrides the callbacks it uses.
 */
public abstract class PLActivity extends FragmentActivity  implements PhraseLockStatusDelegate , PLHID.HIDDelegate {

    /**
     * Starts SendView only when aesPlnk is non-null; with null nothing happens. The raw key
     * travels as a hex string in the AESDUMP extra. DIRECTSTRING and PUUID are added only when
     * given, so the receiver sees them as absent rather than as null values.
     */
    public static void SENDVIEW(Context ctx , AESPlnk aesPlnk , String label , int lidx , String string , String puuid ) {
        if ( aesPlnk != null ) {
            Intent in = new Intent(ctx, SendView.class);
            String AESdmp = FC.byteArrayToHexString(aesPlnk.getRawAES());
            in.putExtra("LIDX", lidx);
            in.putExtra("LABEL", label);
            in.putExtra("AESDUMP", AESdmp);
            if ( string != null ) {
                in.putExtra("DIRECTSTRING", string);
            }
            if ( puuid != null ) {
                in.putExtra("PUUID", puuid);
            }
            ctx.startActivity(in);
        }
    }

    /**
     * Unlike SENDVIEW there is no null check here: aesPlnk must be non-null, or getRawAES throws
     * before any activity starts.
     */
    public static void WORKER2VIEW( Context ctx , AESPlnk aesPlnk , int key_pidx , boolean edit_mode ) {
        Intent in = new Intent( ctx, Worker2.class );
        String AESdmp = FC.byteArrayToHexString(aesPlnk.getRawAES());
        in.putExtra("PHRASE_OI_PIDX", key_pidx);
        in.putExtra("EDIT_RECORD", edit_mode);
        in.putExtra("AESDUMP", AESdmp);
        ctx.startActivity(in);
    }

    /**
     * Returns the delegate's layout ID, or "DE_DE" when the call throws; a null returned by the
     * delegate is passed through unchanged.
     */
    public String KBD_LAYOUT_DEFAULT_ID() {
        String ret = "DE_DE";
        try {
            ret = PhraseLockApplication.APPDELEGATE().getDefaultKeyboardLayoutID();
        } catch ( Exception ee ) {
            if ( DB.DBGEN) Log.d(DB.DBGLEVEL, "PLActivity-Exception in KBD_LAYOUT_DEFAULT_ID: " + ee.getMessage() + " / " + ee.toString());
        }
        return ret;
    }

    /**
     * Works on the given activity, which need not be this one, and does nothing when no view has
     * focus.
     */
    public void clearCurrentFocus( Activity act ) {
        View focusedView = act.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
    }

    /**
     * Checks stop at the first failure, so at most one of the three dialogs is raised per call. A
     * false result means a dialog or permission request is pending, and the caller has to call
     * again once the user has acted.
     */
    public boolean verifyHardwareAndPermissions() {
        if ( verifyBluetoothHardware() == false ) return false;
        if ( verifyLocationHardware() == false ) return false;
        if ( verifyPermissions() == false ) return false;
        return true;

    }
    public boolean verifyBluetoothHardware() {
        // From Android 12 (S) on, scan and connect are runtime permissions.
        // On these versions only the permissions are checked, not whether the
        // adapter is switched on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int scanBLEPermission = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
            int connectBLEPermission = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
            if ((scanBLEPermission == PackageManager.PERMISSION_DENIED) || (connectBLEPermission == PackageManager.PERMISSION_DENIED)) {
                // The request result arrives in onRequestPermissionsResult under
                // MY_PERMISSIONS_REQUEST; false is returned at once without waiting for it.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT},
                        PLActivity.MY_PERMISSIONS_REQUEST);
                return false;
            }
        } else {
            try {
                // On a device without Bluetooth the default adapter is null, so isEnabled throws
                // and the catch below reports false without any dialog.
                BluetoothAdapter BLEadapter = BluetoothAdapter.getDefaultAdapter();
                if (!BLEadapter.isEnabled()) {
                    // Any dialog still showing is dismissed first, so mAlertDlg holds one dialog
                    // at a time; the other two checks follow the same pattern.
                    if ( this.mAlertDlg != null && this.mAlertDlg.isShowing()) this.mAlertDlg.dismiss();
                    this.mAlertDlg = new PLAlertBuilder( this )
                            .setTitle(mTx.item("PHRASE_ATTN", null ))
                            .setNegativeButton(mTx.item("ABORT", null), null)
                            .setPositiveButton(mTx.item("AKTIVATE", null), (dialog, which) -> {
                                // This action string is the value of
                                // Settings.ACTION_BLUETOOTH_SETTINGS.
                                Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                                startActivity(intent);
                            })
                            .setMessage(mTx.item("BLE_IS_OFF", null)).create();
                    this.mAlertDlg.show();
                    return false;
                }
            } catch (Exception ee) {
                return false;
            }
        }
        return true;
    }
    /**
     * Passes when either the GPS or the network provider is on. If isProviderEnabled throws, the
     * flags keep false from that point, so a failure on the first call counts as both providers
     * off and raises the dialog.
     */
    private boolean verifyLocationHardware() {
        boolean ret = true;
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled =manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
            network_enabled =manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER  );
        } catch(Exception ex) {
        }
        if( gps_enabled == false && network_enabled == false ) {
            ret = false;
            if ( this.mAlertDlg != null && this.mAlertDlg.isShowing()) this.mAlertDlg.dismiss();
            this.mAlertDlg = new PLAlertBuilder( this )
                    .setTitle(mTx.item("PHRASE_ATTN", null))
                    .setNegativeButton(mTx.item("ABORT", null), null)
                    .setPositiveButton(mTx.item("AKTIVATE", null), (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        this.startActivity(intent);
                    })
                    .setMessage(mTx.item("LOC_SERVICE_IS_OFF", null)).create();
            this.mAlertDlg.show();
        }
        return ret;
    }
    /**
     * Only camera and coarse location decide the result, but the positive button requests five
     * permissions, adding fine location and both storage permissions. checkSelfPermission on the
     * activity needs API 23 or later.
     */
    private boolean verifyPermissions() {
        boolean ret = true;
        int permissionCamera = this.checkSelfPermission(android.Manifest.permission.CAMERA );
        int permissionLc = this.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION );
        if ( permissionCamera == PackageManager.PERMISSION_DENIED || permissionLc == PackageManager.PERMISSION_DENIED) {
            ret = false;
            if ( this.mAlertDlg != null && this.mAlertDlg.isShowing()) this.mAlertDlg.dismiss();
            this.mAlertDlg = new PLAlertBuilder( this )
                    .setTitle(mTx.item("PHRASE_ATTN", null))
                    .setNegativeButton(mTx.item("ABORT", null), null)
                    .setPositiveButton(mTx.item("AKTIVATE", null), (dialog, which) -> {
                        ArrayList<String> nRQ = new ArrayList<String>();
                        nRQ.add(Manifest.permission.CAMERA);
                        nRQ.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        nRQ.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        nRQ.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        nRQ.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        // Comes back through onRequestPermissionsResult with the same request code
                        // as the Bluetooth request.
                        this.requestPermissions( nRQ.toArray( new String[ nRQ.size() ] ), PLActivity.MY_PERMISSIONS_REQUEST );
                    })
                    .setMessage(mTx.item("PERMISSIONS_REQUIRED","PERMISSIONS REQUIRED!")).create();
            this.mAlertDlg.show();

        }
        return ret;
    }

    /**
     * Shared by the Bluetooth request and the dialog-driven permission request, so the result
     * callback cannot tell the two apart.
     */
    private static final int MY_PERMISSIONS_REQUEST = 4102;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grants are not recorded here; the next verify call reads them again through
        // checkSelfPermission.
        switch( requestCode ) {
            case MY_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 ) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    }
                }
                return;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    /**
     * Created in onCreate, so delayed idle-dialog shows run on the thread that created the
     * activity; removeCallbacksAndMessages(null) in stopIdleAbortDlg clears every pending one.
     */
    private Handler mIdleAbortDlgHandler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this window and everything under it out of autofill.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        mIdleAbortDlgHandler = new Handler();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK together with NEW_TASK empties the task before StartPLNK starts, so
     * back cannot return to the screens that were above it.
     */
    public void RETURN_TO_STARTSCREEN() {
        Intent intent = new Intent(getApplicationContext(), StartPLNK.class);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any delayed show still queued, so it cannot try to display a dialog for a
        // destroyed activity.
        stopIdleAbortDlg();
    }


    /**
     * Not assigned in this class; it must be non-null before any verify method builds a dialog,
     * since all three read their texts through it.
     */
    public Translate mTx;
    /**
     * Single slot for the check dialogs; each check dismisses a showing dialog here before
     * replacing it.
     */
    public AlertDialog mAlertDlg = null;
    /**
     * Dismisses and clears the slot; an exception from dismiss is swallowed, and in that case the
     * field stays set.
     */
    protected void stopAlertDlg() {
        try {
            if (mAlertDlg != null) {
                mAlertDlg.dismiss();
                mAlertDlg = null;
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Kept as the builder rather than the dialog, because PLAlertBuilder remembers the shown
     * dialog for close() and lets updateIdleMessage change its text.
     */
    public PLAlertBuilder mIdleAbortDlg = null;
    /**
     * Pending delayed shows are removed before the dialog is closed. Any exception is swallowed,
     * including the one raised when this runs before onCreate has made the handler.
     */
    public void stopIdleAbortDlg() {
        try {
            mIdleAbortDlgHandler.removeCallbacksAndMessages(null);
            if (mIdleAbortDlg != null) {
                mIdleAbortDlg.close();
                mIdleAbortDlg = null;
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Replaces any existing idle dialog. With a listener the dialog can only be left through the
     * abort button. Without one it can be cancelled. When a delay is set, the show runs on the
     * handler; stopIdleAbortDlg, which runs at the start and at destroy, drops a pending show.
     */
    public void startIdleAbortDlg( int delayms , String text , String abortLabel , DialogInterface.OnClickListener onAbortListener ) {
        stopIdleAbortDlg();
        // Idle spinner on; progress bar and counters removed.
        mIdleAbortDlg = new PLAlertBuilder( this , true , false );
        mIdleAbortDlg.setTitle(null);
        mIdleAbortDlg.setMessage( text );
        if ( onAbortListener != null ) {
            mIdleAbortDlg.setPositiveButton(abortLabel , onAbortListener );
            mIdleAbortDlg.setCancelable(false);
        } else {
            mIdleAbortDlg.setCancelable(true);
        }
        // A delay of zero or less shows the dialog at once.
        if ( delayms > 0 ) {
            mIdleAbortDlgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time because the field may have been cleared since the
                    // post.
                    if ( mIdleAbortDlg != null ) mIdleAbortDlg.show();
                }
            }, delayms );
        } else {
            if ( mIdleAbortDlg != null ) mIdleAbortDlg.show();
        }
    }
    /**
     * setMessage on the builder writes into the inflated TextView that the shown dialog also
     * displays, so the text changes live without recreating the dialog.
     */
    protected void updateIdleMessage( String msg ) {
        try {
            if (mIdleAbortDlg != null) {
                mIdleAbortDlg.setMessage( msg );
            }
        } catch (Exception ee) { }
    }

    /**
     * Stores the current time plus 15 s, not the verification time itself, so the stored value is
     * the moment a new check becomes due. commit writes synchronously, so the next
     * isTimeToVerfyPLSecurity sees the new value.
     */
    public static void setLasVerfyPLSecurityLast(Context ctx) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            long currentTime = System.currentTimeMillis();
            long gracePeriod = (15 * 1000L); // grace period of 15 s
            long thistimeVerified = currentTime + gracePeriod;
            sharedPreferences.edit().putLong("pllasttimesecurityverification", thistimeVerified ).commit();
        } catch ( Exception ee ) {
        }
    }
    /**
     * True once the current time passes the stored deadline. Example: a verification at 100000 ms
     * stores 115000, so a call at 110000 returns false and one at 120000 returns true. A missing
     * key reads as 0, and any exception yields true, so both cases demand a check.
     */
    public static boolean isTimeToVerfyPLSecurity( Context ctx ) {
        boolean ret = false;
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            long timeCurrent = System.currentTimeMillis();
            long timeLastVerfy = sharedPreferences.getLong("pllasttimesecurityverification", 0);
            if (DB.DBGEN)
                Log.d(DB.DBGLEVEL, "------- Last Time Verification: " + timeLastVerfy);
            if (DB.DBGEN)
                Log.d(DB.DBGLEVEL, "-------           Current Time: " + timeCurrent);
            if (timeCurrent > timeLastVerfy) {
                ret = true;
            }
        } catch ( Exception ee ) {
            ret = true;
        }
        return ret;
    }
    /**
     * ctx must be a FragmentActivity, because the prompt is built on it, and callback must be
     * non-null. When user verification is switched off the callback is granted at once and the
     * deadline is left untouched.
     */
    public static void verifyPLSecurity(Context ctx , String title , boolean doForceCheck , IPLSecurity callback ) {
        // FIRST TEST IF ALLOWED !!!
        if ( AESPlnk.ksGetUserVerification(ctx) == false ) {
            callback.accesGranted();
            return;
        }
        if ( isTimeToVerfyPLSecurity( ctx ) == true || doForceCheck == true ) {
            // A Handler made without a Looper argument binds to the calling thread, which must
            // have one; the prompt is posted to that thread rather than built inline.
            Handler threadHandler = new Handler();
            threadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Errors, which include the user cancelling, and each rejected attempt report
                    // accesDenied; only a success moves the deadline forward.
                    new androidx.biometric.BiometricPrompt((FragmentActivity) ctx, ContextCompat.getMainExecutor(ctx), new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            callback.accesDenied();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            callback.accesDenied();
                        }

                        @Override
                        public void onAuthenticationSucceeded(@NonNull androidx.biometric.BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            setLasVerfyPLSecurityLast( ctx );
                            callback.accesGranted();
                        }

                    }).authenticate(new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                            .setTitle( title )
                            .setConfirmationRequired(false)
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL
                                    | BiometricManager.Authenticators.BIOMETRIC_WEAK)
                            .build());
                }
            });
        } else {
            // Inside the window the deadline is pushed to now plus 15 s again, so calls arriving
            // within 15 s of each other never prompt unless forced. Example: with deadline 115000,
            // a call at 110000 grants and stores 125000.
            setLasVerfyPLSecurityLast(ctx);
            callback.accesGranted();
        }
    }

    // *****************************
    // PHRASE LOCK DELEGATES
    // *****************************
    @Override
    public void delegatePhraseLockConnectError() {
    }
    @Override
    public void delegatePhraseLockConnectTimeOut() {
    }
    @Override
    public void delegatePhraseLockCurrentConnectionState(int i, String s) {
    }
    @Override
    public void delegateKeyboardStreamDone( byte thatResponse ) {}
    @Override
    public void delegatePhraseLockDidConnect( String l_AESDUMP, int l_PLMID, int licenseExprireInNtage) {
    }
    @Override
    public void delegateKeyStatus(boolean numLockOn, boolean scrollLockOn, boolean capsLockOn) {
    }
    @Override
    public void delegatePhraseLockDidDisconnect() {
    }
    @Override
    public void delegateLogging(long mask, String nachricht) {
    }

    /* Delegate call back from PLOCK HID */
    @Override
    public void delegateReceiveMasterKey(byte aesIndex, byte[] iv, byte[] PLK) {
    }

    /* Delegate call back from PLOCK HID */
    @Override
    public void delegateReceivePLData(byte[] data, int l) {
    }
}
