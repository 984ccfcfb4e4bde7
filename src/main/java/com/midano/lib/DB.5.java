package com.midano.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;

/**
 * Every public method opens the database through this helper and closes it again before returning,
 * so no connection is held between calls. Every failure is caught and logged only when DBGEN is
 * set, so callers see a default value instead of an exception.
 */
public class DB extends SQLiteOpenHelper {

	public static String DBGLEVEL = "PLNK_DEBUG";
	private Context context;
//	======================================================================================
	public static boolean DBGEN;
//	======================================================================================

	/*
	 |
	 |-------------
	 | KeyBoard Definition(s)
	 |-------------
	 |
	 */

	public NSDictionary dumpKbdDef(String idx){

		/*	SELECT kbddef --> XML */
		String qry;
		String[] args = null;
		String xstr = "";
		StringBuilder strb = new StringBuilder();
		strb.append("<root>");
		NSDictionary kbdata = null;
		try {
			SQLiteDatabase db;
			db = this.getReadableDatabase(); //readable only
			if(idx!=null) {
				qry = "SELECT * from kbddef where idx=?;";
				args = new String[]{idx};
			}
			else {
				qry = "SELECT * from kbddef order by sort desc;";
			}
			Cursor cursor = db.rawQuery(qry, args);
			if (cursor != null){
				int x=0;
				boolean gd = cursor.moveToFirst();
				while(gd) {
					// Row keys follow cursor position, so row_0 is the first row returned by the
					// query.
					xstr = "row_"+x;
					strb.append(String.format("<%s>",xstr));
					String[] vn = cursor.getColumnNames();
					for (int i = 0; i < vn.length; i++) {
						String k = vn[i];
						String v = cursor.getString(i);
						// NULL columns are left out of the row, so readers must allow for a
						// missing key.
						if(k!=null && v!=null) {
							xstr=String.format("<%s>%s</%s>",k,v,k);
							strb.append(xstr);
						}
					}
					xstr = "row_"+x;
					strb.append(String.format("</%s>",xstr));
					gd = cursor.moveToNext();
					x++;
				}
			}
			cursor.close();
			db.close();
			strb.append("</root>");
			kbdata = makeComplexDictionary(strb.toString());
			// The <root> wrapper makes the result a single element. Unwrapping it leaves only the
			// row entries.
			kbdata = (NSDictionary)kbdata.objectForKey("root");
		}
		catch (Exception e)	{
			if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in dumpKbdDef: "+e.getMessage()+" / "+e.toString());
		}
		return kbdata;
	}


	/**
	 * Returns 0 when there is no row, the value is NULL or it is not an integer.
	 * preloadBundleKbdLayout treats 0 as "not loaded".
	 */
	public int getCurrentKbdVersion(String idx) {

		/*	get cvers from kbddef */

		int value = 0;
		try {
				SQLiteDatabase db;
				db = this.getReadableDatabase(); //readable only
				String qry = "SELECT cvers from kbddef where idx=?;";
				Cursor cursor = db.rawQuery(qry, new String[]{String.valueOf(idx)});
				if (cursor != null){
					if (cursor.moveToFirst()){
						String[] cols = cursor.getColumnNames();
						/* grab the ROW value for 0th column */
						String str = cursor.getString(0);
						if (str != null) {
							// Integer.valueOf throws on a non-numeric value. The catch below then
							// returns the 0 set above.
							value = Integer.valueOf(str);
						}
					}
				}
		    cursor.close();
	      db.close();
			}
			catch (Exception e)	{
				if (DBGEN) Log.d(DBGLEVEL,"DB-Exception on getCurrentKbdVersion for key : "+idx+" "+e.getMessage()+" / "+e.toString());
			}
		return value;
	}

