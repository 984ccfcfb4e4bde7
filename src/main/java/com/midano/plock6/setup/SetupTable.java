/*
 * Shows the settings screen as one scrolling list of typed rows and turns taps, switches and
 * button actions into stored preferences, new screens or backend sync calls. onCreate reads cached
 * preference flags from the DB block data and builds one backend server object for each stored
 * server config whose UUID the factory recognises. onResume picks the active server from that
 * list, then computes the key tier and SKey state (which needs that server), then rebuilds the
 * rows. SetupAdapter inflates a layout per row type and sets each cell's view id to its row type
 * when the row is tappable, or to 0 when it is inert. One shared touch listener dispatches on that
 * id. Async replies come back through asyncReply, which stores a delay factor sent by the server.
 */
package com.midano.plock6.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.midano.def.IAsyncCB;
import com.midano.lib.AESPlnk;
import com.midano.lib.AsyncRQT;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.SKeyX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import com.midano.plock6.R;
import com.midano.plock6.autofill.AFPhraseList;
import com.midano.plock6.synchronisation.BESFactory;
import com.midano.plock6.synchronisation.IBEServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the IAsyncCB target for AsyncRQT requests and as the IBEServer callback passed to every
 * backend server object created in onCreate.
 */
public class SetupTable extends PLActivity implements IAsyncCB, IBEServer.IBEServerCB {
    /**
     * Assigned from the application in onCreate and used by nearly every method, so nothing below
     * may run before onCreate.
     */
    DB                  db      = null;
    /**
     * Alias for the activity, so lambdas and anonymous or inner classes can pass the activity
     * where a plain this would name the inner object.
     */
    final SetupTable    self    = this;
    /**
     * Cache of AUTO_SEARCH_USB, which stores "1" for on and "0" for off; onCreate overwrites this
     * initial value before any row is drawn.
     */
    private boolean     mAutoSearch       = true;
    /**
     * Cache of the keystore user-verification flag; onCreate loads it, and
     * onToggleUserAuthentication flips it and then re-reads it.
     */
    private boolean     mUserauth         = false;
    /**
     * Cache of ALPHABETIC_SEARCH; onCreate replaces this initial true with the stored value, whose
     * default is "0".
     */
    private boolean     mAlphaSort        = true;
    /**
     * Set only by checkTierAndSKeyValidity; it decides whether the enterprise row and the private
     * import and export rows are enabled.
     */
    private boolean     mHasValidTierAndSKey = false;
    /**
     * Refreshed from the system autofill settings on every onResume, so it follows changes the
     * user makes in the system screen opened from the autofill row.
     */
    private boolean     mAfEnabled        = false;

    // backend server infs.
    private IBEServer   backendServer           = null;
    /**
     * Record index of the connected USB key, looked up by its UUID; it stays null when offline or
     * when no record matches, and it is the key argument to the sync calls and the phrase count
     * for backups.
     */
    private String      mUsb_oi_pidx            = null;
    /**
     * Holds one IBEServer for each stored config the factory could build; backendServer is always
     * either null or one of these objects.
     */
    private List<IBEServer>        backendServerList = null;

    /**
     * Reacts to a disconnect only while this screen has window focus, so a disconnect reported
     * while another screen is in front does not close this one.
     */
    @Override public void delegatePhraseLockDidDisconnect(){
        if(self.hasWindowFocus()) innerPhraseLockDidDisconnect(false);
    }

    /**
     * Sends the user back to the start screen; the path is the same whatever value sdDevConnected
     * has.
     */
    private void innerPhraseLockDidDisconnect(boolean sdDevConnected) {
        RETURN_TO_STARTSCREEN();
    }

