/*
 * Shows the phrase list of the connected key, or of offline data, and drives connecting and
 * disconnecting that key over Bluetooth LE. It also reacts to connection callbacks from the
 * app-wide ploem delegate. On each resume it registers itself as that delegate and may first load
 * default translations on a background thread. start_Application then sets up the list, shows the
 * connection state and may auto-connect or serve a phrase request passed in the PUUID extra.
 * showConnectionState is the central refresh: it switches views by offline state, reloads rows
 * through initTableView and buildList, and updates the menu. Taps and long presses open send, edit
 * or detail views after verifyPLSecurity grants access, and context menu and key selection results
 * return through two ActivityResultLaunchers.
 */
package com.midano.plock6.start;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.midano.def.IAsyncCB;
import com.midano.def.IHIDCallback;
import com.midano.def.IPLSecurity;
import com.midano.lib.AESPlnk;
import com.midano.lib.AsyncRQT;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.IListItemConsumer;
import com.midano.lib.ListItem;
import com.midano.lib.ListItemAdapter;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PLContextMenu;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.Segment.SegmentedGroup;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.FormatConverter;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;
import com.midano.plock6.lib.SelectKey;
import com.midano.plock6.setup.SetupTable;
import com.midano.plock6.worker.AllPhrase;
import com.midano.plock6.worker.CategoryList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Passes itself to its ListItemAdapter as the row consumer, serves as HID and async request
 * callback, and is registered in onResume as connection delegate; the delegate* methods further
 * down are that delegate's callbacks.
 */
public class StartPLNK extends PLActivity implements IAsyncCB, IHIDCallback, IListItemConsumer {

    final int             CALL_CONTEXT_MENU = 8177;
    /**
     * Aliases of this for use inside anonymous listener and Runnable classes, where this would
     * refer to the inner object.
     */
    final StartPLNK       self              = this;
    final Context         mMainContext      = this;

    MenuItem      usbkeysBBI;
    MenuItem      addBBI;
    MenuItem      resortBBI;
    MenuItem      searchBBI;
    MenuItem      categoryBBI;
    MenuItem      cancelBBI;


    /**
     * Loaded from the ALPHABETIC_SEARCH setting in start_Application; when true the resort action
     * is hidden, and adding or cloning a record does not scroll to the end of the list.
     */
    Boolean            mAlphaSort                    = false;
    /**
     * Set only by displaySelectKey so the next onResume returns at once instead of re-registering
     * the delegate and rerunning start_Application; onResume clears it again, so exactly one
     * resume is skipped.
     */
    boolean            mDoNotResumeOnReturnFromSub   = false;

    ListView           mListView                     = null;
    ListItemAdapter    mAdapter;

    /**
     * Phrase UUID from the PUUID intent extra; it is served at once when a key is already known,
     * or later in delegateReceiveMasterKey, which clears it afterwards.
     */
    String             mRemotePuuid                  = null;


    RadioButton               winRadio;
    RadioButton               macRadio;
    ImageButton               connectBtn;
    SegmentedGroup            switchOS;
    ProgressBar               indConnecting;
    RelativeLayout            favContainer;
    TextView                  bleConnState;
    TextView                  usbKeyName;
    TextView                  offlineText;
    SearchView                searchView;
    TextView                  lockState;

    /**
     * Current search text; null or empty loads the unfiltered list.
     */
    String                    fragment      = null;

    DB db = null;

    /**
     * Records of the last load; mClistIndex holds their keys in the order buildList adds rows, so
     * adapter position i belongs to the record under mClistIndex[i].
     */
    NSDictionary              mClist;
    String                    mClistIndex[];

    /**
     * Null until onCreateOptionsMenu runs; displayMainMenu and resetDisplay do nothing before
     * that.
     */
    Menu                      mMenu         = null;

    /**
     * 1 is the normal mode where taps open records, 2 is the resort mode set from the menu, where
     * long press starts a drag and taps are ignored.
     */
    int                       mCurrentListMode = ListItemAdapter.LIST_MODE_READY;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Excludes the whole window from autofill; the search view gets the same setting again
        // below.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        setContentView(R.layout.activity_start_plnk);

        indConnecting     = findViewById(R.id.connect_progress);
        switchOS          = findViewById(R.id.opsSelect);
        winRadio          = findViewById(R.id.selWindows);
        macRadio          = findViewById(R.id.selMac);
        connectBtn        = findViewById(R.id.connectBtn);
        bleConnState      = findViewById(R.id.bleStateLabel);
        usbKeyName        = findViewById(R.id.bleUSBKeyName);
        offlineText       = findViewById(R.id.offlineText);
        favContainer      = findViewById(R.id.favoriteContainer);
        searchView        = findViewById(R.id.searchView);
        searchView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        lockState         = findViewById(R.id.capsLock);
        lockState.setText("");

        // The button starts with the ic_disconnect_btn image; showConnectionState switches it once
        // a key UUID is known.
        setConnectBtnOnOff(false);

        // Build custom action bar
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            // Disable Home Button
            actionBar.setDisplayShowHomeEnabled(false);
            // Do not use the internal Title
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflator;
            View view;

            inflator = LayoutInflater.from(this);

