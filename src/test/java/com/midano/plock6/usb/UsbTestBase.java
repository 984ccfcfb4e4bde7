package com.midano.plock6.usb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.midano.host.UsbKey;
import com.midano.lib.AESPlnk;
import com.midano.lib.ListItem;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.lib.SendView;
import com.midano.plock6.start.StartPLNK;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** K1 paired as oi_pidx 11, its stand-in with master key MK; Bluetooth on, user verification off. */
abstract class UsbTestBase extends AppTestBase {
    static final String OI = "11";
    static final byte[] MK = new byte[32];
    static { Arrays.fill(MK, (byte) 7); }
    UsbKey key;
    ActivityController<?> front;

    @Before
    public void setUpKey() throws Exception {
        AESPlnk.ksSetUserVerification(app, false);
        pairKey("K1", OI);
        key = UsbKey.of("K1", MK.clone());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** StartPLNK auto-connected to the key plugged in once it is shown, with the session key set. */
    StartPLNK connect() throws Exception {
        StartPLNK a = show(StartPLNK.class, new Intent());
        key.plugIn();
        assertTrue(waitLong(() -> PhraseLockApplication.TELKEY_NO_IV() != null));
        idle();
        return a;
    }

    /** waitFor with room for the first start's language load on a busy machine. */
    static boolean waitLong(BooleanSupplier c) throws InterruptedException {
        return waitFor(c) || waitFor(c) || waitFor(c);
    }

    /** The activity set up and in front, holding the window focus its key callbacks check. */
    <T extends Activity> T show(Class<T> cls, Intent intent) {
        if (front != null) front.windowFocusChanged(false);
        front = launchFocused(cls, intent);
        return cls.cast(front.get());
    }

    /** A fresh view of the first row of that type in the screen's main_list. */
    static View row(Activity a, int rowType) {
        ListView list = a.findViewById(R.id.main_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ListItem<?>) list.getAdapter().getItem(i)).row_type == rowType) return list.getAdapter().getView(i, null, list);
        }
        return null;
    }

    static <T extends View> T child(View row, Class<T> cls) {
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            if (cls.isInstance(((ViewGroup) row).getChildAt(i))) return cls.cast(((ViewGroup) row).getChildAt(i));
        }
        return null;
    }

    /** A phrase of the key in favourites, encrypted with the key's master key; returns its lidx. */
    int phrase(String label, String p1, String p2, String p3, String link) {
        AESPlnk k = new AESPlnk(MK);
        String uuid = UUID.randomUUID().toString().toUpperCase();
        db.initWithEmptyPhrase(k, OI, uuid, label, 1);
        int lidx = Integer.parseInt(db.getPhraseLidxByUUID(uuid, OI));
        PhraseX.saveP4ByLidx(PhraseX.makeNewP4(k, p1, p2, p3, link, null), lidx);
        return lidx;
    }

    /** Taps row n of the start list and opens the SendView it starts. */
    SendView tap(StartPLNK a, int n) {
        ListView list = a.findViewById(R.id.favorit_list);
        list.getAdapter().getView(n, null, list).performClick();
        idle();
        return show(SendView.class, shadowOf(a).getNextStartedActivity());
    }

    /** Clicks a SendView button and idles until the key's acks end the stream. */
    String type(SendView s, int button) throws Exception {
        s.findViewById(button).performClick();
        return sent(s);
    }

    String sent(SendView s) throws Exception {
        waitFor(() -> s.findViewById(R.id.sv_send_msg).getVisibility() != View.VISIBLE);
        idle();
        return key.typed();
    }
}
