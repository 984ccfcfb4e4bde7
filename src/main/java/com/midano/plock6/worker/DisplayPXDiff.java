/*
 * Dialog-style screen that compares a phrase stored on this device with an imported version of it
 * and returns the user's choice. displayImportDiff packs both versions as XML bytes, together with
 * the phrase index, a second index and a mode bitmask, into an intent. onCreate parses the XML,
 * loads the phrase key and the phrase record. onResume then calls initDiffView, which reads each
 * field from both versions with that key, fills five rows and flags FIDO, OTP and change-date
 * differences. The mode bits choose which buttons show, and each button finishes with its result
 * code and the original intent.
 */
package com.midano.plock6.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.ListItem;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;

public class DisplayPXDiff extends PLActivity {
    /**
     * Callback shape for a handler of the dialog's choice: it receives the result intent, the
     * phrase record and the current and imported elements.
     */
    public static interface ILDataDiffDelegate {
        void importLData(Intent intent, NSDictionary phraseDict, DDXMLElement pOld, DDXMLElement pNew);
        void exportLData(Intent intent, NSDictionary phraseDict, DDXMLElement pOld, DDXMLElement pNew);
    }
    /**
     * Result codes passed to setResult; the caller tells the four buttons apart by these values.
     */
    public static final int DIFFPX_IMPORT = 23;
    public static final int DIFFPX_EXPORT = 25;
    public static final int DIFFPX_CONTINUE = 27;
    public static final int DIFFPX_ABORT = 29;
    /**
     * Mode bits read by initDiffView; they may be combined, so 0x03 asks for both import and
     * export.
     */
    public static final int DIFFPX_MODE_IMP = 0x01;
    public static final int DIFFPX_MODE_EXP = 0x02;

    /**
     * pOld and pNew must be non-null; both are turned into XML text and then bytes with the
     * platform default charset, which onCreate reverses with the same default. The returned intent
     * is only built here; the caller launches it and reads the result code.
     */
    public static Intent displayImportDiff(PLActivity act, String phraselidx, String oi_pidx,
                                           DDXMLElement pOld, DDXMLElement pNew, int diff_mode)
    {
        Intent intent = new Intent(act, DisplayPXDiff.class);
        intent.putExtra("PHRASELIDX", phraselidx);
        intent.putExtra("USB_OI_PIDX", oi_pidx);
        intent.putExtra("P4CUR", pOld.XMLString().getBytes());
        intent.putExtra("P4IMP", pNew.XMLString().getBytes());
        intent.putExtra("DIFF_MODE", diff_mode);
        return(intent);
    }

    AESPlnk     mAesKey;
    DB          db = null;
    NSDictionary    mPhraseDict = null;
    String          mPhraselidx = null;
    String          mUsb_oi_pidx = null;
    DDXMLElement    mP4Cur = null;
    DDXMLElement    mP4Imp = null;
    int             mDiffMode = 0;
    ListView        mListView = null;
    StandardAdapter mAdapter = null;

    final int   ROW_P1  = 1;
    final int   ROW_P2  = 2;
    final int   ROW_P3  = 3;
    final int   ROW_LN  = 4;
    final int   ROW_TX  = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(R.layout.activity_display_px_diff);
        // The transparent background and ignoring outside touches keep the dialog open until a
        // button is pressed.
        getWindow().setBackgroundDrawableResource(R.drawable.dialog_shape_transparent);
        setFinishOnTouchOutside(false);

        mAdapter = new StandardAdapter(this);
        mListView = findViewById(R.id.px_list);
        mListView.setAdapter(mAdapter);

        db = PhraseLockApplication.getDB();
        mTx = new Translate(this, db);
        mTx.translateRelativeLayout(findViewById(R.id.inner_layout));

        Intent intent = getIntent();
        mPhraselidx = intent.getStringExtra("PHRASELIDX");
        mUsb_oi_pidx = intent.getStringExtra("USB_OI_PIDX");

        // P4CUR and P4IMP are required; the byte arrays are turned back into XML strings and
        // reparsed into elements.
        String p4CurString = new String(intent.getByteArrayExtra("P4CUR"));
        String p4ImpString = new String(intent.getByteArrayExtra("P4IMP"));

        mP4Cur = DDXMLElement.initWithXMLString(p4CurString);
        mP4Imp = DDXMLElement.initWithXMLString(p4ImpString);
        mDiffMode = intent.getIntExtra("DIFF_MODE", 0);

