/*
 * Lists the stored resident credentials of one phrase and lets the user delete them. onCreate
 * resolves the phrase from the PHRASE_OI_PIDX extra and loads its credentials into credList.
 * onResume and deleteCredential rebuild the adapter rows from credList through initTableView. A
 * long press on a credential row maps the view id back to a list position and opens PLContextMenu.
 * When that menu returns its delete result, the selectLongClick callback deletes the row's
 * credential, reloads credList from the database and rebuilds the list.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.midano.lib.DB;
import com.midano.lib.ListItem;
import com.midano.lib.PLActivity;
import com.midano.lib.PLContextMenu;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import com.midano.plock6.R;

public class CredList extends PLActivity {
    /**
     * Row type for credential rows; getView gives them the image cell, the long-click handler and
     * a view id of their oi_pidx, unlike group header rows.
     */
    final static int ROW_SET_1 = 114;

	DB                  db = null;
    ListView			listView;
    StandardAdapter     adapter;

    /**
     * Phrase index from the launching intent; 0 when the extra is absent. deleteCredential uses it
     * again to reload credList.
     */
    int                 phrase_oi_pidx = 0;
    /**
     * Credentials keyed by entry, each value an NSDictionary of fields; null or empty makes
     * initTableView hide the list.
     */
    NSDictionary        credList = null;
    Menu                mMenu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Excluding the whole view tree from autofill keeps autofill services from filling or
        // saving any field in this window.
        this.getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_credlist);

        db = PhraseLockApplication.getDB();
        mTx = new Translate(this, db);
        mTx.translateRelativeLayout(findViewById(R.id.CREDLIST));
        Intent intent = getIntent();
        phrase_oi_pidx = intent.getIntExtra("PHRASE_OI_PIDX", 0);

        // The label and UUID are both looked up by the index as a decimal string, so 7 becomes
        // "7".
        String pfxCallerLabel = db.getPhraseItemByLidx(String.valueOf(phrase_oi_pidx), "label");
        String phrase_uuid = db.getPhraseUUIDByLidx(String.valueOf(phrase_oi_pidx));
        credList = db.dumpPhraseResidentCreds(phrase_uuid);

        setTitle(pfxCallerLabel);
        adapter = new StandardAdapter(this);
        listView = findViewById(R.id.main_list);
        listView.setAdapter(adapter);
        // The row view is passed on, but no row state is changed on a plain tap; editing starts
        // only from a long press.
        listView.setOnItemClickListener((parent, view, position, id) -> didSelectRowAtIndexPath(view));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on every resume keeps the list in step with the database after returning from
        // other screens.
        initTableView();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void didSelectRowAtIndexPath(View view) {
        view.getId();
    }

    public  void     deleteCredential(int row) {
        ListItem        row_item = null;

        // The row index comes back from the context menu, so the adapter must still hold the same
        // rows as when the menu opened.
        row_item = adapter.getItem(row);
        // Group header rows never get a view recorded in getView, and neither does a row not yet
        // drawn, so neither can be deleted.
        if (row_item == null || row_item.view == null) return;
        if (row_item.view == null) return;
        db.deleteResidentCred4Idx(row_item.oi_pidx);

        String phrase_uuid = db.getPhraseUUIDByLidx(String.valueOf(phrase_oi_pidx));
        // credList is reloaded from the database, not edited in place, so the rebuilt list shows
        // exactly what remains stored.
        credList = db.dumpPhraseResidentCreds(phrase_uuid);
        initTableView();
    }

    private boolean longPressGestureRecognized(View view, int row) {
        // Header rows carry view id 0, so a long press on them falls out here and is not consumed.
        if (view.getId() < 1) return(false);
        ListItem li = adapter.getItem(row);
        // LongClick auf Trennzeile ==> do nothing
        if (li == null || li.view == null) return (false);

        // PLContextMenu echoes INDEX back in its result intent, which is how selectLongClick finds
        // the row again.
        Intent intent = new Intent(CredList.this, PLContextMenu.class);
        intent.putExtra("INDEX", row);
        intent.putExtra("TITEL", li.title);

        intent.putExtra("B2_LABEL", mTx.item("DO_DELETE",null));
        intent.putExtra("B2_ENABLE",true);
        selectLongClick.launch(intent);
        // Returning true consumes the long press, so no item click follows it.
        return(true);
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires. A missing INDEX reads as -1 and is ignored; any result
     * code other than B2_CLICK leaves the credential in place.
     */
    private final ActivityResultLauncher<Intent> selectLongClick =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
                Intent data = result.getData();
                if (data == null) return;
                int row = data.getIntExtra("INDEX", -1);
                if (row < 0) return;

                ListItem li = adapter.getItem(row);
                if (li == null) return;

                // Ergebniscode 2 = Löschen
                if (result.getResultCode() == PLContextMenu.B2_CLICK) {
                    deleteCredential(row);
                }
            });

    /**
     * Builds two kinds of row: translated, upper-cased group headers and credential rows with an
     * icon, a title and a subtitle.
     */
    private class StandardAdapter extends ArrayAdapter<ListItem> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView titleLabel;
            TextView subLabel;
            ImageView cellImage;

            ListItem row_item = getItem(position);
            // 36 dp in pixels; density 2.0 gives 72 px, and any fraction is dropped.
            int img_size = (int) (36 * getResources().getDisplayMetrics().density);

            if (row_item.row_type == ListItem.ROW_TYPE_GROUP_TITLE) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_groupheader, parent, false);
                // Id 0 marks a header; longPressGestureRecognized rejects ids below 1.
                convertView.setId(0);
                titleLabel = convertView.findViewById(R.id.cellTitle);
                titleLabel.setText(master.mTx.item(row_item.title,null).toUpperCase());
                return (convertView);
            }
            if (row_item.row_type == ROW_SET_1) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_cat_modify_img, parent, false);
                // The view id holds the credential's oi_pidx so CellLongClickListener can find the
                // row from the view alone. listPostion and view are recorded for
                // getRowPosition_By_Oi_Pidx and deleteCredential.
                convertView.setId(row_item.oi_pidx);
                row_item.listPostion = position;
                row_item.view = convertView;

                cellImage = convertView.findViewById(R.id.cellImage);

                titleLabel = convertView.findViewById(R.id.cellTitle);
                subLabel = convertView.findViewById(R.id.cellSubTitle);
                titleLabel.setText(row_item.title);
                subLabel.setText(row_item.subTitle);

                // Type 1 is set by initTableView when the residentkey value is longer than 10
                // characters; other rows get a blank image of the same size.
                if(row_item.type == 1) {
                    cellImage.setImageResource(R.drawable.residentkey);
                } else {
                    cellImage.setImageResource(R.drawable.blank_row_img);
                }

                cellImage.setVisibility(View.VISIBLE);
                cellImage.getLayoutParams().width = img_size;
                cellImage.getLayoutParams().height = img_size;
                titleLabel.setText(row_item.title);
                // An empty title shows the translated placeholder hint instead.
                if (row_item.title == null || row_item.title.length() == 0) {
                    titleLabel.setHint(mTx.item("PLS_SET_NEW_CAT_NAME",null));
                }
                if (row_item.subTitle != null && row_item.subTitle.length() > 0) {
                    subLabel.setText(row_item.subTitle);
                } else {
                    // Without a subtitle, the title is pushed down by a top margin so it sits in
                    // the middle of the cell.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleLabel.getLayoutParams();
                    // 16 dp in pixels; the fraction is dropped after multiplying: density 2.75
                    // gives 44 px.
                    int paddingTop = (int) (master.getResources().getDisplayMetrics().density * DB.Center_List_Cell_Title_Offset);
                    lp.setMargins(0, paddingTop, 0, 0);
                    titleLabel.setLayoutParams(lp);
                    subLabel.setText(null);
                }
                // One listener is created lazily and shared by every credential row; it reads the
                // row from the view id, so no per-row state is needed.
                if (mCellLongClickListener == null) mCellLongClickListener = new CellLongClickListener();
                convertView.setOnLongClickListener(mCellLongClickListener);
            }
            return (convertView);
        }

        public StandardAdapter(Context context) {
            super(context, 0);
            // The context must be a CredList, since master is used to reach its translator and
            // resources.
            master = (CredList)context;
        }
        CredList                master;
        CellLongClickListener   mCellLongClickListener = null;

        private final class CellLongClickListener implements View.OnLongClickListener {
            @Override
            public boolean onLongClick(View view) {
                // May yield -1 when no row carries this oi_pidx.
                int position = getRowPosition_By_Oi_Pidx(view.getId());
                return longPressGestureRecognized(view, position);
            }
        }
    }

    /**
     * Linear search over the adapter; returns the position recorded at the first match, or -1 if
     * none matches.
     */
    private int getRowPosition_By_Oi_Pidx(int oi_pidx) {
        int row, rowCount = adapter.getCount();
        ListItem    row_item = null;

        for (row = 0; row < rowCount; row++) {
            row_item = adapter.getItem(row);
            if (row_item.oi_pidx == oi_pidx) return (row_item.listPostion);
        }
        return (-1);
    }

    private void initTableView() {
        String  cr_id;
        String  cr_name;
        String  cr_domain;
        String  cr_residentkey;
        String  cr_uname;
        String  cr_dname;
        String  cr_subtitle;

        // ArrayAdapter notifies the ListView on clear and add by default, so these changes reach
        // the screen without a separate call.
        adapter.clear();
        if (credList == null || credList.size() <= 0) {
            listView.setVisibility(View.INVISIBLE);
            return;
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setVisibility(View.VISIBLE);
        // A single translated header row always comes first, so credential rows start at adapter
        // position 1.
        adapter.add(new ListItem<>(null, null, 1, mTx.item("RESIDENT_CREDENTIALS_TITLE"),null, ListItem.ROW_TYPE_GROUP_TITLE));

        String[] keys = credList.allKeys();

        NSDictionary        cred_entry;
        NSObject			obj;

        for (int i = 0; i < credList.size(); i++) {
            String key = keys[i];
            obj = credList.objectForKey(key);

            // Entries that are missing or are not dictionaries are skipped without adding a row.
            if (obj == null || ! (obj instanceof NSDictionary)) continue;
            cred_entry = (NSDictionary) obj;

            cr_id = DB.getDictStringValue((NSDictionary) cred_entry.objectForKey("idx"),"_value_");
            cr_domain = DB.getDictStringValue((NSDictionary) cred_entry.objectForKey("credDomain"),"_value_");
            cr_name = DB.getDictStringValue((NSDictionary) cred_entry.objectForKey("credName"),"_value_");

            cr_residentkey = DB.getDictStringValue((NSDictionary) cred_entry.objectForKey("residentkey"),"_value_");
            cr_dname = DB.getDictStringValue((NSDictionary) cred_entry.objectForKey("dname"),"_value_");
            cr_uname = DB.getDictStringValue((NSDictionary) cred_entry.objectForKey("uname"),"_value_");

            // Only the length of residentkey is checked: "abcdefghijk" (11 characters) gives type
            // 1, and null or 10 characters gives type 0.
            int type = (cr_residentkey != null && cr_residentkey.length() > 10) ? 1 : 0;

            // Each part needs more than 2 characters. uname "alice" and dname "Alice A" give
            // "alice / Alice A"; uname "al" and dname "Alice" give "Alice"; both too short give
            // null, which shows the hint.
            if(cr_uname != null && cr_uname.length() > 2 && cr_dname != null && cr_dname.length() > 2) {
                cr_uname = String.format("%s / %s", cr_uname, cr_dname);
            } else if(cr_uname != null && cr_uname.length() > 2) {
            } else if(cr_dname != null && cr_dname.length() > 2) {
                cr_uname = cr_dname;
            } else {
                cr_uname = null;
            }

            // The subtitle follows the same rule: name "key" and domain "site.org" give "key -
            // site.org"; when neither qualifies it is null and the title is recentered.
            if(cr_name != null && cr_name.length() > 2 && cr_domain != null && cr_domain.length() > 2) {
                cr_subtitle = String.format("%s - %s", cr_name, cr_domain);
            } else if(cr_name != null && cr_name.length() > 2) {
                cr_subtitle = cr_name;
            } else if(cr_domain != null && cr_domain.length() > 2) {
                cr_subtitle = cr_domain;
            } else {
                cr_subtitle = null;
            }

            adapter.add(new ListItem<>(null, cr_id, type, cr_uname, cr_subtitle, ROW_SET_1));
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true tells the activity that an options menu exists, even though no items are
        // added to it.
        return true;
    }
}
