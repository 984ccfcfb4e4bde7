/*
 * Shows the phrase categories in a ListView and lets the user open, add, rename, delete and
 * reorder them. initTableView rebuilds the adapter from the database each time it runs. It adds a
 * favourites row drawn with id 1, a group header drawn with id 0, then one editable row per public
 * category, each with an item count when one is available. Taps and long-presses turn a row view's
 * id back into a list position through getRowPosition_By_Oi_Pidx, which works only after getView
 * has stored that position. The currentMode field decides whether rows open, rename and show a
 * context menu (MODE_READY) or show sort handles and take part in drag and drop (MODE_RESORT).
 * Rename and delete choices come back from PLContextMenu through selectLongClick, which also stops
 * the next onResume from rebuilding the list.
 */
package com.midano.plock6.worker;

import static android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT;
import static com.midano.lib.DB.getDictIntValue;
import static com.midano.lib.DB.getDictStringValue;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

public class CategoryList extends PLActivity {

    /**
     * Builds one row view per ListItem according to its row_type and wires the shared listeners.
     * convertView is never reused, so every call inflates a new view and refreshes the item.view
     * and item.listPostion that the activity's lookups depend on.
     */
    private class StandardAdapter extends ArrayAdapter<ListItem> {

        CategoryList master = null;

        /**
         * The context is cast to CategoryList, so this adapter may only be created by that
         * activity; master supplies the translator for header titles.
         */
        public StandardAdapter(@NonNull Context context) {
            super(context, 0);
            this.master = (CategoryList) context;
        }

        /**
         * Long-press on a whole editable row: the row's id holds its oi_pidx, which is turned back
         * into a list position before the shared long-press handling runs.
         */
        private final class CellLongClickListener implements View.OnLongClickListener {
            @Override
            public boolean onLongClick(View vw) {
                int position = getRowPosition_By_Oi_Pidx(vw.getId());
                return longPressGestureRecognized(vw, position);
            }
        }

        /**
         * Click on a row view; it uses the same id-to-position lookup as the long-press listener,
         * then the shared selection logic.
         */
        private final class CellClickListener implements View.OnClickListener {
            @Override
            public void onClick(View vw) {
                int position = getRowPosition_By_Oi_Pidx(vw.getId());
                didSelectRowAtIndexPath(vw, position);
            }
        }