        // The key is loaded once here and reused for every PhraseX read in initDiffView, which
        // runs later from onResume.
        mAesKey = AESPlnk.getCorrectAesKeyForPhrase(this, mPhraselidx, false);
        // PHRASELIDX must be a decimal integer string, or parseInt throws NumberFormatException.
        mPhraseDict = db.dumpPhraseByLidx(Integer.parseInt(mPhraselidx));
    }

    /**
     * Does nothing to the rows when mPhraseDict is null, but the button visibility below is still
     * set from the mode.
     */
    void initDiffView() {
        if (mPhraseDict != null) {
            String pfxTitel = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("label"), "_value_");
            String pfxSubtitel = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("p1"), "_value_");

            ((TextView) findViewById(R.id.diff_phrase_label)).setText(pfxTitel);
            ((TextView) findViewById(R.id.diff_phrase_sublabel)).setText(pfxSubtitel);

            String pCU1, pCU2, pCU3, pCLN, pCTX; // Lokale Phrase Daten
            String pIM1, pIM2, pIM3, pIMLN, pIMTX; // Vom Gerät importierte Daten
            String cur_fido_token, cur_fido_pin;
            String imp_fido_token, imp_fido_pin, imp_otp_secret;

            pCU1 = PhraseX.getPhraseElement(mAesKey, mP4Cur, 1);
            pCU2 = PhraseX.getPhraseElement(mAesKey, mP4Cur, 2);
            pCU3 = PhraseX.getPhraseElement(mAesKey, mP4Cur, 3);
            pCLN = PhraseX.getLinkElement(mAesKey, mP4Cur);
            pCTX = PhraseX.getTextElement(mAesKey, mP4Cur);

            cur_fido_token = PhraseX.getFidoToken(mAesKey, mP4Cur);
            cur_fido_pin = PhraseX.getFidoPin(mAesKey, mP4Cur);
            String cur_otp_secret = PhraseX.getOTPSecretCode(mAesKey, mP4Cur);

            // Missing values become empty strings so the comparisons below never see null, and a
            // value absent on both sides counts as unchanged.
            if (cur_fido_token == null) cur_fido_token = "";
            if (cur_fido_pin == null) cur_fido_pin = "";
            if (cur_otp_secret == null) cur_otp_secret = "";

            pIM1 = PhraseX.getPhraseElement(mAesKey, mP4Imp, 1);
            pIM2 = PhraseX.getPhraseElement(mAesKey, mP4Imp, 2);
            pIM3 = PhraseX.getPhraseElement(mAesKey, mP4Imp, 3);
            pIMLN = PhraseX.getLinkElement(mAesKey, mP4Imp);
            pIMTX = PhraseX.getTextElement(mAesKey, mP4Imp);

            imp_fido_token = PhraseX.getFidoToken(mAesKey, mP4Imp);
            imp_fido_pin = PhraseX.getFidoPin(mAesKey, mP4Imp);
            imp_otp_secret = PhraseX.getOTPSecretCode(mAesKey, mP4Imp);

            if (imp_fido_token == null) imp_fido_token = "";
            if (imp_fido_pin == null) imp_fido_pin = "";
            if (imp_otp_secret == null) imp_otp_secret = "";

            mAdapter.clear();
            // In each row the imported value goes in the title position and the current value in
            // the subtitle position; type 1 drives the colors in getView.
            mAdapter.add(new ListItem<>(null, 0, 1, pIM1, pCU1, ROW_P1));
            mAdapter.add(new ListItem<>(null, 0, 1, pIM2, pCU2, ROW_P2));
            mAdapter.add(new ListItem<>(null, 0, 1, pIM3, pCU3, ROW_P3));
            mAdapter.add(new ListItem<>(null, 0, 1, pIMLN, pCLN, ROW_LN));
            mAdapter.add(new ListItem<>(null, 0, 1, pIMTX, pCTX, ROW_TX));

            // Both change-date stamps must be decimal ints, or parseInt throws.
            int p4CurTS = Integer.parseInt(PhraseX.getChangeDateTs(mP4Cur));
            int p4ImpTS = Integer.parseInt(PhraseX.getChangeDateTs(mP4Imp));

            // The FIDO marker hides only when both token and PIN match ignoring case; a change to
            // either one shows it.
            if (imp_fido_token.equalsIgnoreCase(cur_fido_token) && imp_fido_pin.equalsIgnoreCase(cur_fido_pin)) {
                findViewById(R.id.fidoHasChanged).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.fidoHasChanged).setVisibility(View.VISIBLE);
            }

            // The OTP marker shows when the secrets differ, ignoring case.
            if (!imp_otp_secret.equalsIgnoreCase(cur_otp_secret)) {
                findViewById(R.id.otpHasChanged).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.otpHasChanged).setVisibility(View.INVISIBLE);
            }

            // A strictly newer import, say 500 against 400, shows red with the imported date;
            // equal stamps count as older and show blue with the current date.
            if (p4ImpTS > p4CurTS) { // Neuer Change-TS
                ((TextView) findViewById(R.id.diff_phrase_changedate)).setTextColor(getColor(R.color.pl_red));
                String ts = String.format("%s %s", mTx.item("IMPORT_YOUNGER", null), PhraseX.getChangeDateFt(mP4Imp));
                ((TextView) findViewById(R.id.diff_phrase_changedate)).setText(ts);
            } else { // Alter Change-TS
                ((TextView) findViewById(R.id.diff_phrase_changedate)).setTextColor(getColor(R.color.pl_blue));
                String ts = String.format("%s %s", mTx.item("IMPORT_OLDER", null), PhraseX.getChangeDateFt(mP4Cur));
                ((TextView) findViewById(R.id.diff_phrase_changedate)).setText(ts);
            }
            // The rows are rebuilt on every resume; the adapter is cleared first, so the list
            // always holds the five field rows once.
            mAdapter.notifyDataSetChanged();
        }

        // Each bit is tested alone. Mode 3 shows import and export but hides continue; mode 1 or 2
        // shows its one action plus continue; mode 0 leaves only abort. Abort is visible in every
        // case.
        if ((mDiffMode & DIFFPX_MODE_IMP) > 0 && (mDiffMode & DIFFPX_MODE_EXP) > 0) {
            findViewById(R.id.divpx_button_import).setVisibility(View.VISIBLE);
            findViewById(R.id.divpx_button_export).setVisibility(View.VISIBLE);
            findViewById(R.id.divpx_button_continue).setVisibility(View.INVISIBLE);
            findViewById(R.id.divpx_button_abort).setVisibility(View.VISIBLE);
        } else if ((mDiffMode & DIFFPX_MODE_IMP) > 0) {
            findViewById(R.id.divpx_button_import).setVisibility(View.VISIBLE);
            findViewById(R.id.divpx_button_export).setVisibility(View.INVISIBLE);
            findViewById(R.id.divpx_button_continue).setVisibility(View.VISIBLE);
            findViewById(R.id.divpx_button_abort).setVisibility(View.VISIBLE);
        } else if ((mDiffMode & DIFFPX_MODE_EXP) > 0) {
            findViewById(R.id.divpx_button_import).setVisibility(View.INVISIBLE);
            findViewById(R.id.divpx_button_export).setVisibility(View.VISIBLE);
            findViewById(R.id.divpx_button_continue).setVisibility(View.VISIBLE);
            findViewById(R.id.divpx_button_abort).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.divpx_button_import).setVisibility(View.INVISIBLE);
            findViewById(R.id.divpx_button_export).setVisibility(View.INVISIBLE);
            findViewById(R.id.divpx_button_continue).setVisibility(View.INVISIBLE);
            findViewById(R.id.divpx_button_abort).setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        initDiffView();
    }

    /**
     * Leaving the override empty stops the back key from closing the dialog, so it ends only
     * through one of the buttons.
     */
    @Override
    public void onBackPressed() {
        // do nothing, block hardware back-key
    }

    public void onImport(View v) {
        // The launching intent is sent back unchanged, so the caller gets PHRASELIDX, USB_OI_PIDX
        // and both XML versions along with the choice.
        setResult(DIFFPX_IMPORT, getIntent());
        finish();
    }

    public void onExport(View v) {
        setResult(DIFFPX_EXPORT, getIntent());
        finish();
    }

    public void onContinue(View v) {
        setResult(DIFFPX_CONTINUE, getIntent());
        finish();
    }

    public void onAbortDlg(View v) {
        setResult(DIFFPX_ABORT, getIntent());
        finish();
    }

    /**
     * Draws the five comparison rows, each with a field icon, and colors them by the row's type
     * bits and by whether the two values differ.
     */
    private class StandardAdapter extends ArrayAdapter<ListItem> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView titleLabel;
            TextView detailLabel;
            ImageView cellImage;

            ListItem row_item = getItem(position);
            // A fresh cell is inflated for every row, so margins changed below never carry over to
            // another row.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_double_left_img_small, parent, false);

            titleLabel = convertView.findViewById(R.id.cellTitle);
            detailLabel = convertView.findViewById(R.id.cellSubTitle);
            // 8 dp in pixels; the fraction is dropped after multiplying: density 2.75 gives 22 px.
            int paddingTop = (int) (master.getResources().getDisplayMetrics().density * 8);

            // With only a subtitle, it is pushed down 8 dp and the title is cleared. With only a
            // title, it is pushed down 15 dp instead, and density 2.75 gives 41 px. With neither,
            // both labels are simply set empty.
            if (row_item.title == null || row_item.title.length() == 0) {
                if (row_item.subTitle == null || row_item.subTitle.length() <= 0) {
                    titleLabel.setText(row_item.title);
                    detailLabel.setText(row_item.subTitle);
                } else {
                    RelativeLayout.LayoutParams lp
                            = (RelativeLayout.LayoutParams) detailLabel.getLayoutParams();// Kein Titel: Untertitel vertikal zentrieren

                    lp.setMargins(0, paddingTop, 0, 0);
                    detailLabel.setLayoutParams(lp);

                    titleLabel.setText(null);
                    detailLabel.setText(row_item.subTitle);
                }
            } else if (row_item.subTitle == null || row_item.subTitle.length() == 0) {
                RelativeLayout.LayoutParams lp
                        = (RelativeLayout.LayoutParams) titleLabel.getLayoutParams();// Kein Untertitel: Titel vertikal zentrieren
                paddingTop = (int) (master.getResources().getDisplayMetrics().density * 15);
                lp.setMargins(0, paddingTop, 0, 0);
                titleLabel.setLayoutParams(lp);

                titleLabel.setText(row_item.title);
                detailLabel.setText(null);
            } else {
                titleLabel.setText(row_item.title);
                detailLabel.setText(row_item.subTitle);
            }

            cellImage = convertView.findViewById(R.id.cellImage);
            // The row type picks the icon: first, second and third phrase elements, link or text;
            // other types leave the layout's default image.
            if (row_item.row_type == ROW_P1) {
                cellImage.setImageResource(R.drawable.first);
            } else if (row_item.row_type == ROW_P2) {
                cellImage.setImageResource(R.drawable.second);
            } else if (row_item.row_type == ROW_P3) {
                cellImage.setImageResource(R.drawable.third);
            } else if (row_item.row_type == ROW_LN) {
                cellImage.setImageResource(R.drawable.link);
            } else if (row_item.row_type == ROW_TX) {
                cellImage.setImageResource(R.drawable.text);
            }

            // The row's view, id and position are recorded here.
            convertView.setId(row_item.oi_pidx);
            row_item.listPostion = position;
            row_item.view = convertView;


            // With the type of 1 that initDiffView always sets, 1 & 0x10 and 1 & 0x20 are 0 so the
            // title is black, and 1 & 0x01 is 1 so the current value shows blue.
            if ((row_item.type & 0x10) > 0) {
                titleLabel.setTextColor(getContext().getColor(R.color.pl_blue));
            } else if ((row_item.type & 0x20) > 0) {
                titleLabel.setTextColor(getContext().getColor(R.color.pl_red));
            } else {
                titleLabel.setTextColor(getContext().getColor(R.color.pl_very_black));
            }

            if ((row_item.type & 0x01) > 0) {
                detailLabel.setTextColor(getContext().getColor(R.color.pl_blue));
            } else if ((row_item.type & 0x02) > 0) {
                detailLabel.setTextColor(getContext().getColor(R.color.pl_red));
            } else {
                detailLabel.setTextColor(getContext().getColor(R.color.pl_very_black));
            }

            // This overrides the title color above: whenever the imported value is non-null and
            // differs from the current one, the title turns red, so "abc" against "abd" is marked
            // while "abc" against "abc" is not.
            if (row_item.title != null && !row_item.title.equals(row_item.subTitle))
                titleLabel.setTextColor(getContext().getColor(R.color.pl_red));

            return (convertView);
        }

        DisplayPXDiff   master;

        public StandardAdapter(Context context) {
            super(context, 0);
            // The context must be a DisplayPXDiff, since master supplies the display density used
            // for the margins.
            master = (DisplayPXDiff)context;
        }
    }
}
