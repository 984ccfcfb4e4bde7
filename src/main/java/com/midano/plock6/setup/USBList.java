/*
 * Shows the USB keys stored in the database and pairs new ones by scanning a QR code. onCreate and
 * onResume rebuild the list from db.dumpUSBKeys, under a header row that depends on whether any
 * keys exist. The add menu item runs several checks: internet, then hardware and permissions. It
 * then stops the ploem connection, asks for confirmation and launches the scanner. The scanned
 * code and the API key, as hex, go into an AsyncRQT "_REQUEST_FOR_PAIRING_" request, whose reply
 * asyncReply_RequestForPairing stores the key with mode "1" and rebuilds the list. StandardAdapter
 * draws the rows and uses each key's oi_pidx as the view id, which its touch listener passes on to
 * DeviceServiceTable.
 */
package com.midano.plock6.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.midano.lib.AsyncRQT;
import com.midano.lib.DB;
import com.midano.lib.ListItem;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.FormatConverter;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import com.midano.plock6.R;
import com.midano.plock6.lib.QRScanner;
import com.midano.plock6.lib.ScanOptions2;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class USBList extends PLActivity {

    /**
     * Replaced by a new instance on every buildContentList call, so anything holding the old
     * adapter sees stale rows.
     */
    StandardAdapter adapter;
    /**
     * Lets the lambdas below name the activity.
     */
    final USBList self = this;
    DB db = null;
    /**
     * Set in onCreateOptionsMenu and used by the scanner callback; it stays null until the menu
     * has been created.
     */
    Menu mMenu = null;

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * activity is started, as AndroidX requires.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                // The contents are null when the scan ends without a code, and nothing is sent
                // then.
                if (result.getContents() != null) {
                    // Shows the add item again once a code has been read.
                    mMenu.findItem(R.id.add_usbKey).setVisible(true);
                    String code = result.getContents();

                    AsyncRQT rqt = new AsyncRQT();

                    // The raw reply bytes and session go to asyncReply_RequestForPairing.
                    rqt.initRQT(self, "_REQUEST_FOR_PAIRING_",  (session, data) -> {
                            self.asyncReply_RequestForPairing(session, data);
                    });
                    rqt.setParam(code, "IPX_QRC");
                    // The char-array API key becomes bytes and then a hex string, sent as the
                    // IPX_DER_APIKEY parameter next to the scanned code.
                    byte[] apiByteKey = DB.charArray2byteArray(PhraseLockApplication.API_KEY);
                    String hexStringApiKey = FormatConverter.byteArrayToHexString(apiByteKey);
                    rqt.setParam(hexStringApiKey, "IPX_DER_APIKEY");
                    rqt.execute("");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps autofill away from this view and every view below it.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        setContentView(R.layout.activity_usblist);
        db = PhraseLockApplication.getDB();
        // mTx must exist before setTitle and buildContentList, which both look up text through it.
        mTx = new Translate(this, db);
        setTitle(mTx.item("_PL_USB_DEV_LIST_", null));
        buildContentList();
    }

    void buildContentList() {
        // A null dump counts as zero keys, which yields only the "no active" header row.
        NSDictionary dict = db.dumpUSBKeys(true);
        int count = dict != null ? dict.count() : 0;

        // The fresh adapter is attached to the list view before rows are added, so the list shows
        // exactly what this call builds.
        adapter = new StandardAdapter(this);
        ListView lv = findViewById(R.id.main_list);
        lv.setAdapter(adapter);
        clearCurrentFocus(this);

        adapter.clear();
        if (count == 0) {
            adapter.add(new ListItem<>(null, null, -1, mTx.item("_USBKEY_NO_ACTIVE_TITLE_", null), null, ListItem.ROW_TYPE_GROUP_TITLE));
        } else {

            adapter.add(new ListItem<>(null, null, -1, mTx.item("_USBKEY_ACTIVE_TITLE_", null), null, ListItem.ROW_TYPE_GROUP_TITLE));

            // now walk through the remaining dict
            String allKeys[] = dict.allKeys();
            // Walks the first count entries of allKeys, one row per dictionary entry.
            for (int idx = 0; idx < count; idx++) {
                NSObject obj = dict.objectForKey(allKeys[idx]);
                // Entries that are not dictionaries add no row.
                if (obj != null && obj instanceof NSDictionary) {
                    NSDictionary dumpDict = (NSDictionary) obj;
                    DB.getDictStringValue((NSDictionary) dumpDict.objectForKey("p4"), "_value_");
                    // Each entry must hold oi_pidx, mode and myname dictionaries with a _value_
                    // key, or a NullPointerException leaves this method.
                    String oi_pidx_val = ((NSDictionary) dumpDict.objectForKey("oi_pidx")).objectForKey("_value_").toString();
                    String mod_val = ((NSDictionary) dumpDict.objectForKey("mode")).objectForKey("_value_").toString();
                    String machname_val = ((NSDictionary) dumpDict.objectForKey("myname")).objectForKey("_value_").toString();
                    // Both branches add the same row. The mode goes into the item's type, and the
                    // adapter checks that type: mode "1" gives type 1, shown as a registration
                    // still to finish.
                    if (mod_val.equals("1")) {
                        // Row type 4112 is the key row the adapter draws with
                        // cell_double_left_img. The machine name is its title and oi_pidx becomes
                        // the view id.
                        adapter.add(new ListItem<>(null, oi_pidx_val, Integer.parseInt(mod_val), machname_val, null, 4112));
                    } else {
                        adapter.add(new ListItem<>(null, oi_pidx_val, Integer.parseInt(mod_val), machname_val, null, 4112));
                    }
                }
            }
            // empty ListItem to have some space
            adapter.add(new ListItem<>(null, null, -1, "  ", null, ListItem.ROW_TYPE_GROUP_TITLE));
            // Single selection is enabled only when at least one key is listed.
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE); // enable selection
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Translates the texts in the USBLIST layout, then rebuilds from the database so changes
        // to keys show on return. On first start the list is built twice, once here and once in
        // onCreate.
        mTx.translateRelativeLayout(findViewById(R.id.USBLIST));
        buildContentList();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_usblist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // This is the last case, so it falls through to the common return at the end.
            case R.id.add_usbKey:
                // check for internet connected
                if (PhraseLockApplication.hasInternetConnection(this) == false) {
                    new PLAlertBuilder(this).
                            setMessage(mTx.item("NO_VALID_INTERNET_CONNECTION", null))
                            .setTitle(mTx.item("PHRASE_ATTN", null))
                            .setNegativeButton("Ok", null).create().show();
                    return super.onOptionsItemSelected(item);
                }
                // check if permissions are already set
                if (verifyHardwareAndPermissions() == false) {
                    return super.onOptionsItemSelected(item);
                }
                // The connection is stopped before the confirmation dialog, so it stays stopped
                // even when the user declines.
                PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
                stopAlertDlg();
                PLAlertBuilder alertDialogBuilder = new PLAlertBuilder(this);
                alertDialogBuilder.setTitle(mTx.item("PHRASE_ATTN"))
                        .setMessage(mTx.item("_EXPLAIN_PAIRING_AND_"))
                        .setNegativeButton(mTx.item("RUN_UNPAIR_2_NO"), null)
                        .setPositiveButton(mTx.item("RUN_PAIRING"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The scanner uses QRScanner as its capture screen, in
                                // QR-code-only mode, with the translated "ABORT" text as its stop
                                // title.
                                ScanOptions2 options = new ScanOptions2();
                                options.stopTitle = mTx.item("ABORT");
                                options.setCaptureActivity(QRScanner.class);
                                options.addExtra("SCAN_MODE", "QR_CODE_MODE");
                                barcodeLauncher.launch(options);
                            }

                        }).create().show();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles the pairing reply on the caller's thread. Only a parsed reply whose _phpres restype
     * is "_REQUEST_FOR_PAIRING__r" is acted on. The value of c must parse to a number above 0
     * before the key's data is stored. Any other shape ends silently after the idle dialog is
     * closed.
     */
    public void asyncReply_RequestForPairing(String session, byte[] data) {
        // The idle dialog is closed first, whatever the reply holds.
        stopIdleAbortDlg();

        if (data != null)
            try {
                // The bytes are decoded with the platform default charset before being parsed into
                // nested dictionaries.
                NSDictionary xmlNotationDict = DB.makeComplexDictionary(new String(data));

                if (xmlNotationDict != null) {
                    NSDictionary phpres = (NSDictionary) xmlNotationDict.objectForKey("_phpres");
                    if (phpres != null) {
                        String restype = phpres.objectForKey("restype").toString();
                        if (restype != null && restype.equals("_REQUEST_FOR_PAIRING__r")) {
                            String c = ((NSDictionary) phpres.objectForKey("c")).objectForKey("_value_").toString();

                            // A non-numeric c throws NumberFormatException, which the catch below
                            // only logs.
                            if (c != null && (Integer.valueOf(c) > 0)) {
                                // sno and oi_pidx are upper-cased, so read_mode and the updates
                                // below all use the upper-case form.
                                String sno = ((NSDictionary) phpres.objectForKey("sno")).objectForKey("_value_").toString().toUpperCase();
                                String oi_pidx = ((NSDictionary) phpres.objectForKey("oi_pidx")).objectForKey("_value_").toString().toUpperCase();
                                String storedMode = db.read_mode(oi_pidx);
                                // A stored mode of "1" or "2" means the key is already known. It
                                // gets an alert and a return with no database write.
                                if (storedMode != null && (storedMode.equals("2") || storedMode.equals("1"))) { // check if already registered
                                    stopAlertDlg();
                                    new PLAlertBuilder(this).setTitle(mTx.item("PHRASE_ATTN")).
                                            setMessage(mTx.item("USBKEY_ALREADY_INSTALLED")).
                                            setPositiveButton("Ok", null).create().show();
                                    return;
                                }

                                // Order matters: the full reply is stored first. Then the machine
                                // name is set to the serial number and the mode to "1", so the
                                // rebuilt list shows the key as a registration still to finish.
                                db.updateUSBKeyData(phpres);
                                db.update_myname(oi_pidx, sno);
                                db.update_mode(oi_pidx, "1");

                                buildContentList();
                                adapter.notifyDataSetChanged();


                            } else {
                                // A c of 0 or less means pairing this code was refused, and the
                                // user gets the license-verification alert.
                                stopAlertDlg();
                                new PLAlertBuilder(this).
                                        setPositiveButton("Ok", null).
                                        setTitle(mTx.item("LIC_VERIFICATION", null)).
                                        setMessage(mTx.item("PAIRING_QRC_NOT_POSSIBLE", null)).
                                        create().show();
                            }


                        }
                    }
                }
            } catch (Exception e) {
                // Any parse or cast failure is only logged, and only when DBGEN is on, so the user
                // sees no message.
                if (DB.DBGEN) Log.d(DB.DBGLEVEL, "EXCEPTION in USB::asyncReply: " + e.getMessage());
            }
    }

    /**
     * Builds each row view from scratch from its ListItem instead of reusing the recycled view for
     * the two row types it knows.
     */
    private class StandardAdapter extends ArrayAdapter<ListItem> {

        /**
         * The context passed in must be a USBList, or the cast throws ClassCastException.
         */
        USBList master;
        CellTouchListener mCellTouchListener = null;

        public StandardAdapter(Context context) {
            // Resource id 0 is never inflated, because getView inflates every layout itself.
            super(context, 0);
            master = (USBList) context;
        }

        @Override
        public View getView(int position, View theView, ViewGroup parent) {

            ListItem listItem = getItem(position);

            // Header rows get id 0, which the touch listener ignores. Their title is a lookup key,
            // translated and upper-cased; the two-space spacer row stays blank.
            if (listItem.row_type == ListItem.ROW_TYPE_GROUP_TITLE) {
                theView = LayoutInflater.from(getContext()).inflate(R.layout.cell_groupheader, parent, false);
                theView.setId(0);
                TextView title = theView.findViewById(R.id.cellTitle);
                title.setText(master.mTx.item(listItem.title, null).toUpperCase());
            } else {
                if (listItem.row_type == 4112) {
                    theView = LayoutInflater.from(getContext()).inflate(R.layout.cell_double_left_img, parent, false);
                    // The key's oi_pidx is stored as the view id and read back by the touch
                    // listener when the row is released.
                    theView.setId(listItem.oi_pidx);
                    ImageView cellImage = theView.findViewById(R.id.cellImage);
                    TextView cellTitle = theView.findViewById(R.id.cellTitle);
                    cellTitle.setText(listItem.title);
                    TextView cellSubTitle = theView.findViewById(R.id.cellSubTitle);
                    // The ignore flag is read from the database each time the row is drawn.
                    boolean ignMode = db.get_ignore_mode(listItem.oi_pidx);
                    // Type 1 (mode "1"): the title shows the red "finish register" text, with the
                    // machine name moved down into the subtitle.
                    if (listItem.type == 1) {
                        cellImage.setImageResource(R.drawable.blank_row_img);

                        cellTitle.setTextColor(getContext().getColor(R.color.pl_red));
                        cellSubTitle.setTextColor(getContext().getColor(R.color.pl_black));

                        cellTitle.setText(mTx.item("PLS_FINISH_REGISTER"));
                        cellSubTitle.setText(listItem.title);
                    } else {
                        // A key not ignored gets a 16 dp top margin on its title, converted to
                        // pixels by density. At density 3.0 that is 48 px. The subtitle is
                        // cleared.
                        if (ignMode == false) {
                            cellImage.setImageResource(R.drawable.usb_key);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cellTitle.getLayoutParams();
                            params.setMargins(0, (int)(16*master.getResources().getDisplayMetrics().density),
                                    0, 0);
                            cellTitle.setLayoutParams(params);

                            cellSubTitle.setText(null);
                        } else {
                            cellImage.setImageResource(R.drawable.usb_key);

                            cellTitle.setTextColor(getContext().getColor(R.color.pl_black));
                            cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                            cellSubTitle.setText(mTx.item("_FOR_AUTO_SEARCH_IGNORED",null)) ;

                        }
                    }
                }
            }

            // One listener is created lazily and shared by every row.
            if (mCellTouchListener == null) {
                mCellTouchListener = new CellTouchListener();
            }
            theView.setOnTouchListener(mCellTouchListener);
            return theView;
        }

        private final class CellTouchListener implements View.OnTouchListener {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only rows with a positive id, which means key rows with a positive oi_pidx,
                // react to touches.
                int touched = view.getId();
                if (touched > 0) {
                    // Press highlights the row. Release restores white and opens
                    // DeviceServiceTable with the id as the int extra "OI_PIDX".
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        view.setBackgroundColor(getContext().getColor(R.color.pl_rowselect));
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        view.setBackgroundColor(getContext().getColor(R.color.pl_white));
                        Intent viewUSBKeyDetails = new Intent(master, DeviceServiceTable.class);
                        viewUSBKeyDetails.putExtra("OI_PIDX", touched);
                        master.startActivity(viewUSBKeyDetails);
                        return true;
                    }
                    // Other actions, such as move or cancel, only restore the white background
                    // without opening anything.
                    view.setBackgroundColor(getContext().getColor(R.color.pl_white));
                }
                // Every event is consumed, so the view's own touch handling never runs.
                return true;
            }
        }
    }

}
