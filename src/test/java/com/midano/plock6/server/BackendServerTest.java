package com.midano.plock6.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.midano.lib.DB;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;
import com.midano.plock6.setup.BackendList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class BackendServerTest extends AppTestBase {
    static final String NM = "3C1E5B7A-2F44-4C1B-9A0D-6E2B7C8D9F01", USER = "8FC49A43-7D41-4962-B861-E02BBC0CB770",
            DEV = "A201862D-ED4A-4459-979D-6D3CF941A90C";
    ActivityController<BackendList> c;

    @Before
    public void open() throws Exception {
        c = launch(BackendList.class, new Intent());
    }

    // add a PCN server by scan, test it, select it, delete it (the core server is active again)
    @Test
    public void scanTestSelectDelete() throws Exception {
        scan("standin-pass-1");
        assertEquals(tx("BES_CONNECTION_TEST_OK"), menu(1));
        menu(3);
        assertEquals(NM, active());
        assertEquals(View.VISIBLE, pcnRow().findViewById(R.id.cellCheck).getVisibility());
        menu(4);
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertNull(db.getBackendServerByUUID(NM));
        assertEquals(BackendList.PLES_SERVER_UUID, active());
    }

    // a wrong passphrase gets no bearer
    @Test
    public void wrongPassphraseFailsTheTest() throws Exception {
        scan("wrong");
        assertEquals(tx("BES_CONNECTION_TEST_ERROR"), menu(1));
    }

    String tx(String k) { return db.getTransdata(k, k); }

    String active() { return DB.getDictStringValue((NSDictionary) db.getBackendServerActive().objectForKey("serverUUID"), "_value_"); }

    View pcnRow() { return row((ListView) c.get().findViewById(R.id.main_list), server.pcnUrl()); }

    /** The camera's scan result arrives while the list is paused, as on a device. */
    void scan(String pass) {
        shadowOf(c.get()).clickMenuItem(R.id.start_scanner);
        result(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", config(server.pcnUrl(), pass)));
    }

    /** The QR code's JSON for the stand-in's PCN device. */
    static String config(String url, String pass) {
        return "{\"device\":{\"nmuuid\":\"" + NM + "\",\"uuid\":\"" + DEV + "\",\"useruuid\":\"" + USER
                + "\",\"devname\":\"Phone\",\"nmname\":\"Team\",\"passphrase\":\"" + pass + "\",\"url\":\"" + url + "\"}}";
    }

    /** Long-presses the PCN row and picks context button b; returns the message then shown. */
    String menu(int b) {
        pcnRow().performLongClick();
        Intent m = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        result(m, b, m);
        return alertMessage();
    }

    void result(Intent sent, int code, Intent data) {
        c.pause();
        shadowOf(c.get()).receiveResult(sent, code, data);
        c.resume();
        idle();
    }
}
