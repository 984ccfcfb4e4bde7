/*
 * Covers the dialogs and permission requests that PLActivity screens show before or during work.
 * start pairs K1, launches StartPLNK and waits until the BLE state label shows the
 * connection-state text, so each connect case inspects its prompt only after the connect attempt
 * has been made. The idle-dialog cases use SelectLanguage, either through its downsync menu item
 * or by scheduling the dialog directly, and move time forward on the main looper.
 */
package com.midano.plock6.setup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.midano.lib.PhraseLockApplication;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.start.StartPLNK;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

public class PromptsTest extends AppTestBase {

    // PLActivity: without the BLE permissions a connect asks for them and does not start
    @Test
    public void missingBlePermissionIsRequested() throws Exception {
        // Only the scan permission is denied, yet the request still asks for the scan and connect
        // pair, in that order.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        StartPLNK s = start();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                List.of(shadowOf(s).getLastRequestedPermission().requestedPermissions));
        // The connect did not go ahead, so the app stays offline.
        assertTrue(PhraseLockApplication.IS_OFFLINE());
    }

    // PLActivity: with location off a connect offers the location settings
    @Test
    public void locationOffOffersTheSettings() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        StartPLNK s = start();
        assertEquals(s.mTx.item("LOC_SERVICE_IS_OFF", null), alertMessage());
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        // The positive button leads straight to the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
    }

    // PLActivity: without camera/location permission a connect explains and then asks for them
    @Test
    public void missingPermissionsAreExplainedThenRequested() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        StartPLNK s = start();
        assertEquals(s.mTx.item("PERMISSIONS_REQUIRED", null), alertMessage());
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        // Only the first requested permission is checked, and camera must come first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
    }

    // PLActivity: a server request shows the idle dialog; its Abort closes it
    @Test
    public void idleDialogShowsAndAborts() throws Exception {
        SelectLanguage l = launch(SelectLanguage.class, new Intent()).get();
        // Downsync sends a server request, which brings up the idle dialog at once.
        shadowOf(l).clickMenuItem(R.id.ma_downsync);
        assertEquals(l.mTx.item("_IDLE_PLS_BE_PATIENT_", null), alertMessage());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The positive button is the Abort.
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // PLActivity: a delayed idle dialog shows only after its own delay, and not once the screen is gone
    @Test
    public void delayedIdleDialogKeepsItsDelayAndEndsWithTheScreen() throws Exception {
        ActivityController<SelectLanguage> c = launch(SelectLanguage.class, new Intent());
        c.get().startIdleAbortDlg(1000, "first", "Abort", null);
        // The second call replaces the first: at 1500 ms the 1000 ms dialog would already be due,
        // so seeing no dialog at that point shows that the first schedule is gone.
        c.get().startIdleAbortDlg(3000, "second", "Abort", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The screen is destroyed at 1500 ms and the looper then runs past the 3000 ms mark, so a
        // dialog that is still pending must end with its screen.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    StartPLNK start() throws Exception {
        pairKey("K1", "11");
        StartPLNK s = launch(StartPLNK.class, new Intent()).get();
        // contentEquals compares against the label's CharSequence without converting it to a
        // String first.
        waitFor(() -> s.mTx.item("_PL_BLE_CON_STATE_", null).contentEquals(((android.widget.TextView) s.findViewById(R.id.bleStateLabel)).getText()));
        return s;
    }
}