            if (inflator != null) {
                // The action bar view is inflated without a parent, and the setup icon is then
                // looked up inside it.
                view = inflator.inflate(R.layout.plock_action, null);
                actionBar.setCustomView(view);
                actionBar.setDisplayShowCustomEnabled(true);

                ImageButton toggleButton;
                // Set on click event for Setup-ImageButton
                toggleButton = view.findViewById(R.id.setupIcon);
                if (toggleButton != null) {
                    toggleButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {

                            // Opening setup is gated behind verifyPLSecurity, and the
                            // last-verified marker is set to this activity before SetupTable
                            // starts.
                            verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                                @Override
                                public void accesGranted() {

                                    Intent intent = new Intent(mMainContext, SetupTable.class);
                                    PLActivity.setLasVerfyPLSecurityLast(self);
                                    mMainContext.startActivity(intent);
                                }
                            });
                        }
                    });
                }
            }
        }

        // Until the first showConnectionState call decides the real layout, only the splash and
        // the connect button are visible.
        display_onStart();

        db = PhraseLockApplication.getDB();

        // This translator serves every later label lookup, including the setup listener above,
        // which reads it only when clicked.
        mTx = new Translate(this, db);

        offlineText.setText(db.getTransdata("_OFFLINE_IS_ON_"));

        db.getBlockdata("OS_SELECTION_", "1");

        searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        // Each keystroke stores the text as filter and reloads the list; submitting drops focus
        // and sets the filter back to null, so the full list is reloaded.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.e("Main", " data query: "+ s);
                searchView.clearFocus();
                fragment = null;
                initTableView();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.e("Main", " data search: "+ newText);
                fragment = newText;
                initTableView();
                return true;
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();

        // skip once when returning from a sub-activity
        if ( mDoNotResumeOnReturnFromSub == true ) {
            // reset for next usage
            mDoNotResumeOnReturnFromSub = false;
            // Returning here skips delegate registration, translation and start_Application for
            // this one resume.
            return;
        }

        // Registers this activity under its local class name as the receiver of connection
        // callbacks.
        PhraseLockApplication.APPDELEGATE().ploem.addPLDelegate(this, getLocalClassName());
        // The update check runs only when no initial load is needed; in either case translations
        // load first, and the layout translation and start_Application run from the callback after
        // the progress dialog closes.
        boolean initTranslation = db.needToInitialLanguagefirst();
        boolean updateTranslation = false;
        if ( initTranslation == false ) {
            updateTranslation = db.needToUpdateLanguagefirst();
        }
        
        if ( initTranslation || updateTranslation ) {
            setDefaultTranslation(this, new Runnable() {
                @Override
                public void run() {
                    mTx.translateRelativeLayout(findViewById(R.id.STARTPLNK));
                    start_Application();
                }
            });
        } else {
            mTx.translateRelativeLayout(findViewById(R.id.STARTPLNK));
            start_Application();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Connect button handler; with byUser true the call toggles, connecting when IS_OFFLINE() is
     * true and disconnecting otherwise.
     */
    public void onConnectDisconnect(View v) {
        executeConnectDisconnect(true, null);
    }

    private void wakeUpBLEIfRequired() {

        // The PUUID extra is removed after reading, so a later onResume with the same intent does
        // not request the phrase again.
        Intent thisIntent = getIntent();
        mRemotePuuid = null;
        mRemotePuuid = thisIntent.getStringExtra("PUUID");
        thisIntent.removeExtra("PUUID");

        // With offline data present and no remote request, nothing connects automatically.
        if ( db.hasOfflineLData(1) && ( mRemotePuuid == null ) ) {
            return;
        }

        // Connects only when at least one valid key exists and either AUTO_SEARCH_USB is 1, its
        // default, or a phrase was requested; for example AUTO_SEARCH_USB 0 with one key and a
        // PUUID extra still connects.
        int usbCount = db.countValidUSBKeys(false);
        int auto_usb_search = Integer.parseInt(db.getBlockdata("AUTO_SEARCH_USB", "1"));
        // a remote phrase request connects even if auto search is off
        if ( (auto_usb_search == 1 || mRemotePuuid != null ) && (usbCount > 0) ) {
            // Without a session the request waits until delegateReceiveMasterKey resolves
            // mRemotePuuid after connecting; with a known key the phrase is looked up among that
            // key's records and sent once access is granted.
            if (PhraseLockApplication.IS_OFFLINE()) {
                executeConnectDisconnect(true, null);
            } else {
                String ltc = PhraseLockApplication.USB_UUID();
                if ( ltc != null ) {
                    String oi_pidx = db.read_oi_pidx_by_ltc(ltc);
                    String lidx = db.getPhraseLidxByUUID(mRemotePuuid, oi_pidx);
                    String label = db.getPhraseItemByLidx(lidx, "label");
                    if ( lidx != null ) {
                        verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                            @Override
                            public void accesGranted() {

                                // Plays a sound, builds the key for the phrase index and opens the
                                // send view with its label.
                                PhraseLockApplication.SOUND_P2L(self);

                                AESPlnk tel_key = AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(lidx), false);
                                PLActivity.SENDVIEW(self, tel_key, label, Integer.parseInt(lidx), null, null);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Starts a connection when IS_OFFLINE() is true or a key ltc is named, otherwise only a user
     * press stops the current one. A named ltc is connected alone; without it, more than one valid
     * key with PRE_USBLIST 1 opens the key selector, else every key from the stored scan filters
     * is searched. Nothing happens when verifyHardwareAndPermissions fails.
     */
    public void executeConnectDisconnect( boolean byUser, String ltc ) {

        if (PhraseLockApplication.IS_OFFLINE() || ltc != null) {
            // check permissions, user gets information on relevant issues
            if ( verifyHardwareAndPermissions() ) {

                if ( ltc != null ) {
                    // exactly one BLE-Key is selected
                    // the current BLE-access is stopped before the new connection is issued
                    PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
                    // The new connection starts 250 ms after the stop request, posted on this
                    // thread's handler, so stop and restart are not issued back to back.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            List<byte[]> autoConnectUUID = new ArrayList<>();
                            // The key UUID string becomes its 128-bit byte form; UUID.fromString
                            // throws IllegalArgumentException for a malformed string.
                            autoConnectUUID.add(FC.UUID_128_ToByteArray(UUID.fromString(ltc)));
                            showConnectionState(true, mTx.item("_USB_KEY_SEARCH_PLS_WAIT_"));
                            PhraseLockApplication.APPDELEGATE().ploem.startPhraseLockConnection(self, autoConnectUUID, false);
                        }
                    }, 250);
                } else {
                    // Decide if selection dialog or direct connection to be used
                    if ((db.countValidUSBKeys(false) > 1) && (Integer.parseInt(db.getBlockdata("PRE_USBLIST", "1")) == 1)) {
                        displaySelectKey();
                    } else {
                        // normal connection to be used
                        List<ScanFilter> scanfilters = db.getScanListFilter(ltc, false);
                        List<byte[]> uuidList = new ArrayList<>();
                        for (ScanFilter filter : scanfilters) {
                            // Each filter's service UUID becomes one 128-bit entry of the search
                            // list; requireNonNull throws NullPointerException for a filter
                            // without service UUID.
                            uuidList.add(FC.UUID_128_ToByteArray(Objects.requireNonNull(filter.getServiceUuid()).getUuid()));
                        }
                        showConnectionState(true, mTx.item("_USB_KEY_SEARCH_PLS_WAIT_"));
                        PhraseLockApplication.APPDELEGATE().ploem.startPhraseLockConnection(self, uuidList, false);
                    }
                }
            }
        } else {
            if (byUser) {
                // After stopping, the screen shows the idle connection label without any alert.
                PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
                // stop with user request - no special information
                innerPhraseLockDidDisconnect(false);
            }
        }
    }

    // bundle actions after obtaining translation
    private void start_Application() {
        // set here, after the translations are loaded
        searchView.setQueryHint(mTx.item("ENTER_SEARCH_FRAGMENT", null));

        // Without any valid key only a toast is shown; list setup, state display and auto-connect
        // are all skipped, so on a first run the adapter stays unset.
        if (db.countValidUSBKeys(true) == 0) {
            Toast.makeText(this, mTx.item("_NO_VALID_USB_KEYS_", null), Toast.LENGTH_SHORT).show();
            return;
        }

        String alphaSearch = db.getBlockdata("ALPHABETIC_SEARCH", "0");
        // Any stored integer other than 0 enables alphabetic order, e.g. "0" gives false and "1"
        // gives true; a non-numeric value throws NumberFormatException.
        mAlphaSort = Integer.parseInt(alphaSearch) == 0 ? false : true;
        initContextMenuAndListViews();

        // The adapter must exist before this call, because showConnectionState may call
        // initTableView; auto-connect runs last so its waiting state replaces the idle label.
        showConnectionState(false, mTx.item("_PL_BLE_CON_STATE_"));

        wakeUpBLEIfRequired();

    }

    private void display_onStart() {
        ImageView splashImg = findViewById(R.id.android_splash);
        splashImg.setVisibility(View.VISIBLE);
        switchOS.setVisibility(View.INVISIBLE);
        connectBtn.setVisibility(View.VISIBLE);
        bleConnState.setVisibility(View.INVISIBLE);
        indConnecting.setVisibility(View.INVISIBLE);
        usbKeyName.setVisibility(View.INVISIBLE);
        offlineText.setVisibility(View.INVISIBLE);
        favContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * true selects ic_connect_btn, used while a key UUID is known; false selects
     * ic_disconnect_btn.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    protected void setConnectBtnOnOff(boolean onOff) {
        if (onOff) {
            connectBtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_connect_btn, null));
        } else {
            connectBtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_disconnect_btn, null));
        }
    }

    /**
     * Refreshes the whole screen for the connection state: waiting controls only the progress
     * indicator, while label appears only when IS_OFFLINE() is true, with null hiding it.
     */
    void showConnectionState(boolean waiting, String label) {

        if (waiting) {
            indConnecting.setVisibility(View.VISIBLE);
        } else {
            indConnecting.setVisibility(View.INVISIBLE);
        }

        connectBtn.setVisibility(View.VISIBLE);

        // No session: the list area is shown only when offline data exists, in which case
        // initTableView below loads the offline records.
        if (PhraseLockApplication.IS_OFFLINE()) {

            if (label != null) {
                bleConnState.setText(label);
                bleConnState.setVisibility(View.VISIBLE);
            } else {
                bleConnState.setText(null);
                bleConnState.setVisibility(View.INVISIBLE);
            }
            usbKeyName.setVisibility(View.INVISIBLE);
            switchOS.setVisibility(View.INVISIBLE);
            if (db.hasOfflineLData(1)) {
                offlineText.setText(mTx.item("_OFFLINE_IS_ON_"));
                offlineText.setVisibility(View.VISIBLE);
                favContainer.setVisibility(View.VISIBLE);
            } else {
                offlineText.setVisibility(View.INVISIBLE);
                favContainer.setVisibility(View.INVISIBLE);
            }
            setConnectBtnOnOff(false);
            lockState.setText("");
        } else {
            // Session branch: the list area is always visible, and when a key UUID is known the
            // button, OS radio buttons and key label come from that key's records.
            usbKeyName.setVisibility(View.VISIBLE);
            switchOS.setVisibility(View.VISIBLE);
            favContainer.setVisibility(View.VISIBLE);
            bleConnState.setText(null);
            bleConnState.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.INVISIBLE);
            // setting the table view is done below, dependant on favContainer visibility

            String ltc = PhraseLockApplication.USB_UUID();
            if (ltc != null) {
                setConnectBtnOnOff(true);
                // Syncs the radio buttons with byte 0 of the key's bank 0 and may write that byte.
                overrideOSSelection();
                usbKeyName.setText(db.read_label_by_ltc(ltc));
            }
        }

        // Splash and list area are mutually exclusive, and the list is reloaded only when visible.
        if (favContainer.getVisibility() == View.INVISIBLE) {

            ImageView splashImg = findViewById(R.id.android_splash);
            splashImg.setVisibility(View.VISIBLE);

        } else {
            ImageView splashImg = findViewById(R.id.android_splash);
            splashImg.setVisibility(View.INVISIBLE);
            // refresh current view with data from database
            initTableView();
        }
        // Menu items follow every state change, since connection and offline state decide which
        // actions apply.
        displayMainMenu();
    }


    /**
     * After hiding all items it shows folders always, resort only without alphabetic order, add
     * only with a session, and key selection only with more than one valid key. Without a session
     * nothing appears unless an offline key exists, and search is never shown here.
     */
    private void displayMainMenu() {
        if (mMenu != null) {
            // Hide all menu items as default
            usbkeysBBI.setVisible(false);
            addBBI.setVisible(false);
            resortBBI.setVisible(false);
            searchBBI.setVisible(false);
            categoryBBI.setVisible(false);
            cancelBBI.setVisible(false);

            int currentConnections = db.countValidUSBKeys(true);

            if (PhraseLockApplication.IS_OFFLINE()) {
                if (db.hasOfflineUSBKey()) {
                    if (mAlphaSort) {
                        categoryBBI.setVisible(true);
                        if (currentConnections > 1) {
                            usbkeysBBI.setVisible(true);
                        }
                    } else {
                        categoryBBI.setVisible(true);
                        resortBBI.setVisible(true);
                        if (currentConnections > 1) {
                            usbkeysBBI.setVisible(true);
                        }
                    }
                }
            } else {
                if (mAlphaSort) {
                    categoryBBI.setVisible(true);
                    addBBI.setVisible(true);
                    if (currentConnections > 1) {
                        usbkeysBBI.setVisible(true);
                    }
                } else {
                    categoryBBI.setVisible(true);
                    resortBBI.setVisible(true);
                    addBBI.setVisible(true);
                    if (currentConnections > 1) {
                        usbkeysBBI.setVisible(true);
                    }
                }
            }

        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu and item references for displayMainMenu and resetDisplay; every item
        // starts hidden and displayMainMenu reveals the ones that fit the current state.
        mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_start_plnk, menu);
        usbkeysBBI = mMenu.findItem(R.id.ma_select);
        addBBI    = mMenu.findItem(R.id.ma_add);
        resortBBI = mMenu.findItem(R.id.ma_sort);
        searchBBI = mMenu.findItem(R.id.ma_search);
        categoryBBI = mMenu.findItem(R.id.ma_folders);
        cancelBBI = mMenu.findItem(R.id.ma_cancel);

        // Hide all menu items as default
        usbkeysBBI.setVisible(false);
        addBBI.setVisible(false);
        resortBBI.setVisible(false);
        searchBBI.setVisible(false);
        categoryBBI.setVisible(false);
        cancelBBI.setVisible(false);
        displayMainMenu();
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int itemId = item.getItemId();

        if (itemId == R.id.ma_select) {
            displaySelectKey();

        } else if (itemId == R.id.ma_add) {
            // The new record is stored first and the list then reloaded from the database; without
            // alphabetic order the list scrolls to the last position.
            addRecord();
            // refresh current view with data from database
            initTableView();
            if ( mAlphaSort == false ) {
                mListView.smoothScrollToPosition(mAdapter.getCount());
            }

        } else if (itemId == R.id.ma_sort) {
            // Enters resort mode with only cancel visible; the reload redraws rows for mode 2,
            // where long press drags instead of opening the context menu.
            mMenu.findItem(R.id.ma_select).setVisible(false);
            mMenu.findItem(R.id.ma_add).setVisible(false);
            mMenu.findItem(R.id.ma_sort).setVisible(false);
            mMenu.findItem(R.id.ma_search).setVisible(false);
            mMenu.findItem(R.id.ma_folders).setVisible(false);
            mMenu.findItem(R.id.ma_cancel).setVisible(true);
            mCurrentListMode = ListItemAdapter.LIST_MODE_RESORT;
            initTableView();

        } else if (itemId == R.id.ma_search) {
            // Search and folder screens both open only after verifyPLSecurity grants access.
            verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                @Override
                public void accesGranted() {
                    Intent intent = new Intent(mMainContext, AllPhrase.class);
                    intent.putExtra("CAT_OI_PIDX", -1);
                    startActivity(intent);
                }
            });

        } else if (itemId == R.id.ma_folders) {
            verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                @Override
                public void accesGranted() {
                    Intent intent = new Intent(mMainContext, CategoryList.class);
                    mMainContext.startActivity(intent);
                }
            });

        } else if (itemId == R.id.ma_cancel) {
            // Cancel leaves resort mode through resetDisplay.
            resetDisplay();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the normal menu with its own rules: key selection with more than one connection (0
     * when db is null), add whenever IS_OFFLINE() is false, resort without alphabetic order,
     * search and folders always. The mode returns to 1 and the adapter redraws its rows without
     * reloading data.
     */
    private void resetDisplay() {
        if (mMenu != null) {
            int connections = db != null ? db.countValidUSBKeys(true) : 0;
            if ( mMenu.findItem(R.id.ma_select) != null ) {
                mMenu.findItem(R.id.ma_select).setVisible(connections > 1);
            }
            // Offline mode has priority
            if ( mMenu.findItem(R.id.ma_add) != null ) {
                mMenu.findItem(R.id.ma_add).setVisible(!PhraseLockApplication.IS_OFFLINE());
            }
            if ( mMenu.findItem(R.id.ma_sort) != null ) {
                mMenu.findItem(R.id.ma_sort).setVisible(!mAlphaSort);
            }
            if ( mMenu.findItem(R.id.ma_search) != null ) {
                mMenu.findItem(R.id.ma_search).setVisible(true);
            }
            if ( mMenu.findItem(R.id.ma_folders) != null ) {
                mMenu.findItem(R.id.ma_folders).setVisible(true);
            }
            if ( mMenu.findItem(R.id.ma_cancel) != null ) {
                mMenu.findItem(R.id.ma_cancel).setVisible(false);
            }
            mCurrentListMode = ListItemAdapter.LIST_MODE_READY;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * The adapter and list view are created once; later calls keep them and only repeat the token
     * check.
     */
    private void initContextMenuAndListViews() {
        if (mListView == null) {
            mAdapter  = new ListItemAdapter(this, mTx, this,false);
            mListView = findViewById(R.id.favorit_list);
            mListView.setAdapter(mAdapter);
        }
        // Check if Firebase-Cloud-messaging token is set properly on server
        PhraseLockApplication.CHECK_FCM_TOKEN(null);
    }


    /**
     * With a session it loads the records of the key's oi_pidx, otherwise the offline records. The
     * adapter is cleared first, so a null or empty result leaves an empty list. A non-empty
     * fragment selects the filtered query with -1 and true, otherwise the query with 1, false and
     * no fragment runs; mAlphaSort sets the order in both.
     */
    @Override
    public void initTableView() {
        if (!PhraseLockApplication.IS_OFFLINE()) {
            clearCurrentFocus(this);
            mAdapter.clear();
            mClist = null;
            String ltc = PhraseLockApplication.USB_UUID();
            if (ltc != null) {
                String oi_pidx = db.read_oi_pidx_by_ltc(ltc);
                if (oi_pidx != null) {
                    if (fragment != null && fragment.length() > 0) {
                        mClist = db.dumpAllPhraseListByFragment(oi_pidx, -1, true, fragment, mAlphaSort);
                    } else {
                        mClist = db.dumpAllPhraseListByFragment(oi_pidx, 1, false, null, mAlphaSort);
                    }
                    if (mClist != null && mClist.size() > 0) {
                        mClistIndex = mClist.allKeys();
                        // The key's oi_pidx goes to the adapter with the rows, while the offline
                        // branch passes null.
                        mAdapter.setCurrUsb_oi_pidx(oi_pidx);
                        buildList();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (mAdapter != null) {
            clearCurrentFocus(this);
            mAdapter.clear();
            mClist = null;
            if (fragment != null && fragment.length() > 0) {
                mClist = db.dumpOfflinePhraseListByFragment(-1, true, fragment, mAlphaSort);
            } else if (db.hasOfflineLData(1)) {
                mClist = db.dumpOfflinePhraseListByFragment(1, false, null, mAlphaSort);
            }
            if (mClist != null && mClist.size() > 0) {
                mClistIndex = mClist.allKeys();
                mAdapter.setCurrUsb_oi_pidx(null);
                buildList();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds one row per key in mClistIndex order, keeping adapter positions and mClistIndex
     * aligned. lidx, label and p1 each come from the _value_ entry of their sub-dictionary, and
     * the full record travels in the row as TData for the long press handler.
     */
    private void buildList() {
        if (mClist != null) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setVisibility(View.VISIBLE);
            for (String key : mClistIndex) {
                NSDictionary data = (NSDictionary) mClist.objectForKey(key);
                String lidx  = DB.getDictStringValue((NSDictionary) data.objectForKey("lidx"), "_value_");
                String label = DB.getDictStringValue((NSDictionary) data.objectForKey("label"), "_value_");
                String p1    = DB.getDictStringValue((NSDictionary) data.objectForKey("p1"), "_value_");
                mAdapter.add(new ListItem<>(data, lidx, -1, label, p1, 4112));
            }
        }
    }


    /**
     * Stores the OS choice and writes it into byte 0 of the connected key's bank 0: 1 for "1", 2
     * for "2", 8 for anything else. A null argument reads OS_SELECTION_ (default "1") and applies
     * it by calling itself. For example osSelect("2") on a bank of 128 zero bytes stores the same
     * hex string with its first byte set to 02.
     */
    public void osSelect(String OS){

        if (OS == null) {
            OS = db.getBlockdata("OS_SELECTION_", "1");
            osSelect(OS);
        } else if (OS.equals("1")){

            winRadio.setChecked(true);
            macRadio.setChecked(false);
            db.setBlockdata("OS_SELECTION_", "1");

        } else if (OS.equals("2")){

            winRadio.setChecked(false);
            macRadio.setChecked(true);
            db.setBlockdata("OS_SELECTION_", "2");

        }

        String ltc = PhraseLockApplication.USB_UUID();
        if ( ltc != null ) {
            String oi_pidx =  db.read_oi_pidx_by_ltc(ltc);
            if (oi_pidx != null) {

                String bank0 = db.read_bank_0(oi_pidx);

                if (bank0 == null || bank0.equals("---") ) {

                    // A missing bank or "---" is replaced by 128 zero bytes stored as hex and read
                    // back, so both paths continue from the stored form.
                    bank0 = FormatConverter.byteArrayToHexString(new byte[128]);
                    db.update_usb_bank_0(oi_pidx, bank0);
                    bank0 = db.read_bank_0(oi_pidx);
                }
                byte[] bank0Array = FormatConverter.hexStringToByteArray(bank0);

                if (OS.equals("1")) {
                    bank0Array[0] = 1;
                } else if (OS.equals("2")) {
                    bank0Array[0] = 2;
                } else {
                    // undefined OS
                    bank0Array[0] = 8;
                }
                String bank0HexString = FormatConverter.byteArrayToHexString(bank0Array);
                db.update_usb_bank_0(oi_pidx, bank0HexString);
            }
        }

    }

    /**
     * Reads byte 0 of the key's bank 0 and applies it through osSelect, storing an unset 0 as 1
     * first. For example byte 0 = 2 checks macRadio and writes 2 again, while byte 0 = 5 passes
     * "1", so osSelect overwrites the byte with 1.
     */
    void overrideOSSelection() {

            String ltc = PhraseLockApplication.USB_UUID();
            if (ltc != null) {
                String oi_pidx = db.read_oi_pidx_by_ltc(ltc);

                if (oi_pidx != null) {

                    String bank0 = db.read_bank_0(oi_pidx);

                    if (bank0 == null || bank0.equals("---")) {

                        bank0 = FormatConverter.byteArrayToHexString(new byte[128]);
                        db.update_usb_bank_0(oi_pidx, bank0);
                        bank0 = db.read_bank_0(oi_pidx);
                    }
                    byte[] bank0Array = FormatConverter.hexStringToByteArray(bank0);

                    if (bank0Array[0] == 0) {
                        bank0Array[0] = 1;
                        String bank0HexString = FormatConverter.byteArrayToHexString(bank0Array);
                        db.update_usb_bank_0(oi_pidx, bank0HexString);
                    }

                    if (bank0Array[0] == 1) {
                        osSelect("1");
                    } else if (bank0Array[0] == 2) {
                        osSelect("2");
                    } else {
                        // undefined OS falls back to Windows
                        osSelect("1");
                    }
                }
            }
    }

    /**
     * Returns true for any positive view id, whether or not a menu or drag started. In mode 2 the
     * row is tinted and dragged with its ListItem as local state; otherwise the context menu opens
     * only when the record's p4 decodes.
     */
    @Override
    public boolean longPressGestureRecognized( View view, int index ) {
        int id = view.getId();
        if (id > 0) {
            // The row's TData is the full record dictionary, and its p4 entry holds base64 text
            // decoded into an element.
            ListItem      record  = mAdapter.getItem(index);
            NSDictionary  ndic    = (NSDictionary)record.TData;
            NSDictionary  datap4  = (NSDictionary)ndic.objectForKey("p4");
            String        B64_P4  = DB.getDictStringValue(datap4, "_value_");
            DDXMLElement  e_p4    = null;

            if ( B64_P4 != null ) {
                e_p4 = PhraseX.makeP4FromB64String(B64_P4);
            }

            if (mCurrentListMode == ListItemAdapter.LIST_MODE_RESORT) {
                view.setBackgroundColor(getColor(R.color.pl_orange));
                view.startDrag(null, new View.DragShadowBuilder(view), record, 0);
            } else if (e_p4 != null) {
                Intent intent = new Intent(self, PLContextMenu.class);

                intent.putExtra("INDEX", index);
                intent.putExtra("TITEL", record.title);

                intent.putExtra("B1_LABEL", mTx.item("DO_EDIT", null));
                intent.putExtra("B2_LABEL", mTx.item("DO_CLONE", null));
                intent.putExtra("B3_LABEL", mTx.item("DO_DETAILS", null));



                // With sync active, edit is always off and details always on; clone is allowed
                // only with a session and when not extern managed.
                if (PhraseX.isSyncActive(e_p4)) {

                    if (!PhraseLockApplication.IS_OFFLINE()) {

                        // Phrase is external managed - not modifiable and not allowed to clone
                        // only complete detail view is possible
                        if (PhraseX.isExternManaged(e_p4)) {
                            intent.putExtra("B1_ENABLE", false);
                            intent.putExtra("B2_ENABLE", false);
                            intent.putExtra("B3_ENABLE", true);
                        } else {

                            intent.putExtra("B1_ENABLE", false);
                            intent.putExtra("B2_ENABLE", true);
                            intent.putExtra("B3_ENABLE", true);

                        }

                    } else {
                        if (PhraseX.isExternManaged(e_p4)) {
                            intent.putExtra("B1_ENABLE", false);
                            intent.putExtra("B2_ENABLE", false);
                            intent.putExtra("B3_ENABLE", true);
                        } else {
                            intent.putExtra("B1_ENABLE", false);
                            intent.putExtra("B2_ENABLE", false);
                            intent.putExtra("B3_ENABLE", true);
                        }
                    }
                } else {
                    // Without sync, edit and details are on, and clone requires a session.
                    if (!PhraseLockApplication.IS_OFFLINE()) {

                        intent.putExtra("B1_ENABLE", true);
                        intent.putExtra("B2_ENABLE", true);
                        intent.putExtra("B3_ENABLE", true);

                    } else {

                        intent.putExtra("B1_ENABLE", true);
                        intent.putExtra("B2_ENABLE", false);
                        intent.putExtra("B3_ENABLE", true);

                    }
                }

                // selectLongClick reads INDEX from the result data and takes the chosen action
                // from result code 1, 2 or 3.
                selectLongClick.launch(intent);

            }
            return true;
        }
        return false;
    }

    /**
     * The positive view id serves as the phrase index for key lookup and views, while the row
     * index finds the record through mClistIndex.
     */
    @Override
    public void didSelectRowAtIndexPath( View view, int index ) {
        // This operation is outruled if dragging is active
        int operationMode = getCurrentListMode();
        if ( operationMode != ListItemAdapter.LIST_MODE_READY ) {
            return;
        }

        int id = view.getId();

        if (id > 0) {
            if ( mClist.count() > 0 ) {
                // The row index maps to its record key through mClistIndex, which buildList keeps
                // in adapter order.
                String key = mClistIndex[index];
                NSDictionary data = (NSDictionary)mClist.objectForKey(key);
                if (data != null) {
                    // find phrase entry in this dictionary
                    NSDictionary datap4 = (NSDictionary)data.objectForKey("p4");
                    String B64_P4 = DB.getDictStringValue(datap4, "_value_");
                    if ( B64_P4 != null ) {
                        DDXMLElement e_p4 = PhraseX.makeP4FromB64String(B64_P4);
                        if ( e_p4 != null ) {
                            // A record that passes isValidForSendDlg and has a non-empty label
                            // opens the send view after verifyPLSecurity; any other decodable
                            // record opens in the worker view with its last argument true.
                            boolean isValid = PhraseX.isValidForSendDlg(AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(id), false), e_p4);
                            String label = DB.getDictStringValue((NSDictionary)data.objectForKey("label"), "_value_");
                            if ( isValid && ((label != null) && (label.length() > 0)) ) {

                                // Cleared so that returning from the send view runs the normal
                                // onResume again.
                                mDoNotResumeOnReturnFromSub = false;
                                // check if user may access the data record
                                verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                                    @Override
                                    public void accesGranted() {

                                        AESPlnk tel_key = AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(id), false);
                                        PLActivity.SENDVIEW(self, tel_key, label, id, null, null);
                                    }
                                });
                            } else {

                                AESPlnk tel_key = AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(id), false);
                                WORKER2VIEW(self, tel_key, id, true);
                            }
                        }
                    }
                }
            }
        }
    }

    // ----
    // Interface IPLDelegate
    // ----
    @Override
    public void delegateLogging( long tstamp, String logstr ) {
        (new Runnable() {
            // These Runnable wrappers are invoked with run() directly, so their bodies execute
            // synchronously on whatever thread delivers the callback.
            public void run() {
                Log.i(DB.DBGLEVEL, logstr);
            }
        }).run();
    }
    @Override
    public void delegatePhraseLockCurrentConnectionState( int connectState, String connectStr ) {
        // Connection state changes are only logged, and only when DB.DBFULLBLE is set.
        if ( DB.DBFULLBLE ) {
            (new Runnable() {
                public void run() {
                    Log.i(DB.DBGLEVEL, "CONNECT STATE: " + connectState + ": " + connectStr);
                }
            }).run();
        }
    }
    @Override
    public void delegateKeyStatus( boolean numLockOn, boolean scrollLockOn, boolean capsLockOn ) {
        (new Runnable() {
            public void run() {
                // Only caps lock is reflected; num and scroll lock states are ignored.
                if ( capsLockOn ) {
                    self.lockState.setText(mTx.item("_CAPS_LOCK_SET_"));
                } else {
                    self.lockState.setText("");
                }
            }
        }).run();
    }
    @Override
    public void delegateReceiveMasterKey(byte mkNdx, byte[] iv, byte[] telKey) {
        // The key is stored application-wide before the focus check, so it is kept even when this
        // screen is not in front.
        PhraseLockApplication.SET_TELKEY(telKey, iv);
        if ( self.hasWindowFocus() ) {
            (new Runnable() {
                public void run() {
                    String ltc = PhraseLockApplication.USB_UUID();
                    if (ltc != null) {
                        String oi_pidx = db.read_oi_pidx_by_ltc(ltc);
                        // For keys in offline mode the key and IV go to the keystore, rewritten
                        // only when missing or different; a null IV is stored as an empty string.
                        if (db.get_offline_mode(oi_pidx)) {

                            // save key in keystore if it is missing or changed
                            AESPlnk aesPlnkStored = AESPlnk.ksReadUSBTokenKey(self, ltc);
                            AESPlnk aesPlnkCurrent = new AESPlnk(telKey, iv);
                            if (aesPlnkStored == null || !aesPlnkCurrent.isEqualKey(aesPlnkStored)) {
                                AESPlnk.ksWriteUSBTokenKey(self, ltc, FC.byteArrayToHexString(telKey), (iv != null) ? FC.byteArrayToHexString(iv) : "");
                            }
                        }
                        // A pending remote request is served at most once, since mRemotePuuid is
                        // cleared whether or not the phrase was found.
                        if ( (mRemotePuuid != null) && (mRemotePuuid.length() > 0) ) {
                            String lidx = db.getPhraseLidxByUUID(mRemotePuuid, oi_pidx);
                            String label = db.getPhraseItemByLidx(lidx, "label");
                            if ( lidx != null ) {
                                verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                                    @Override
                                    public void accesGranted() {

                                        PhraseLockApplication.SOUND_P2L(self);

                                        AESPlnk tel_key = AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(lidx), false);
                                        PLActivity.SENDVIEW(self, tel_key, label, Integer.parseInt(lidx), null, null);
                                    }
                                });
                            }
                        }
                        mRemotePuuid = null;
                    }
                }
            }).run();
        }
    }

    @Override
    public void delegatePhraseLockDidConnect(String ltc, int sList, int usbSno) {
        // Connect, disconnect, error and timeout reach the screen only while it has window focus;
        // the stop calls in the other callbacks run regardless.
        if ( self.hasWindowFocus() ) {
            (new Runnable() {
                public void run() {
                    innerPhraseLockDidConnect(ltc, sList, usbSno);
                }
            }).run();
        }
    }
    @Override
    public void delegatePhraseLockDidDisconnect() {
        PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
        if ( self.hasWindowFocus() ) {
            innerPhraseLockDidDisconnect(false);
        }
    }
    @Override
    public void delegatePhraseLockConnectError() {
        PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
        if ( self.hasWindowFocus() ) {
            innerPhraseLockConnectError(false);
        }
    }
    @Override
    public void delegatePhraseLockConnectTimeOut() {
        // A timeout is shown like a normal disconnect, without the error alert.
        PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
        if ( self.hasWindowFocus() ) {
            innerPhraseLockDidDisconnect(false);
        }
    }

    private void innerPhraseLockDidConnect(String ltc, int sList, int usbSno) {
        (new Runnable() {
            public void run() {
                // After connecting, the progress indicator and label disappear and the periodic
                // configuration check runs.
                showConnectionState(false, null);
                verfiyConfigTimer_with_USB_Key();
            }
        }).run();
    }
    private void innerPhraseLockDidDisconnect(boolean error) {
        (new Runnable() {
            public void run() {
                showConnectionState(false, mTx.item("_PL_BLE_CON_STATE_"));
            }
        }).run();
    }
    /**
     * Shows the idle state at once and the error alert 150 ms later through a handler on this
     * thread.
     */
    private void innerPhraseLockConnectError( boolean error ) {
        innerPhraseLockDidDisconnect(error);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                new PLAlertBuilder(self)
                        .setTitle(mTx.item("PHRASE_ATTN", null))
                        .setMessage(mTx.item("BLE_CONNECT_ERROR", null)).setPositiveButton("Ok", null).create()
                        .show();
            }
        }, 150);
    }

    /**
     * INDEX picks the row from the adapter, and result codes 1, 2 and 3 run edit, clone or details
     * after verifyPLSecurity; a missing intent, a negative index or a null row does nothing.
     */
    private final ActivityResultLauncher<Intent> selectLongClick =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent intent = result.getData();
                if (intent != null) {
                    // Cleared so any resume following this result runs normally.
                    mDoNotResumeOnReturnFromSub = false;
                    int index = intent.getIntExtra("INDEX", -1);
                    if ( index >= 0 ) {
                        ListItem record  = mAdapter.getItem(index);
                        if ( record == null ) {
                            return;
                        }
                        if ( result.getResultCode() == PLContextMenu.B1_CLICK /* EDIT */ ) {

                            verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                                @Override
                                public void accesGranted() {

                                    // These branches use record.oi_pidx both for the key lookup
                                    // and as the index passed to the worker view.
                                    AESPlnk tel_key =  AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(record.oi_pidx), false);

                                    WORKER2VIEW(self, tel_key, record.oi_pidx, true);

                                }
                            });

                        } else if ( result.getResultCode() == PLContextMenu.B2_CLICK /* CLONE */ ) {

                            verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                                @Override
                                public void accesGranted() {

                                    // Clones go into category 1; afterwards the list reloads and,
                                    // without alphabetic order, scrolls to the end.
                                    int cat_oi_pidx = 1;
                                    AESPlnk tel_key = AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(record.oi_pidx), false);

                                    db.clonePhraseOnLidx(self, tel_key, String.valueOf(record.oi_pidx), cat_oi_pidx);
                                    // refresh current view with data from database
                                    initTableView();
                                    if ( mAlphaSort == false ) {
                                        mListView.smoothScrollToPosition(mAdapter.getCount());
                                    }
                                }
                            });

                        } else if ( result.getResultCode() == PLContextMenu.B3_CLICK /* DETAILS */ ) {

                            verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                                @Override
                                public void accesGranted() {
                                    // open details
                                    AESPlnk tel_key =  AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(record.oi_pidx), false);

                                    // Details differs from edit only in the last WORKER2VIEW
                                    // argument, false instead of true.
                                    WORKER2VIEW(self, tel_key, record.oi_pidx, false);

                                }
                            });
                        }
                    }
                }
            } );

    /**
     * Result code 1 connects to the chosen key by its LIFETIME_UUID, and byUser false means this
     * call never disconnects.
     */
    private final ActivityResultLauncher<Intent> selectUSBKeyFromList =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent intent = result.getData();
                if (intent != null) {
                    if (result.getResultCode() == SelectKey.YES_USB_UUID) {
                        String lt_uuid = intent.getStringExtra("LIFETIME_UUID");
                        executeConnectDisconnect(false, lt_uuid);
                    }
                }
            });

    private void displaySelectKey() {
        // The flag makes the resume after the selector skip its usual work; any connection starts
        // from the result callback instead.
        mDoNotResumeOnReturnFromSub = true;
        Intent intent = new Intent(this, SelectKey.class);
        selectUSBKeyFromList.launch(intent);
    }

    /**
     * Creates an empty phrase for the connected key under a new upper-case random UUID, using the
     * session key without IV; nothing is created without a known key UUID and oi_pidx.
     */
    private void addRecord() {

        String ltc = PhraseLockApplication.USB_UUID();
        if ( ltc != null ) {
            String oi_pidx =  db.read_oi_pidx_by_ltc(ltc);
            if (oi_pidx != null) {

                AESPlnk tel_key = PhraseLockApplication.TELKEY_NO_IV();

                // create default entry
                UUID phs_uuid = UUID.randomUUID();
                String uuid_s_value = phs_uuid.toString().toUpperCase();

                db.initWithEmptyPhrase(tel_key, oi_pidx, uuid_s_value, "", 1);
            }
        }

    }

    // Configuration is verified with the server at most every 12 hours
    void verfiyConfigTimer_with_USB_Key() {

        // Sends the system check when more than 43200 seconds have passed. Example: last check at
        // 1000000 and now 1043201 gives 43201 > 43200, so a request is sent, while a difference of
        // exactly 43200 is not enough. The time is saved before the request and only with
        // internet, so without internet the check repeats on the next connect; any exception, such
        // as a non-numeric stored time, is swallowed.
        try {
            String ltc = PhraseLockApplication.USB_UUID();
            if ( ltc != null ){
                String oi_pidx = db.read_oi_pidx_by_ltc(ltc);
                String usb_sno_hex = db.read_usb_sno_by_oi_pidx(oi_pidx);
                if ( usb_sno_hex != null ) {
                    // Check if configuration check is necessary
                    long lastConfigCheck_t = Long.parseLong(db.getBlockdata("LAST_CONFIG_CHECK_TIME_WITH_USB_KEY", "444914487"));

                    long t = System.currentTimeMillis();
                    // Milliseconds are reduced to whole seconds to match the stored value.
                    t /= 1000;

                    if ( t - lastConfigCheck_t > DB.CHECK_CONFIG_INTERVAL_USBKEY) {
                        // remember next old time
                        if ( PhraseLockApplication.hasInternetConnection(this) ) {
                            db.setBlockdata("LAST_CONFIG_CHECK_TIME_WITH_USB_KEY", String.valueOf(t));
                            new AsyncRQT().runCheckSystemRequest(this, "Periodical Request", usb_sno_hex, this);
                        }
                    }
                }
            }
        } catch ( Exception ex ) {
        }
    }


    @Override
    public void asyncReply(String response, byte[] ltcUUID) {
    }

    /**
     * Radio button handlers store the OS choice through osSelect.
     */
    public void onSelWindows(View view) {
        osSelect("1");
    }

    public void onSelMac(View view) {
        osSelect("2");
    }

    // callback is run once the progress dialog is dismissed
     public void setDefaultTranslation(Context context, final Runnable callback) {

        // Shows a non-cancelable progress dialog, loads default texts per language on a background
        // thread and dismisses the dialog at the end; dismissal runs callback, so the caller
        // continues only after loading finished or failed.
        try {

            final ProgressDialog idleDlg = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);

            idleDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    callback.run();
                }
            });

            idleDlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_shape_round_alert);

            final String waitMessage;
            // The wait message is chosen in code, since translations may not be loaded yet.
            if (db.GETLNG().equals("DE")) {
                waitMessage = "Sprache wird initialisiert, bitte warten...";
            } else {
                waitMessage = "Language is initialized, please wait...";
            }

            idleDlg.setMessage(waitMessage);

            idleDlg.setTitle(null);

            idleDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            idleDlg.setProgress(0);

            idleDlg.setCanceledOnTouchOutside(false);
            idleDlg.setCancelable(false);
            idleDlg.show();

            // advances the progress bar by one per message
            final Handler mBusyHandler = new Handler() {
                @Override
                public void handleMessage(Message mesg) {
                    super.handleMessage(mesg);
                    idleDlg.incrementProgressBy(1);
                }
            };

            // Both handlers use the no-argument constructor and bind to the calling thread's
            // looper, so the background loop changes dialog text and progress by posting messages
            // to them.
            final Handler mBusyTextHandler = new Handler() {
                @Override
                public void handleMessage(Message mesg) {
                    super.handleMessage(mesg);
                    String msg = (String)mesg.obj;
                    // A title T gives "T - " followed by the wait message.
                    idleDlg.setMessage(msg + " - " + waitMessage);
                }
            };

            // Time consuming stuff on background thread
            Thread background = new Thread(new Runnable() {
                public void run() {

                    try {
                        // Walks every language definition, skipping entries that are not
                        // dictionaries.
                        NSDictionary dic = db.dumpLngDef();
                        if (dic != null) {
                            int lngCount = dic.count();

                            String langKeys[] = dic.allKeys();
                            for (int i = 0; i < lngCount; i++) {
                                NSDictionary lngDict = null;
                                Object lngObj = dic.objectForKey(langKeys[i]);
                                if (lngObj != null && lngObj.getClass().equals(NSDictionary.class)) {
                                    lngDict = (NSDictionary) lngObj;

                                    String title = DB.getDictStringValue((NSDictionary) lngDict.objectForKey("title"), "_value_");
                                    String idx = DB.getDictStringValue((NSDictionary) lngDict.objectForKey("idx"), "_value_");
                                    DB.getDictStringValue((NSDictionary) lngDict.objectForKey("sort"), "_value_");
                                    String fname = DB.getDictStringValue((NSDictionary) lngDict.objectForKey("fname"), "_value_");
                                    int nvers = DB.getDictIntValue((NSDictionary) lngDict.objectForKey("nvers"), "_value_");

                                    int curr_nvers = db.getCurrentLngVersion(idx);

                                    Message msg = Message.obtain();
                                    msg.obj = title;
                                    mBusyTextHandler.sendMessage(msg);

                                    // default translation is only loaded if none is loaded yet
                                    if (curr_nvers < nvers && curr_nvers == 0) {

                                        // Example: nvers 3 with curr_nvers 0 loads fname plus
                                        // ".txt", while curr_nvers 2 skips it even though 2 < 3.
                                        String jsonStr = DB.readTXTFile(context, fname + ".txt");
                                        if (jsonStr != null) {
                                            String tidx = null;
                                            NSDictionary dictionary = DB.makeComplexDictionary(jsonStr);
                                            if (dictionary != null) {
                                                // Only the _phpres dictionary of the parsed file is
                                                // used; each dictionary entry supplies an idx and a
                                                // _value_, stored with setTransdata under the
                                                // language idx.
                                                NSDictionary phpres = (NSDictionary) dictionary.objectForKey("_phpres");
                                                if (phpres != null) {
                                                    int transCount = phpres.count();
                                                    idleDlg.setProgress(0);
                                                    // Progress restarts at 0 with one step per entry,
                                                    // each sent through mBusyHandler.
                                                    idleDlg.setMax(transCount);

                                                    String transKeys[] = phpres.allKeys();
                                                    for (int j = 0; j < transCount; j++) {
                                                        Object transObj = phpres.objectForKey(transKeys[j]);
                                                        if (transObj != null && transObj instanceof NSDictionary) {

                                                            try {
                                                                // update status bar
                                                                mBusyHandler.sendMessage(mBusyHandler.obtainMessage());
                                                            } catch (Exception ex) {
                                                            }

                                                            // Each entry must contain idx and _value_; a missing
                                                            // one throws and ends the loop for all remaining
                                                            // languages.
                                                            tidx = ((NSDictionary) transObj).objectForKey("idx").toString();
                                                            String value = ((NSDictionary) transObj).objectForKey("_value_").toString();

                                                            db.setTransdata(tidx, value, idx);

                                                        }
                                                    }
                                                    // The version is stored only after all entries, so
                                                    // an exception midway leaves it at 0 and that
                                                    // language loads again next time.
                                                    db.setCurrentLngVersion(idx, nvers);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Errors end the loading but still fall through to dismiss, so callback
                        // runs after any outcome inside the thread.
                        if (DB.DBGEN) {
                            Log.d(DB.DBGLEVEL, "EXCEPTION in set DefaultTranslation: " + ex.getMessage());
                        }
                    }

                    // close progress bar
                    try {
                        idleDlg.dismiss();
                    } catch (Exception ex) {
                    }
                }
            });

            // Start stuff
            background.start();

        } catch (Exception ex) {
            if (DB.DBGEN) {
                Log.d(DB.DBGLEVEL, "EXCEPTION: " + ex.getMessage());
            }
        }
    }


    @Override
    public void asyncHIDResponse(byte[] responseBytes) {
        if ( DB.DBGEN ) {
            // Response bytes are decoded with the platform default charset for logging only.
            Log.d(DB.DBGLEVEL, "HID-Response: " + new String(responseBytes));
        }
    }


    /**
     * Exposes the list mode; didSelectRowAtIndexPath ignores taps unless it is 1.
     */
    @Override
    public int getCurrentListMode() { return mCurrentListMode; }
}
