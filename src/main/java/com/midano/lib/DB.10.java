package com.midano.lib;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;
import java.util.UUID;

public class DB extends SQLiteOpenHelper {

    public static boolean DBGEN = false;
    public static String DBGLEVEL = "PLNK_DEBUG";


    /**
     * Returns the rows as <root><ROW_00000000>...</root>, with NULL shown as the text [NULL]. If
     * an exception occurs, the partial string is returned without the closing </root>.
     */
    public String dumpQuery(String sqlQuery) {
        String sqlResult = "<root>";
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(sqlQuery, null);

            int nrRow = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        sqlResult += String.format("<ROW_%08d>", nrRow);
                        String[] colNames = cursor.getColumnNames();

                        for (int cn = 0; cn < colNames.length; cn++) {
                            String colName = colNames[cn];
                            String colData = cursor.getString(cn);
                            if (colData == null)
                                colData = "[NULL]";

                            sqlResult += String.format("<%s>%s</%s>", colName, colData, colName);
                        }
                        sqlResult += String.format("</ROW_%08d>", nrRow);
                        nrRow++;
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
            db.close();

            sqlResult += "</root>";
        }
        catch (Exception e) {
            if (DBGEN == true) Log.d(DBGLEVEL, "DB-Exception in dumpTable: " + e.getMessage() + " / " + e.toString());
        }
        return sqlResult;
    }

    /**
     * Appends {"token":[ {...}, {...} ]} to sqlResult, with one object per row and every value
     * written as a string. NULL columns are left out of their object, so a row of only NULLs gives
     * " { }". The cursor is always closed here.
     */
    public void dumpSQLResultJSON(Cursor cursor, StringBuilder sqlResult, String token) {
        if (cursor != null) {

            sqlResult.append("{\"");
            sqlResult.append(token);
            sqlResult.append("\":[");

            boolean hasRow = cursor.moveToFirst();
            while (hasRow) {
                sqlResult.append(" {");
                // column names
                String[] colNames = cursor.getColumnNames();
                int len = colNames.length;
                boolean firstCol = true;
                for (int cn = 0; cn < len; cn++) {
                    String colName = colNames[cn];
                    String colData = cursor.getString(cn);

                    if (colName == null) continue;
                    if (colData == null) continue;

                    // The comma is written only before the second and later included columns,
                    // which keeps the object valid when leading columns are skipped.
                    if (!firstCol) sqlResult.append(",");
                    firstCol = false;
                    sqlResult.append("\"").append(colName).append("\"");
                    sqlResult.append(":");
                    sqlResult.append("\"").append(colData).append("\"");
                }
                sqlResult.append(" }");
                hasRow = cursor.moveToNext();
                // Rows are separated by a comma only when another row follows, so there is no
                // trailing comma before "]}".
                if (hasRow)
                    sqlResult.append(",");
            }
            sqlResult.append("]}");
        }
        cursor.close();
    }

    /**
     * Appends <REC_nnnnnnnn> elements, numbered from startRecNumber with 8-digit zero padding (for
     * example, 7 becomes REC_00000007). It returns the whole builder, including any text appended
     * before the call. NULL columns are omitted. The cursor is always closed here.
     */
    public String dumpSQLResult(Cursor cursor, StringBuilder sqlResult, Integer startRecNumber) {
        int nrRec = startRecNumber;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    sqlResult.append(String.format("<REC_%08d>", nrRec));
                    // column names
                    String[] colNames = cursor.getColumnNames();
                    for (int cn = 0; cn < colNames.length; cn++) {
                        String colName = colNames[cn];
                        String colData = cursor.getString(cn);
                        if (colName == null) continue;
                        if (colData == null) continue;
                        sqlResult.append(String.format("<%s>%s</%s>", colName, colData, colName));
                    }
                    sqlResult.append(String.format("</REC_%08d>", nrRec));
                    nrRec++;
                } while (cursor.moveToNext());
            }

        }
        cursor.close();

        return sqlResult.toString();
    }

    /**
     * Moves one category row from sort o_sort to n_sort. Sort values step by 10. First, the rows
     * between the two positions are shifted one step toward the old slot. Then the moved row
     * (lidx) is written with n_sort. For example, moving 50 to 20 adds 10 to the rows at 20..50,
     * giving 30..60, and then sets lidx to 20. Moving 20 to 50 subtracts 10 from the rows at
     * 20..50 and then sets lidx to 50.
     */
    public void update_category_sort(int lidx, int o_sort, int n_sort_o, int n_sort) {

        String UPDATE_END = "UPDATE category set sort=(sort+10) where sort>='{START}' and sort<='{ENDE}';";

        // The shifted range includes the moved row itself. That row is overwritten by the final
        // UPDATE below, so the final UPDATE must stay last.
        if (o_sort > n_sort) {
            try {
                String req = UPDATE_END;
                req = req.replace("{START}", String.valueOf(n_sort));
                req = req.replace("{ENDE}", String.valueOf(o_sort));


                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL(req);

                db.close();

            } catch (Exception e) {
                if (DBGEN==true) Log.d(DBGLEVEL, "(1)DB-Exception update_category_sort: " + e.getMessage() + " / " + e.toString());
            }
        } else {
            try {
                String req = "UPDATE category set sort=(sort-10) where sort>='{START}' and sort<='{ENDE}';";
                req = req.replace("{START}", String.valueOf(o_sort));
                req = req.replace("{ENDE}", String.valueOf(n_sort));

                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL(req);

                db.close();

            } catch (Exception e) {
                if (DBGEN==true) Log.d(DBGLEVEL, "(2)DB-Exception update_category_sort: " + e.getMessage() + " / " + e.toString());
            }
        }

        // setze nun einträge den richtigen wert!

        try {
            String update_oldy=String.format(
                    "UPDATE category set sort='%d' where lidx='%d';",n_sort,lidx);


            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(update_oldy);

            db.close();

        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "(3)DB-Exception update_category_sort: " + e.getMessage() + " / " + e.toString());
        }
    }


    /**
     * Works like update_category_sort, but on clink.cl_sort, and only within category categoti
     * (c_idx). The moved clink row is selected by idx clinkIDX.
     */
    public void update_worker_sort(int categoti, int clinkIDX, int o_sort, int n_sort_o, int n_sort) {

        String UPDATE_END = "UPDATE clink set cl_sort=(cl_sort+10) where cl_sort>='{START}' and cl_sort<='{ENDE}' and c_idx='{CIDX}';";
        // As in the category case, the moved row lies inside the shifted range and gets its final
        // value from the last UPDATE.
        if (o_sort > n_sort) {
            try {
                String req = UPDATE_END;
                req = req.replace("{START}", String.valueOf(n_sort));
                req = req.replace("{ENDE}", String.valueOf(o_sort));
                req = req.replace("{CIDX}", String.valueOf(categoti));

                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL(req);
                db.close();


            } catch (Exception e) {
                if (DBGEN==true) Log.d(DBGLEVEL, "(1)DB-Exception update_worker_sort: " + e.getMessage() + " / " + e.toString());
            }
        } else {
            try {
                String req = "UPDATE clink set cl_sort=(cl_sort-10) where cl_sort>='{START}' and cl_sort<='{ENDE}' and c_idx='{CIDX}';";
                req = req.replace("{START}", String.valueOf(o_sort));
                req = req.replace("{ENDE}", String.valueOf(n_sort));
                req = req.replace("{CIDX}", String.valueOf(categoti));

                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL(req);

                db.close();

            } catch (Exception e) {
                if (DBGEN==true) Log.d(DBGLEVEL, "(2)DB-Exception update_worker_sort: " + e.getMessage() + " / " + e.toString());
            }
        }

        // setze nun einträge den richtigen wert!

        try {
            String update_oldy=String.format(
                    "UPDATE clink set cl_sort='%d' where idx='%d';",
                    n_sort,clinkIDX);


            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(update_oldy);
            db.close();

        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "(3)DB-Exception update_worker_sort: " + e.getMessage() + " / " + e.toString());
        }

    }

    /**
     * Returns the clink idx values of one category in ascending cl_sort order. The array is sized
     * by countCategoryItems before the query runs, so that count and this query must agree on the
     * rows. Slots not filled by the query stay 0.
     */
    private int[] getClinkSortIndices4Category(int cCodeI) {

        int itemCount = this.countCategoryItems(cCodeI);

        int[] clinkIndices = new int[itemCount];
        try {
            String sqlQ = String.format("SELECT idx from clink where c_idx='%d' order by cl_sort asc;", cCodeI);
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(sqlQ, null);


            int nrClinks=0;
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        int lidx = cursor.getInt(0);
                        clinkIndices[nrClinks++]=lidx;
                    } while (cursor.moveToNext());
                }

            }

            cursor.close();
            db.close();

        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "DB-Exception in getClinkSortIndices: " + e.getMessage() + " / " + e.toString());
        }
        return clinkIndices;
    }

    /**
     * Renumbers the cl_sort values of one category to 10, 20, 30, ... in their current order, but
     * only when two neighbours are less than MIN_DIST apart. For example, sorts 10, 15, 40 have a
     * gap of 5, so they become 10, 20, 30. Sorts 10, 20, 40 are left unchanged.
     */
    public void homogenizeSortOrder4Category( int cCodeI) {

        boolean needHomogen=false;
        int MIN_DIST=10;
        int hands = this.countCategoryItems(cCodeI);

        // Two or fewer entries are never renumbered.
        if (hands<=2) return;

        int categSortwert;
        int clinkSortwert=MIN_DIST;
        int lastCategorySortwert=-1;
        try {
            String sqlQ = String.format("SELECT cl_sort from clink where c_idx='%d' order by cl_sort asc;", cCodeI);

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(sqlQ, null);

            // leaving the block early keeps needHomogen set when two neighbours are closer than MIN_DIST
            scope_39:
            {
                if (cursor!= null)
                {
                    if (cursor.moveToFirst())
                    {
                        do {
                            categSortwert = cursor.getInt(0);

                            if ((lastCategorySortwert>-1)&&(categSortwert-lastCategorySortwert)<MIN_DIST) {
                                needHomogen = true;
                                break scope_39 ;
                            }
                            lastCategorySortwert=categSortwert;
                        }
                        while (cursor.moveToNext());
                    }

                }
                // This is reached only when the loop ends without the break, so a category whose
                // gaps are all at least MIN_DIST leaves needHomogen false.
                needHomogen=false;

            }

            cursor.close();
            db.close();

        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "DB-Exception in (1)homogenizeSortOrder4Category: " + e.getMessage() + " / " + e.toString());
        }
        if (needHomogen==false) return;
        if (DBGEN==true) Log.d(DBGLEVEL, "+++++++++++++++++++++++++++++++ homogenisation required! +++++++++++++++++++++++++++++++");

        // The new values are assigned in the order returned by this call, which sorts by cl_sort,
        // so the relative order of the entries is kept.
        int[] instules = getClinkSortIndices4Category(cCodeI);

        try

        {
            SQLiteDatabase db = this.getWritableDatabase();
            // The loop runs up to the count taken before the first query, so instules must hold at
            // least that many entries.
            for (int ai=0;ai<hands;ai++) {

                String update_oldy = String.format("UPDATE clink set cl_sort='%d' where idx='%d';", clinkSortwert,instules[ai]);
                db.execSQL(update_oldy);
                clinkSortwert+=MIN_DIST;
            }
            db.close();
        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "DB-Exception (2)homogenizeSortOrder4Category: " + e.getMessage() + " / " + e.toString());
        }
    }

    /**
     * Returns <cats> with one <cat> element per category linked to phrase pIDX, ordered by
     * category.sort, with the label base64 encoded. Returns null when the phrase has no linked
     * categories.
     */
    public DDXMLElement dumpCategories4Phrase(String pIDX) {
        String plnkData = "<cats>";
        int nrCat=0;
        String sqlQ = "SELECT category.label,category.uuid,category.type from category join clink on clink.c_idx=category.lidx where clink.p_idx=? order by category.sort asc;";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQ, new String[]{String.valueOf(pIDX)});
        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {

                    String colValLabel = cursor.getString(0);
                    String colValUUID = cursor.getString(1);
                    String colValTYPE = cursor.getString(2);

                    // nrCat counts every joined row, including those skipped here. A phrase whose
                    // only categories have a NULL label or uuid still yields a non-null, empty
                    // <cats> element.
                    if (colValLabel != null && colValUUID != null)
                        plnkData += String.format("<cat uuid='%s' type='%s' >%s</cat>", colValUUID, colValTYPE,AESPlnk.b64encode2String(colValLabel));
                    nrCat++;

                } while (cursor.moveToNext());
            }
            plnkData += "</cats>";

        }
        cursor.close();

        db.close();

        DDXMLElement xmlBackup = null;

        if (nrCat>0) {
            xmlBackup = DDXMLElement.initWithXMLString(plnkData);
        }

        return xmlBackup;
    }

    /**
     * Builds a concatenation of <PHRASE> elements for the phrases of usb_oi_pidx pIdx in sort
     * order. A non-null bk_filter further restricts the rows to those whose p5 equals it.
     */
    public String dumpUSBPhrase_V2(AESPlnk usbPwNumber, String pIdx, String bk_filter) {
        String bkresult = "";
        try {


            String sqlQ = "SELECT p4,p1,p2,p3,p5,p6,lidx,usb_oi_pidx,sort,label from phraselist where usb_oi_pidx=? order by sort asc;";
            String[] sqlArgs = new String[]{String.valueOf(pIdx)};

            if (bk_filter!=null) {
                sqlQ = "SELECT p4,p1,p2,p3,p5,p6,lidx,usb_oi_pidx,sort,label from phraselist where usb_oi_pidx=?  and p5=? order by sort asc;";
                sqlArgs = new String[]{String.valueOf(pIdx), bk_filter};
            }

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(sqlQ, sqlArgs);
            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    do {

                        // kommt in die XML-Struktur!
                        bkresult+="<PHRASE>";
                        String[] colNames = cursor.getColumnNames();
                        for (int cn = 0; cn < colNames.length; cn++) {
                            String colName = colNames[cn];
                            String colData = cursor.getString(cn);


                            if (colName == null) continue;
                            if (colName.length() <= 0) continue;
                            if (colData == null) continue;
                            if (colData.length() <= 0) continue;

                            if (colName.equals("p4")) {
                                byte[] decodedValue = AESPlnk.b64decode2ByteArray(colData);
                                DDXMLElement xmlBackup = DDXMLElement.initWithXMLString(new String(decodedValue));

                                // p4 is the first selected column, so this break skips every
                                // remaining column of the row. An externally managed phrase is
                                // therefore emitted as an empty <PHRASE></PHRASE>, with no lidx,
                                // hash or categories.
                                if (PhraseX.isExternManaged(xmlBackup)==true) break;
                                // A fresh random uppercase UUID is set on each export, so two
                                // backups of the same phrase differ in rndx.
                                xmlBackup.setAttribute("rndx", UUID.randomUUID().toString().toUpperCase());

                                // The backup carries p4 as returned by decryptP4ForBackup with
                                // usbPwNumber, and it is written raw as XML, not wrapped in a tag.
                                xmlBackup= PhraseX.decryptP4ForBackup(usbPwNumber,xmlBackup);
                                colData= xmlBackup.XMLString();
                            }



                            if (colName.equals("p4")) {
                                bkresult+=colData;
                            }
                            else if (
                                    colName.equals("label")||colName.equals("p1")||
                                            colName.equals("p2")||colName.equals("p3")){
                                // These text columns are base64 encoded before they are embedded.
                                // The remaining columns are inserted unencoded.
                                bkresult+=String.format("<%s>%s</%s>", colName, AESPlnk.b64encode2String(colData),colName);
                            }
                            else
                            {
                                bkresult+=String.format("<%s>%s</%s>", colName, colData,colName);
                            }

                            // The phrase hash and the category list are appended right after the
                            // lidx element. They depend on lidx being a decimal integer, since
                            // Integer.valueOf throws otherwise and the whole dump ends in the
                            // catch.
                            if (colName.equals("lidx")) {
                                // category-werte holen!

                                int lidxINT = Integer.valueOf(colData);
                                bkresult += String.format("<p_hash>%s</p_hash>", this.phraseHash(lidxINT));
                                DDXMLElement _categ= this.dumpCategories4Phrase(colData);
                                if (_categ!=null) {
                                    String cats = _categ.XMLString();
                                    if (cats != null)
                                        bkresult += cats;
                                }

                            }
                        }
                        bkresult+="</PHRASE>";
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            db.close();

            // On success the XML fragment is returned, which is empty when no rows match. Any
            // exception makes this method return null, unlike V3.
            return bkresult;

        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "DB-Exception dumpUSBPhrase_V2: " + e.getMessage() + " / " + e.toString());
        }

        return null;
    }
    /**
     * Same output as dumpUSBPhrase_V2, but on an exception it returns whatever was built up to
     * that point instead of null.
     */
    public String dumpUSBPhrase_V3(AESPlnk usbPwNumber, String pIdx, String bk_filter) {
        String bkresult = "";
        try {

            String sqlQ = "SELECT p4,p1,p2,p3,p5,p6,lidx,usb_oi_pidx,sort,label from phraselist where usb_oi_pidx=? order by sort asc;";
            String[] sqlArgs = new String[]{String.valueOf(pIdx)};

            if (bk_filter!=null) {
                sqlQ = "SELECT p4,p1,p2,p3,p5,p6,lidx,usb_oi_pidx,sort,label from phraselist where usb_oi_pidx=? and p5=? order by sort asc;";
                sqlArgs = new String[]{String.valueOf(pIdx), bk_filter};
            }


            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(sqlQ, sqlArgs);
            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    do {

                        // kommt in die XML-Struktur!
                        bkresult+="<PHRASE>";
                        String[] colNames = cursor.getColumnNames();
                        for (int cn = 0; cn < colNames.length; cn++) {
                            String colName = colNames[cn];
                            String colData = cursor.getString(cn);


                            if (colName == null) continue;
                            if (colName.length() <= 0) continue;
                            if (colData == null) continue;
                            if (colData.length() <= 0) continue;

                            if (colName.equals("p4")) {
                                byte[] decodedValue = AESPlnk.b64decode2ByteArray(colData);
                                DDXMLElement xmlBackup = DDXMLElement.initWithXMLString(new String(decodedValue));

                                /*
                                If this is an extern managed entry exclude it from backup!
                                 */
                                if (PhraseX.isExternManaged(xmlBackup)==true) break;


                                xmlBackup.setAttribute("rndx", UUID.randomUUID().toString().toUpperCase());
                                xmlBackup.XMLString();


                                xmlBackup= PhraseX.decryptP4ForBackup(usbPwNumber,xmlBackup);
                                colData= xmlBackup.XMLString();
                            }

                            if (colName.equals("p4")) {
                                bkresult+=colData;
                            }
                            else if (
                                    colName.equals("label")||colName.equals("p1")||
                                            colName.equals("p2")||colName.equals("p3")){
                                bkresult+=String.format("<%s>%s</%s>", colName, AESPlnk.b64encode2String(colData),colName);
                            }
                            else
                            {
                                bkresult+=String.format("<%s>%s</%s>", colName, colData,colName);
                            }

                            if (colName.equals("lidx")) {
                                // category-werte holen!


                                int lidxINT = Integer.valueOf(colData);
                                bkresult += String.format("<p_hash>%s</p_hash>", this.phraseHash(lidxINT));
                                DDXMLElement _categ= this.dumpCategories4Phrase(colData);
                                if (_categ!=null) {
                                    String cats = _categ.XMLString();
                                    if (cats != null)
                                        bkresult += cats;
                                }
                            }
                        }
                        bkresult+="</PHRASE>";
                    } while (cursor.moveToNext());
                }

            }
            cursor.close();

            db.close();

        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "DB-Exception dumpUSBPhrase_V3: " + e.getMessage() + " / " + e.toString());
        }
        return bkresult;
    }


    /**
     * Emits one <CRED> element per residentCredData row whose credUUID matches a phrase p5 under
     * pIdx. A non-null cred_uuid restricts the output to that credential.
     */
    public String dumpCredList_V3(AESPlnk usbPwNumber, String pIdx, String cred_uuid) {
        String bkresult = "";

        try {
            String sqlQ = "Select phraselist.p4, residentCredData.* from residentCredData join phraselist on phraselist.p5=residentCredData.credUUID where phraselist.usb_oi_pidx=? order by sort asc;";
            String[] sqlArgs = new String[]{String.valueOf(pIdx)};

            if (cred_uuid!=null)
            {
                sqlQ="Select phraselist.p4, residentCredData.* from residentCredData join phraselist on phraselist.p5=residentCredData.credUUID where phraselist.usb_oi_pidx=? and residentCredData.credUUID=? order by sort asc;";
                sqlArgs = new String[]{String.valueOf(pIdx), cred_uuid};
            }

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(sqlQ, sqlArgs);
            if (cursor != null) {

                if (cursor.moveToFirst()) {


                    do {
                        // kommt in die XML-Struktur!
                        Boolean doAccept=true;
                        String _PlnkResult = "<CRED>";
                        String[] colNames = cursor.getColumnNames();
                        for (int cn = 0; cn < colNames.length; cn++) {
                            String colName = colNames[cn];
                            String colData = cursor.getString(cn);

                            if (colName == null) continue;
                            if (colName.length() <= 0) continue;
                            if (colData == null) continue;
                            if (colData.length() <= 0) continue;

                            // p4 is read only to decide whether the row is exported; it is never
                            // written into the output.
                            if (colName.equals("p4")) {
                                byte[] decodedValue = AESPlnk.b64decode2ByteArray(colData);
                                DDXMLElement xmlBackup = DDXMLElement.initWithXMLString(new String(decodedValue));

                                // doAccept drops the whole <CRED> element, including the columns
                                // already appended to _PlnkResult.
                                if (PhraseX.isExternManaged(xmlBackup)==true) {
                                    doAccept=false;
                                    break;
                                }
                            }
                            else{
                                // Empty and NULL columns are skipped, so a CRED element can lack
                                // fields.
                                _PlnkResult += String.format("<%s>%s</%s>", colName, colData, colName);

                            }
                        }

                        if (doAccept==true) {
                            _PlnkResult += "</CRED>";
                            bkresult+=_PlnkResult;
                        }
                    } while (cursor.moveToNext());
                }

            }
            cursor.close();

            db.close();



        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "DB-Exception dumpCredList_V3: " + e.getMessage() + " / " + e.toString());
        }
        return bkresult;
    }

    /**
     * Wraps every phraselist column of pIdx as <PHRASE_n> elements under <root>. The XML is parsed
     * with makeComplexDictionary and the dictionary under "root" is returned. NULL columns are
     * omitted. Any exception makes this method return null.
     */
    public NSDictionary dumpPhraseList_4_recrypt(String pIdx) {
        String plnkData="<root>";
        NSDictionary recipleResult= null;
        try {

            String sqlQ = "SELECT * from phraselist where usb_oi_pidx=? order by sort asc;";


            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(sqlQ, new String[]{String.valueOf(pIdx)});

            int nrRow=0;
            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    do {

                        plnkData += String.format("<PHRASE_%d>", nrRow);

                        String[] colNames = cursor.getColumnNames();
                        for (int cn = 0; cn < colNames.length; cn++) {
                            String colName = colNames[cn];
                            String colData = cursor.getString(cn);

                            if (colName == null) continue;
                            if (colData == null) continue;

                            plnkData += String.format("<%s>%s</%s>", colName, colData, colName);

                        }

                        plnkData += String.format("</PHRASE_%d>", nrRow);
                        nrRow++;
                    } while (cursor.moveToNext());
                }

            }
            cursor.close();

            db.close();

            plnkData+="</root>";

            recipleResult=makeComplexDictionary(plnkData);
            // The parsed result has "root" as its single top-level key, so unwrapping it leaves
            // the PHRASE_n entries at the top level.
            recipleResult= (NSDictionary) recipleResult.objectForKey("root");

        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList_4_recrypt: " + e.getMessage() + " / " + e.toString());
        }


        return recipleResult;
    }



    /**
     * Same behaviour as dumpPhraseList_4_recrypt, line for line.
     */
    public NSDictionary dumpPhraseList_4_recrypt_orig(String pIdx) {
        String plnkData="<root>";
        NSDictionary recipleResult= null;
        try {

            String sqlQ = "SELECT * from phraselist where usb_oi_pidx=? order by sort asc;";


            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(sqlQ, new String[]{String.valueOf(pIdx)});

            int nrRow=0;
            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    do {

                        plnkData += String.format("<PHRASE_%d>", nrRow);

                        String[] colNames = cursor.getColumnNames();
                        for (int cn = 0; cn < colNames.length; cn++) {
                            String colName = colNames[cn];
                            String colData = cursor.getString(cn);

                            if (colName == null) continue;
                            if (colData == null) continue;

                            plnkData += String.format("<%s>%s</%s>", colName, colData, colName);

                        }

                        plnkData += String.format("</PHRASE_%d>", nrRow);
                        nrRow++;
                    } while (cursor.moveToNext());
                }

            }
            cursor.close();

            db.close();

            plnkData+="</root>";

            recipleResult=makeComplexDictionary(plnkData);
            recipleResult= (NSDictionary) recipleResult.objectForKey("root");

        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList_4_recrypt: " + e.getMessage() + " / " + e.toString());
        }


        return recipleResult;
    }

}
