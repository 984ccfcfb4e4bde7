/*
 * Lists phrase records for the current USB key, or every offline record when the app is offline,
 * and lets each row be tapped to link it to or unlink it from the category passed in the launching
 * Intent. onCreate reads CAT_OI_PIDX, builds the adapter and search field, then calls
 * initTableView, which clears the adapter and refills it through buildList. The adapter calls back
 * into runFinalCellDisplayHandler to decorate rows and into didSelectRowAtIndexPath on a tap. A
 * tap changes the link in the database and then rebuilds the whole list. Every edit of the search
 * field stores its text in fragment and rebuilds the list too.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.midano.def.IPLSecurity;
import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.IListItemConsumer;
import com.midano.lib.ListItem;
import com.midano.lib.ListItemAdapter;
import com.midano.lib.PLActivity;
import com.midano.lib.PLContextMenu;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;

/**
 * The adapter is created with this activity both as its item consumer and as its final cell
 * handler, so all row callbacks arrive here.
 */
public class SelPhrase extends PLActivity implements IListItemConsumer, ListItemAdapter.IFinalCellDisplayHandler {

	/**
	 * Lets anonymous classes and lambdas pass the activity without writing SelPhrase.this.
	 */
	final SelPhrase self = this;
	final Context mainContext = this;

	/**
	 * Records from the last successful read; mClistIndex holds their keys in the order buildList
	 * adds rows.
	 */
	NSDictionary mClist;
	String[] mClistIndex;
	DB db = null;
	/**
	 * Category id taken from the Intent; it is used both to filter the read and as the target of
	 * link and unlink calls.
	 */
	int cat_oi_pidx;
	ListItemAdapter mAdapter;
	ListView mListView;
	/**
	 * When true, onResume skips one adapter refresh; onResume resets it to false every time.
	 */
	boolean mDoNotResumeOnReturnFromSub = false;
	/**
	 * Reported to the adapter through getCurrentListMode and never reassigned in this class.
	 */
	int mCurrentListMode = ListItemAdapter.LIST_MODE_READY;

	// Interface -- Filter Section
	RelativeLayout searchGroup;
	EditText searchtext;
	ImageButton cancelBtn;

	// Filter Strings
	String fragment;

	String usb_name;

	/**
	 * Set by buildList to the number of header rows added before the first record.
	 */
	int headerDecrementationPos = 0;
	Boolean alphaSort = true;

	@Override
	public int getCurrentListMode() {
		return mCurrentListMode;
	}

