/*
 * Builds the rows of a phrase list from ListItem entries. Group headers get a plain header layout,
 * and phrase rows get a two-line cell whose title, subtitle, sync icon, colours and sort handle
 * come from the item's NSDictionary and its decoded p4 XML. Each phrase row's view id is set to
 * the item's oi_pidx, and one shared click, touch, long-click and drag listener each turn that id
 * back into a row position via getRowPosition_By_Oi_Pidx before calling the IListItemConsumer.
 * currUsb_oi_pidx is set from outside and decides which rows are tinted and labelled as belonging
 * to another key; rows only take it on when they are rebuilt. A consumer that also implements
 * IFinalCellDisplayHandler gets the last word on each row.
 */
package com.midano.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;
import com.midano.plock6.synchronisation.BESFactory;
import com.midano.plock6.synchronisation.IBEServer;

public class ListItemAdapter extends ArrayAdapter<ListItem> {

    /**
     * List modes compared against consumer.getCurrentListMode(); of the two, only LIST_MODE_RESORT
     * changes a row, by showing its sort handle.
     */
    public static final int LIST_MODE_READY = 1;
    public static final int LIST_MODE_RESORT = 2;

    private IListItemConsumer consumer;
    private Context context;
    /**
     * Key id of the rows shown as the current key's own. While it is null, no row is tinted as
     * foreign, and labels appear only with forceUSBName. It is compared case-insensitively with
     * each row's usb_oi_pidx.
     */
    private String currUsb_oi_pidx;
    private Boolean forceUSBName;

    private Translate mTx;

    /**
     * One listener of each kind is shared by every phrase row; none holds row state, and each
     * recovers the row from the view id.
     */
    ListItemDragListener mListItemDragListener;
    CellTouchListener mCellTouchListener;
    CellClickListener mCellClickListener;
    CellLongClickListener mCellLongClickListener = null;

    /**
     * Optional extension of the consumer: runFinalCellDisplayHandler is called after a row is
     * fully set up, with a null dict for group headers. When customSubText returns non-null, it
     * replaces the item's own subtitle.
     */
    public interface IFinalCellDisplayHandler {
        public void runFinalCellDisplayHandler(View v, ViewGroup parent, ListItem liData, NSDictionary dict);

        default String customSubText(ListItem liData, NSDictionary dict) {
            return null;
        }
    }

    /**
     * forceUSBName sets whether every phrase title gets its key label appended, not only rows of a
     * key other than currUsb_oi_pidx.
     */
    public ListItemAdapter(Context context, Translate tx, IListItemConsumer consumer, Boolean forceUSBName) {
        super(context, 0);
        this.consumer = consumer;
        this.context = context;
        this.forceUSBName = forceUSBName;
        this.mTx = tx;
        mListItemDragListener = new ListItemDragListener(context,consumer,this);
        mCellTouchListener = new CellTouchListener();
        mCellClickListener = new CellClickListener();
        mCellLongClickListener = new CellLongClickListener();
    }

    /**
     * Linear scan for the first item whose oi_pidx matches. It returns the listPostion recorded
     * when displayPhrase last built that item's row, not the loop index, and -1 when nothing
     * matches. Every listener relies on it to map a view id back to a row.
     */
    public int getRowPosition_By_Oi_Pidx(int oi_pidx) {
        int count = this.getCount();
        int curr_row_pos = -1;
        for (int i = 0; i < count; i++) {
            ListItem lI = this.getItem(i);
            if (lI.oi_pidx == oi_pidx) {
                curr_row_pos = lI.listPostion;
                break;
            }
        }
        return curr_row_pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call builds a fresh row through displayPhrase; convertView is only handed back,
        // unchanged, for row types displayPhrase does not handle.
        convertView = displayPhrase(position,convertView,parent,this.forceUSBName);
        return convertView;
    }

