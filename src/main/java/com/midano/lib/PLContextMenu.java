/*
 * Dialog-styled activity that shows a titled vertical menu of up to four buttons. The caller sets
 * the title and, for each button, an enable flag and a label as extras keyed by the constants
 * below; buttons that are not enabled are removed from the layout. A click finishes with result
 * code 1 to 4 and hands back the launch intent, so every extra the caller sent, such as INDEX,
 * comes back with it. Touching outside or pressing back finishes with the default result,
 * RESULT_CANCELED.
 */
package com.midano.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midano.plock6.R;

public class PLContextMenu extends Activity {


    public final static String TITEL = "TITEL";
    /**
     * Not read here; it only comes back to the caller inside the returned intent.
     */
    public final static String INDEX = "INDEX";
    public final static String B1_LABEL = "B1_LABEL";
    public final static String B2_LABEL = "B2_LABEL";
    public final static String B3_LABEL = "B3_LABEL";
    public final static String B4_LABEL = "B4_LABEL";
    public final static String B1_ENABLE = "B1_ENABLE";
    public final static String B2_ENABLE = "B2_ENABLE";
    public final static String B3_ENABLE = "B3_ENABLE";
    public final static String B4_ENABLE = "B4_ENABLE";
    /**
     * These start at 1 (RESULT_FIRST_USER), so none equals RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public final static int B1_CLICK = 1;
    public final static int B2_CLICK = 2;
    public final static int B3_CLICK = 3;
    public final static int B4_CLICK = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the menu out of autofill.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_context_menu_vert);
        setFinishOnTouchOutside(true);
        // Layout texts are translated before the title and labels from the extras are set, so
        // those are shown exactly as passed.
        new Translate(this,PhraseLockApplication.getDB()).translateRelativeLayout(findViewById(R.id.inner_layout));
        getWindow().setBackgroundDrawableResource(R.drawable.dialog_shape_transparent);
        Intent in = getIntent();
        String title = in.getStringExtra(TITEL);
        TextView tv = findViewById(R.id.context_label);
        tv.setText(title);

        LinearLayout lit = findViewById(R.id.buttoncontainer);
        // A missing flag reads as false, so a button appears only when the caller explicitly
        // enables it.
        boolean b1e = in.getBooleanExtra(B1_ENABLE,false);
        if ( b1e == false ) {
            lit.removeView( findViewById(R.id.cbutton1) );
            lit.refreshDrawableState();
        } else {
            String b1l = in.getStringExtra(B1_LABEL);
            ((Button)findViewById(R.id.cbutton1)).setText( b1l );
        }
        boolean b2e = in.getBooleanExtra(B2_ENABLE,false);
        if ( b2e == false ) {
            lit.removeView( findViewById(R.id.cbutton2) );
            lit.refreshDrawableState();
        } else {
            String b2l = in.getStringExtra(B2_LABEL);
            ((Button)findViewById(R.id.cbutton2)).setText( b2l );
        }
        boolean b3e = in.getBooleanExtra(B3_ENABLE,false);
        if ( b3e == false ) {
            lit.removeView( findViewById(R.id.cbutton3) );
            lit.refreshDrawableState();
        } else {
            String b3l = in.getStringExtra(B3_LABEL);
            ((Button)findViewById(R.id.cbutton3)).setText( b3l );
        }
        boolean b4e = in.getBooleanExtra(B4_ENABLE,false);
        if ( b4e == false ) {
            lit.removeView( findViewById(R.id.cbutton4) );
            lit.refreshDrawableState();
        } else {
            String b4l = in.getStringExtra(B4_LABEL);
            ((Button)findViewById(R.id.cbutton4)).setText( b4l );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Public with a single View parameter, the form that an android:onClick binding in a layout
     * calls.
     */
    public void onClickButton1( View view ) {
        setResult(B1_CLICK, getIntent());
        finish();
    }
    public void onClickButton2( View view ) {
        setResult(B2_CLICK, getIntent());
        finish();
    }
    public void onClickButton3( View view ) {
        setResult(B3_CLICK, getIntent());
        finish();
    }
    public void onClickButton4( View view ) {
        setResult(B4_CLICK, getIntent());
        finish();
    }

}