	/**
	 * Registered as a field initializer because an activity result launcher must be registered
	 * before the activity is started. The callback reads INDEX from the returned Intent. For
	 * result code 3 on an existing row, it runs verifyPLSecurity and only then calls WORKER2VIEW
	 * with the AESPlnk key for that record's oi_pidx.
	 */
	private final ActivityResultLauncher<Intent> selectLongClick = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> {
				Intent data = result.getData();
				if (data != null) {
					mDoNotResumeOnReturnFromSub = false;
					if (data != null) {
						// The default of -1 makes a result without INDEX skip all processing.
						int indexToProcess = data.getIntExtra("INDEX", -1);
						if (indexToProcess>=0) {
							final ListItem record = mAdapter.getItem(indexToProcess);
							if (record!=null) {
								int resultCode = result.getResultCode();
								if (resultCode==PLContextMenu.B3_CLICK) {
									verifyPLSecurity(self,mTx.item("PHRASE_LOCK_NAME"),false,new IPLSecurity() {
										@Override
										public void accesGranted() {
											WORKER2VIEW(self, AESPlnk.getCorrectAesKeyForPhrase(self, String.valueOf(record.oi_pidx), false), record.oi_pidx, false);
										}
									});
								}
							}
						}
					}
				}
			});
	/**
	 * Always clears the adapter first, so with no USB attached, no match for the fragment, or no
	 * offline data, the list ends up empty without header rows. Online, the USB UUID is mapped to
	 * its oi_pidx before records are read for that key, category and fragment.
	 */
	@Override
	public void initTableView() {

		if (!PhraseLockApplication.IS_OFFLINE()) {

			clearCurrentFocus(this);

			mAdapter.clear();
			mClist = null;

			String usb_ltc = PhraseLockApplication.USB_UUID();
			if (usb_ltc != null) {

				String usb_oi_pidx = db.read_oi_pidx_by_ltc(usb_ltc);
				usb_name = db.read_label(usb_oi_pidx);

				if (usb_oi_pidx != null) {

					// Read ALL Passbooks from current USB
					mClist = db.dumpPhraseListByFragment(usb_oi_pidx, cat_oi_pidx, fragment);
					if ((mClist != null) && (mClist.size()>0)) {
						mClistIndex = mClist.allKeys();
						// The adapter gets the USB key online and null in the offline branch,
						// where records come from all keys.
						mAdapter.setCurrUsb_oi_pidx(usb_oi_pidx);
						buildList();
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		} else {

			if (mAdapter != null) {

				usb_name = mTx.item("ALL_OFFLINE_PHRASES");

				clearCurrentFocus(this);
				mAdapter.clear();
				mClist = null;

				// Read ALL offline Passbooks
				if (db.hasOfflineLData(1)) {
					mClist = db.dumpAllOfflineUSBKeyPhraseListByFragment(cat_oi_pidx,fragment);
					if ((mClist != null) && (mClist.size()>0)) {
						mClistIndex = mClist.allKeys();
						mAdapter.setCurrUsb_oi_pidx(null);
						buildList();
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Adds a separator row and a category headline first, then one row per record key. A record
	 * row gets 1 when it already has a c_idx and 0 otherwise, and runFinalCellDisplayHandler
	 * chooses the active or blank image from that value.
	 */
	private void buildList() {
		if (mClist != null) {

			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setVisibility(ListView.VISIBLE);

			final ListItem separator0 = new ListItem(null,null,1, null, null, ListItem.ROW_TYPE_GROUP_TITLE);
			mAdapter.add(separator0);

			final ListItem headline = new ListItem(null, null, 2, "groupTitle", null, ListItem.ROW_TYPE_GROUP_TITLE);
			mAdapter.add(headline);
			headerDecrementationPos = 2;

			for (String key : mClistIndex) {
				NSDictionary oneRec = (NSDictionary) mClist.objectForKey(key);
				NSDictionary lidx_o = (NSDictionary) oneRec.objectForKey("lidx");
				String lidx = DB.getDictStringValue(lidx_o, "_value_");
				String label = DB.getDictStringValue((NSDictionary) oneRec.objectForKey("label"), "_value_");
				String p1 = DB.getDictStringValue((NSDictionary) oneRec.objectForKey("p1"), "_value_");
				String c_idx = DB.getDictStringValue((NSDictionary) oneRec.objectForKey("c_idx"), "_value_");
				if (c_idx!=null) {
					final ListItem listItemT = new ListItem(oneRec, lidx, 1, label, p1, 4112);
					mAdapter.add(listItemT);
				} else {
					final ListItem listItem = new ListItem(oneRec, lidx, 0, label, p1, 4112);
					mAdapter.add(listItem);
				}

			}
		}
	}

	@Override
	public String customSubText(ListItem item,
								NSDictionary staticNSDictionary) {
		// Subtitle text for each row comes from db.categoryPrevViewList for the row's oi_pidx.
		return db.categoryPrevViewList(item.oi_pidx);
	}

	@Override
	public void runFinalCellDisplayHandler(View convertView, ViewGroup parent,
										   ListItem item, NSDictionary record) {
		// Update image and header fields in the custom list items
		if (item.row_type == 4112) {
			// 37 dp is converted to pixels, e.g. 74 px at density 2.0, and used for both width and
			// height so the icon stays square.
			int myRowHeight = 37;
			int pixelRowHeight = (int) (myRowHeight
					* getResources().getDisplayMetrics().density);

			ImageView imgV = convertView.findViewById(R.id.cellImage);
			TextView infoLabel = convertView.findViewById(R.id.cellSubTitle);
			if (item.type==0) {
				imgV.setImageResource(R.drawable.blank_row_img);
				imgV.setVisibility(ImageView.VISIBLE);
				imgV.getLayoutParams().width = pixelRowHeight;
				imgV.getLayoutParams().height = pixelRowHeight;
			} else if (item.type==1) {
				imgV.setImageResource(R.drawable.usb_aktive);
				imgV.setVisibility(ImageView.VISIBLE);
				imgV.getLayoutParams().width = pixelRowHeight;
				imgV.getLayoutParams().height = pixelRowHeight;
			}

		} else if (item.row_type == ListItem.ROW_TYPE_GROUP_TITLE) {
			if (item.type==1) {
				// item.type ist 1 für SEARCH
				int height = (int) (1 * getResources().getDisplayMetrics().density);
				TextView cT = convertView.findViewById(R.id.cellTitle);
				cT.setText(" ");
				cT.setMinHeight(36 * height);

				// Runs every time this row is drawn, so each redraw refocuses the search field and
				// requests the keyboard again.
				search_display();

			} else if (item.type==2) {

				// The headline shows the category label in upper case; the system favourites label
				// is translated through mTx first.
				String currentCategoryLabel = db.getCategoryLabelByLidx(cat_oi_pidx);
				// abfangen der systemfavoriten...
				if ((currentCategoryLabel != null) && (currentCategoryLabel.equalsIgnoreCase("_CAT_FAVORITE_")==true))
					currentCategoryLabel = mTx.item(currentCategoryLabel);

				TextView cT = convertView.findViewById(R.id.cellTitle);
				if (currentCategoryLabel != null)
					cT.setText(currentCategoryLabel.toUpperCase());

			}
		}
	}

	@Override
	public void didSelectRowAtIndexPath(View convertView, int position) {
		// Only views with a positive id start a toggle.
		if (convertView.getId()>0) {

			final ListItem data = mAdapter.getItem(position);

			// The row is highlighted at once, while the database update and list rebuild run 10 ms
			// later on the view's message queue.
			data.view.setBackgroundColor(getColor(R.color.pl_rowselect));
			// TODO: Optimierung Update nur durchführen wenn es wirklich gebraucht wird

			convertView.postDelayed(new Runnable() {

				@Override
				public void run() {

					NSDictionary oneRec = (NSDictionary)data.TData;

					if (oneRec!=null) {
						ImageView imgV = data.view.findViewById(R.id.cellImage);
						TextView cT = data.view.findViewById(R.id.cellSubTitle);

						NSDictionary lidx_o = (NSDictionary) oneRec.objectForKey("lidx");
						int lidx = DB.getDictIntValue(lidx_o, "_value_");

						NSDictionary offlines_o = (NSDictionary) oneRec.objectForKey("offline");
						boolean offlines_value = DB.getDictBoolValue(offlines_o, "_value_");

						NSDictionary c_idx_o = (NSDictionary) oneRec.objectForKey("c_idx");
						String c_idx = DB.getDictStringValue(c_idx_o, "_value_");
						String oi_usb_sno = DB.getDictStringValue((NSDictionary) oneRec.objectForKey("usb_sno"), "_value_");

						// Wenn Datensatz nicht zur Kategorie verlinkt
						if (c_idx==null) {
							// Offline, linking a record also sets its offline flag to 1 if it was
							// not set; unlinking sets it back to 0, so the flag follows the link.
							if (PhraseLockApplication.IS_OFFLINE()==true) {
								if (!offlines_value)
									db.update_phrase_offline(lidx,1);
							}

							db.addPhrase2Category(cat_oi_pidx, lidx,oi_usb_sno);
							imgV.setVisibility(ImageView.VISIBLE);
						} else {
							if (PhraseLockApplication.IS_OFFLINE()==true) {
								if (offlines_value)
									db.update_phrase_offline(lidx,0);
							}

							db.removePhraseFromCategory(cat_oi_pidx, lidx);
							imgV.setVisibility(ImageView.INVISIBLE);
						}
						// Rebuilds the rows from the database, so each row's flag again reflects
						// whether c_idx is now set.
						initTableView();
						mAdapter.notifyDataSetChanged();
					}
				}
			}, 10);
		}
	}

	@Override
	public boolean longPressGestureRecognized(View convertView, int position) {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Excludes the whole window, including the search field, from autofill.
		getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

		setContentView(R.layout.activity_selphrase);

		// Category the phrases are assigned to
		Intent sender = getIntent();
		// Falls back to 0 when the extra is missing.
		cat_oi_pidx = sender.getIntExtra("CAT_OI_PIDX", 0);

		this.db = PhraseLockApplication.getDB();
		mTx = new Translate(this, db);
		mTx.translateRelativeLayout(findViewById(R.id.SELPHRASE));
		// This title is replaced at the end of onCreate by the category label.
		setTitle(mTx.item("STEP_BACK", null));

		// Activate TableView
		mAdapter = new ListItemAdapter(this, mTx, this, false);
		mListView = findViewById(R.id.main_list);
		mListView.setAdapter(mAdapter);

		searchGroup = findViewById(R.id.searchGroup);
		searchGroup.setAlpha(1.0f);
		searchGroup.setVisibility(View.VISIBLE);

		cancelBtn = findViewById(R.id.cancelIcon);
		// setText fires the TextWatcher, which sets fragment and calls initTableView; the explicit
		// call then rebuilds the list a second time.
		cancelBtn.setOnClickListener(v -> {
			searchtext.setText("");
			initTableView();
		});

		searchtext =  findViewById(R.id.searchtext);

		// Turns off suggestions and uses the web email variation for the search input.
		searchtext.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
		searchtext.setImeOptions(EditorInfo.IME_ACTION_DONE);

		String category = this.db.getCategoryLabelByLidx(cat_oi_pidx);

		// abfangen der systemfavoriten...
		if ((category != null) && (category.equalsIgnoreCase("_CAT_FAVORITE_")==true))
			category = mTx.item(category);

		setTitle(category);

		// Search Function Changes
		searchtext.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// fragment stays null until the first edit and is passed to the database read
				// unchanged.
				fragment = s.toString();
				initTableView();
			}
		});

		// The first fill uses a null fragment.
		initTableView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A return from another screen refreshes the rows unless the flag asked to skip it once.
		if (mDoNotResumeOnReturnFromSub==false)
			mAdapter.notifyDataSetChanged();
		mDoNotResumeOnReturnFromSub = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Enables the up arrow; onOptionsItemSelected finishes the activity when it is tapped.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Moves the search group back to translation 0 with a zero-length animator, shows it and
	 * focuses the field. The keyboard is then requested twice: once on the field's next post and
	 * once after 150 ms with ADJUST_PAN, which also puts the cursor at the end of the text.
	 */
	private void search_display() {
		if (searchGroup != null) {
			searchGroup.setAlpha(1.0f);
			ObjectAnimator sgtransY = ObjectAnimator.ofFloat(searchGroup,"translationY", 0);
			sgtransY.setDuration(0).start();

			searchGroup.setVisibility(View.VISIBLE);
			searchtext.setFocusableInTouchMode(true);
			searchtext.requestFocus();

			Handler handler = new Handler();
			handler.postDelayed(() -> {
				searchtext.requestFocus();
				InputMethodManager imm = (InputMethodManager) self.getSystemService(Context.INPUT_METHOD_SERVICE);
				self.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				imm.showSoftInput(searchtext, InputMethodManager.SHOW_IMPLICIT);
				int pos = searchtext.getText().length();
				searchtext.setSelection(pos, pos);
			}, 150);

			searchtext.setHint(mTx.item("ENTER_SEARCH_FRAGMENT",null));
			searchtext.post(new Runnable() {
				@Override
				public void run() {
					searchtext.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchtext, 0);
				}
			});
		}
	}
}