	/**
	 * Same fallback as getCurrentKbdVersion: 0 when the row or value is missing or not numeric.
	 */
	public int getNewKbdVersion(String idx) {

		/*	get nvers from kbddef */

		int value = 0;
		try {
		SQLiteDatabase db;
		db = this.getReadableDatabase(); //readable only
		String qry = "SELECT nvers from kbddef where idx=?;";
		Cursor cursor = db.rawQuery(qry, new String[]{String.valueOf(idx)});
		if (cursor != null){
			if (cursor.moveToFirst()){
				String[] cols = cursor.getColumnNames();
				/* grab the ROW value for 0th column */
				String str = cursor.getString(0);
				if (str != null) {
					value = Integer.valueOf(str);
				}
			}
		}
		cursor.close();
		db.close();
		}
		catch (Exception e)	{
			if (DBGEN) Log.d(DBGLEVEL,"DB-Exception on getTransdata for key : "+idx+" "+e.getMessage()+" / "+e.toString());
		}
		return value;
	}

	public void deleteKeyboardDefinition(String idx){

		/*	delete a single keyboard definition */
		try {
			/* DELETE - set database is READABLE and WRITABLE */
			SQLiteDatabase db;
			db = this.getWritableDatabase();
			String qry = "DELETE from kbddef where idx=?;";
			db.execSQL(qry, new Object[]{String.valueOf(idx)});
			db.close();
		}
		catch (Exception e)	{
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception on deleteKeyboardDefinition "+e.getMessage()+" / "+e.toString());
		}
	}

	/**
	 * The version is formatted into the SQL text with %d, which only yields an optional minus sign
	 * and digits. idx stays a bound parameter. A missing row means nothing is updated and no error
	 * is raised.
	 */
	public void setCurrentKbdVersion(String idx, int value){
		try {
				/* UPDATE - set database is READABLE and WRITABLE */
				SQLiteDatabase db;
				db = this.getWritableDatabase();
				String qry = String.format("UPDATE kbddef set cvers='%d' where idx=?;", value);
				db.execSQL(qry, new Object[]{String.valueOf(idx)});
				db.close();
		}
		catch	(Exception e) {
				if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on setCurrentKbdVersion "+e.getMessage() + " / " + e.toString());
				}
	}

	/**
	 * Loads a bundled layout file only for keyboards whose stored current version is 0 and whose
	 * nvers is higher. Keyboards that were loaded before are skipped here even when nvers has
	 * grown.
	 */
	public void preloadBundleKbdLayout()
	{
			/* Pick the Keyboardlayouts from Index */
			NSDictionary kbddef = dumpKbdDef(null);
			if (kbddef!=null) {
					NSObject nsobj;
					int count = kbddef.count();
					String [] keys;
					keys = kbddef.allKeys();
					for (int I=0; I < count; I++) {
						nsobj = kbddef.objectForKey(keys[I]);
						if (nsobj!=null) {
							// Only dictionary entries are rows; any other value under root is
							// ignored.
							if (nsobj.getClass().equals(NSDictionary.class)) {
								NSDictionary row = (NSDictionary)nsobj;
								// Load Layout by defn
								String idx = getDictStringValue((NSDictionary)row.objectForKey("idx"),"_value_");
								String flname = getDictStringValue((NSDictionary)row.objectForKey("fname"),"_value_");
								int newversion = getDictIntValue((NSDictionary)row.objectForKey("nvers"),"_value_");
								int curversion = getCurrentKbdVersion(idx);
								// A missing row, a NULL cvers or an unparsable cvers all read as
								// 0. Such a keyboard is treated as never loaded.
								if (curversion < newversion)
								{
										if (curversion == 0) {
											// The layout is read from "<fname>.xml", e.g. fname
											// "de" reads "de.xml". An empty or missing file leaves
											// the version at 0, so the load is tried again on the
											// next call.
											String kbdata = readTXTFile(context,flname+".xml");
											if (kbdata != null && kbdata.length() > 0) {
												// cvers is raised only after the block data write
												// reports success. A failed write leaves cvers at 0
												// and the layout is retried later.
												if (setBlockdata(idx,AESPlnk.b64encode2String(kbdata))) {
													setCurrentKbdVersion(idx, newversion);
												}
											}
										}
								}
							}
						}
					}
			}
		}

