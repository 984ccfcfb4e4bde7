/*
 * Shows the backend servers stored in the database as a list. A scanned QR code can add a server,
 * and a long press on a row opens a context menu to test, key, activate or delete that server.
 * onCreate loads the server dictionary into backendList, and each onResume rebuilds the adapter
 * rows from it through initTableView. StandardAdapter stamps each server row's view id with its
 * idx, and the shared long-click listener maps that id back to a list position before launching
 * PLContextMenu. The selectLongClick launcher turns the returned button code into one of the
 * menuItem methods, which change the database and then reload backendList.
 */
package com.midano.plock6.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.ListItem;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PLContextMenu;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import com.midano.plock6.R;
import com.midano.plock6.lib.QRScanner;
import com.midano.plock6.lib.ScanOptions2;
import com.midano.plock6.synchronisation.BESFactory;
import com.midano.plock6.synchronisation.BES_PCN_V1;
import com.midano.plock6.synchronisation.BES_PLES_V1;
import com.midano.plock6.synchronisation.IBEServer;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import org.json.JSONObject;

public class BackendList extends PLActivity {

    /**
     * Row-type marker for server rows; getView compares it with ListItem.ROW_TYPE_GROUP_TITLE to
     * pick the layout for a row.
     */
    static final int ROW_SET_1 = 114;

    /**
     * Lets anonymous listeners reach the activity where `this` would mean the listener object.
     */
    final BackendList self = this;

    DB db = null;
    /**
     * UUID of the built-in server. The context menu offers only "select" for it, test and delete
     * skip it, and delete reactivates it when no active server remains.
     */
    public static final String PLES_SERVER_UUID = "FF6E80C3-1939-4B88-9C4C-B625A82DEE70";
    public static final String NULL_UUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Compared case-insensitively with each record's "protocol" field in initTableView to choose
     * which BES class formats the row text.
     */
    public static final String ESPROTOCOL_PCN_V1 = "PCN_V1";
    public static final String ESPROTOCOL_PLES_V1 = "PLES_V1";


    Menu mMenu = null;

    int phrase_oi_pidx = 0;

    ListView listView;

    StandardAdapter adapter;

    /**
     * Keyed by server UUID; each value is an NSDictionary whose fields ("name", "serverUUID",
     * "protocol", "idx", "active") are themselves dictionaries holding the text under "_value_".
     */
    NSDictionary backendList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps autofill away from this screen and all of its child views.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        this.setContentView(R.layout.activity_backend);
        this.db = PhraseLockApplication.getDB();
        this.mTx = new Translate(this, this.db);
        this.mTx.translateRelativeLayout(this.findViewById(R.id.BACKENDLIST));

        // Loaded once here and reloaded after each database change in this class; rows are only
        // built from it in initTableView.
        backendList = db.dumpAllBackendServer();


        this.setTitle(mTx.item("_PL_SETUP_BACKEND_SERVER"));

