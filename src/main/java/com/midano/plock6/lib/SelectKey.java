/*
 * Dialog activity that lists the USB keys stored in the DB and returns the chosen key's lifetime
 * UUID. buildContentList runs from onCreate and again from onResume. It replaces the list adapter
 * with a fresh StandardAdapter holding either one "no active key" header or one row per key
 * dictionary. StandardAdapter inflates header or key-row layouts and attaches one shared
 * CellTouchListener. Releasing a touch on a key row looks the row's view id up through
 * db.read_ltc, puts the result in the intent as LIFETIME_UUID, sets result YES_USB_UUID and
 * finishes. Back and abort return NO_USB_UUID instead.
 */
package com.midano.plock6.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midano.lib.DB;
import com.midano.lib.ListItem;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import com.midano.plock6.R;

public class SelectKey extends PLActivity {

    /**
     * Result codes for setResult; NO_USB_UUID is also the placeholder value given to every list
     * row.
     */
    public static final int NO_USB_UUID = -1;
    public static final int YES_USB_UUID = 1;

    /**
     * Intent extra key under which the selected key's UUID is returned.
     */
    public static final String LIFETIME_UUID = "LIFETIME_UUID";

    final SelectKey self = this;
    StandardAdapter adapter;
    DB db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        decorView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);    //keep the Autofill service from being triggered
        setContentView(R.layout.activity_select_key);
        this.setFinishOnTouchOutside(false);

        db = PhraseLockApplication.getDB();

        Translate tx_init = new Translate(this, db);
        // Translates the inner layout once at creation; onResume translates the outer SELKEY
        // layout on every resume.
        tx_init.translateRelativeLayout(findViewById(R.id.inner_layout));

        getWindow().setBackgroundDrawableResource(R.drawable.dialog_shape_transparent);

        db = PhraseLockApplication.getDB();
        mTx = new Translate(this, db);

        buildContentList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //perform page translation
        RelativeLayout pagerelativelayout = findViewById(R.id.SELKEY);
        mTx.translateRelativeLayout(pagerelativelayout);

        // Rebuilding here reloads keys from the DB on each resume, so changes made while paused
        // appear; on first start this runs right after onCreate's own call.
        buildContentList();

        adapter.notifyDataSetChanged();
    }


    @Override
    public void onBackPressed() {
        // Returns the launching intent without a key, under NO_USB_UUID, so the caller sees a
        // cancel.
        setResult(NO_USB_UUID, getIntent());
        finish();
    }


    /**
     * Builds the list of USB keys.
     * This code is also called by onResume() when the Activity is
     * brought into the foreground.
     **/
    void buildContentList() {
        String title = null;
        int iCount = 0;

        // A null result leaves iCount at 0, which produces the empty-state header row.
        NSDictionary usbKeysDict = db.dumpUSBKeys(false);
        if (usbKeysDict != null) {
            iCount = usbKeysDict.count();
        }

        // A new adapter replaces the old one on every call and is attached to the ListView at
        // once.
        adapter = new SelectKey.StandardAdapter(self);

        //get a view to the ListView that contains the cells
        ListView lv = findViewById(R.id.main_list);
        lv.setAdapter(adapter);

        clearCurrentFocus(this);        //hide keyboard

        //must always clear the transactions in the adapter
        //otherwise infinite amounts of the data will be displayed.
        adapter.clear();

        //we only have one group/section in this list
        if (iCount == 0) {
            title = mTx.item("_USBKEY_NO_ACTIVE_TITLE_", null);
            adapter.add(new ListItem<>(null, null, NO_USB_UUID, title, null, ListItem.ROW_TYPE_GROUP_TITLE));
        } else {
            String oi = null;
            String key = null;
            NSObject values = null;
            NSObject oi_pidx = null;
            NSObject myname = null;

            String[] keys = usbKeysDict.allKeys();
            for (int y = 0; y < iCount; y++) {
                key = keys[y];

                values = usbKeysDict.objectForKey(key);
                // Entries whose value is not an NSDictionary are skipped, so the list can have
                // fewer rows than iCount.
                if (values != null && values instanceof NSDictionary) {   //handles NULLS too
                    NSDictionary usbKeyItem = (NSDictionary) values;
                    oi_pidx = usbKeyItem.objectForKey("oi_pidx");
                    myname = usbKeyItem.objectForKey("myname");

                    // Each key field is itself a dictionary whose "_value_" holds the value;
                    // oi_pidx supplies the row id and myname the shown title.
                    oi = ((NSDictionary)oi_pidx).objectForKey("_value_").toString();
                    title = ((NSDictionary)myname).objectForKey("_value_").toString();
                    // Key rows use row type 4112, which getView matches to choose the key-row
                    // layout.
                    adapter.add(new ListItem<>(null, oi, NO_USB_UUID, title, null, 4112));
                }
            }
            // Single-choice mode is set only when the dictionary had at least one entry.
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    /**
     * Abort button handler; it gives the same cancel result as the back key.
     */
    public void onAbortDlg(View v) {
        setResult(NO_USB_UUID, getIntent());
        finish();
    }

    /**
     * Each getView call inflates a new row view rather than reusing convertView, and routes its
     * touches to one CellTouchListener.
     */
    private class StandardAdapter extends ArrayAdapter<ListItem> {
        SelectKey master;

        public StandardAdapter(Context context) {
            super(context, 0);
            // The context must be a SelectKey; the cast gives the adapter access to its mTx
            // translator.
            master = (SelectKey) context;
        }

        CellTouchListener mCellTouchListener = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem listItem = getItem(position);

            if (listItem.row_type == ListItem.ROW_TYPE_GROUP_TITLE) {
                //a group Header
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_groupheader, parent, false);
                // Header views get id 0, which CellTouchListener uses to ignore touches on them.
                convertView.setId(0); //ZERO deonotes the group
                TextView cellTitle = convertView.findViewById(R.id.cellTitle);
                // The header title is a translation key, looked up here and shown upper-cased.
                cellTitle.setText(master.mTx.item(listItem.title, null).toUpperCase()); //<<<< TRANSLATE
            } else if (listItem.row_type == 4112) {
                //a Row item
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_double_left_img, parent, false);
                // The row's oi_pidx becomes the view id; CellTouchListener later passes it to
                // read_ltc to find the key UUID.
                convertView.setId(listItem.oi_pidx);
                ImageView cellImage = convertView.findViewById(R.id.cellImage);
                TextView cellTitle = convertView.findViewById(R.id.cellTitle);
                cellTitle.setText(listItem.title);
                TextView cellSubTitle = convertView.findViewById(R.id.cellSubTitle);

                cellImage.setImageResource(R.drawable.usb_key);
                RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) cellTitle.getLayoutParams();
                // Adds a 16dp top margin to the title, computed as 16 × display density in pixels;
                // at density 3.0 that is 48 px. The subtitle is left empty.
                buttonLayoutParams.setMargins(0, (int) (master.getResources().getDisplayMetrics().density * 16), 0, 0);
                cellTitle.setLayoutParams(buttonLayoutParams);

                cellSubTitle.setText(null);

                //make the right-context arrow invisible/visible
                (convertView.findViewById(R.id.cellChevron)).setVisibility(View.INVISIBLE);
            }

            if (mCellTouchListener == null) {
                // One listener instance is created on first use and shared by all rows.
                mCellTouchListener = new SelectKey.StandardAdapter.CellTouchListener();
            }
            convertView.setOnTouchListener(mCellTouchListener);

            return convertView;
        }

        private final class CellTouchListener implements View.OnTouchListener {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int id = view.getId();
                // headers have id 0 and ignore touches
                if (id > 0) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        view.setBackgroundColor(getContext().getColor(R.color.pl_rowselect));
                        // Returning true on ACTION_DOWN claims the gesture, so the matching
                        // ACTION_UP is delivered here.
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        view.setBackgroundColor(getContext().getColor(R.color.pl_white));

                        // The result carries the activity's own launching intent, which gets the
                        // LIFETIME_UUID extra just below, before finish.
                        setResult(YES_USB_UUID, getIntent());

                        // The id is looked up as its decimal string, so id 7 becomes "7".
                        String key_uuid = db.read_ltc(String.valueOf(id));

                        //return the selected key to the caller
                        master.getIntent().putExtra(LIFETIME_UUID, key_uuid);

                        master.finish();
                    } else {
                        // Other actions such as ACTION_MOVE or ACTION_CANCEL restore the normal
                        // background; the return below consumes every touch, header touches
                        // included.
                        view.setBackgroundColor(getContext().getColor(R.color.pl_white));
                    }
                }
                return true;
            }
        }
    }
}
