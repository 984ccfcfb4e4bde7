package com.midano.plock6;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.midano.host.StandInServer;
import com.midano.host.UsbKey;
import com.midano.lib.DB;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.nslocal.NSDictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Shared set-up for the job tests: the app as Robolectric starts it, plus the host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PhraseLockApplication app;
    protected DB db;
    protected StandInServer server;
    protected static final Properties KEYS = StandInServer.load("/keys.properties");

    @Before
    public void setUpApp() {
        app = (PhraseLockApplication) RuntimeEnvironment.getApplication();
        db = PhraseLockApplication.getDB();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs what is due on the main looper, letting background threads post their results. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Idles the main looper until the condition holds (at most about 10 s). */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts the stand-in server and points the app's service and PLES settings at it. */
    protected void startServer() throws Exception {
        server = StandInServer.start();
        db.setBlockdata("SERVICE_URL", server.plproxyUrl());
        db.setBlockdata("PLES_URL", server.plproxyUrl());
    }

    /** Stores a provisioned key (keys.properties id) as a paired, valid key; returns its oi_pidx. */
    protected String pairKey(String id, String oiPidx) {
        NSDictionary d = new NSDictionary();
        for (String f : new String[]{"sno", "ltc", "qrc", "tkn", "dpriv", "upubl"}) {
            NSDictionary v = new NSDictionary();
            if (KEYS.getProperty(id + "." + f) != null) v.put("_value_", KEYS.getProperty(id + "." + f));
            d.put(f, v);
        }
        NSDictionary v = new NSDictionary(); v.put("_value_", oiPidx); d.put("oi_pidx", v);
        v = new NSDictionary(); v.put("_value_", "2"); d.put("mode", v);
        db.updateUSBKeyData(d);
        db.update_myname(oiPidx, KEYS.getProperty(id + ".name"));
        return oiPidx;
    }

    /** The key's stand-in, plugged in and advertising. */
    protected UsbKey plugIn(String id, byte[] masterKey) {
        UsbKey key = UsbKey.of(id, masterKey);
        key.plugIn();
        return key;
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
