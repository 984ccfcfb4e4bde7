/*
 * Shows every phrase of the connected USB device, or all offline phrases when the app is offline,
 * as a searchable list that opens a phrase for sending or viewing. initTableView reads the records
 * filtered by the search fragment and rebuilds the adapter, and buildList puts a search row and a
 * group header in front of the phrase rows. Because of those two header rows, list positions and
 * mClistIndex differ by headerDecrementationPos. A tap goes through didSelectRowAtIndexPath. A
 * long press opens PLContextMenu, and selectLongClick handles its result.
 * mDoNotResumeOnReturnFromSub decides whether onResume refreshes the list.
 */
package com.midano.plock6.worker;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class AllPhrase extends PLActivity implements IListItemConsumer, ListItemAdapter.IFinalCellDisplayHandler {
    final AllPhrase self = this;
    final Context mainContext = this;
    DB db = null;
    boolean mDoNotResumeOnReturnFromSub = false;

    /**
     * Phrase records keyed by lidx from the last dump, or null when nothing is loaded. mClistIndex
     * keeps their keys in list order.
     */
    NSDictionary mClist;
    String[] mClistIndex;
    ListItemAdapter mAdapter;
    ListView mListView;
    int mCurrentListMode = ListItemAdapter.LIST_MODE_READY;
    /**
     * The number of header rows before the first phrase row; set to 2 by buildList.
     */
    int headerDecrementationPos = 0;
    RelativeLayout searchGroup;
    EditText searchtext;
    ImageButton cancelBtn;
    /**
     * The current search text. It stays null until the user types, and every initTableView call
     * passes it to the DB dump.
     */
    String fragment;
    Boolean alphaSort = true;
    String  usb_name;

    @Override public void initTableView(){
        // The online branch needs a connected USB, found through USB_UUID. Without one, the
        // adapter is cleared and stays empty.
        if (!PhraseLockApplication.IS_OFFLINE()) {
            clearCurrentFocus( this );
            mAdapter.clear();
            mClist = null;
            String usb_ltc = PhraseLockApplication.USB_UUID();
            if ( usb_ltc != null ) {
                String usb_oi_pidx = db.read_oi_pidx_by_ltc( usb_ltc );
                usb_name = db.read_label(usb_oi_pidx);
                if ( usb_oi_pidx != null ) {
                    mClist = db.dumpAllPhraseListByFragment( usb_oi_pidx, -1, true, fragment, alphaSort );
                    // The list is only rebuilt when the dump returns at least one record. An empty
                    // search result therefore leaves the cleared adapter empty, even without the
                    // search row.
                    if ( mClist != null && mClist.size() > 0 ) {
                        mClistIndex = mClist.allKeys();
                        mAdapter.setCurrUsb_oi_pidx( usb_oi_pidx );
                        buildList();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else {
            // The offline branch only runs once onCreate has created the adapter.
            if (mAdapter != null){
                usb_name = mTx.item( "ALL_OFFLINE_PHRASES" );
                clearCurrentFocus( this );
                mAdapter.clear();
                mClist = null;
                // Offline records are only dumped when hasOfflineLData(1) reports data. Otherwise
                // the list stays cleared.
                if (db.hasOfflineLData( 1 )) {
                    mClist = db.dumpOfflinePhraseListByFragment( -1, true, fragment, alphaSort );
                    if ( mClist != null && mClist.size() > 0 ) {
                        mClistIndex = mClist.allKeys();
                        // Offline rows are not tied to one device, so no usb_oi_pidx is set on the
                        // adapter.
                        mAdapter.setCurrUsb_oi_pidx( null );
                        buildList();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void buildList() {

        if ( mClist != null) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setVisibility(View.VISIBLE);
            // search row and group header
            ListItem li = new ListItem( null,null, 1,null,null,
                    ListItem.ROW_TYPE_GROUP_TITLE);
            mAdapter.add(li );

            li = new ListItem( null,null, 2,"groupTitle",null,
                    ListItem.ROW_TYPE_GROUP_TITLE);
            mAdapter.add(li );
            // Phrase rows start after these two headers, so list position 2 maps to mClistIndex[0]
            // and position 5 maps to mClistIndex[3].
            headerDecrementationPos = 2;

            // Rows are added in the key order of mClistIndex, which is the order
            // didSelectRowAtIndexPath later depends on.
            for (String lidx : mClistIndex) {
                NSDictionary rdict = (NSDictionary) mClist.objectForKey(lidx);
                String rec_lidx = DB.getDictStringValue((NSDictionary) rdict.objectForKey("lidx"), "_value_");
                String label = DB.getDictStringValue((NSDictionary) rdict.objectForKey("label"), "_value_");
                String p1   = DB.getDictStringValue((NSDictionary) rdict.objectForKey("p1"), "_value_");

                li = new ListItem(rdict,rec_lidx, -1, label, p1,
                        4112);
                mAdapter.add(li);
            }
        }
    }

    /**
     * Called by the adapter for each rendered cell to fill the two header rows. Phrase rows
     * (row_type -1) are left alone.
     */
    public void runFinalCellDisplayHandler(View cv,
                                           ViewGroup parent,
                                           ListItem item, NSDictionary rdict)
    {
        if (item.row_type == ListItem.ROW_TYPE_GROUP_TITLE){
            if (item.type == 1) {
                final float scale = self.getResources().getDisplayMetrics().density;
                // One density unit in pixels. On a density of 2.0 this is 2, so the search row
                // gets a minimum height of 72 px.
                int unit_height = (int)(1f*scale);

                TextView tv = cv.findViewById( R.id.cellTitle );
                tv.setText( " " );
                tv.setMinHeight( 36*unit_height );
                // Each time the search row is drawn, the search bar is shown again and the
                // keyboard is requested.
                search_display();
            }
            else if (item.type == 2) {
                // mClist is non-null here, because header rows only exist after buildList has run
                // on a loaded list.
                String title = usb_name.toUpperCase() + " (" + String.valueOf(mClist.count()) + ")";
                TextView tv = cv.findViewById( R.id.cellTitle );
                tv.setText( title );
            }
        }
    }



    public boolean longPressGestureRecognized( View view, int position ) {
        int oid_pidx = view.getId();
        // Only views with a positive id count as phrase rows. For any other id it returns false,
        // so the long press is not consumed.
        if ( oid_pidx > 0 ) {
            ListItem li = mAdapter.getItem(position);
            NSDictionary d = (NSDictionary) li.TData;
            d = (NSDictionary) d.objectForKey("p4");
            String b64p4 = DB.getDictStringValue(d, "_value_");
            // The context menu only opens when the row's p4 value decodes through
            // makeP4FromB64String.
            DDXMLElement p4 = b64p4 != null ? PhraseX.makeP4FromB64String(b64p4) : null;
            if (p4 != null) {
                final Intent intent = new Intent(this, PLContextMenu.class);
                // The position goes to the menu and comes back in the result, so the launcher can
                // find the same adapter row.
                intent.putExtra("INDEX", position);
                intent.putExtra("TITEL", li.title);
                intent.putExtra("B3_LABEL", mTx.item("DO_DETAILS",null));
                intent.putExtra("B3_ENABLE", true);


                selectLongClick.launch(intent);
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Registered as a field initializer, because AndroidX requires registerForActivityResult to be
     * called before the activity is started.
     */
    private final ActivityResultLauncher<Intent> selectLongClick =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                if(data != null) {
                    mDoNotResumeOnReturnFromSub = false;
                    if (data != null){
                        int index = data.getIntExtra("INDEX",  -1);
                        if (index >= 0) {
                            final ListItem item = mAdapter.getItem(index);
                            if (item != null){
                                // Only result code 3 goes further: it opens the phrase in
                                // WORKER2VIEW with false, after verifyPLSecurity.
                                if (result.getResultCode() == PLContextMenu.B3_CLICK) {
                                    verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"), false, new IPLSecurity() {
                                        @Override
                                        public void accesGranted() {
                                            AESPlnk AesConf = AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(item.oi_pidx),false );
                                            WORKER2VIEW(self, AesConf,item.oi_pidx,false );
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });



    @Override public void didSelectRowAtIndexPath(View cv, int position) {
        // Taps are ignored unless the list mode is 1, which is the only value this class sets.
        if (mCurrentListMode !=ListItemAdapter.LIST_MODE_READY ) {
            return;
        }

        final int oid_pidx = cv.getId();
        if ( (oid_pidx > 0) && (mClist.count() > 0) ) {
            // Converts the list position to a record key by skipping the header rows.
            final String lidx = mClistIndex[position - headerDecrementationPos];
            final NSDictionary rec = (NSDictionary) mClist.objectForKey(lidx);
            if (rec != null) {
                // When offline, no device supplies a key. The key of the record's USB is read from
                // the keystore and set as TELKEY so the steps below can run.
                if (PhraseLockApplication.IS_OFFLINE()) {
                    String oi_pidx_usb = DB.getDictStringValue((NSDictionary) rec.objectForKey("usb_oi_pidx"), "_value_");
                    byte[] key = db.readUSBKeyFromKS(self ,oi_pidx_usb );
                    if (key != null){
                        PhraseLockApplication.SET_TELKEY(key,null );
                    }
                }
                // Without a TELKEY object, the tap does nothing.
                if (PhraseLockApplication.TELKEY_OBJ() != null) {
                    String b64p4 = DB.getDictStringValue((NSDictionary) rec.objectForKey("p4"), "_value_");
                    DDXMLElement p4 = b64p4 != null ? PhraseX.makeP4FromB64String(b64p4) : null;
                    if (p4 != null) {
                        boolean sendable = PhraseX.isValidForSendDlg( AESPlnk.getCorrectAesKeyForPhrase(self, (String.valueOf(oid_pidx)),false ), p4);
                        String noteLabel = DB.getDictStringValue((NSDictionary) rec.objectForKey("label"), "_value_");
                        // A phrase goes to SENDVIEW only if isValidForSendDlg accepts it and it
                        // has a non-empty label. That path runs inside the accesGranted callback
                        // of verifyPLSecurity.
                        if ( sendable && (noteLabel != null) && (noteLabel.length() > 0) ) {
                            mDoNotResumeOnReturnFromSub = false;
                            verifyPLSecurity(self, mTx.item("PHRASE_LOCK_NAME"),false, new IPLSecurity() {
                                @Override
                                public void accesGranted() {
                                    AESPlnk AesConf = AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(oid_pidx),false );
                                    SENDVIEW(self, AesConf,noteLabel,oid_pidx, null, null  );
                                }
                            });
                        }
                        else {
                            // Phrases that can't be sent open directly in WORKER2VIEW with true,
                            // without the security check.
                            AESPlnk AesConf = AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(oid_pidx),false );
                            WORKER2VIEW(self,AesConf,oid_pidx,true );
                        }
                    }
                }
            }
        }
    }





    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps autofill away from this screen and all its child views.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_allphrase);
        db = PhraseLockApplication.getDB();
        mTx = new Translate( this, db );
        mTx.translateRelativeLayout( findViewById( R.id.ALLPHRASE ) );
        setTitle(mTx.item("STEP_BACK",null));

        // The adapter has to exist before the search listeners or initTableView can run, because
        // both clear and refill it.
        mAdapter = new ListItemAdapter(self,mTx, this,false );
        mListView = findViewById(R.id.main_list);
        mListView.setAdapter(mAdapter);

        searchGroup = findViewById(R.id.searchGroup);
        searchGroup.setAlpha(1);
        searchGroup.setVisibility(View.VISIBLE);

        cancelBtn = findViewById(R.id.cancelIcon);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text already fires afterTextChanged, which rebuilds the list, so
                // the list is built twice on cancel.
                searchtext.setText("");
                initTableView();
            }
        });

        searchtext = findViewById(R.id.searchtext);
        searchtext.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchtext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit stores the new fragment and reloads the list right away, with no
                // delay.
                fragment = s.toString();
                initTableView();
            }
        });



        initTableView();
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onResume() {
        super.onResume();
        // Refreshes the rows on return unless the flag is set, then resets the flag so the next
        // resume refreshes again.
        if (!mDoNotResumeOnReturnFromSub) {
            mAdapter.notifyDataSetChanged();
        }
        mDoNotResumeOnReturnFromSub = false;
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the up arrow. onOptionsItemSelected handles it by finishing the activity.
        getActionBar().setDisplayHomeAsUpEnabled( true );
        return super.onCreateOptionsMenu( menu );
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if ( id == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void search_display(){
        if (searchGroup != null) {
            searchGroup.setAlpha(1);
            // A zero-duration animation puts translationY back to 0, so the search bar shows in
            // place even if it was moved.
            ObjectAnimator.ofFloat(searchGroup, "translationY", 0f).setDuration(0).start();
            searchGroup.setVisibility(View.VISIBLE);

            searchtext.setFocusableInTouchMode(true);
            searchtext.requestFocus();

            // The keyboard is requested twice: once when the view is posted and again after 150
            // ms. Both requests are needed because showSoftInput has no effect until the field has
            // focus and a window. The delayed pass also moves the cursor to the end of the text.
            new Handler().postDelayed(() -> {
                searchtext.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                inputMethodManager.showSoftInput(searchtext, InputMethodManager.SHOW_IMPLICIT);
                int length = searchtext.getText().length();
                searchtext.setSelection(length, length);
            }, 150);

            searchtext.setHint(mTx.item("ENTER_SEARCH_FRAGMENT", null));

            searchtext.post(new Runnable() {
                @Override
                public void run() {
                    searchtext.requestFocus();
                    final InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchtext, 0);
                }
            });

        }
    }


    /**
     * Returns the list mode, which stays 1 in this class.
     */
    @Override public int getCurrentListMode() {
        return mCurrentListMode;
    }

}