	/*
	 |
	 |-------------
	 | BlockData
	 |-------------
	 |
	 */

	public boolean setBlockdata(String idx, String data){
		try {
				SQLiteDatabase db;
				db = this.getWritableDatabase(); //readable + writeable
				String qry = "INSERT OR REPLACE INTO blockdata (idx, data) VALUES (?,?)";
				db.execSQL(qry, new Object[]{String.valueOf(idx), String.valueOf(data)});
				db.close();
				return true;
		}
		catch	(Exception e) {
				if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on setBlockdata "+e.getMessage() + " / " + e.toString());
		}
		return false;
	}

	public void deleteBlockdata(String idx){
		try {
			SQLiteDatabase db;
			db = this.getWritableDatabase();
			String qry = "DELETE from blockdata where idx=?;";
			db.execSQL(qry, new Object[]{String.valueOf(idx)});
			db.close();
		}
		catch	(Exception e) {
			if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on deleteBlockdata "+e.getMessage() + " / " + e.toString());
		}
	}

	/*
	 |
	 |-------------
	 | Transdata
	 |-------------
	 |
	 */

	public String getTransdata(String idx){
		return getTransdata(idx,idx);
	}

	/**
	 * Looks up the translation of idx for the language from GETLNG(). When no row exists or its
	 * data is NULL, idx itself is returned.
	 */
	public String getTransdata(String idx, String deflt){

		// Starting with idx means the key is returned whenever the lookup fails or throws.
		String data = idx;
		try {
			/* PARAMS [0] uuid of idx, [1] language "DE" "EN" etc... */
			String PARAMS[] = {String.valueOf(idx),String.valueOf(GETLNG())};
			/* SELECT - set database is READABLE only */
			SQLiteDatabase db;
			db = this.getReadableDatabase();

			String qry = "SELECT data from transdata where idx=? and lng=?;";
			Cursor cursor = db.rawQuery(qry, PARAMS);
			if (cursor != null){
				if ( cursor.moveToFirst()){
					String[] cols = cursor.getColumnNames();
					/* grab the ROW value for 0th column */
					String str = cursor.getString(0);
					if (str != null) {
						data = str;
					}
				}
			}
			cursor.close();
			db.close();
		}
		catch (Exception e)	{
			if (DBGEN) Log.d(DBGLEVEL,"DB-Exception on getTransdata for key : "+idx+" "+e.getMessage()+" / "+e.toString());
		}
		return data;
	}

		public void setTransdata(String idx, String data, String lng) {
			try{
				/* PARAMS [0] uuid of idx, [1] language, [2] transdata $data */
				Object PARAMS[] = {String.valueOf(idx), String.valueOf(lng), String.valueOf(data)};
			    /* UPDATE - set database is READABLE and WRITABLE */
				SQLiteDatabase db;
				db = this.getWritableDatabase();
					// INSERT OR REPLACE keeps one translation per conflicting key, so saving again
					// replaces the old text.
					String qry = "INSERT OR REPLACE INTO transdata (idx, lng, data) VALUES (?,?,?);";
					db.execSQL(qry, PARAMS);
					db.close();
			}
			catch	(Exception e) {
					if(DBGEN) Log.d(DBGLEVEL, "(1)DB-Exception on setTransdata: ("+lng+") "+idx + " = " + data);
					if(DBGEN) Log.d(DBGLEVEL, "(2)DB-Exception on setTransdata: "+e.getMessage() + " / " + e.toString());
			}
		}

	/*
	 |
	 |-------------
	 | Category
	 |-------------
	 |
	 */

