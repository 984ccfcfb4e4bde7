/*
 * Shows and edits one stored phrase record as a list of rows: a label, three secret parts, a link,
 * FIDO token settings, a free text, OTP state, offline and sync flags, and action buttons.
 * onCreate takes the record index and a hex-encoded key from the intent and loads the record
 * dictionary and its P4 element through initPresentationData. It also derives the permission flags
 * that displayMainMenu uses to choose the visible options-menu items. initTableView refills the
 * StandardAdapter in a fixed order, and getView builds one cell per row and binds the row_*
 * EditText fields; saveP4Item reads the field that was edited. Edits are stored with
 * PhraseX.saveP4ByLidx when a field loses focus, on the keyboard's done action or on the done menu
 * item, and the list is then rebuilt. Server requests run as AsyncRQT tasks whose replies arrive in asyncReply_* methods,
 * which close the wait dialog and may offer to send data through SENDVIEW.
 */
package com.midano.plock6.worker;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.midano.def.IAsyncCB;
import com.midano.def.IHIDCallback;
import com.midano.lib.AESPlnk;
import com.midano.lib.AsyncRQT;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.ListItem;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.SKeyX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;
import com.midano.plock6.lib.QRScanner;
import com.midano.plock6.lib.ScanOptions2;
import com.midano.plock6.setup.Backup;
import com.midano.plock6.setup.RandomSetup;
import com.midano.plock6.synchronisation.BESFactory;
import com.midano.plock6.synchronisation.IBEServer;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class Worker2 extends PLActivity implements IHIDCallback, IBEServer.IBEServerCB {
 
    /**
     * Held alongside self so that anonymous listeners, dialogs and intents can name this activity
     * as a Context without writing Worker2.this.
     */
    final Context mainContext = this;
    /*
     * Datenbank
     */
    DB       db = null;
    /*
     *  Action-Bar Menu-Handling
     */
    Menu        mMenu = null;         // Optionen-Menu
    /*
     * Referenz auf sich selbst
     */
    final Worker2  self = this;
    /*
     * ListView mit Adapter
     */
    ListView listView;

    /*
     * Aktuelle Layout-Daten
     */
    float       metric;
    /*
     * Referenzen auf die einzelnen Edit-Fields für Cell-Handling
     */
    EditText    row_label = null;
    /**
     * Each row_* field points at the EditText of the most recently inflated cell for its row.
     * getView reassigns it on every call; saveP4Item reads the view it is given instead, so a save
     * sees the text of the field that was edited even after a rebuild.
     */
    EditText    row_p1 = null;
    EditText    row_p2 = null;
    EditText    row_p3 = null;
    /**
     * Target for a generated password. The focus listener sets it to row_p1, row_p2 or row_p3 when
     * one of them gains focus in edit mode and clears it for any other field. onClickGeneratePWD
     * writes only when it is non-null.
     */
    EditText    generatorLink = null;
    EditText    row_link = null;
    EditText    row_fido_pin = null;
    EditText    row_fido_counter = null;

    EditText    row_txt = null;

    /*
     * Repräsentiert, ob sich das Screen im Lese- oder Edit-Modus befindet
     */
    static final int    MODE_READY = 1;
    static final int    MODE_EDIT  = 2;
    /**
     * Decides how cells are built and which menu items appear. After onCreate only displayMainMenu
     * changes it; onCreate sets MODE_EDIT when the intent carries EDIT_RECORD as true.
     */
    int                 currentMode = MODE_READY;  // Erstmal Anzeigemode
    /*
     * Repräsentiert eine Reihe, etwas in der Art von einer Cell
     */
    static final int    ROW_TYPE_GROUP_TITLE   = 1;
    /**
     * The ROW_* values serve both as list row types and as Android view ids. getView sets the cell
     * id, and for text rows the EditText id, to the row constant, and saveP4Item and
     * CellTouchListener dispatch on getId(). An id of 0, as used for the group header, makes a
     * cell inert.
     */
    static final int    ROW_LABEL              = 17;
    static final int    ROW_P1                 = 18;
    static final int    ROW_P2                 = 19;
    static final int    ROW_P3                 = 20;
    static final int    ROW_LINK               = 33;
    static final int    ROW_FIDO_TOKEN         = 49;
    static final int    ROW_FIDO_COUNTER       = 50;
    static final int    ROW_SYNC_ACTIVE        = 83;
    static final int    ROW_PRIVENC            = 84;
    static final int    ROW_USE_OFFLINE        = 82;
    static final int    ROW_FINAL_ENTER        = 65;

    static final int    ROW_TEXT               = 66;
    static final int    ROW_OTP                = 97;

    static final int    ROW_SEND               = 113;
    static final int    ROW_RQT_RELINK         = 114;
    static final int    ROW_RQT_BREXT          = 115;
    static final int    ROW_QR_SCANNER         = 116;
    static final int    ROW_QR_ADR_SEND        = 117;

    /**
     * Set before starting RandomSetup so that the next onResume skips the list rebuild once;
     * onResume always resets it to false afterwards.
     */
    boolean             doNotResumeOnReturnFromSub = false;
    /*
     * Diese Datenwerte enthalten den Seeded-Schlüssel
     */
    AESPlnk     mAesKey;
    /**
     * Copied from the record dictionary by initPresentationData. mUsb_oi_pidx keys the USB-key
     * lookups for tier, SKey, backups and FIDO, and mP5UUID is the credential id for FIDO token
     * loading and credential removal. mAesKey above is built in onCreate from the AESDUMP hex
     * string and goes into every PhraseX get or set call that reads or writes an element.
     */
    String      mUsb_oi_pidx;
    String      mP5UUID;
    String      pname;
    String      psubname;

    /*
     * mPhrase_oi_pidx setzt sich aus Intent-Daten zusammen
     */
    int         mPhrase_oi_pidx = -1;
    /*
     * Die Phrase Dictionaries
     */
    Boolean     syncActive = false;
    /**
     * mPhraseDict is the record as returned by dumpPhraseByLidx, and mP4 is the element tree built
     * from its p4 entry. Most methods use both without a null check, so they rely on
     * initPresentationData having returned true.
     */
    NSDictionary mPhraseDict = null;
    DDXMLElement mP4         = null;
    /*
     * Neuerdings prüfen, ob man überhaut editieren darf
     */
    boolean  canEdit;
    /**
     * Both start true and are narrowed only by initPresentationData. For a record that is
     * sync-active and managed elsewhere, the record's own editable and write-back flags decide
     * them. displayMainMenu combines them with the online state to choose the read-mode items.
     */
    boolean  canWrite;
    /*
     * Abgelegte Provider zum Synchronisieren
     */
    private IBEServer backendServer;
    /**
     * True only when the USB key tier read in onCreate lies in 1..3 and either an SKey element is
     * found for the key or the backend server does not support PLSKEY. The online and offline menu
     * branches require it.
     */
    boolean  hasValidTierAndSKey;
    /*
     * FIDO-Token-Counter, Datenelement
     */
    int  	fidoTokenCounter = 0;

    LinearLayout    ctx_menu_pwdgen;
    Button          ctx_menu_pwdgen_label;
    /**
     * Base duration in milliseconds for the password-generator toolbar. Its slide uses the full
     * 250 ms and its fade-in half of it, 125 ms.
     */
    int             animation_Duration = 250;

 
    /*
     * Activity-ResultLauncher
     * Für Backup
     */
    private final ActivityResultLauncher<Intent>
            uploadLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> result.getData()
    );
    /*
     * Activity-ResultLauncher
     * Startet Integration des ZXing-QR-Scanners
     */
    private final ActivityResultLauncher<ScanOptions>
            qrScannerLauncher = registerForActivityResult(
            new ScanContract(), result -> {
        // A cancelled scan delivers null contents and leaves the record unchanged.
        if (result.getContents() != null) {
            /*
             * Empfangene String-Inhalt überprüfen
             */
            String scanerMsg = result.getContents();
            if (scanerMsg != null) {
                // The scanned text is parsed into a dictionary whose keys n, p1, p2, p3 and l
                // carry the label, the three parts and the link. Each value sits under _value_ of
                // its own sub-dictionary.
                NSDictionary received = DB.makeComplexDictionary(scanerMsg);
                if (received != null) {
                    String name = DB.getDictStringValue((NSDictionary)received.objectForKey("n"), "_value_");
                    String p1   = DB.getDictStringValue((NSDictionary)received.objectForKey("p1"), "_value_");
                    String p2   = DB.getDictStringValue((NSDictionary)received.objectForKey("p2"), "_value_");
                    String p3   = DB.getDictStringValue((NSDictionary)received.objectForKey("p3"), "_value_");
                    String link = DB.getDictStringValue((NSDictionary)received.objectForKey("l"), "_value_");
                    // Only non-empty values overwrite. A code that carries just p2 replaces part 2
                    // and leaves the label, parts 1 and 3 and the link as they were. The label
                    // goes straight to the database; the other values are written into mP4 through
                    // the key.
                    if (name != null && name.length() > 0) {
                        db.update_phrase_label(mPhrase_oi_pidx, name);
                    }
                    if (p1 != null && p1.length() > 0) {
                        PhraseX.setPhraseElement(mAesKey, mP4, p1, 1);
                    }
                    if (p2 != null && p2.length() > 0) {
                        PhraseX.setPhraseElement(mAesKey, mP4, p2, 2);
                    }
                    if (p3 != null && p3.length() > 0) {
                        PhraseX.setPhraseElement(mAesKey, mP4, p3, 3);
                    }
                    if (link != null && link.length() > 0) {
                        PhraseX.setLinkElement(mAesKey, mP4, link);
                    }
                    /*
                     * Modifizierte Daten speichern
                     */
                    PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
                    /*
                     * Menu und View-Modi aktualisieren
                     */
                    displayMainMenu(MODE_READY);
                    // The P4 is saved once after all setters. The screen then returns to read mode
                    // and the list is rebuilt with recreate true, so mPhraseDict and mP4 are
                    // reloaded from storage and show the stored result.
                    context_menu_hide(false);
                    initTableView(true);
                }
            }
        }
    });

    @Override
    public void reloadContentView() {
        // PLActivity hook for a redraw request. It forces a reload of the record data before
        // refilling the list, so cached values are not shown.
        initTableView(true);
    }


    /*
     * Fokus-Handling, off gebraucht
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        // On gaining focus in edit mode, parts 1 to 3 become the generator target and the toolbar
        // slides next to the row; any other field clears the target and hides the toolbar. On
        // losing focus in edit mode the field is saved through saveP4Item, so moving to another
        // field stores the one just left.
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (currentMode == MODE_EDIT && v instanceof EditText) {
                    EditText edt = (EditText)v;
                    if (v == row_p1) {
                        generatorLink = row_p1;
                        // The toolbar offset is the top of the visible list child at position 1
                        // minus half its height. With a top of 300 px and a height of 120 px, the
                        // toolbar moves to 240. Positions 1 to 3 hold the P1 to P3 rows while the
                        // list shows its first row, because initTableView adds the label row
                        // first.
                        int scrollOffset =
                             listView.getChildAt(1).getTop()
                                     - (int)((float)listView.getChildAt(1).getHeight() * 0.5);
                        context_menu_display(true, scrollOffset);
                    }
                    else if (v == row_p2) {
                        generatorLink = row_p2;
                        int scrollOffset =
                                    listView.getChildAt(2).getTop()
                                    - (int)((float)listView.getChildAt(2).getHeight() * 0.5);
                        context_menu_display(true, scrollOffset);
                    }
                    else if (v == row_p3) {
                        generatorLink = row_p3;
                        int scrollOffset =
                                listView.getChildAt(3).getTop()
                                    - (int)((float)listView.getChildAt(3).getHeight() * 0.5);
                        context_menu_display(true, scrollOffset);
                    }
                    else {
                        generatorLink = null;
                        context_menu_hide(true);
                    }
                    if (DB.DBGEN)
                        Log.d(DB.DBGLEVEL, "Focus gained: " + edt.getId());
                }
                /*
                 * Fokus bekommen
                 */
            }
            else {
                if (currentMode == MODE_EDIT && v instanceof EditText) {
                    /*
                     * Fokus verlohren, ev Ändeungen sichern
                     */
                    EditText edt = (EditText)v;
                    if (DB.DBGEN)
                        Log.d(DB.DBGLEVEL, "Focus lost  : " + edt.getId());
                    saveP4Item(v);
                }
            }
        }
    };
    /*
     * Fokus-Handling
     */
    TextView.OnEditorActionListener editorEvent = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard's done action saves and rebuilds. Returning false lets the
            // TextView run its default handling for the action as well.
            int  oi_pidx = v.getId();
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (DB.DBGEN)
                    Log.d(DB.DBGLEVEL, "DONE-Editor-Event for oi_pidx: " + oi_pidx + ", Action-ID: " +
                                                actionId);
                /*
                 * Erstmal alles speichern
                 */
                save_and_reload(v);
            }
            return false;
        }
    };

    /*
     * Activity-ResultLauncher
     * Für OTP-Setup
     */
    private final ActivityResultLauncher<Intent>
            otpSetup = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only a result that carries an Intent counts as a finished setup. The screen then
                // returns to read mode, and the record data is reloaded so the OTP row shows the
                // new state.
                Intent data = result.getData();
                if (data != null) {
                    /*
                     * Forcer die Menu und View-Modi aktualisieren
                     */
                    displayMainMenu(MODE_READY);
                    context_menu_hide(false);
                    initPresentationData(true);
                    initTableView(true);
                }
            }
    );

    /*
     * View-Handling
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         /*
          * AutoFill für das Fenster samt allen Kind-Views abschalten
          */
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_worker2);
        /*
         * Datenbanck vorbereiten
         */
        db = PhraseLockApplication.getDB();
        mTx = new Translate(this, db);
        mTx.translateRelativeLayout(this.findViewById(R.id.WORKER2));
        this.setTitle(mTx.item("STEP_BACK", null));
        /*
         * Hauptdaten übergeben per Intent
         */
        Intent  intent = getIntent();
        // A missing PHRASE_OI_PIDX yields 0. For an index of 0 or below, initPresentationData
        // loads nothing unless forced.
        mPhrase_oi_pidx = intent.getIntExtra("PHRASE_OI_PIDX", 0);
        String  aesKey = intent.getStringExtra("AESDUMP");
        /*
         * Seeded-Schlüssel aus dem String zurückwandeln
         */
        byte[] aesKeyBytes = FC.hexStringToByteArray(aesKey);
        // AESDUMP is a hex string. Its bytes build the AESPlnk key used by every PhraseX element
        // getter and setter in this activity.
        mAesKey =  new AESPlnk(aesKeyBytes);
        /*
         * Hat die erstellung im Edit-Modus gestartet?
         */
        if (intent.getBooleanExtra("EDIT_RECORD", false))
            currentMode = MODE_EDIT;
        /*
         * Diverse Daten festlegen
         */
        metric = this.getResources().getDisplayMetrics().density;
        /*
         * Definieren, obs das Verändern erlaubt ist
         */
        canEdit = true;
        canWrite = true;

        /*
         * Backend-Server im Blockdata loaden
         */
        backendServer = BESFactory.getActiveBEServer(self);
        // The active backend server is taken with this activity as callback target. Later menu,
        // list, sync and touch paths call backendServer methods directly.
        if (backendServer != null) {
            backendServer.initWithActiveBEServer(self);
        }
        /*
         * Ein vorher geladenes PhraseDick und P4 erzeugen
         */
        hasValidTierAndSKey = false;
        // Record data and permissions are loaded first, because the tier and SKey checks below
        // read mUsb_oi_pidx and mP4.
        if (initPresentationData(false)) {
            /*
             * Prüfen, ob des gültige Backup besteht, Tier-2 oder Tier-3 wäre gut
             */
            int tier = db.read_usb_key_tier(mUsb_oi_pidx);
            // Tiers outside 1..3, including 0 or a negative result, leave hasValidTierAndSKey
            // false.
            if (tier <= 0 || tier > 3) {    // passt gar nicht
            }
            else {
                DDXMLElement    skey = null;
                // For an externally managed record, the SKey is looked up under the original
                // owner's index taken from the P4; otherwise it is looked up under this record's
                // own USB key index.
                if (PhraseX.isExternManaged(mP4)) {
                    /*
                     * Extern-Managed-Phrase synchronisiert
                     */
                    String orig_oi_pidx = PhraseX.getOrigOiPidx(mP4);
                    skey = SKeyX.getSKey_by_usb_oi_pidx(mAesKey, orig_oi_pidx);
                }
                else {
                    /*
                     * Token gehört dem Benutzer, Open-Sync-Prinzip
                     */
                    skey = SKeyX.getSKey_by_usb_oi_pidx(mAesKey, mUsb_oi_pidx);
                }
                // Either a found SKey or an active server that works without PLSKEY is enough to
                // set the flag.
                if (skey != null || (backendServer != null && backendServer.supportsPLSKEY() == false)) {
                    hasValidTierAndSKey = true;
                }
            }
        }

        /*
         * Adapter vorbereiten + Cell-Viewer vorbereiten.
         */
        adapter = new StandardAdapter(this);
        // The adapter starts empty. Rows arrive when initTableView runs from onCreateOptionsMenu
        // or onResume.
        listView = findViewById(R.id.main_list);
        listView.setAdapter(adapter);
        /**
         * Wird die Eingabe-Toolbar angezeigt?
         */
        ctx_menu_pwdgen = findViewById(R.id.ctx_menu_pwdgen);
        // The generator toolbar starts fully transparent and invisible. context_menu_display makes
        // it visible; context_menu_hide later leaves it visible and opaque but moved to -200 px.
        ctx_menu_pwdgen.setAlpha(0.0f);
        ctx_menu_pwdgen.setVisibility(View.INVISIBLE);
        ctx_menu_pwdgen_label = findViewById(R.id.ctx_menu_pwdgen_label);
        ctx_menu_pwdgen_label.setText(mTx.item("GENERATE_PWD", null));
    }

	/*
	 * Welche Daten kommen und wie ...
     * Force = True, Daten sollen sowieo neu erzeugt werden
	 */
    private boolean initPresentationData(boolean force) {
        /*
         * Ein vorher geladenes PhraseDick und IPAESX erzeugen
         */
        if ((mPhraseDict == null || mP4 == null) && mPhrase_oi_pidx > 0 || force == true) {
            // Reached when force is true, or when the dictionary or the P4 is missing and the
            // index is positive. Java binds && before ||, so force alone is enough to reload.
            mPhraseDict = this.db.dumpPhraseByLidx(mPhrase_oi_pidx);
            if (mPhraseDict != null) {
                // The USB key index, credential UUID, label and p1 subtitle are each read from the
                // _value_ entry of their sub-dictionary.
                mUsb_oi_pidx = DB.getDictStringValue((NSDictionary)mPhraseDict.objectForKey("usb_oi_pidx"), "_value_");
                mP5UUID      = DB.getDictStringValue((NSDictionary)mPhraseDict.objectForKey("p5"), "_value_");
                pname        = DB.getDictStringValue((NSDictionary)mPhraseDict.objectForKey("label"), "_value_");
                psubname     = DB.getDictStringValue((NSDictionary)mPhraseDict.objectForKey("p1"), "_value_");
                String  p4 = DB.getDictStringValue((NSDictionary)mPhraseDict.objectForKey("p4"), "_value_");
                if (p4 != null) {
                    // mP4 is replaced only when the dictionary has a p4 string; otherwise the
                    // previous P4 stays.
                    mP4 = PhraseX.makeP4FromB64String(p4);

                    if (mP4 != null) {
                        // Only a record that is sync-active and managed elsewhere takes its
                        // permissions from its own EDITABLE and WRITEABLE flags. Every other
                        // record gets full edit and write rights again, which also undoes flags
                        // narrowed by an earlier load.
                        if (PhraseX.isSyncActive(mP4) && PhraseX.isExternManaged(mP4)) {
                            /*
                             * Wenn fremd gemanagt, mit 'orig-Token' synchronisiert, nicht mit diesem ...
                             */
                            canEdit = PhraseX.isEditableActive(mP4);    // EDITABLE-Flag-Test
                            canWrite = PhraseX.isWriteBackActive(mP4);  // WRITEABLE-Flag-Test
                        } else {
                            /*
                             * Noops, kann sein ...
                             */
                            canEdit = true;
                            canWrite = true;
                        }
                    }
                }
            }
        }
        // Returns false only when neither object exists; initTableView then draws nothing.
        if (mPhraseDict == null && mP4 == null)
            return false;
        /*
         * Das Token ist immer lokal, milche Token-Gruppen-Nr. hat es denn?
         */
        if (PhraseX.isFidoActive(mP4)) {
            // With FIDO active, the token is loaded without a PIN and without rebuild. Its
            // counter, narrowed from long to int, is kept in fidoTokenCounter for the counter row.
            fidoTokenCounter = (int) PhraseLockApplication.APPDELEGATE().loadFIDOToken(mP5UUID, mUsb_oi_pidx, null, false);
        }
        return true;
    }


    /*
     * Activity Lifecycle-Handling
     */
	@Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips one rebuild after returning from RandomSetup. Any other resume refills the list
        // from the cached record without forcing a reload.
        if (doNotResumeOnReturnFromSub == false) {
            initTableView(false);
        }
        doNotResumeOnReturnFromSub = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /*
         * Token abwürgen und später die Window-Id entfernen
         */
        PhraseLockApplication.APPDELEGATE().ploem.unLoadTokenID();
        // After the FIDO token is unloaded, the delegate registered under this activity's local
        // class name is removed.
        PhraseLockApplication.APPDELEGATE().ploem.delPLDelegate(this.getLocalClassName());
    }

    /*
     * Activity Menu Handling
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu must be stored before displayMainMenu runs, since that method looks up every
        // item through mMenu. The first mode comes from currentMode, so a record opened with
        // EDIT_RECORD starts with the edit menu.
        this.mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_worker2, menu);
        /*
         * Cell-Viewer aktualisieren
         */
        initTableView(false);
        /*
         * Initialen Zustand herstellen
         */
        displayMainMenu(currentMode);
        /*
         * Eingabe-Tasks entfernen
         */
        context_menu_hide(false);
        // Call to initiate and show the back button.
        try {
			// A missing action bar throws inside the try and is ignored, leaving no up button.
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception original) {
		}
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int     btn = item.getItemId();
        if (btn == android.R.id.home) {
            /*
             * Wenn ein Finish, dann alle Daten sichern ...
             */
            finish();
            return true;
        }
        else if (btn == R.id.ma_trash) {
            deletePhrase();
        }
        else if (btn == R.id.ma_categories) {
            // The categories screen receives the record index and label. Nothing opens without a
            // P4.
            String  phraseLabel = DB.getDictStringValue((NSDictionary)mPhraseDict.objectForKey("label"), "_value_");
            if (mP4 != null) {
                Intent  intent = new Intent(mainContext, CategorySelect.class);

                intent.putExtra("PHRASE_OI_PIDX", mPhrase_oi_pidx);
                intent.putExtra("PHRASE_LABEL",   phraseLabel);

                startActivity(intent);
            }
        }
        else if (btn == R.id.ma_edit) {
            /*
             * Modifikation starten
             */
            displayMainMenu(MODE_EDIT);
            context_menu_hide(true);
            initTableView(false);
        }
        else if (btn == R.id.ma_done) {
            // Done saves the focused field before hideKeyboard clears focus. It then reloads
            // record data and switches to read mode, so the read view shows what was stored.
            View vi = getCurrentFocus();
            if (vi!= null) {
                saveP4Item(vi);
            }
            hideKeyboard();
            initTableView(true);
            displayMainMenu(MODE_READY);
        }
        else if (btn == R.id.ma_cancel) {
            // Cancel hides the keyboard and reloads from storage without calling saveP4Item first.
            hideKeyboard();
            initTableView(true);
            displayMainMenu(MODE_READY);
        }
        else if (btn == R.id.ma_random) {
            // Suppresses the list rebuild in the next onResume, which runs when RandomSetup
            // returns.
            doNotResumeOnReturnFromSub = true;
            startActivity(new Intent(mainContext, RandomSetup.class));
        }
        else if (btn == R.id.ma_sync) {
            runSynchronisation();
        }
        else if (btn == R.id.ma_backup) {
            callBackupPhrase();
        }
        return super.onOptionsItemSelected(item);
    }
	/*
	 * Je nach Modus oder auch nicht, entsprechende Menu entweder aktivieren oder ...
	 */
    private void displayMainMenu(int state) {
        /*
         * Alle der immer deaktivieren
         */
        mMenu.findItem(R.id.ma_edit).setVisible(false);
        // Every item is hidden first, so each mode shows only what its branch below turns on.
        // ma_qrcode and ma_cancel are not turned on by any branch of this method.
        mMenu.findItem(R.id.ma_categories).setVisible(false);
        mMenu.findItem(R.id.ma_sync).setVisible(false);
        mMenu.findItem(R.id.ma_backup).setVisible(false);
        mMenu.findItem(R.id.ma_trash).setVisible(false);
        mMenu.findItem(R.id.ma_random).setVisible(false);
        mMenu.findItem(R.id.ma_done).setVisible(false);
        mMenu.findItem(R.id.ma_qrcode).setVisible(false);
        mMenu.findItem(R.id.ma_cancel).setVisible(false);
        /*
         * Menu-Modus übernehmen
         */
        currentMode = state;

        // Edit mode always offers delete, random settings and done. In read mode the first
        // matching case wins. Online with tier, SKey, P4 and both rights shows edit, sync,
        // categories and backup; offline with the same and a server allowing offline use shows
        // edit, sync and categories. Offline with edit but no write right shows categories, edit
        // and backup; no edit right shows categories and delete; anything else shows edit and
        // categories.
        if (currentMode == MODE_EDIT) {
            /*
             *  Immer verfügbar
             */
            mMenu.findItem(R.id.ma_trash).setVisible(true);
            mMenu.findItem(R.id.ma_random).setVisible(true);
            mMenu.findItem(R.id.ma_done).setVisible(true);
        }
        else {
            /*
             * Es ist modify, lesen und evt löschen
             * Online sind immer alle Funktionen ala Server abgelegt.
             */
            if (PhraseLockApplication.IS_OFFLINE() == false && hasValidTierAndSKey && mP4 != null && canEdit && canWrite) {
                /*
                 * Online mit Tier1/2/3 und passendem Seeded-Key
                 */
                mMenu.findItem(R.id.ma_edit).setVisible(true);
                mMenu.findItem(R.id.ma_sync).setVisible(true);
                mMenu.findItem(R.id.ma_categories).setVisible(true);
                mMenu.findItem(R.id.ma_backup).setVisible(true);
            }
            else if (PhraseLockApplication.IS_OFFLINE() == true && hasValidTierAndSKey && backendServer.useOffline() == true && mP4 != null && canEdit && canWrite) {
                mMenu.findItem(R.id.ma_edit).setVisible(true);
                mMenu.findItem(R.id.ma_sync).setVisible(true);
                mMenu.findItem(R.id.ma_categories).setVisible(true);
            }
            else if (PhraseLockApplication.IS_OFFLINE() == true  && hasValidTierAndSKey && mP4 != null && canEdit == true  && canWrite == false) {
                mMenu.findItem(R.id.ma_categories).setVisible(true);
                mMenu.findItem(R.id.ma_edit).setVisible(true);
                mMenu.findItem(R.id.ma_backup).setVisible(true);
            }
            else if (!canEdit) {
                mMenu.findItem(R.id.ma_categories).setVisible(true);
                mMenu.findItem(R.id.ma_trash).setVisible(true);
            }
            else {
                /*
                 * Ist ein Droplet-Item
                 */
                mMenu.findItem(R.id.ma_edit).setVisible(true);
                mMenu.findItem(R.id.ma_categories).setVisible(true);
            }
        }
        /*
         * Wichtig, Liste, für jeden Fall aktualisieren
         */
        context_menu_hide(false);
        /*
         * Immer Tastatur verstecken
         */
        hideKeyboard();
    }

    private void context_menu_display(boolean anim, int scrollOffsetY) {
        // With anim, the toolbar restarts from transparent and fades in over 125 ms while sliding
        // over 250 ms to scrollOffsetY. Without anim it becomes opaque at once and only slides.
        // Both paths use ObjectAnimator property animations on alpha and translationY.
        if (ctx_menu_pwdgen != null) {
            if (anim == true) {
                ctx_menu_pwdgen.setAlpha(0.0f);
                ctx_menu_pwdgen.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(ctx_menu_pwdgen, "alpha", 0.0f, 1.0f)
                        .setDuration(animation_Duration / 2)
                        .start();
                ObjectAnimator.ofFloat(ctx_menu_pwdgen, "translationY", scrollOffsetY)
                        .setDuration(animation_Duration)
                        .start();
                ctx_menu_pwdgen.setVisibility(View.VISIBLE);
            }
            else {
                ctx_menu_pwdgen.setAlpha(1.0f);
                ObjectAnimator.ofFloat(ctx_menu_pwdgen, "translationY", scrollOffsetY)
                        .setDuration(animation_Duration)
                        .start();
                ctx_menu_pwdgen.setVisibility(View.VISIBLE);
            }
        }
    }

    private void context_menu_hide(boolean anim) {
        // Both paths move the toolbar to a translationY of -200 px and keep it VISIBLE and opaque.
        // anim only chooses between a 250 ms slide and an immediate jump with duration 0.
        if (ctx_menu_pwdgen != null) {
            if (anim == true) {
                ctx_menu_pwdgen.setAlpha(1.0f);
                ViewGroup vero = (ViewGroup) ctx_menu_pwdgen.getParent().getParent();
                int yPos = -200;
                ObjectAnimator.ofFloat(ctx_menu_pwdgen, "translationY", yPos)
                        .setDuration(animation_Duration)
                        .start();
                ctx_menu_pwdgen.setVisibility(View.VISIBLE);
            }
            else {
                ctx_menu_pwdgen.setAlpha(1.0f);
                ViewGroup vero = (ViewGroup) ctx_menu_pwdgen.getParent().getParent();
                int yPos = -200;
                ObjectAnimator.ofFloat(ctx_menu_pwdgen, "translationY", yPos)
                        .setDuration(0)
                        .start();
                ctx_menu_pwdgen.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * Hid-Callback-Handling
     */
    @Override
    public void asyncHIDResponse(byte[] respBytes) {
        // The response bytes are only logged, decoded with the platform default charset, and only
        // when debug logging is on.
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "HID-Response: " + new String(respBytes));
    }

    /*
     * Button-Callbacks ...
     */
    public void onClickGeneratePWD(View view) {
        // The four character-class counts are read from the blockdata keys RANDOM_AA, RANDOM_az,
        // RANDOM_09 and RANDOM_xx, with "6", "6", "4" and "1" as the second argument of each
        // lookup. Each result is parsed with Integer.valueOf, so a stored value must be numeric.
        String answr = AESPlnk.makeRandomPwd(Integer.valueOf(db.getBlockdata("RANDOM_AA", "6")),
                Integer.valueOf(db.getBlockdata("RANDOM_az", "6")),
                Integer.valueOf(db.getBlockdata("RANDOM_09", "4")),
                Integer.valueOf(db.getBlockdata("RANDOM_xx", "1")));
        // The password goes into the field chosen by the focus listener; with no target it is
        // dropped. It is not saved here: the field is stored later when it loses focus or through
        // done.
        if (generatorLink != null) {
            generatorLink.setText(answr);
            setEditFocus(generatorLink);
        }
    }

    public void onSendPhrase(View view) {
        // Sends the record through SENDVIEW with the key, the label and the record index. Without
        // a P4 nothing is sent.
        String label = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("label"), "_value_");
        if (mP4 != null) {
            PLActivity.SENDVIEW(self,
                                mAesKey,
                                label,
                                mPhrase_oi_pidx,
                                null,
                                null);
        }
    }

    private void callBackupPhrase() {
        // ploem.phraselock_v01() selects the backup format: V2 when it returns true, V3 otherwise.
        if (PhraseLockApplication.APPDELEGATE().ploem.phraselock_v01() == true) {
            /*
             * Wiederherstellbarer Backup mit SEEDED aber ohne Cred-Token
             */
            prepareBackup_V2();
        }
        else {
            /*
             * Wiederherstellbarer Backup mit echten inneren Private Keys
             */
            prepareBackup_V3();
        }
    }

    /*
     *
     * Wiederherstellbarer Backup mit SEEDED aber ohne Cred-Token
     *
     */
    private void prepareBackup_V2() {
        // Runs only online. The USB key dump is requested with "2" and turned into backup data for
        // the credential UUID. Non-empty data is handed to uploadLauncher under the record name
        // pname.
        if (PhraseLockApplication.IS_OFFLINE() == false) {
            NSDictionary  usbDict = db.dumpUSBKeyBy_USB_Oi_Pidx(mUsb_oi_pidx, "2");
            String    backupData = Backup.innerPrepareBackup_V2(mP5UUID, usbDict);
            if (backupData != null && backupData.length() > 0) {
                Backup.uploadDump(self, uploadLauncher, mTx.item("_OPEN_IN_"), backupData, pname);
            }
        }
    }
    /*
     *
     * Wiederherstellbarer Backup mit echten inneren Private Keys
     *
     */
    private void prepareBackup_V3() {
        // Same flow as prepareBackup_V2, with the V3 preparation step in place of the V2 one.
        if (PhraseLockApplication.IS_OFFLINE() == false) {
            NSDictionary  usbDict = db.dumpUSBKeyBy_USB_Oi_Pidx(mUsb_oi_pidx, "2");
            String    backupData = Backup.innerPrepareBackup_V3(mP5UUID, usbDict);
            if (backupData != null && backupData.length() > 0) {
                Backup.uploadDump(self, uploadLauncher, mTx.item("_OPEN_IN_"), backupData, pname);
            }
        }
    }
    /*
     *
     * Daten einem Server-Sync unterziehen ...
     *
     */
    private void runSynchronisation() {
        if (mP4 != null) {
            String usedServerUUID = PhraseX.getBESUUID(mP4);
            // A stored server UUID counts only when it is longer than 10 characters. If it then
            // differs, ignoring case, from the active server's UUID, the user is told and no sync
            // starts. A P4 with no server UUID, or a short one, syncs with the active server.
            if (usedServerUUID != null && usedServerUUID.length() > 10 && backendServer.getServerUUID().equalsIgnoreCase(usedServerUUID) == false) {
                new PLAlertBuilder(self)
                        .setTitle(mTx.item("PHRASE_LOCK_NAME"))
                        .setMessage(mTx.item("SYNC_UNDO_CURRENT_BES"))
                        .setPositiveButton("Ok", null)
                        .create()
                        .show();
                return;
            }
            backendServer.fullSingleSync(mUsb_oi_pidx, mPhraseDict, mP4, true);
        }
    }
    /*
     *
     * Wechsel auf Private-Encryption
     *
     */
    public void changePrivateEncryption() {
        // Both branches flip the private-encryption flag and save the P4 under the dictionary's
        // lidx. They then reload record data with force so the export sees the stored state,
        // export through the backend server, and redraw from the reloaded cache. The cast needs
        // the server object to implement DisplayPXDiff.ILDataDiffDelegate.
        if (PhraseX.isPrivateEncrytion(mP4) == true) {
            /*
             * Ab jetzt, soll man sich wieder mit dem Master-Password öffnen
             */
            PhraseX.setPrivateEncrytion(mP4, false);
            String lidx = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("lidx"), "_value_");
            PhraseX.saveP4ByLidx(mP4, lidx);
            /*
             * Export
             */
            initPresentationData(true);
            ((DisplayPXDiff.ILDataDiffDelegate)backendServer).exportLData(null, mPhraseDict, mP4, null);
            initTableView(false);
        } else {
            /*
             * Ab jetzt, soll man sich mit dem internen Private-Key öffnen
             */
            PhraseX.setPrivateEncrytion(mP4, true);
            String lidx = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("lidx"), "_value_");
            PhraseX.saveP4ByLidx(mP4, lidx);
            /*
             * Export
             */
            initPresentationData(true);
            ((DisplayPXDiff.ILDataDiffDelegate)backendServer).exportLData(null, mPhraseDict, mP4, null);

            initTableView(false);
        }
    }

    /*
     *
     * Get-Link anfragen
     * Kommt, wie üblich aus der Sync-Konfig ...
     *
     */
    public void requestRelinkWithPN(final Boolean reqWithoutLink) {
        // Runs only online and with a P4. The record's p5 UUID, label, decrypted link and the USB
        // key's serial number make up the request.
        if (PhraseLockApplication.IS_OFFLINE() == false && mP4 != null) {
            String phrase5_uuid = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("p5"), "_value_");
            String phrase_title = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("label"), "_value_");
            String link = PhraseX.getLinkElement(mAesKey, mP4);
            String usb_sno = db.read_usb_sno_by_oi_pidx(mUsb_oi_pidx);

            String json = null;
            // A missing label or link becomes empty, and reqWithoutLink forces an empty link. A
            // record labelled Mail sent without its link gives {"name":"Mail","link":""}.
            if (phrase_title == null || phrase_title.length() <= 0) phrase_title = "";
            if (link == null || link.length() <= 0 || reqWithoutLink == true) link = "";
            json = String.format("{\"name\":\"%s\",\"link\":\"%s\"}", phrase_title, link);
            AsyncRQT async = new AsyncRQT();
            // The reply is forwarded to asyncReply_RequestRelinkWithPN. The task starts before the
            // wait dialog appears, and the dialog's abort button cancels it.
            async.initRQT(this, "_REQUEST_RELINK_WITH_PN_", new IAsyncCB() {
                @Override
                public void asyncReply(String name, byte[] respBytes) {
                    asyncReply_RequestRelinkWithPN(name, respBytes);

                }
            });
            async.setParam(usb_sno, "IPX-USB-SNO");
            async.setParam(phrase5_uuid, "IPX-PHRASE-UUID");
            async.setParam(json, "IPX_LOGIN_DATA");
            async.setParam(phrase_title, "IPX_PHRASE_NAME");

            /*
             * Native  Anfrage starten
             */
            async.execute("");
            startIdleAbortDlg(0, mTx.item("_IDLE_PLS_BE_PATIENT_", null), mTx.item("ABORT", null), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    /*
                     * Wenn gekillt wird, dann diesen Task-CB abwürgen
                     */
                    async.cancel(true);
                }
            });
        }
    }

    /**
     * The wait dialog is closed first in every case. Only a _phpres block with restype
     * _REQUEST_RELINK_WITH_PN__r and cres equal to 1 goes on, and a non-empty relrqt is then
     * offered to the user. Any exception while reading the reply, such as a missing restype entry,
     * ends the handling without a message.
     */
    private void asyncReply_RequestRelinkWithPN(String name, byte[] respBytes) {
        stopIdleAbortDlg();
        if (respBytes != null) {
            try {
                NSDictionary ans = DB.makeComplexDictionary(new String(respBytes));
                if (ans != null) {
                    NSDictionary phpres = (NSDictionary) ans.objectForKey("_phpres");
                    if (phpres != null) {
                        String restype = phpres.objectForKey("restype").toString();
                        if (restype != null && restype.equals("_REQUEST_RELINK_WITH_PN__r")) {
                            NSDictionary cresDict = (NSDictionary) phpres.objectForKey("cres");
                            int cres = DB.getDictIntValue(cresDict, "_value_");
                            if (cres == 1) {
                                /*
                                 * Wir bekommen ein rrequire zurück, einen Server-Token auf dem PM
                                 */
                                NSDictionary relrqtDict = (NSDictionary) phpres.objectForKey("relrqt");
                                final String relrqt = DB.getDictStringValue(relrqtDict, "_value_");
                                if (relrqt != null && relrqt.length() > 0) {
                                    new PLAlertBuilder(self)
                                            .setTitle(mTx.item("RELINK_MSG_TITLE", null))
                                            .setMessage(mTx.item("REL_LINK_RECEIVED", null))
                                            .setPositiveButton(mTx.item("RUN_SRV_LINK", null), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // which == -1 is DialogInterface.BUTTON_POSITIVE.
                                                    // The relrqt value followed by a carriage return is
                                                    // sent through SENDVIEW with an empty label and
                                                    // index -1.
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        PLActivity.SENDVIEW(self, mAesKey, "", -1, (relrqt + "\r"), null);
                                                    }
                                                }
                                            })
                                            .setNegativeButton(mTx.item("NO_SRV_LINK", null), null)
                                            .create()
                                            .show();
                                }
                            }
                        }
                    }
                }
            } catch (Exception er) {
                /*
                 * Abhandeln ...
                 */
            }
        }
    }

    /*
     *
     * Get-Link, Push2Browser-Data anfragen
     *
     */
    public void requestBrowserP2LfromServer() {
        // Builds the same request as requestRelinkWithPN, always with the link, and adds
        // IPX_MAKE_FOR_BREXT set to "1". The reply goes to asyncReply_requestBrowserP2LfromServer,
        // and the wait dialog can cancel the task.
        if (PhraseLockApplication.IS_OFFLINE() == false && mP4 != null) {
            String phrase5_uuid = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("p5"), "_value_");
            String phrase_title = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("label"), "_value_");
            String link = PhraseX.getLinkElement(mAesKey, mP4);
            String usb_sno = db.read_usb_sno_by_oi_pidx(mUsb_oi_pidx);

            String json = null;
            if (phrase_title == null || phrase_title.length() <= 0) phrase_title = "";
            if (link == null || link.length() <= 0) link = "";
            json = String.format("{\"name\":\"%s\",\"link\":\"%s\"}", phrase_title, link);
            AsyncRQT async = new AsyncRQT();
            async.initRQT(this, "_REQUEST_RELINK_WITH_PN_", new IAsyncCB() {
                @Override
                public void asyncReply(String name, byte[] respBytes) {
                    asyncReply_requestBrowserP2LfromServer(name, respBytes);

                }
            });
            async.setParam(usb_sno, "IPX-USB-SNO");
            async.setParam(phrase5_uuid, "IPX-PHRASE-UUID");
            async.setParam(json, "IPX_LOGIN_DATA");
            async.setParam(phrase_title, "IPX_PHRASE_NAME");
            /*
             * Anfrage für die Browser-Extension kennzeichnen
             */
            async.setParam("1", "IPX_MAKE_FOR_BREXT");
            /*
             * Native  Anfrage starten
             */
            async.execute("");
            startIdleAbortDlg(0, mTx.item("_IDLE_PLS_BE_PATIENT_", null), mTx.item("ABORT", null), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    /*
                     * Wenn gekillt wird, dann diesen Task-CB abwürgen
                     */
                    async.cancel(true);
                }
            });
        }
    }

    /**
     * Applies the same checks as asyncReply_RequestRelinkWithPN. On confirmation it sends a
     * CRLF-separated JSON object with title, subtitle from the p1 entry, link and push set to
     * relrqt, with each null replaced by an empty string.
     */
    private void asyncReply_requestBrowserP2LfromServer(String name, byte[] respBytes) {
        stopIdleAbortDlg();
        if (respBytes != null) {
            try {
                NSDictionary ans = DB.makeComplexDictionary(new String(respBytes));
                if (ans != null) {
                    NSDictionary phpres = (NSDictionary) ans.objectForKey("_phpres");
                    if (phpres != null) {
                        String restype = phpres.objectForKey("restype").toString();
                        if (restype != null && restype.equals("_REQUEST_RELINK_WITH_PN__r")) {
                            NSDictionary cresDict = (NSDictionary) phpres.objectForKey("cres");
                            int cres = DB.getDictIntValue(cresDict, "_value_");
                            if (cres == 1) {
                                /*
                                 * Wir bekommen ein rrequire zurück, einen Server-Token auf dem PM
                                 */
                                NSDictionary relrqtDict = (NSDictionary) phpres.objectForKey("relrqt");
                                final String relrqt = DB.getDictStringValue(relrqtDict, "_value_");
                                if (relrqt != null && relrqt.length() > 0) {
                                    new PLAlertBuilder(self)
                                            .setTitle(mTx.item("RELINK_MSG_TITLE", null))
                                            .setPositiveButton(mTx.item("RUN_SRV_LINK", null), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        // Label, subtitle and link are read again when the
                                                        // button is pressed, so they reflect the record at
                                                        // that moment, not at request time.
                                                        String  phrase_title = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("label"), "_value_");
                                                        String  phrase_subtitle = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("p1"), "_value_");
                                                        String  phrase_link = PhraseX.getLinkElement(mAesKey, mP4);
                                                        String  json = String.format("{\r\n\"title\":\"%s\",\r\n\"subtitle\":\"%s\",\r\n\"link\":\"%s\",\r\n\"push\":\"%s\"\r\n}",
                                                                (phrase_title == null ? "" : phrase_title),
                                                                (phrase_subtitle == null ? "" : phrase_subtitle),
                                                                (phrase_link == null ? "" : phrase_link),
                                                                (relrqt == null ? "" : relrqt));
                                                        PLActivity.SENDVIEW(self, mAesKey, "", -1, json, null);
                                                    }
                                                }
                                            })
                                            .setNegativeButton(mTx.item("NO_SRV_LINK", null), null)
                                            .setMessage(mTx.item("REL_LINK_RECEIVED", null))
                                            .create()
                                            .show();
                                }
                            }
                        }
                    }
                }
            } catch (Exception er) {
                /*
                 * Abhandeln ...
                 */
            }
        }
    }

    /**
     * Asks first; only the positive answer starts requestBrowserP2LfromServer. The negative button
     * just closes the dialog.
     */
    public void onBrowserExt(View vi) {
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "onBrowserExt");
        new PLAlertBuilder(this)
                .setTitle(mTx.item("BREXT_TITLE", null))
                .setMessage(mTx.item("REL_QRY_BROWSER_EXT", null))
                .setPositiveButton(mTx.item("REL_QRY_BRW_EXT_YES", null), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (DB.DBGEN)
                            Log.d(DB.DBGLEVEL, "Make onBrowserExt");
                        requestBrowserP2LfromServer();
                    }
                })
                .setNegativeButton(mTx.item("REL_QRY_BRW_EXT_NO", null), null)
                .create()
                .show();
    }

    /**
     * Three choices: abort closes, the positive button sends without the link through
     * requestRelinkWithPN(true), and the neutral button includes the link with false.
     */
    public void onPush2Login(View vi) {
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "onPush2Login");
            new PLAlertBuilder(this)
                    .setTitle(mTx.item("PUSH_TO_LOGIN", null))
                    .setMessage(mTx.item("REL_QRY_INCL_LINK", null))
                    .setNegativeButton(mTx.item("ABORT", null), null)
                    .setPositiveButton(mTx.item("REL_QRY_INCL_LINK_NO", null), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (DB.DBGEN)
                                Log.d(DB.DBGLEVEL, "P2L without Link");
                            requestRelinkWithPN(true);
                        }
                    })
                    .setNeutralButton(mTx.item("REL_QRY_INCL_LINK_YES", null), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (DB.DBGEN)
                                Log.d(DB.DBGLEVEL, "P2L with Link ... Good!");
                            requestRelinkWithPN(false);
                        }
                    })
                    .create()
                    .show();
    }

    /**
     * On the positive button, which == -1, a fixed address string ending in a carriage return is
     * sent through SENDVIEW with an empty label and index -1. The negative button only closes the
     * dialog.
     */
    public void onQRSendAdr(View view) {
        new PLAlertBuilder(this)
                .setMessage(mTx.item("SEND_QR_LINK_TEXT", null))
                .setTitle(mTx.item("SEND_QR_LINK_TITLE", null))
                .setPositiveButton(mTx.item("RUN_SRV_LINK", null), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            PLActivity.SENDVIEW(self, mAesKey, "", -1, "https://vendor.example/qr.php\r", null);
                        }
                    }
                })
                .setNegativeButton(mTx.item("NO_SRV_LINK", null), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {

                    }
                })
                .create()
                .show();
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "onQRSendAdr");
    }

    /**
     * Launches the scanner through qrScannerLauncher with QRScanner as capture activity, QR-only
     * scan mode and a translated stop title. The scanned result is applied in the launcher's
     * callback.
     */
    public void onQRScanner(View view) {
        ScanOptions2 options = new ScanOptions2();
        options.stopTitle = mTx.item("ABORT");
        options.setCaptureActivity(QRScanner.class);
        options.addExtra("SCAN_MODE", "QR_CODE_MODE");

        qrScannerLauncher.launch(options);
    }

    /**
     * Flips the autosend flag of part 1 between "1" and "0" and stores the P4 right away. It
     * redraws from the cached P4 without reloading from storage.
     */
    public void onToggleP1(View view) {
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "onToggleP1");
        if (PhraseX.isAutosend(mP4,1) == true) {
            /*
             * Autosend deaktivieren ...
             */
            PhraseX.setAutosend(mP4, "0", 1);
            PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
        }
        else {
            /*
             * Autosend aktivieren ...
             */
            PhraseX.setAutosend(mP4, "1", 1);
            PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
        }
        /*
         * Cell-Viewer aktualisieren
         */
        initTableView(false);
    }

    /**
     * Same as onToggleP1, for part 2.
     */
    public void onToggleP2(View view) {
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "onToggleP2");
        if (PhraseX.isAutosend(mP4,2) == true) {
            /*
             * Autosend deaktivieren ...
             */
            PhraseX.setAutosend(mP4, "0", 2);
            PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
        }
        else {
            /*
             * Autosend aktivieren ...
             */
            PhraseX.setAutosend(mP4, "1", 2);
            PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
        }
        /*
         * Cell-Viewer aktualisieren
         */
        initTableView(false);
    }

    /**
     * Same as onToggleP1, for part 3.
     */
    public void onToggleP3(View view) {
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "onToggleP3");
        if (PhraseX.isAutosend(mP4,3) == true) {
            /*
             * Autosend deaktivieren ...
             */
            PhraseX.setAutosend(mP4, "0", 3);
            PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
        }
        else {
            /*
             * Autosend aktivieren ...
             */
            PhraseX.setAutosend(mP4, "1", 3);
            PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
        }
        /*
         * Cell-Viewer aktualisieren
         */
        initTableView(false);
    }

    /**
     * Flips the final-enter flag in the P4, stores it right away and redraws from the cached data.
     */
    public void onToggleFinalEnter(View view) {
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "onToggleFinalEnter");
        if (PhraseX.isWithFinalEnter(mP4) == true) {
            /*
             * Final-Enter deaktivieren ...
             */
            PhraseX.setWithFinalEnter(mP4, false);
            PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
        }
        else {
            /*
             * Final-Enter aktivieren ...
             */
            PhraseX.setWithFinalEnter(mP4, true);
            PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
        }
        /*
         * Cell-Viewer aktualisieren
         */
        initTableView(false);
    }
    /**
     * Token verwerfen und neu erzeugen
     */
    private long reInitToken(String pin) {
        // The order of steps matters. The loaded token is unloaded, all resident credential data
        // for mP5UUID is deleted, the token is removed from the P4 and the P4 is saved; only then
        // is a new token loaded with the PIN and rebuild true. lidx must parse as an int. The
        // counter is narrowed to int and kept in fidoTokenCounter.
        String  lidx =  DB.getDictStringValue((NSDictionary)mPhraseDict.objectForKey("lidx"), "_value_");
        PhraseLockApplication.APPDELEGATE().ploem.unLoadTokenID();
        db.delete_All_residentCredData_4_credUUID(mP5UUID);
        PhraseX.deleteFidoToken(mP4);
        PhraseX.saveP4ByLidx(mP4, Integer.parseInt(lidx));
        /* Hier kann auch true gesetzt werden, da die Daten sowieso gelöscht werden
         */
        fidoTokenCounter = (int) PhraseLockApplication.APPDELEGATE().loadFIDOToken(mP5UUID, mUsb_oi_pidx, pin, true);
        return fidoTokenCounter;
    }
    /*
     * Beim Token bleiben ...
     */
    private long loadToken(String pin) {
        // Loads the existing token with the PIN and rebuild false, keeping its credentials, and
        // stores the returned counter.
        fidoTokenCounter = (int) PhraseLockApplication.APPDELEGATE().loadFIDOToken(mP5UUID, mUsb_oi_pidx, pin, false);
        return fidoTokenCounter;
    }

    /**
     * Set by getView when it builds the FIDO row and read by updateSwitchFido, so it always refers
     * to the latest FIDO cell.
     */
    Switch  switchFido;

    public void updateSwitchFido(View view) {
        // The new switch state is read before anything changes the switch.
        boolean isChecked = switchFido.isChecked();
        /*
         * Hier das ganz wichtige P4 ändern
         */
        String  token = PhraseX.getFidoToken(mAesKey, mP4);
        String  pin = PhraseX.getFidoPin(mAesKey, mP4);
        // No PIN, or one shorter than 4 characters, blocks activation. The switch is turned back
        // off and the alert is posted 50 ms later through a Handler.
        if (pin == null || (pin != null && pin.length() < 4)) {
            /*
             * Miduenbedingkte RunTime-Violation verhindern
             */
            switchFido.setChecked(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    /*
                     * Ohne Pin-Code geht nichts, erstmal den P-Code in der Vorbereitung ändern.
                     */
                    new PLAlertBuilder(self)
                            .setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                            .setMessage(mTx.item("ERROR_NO_FIDO_PINCODE", null))
                            .setPositiveButton("Ok", null)
                            .create()
                            .show();
                }
            }, 50);

            return;
        }
        String lidx = DB.getDictStringValue((NSDictionary)mPhraseDict.objectForKey("lidx"), "_value_");
        // With an existing token, the activation flag is saved first. Turning on then asks whether
        // to rebuild the token through reInitToken or reuse it through loadToken; turning off only
        // redraws.
        if (token != null) {
            /*
             * Token besteht, das deswegen erstmal ein Informations-Popup ...
             */
            PhraseX.setFidoActivation(mP4, isChecked);
            PhraseX.saveP4ByLidx(mP4, Integer.parseInt(lidx));
            /*
             * War auf aktiv = true gestellt und dann behaupte man ...
             */
            if (isChecked) {
                new PLAlertBuilder(self)
                        .setPositiveButton(mTx.item("REBUILD_FIDO_TOKEN", null), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                /*
                                 * Da das Token an sich gesperrt wurde, das Ganze neu erzeugen
                                 */
                                fidoTokenCounter = (int) reInitToken(pin);
                                initTableView(true);
                            }
                        })
                        .setNegativeButton(mTx.item("REACTIVATE_FIDO_TOKEN"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                /*
                                 * Token laden
                                 */
                                fidoTokenCounter = (int) loadToken(pin);
                                initTableView(true);
                            }
                        })
                        .setTitle(mTx.item("PHRASE_LOCK_NAME"))
                        .setMessage(mTx.item("REBUILD_FIDO_TOKEN_WARNING"))
                        .create()
                        .show();
            }
            else {
                /*
                 * Token sperren, nur als für alle Fälle nochmal die Tabelle anzeigen ...
                 */
                initTableView(true);
            }
        }
        else {
            /*
             * Token existiert nicht, das deswegen freie anleitung, wie das abgehen soll
             */
            PhraseX.setFidoActivation(mP4, isChecked);
            // Without a token, the flag is saved and a token is created by loading with the PIN
            // and rebuild false. The list is then redrawn from reloaded data.
            PhraseX.saveP4ByLidx(mP4, Integer.parseInt(lidx));

            /*
             * Jetzt das Token erzeugen ...
             */
            fidoTokenCounter = (int) PhraseLockApplication.APPDELEGATE().loadFIDOToken(mP5UUID, mUsb_oi_pidx, pin, false);

            /*
             * Jetzt einfach nur die Tabelle neu erzeugen ...
             */
            initTableView(true);
        }
    }

    /**
     * Only logs. OTP setup itself starts from the OTP row's touch handler through otpSetup.
     */
    public void onSetupOTP(View vi) {
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "onSetupOTP");
    }

    /**
     * Asks with the record label as title. The positive button deletes the record by index and
     * finishes the activity. The toolbar is hidden right away, whatever the answer.
     */
    public void deletePhrase() {
        if (DB.DBGEN)
            Log.d(DB.DBGLEVEL, "deletePhrase");
        if (mPhraseDict!= null) {
            new PLAlertBuilder(this)
                    .setMessage(mTx.item("REMOVE_RECORD_NOW", null))
                    .setTitle(DB.getDictStringValue((NSDictionary)mPhraseDict.objectForKey("label"), "_value_"))
                    .setPositiveButton(mTx.item("RUN_DELETE_NOW", null), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                db.delete_phrase_by_lidx(mPhrase_oi_pidx);
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(mTx.item("RUN_TRASHING_NO", null), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {

                        }
                    })
                    .create()
                    .show();
        }
        context_menu_hide(true);
    }

    /**
     * Saves the given field. Then, posted on the focused view and after a further 100 ms, it makes
     * that EditText non-focusable and rebuilds data, list and menu. When no view has focus,
     * nothing happens after the save.
     */
    public void save_and_reload_old_obsolet(View view) {
        /*
         * Erstmal alles speichern
         */
        saveP4Item(view);
        View focused = getCurrentFocus();
        if (focused != null) {
            /*
             * Fehlt diese Rückmeldung und man fokusiert noch ein anderes Item so hängt diese Dialog
             * komischerweise gleich und meldet sich weder durch ein Reload, durch einen Press auf "Done"
             * oder mit einem Tab oder Eingabe im Feld.
             */
            focused.post(new Runnable() {
                @Override
                public void run() {
                    if (focused instanceof  EditText) {
                        /*
                         * Die Verfögungsgewalt des Edit-Fields entfernen
                         */
                        focused.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                /*
                                 * Das ist immer ein Edit-Field
                                 */
                                EditText    edt = (EditText)focused;
                                edt.setFocusable(false);
                                edt.setFocusableInTouchMode(false);
                                context_menu_hide(true);
                                initPresentationData(true);
                                initTableView(true);
                                displayMainMenu(currentMode);
                            }
                        }, 100);
                    }
                }
            });
        }
    }

    /*
     * Spezielle Refresh-Routine ...
     */
    public void save_and_reload(View view) {
        /*
         * Erstmal alles speichern
         */
        saveP4Item(view);
        /*
         * Tastatur verstecken
         */
        hideKeyboard();
        // The field is saved before the keyboard is hidden, because hideKeyboard clears focus and
        // the rebuild replaces the cells whose text is read. The reload uses force so the list
        // shows stored values, and the menu is redrawn in the current mode, which hides toolbar
        // and keyboard again.
        context_menu_hide(true);
        initPresentationData(true);
        initTableView(true);
        displayMainMenu(currentMode);

    }


    /*
     *   Einen Eintrag speichern!?
     */
    void saveP4Item(View view) {
        // Dispatches on the view id, which getView set to the row constant; ids of 0 or below are
        // ignored. Every branch writes only in edit mode and only when the field text differs from
        // the stored value, so an unchanged field causes no save.
        int vID = view.getId();
        // The text is read from the view that was edited, not from the row_* field, which a
        // rebuild may already have pointed at a new cell holding the stored value.
        TextView field = (view instanceof TextView) ? (TextView) view : null;
        if (vID > 0) {
            if (vID == ROW_LABEL) {
                if (currentMode == MODE_EDIT) {
                    String  newLabel = field.getText().toString();
                    // An empty label is never stored; the old name stays in the database.
                    if (newLabel.length() > 0) {
                        String phraseName = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("label"), "_value_");
                        if (field.getText().toString().equals(phraseName) == false) {
                            if (DB.DBGEN)
                                Log.d(DB.DBGLEVEL, "Done with Save Editor: ROW_LABEL: " + field.getText().toString());
                            /*
                             * Den Namen in der LIST-Aktualisieren
                             */
                            db.update_phrase_label(mPhrase_oi_pidx, field.getText().toString());
                        }
                    }
                }
            }
            else if (vID == ROW_P1) {
                if (currentMode == MODE_EDIT) {
                    // Parts are compared with their decrypted stored value. A changed part is
                    // encrypted into the P4, and the whole P4 is saved at once.
                    String phraseP1 = PhraseX.getPhraseElement(mAesKey, mP4, 1);
                    if (field.getText().toString().equals(phraseP1) == false) {
                        /*
                         * Den Namen im P4 aktualisieren
                         */
                        PhraseX.setPhraseElement(mAesKey, mP4, field.getText().toString(), 1);
                        PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
                        if (DB.DBGEN)
                            Log.d(DB.DBGLEVEL, "Done with Save Editor: ROW_P1");
                    }

                }
            }
            else if (vID == ROW_P2) {
                if (currentMode == MODE_EDIT) {
                    String phraseP2 = PhraseX.getPhraseElement(mAesKey, mP4, 2);
                    if (field.getText().toString().equals(phraseP2) == false) {
                        /*
                         * Den Namen im P4 aktualisieren
                         */
                        PhraseX.setPhraseElement(mAesKey, mP4, field.getText().toString(), 2);
                        PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
                        if (DB.DBGEN)
                            Log.d(DB.DBGLEVEL, "Done with Save Editor: ROW_P2");
                    }
                }
            }
            else if (vID == ROW_P3) {
                if (currentMode == MODE_EDIT) {
                    String phraseP3 = PhraseX.getPhraseElement(mAesKey, mP4, 3);
                    if (field.getText().toString().equals(phraseP3) == false) {
                        if (DB.DBGEN)
                            Log.d(DB.DBGLEVEL, "Done with Save Editor: ROW_P3");
                        /*
                         * Den Namen im P4 aktualisieren
                         */
                        PhraseX.setPhraseElement(mAesKey, mP4, field.getText().toString(), 3);
                        PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
                        if (DB.DBGEN)
                            Log.d(DB.DBGLEVEL, "Done with Save Editor: ROW_P3");
                    }
                }
            }
            else if (vID == ROW_LINK) {
                if (currentMode == MODE_EDIT) {
                    String url = PhraseX.getLinkElement(mAesKey, mP4);
                    if (field.getText().toString().equals(url) == false) {
                        /*
                         * Den Namen im P4 aktualisieren
                         */
                        PhraseX.setLinkElement(mAesKey, mP4, field.getText().toString());
                        PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
                        if (DB.DBGEN)
                            Log.d(DB.DBGLEVEL, "Done with Save Editor: ROW_LINK: " + field.getText().toString());
                    }

                }
            }
            else if (vID == ROW_FIDO_TOKEN) {
                if (currentMode == MODE_EDIT) {
                    String pin = PhraseX.getFidoPin(mAesKey, mP4);
                    String newPin = field.getText().toString();
                    // A new PIN needs at least 4 characters. An accepted PIN is stored in the P4
                    // and also passed to the token through changePINCode.
                    if (newPin != null && newPin.length() >= 4) {
                        if (newPin.equals(pin) == false) {
                            /*
                             * Der neue Pin-Code ist im P4 und am Stik
                             */
                            PhraseX.setFidoPin(mAesKey, mP4, field.getText().toString());
                            PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
                            PhraseLockApplication.APPDELEGATE().ploem.changePINCode(field.getText().toString());
                            if (DB.DBGEN)
                                Log.d(DB.DBGLEVEL, "Done with Save Editor: ROW_FIDO_TOKEN");
                        }
                    }
                }
            }
            else if (vID == ROW_FIDO_COUNTER) {
                if (currentMode == MODE_EDIT) {
                    /*
                     * Wenn der Wert größer als der, den wir gespeichert haben,
                     * dann den neuen Wert im Token setzen
                     */
                    String newValue = field.getText().toString();
                    if (newValue != null) {
                        // An empty field is written back as 0 and parsed as 0. Text that is not
                        // an int changes nothing.
                        if (newValue.length() == 0) {
                            /*
                             * Ev. die 0 eintragen ...
                             */
                            field.setText("0");
                            newValue = "0";
                        }
                        int cValue = fidoTokenCounter;
                        try {
                            cValue = Integer.valueOf(newValue);
                        } catch (NumberFormatException er) {
                        }
                        // The counter only moves up. From a stored 10, an entry of 25 increments
                        // the token by 15, and the value returned for an increment of 0 becomes
                        // the new fidoTokenCounter. An entry of 10 or less changes nothing.
                        if (cValue > fidoTokenCounter) {
                            /*
                             * Wenn der neue Wert größer, dann setzen ...
                             * Count-Down-Wert neu setzen ...
                             */
                            long nC = PhraseLockApplication.APPDELEGATE().ploem.incrementCounter(cValue-fidoTokenCounter);
                            fidoTokenCounter = (int) PhraseLockApplication.APPDELEGATE().ploem.incrementCounter(0);
                            if (DB.DBGEN)
                                Log.d(DB.DBGLEVEL, "Done with Save Editor: ROW_FIDO_COUNTER: " + nC);

                        }
                    }
                }
            }
            else if (vID == ROW_TEXT) {
                if (currentMode == MODE_EDIT) {
                    /*
                     * Den Freitext-Teil im P4 aktualisieren
                     */
                    String text = PhraseX.getTextElement(mAesKey, mP4);
                    // The free text follows the same compare-then-save rule as the parts.
                    if (field.getText().toString().equals(text) == false) {
                        /*
                         * Den Namen im P4 aktualisieren
                         */
                        PhraseX.setTextElement(mAesKey, mP4, field.getText().toString());
                        PhraseX.saveP4ByLidx(mP4, mPhrase_oi_pidx);
                        if (DB.DBGEN)
                            Log.d(DB.DBGLEVEL, "Done with Save Editor: ROW_TEXT: " + field.getText().toString());
                    }
                }
            }
        }
    }

    /*
     * Fokus manuell setzen
     */
    private void setEditFocus(final EditText edt) {
        if (edt != null) {
            // Posted so it runs after pending layout. It focuses the field, sets the window to pan
            // mode so the field stays above the keyboard, asks for the soft keyboard and puts the
            // caret after the last character.
            edt.post(new Runnable() {
                @Override
                public void run() {
                    edt.requestFocus();
                    /*
                     * Einen anschmiss, damit die Tastatrur erscheint, ebenso ...
                     */
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    /*
                     * Die Mobile-Tastatur aktivieren
                     */
                    inputMethodManager.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);

                    /*
                     * Den Cursor ans Ende
                     */
                    int pos = edt.getText().length();
                    edt.setSelection(pos, pos);
                }
            });
        }
    }

    /*
     * Globale Funktion für Cell-Behandlung
     */
    private void setEditFieldCurrentState(EditText edt, int mode) {
        if (edt != null) {
            // Edit mode makes the field focusable by touch, sets a done key and attaches
            // editorEvent and focusListener, so saves happen on done and on focus loss. Read mode
            // keeps the field enabled and clickable but not focusable, so no keyboard opens.
            if (mode == MODE_EDIT) {
                edt.setEnabled(true);
                edt.setFocusable(true);
                edt.setFocusableInTouchMode(true);
                // Ohne Vorschläge, Variations-Bits 0xD0
                edt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                edt.setImeOptions(EditorInfo.IME_ACTION_DONE);
                edt.setOnEditorActionListener(editorEvent);
                edt.setOnFocusChangeListener(focusListener);
                /*
                 * Ein leeres Click-Callback heisst einfach, dass nicht gecliked werden darf
                 */
                edt.setOnClickListener(null);
            }
            else {
                edt.setEnabled(true);
                edt.setFocusable(false);
                edt.setFocusableInTouchMode(false);
                edt.setClickable(true);
                edt.setImeOptions(EditorInfo.IME_ACTION_NONE);
            }
        }
    }
     /*
     * Globale Funktion, versteckt die mobile Tastatur bis auf weiteres ...
     */
    public void	hideKeyboard() {
        final InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        final View v = getCurrentFocus();
        // Runs posted on the focused view. Focus is cleared, which lets focusListener save in edit
        // mode, and the keyboard is hidden with HIDE_NOT_ALWAYS and then with 0. An EditText stays
        // non-focusable until setEditFieldCurrentState enables it on the next cell build. With no
        // focused view nothing happens.
        if (v != null) {
            v.post(new Runnable() {
                public void run() {
                    if (getWindow().getCurrentFocus() != null)
                        getWindow().getCurrentFocus().clearFocus();
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (v instanceof EditText) {
                        /*
                         * Das doppeltere System hat manchmal Probleme mit der Android-Tastatur
                         */
                        EditText edt = (EditText)v;
                        edt.setFocusable(false);
                        edt.setFocusableInTouchMode(false);
                    }
                }
            });
        }
    }

    private boolean isOriginalUSBTokenFidoable() {
        /*
         * Liegt ein Private-Device-Token vor oder darf man mit dem FIDO rumschütteln
         */
        if (mUsb_oi_pidx != null) {
            // FIDO rows appear only when the USB key record holds both a non-empty eccPrivDev and
            // a non-empty eccPublUsb value. A null index or a missing record gives false.
            NSDictionary uDict = db.dumpUSBKeyBy_USB_Oi_Pidx(mUsb_oi_pidx);
            if (uDict != null) {
                String devPrivKey = DB.getDictStringValue((NSDictionary) uDict.objectForKey("eccPrivDev"), "_value_");
                String usbPublKey = DB.getDictStringValue((NSDictionary)uDict.objectForKey("eccPublUsb"), "_value_");
                if (devPrivKey != null && devPrivKey.length() > 0 && usbPublKey != null && usbPublKey.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void initTableView(Boolean recreate) {
        // Returns before touching the adapter when initPresentationData reports no record.
        // recreate is passed on as its force flag.
        if (initPresentationData(recreate) == false) {
            /*
             * Wo soll ich dann noch was anzeigen?
             */
            return;
        }
        Handler uiHandler = new Handler(Looper.getMainLooper());
        // The refill is posted to the main looper, so the calling code finishes first and the list
        // changes on a later main-thread turn.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                clearCurrentFocus(self);                // Falls auf einem goodEdit-Field was rotzt
                adapter.clear();                        // Korrekte, uptodate Datenwerte holen, Part-One
                String oldPhraseLabel = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("label"), "_value_");
                String oldPhraseSubname = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("p1"), "_value_");
                // All values are decrypted with mAesKey once per rebuild and held in the row
                // items.
                String s1 = PhraseX.getPhraseElement(mAesKey, mP4, 1);  // Entschlüsseln
                String s2 = PhraseX.getPhraseElement(mAesKey, mP4, 2);
                String s3 = PhraseX.getPhraseElement(mAesKey, mP4, 3);
                String link = PhraseX.getLinkElement(mAesKey, mP4);
                String txt = PhraseX.getTextElement(mAesKey, mP4);
                String otpSecret = PhraseX.getOTPSecretCode(mAesKey, mP4);
                syncActive = PhraseX.isSyncActive(mP4); // Sync-Flag, P4 vorausgesetzt
                // For a synced record without a p1 subtitle, the p5 value is shown under the label
                // instead.
                if (syncActive == true && oldPhraseSubname == null) {
                    /*
                     * Wenn synchronisiert bleibt der Subname NULL, sonst aber gibt es für sync-Daten
                     */
                    oldPhraseSubname = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("p5"), "_value_");
                }
                /*
                 * Diese Folge ist NICHT umordnungsbar und stellt die Reihenfolge der Anzeige im List-View dar gemäß
                 * dem Eintrag in StandardAdapter.getView(...)
                 */
                 adapter.add(new ListItem<>(mP4, ROW_LABEL, -1, oldPhraseLabel, oldPhraseSubname, ROW_LABEL));
                 adapter.add(new ListItem<>(mP4, ROW_P1, -1, s1, null, ROW_P1));
                 adapter.add(new ListItem<>(mP4, ROW_P2, -1, s2, null, ROW_P2));
                 adapter.add(new ListItem<>(mP4, ROW_P3, -1, s3, null, ROW_P3));
                 adapter.add(new ListItem<>(mP4, ROW_LINK, -1, link, null, ROW_LINK));
                 // The token row appears whenever the USB key is FIDO-capable. The counter row is
                 // added only when FIDO is active and the screen is in edit mode.
                 if (isOriginalUSBTokenFidoable()) {
                     if (PhraseX.isFidoActive(mP4) == true) {
                         adapter.add(new ListItem<>(mP4, ROW_FIDO_TOKEN, -1, null, null, ROW_FIDO_TOKEN));
                         if (currentMode == MODE_EDIT)
                             adapter.add(new ListItem<>(mP4, ROW_FIDO_COUNTER, -1, null, null, ROW_FIDO_COUNTER));
                     } else {
                         adapter.add(new ListItem<>(mP4, ROW_FIDO_TOKEN, -1, null, null, ROW_FIDO_TOKEN));
                     }
                 }
                /*
                 * Button-Auswahl für spätere Einträge
                 */
                adapter.add(new ListItem<>(mP4, 0, -1, null, null, ROW_FINAL_ENTER));
                adapter.add(new ListItem<>(mP4, ROW_TEXT, -1, txt, null, ROW_TEXT));
                adapter.add(new ListItem<>(mP4, 0, -1, otpSecret, null, ROW_OTP));   // OTP-Support
                adapter.add(new ListItem<>(mP4, 0, -1, null, null, ROW_USE_OFFLINE));
                // A synced record adds its sync row, with the formatted change date as subtitle.
                // The private-encryption row is added only when the server supports it and the
                // P4's user UUID matches the server user, ignoring case.
                if (syncActive) {
                    String  lastSync = PhraseX.getChangeDateFt(mP4);
                    adapter.add(new ListItem<>(mP4, 0, -1, null, lastSync, ROW_SYNC_ACTIVE));

                    /*
                     * Private-Encryption-Row
                     */
                    String usrUUID = PhraseX.getUserUUID(mP4);
                    if (backendServer.supportsPrivateEncrytion() == true && PhraseX.isSyncActive(mP4) == true && backendServer.getUserUUID().equalsIgnoreCase(usrUUID)) {
                        adapter.add(new ListItem<>(mP4, 0, -1, null, null, ROW_PRIVENC));
                    }
                }
                adapter.add(new ListItem<>(mP4, 0, -1, "  ", null, ROW_TYPE_GROUP_TITLE));
                // After the blank group header, edit mode adds the QR scanner and, when online,
                // the QR address row. Read mode adds send and, when online, the push-to-login row.
                if (currentMode == MODE_EDIT) {
                    adapter.add(new ListItem<>(mP4, 0, -1, null, null, ROW_QR_SCANNER));
                    if (PhraseLockApplication.IS_OFFLINE() == false) {
                        adapter.add(new ListItem<>(mP4, 0, -1, null, null, ROW_QR_ADR_SEND));
                    }
                } else {
                    adapter.add(new ListItem<>(mP4, 0, -1, null, null, ROW_SEND));
                    if (PhraseLockApplication.IS_OFFLINE() == false) {
                        adapter.add(new ListItem<>(mP4, 0, -1, null, null, ROW_RQT_RELINK));
                    }
                }
                adapter.notifyDataSetChanged();  // Liste aktualisieren ...
            }
        });
    }

    /*
     * Variable des StandardAdapters, der wiederveturtzt wird.
     */
    StandardAdapter adapter;

    /**
     * Builds one cell per ListItem, chosen by row_type. getView assigns the outer activity's row_*
     * EditText fields and switchFido, so those fields always point at the cells built last;
     * updateSwitchFido reads switchFido.
     */
    private class StandardAdapter extends ArrayAdapter <ListItem> {
        /*
         * Lokale Implementierung clickListener
         */
        CellTouchListener   mCellTouchListener = null;

        Worker2      master;

        public StandardAdapter(Context context) {
            super(context, 0);
            // The context must be a Worker2; master gives access to its translator for the group
            // header titles.
            master = (Worker2) context;
        }

        /*
         * Default-Bild mit Phrasen-/Block-Daten füllen
         */
        void setPX(ListItem myLI, EditText edt, View cell) {

            // Suche referenz auf ImageView
            ImageView imageView = cell.findViewById(R.id.cellImage);
            // Shared by the three part rows. Edit mode shows the real text and hides the autosend
            // switch. Read mode masks a stored value with a fixed row of bullets, whatever its
            // length, and shows the switch; an empty part shows neither text nor switch.
            TextView subCell = cell.findViewById(R.id.cellSubTitle);
            Switch  switchPX = cell.findViewById(R.id.cellSwitch);
            if (currentMode == MODE_EDIT) {
                if (myLI.title != null && myLI.title.length() > 0) {
                    edt.setText(myLI.title);
                }
                switchPX.setVisibility(Switch.INVISIBLE);
            } else {
                if (myLI.title != null && myLI.title.length() > 0) {
                    edt.setText("•••••••••••••");
                    switchPX.setVisibility(Switch.VISIBLE);
                } else {
                    switchPX.setVisibility(Switch.INVISIBLE);
                }
            }
            if (myLI.row_type == ROW_P1) {
                imageView.setImageResource(R.drawable.first);
                if (PhraseX.isAutosend(mP4, 1) == true) {
                    switchPX.setChecked(true);
                } else {
                    // With autosend off, the subtitle says so. With it on, the subtitle stays as
                    // built, which is null for part rows, and is hidden below.
                    myLI.subTitle = mTx.item("DO_NOT_AUTO_SEND", null);
                    subCell.setText(myLI.subTitle);
                    switchPX.setChecked(false);
                }
            }
            else if (myLI.row_type == ROW_P2) {
                imageView.setImageResource(R.drawable.second);
                if (PhraseX.isAutosend(mP4, 2) == true) {
                    switchPX.setChecked(true);
                } else {
                    myLI.subTitle = mTx.item("DO_NOT_AUTO_SEND", null);
                    subCell.setText(myLI.subTitle);
                    switchPX.setChecked(false);
                }
            }
            else if (myLI.row_type == ROW_P3) {
                imageView.setImageResource(R.drawable.third);
                if (PhraseX.isAutosend(mP4, 3) == true) {
                    switchPX.setChecked(true);
                } else {
                    myLI.subTitle = mTx.item("DO_NOT_AUTO_SEND", null);
                    subCell.setText(myLI.subTitle);
                    switchPX.setChecked(false);
                }
            }

            // Without a subtitle, the field moves down by a top margin of 16 dp: 44 px at a
            // density of 2.75.
            if (myLI.subTitle == null || myLI.subTitle.length() == 0) {
                subCell.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) edt.getLayoutParams();
                float currentDensity = edt.getResources().getDisplayMetrics().density;
                int margin = (int) (DB.Center_List_Cell_Title_Offset * currentDensity);
                buttonLayoutParams.setMargins(0, margin, 0, 0); // left, top, right, bottom
                edt.setLayoutParams(buttonLayoutParams);
            }
        }

        public View getView(int position, View cellView, ViewGroup parent) {
            /*
             * Was ist es, ein normales Item  oder ein Grupppen-Eintrag ...
             */
            ListItem myLI = getItem(position);
            // Each call inflates a fresh cell, not reusing cellView. The cell id is set to the row
            // constant for the touch dispatch.
            if (myLI.row_type == ROW_TYPE_GROUP_TITLE) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_groupheader, parent, false);
                cellView.setId(0);
                cellView.setBackgroundColor(getContext().getColor(R.color.pl_lightgray));
                TextView cellTitle = cellView.findViewById(R.id.cellTitle);
                // The title is looked up as a translation key and upper-cased; the header added by
                // initTableView passes two spaces.
                cellTitle.setText(master.mTx.item(myLI.title, null).toUpperCase());
            }
            else if (myLI.row_type == ROW_LABEL) {
                /*
                 * Auf myLI.row_type = 0 prüfen ...
                 */
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_label, parent, false);
                cellView.setId(ROW_LABEL);
                row_label = cellView.findViewById(R.id.cellTitle);
                // The EditText id is also set to ROW_LABEL so saveP4Item can recognise the field.
                row_label.setId(ROW_LABEL);
                row_label.setHint(mTx.item("PLS_SET_NEW_ACCOUNT_NAME"));
                TextView subCell = cellView.findViewById(R.id.cellSubTitle);
                row_label.setText(myLI.title);
                setEditFieldCurrentState(row_label, currentMode);
                if (myLI.subTitle != null && myLI.subTitle.length() > 0) {
                    subCell.setText(myLI.subTitle);
                } else {
                    subCell.setText(null);
                    RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) row_label.getLayoutParams();
                    float currentDensity = row_label.getResources().getDisplayMetrics().density;
                    int margin = (int) (DB.Center_List_Cell_Title_Offset * currentDensity);
                    buttonLayoutParams.setMargins(0, margin, 0, 0); // left, top, right, bottom
                    row_label.setLayoutParams(buttonLayoutParams);
                }
            }
            /*
             * Style-Handling für das Zell-Viewer
             */
            else if (myLI.row_type == ROW_P1) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_p1, parent, false);
                cellView.setId(ROW_P1);
                row_p1 = cellView.findViewById(R.id.cellTitle);
                row_p1.setHint(mTx.item("PWD_1_PLACEHOLDER"));
                row_p1.setId(ROW_P1);
                setEditFieldCurrentState(row_p1, currentMode);
                setPX(myLI, row_p1, cellView);
            }
            else if (myLI.row_type == ROW_P2) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_p2, parent, false);
                cellView.setId(ROW_P2);
                row_p2 = cellView.findViewById(R.id.cellTitle);
                row_p2.setHint(mTx.item("PWD_2_PLACEHOLDER"));
                row_p2.setId(ROW_P2);
                setEditFieldCurrentState(row_p2, currentMode);
                setPX(myLI, row_p2, cellView);
            }
            else if (myLI.row_type == ROW_P3) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_p3, parent, false);
                cellView.setId(ROW_P3);
                row_p3 = cellView.findViewById(R.id.cellTitle);
                row_p3.setHint(mTx.item("PWD_3_PLACEHOLDER"));
                row_p3.setId(ROW_P3);
                setEditFieldCurrentState(row_p3, currentMode);
                setPX(myLI, row_p3, cellView);
            }
            else if (myLI.row_type == ROW_LINK) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_link, parent, false);
                cellView.setId(ROW_LINK);
                row_link = cellView.findViewById(R.id.cellTitle);
                row_link.setId(ROW_LINK);
                row_link.setHint(mTx.item("ACCOUNT_HTTP_LINK"));
                ImageView imageView = cellView.findViewById(R.id.cellImage);
                imageView.setImageResource(R.drawable.link);
                setEditFieldCurrentState(row_link, currentMode);

                // The link is read again from the P4 rather than from the row item. An empty link
                // leaves only the hint.
                String link = PhraseX.getLinkElement(mAesKey, mP4);
                if (link != null && link.length() > 0) {
                    row_link.setText(link);
                }
            }
            else if (myLI.row_type == ROW_FIDO_TOKEN) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_fido_pin, parent, false);
                cellView.setId(ROW_FIDO_TOKEN);
                row_fido_pin = cellView.findViewById(R.id.cellTitle);
                row_fido_pin.setId(ROW_FIDO_TOKEN);
                setEditFieldCurrentState(row_fido_pin, currentMode);
                ImageView imageView = cellView.findViewById(R.id.cellImage);
                imageView.setImageResource(R.drawable.fido_72_icon);
                TextView subCell = cellView.findViewById(R.id.cellSubTitle);
                subCell.setText(mTx.item("FIDO_TOKEN_DETAILS"));
                switchFido = cellView.findViewById(R.id.cellSwitch);
                if (PhraseX.isFidoActive(mP4) == true) {
                    switchFido.setChecked(true);
                } else {
                    switchFido.setChecked(false);
                }
                // Edit mode shows the PIN in clear with the switch hidden. Read mode masks an
                // existing PIN and shows the switch; an empty PIN shows the hint and no switch.
                String pin = PhraseX.getFidoPin(mAesKey, mP4);
                if (currentMode == MODE_EDIT) {
                    row_fido_pin.setText(pin);
                    row_fido_pin.setHint(mTx.item("PWD_FIDO_PLACEHOLDER"));
                    switchFido.setVisibility(Switch.INVISIBLE);
                } else {
                    if (pin != null && pin.length() > 0) {
                        row_fido_pin.setText("•••••••••••••");
                        switchFido.setVisibility(Switch.VISIBLE);
                    } else {
                        switchFido.setVisibility(Switch.INVISIBLE);
                        row_fido_pin.setText(null);
                        row_fido_pin.setHint(mTx.item("PWD_FIDO_PLACEHOLDER"));
                    }
                }
                // One CellTouchListener is created lazily and shared by all touchable cells: FIDO,
                // OTP, sync, private encryption and offline.
                if (this.mCellTouchListener == null) {
                    this.mCellTouchListener = new Worker2.StandardAdapter.CellTouchListener();
                }
                cellView.setOnTouchListener(this.mCellTouchListener);
            }
            else if (myLI.row_type == ROW_FIDO_COUNTER) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_fido_counter, parent, false);
                cellView.setId(ROW_FIDO_COUNTER);
                row_fido_counter = cellView.findViewById(R.id.cellTitle);
                TextView subCell = cellView.findViewById(R.id.cellSubTitle);
                subCell.setText(mTx.item("FIDO_TOKEN_COUNTER"));

                row_fido_counter.setId(ROW_FIDO_COUNTER);
                ImageView imageView = cellView.findViewById(R.id.cellImage);
                imageView.setImageResource(R.drawable.blank_row_img);
                setEditFieldCurrentState(row_fido_counter, currentMode);

                // Shows the counter cached in fidoTokenCounter, not a fresh read from the token.
                row_fido_counter.setText(String.valueOf(fidoTokenCounter));
            }
            else if (myLI.row_type == ROW_FINAL_ENTER) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_finalenter, parent, false);
                cellView.setId(ROW_FINAL_ENTER);
                TextView cellTitle = cellView.findViewById(R.id.cellTitle);
                Switch switchCell = cellView.findViewById(R.id.cellSwitch);

                cellTitle.setText(mTx.item("_EDT_SEND_ENT_", null));
                // The final-enter switch is visible in both modes; its checked state follows the
                // P4 flag.
                if (currentMode == MODE_EDIT) {
                    switchCell.setVisibility(Switch.VISIBLE);
                }
                else {
                    switchCell.setVisibility(Switch.VISIBLE);
                }
                if (PhraseX.isWithFinalEnter(mP4) == true) {
                    switchCell.setChecked(true);
                } else {
                    switchCell.setChecked(false);
                }
            }
            else if (myLI.row_type == ROW_TEXT) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_txt, parent, false);
                cellView.setId(ROW_TEXT);
                row_txt = cellView.findViewById(R.id.cellTitle);
                row_txt.setId(ROW_TEXT);
                row_txt.setHint(mTx.item("ACCOUNT_TXT_FIELD"));
                ImageView imageView = cellView.findViewById(R.id.cellImage);
                imageView.setImageResource(R.drawable.text);
                setEditFieldCurrentState(row_txt, currentMode);
                if (myLI.title != null && myLI.title.length() > 0) {
                    row_txt.setText(myLI.title);
                }
            }
            /*
             * OTP-Freundlicher Anzeiger
             */
            else if (myLI.row_type == ROW_OTP) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_opt, parent, false);
                cellView.setId(ROW_OTP);
                TextView cellTitle = cellView.findViewById(R.id.cellTitle);
                cellView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);

                /*
                 * Status-Icon
                 */
                ImageView cellIcon = cellView.findViewById(R.id.cellCheck);
                // The check icon is 38 dp square. With a density of 2.0, both sides become 76 px.
                cellIcon.getLayoutParams().width = (int) (38.0 * metric);
                cellIcon.getLayoutParams().height = (int) (38.0 * metric);
                if (PhraseX.isOTPActive(mP4) == true) {
                    cellTitle.setText(mTx.item("TOTP_IS_ACTIVE", null));
                    cellIcon.setVisibility(View.VISIBLE);
                    ImageView imageCell = cellView.findViewById(R.id.cellChevron);
                    imageCell.setVisibility(View.INVISIBLE);
                }
                else {
                    cellTitle.setText(null);
                    cellTitle.setText(mTx.item("OTP_SETUP_CONFIG", null));
                    ImageView imageCell = cellView.findViewById(R.id.cellChevron);
                    imageCell.setVisibility(View.VISIBLE);
                    cellIcon.setVisibility(View.INVISIBLE);
                }
                if (this.mCellTouchListener == null) {
                    this.mCellTouchListener = new Worker2.StandardAdapter.CellTouchListener();
                }
                cellView.setOnTouchListener(this.mCellTouchListener);
            }
            /*
             * Synchronisierungs-Flag auf dem Screen
             */
            else if (myLI.row_type == ROW_SYNC_ACTIVE) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_double_left_img, parent, false);
                cellView.setId(ROW_SYNC_ACTIVE);
                TextView cellTitle = cellView.findViewById(R.id.cellTitle);
                TextView subCell = cellView.findViewById(R.id.cellSubTitle);
                ImageView imageView = cellView.findViewById(R.id.cellImage);
                imageView.setImageResource(R.drawable.blank_row_img);
                int imageSize = (int) (22.0 * metric);
                /**
                 * Den richtigen Anbieter wählen
                 */
                String usedServerUUID = PhraseX.getBESUUID(mP4);
                final IBEServer myBackendServer;
                if (usedServerUUID != null) {
                    myBackendServer = BESFactory.getBEServerbyUUID(usedServerUUID, null);
                }
                else {
                    myBackendServer = null;
                }
                if (myBackendServer != null && PhraseX.isSyncActive(mP4) == true) {
                    if (PhraseX.isExternManaged(mP4)) {
                        imageView.setImageResource(myBackendServer.getIconExtSync());
                    } else {
                        imageView.setImageResource(myBackendServer.getIconIntSync());
                    }
                } else {
                    imageView.setImageResource(R.drawable.blank_row_img);
                }
                imageView.getLayoutParams().width = imageSize;
                imageView.getLayoutParams().height = imageSize;
                cellTitle.setText(mTx.item("SYNC_IS_ACTIVE", null));
                if (myLI.subTitle != null && myLI.subTitle.length() != 0) {
                    subCell.setText(myLI.subTitle);
                } else {
                    subCell.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) cellTitle.getLayoutParams();
                    float currentDensity = cellTitle.getResources().getDisplayMetrics().density;
                    int margin = (int) (DB.Center_List_Cell_Title_Offset * currentDensity);
                    buttonLayoutParams.setMargins(0, margin, 0, 0); // left, top, right, bottom
                    cellTitle.setLayoutParams(buttonLayoutParams);
                }
                /*
                 * Nicht mehr anklickbar ...
                 */
                ImageView imageCell = cellView.findViewById(R.id.cellChevron);
                imageCell.setVisibility(View.INVISIBLE);
                ImageView cellCheck = cellView.findViewById(R.id.cellCheck);
                cellCheck.setVisibility(View.VISIBLE);
                imageCell = cellView.findViewById(R.id.cellChevron);
                imageCell.setVisibility(View.INVISIBLE);
                if (this.mCellTouchListener == null) {
                    this.mCellTouchListener = new Worker2.StandardAdapter.CellTouchListener();
                }
                cellView.setOnTouchListener(this.mCellTouchListener);
            }
            /*
             * Private encryption
             */
            else if (myLI.row_type == ROW_PRIVENC) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_double_left_img, parent, false);
                cellView.setId(ROW_PRIVENC);
                TextView cellTitle = cellView.findViewById(R.id.cellTitle);
                TextView subCell = cellView.findViewById(R.id.cellSubTitle);
                ImageView imageView = cellView.findViewById(R.id.cellImage);
                imageView.setImageResource(R.drawable.blank_row_img);

                int imageSize = (int) (22.0 * metric);
                imageView.getLayoutParams().width = imageSize;
                imageView.getLayoutParams().height = imageSize;

                cellTitle.setText(mTx.item("_PRIV_ENCRYPTION_"));
                subCell.setText(mTx.item("_EXPLAIN_PRIV_ENCRYPTION_"));

                /*
                 * Ob aktuell der der aktiv in der Phrase oder halt ein Automat
                 */
                if (PhraseX.isPrivateEncrytion(mP4) == true) {
                    cellView.findViewById(R.id.cellCheck).setVisibility(View.VISIBLE);
                }
                else {
                    cellView.findViewById(R.id.cellCheck).setVisibility(View.INVISIBLE);
                }
                /*
                 * Nicht anklickbar ...
                 */
                ImageView imageCell = cellView.findViewById(R.id.cellChevron);
                imageCell.setVisibility(View.INVISIBLE);
                imageCell = cellView.findViewById(R.id.cellChevron);
                imageCell.setVisibility(View.INVISIBLE);
                if (this.mCellTouchListener == null) {
                    this.mCellTouchListener = new Worker2.StandardAdapter.CellTouchListener();
                }
                cellView.setOnTouchListener(this.mCellTouchListener);
            }
            /*
             * Offline-Verfügbarkeit
             */
            else if (myLI.row_type == ROW_USE_OFFLINE) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_double_left_img, parent, false);
                cellView.setId(ROW_USE_OFFLINE);
                TextView cellTitle = cellView.findViewById(R.id.cellTitle);
                TextView subCell = cellView.findViewById(R.id.cellSubTitle);
                ImageView imageView = cellView.findViewById(R.id.cellImage);
                imageView.setImageResource(R.drawable.offline);

                cellTitle.setText(mTx.item("USE_LDATA_OFFLINE", null));
                if (myLI.subTitle != null && myLI.subTitle.length() != 0) {
                    subCell.setText(myLI.subTitle);
                } else {
                    subCell.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) cellTitle.getLayoutParams();
                    float currentDensity = cellTitle.getResources().getDisplayMetrics().density;
                    int margin = (int) (DB.Center_List_Cell_Title_Offset * currentDensity);
                    buttonLayoutParams.setMargins(0, margin, 0, 0); // left, top, right, bottom
                    cellTitle.setLayoutParams(buttonLayoutParams);
                }
                /*
                 * Nicht anklickbar ..., es wird nur ein Status angezeigt ...
                 */
                ImageView imageCell = cellView.findViewById(R.id.cellChevron);
                imageCell.setVisibility(View.INVISIBLE);
                ImageView cellCheck = cellView.findViewById(R.id.cellCheck);
                cellCheck.getLayoutParams().width = (int)(38.0 * metric);
                cellCheck.getLayoutParams().height = (int)(38.0 * metric);
                // The check shows the database offline flag at each build, which is how a toggle
                // from CellTouchListener appears after notifyDataSetChanged.
                if (db.usePhraseOffline_ByLidx(mPhrase_oi_pidx))
                    cellCheck.setVisibility(View.VISIBLE);
                else
                    cellCheck.setVisibility(View.INVISIBLE);

                if (this.mCellTouchListener == null) {
                    this.mCellTouchListener = new Worker2.StandardAdapter.CellTouchListener();
                }
                cellView.setOnTouchListener(this.mCellTouchListener);
            }
            else if (myLI.row_type == ROW_QR_SCANNER) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_qrscanner, parent, false);
                Button btn = cellView.findViewById(R.id.workerQrBtn);
                btn.setText(mTx.item("_EDT_SCANNER_BTN_", null));
            }
            else if (myLI.row_type == ROW_QR_ADR_SEND) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_qr_adr_send, parent, false);
                Button btn = cellView.findViewById(R.id.workerQRAdrSendBtn);
                btn.setText(mTx.item("SEND_QRLINK_BTN", null));
            }
            else if (myLI.row_type == ROW_SEND) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_send, parent, false);
                Button btn = cellView.findViewById(R.id.workerSendBtn);
                // Offline, the send button is labelled for copying data instead of sending.
                if (PhraseLockApplication.IS_OFFLINE() == false) {
                    btn.setText(mTx.item("_WRK_SEND_ALL_PWD_BTN_", null));
                }
                else {
                    btn.setText(mTx.item("_CLIP_DATA_", null));
                }
            }
            else if (myLI.row_type == ROW_RQT_BREXT) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_browser_ext, parent, false);
                Button btn = cellView.findViewById(R.id.workerBrowserExt);
                btn.setText(mTx.item("RQT_BRW_EXT_BTN", null));
            }
            else if (myLI.row_type == ROW_RQT_RELINK) {
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.cell_worker_push2login, parent, false);
                Button btn = cellView.findViewById(R.id.workerPush2Login);
                btn.setText(mTx.item("RQT_RELINK_BTN", null));
            }
            return cellView;
        }

        private final class CellTouchListener implements View.OnTouchListener {

            @Override
            public boolean onTouch(View cell, MotionEvent touchEvent) {
                // Cells with id 0 or below get no feedback. A press colours the cell, and a
                // release restores white and runs the action for the cell id; any other action,
                // such as a move or cancel, restores white. Returning true consumes every event on
                // these cells.
                int cellID = cell.getId();
                if (cellID > 0) {
                    if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        cell.setBackgroundColor(getContext().getColor(R.color.pl_rowselect));
                    } else if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
                        cell.setBackgroundColor(getContext().getColor(R.color.pl_white));
                        if (cellID == ROW_SYNC_ACTIVE) {
                            /*
                             * Einen V2-Provider, ohne Key-Mode, dann einfach nur einen Hinweis anzeigen ...
                             */
                            boolean hideImplicitSync = false;
                            // hideImplicitSync is set only for servers without PLSKEY where not
                            // all of these hold: private encryption supported, sync active, and
                            // the P4 user UUID equal to the server user, ignoring case. Externally
                            // managed records and such records get no action.
                            if (backendServer.supportsPLSKEY() == false) {
                                String usrUUID = PhraseX.getUserUUID(mP4);
                                if (backendServer.supportsPrivateEncrytion() == true && PhraseX.isSyncActive(mP4) == true && backendServer.getUserUUID().equalsIgnoreCase(usrUUID))
                                    hideImplicitSync = false;
                                else {
                                    /*
                                     * Ist ein V2, vermute ein Sync mit einem Benutzer und gehe raus ...
                                     */
                                    hideImplicitSync = true;
                                }
                            }
                            /*
                             * Erst, wenn der User auf DEAKTIVIEREN klickt, dann auch wirklich, löschen ...
                             * Das Lesen machen wir dann über den BE-Sync ...
                             */
                            if (PhraseX.isExternManaged(mP4) || hideImplicitSync == true) {
                                /*
                                 * Für externe Synchronisation, kein normales Kappen, wegen
                                 * lokaler Clone-Integrität ...
                                 */
                            }
                            else {
                                /**
                                 * Den richtigen Anbieter wählen
                                 */
                                String usedServerUUID = PhraseX.getBESUUID(mP4);
                                // A record bound to a different server, judged as in
                                // runSynchronisation, cannot be unsynced here. The user is told
                                // and the event is reported as not consumed.
                                if (usedServerUUID != null && usedServerUUID.length() > 10 && backendServer.getServerUUID().equalsIgnoreCase(usedServerUUID) == false) {
                                    /*
                                     * Bool-Ergebnis!, true gehe weiter, sonst abschmettern
                                     */
                                     new PLAlertBuilder(master)
                                            .setTitle(mTx.item("PHRASE_LOCK_NAME"))
                                            .setMessage(mTx.item("SYNC_UNDO_CURRENT_BES"))
                                            .setPositiveButton("Ok", null)
                                            .create()
                                            .show();

                                    /*
                                     * Gehen wir raus, es macht ja keinen Sinn zu versuchen, einen
                                     * anderen Sync zu stornieren, als denn den, den wir verwalten
                                     */
                                    return false;
                                }
                                // Deactivation runs only after confirmation. The credential for
                                // mP5UUID is removed from the server, the sync state in the P4 is
                                // cleared, and then list and menu are rebuilt from cached data.
                                new PLAlertBuilder(master)
                                        .setTitle(mTx.item("PHRASE_ATTN", null))
                                        .setMessage(mTx.item("SYNC_DEAKTIVATE", null))
                                        .setPositiveButton(mTx.item("DEAKTIVATE", null), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                /*
                                                 * Alle Tokens entfernen
                                                 */
                                                backendServer.removeCredential(mP5UUID);
                                                /**
                                                 * SyncInfo ableben lassen, aber dem Undo-Wert folgen ..
                                                 */
                                                backendServer.setSyncState(mP4, String.valueOf(mPhrase_oi_pidx), null, null, null, false);
                                                /*
                                                 * Das Reload-Dicke-Stick
                                                 */
                                                initTableView(false);
                                                displayMainMenu(currentMode);
                                            }
                                        })
                                        .setNegativeButton(mTx.item("ABORT", null), null)
                                        .create()
                                        .show();
                            }
                        }
                        else if (cellID == ROW_PRIVENC) {
                            // Private encryption changes only after the user confirms with
                            // continue.
                            new PLAlertBuilder(self)
                                    .setTitle(mTx.item("PHRASE_ATTN", null))
                                    .setMessage(mTx.item("CHANGE_PRIV_ENCRYPTION", null))
                                    .setPositiveButton(mTx.item("CONTINUE", null), (dialog, which) -> self.changePrivateEncryption())
                                    .setNegativeButton(mTx.item("ABORT", null), null)
                                    .create()
                                    .show();
                        }
                        else if (cellID == ROW_USE_OFFLINE) {
                            /*
                             * DB!?
                             */
                            if (db.usePhraseOffline_ByLidx(mPhrase_oi_pidx) == true) {
                                // The offline flag flips between 1 and 0 in the database.
                                // notifyDataSetChanged rebuilds the cells, which read the flag
                                // again.
                                db.update_phrase_offline(mPhrase_oi_pidx, 0);
                            }
                            else {
                                db.update_phrase_offline(mPhrase_oi_pidx, 1);
                            }
                            adapter.notifyDataSetChanged();  // Liste aktualisieren ...
                        }
                        /*
                         * FIDO-Liste auswählen
                         */
                        else if (cellID == ROW_FIDO_TOKEN) {
                            /*
                             * Direkt zum FIDO-Token-Info-Screen
                             */
                            Intent intent = new Intent(self, CredList.class);
                            // The FIDO row opens CredList for this record index.
                            intent.putExtra("PHRASE_OI_PIDX", mPhrase_oi_pidx);
                            startActivity(intent);
                        }
                        /*
                         * Hier den Direkt-Einstieg ins OTP bieten
                         */
                        else if (cellID == ROW_OTP) {
                            if (DB.DBGEN)
                                Log.d(DB.DBGLEVEL, "onItemClick: ROW_OTP: " + cell.toString());
                            /*
                             * OTP-Setup starten
                             */
                            Intent intent = new Intent(self, OtpSetup.class);
                            // OtpSetup receives the dictionary's lidx string; its result returns
                            // through otpSetup.
                            String lidx = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("lidx"), "_value_");
                            intent.putExtra("LIDX", lidx);
                            otpSetup.launch(intent);
                        }
                    } else {
                        cell.setBackgroundColor(getContext().getColor(R.color.pl_white));
                    }
                }
                return true;
            }
        }
    }

}
