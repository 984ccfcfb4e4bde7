/*
 * Shows one stored USB key record, picked by the OI_PIDX intent extra, as a list of setting rows
 * read from the local database. Which rows appear depends on three things: whether this record is
 * the connected device, whether the app is offline, and the licence tier stored for the key.
 * Touches, switches and the name editor become database updates, device calls or AsyncRQT
 * requests. Every request reply is posted through a Handler to a method that parses its "_phpres"
 * dictionary, may update the database or show a dialog, and usually rebuilds the list. Connection
 * callbacks registered in onResume refresh the menu, the progress indicator and the list, all of
 * which share usb_oi_pidx, connected_usb_oi_pidx and usbKeyObj.
 */
package com.midano.plock6.setup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.midano.def.IAsyncCB;
import com.midano.lib.AESPlnk;
import com.midano.lib.AsyncRQT;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.ListItem;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.SKeyX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;
import com.midano.plock6.synchronisation.BESFactory;
import com.midano.plock6.synchronisation.IBEServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The lifecycle order matters. onCreate sets db, mTx, usbKeyObj and backendServer. onResume then
 * creates the adapter and the ListView binding that buildContentList and every callback use. The
 * menu items exist only once onCreateOptionsMenu has run, and displayConnectMenu skips its work
 * until then.
 */
public class DeviceServiceTable extends PLActivity {
    /**
     * These codes serve as ListItem row types, which getView compares to pick a layout. Several
     * rows also use their code as the view id, and CellTouchListener reads that id back to
     * dispatch. CellTouchListener only reacts to ids above zero, so the codes must stay positive
     * and distinct from one another.
     */
    private class SetupUSBDevice {
        public static final int SETUP_USB_DEVICE_TITLE      = 0x1001;
        public static final int SETUP_USB_DEVICE_INFO       = 0x1002;
        public static final int SETUP_USB_DEVICE_SYNC_KEY   = 0x4001;
        public static final int SEC_USB_ENCRYPTION          = 0x3001;
        public static final int SETUP_CUSTOMER_ID           = 0x5001;
        public static final int SETUP_USB_PAUSE             = 0x1010;
        public static final int AFC_OFFLINE                 = 0x2001;
        public static final int HASH_COMPAT                 = 0x2002;
        public static final int SETUP_USB_LICENSE_RQT       = 0x1004;
        public static final int SETUP_USB_MAININST_RQT      = 0x1008;
        public static final int SETUP_HID_MODE              = 0x1011;
    }

    final DeviceServiceTable            self = this;
    final Context                       mainContext                 = this;
    ListView                            listView;
    StandardAdapter                     adapter;
    DB                                  db                          = null;
    Menu                                mMenu                       = null;
    /**
     * This is the progress bar of the most recently inflated group header, assigned in getView. It
     * stays null until the first header row is drawn, and until then showConnectionState does
     * nothing.
     */
    ProgressBar                         indConnecting               = null;
    /**
     * Both menu items are null until onCreateOptionsMenu runs. displayConnectMenu checks for that,
     * so calling it earlier is harmless.
     */
    MenuItem                            connectBBI;
    MenuItem                            disconnectBBI;
    /**
     * This is the database index of the key this screen shows, taken from the intent extra, or -1
     * when the extra is missing. A value of -1 makes buildContentList leave the list empty.
     * async_freeUSBKeyRequest also resets it to -1 after the key is released.
     */
    private int                         usb_oi_pidx                 = -1;
    /**
     * This is the index of the record whose UUID matches the connected device, or -1 when none is
     * known. Many branches compare it with usb_oi_pidx to decide whether device-dependent rows and
     * actions are live.
     */
    private int                         connected_usb_oi_pidx       = -1;
    /**
     * This caches the offline flag of the connected record. The AFC_OFFLINE switch is drawn from
     * it, and onToggleOffline refreshes it from the database after every write.
     */
    private boolean                     hasOffline                  = false;
    /**
     * This is the device mode last reported. The HID row shows text only for the values 2 and 3,
     * and a tap on that row requests the other of those two values.
     */
    byte                                usbCurrentMode;
    /**
     * This dictionary holds the record's fields; each field is itself a dictionary whose "_value_"
     * entry holds the value. It is reloaded in onCreate and on every buildContentList, and the
     * request methods read "sno" and "oi_pidx" from it.
     */
    private NSDictionary                usbKeyObj                   = null;
    private IBEServer                   backendServer               = null;
    /**
     * This is true only when the record was in mode "1" at onCreate. thrd_check_license consumes
     * it once, after pairing, to switch on offline mode and key-hash permission.
     */
    boolean                             completeInstallation;


    @Override
    public void delegateLogging(long tstamp, String cmsg) {
        // The runnable is run directly rather than posted, so the log line is written on whatever
        // thread delivers the callback.
        Runnable myRunnable;
        myRunnable = () -> { Log.i(DB.DBGLEVEL, cmsg); };
        myRunnable.run();
    }


    @Override
    public void delegateReceiveMasterKey(byte key_type, byte[] iv, byte[] telKey) {
        // The received key is stored application-wide before the focus check. A callback that
        // arrives while another window, such as a dialog, holds focus still saves the key, but
        // skips the screen refresh below.
        PhraseLockApplication.SET_TELKEY(telKey, iv);

        if((self.hasWindowFocus() == true))
        {
            Runnable myRunnable;
            myRunnable = () -> {
                String ici = PhraseLockApplication.USB_UUID();
                if(ici != null) {
                    // The connected device's UUID is mapped back to its database index, and that
                    // index's offline flag is cached. The rows and menu built next depend on both
                    // values.
                    connected_usb_oi_pidx = Integer.valueOf(db.read_oi_pidx_by_ltc(ici));
                    hasOffline = db.get_offline_mode(Integer.toString(connected_usb_oi_pidx));
                    // The key, as hex, is written as the USB token key for the connected UUID, with
                    // an empty extra value.
                    AESPlnk.ksWriteUSBTokenKey(self, ici, FC.byteArrayToHexString(telKey), "");
                }
                displayConnectMenu();
                showConnectionState(false);
                buildContentList();
                adapter.notifyDataSetChanged();
                // When the record is still in mode "1", a licence request is sent automatically
                // once the key arrives. The request's reply then drives the pairing and
                // completeInstallation steps in thrd_check_license.
                if(((NSDictionary) usbKeyObj.objectForKey("mode")).objectForKey("_value_").toString().equalsIgnoreCase("1") == true)
                    onLicenseRequest(null);
            };
            myRunnable.run();
        }
    }


