package com.midano.lib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;

public class DB extends SQLiteOpenHelper {

	////////////////////////////////////////////////////////
	// Debugging, Debugging!!
	public  static boolean  DBGEN=false;
	public  static String  DBGLEVEL="PLNK_DEBUG";
	
	
	////////////////////////////////////////////////////////
	// Phraselist: ALL Dumper (idx-package)
	public NSDictionary dumpPhraseList4Worker_by_lidx( String usb_oi_pidx, int c_idx, int lidx  ) {
		NSDictionary root = null;
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<root>");
		if( c_idx > -1 )  {
			try {
				String MYSQL = String.format("SELECT * from clink join phraselist on phraselist.lidx=clink.p_idx and phraselist.usb_oi_pidx=? and phraselist.lidx='%d' where c_idx='%d' order by clink.cl_sort asc;", lidx, c_idx);
				SQLiteDatabase db = getReadableDatabase();
				Cursor cursor = db.rawQuery(MYSQL, new String[] { String.valueOf(usb_oi_pidx) });
				if( cursor != null) {
					boolean moveNext = cursor.moveToFirst();
					while( moveNext ) {
						String[] nCol = cursor.getColumnNames();
						for (int nx = 0; nx < nCol.length; nx++) {
							String K = nCol[nx];
							String V = cursor.getString(nx);
							if (K != null && V != null) {
								buffer.append(String.format("<%s>%s</%s>", K, V, K));
							}
						} // for - columns
						moveNext = cursor.moveToNext();
					} // while - moveNext
				} // if - cursor
				cursor.close();
				db.close();
				String src = buffer.append("</root>").toString();
				
				root = makeComplexDictionary(src);
				root = (NSDictionary)root.objectForKey("root");
				
			} catch(Exception e) {
				if( DBGEN ) {
					Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList4Worker_by_lidx: " + e.getMessage() + " / " + e.toString());
				}
			}
		} // if
		return root;
	}
	
	public boolean hasOfflineLData( int c_idx  ) {
		boolean hasOfflineData = false;
		int cx = 0;
		try {
			String MYSQL = String.format("SELECT COUNT(idx) as cx from clink join phraselist on phraselist.lidx=clink.p_idx and phraselist.offline='1' join usbkey on usbkey.oi_pidx=phraselist.usb_oi_pidx and usbkey.ho='1' where c_idx='%d' limit 1;",c_idx);
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, null);
			if( cursor != null) {
				boolean moveNext = cursor.moveToFirst();
				if( moveNext ) {
					cursor.getColumnNames();
					String V = cursor.getString(0);
					if (V != null ) {
						cx = Integer.valueOf(V).intValue();
					}
				}	
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in countOfflineLData: " + e.getMessage() + " / " + e.toString());
			}
		}
		
