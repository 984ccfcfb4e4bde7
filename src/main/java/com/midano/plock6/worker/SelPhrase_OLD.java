/*
 * Lets the user choose which phrases belong to one category, given by the CAT_OI_PIDX intent
 * extra, by tapping rows of a searchable list. Each resume reads the category type and label from
 * the DB, builds a fresh adapter and search bar, and calls initTableView. initTableView loads
 * phrases for the connected USB key, or for all offline keys in offline mode, filtered by the
 * search fragment. Typing in the search field and every tap both rebuild the list through
 * initTableView. A tap finds its row through the view id set in getView, then adds the phrase to
 * or removes it from the category after a short delay.
 */
package com.midano.plock6.worker;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import com.midano.plock6.R;

public class SelPhrase_OLD extends PLActivity {

	final Context mainContext = this;
	DB db = null;
	
	Menu mMenu = null;
	/**
	 * Overwritten in onResume from the intent extra, which falls back to 0 when the extra is
	 * absent.
	 */
	int cat_oi_pidx = -2;
	/**
	 * Used by onResume and initTableView to choose between the translated favorite title and the
	 * stored category label.
	 */
	int cat_type = DB.CAT_TYPE_FAVORITE;
	
    /**
     * Last phrase dictionary loaded by initTableView, keyed by phrase name. It is not cleared
     * before a reload, so when neither the USB branch nor the offline branch applies, the previous
     * contents are listed again.
     */
    NSDictionary clist = null;
	
    /**
     * Search text from the field. It is null until the user first types and is passed unchanged to
     * the DB dump queries.
     */
    String fragment = null;
    
	StandardAdapter adapter;
	ListView listView;
	EditText searchtext;
	RelativeLayout searchGroup;
	
	/**
	 * Milliseconds; the bounce in search_display runs for twice this, 1000 ms.
	 */
	int animation_Duration = 500;
	
	/**
	 * The three phrase row kinds are told apart only by equality checks in initTableView and
	 * getView.
	 */
	static final int ROW_SET_0 = 0x71; 		// normal Text Phrase
	static final int ROW_SET_1 = 0x72; 		// usb Aktive Phrase Image
	static final int ROW_SET_2 = 0x74; 		// usb Aktive offline Phrase Image
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* disable AutoFill Menu */
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

		
		setContentView(R.layout.activity_selphrase);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		db = PhraseLockApplication.getDB();
		mTx = new Translate(this, db);

		Intent mIntent = getIntent();
		cat_oi_pidx = mIntent.getIntExtra("CAT_OI_PIDX", 0);

		/*set global cattype */
		{
			cat_type = DB.CAT_TYPE_FAVORITE;   // Favorite
			// A negative result means no type was found, so the favorite default stays.
			int int_value = db.getCategoryTypeByLidx(cat_oi_pidx);
			if (int_value >= 0) {
				cat_type = int_value;
			}
		}

		if (cat_type == DB.CAT_TYPE_FAVORITE) {
			setTitle(mTx.item("_CAT_FAVORITE_", null));
		} else {
			setTitle(db.getCategoryLabelByLidx(cat_oi_pidx));
		}
		