    /**
     * buildSetupList creates and attaches a new adapter, so the notify call below reaches that new
     * adapter and not an older one.
     */
    @Override public void reloadContentView() {
        buildSetupList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads stored preferences and builds the backend server objects once; onResume does the work
     * that must be repeated on each return.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Excludes this window and all of its descendants from the system autofill service.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_setup);
        // The DB must be assigned before the Translate object is built, because Translate takes it
        // as an argument.
        db          = PhraseLockApplication.getDB();
        mTx         = new Translate(self, db);
        setTitle(mTx.item("_SETUP_", null));
        // A stored value of "0" turns auto search off and any other integer turns it on, for
        // example "1" or "2"; a value that is not an integer makes parseInt throw a
        // NumberFormatException.
        mAutoSearch = Integer.parseInt(db.getBlockdata("AUTO_SEARCH_USB", "1"))!=0;
        mUserauth   = AESPlnk.ksGetUserVerification(this);
        mAlphaSort  = Integer.parseInt(db.getBlockdata("ALPHABETIC_SEARCH", "0"))!=0;
        backendServerList = new ArrayList<>();
        // Each entry of the dump is expected to be a dictionary whose "serverUUID" child holds the
        // server UUID under "_value_".
        NSDictionary beDict = db.dumpAllBackendServer();
        if(beDict != null) {
            String[] beArr  = beDict.allKeys();
            // Walks the keys by index up to size(), which relies on allKeys returning exactly
            // size() keys.
            for(int i = 0; i < beDict.size(); ++i) {
                NSObject nsObj = beDict.objectForKey(beArr[i]);
                // Entries that are null or are not dictionaries are skipped, so a malformed config
                // removes only that one server and the rest still load.
                if(nsObj == null)   continue;
                if(nsObj instanceof NSDictionary) {
                    NSDictionary optionDict = (NSDictionary) nsObj;
                    if(optionDict != null) {
                        NSObject uuidObj = optionDict.objectForKey("serverUUID");
                        // The cast requires "serverUUID" to be a dictionary; if it holds another
                        // type, the cast throws a ClassCastException and onCreate does not finish.
                        String uuid = DB.getDictStringValue((NSDictionary) uuidObj, "_value_");
                        if(uuid != null) {
                            // The factory returns null for a UUID it does not know, and such
                            // configs never enter the list.
                            IBEServer bService = BESFactory.getBEServerbyUUID(uuid, this);
                            if(bService != null) {
                                // Passes the activity as callback target; the same UUID drives
                                // both the factory lookup and the initialisation.
                                bService.initBEServerWithUUID(self, uuid);
                                backendServerList.add(bService);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The steps run in a fixed order: register for device events, translate the static layout,
     * refresh the autofill state, choose the active server, check the tier and SKey, then rebuild
     * the rows. checkTierAndSKeyValidity reads backendServer, so it must come after the server is
     * chosen.
     */
    @Override protected void onResume() {
        super.onResume();
        // Registers under the local class name; onStop and onDestroy remove the same key, so each
        // resume registers again.
        PhraseLockApplication.APPDELEGATE().ploem.addPLDelegate(self, self.getLocalClassName());
        mTx.translateRelativeLayout(findViewById(R.id.SETUP));
        // Read here rather than in onCreate so the state reflects system settings the user may
        // have just changed.
        mAfEnabled = AFPhraseList.isAutoFillSettingsOn(self);
        // Set current backendServer.
        backendServer = null;
        NSDictionary serverConfig = db.getBackendServerActive();
        if(serverConfig != null && backendServerList != null && backendServerList.size() > 0) {
            // The active config's UUID is matched case-insensitively and the first match wins; if
            // nothing matches, backendServer stays null and buildSetupList leaves out all service
            // rows.
            String serverUUID = DB.getDictStringValue((NSDictionary) serverConfig.objectForKey("serverUUID"), "_value_");
            for (IBEServer loService : backendServerList) {
                if (loService.getServerUUID().equalsIgnoreCase(serverUUID)) {
                    backendServer = loService;
                    break;
                }
            }
        }
        // Must run after backendServer is chosen, because a server without SKey maintenance makes
        // the flag true.
        checkTierAndSKeyValidity();
        buildSetupList();
        // Redundant only in appearance: buildSetupList already attached a new adapter, and this
        // call simply refreshes it.
        adapter.notifyDataSetChanged();
    }

    @Override protected void onStop() {
        super.onStop();
        // Unregisters under the key that onResume used; onDestroy repeats the call, so removal has
        // to tolerate a key that is already gone.
        PhraseLockApplication.APPDELEGATE().ploem.delPLDelegate(self.getLocalClassName());
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        PhraseLockApplication.APPDELEGATE().ploem.delPLDelegate(self.getLocalClassName());
    }

    /**
     * The toolbar home arrow closes this screen; all other menu items go to the default handling.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish is enough here because every sub-screen opened from this list is started
                // on top of this activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes mUsb_oi_pidx and mHasValidTierAndSKey from scratch. Offline, or with no USB UUID,
     * both stay at their reset values. With a key record, a tier outside 1 to 3 returns early with
     * the flag false but keeps mUsb_oi_pidx set, so backup rows can still count phrases. Otherwise
     * the flag becomes true when the SKey is uploaded, or when the active server does not support
     * SKey maintenance. For example, tier 2 with an SKey not uploaded and a server that has no
     * such support gives true.
     */
    void checkTierAndSKeyValidity() {
        // Both outputs are reset first because the early return below would otherwise leave values
        // from an earlier resume in place.
        mHasValidTierAndSKey    = false;
        mUsb_oi_pidx            = null;
        if(!PhraseLockApplication.IS_OFFLINE()) {
            String usbUUID = PhraseLockApplication.USB_UUID();
            if(usbUUID != null) {
                // Maps the connected key's UUID to its record index; a null result makes the rest
                // of the method a no-op.
                mUsb_oi_pidx = db.read_oi_pidx_by_ltc(usbUUID);
            }
        }
        if(mUsb_oi_pidx != null) {
            // Tier 0 or a negative value is treated like an unknown tier and ends the check; for
            // example tier 4 also returns with the flag false.
            int keyTier = db.read_usb_key_tier(mUsb_oi_pidx);
            // Check if keyTier not valid
            if(keyTier <= 0 || keyTier > 3)     return;

            // Check SKey valid.
            DDXMLElement sKeyX  = SKeyX.getSKey_by_usb_oi_pidx(PhraseLockApplication.TELKEY_NO_IV(), mUsb_oi_pidx);
            // A null SKey element counts as not uploaded, so the flag stays false unless the
            // server check below sets it.
            if(sKeyX != null && SKeyX.isUpload(sKeyX)) {
                mHasValidTierAndSKey = true;
            }

            // Check Server supports PLSKEY-Maintenance.
            if(backendServer != null && !backendServer.supportsPLSKEY()) {
                // Either condition is enough on its own; a null backendServer leaves the result of
                // the SKey check unchanged.
                mHasValidTierAndSKey = true;
            }
        }
    }

    /**
     * Row model for the settings list. The stype code picks the layout in getView and becomes the
     * cell's view id when the row is tappable. The high bits group codes by section and the low
     * bits number the item; shift binds tighter than bitwise or, so 1<<12|1 is 4096+1 = 4097,
     * 1<<13|1 is 8193 and 3<<12|2 is 12290. Every code is positive and all are distinct, which the
     * id-based dispatch in CellTouchListener depends on.
     */
    static private class SetupData {
        /**
         * Header code; getView still sets header cells to id 0, so headers never react to touch
         * even though this value is positive.
         */
        public static final int SETUP_TYPE_GROUP_TITLE      = 1;
        public static final int MNG_USB_KEYS                = 1<<12|1;
        public static final int MNG_SEARCH_USB_KEY          = 1<<12|2;
        public static final int MNG_PRE_USB_LIST            = 1<<12|4;
        public static final int MNG_ALPHA_SORT              = 1<<12|8;
        public static final int MNG_FULLTEXT                = 1<<12|16;
        /**
         * 4096|18 = 4114, distinct from MNG_FULLTEXT at 4112 and MNG_KEYBOARD_LAYOUT at 4116,
         * although 18 is not a single bit like the neighbouring low parts.
         */
        public static final int MNG_SPEED                   = 1<<12|18;
        public static final int MNG_KEYBOARD_LAYOUT         = 1<<12|20;
        public static final int MNG_LNG_DEF                 = 1<<12|24;
        public static final int SEC_USERAUTH                = 1<<13|1;
        public static final int AFC_AFSERVICE               = 3<<12|2;
        public static final int SETTING_BACKEND             = 1<<14|1;
        public static final int SYNC_ENTERPRISE             = 1<<14|2;
        public static final int SYNC_PRIV_IMPORT            = 1<<14|3;
        public static final int SYNC_PRIV_EXPORT            = 1<<14|4;
        public static final int SYNC_EXT_START              = 1<<14|5;
        public static final int SYNC_BES_FULL_SYNC          = 1<<14|6;
        public static final int BACKUPRESTORE_BACKUP        = 5<<12|1;
        public static final int BACKUPRESTORE_RESTORE       = 5<<12|2;
        public static final int INFO_DEV_ID                 = 6<<12|1;
        public static final int INFO_PL_VERS                = 6<<12|2;
        public static final int INFO_NEWS                   = 6<<12|3;
        public static final int INFO_DEBUG                  = 7<<12|1;
        /**
         * For header rows this holds a translation key that getView translates; for other rows it
         * is already translated text, or null when getView sets the text itself.
         */
        public String title;
        /**
         * Only the speed row reads its subtitle from here; the other rows set their subtitles in
         * getView.
         */
        public String subTitle;
        public int stype;
        public SetupData(String inTitle, String inSubTitle, int inType){
            title       = inTitle;
            subTitle    = inSubTitle;
            stype       = inType;
        }
    }
    /**
     * Replaced on each buildSetupList call; callbacks hold only this field, so they always refresh
     * the adapter that is currently attached.
     */
    SetupAdapter adapter;

    /**
     * Builds a fresh row list and adapter, attaches them to the list view, and adds rows in the
     * order they are shown: USB key options, security, autofill, backend server, then the service
     * rows the active server supports, backup and restore, device info, and a final spacer header.
     * Whether a row is enabled is decided later in getView from the current state.
     */
    void buildSetupList() {
        ArrayList<SetupData> setupList = new ArrayList<>();
        adapter = new SetupAdapter(this, setupList);
        ListView lView = findViewById(R.id.setup_options);
        lView.setAdapter(adapter);
        // Clears the current focus before the list is replaced.
        clearCurrentFocus(self);
        adapter.clear();
        // Header titles are passed as raw keys and translated and upper-cased in getView.
        adapter.add(new SetupData("_PL_SETUP_TITLE_USB_DEVICE", null, SetupData.SETUP_TYPE_GROUP_TITLE));
        adapter.add(new SetupData(mTx.item("_PL_SETUP_USB_ORG", null), null, SetupData.MNG_USB_KEYS));
        adapter.add(new SetupData(mTx.item("_PL_SETUP_AUTO_SEARCH", null), null, SetupData.MNG_SEARCH_USB_KEY));
        adapter.add(new SetupData(mTx.item("PRE_USB_LIST", null), null, SetupData.MNG_PRE_USB_LIST));
        adapter.add(new SetupData(mTx.item("_PL_SETUP_ALPHA_SEARCH", null), null, SetupData.MNG_ALPHA_SORT));
        adapter.add(new SetupData(mTx.item("_SETUP_FULL_TEXT_VIEW_", null), null, SetupData.MNG_FULLTEXT));
        adapter.add(new SetupData(mTx.item("_PL_SETUP_SPEED", null), mTx.item("_PL_SETUP_SPEED_SUB", null), SetupData.MNG_SPEED));
        adapter.add(new SetupData(mTx.item("KBD_LAYOUT", null), null, SetupData.MNG_KEYBOARD_LAYOUT));
        adapter.add(new SetupData(mTx.item("LNG_SELECTION", null), null, SetupData.MNG_LNG_DEF));

        adapter.add(new SetupData("_PL_SETUP_TITLE_SECURITY", null, SetupData.SETUP_TYPE_GROUP_TITLE));
        // Rows created with a null title take all of their text from getView.
        adapter.add(new SetupData(null, null, SetupData.SEC_USERAUTH));

        // This header text goes through translation twice, once here and once more in getView.
        adapter.add(new SetupData(mTx.item("_PL_SETUP_TITLE_AUTOFILL", "Auto-Fill"), null, SetupData.SETUP_TYPE_GROUP_TITLE));
        adapter.add(new SetupData(mTx.item("_PL_SETUP_AUTOFILL", null), null, SetupData.AFC_AFSERVICE));

        adapter.add(new SetupData("_PL_EDIT_BACKEND_", null, SetupData.SETUP_TYPE_GROUP_TITLE));
        adapter.add(new SetupData(null, null, SetupData.SETTING_BACKEND));
        // The service header is added only when the server offers at least one of the four sync
        // features; the enterprise row below depends on needEnterpriseToken alone.
        if(backendServer != null && (backendServer.hasPrivateSyncUp()
                || backendServer.hasPrivateSyncDown()
                || backendServer.hasExternSyncUp()
                || backendServer.hasFullFeatureAllSync())) {
            adapter.add(new SetupData("_PL_EDIT_SERVICE_", null, SetupData.SETUP_TYPE_GROUP_TITLE));
        }
        // Each sync row is added only when the active server offers that feature; with
        // backendServer null, none of these rows appears.
        if(backendServer != null && backendServer.needEnterpriseToken())
            adapter.add(new SetupData(mTx.item("_GO_SERVICE_", null), null, SetupData.SYNC_ENTERPRISE));
        if(backendServer != null && backendServer.hasPrivateSyncUp())
            adapter.add(new SetupData(mTx.item("_PL_SETUP_RUN_SYNC_OWN_IMP", null), null, SetupData.SYNC_PRIV_IMPORT));
        if(backendServer != null && backendServer.hasPrivateSyncDown())
            adapter.add(new SetupData(mTx.item("_PL_SETUP_RUN_SYNC_OWN_EXP", null), null, SetupData.SYNC_PRIV_EXPORT));
        if(backendServer != null && backendServer.hasExternSyncUp())
            adapter.add(new SetupData(mTx.item("_PL_SETUP_RUN_SYNC_EXT_IMP", null), null, SetupData.SYNC_EXT_START));
        if(backendServer != null && backendServer.hasFullFeatureAllSync())
            adapter.add(new SetupData(mTx.item("_PL_SETUP_RUN_BES_FULL_SYNC", null), null, SetupData.SYNC_BES_FULL_SYNC));

        adapter.add(new SetupData("_PL_EDIT_USB_BACKUP_", null, SetupData.SETUP_TYPE_GROUP_TITLE));
        adapter.add(new SetupData(mTx.item("_EDIT_USB_BACKUP_BTN_", null), null, SetupData.BACKUPRESTORE_BACKUP));
        adapter.add(new SetupData(mTx.item("_EDIT_USB_RESTORE_BTN_", null), null, SetupData.BACKUPRESTORE_RESTORE));

        adapter.add(new SetupData("_PL_SETUP_TITLE_INFO", null, SetupData.SETUP_TYPE_GROUP_TITLE));
        adapter.add(new SetupData(null, null, SetupData.INFO_DEV_ID));
        adapter.add(new SetupData(null, null, SetupData.INFO_PL_VERS));
        // A header with a title of two spaces, placed after the info rows as the last header in
        // the list.
        adapter.add(new SetupData("  ", null, SetupData.SETUP_TYPE_GROUP_TITLE));

        // Single choice mode lets the list view track one checked position.
        lView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
    /**
     * Adapter that builds every cell itself, so the resource id passed to ArrayAdapter is 0. Its
     * constructor casts the context to SetupTable, so it can only be created from this activity.
     */
    private class SetupAdapter extends ArrayAdapter<SetupData> {
        SetupTable              setup;
        ArrayList<SetupData>    dataArray;
        public SetupAdapter(Context context, ArrayList<SetupData> setupList) {
            super(context, 0, setupList);
            // Kept so the touch listener can start activities from the activity that owns the
            // list.
            setup               = (SetupTable) context;
            dataArray           = setupList;
        }
        /**
         * Inflates a new cell on every call for each known row type and never reuses convertView
         * for them. Each branch sets the view id to the row's type when a tap should act, or to 0
         * when the row is inert, and CellTouchListener relies on exactly that. Disabled rows use
         * the plain cell layout with a 1x1 image, a grey title, a red reason and a hidden chevron.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View    cell = null;
            TextView cellTitle;
            TextView cellSubTitle;
            ImageView cellImage;
            SetupData sData = getItem(position);

            if(sData.stype == SetupData.SETUP_TYPE_GROUP_TITLE) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_groupheader, parent, false);
                // Id 0 makes header cells ignore touch in CellTouchListener.
                cell.setId(0);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                // Upper-cases the translated header.
                cellTitle.setText(mTx.item(sData.title, null).toUpperCase());
            } else if(sData.stype == SetupData.MNG_USB_KEYS) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                cell.setId(SetupData.MNG_USB_KEYS);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.usb_key);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_PL_SETUP_USB_ORG", null));
                RelativeLayout.LayoutParams paramsRel = (RelativeLayout.LayoutParams)cellTitle.getLayoutParams();
                // 16 dp in pixels, 44px at density 2.75: the top margin that centres the title when
                // the subtitle is hidden.
                float newY = 16 * getResources().getDisplayMetrics().density;
                paramsRel.setMargins(0, (int) newY, 0, 0);
                cellTitle.setLayoutParams(paramsRel);
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                cellSubTitle.setVisibility(View.INVISIBLE);
            } else if(sData.stype == SetupData.MNG_ALPHA_SORT) {
                // Switch rows get id 0: the Switch handles its own toggle, and tapping elsewhere
                // on the row does nothing.
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_switch, parent, false);
                cell.setId(0);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.alpha_search);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_PL_SETUP_ALPHA_SEARCH", null));
                RelativeLayout.LayoutParams paramsRel = (RelativeLayout.LayoutParams)cellTitle.getLayoutParams();
                float newY = 16 * getResources().getDisplayMetrics().density;
                paramsRel.setMargins(0, (int) newY, 0, 0);
                cellTitle.setLayoutParams(paramsRel);
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                cellSubTitle.setVisibility(View.INVISIBLE);

                Switch cellSwitch = cell.findViewById(R.id.cellSwitch);
                // The checked state is set before the listener is attached, so setting the initial
                // state on this new cell does not call onToggleAlphaSearch.
                if(mAlphaSort)  cellSwitch.setChecked(true);
                else            cellSwitch.setChecked(false);
                cellSwitch.setOnCheckedChangeListener(
                        (CompoundButton buttonView, boolean isChecked) -> onToggleAlphaSearch(isChecked)
                );
            } else if(sData.stype == SetupData.MNG_SEARCH_USB_KEY) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_switch, parent, false);
                cell.setId(0);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.search);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_PL_SETUP_AUTO_SEARCH", null));
                RelativeLayout.LayoutParams paramsRel = (RelativeLayout.LayoutParams)cellTitle.getLayoutParams();
                float newY = 16 * getResources().getDisplayMetrics().density;
                paramsRel.setMargins(0, (int) newY, 0, 0);
                cellTitle.setLayoutParams(paramsRel);
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                cellSubTitle.setVisibility(View.INVISIBLE);

                Switch cellSwitch = cell.findViewById(R.id.cellSwitch);
                if(mAutoSearch)  cellSwitch.setChecked(true);
                else             cellSwitch.setChecked(false);
                // Attached after setChecked for the same reason as the alphabetic switch: no
                // listener call while the initial state is drawn.
                cellSwitch.setOnCheckedChangeListener(
                        (CompoundButton buttonView, boolean isChecked) -> onToggleUSBAutoSearch(isChecked)
                );
            } else if(sData.stype == SetupData.MNG_PRE_USB_LIST) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_switch, parent, false);
                cell.setId(0);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.category);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("PRE_USB_LIST", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                cellSubTitle.setText(mTx.item("PRE_USB_LIST_DETAIL", null));

                Switch cellSwitch = cell.findViewById(R.id.cellSwitch);
                // On only when the stored value is exactly 1; a stored "2" shows off here but
                // would count as on for the full-text row, which accepts any nonzero value.
                if(Integer.parseInt(db.getBlockdata("PRE_USBLIST", "1"))==1) cellSwitch.setChecked(true);
                else                                                         cellSwitch.setChecked(false);
                cellSwitch.setOnCheckedChangeListener(
                        (CompoundButton buttonView, boolean isChecked) -> onTogglePreUSBList(isChecked)
                );
            } else if(sData.stype == SetupData.MNG_FULLTEXT) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_switch, parent, false);
                cell.setId(0);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.blank_row_img);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_SETUP_FULL_TEXT_VIEW_", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                cellSubTitle.setText(mTx.item("_FULL_TEXT_VIEW_EXPLAIN_", null));

                Switch cellSwitch = cell.findViewById(R.id.cellSwitch);
                // Any nonzero value shows on, matching the != 0 test in onToggleFullText.
                if(Integer.parseInt(db.getBlockdata("FULL_TEXT_VIEW", "1")) != 0)                    cellSwitch.setChecked(true);
                else                                                                                 cellSwitch.setChecked(false);
                cellSwitch.setOnCheckedChangeListener(
                        (CompoundButton buttonView, boolean isChecked) -> onToggleFullText(isChecked)
                );
            } else if(sData.stype == SetupData.MNG_KEYBOARD_LAYOUT) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                // Tappable row; CellTouchListener opens the keyboard layout screen for this id.
                cell.setId(SetupData.MNG_KEYBOARD_LAYOUT);

                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.keyboard);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("KBD_LAYOUT", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                cellSubTitle.setText(mTx.item("KBD_LAYOUT_DETAILS", null));
            } else if(sData.stype == SetupData.MNG_LNG_DEF) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                cell.setId(SetupData.MNG_LNG_DEF);

                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.blank_row_img);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("LNG_SELECTION", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                // The stored language id is itself used as the translation key for the language
                // name, appended after the detail text with one space.
                String lngID    = db.GETLNG();
                String lngStr   = mTx.item(lngID, null);
                cellSubTitle.setText(mTx.item("LNG_SELECTION_DETAIL", null) + " " + lngStr);
            } else if(sData.stype == SetupData.SETTING_BACKEND) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                // Tappable row that opens the backend server list.
                cell.setId(SetupData.SETTING_BACKEND);

                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.backend);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_PL_SETUP_BACKEND_SERVER", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                db.GETLNG();
                cellSubTitle.setText(mTx.item("_PL_DETAIL_SETUP_BACKEND_SERVER", null));
            } else if(sData.stype == SetupData.SYNC_ENTERPRISE) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                cell.setId(SetupData.SYNC_ENTERPRISE);

                cellImage   = cell.findViewById(R.id.cellImage);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_GO_SERVICE_", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                // Enabled only when online and checkTierAndSKeyValidity found a valid tier with an
                // uploaded SKey, or a server without SKey maintenance; the view id stays
                // SYNC_ENTERPRISE only on this path.
                if (!PhraseLockApplication.IS_OFFLINE() && mHasValidTierAndSKey) {
                    cellImage.setImageResource(R.drawable.setup);
                    RelativeLayout.LayoutParams paramsRel = (RelativeLayout.LayoutParams)cellTitle.getLayoutParams();
                    float newY = 16 * getResources().getDisplayMetrics().density;
                    paramsRel.setMargins(0, (int) newY, 0, 0);
                    cellTitle.setLayoutParams(paramsRel);
                    // Clearing the subtitle and moving the title down keeps the single line
                    // centred, as in the USB keys row.
                    cellSubTitle.setText(null);
                    cell.findViewById(R.id.cellChevron).setVisibility(View.VISIBLE);
                } else {
                    // Overwrites the id set above, so the disabled row no longer reacts to touch.
                    cell.setId(0);
                    cellImage.setImageResource(R.drawable.blank_row_img);
                    // Shrinks the image to 1x1 pixel, which keeps it in the layout but leaves it
                    // invisible.
                    cellImage.getLayoutParams().width   = 1;
                    cellImage.getLayoutParams().height  = 1;
                    cellTitle.setTextColor(getContext().getColor(R.color.pl_gray));
                    cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                    // The reason text tells the two causes apart: no connected key when offline,
                    // otherwise an invalid licence or SKey.
                    if(PhraseLockApplication.IS_OFFLINE())
                        cellSubTitle.setText(mTx.item("_NO_USBKEY_CONNECTED_", null));
                    else
                        cellSubTitle.setText(mTx.item("NO_VALID_LIC_OR_SKEY", null));
                    cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
            } else if(sData.stype == SetupData.SYNC_PRIV_IMPORT) {
                // Same enable rule as the enterprise row; when enabled, a dedicated layout shows a
                // button labelled with the row title, and the cell id is still 0, so the row body
                // ignores touch.
                if(!PhraseLockApplication.IS_OFFLINE() && mHasValidTierAndSKey) {
                    cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_sync_priv_import, parent, false);
                    Button btnImp   = cell.findViewById(R.id.syncLData);
                    btnImp.setText(sData.title);
                    cell.setId(0);
                } else {
                    cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                    cell.setId(0);
                    cellImage   = cell.findViewById(R.id.cellImage);
                    cellTitle   = cell.findViewById(R.id.cellTitle);
                    cellTitle.setText(sData.title);
                    cellSubTitle= cell.findViewById(R.id.cellSubTitle);
                    cellImage.setImageResource(R.drawable.blank_row_img);
                    cellImage.getLayoutParams().width   = 1;
                    cellImage.getLayoutParams().height  = 1;
                    cellTitle.setTextColor(getContext().getColor(R.color.pl_gray));
                    cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                    if(PhraseLockApplication.IS_OFFLINE())
                        cellSubTitle.setText(mTx.item("_NO_USBKEY_CONNECTED_", null));
                    else
                        cellSubTitle.setText(mTx.item("NO_VALID_LIC_OR_SKEY", null));
                    cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
            } else if(sData.stype == SetupData.SYNC_PRIV_EXPORT) {
                // Mirrors the import row with the export layout; the enable rule and the disabled
                // look are identical.
                if(!PhraseLockApplication.IS_OFFLINE() && mHasValidTierAndSKey) {
                    cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_sync_priv_export, parent, false);
                    Button btnExp   = cell.findViewById(R.id.syncLData);
                    btnExp.setText(sData.title);
                    cell.setId(0);
                } else {
                    cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                    cell.setId(0);
                    cellImage   = cell.findViewById(R.id.cellImage);
                    cellTitle   = cell.findViewById(R.id.cellTitle);
                    cellTitle.setText(sData.title);
                    cellSubTitle= cell.findViewById(R.id.cellSubTitle);
                    cellImage.setImageResource(R.drawable.blank_row_img);
                    cellImage.getLayoutParams().width   = 1;
                    cellImage.getLayoutParams().height  = 1;
                    cellTitle.setTextColor(getContext().getColor(R.color.pl_gray));
                    cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                    if(PhraseLockApplication.IS_OFFLINE())
                        cellSubTitle.setText(mTx.item("_NO_USBKEY_CONNECTED_", null));
                    else
                        cellSubTitle.setText(mTx.item("NO_VALID_LIC_OR_SKEY", null));
                    cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
            } else if(sData.stype == SetupData.SYNC_EXT_START) {
                // Unlike private import and export, this row needs only an online state, not a
                // valid tier and SKey; the button label comes from the same translation key that
                // buildSetupList used for the title.
                if(!PhraseLockApplication.IS_OFFLINE()) {
                    cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_sync_ext_start, parent, false);
                    Button btnExp = cell.findViewById(R.id.syncLData);
                    btnExp.setText(mTx.item("_PL_SETUP_RUN_SYNC_EXT_IMP", null));
                    cell.setId(0);
                } else {
                    cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                    cell.setId(0);
                    cellImage   = cell.findViewById(R.id.cellImage);
                    cellTitle   = cell.findViewById(R.id.cellTitle);
                    cellTitle.setText(sData.title);
                    cellSubTitle= cell.findViewById(R.id.cellSubTitle);
                    cellImage.setImageResource(R.drawable.blank_row_img);
                    cellImage.getLayoutParams().width   = 1;
                    cellImage.getLayoutParams().height  = 1;
                    cellTitle.setTextColor(getContext().getColor(R.color.pl_gray));
                    cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                    // The only disable cause checked here is being offline, so the no-key message
                    // is the only reason shown.
                    cellSubTitle.setText(mTx.item("_NO_USBKEY_CONNECTED_", null));
                    cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
            } else if(sData.stype == SetupData.SYNC_BES_FULL_SYNC) {
                // Enabled when online, or when offline but the DB reports a usable USB key;
                // onSyncLDataFullSyncStart handles the second case by falling back to the first
                // usable key.
                if (!PhraseLockApplication.IS_OFFLINE() || db.hasUseableUSBKey(self)) {
                    cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_sync_bes_full_sync, parent, false);
                    Button btnExp = cell.findViewById(R.id.syncLData);
                    btnExp.setText(sData.title);
                    cell.setId(0);
                } else {
                    cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                    cell.setId(0);
                    cellImage = cell.findViewById(R.id.cellImage);
                    cellTitle = cell.findViewById(R.id.cellTitle);
                    cellSubTitle = cell.findViewById(R.id.cellSubTitle);
                    cellImage.setImageResource(R.drawable.blank_row_img);
                    cellImage.getLayoutParams().width = 1;
                    cellImage.getLayoutParams().height = 1;
                    cellTitle.setTextColor(getContext().getColor(R.color.pl_gray));
                    cellTitle.setText(sData.title);
                    cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                    cellSubTitle.setText(mTx.item("_NO_USBKEY_CONNECTED_", null));
                    cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
            } else if(sData.stype == SetupData.SEC_USERAUTH) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_switch, parent, false);
                cell.setId(0);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellSubTitle= cell.findViewById(R.id.cellSubTitle);
                Switch  sw = cell.findViewById(R.id.cellSwitch);
                // The title and image depend on whether biometrics are available; the switch and
                // subtitle are the same in both cases.
                PhraseLockApplication.BioMode authMode = PhraseLockApplication.isBiometricAvailable(self);
                if ( authMode == PhraseLockApplication.BioMode.BIOMETRIC_ANY) {
                    cellImage.setImageResource(R.drawable.biometrics);
                    cellTitle.setText(mTx.item("PL_SETUP_BIOMETRIC"));
                    cellSubTitle.setText(mTx.item("_KEYSTORE_IS_ACTIVE_"));
                    sw.setVisibility(View.VISIBLE);
                }
                else {
                    cellImage.setImageResource(R.drawable.blank_row_img);
                    cellTitle.setText(mTx.item("PL_SETUP_PINCODE"));
                    cellSubTitle.setText(mTx.item("_KEYSTORE_IS_ACTIVE_"));
                    sw.setVisibility(View.VISIBLE);
                }
                // The initial state comes from the cached keystore flag and is set before the
                // listener, so drawing it does not trigger a toggle.
                if(mUserauth)   sw.setChecked(true);
                else            sw.setChecked(false);
                sw.setOnCheckedChangeListener(
                        (CompoundButton buttonView, boolean isChecked) -> onToggleUserAuthentication(isChecked, sw)
                );
            } else if(sData.stype == SetupData.AFC_AFSERVICE) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_autofill, parent, false);
                // The id is set in both states, so the row is always tappable; a tap asks to
                // enable or to disable depending on mAfEnabled.
                cell.setId(SetupData.AFC_AFSERVICE);

                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.autofill);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_PL_SETUP_AUTOFILL", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                // When enabled, a check mark replaces the chevron; when disabled, the subtitle
                // turns red and the chevron shows.
                if(mAfEnabled) {
                    cellSubTitle.setText(mTx.item("_PL_QUICK_TYPE_DETAIL_YES", null));
                    cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                    cell.findViewById(R.id.cellCheck).setVisibility(View.VISIBLE);
                } else {
                    cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                    cellSubTitle.setText(mTx.item("_PL_QUICK_TYPE_DETAIL_NO", null));
                    cell.findViewById(R.id.cellChevron).setVisibility(View.VISIBLE);
                    cell.findViewById(R.id.cellCheck).setVisibility(View.INVISIBLE);
                }
            } else if(sData.stype == SetupData.MNG_SPEED) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                cell.setId(SetupData.MNG_SPEED);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.speed);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(sData.title);
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                // The only row whose subtitle comes from the SetupData entry.
                cellSubTitle.setText(sData.subTitle);
            } else if(sData.stype == SetupData.BACKUPRESTORE_BACKUP) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                cell.setId(SetupData.BACKUPRESTORE_BACKUP);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_EDIT_USB_BACKUP_BTN_", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                // The phrase count is 0 when no key record was found, and that makes the backup
                // row inert even when online.
                int pCount  = 0;
                if(mUsb_oi_pidx != null)
                    pCount = db.countPhrases_for_usbKey(mUsb_oi_pidx, null);
                // Three outcomes: online with phrases gives a tappable row, online with no phrases
                // gives an inert row that says the key is empty, and offline gives an inert row
                // with a shrunk image.
                if (!PhraseLockApplication.IS_OFFLINE()) {
                    cellImage.setImageResource(R.drawable.backup);
                    if(pCount > 0) {
                        RelativeLayout.LayoutParams paramsRel = (RelativeLayout.LayoutParams)cellTitle.getLayoutParams();
                        float newY = 16 * getResources().getDisplayMetrics().density;
                        paramsRel.setMargins(0, (int) newY, 0, 0);
                        cellTitle.setLayoutParams(paramsRel);
                        cellSubTitle.setText(null);
                        cell.findViewById(R.id.cellChevron).setVisibility(View.VISIBLE);
                    } else {
                        cell.setId(0);
                        cellTitle.setTextColor(getContext().getColor(R.color.pl_gray));
                        cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                        cellSubTitle.setText(mTx.item("_EMPTY_PHRASES_USBKEY_", null));
                        cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                    }
                } else {
                    cell.setId(0);
                    cellImage.setImageResource(R.drawable.blank_row_img);
                    cellImage.getLayoutParams().width   = 1;
                    cellImage.getLayoutParams().height  = 1;
                    cellTitle.setTextColor(getContext().getColor(R.color.pl_gray));
                    cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                    cellSubTitle.setText(mTx.item("_NO_USBKEY_CONNECTED_", null));
                    cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
            } else if(sData.stype == SetupData.BACKUPRESTORE_RESTORE) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                cell.setId(SetupData.BACKUPRESTORE_RESTORE);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_EDIT_USB_RESTORE_BTN_", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                if (!PhraseLockApplication.IS_OFFLINE()) {
                    cellImage.setImageResource(R.drawable.restore);
                    // The restore row is tappable only when a non-empty current backup input is
                    // stored.
                    String backupInput  = db.getBlockdata("CURRENT_BACKUP_INPUT", null);
                    // Both a null and an empty stored value count as no backup.
                    if(backupInput != null && backupInput.length()!= 0) {
                        RelativeLayout.LayoutParams paramsRel = (RelativeLayout.LayoutParams) cellTitle.getLayoutParams();
                        float newY = 16 * getResources().getDisplayMetrics().density;
                        paramsRel.setMargins(0, (int) newY, 0, 0);
                        cellTitle.setLayoutParams(paramsRel);
                        cellSubTitle.setText(null);
                        cell.findViewById(R.id.cellChevron).setVisibility(View.VISIBLE);
                    } else {
                        cell.setId(0);
                        cellTitle.setTextColor(getContext().getColor(R.color.pl_gray));
                        cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                        cellSubTitle.setText(mTx.item("_EXPLAIN_NO_BACKUP_", null));
                        cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                    }
                } else {
                    cell.setId(0);
                    cellImage.setImageResource(R.drawable.blank_row_img);
                    cellImage.getLayoutParams().width   = 1;
                    cellImage.getLayoutParams().height  = 1;
                    cellTitle.setTextColor(getContext().getColor(R.color.pl_gray));
                    cellSubTitle.setTextColor(getContext().getColor(R.color.pl_red));
                    cellSubTitle.setText(mTx.item("_NO_USBKEY_CONNECTED_", null));
                    cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                }
            } else if(sData.stype == SetupData.INFO_DEV_ID) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                cell.setId(0);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.blank_row_img);
                cellImage.getLayoutParams().width   = 1;
                cellImage.getLayoutParams().height  = 1;
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_PL_SETUP_DEV_ID", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                // Shows the device GUID; the row is informational only with id 0.
                cellSubTitle.setText(AESPlnk.GetDeviceGUID(self));
                cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                cell.findViewById(R.id.cellCheck).setVisibility(View.INVISIBLE);
            } else if(sData.stype == SetupData.INFO_PL_VERS) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                cell.setId(0);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.blank_row_img);
                cellImage.getLayoutParams().width   = 1;
                cellImage.getLayoutParams().height  = 1;
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_PL_SETUP_PL_VERSION", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                // The version shown is this fixed string.
                cellSubTitle.setText("2.2.0");
                cell.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                cell.findViewById(R.id.cellCheck).setVisibility(View.INVISIBLE);
            } else if(sData.stype == SetupData.INFO_NEWS) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup, parent, false);
                // Tappable row that opens the intro screen; buildSetupList does not add this row
                // type.
                cell.setId(SetupData.INFO_NEWS);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.info);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_DISPLAY_INTRO_", null));
                RelativeLayout.LayoutParams paramsRel = (RelativeLayout.LayoutParams)cellTitle.getLayoutParams();
                float newY = 16 * getResources().getDisplayMetrics().density;
                paramsRel.setMargins(0, (int) newY, 0, 0);
                cellTitle.setLayoutParams(paramsRel);
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                cellSubTitle.setVisibility(View.INVISIBLE);
            } else if(sData.stype == SetupData.INFO_DEBUG) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_setup_debug, parent, false);
                cell.setId(SetupData.INFO_DEBUG);
                cellImage   = cell.findViewById(R.id.cellImage);
                cellImage.setImageResource(R.drawable.debug);
                cellTitle   = cell.findViewById(R.id.cellTitle);
                cellTitle.setText(mTx.item("_DEBUG_SUPPORT_", null));
                cellSubTitle    = cell.findViewById(R.id.cellSubTitle);
                cellSubTitle.setText(mTx.item("_DEBUG_SUPPORT_SUB_", null));
                // The check mark shows only for the stored value 1; parseInt throws on a value
                // that is not an integer.
                int debugSupport = Integer.parseInt(db.getBlockdata("DEBUG_SUPPORT", "0"));
                ImageView cellCheck = cell.findViewById(R.id.cellCheck);
                if(debugSupport == 1)   cellCheck.setVisibility(View.VISIBLE);
                else                    cellCheck.setVisibility(View.INVISIBLE);
            } else {
                // Any type without a branch reuses convertView as it is.
                cell = convertView;
            }
            // One listener instance is created on first use and shared by every cell; it works out
            // the row from the touched view's id.
            if(mCellTouchListener == null)
                mCellTouchListener  = new CellTouchListener();
            // Registered on every returned cell, including inert ones, which the listener then
            // ignores by their id of 0.
            cell.setOnTouchListener(mCellTouchListener);
            return cell;
        }
        CellTouchListener   mCellTouchListener  = null;
        /**
         * Handles raw touch events on cells. Only views with a positive id react: ACTION_DOWN
         * highlights the row, ACTION_UP restores white and runs the action for that id, and any
         * other action such as move or cancel just restores white. It always returns true, so the
         * cell's own touch handling never sees the events.
         */
        private final class CellTouchListener implements View.OnTouchListener {
            @Override public boolean onTouch(View v, MotionEvent event) {
                int vId = v.getId();
                // Cells with id 0 (headers, switch rows, button rows and disabled rows) get no
                // highlight and no action, but their events are still consumed.
                if(vId > 0) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundColor(getContext().getColor(R.color.pl_rowselect));
                    } else if(event.getAction() == MotionEvent.ACTION_UP) {
                        v.setBackgroundColor(getContext().getColor(R.color.pl_white));
                        if (DB.DBGEN)
                            Log.d(db.DBGLEVEL, "SetupTable-Touched-ID: " + vId);

                        if (vId == SetupData.MNG_USB_KEYS) {
                            Intent i = new Intent(setup, USBList.class);
                            setup.startActivity(i);
                        } else if (vId == SetupData.MNG_KEYBOARD_LAYOUT) {
                            Intent i = new Intent(setup, KBDLayout.class);
                            setup.startActivity(i);
                        } else if (vId == SetupData.MNG_LNG_DEF) {
                            Intent i = new Intent(setup, SelectLanguage.class);
                            setup.startActivity(i);
                        } else if (vId == SetupData.AFC_AFSERVICE) {
                            // Both branches open the same system autofill settings after
                            // confirmation; only the confirmation message differs with the current
                            // state.
                            if(mAfEnabled) {
                                PLAlertBuilder alert = new PLAlertBuilder(self);
                                alert.setTitle(mTx.item("PHRASE_LOCK_NAME"))
                                        .setMessage(mTx.item("WANT_DISABLE_AF"))
                                        .setNegativeButton(mTx.item("ABORT"), (dialog, which) -> {;})
                                        .setPositiveButton(mTx.item("CONTINUE"), (dialog, which) -> {
                                            AFPhraseList.AutoFillSettings(self);
                                        }).create().show();
                            } else {
                                PLAlertBuilder alert = new PLAlertBuilder(self);
                                alert.setTitle(mTx.item("PHRASE_LOCK_NAME"))
                                        .setMessage(mTx.item("WANT_ENABLE_AF"))
                                        .setNegativeButton(mTx.item("ABORT"), (dialog, which) -> {;})
                                        .setPositiveButton(mTx.item("CONTINUE"), (dialog, which) -> {
                                            AFPhraseList.AutoFillSettings(self);
                                        }).create().show();
                            }
                        } else if(vId == SetupData.MNG_SPEED) {
                            Intent i = new Intent(setup, Speed.class);
                            setup.startActivity(i);

                        } else if(vId == SetupData.SETTING_BACKEND) {
                            Intent i = new Intent(setup, BackendList.class);
                            setup.startActivity(i);
                        } else if(vId == SetupData.SYNC_ENTERPRISE) {
                            Intent i = new Intent(setup, Service.class);
                            setup.startActivity(i);
                        } else if (vId == SetupData.BACKUPRESTORE_BACKUP) {
                            Intent i = new Intent(setup, Backup.class);
                            setup.startActivity(i);
                        } else if (vId == SetupData.INFO_NEWS) {
                            Intent i = new Intent(setup, Intro.class);
                            setup.startActivity(i);
                        } else if (vId == SetupData.BACKUPRESTORE_RESTORE) {
                            Intent i = new Intent(setup, Restore.class);
                            setup.startActivity(i);
                        } else if (vId == SetupData.INFO_DEBUG) {
                            // Requests the server delay factor before asking about debug support;
                            // the reply arrives later in asyncReply, independent of the dialog
                            // answer.
                            updateAndroidDelay();
                            PLAlertBuilder alert = new PLAlertBuilder(setup);
                            alert.setPositiveButton(mTx.item("YES_HELP", null), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Yes stores "1" and refreshes the adapter so the
                                            // debug row's check mark updates.
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                db.setBlockdata("DEBUG_SUPPORT", "1");
                                                if(DB.DBGEN)
                                                    Log.d(db.DBGLEVEL, "Debug-Mode: ON");
                                                if(adapter != null)
                                                    adapter.notifyDataSetChanged();
                                            }
                                        }
                                    })
                                    .setNegativeButton(mTx.item("NO_THX", null), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                // No stores "0"; a dialog dismissed without either
                                                // button leaves the stored value unchanged.
                                                db.setBlockdata("DEBUG_SUPPORT", "0");
                                                if(DB.DBGEN)
                                                    Log.d(db.DBGLEVEL, "Debug-Mode: OFF");
                                                if(adapter != null)
                                                    adapter.notifyDataSetChanged();
                                            }
                                        }
                                    })
                                    .setTitle(mTx.item("YOUR_HELP", null))
                                    .setMessage(mTx.item("WHY_HELP", null))
                                    .create().show();
                        }
                    } else {
                        v.setBackgroundColor(getContext().getColor(R.color.pl_white));
                    }
                }
                return true;
            }
        }
    }

    /**
     * Loads the stored value into the cache, writes only when the switch differs from it, then
     * reads back so the cache matches what the DB holds. For example, stored "1" and en false
     * writes "0" and leaves mAutoSearch false.
     */
    public void onToggleUSBAutoSearch(boolean en) {
        int searchUSB   = Integer.parseInt(db.getBlockdata("AUTO_SEARCH_USB", "1"));
        if(searchUSB != 0)  mAutoSearch = true;
        else                mAutoSearch = false;

        if(en != mAutoSearch) {
            if(en)  db.setBlockdata("AUTO_SEARCH_USB","1");
            else    db.setBlockdata("AUTO_SEARCH_USB","0");
        }
        // The read-back means that if a write did not take effect, the cache still reports the
        // stored state.
        searchUSB   =  Integer.parseInt(db.getBlockdata("AUTO_SEARCH_USB", "1"));
        if(searchUSB == 0)  mAutoSearch = false;
        else                mAutoSearch = true;
        if(DB.DBGEN) Log.d(db.DBGLEVEL, "Toggle USB-Auto-Search: " + en);
    }
    /**
     * Same read, compare, write and read-back cycle as auto search, on ALPHABETIC_SEARCH with
     * default "0".
     */
    public void onToggleAlphaSearch(boolean en) {
        int alpha       =  Integer.parseInt(db.getBlockdata("ALPHABETIC_SEARCH", "0"));
        if(alpha != 0)  mAlphaSort = true;
        else            mAlphaSort = false;

        if(en != mAlphaSort) {
            if(en)  db.setBlockdata("ALPHABETIC_SEARCH","1");
            else    db.setBlockdata("ALPHABETIC_SEARCH","0");
        }
        alpha    =  Integer.parseInt(db.getBlockdata("ALPHABETIC_SEARCH", "0"));
        if(alpha == 0)  mAlphaSort = false;
        else            mAlphaSort = true;
        if(DB.DBGEN)  Log.d(db.DBGLEVEL, "Toggle Alpha-Auto-Search:" + en);
    }
    /**
     * Ignores en and flips the state based on the cached flag; setting the switch to the state the
     * user just chose does not change it, so the listener is not called again.
     */
    public void onToggleUserAuthentication(boolean en, Switch sw) {
        if(mUserauth) {
            sw.setChecked(false);
            AESPlnk.ksSetUserVerification(self, false);
            // Re-reads the keystore flag so the cache follows what was actually stored, not what
            // was requested.
            mUserauth = AESPlnk.ksGetUserVerification(self);
        } else {
            sw.setChecked(true);
            AESPlnk.ksSetUserVerification(self, true);
            // Same read-back for the enabling path.
            mUserauth = AESPlnk.ksGetUserVerification(self);
        }
    }
    /**
     * Writes only when the requested state differs from the stored one; there is no cached field,
     * so the next getView reads the DB directly.
     */
    public void onToggleFullText(boolean en) {
        int fullTextIst     =  Integer.parseInt(db.getBlockdata("FULL_TEXT_VIEW", "1"));
        boolean fullTextSoll= (fullTextIst != 0);
        if(en != fullTextSoll) {
            if(en)  db.setBlockdata("FULL_TEXT_VIEW","1");
            else    db.setBlockdata("FULL_TEXT_VIEW","0");
        }
        if(DB.DBGEN)
            Log.d(db.DBGLEVEL, "Toggle Full-Text-View: " + en);
    }
    /**
     * Stored on means exactly 1, matching the getView test; writes happen only on a change.
     */
    public void onTogglePreUSBList(boolean en) {
        int preUSBListIst       =  Integer.parseInt(db.getBlockdata("PRE_USBLIST", "1"));
        boolean preUSBListSoll  = (preUSBListIst == 1);
        if(en != preUSBListSoll) {
            if(en)  db.setBlockdata("PRE_USBLIST","1");
            else    db.setBlockdata("PRE_USBLIST","0");
        }
        // The logged value is the state before the toggle.
        if(DB.DBGEN)  Log.d(db.DBGLEVEL, "Toggle Pre-USBList: " + preUSBListSoll);
    }
    /**
     * Stores "DE" as the user language, then translates the static layout, the title and the rows
     * again; the row texts change because getView calls translation each time it draws.
     */
    public void  onSelGerman(View v) {
        db.setBlockdata("USER_LNG", "DE");
        mTx.translateRelativeLayout(findViewById(R.id.SETUP));
        setTitle(mTx.item("_SETUP_", null));
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Same sequence as onSelGerman with "EN".
     */
    public void  onSelEnglish(View v) {
        db.setBlockdata("USER_LNG", "EN");
        mTx.translateRelativeLayout(findViewById(R.id.SETUP));
        setTitle(mTx.item("_SETUP_", null));
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Sends the delay request with this activity as its callback; asyncReply handles the reply,
     * and an exception while starting is logged only when DB.DBGEN is set.
     */
    public void updateAndroidDelay() {
        if(DB.DBGEN)  Log.d(db.DBGLEVEL, "updateAndroidDelay");
        try {
            AsyncRQT async = new AsyncRQT();
            async.initRQT(this, "_GET_ANDROID_DELAY_", this);
            async.execute("");
        } catch (Exception e) {
            if(DB.DBGEN)  Log.d(db.DBGLEVEL, "EXCEPTION in updateAndroidDelay: " + e.getMessage());
        }
    }

    // =================================================================================
    // = Click-Actions
    // =================================================================================
    // Import private data from the backend server
    public void onSyncLDataPrivImport(View v) {
        // Expects backendServer to be non-null; buildSetupList adds the import row only when the
        // server offers private sync up.
        backendServer.importAllPrivate(mUsb_oi_pidx);
    }

    // Sync Local Data to own BES-Server
    public void onSyncLDataPrivExport(View v) {
        // Uses the same record index as import; with mHasValidTierAndSKey true,
        // checkTierAndSKeyValidity has already set mUsb_oi_pidx.
        backendServer.exportAllPrivate(mUsb_oi_pidx);
    }

    // import all PLKey from Extern Server on USB
    public void onSyncLDataExtStart(View v) {
        // The external import row is enabled while online without the tier check, so mUsb_oi_pidx
        // can still be null when this runs.
        backendServer.importAllExtern(mUsb_oi_pidx);
    }

    // Execute a full sync of backendserver
    public void onSyncLDataFullSyncStart(View v) {
        // Uses the connected key when known; otherwise, for example when offline with a usable
        // key, it falls back to the first usable key the DB reports.
        if(mUsb_oi_pidx != null)
            backendServer.fullAllSync(mUsb_oi_pidx);
        else {
            String firstUSB = db.getFirstUseableUSBKeyOiPidx(self);
            backendServer.fullAllSync(firstUSB);
        }
    }

    // Update Translation
    public void onUpdateLanguage(View v) {
        // Sends the stored translation hash, defaulting to "0", with the request, then shows a
        // waiting dialog whose abort button cancels the async task.
        try {
            AsyncRQT async = new AsyncRQT();
            async.initRQT(this, "_PRE_LOAD_TRANS_DATA_ALL_", this);
            async.setParam(db.getBlockdata("TRANS_HASH_CURR", "0"), "IPX-TRANS-HASH-CURR");
            async.execute("");
            startIdleAbortDlg(0,
                    mTx.item("_IDLE_PLS_BE_PATIENT_", null),
                    mTx.item("ABORT", null),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The anonymous listener can use async because it is never reassigned.
                            async.cancel(true);
                        }
                    }
            );
        } catch (Exception ex) {
            if (DB.DBGEN) Log.d(db.DBGLEVEL, "EXCEPTION in onUpdateLanguage: " + ex.getMessage());
        }
    }
    // =================================================================================
    // == AYNC CALLBACKS
    // =================================================================================
    @Override public void asyncReply(String requestName, byte[] buffer) {
        if (DB.DBGEN) {
            // Logs the reply time with millisecond precision in German locale formatting.
            Log.d(db.DBGLEVEL, "End   AsyncRqt: " + new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss:SSS", Locale.GERMAN).format(new Date()));
        }
        stopIdleAbortDlg();
        if (buffer != null) {
            NSDictionary phpObj;
            try {
                NSDictionary replyDict = DB.makeComplexDictionary(new String(buffer));
                if(replyDict == null)       return;
                phpObj = (NSDictionary) replyDict.objectForKey("_phpres");
                if(phpObj == null)          return;
                // toString on a missing "restype" throws, and the catch below turns that into a
                // quiet return.
                String phpRType = phpObj.objectForKey("restype").toString();
                if (phpRType != null && phpRType.equals("_PRE_LOAD_TRANS_DATA_ALL__r")) {
                    return;
                }
                if(phpRType == null)                          return;
                if(!phpRType.equals("_GET_ANDROID_DELAY__r")) return;
            } catch (Exception e) {
                // Parse or cast failures are logged only when DB.DBGEN is set, and the reply is
                // dropped.
                if(DB.DBGEN) Log.d(db.DBGLEVEL, "EXCEPTION asyncReply: " + e.getMessage());
                return;
            }
            try {
                NSDictionary aDelay = (NSDictionary) phpObj.objectForKey("adelay");
                // A missing "adelay" or "_value_" throws here and is swallowed by the catch, so
                // DELAY_FACTOR keeps its previous value.
                String androidDelay = aDelay.objectForKey("_value_").toString().toUpperCase();
                if(androidDelay != null && androidDelay.length() > 0) {
                    if(DB.DBGEN) Log.d(db.DBGLEVEL, "SetupTable-New Android Delay: " + androidDelay);
                    // Stored only for a non-empty value, so an empty reply cannot clear an
                    // existing factor.
                    db.setBlockdata("DELAY_FACTOR", androidDelay);
                }
            } catch (Exception ignored) {/*NOP*/ }

            try {
                phpObj.objectForKey("adelay").toString();
            } catch (Exception ignored) {/*NOP*/}
        }
    }
}
