/*
 * Synchronises locally stored phrases with a remote server over form-encoded POST requests. Single
 * phrases are verified, compared or pushed; bulk runs import own phrases, import phrases that
 * originate from another key, or export own ones. A bulk run installs a main-looper Handler in
 * itemListHandler that handles one phrase per message and posts the next message through
 * invokeNextSynchronisationAction. When a local and a server copy differ, the loop stops and
 * DisplayPXDiff opens through launchSynchronisation; its result callback imports, exports or
 * continues and then posts the next step. Run state such as mUsb_oi_pidx, mAesKey,
 * mLast_phrase_oi_pidx, mP4 and mPhraseDict is shared by these steps and overwritten by each new
 * run.
 */
package com.midano.plock6.synchronisation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.SKeyX;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;
import com.midano.plock6.worker.DisplayPXDiff;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Serves as the IBEServer implementation for one configured server record and as the delegate type
 * DisplayPXDiff declares. Every run start overwrites the shared fields, so one instance holds the
 * state of only the latest run.
 */
public class BES_PLES_V1 implements IBEServer, DisplayPXDiff.ILDataDiffDelegate {
    /**
     * Single database handle taken from the application once, when the class loads, and shared by
     * every instance and by the static helpers below.
     */
    private static final DB db = PhraseLockApplication.getDB();

    // -- _SYNC_LDATA_UP_OWN_
    // -- _SYNC_LDATA_UP_EXT_
    // -- _SYNC_LDATA_UP_DISTINCT_
    // -- _SYNC_LDATA_UP_DISTINCT_EXT_

    // -- _SYNC_LDATA_VERIFY_
    // -- _SYNC_LDATA_DOWN_
    // -- _SYNC_LDATA_DOWN_AS_EXT

    private PLActivity mActivty;
    /**
     * Created only by verifyConfig when the config passes, and reset to null at the start of each
     * init call. Every network step dereferences it directly, so a successful init must come
     * before any sync call.
     */
    private RestX mRestX;
    /**
     * Key used to decrypt server ciphers, compare imports, encrypt exports and read stored skeys.
     * fullSingleSync derives it from the phrase and the three bulk runs from the USB key index;
     * later steps reuse whatever the last run set.
     */
    private AESPlnk mAesKey;
    /**
     * Stays null when the constructor gets no activity, and then no diff screen can be opened. The
     * callback registered with it drives the bulk loops onward after the user decides.
     */
    private ActivityResultLauncher<Intent> launchSynchronisation = null;

    /**
     * Filled from the config's user uuid. setSyncState stamps it into phrases as their server
     * binding, and exportAllPrivate considers only phrases whose binding matches it, ignoring
     * case.
     */
    private String mServerUUID;

    /**
     * Set only when the activity implements the callback interface. Every reloadContentView call
     * checks it for null first, so an activity without the interface simply gets no refresh.
     */
    IBEServer.IBEServerCB mIBEServerCB;

    /**
     * The current phrase's p4 element on the single-phrase path. fullSingleSync sets it, and the
     * verify and distinct runners read and update it.
     */
    private DDXMLElement mP4;
    /**
     * Database dump of the same phrase, set together with mP4 in fullSingleSync; the single-phrase
     * runners read its lidx, p1, p5 and label entries.
     */
    private NSDictionary mPhraseDict;
    /**
     * Index of the local USB key the current run works for. It is sent as IPX-OI-PIDX in most
     * requests and keys every database and skey lookup; an extern item's source index is compared
     * against it.
     */
    private String mUsb_oi_pidx;


    // set_progress_and_import
    private Handler itemListHandler = null;
    /**
     * Wait in milliseconds handed to every readDataSyncron call in this class.
     */
    int SYNCHRON_WAIT_TIME_MS = 2000;
    /**
     * Compared against the status code readDataSyncron returns. Any other code makes a step give
     * up silently; in a bulk import that ends the run, and in the bulk export it skips the item.
     */
    int HTTP_OK = 200;

    // state machine
    private int mLast_phrase_oi_pidx;


