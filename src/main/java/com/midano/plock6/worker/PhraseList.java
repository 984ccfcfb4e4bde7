/*
 * Shows the phrase records of one category, either for the USB key currently connected or, when
 * offline, every stored offline phrase, and routes taps and long presses to the phrase views.
 * initTableView pulls a dictionary of records from the database, keeps its keys in mClistIndex and
 * has buildList fill the adapter with one header row followed by one row per record. A tap opens
 * the send dialog or the phrase view, while a long press either starts a drag in sort mode or
 * launches a context menu activity whose result, handled by selectLongClick, edits, clones or
 * shows the record. The options menu switches between the ready and resort list modes, and
 * onResume rebuilds the list.
 */
package com.midano.plock6.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.midano.def.IPLSecurity;
import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.IListItemConsumer;
import com.midano.lib.ListItem;
import com.midano.lib.ListItemAdapter;
import com.midano.lib.PLActivity;
import com.midano.lib.PLContextMenu;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;

import java.util.UUID;

public class PhraseList extends PLActivity implements IListItemConsumer, ListItemAdapter.IFinalCellDisplayHandler {
    /**
     * Both refer to this activity so that anonymous callbacks below, where this would mean the
     * inner object, can still pass the activity.
     */
    final PhraseList self = this;
    final Context mainContext = this;
    DB db = null;
    /**
     * When true, onResume skips the rebuild; onResume resets it to false after every resume.
     */
    boolean mDoNotResumeOnReturnFromSub = false;

    ListView mListView;
    ListItemAdapter mAdapter;

    /**
     * Records keyed by record key, each value a dictionary whose fields are themselves
     * dictionaries holding the text under "_value_".
     */
    NSDictionary mClist;
    /**
     * Keys of mClist in the order rows are built, so a row position minus the header offset
     * indexes straight into it.
     */
    String[] mClistIndex;
    Menu mMenu;
    /**
     * Taps are ignored unless this is LIST_MODE_READY; long presses drag rows only in
     * LIST_MODE_RESORT.
     */
    int mCurrentListMode = ListItemAdapter.LIST_MODE_READY;
    /**
     * Category taken from the CAT_OI_PIDX intent extra, 0 when absent.
     */
    int cat_oi_pidx;
    /**
     * Passed unchanged to both dump queries as their fragment argument.
     */
    String fragment;
    String usb_name;
    /**
     * Number of header rows ahead of the first record, set to 1 by buildList; a tap at row 3 reads
     * mClistIndex[2].
     */
    int headerDecrementationPos = 0;
    /**
     * Read from the ALPHABETIC_SEARCH block value in onCreate; it is passed to the dump queries
     * and hides the sort menu item when true.
     */
    Boolean alphaSort = true;



