/*
 * Shows the selectable categories for one phrase and toggles that phrase's membership in a
 * category when the user taps it. The phrase comes from the PHRASE_OI_PIDX and PHRASE_LABEL intent
 * extras. onResume rebuilds the rows through initTableView, and StandardAdapter shows a marker
 * image on categories that already hold the phrase. clicker highlights the tapped row, then in a
 * short-delayed runnable finds the owning USB record, adds or removes the assignment, and rebuilds
 * the list.
 */
package com.midano.plock6.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midano.lib.DB;
import com.midano.lib.ListItem;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import com.midano.plock6.R;

public class CategorySelect extends PLActivity {
    final CategorySelect self = this;
    final Context mainContext = this;
    DB db = null;
    Menu mMenu = null;
    /**
     * Row types for unassigned (ROW_SET_0) and assigned (ROW_SET_1) category rows. StandardAdapter
     * uses them to hide or show the marker image.
     */
    static final int ROW_SET_0 = 113;
    static final int ROW_SET_1 = 114;

    /**
     * The phrase being edited. It is 0 when the intent carries no PHRASE_OI_PIDX.
     */
    int phrase_oi_pidx = 0;
    NSDictionary catList = null;
    StandardAdapter adapter;
    ListView listView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView( R.layout.activity_workercatsel );
        db = PhraseLockApplication.getDB();
        mTx = new Translate( this, db );
        mTx.translateRelativeLayout( findViewById( R.id.LDATACATMODIFY ) );
        Intent i = getIntent();
        phrase_oi_pidx = i.getIntExtra( "PHRASE_OI_PIDX", 0 );
        String phrase_label = i.getStringExtra( "PHRASE_LABEL" );
        setTitle(mTx.item("STEP_BACK",null) + "  —  " + phrase_label );
        adapter = new StandardAdapter( self );
        listView = findViewById( R.id.main_list );
        listView.setAdapter( adapter );
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                clicker( view );
            }
        } );
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initTableView();
        adapter.notifyDataSetChanged();
    }

    private class StandardAdapter extends ArrayAdapter<ListItem> {
        CategorySelect master;
        public StandardAdapter(Context context) {
            super(context,0);
            master = (CategorySelect) context;
        }
        @Override
        public View getView(int position, View cv, ViewGroup parent){
            ListItem item = getItem(position);
            // Header rows get view id 0, so clicker ignores them.
            if (item.row_type == ListItem.ROW_TYPE_GROUP_TITLE) {
                cv = LayoutInflater.from( getContext() ).inflate( R.layout.cell_groupheader, parent, false );
                cv.setId( 0 );
                TextView tv = cv.findViewById( R.id.cellTitle );
                tv.setText( master.mTx.item(item.title,null).toUpperCase() );
            }
            else
            if (item.row_type == ROW_SET_0 || item.row_type == ROW_SET_1){
                cv = LayoutInflater.from( getContext() ).inflate( R.layout.cell_cat_modify_img, parent, false );
                // The category's oi_pidx is stored as the view id. clicker reads it back to find
                // the row.
                cv.setId( item.oi_pidx );
                // Stores the row's position and view for getRowPosition_By_Oi_Pidx and the
                // highlight in clicker. Both are only set once the row has been rendered.
                item.listPostion = position;
                item.view = cv;
                ImageView iv = cv.findViewById( R.id.cellImage );
                if (item.row_type == ROW_SET_0) {
                    iv.setVisibility( View.INVISIBLE );
                }
                else {
                    iv.setVisibility( View.VISIBLE );
                }
                TextView tv = cv.findViewById(R.id.cellTitle);
                tv.setText( item.title );
                // A category without a label shows a translated hint instead of empty text.
                if (item.title.length() == 0){
                    tv.setHint(mTx.item("PLS_SET_NEW_CAT_NAME",null));
                }
                tv = cv.findViewById(R.id.cellSubTitle);
                if (item.subTitle != null && item.subTitle.length() > 0) {
                    tv.setText( item.subTitle );
                }
                else {
                    // With no item count, the title is moved 16 density units down, so a density
                    // of 2.75 gives 44 px.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)  cv.findViewById(R.id.cellTitle).getLayoutParams();
                    final float scale = master.getResources().getDisplayMetrics().density;
                    int a_height = (int) (scale * DB.Center_List_Cell_Title_Offset);
                    layoutParams.setMargins(0, a_height, 0, 0);
                    cv.findViewById(R.id.cellTitle).setLayoutParams(layoutParams);
                    tv.setText( null );
                }
            }
            return cv;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if ( id == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void clicker( View cv ) {
        int oid_pidx = cv.getId();
        if ( oid_pidx > 0 ) {
            // The position comes from the rendered row's listPostion, or -1 when no adapter item
            // has this oi_pidx.
            int position = getRowPosition_By_Oi_Pidx( oid_pidx );
            final ListItem data = adapter.getItem( position );
            data.view.setBackgroundColor( getColor(R.color.pl_rowselect) );
            // A 10 ms delay lets the highlight draw before the database work and the list rebuild.
            cv.postDelayed( new Runnable() {
                @Override public void run() {
                    int category_oi_pidx = data.oi_pidx;
                    String usb_oi_pidx = null;
                    String usb_sno = null;

                    // With a connected device, the USB record and serial come from its UUID.
                    // Otherwise they come from the phrase record, but only when its p4 payload
                    // decodes.
                    String usb_ltc = PhraseLockApplication.USB_UUID();
                    if (usb_ltc != null) {
                        usb_oi_pidx = db.read_oi_pidx_by_ltc(usb_ltc);
                        usb_sno = db.read_usb_sno_by_oi_pidx(usb_oi_pidx);
                    }
                    else {
                        NSDictionary phrase_rec = db.dumpPhraseByLidx(phrase_oi_pidx);
                        String sPayload = ((NSDictionary) phrase_rec.objectForKey("p4")).objectForKey("_value_").toString();

                        if ( sPayload != null && PhraseX.makeP4FromB64String( sPayload ) != null ) {
                            usb_oi_pidx = DB.getDictStringValue( (NSDictionary) phrase_rec.objectForKey( "usb_oi_pidx" ),"_value_" );
                            usb_sno = db.read_usb_sno_by_oi_pidx( usb_oi_pidx );
                        }
                    }

                    // The assignment is only changed when a USB record is known. The list is
                    // rebuilt either way, which also removes the highlight.
                    if (usb_oi_pidx != null) {
                        if (db.isPhraseAssignedToCategorie( phrase_oi_pidx, category_oi_pidx )) {
                            db.removePhraseFromCategory(category_oi_pidx, phrase_oi_pidx);
                        }
                        else {
                            db.addPhrase2Category(category_oi_pidx, phrase_oi_pidx, usb_sno);
                        }
                    }
                    initTableView();
                    adapter.notifyDataSetChanged();
                }
            }, 10 );
        }
    }

    /**
     * Linear search over the adapter. It returns the listPostion of the first item with this
     * oi_pidx, or -1 when none matches.
     */
    private int getRowPosition_By_Oi_Pidx( int oi_pidx ) {
        int count = adapter.getCount();
        for (int i=0; i<count; i++) {
            ListItem item = adapter.getItem( i );
            if (item.oi_pidx == oi_pidx) {
                return item.listPostion;
            }
        }
        return -1;
    }

    private void initTableView() {

        String usb_ltc = PhraseLockApplication.USB_UUID();
        String usb_oi_pidx = null;
        if (usb_ltc != null) {
            usb_oi_pidx = db.read_oi_pidx_by_ltc(usb_ltc);
        }

        clearCurrentFocus( this );
        adapter.clear();
        catList = null;


        // One row more than the public category count is shown. The loop reads keys[0] through
        // keys[termCount - 1], so dumpSelectableCategories must return at least that many keys.
        int termCount = 1 + db.countPublicCategories();
        catList = db.dumpSelectableCategories();

        if ( catList != null && termCount > 0) {
            listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
            listView.setVisibility( View.VISIBLE );
            String[] keys = catList.allKeys();

            for (int i=0; i<termCount; i++) {
                String key = keys[i];

                NSObject obj = catList.objectForKey(key);
                if (obj != null && obj instanceof NSDictionary) {
                    NSDictionary rec = (NSDictionary) obj;
                    int oid_pidx = DB.getDictIntValue( (NSDictionary) rec.objectForKey("lidx"), "_value_" );
                    int type = DB.getDictIntValue( (NSDictionary) rec.objectForKey("type"), "_value_" );
                    String title = DB.getDictStringValue( (NSDictionary) rec.objectForKey("label"), "_value_" );
                    // Categories of type 2 get the translated favorite label instead of their
                    // stored label.
                    if (type == DB.CAT_TYPE_FAVORITE ) {
                        title = mTx.item("_CAT_FAVORITE_",null);
                    }

                    // Items are counted for the connected device, or offline when no device is
                    // connected. If neither applies, the count stays 0.
                    int cnt = 0;
                    if (usb_oi_pidx != null) {
                        cnt = db.countCategoryItems4Worker(usb_oi_pidx, oid_pidx );
                    }
                    else {
                        if (PhraseLockApplication.IS_OFFLINE()) {
                            cnt = db.countOfflineCategoryItems4Worker( oid_pidx );
                        }
                    }

                    // A count of 5 gives "(5)". A count of 0 gives null, which leaves the subtitle
                    // empty and moves the title down.
                    String amt = cnt > 0 ? String.format( "(%d)" ,cnt ) : null;

                    // mark categories the phrase is already assigned to
                    if (db.isPhraseAssignedToCategorie( phrase_oi_pidx, oid_pidx )) {
                        adapter.add( new ListItem( null,oid_pidx, -1, title, amt,
                                ROW_SET_1 ) );
                    }
                    else {
                        adapter.add( new ListItem( null,oid_pidx, -1, title, amt,
                                ROW_SET_0 ) );
                    }
                }
            }

            listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
        }
        else {
            // With no selectable categories, the list is hidden.
            listView.setVisibility( View.INVISIBLE );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating items, so the options menu stays empty.
        // onOptionsItemSelected still finishes the activity on the home button.
        return true;
    }

}
