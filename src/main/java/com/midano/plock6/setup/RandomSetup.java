package com.midano.plock6.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.midano.lib.DB;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.plock6.R;

/**
 * Settings screen for the password generator: how many upper-case letters, lower-case letters,
 * digits and special characters Worker2.onClickGeneratePWD puts into a password (blockdata
 * RANDOM_AA, RANDOM_az, RANDOM_09 and RANDOM_xx). The values are stored when the screen closes.
 */
public class RandomSetup extends PLActivity {
    static final String[] KEYS = {"RANDOM_AA", "RANDOM_az", "RANDOM_09", "RANDOM_xx"};
    static final String[] DEFAULTS = {"6", "6", "4", "1"};
    DB db = null;
    EditText[] fields = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_random_setup);
        db = PhraseLockApplication.getDB();
        this.mTx = new Translate(this,db);
        setTitle ( null );
        fields = new EditText[] {findViewById(R.id.randomAA), findViewById(R.id.randomaz),
                                 findViewById(R.id.random09), findViewById(R.id.randomxx)};
        for (int i = 0; i < KEYS.length; i++)
            fields[i].setText(db.getBlockdata(KEYS[i], DEFAULTS[i]));
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mTx.translateRelativeLayout(findViewById(R.id.RANDOMSETUP));
    }

    @Override
    protected void onPause() {
        // An empty field keeps the stored count; the fields take digits only.
        for (int i = 0; i < KEYS.length; i++) {
            String v = fields[i].getText().toString().trim();
            if (v.length() > 0)
                db.setBlockdata(KEYS[i], String.valueOf(Integer.parseInt(v)));
        }
        super.onPause();
    }
}