	public void checkCategoryDataExists(){

			try {	SQLiteDatabase db;
						db = this.getReadableDatabase();
						/* check if table exists */
						Cursor cursor = db.query("sqlite_master", new String[]{"name"},
						"type='table' AND name='category'", null, null, null, null);
						if ((cursor != null) && (cursor.getCount() == 0)) {
							dbCategoryDataReset();
							// Seeding runs only right after the table is created, so it does not
							// add duplicate rows on later starts.
							initCategories();  // Nummern eintragen
							if(DBGEN) Log.d(DBGLEVEL, "Table created: " + "category");
						}
						cursor.close();
						db.close();
			}
			catch	(Exception e) {
					if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on checkCategoryDataExists: "+e.getMessage() + " / " + e.toString());
			}
	}


	/**
	 * Drops all category data. The table is dropped before its indexes; dropping a table also
	 * removes its indexes, so the index drops that follow then do nothing.
	 */
	public void dbCategoryDataReset(){

			try {
							SQLiteDatabase db;
							db = this.getWritableDatabase();
							db.execSQL("DROP TABLE IF EXISTS category;");
															db.execSQL(
															"DROP INDEX IF EXISTS category_idx01;"
															);
															db.execSQL(
															"DROP INDEX IF EXISTS category_idx02;"
															);
															db.execSQL(
															"DROP INDEX IF EXISTS category_idx03;"
															);

															// IF NOT EXISTS always succeeds here because the
															// table was just dropped. The index creation below
															// has no IF NOT EXISTS and throws if an index of
															// that name still exists.
															db.execSQL(
															"CREATE TABLE IF NOT EXISTS category ( "+
															"lidx 		INTEGER	NOT NULL PRIMARY KEY AUTOINCREMENT, "+
															"sort 		INTEGER 	DEFAULT '0', "+
															"label 		TEXT 		DEFAULT '', "+
															"type 		INTEGER 	DEFAULT '0', "+
															"uuid 		TEXT 		DEFAULT '0', "+
															"puuid 		TEXT 		DEFAULT '', "+
															"sorttype 	INTEGER 	DEFAULT '0', "+
															"confdata 	TEXT 		DEFAULT ''"+
															");"
															);

															db.execSQL(
															"CREATE INDEX category_idx01 ON category(sort);"
															);
															db.execSQL(
															"CREATE INDEX category_idx02 ON category(uuid);"
															);
															db.execSQL(
															"CREATE INDEX category_idx03 ON category(puuid);"
															);
			}
			catch	(Exception e) {
					if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on dbCategoryDataReset: "+e.getMessage() + " / " + e.toString());
			}
	}

	/*
	 |
	 |-------------
	 |CLink - linked Categories
	 |-------------
	 |
	 */

	public void checkCLinkDataExists(){

			try {	SQLiteDatabase db;
						db = this.getReadableDatabase();
						/* check if table exists */
						Cursor cursor = db.query("sqlite_master", new String[]{"name"},
						"type='table' AND name='clink'", null, null, null, null);
						if ((cursor != null) && (cursor.getCount() == 0)) {
							dbCLinkDataReset();
							if(DBGEN) Log.d(DBGLEVEL, "Table created: " + "clink");
						}
						cursor.close();
						db.close();
			}
			catch	(Exception e) {
					if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on checkCLinkDataExists: "+e.getMessage() + " / " + e.toString());
			}
	}


