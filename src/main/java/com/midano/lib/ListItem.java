/*
 * Holds one list row: a generic payload, display text, type codes and an index kept as both string
 * and int. Both constructors share one initializer.
 */
package com.midano.lib;

import android.view.View;

public class ListItem<ListItemDataType> {
    public static final int ROW_TYPE_GROUP_TITLE = 1;
    /**
     * Codes are built by shifting 1 into hex digits: 0x1010 here, 0x1100 for DOUBLE_LEFT, and
     * 0x1110 for NO_EDIT.
     */
    public static final int ROW_SINGLE_LEFT = (1 << 12) | (1 << 4);
    public static final int ROW_DOUBLE_LEFT = (1 << 12) | (1 << 8);
    public static final int ROW_DOUBLE_LEFT_NO_EDIT = (1 << 12) | (1 << 8) | (1 << 4);
    public int type, row_type, section, oi_pidx, listPostion;
    public String title, subTitle, soi_pidx;
    public View view;
    public ListItemDataType TData;

    private void initDataStructure(ListItemDataType inData, String ioi_pidx, int inTypeRow, String inTitle, String inSubTitle, int row_inType)
    {
        TData = inData;
        soi_pidx = ioi_pidx;
        listPostion = -1;
        type = inTypeRow;
        title = inTitle;
        // Only the title is defaulted to empty; a null subtitle stays null.
        if(inTitle == null) {
            title = "";
        }
        subTitle =  inSubTitle;
        row_type = row_inType;
        section = 0;
        view = null;

        // A null index becomes -1; a non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        if(ioi_pidx != null) {
            oi_pidx = Integer.valueOf(ioi_pidx);
        }else{
            oi_pidx = -1;
        }
    }

    public ListItem(ListItemDataType inData, String soi_pidx, int inTypeRow, String inTitle, String inSubTitle, int row_inType) {
        initDataStructure(inData, soi_pidx, inTypeRow, inTitle, inSubTitle, row_inType);
    }

    /**
     * For example, 5 yields soi_pidx "5" and oi_pidx 5.
     */
    public ListItem(ListItemDataType inData, int oi_pidx, int inTypeRow, String inTitle, String inSubTitle, int row_inType) {
        initDataStructure(inData, String.valueOf(oi_pidx), inTypeRow, inTitle, inSubTitle, row_inType);
    }
}
