/*
 * Settings screen where the user picks one of three keyboard typing speeds and one of three key
 * press/release delays, kept as block data in the application database under HID_SPEED and
 * PRESS_RELEASE_DELAY_FACTOR. onCreate finds the six radio buttons, labels them with translated
 * texts and calls rebuildSelection, which reads both values and checks one button in each group.
 * Each click handler writes a fixed value and calls rebuildSelection again, so the checked buttons
 * come from the stored values rather than from the tap itself.
 */
package com.midano.plock6.setup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.midano.lib.DB;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.plock6.R;

public class Speed extends PLActivity {
    final Speed self = this;
    DB db = null;
    Menu mMenu = null;
    RadioButton s1 = null;
    RadioButton s2 = null;
    RadioButton s3 = null;
    RadioButton d1 = null;
    RadioButton d2 = null;
    RadioButton d3 = null;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_speed);
        db = PhraseLockApplication.getDB();
        this.mTx = new Translate(this,db);
        setTitle ( null );
        s1 = findViewById(R.id.selSpeed1);
        s2 = findViewById(R.id.selSpeed2);
        s3 = findViewById(R.id.selSpeed3);
        d1 = findViewById(R.id.selDelay1);
        d2 = findViewById(R.id.selDelay2);
        d3 = findViewById(R.id.selDelay3);
        s1.setText(mTx.item("KBD_SLOW",null));
        s2.setText(mTx.item("KBD_GOOD",null));
        s3.setText(mTx.item("KBD_FAST",null));
        d1.setText(mTx.item("DELAY_SLOW",null));
        d2.setText(mTx.item("DELAY_NORMAL",null));
        d3.setText(mTx.item("DELAY_FAST",null));
        rebuildSelection();
    }

    /**
     * Maps each stored number to a button by comparing it with its default, not by exact match.
     * Speed below 5 checks s1, exactly 5 checks s2, and above 5 checks s3. The delay runs the
     * other way: a factor above 20 (e.g. 100) checks d1, exactly 20 checks d2, and below 20 (e.g.
     * 1) checks d3. Missing keys read as "5" and "20", and stored text that is not an integer
     * makes parseInt throw NumberFormatException.
     */
    private void rebuildSelection () {

        int H_speed = Integer.parseInt(db.getBlockdata("HID_SPEED","5"));
        int H_delay = Integer.parseInt(db.getBlockdata("PRESS_RELEASE_DELAY_FACTOR","20"));

        if ( H_speed < 5 ) {
            s1.setChecked(true);  s2.setChecked(false);  s3.setChecked(false);
        } else if ( H_speed == 5 ) {
            s1.setChecked(false);  s2.setChecked(true);  s3.setChecked(false);
        } else if ( H_speed > 5 ) {
            s1.setChecked(false);  s2.setChecked(false);  s3.setChecked(true);
        }

        if ( H_delay > 20 ) {
            d1.setChecked(true);  d2.setChecked(false);  d3.setChecked(false);
        } else if ( H_delay == 20 ) {
            d1.setChecked(false);  d2.setChecked(true);  d3.setChecked(false);
        } else if ( H_delay < 20 ) {
            d1.setChecked(false);  d2.setChecked(false);  d3.setChecked(true);
        }

    }

    /**
     * The speed handlers store 3, 5 and 7, one value for each branch of rebuildSelection, so the
     * button tapped ends up as the one checked.
     */
    public void onSelSpeed1(View view) {
        db.setBlockdata("HID_SPEED","3");
        rebuildSelection();
    }
    public void onSelSpeed2(View view) {
        db.setBlockdata("HID_SPEED","5");
        rebuildSelection();
    }
    public void onSelSpeed3(View view) {
        db.setBlockdata("HID_SPEED","7");
        rebuildSelection();
    }

    /**
     * The delay handlers store 100, 20 and 1; d1, labelled DELAY_SLOW, gets the largest factor.
     */
    public void onSelDelay1(View view) {
        db.setBlockdata("PRESS_RELEASE_DELAY_FACTOR","100");
        rebuildSelection();
    }
    public void onSelDelay2(View view) {
        db.setBlockdata("PRESS_RELEASE_DELAY_FACTOR","20");
        rebuildSelection();
    }
    public void onSelDelay3(View view) {
        db.setBlockdata("PRESS_RELEASE_DELAY_FACTOR","1");
        rebuildSelection();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Hands the root view R.id.SPEED to mTx each time the screen comes to the foreground.
        this.mTx.translateRelativeLayout(findViewById(R.id.SPEED));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu lMenu) {
        // Keeps the menu reference without inflating any items.
        mMenu = lMenu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (DB.DBGEN) { Log.d(DB.DBGLEVEL, "onActivityResult: "+requestCode+" resultCode:"+resultCode);}

    }

}