	/**
	 * Drops and rebuilds clink, losing every link row.
	 */
	public void dbCLinkDataReset(){

			try {
							SQLiteDatabase db;
							db = this.getWritableDatabase();
							db.execSQL("DROP TABLE IF EXISTS clink;");
															db.execSQL(
															"DROP INDEX IF EXISTS clink_idx01;"
															);
															db.execSQL(
															"DROP INDEX IF EXISTS clink_idx02;"
															);
															db.execSQL(
															"CREATE TABLE IF NOT EXISTS clink ( "+
															"idx INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
															"cl_sort		INTEGER DEFAULT 	'0', "+
															"usb_sno		TEXT DEFAULT 		'---', "+
															"p_hash			TEXT DEFAULT 		'---', "+
															"c_idx			INTEGER DEFAULT 	'0', "+
															"p_idx			INTEGER DEFAULT 	'0' "+
															");"
															);

															// One composite index; it serves lookups on cl_sort
															// first, then on any leading prefix of these
															// columns.
															db.execSQL(
															"CREATE INDEX clink_idx01 ON clink(cl_sort,usb_sno,c_idx,p_idx);"
															);
															db.execSQL(
															"CREATE INDEX clink_idx02 ON clink(p_hash);"
															);

			}
			catch	(Exception e) {
					if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on dbCLinkDataReset: "+e.getMessage() + " / " + e.toString());
			}
	}


	/*
	 |
	 |-------------
	 |USBKEY
	 |-------------
	 |
	 */

	public void checkUSBKeyDataExists(){
			try {	SQLiteDatabase db;
						db = this.getReadableDatabase();
						/* check if table exists */
						Cursor cursor = db.query("sqlite_master", new String[]{"name"},
						"type='table' AND name='usbkey'", null, null, null, null);
						if ((cursor != null) && (cursor.getCount() == 0)) {
							dbUSBKeyDataReset();
							if(DBGEN) Log.d(DBGLEVEL, "Table created: " + "usbkey");
						}
						cursor.close();
						db.close();
			}
			catch	(Exception e) {
					if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on checkUSBKeyDataExists: "+e.getMessage() + " / " + e.toString());
			}
	}

	/**
	 * Drops and rebuilds usbkey with every stored value. oi_pidx is a plain integer primary key
	 * without AUTOINCREMENT, so callers set it themselves.
	 */
	public void dbUSBKeyDataReset(){
			try {
							SQLiteDatabase db;
							db = this.getWritableDatabase();
							db.execSQL("DROP TABLE IF EXISTS usbkey;");
															db.execSQL(
															"DROP INDEX IF EXISTS usbkey_idx01;"
															);
															db.execSQL(
															"DROP INDEX IF EXISTS usbkey_idx02;"
															);
															db.execSQL(
															"DROP INDEX IF EXISTS usbkey_idx03;"
															);
															db.execSQL(
															"DROP INDEX IF EXISTS usbkey_idx04;"
															);
															db.execSQL(
															"DROP INDEX IF EXISTS usbkey_idx05;"
															);
															db.execSQL(
															"CREATE TABLE IF NOT EXISTS usbkey ( "+
															"oi_pidx	INTEGER NOT NULL PRIMARY KEY, "+
											/*usbkey*/	"sort		TEXT DEFAULT 	'0', "+
											/*usbkey*/	"valid		TEXT DEFAULT 	'0', "+
											/*usbkey*/	"mode		TEXT DEFAULT 	'0', "+
											/*usbkey*/	"sno		TEXT DEFAULT 	'-1', "+
											/*usbkey*/	"ltc		TEXT DEFAULT 	'-1', "+
											/*usbkey*/	"qrc		TEXT DEFAULT 	'-1', "+
											/*usbkey*/	"tkn		TEXT DEFAULT 	'-1', "+
											/*usbkey*/	"myname		TEXT DEFAULT 	'', "+
											/*usbkey*/	"curr_bank	TEXT DEFAULT 	'0', "+
											/*usbkey*/	"bank_0		TEXT DEFAULT 	'---', "+
											/*usbkey*/	"bank_1		TEXT DEFAULT 	'---',"+
											/*usbkey*/	"skey		TEXT DEFAULT 	'---',"+
											/*usbkey*/	"tier		INTEGER DEFAULT '0' ,"+
											/*usbkey*/	"eslink		TEXT DEFAULT 	'---',"+
											/*usbkey*/	"okey		TEXT DEFAULT 	'---',"+
											/*usbkey*/	"mkey		TEXT DEFAULT 	'---',"+
											/*usbkey*/	"ho			INTEGER DEFAULT '0',"+
											/*usbkey*/	"ign		INTEGER DEFAULT '0',"+
											/*usbkey*/	"permitKeyHash	INTEGER DEFAULT '0',"+
		                                    /*usbkey*/	"eccPrivDev		TEXT DEFAULT '',"+
		                                    /*usbkey*/	"eccPublUsb		TEXT DEFAULT '' "+
															");"
															);

															db.execSQL(
															"CREATE INDEX usbkey_idx01 ON usbkey(ltc);"
															);
															db.execSQL(
															"CREATE INDEX usbkey_idx02 ON usbkey(sno);"
															);
														db.execSQL(
															"CREATE INDEX usbkey_idx03 ON usbkey(ho);"
														);
														db.execSQL(
															"CREATE INDEX usbkey_idx04 ON usbkey(ign);"
														);
														db.execSQL(
															"CREATE INDEX usbkey_idx05 ON usbkey(permitKeyHash);"
														);
			}
			catch	(Exception e) {
					if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on dbUSBKeyDataReset: "+e.getMessage() + " / " + e.toString());
			}
	}