        /**
         * Gives touch feedback. Rows with an id above 0 take the selection colour while pressed or
         * moved and go back to white on release, cancel or any other action; the header, with id
         * 0, is skipped.
         */
        private final class CellTouchListener implements View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View vw, MotionEvent event) {
                int idx = vw.getId();
                if (idx > 0) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            vw.setBackgroundColor(getContext().getColor(R.color.pl_rowselect));
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        default:
                            vw.setBackgroundColor(getColor(R.color.pl_white));
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the click and long-click
                // listeners still fire.
                return false;
            }
        }

        /**
         * Created once on first use and shared by every row; each listener works out the row from
         * the view it receives, so one instance is enough.
         */
        CellTouchListener       mCellTouchListener       = null;
        CellLongClickListener   mCellLongClickListener   = null;
        CellClickListener       mCellClickListener       = null;

        @SuppressLint("SetTextI18n")
        @Nullable
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // Three row kinds are handled; any other row_type yields null.
            ListItem item = getItem(position);

            if (item.row_type == ListItem.ROW_TYPE_GROUP_TITLE) {

                // ##################################################################
                // GROUP HEADER OBJECT
                // ##################################################################

                View resView = LayoutInflater
                        .from(getContext())
                        .inflate(R.layout.cell_groupheader, parent, false);

                // Id 0 marks the header, so the touch, click and long-press handlers, which all
                // require an id above 0, ignore it.
                resView.setId(0);
                ((TextView) resView.findViewById(R.id.cellTitle)).setText(master.mTx.item(item.title, null).toUpperCase());

                return resView;

            } else if (item.row_type == ListItem.ROW_DOUBLE_LEFT) {

                // ##################################################################
                // EDITABLE CATEGORY OBJECT
                // ##################################################################

                View resView = LayoutInflater
                        .from(getContext())
                        .inflate(R.layout.cell_double_left_edit, parent, false);

                // The view id carries the item's oi_pidx; getRowPosition_By_Oi_Pidx and the drop
                // target lookup both read it back from here.
                resView.setId(item.oi_pidx);

                // Stored so later lookups by oi_pidx or position can reach the live row; an item
                // that was never drawn keeps the values it already had.
                item.listPostion = position;
                item.view = resView;

                EditText    title    = resView.findViewById(R.id.cellTitle);

                // category name or placeholder for new category record
                title.setText(item.title);
                // An empty label marks a category just added through the menu; the hint asks the
                // user to name it.
                if (item.title.length() == 0) {
                    title.setHint(mTx.item("PLS_SET_NEW_CAT_NAME", null));
                }

                TextView subTitle = resView.findViewById(R.id.cellSubTitle);

                if (item.subTitle != null && item.subTitle.length() > 0) {
                    // category info counter text
                    subTitle.setText(item.subTitle);
                } else {
                    // in case there is no info text => adjust (margin) main place holder
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
                    // Without a subtitle the title is pushed down by 16 dp so it sits centred; a
                    // density of 2.75 gives 44 px.
                    params.setMargins(params.leftMargin, (int) (DB.Center_List_Cell_Title_Offset * getResources().getDisplayMetrics().density), params.rightMargin, params.bottomMargin);
                    title.setLayoutParams(params);
                    subTitle.setText(null);
                }

                // Locks or unlocks the title field for the current mode; in MODE_RESORT the field
                // must not take touches, so that the row's long-press can start a drag.
                setEditFieldCurrentState(title, currentMode);

                // White is the colour the touch and drag handlers restore, so every redraw also
                // clears any highlight left on an earlier view.
                resView.setBackgroundColor(getContext().getColor(R.color.pl_white));

                // In sort mode only rows of type 0 get the drag handle, matching the type 0 checks
                // in longPressGestureRecognized and the drop handler; other types keep the
                // chevron.
                if (currentMode == MODE_RESORT) {
                    // show trackers
                    if (item.type == 0) {
                        // only type 0 is sortable
                        resView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                        resView.findViewById(R.id.sorthandle).setVisibility(View.VISIBLE);
                    } else {
                        resView.findViewById(R.id.cellChevron).setVisibility(View.VISIBLE);
                        resView.findViewById(R.id.sorthandle).setVisibility(View.INVISIBLE);
                    }
                } else {
                    // show chevron
                    resView.findViewById(R.id.cellChevron).setVisibility(View.VISIBLE);
                    resView.findViewById(R.id.sorthandle).setVisibility(View.INVISIBLE);
                }


                // Only rows built in this branch get the drag listener, so only editable category
                // rows react as drop targets.
                if (mStandardDragListener == null) {
                    mStandardDragListener = new StandardDragListener();
                }
                resView.setOnDragListener(mStandardDragListener);

                if (mCellTouchListener == null) {
                    mCellTouchListener = new CellTouchListener();
                }
                resView.setOnTouchListener(mCellTouchListener);

                if (mCellClickListener == null) {
                    mCellClickListener = new CellClickListener();
                }
                resView.setOnClickListener(mCellClickListener);

                if (mCellLongClickListener == null) {
                    mCellLongClickListener = new CellLongClickListener();
                }
                resView.setOnLongClickListener(mCellLongClickListener);

                return resView;

            } else if (item.row_type == ListItem.ROW_DOUBLE_LEFT_NO_EDIT) {

                // ##################################################################
                // STANDARD CATEGORY OBJECT
                // ##################################################################

                View resView = LayoutInflater
                        .from(getContext())
                        .inflate(R.layout.cell_double_left, parent, false);

                // initTableView builds only the favourites row with this row type; it gets no drag
                // or long-press listener, so it cannot be dragged or dropped on, and the context
                // menu is never opened from it.
                resView.setId(item.oi_pidx);

                item.listPostion    = position;
                item.view           = resView;

                TextView    title       = resView.findViewById(R.id.cellTitle);

                // category name or placeholder for new category record
                title.setText(item.title);
                if (item.title.length() == 0) {
                    title.setHint(mTx.item("PLS_SET_NEW_CAT_NAME", null));
                }

                TextView subTitle = resView.findViewById(R.id.cellSubTitle);

                if (item.subTitle != null && item.subTitle.length() > 0) {
                    // set category info counter text
                    subTitle.setText(item.subTitle);
                } else {
                    // in case there is no info text => adjust (margin) main place holder
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
                    // Same 16 dp offset as the editable row.
                    params.setMargins(params.leftMargin, (int) (DB.Center_List_Cell_Title_Offset * getResources().getDisplayMetrics().density), params.rightMargin, params.bottomMargin);
                    title.setLayoutParams(params);
                    subTitle.setText(null);
                }

                // The chevron is hidden in sort mode because taps do nothing in MODE_RESORT.
                if (currentMode == MODE_RESORT) {
                    // hide chevron
                    resView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                } else {
                    // display chevron
                    resView.findViewById(R.id.cellChevron).setVisibility(View.VISIBLE);
                }

                resView.setBackgroundColor(getContext().getColor(R.color.pl_white));

                if (mCellTouchListener == null) {
                    mCellTouchListener = new CellTouchListener();
                }
                resView.setOnTouchListener(mCellTouchListener);

                if (mCellClickListener == null) {
                    mCellClickListener = new CellClickListener();
                }
                resView.setOnClickListener(mCellClickListener);

                return resView;
            }

            return  null;
        }
    }

    DB          db = null;
    Menu        mMenu = null;
    ListView    listView;

    /**
     * self lets the inner drag listener call the activity's getColor; mainContext is the activity
     * used to build intents inside anonymous listeners.
     */
    final CategoryList          self        = this;
    final Context               mainContext = this;
    StandardAdapter             adapter;
    /**
     * Shared by all editable rows and created lazily in getView.
     */
    StandardDragListener        mStandardDragListener = null;

    /**
     * clist holds the last result of dumpPublicCategories and is replaced on each initTableView;
     * usbKeyObj holds the USB key record found there and decides which counting method is used.
     */
    NSDictionary    clist       = null;
    NSDictionary    usbKeyObj   = null;

    /**
     * In MODE_READY rows open, rename and show the context menu; in MODE_RESORT type 0 rows can be
     * dragged to a new place and clicks do nothing.
     */
    final static int MODE_READY     = 1;
    final static int MODE_RESORT    = 2;

    /**
     * Read by getView and the click handlers; it is changed by the menu handlers and resetDisplay,
     * and the list must be redrawn afterwards for the change to show.
     */
    int currentMode = MODE_READY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Excludes the window and all its child views from autofill, so the editable category
        // titles are not offered autofill suggestions.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        setContentView(R.layout.activity_categories);

        db = PhraseLockApplication.getDB();
        // mTx must exist before any row is drawn, because getView and initTableView take every
        // visible string from it.
        mTx = new Translate(this, db);

        mTx.translateRelativeLayout(findViewById(R.id.CATEGORIES));

        setTitle(mTx.item("STEP_BACK", null));

        // The adapter starts empty; onResume fills it through initTableView.
        adapter = new StandardAdapter(this);

        listView = findViewById(R.id.main_list);
        listView.setAdapter(adapter);
    }

    /**
     * Set by the context-menu result callback, which the framework delivers before onResume. The
     * next onResume therefore skips the rebuild that would replace the row just prepared for
     * renaming or deletion, then clears the flag.
     */
    boolean doNotResumeOnReturnFromSub = false;

    @Override
    protected void onResume() {

        super.onResume();

        if (!doNotResumeOnReturnFromSub) {
            // refresh display if not blocked by long-click context-menu
            initTableView();
        }
        doNotResumeOnReturnFromSub = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept because resetDisplay and the other menu handlers change item visibility later;
        // resetDisplay cannot run before this point.
        mMenu = menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.standard_menu, menu);

        mMenu.findItem(R.id.ma_add).setVisible(true);
        mMenu.findItem(R.id.ma_sort).setVisible(true);
        mMenu.findItem(R.id.ma_search).setVisible(false);
        mMenu.findItem(R.id.ma_cancel).setVisible(false);

        // Also sets MODE_READY and redraws the rows.
        resetDisplay();

        // display BACK-button in action-bar
        try {
            // getActionBar() can return null when the theme has no action bar; the catch absorbs
            // that case.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {}

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // BACK-button
            finish();
            return true;

        } else if (id == R.id.ma_add) {
            // The new category has an empty label, so its row shows the hint, and a tap on it
            // opens renaming instead of the phrase list.
            addRecord();
            currentMode = MODE_READY;
            initTableView();
            adapter.notifyDataSetChanged();
            // Scrolls toward the end of the rebuilt list; getCount() is one past the last index.
            listView.smoothScrollToPosition(adapter.getCount());

        } else if (id == R.id.ma_sort) {
            // resetDisplay first restores the ready menu, then the lines below switch to sort mode
            // with only Cancel visible. initTableView adds the rows again, and getView draws them
            // with handles because currentMode is already MODE_RESORT.
            resetDisplay();
            mMenu.findItem(R.id.ma_add).setVisible(false);
            mMenu.findItem(R.id.ma_search).setVisible(false);
            mMenu.findItem(R.id.ma_sort).setVisible(false);
            mMenu.findItem(R.id.ma_cancel).setVisible(true);
            currentMode = MODE_RESORT;
            initTableView();
            adapter.notifyDataSetChanged();

        } else if (id == R.id.ma_cancel) {
            // Leaves sort or rename state: it hides the keyboard and returns to MODE_READY with
            // the default menu.
            hideKeyboard();
            resetDisplay();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to MODE_READY with Add and Sort shown. It needs mMenu, so it can only run after
     * onCreateOptionsMenu; the redraw makes getView apply the ready state to every title field
     * again.
     */
    private void resetDisplay() {

        mMenu.findItem(R.id.ma_add).setVisible(true);
        mMenu.findItem(R.id.ma_search).setVisible(false);
        mMenu.findItem(R.id.ma_sort).setVisible(true);
        mMenu.findItem(R.id.ma_cancel).setVisible(false);

        currentMode = MODE_READY;
        adapter.notifyDataSetChanged();

        hideKeyboard();
    }

    private void addRecord() {
        db.newCategory("", 0, null, "35FA29AA-A886-4412-9519-4D48581D776F");
    }

    /**
     * Sets up a row's title field for the given mode. EditText is tested before TextView because
     * EditText is a subclass of TextView. In sort mode the field is disabled and loses its
     * listeners so touches reach the row; in ready mode clickListener and longClickListener
     * forward its taps to the row.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setEditFieldCurrentState(@Nullable View view, int mode) {

        if (view != null) {
            if (view instanceof EditText) {
                if (mode == MODE_RESORT) {
                    view.setFocusable   (false);
                    view.setFocusableInTouchMode(false);
                    view.setEnabled     (false);
                    view.setClickable   (false);
                    view.setLongClickable(false);
                    view.setOnClickListener     (null);
                    view.setOnLongClickListener (null);
                } else {
                    // Not focusable even in ready mode: only editCategoryName switches editing on,
                    // so a plain tap opens the category instead of the keyboard.
                    view.setFocusable   (false);
                    view.setFocusableInTouchMode(false);
                    view.setEnabled     (true);
                    view.setClickable   (true);
                    view.setLongClickable(true);
                    view.setOnClickListener     (clickListener);
                    view.setOnLongClickListener (longClickListener);
                }
            } else if (view instanceof TextView) {
                if (mode == MODE_RESORT) {
                    view.setEnabled     (false);
                    view.setClickable   (false);
                    view.setLongClickable(false);
                    view.setOnClickListener     (null);
                    view.setOnLongClickListener (null);
                } else {
                    view.setEnabled     (true);
                    view.setClickable   (true);
                    view.setLongClickable(true);
                    view.setOnClickListener     (clickListener);
                    view.setOnLongClickListener (longClickListener);
                }
            }
        }
    }

    /**
     * Turns the title of the row at a list position into a live text field. The field's id is
     * overwritten with the position so that editorEvent can find the row from the field alone,
     * while the row view keeps its oi_pidx id. Nothing happens if the item has no drawn view or no
     * title field.
     */
    public void editCategoryName(final int position) {

        ListItem item  = adapter.getItem(position);

        if (item != null) {
            if (item.view != null) {
                if (item.view != null) {
                    item.view.setBackgroundColor(getColor(R.color.pl_white));

                    final EditText title = item.view.findViewById(R.id.cellTitle);

                    if (title != null) {
                        title.setId(position);
                        title.setEnabled(true);
                        title.setFocusable(true);
                        title.setFocusableInTouchMode(true);
                        title.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                        title.setImeOptions(EditorInfo.IME_ACTION_DONE);

                        // Done on the keyboard now goes to editorEvent; the forwarding click
                        // listeners are removed so taps stay in the field.
                        title.setOnEditorActionListener(editorEvent);
                        title.setOnClickListener(null);
                        title.setOnLongClickListener(null);

                        // Focus and the keyboard are requested 100 ms after a posted task, once
                        // the current event has finished. The cursor is then placed after the last
                        // character, e.g. at 5 for a five-letter name.
                        new Handler().post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        new Handler().postDelayed(() -> {

                                            title.requestFocus();

                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            // Pan mode slides the window so the focused field
                                            // stays visible above the keyboard.
                                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                            imm.showSoftInput(title, SHOW_IMPLICIT);
                                            int pos = title.getText().length();
                                            title.setSelection(pos, pos);

                                        }, 100);
                                    }
                                }
                        );

                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation. Yes deletes the category by the oi_pidx captured here, rebuilds the
     * list and returns to ready mode; No only returns to ready mode.
     */
    public void deleteCategory(int position) {

        if (DB.DBGEN) Log.d(DB.DBGLEVEL, "onClickDeleteRow");

        ListItem ilst  = adapter.getItem(position);

        if (ilst != null) {
            if (ilst.view != null) {
                if (ilst.view != null) {
                    ilst.view.setBackgroundColor(getColor(R.color.pl_white));

                    final EditText editText = ilst.view.findViewById(R.id.cellTitle);

                    // Captured before the dialog opens, so the answer applies to this row even if
                    // the adapter changes while the dialog is open.
                    final int idx = ilst.oi_pidx;

                    new PLAlertBuilder(this)
                            .setMessage(mTx.item("DELETE_SEL_CATEGORY", null))
                            .setTitle(ilst.title)
                            .setPositiveButton(mTx.item("RUN_TRASH_YES", null), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        db.delete_category_by_idx(idx);
                                        initTableView();
                                        resetDisplay();
                                    }
                                }
                            }).setNegativeButton(mTx.item("RUN_TRACH_NO", null), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        resetDisplay();
                                    }
                                }
                            }).create().show();
                }
            }
        }

        // Shows Cancel at once while the dialog is still open; either dialog button calls
        // resetDisplay, which hides it again.
        mMenu.findItem(R.id.ma_cancel).setVisible(true);
    }

    /**
     * Handles the keyboard action of a field being renamed, whose id holds its list position as
     * set in editCategoryName. On Done with a non-empty name, the label is stored for that row's
     * oi_pidx, the list is rebuilt and ready mode restored; an empty name saves nothing. Next and
     * any other action are only logged.
     */
    TextView.OnEditorActionListener editorEvent = new TextView.OnEditorActionListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {

            final int     position    = v.getId();

            if (actionId == EditorInfo.IME_ACTION_NEXT) {

                if (DB.DBGEN) Log.d(DB.DBGLEVEL, "NEXT-Editor-Event for position: " + position + " / Action-ID: " + actionId + " / Content: " + v.getText());

            } else if (actionId == EditorInfo.IME_ACTION_DONE) {

                if (DB.DBGEN) Log.d(DB.DBGLEVEL, "DONE-Editor-Event for position: " + position + " / Action-ID: " + actionId + " / Content: " + v.getText());

                final EditText et = (EditText) v;

                if (et.getText().toString().length() > 0) {

                    // Runs 200 ms later; the position is looked up against the adapter as it is at
                    // that time.
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    ListItem item = adapter.getItem(position);

                                    if (item != null) {
                                        if (item.view != null) {
                                            if (item.view != null) {
                                                String catName = et.getText().toString();
                                                db.update_cat_label(item.oi_pidx, catName);
                                                initTableView();
                                                resetDisplay();
                                            }
                                        }
                                    }
                                }
                            }, 200
                    );
                }

            } else {
                if (DB.DBGEN) Log.d(DB.DBGLEVEL, "UNKNOWN-Editor-Event for position: " + position + " / Action-ID: " + actionId + " / Content: " + v.getText());
            }

            // Returning false leaves the action to the field's default handling.
            return false;
        }
    };

    public void hideKeyboard(){
        /**
         Hide soft-KEYBOARD if it is currently visible
         */

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final View currentFocusedView = getCurrentFocus();

        // The work is posted to the focused view, so it runs after the current event. Focus is
        // cleared, the keyboard is hidden by window token, and an EditText is made non-focusable
        // again so that it stays out of focus until editCategoryName enables it.
        if (currentFocusedView !=null) {
            currentFocusedView.post(new Runnable() {
                @Override
                public void run() {
                    if (getWindow().getCurrentFocus() != null) {
                        getWindow().getCurrentFocus().clearFocus();
                    }
                    inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Flags 0 also hides a keyboard that HIDE_NOT_ALWAYS leaves up because it was
                    // shown explicitly.
                    inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                    if (currentFocusedView instanceof EditText) {
                        final EditText et = (EditText) currentFocusedView;

                        et.setFocusable(false);
                        et.setFocusableInTouchMode(false);
                    }
                }
            });
        }
    }

    /**
     * Handles drag events for every editable row during a sort. Returning true on DRAG_STARTED
     * keeps the row receiving the later events; entering a row highlights it and leaving restores
     * white.
     */
    private final class StandardDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            int action = event.getAction();

            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundColor(self.getColor(R.color.pl_rowselect));
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundColor(self.getColor(R.color.pl_white));
                    return true;

                case DragEvent.ACTION_DROP:
                    // On drop, the clip's first item holds the dragged row's soi_pidx as text, and
                    // the receiving view's id is its oi_pidx. For example, dragging the row whose
                    // text is "7" onto row 4 compares 7 with 4; because they differ, both
                    // categories are loaded.
                    ClipData originClipData = event.getClipData();
                    if (originClipData != null) {
                        ClipData.Item source = originClipData.getItemAt(0);
                        int target = v.getId();
                        int origin = Integer.valueOf(source.getText().toString());
                        if (target != origin) {
                            // Failures while loading or reading the two categories are swallowed,
                            // and the order stays unchanged.
                            try {
                                NSDictionary source_category = db.dump_category_by_lidx(origin);
                                NSDictionary target_category = db.dump_category_by_lidx(target);

                                int vis1 = getDictIntValue((NSDictionary) source_category.objectForKey("type"), "_value_");
                                int vis2 = getDictIntValue((NSDictionary) target_category.objectForKey("type"), "_value_");

                                // Only two type 0 categories are reordered: their lidx and sort
                                // values go to update_category_sort, and the list is rebuilt from
                                // the database.
                                if ((vis1 == 0) && (vis2 == 0)) {
                                    int lidx1 = getDictIntValue((NSDictionary) source_category.objectForKey("lidx"), "_value_");
                                    int lidx2 = getDictIntValue((NSDictionary) target_category.objectForKey("lidx"), "_value_");
                                    int sor1 = getDictIntValue((NSDictionary) source_category.objectForKey("sort"), "_value_");
                                    int sor2 = getDictIntValue((NSDictionary) target_category.objectForKey("sort"), "_value_");

                                    db.update_category_sort(lidx1, sor1, lidx2, sor2);

                                    initTableView();
                                }
                            } catch(Exception ignored) {}
                        }
                    }
                    // Redraws even when nothing changed, so getView paints every row white again
                    // and clears the highlight left by the long press and the drag.
                    adapter.notifyDataSetChanged();
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:
                    return true;

                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Tap on the title field inside a row: the field's parent is the row, and its id gives the
     * oi_pidx used to find the position. This relies on the field being a direct child of the row
     * view.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View view = (View) v.getParent();
            if (view != null) {
                int position = getRowPosition_By_Oi_Pidx(view.getId());
                didSelectRowAtIndexPath(view, position);
            }
        }
    };

    /**
     * Acts only in MODE_READY and only for ids above 0. A category with a label opens PhraseList
     * with the row id as CAT_OI_PIDX; an empty label opens renaming instead.
     */
    private void didSelectRowAtIndexPath(@Nullable View view, int position) {

        int IDX = view.getId();

        if (IDX > 0) {
            if (currentMode == MODE_READY) {
                NSDictionary cat = db.dump_category_by_lidx(IDX);
                String label = getDictStringValue((NSDictionary) cat.objectForKey("label"), "_value_");
                if (label != null && label.length() > 0) {
                    Intent intent = new Intent(mainContext, PhraseList.class);
                    intent.putExtra("CAT_OI_PIDX", IDX);
                    startActivity(intent);
                } else {
                    editCategoryName(position);
                }
            }
        }
    }

    /**
     * Long-press on the title field, forwarded to the parent row the same way clickListener
     * forwards taps.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            View vw = (View) v.getParent();
            if (vw != null) {
                int position = getRowPosition_By_Oi_Pidx(vw.getId());
                return longPressGestureRecognized(vw, position);
            }
            return false;
        }
    };

    /**
     * Ignores ids 0 and 1, the header and the favourites row. In MODE_RESORT a drawn type 0 row
     * starts a drag carrying its soi_pidx. In MODE_READY a drawn row opens PLContextMenu with Edit
     * and Delete and sends its position as INDEX so the answer can be matched back. Returns true
     * only when one of these is started.
     */
    private boolean longPressGestureRecognized(@Nullable View view, int position) {

        int IDX = view.getId();

        if (IDX > 1) {

            if (currentMode == MODE_RESORT) {
                // START DRAG AND DROP
                ListItem item  = adapter.getItem(position);
                if (item != null) {
                    if (item.view != null) {
                        if (item.type == 0) {
                            // ONLY SORT STANDARD-CATEGORIES
                            view.setBackgroundColor(getColor(R.color.pl_rowselect));
                            ClipData data = ClipData.newPlainText("SOURCE_OI_PIDX", item.soi_pidx);

                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

                            view.startDragAndDrop(
                                    data,
                                    shadowBuilder,
                                    listView.getItemAtPosition(position),
                                    0
                            );
                            return true;
                        }
                    }
                }

            } else {
                ListItem ili  = adapter.getItem(position);
                if (ili != null) {
                    if (ili.view != null) {
                        // DISPLAY CONTEXT MENU
                        Intent intent = new Intent(this, PLContextMenu.class);
                        intent.putExtra("INDEX",        position);
                        intent.putExtra("TITEL",        ili.title);

                        intent.putExtra("B1_LABEL",     mTx.item("DO_EDIT", null));
                        intent.putExtra("B2_LABEL",     mTx.item("DO_DELETE", null));

                        intent.putExtra("B1_ENABLE",    true);
                        intent.putExtra("B2_ENABLE",    true);
                        intent.putExtra("B3_ENABLE",    false);
                        selectLongClick.launch(intent);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Receives the PLContextMenu answer: INDEX brings back the position sent out, B1_CLICK renames
     * that row and B2_CLICK deletes it. Any result that carries data sets
     * doNotResumeOnReturnFromSub, so the onResume that follows keeps the current rows.
     */
    private final ActivityResultLauncher<Intent> selectLongClick = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Intent intent = result.getData();
                if (intent != null) {
                    doNotResumeOnReturnFromSub = true;
                    if (intent != null) {
                        int menuposition = intent.getIntExtra("INDEX", -1);
                        if (menuposition >= 0) {
                            ListItem ilst  = adapter.getItem(menuposition);
                            if (ilst != null) {
                                if (result.getResultCode() == PLContextMenu.B1_CLICK) {
                                    editCategoryName(menuposition);
                                } else if (result.getResultCode() == PLContextMenu.B2_CLICK) {
                                    deleteCategory(menuposition);
                                }
                            }
                        }
                    }
                }
            }
    );

    /**
     * Scans all adapter items for the matching oi_pidx and returns the listPostion stored by
     * getView, or -1 when nothing matches. For rows [favourites 1, header, category 4, category
     * 9], oi_pidx 9 gives 3 once that row has been drawn.
     */
    private int getRowPosition_By_Oi_Pidx(int oi_pidx) {

        int count = adapter.getCount();

        for (int r = 0; r < count; r++) {
            ListItem ilst = adapter.getItem(r);
            if (ilst.oi_pidx == oi_pidx) {
                return ilst.listPostion;
            }
        }
        return -1;
    }

    /**
     * Rebuilds every row from the database in this order: the favourites row, the public header,
     * then one row per public category, each with a "(n)" subtitle when it holds items.
     */
    private void initTableView() {

        // When a USB key id is known and found in the database, its record is loaded, and
        // usb_oi_pidx selects the counts below.
        String usbLtc  = PhraseLockApplication.USB_UUID();
        String usb_oi_pidx = null;
        if (usbLtc != null) {
            usb_oi_pidx = db.read_oi_pidx_by_ltc(usbLtc);
            if (usb_oi_pidx != null) {
                usbKeyObj = db.dumpUSBKeyBy_USB_Oi_Pidx(usb_oi_pidx, "2");
            }
        }

        clearCurrentFocus(this);

        // Clearing drops every ListItem, so stored views and positions are gone until getView
        // draws the new rows.
        adapter.clear();
        clist = null;

        int allcats = db.countPublicCategories();

        // With no public categories, one is created with the translated default name and the count
        // is taken again, so a fresh database starts with one category.
        if (allcats == 0) {
            // NEW DATABASE => ADD FIRST CAT RECORD
            db.newCategory(mTx.item("_CAT_MY_FIRST_"), 0, null, "35FA29AA-A886-4412-9519-4D48581D776F");
            allcats = db.countPublicCategories();
        }

        clist = db.dumpPublicCategories();

        int fav_count = 0;

        // Counts come from the USB key when one was found, otherwise from the offline store when
        // offline, otherwise they stay 0 and no counter is shown; favourites are counted as
        // category 1.
        if (usbKeyObj != null) {
            fav_count = db.countCategoryItems4Worker(usb_oi_pidx, 1);
        } else if (PhraseLockApplication.IS_OFFLINE()) {
            fav_count = db.countOfflineCategoryItems4Worker(1);
        }

        // A fav_count of 3 gives the subtitle "(3)"; 0 gives no subtitle, and getView then moves
        // the title down.
        if (fav_count > 0) {
            adapter.add(  new ListItem( null, 1, DB.CAT_TYPE_FAVORITE, mTx.item("_CAT_FAVORITE_", null), "(" + String.valueOf(fav_count) + ")", ListItem.ROW_DOUBLE_LEFT_NO_EDIT ) );
        } else {
            adapter.add(  new ListItem( null, 1, DB.CAT_TYPE_FAVORITE, mTx.item("_CAT_FAVORITE_", null), null, ListItem.ROW_DOUBLE_LEFT_NO_EDIT ) );
        }

        // The header row has type -1 and no id; getView draws it with id 0.
        adapter.add(  new ListItem( null, null, -1, mTx.item("_CATLIST_PUBLIC_TITLE_", null), null, ListItem.ROW_TYPE_GROUP_TITLE ) );

        if (allcats > 0 && clist != null) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setVisibility(View.VISIBLE);

            // Takes the first allcats keys of the dump in allKeys order, so the dump must hold at
            // least allcats keys; entries that are not dictionaries are skipped.
            String[] keys = clist.allKeys();

            for (int r = 0; r < allcats; r++) {

                String ckey = keys[r];
                NSObject robj = clist.objectForKey(ckey);

                if (robj != null && (robj instanceof NSDictionary)) {
                    NSDictionary cDict = (NSDictionary) robj;

                    String catTitle = getDictStringValue((NSDictionary) cDict.objectForKey("label"), "_value_");
                    int public_type = getDictIntValue((NSDictionary) cDict.objectForKey("type"), "_value_");
                    int catLidx = getDictIntValue((NSDictionary) cDict.objectForKey("lidx"), "_value_");

                    int p_count = 0;

                    if (usbKeyObj != null) {
                        p_count = db.countCategoryItems4Worker(usb_oi_pidx, catLidx);
                    } else if (PhraseLockApplication.IS_OFFLINE()) {
                        p_count = db.countOfflineCategoryItems4Worker(catLidx);
                    }

                    // Category rows are editable rows; their subtitle follows the same "(n)" rule
                    // as the favourites row.
                    if (p_count > 0) {
                        adapter.add(  new ListItem( null, catLidx, public_type, catTitle, "(" + String.valueOf(p_count) + ")", ListItem.ROW_DOUBLE_LEFT ) );
                    } else {
                        adapter.add(  new ListItem( null, catLidx, public_type, catTitle, null, ListItem.ROW_DOUBLE_LEFT ) );
                    }
                }
            }
        }
    }
}
