package com.midano.lib;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import java.util.UUID;
import org.w3c.dom.Node;

public class DB extends SQLiteOpenHelper {

	public  static String 		DBGLEVEL	= "PLNK_DEBUG";
	public  static 		 		boolean DBGEN	= false;
	
	private Context context;
	
	
	@SuppressWarnings("unused")
	void resetDBVersion( int dbversion ){
	
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
			StringBuilder sb = new StringBuilder();
			// plnkversion keeps a single row with idx 1; INSERT OR REPLACE overwrites it instead
			// of adding rows.
			sb.append("INSERT OR REPLACE INTO plnkversion (idx, dbv) VALUES ( '");
			sb.append(1);
			sb.append("', '");
			sb.append( dbversion );
			sb.append("' );");
			String sbstr = sb.toString();
			sdb.execSQL( sbstr );
			sdb.close();
		}	
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception on resetDBVersion: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
	
	@SuppressWarnings("unused")
	void setDBVersion( int dbversion ){
		// Only raises the stored version; a lower or equal value is ignored. resetDBVersion writes
		// without this check.
		if ( getDBVersion() < dbversion ) {
			try {
				SQLiteDatabase sdb = this.getWritableDatabase();
				StringBuilder sb = new StringBuilder();
				sb.append("INSERT OR REPLACE INTO plnkversion (idx, dbv) VALUES ( '");
				sb.append(1);
				sb.append("', '");
				sb.append( dbversion );
				sb.append("' );");
				String sbstr = sb.toString();
				sdb.execSQL( sbstr );
				sdb.close();
			}
			catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception on setDBVersion: " + exc.getMessage() + " / " + exc.toString() ));};}
		}
	}
	
