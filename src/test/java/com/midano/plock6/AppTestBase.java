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
    public void setUpApp() throws Exception {
        app = (PhraseLockApplication) RuntimeEnvironment.getApplication();
        db = PhraseLockApplication.getDB();
        // Each test stands for a new process, which holds no session key yet.
        PhraseLockApplication.SET_TELKEY(null, null);
        startServer();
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

    /** Runnables of that class (its inner classes) waiting on the main looper. */
    protected static int pending(Class<?> owner) throws Exception {
        java.lang.reflect.Field head = android.os.MessageQueue.class.getDeclaredField("mMessages");
        java.lang.reflect.Field next = android.os.Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        for (Object m = head.get(Looper.getMainLooper().getQueue()); m != null; m = next.get(m)) {
            Runnable r = ((android.os.Message) m).getCallback();
            if (r != null && r.getClass().getName().startsWith(owner.getName() + "$")) n++;
        }
        return n;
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

    /** Starts the stand-in server (once a test) and points the app's service and PLES settings at it. */
    protected void startServer() throws Exception {
        if (server != null) return;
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

    /** Like launch, with window focus before onResume: callbacks that come during the start find the screen in front. */
    protected static <T extends Activity> ActivityController<T> launchFocused(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).create().start().postCreate(null).visible().windowFocusChanged(true).resume();
    }

    /** Pairs and plugs in the key, starts the app and waits until it is connected (its periodic server check not due). */
    protected com.midano.plock6.start.StartPLNK connect(String id, String oiPidx) throws InterruptedException {
        db.setBlockdata("LAST_CONFIG_CHECK_TIME_WITH_USB_KEY", String.valueOf(System.currentTimeMillis() / 1000));
        PhraseLockApplication.SET_TELKEY(null, null);
        pairKey(id, oiPidx);
        plugIn(id, new byte[32]);
        com.midano.plock6.start.StartPLNK a = launch(com.midano.plock6.start.StartPLNK.class, new Intent()).get();
        waitFor(() -> PhraseLockApplication.TELKEY_NO_IV() != null);
        return a;
    }

    /** Message of the latest alert (PLAlertBuilder shows it in dlgMessageView), or null. */
    protected static String alertMessage() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.TextView t = d == null ? null : d.findViewById(R.id.dlgMessageView);
        return t == null ? null : t.getText().toString();
    }

    /** FileProvider caches its roots per process, but each test has its own files dir. */
    @Before
    public void clearFileProviderCache() throws Exception {
        java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    /** A finger tap (down, up) on a view, for the rows that act on touch. */
    protected static void tap(android.view.View v) {
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** Lays the list out; the cellTitle text of each row (null where it has none). */
    protected static java.util.List<String> titles(android.widget.ListView lv) {
        lv.measure(0, 0); lv.layout(0, 0, 1000, 10000);
        java.util.List<String> l = new java.util.ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            android.widget.TextView t = lv.getChildAt(i).findViewById(R.id.cellTitle);
            l.add(t == null ? null : t.getText().toString());
        }
        return l;
    }

    /** Lays the list out; the row showing exactly the text t. */
    protected static android.view.View row(android.widget.ListView lv, String t) {
        lv.measure(0, 0); lv.layout(0, 0, 1000, 10000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            java.util.ArrayList<android.view.View> f = new java.util.ArrayList<>();
            lv.getChildAt(i).findViewsWithText(f, t, android.view.View.FIND_VIEWS_WITH_TEXT);
            for (android.view.View v : f)
                if (v instanceof android.widget.TextView && t.equals(((android.widget.TextView) v).getText().toString())) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + t);
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the latest alert and idles. */
    protected static void clickAlert(int which) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** The sync classes keep the DB in a static final: once per process on a device, but each test has its own. */
    @Before
    public void rebindStaticDB() throws Exception {
        java.lang.reflect.Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
        for (Class<?> c : new Class<?>[]{com.midano.plock6.synchronisation.BESFactory.class,
                com.midano.plock6.synchronisation.BES_PLES_V1.class, com.midano.plock6.synchronisation.BES_PCN_V1.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("db");
            u.putObject(u.staticFieldBase(f), u.staticFieldOffset(f), PhraseLockApplication.getDB());
        }
    }
}