        this.adapter = new StandardAdapter(this);
        listView = findViewById(R.id.main_list);

        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                self.didSelectRowAtIndexPath(view);
            }
        });


    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up changes made while the scanner, context menu or
        // BESKey screen was in front.
        initTableView();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_backendserver, menu);
        return true;
    }


    private void parseQRData(String json) {
        // Passes the payload on only when its lowercased text contains the PCN API path at an
        // index above 0; any other scan is silently ignored.
        if (json.toLowerCase().indexOf("/api/v1/pcn".toLowerCase()) > 0) {
                parseQRData_EXACON_NextMin_V1(json);
        }

    }

    private void parseQRData_EXACON_NextMin_V1(String json) {
        try {
            // getJSONObject and getString throw when a key is missing, so reaching the store step
            // needs a "device" object carrying all seven fields; a missing one lands in the catch.
            JSONObject jObject = (new JSONObject(json)).getJSONObject("device");
            if(jObject != null) {
                String nmuuid = jObject.getString("nmuuid");
                String uuid = jObject.getString("uuid");
                String useruuid = jObject.getString("useruuid");
                String devname = jObject.getString("devname");

                String nmname = jObject.getString("nmname");
                String passphrase = jObject.getString("passphrase");
                String url = jObject.getString("url");

                if (nmuuid != null && nmuuid.length() >= 0)
                    if (uuid != null && uuid.length() >= 0)
                        if (useruuid != null && useruuid.length() >= 0)
                            if (devname != null && devname.length() >= 0)
                                if (nmname != null && nmname.length() >= 0)
                                    if (passphrase != null && passphrase.length() >= 0)
                                        if (url != null && url.length() >= 0) {
                                            // The whole scanned JSON, passphrase included, is kept
                                            // base64-encoded as the server's stored payload rather
                                            // than the single fields read above.
                                            String b64_json = AESPlnk.b64encode2String(json);

                                            // The record's protocol is the literal "PCN_V1", which
                                            // matches ESPROTOCOL_PCN_V1 so initTableView formats
                                            // it with BES_PCN_V1.
                                            db.setBackendServer(nmuuid, uuid, useruuid, devname, "PCN_V1", b64_json);
                                            backendList = db.dumpAllBackendServer();

                                            adapter.notifyDataSetChanged();
                                        }
            }
        } catch (Exception e) {
            // Parse and database failures are only logged; the user gets no message.
            Log.d(DB.DBGLEVEL, "Exception in BackendList::parseQRData_EXACON_NextMin_V1: " + e.getMessage());
        }
    }


    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<ScanOptions> qrScannerLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                // getContents() is null when the scan was cancelled, so nothing is parsed then.
                if(result.getContents() != null) {
                    String contents = result.getContents();
                    if ((contents != null) && (contents.length() > 0)) {
                        // Logs only the length, so scanned secrets stay out of the log.
                        Log.i(DB.DBGLEVEL, "Backend scann result received, length: " + contents.length());
                        parseQRData(contents);
                    }
                }
            });

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //////////////////////////////////////////////////////////////////////////////////////
        // Handle item selection
        //////////////////////////////////////////////////////////////////////////////////////
        if (id == R.id.start_scanner) {
            // ScanOptions2 adds a stopTitle for the abort button, and scanning runs in the app's
            // own QRScanner activity in QR-only mode.
            ScanOptions2 options = new ScanOptions2();
            options.stopTitle = mTx.item("ABORT");
            options.setCaptureActivity(QRScanner.class);
            options.addExtra("SCAN_MODE", "QR_CODE_MODE");
            qrScannerLauncher.launch(options);
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        // The scanner branch falls through to the default handling after launching.
        return super.onOptionsItemSelected(item);
    }

    private void didSelectRowAtIndexPath(View v) {


        v.getId();

    }


    /**
     * Runs for every server but the built-in one. It fetches the stored record, builds a server
     * object through BESFactory, initialises it with the UUID and asks for a token, then shows an
     * OK or error alert under the server's name. If any earlier step returns null or false,
     * nothing is shown.
     */
    public void menuItemTestBackend(int listPostion) {
        ListItem item = this.adapter.getItem(listPostion);
        // item.view is set only once getView has rendered a server row, so unrendered rows and the
        // group title are ignored.
        if ((item != null) && (item.view != null)) {
            NSDictionary dict = (NSDictionary) item.TData;
            if(dict != null) {
                String name = DB.getDictStringValue((NSDictionary) dict.objectForKey("name"), "_value_");
                String serveruuid = DB.getDictStringValue((NSDictionary) dict.objectForKey("serverUUID"), "_value_");
                if (serveruuid.equalsIgnoreCase(PLES_SERVER_UUID) == false) {
                    NSDictionary backendDict = db.getBackendServerByUUID(serveruuid);
                    if (backendDict != null) {
                        IBEServer activeServer = BESFactory.getBEServerbyUUID(serveruuid, null);
                        if (activeServer != null) {
                            boolean initSuccessfull = activeServer.initBEServerWithUUID(null, serveruuid);
                            if (initSuccessfull) {
                                if (activeServer.rqtGetToken()) {
                                    new PLAlertBuilder(self)
                                            .setTitle(name)
                                            .setMessage(mTx.item("BES_CONNECTION_TEST_OK"))
                                            .setPositiveButton("Ok", null)
                                            .create()
                                            .show();
                                } else {
                                    new PLAlertBuilder(self)
                                            .setTitle(name)
                                            .setMessage(mTx.item("BES_CONNECTION_TEST_ERROR"))
                                            .setPositiveButton("Ok", null)
                                            .create()
                                            .show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The result is ignored; onResume rebuilds the list when BESKey returns.
     */
    ActivityResultLauncher<Intent>  launchBESKey = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            });
    /**
     * Opens BESKey for the chosen row, passing the server UUID in the "SERVERUUID" extra.
     */
    public void menuItemBESKey(int listPostion) {
        ListItem item = this.adapter.getItem(listPostion);
        if ((item != null) && (item.view != null)) {
            NSDictionary dict = (NSDictionary) item.TData;
            if(dict != null) {
                String serveruuid = DB.getDictStringValue((NSDictionary) dict.objectForKey("serverUUID"), "_value_");
                Intent pIntent = new Intent(this, BESKey.class);
                pIntent.putExtra("SERVERUUID", serveruuid);
                launchBESKey.launch(pIntent);
            }
        }
    }

    /**
     * Marks the chosen server active in the database and reloads backendList.
     */
    public void menuItemSetBackend(int listPostion) {
        ListItem item = this.adapter.getItem(listPostion);
        if ((item != null) && (item.view != null)) {
            NSDictionary dict = (NSDictionary) item.TData;
            if (dict != null) {
                String serveruuid = DB.getDictStringValue((NSDictionary) dict.objectForKey("serverUUID"), "_value_");
                this.db.activateBackendServer(serveruuid);
                this.backendList = db.dumpAllBackendServer();
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Asks for confirmation before deleting any server other than the built-in one. An open dialog
     * is dismissed first so two never stack. Note that the positive button aborts and the negative
     * button deletes.
     */
    public void menuItemDelete(int listPostion) {
        ListItem item = this.adapter.getItem(listPostion);
        if ((item != null) && (item.view != null)) {
            NSDictionary dict = (NSDictionary) item.TData;
            if(dict != null) {
                final String serveruuid = DB.getDictStringValue((NSDictionary) dict.objectForKey("serverUUID"), "_value_");
                if (serveruuid.equalsIgnoreCase(PLES_SERVER_UUID) == false) {
                    if (mAlertDlg != null && mAlertDlg.isShowing()) {
                        mAlertDlg.dismiss();
                    }
                    mAlertDlg = new PLAlertBuilder(this)
                            .setTitle(mTx.item("PHRASE_ATTN", null))
                            .setPositiveButton(mTx.item("ABORT", null), null)
                            .setNegativeButton(mTx.item("DELETE", null), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Credentials are detached from the server before its record
                                    // is deleted, so none keep pointing at a removed server.
                                    db.removeBESFromAllCredentials(serveruuid);
                                    db.deleteBackendServer(serveruuid);
                                    // If the deleted server was the active one, the built-in
                                    // server becomes active so one server is always selected.
                                    if (db.getBackendServerActive() == null) {
                                        db.activateBackendServer(PLES_SERVER_UUID);
                                    }
                                    backendList = db.dumpAllBackendServer();
                                    // Unlike the other handlers, delete rebuilds the rows at once
                                    // because no other screen is opened afterwards.
                                    initTableView();
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setMessage(mTx.item("EXPLAIN_BES_REVOKE", null)).create();
                    mAlertDlg.show();
                }
            }
        }
    }



    /**
     * PLContextMenu echoes back the "INDEX" it was given, and its result code names the pressed
     * button: B1 tests, B2 opens the key screen, B3 activates and B4 deletes. These match the
     * labels set in longPressGestureRecognized.
     */
    private final ActivityResultLauncher<Intent> selectLongClick = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Intent pIntent = result.getData();
                if (pIntent != null) {
                    // A default of -1 covers a result without the extra, and such a result is
                    // dropped.
                    int listPostion = pIntent.getIntExtra("INDEX", -1);
                    if( listPostion >= 0) {
                        ListItem item = adapter.getItem(listPostion);
                        if (item != null) {
                            if (result.getResultCode() == PLContextMenu.B1_CLICK) {
                                menuItemTestBackend(listPostion);
                            } else if (result.getResultCode() == PLContextMenu.B2_CLICK) {
                                menuItemBESKey(listPostion);
                            } else if (result.getResultCode() == PLContextMenu.B3_CLICK) {
                                menuItemSetBackend(listPostion);
                            } else if (result.getResultCode() == PLContextMenu.B4_CLICK) {
                                menuItemDelete(listPostion);
                            }
                        }
                    }
                }
            });

    /**
     * Only views with an id of 1 or more get a menu, so the group header, whose id is 0, is
     * excluded. The menu always offers "select server", and adds test, key and delete only for
     * non-built-in servers. Returning true consumes the long press so no item click follows.
     */
    private boolean longPressGestureRecognized(View v, int listPostion) {
        if (v.getId() >= 1) {
            ListItem item = this.adapter.getItem(listPostion);
            if ((item != null) && (item.view != null)) {
                NSDictionary dict = (NSDictionary)item.TData;
                String serveruuid = DB.getDictStringValue( (NSDictionary)dict.objectForKey("serverUUID"), "_value_");

                Intent pIntent = new Intent(this, PLContextMenu.class);
                pIntent.putExtra("INDEX", listPostion);
                // The extra key is spelled "TITEL" and must match what PLContextMenu reads.
                pIntent.putExtra("TITEL", item.title);

                if (serveruuid.equalsIgnoreCase(PLES_SERVER_UUID) == false) {
                    pIntent.putExtra("B1_LABEL", mTx.item("TEST_BES"));
                    pIntent.putExtra("B1_ENABLE", true);
                }
                if (serveruuid.equalsIgnoreCase(PLES_SERVER_UUID) == false) {
                    pIntent.putExtra("B2_LABEL", mTx.item("KEY_BES"));
                    pIntent.putExtra("B2_ENABLE", true);
                }
                pIntent.putExtra("B3_LABEL", mTx.item("SELECT_SERVER"));
                pIntent.putExtra("B3_ENABLE", true);

                if (serveruuid.equalsIgnoreCase(PLES_SERVER_UUID) == false) {
                    pIntent.putExtra("B4_LABEL", mTx.item("DO_DELETE"));
                    pIntent.putExtra("B4_ENABLE", true);
                }
                selectLongClick.launch(pIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan for the row whose oi_pidx equals a view id, returning the position getView last
     * stored on it, or -1 when no row matches.
     */
    private int getRowPosition_By_Oi_Pidx(int oi_pidx) {
        int items = this.adapter.getCount();
        for (int i = 0; i < items; i++) {
            ListItem listItem = this.adapter.getItem(i);
            if (listItem.oi_pidx == oi_pidx) {
                return listItem.listPostion;
            }
        }
        return -1;
    }

    /**
     * Clears the adapter and adds one group title row, then one ROW_SET_1 row per server record in
     * the order of allKeys(). An empty or missing dictionary hides the list with INVISIBLE, which
     * keeps its layout space.
     */
    private void initTableView() {
        this.adapter.clear();

        if((backendList != null) && (backendList.size() > 0) ) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setVisibility(View.VISIBLE);
            this.adapter.add(new ListItem<String>(null, null, 1, mTx.item("_PL_DETAIL_SETUP_BACKEND_SERVER"), null, ListItem.ROW_TYPE_GROUP_TITLE));

            String[] serverUUIDs = backendList.allKeys();
            // Indexes allKeys() up to size(), so the key array must have as many entries as the
            // dictionary.
            for( int idx = 0; idx < backendList.size(); idx++) {
                String serverUUID = serverUUIDs[idx];
                NSObject sobj = backendList.objectForKey(serverUUID);
                if( (sobj != null) && (sobj instanceof NSDictionary) ) {
                    NSDictionary dict = (NSDictionary)sobj;
                    String name = "";
                    String subTitle = "";

                    String protocol = DB.getDictStringValue( (NSDictionary)dict.objectForKey("protocol"), "_value_");
                    // A protocol matching neither constant leaves the name and subtitle empty, but
                    // the row is still added.
                    if( protocol.equalsIgnoreCase(ESPROTOCOL_PLES_V1) ) {
                        name = BES_PLES_V1.getDisplayName(dict);
                        subTitle = BES_PLES_V1.getSubTitleName(dict);
                    } else if( protocol.equalsIgnoreCase(ESPROTOCOL_PCN_V1) ) {
                        name = BES_PCN_V1.getDisplayName(dict);
                        subTitle = BES_PCN_V1.getSubTitleName(dict);
                    }


                    String oi_pidx = DB.getDictStringValue( (NSDictionary)dict.objectForKey("idx"), "_value_");

                    // A row's type is 1 when its record's "active" value is "1" and 0 otherwise;
                    // getView shows the checkmark and server icon only for type 1.
                    if( DB.getDictStringValue( (NSDictionary)dict.objectForKey("active"), "_value_").equalsIgnoreCase("1") ) {
                        this.adapter.add(new ListItem<NSObject>(sobj, oi_pidx, 1, name, subTitle, ROW_SET_1));
                    } else {
                        this.adapter.add(new ListItem<NSObject>(sobj, oi_pidx, 0, name, subTitle, ROW_SET_1));
                    }
                }
            }


        } else {
            listView.setVisibility(View.INVISIBLE);
        }

    }


    /////////////////////////////////////////////////////////////////////////////
    ///
    ///                     S t a n d a r d A d a p t e r
    ///
    /////////////////////////////////////////////////////////////////////////////
    private class StandardAdapter extends ArrayAdapter<ListItem> {

        /**
         * Cast from the constructor's context, so the adapter must be created with a BackendList.
         */
        BackendList master;


        public StandardAdapter(Context context) {
            // Resource id 0 because getView inflates its own layouts for each row type.
            super(context, 0);
            master = (BackendList)context;
        }


        @Override
        public View getView(int listPostion, View convertView, ViewGroup parent) {
            ListItem listItem = getItem(listPostion);
            // Both handled row types inflate a new view; convertView is returned unchanged only
            // for any other row type.
            View cellView = convertView;

            double rowHeight = 36.0;
            // Converts 36 dp to pixels, truncating the result; for example density 2.0 gives 72 px
            // and 2.625 gives 94 px (from 94.5).
            int imgSize = (int)((this.master.getResources().getDisplayMetrics().density) * rowHeight);

            if (listItem.row_type == ListItem.ROW_TYPE_GROUP_TITLE) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_groupheader, parent, false);
                // Id 0 makes longPressGestureRecognized reject the header.
                cellView.setId(0);

                TextView cellTitle = cellView.findViewById(R.id.cellTitle);
                cellTitle.setText(master.mTx.item(listItem.title, null).toUpperCase());
            } else if (listItem.row_type == ROW_SET_1) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                // The row's idx becomes the view id, which the long-click listener maps back to a
                // position.
                cellView.setId(listItem.oi_pidx);
                // Stores the position and view that getRowPosition_By_Oi_Pidx and the menuItem
                // checks depend on.
                listItem.listPostion = listPostion;
                listItem.view = cellView;

                ImageView cellImage = cellView.findViewById(R.id.cellImage);
                TextView cellTitle = cellView.findViewById(R.id.cellTitle);
                TextView cellSubTitle = cellView.findViewById(R.id.cellSubTitle);
                cellTitle.setText(listItem.title);
                cellSubTitle.setText(listItem.subTitle);

                if( listItem.type == 1 ) {
                    // The icon comes from the server BESFactory reports as active, not from this
                    // row's record; only the active row reaches this branch.
                    IBEServer activeServer = BESFactory.getActiveBEServer(null);
                    cellImage.setImageResource(activeServer.getIcon72());
                    cellView.findViewById(R.id.cellCheck).setVisibility(View.VISIBLE);
                } else {
                    cellImage.setImageResource(R.drawable.blank_row_img);
                    cellView.findViewById(R.id.cellCheck).setVisibility(View.INVISIBLE);
                }

                cellImage.setVisibility(View.VISIBLE);
                cellImage.getLayoutParams().width = imgSize;
                cellImage.getLayoutParams().height = imgSize;

                // Sets the subtitle a second time with the same value as above.
                cellSubTitle.setText(listItem.subTitle);


                // One listener is created on first use and shared by every server row.
                if (cellLongClickListener == null) {
                    cellLongClickListener = new CellLongClickListener();
                }
                cellView.setOnLongClickListener(cellLongClickListener);
                cellView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
            }
            return cellView;
        }


        CellLongClickListener cellLongClickListener = null;
        private final class CellLongClickListener implements View.OnLongClickListener {
            @Override
            public boolean onLongClick(View v) {
                // The view id is the oi_pidx set in getView, so the lookup recovers the row's list
                // position.
                int listPostion = getRowPosition_By_Oi_Pidx(v.getId());
                return longPressGestureRecognized(v, listPostion);
            }
        }

    }

}
