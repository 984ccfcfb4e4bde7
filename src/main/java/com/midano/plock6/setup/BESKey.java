package com.midano.plock6.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.SKeyX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;

/**
 * The user's key for one backend server (extra SERVERUUID), used by BES_PCN_V1 for private
 * encryption. It is kept in backendKeyTable as the B64 JSON export of an SKey with its PIN.
 * The screen shows the key, imports one (key text and PIN), makes a new one from a PIN alone, or
 * deletes it.
 */
public class BESKey extends PLActivity {
    DB db = null;
    String serverUUID = null;
    String userUUID = null;
    TextView keyDisplay = null;
    EditText keyInput = null;
    EditText pinInput = null;

    public static DDXMLElement getBESUserSkeyByUUID(String serverUUID, String userUUID) {
        DB db = PhraseLockApplication.getDB();
        String keyJson = db.getBackendKeyByUUID(serverUUID, userUUID);
        if (keyJson == null || keyJson.length() == 0) return null;
        return SKeyX.makeSKeyFromB64JSONImport(keyJson, db.getBackendPINByUUID(serverUUID, userUUID));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_beskey);
        db = PhraseLockApplication.getDB();
        this.mTx = new Translate(this,db);
        setTitle ( null );
        serverUUID = getIntent().getStringExtra("SERVERUUID");
        NSDictionary server = db.getBackendServerByUUID(serverUUID);
        if (server != null) userUUID = DB.getDictStringValue((NSDictionary) server.objectForKey("userUUID"), "_value_");
        keyDisplay = findViewById(R.id.besKeyDisplay);
        keyInput = findViewById(R.id.besKeyInput);
        pinInput = findViewById(R.id.besKeyPin);
        keyInput.setHint(mTx.item("BES_KEY_TEXT"));
        pinInput.setHint(mTx.item("PIN_CODE"));
        showKey();
    }

    private void showKey() {
        DDXMLElement skey = getBESUserSkeyByUUID(serverUUID, userUUID);
        keyDisplay.setText(skey != null ? SKeyX.export4Display(skey) : mTx.item("BES_NO_KEY"));
    }

    public void onSetKey(View view) {
        String pin = pinInput.getText().toString();
        String text = keyInput.getText().toString().trim();
        if (pin.length() < 4) {
            Toast.makeText(this, mTx.item("PIN_TOO_SHORT"), Toast.LENGTH_LONG).show();
            return;
        }
        // Without a key text a new key is made from the PIN; otherwise the text must open with it.
        DDXMLElement skey = (text.length() == 0) ? SKeyX.makeNewSKeyFromPIN(pin) : SKeyX.makeSKeyFromB64JSONImport(text, pin);
        if (skey == null) {
            Toast.makeText(this, mTx.item("WRONG_EXT_PIN_CODE"), Toast.LENGTH_LONG).show();
            return;
        }
        db.setBackendKeyByUUID(serverUUID, userUUID, SKeyX.export4Upload(skey), pin);
        keyInput.setText("");
        pinInput.setText("");
        showKey();
    }

    public void onDeleteKey(View view) {
        db.deleteBackendKeyByUUID(serverUUID, userUUID);
        showKey();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mTx.translateRelativeLayout(findViewById(R.id.BESKEY));
    }
}