	public void setDBModifications_DB_from_3_to_4(){
		// insert skey into usbkey
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
			sdb.execSQL("ALTER TABLE usbkey ADD COLUMN skey TEXT DEFAULT '---';");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_3_to_4: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
	
	public void setDBModifications_DB_from_4_to_5(){
		// insert tier into usbkey
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
			sdb.execSQL("ALTER TABLE usbkey ADD COLUMN tier INTEGER DEFAULT '0';");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_4_to_5: " + exc.getMessage() + " / " + exc.toString() ));};}
	}

	public void setDBModifications_DB_from_5_to_6(){
		// p1-,p2-,p3- felder löschen
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();

			sdb.execSQL("UPDATE phraselist set p1='';");
			sdb.execSQL("UPDATE phraselist set p2='';");
			sdb.execSQL("UPDATE phraselist set p3='';");
			
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_5_to_6: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
	
	public void setDBModifications_DB_from_7_to_8(){
		// insert eslink into usbkey
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
			sdb.execSQL("ALTER TABLE usbkey ADD COLUMN eslink TEXT DEFAULT '---';");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_7_to_8: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
	
	public void setDBModifications_DB_from_8_to_9(){
		// insert okey into usbkey
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
			sdb.execSQL("ALTER TABLE usbkey ADD COLUMN okey TEXT DEFAULT '---';");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_8_to_9: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
    
    /**
     * Runs as two independent blocks: a failure while resetting the flags does not stop the
     * offline column from being added.
     */
    public void setDBModifications_DB_from_9_to_10(){
		// reset tab, edt and ent flags
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
			sdb.execSQL("UPDATE phraselist set edt='0';");
			sdb.execSQL("UPDATE phraselist set tab='0';");
            sdb.execSQL("UPDATE phraselist set ent='0';");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: (1)setDBModifications_DB_from_9_to_10: " + exc.getMessage() + " / " + exc.toString() ));};}
        // New Flag
        try {
			SQLiteDatabase sdb = this.getWritableDatabase();
			sdb.execSQL("ALTER TABLE phraselist ADD COLUMN offline INTEGER DEFAULT '0';");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: (2)setDBModifications_DB_from_9_to_10: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
    
    public void setDBModifications_DB_from_10_to_11(){
		// index on phraselist offline flag
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
            sdb.execSQL("CREATE INDEX phraselist_idx04 ON phraselist(offline);");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_10_to_11: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
    
    public void setDBModifications_DB_from_11_to_12(){
		// insert mkey into usbkey
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
            sdb.execSQL("ALTER TABLE usbkey ADD COLUMN mkey TEXT DEFAULT '---';");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_11_to_12: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
    
    public void setDBModifications_DB_from_12_to_13(){
		// insert ho into usbkey
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
            sdb.execSQL("ALTER TABLE usbkey ADD COLUMN ho INTEGER DEFAULT '0';");
            // Plain CREATE INDEX fails if the index exists, so the whole step is caught and logged
            // when it runs twice; the column is already added by then.
            sdb.execSQL("CREATE INDEX usbkey_idx03 ON usbkey(ho);");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_12_to_13: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
    
    public void setDBModifications_DB_from_14_to_15(){
		// insert ign into usbkey
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
            sdb.execSQL("ALTER TABLE usbkey ADD COLUMN ign INTEGER DEFAULT '0';");
            sdb.execSQL("CREATE INDEX usbkey_idx04 ON usbkey(ign);");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_14_to_15: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
    
    public void setDBModifications_DB_from_15_to_16(){
		// remove a fixed category
		try {
			// Looks up the category by a fixed UUID and deletes it only if it exists, so running
			// this again does nothing.
			String lidx = getCategoryLidxByUUID( "BEBC694D-7CDB-49DB-A220-E56876E6EF35" );
			if ( lidx != null ) {
				delete_category_by_idx( Integer.valueOf(lidx) );
			}
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_15_to_16: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
    
    // add puuid, sorttype and confdata to category
    
    public void setDBModifications_DB_from_16_to_17(){
    	try {
	    	SQLiteDatabase sdb = this.getWritableDatabase();
	    	// Each column is added in its own try so that a column that already exists does not
	    	// stop the remaining ones from being added.
	    	try {
				sdb.execSQL("ALTER TABLE category ADD COLUMN puuid TEXT DEFAULT '';"); // parent uuid
			}
			catch (Exception exc) {} // kein fehler

	        try {
				sdb.execSQL("ALTER TABLE category ADD COLUMN sorttype INTEGER DEFAULT '0';");
			}
			catch (Exception exc) {} // kein fehler
			
	        try {
	        	sdb.execSQL("ALTER TABLE category ADD COLUMN confdata TEXT DEFAULT '';");
	        }
			catch (Exception exc) {} // kein fehler
	        
	        sdb.close();
    	}
    	catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_16_to_17: " + exc.getMessage() + " / " + exc.toString() ));};}
    }
    
    // sorttype und Index...
    
    public void setDBModifications_DB_from_17_to_18(){
    	try {
	    	SQLiteDatabase sdb = this.getWritableDatabase();
	    	// As in 16 to 17, each step fails on its own without stopping the rest; a rerun hits
	    	// an already existing index or column and moves on.
	    	try {
				sdb.execSQL("CREATE INDEX category_idx03 ON category(puuid);");
			}
			catch (Exception exc) {} // kein fehler
	        
	        try {
				sdb.execSQL("ALTER TABLE phraselist ADD COLUMN sorttype INTEGER DEFAULT '0';");
			}
			catch (Exception exc) {} // kein fehler

	        try {
	        	// Type 0 categories get the favourite category UUID from initCategories as parent,
	        	// and type 2 categories get the all-zero root UUID.
	        	sdb.execSQL("UPDATE category set puuid='35FA29AA-A886-4412-9519-4D48581D776F' where type=0;");
	        }
			catch (Exception exc) {} // kein fehler
			
	        try {
	        	sdb.execSQL("UPDATE category set puuid='00000000-0000-0000-0000-000000000000' where type=2;");
	        }
			catch (Exception exc) {} // kein fehler
	        
	        sdb.close();
    	}
    	catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_17_to_18: " + exc.getMessage() + " / " + exc.toString() ));};}
    }
    
    public void setDBModifications_DB_from_18_to_19(){
    	try {
	    	SQLiteDatabase sdb = this.getWritableDatabase();
			sdb.execSQL("ALTER TABLE phraselist ADD COLUMN keyhash TEXT DEFAULT '';");
			sdb.execSQL("CREATE INDEX phraselist_idx05 ON phraselist(keyhash);");
	        sdb.close();
    	}
    	catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_18_to_19: " + exc.getMessage() + " / " + exc.toString() ));};}
    }
    
	public void setDBModifications_DB_from_19_to_20(){
		// insert permitKeyHash into usbkey
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
            sdb.execSQL("ALTER TABLE usbkey ADD COLUMN permitKeyHash INTEGER DEFAULT '0';");
            sdb.execSQL("CREATE INDEX usbkey_idx05 ON usbkey(permitKeyHash);");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_19_to_20: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
	
	public void setDBModifications_DB_from_20_to_21(){
		// insert eccPrivDev and eccPublUsb into usbkey
		try {
			SQLiteDatabase sdb = this.getWritableDatabase();
            sdb.execSQL("ALTER TABLE usbkey ADD COLUMN eccPrivDev TEXT DEFAULT '';");
            sdb.execSQL("ALTER TABLE usbkey ADD COLUMN eccPublUsb TEXT DEFAULT '';");
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception: setDBModifications_DB_from_20_to_21: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
	
	public void setDBModifications_DB_from_24_to_25(){
		// remove duplicate and orphaned clink entries
		String stmt = null;
		try {
			String sql;
			{
				// Groups clink rows by (c_idx, p_idx); ccx counts rows per pair and midx is the
				// highest idx in the pair. Pairs with ccx > 1 are duplicates, pairs with ccx == 1
				// are checked for a missing phrase or category.
				stmt = String.format("SELECT COUNT(c_idx) as ccx,MAX(idx) as midx ,cl_sort,c_idx,p_idx from clink group by c_idx,p_idx order by cl_sort desc;");
				SQLiteDatabase sdb = this.getReadableDatabase();
				Cursor mCursor = sdb.rawQuery( stmt, null );
				StringBuilder sb1 = new StringBuilder();
				sb1.append("<root>");
				dumpSQLResult(mCursor, sb1, 0);
				sb1.append("</root>");
				sdb.close();
				sql = sb1.toString();
				// The query result is dumped as XML under a synthetic <root> element and walked
				// sibling by sibling; an empty result gives a null first child and the loop is
				// skipped.
				Node root = DDXMLElement.initWithXMLString( sql ).getFirstChild();
				if ( root != null ) {
					DDXMLElement dele = new DDXMLElement( root );
					do {
						// A missing ccx reads as "0", which matches neither branch, so that row is
						// left untouched.
						int ccx = Integer.valueOf(dele.firstElementStringValue("ccx", "0"));
						String midx = dele.firstElementStringValue("midx", "0");
						String cl_sort = dele.firstElementStringValue("cl_sort", "0");
						String c_idx = dele.firstElementStringValue("c_idx", "0");
						String p_idx = dele.firstElementStringValue("p_idx", "0");
						if ( ccx > 1 ) {
							String rec = dele.XMLString();
							Log.d(DBGLEVEL,("Rec: " + rec ));
							try {
								// Keeps only the row with the highest idx of a duplicated pair.
								// Example: idx 5, 9 and 12 for the same pair give midx 12, so 5
								// and 9 are deleted.
								stmt = String.format("DELETE from clink where idx<'%s' and c_idx='%s' and p_idx='%s';",
										 midx, c_idx,  p_idx);
								SQLiteDatabase dsdb = this.getWritableDatabase();
								dsdb.execSQL(stmt);
								dsdb.close();
							}
							catch (Exception exc) {if(DBGEN){Log.d(DBGLEVEL,("DB-Exception setDBModifications_DB_from_24_to_25 1: " + exc.getMessage() + " / " + exc.toString() ));};}
						}
						else {
							if ( ccx == 1 ) {
								// Check PH exist
								SQLiteDatabase sdb22 = this.getReadableDatabase();
								// The inner joins drop the row when either the phrase (p_idx) or
								// the category (c_idx) no longer exists, so no match means the
								// link is orphaned.
								stmt = String.format("SELECT clink.* from clink join phraselist on  phraselist.lidx = clink.p_idx join category on category.lidx = clink.c_idx where clink.c_idx='%s' and clink.p_idx='%s';",
										 c_idx,  p_idx);
								boolean  mtab = sdb22.rawQuery( stmt, null ).moveToFirst();
								if ( mtab ) {
									Log.d(DBGLEVEL,("Gefunden: " + p_idx + " - " + c_idx ));
								}
								else {
									Log.d(DBGLEVEL,("Löschen: " + p_idx + " - " + c_idx ));
									SQLiteDatabase sdb24 = this.getWritableDatabase();
									// Reached only when the single link for this pair has no
									// matching phrase or category.
									stmt = String.format("DELETE from clink where c_idx='%s' and p_idx='%s';", c_idx,  p_idx);
									sdb24.execSQL( stmt );
								}
							}
						} //ccx>1
						// Advances to the next result row; a null sibling ends the do-while loop.
						if ( dele.getNextSibling() != null ) {
							dele = new DDXMLElement( dele.getNextSibling() );
						}
						else {
							dele = null;
						}
					} while ( dele != null );
				} // root != null
			}
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception read_tkn_by_ltc: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
	
    public void setDBModifications_DB_from_27_to_28(){
		// set a BES UUID on synced phrases that have none
		try {
			SQLiteDatabase sdb1 = this.getReadableDatabase();
			// Reads every phrase row and turns the XML dump into nested dictionaries keyed by row;
			// each column sits under its "_value_" entry.
			Cursor cur = sdb1.rawQuery("SELECT * from phraselist;", null );
			String sql ;
			StringBuilder sb1 = new StringBuilder();
			sb1.append("<root>");
			dumpSQLResult(cur, sb1, 0);
			sb1.append("</root>");
			sdb1.close();
			sql = sb1.toString();
			NSDictionary dict = makeComplexDictionary( sql );
			if ( dict != null && dict.size() > 0 ) {
				NSDictionary tab = (NSDictionary) dict.objectForKey("root" );
				if ( tab != null && tab.size() > 0 ) {
					int count =  tab.count();
					String[] keys = tab.allKeys();
					for (int i=0; i<count; i++){
						NSObject rec = (NSObject) tab.objectForKey( keys[i] );
						if ( rec != null && rec.getClass().equals(NSDictionary.class)) {
							NSDictionary sub = (NSDictionary) rec;
							String lidx = null;
							lidx = getDictStringValue( ((NSDictionary)sub.objectForKey("lidx")), "_value_" );
							String usb_oi_pidx = null;
							usb_oi_pidx = getDictStringValue( ((NSDictionary)sub.objectForKey("usb_oi_pidx")), "_value_" );
							String p4 = null;
							p4 = getDictStringValue( ((NSDictionary)sub.objectForKey("p4")), "_value_" );
							
							// Rows without a usb_oi_pidx or p4 value are skipped.
							if ( usb_oi_pidx != null && p4 != null ) {
								// Only rows whose key has a usable AES key are rewritten; p4
								// cannot be decoded or saved without it.
								String aesKey =  AESPlnk.getCorrectAesKeyForUSBKey(context, usb_oi_pidx, false );
								if ( aesKey != null ) {
									DDXMLElement dele = PhraseX.makeP4FromB64String( p4 );
									if ( dele != null ) {
										String uuid = PhraseX.getBESUUID( dele );
										// Only a missing or empty BES UUID is replaced, so running
										// this again leaves rows that already have one unchanged.
										if ( uuid == null || uuid.equalsIgnoreCase("")) {
											// The fixed UUID is set and saved only for phrases
											// whose sync is active.
											if ( PhraseX.isSyncActive( dele ) ) {
												PhraseX.setBESUUID( dele, "FF6E80C3-1939-4B88-9C4C-B625A82DEE70" );
												PhraseX.saveP4ByLidx( dele, lidx );
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception setDBModifications_DB_from_27_to_28: " + exc.getMessage() + " / " + exc.toString() ));};}
	}
	
	/**
	 * Creates the favourite category with type 2 under the all-zero parent UUID, the same values
	 * that the 17 to 18 step assigns to type 2 rows.
	 */
	void initCategories(){
		newCategory(( "_CAT_FAVORITE_" ), 2,  ( "35FA29AA-A886-4412-9519-4D48581D776F" ), ( "00000000-0000-0000-0000-000000000000" ));
	}
	
	/**
	 * A null uuid is replaced by a new upper-case random UUID. A null name or puuid is stored as
	 * the text "null" through String.valueOf.
	 */
	public  void newCategory( String name, int type, String uuid, String puuid ) {
		String loc_uuid = uuid;
		if ( loc_uuid == null ) {
			loc_uuid =  UUID.randomUUID().toString().toUpperCase();
		}
		String sql = "INSERT OR REPLACE INTO category (label, sort, type, uuid, puuid) VALUES (?, ?, ?, ?, ? );";
		// The sort value comes from nextCategorySorter(), which is read before the insert runs.
		Object[] args = new Object[] { String.valueOf(name), Integer.valueOf(nextCategorySorter()), Integer.valueOf(type), loc_uuid, String.valueOf(puuid) };
		SQLiteDatabase sdb = this.getWritableDatabase();
		sdb.execSQL( sql, args );
		sdb.close();
	}
	
	/**
	 * Returns null if no category has this UUID or if the query fails.
	 */
	String getCategoryLidxByUUID( String uuid ){
		String lidxStr = null;
    	try {
    		SQLiteDatabase sdb = this.getReadableDatabase();
    		Cursor mCursor = sdb.rawQuery("SELECT lidx from category where uuid=?;", new String[] { String.valueOf(uuid) });
    		if (mCursor != null){
    			if (mCursor.moveToFirst()) {
    				mCursor.getColumnNames();
                    lidxStr=mCursor.getString(0);
                    if ( lidxStr != null ) {
                    	// The cursor and database are closed here and then closed again after the
                    	// if blocks.
                    	mCursor.close();
                    	sdb.close();
                    }
                }
            }
    		mCursor.close();
    		sdb.close();
    	}
    	catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception getCategoryLidxByUUID: " + exc.getMessage() + " / " + exc.toString() ));};}
    	return lidxStr;
    }
	
	/**
	 * Returns -1 when no category has this lidx or the query fails.
	 */
	public int getCategoryTypeByLidx(  int lidx ){
		int ret = -1;
		try {
			SQLiteDatabase sdb = this.getReadableDatabase();
			Cursor mCursor = sdb.rawQuery(String.format("SELECT type from category where lidx='%d';",
														lidx ), null );
			if (mCursor != null){
				if (mCursor.moveToFirst()) {
						ret = mCursor.getInt(0);
				}
			}
			mCursor.close();
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception getCategoryLidxByUUID: " + exc.getMessage() + " / " + exc.toString() ));};}
		return ret;
	}
	
	/**
	 * Returns an empty string when no category has this lidx or the query fails.
	 */
	public String  getCategoryLabelByLidx(  int lidx ){
		String ret = "";
		try {
			SQLiteDatabase sdb = this.getReadableDatabase();
			Cursor mCursor = sdb.rawQuery(String.format("SELECT label from category where lidx='%d';",
														lidx ), null );
			if (mCursor != null){
				if (mCursor.moveToFirst()) {
						ret = mCursor.getString(0);
				}
			}
			mCursor.close();
			sdb.close();
		}
		catch (Exception exc) { if(DBGEN){Log.d(DBGLEVEL,("DB-Exception getCategoryLidxByUUID: " + exc.getMessage() + " / " + exc.toString() ));};}
		return ret;
	}
	
	/**
	 * Creates the category only when the UUID is unknown, then reads it back so the caller gets
	 * the stored lidx. A null label is stored as an empty string.
	 */
	public String getOrMakeCategoryLidxByUUID( String uuid, String puuid, String label_o, int type ) {
		String ret = getCategoryLidxByUUID( uuid );
		if (ret == null ) {
			String label = label_o;
			if (label == null ) {
				label = "";
			}
			newCategory(label, type, uuid, puuid );
			// Can still be null if the insert or the lookup failed.
			ret = getCategoryLidxByUUID( uuid );
		}
		return ret;
	}
}