	/*
	 |
	 |-------------
	 |PhraseList
	 |-------------
	 |
	 */

	public void checkPhraseListDataExists(){
			try {	SQLiteDatabase db;
						db = this.getReadableDatabase();
						boolean create = false;
						/* check if table exists */
						Cursor cursor = db.query("sqlite_master", new String[]{"name"},
						"type='table' AND name='phraselist'", null, null, null, null);
						if ((cursor != null) && (cursor.getCount() == 0)) {
							dbPhraseListDataReset();
							if(DBGEN) Log.d(DBGLEVEL, "Table created: " + "phraselist");
							create = true;
						}
						cursor.close();
						db.close();
		        // setDBVersion opens its own connection, so it must run after the close above.
		        if (create) setCurrentDBVersion();
			}
			catch	(Exception e) {
					if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on checkPhraseListDataExists: "+e.getMessage() + " / " + e.toString());
			}
	}

	/**
	 * Drops and rebuilds phraselist, losing every phrase row.
	 */
	public void dbPhraseListDataReset(){
			try {
							SQLiteDatabase db;
							db = this.getWritableDatabase();
							db.execSQL("DROP TABLE IF EXISTS phraselist;");
															db.execSQL(
															"DROP INDEX IF EXISTS phraselist_idx01;"
															);
															db.execSQL(
															"DROP INDEX IF EXISTS phraselist_idx02;"
															);
															db.execSQL(
															"DROP INDEX IF EXISTS phraselist_idx03;"
															);
															db.execSQL(
															"DROP INDEX IF EXISTS phraselist_idx04;"
															);
		                                              		db.execSQL(
															"DROP INDEX IF EXISTS phraselist_idx05;"
		                                              		);
															db.execSQL(
															"CREATE TABLE IF NOT EXISTS phraselist ( "+
															"lidx			INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
														/*phrasel*/	"usb_oi_pidx	INTEGER DEFAULT		'0', " +
														/*phrasel*/	"sort			INTEGER DEFAULT 	'0', " +
														/*phrasel*/	"label			TEXT DEFAULT 		'', " +
														/*phrasel*/	"p1				TEXT DEFAULT 		'', " +
														/*phrasel*/	"p2				TEXT DEFAULT 		'', " +
														/*phrasel*/	"p3				TEXT DEFAULT 		'', " +
														/*phrasel*/	"p4				TEXT DEFAULT 		'', " +
														/*phrasel*/	"p5				TEXT DEFAULT 		'', " +
														/*phrasel*/	"p6				TEXT DEFAULT 		'', " +
														/*phrasel*/	"lnk			TEXT DEFAULT 		'', " +
														/*phrasel*/	"edt			INTEGER DEFAULT 	'0', " +
														/*phrasel*/	"tab			INTEGER DEFAULT 	'0', "+
		                                                /*phrasel*/	"ent			INTEGER DEFAULT 	'0', "+
														/*phrasel*/	"offline		    INTEGER DEFAULT 	'0', "+
														/*phrasel*/	"sorttype		INTEGER DEFAULT     '0', "+
		                                                /*phrasel*/	"keyhash		TEXT DEFAULT        '' "+
															");"
															);
														db.execSQL(
																"CREATE INDEX phraselist_idx01 ON phraselist(usb_oi_pidx);"
														);
														db.execSQL(
																"CREATE INDEX phraselist_idx02 ON phraselist(sort);"
														);
														db.execSQL(
																"CREATE INDEX phraselist_idx03 ON phraselist(p5);"
														);
														db.execSQL(
																"CREATE INDEX phraselist_idx04 ON phraselist(offline);"
														);
		                                                db.execSQL(
																"CREATE INDEX phraselist_idx05 ON phraselist(keyhash);"
		                                                );
			}
			catch	(Exception e) {
					if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on dbPhraseListDataReset: "+e.getMessage() + " / " + e.toString());
			}
	}