    @Override
    public void delegateReceiveUSBMode(byte usbMode) {
        // A new Handler() is bound to the calling thread's Looper. The mode is stored and the list
        // redrawn in a later message on that thread, not inside the callback itself.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                usbCurrentMode = usbMode;
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void delegatePhraseLockDidDisconnect() {
        // Disconnect, error and timeout callbacks are ignored while this window lacks focus, so a
        // screen hidden behind a dialog or another activity does not rebuild its rows.
        if((self.hasWindowFocus() == true)) {
            innerPhraseLockDidDisconnect(false);
        }
    }


    @Override
    public void delegatePhraseLockConnectError() {
        if((self.hasWindowFocus() == true)) {
            innerPhraseLockConnectError(false);
        }
    }


    @Override
    public void delegatePhraseLockConnectTimeOut() {
        if((self.hasWindowFocus())) {
            // A timeout is treated exactly like a connect error: the connection is stopped, the
            // screen is refreshed, and the error alert is shown.
            innerPhraseLockConnectError(false);
        }
    }


    /**
     * The refresh order matters. The menu and indicator reflect the current connection fields,
     * then the adapter is refilled and told to redraw. The same four steps follow a master key in
     * delegateReceiveMasterKey.
     */
    private void innerPhraseLockDidDisconnect(boolean withOOB){
        Runnable myRunnable;
        myRunnable = () -> {
            displayConnectMenu();
            showConnectionState(false);
            buildContentList();
            adapter.notifyDataSetChanged();
        };
        myRunnable.run();
    }


    private void innerPhraseLockConnectError(boolean withOOB){
        // The connection attempt is stopped before the refresh, so the rebuilt rows show the
        // unconnected state. The alert is posted 150 ms later.
        PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
        innerPhraseLockDidDisconnect(withOOB);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PLAlertBuilder builder = new PLAlertBuilder(self);
                builder.setTitle(mTx.item("PHRASE_ATTN", null));
                builder.setMessage(mTx.item("BLE_CONNECT_ERROR", null));
                builder.setPositiveButton("Ok", null);
                Dialog dlgLost = builder.create();
                dlgLost.show();
            }
        }, 150);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Autofill is switched off for the whole window and all its children, which includes the
        // editable key-name row.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        setContentView(R.layout.activity_deviceservicetable);

        db = PhraseLockApplication.getDB();
        mTx = new Translate(this, db);
        setTitle(mTx.item("_PL_USB_SERVICE_", null));
        connected_usb_oi_pidx = -1;
        Intent intent = getIntent();
        // A missing extra yields -1. usbKeyObj is then loaded for index "-1" on the next line.
        usb_oi_pidx = intent.getIntExtra("OI_PIDX", -1);
        // usbKeyObj must be loaded here rather than in onResume, because the mode test below reads
        // it before any list is built.
        usbKeyObj = db.dumpUSBKeyBy_USB_Oi_Pidx(String.valueOf(usb_oi_pidx));
        // backendServer may stay null. buildContentList checks for that before asking it whether
        // sync keys are supported.
        backendServer = BESFactory.getActiveBEServer(self);
        if(backendServer != null)
            backendServer.initWithActiveBEServer(self);
        completeInstallation = false;

        // Mode "1" marks an installation still to be completed. The user is asked, after a 250 ms
        // delay, whether to continue. Continuing stops any current connection and connects to this
        // key; aborting leaves the screen as it is.
        if(((NSDictionary) usbKeyObj.objectForKey("mode")).objectForKey("_value_").toString().equalsIgnoreCase("1"))
        {
            completeInstallation = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new PLAlertBuilder(self).
                            setTitle(mTx.item("PHRASE_LOCK_NAME")).
                            setMessage(mTx.item("INSTALLATION_WILL_COMPLETET")).
                            setNegativeButton(mTx.item("ABORT"), (dialog, which) -> {
                            }).
                            setPositiveButton(mTx.item("CONTINUE"), (dialog, which) -> {
                                // Any open connection is stopped first, so innerOnConnectState can
                                // begin a fresh connection to this record's UUID.
                                PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
                                onConnectState();
                            }).
                            create().show();
                }
            }, 250);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The activity registers itself as a delegate under its class name on every resume, which
        // is how the delegate* callbacks above reach it.
        PhraseLockApplication.APPDELEGATE().ploem.addPLDelegate(this, getLocalClassName());
        mTx.translateRelativeLayout(findViewById(R.id.DEVICESERVICETABLE));

        // A fresh adapter is created on every resume and bound to the list below. Code that runs
        // before the first onResume cannot use adapter.
        adapter = new StandardAdapter(this);
        // connected_usb_oi_pidx and hasOffline are only filled when the app is online and a device
        // UUID is known. Otherwise they keep their previous values, -1 and false at first.
        if(PhraseLockApplication.IS_OFFLINE() == false)
        {
            String ici = PhraseLockApplication.USB_UUID();
            if(ici != null) {
                String oi_pidx = db.read_oi_pidx_by_ltc(ici);
                connected_usb_oi_pidx = Integer.parseInt(oi_pidx);
                hasOffline = db.get_offline_mode(oi_pidx);
            }
        }
        // The current device mode is read directly, so the HID row is right even before
        // delegateReceiveUSBMode fires.
        usbCurrentMode = PhraseLockApplication.APPDELEGATE().ploem.hidMode();
        displayConnectMenu();
        showConnectionState(false);
        listView = findViewById(R.id.main_list);
        listView.setAdapter(adapter);
        buildContentList();
    }


    public void onConnectState() {
        // The stored UUID for this record is its "ltc". When the record has none, nothing happens.
        final String ltc =  db.read_ltc(String.valueOf(usb_oi_pidx));
        if(ltc != null)
            innerOnConnectState(ltc);
    }


    public void innerOnConnectState(final String ltc) {
        // The first branch disconnects. It applies when this record is already the connected one
        // while online, or when no UUID is given. Otherwise a connection is started, but only if
        // verifyHardwareAndPermissions returns true.
        if(
                (PhraseLockApplication.IS_OFFLINE() == false &&
                        usb_oi_pidx == connected_usb_oi_pidx) ||
                        ltc == null)
        {
            PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
            innerPhraseLockDidDisconnect(false);
        }
        else if(verifyHardwareAndPermissions() == true)
        {
            PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<byte[]> uuidList = new ArrayList<byte[]>();
                    // UUID.fromString requires the stored ltc in standard hyphenated UUID form and
                    // throws otherwise. The UUID is then packed into a 128-bit byte array, the
                    // single entry of the scan list.
                    uuidList.add(FC.UUID_128_ToByteArray(UUID.fromString(ltc)));
                    showConnectionState(true);
                    PhraseLockApplication.APPDELEGATE().ploem.startPhraseLockConnection(self, uuidList, false);
                }
            }, 250);
        }
    }


    /**
     * The list is rebuilt from scratch on every call: focus is cleared, all rows are dropped, and
     * the record is re-read. The six basic rows are always added when the record exists. With no
     * record, or with usb_oi_pidx below zero, the list stays empty.
     */
    void buildContentList() {
        clearCurrentFocus(this);
        adapter.clear();

        if(usb_oi_pidx > -1) {
            usbKeyObj = db.dumpUSBKeyBy_USB_Oi_Pidx(String.valueOf(usb_oi_pidx));
            if(usbKeyObj != null && usbKeyObj.size() > 0) {
                // The name and the serial number come from the nested dictionaries. These casts
                // assume the record has "myname" and "sno" entries.
                String usbKeyName = ((NSDictionary) usbKeyObj.objectForKey("myname")).objectForKey("_value_").toString();
                String usbSNo = ((NSDictionary) usbKeyObj.objectForKey("sno")).objectForKey("_value_").toString();

                adapter.add(new ListItem<>(null, null, 0, mTx.item("_PL_EDIT_USB_TITLE_"), null, ListItem.ROW_TYPE_GROUP_TITLE));
                adapter.add(new ListItem<>(null, usb_oi_pidx, -1, usbKeyName, null, SetupUSBDevice.SETUP_USB_DEVICE_TITLE));
                adapter.add(new ListItem<>(null, usb_oi_pidx, -1, mTx.item("_USB_DEV_SERIAL_NO_"), usbSNo, SetupUSBDevice.SETUP_USB_DEVICE_INFO));
                adapter.add(new ListItem<>(null, usb_oi_pidx, -1, mTx.item("CHECK_LICENSE_BTN"), usbSNo, SetupUSBDevice.SETUP_USB_LICENSE_RQT));
                adapter.add(new ListItem<>(null, usb_oi_pidx, -1, mTx.item("CHECK_MAIN_INST_BTN"), usbSNo, SetupUSBDevice.SETUP_USB_MAININST_RQT));
                adapter.add(new ListItem<>(null, usb_oi_pidx, -1, null, null, SetupUSBDevice.SETUP_USB_PAUSE));
                // The HID mode row appears only when the app is online, phraselock_v01 is false,
                // and the connected device's UUID matches this record's ltc, compared
                // case-insensitively.
                if(PhraseLockApplication.IS_OFFLINE() == false && PhraseLockApplication.APPDELEGATE().ploem.phraselock_v01() == false) {
                    String ltc = PhraseLockApplication.USB_UUID();
                    if(ltc != null) {
                        if(ltc.equalsIgnoreCase(DB.getDictStringValue(((NSDictionary) usbKeyObj.objectForKey("ltc")), "_value_")) == true)
                            adapter.add(new ListItem<>(null, usb_oi_pidx, -1, null, null, SetupUSBDevice.SETUP_HID_MODE));
                    }
                }
                // The second block needs three things: online, this record connected, and a stored
                // tier from 1 to 4. For example, with tier 3, the HID row present and the backend
                // supporting sync keys, the list has 6 + 1 + 5 + 2 + 3 = 17 rows. With tier 0 or 5
                // it stops at 7.
                int ctier = db.read_usb_key_tier(String.valueOf(usb_oi_pidx));
                if(PhraseLockApplication.IS_OFFLINE() == false &&
                        usb_oi_pidx == connected_usb_oi_pidx && ctier > 0 && ctier <= 4) {
                    adapter.add(new ListItem<>(null, null, 0, mTx.item("_ENCRYPTION_"), null, ListItem.ROW_TYPE_GROUP_TITLE));
                    adapter.add(new ListItem<>(null, usb_oi_pidx, -1, usbKeyName, usbSNo, SetupUSBDevice.SEC_USB_ENCRYPTION));
                    adapter.add(new ListItem<>(null, null, 0, mTx.item("_OFFLINE_"), null, ListItem.ROW_TYPE_GROUP_TITLE));
                    adapter.add(new ListItem<>(null, usb_oi_pidx, -1, usbKeyName, usbSNo, SetupUSBDevice.AFC_OFFLINE));
                    adapter.add(new ListItem<>(null, usb_oi_pidx, -1, usbKeyName, usbSNo, SetupUSBDevice.HASH_COMPAT));
                    // The sync-key section depends on the backend server; with none active
                    // (backendServer null) it is left out.
                    if(backendServer != null && backendServer.supportsPLSKEY() == true) {
                        adapter.add(new ListItem<>(null, null, 0, mTx.item("_PL_EDIT_SYNCKEY_TITLE_"), null, ListItem.ROW_TYPE_GROUP_TITLE));
                        adapter.add(new ListItem<>(null, usb_oi_pidx, -1, usbKeyName, usbSNo, SetupUSBDevice.SETUP_USB_DEVICE_SYNC_KEY));
                    }
                    adapter.add(new ListItem<>(null, null, 0, mTx.item("_PL_CUSTOMER_ID_TITLE_"), null, ListItem.ROW_TYPE_GROUP_TITLE));
                    adapter.add(new ListItem<>(null, usb_oi_pidx, -1, mTx.item("READ_CUST_ID_BTN"), usbSNo, SetupUSBDevice.SETUP_CUSTOMER_ID));
                    adapter.add(new ListItem<>(null, null, -1, "  ", null, ListItem.ROW_TYPE_GROUP_TITLE));
                    // Single-choice mode is set only when the licensed block is shown. It stays
                    // set on later rebuilds, since nothing here resets it.
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                }
            }
        }
    }


    /**
     * When this record is the connected one and the app is online, connect_wire is visible and
     * disconnect_wire hidden. In every other case the reverse holds. Both items lead to
     * onConnectState, which toggles the connection.
     */
    protected void displayConnectMenu() {
        if(connectBBI != null && disconnectBBI != null) {
            if (usb_oi_pidx == connected_usb_oi_pidx && PhraseLockApplication.IS_OFFLINE() == false) {
                connectBBI.setVisible(true);
                disconnectBBI.setVisible(false);
            } else {
                connectBBI.setVisible(false);
                disconnectBBI.setVisible(true);
            }
        }
    }


    /**
     * The indicator is hidden rather than removed, so the header keeps its layout.
     */
    protected void showConnectionState(boolean on) {
        if(indConnecting != null) {
            if (on == true)
                indConnecting.setVisibility(View.VISIBLE);
            else
                indConnecting.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mMenu = menu;
        // The menu items are looked up right after inflation and their visibility applied at once,
        // so the menu matches a connection state known before the menu existed.
        getMenuInflater().inflate(R.menu.menu_devservice, mMenu);
        disconnectBBI = mMenu.findItem(R.id.disconnect_wire);
        connectBBI = mMenu.findItem(R.id.connect_wire);
        displayConnectMenu();
        showConnectionState(false);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Connect and disconnect share one handler, because innerOnConnectState decides from the
        // current fields which way to go.
        if(id == R.id.connect_wire || id == R.id.disconnect_wire) {
            onConnectState();
        }
        else if(id == R.id.trash_delete)
        {
            // Trashing needs three positive answers in a row: run trashing, go ahead without a
            // backup, then trash now. Any negative button ends the chain without a request.
            PLAlertBuilder builder = new PLAlertBuilder(self);
            builder.setMessage(mTx.item("EDT_RUN_TRASHING", null))
                    .setTitle(mTx.item("PHRASE_ATTN", null))
                    .setNegativeButton(mTx.item("RUN_TRASHING_NO", null), null)
                    .setPositiveButton(mTx.item("RUN_TRASHING_YES", null), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                PLAlertBuilder builder = new PLAlertBuilder(self);
                                builder.setMessage(mTx.item("EDT_TRASH_WANT_BACKUP", null))
                                        .setTitle(mTx.item("PHRASE_ATTN", null))
                                        .setNegativeButton(mTx.item("RUN_TRASH_BACKUP_ABORT", null), null)
                                        .setPositiveButton(mTx.item("RUN_TRASH_NO_BACKUP", null), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                if(which == DialogInterface.BUTTON_POSITIVE) {
                                                    PLAlertBuilder builder = new PLAlertBuilder(self);
                                                    builder.setMessage(mTx.item("EDT_TRASH_NOW", null))
                                                            .setTitle(mTx.item("PHRASE_ATTN", null))
                                                            .setNegativeButton(mTx.item("RUN_TRACH_NO", null), null)
                                                            .setPositiveButton(mTx.item("RUN_TRASH_YES", null), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    if(which == DialogInterface.BUTTON_POSITIVE) {
                                                                        remove_USB_Key();
                                                                    }
                                                                }
                                                            }).create().show();
                                                }
                                            }
                                        }).create().show();
                            }
                        }
                    })
                    .create().show();
        }

        // Every item, including handled ones, is also passed to the superclass, and its return
        // value is returned.
        return super.onOptionsItemSelected(item);
    }


    void remove_USB_Key() {
        // The record index is read from usbKeyObj, not from usb_oi_pidx, and sent as
        // "IPX-USB-OI-PIDX". The reply is posted to async_freeUSBKeyRequest on this thread's
        // Looper.
        final String oi_pidx = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("oi_pidx"), "_value_");
        AsyncRQT rqt = new AsyncRQT();
        rqt.initRQT(this, "_FREE_USBKEY_", new IAsyncCB() {
            @Override
            public void asyncReply(String rqtCommand, byte[] buf) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        async_freeUSBKeyRequest(rqtCommand, buf);
                    }
                });
            }
        });

        rqt.setParam(oi_pidx, "IPX-USB-OI-PIDX");
        rqt.execute(new String [] {""});
    }


    /**
     * The main-device request sends the serial number looked up by record index. It is sent only
     * when both the index and the serial are found.
     */
    void set_main_device_USB_Key() {
        final String oi_pidx = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("oi_pidx"), "_value_");
        if(oi_pidx != null) {
            final String sno = db.read_usb_sno_by_oi_pidx(oi_pidx);
            if (sno != null) {
                AsyncRQT rqt = new AsyncRQT();
                rqt.initRQT(this, "_SET_MAIN_DEVICE_", new IAsyncCB() {
                    @Override
                    public void asyncReply(String rqtCommand, byte[] buf) {
                        // The reply to the set request is ignored, so no dialog or list refresh
                        // follows it.
                        return;
                    }
                });
                rqt.setParam(sno, "IPX-USB-SNO");
                rqt.execute(new String[]{""});
            }
        }
    }


    void unset_main_device_USB_Key() {
        final String oi_pidx = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("oi_pidx"), "_value_");
        if(oi_pidx != null) {
            final String sno = db.read_usb_sno_by_oi_pidx(oi_pidx);
            if (sno != null) {
                AsyncRQT rqt = new AsyncRQT();
                rqt.initRQT(this, "_UNSET_MAIN_DEVICE_", new IAsyncCB() {
                    @Override
                    public void asyncReply(String rqtCommand, byte[] buf) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // For the unset request, the reply only triggers stopIdleAbortDlg,
                                // posted on the main Handler.
                                stopIdleAbortDlg();
                            }
                        });
                    }
                });
                rqt.setParam(sno, "IPX-USB-SNO");
                rqt.execute(new String [] {""});
            }
        }
    }


    /**
     * A highlight is shown on press, and the background is restored on release, where the action
     * is also dispatched by view id. Any other action, such as a cancel or a move, only restores
     * the background. Every event is consumed by returning true.
     */
    private final class CellTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            // Rows with id 0, such as headers, info rows and rows disabled by no connection, are
            // never highlighted or dispatched.
            if(id > 0) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(adapter.getContext().getColor(R.color.pl_rowselect));
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(adapter.getContext().getColor(R.color.pl_white));
                    // Only the sync-key, encryption, pause and HID rows carry matching ids. Button
                    // rows handle their own clicks through the View-taking request methods.
                    if(id == SetupUSBDevice.SETUP_USB_DEVICE_SYNC_KEY)
                        onAllowSKeySetup();
                    else if(id == SetupUSBDevice.SEC_USB_ENCRYPTION)
                        onAllowUSBKeyEncryption();
                    else if(id == SetupUSBDevice.SETUP_USB_PAUSE)
                    {
                        // The pause flag is flipped in the database, and the redraw re-reads it in
                        // getView to show or hide the check mark.
                        if(db.get_ignore_mode(usb_oi_pidx) == true)
                            db.set_ignore_mode(usb_oi_pidx, false);
                        else
                            db.set_ignore_mode(usb_oi_pidx, true);
                        adapter.notifyDataSetChanged();
                    }
                    else if(id == SetupUSBDevice.SETUP_HID_MODE)
                    {
                        // Only the values 3 and 2 swap, 3 to 2 and 2 to 3; any other mode sends
                        // nothing. The row text changes once usbCurrentMode is updated, which
                        // delegateReceiveUSBMode does.
                        if(usbCurrentMode == 3)
                            PhraseLockApplication.APPDELEGATE().ploem.setUSBMode(2);
                        else if(usbCurrentMode == 2)
                            PhraseLockApplication.APPDELEGATE().ploem.setUSBMode(3);
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    v.setBackgroundColor(adapter.getContext().getColor(R.color.pl_white));
            }
            // Returning true consumes the events, so list-level item clicks do not fire for these
            // rows.
            return true;
        }
    }


    /**
     * Each recognised row type inflates a new view on every call, without reusing convertView, and
     * gets its texts from master.mTx. Several branches use the same fields as the activity,
     * because connected and offline state change what a row offers.
     */
    public class StandardAdapter extends ArrayAdapter<ListItem> {

        DeviceServiceTable master;
        CellTouchListener mCellTouchListener = null;

        public StandardAdapter(Context context) {
            super(context, 0);
            // The adapter can only be built with a DeviceServiceTable as its context; any other
            // context fails this cast.
            master = (DeviceServiceTable)context;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View dataView;

            ListItem lItem = getItem(position);

            if (lItem.row_type == ListItem.ROW_TYPE_GROUP_TITLE)
            {
                dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_groupheader_idle, parent, false);
                TextView tView = dataView.findViewById(R.id.cellTitle);
                dataView.setId(0);
                tView.setText(master.mTx.item(lItem.title, null).toUpperCase());
                // Each header rebuild re-points the activity's indicator at this header's progress
                // bar and hides it.
                indConnecting = dataView.findViewById(R.id.connect_progress);
                indConnecting.setVisibility(View.INVISIBLE);
            }
            else if(lItem.row_type == SetupUSBDevice.SETUP_USB_DEVICE_TITLE) {
                dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_single_center_edit, parent, false);
                // The row and its EditText carry the record index as their id. editorEvent reads
                // that id to know which record's name to update.
                dataView.setId(lItem.oi_pidx);
                EditText tView = dataView.findViewById(R.id.cellTitle);
                tView.setTextColor(getContext().getColor(R.color.pl_blue));
                tView.setText(lItem.title);
                tView.setId(lItem.oi_pidx);
                tView.setEnabled(true);
                tView.setFocusable(true);
                tView.setFocusableInTouchMode(true);
                // The no-suggestions flag is ORed onto the input type, and IME_ACTION_DONE is the
                // action that editorEvent handles to save the name.
                tView.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                tView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                tView.setOnEditorActionListener(editorEvent);
            }
            else if(lItem.row_type == SetupUSBDevice.SETUP_USB_DEVICE_INFO) {
                dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_double_left, parent, false);
                dataView.setId(0);
                TextView tView = dataView.findViewById(R.id.cellTitle);
                tView.setText(lItem.title);
                tView = dataView.findViewById(R.id.cellSubTitle);
                tView.setTextColor(getContext().getColor(R.color.pl_blue));
                tView.setText(lItem.subTitle);
                dataView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
            }
            else if(lItem.row_type == SetupUSBDevice.SETUP_USB_LICENSE_RQT) {
                // When the app is offline, or another device or none is connected, the row becomes
                // a gray, untappable cell with id 0 and a red notice. Otherwise it becomes the
                // layout holding the request button.
                if(PhraseLockApplication.IS_OFFLINE() == true || usb_oi_pidx != connected_usb_oi_pidx) {
                    dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                    dataView.setId(0);
                    ImageView iView = dataView.findViewById(R.id.cellImage);
                    TextView tView = dataView.findViewById(R.id.cellTitle);
                    TextView stView = dataView.findViewById(R.id.cellSubTitle);
                    tView.setTextColor(getContext().getColor(R.color.pl_gray));
                    stView.setTextColor(getContext().getColor(R.color.pl_red));
                    iView.setImageResource(R.drawable.blank_row_img);
                    // The image is shrunk to 1×1 px, so the blank placeholder takes no visible
                    // room in the shared cell_setup layout.
                    iView.getLayoutParams().width = 1;
                    iView.getLayoutParams().height = 1;
                    tView.setText(lItem.title);
                    stView.setText(master.mTx.item("_NO_USBKEY_CONNECTED_", null));
                    dataView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
                else {
                    dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_devservice_license_rqt, parent, false);
                    Button btnSyncLData = dataView.findViewById(R.id.syncLData);
                    btnSyncLData.setText(lItem.title);
                    dataView.setId(0);
                }
            }
            else if(lItem.row_type == SetupUSBDevice.SETUP_USB_MAININST_RQT) {
                if(PhraseLockApplication.IS_OFFLINE() == true || usb_oi_pidx != connected_usb_oi_pidx) {
                    dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                    dataView.setId(0);
                    ImageView iView = dataView.findViewById(R.id.cellImage);
                    TextView tView = dataView.findViewById(R.id.cellTitle);
                    TextView stView = dataView.findViewById(R.id.cellSubTitle);
                    tView.setTextColor(getContext().getColor(R.color.pl_gray));
                    stView.setTextColor(getContext().getColor(R.color.pl_red));
                    iView.setImageResource(R.drawable.blank_row_img);
                    iView.getLayoutParams().width = 1;
                    iView.getLayoutParams().height = 1;
                    tView.setText(lItem.title);
                    stView.setText(master.mTx.item("_NO_USBKEY_CONNECTED_", null));
                    dataView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
                else {
                    dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_devservice_maininst_rqt, parent, false);
                    Button btnSyncLData = dataView.findViewById(R.id.syncLData);
                    btnSyncLData.setText(lItem.title);
                    dataView.setId(0);
                }
            }
            else if(lItem.row_type == SetupUSBDevice.SETUP_USB_PAUSE) {
                dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                // The id is set to the pause code so CellTouchListener toggles the flag; the check
                // mark mirrors the stored ignore mode.
                dataView.setId(SetupUSBDevice.SETUP_USB_PAUSE);
                ImageView iView = dataView.findViewById(R.id.cellImage);
                TextView tView = dataView.findViewById(R.id.cellTitle);
                TextView stView = dataView.findViewById(R.id.cellSubTitle);
                iView.setImageResource(R.drawable.blank_row_img);
                iView.getLayoutParams().width = 1;
                iView.getLayoutParams().height = 1;
                tView.setText(master.mTx.item("_PAUSE_USB_KEY", null));
                stView.setText(master.mTx.item("_PAUSE_USB_KEY_SUB", null));
                dataView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                if(db.get_ignore_mode(usb_oi_pidx) == false)
                    dataView.findViewById(R.id.cellCheck).setVisibility(View.INVISIBLE);
                else
                    dataView.findViewById(R.id.cellCheck).setVisibility(View.VISIBLE);
            }
            else if(lItem.row_type == SetupUSBDevice.SETUP_HID_MODE) {
                dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                dataView.setId(SetupUSBDevice.SETUP_HID_MODE);
                ImageView iView = dataView.findViewById(R.id.cellImage);
                TextView tView = dataView.findViewById(R.id.cellTitle);
                TextView stView = dataView.findViewById(R.id.cellSubTitle);
                iView.setImageResource(R.drawable.blank_row_img);
                iView.getLayoutParams().width = 1;
                iView.getLayoutParams().height = 1;
                // Text is shown only for modes 2 and 3, chosen by translation key. For any other
                // mode a single space is set, which keeps the row's height.
                if(usbCurrentMode == 2)
                    tView.setText(master.mTx.item("_USB_MODE_CTAP2_"));
                else if(usbCurrentMode == 3)
                    tView.setText(master.mTx.item("_USB_MODE_KEYBOARD_CTAP2_"));
                else
                    tView.setText(" ");
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tView.getLayoutParams();
                // The top margin is 16 dp converted to pixels, so 2.75 gives 44 px.
                params.setMargins(0,(int) (master.getResources().getDisplayMetrics().density * 16),0,0);
                tView.setLayoutParams(params);
                stView.setText(null);
                dataView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
            }
            else if(lItem.row_type == SetupUSBDevice.SETUP_CUSTOMER_ID) {
                if(PhraseLockApplication.IS_OFFLINE() == true || usb_oi_pidx != connected_usb_oi_pidx) {
                    dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                    dataView.setId(0);
                    ImageView iView = dataView.findViewById(R.id.cellImage);
                    TextView tView = dataView.findViewById(R.id.cellTitle);
                    TextView stView = dataView.findViewById(R.id.cellSubTitle);
                    tView.setTextColor(getContext().getColor(R.color.pl_gray));
                    stView.setTextColor(getContext().getColor(R.color.pl_red));
                    iView.setImageResource(R.drawable.blank_row_img);
                    iView.getLayoutParams().width = 1;
                    iView.getLayoutParams().height = 1;
                    tView.setText(lItem.title);
                    stView.setText(master.mTx.item("_NO_USBKEY_CONNECTED_", null));
                    dataView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
                else {
                    dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_customer_id_rqt, parent, false);
                    Button btnSyncLData = dataView.findViewById(R.id.requestCustID);
                    btnSyncLData.setText(lItem.title);
                    dataView.setId(0);
                }
            }
            else if(lItem.row_type == SetupUSBDevice.SEC_USB_ENCRYPTION) {
                dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                dataView.setId(SetupUSBDevice.SEC_USB_ENCRYPTION);
                ImageView iView = dataView.findViewById(R.id.cellImage);
                TextView tView = dataView.findViewById(R.id.cellTitle);
                tView.setText(master.mTx.item("_ENCRYPT_", null));
                TextView stView = dataView.findViewById(R.id.cellSubTitle);
                iView.setImageResource(R.drawable.usb_key);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tView.getLayoutParams();
                params.setMargins(0,(int) (master.getResources().getDisplayMetrics().density * 16),0,0);
                tView.setLayoutParams(params);
                stView.setText(null);
                dataView.findViewById(R.id.cellChevron).setVisibility(View.VISIBLE);
            }
            else if(lItem.row_type == SetupUSBDevice.AFC_OFFLINE) {
                dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_switch, parent, false);
                dataView.setId(0);
                ImageView iView = dataView.findViewById(R.id.cellImage);
                TextView tView = dataView.findViewById(R.id.cellTitle);
                TextView stView = dataView.findViewById(R.id.cellSubTitle);
                Switch swc = dataView.findViewById(R.id.cellSwitch);
                tView.setText(master.mTx.item("_SETUP_OFFLINE_", null));
                // hasOffline holds the connected record's flag, set in onResume or
                // delegateReceiveMasterKey, and onToggleOffline updates it after each change.
                if(hasOffline == true)
                    swc.setChecked(true);
                else
                    swc.setChecked(false);

                iView.setImageResource(R.drawable.offline);
                stView.setText(master.mTx.item("_OFFLINE_EXPLAIN_", null));
                swc.setVisibility(View.VISIBLE);
                // The listener is attached after setChecked on a freshly inflated switch, so
                // drawing the row does not call onToggleOffline.
                swc.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onToggleOffline(isChecked);
                    }
                });
            }
            else if(lItem.row_type == SetupUSBDevice.HASH_COMPAT) {
                dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_switch, parent, false);
                dataView.setId(0);
                ImageView iView = dataView.findViewById(R.id.cellImage);
                TextView tView = dataView.findViewById(R.id.cellTitle);
                TextView stView = dataView.findViewById(R.id.cellSubTitle);
                Switch swc = dataView.findViewById(R.id.cellSwitch);
                tView.setText(master.mTx.item("_SETUP_HASH_COMPAT_", null));
                // The switch shows the stored permit flag, re-read on every redraw.
                if(db.get_permitKeyHash_mode(String.valueOf(usb_oi_pidx)) == true)
                    swc.setChecked(true);
                else
                    swc.setChecked(false);
                swc.setVisibility(View.VISIBLE);
                iView.setImageResource(R.drawable.pincode);
                tView.setTextColor(getContext().getColor(R.color.pl_black));
                stView.setTextColor(getContext().getColor(R.color.pl_blue));
                stView.setText(master.mTx.item("_HASH_COMPAT_EXPLAIN_"));
                swc.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onTogglePermitKeyHash(isChecked);
                    }
                });
            }
            else if(lItem.row_type == SetupUSBDevice.SETUP_USB_DEVICE_SYNC_KEY) {
                dataView = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                ImageView iView = dataView.findViewById(R.id.cellImage);
                TextView tView = dataView.findViewById(R.id.cellTitle);
                TextView stView = dataView.findViewById(R.id.cellSubTitle);
                // When offline or not connected, the sync row gets id 0 and a red notice, so taps
                // do nothing. Otherwise it takes the sync-key id, which opens the owner check in
                // onAllowSKeySetup.
                if(PhraseLockApplication.IS_OFFLINE() == true || usb_oi_pidx != connected_usb_oi_pidx) {
                    dataView.setId(0);
                    tView.setTextColor(getContext().getColor(R.color.pl_gray));
                    stView.setTextColor(getContext().getColor(R.color.pl_red));
                    iView.setImageResource(R.drawable.blank_row_img);
                    iView.getLayoutParams().width = 1;
                    iView.getLayoutParams().height = 1;
                    tView.setText(master.mTx.item("_PL_SKEY_MANAGEMENT", null));
                    stView.setText(master.mTx.item("_NO_USBKEY_CONNECTED_", null));
                    dataView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
                else {
                    dataView.setId(SetupUSBDevice.SETUP_USB_DEVICE_SYNC_KEY);
                    stView.setTextColor(getContext().getColor(R.color.pl_blue));
                    iView.setImageResource(R.drawable.sync);
                    tView.setText(master.mTx.item("_PL_SKEY_MANAGEMENT", null));
                    stView.setText(master.mTx.item("_PL_SKEY_MANAGEMENT_SUB", null) + " " + lItem.title);
                    dataView.findViewById(R.id.cellChevron).setVisibility(View.VISIBLE);
                }

            }
            else
                dataView = convertView;

            // One touch listener is created lazily and shared by all rows the adapter draws.
            if(mCellTouchListener == null)
                mCellTouchListener = new CellTouchListener();
            dataView.setOnTouchListener(mCellTouchListener);

            return dataView;
        }

    }


    /**
     * The stored flag is re-read, and the work runs only when the requested state differs from it.
     * Both directions reset the stored "okey" and "mkey" values to "---", write the flag, refresh
     * hasOffline, and set every phrase of this record to the same offline state.
     */
    public void onToggleOffline(boolean newStatus) {
        final String oi_pidx = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("oi_pidx"), "_value_");
        if(newStatus != (hasOffline = db.get_offline_mode(oi_pidx))) {
            if (newStatus == true) {
                // Enabling asks the device for its master key. delegateReceiveMasterKey is the
                // callback in this class that stores a received key as the USB token key.
                PhraseLockApplication.APPDELEGATE().ploem.getMasterKey();
                db.update_usb_okey_4_usb_oi_pidx(oi_pidx, "---");
                db.update_usb_mkey_4_usb_oi_pidx(oi_pidx, "---");
                db.set_offline_mode(oi_pidx, true);
                hasOffline = db.get_offline_mode(oi_pidx);
                db.set_all_phrase_offline_state(oi_pidx, true);
            } else{
                // Disabling deletes the token key kept for the connected device's UUID, when one
                // is known.
                String usbUUID = PhraseLockApplication.USB_UUID();
                if(usbUUID != null)
                    AESPlnk.ksDeleteUSBTokenKey(this, usbUUID);
                db.update_usb_okey_4_usb_oi_pidx(oi_pidx, "---");
                db.update_usb_mkey_4_usb_oi_pidx(oi_pidx, "---");
                db.set_offline_mode(oi_pidx, false);
                hasOffline = db.get_offline_mode(oi_pidx);
                db.set_all_phrase_offline_state(oi_pidx, false);
            }
        }
    }


    /**
     * The stored flag is read and its inverse is written. Each switch change flips the database
     * value once.
     */
    public void onTogglePermitKeyHash(boolean newStatus) {
        final String oi_pidx = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("oi_pidx"), "_value_");
        Boolean orgStatus = db.get_permitKeyHash_mode(oi_pidx);
        db.set_permitKeyHash_mode(oi_pidx, ! orgStatus);
    }


    /**
     * A PIN prompt decodes a received sync key. On success the key is marked for upload and saved
     * for the given record with the telkey. A PIN shorter than 4 characters closes the dialog and
     * does nothing.
     */
    private void enterPrivateSKeyPin(String ukoi_pidx, String eskey) {
        View layout = LayoutInflater.from(this).inflate(R.layout.prompt_pincode, null);
        final PLAlertBuilder builder;
        builder = new PLAlertBuilder(this);
        TextView tView = layout.findViewById(R.id.dlgTitle);
        tView.setText(mTx.item("PHRASE_LOCK_NAME", null));
        tView = layout.findViewById(R.id.dlgMessageView);
        tView.setText(mTx.item("ENTER_PRIVATE_SOURCE_PIN", null));

        final EditText userInput = layout.findViewById(R.id.dlgUserInput);
        userInput.setHint(mTx.item("CURRENT_PIN_CODE", null));

        builder.setView(layout)
                .setPositiveButton(mTx.item("CONTINUE", null), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String pin_code = userInput.getText().toString();
                        if(pin_code != null && pin_code.length() >= 4){
                            // A null result stands for a failed decode, taken as a wrong PIN. The
                            // error alert is posted 250 ms later, after the PIN dialog has closed.
                            DDXMLElement nSKey = SKeyX.makeSKeyFromB64JSONImport(eskey, pin_code);
                            if(nSKey != null){
                                SKeyX.setUpload(nSKey, true);
                                SKeyX.saveSKey_by_usb_oi_pidx(PhraseLockApplication.TELKEY_NO_IV(), nSKey, ukoi_pidx);
                            }
                            else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PLAlertBuilder builder = new PLAlertBuilder(self);
                                        builder.setTitle(mTx.item("PHRASE_LOCK_NAME", null));
                                        builder.setMessage(mTx.item("WRONG_EXT_PIN_CODE", null));
                                        builder.setPositiveButton("Ok", null);
                                        Dialog dlgAttn = builder.create();
                                        dlgAttn.show();
                                    }
                                }, 250);
                            }
                        }
                    }
                })
                .setNegativeButton(mTx.item("ABORT", null), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        Dialog dlgInputPin = builder.create();
        dlgInputPin.show();

        // Focus and the soft keyboard are requested 250 ms after show, on the input view's own
        // queue, so the field exists in the shown dialog.
        userInput.setFocusableInTouchMode(true);
        userInput.setFocusable(true);
        userInput.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                userInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userInput, 0);
            }
        }, 250);
    }


    /**
     * The work is posted to the focused view's queue. It hides the keyboard twice, once with
     * HIDE_NOT_ALWAYS and once with no flags, then clears window focus. An EditText is made
     * unfocusable until getView builds its row again.
     */
    public void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final View view = getCurrentFocus();
        if(view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);


                    if (getWindow().getCurrentFocus() != null)
                        getWindow().getCurrentFocus().clearFocus();

                    if (view instanceof EditText) {
                        EditText tView = (EditText) view;
                        tView.setFocusable(false);
                        tView.setFocusableInTouchMode(false);
                    }
                }
            });
        }
    }


    /**
     * NEXT is left to the system by returning false. DONE hides the keyboard, saves a non-empty
     * name under the EditText's id, which is the record index, and redraws. Empty text leaves the
     * stored name unchanged, though the list still redraws.
     */
    TextView.OnEditorActionListener editorEvent = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            int id = v.getId();
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                return false;
            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                EditText tv = (EditText) v;
                if(tv.getText().toString().length() > 0) {
                    db.update_myname(String.valueOf(id), tv.getText().toString());
                    buildContentList();
                }
                adapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }
    };


    /**
     * The serial number is sent as a "License-Request" check. The View argument is unused here,
     * and delegateReceiveMasterKey calls this method with null.
     */
    public void onLicenseRequest(View view) {
        String sno = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("sno"), "_value_");

        AsyncRQT rqt = new AsyncRQT();
        rqt.runCheckSystemRequest(this, "License-Request", sno, new IAsyncCB() {
            @Override
            public void asyncReply(String rqtCommand, byte[] buf) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        thrd_check_license(rqtCommand, buf);
                    }
                });
            }
        });
    }


    public void onCheckMainInstallationRequest(View view) {
        String sno = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("sno"), "_value_");

        AsyncRQT rqt = new AsyncRQT();
        rqt.runCheckSystemRequest(this, "Main-Installation", sno, new IAsyncCB() {
            @Override
            public void asyncReply(String rqtCommand, byte[] buf) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        async_mainInstallation(rqtCommand, buf);
                    }
                });
            }
        });
    }


    /**
     * The owner check reply opens DBPWD with USB_OI_PIDX only when "_phpres" holds an
     * allowkeychange value of true. A false value shows the denied alert. A null reply, or one
     * with no "_phpres", shows nothing.
     */
    public void onAllowUSBKeyEncryption() {
        String sno = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("sno"), "_value_");
        AsyncRQT rqt = new AsyncRQT();
        rqt.runCheckSystemRequest(this, "Verify Owner for setup main key", sno, new IAsyncCB() {
            @Override
            public void asyncReply(String rqtCommand, byte[] buf) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(buf != null) {
                            NSDictionary reqResObj = DB.makeComplexDictionary(new String(buf));
                            if (reqResObj != null) {
                                NSDictionary phpres = (NSDictionary) reqResObj.objectForKey("_phpres");
                                if (phpres != null) {
                                    NSDictionary allow = (NSDictionary) phpres.objectForKey("allowkeychange");
                                    if (DB.getDictBoolValue(allow, "_value_") == true) {
                                        Intent intent = new Intent(self, DBPWD.class);
                                        intent.putExtra("USB_OI_PIDX", usb_oi_pidx);
                                        startActivity(intent);
                                    }
                                    else {
                                        PLAlertBuilder builder = new PLAlertBuilder(self);
                                        builder.setTitle(mTx.item("PHRASE_LOCK_NAME"));
                                        builder.setMessage(mTx.item("ASSIGN_MKEY_DENIED"));
                                        builder.setNegativeButton("Ok", null);
                                        Dialog dlgAllowKeyChange = builder.create();
                                        dlgAllowKeyChange.show();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * The same owner check as for encryption is sent. When change is allowed, SyncKey starts
     * without extras; otherwise the sync-key denial is shown.
     */
    public void onAllowSKeySetup() {
        String sno = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("sno"), "_value_");
        AsyncRQT rqt = new AsyncRQT();
        rqt.runCheckSystemRequest(this, "Verify Owner for setup main key", sno, new IAsyncCB() {
            @Override
            public void asyncReply(String rqtCommand, byte[] buf) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(buf != null) {
                            NSDictionary reqResObj = DB.makeComplexDictionary(new String(buf));
                            if (reqResObj != null) {
                                NSDictionary phpres = (NSDictionary) reqResObj.objectForKey("_phpres");
                                if (phpres != null) {
                                    NSDictionary allow = (NSDictionary) phpres.objectForKey("allowkeychange");
                                    if (DB.getDictBoolValue(allow, "_value_") == true) {
                                        Intent intent = new Intent(self, SyncKey.class);
                                        startActivity(intent);
                                    }
                                    else {
                                        PLAlertBuilder builder = new PLAlertBuilder(self);
                                        builder.setMessage(mTx.item("ASSIGN_SKEY_DENIED"))
                                                .setTitle(mTx.item("PHRASE_LOCK_NAME"))
                                                .setNegativeButton("Ok", null)
                                                .create().show();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * The serial number is sent as a "Customer ID" check. The reply is handled by
     * async_custIdRequest on this thread's Looper.
     */
    public void onCustomerIDRequest(View view) {
        String sno = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("sno"), "_value_");

        AsyncRQT rqt = new AsyncRQT();
        rqt.runCheckSystemRequest(this, "Customer ID", sno, new IAsyncCB() {
            @Override
            public void asyncReply(String rqtCommand, byte[] buf) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        async_custIdRequest(rqtCommand, buf);
                    }
                });
            }
        });
    }


    /**
     * Only a "cres" value of 1 deletes anything. With any other value the list is just rebuilt for
     * the record as it stands.
     */
    private void async_freeUSBKeyRequest(String rqtCommand, byte[] buf) {
        if(buf != null) {
            NSDictionary reqResObj = DB.makeComplexDictionary(new String(buf));
            if (reqResObj != null) {
                NSDictionary phpres = (NSDictionary)reqResObj.objectForKey("_phpres");
                if(phpres != null) {
                    String restype = phpres.objectForKey("restype").toString();
                    NSDictionary cres = (NSDictionary) phpres.objectForKey("cres");
                    if(DB.getDictIntValue(cres,"_value_") == 1) {
                        final String oi_pidx = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("oi_pidx"), "_value_");
                        // The serial must be read before the key record is deleted, because the
                        // serial is looked up from that record and is needed to delete the clink
                        // entries afterwards.
                        final String sno = db.read_usb_sno_by_oi_pidx(oi_pidx);
                        db.delete_phrase_by_usb_oi_pidx(oi_pidx);
                        db.delete_usbkey_by_oi_pidx(oi_pidx);
                        db.delete_clink_by_usb_sno(sno);
                        finish();
                        // usb_oi_pidx is reset only once the key is released, so buildContentList
                        // then shows an empty list. A negative index skips every row.
                        usb_oi_pidx = -1;
                    }
                    buildContentList();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Two things happen on a licence reply. First, a record not yet in mode "2" is marked paired
     * through a request, and its reply sets mode "2". Then tier and licence data from "_phpres"
     * update the stored tier and lead to a sync-key check or a licence dialog. The list is rebuilt
     * at the end either way.
     */
    public void thrd_check_license(String rqtCommand, byte[] buf) {
        if(buf != null) {
            NSDictionary reqResObj = DB.makeComplexDictionary(new String(buf));
            if (reqResObj != null) {
                NSDictionary phpres = (NSDictionary)reqResObj.objectForKey("_phpres");
                if(phpres != null) {
                    // The pairing state comes from the connected record, connected_usb_oi_pidx,
                    // while the tier updates below use the shown record, usb_oi_pidx.
                    String pl_ctx_mode = db.read_mode(String.valueOf(connected_usb_oi_pidx));
                    if(pl_ctx_mode != null && ! pl_ctx_mode.equals("2")) {
                        AsyncRQT rqt = new AsyncRQT();
                        rqt.initRQT(this, "_SET_USB_STICK_PAIRED_", new IAsyncCB() {
                            @Override
                            public void asyncReply(String rqtCommand, byte[] buf) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        db.update_mode(String.valueOf(connected_usb_oi_pidx), "2");
                                        // completeInstallation is cleared before use, so the
                                        // installation steps run once per activity. They switch on
                                        // offline mode, set key-hash permission for the record,
                                        // and rebuild the list.
                                        if(completeInstallation == true) {
                                            completeInstallation = false;
                                            onToggleOffline(true);
                                            final String oi_pidx = DB.getDictStringValue((NSDictionary) usbKeyObj.objectForKey("oi_pidx"), "_value_");
                                            db.set_permitKeyHash_mode(oi_pidx, true);
                                            buildContentList();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        });
                        rqt.setParam(String.valueOf(connected_usb_oi_pidx), "IPX_OI_PIDX");
                        rqt.execute(new String [] {""});
                    }
                    NSDictionary cres = (NSDictionary) phpres.objectForKey("cres");
                    int clevel = DB.getDictIntValue(cres, "_value_");
                    int ctier = DB.getDictIntValue((NSDictionary) phpres.objectForKey("tier"), "_value_");
                    // The licence counts only when cres is 1 and the tier is 1 to 4. For example,
                    // cres 1 with tier 5 falls to the no-licence branch, which resets the stored
                    // tier to 0.
                    if(clevel == 1 && ctier > 0 && ctier <= 4) {
                        int old_ctier = db.read_usb_key_tier(String.valueOf(usb_oi_pidx));
                        if(ctier != old_ctier)
                            old_ctier = db.set_usb_key_tier(String.valueOf(usb_oi_pidx), ctier);
                        String licdate = DB.getDictStringValue((NSDictionary) phpres.objectForKey("licdate"), "_value_");
                        String encodedSKey = DB.getDictStringValue((NSDictionary) phpres.objectForKey("skey"), "_value_");
                        String encodedKeyName = DB.getDictStringValue((NSDictionary) phpres.objectForKey("custname"), "_value_");
                        // A missing licence date is shown as the translated "UNLIMITED" text.
                        if(licdate == null)
                            licdate = mTx.item("UNLIMITED", null);
                        final int p_ctier = old_ctier;
                        final String p_licdate = licdate;
                        boolean hasKey = false;
                        if(encodedSKey != null) {
                            // compare the received sync key with the one stored for this USB key
                            DDXMLElement skeyElement = SKeyX.getSKey_by_usb_oi_pidx(PhraseLockApplication.TELKEY_NO_IV(), String.valueOf(usb_oi_pidx));
                            if(skeyElement != null){
                                // The received sync key is decoded with the PIN of the stored one.
                                // The two count as the same only when both decode and their keys
                                // are equal.
                                String skeyPIN = SKeyX.getPIN(skeyElement);
                                if(skeyPIN != null) {
                                    DDXMLElement nSKeyElement = SKeyX.makeSKeyFromB64JSONImport(encodedSKey, skeyPIN);
                                    if(nSKeyElement != null){
                                        String nKey = SKeyX.getKey(nSKeyElement);
                                        String oKey = SKeyX.getKey(skeyElement);
                                        if(nKey != null && oKey != null) {
                                            if (nKey.equals(oKey) == true)
                                                hasKey = true;
                                        }
                                    }
                                }
                            }
                            // On a mismatch, the user is asked after 250 ms for the PIN that
                            // decodes the new key, and the licence dialog is not shown.
                            if(hasKey == false && encodedSKey != null) {
                                final String eskey = encodedSKey;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        enterPrivateSKeyPin(String.valueOf(usb_oi_pidx), eskey);
                                    }
                                }, 250);
                            }
                        }
                        // The licence dialog appears when no sync key came back or the keys
                        // matched. It is titled with the customer name, or the app name when that
                        // is missing.
                        if(encodedSKey == null || hasKey == true) {
                            final String custname = encodedKeyName;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // With tier 3 and no licence date, the message reads the
                                    // "LIC_VALID_UNTIL" text, a blank line, then "L3 - " followed
                                    // by the "UNLIMITED" text.
                                    String msg = String.format("%s\n\nL%d - %s", mTx.item("LIC_VALID_UNTIL", null), p_ctier, p_licdate);
                                    String title = custname;
                                    if(title == null)
                                        title = mTx.item("PHRASE_LOCK_NAME");
                                    PLAlertBuilder builder = new PLAlertBuilder(self);
                                    builder.setMessage(msg)
                                            .setTitle(title)
                                            .setNegativeButton("Ok", null)
                                            .create().show();
                                }
                            }, 250);
                        }
                    }
                    else
                    {
                        if(db.read_usb_key_tier(String.valueOf(usb_oi_pidx)) != 0) // no licence: reset stored tier
                            db.set_usb_key_tier(String.valueOf(usb_oi_pidx), 0);
                        PLAlertBuilder builder = new PLAlertBuilder(self);
                        builder.setMessage(mTx.item("NO_LIC_EXT_AVAILABLE", null))
                                .setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                                .setNegativeButton("Ok", null)
                                .create().show();
                    }
                    // The rebuild picks up the new or reset tier, which shows or hides the
                    // encryption, offline, sync-key and customer-ID sections.
                    buildContentList();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * With a valid licence, three answers are possible. A main device is offered unsetting. A key
     * allowed to change is offered setting. Otherwise the user is only told the key is not the
     * main device.
     */
    private void async_mainInstallation(String rqtCommand, byte[] buf) {
        if(buf != null) {
            NSDictionary reqResObj = DB.makeComplexDictionary(new String(buf));
            if (reqResObj != null) {
                NSDictionary phpres = (NSDictionary)reqResObj.objectForKey("_phpres");
                if(phpres != null) {
                    String restype = phpres.objectForKey("restype").toString();
                    NSDictionary cres = (NSDictionary) phpres.objectForKey("cres");
                    int clevel = DB.getDictIntValue(cres, "_value_");
                    int ctier = DB.getDictIntValue((NSDictionary) phpres.objectForKey("tier"), "_value_");
                    if(clevel == 1 && ctier > 0 && ctier <= 4) {
                        // ismaindevice is checked before allowkeychange, so a main device always
                        // gets the unset offer.
                        boolean iMain = DB.getDictBoolValue((NSDictionary) phpres.objectForKey("ismaindevice"), "_value_");
                        boolean allow = DB.getDictBoolValue((NSDictionary) phpres.objectForKey("allowkeychange"), "_value_");
                        if(iMain == true) {
                            PLAlertBuilder builder = new PLAlertBuilder(self);
                            builder.setMessage(mTx.item("THIS_USBK_MAIN_DEVICE"))
                                    .setTitle(mTx.item("PHRASE_LOCK_NAME"))
                                    .setNegativeButton(mTx.item("ABORT"), null)
                                    .setPositiveButton(mTx.item("UNSET_MAIN_DEVICE"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                unset_main_device_USB_Key();
                                            }
                                        }
                                    })
                                    .create().show();
                        }
                        else if(allow == true) {
                            PLAlertBuilder builder = new PLAlertBuilder(self);
                            builder.setMessage(mTx.item("NO_MAIN_DEVICE_SET"))
                                    .setTitle(mTx.item("PHRASE_LOCK_NAME"))
                                    .setNegativeButton(mTx.item("ABORT"), null)
                                    .setPositiveButton(mTx.item("SET_MAIN_DEVICE"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                set_main_device_USB_Key();
                                            }
                                        }
                                    })
                                    .create().show();
                        }
                        else
                        {
                            PLAlertBuilder builder = new PLAlertBuilder(self);
                            builder.setMessage(mTx.item("THIS_USBK_NOT_MAIN_DEVICE"))
                                    .setTitle(mTx.item("PHRASE_LOCK_NAME"))
                                    .setNegativeButton("Ok", null)
                                    .create().show();
                        }
                    }
                    else
                    {
                        if(db.read_usb_key_tier(String.valueOf(usb_oi_pidx)) != 0) // no licence: reset stored tier
                            db.set_usb_key_tier(String.valueOf(usb_oi_pidx), 0);
                        PLAlertBuilder builder = new PLAlertBuilder(self);
                        builder.setMessage(mTx.item("NO_LIC_EXT_AVAILABLE", null))
                                .setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                                .setNegativeButton("Ok", null)
                                .create().show();
                    }
                    buildContentList();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * All three customer fields must be present for the choice dialog. With one missing, a
     * not-found alert is shown. With no valid licence, nothing is shown and only the list is
     * rebuilt.
     */
    private void async_custIdRequest(String rqtCommand, byte[] buf) {
        if(buf != null) {
            NSDictionary reqResObj = DB.makeComplexDictionary(new String(buf));
            if (reqResObj != null) {
                NSDictionary phpres = (NSDictionary)reqResObj.objectForKey("_phpres");
                if(phpres != null) {
                    String restype = phpres.objectForKey("restype").toString();
                    NSDictionary cres = (NSDictionary) phpres.objectForKey("cres");
                        int clevel = DB.getDictIntValue(cres, "_value_");
                        int ctier = DB.getDictIntValue((NSDictionary) phpres.objectForKey("tier"), "_value_");
                    if(clevel == 1 && ctier > 0 && ctier <= 4) {
                        String cust_name = DB.getDictStringValue((NSDictionary) phpres.objectForKey("custname"), "_value_");
                        String cust_id_short = DB.getDictStringValue((NSDictionary) phpres.objectForKey("custid_short"), "_value_");
                        final String cust_id_long = DB.getDictStringValue((NSDictionary) phpres.objectForKey("custid_long"), "_value_");
                        if(cust_name != null && cust_id_short != null && cust_id_long != null) {
                            PLAlertBuilder builder = new PLAlertBuilder(this);
                            // The title joins the name and the short id with ", " and ends with
                            // "...". For example, the name "Shop" and the short id "AB12" give
                            // "Shop, AB12...".
                            builder.setTitle(cust_name + ", " + cust_id_short + "...")
                                    .setNegativeButton(mTx.item("RUN_CUST_ID", null), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The negative button sends the long customer id
                                            // followed by a tab character through SENDVIEW with
                                            // the telkey. The positive button only closes the
                                            // dialog.
                                            SENDVIEW(self, PhraseLockApplication.TELKEY_NO_IV(), "", -1, cust_id_long + "\t", null);
                                        }
                                    })
                                    .setPositiveButton(mTx.item("NO_CUST_ID", null), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setMessage(mTx.item("CUST_ID_RECEIVED", null))
                                    .create().show();
                        }
                        else {
                            PLAlertBuilder builder = new PLAlertBuilder(self);
                            builder.setMessage(mTx.item("FOUND_NO_CUST_ID", null))
                                    .setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                                    .setNegativeButton("Ok", null)
                                    .create().show();
                        }
                    }
                    // The rebuild runs for any parsed "_phpres", whether or not a dialog was
                    // shown.
                    buildContentList();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