    /**
     * AndroidX requires registerForActivityResult to be called before the activity reaches
     * STARTED, so this object has to be created early in the activity's life. The registered
     * callback receives the diff screen's decision as a result code and, except for abort and
     * unknown codes, resumes any running bulk loop. A result without an Intent is ignored
     * entirely, so the loop stays halted.
     */
    BES_PLES_V1(PLActivity activity) {
        mActivty = activity;
        if (activity != null) {
            launchSynchronisation = activity.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Intent data = result.getData();
                        if (data != null) {
                            if (result.getResultCode() == DisplayPXDiff.DIFFPX_IMPORT) {
                                // Merges the server copy described in the Intent into the local
                                // phrase, then posts the next bulk step. During single-phrase sync
                                // itemListHandler is null, so the post does nothing.
                                importLData(data, null, null, null);
                                invokeNextSynchronisationAction();
                            } else if (result.getResultCode() == DisplayPXDiff.DIFFPX_EXPORT) {
                                // Pushes the version described in the Intent up to the server,
                                // then resumes the loop the same way an import does.
                                exportLData(data, null, null, null);
                                invokeNextSynchronisationAction();
                            } else if (result.getResultCode() == DisplayPXDiff.DIFFPX_ABORT) {
                                // Abort posts nothing, so a bulk run stops here without the done
                                // alert. The idle dialog was already stopped before the diff
                                // screen opened.
                                Log.d(DB.DBGLEVEL, "DisplayPXDiff.DIFFPX_ABORT");
                            } else if (result.getResultCode() == DisplayPXDiff.DIFFPX_CONTINUE) {
                                // Continue leaves this phrase as it is and moves on to the next
                                // item.
                                invokeNextSynchronisationAction();
                            } else {
                                Log.d(DB.DBGLEVEL, "DisplayPXDiff...Unknown");
                            }
                        }
                    });
        }
    }

    /**
     * Rebinds the object to a new activity and loads the server record marked as active. The
     * callback and mRestX are cleared first, so a config that fails verification leaves no client
     * from an earlier init behind.
     */
    @Override
    public boolean initWithActiveBEServer(PLActivity activity) {
        mRestX = null;
        mActivty = activity;
        mIBEServerCB = null;
        if (activity instanceof IBEServer.IBEServerCB) {
            mIBEServerCB = (IBEServer.IBEServerCB) activity;
        }

        return verifyConfig(db.getBackendServerActive());
    }

    @Override
    public boolean initBEServerWithUUID(PLActivity activity, String uuid) {
        // Same as initWithActiveBEServer, except that the server record is picked by its uuid;
        // verifyConfig returns false for a null record.
        mRestX = null;
        mActivty = activity;
        mIBEServerCB = null;
        if (activity instanceof IBEServer.IBEServerCB) {
            mIBEServerCB = (IBEServer.IBEServerCB) activity;
        }
        return verifyConfig(db.getBackendServerByUUID(uuid));
    }

    /**
     * Accepts a server record only when its configData value Base64-decodes to JSON whose user
     * object holds uuid, servername, protocol and url. JSONObject.getString throws for a missing
     * key and getJSONObject throws for a missing user object; the catch turns either into false.
     * mServerUUID is assigned before the remaining checks, so it can hold a value even when false
     * is returned. Example: a user object whose protocol is "" reaches the check below and fails
     * it.
     */
    public boolean verifyConfig(NSDictionary rec) {
        String serverUrl;
        if (rec != null) {
            String jsConfig = DB.getDictStringValue((NSDictionary) rec.objectForKey("configData"), "_value_");
            if (jsConfig != null) {
                String configDecript = AESPlnk.b64decode2String(jsConfig);
                if (configDecript != null) {
                    try {
                        JSONObject root = new JSONObject(configDecript);
                        JSONObject config = root.getJSONObject("user");
                        if (config != null) {
                            mServerUUID = config.getString("uuid");
                            String serverName = config.getString("servername");
                            String protocol = config.getString("protocol");
                            serverUrl = config.getString("url");
                            // Only protocol must be non-empty here; the other three values pass
                            // once getString has returned them.
                            if ((mServerUUID != null && mServerUUID.length() >= 0) &&
                                    (serverName != null && serverName.length() >= 0) &&
                                    (protocol != null && protocol.length() > 0) &&
                                    (serverUrl != null && serverUrl.length() >= 0)) {
                                // The only place in the class that creates the REST client.
                                mRestX = new RestX();
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        Log.d(DB.DBGLEVEL, "Exception in BES_PLES_V1::initBEServer: " + e.getMessage());
                    }
                }
            }
        }

        return false;
    }

    /**
     * Holds no stored credentials, so there is nothing to remove and success is reported.
     */
    @Override
    public boolean removeCredential(String uuid) {
        return true;
    }

    @Override
    public int getIcon72() {
        return R.drawable.backend;
    }

    @Override
    public int getIconIntSync() {
        return R.drawable.sync_intern;
    }

    @Override
    public int getIconExtSync() {
        return R.drawable.sync_extern;
    }

    @Override
    public String getServerUUID() {
        return mServerUUID;
    }

    /**
     * No user identity is kept for this server type.
     */
    @Override
    public String getUserUUID() {
        return null;
    }

    /**
     * Token requests are not supported.
     */
    @Override
    public boolean rqtGetToken() {
        return false;
    }

    @Override
    public boolean needEnterpriseToken() {
        return true;
    }

    @Override
    public boolean useOffline() {
        return true;
    }

    @Override
    public boolean supportsPLSKEY() {
        return true;
    }

    @Override
    public boolean supportsPrivateEncrytion() {
        return false;
    }

    @Override
    public boolean hasExternSyncUp() {
        return true;
    }

    @Override
    public boolean hasPrivateSyncUp() {
        return true;
    }

    @Override
    public boolean hasPrivateSyncDown() {
        return true;
    }

    /**
     * Single-phrase sync is offered through fullSingleSync, but whole-store sync is not, which
     * matches the empty fullAllSync below.
     */
    @Override
    public boolean hasFullFeatureSingleSync() {
        return true;
    }

    @Override
    public boolean hasFullFeatureAllSync() {
        return false;
    }


    // --------------------------------------------------------------------------
    //
    //        handle synchron for single ref
    //
    // --------------------------------------------------------------------------
    protected void updateIdleMessage(String msg) {
        // Any exception from the dialog is swallowed, so a failing title update never aborts the
        // sync step that called it. A null label passes null to setTitle.
        try {
            if (mActivty.mIdleAbortDlg != null) {
                mActivty.mIdleAbortDlg.setTitle(msg);
            }
        } catch (Exception e) {
        }
    }

    protected void invokeNextSynchronisationAction() {
        // itemListHandler is null outside a bulk run (fullSingleSync clears it), so no message is
        // sent then. Inside a run, each message makes handleMessage process exactly one item on
        // the main looper. That step posts again itself unless it stops for a dialog.
        if (itemListHandler != null) {
            itemListHandler.sendMessage(itemListHandler.obtainMessage());
        }
    }

    @Override
    public void setSyncState(DDXMLElement p4, String phrase_lidx, String orig_oi_pidx,
                             String change_ts, String change_ft, boolean remember_state) {
        // A null p4 is ignored. With remember_state the phrase is bound to this server: sync on,
        // origin index set ("0" for an own phrase), server uuid stamped, and missing timestamps
        // replaced by the current time. Without it the binding is removed and missing timestamps
        // become empty strings. Both branches switch editing and write-back on and persist the
        // element under phrase_lidx.
        if (p4 != null) {
            if (remember_state) {
                PhraseX.setSyncActive(p4, true);
                if (orig_oi_pidx != null) {
                    PhraseX.setOrigOiPidx(p4, orig_oi_pidx);
                } else {
                    PhraseX.setOrigOiPidx(p4, "0");
                }
                PhraseX.setBESUUID(p4, mServerUUID);
                PhraseX.setEditableActive(p4, true);
                PhraseX.setWriteBackActive(p4, true);
                PhraseX.setChangeDateTs(p4, change_ts != null ? change_ts : FC.getCurrentTimeStamp());
                PhraseX.setChangeDateFt(p4, change_ft != null ? change_ft : FC.getCurrentFormatetDate());
            } else {
                PhraseX.setSyncActive(p4, false);
                PhraseX.setOrigOiPidx(p4, "0");
                PhraseX.setBESUUID(p4, null);
                PhraseX.setEditableActive(p4, true);
                PhraseX.setWriteBackActive(p4, true);
                PhraseX.setChangeDateTs(p4, change_ts != null ? change_ts : "");
                PhraseX.setChangeDateFt(p4, change_ft != null ? change_ft : "");
            }
            PhraseX.saveP4ByLidx(p4, phrase_lidx);
        }
    }

    /**
     * Clearing itemListHandler keeps the diff callback from advancing an earlier bulk loop.
     * dic_ref must not be null, because its lidx is read at once. A phrase already marked for sync
     * goes straight to executeSynchronisation; otherwise verifySynchronisation first asks the
     * server whether sync may be activated. oi_pidx is kept as the key index for every later
     * request.
     */
    @Override
    public void fullSingleSync(String oi_pidx, NSDictionary dic_ref, DDXMLElement p4, boolean forceSync) {
        itemListHandler = null;
        mUsb_oi_pidx = oi_pidx;
        mPhraseDict = dic_ref;
        mP4 = p4;

        String phrase_lidx = DB.getDictStringValue((NSDictionary) dic_ref.objectForKey("lidx"), "_value_");
        // The key is derived from this phrase's lidx; the bulk runs derive it from the USB key
        // index instead.
        mAesKey = AESPlnk.getCorrectAesKeyForPhrase(mActivty, phrase_lidx, false);

        if (PhraseX.isSyncActive(p4)) {
            executeSynchronisation(true, true);
        } else {
            verifySynchronisation();
        }
    }

    /**
     * Empty: hasFullFeatureAllSync reports false, and calling this does nothing.
     */
    @Override
    public void fullAllSync(String oi_pidx) {

    }


    /**
     * Fetches the next own phrase from the server using a cursor. IPX-LAST-PIDX-370 carries the
     * last index seen, and the reply's oi_370_pidx becomes the new cursor. Example: a run starts
     * at 0 and the reply names 42, so the next call sends 42. Null is returned for a non-200
     * status, an empty reply, cres other than 1, or a new cursor of 0 or less; each of these ends
     * the bulk import.
     */
    private NSDictionary getNextInternPhraseItem() {
        HttpURLConnection req = getPLESCoreRequest(mActivty);
        String usb_sno = db.read_usb_sno_by_oi_pidx(mUsb_oi_pidx);
        RestX.setParam(req, "IPX-USB-SNO", usb_sno);
        RestX.setParam(req, "IPX-OI-PIDX", mUsb_oi_pidx);
        RestX.setParam(req, "IPX-LAST-PIDX-370", String.valueOf(mLast_phrase_oi_pidx));

        // check for all distinct changes and return to next
        if (mRestX.readDataSyncron(req, setCoreCommand("_SYNC_LDATA_UP_OWN_"), SYNCHRON_WAIT_TIME_MS) == HTTP_OK) {
            NSDictionary res = extractPLESResultAsDictionary(mRestX.getSyncRespone());
            if (res != null && res.size() > 0) {
                NSDictionary cres = (NSDictionary) res.objectForKey("cres");
                int result = DB.getDictIntValue(cres, "_value_");
                if (result == 1) {
                    NSDictionary oi_370 = (NSDictionary) res.objectForKey("oi_370_pidx");
                    mLast_phrase_oi_pidx = DB.getDictIntValue(oi_370, "_value_");
                    if (mLast_phrase_oi_pidx > 0) {
                        return res;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Imports every own phrase the server holds for this key, one item per handler message. The
     * cursor starts at 0, and the key's sno and skey are read once for the whole run; the skey
     * decrypts each server cipher. The abort button in the idle dialog only asks the callback to
     * reload the view.
     */
    @Override
    public void importAllPrivate(String oi_pidx) {
        mUsb_oi_pidx = oi_pidx;
        mLast_phrase_oi_pidx = 0;
        mAesKey = AESPlnk.getCorrectAesKeyForUSBKey(mActivty, mUsb_oi_pidx, true);
        String usb_sno = db.read_usb_sno_by_oi_pidx(mUsb_oi_pidx);
        DDXMLElement eSkey = SKeyX.getSKey_by_usb_oi_pidx(mAesKey, mUsb_oi_pidx);

        mActivty.startIdleAbortDlg(0, mActivty.mTx.item("_IDLE_PLS_BE_PATIENT_", null),
                mActivty.mTx.item("ABORT", null), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mIBEServerCB != null) {
                            mIBEServerCB.reloadContentView();
                        }
                    }
                });

        // Each message fetches one item. The step then ends in one of three ways: it posts the
        // next message, it stops at the diff screen, or, when no item remains, it closes the idle
        // dialog and shows the done alert.
        itemListHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // go thru items on this callback one bye one and import importences..
                NSDictionary phraseItem = getNextInternPhraseItem();
                if (phraseItem != null) {
                    NSDictionary labelS = (NSDictionary) phraseItem.objectForKey("label");
                    String label = DB.getDictStringValue(labelS, "_value_");
                    NSDictionary sublabelS = (NSDictionary) phraseItem.objectForKey("sublabel");
                    String sublabel = DB.getDictStringValue(sublabelS, "_value_");
                    String phrase_uuid = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("uuid"), "_value_");
                    String cipherStr = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("cipher"), "_value_");
                    String change_ts = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("change_ts"), "_value_");
                    String change_ft = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("change_ft"), "_value_");
                    boolean canEdit = DB.getDictBoolValue((NSDictionary) phraseItem.objectForKey("canEdit"), "_value_");
                    boolean canWrt = DB.getDictBoolValue((NSDictionary) phraseItem.objectForKey("canWrite"), "_value_");

                    if (label != null) {
                        // Labels arrive Base64-encoded and are decoded before being shown or
                        // stored.
                        label = AESPlnk.b64decode2String(label);
                    }
                    if (sublabel != null) {
                        sublabel = AESPlnk.b64decode2String(sublabel);
                    }
                    updateIdleMessage(label);

                    // update sublabel (DB-Lable vs. GBL-Lable)..
                    String tmp_phrase_lidx = db.getPhraseLidxByUUID(phrase_uuid, mUsb_oi_pidx);
                    if (tmp_phrase_lidx != null) {
                        String dbLabel = db.getPhraseItemByLidx(tmp_phrase_lidx, "p1");
                        if (sublabel != null && !sublabel.equals(dbLabel)) {
                            db.update_px(tmp_phrase_lidx, "p1", sublabel);
                        } else {
                            if (sublabel == null && dbLabel != null) {
                                db.update_px(tmp_phrase_lidx, "p1", "");
                            }
                        }
                    }

                    // current p4
                    NSDictionary dbDic = db.dumpPhraseByUuid(phrase_uuid, mUsb_oi_pidx);
                    String p4 = DB.getDictStringValue((NSDictionary) dbDic.objectForKey("p4"), "_value_");
                    DDXMLElement p4e = null;
                    if (p4 != null) {
                        p4e = PhraseX.makeP4FromB64String(p4);
                    }

                    // The server cipher is decrypted with the run's key and the own skey. Origin
                    // "0" marks it as own data, and the rights come from the server's canEdit and
                    // canWrite values.
                    DDXMLElement imp = PhraseX.makeFromJSONImport(mAesKey, cipherStr, eSkey);
                    PhraseX.setChangeDateTs(imp, change_ts);
                    PhraseX.setChangeDateFt(imp, change_ft);
                    PhraseX.setOrigOiPidx(imp, "0");
                    PhraseX.setEditableActive(imp, canEdit);
                    PhraseX.setWriteBackActive(imp, canWrt);
                    PhraseX.setSyncActive(imp, true);

                    // Like the extern import, the loop stops for the diff screen; the diff result
                    // handler posts the next step.
                    if (imp != null && p4e != null) {
                        if (PhraseX.isSyncActive(p4e)) {
                            if (!PhraseX.isImportEqual(mAesKey, p4e, imp)) {
                                mActivty.stopIdleAbortDlg(); // stop for phrase diff display...
                                Intent detailsIntent = DisplayPXDiff.displayImportDiff(
                                        mActivty, tmp_phrase_lidx, mUsb_oi_pidx, p4e, imp, DisplayPXDiff.DIFFPX_MODE_IMP);
                                launchSynchronisation.launch(detailsIntent);
                                return;
                            }
                        }
                    } else {
                        // A phrase unknown locally gets a new or existing lidx for its uuid, and
                        // setSyncState binds it to this server and saves it. It is then marked
                        // offline when the key runs in offline mode, gets its sublabel, is saved
                        // once more, and is added to category 1 under the key's sno.
                        if (imp != null && p4e == null) {
                            // new phrase
                            tmp_phrase_lidx = db.getOrMakePhraseLidxByUUID(mAesKey, phrase_uuid, mUsb_oi_pidx, label);
                            if (tmp_phrase_lidx != null) {
                                setSyncState(imp, tmp_phrase_lidx, null, null, null, true);
                                if (db.get_offline_mode(mUsb_oi_pidx)) {
                                    db.update_phrase_offline(Integer.parseInt(tmp_phrase_lidx), 1);
                                }
                                if (sublabel != null) {
                                    db.update_px(tmp_phrase_lidx, "p1", sublabel);
                                }
                                PhraseX.saveP4ByLidx(imp, Integer.valueOf(tmp_phrase_lidx));
                                db.addPhrase2Category(1, Integer.valueOf(tmp_phrase_lidx), usb_sno);
                            }
                        }
                    }
                    // Every path that doesn't stop for the diff screen continues with the next
                    // item.
                    invokeNextSynchronisationAction();
                } else {
                    // last item processed...
                    mActivty.stopIdleAbortDlg();
                    // No item was returned, which also happens when the request failed, so the run
                    // is over and the done alert is shown either way.
                    new PLAlertBuilder(mActivty)
                            .setTitle(mActivty.mTx.item("SYNC_DONE", null))
                            .setMessage(mActivty.mTx.item("SYNC_OWN_IMPORT_DONE", null))
                            .setNegativeButton("Ok", null).create().show();
                }
            }
        };
        invokeNextSynchronisationAction();
    }


    /**
     * Pushes own, server-bound local phrases up by walking the local store instead of the server
     * list. The cursor is the last local lidx, and the lidx of each dumped phrase becomes the next
     * cursor. For every candidate the server copy is fetched first: a differing copy opens the
     * diff screen in export mode, and a non-1 cres uploads the phrase directly through
     * exportLData.
     */
    @Override
    public void exportAllPrivate(String oi_pidx) {
        mUsb_oi_pidx = oi_pidx;
        mLast_phrase_oi_pidx = 0;
        mAesKey = AESPlnk.getCorrectAesKeyForUSBKey(mActivty, mUsb_oi_pidx, true);
        db.read_usb_sno_by_oi_pidx(mUsb_oi_pidx);
        SKeyX.getSKey_by_usb_oi_pidx(mAesKey, mUsb_oi_pidx);

        mActivty.startIdleAbortDlg(0, mActivty.mTx.item("_IDLE_PLS_BE_PATIENT_", null),
                mActivty.mTx.item("ABORT", null), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mIBEServerCB != null) {
                            mIBEServerCB.reloadContentView();
                        }
                    }
                });

        itemListHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // go thru items on this callback one by one and export valid importences..
                NSDictionary phraseDic = db.dumpPhraseByLidxWithLimit(mLast_phrase_oi_pidx, mUsb_oi_pidx);
                if (phraseDic != null) {
                    mLast_phrase_oi_pidx = DB.getDictIntValue((NSDictionary) phraseDic.objectForKey("lidx"), "_value_");
                    if (mLast_phrase_oi_pidx > 0) {
                        String cur_p4 = DB.getDictStringValue((NSDictionary) phraseDic.objectForKey("p4"), "_value_");
                        if (cur_p4 != null) {
                            DDXMLElement x_cur = PhraseX.makeP4FromB64String(cur_p4);
                            String ld_uuid = null;
                            // Only phrases that are marked for sync, not extern-managed, and bound
                            // to this server's uuid are candidates; every other phrase is skipped
                            // and the loop moves on.
                            if (PhraseX.isSyncActive(x_cur) && !PhraseX.isExternManaged(x_cur)) {
                                String besUUID = PhraseX.getBESUUID(x_cur);
                                if (besUUID.equalsIgnoreCase(mServerUUID)) {
                                    ld_uuid = DB.getDictStringValue((NSDictionary) phraseDic.objectForKey("p5"), "_value_");
                                    String label = DB.getDictStringValue((NSDictionary) phraseDic.objectForKey("label"), "_value_"); // px0 item
                                    if (ld_uuid != null && label != null) {
                                        updateIdleMessage(label);
                                        // check for unmodified synchron data ...
                                        HttpURLConnection req = getPLESCoreRequest(mActivty);
                                        db.read_usb_sno_by_oi_pidx(mUsb_oi_pidx);
                                        RestX.setParam(req, "IPX-OI-PIDX", mUsb_oi_pidx);
                                        RestX.setParam(req, "IPX-LD-UUID", ld_uuid);
                                        if (mRestX.readDataSyncron(req, setCoreCommand("_SYNC_LDATA_UP_DISTINCT_"), SYNCHRON_WAIT_TIME_MS) == HTTP_OK) {
                                            NSDictionary res = extractPLESResultAsDictionary(mRestX.getSyncRespone());
                                            if (res != null && res.size() > 0) {
                                                NSDictionary vNres = (NSDictionary) res.objectForKey("cres");
                                                int cres = DB.getDictIntValue(vNres, "_value_");
                                                // With cres 1 the server copy is decrypted and
                                                // compared, and only a difference stops the loop.
                                                // Any other cres uploads the local phrase at once
                                                // through exportLData, with no Intent, and the loop
                                                // goes on.
                                                if (cres == 1) {
                                                    DDXMLElement eSkey = SKeyX.getSKey_by_usb_oi_pidx(mAesKey, mUsb_oi_pidx);
                                                    NSDictionary vNinvalid = (NSDictionary) res.objectForKey("invalid");
                                                    int invalid = DB.getDictIntValue(vNinvalid, "_value_");
                                                    NSDictionary labelS = (NSDictionary) res.objectForKey("label");
                                                    String srvLabel = DB.getDictStringValue(labelS, "_value_");
                                                    String l_ld_uuid = DB.getDictStringValue((NSDictionary) res.objectForKey("uuid"), "_value_"); // imp's
                                                    String cst = DB.getDictStringValue((NSDictionary) res.objectForKey("cipher"), "_value_");
                                                    String cts = DB.getDictStringValue((NSDictionary) res.objectForKey("change_ts"), "_value_");
                                                    String cft = DB.getDictStringValue((NSDictionary) res.objectForKey("change_ft"), "_value_");
                                                    String c_phrase_lidx = db.getPhraseLidxByUUID(l_ld_uuid, mUsb_oi_pidx);
                                                    if (srvLabel != null) {
                                                        srvLabel = AESPlnk.b64decode2String(srvLabel);
                                                    }
                                                    DDXMLElement imp = (cst == null) ? null : PhraseX.makeFromJSONImport(mAesKey, cst, eSkey);
                                                    // A server copy that is marked invalid, lacks a
                                                    // label or uuid, or cannot be decrypted is neither
                                                    // compared nor uploaded; the phrase is simply
                                                    // skipped.
                                                    if (cres == 1 && invalid == 0 &&
                                                            srvLabel != null && l_ld_uuid != null && imp != null) {
                                                        PhraseX.setChangeDateFt(imp, cft);
                                                        PhraseX.setChangeDateTs(imp, cts);
                                                        PhraseX.setSyncActive(imp, true);
                                                        if (!PhraseX.isImportEqual(mAesKey, x_cur, imp)) {
                                                            mActivty.stopIdleAbortDlg(); // stop for phrase diff display...
                                                            // c_phrase_lidx is the lidx found for the server's
                                                            // uuid. Whatever result the screen returns is
                                                            // handled by the callback registered in the
                                                            // constructor.
                                                            Intent detailsIntent = DisplayPXDiff.displayImportDiff(mActivty, c_phrase_lidx,
                                                                    mUsb_oi_pidx, x_cur, imp, DisplayPXDiff.DIFFPX_MODE_EXP);
                                                            launchSynchronisation.launch(detailsIntent);
                                                            return;
                                                        }
                                                    }
                                                } else {
                                                    exportLData(null, phraseDic, null, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Posted after every outcome except the diff screen, including skipped
                        // phrases and failed requests.
                        invokeNextSynchronisationAction();
                    } else {
                        // last item processed...
                        mActivty.stopIdleAbortDlg();
                        new PLAlertBuilder(mActivty)
                                .setTitle(mActivty.mTx.item("SYNC_DONE", null))
                                .setMessage(mActivty.mTx.item("SYNC_OWN_EXPORT_DONE", null))
                                .setNegativeButton("Ok", null).create().show();
                    }
                }
            }
        };
        invokeNextSynchronisationAction();
    }

    /**
     * Uses the same cursor protocol as getNextInternPhraseItem, but with _SYNC_LDATA_UP_EXT_;
     * importAllExtern also reads the source key, its label and its skey from the reply. A null
     * return (non-200 status, empty reply, cres other than 1, or a new cursor of 0 or less) ends
     * the extern import.
     */
    private NSDictionary getNextExternPhraseItem() {
        HttpURLConnection req = getPLESCoreRequest(mActivty);
        String usb_sno = db.read_usb_sno_by_oi_pidx(mUsb_oi_pidx);
        RestX.setParam(req, "IPX-USB-SNO", usb_sno);
        RestX.setParam(req, "IPX-OI-PIDX", mUsb_oi_pidx);
        RestX.setParam(req, "IPX-LAST-PIDX-370", String.valueOf(mLast_phrase_oi_pidx));

        // check for all distinct changes and return to next
        if (mRestX.readDataSyncron(req, setCoreCommand("_SYNC_LDATA_UP_EXT_"), SYNCHRON_WAIT_TIME_MS) == HTTP_OK) {
            NSDictionary res = extractPLESResultAsDictionary(mRestX.getSyncRespone());
            if (res != null && res.size() > 0) {
                NSDictionary cres = (NSDictionary) res.objectForKey("cres");
                int result = DB.getDictIntValue(cres, "_value_");
                if (result == 1) {
                    NSDictionary oi_370 = (NSDictionary) res.objectForKey("oi_370_pidx");
                    mLast_phrase_oi_pidx = DB.getDictIntValue(oi_370, "_value_");
                    if (mLast_phrase_oi_pidx > 0) {
                        return res;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Asks for the PIN of the source key a foreign phrase came from, and uses it to open the skey
     * the server delivered with the item. On success a record for the source index is created and
     * the decoded skey is stored under the run's key. The cursor is then lowered by one before the
     * next post, so the following request asks from just below the item just fetched; for example,
     * 57 becomes 56. A wrong PIN shows an alert after 250 ms and does not resume the run.
     */
    public void enterExternSKeyPin(NSDictionary phraseItem) {
        NSDictionary orig_usb_oi_pidxS = (NSDictionary) phraseItem.objectForKey("orig_usb_oi_pidx");
        String orig_usb_oi_pidx = DB.getDictStringValue(orig_usb_oi_pidxS, "_value_");
        NSDictionary origlabelS = (NSDictionary) phraseItem.objectForKey("origlabel");
        String origlabel = DB.getDictStringValue(origlabelS, "_value_");
        String eskey= DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("skey"), "_value_");

        if (origlabel != null) {
            origlabel = AESPlnk.b64decode2String(origlabel);
        }
        LayoutInflater li = LayoutInflater.from(mActivty);
        View promptsView = li.inflate(R.layout.prompt_pincode, null);
        PLAlertBuilder alertDialogBuilder = new PLAlertBuilder(mActivty);
        TextView headLine = promptsView.findViewById(R.id.dlgTitle);
        headLine.setText(origlabel); // enterprise label
        TextView messageField = promptsView.findViewById(R.id.dlgMessageView);
        messageField.setText(mActivty.mTx.item("ENTER_EXT_SOURCE_PIN", null));
        final EditText userInput = promptsView.findViewById(R.id.dlgUserInput);
        userInput.setHint(mActivty.mTx.item("_SKEY_PINCODE_PLACEHOLDER_"));

        alertDialogBuilder.setView(promptsView)
                .setPositiveButton(mActivty.mTx.item("CONTINUE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String pincode = userInput.getText().toString();
                        if (pincode != null) {
                            DDXMLElement exSKey = SKeyX.makeSKeyFromB64JSONImport(eskey, pincode);
                            if (exSKey != null) {
                                db.init_ext_usbkey_record(orig_usb_oi_pidx);
                                SKeyX.saveSKey_by_usb_oi_pidx(mAesKey, exSKey, orig_usb_oi_pidx);
                                // restart synchronisation with the same item
                                if (itemListHandler != null) {
                                    mLast_phrase_oi_pidx -= 1;
                                    invokeNextSynchronisationAction();
                                }
                            } else {
                                Handler messageEnterPin = new Handler(Looper.getMainLooper());
                                messageEnterPin.postDelayed(new Runnable(){
                                    @Override
                                    public void run() {
                                            new PLAlertBuilder(mActivty)
                                                    .setTitle(mActivty.mTx.item("PHRASE_LOCK_NAME", null))
                                                    .setMessage(mActivty.mTx.item("WRONG_EXT_PIN_CODE", null))
                                                    .setPositiveButton("Ok", null).create().show();
                                    }
                                }, 250);
                            }
                        }
                    }
                })
                .setNegativeButton(mActivty.mTx.item("ABORT", null), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling posts nothing, so the bulk run stays halted; the idle dialog
                        // was already stopped before this prompt opened.
                        dialog.cancel();
                    }
                }).create().show();
        userInput.setFocusableInTouchMode(true);
        userInput.setFocusable(true);
        // The focus request and the keyboard are posted, so they run after the current message,
        // once the dialog shown above has been set up.
        userInput.post(new Runnable() {
            @Override
            public void run() {
                userInput.requestFocus();
                InputMethodManager imm = (InputMethodManager)mActivty.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userInput, 0);
            }
        });
    }

    // --------------------------------------------------------------------------
    // handle USB/KDRIVE diff .. views
    // --------------------------------------------------------------------------
    @Override
    public void importAllExtern(String oi_pidx) {
        // Imports phrases that other keys share with this one, one item per handler message, using
        // the same cursor as the own import. Before decrypting, each item's assignment, rights and
        // source skey are checked. An unassigned item only loses its sync flag, and an unverified
        // source skey stops the loop for a PIN prompt that restarts it. Differences open the diff
        // screen, and unknown phrases are created with the source index stored as their origin.
        mUsb_oi_pidx = oi_pidx;
        mLast_phrase_oi_pidx = 0;

        mAesKey = AESPlnk.getCorrectAesKeyForUSBKey(mActivty, mUsb_oi_pidx, true);
        String usb_sno = db.read_usb_sno_by_oi_pidx(mUsb_oi_pidx);
        SKeyX.getSKey_by_usb_oi_pidx(mAesKey, mUsb_oi_pidx);

        mActivty.startIdleAbortDlg(0, mActivty.mTx.item("_IDLE_PLS_BE_PATIENT_", null),
                mActivty.mTx.item("ABORT", null), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mIBEServerCB != null) {
                            mIBEServerCB.reloadContentView();
                        }
                    }
                });

        itemListHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                NSDictionary phraseItem = getNextExternPhraseItem();

                if (phraseItem != null) {
                    String label = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("label"), "_value_");
                    String sublabel = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("sublabel"), "_value_");
                    String phrase_uuid = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("uuid"), "_value_");

                    // origin information  ...
                    String source_usb_oi_pidx = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("orig_usb_oi_pidx"), "_value_");
                    String origlabel = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("origlabel"), "_value_");
                    String eskey= DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("skey"), "_value_");

                    String cipherStr = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("cipher"), "_value_");

                    String change_ts = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("change_ts"), "_value_");
                    String change_ft = DB.getDictStringValue((NSDictionary) phraseItem.objectForKey("change_ft"), "_value_");
                    boolean canEdit = DB.getDictBoolValue((NSDictionary) phraseItem.objectForKey("canEdit"), "_value_");
                    boolean canWrt = DB.getDictBoolValue((NSDictionary) phraseItem.objectForKey("canWrite"), "_value_");
                    // With a value of 0 the step only switches sync off for a stored phrase and
                    // moves on; with 1 a stored phrase is bound to its source index.
                    int isValidAssigned = DB.getDictIntValue((NSDictionary) phraseItem.objectForKey("isValidAssigned"), "_value_");

                    if (label != null) {
                        label = AESPlnk.b64decode2String(label);
                    }
                    if (sublabel != null) {
                        sublabel = AESPlnk.b64decode2String(sublabel);
                    }
                    if (origlabel != null) {
                        origlabel = AESPlnk.b64decode2String(origlabel);
                    }

                    updateIdleMessage(label);

                    // set new P1 (lable) if neccessary
                    String tmp_phrase_lidx = db.getPhraseLidxByUUID(phrase_uuid, mUsb_oi_pidx);
                    if (tmp_phrase_lidx != null) {
                        String dbLabel = db.getPhraseItemByLidx(tmp_phrase_lidx, "p1");
                        if (sublabel != null && !sublabel.equals(dbLabel)) {
                            db.update_px(tmp_phrase_lidx, "p1", sublabel);
                        } else {
                            if (sublabel == null && dbLabel != null) {
                                db.update_px(tmp_phrase_lidx, "p1", "");
                            }
                        }
                    }

                    // current p4
                    NSDictionary dbDic = db.dumpPhraseByUuid(phrase_uuid, mUsb_oi_pidx);
                    String p4 = DB.getDictStringValue((NSDictionary) dbDic.objectForKey("p4"), "_value_");
                    DDXMLElement p4e = null;
                    if (p4 != null) {
                        p4e = PhraseX.makeP4FromB64String(p4); // current phrase
                    }

                    if (isValidAssigned == 0) {
                        if (p4e != null) {
                            if (PhraseX.isSyncActive(p4e)) {
                                PhraseX.setSyncActive(p4e, false); // remove activity
                                PhraseX.saveP4ByUuid(p4e, phrase_uuid, mUsb_oi_pidx);
                            }
                        }
                        invokeNextSynchronisationAction();
                        return;
                    }

                    // A stored phrase that isn't yet synced or isn't yet extern-managed gets sync
                    // switched on and the source index as its origin, and is saved. Values of
                    // isValidAssigned other than 0 and 1 skip this step.
                    if (isValidAssigned == 1 && p4e != null) {
                        if (!PhraseX.isSyncActive(p4e) ||
                                !PhraseX.isExternManaged(p4e)) {
                            PhraseX.setSyncActive(p4e, true);
                            PhraseX.setOrigOiPidx(p4e, source_usb_oi_pidx);
                            PhraseX.saveP4ByUuid(p4e, phrase_uuid, mUsb_oi_pidx);
                        }
                    }

                    // set new RW-state if neccessary
                    if (p4e != null && (PhraseX.isEditableActive(p4e) != canEdit ||
                            PhraseX.isWriteBackActive(p4e) != canWrt)) {
                        PhraseX.setEditableActive(p4e, canEdit);
                        PhraseX.setWriteBackActive(p4e, canWrt);
                        PhraseX.saveP4ByUuid(p4e, phrase_uuid, mUsb_oi_pidx);
                    }

                    // The delivered skey counts as verified only when four things hold: the stored
                    // skey for the source has a PIN, that PIN opens the delivered skey, both keys
                    // are equal, and a USB skey record exists for the source. Example: a stored
                    // key K whose PIN opens a delivered K passes; a delivered key other than K
                    // fails even with the right PIN.
                    DDXMLElement external_sskey = SKeyX.getSKey_by_usb_oi_pidx(mAesKey, source_usb_oi_pidx);
                    // true if the stored skey of the source matches the delivered one
                    boolean sKeyVerified = false;

                    if (external_sskey != null) {
                        String epin = SKeyX.getPIN(external_sskey);
                        if (epin != null) {
                            DDXMLElement aExtSKey = SKeyX.makeSKeyFromB64JSONImport(eskey, epin);
                            if (aExtSKey != null) {
                                String key_xKey = SKeyX.getKey(aExtSKey);
                                String key_rKey = SKeyX.getKey(external_sskey);
                                if (key_xKey != null && key_rKey != null && key_xKey.equals(key_rKey)
                                        && db.read_usb_skey_4_usb_oi_pidx(source_usb_oi_pidx) != null) {
                                    sKeyVerified = true;
                                }
                            }
                        }
                    }
                    else {
                        // skey record exists but no skey is stored for the source
                        if (db.read_usb_skey_4_usb_oi_pidx(source_usb_oi_pidx) != null &&
                            SKeyX.getSKey_by_usb_oi_pidx(mAesKey, source_usb_oi_pidx) == null) {
                            // A source with a USB skey record but no stored skey, in mode 2, stops
                            // the run with the keys-must-be-equal alert and posts nothing. The
                            // mode text must be numeric, because Integer.valueOf throws otherwise.
                            String mode = db.read_mode(source_usb_oi_pidx);
                            if (mode != null && Integer.valueOf(mode) == 2) {
                                mActivty.stopIdleAbortDlg();
                                new PLAlertBuilder(mActivty)
                                        .setTitle(mActivty.mTx.item("PHRASE_LOCK_NAME", null))
                                        .setMessage(mActivty.mTx.item("MAIN_KEYS_MUST_BE_EQUAL", null))
                                        .setNegativeButton("Ok", null).create().show();
                                return;
                            } 
                        }
                    }
                    
                    // Items from the own key skip the PIN prompt, and so do items without a
                    // delivered skey. Otherwise an unverified skey stops the loop until
                    // enterExternSKeyPin restarts it.
                    if (!sKeyVerified && eskey != null && !source_usb_oi_pidx.equals(mUsb_oi_pidx)) {
                        // ask for the pin of the source USB
                        mActivty.stopIdleAbortDlg();
                        enterExternSKeyPin(phraseItem);
                        return;
                    }

                    // Decrypted with the source's stored skey, and the source index is kept as
                    // origin, so exportLData later sends this phrase under the source key.
                    DDXMLElement imp = PhraseX.makeFromJSONImport(mAesKey, cipherStr, external_sskey);
                    PhraseX.setChangeDateTs(imp, change_ts);
                    PhraseX.setChangeDateFt(imp, change_ft);
                    PhraseX.setOrigOiPidx(imp, source_usb_oi_pidx);
                    PhraseX.setEditableActive(imp, canEdit);
                    PhraseX.setWriteBackActive(imp, canWrt);
                    PhraseX.setSyncActive(imp, true);

                    // Same three outcomes as the own import: the diff screen for a differing
                    // synced phrase, a skip for an equal or unsynced one, and creation when
                    // nothing is stored.
                    if (imp != null && p4e != null) {
                        if (PhraseX.isSyncActive(p4e)) {
                            if (!PhraseX.isImportEqual(mAesKey, p4e, imp)) {
                                mActivty.stopIdleAbortDlg(); // stop for phrase diff display...

                                Intent detailsIntent = DisplayPXDiff.displayImportDiff(
                                        mActivty, tmp_phrase_lidx, mUsb_oi_pidx, p4e, imp, DisplayPXDiff.DIFFPX_MODE_IMP);
                                launchSynchronisation.launch(detailsIntent);
                                return;
                            }
                        }
                    } else {
                        if (imp != null && p4e == null) {
                            // new phrase
                            tmp_phrase_lidx = db.getOrMakePhraseLidxByUUID(mAesKey, phrase_uuid, mUsb_oi_pidx, label);
                            if (tmp_phrase_lidx != null) {
                                // Unlike the own import, setSyncState records the source index,
                                // binding the new phrase to its origin.
                                setSyncState(imp, tmp_phrase_lidx, source_usb_oi_pidx, null, null, true);
                                if (db.get_offline_mode(mUsb_oi_pidx)) {
                                    db.update_phrase_offline(Integer.parseInt(tmp_phrase_lidx), 1);
                                }
                                if (sublabel != null) {
                                    db.update_px(tmp_phrase_lidx, "p1", sublabel);
                                }
                                PhraseX.saveP4ByLidx(imp, Integer.valueOf(tmp_phrase_lidx));
                                db.addPhrase2Category(1, Integer.valueOf(tmp_phrase_lidx), usb_sno);
                            }
                        }
                    }
                    invokeNextSynchronisationAction();
                } else {
                    // last item processed...
                    mActivty.stopIdleAbortDlg();
                    new PLAlertBuilder(mActivty)
                            .setTitle(mActivty.mTx.item("SYNC_DONE", null))
                            .setMessage(mActivty.mTx.item("SYNC_EXT_IMPORT_DONE", null))
                            .setNegativeButton("Ok", null).create().show();
                }
            }
        };
        invokeNextSynchronisationAction();
    }

    /**
     * Returns the record's name value, or the placeholder "-?-" for a null record.
     */
    public static String getDisplayName(NSDictionary configDictX) {
        if (configDictX != null) {
            NSDictionary nameDico = (NSDictionary) configDictX.objectForKey("name");
            return DB.getDictStringValue(nameDico, "_value_");
        } else {
            return "-?-";
        }
    }
    /**
     * Reads the url from the same Base64 JSON config that verifyConfig checks; a missing value or
     * any parse error gives "-?-".
     */
    public static String getSubTitleName(NSDictionary configDictX) {
        if (configDictX != null) {
            // got the correct config data and get the url out
            String jsConfig = DB.getDictStringValue((NSDictionary) configDictX.objectForKey("configData"), "_value_");
            if (jsConfig != null) {
                String configDecript = AESPlnk.b64decode2String(jsConfig);
                if (configDecript != null) {
                    try {
                        JSONObject root = new JSONObject(configDecript);
                        JSONObject config = root.getJSONObject("user");
                        if (config != null) {
                            return config.getString("url");
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return "-?-";
    }

    /**
     * Builds the POST body handed to readDataSyncron; for example, "_SYNC_LDATA_VERIFY_" yields
     * "rqtType=_SYNC_LDATA_VERIFY_".
     */
    public static String setCoreCommand(String sync) {
        return "rqtType=" + sync;
    }

    /**
     * Returns the text between the content markers; it returns the whole response unchanged when
     * the markers are missing or out of order, and null for null. Example: in
     * "xx___START_CONTENT___abc___END_CONTENT___" the start marker is at 2, so startPos is 21,
     * endPos is 24, and "abc" is returned.
     */
    public static String extractPLESResult(String response) {
        if (response != null) {
            // indexOf returns -1 when the start marker is absent, so startPos becomes 18, which
            // the check startPos > 18 rejects; startPos < endPos then rejects a response that
            // lacks the end marker or has it too early. The 19 is the length of the start marker,
            // so the substring begins right after it.
            int startPos = 19 + response.indexOf("___START_CONTENT___");
            int endPos = response.indexOf("___END_CONTENT___");
            if (startPos > 18 && startPos < endPos) {
                return response.substring(startPos, endPos);
            }
        }
        return response;
    }

    /**
     * Opens a POST connection to the server URL stored as PLES_URL block data, or to the built-in
     * default. Through RestX.setParam it adds the device model, language, device GUID when
     * present, and app and OS version. The push-token parameters are added only when FCM_VALID is
     * 1. Any exception, including one from a non-numeric FCM_VALID, is logged when debugging is on
     * and yields null, which callers pass on to RestX.setParam.
     */
    public static HttpURLConnection getPLESCoreRequest(PLActivity mActivty) {
        try {
            URL server = new URL(db.getBlockdata("PLES_URL", "https://server.example/opt/plproxy.php"));
            HttpURLConnection urlConnection = (HttpURLConnection) server.openConnection();

            if (urlConnection != null) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                RestX.setParam(urlConnection, "IPX-DEVICE-TYPE", "AND-" + Build.MODEL);
                RestX.setParam(urlConnection, "IPX-LNG-CODE", db.GETLNG());
                if (AESPlnk.GetDeviceGUID(mActivty) != null) {
                    RestX.setParam(urlConnection, "IPX-PLNK-RIGHT-ID", AESPlnk.GetDeviceGUID(mActivty));
                }
                RestX.setParam(urlConnection, "IPX-MOBILE-VERSION", "2.2.0");
                RestX.setParam(urlConnection, "IPX-OS-VERSION", Build.VERSION.RELEASE);
                int flagFCM = Integer.valueOf(db.getBlockdata("FCM_VALID", "0"));
                if (flagFCM == 1) {
                    String token = db.getBlockdata("FCM_TOKEN", null);
                    RestX.setParam(urlConnection, "IPX-APN-TYPE", "FCM");
                    RestX.setParam(urlConnection, "IPX-APN-TOKEN", token);
                }
                return urlConnection;
            }
        } catch (Exception e) {
            if (DB.DBGEN) {
                Log.d(DB.DBGLEVEL, "EXCEPTION BES_PLES_V1::getRequestPayPalTest: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Cuts the reply between the same markers as extractPLESResult, parses that text with
     * DB.makeComplexDictionary, and returns its _phpres entry. Unlike extractPLESResult, it
     * returns null whenever the markers are missing, the text can't be parsed or _phpres is
     * absent; every caller then skips the step.
     */
    public NSDictionary extractPLESResultAsDictionary(String response_raw) {
        if (response_raw != null) {
            int startPos = 19 + response_raw.indexOf("___START_CONTENT___");
            int endPos = response_raw.indexOf("___END_CONTENT___");
            if (startPos > 18 && startPos < endPos) {
                NSDictionary cDico = DB.makeComplexDictionary(response_raw.substring(startPos, endPos));
                if (cDico != null) {
                    NSDictionary phres = (NSDictionary) cDico.objectForKey("_phpres");
                    if (phres != null) {
                        return phres;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Posts the check to a Handler built on the calling thread's looper, so it runs after the
     * current message on that same thread, not on a separate one.
     */
    private void verifySynchronisation() {
        Handler handler = null;
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                thrd_verifySynchronization();
            }
        });
    }

    /**
     * Asks the server whether the current phrase may be synced, using its p5 uuid. Offline mode,
     * an unknown key sno or a missing mP4 end the check silently, and so do a non-200 status and
     * an unparsable reply. A cansync of 1 offers activation; any other value shows the
     * not-possible alert.
     */
    private void thrd_verifySynchronization() {
        if (PhraseLockApplication.IS_OFFLINE()) {
            return;
        }

        String loc_usbsno = db.read_usb_sno_by_oi_pidx(mUsb_oi_pidx);
        if (loc_usbsno == null || mP4 == null) {
            return;
        }

        if (mPhraseDict != null && mP4 != null) {
            NSDictionary p5Dic = (NSDictionary) mPhraseDict.objectForKey("p5");
            String ld_uuid = DB.getDictStringValue(p5Dic, "_value_");
            if (ld_uuid != null) {
                HttpURLConnection req = getPLESCoreRequest(mActivty);
                RestX.setParam(req, "IPX-OI-PIDX", mUsb_oi_pidx);
                RestX.setParam(req, "IPX-LD-UUID", ld_uuid);
                int response_code = mRestX.readDataSyncron(req, setCoreCommand("_SYNC_LDATA_VERIFY_"), SYNCHRON_WAIT_TIME_MS);
                if (response_code == HTTP_OK) {
                    NSDictionary res = extractPLESResultAsDictionary(mRestX.getSyncRespone());
                    if (res != null) {
                        NSDictionary vNCansync = (NSDictionary) res.objectForKey("cansync");
                        int cansync = DB.getDictIntValue(vNCansync, "_value_");
                        if (cansync == 1) {
                            PLAlertBuilder alertDialogBuilder = new PLAlertBuilder(mActivty);
                            alertDialogBuilder.setTitle(mActivty.mTx.item("PHRASE_ATTN", null))
                                    .setMessage(mActivty.mTx.item("SYNC_AKTIVATE", null))
                                    .setPositiveButton(mActivty.mTx.item("AKTIVATE", null), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int id) {
                                            // Activation binds mP4 to this server with origin "0"
                                            // and current timestamps, refreshes the view, then
                                            // runs the first distinct sync.
                                            String c_phrase_lidx = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("lidx"), "_value_");
                                            setSyncState(mP4, c_phrase_lidx, null, null, null, true);
                                            if (mIBEServerCB != null) {
                                                mIBEServerCB.reloadContentView();
                                            }
                                            executeSynchronisation(true, true);
                                        }
                                    })
                                    .setNegativeButton(mActivty.mTx.item("ABORT", null), null).create().show();
                        } else {
                            PLAlertBuilder alertDialogBuilder = new PLAlertBuilder(mActivty);
                            alertDialogBuilder.setTitle(mActivty.mTx.item("PHRASE_LOCK_NAME", null))
                                    .setMessage(mActivty.mTx.item("SYNC_NOT_POSSIBLE", null))
                                    .setPositiveButton("Ok", null).create().show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs the two flags into a bit mask, 1 for stopUIinFail and 2 for allowOverride, so the
     * (true, true) used by both callers gives 3. The runner is chosen by whether mP4 is
     * extern-managed and is posted to the current thread's looper.
     */
    private void executeSynchronisation(final boolean stopUIinFail, final boolean allowOverride) {
        final int mode = (stopUIinFail ? 1 : 0) | (allowOverride ? 2 : 0);
        if (PhraseX.isExternManaged(mP4)) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    runSynchronization_distinct_extern(mode);
                }
            });
        } else {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    runSynchronization_distinct_intern(mode);
                }
            });
        }
    }


    /**
     * Syncs one own phrase; without an own skey, only the missing-key alert is shown. Otherwise
     * the server copy is fetched and p1 follows the server sublabel. When the reply parses, a
     * valid copy that decrypts is compared and either opens the diff screen or reports equality.
     * Any other parsed reply makes the local version upload with _SYNC_LDATA_DOWN_.
     */
    private void runSynchronization_distinct_intern(final int mode) {
        if (mP4 != null) {
            String c_phrase_lidx = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("lidx"), "_value_");
            NSDictionary p5Dic = (NSDictionary) mPhraseDict.objectForKey("p5");
            String c_ld_uuid = DB.getDictStringValue(p5Dic, "_value_");
            DDXMLElement eSkey = SKeyX.getSKey_by_usb_oi_pidx(mAesKey, mUsb_oi_pidx);
            if (eSkey != null) {
                HttpURLConnection req = getPLESCoreRequest(mActivty);
                RestX.setParam(req, "IPX-OI-PIDX", mUsb_oi_pidx);
                RestX.setParam(req, "IPX-LD-UUID", c_ld_uuid);
                int response_code = mRestX.readDataSyncron(req, setCoreCommand("_SYNC_LDATA_UP_DISTINCT_"), SYNCHRON_WAIT_TIME_MS);
                if (response_code == HTTP_OK) {
                    NSDictionary res = extractPLESResultAsDictionary(mRestX.getSyncRespone());
                    if (res != null) {
                        NSDictionary vNres = (NSDictionary) res.objectForKey("cres");
                        int cres = DB.getDictIntValue(vNres, "_value_");
                        NSDictionary vNinvalid = (NSDictionary) res.objectForKey("invalid");
                        int invalid = DB.getDictIntValue(vNinvalid, "_value_");

                        String label = DB.getDictStringValue((NSDictionary) res.objectForKey("label"), "_value_");
                        NSDictionary sublabelS = (NSDictionary) res.objectForKey("sublabel");
                        String sublabel = DB.getDictStringValue(sublabelS, "_value_");
                        String ld_uuid = DB.getDictStringValue((NSDictionary) res.objectForKey("uuid"), "_value_");

                        String cst = DB.getDictStringValue((NSDictionary) res.objectForKey("cipher"), "_value_");
                        String cts = DB.getDictStringValue((NSDictionary) res.objectForKey("change_ts"), "_value_");
                        String cft = DB.getDictStringValue((NSDictionary) res.objectForKey("change_ft"), "_value_");
                        if (label != null) {
                            label = AESPlnk.b64decode2String(label);
                        }
                        if (sublabel != null) {
                            sublabel = AESPlnk.b64decode2String(sublabel);
                        }
                        // The local sublabel and label come from mPhraseDict as it was passed to
                        // fullSingleSync.
                        String curSubLabel = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("p1"), "_value_");
                        String curLabel = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("label"), "_value_");

                        if (sublabel != null && !sublabel.equals(curSubLabel)) {
                            db.update_px(c_phrase_lidx, "p1", sublabel);
                        } else {
                            if (sublabel == null && curSubLabel != null) {
                                db.update_px(c_phrase_lidx, "p1", "");
                            }
                        }

                        // Null when the reply has no cipher, which sends the phrase to the upload
                        // branch below.
                        DDXMLElement imp = (cst == null) ? null : PhraseX.makeFromJSONImport(mAesKey, cst, eSkey);
                        if (cres == 1 && invalid == 0 && label != null && ld_uuid != null && imp != null) {
                            PhraseX.setChangeDateFt(imp, cft);
                            PhraseX.setChangeDateTs(imp, cts);
                            PhraseX.setSyncActive(imp, true);
                            if (!PhraseX.isImportEqual(mAesKey, mP4, imp)) {
                                Intent detailsIntent = DisplayPXDiff.displayImportDiff(mActivty, c_phrase_lidx, mUsb_oi_pidx, mP4, imp, 3);
                                launchSynchronisation.launch(detailsIntent);
                            } else {
                                new PLAlertBuilder(mActivty)
                                        .setTitle(mActivty.mTx.item("PHRASE_LOCK_NAME", null))
                                        .setMessage(mActivty.mTx.item("SYNC_LDATA_EQUAL", null))
                                        .setNegativeButton("Ok", null).create().show();
                            }
                        } else {
                            // export changes now
                            String encrypData = PhraseX.exportForSync(mAesKey, mP4, curLabel, eSkey);
                            req = getPLESCoreRequest(mActivty);
                            RestX.setParam(req, "IPX-OI-PIDX", mUsb_oi_pidx);
                            RestX.setParam(req, "IPX-LABEL", curLabel);
                            RestX.setParam(req, "IPX-SUBLABEL", curSubLabel);
                            RestX.setParam(req, "IPX-LD-UUID", c_ld_uuid);
                            RestX.setParam(req, "IPX-LD-DATA", encrypData);
                            RestX.setParam(req, "IPX-OI-PIDX", mUsb_oi_pidx);
                            RestX.setParam(req, "IPX-LD-UUID", c_ld_uuid);
                            if (mRestX.readDataSyncron(req, setCoreCommand("_SYNC_LDATA_DOWN_"), SYNCHRON_WAIT_TIME_MS) == HTTP_OK) {
                                NSDictionary tmp_res = extractPLESResultAsDictionary(mRestX.getSyncRespone());
                                if (tmp_res != null) {
                                    vNres = (NSDictionary) tmp_res.objectForKey("cres");
                                    cres = DB.getDictIntValue(vNres, "_value_");
                                    if (cres == 1) {
                                        String cts_tmp = DB.getDictStringValue((NSDictionary) tmp_res.objectForKey("change_ts"), "_value_");
                                        String cft_tmp = DB.getDictStringValue((NSDictionary) tmp_res.objectForKey("change_ft"), "_value_");
                                        PhraseX.setChangeDateTs(mP4, cts_tmp);
                                        PhraseX.setChangeDateFt(mP4, cft_tmp);
                                        PhraseX.saveP4ByLidx(mP4, Integer.valueOf(c_phrase_lidx));
                                        if (mIBEServerCB != null) {
                                            mIBEServerCB.reloadContentView();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                new PLAlertBuilder(mActivty)
                        .setTitle(mActivty.mTx.item("PHRASE_LOCK_NAME", null))
                        .setMessage(mActivty.mTx.item("NO_SYNC_KEY_DELETETD", null))
                        .setPositiveButton("Ok", null).create().show();
            }
        }
    }

    /**
     * Syncs one phrase that originates from another key. The skey stored under the phrase's origin
     * index decrypts the server copy; without that skey, the missing-key alert is shown. Changed
     * rights or a lost assignment update the stored phrase, show a toast and return to the start
     * screen. A valid copy is compared and either opens the diff screen or reports equality; this
     * path never uploads.
     */
    private void runSynchronization_distinct_extern(final int mode) {
        if (mP4 == null) {
            return;
        }

        // The origin index, turned into text, selects the source key's skey.
        String locOi_pidx = String.valueOf(PhraseX.getOrigOiPidx(mP4));
        DDXMLElement externSkey = SKeyX.getSKey_by_usb_oi_pidx(mAesKey, locOi_pidx);
        String c_phrase_lidx = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("lidx"), "_value_");
        String c_ld_uuid = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("p5"), "_value_");

        if (externSkey != null) {
            HttpURLConnection req = getPLESCoreRequest(mActivty);
            RestX.setParam(req, "IPX-OI-PIDX", mUsb_oi_pidx);
            RestX.setParam(req, "IPX-LD-UUID", c_ld_uuid);
            int response_code = mRestX.readDataSyncron(req, setCoreCommand("_SYNC_LDATA_UP_DISTINCT_EXT_"),
                    SYNCHRON_WAIT_TIME_MS);
            if (response_code == HTTP_OK) {
                NSDictionary res = extractPLESResultAsDictionary(mRestX.getSyncRespone());
                if (res != null) {
                    NSDictionary vNres = (NSDictionary) res.objectForKey("cres");
                    int cres = DB.getDictIntValue(vNres, "_value_");
                    NSDictionary vNinvalid = (NSDictionary) res.objectForKey("invalid");
                    int invalid = DB.getDictIntValue(vNinvalid, "_value_");

                    NSDictionary labelS = (NSDictionary) res.objectForKey("label");
                    String srvLabel = DB.getDictStringValue(labelS, "_value_");

                    NSDictionary sublabelS = (NSDictionary) res.objectForKey("sublabel");
                    String sublabel = DB.getDictStringValue(sublabelS, "_value_");

                    String ld_uuid = DB.getDictStringValue((NSDictionary) res.objectForKey("uuid"), "_value_");
                    String cst = DB.getDictStringValue((NSDictionary) res.objectForKey("cipher"), "_value_");
                    String cts = DB.getDictStringValue((NSDictionary) res.objectForKey("change_ts"), "_value_");
                    String cft = DB.getDictStringValue((NSDictionary) res.objectForKey("change_ft"), "_value_");
                    boolean canEdit = DB.getDictBoolValue((NSDictionary) res.objectForKey("canEdit"), "_value_");
                    boolean canWrt = DB.getDictBoolValue((NSDictionary) res.objectForKey("canWrite"), "_value_");
                    int isValidAssigned = DB.getDictIntValue((NSDictionary) res.objectForKey("isValidAssigned"), "_value_");

                    if (srvLabel != null) {
                        srvLabel = AESPlnk.b64decode2StringNotNull(srvLabel);
                    }
                    if (sublabel != null) {
                        sublabel = AESPlnk.b64decode2String(sublabel);
                    }

                    String curSubLabel = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("p1"), "_value_");

                    if (sublabel != null && !sublabel.equals(curSubLabel)) {
                        db.update_px(c_phrase_lidx, "p1", sublabel);
                    } else {
                        if (sublabel == null && curSubLabel != null) {
                            db.update_px(c_phrase_lidx, "p1", "");
                        }
                    }

                    // rights changed on the server
                    if (PhraseX.isEditableActive(mP4) != canEdit ||
                            PhraseX.isWriteBackActive(mP4) != canWrt) {
                        PhraseX.setEditableActive(mP4, canEdit);
                        PhraseX.setWriteBackActive(mP4, canWrt);
                        PhraseX.saveP4ByUuid(mP4, ld_uuid, mUsb_oi_pidx);
                        Toast toast = Toast.makeText(mActivty, srvLabel + ": " + mActivty.mTx.item("_NEW_UR_RIGHTS_MSG_"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        mActivty.RETURN_TO_STARTSCREEN();
                        return;
                    }

                    // An unassigned phrase loses its sync flag, and the user is sent back to the
                    // start screen with the same rights message.
                    if (isValidAssigned == 0) {
                        if (mP4 != null) {
                            if (PhraseX.isSyncActive(mP4)) {
                                PhraseX.setSyncActive(mP4, false); // remove activity
                                PhraseX.saveP4ByUuid(mP4, ld_uuid, mUsb_oi_pidx);
                            }
                        }

                        Toast toast = Toast.makeText(mActivty, srvLabel + ": " + mActivty.mTx.item("_NEW_UR_RIGHTS_MSG_", null), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        mActivty.RETURN_TO_STARTSCREEN();
                        return;
                    }

                    // Reached only with an assigned item; an invalid flag or a cres other than 1
                    // shows the invalid-data alert instead of comparing.
                    if (isValidAssigned == 0 || invalid != 0 || cres != 1) {
                        new PLAlertBuilder(mActivty)
                                .setTitle(mActivty.mTx.item("PHRASE_LOCK_NAME"))
                                .setMessage(mActivty.mTx.item("INVALID_LDATA"))
                                .setNegativeButton("Ok", null)
                                .create().show();
                    } else {
                        // A missing cipher or a failed decryption ends the step without any
                        // message.
                        DDXMLElement imp = (cst == null) ? null : PhraseX.makeFromJSONImport(mAesKey, cst, externSkey);
                        if (imp != null) {
                            PhraseX.setChangeDateFt(imp, cft);
                            PhraseX.setChangeDateTs(imp, cts);
                            PhraseX.setSyncActive(imp, true);
                            if (!PhraseX.isImportEqual(mAesKey, mP4, imp)) {
                                Intent detailsIntent = DisplayPXDiff.displayImportDiff(mActivty, c_phrase_lidx, mUsb_oi_pidx, mP4, imp, 3);
                                launchSynchronisation.launch(detailsIntent);
                            } else {
                                new PLAlertBuilder(mActivty)
                                        .setTitle(mActivty.mTx.item("PHRASE_LOCK_NAME", null))
                                        .setMessage(mActivty.mTx.item("SYNC_LDATA_EQUAL", null))
                                        .setNegativeButton("Ok", null).create().show();
                            }
                        }
                    }
                }
            }
        } else {
            new PLAlertBuilder(mActivty)
                    .setTitle(mActivty.mTx.item("PHRASE_LOCK_NAME", null))
                    .setMessage(mActivty.mTx.item("NO_SYNC_KEY_DELETETD", null))
                    .setNegativeButton("Ok", null).create().show();
        }
    }

    /**
     * Applies the diff screen's import choice. The Intent carries PHRASELIDX and the current and
     * imported p4 as XML bytes, which become strings in the platform charset. The imported change
     * timestamps are copied onto the current element first; the import is then homogenised against
     * the current element and merged with mAesKey, and the merge is saved only when it isn't null.
     * A null Intent or unparsable XML does nothing; otherwise the view is refreshed even when the
     * merge fails.
     */
    @Override
    public void importLData(Intent data, NSDictionary dicPhrase, DDXMLElement imp, DDXMLElement exp) {
        if (data != null) {
            String c_phrase_lidx = data.getStringExtra("PHRASELIDX");
            String c_cp4 = new String(data.getByteArrayExtra("P4CUR"));
            String c_ip4 = new String(data.getByteArrayExtra("P4IMP"));

            DDXMLElement c_xcp4 = DDXMLElement.initWithXMLString(c_cp4);
            DDXMLElement c_xip4 = DDXMLElement.initWithXMLString(c_ip4);
            if (c_xcp4 == null || c_xip4 == null) {
                return;
            }

            // import date
            PhraseX.setChangeDateTs(c_xcp4, String.valueOf(PhraseX.getChangeDateTs(c_xip4)));
            PhraseX.setChangeDateFt(c_xcp4, PhraseX.getChangeDateFt(c_xip4));

            DDXMLElement homogenized = PhraseX.homogeniziseInputWithCurrent(c_xcp4, c_xip4);
            DDXMLElement mergedIMP = PhraseX.mergeImport(mAesKey, c_xcp4, homogenized);
            if (mergedIMP != null) {
                PhraseX.saveP4ByLidx(mergedIMP, Integer.valueOf(c_phrase_lidx));
            }

            if (mIBEServerCB != null) {
                mIBEServerCB.reloadContentView();
            }
        }
    }

    /**
     * Uploads one phrase, taken either from a stored dump or from the diff screen's Intent. In the
     * bulk export, current and import are both parsed from the same p4; on the Intent path the
     * phrase dump is re-read by lidx. An extern-managed phrase goes out as _SYNC_LDATA_DOWN_AS_EXT
     * under its origin index with the origin's skey; an own phrase goes out as _SYNC_LDATA_DOWN_
     * under the run's key index. On cres 1 the server's timestamps are stored through setSyncState
     * and the view is refreshed.
     */
    @Override
    public void exportLData(Intent data, NSDictionary dicPhrase, DDXMLElement imp, DDXMLElement exp) {
        String c_phrase_lidx = null;
        DDXMLElement cur = null;
        DDXMLElement imp_xx = null;
        if (dicPhrase != null) {
            c_phrase_lidx = ((NSDictionary) dicPhrase.objectForKey("lidx")).objectForKey("_value_").toString();
            String c_ip4 = ((NSDictionary) dicPhrase.objectForKey("p4")).objectForKey("_value_").toString();
            if (c_ip4 != null) {
                cur = PhraseX.makeP4FromB64String(c_ip4);
                imp_xx = PhraseX.makeP4FromB64String(c_ip4);
            }
        } else {
            if (data == null) {
                return;
            }
            c_phrase_lidx = data.getStringExtra("PHRASELIDX");
            String c_cp4 = new String(data.getByteArrayExtra("P4CUR"));
            String c_ip4 = new String(data.getByteArrayExtra("P4IMP"));
            cur = DDXMLElement.initWithXMLString(c_cp4);
            imp_xx = DDXMLElement.initWithXMLString(c_ip4);
            AESPlnk.getCorrectAesKeyForPhrase(mActivty, c_phrase_lidx, false);
            // The Intent holds only the lidx and the two p4 elements, so the label, sublabel and
            // p5 uuid come from this dump.
            dicPhrase = db.dumpPhraseByLidx(Integer.parseInt(c_phrase_lidx));
        }

        if (dicPhrase == null || cur == null || imp_xx == null) {
            return;
        }

        String label = DB.getDictStringValue((NSDictionary) dicPhrase.objectForKey("label"), "_value_");
        String sublabel = DB.getDictStringValue((NSDictionary) dicPhrase.objectForKey("p1"), "_value_");
        String uuid_ld= DB.getDictStringValue((NSDictionary) dicPhrase.objectForKey("p5"), "_value_");

        String orig_ld_phrase_idx = null;
        DDXMLElement kskey = null;
        String action = null;

        if (PhraseX.isExternManaged(cur)) {
            orig_ld_phrase_idx = String.valueOf(PhraseX.getOrigOiPidx(cur));
            kskey = SKeyX.getSKey_by_usb_oi_pidx(mAesKey, orig_ld_phrase_idx);
        } else {
            kskey = SKeyX.getSKey_by_usb_oi_pidx(mAesKey, mUsb_oi_pidx);
            orig_ld_phrase_idx = null;
        }

        String req_cmd = null;
        if (kskey != null) {
            if (PhraseX.isExternManaged(cur)) {
                req_cmd = "_SYNC_LDATA_DOWN_AS_EXT";
            } else {
                req_cmd = "_SYNC_LDATA_DOWN_";
            }
        }
        // For extern phrases the argument order is the reverse of importLData: the import element
        // is homogenised against the current one, and the result replaces cur for the export and
        // for the checks below.
        if (PhraseX.isExternManaged(cur)) {
            cur = PhraseX.homogeniziseInputWithCurrent(imp_xx, cur);
        }
        String req_imp = PhraseX.exportForSync(mAesKey, cur, label, kskey);

        HttpURLConnection req = getPLESCoreRequest(mActivty);
        if (PhraseX.isExternManaged(cur)) {
            RestX.setParam(req, "IPX-OI-PIDX", orig_ld_phrase_idx);
        } else {
            RestX.setParam(req, "IPX-OI-PIDX", mUsb_oi_pidx);
        }
        RestX.setParam(req, "IPX-LABEL", label);
        // An empty or missing sublabel is left out of the request.
        if (sublabel != null && sublabel.length() > 0) {
            RestX.setParam(req, "IPX-SUBLABEL", sublabel);
        }

        RestX.setParam(req, "IPX-LD-UUID", uuid_ld);
        RestX.setParam(req, "IPX-LD-DATA", req_imp);

        if (mRestX.readDataSyncron(req, setCoreCommand(req_cmd), SYNCHRON_WAIT_TIME_MS) == HTTP_OK) {
            NSDictionary res = extractPLESResultAsDictionary(mRestX.getSyncRespone());
            if (res != null) {
                if (DB.getDictIntValue((NSDictionary) res.objectForKey("cres"), "_value_") == 1) {
                    String ts = DB.getDictStringValue((NSDictionary) res.objectForKey("change_ts"), "_value_");
                    String ft = DB.getDictStringValue((NSDictionary) res.objectForKey("change_ft"), "_value_");
                    // The timestamps returned by the server are stored through setSyncState into
                    // this phrase's stored p4; the origin index keeps extern phrases bound to their
                    // source.
                    setSyncState(PhraseX.makeP4FromB64String(DB.getDictStringValue((NSDictionary) dicPhrase.objectForKey("p4"), "_value_")),
                            c_phrase_lidx, orig_ld_phrase_idx, ts, ft, true);
                    if (mIBEServerCB != null) {
                        mIBEServerCB.reloadContentView();
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------
    //    PAYPAL TEST
    // ----------------------------------------------------------------
    HttpURLConnection getRequestPayPalTest() {
        // Builds a POST to the sandbox OAuth2 token endpoint with 5 s connect and read timeouts
        // and HTTP Basic authorisation; getPostDataPayPalTestPostData supplies the matching body.
        // If the connection can't be set up, the error is logged when debugging is on and null is
        // returned.
        try {
            URL server = new URL("https://api-m.sandbox.paypal.com/v1/oauth2/token");
            HttpURLConnection urlConnection = (HttpURLConnection) server.openConnection();
            if (urlConnection != null) {
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // authorization ....
                String clientCredentials = "PAYPAL_CLIENT_ID:PAYPAL_CLIENT_SECRET";
                // Basic authorisation carries the Base64 of the id:secret pair; getBytes uses the
                // platform charset.
                String b64Credentials = new String(
                        Base64.getEncoder()
                                .encode(clientCredentials.getBytes()));
                urlConnection.setRequestProperty("Authorization", "Basic " + b64Credentials);
                return urlConnection;
            }
        } catch (Exception e) {
            if (DB.DBGEN) {
                Log.d(DB.DBGLEVEL, "EXCEPTION BES_PLES_V1::getRequestPayPalTest: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Form body requesting the client-credentials grant from the token endpoint above.
     */
    String getPostDataPayPalTestPostData() {
        return "grant_type=client_credentials";
    }

    HttpURLConnection getMidanoInfoTest() {
        // Same POST setup and 5 s timeouts as the token request, but to a fixed info URL, with no
        // authorisation and none of the identifying parameters getPLESCoreRequest adds; returns
        // null when setup fails.
        try {
            URL server = new URL("https://info.example");
            HttpURLConnection urlConnection = (HttpURLConnection) server.openConnection();
            if (urlConnection != null) {
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                return urlConnection;
            }
        } catch (Exception e) {
            if (DB.DBGEN) {
                Log.d(DB.DBGLEVEL, "EXCEPTION BES_PLES_V1::getRequestPayPalTest: " + e.getMessage());
            }
        }
        return null;
    }
}