	/* Versioncontrolled behaviours */

	public void checkDBVersion(){
		try {
			SQLiteDatabase db;
			db = this.getReadableDatabase();
						/* check if table exists */
			Cursor cursor = db.query("sqlite_master", new String[]{"name"},
					"type='table' AND name='plnkversion'", null, null, null, null);
			if ((cursor != null) && (cursor.getCount() == 0)) {
				dbPlnkVersionReset();
				if(DBGEN) Log.d(DBGLEVEL, "Table created: " + "plnkversion");
			}
			cursor.close();
			db.close();
		}
		catch	(Exception e) {
				if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on checkDBVersion: "+e.getMessage() + " / " + e.toString());
		}
	}

	/**
	 * The table is recreated empty, so getDBVersion returns 0 until a version is written.
	 */
	public void dbPlnkVersionReset(){
		try {
			SQLiteDatabase db;
			db = this.getWritableDatabase();
			db.execSQL("DROP TABLE IF EXISTS plnkversion;");
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS plnkversion ( "+
							"idx			INTEGER NOT NULL PRIMARY KEY, "+
							"dbv			INTEGER DEFAULT '0', "+
							"vx2			INTEGER DEFAULT '0', "+
							"vx3			INTEGER DEFAULT '0', "+
							"vx4			INTEGER DEFAULT '0', "+
							"vx5			INTEGER DEFAULT '0' "+
							");"
			);
		}
		catch	(Exception e) {
			if(DBGEN) Log.d(DBGLEVEL, "DB-Exception on dbPlnkVersionReset: "+e.getMessage() + " / " + e.toString());
		}
	}

  /**
   * 29 is the schema version recorded when phraselist is created.
   */
  void setCurrentDBVersion(){
	  this.setDBVersion(29);
  }

	/**
	 * Reads dbv from the row with idx 1. Returns 0 when the table or row is missing or the query
	 * fails.
	 */
	int getDBVersion(){
		int value = 0;
		try {
			SQLiteDatabase db;
			db = this.getReadableDatabase(); //readable only
			// The idx is a constant formatted with %d, so the query text is always the same.
			String qry = String.format("SELECT dbv as dbv from plnkversion where idx='%d';",1);
			Cursor cursor = db.rawQuery(qry, null);
			if (cursor != null){
				if (cursor.moveToFirst()){
					String[] cols = cursor.getColumnNames();
					/* grab the ROW value for 0th column */
					value = cursor.getInt(0);
				}
			}
			cursor.close();
			db.close();
		}
		catch (Exception e)	{
			if (DBGEN) Log.d(DBGLEVEL,"DB-Exception on getDBVersion: "+e.getMessage()+" / "+e.toString());
		}
		return value;
	}
}