		if( cx > 0 ) {
			hasOfflineData = true;
		}
		return hasOfflineData;
	} // hasOfflineLData
	
	public boolean hasOfflineUSBKey() {
		boolean hasOfflineKey = false;
		int cx = 0;
		try {
			String MYSQL = String.format("SELECT COUNT(oi_pidx) as cx from usbkey where usbkey.ho='1';");
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, null);
			if( cursor != null) {
				boolean moveNext = cursor.moveToFirst();
				if( moveNext ) {
					cx=cursor.getInt(0);
				}
				cursor.close();
			}
			db.close();
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in hasOfflineUSBKey: " + e.getMessage() + " / " + e.toString());
			}
		}
		
		if( cx > 0 ) {
			hasOfflineKey = true;
		}
		return hasOfflineKey;
	} // hasOfflineUSBKey
	
	////////////////////////////////////////////////////////
	// Phraselist: OFFLINE Dumper (idx)
	public NSDictionary dumpOfflinePhraseList( int c_idx, boolean withCategory) {
		NSDictionary root = null;
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<root>");
		try {
			String MYSQL = "";
			if( c_idx > -1 ) {
				if( withCategory == false ) {
					MYSQL=String.format("SELECT * from clink join phraselist on phraselist.lidx=clink.p_idx and phraselist.offline='1' join usbkey on usbkey.oi_pidx=phraselist.usb_oi_pidx and usbkey.ho='1' where c_idx='%d' group by phraselist.p5 order by clink.cl_sort asc;", c_idx);
				} else {
					MYSQL=String.format("SELECT * from clink join phraselist on phraselist.lidx=clink.p_idx and phraselist.offline='1' join usbkey on usbkey.oi_pidx=phraselist.usb_oi_pidx and usbkey.ho='1' where c_idx='%d' group by phraselist.p5 order by phraselist.label COLLATE NOCASE ASC;", c_idx);
				}
			} else {
				MYSQL=String.format("SELECT * from phraselist where phraselist.offline='1' group by phraselist.p5 order by phraselist.label asc;");
			}
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, null);
			dumpSQLResult(cursor, buffer, 0);
			db.close();
			String src = buffer.append("</root>").toString();
			root = makeComplexDictionary(src);
			return (NSDictionary)root.objectForKey("root");
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList4Worker: " + e.getMessage() + " / " + e.toString());
			}
		}
		return root;
	}
	
	////////////////////////////////////////////////////////
	// Phraselist: AUTOCOMPLETION (idx)
	public NSDictionary dumpPhraseList4AutoFill( boolean incOnline, String searchTerm) {
		NSDictionary root = null;
		StringBuilder buffer = new StringBuilder();
		int categoryIdx = 0;
		
		buffer.append("<root>");
		try {
			// 1. first, get all OFFLINE content
			String MYSQL=String.format("SELECT lidx, usb_oi_pidx, label, p1, p4 ,p5, offline from phraselist join usbkey on usbkey.oi_pidx=phraselist.usb_oi_pidx and usbkey.ho='1' where phraselist.offline=1 group by phraselist.p5 order by phraselist.label COLLATE NOCASE ASC;");
			String[] args = null;
			if(searchTerm != null ) {
				MYSQL=String.format("SELECT lidx, usb_oi_pidx, label, p1, p4 ,p5, offline from phraselist join usbkey on usbkey.oi_pidx=phraselist.usb_oi_pidx and usbkey.ho='1' where phraselist.offline=1 and (phraselist.label like '%%' || ? || '%%' OR phraselist.p1 like '%%' || ? || '%%') group by phraselist.p5 order by phraselist.label COLLATE NOCASE ASC;");
				args = new String[] { searchTerm, searchTerm };
			}
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, args);
			dumpSQLResult(cursor, buffer, categoryIdx);
			
			// 2. get all ONLINE content
			if( incOnline ) {
				MYSQL=String.format("SELECT lidx, usb_oi_pidx, label, p1, p4 ,p5, offline from phraselist join usbkey on usbkey.oi_pidx=phraselist.usb_oi_pidx and usbkey.ho='1' where phraselist.offline=0 group by phraselist.p5 order by phraselist.label COLLATE NOCASE ASC;");
				if(searchTerm != null ) {
					MYSQL=String.format("SELECT lidx, usb_oi_pidx, label, p1, p4 ,p5, offline from phraselist join usbkey on usbkey.oi_pidx=phraselist.usb_oi_pidx and usbkey.ho='1' where phraselist.offline=0 and (phraselist.label like '%%' || ? || '%%' OR phraselist.p1 like '%%' || ? || '%%') group by phraselist.p5 order by phraselist.label COLLATE NOCASE ASC;");
				}
				db = getReadableDatabase();
				cursor = db.rawQuery(MYSQL, args);
				categoryIdx = 10000;
				dumpSQLResult(cursor, buffer, categoryIdx);
			}

			db.close();
			String src = buffer.append("</root>").toString();
			root = makeComplexDictionary(src);
			root = (NSDictionary)root.objectForKey("root");
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList4AutoFill: " + e.getMessage() + " / " + e.toString());
			}
		}
		return root;
	}
	
	////////////////////////////////////////////////////////
	// Phraselist: Dump PHRASE by LIDX
	public NSDictionary dumpPhraseByLidx( int lidx ) {
		
		NSDictionary root = null;
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<root>");
		try {
			String MYSQL = String.format("SELECT * from phraselist where phraselist.lidx='%d';", lidx);
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, null);
			if( cursor != null) {
				boolean moveNext = cursor.moveToFirst();
				while( moveNext ) {
					String[] nCol = cursor.getColumnNames();
					for (int nx = 0; nx < nCol.length; nx++) {
						String K = nCol[nx];
						String V = cursor.getString(nx);
						if (K != null && V != null) {
							buffer.append(String.format("<%s>%s</%s>", K, V, K));
						}
					} // for - columns
					moveNext = cursor.moveToNext();
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			String src = buffer.append("</root>").toString();
			
			root = makeComplexDictionary(src);
			root = (NSDictionary)root.objectForKey("root");
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in dumpPhraseByLidx: " + e.getMessage() + " / " + e.toString());
			}
		}
		return root;
	}
	
	////////////////////////////////////////////////////////
	// Phraselist: Dump next PHRASE after LIDX (limit 1)
	public NSDictionary dumpPhraseByLidxWithLimit( int lidx,String oi_idx ) {
		
		NSDictionary root = null;
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<root>");
		try {
			String MYSQL = String.format("SELECT * from phraselist where lidx>'%d' and usb_oi_pidx=? order by lidx asc limit 1;", lidx);
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, new String[] { String.valueOf(oi_idx) });
			if( cursor != null) {
				boolean moveNext = cursor.moveToFirst();
				while( moveNext ) {
					String[] nCol = cursor.getColumnNames();
					for (int nx = 0; nx < nCol.length; nx++) {
						String K = nCol[nx];
						String V = cursor.getString(nx);
						if (K != null && V != null) {
							buffer.append(String.format("<%s>%s</%s>", K, V, K));
						}
					} // for - columns
					moveNext = cursor.moveToNext();
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			String src = buffer.append("</root>").toString();
			
			root = makeComplexDictionary(src);
			root = (NSDictionary)root.objectForKey("root");
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in dumpPhraseByLidx: " + e.getMessage() + " / " + e.toString());
			}
		}
		return root;
	} // dumpPhraseByLidxWithLimit
	
	////////////////////////////////////////////////////////
	// Phraselist: Dump PHRASE by usb_oi_pidx, p5
	public NSDictionary dumpPhraseByUuid( String uuid, String usb_oi_pidx ) {
		
		NSDictionary root = null;
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<root>");
		try {
			String MYSQL = String.format("SELECT * from phraselist where phraselist.p5=? and usb_oi_pidx=?;");
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, new String[] { String.valueOf(uuid), String.valueOf(usb_oi_pidx) });
			if( cursor != null) {
				boolean moveNext = cursor.moveToFirst();
				while( moveNext ) {
					String[] nCol = cursor.getColumnNames();
					for (int nx = 0; nx < nCol.length; nx++) {
						String K = nCol[nx];
						String V = cursor.getString(nx);
						if (K != null && V != null) {
							buffer.append(String.format("<%s>%s</%s>", K, V, K));
						}
					} // for - columns
					moveNext = cursor.moveToNext();
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			String src = buffer.append("</root>").toString();
			
			root = makeComplexDictionary(src);
			root = (NSDictionary)root.objectForKey("root");
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in dumpPhraseByUuid: " + e.getMessage() + " / " + e.toString());
			}
		}
		return root;
	}
	// EOF: Phraselist
	
	////////////////////////////////////////////////////
	// Categories: count public categories
	public int countPublicCategories() {
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(String.format("SELECT COUNT(lidx) as cx from category where type ='0';"), null);
			if( cursor != null) {
				boolean moveNext = cursor.moveToFirst();
				if( moveNext ) {
					cursor.getColumnNames();
					String V = cursor.getString(0);
					if( V != null ) {
						cursor.close();
						db.close();
						return Integer.valueOf(V).intValue();
					}
				}
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception countPublicCategories: " + e.getMessage() + " / " + e.toString());
			}
		}
		return 0;
	}
	
	////////////////////////////////////////////////////
	// Category Data: dump system categories
	public NSDictionary dumpSystemCategories() {
		NSDictionary root = null;
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<root>");
		try {
			String MYSQL=String.format("SELECT lidx, sort, label, type from category where type > '0' order by sort asc;");
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, null);
			if( cursor != null) {
				boolean moveNext = cursor.moveToFirst();
				int ctx=0;
				while( moveNext ) {
					buffer.append(String.format("<CATEGORY_%d>", ctx));
					String[] nCol = cursor.getColumnNames();
					for (int nx = 0; nx < nCol.length; nx++) {
						String K = nCol[nx];
						String V = cursor.getString(nx);
						if (K != null && V != null) {
							buffer.append(String.format("<%s>%s</%s>", K, V, K));
						}
					} // for - columns
					buffer.append(String.format("</CATEGORY_%d>", ctx));
					moveNext = cursor.moveToNext();
					ctx++;
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			String src = buffer.append("</root>").toString();
			root = makeComplexDictionary(src);
			root = (NSDictionary)root.objectForKey("root");
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in dumpSystemCategories: " + e.getMessage() + " / " + e.toString());
			}
		}
		return root;
	}
	
	////////////////////////////////////////////////////
	// Category Data: dump public categories type 0
	public NSDictionary dumpPublicCategories() {
		SQLiteDatabase data = getReadableDatabase();
		// originale PUBLIC kategorien mit type 0 holen
		Cursor cursor = data.rawQuery(String.format("SELECT lidx, sort, label, type, uuid from category where type = '0' order by sort asc;"), null);
	
		StringBuilder sb = new StringBuilder();
		sb.append("<root>");
		dumpSQLResult(cursor,sb, 0);
		sb.append("</root>");
		data.close();
		String src=sb.toString();
		NSDictionary ROOT = makeComplexDictionary(src);
		return (NSDictionary)ROOT.objectForKey("root");
	}
	
	////////////////////////////////////////////////////
	// Category Data: dump selectable categories (type 0 or 2)
	public NSDictionary dumpSelectableCategories() {
		NSDictionary root = null;
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<root>");
		try {
			String MYSQL=String.format("SELECT lidx, sort, label, type, uuid from category where type = '0' or type = '2' order by sort asc;");
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, null);
			if( cursor != null) {
				boolean moveNext = cursor.moveToFirst();
				int ctx=0;
				while( moveNext ) {
					buffer.append(String.format("<CATEGORY_%d>", ctx));
					String[] nCol = cursor.getColumnNames();
					for (int nx = 0; nx < nCol.length; nx++) {
						String K = nCol[nx];
						String V = cursor.getString(nx);
						if (K != null && V != null) {
							buffer.append(String.format("<%s>%s</%s>", K, V, K));
						}
					} // for - columns
					buffer.append(String.format("</CATEGORY_%d>", ctx));
					moveNext = cursor.moveToNext();
					ctx++;
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			String src = buffer.append("</root>").toString();
			root = makeComplexDictionary(src);
			root = (NSDictionary)root.objectForKey("root");
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in dumpSelectableCategories: " + e.getMessage() + " / " + e.toString());
			}
		}
		return root;
	}
	
	////////////////////////////////////////////////////
	// Category Data: dump all categories
	public NSDictionary dumpAllCategories() {
		NSDictionary root = null;
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<root>");
		try {
			String MYSQL=String.format("SELECT lidx, sort, label, type from category order by sort asc;");
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, null);
			if( cursor != null) {
				boolean moveNext = cursor.moveToFirst();
				int ctx=0;
				while( moveNext ) {
					buffer.append(String.format("<CATEGORY_%d>", ctx));
					String[] nCol = cursor.getColumnNames();
					for (int nx = 0; nx < nCol.length; nx++) {
						String K = nCol[nx];
						String V = cursor.getString(nx);
						if (K != null && V != null) {
							buffer.append(String.format("<%s>%s</%s>", K, V, K));
						}
					} // for - columns
					buffer.append(String.format("</CATEGORY_%d>", ctx));
					moveNext = cursor.moveToNext();
					ctx++;
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			String src = buffer.append("</root>").toString();
			root = makeComplexDictionary(src);
			root = (NSDictionary)root.objectForKey("root");
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in dumpSystemCategories: " + e.getMessage() + " / " + e.toString());
			}
		}
		return root;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	// Category Data: dump category by lidx
	public NSDictionary dump_category_by_lidx( int lidx ) {
		
		NSDictionary root = null;
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<root>");
		try {
			String MYSQL=String.format("SELECT * from category where lidx = '%d' order by sort asc;", lidx);
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(MYSQL, null);
			if( cursor != null) {
				boolean moveNext = cursor.moveToFirst();
				while( moveNext ) {
					String[] nCol = cursor.getColumnNames();
					for (int nx = 0; nx < nCol.length; nx++) {
						String K = nCol[nx];
						String V = cursor.getString(nx);
						if (K != null && V != null) {
							buffer.append(String.format("<%s>%s</%s>", K, V, K));
						}
					} // for - columns
					moveNext = cursor.moveToNext();
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			String src = buffer.append("</root>").toString();
			
			root = makeComplexDictionary(src);
			root = (NSDictionary)root.objectForKey("root");
			
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "DB-Exception in dump_category_by_lidx: " + e.getMessage() + " / " + e.toString());
			}
		}
		return root;
	}
	////////////////////////////////////////////////////////////////////////////////////////
	// Category Data: delete category and its links
	public void delete_category_by_idx( int c_idx  ) {
		// Step 1. CLINK
		try {
			String MYSQL=String.format("DELETE from clink where c_idx='%d';", c_idx);
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(MYSQL);
			db.close();
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "(1)DB-Exception delete_category_by_idx: " + e.getMessage() + " / " + e.toString());
			}
		}
		
		// Step 2. CATEGORY
		try {
			String MYSQL=String.format("DELETE from category where lidx='%d';", c_idx);
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(MYSQL);
			db.close();
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "(2)DB-Exception delete_category_by_idx: " + e.getMessage() + " / " + e.toString());
			}
		}
		
	}
	////////////////////////////////////////////////////////////////////////////////////////
	// USB Key Management
	public void delete_phrase_by_usb_oi_pidx( String oi_pidx ) {
		try {
			String MYSQL=String.format("DELETE from phraselist where usb_oi_pidx=?;");
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(MYSQL, new Object[] { String.valueOf(oi_pidx) });
			db.close();
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "(1)DB-Exception update_cat_label: " + e.getMessage() + " / " + e.toString());
			}
		}
		
	} // delete_phrase_by_usb_oi_pidx
	
	public void delete_usbkey_by_oi_pidx( String oi_pidx ) {
		try {
			String MYSQL=String.format("DELETE from usbkey where oi_pidx=?;");
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(MYSQL, new Object[] { String.valueOf(oi_pidx) });
			db.close();
		} catch(Exception e) {
			if( DBGEN ) {
				Log.d(DBGLEVEL, "(1)DB-Exception update_cat_label: " + e.getMessage() + " / " + e.toString());
			}
		}
		
	} // delete_usbkey_by_oi_pidx
}
