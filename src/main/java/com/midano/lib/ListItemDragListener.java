/*
 * Handles drag events on phrase rows for reordering: entering a row highlights it, leaving
 * restores its alternating colour, and dropping another row onto it stores the new order. A drop
 * reads idx and cl_sort from both rows' NSDictionary and writes them through update_worker_sort
 * for the target's c_idx category. It then normalises that category's sort order and has the
 * consumer reload the table before the adapter is refreshed. The dragged ListItem must be the
 * drag's local state, and the target row is found from the view id via the adapter.
 */
package com.midano.lib;

import android.content.Context;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;

public class ListItemDragListener implements View.OnDragListener{

    private IListItemConsumer consumer;
    private Context context;
    private ListItemAdapter listItemAdapter;

    ListItemDragListener (Context context, IListItemConsumer consumer, ListItemAdapter listItemAdapter) {
        this.consumer = consumer;
        this.context = context;
        this.listItemAdapter = listItemAdapter;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int id = v.getId();
        int curr_row_pos = listItemAdapter.getRowPosition_By_Oi_Pidx(id);
        ListItem dropped_li = null;
        Boolean b2act = true;
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                ListItem target_li = listItemAdapter.getItem(curr_row_pos);
                NSDictionary target_dict = (NSDictionary) target_li.TData;
                dropped_li = (ListItem)event.getLocalState();
                NSDictionary dropped_dict = (NSDictionary) dropped_li.TData;
                // Dropping a row onto itself skips the database work but still refreshes the list.
                if (target_li.oi_pidx == dropped_li.oi_pidx) {
                    b2act = false;  // ignore
                }
                if (b2act) {
                    try {
                        int src_idx = DB.getDictIntValue((NSDictionary) dropped_dict.objectForKey("idx"), "_value_");
                        int tar_idx = DB.getDictIntValue((NSDictionary) target_dict.objectForKey("idx"), "_value_");
                        int src_cl_sort = DB.getDictIntValue((NSDictionary) dropped_dict.objectForKey("cl_sort"), "_value_");
                        int tar_cl_sort = DB.getDictIntValue((NSDictionary) target_dict.objectForKey("cl_sort"), "_value_");
                        // The rows' category is passed both here and to the homogenize call. The sort
                        // values are renormalised after the swap, and the table is then reloaded
                        // from the database.
                        int cat = DB.getDictIntValue((NSDictionary) target_dict.objectForKey("c_idx"), "_value_");
                        PhraseLockApplication.db.update_worker_sort(cat, src_idx, src_cl_sort, tar_idx, tar_cl_sort);
                        PhraseLockApplication.db.homogenizeSortOrder4Category(cat);
                        consumer.initTableView();
                    } catch (Exception e) {
                        if (DB.DBGEN) {
                            Log.d(DB.DBGLEVEL,"DB-Exception in resort phraselist: "+e.getMessage()+" / "+e.toString());
                        }
                    }

                }
                listItemAdapter.notifyDataSetChanged();
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                v.setBackgroundColor(context.getColor(R.color.pl_rowselect));
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                // Parity picks the colour: position 4 gives PL_BLUE_CELL_1, and position 5 gives
                // PL_BLUE_CELL_2.
                if (curr_row_pos % 2 == 0) {
                    v.setBackgroundColor(context.getColor(R.color.PL_BLUE_CELL_1));
                } else {
                    v.setBackgroundColor(context.getColor(R.color.PL_BLUE_CELL_2));
                }
                break;
            default:
                break;
        }
        // Returning true, including for ACTION_DRAG_STARTED, is what keeps Android sending this
        // view the later events of the drag.
        return true;
    }


}