		// A new adapter and listeners are created on every resume; the search bar is shown and the
		// list is built at the end of each resume.
		adapter = new StandardAdapter(this);
		listView = findViewById(R.id.main_list);
		listView.setAdapter(adapter);
		// Only the row view is passed on; clicker reads the phrase id from it and ignores the
		// position and id arguments.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				clicker(view);
			}
		});
		
		
		searchGroup = findViewById(R.id.searchGroup);
		searchGroup.setAlpha(1.0f);
		// Hidden here but made visible again by search_display(false) at the end of this method.
		searchGroup.setVisibility(View.INVISIBLE);	
		searchtext = findViewById(R.id.searchtext);
		searchtext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s,int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s,int start,int count, int after) {}
	        @Override
	        public void afterTextChanged(Editable ed)
	        {
	        	// Each edit rebuilds the whole list with the new fragment; clearing the field
	        	// gives an empty string, not null.
	        	fragment = ed.toString();
	        	initTableView();
	        	adapter.notifyDataSetChanged();
	        }
		});
		search_display(false);
		initTableView();
	}
	
	
	
	
	
	/*
	 * 
	 * Menu 
	 * 
	 * 
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {	
		try
		{			
			// getActionBar returns null when the theme has no action bar; the resulting exception
			// is swallowed so menu creation still succeeds.
			SelPhrase_OLD.this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception e)
		{}
			
        // Returns true with no items inflated, so the bar carries only the up arrow.
        return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        {
	        	{
	        		// The up arrow just closes this screen instead of navigating to a parent
	        		// activity.
	        		this.finish();
	        	}
	        	return true;
	        }
	        default:
	        {
	            return super.onOptionsItemSelected(item);
	        }
	    }
	}

	/**
	 * Both branches leave the search bar visible and focused. True adds a vertical bounce of 10 px
	 * over twice animation_Duration, while false snaps the bar back to translationY 0 at once.
	 */
	private void search_display(boolean bToggle)
	{
		if (searchGroup != null)
		{
	    	if (bToggle)
	    	{
	    		searchGroup.setAlpha(1.0f);
	    		searchGroup.setVisibility(View.VISIBLE);
		    	ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(searchGroup, "translationY", 0,10,0,10,0).setDuration(animation_Duration*2);
				mObjectAnimator.start();
		    	searchtext.setFocusableInTouchMode(true);		
	    	}
	    	else
	    	{
	    		
	    		searchGroup.setAlpha(1.0f);
	    		ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(searchGroup, "translationY", 0).setDuration(0);
				mObjectAnimator.start();
	    		searchGroup.setVisibility(View.VISIBLE);
		    	searchtext.setFocusableInTouchMode(true);		
	    	}
			
	    	searchtext.requestFocus();
			
			searchtext.setHint(mTx.item("ENTER_SEARCH_FRAGMENT",null));
			// The keyboard request is posted so it runs on a later pass of the message loop, after
			// the focus request above has taken effect.
			searchtext.post(new Runnable() 
			{
			    public void run() 
			    {
			    	searchtext.requestFocus();
			        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.showSoftInput(searchtext, 0);
			    }
			});
		}
		
	}
	
	
	
	
	
	/**
	 * Scans the adapter for the first item whose oi_pidx matches and returns the position that
	 * getView stored in it, or -1 when no item matches.
	 */
	private int getRowPosition_By_Oi_Pidx(int oi_pidx)
	{
		int rowPosition = -1;
		{
			int rowCount = adapter.getCount();
			for (int dictPosition = 0; dictPosition < rowCount; dictPosition++) 
			{
				final ListItem data = adapter.getItem(dictPosition);
				if (data.oi_pidx == oi_pidx )
				{	
					rowPosition = data.listPostion;
					break;
				}
			}
		}
		return rowPosition;
	}

	/**
	 * The tapped view's id is the phrase oi_pidx set in getView; header rows carry id 0, so the
	 * guard skips them.
	 */
	private void clicker(final View view) {
		int oi_pidx = view.getId();
		
		if(oi_pidx >0)
		{	
			int rowPosition = getRowPosition_By_Oi_Pidx(oi_pidx);
					
			final ListItem data = adapter.getItem(rowPosition);
			// The highlight is applied at once, while the DB change below waits 10 ms.
			data.view.setBackgroundColor(getColor(R.color.pl_rowselect));


			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					NSDictionary dict = (NSDictionary) data.TData;
					if (dict != null) {
						ImageView image = data.view.findViewById(R.id.cellImage);
						TextView subtitle = data.view.findViewById(R.id.cellSubTitle);
						// A present c_idx means the phrase already belongs to this category, so it
						// decides between removing and adding. For example, a phrase without c_idx
						// is added and its icon is shown.
						int low_index = DB.getDictIntValue((NSDictionary) dict.objectForKey("lidx"), "_value_");
						boolean offline = DB.getDictBoolValue((NSDictionary) dict.objectForKey("offline"), "_value_");
						String ltc = DB.getDictStringValue((NSDictionary) dict.objectForKey("c_idx"), "_value_");
						String usb_sno = DB.getDictStringValue((NSDictionary) dict.objectForKey("usb_sno"), "_value_");

						// is not selected add phrase to Category
						if (ltc == null) {
							// Bei OFFLINE Funktion Kopiere den Phrase Corpus
							if (PhraseLockApplication.IS_OFFLINE() && !offline) {
								// In offline mode the phrase's offline flag is set to 1 before
								// linking, unless it is already set.
								db.update_phrase_offline(low_index, 1);
							}

							db.addPhrase2Category(cat_oi_pidx, low_index, usb_sno);
							image.setVisibility(View.VISIBLE);
						} else {
							// Bei OFFLINE Funktion lösche den Phrase Corpus
							if (PhraseLockApplication.IS_OFFLINE() && offline) {
								// In offline mode the offline flag is cleared before unlinking,
								// but only if it was set.
								db.update_phrase_offline(low_index, 0);
							}

							db.removePhraseFromCategory(cat_oi_pidx, low_index);
							image.setVisibility(View.INVISIBLE);
						}

						// The list is rebuilt from the DB so row types and icons match the new
						// membership; the icon visibility set just above is replaced once the rows
						// are redrawn.
						initTableView();
						adapter.notifyDataSetChanged();

					}
				}
			}, 10);

		}
	}	
	
	
	
	
	
	/**
	 * Rebuilds the adapter from scratch: a blank spacer header, then a header with the category
	 * label, then one row per phrase in the key order of clist.
	 */
	private void initTableView() 
	{
    	adapter.clear();
        
    	String udid = PhraseLockApplication.USB_UUID();
    	// A connected USB key takes precedence over offline mode; if its id maps to no oi_pidx,
    	// clist keeps its previous value.
    	if (udid != null)
    	{
    		String usb_oi_pidx = db.read_oi_pidx_by_ltc(udid);
    		if (usb_oi_pidx != null)
    		{
    			clist = db.dumpPhraseListByFragment(usb_oi_pidx, cat_oi_pidx, fragment);
    		}
    	}
    	else if ( PhraseLockApplication.IS_OFFLINE() )
        {
    		
    		clist = db.dumpAllOfflineUSBKeyPhraseListByFragment(cat_oi_pidx, fragment);
    		
        }
    		
	    
    	
    	
	
    	if (clist != null)
    	{
	    	int phrase_counts = clist.count();
	    	{
		    	/* insert Spacer */
	    		adapter.add(new ListItem(null, null, -1, "  ", null, ListItem.ROW_TYPE_GROUP_TITLE));
	    		
	    		    			
	    		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
								
		    	// insert Category Label only at Headline
		    	String cat_label;
		    	if (cat_type == DB.CAT_TYPE_FAVORITE) // Favorite
		    	{
		    		cat_label = mTx.item("_CAT_FAVORITE_", null);
		    	}
		    	else
		    	{
		    		cat_label = db.getCategoryLabelByLidx(cat_oi_pidx);
		    	}
				// getView passes this label through mTx.item and shows the result upper-cased, or
				// leaves it blank if that returns null.
				adapter.add(new ListItem(null, null, -1, cat_label, null, ListItem.ROW_TYPE_GROUP_TITLE)); // row_type = 1 == HeaderHeadline

				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		    	listView.setVisibility(View.VISIBLE);    		
	    		
	    		
		    	String[] KeyList = clist.allKeys();
		    			    	
		    	for (int i = 0;i < phrase_counts; i++) 
		    	{
		    		String phrase_value = KeyList[i]; // Phrase Name
		    		
			    	NSDictionary phrase_Dict = (NSDictionary) clist.objectForKey(phrase_value);
					if (phrase_Dict != null && phrase_Dict instanceof NSDictionary) 
					{
						String low_index = DB.getDictStringValue((NSDictionary)phrase_Dict.objectForKey("lidx"), "_value_");
						String label = DB.getDictStringValue((NSDictionary)phrase_Dict.objectForKey("label"), "_value_");
						String category_ltc = DB.getDictStringValue((NSDictionary)phrase_Dict.objectForKey("c_idx"), "_value_");
						boolean offline = DB.getDictBoolValue((NSDictionary)phrase_Dict.objectForKey("offline"), "_value_");

					    // In offline mode, a phrase with c_idx set and offline true becomes
					    // ROW_SET_2 with the offline USB icon. Any other phrase with c_idx set
					    // becomes ROW_SET_1, and one without c_idx becomes ROW_SET_0 with its icon
					    // hidden.
					    int row_type = ROW_SET_2;	
						
						if (category_ltc != null)
						{
							if (PhraseLockApplication.IS_OFFLINE() && offline)
							{
								row_type = ROW_SET_2;
				    			adapter.add(new ListItem(phrase_Dict, low_index, -1, label, null, row_type));
							}
							else
							{
								row_type = ROW_SET_1;    							
				    			adapter.add(new ListItem(phrase_Dict, low_index, -1, label, null, row_type));
							}
							
						}
						else
						{
							row_type = ROW_SET_0;
			    			adapter.add(new ListItem(phrase_Dict, low_index, -1, label, null, row_type));
						}

					}
				}

				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    	}
    	}
	}
	
	
	
	
	
	
	
	/**
	 * Inflates a new view for every row instead of reusing convertView. It stores each phrase
	 * row's view and position in its ListItem for clicker and getRowPosition_By_Oi_Pidx.
	 */
	private class StandardAdapter extends ArrayAdapter<ListItem> {
		SelPhrase_OLD	master;

		public StandardAdapter(Context context) 
		{
			super(context, 0);
			// The cast requires this activity as the context; any other Context throws here.
			master = (SelPhrase_OLD) context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final ListItem data = getItem(position);
			
			if (data.row_type == ListItem.ROW_TYPE_GROUP_TITLE)
			{			
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_groupheader, parent, false);
				// Id 0 marks header rows so clicker ignores taps on them.
				convertView.setId(0);
				TextView textViewPic = convertView.findViewById(R.id.cellTitle);
				String title = master.mTx.item(data.title, null);
				if (title != null)
					textViewPic.setText(title.toUpperCase());
			}
			else if (data.row_type == ROW_SET_0 || data.row_type == ROW_SET_1 || data.row_type == ROW_SET_2 )
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_cat_modify_img, parent, false);
				convertView.setId(data.oi_pidx);	
				data.listPostion = position;
				data.view = convertView;
					

				
				/* Image field */
				ImageView imageViewPic = convertView.findViewById(R.id.cellImage);
										
				if (data.row_type == ROW_SET_0)
				{
					imageViewPic.setVisibility(View.INVISIBLE);
				}
				else if (data.row_type == ROW_SET_1)
				{
					imageViewPic.setImageResource(R.drawable.usb_aktive);
					imageViewPic.setVisibility(View.VISIBLE);
				}
				else if (data.row_type == ROW_SET_2)
				{
					imageViewPic.setImageResource(R.drawable.usb_aktive_offline);
					imageViewPic.setVisibility(View.VISIBLE);
				}
				


				/* title field */
				TextView textViewTitle =  convertView.findViewById(R.id.cellTitle);
				textViewTitle.setText(data.title);
				// An empty phrase name shows a translated hint in place of the title.
				if (data.title.length() == 0) 
				{
					textViewTitle.setHint(mTx.item("PLS_SET_NEW_ACCOUNT_NAME", null));
				}
				
				
				
				
				/* Subtitle field */
				TextView textViewSubTitle =  convertView.findViewById(R.id.cellSubTitle);
				// Subtitle text comes from the DB for this oi_pidx. When it is null or empty, the
				// subtitle is cleared and the title is shifted down.
				String subtitle = db.categoryPrevViewList(data.oi_pidx);
				if (subtitle != null && subtitle.length() > 0) 
		    	{
					textViewSubTitle.setText(subtitle);
		    	}
				else 
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textViewTitle.getLayoutParams();
					// 16 dp in pixels, so 2.75 gives 44 px. Without a subtitle the title moves
					// down to fill the gap.
					int topMargin = (int) (master.getResources().getDisplayMetrics().density * DB.Center_List_Cell_Title_Offset);
					params.setMargins(0, topMargin, 0, 0);
					textViewTitle.setLayoutParams(params);
					textViewSubTitle.setText(null);
				}

			}
								
			return convertView;
		}
	}

	

}
