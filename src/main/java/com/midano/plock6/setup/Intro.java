/*
 * Shows an introduction screen whose layout texts are translated on every resume; the done handler
 * closes it, and menu handling is left to the superclass.
 */
package com.midano.plock6.setup;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.midano.lib.DB;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.plock6.R;

public class Intro  extends PLActivity {
	
	/**
	 * Passed as the context to Translate.
	 */
	final Intro self = this;
	
	DB db = null;

	TextView content = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this window and all its views out of autofill.
		getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

		 setContentView(R.layout.activity_intro);
		 
		 db = PhraseLockApplication.getDB();
		 mTx = new Translate(self, db);
		 
		 this.setTitle(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Translation runs on every resume, so the texts follow the current language whenever the
		// screen returns.
		mTx.translateRelativeLayout(findViewById(R.id.INTRO));
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Click handler that only closes the screen.
	 */
	public void onDone(View v) {
		finish();
	}
	
}