    /**
     * Clears the adapter and reloads it. Online, it needs a USB UUID that maps to a key index,
     * otherwise the list stays empty. Offline, it lists all stored offline phrases and does
     * nothing until the adapter exists and offline data is present.
     */
    @Override
    public void initTableView() {
        if (!PhraseLockApplication.IS_OFFLINE()) {

            clearCurrentFocus(this);
            // Clearing first keeps a reload from appending the same rows twice.
            mAdapter.clear();
            mClist = null;

            String usb_uuid = PhraseLockApplication.USB_UUID();
            if (usb_uuid != null) {
                String usb_oi_pidx = db.read_oi_pidx_by_ltc(usb_uuid);
                usb_name = db.read_label(usb_oi_pidx);
                if (usb_oi_pidx != null) {
                    mClist = db.dumpAllPhraseListByFragment(usb_oi_pidx, cat_oi_pidx, false, fragment, alphaSort);
                    if (mClist != null && mClist.size() > 0) {
                        // The key order returned here becomes the row order.
                        mClistIndex = mClist.allKeys();
                        mAdapter.setCurrUsb_oi_pidx(usb_oi_pidx);
                        buildList();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else {
            if (mAdapter != null) {
                usb_name = mTx.item("ALL_OFFLINE_PHRASES");
                clearCurrentFocus(this);
                mAdapter.clear();
                mClist = null;
                if (db.hasOfflineLData(1)) {        // Only when offline data is stored.
                    mClist = db.dumpOfflinePhraseListByFragment(cat_oi_pidx, false, fragment, alphaSort);
                    if (mClist != null && mClist.size() > 0) {
                        mClistIndex = mClist.allKeys();
                        // No single key owns the offline list, so the adapter gets null; each
                        // record carries its own usb_oi_pidx, which didSelectRowAtIndexPath reads.
                        mAdapter.setCurrUsb_oi_pidx(null);
                        buildList();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }



    /**
     * Appends a group title row of type 1, then one row per key of mClistIndex carrying the record
     * as data together with its lidx, label and p1 values. It does nothing when mClist is null, so
     * callers must have loaded mClist and mClistIndex first.
     */
    private void buildList() {
        NSDictionary dRec;
        if (mClist != null) {
            String lidx = null;
            String label = null;
            String p1 = null;
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter.add(new ListItem<NSDictionary>(null, null, 1, "groupTitle", null, ListItem.ROW_TYPE_GROUP_TITLE));
            // Must match the one header row added above, since didSelectRowAtIndexPath subtracts
            // this from the tapped position.
            headerDecrementationPos = 1;
            for (String idx : mClistIndex) {
                dRec = (NSDictionary) mClist.objectForKey(idx);
                lidx  = DB.getDictStringValue((NSDictionary) dRec.objectForKey("lidx"), "_value_");
                label = DB.getDictStringValue((NSDictionary) dRec.objectForKey("label"), "_value_");
                p1    = DB.getDictStringValue((NSDictionary) dRec.objectForKey("p1"), "_value_");
                mAdapter.add(new ListItem<NSDictionary>(dRec, lidx, -1, label, p1, 4112));
            }
        }
    }



    /**
     * Only the group title header of type 1 is changed: it shows the category label in upper case,
     * translating the "_CAT_FAVORITE_" key first; all other rows are left as the adapter drew
     * them.
     */
    @Override
    public void runFinalCellDisplayHandler(View cellView, ViewGroup parent, ListItem listItem, NSDictionary dRec) {
        if (listItem.row_type == ListItem.ROW_TYPE_GROUP_TITLE && listItem.type == 1) {
            String title = db.getCategoryLabelByLidx(cat_oi_pidx);
            if (title != null && title.equalsIgnoreCase("_CAT_FAVORITE_"))
                title = mTx.item(title);
            TextView cell_title = cellView.findViewById(R.id.cellTitle);
            if (title != null)
                cell_title.setText(title.toUpperCase());
        }
    }



    // Starts dragging in sort mode, otherwise opens the context menu.
    @Override
    public boolean longPressGestureRecognized(View view, int sel_id) {
        // Returns true to consume the long press only for views with a positive id; otherwise
        // false lets it pass on.
        int item_id = view.getId();
        if (item_id > 0) {
            ListItem listItem = mAdapter.getItem(sel_id);
            NSDictionary dRec = (NSDictionary) listItem.TData;
            // The record's p4 is stored base64 encoded; the context menu opens only when it
            // decodes, so records without p4 get no menu.
            String p4_b64 = DB.getDictStringValue((NSDictionary) dRec.objectForKey("p4"), "_value_");
            DDXMLElement p4 = null;
            if (p4_b64 != null)
                p4 = PhraseX.makeP4FromB64String(p4_b64);

            if (mCurrentListMode == ListItemAdapter.LIST_MODE_RESORT) {
                view.setBackgroundColor(getColor(R.color.pl_rowselect));
                // The list item is handed over as the drag's local state.
                view.startDragAndDrop(null, new View.DragShadowBuilder(view), listItem, 0);
            }
            else {
                if (p4 != null) {
                    Intent intent;
                    intent = new Intent(this, PLContextMenu.class);
                    // INDEX is echoed back in the result so selectLongClick can fetch the same
                    // adapter item.
                    intent.putExtra("INDEX", sel_id);
                    intent.putExtra("TITEL", listItem.title);
                    intent.putExtra("B1_LABEL", mTx.item("DO_EDIT", null));
                    intent.putExtra("B2_LABEL", mTx.item("DO_CLONE", null));
                    intent.putExtra("B3_LABEL", mTx.item("DO_DETAILS", null));
                    // Buttons are edit, clone and details; details is always enabled, edit only
                    // when sync is off, and clone only when online and the record is not
                    // externally managed.
                    if (PhraseX.isSyncActive(p4)) {
                        if (PhraseX.isExternManaged(p4)) {     // Externally managed records can't be edited or cloned.
                            intent.putExtra("B1_ENABLE", false);
                            intent.putExtra("B2_ENABLE", false);
                            intent.putExtra("B3_ENABLE", true);
                        }
                        else {
                            intent.putExtra("B1_ENABLE", false);
                            intent.putExtra("B2_ENABLE", (PhraseLockApplication.IS_OFFLINE() ? false : true));
                            intent.putExtra("B3_ENABLE", true);
                        }
                    }
                    else {
                        intent.putExtra("B1_ENABLE", true);
                        intent.putExtra("B2_ENABLE", (PhraseLockApplication.IS_OFFLINE() ? false : true));
                        intent.putExtra("B3_ENABLE", true);
                    }
                    selectLongClick.launch(intent);
                }
            }
            return true;
        }
        return false;
    }



    // Opens the send dialog for a valid phrase, otherwise the phrase view.
    @Override
    public void didSelectRowAtIndexPath(View view, int sel_id) {
        NSDictionary dRec;
        if (mCurrentListMode != ListItemAdapter.LIST_MODE_READY )
            return;
        int item_id = view.getId();
        if (item_id > 0 && mClist.count() > 0) {
            String idx = mClistIndex[sel_id - headerDecrementationPos];
            dRec = (NSDictionary) mClist.objectForKey(idx);
            if (dRec != null) {
                if (PhraseLockApplication.IS_OFFLINE()) {    // Load the USB key from the key store when working offline.
                    // Each offline record names its own key, which is loaded from the key store
                    // and set as the current telephone key before the check below.
                    String usb_oi_pidx = DB.getDictStringValue((NSDictionary) dRec.objectForKey("usb_oi_pidx"), "_value_");
                    byte[] u_key = db.readUSBKeyFromKS(self, usb_oi_pidx);
                    if (u_key != null) {
                        PhraseLockApplication.SET_TELKEY(u_key,null);
                    }
                }
                String label;
                if (PhraseLockApplication.TELKEY_OBJ() != null) {
                    String p4_b64 = DB.getDictStringValue((NSDictionary) dRec.objectForKey("p4"), "_value_");
                    if (p4_b64 != null) {
                        DDXMLElement p4  = PhraseX.makeP4FromB64String(p4_b64);
                        if (p4 != null) {
                            AESPlnk aes_key = AESPlnk.getCorrectAesKeyForPhrase(self,String.valueOf(item_id), false);
                            // A phrase valid for the send dialog and with a non-empty label goes
                            // to the send view after the security check; every other phrase opens
                            // in the phrase view.
                            boolean autorun  = PhraseX.isValidForSendDlg(aes_key, p4);
                            label = DB.getDictStringValue((NSDictionary) dRec.objectForKey("label"), "_value_");
                            if (autorun && label != null && label.length() > 0) {
                                    mDoNotResumeOnReturnFromSub = false;
                                    PLActivity.verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                                        @Override
                                        public void accesGranted() {
                                            // The key is fetched again inside the callback, which
                                            // only runs once access is granted.
                                            AESPlnk aes_key = AESPlnk.getCorrectAesKeyForPhrase(self,String.valueOf(item_id), false);
                                            SENDVIEW(self, aes_key, label, item_id, null, null);
                                        }
                                });
                            }
                            else {
                                aes_key = AESPlnk.getCorrectAesKeyForPhrase(self,String.valueOf(item_id), false);
                                WORKER2VIEW(self, aes_key, item_id, true);
                            }
                        }
                    }
                }
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Excludes the whole window and its children from autofill.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_phraselist);
        cat_oi_pidx = getIntent().getIntExtra("CAT_OI_PIDX", 0);

        db = PhraseLockApplication.getDB();
        mTx = new Translate(this, db);
        mTx.translateRelativeLayout(findViewById(R.id.PHRASELIST));

        setTitle(mTx.item("STEP_BACK", null));
        // The stored value is parsed as an integer with "0" as default, so any nonzero number
        // turns alphabetic sorting on and a non-numeric value throws NumberFormatException.
        alphaSort = (Integer.valueOf(db.getBlockdata("ALPHABETIC_SEARCH","0")) != 0) ? true : false;
        mAdapter = new ListItemAdapter(this, mTx, this, false);
        mListView = findViewById(R.id.main_list);
        mListView.setAdapter(mAdapter);
        initTableView();
    }



    @Override
    protected void onStart() {
        super.onStart();
    };



    @Override
    protected void onResume() {
        super.onResume();
        if (!mDoNotResumeOnReturnFromSub)
            initTableView();
        mDoNotResumeOnReturnFromSub = false;
    }



    ///////////////////////////////////////////////////////////////////////////////////////
    /////                                 MENU FUNCTIONS                               ////
    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getActionBar().setDisplayHomeAsUpEnabled(true);             // Add a Back key
        mMenu = menu;                                               // Keep the menu for later updates
        getMenuInflater().inflate(R.menu.menu_phraselist, menu);     // Build Menu
        resetMenuAndDisplay();
        return true;
    }



    /**
     * Restores the ready-mode menu: add only when online, modify always, sort only when alphabetic
     * sorting is off, cancel hidden; it also switches back to LIST_MODE_READY and redraws.
     */
    private void resetMenuAndDisplay() {
        mMenu.findItem(R.id.ma_add    ).setVisible(!PhraseLockApplication.IS_OFFLINE());
        mMenu.findItem(R.id.ma_modify ).setVisible(true);
        mMenu.findItem(R.id.ma_sort   ).setVisible(!alphaSort);
        mMenu.findItem(R.id.ma_cancel ).setVisible(false);
        mCurrentListMode = ListItemAdapter.LIST_MODE_READY;
        mAdapter.notifyDataSetChanged();
    }



    /**
     * Creates an empty phrase in the current category for the connected key, with a new upper-case
     * random UUID as its ltc; nothing is created without a USB UUID that maps to a key index.
     */
    private void addRecord() {
        String usb_uuid = PhraseLockApplication.USB_UUID();
        if (usb_uuid != null) {
            String usb_oi_pidx = db.read_oi_pidx_by_ltc(usb_uuid);
            db.read_label_by_ltc(usb_uuid);
            if (usb_oi_pidx != null) {
                String ltc = UUID.randomUUID().toString().toUpperCase();
                db.initWithEmptyPhrase(PhraseLockApplication.TELKEY_NO_IV(), usb_oi_pidx, ltc, "", cat_oi_pidx);
            }
        }
    }



    /**
     * Home finishes the activity. Add creates a record, reloads and scrolls to the end; modify
     * opens SelPhrase for this category; sort leaves only cancel visible and reloads in resort
     * mode; cancel restores ready mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.ma_add) {
            addRecord();
            mCurrentListMode = ListItemAdapter.LIST_MODE_READY;
            initTableView();
            // Scrolling to the count moves past the last row, which shows the newly added record.
            mListView.smoothScrollToPosition(mAdapter.getCount());
        }
        else if (id == R.id.ma_modify) {
            resetMenuAndDisplay();
            mDoNotResumeOnReturnFromSub = false;
            Intent intent = new Intent(mainContext, SelPhrase.class);
            intent.putExtra("CAT_OI_PIDX", cat_oi_pidx);
            startActivity(intent);
        }
        else if (id == R.id.ma_sort) {
            mMenu.findItem(R.id.ma_add    ).setVisible(false);
            mMenu.findItem(R.id.ma_modify ).setVisible(false);
            mMenu.findItem(R.id.ma_sort   ).setVisible(false);
            mMenu.findItem(R.id.ma_cancel ).setVisible(true);
            mCurrentListMode = ListItemAdapter.LIST_MODE_RESORT;
            initTableView();
            mAdapter.notifyDataSetChanged();
        }
        else if (id == R.id.ma_cancel) {
            resetMenuAndDisplay();
        }
        // All items except home fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public int getCurrentListMode() {
        return mCurrentListMode;
    }



    /**
     * Registered in a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. It reads the INDEX echoed by PLContextMenu to fetch the
     * adapter item and acts on the button code, using the item's oi_pidx as the record id.
     */
    final private ActivityResultLauncher<Intent> selectLongClick = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    if (data != null) {
                        if (data != null) {
                            // A missing INDEX gives -1, which is ignored.
                            int index = data.getIntExtra("INDEX", -1);
                            if (index >= 0) {
                                ListItem<NSDictionary> stdNote = mAdapter.getItem(index);
                                if (stdNote != null) {
                                    // Edit opens the phrase view with true, the flag details
                                    // passes as false below.
                                    if (result.getResultCode() == PLContextMenu.B1_CLICK) {
                                        mDoNotResumeOnReturnFromSub = false;
                                        AESPlnk aes_key = AESPlnk.getCorrectAesKeyForPhrase(self,String.valueOf(stdNote.oi_pidx), false);
                                        WORKER2VIEW(self, aes_key, stdNote.oi_pidx, true);
                                    }
                                    else if (result.getResultCode() == PLContextMenu.B2_CLICK) {
                                        mDoNotResumeOnReturnFromSub = false;
                                        // Clone runs only online, matching the clone button being
                                        // disabled offline.
                                        if (!PhraseLockApplication.IS_OFFLINE()) {
                                            AESPlnk aes_key = AESPlnk.getCorrectAesKeyForPhrase(self,String.valueOf(stdNote.oi_pidx), false);
                                            db.clonePhraseOnLidx(self,
                                                    aes_key,                    // Phrase key
                                                    String.valueOf(stdNote.oi_pidx),     // Source
                                                    cat_oi_pidx                 // Destination category
                                            );
                                            // The list is reloaded and scrolled to the end so the
                                            // copy in this category shows up.
                                            initTableView();
                                            mAdapter.notifyDataSetChanged();
                                            mListView.smoothScrollToPosition(mAdapter.getCount());
                                        }
                                    }
                                    else if (result.getResultCode() == PLContextMenu.B3_CLICK) {
                                        mDoNotResumeOnReturnFromSub = false;
                                        AESPlnk aes_key = AESPlnk.getCorrectAesKeyForPhrase(self,String.valueOf(stdNote.oi_pidx), false);
                                        WORKER2VIEW(self, aes_key,stdNote.oi_pidx, false);
                                    }
                                }
                            }
                        }
                    }
                }
            });





}