    private View displayPhrase(int pos, View view, ViewGroup parent,Boolean forceUSBName) {
        View rowView = null;
        ListItem lI = this.getItem(pos);
        // Group headers get id 0, so CellTouchListener, which acts only on ids above 0, never
        // treats them as a phrase row.
        if (lI.row_type == ListItem.ROW_TYPE_GROUP_TITLE) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.cell_groupheader, parent, false);
            rowView.setId(0);
            lI.view = rowView;
            lI.listPostion = pos;
            if (consumer instanceof IFinalCellDisplayHandler) {
                ((IFinalCellDisplayHandler)this.consumer).runFinalCellDisplayHandler(rowView, parent, lI, null);
            }
        } else if (lI.row_type == 4112) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.cell_double_left_img, parent, false);
            // The id carries oi_pidx so the shared listeners can find this item from the view
            // alone; storing pos in listPostion is what getRowPosition_By_Oi_Pidx later returns.
            rowView.setId(lI.oi_pidx);
            lI.listPostion = pos;
            lI.view = rowView;

            // Set properties
            final float scale = context.getResources().getDisplayMetrics().density;
            // Icon edge in pixels from 22 dp: at density 2.0 this is (int) 44.0 = 44 px.
            int pixels = (int)(22 * scale);

            TextView cellTitle = rowView.findViewById(R.id.cellTitle);
            TextView cellSubTitle = rowView.findViewById(R.id.cellSubTitle);
            ImageView cellimg = rowView.findViewById(R.id.cellImage);

            NSDictionary d = (NSDictionary) lI.TData;
            // If TData, its p4 value or the decoded p4 XML is missing, the freshly inflated row is
            // returned with no content and no listeners.
            if (d != null) {
                NSDictionary fd = (NSDictionary) d.objectForKey("usb_oi_pidx");
                String usb_oi_pidx = DB.getDictStringValue(fd, "_value_");
                String title = lI.title;
                String subTitle = lI.subTitle;
                fd = (NSDictionary) ((NSDictionary) lI.TData).objectForKey("p4");
                String p4 = DB.getDictStringValue(fd, "_value_");
                if (p4 != null) {
                    DDXMLElement p4xml = PhraseX.makeP4FromB64String(p4);
                    if (p4xml != null) {
                        // Sync Flag
                        String bes_uuid = PhraseX.getBESUUID(p4xml);
                        IBEServer bes = null;
                        if (bes_uuid != null) {
                            bes = BESFactory.getBEServerbyUUID(bes_uuid, null);
                        }
                        Boolean fidoActive = PhraseX.isFidoActive(p4xml);
                        String usbLabel = null;
                        if (forceUSBName) {
                            usbLabel = PhraseLockApplication.db.read_label(usb_oi_pidx);
                        }
                        // A row of another key is tinted PL_BY_KEYHASH and gets that key's label.
                        // Otherwise rows alternate by position, so pos 3 (odd) takes
                        // PL_BLUE_CELL_2 and pos 4 takes PL_BLUE_CELL_1. CellTouchListener repeats
                        // this choice to restore the colour after a touch.
                        if (currUsb_oi_pidx != null) {
                            if (!currUsb_oi_pidx.equalsIgnoreCase(usb_oi_pidx)) {
                                rowView.setBackgroundColor(getContext().getColor(R.color.PL_BY_KEYHASH));
                                usbLabel = PhraseLockApplication.db.read_label(usb_oi_pidx);
                            } else if (pos % 2 == 1) {
                                rowView.setBackgroundColor(getContext().getColor(R.color.PL_BLUE_CELL_2));
                            } else {
                                rowView.setBackgroundColor(getContext().getColor(R.color.PL_BLUE_CELL_1));
                            }
                        } else {
                            if (pos % 2 == 1) {
                                rowView.setBackgroundColor(getContext().getColor(R.color.PL_BLUE_CELL_2));
                            } else {
                                rowView.setBackgroundColor(getContext().getColor(R.color.PL_BLUE_CELL_1));
                            }
                        }
                        // The blank image is used when sync is off or no server is found for the
                        // p4's BES UUID. Otherwise the server's external or internal sync icon is
                        // shown, depending on isExternManaged.
                        if (PhraseX.isSyncActive(p4xml)) {
                            if (PhraseX.isExternManaged(p4xml)) {
                                if (bes != null) {
                                    cellimg.setImageResource(bes.getIconExtSync());
                                } else {
                                    cellimg.setImageResource(R.drawable.blank_row_img);
                                }
                            } else {
                                if (bes != null) {
                                    cellimg.setImageResource(bes.getIconIntSync());
                                } else {
                                    cellimg.setImageResource(R.drawable.blank_row_img);
                                }
                            }
                        } else {
                            cellimg.setImageResource(R.drawable.blank_row_img);
                        }
                        cellimg.setVisibility(View.VISIBLE);
                        cellimg.getLayoutParams().width = pixels;
                        cellimg.getLayoutParams().height = pixels;
                        // Blank phrase: show a placeholder hint instead of a title
                        if (title == null || (title != null && title.length() == 0)) {
                            cellTitle.setHint(mTx.item("PLS_SET_NEW_ACCOUNT_NAME",null));
                            cellTitle.setText(null);
                            cellSubTitle.setText(null);
                        } else {
                            // The title text colour marks whether FIDO is active in the p4 data.
                            if (fidoActive) {
                                cellTitle.setTextColor(getContext().getColor(R.color.pl_fido_text_label));
                            } else {
                                cellTitle.setTextColor(getContext().getColor(R.color.pl_very_black));
                            }
                            if (usbLabel != null) title = title + " (" + usbLabel + ")";
                            cellTitle.setText(title);
                            String additionalSubTitle = null;
                            if (this.consumer instanceof IFinalCellDisplayHandler) {
                                additionalSubTitle = ((IFinalCellDisplayHandler)this.consumer).customSubText(lI, d);
                            }
                            String fullSubTitle = (additionalSubTitle != null) ? additionalSubTitle : subTitle;
                            cellSubTitle.setText(fullSubTitle);
                            // With no subtitle, the title is pushed down 16 dp to sit centred, so
                            // 2.75 gives 44 px.
                            if (fullSubTitle == null || (fullSubTitle != null && fullSubTitle.length() == 0)){
                                RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) cellTitle.getLayoutParams();
                                rlparams.setMargins(0, (int) (this.context.getResources().getDisplayMetrics().density*16), 0, 0);
                                cellTitle.setLayoutParams(rlparams);
                                cellSubTitle.setText(null);
                            }
                        }
                        // The sort handle is visible only in resort mode; INVISIBLE rather than
                        // GONE keeps its space, so the cell layout does not shift between modes.
                        rowView.findViewById(R.id.cellChevron).setVisibility(View.INVISIBLE);
                        if (consumer.getCurrentListMode() == LIST_MODE_RESORT) {
                            rowView.findViewById(R.id.sorthandle).setVisibility(View.VISIBLE);
                        } else {
                            rowView.findViewById(R.id.sorthandle).setVisibility(View.INVISIBLE);
                        }

                        /* ------------------ policies ------------------------ */
                        rowView.setOnDragListener(mListItemDragListener);
                        rowView.setOnTouchListener(mCellTouchListener);
                        rowView.setOnClickListener(mCellClickListener);
                        rowView.setOnLongClickListener(mCellLongClickListener);

                        // The handler runs last, after colours, texts and listeners are set, so
                        // whatever it changes on the row stays.
                        if (consumer instanceof IFinalCellDisplayHandler) {
                            ((IFinalCellDisplayHandler)this.consumer).runFinalCellDisplayHandler(rowView, parent, lI, d);
                        }

                    }
                }
            }
        } else {
            // Any other row type keeps the recycled view exactly as passed in, which may be null.
            rowView = view;
        }
        return rowView;
    } //displayPhrase

    public String getCurrUsb_oi_pidx() {
        return currUsb_oi_pidx;
    }

    /**
     * Only stores the key; rows pick it up when they are next built, for example after
     * notifyDataSetChanged.
     */
    public void setCurrUsb_oi_pidx(String currUsb_oi_pidx) {
        this.currUsb_oi_pidx = currUsb_oi_pidx;
    }

    public final class CellClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The oi_pidx comes from the view id. The position passed to the consumer is -1 when
            // no item carries that oi_pidx.
            int id = v.getId();
            int curr_row_pos = getRowPosition_By_Oi_Pidx(id);
            consumer.didSelectRowAtIndexPath(v,curr_row_pos);
        }
    }

    public final class CellTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int id = v.getId();
            int curr_row_pos = getRowPosition_By_Oi_Pidx(id);
            // Only phrase rows (id above 0) react. ACTION_DOWN and ACTION_MOVE paint the selection
            // colour; any other action, such as up or cancel, repaints the colour displayPhrase
            // would give this row, using the recorded position for parity.
            if (id > 0) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setBackgroundColor(getContext().getColor(R.color.pl_rowselect));
                } else {
                    ListItem lI = getItem(curr_row_pos);
                    if (currUsb_oi_pidx != null) {
                        NSDictionary nsd = (NSDictionary) lI.TData;
                        String usb_oi_pidx = "";
                        if (nsd != null) {
                            NSDictionary fd = (NSDictionary) nsd.objectForKey("usb_oi_pidx");
                            usb_oi_pidx = DB.getDictStringValue(fd, "_value_");
                        }
                        if (!currUsb_oi_pidx.equalsIgnoreCase(usb_oi_pidx)) {
                            v.setBackgroundColor(getContext().getColor(R.color.PL_BY_KEYHASH));
                        } else if (curr_row_pos % 2 == 1) {
                            v.setBackgroundColor(getContext().getColor(R.color.PL_BLUE_CELL_2));
                        } else {
                            v.setBackgroundColor(getContext().getColor(R.color.PL_BLUE_CELL_1));
                        }
                    } else if (curr_row_pos % 2 == 1) {
                        v.setBackgroundColor(getContext().getColor(R.color.PL_BLUE_CELL_2));
                    } else {
                        v.setBackgroundColor(getContext().getColor(R.color.PL_BLUE_CELL_1));
                    }
                    // Returning false leaves the event unconsumed, so the click and long-click
                    // listeners still fire.
                    return false;
                }
            }
            return false;
        }
    }

    public final class CellLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            int id = v.getId();
            int curr_row_pos = getRowPosition_By_Oi_Pidx(id);
            // The consumer's boolean tells Android whether the long press was handled; when it
            // returns false, a click can still follow.
            return consumer.longPressGestureRecognized(v,curr_row_pos);
        }
    }

    /**
     * Hands out the shared listener instances so other views can reuse the same row handling. They
     * still need the view id to be an oi_pidx known to this adapter.
     */
    public CellClickListener getCellClickListener() {
        return mCellClickListener;
    }

    public CellLongClickListener getCellLongClickListener() {
        return mCellLongClickListener;
    }

    public CellTouchListener getCellTouchListener() {
        return mCellTouchListener;
    }

}
