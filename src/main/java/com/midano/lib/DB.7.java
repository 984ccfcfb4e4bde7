package com.midano.lib;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.midano.lib.nslocal.NSData;
import com.midano.lib.nslocal.NSDictionary;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * SQLiteOpenHelper holding the phrase, category, category-link (clink) and USB-key queries. Each
 * method opens its own connection and closes it before returning, so the helpers can call one
 * another freely.
 */
public class DB extends SQLiteOpenHelper
{
	public static boolean DBGEN;
	public static String DBGLEVEL = "PLNK_DEBUG";

    /**
     * MAX(sort) is NULL on an empty table, so the result stays "0". Any exception also leaves "0",
     * so callers cannot tell "no rows" from a failed read.
     */
    int highestCategorySorter() {
        String result = "0";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(String.format("SELECT MAX(sort) as cx from category;"), null );
            if ( null != cursor) {
                if (cursor.moveToFirst()) {
                    String[] s_names = cursor.getColumnNames();
                    String ns = cursor.getString(0);
                    if (ns != null) {
                        result = ns;
                    }
                }
            }
            cursor.close();
            db.close();
        } catch (Exception x) {
            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception read_tkn_by_ltc: " + x.getMessage() + " / " + x.toString());
        }
        // The column is read as a string and parsed here. The parse runs outside the try block, so
        // text that is not an integer throws to the caller.
        return Integer.valueOf(result).intValue();
    }
    int nextCategorySorter() {
        // Sort keys are spaced by 10, so entries can later be slotted between them. For example, a
        // highest sort of 30 gives 40, and an empty table gives 10.
        return (10 + highestCategorySorter());
    }

	/**
	 * This works like highestCategorySorter, but is limited to the links of one category.
	 */
	int highestCLinkSorter(int i_c_idx) {
		String result = "0";
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(String.format("SELECT MAX(cl_sort) as cx from clink where c_idx='%d';", i_c_idx), null );
			if ( null != cursor) {
				if (cursor.moveToFirst()) {
					String[] s_names = cursor.getColumnNames();
					String ns = cursor.getString(0);
					if (ns != null) {
						result = ns;
					}
				}
			}
			cursor.close();
			db.close();
		} catch (Exception x) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception read_tkn_by_ltc: " + x.getMessage() + " / " + x.toString());
		}
		return Integer.valueOf(result).intValue();
	}
	/**
	 * For example, if links in category 3 have cl_sort values 10 and 20, the next link gets 30.
	 */
	int nextCLinkSorter(int i_c_idx) {
		return (10 + highestCLinkSorter(i_c_idx));
	}

    // MD5 over the phrase row, serialized as <column>value</column> pairs
    public String phraseHash(int i_isX) {
        String result = "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String dirSQL = String.format("SELECT * from phraselist where lidx='%d';", i_isX);
            Cursor cursor = db.rawQuery(dirSQL, null);
            if (null != cursor) {
                for (boolean b_n=cursor.moveToFirst(); b_n; b_n=cursor.moveToNext()) {
                    String[] s_names = cursor.getColumnNames();
                    for (int col = 0; col < s_names.length; ++col) {
                        String colname = s_names[col];
                        String colcont = cursor.getString(col);
                        // Null or empty values are skipped, so a NULL column and an empty string
                        // hash the same. The columns follow the cursor's column order. For
                        // example, lidx=5 and label="A" give "<lidx>5</lidx><label>A</label>".
                        if ( (colname != null) && (colcont != null) ) {
                            if ( (colname.length() > 0) && (colcont.length() > 0) ) {
                                result = String.format("%s<%s>%s</%s>", result, colname, colcont, colname);
                            }
                        }
                    }
                }
            }
            cursor.close();
            db.close();
        } catch (Exception x) {
            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception phraseHash: " + x.getMessage() + " / " + x.toString());
        }
        // The bytes use the platform default charset, so non-ASCII content hashes according to
        // that charset.
        NSData phraseData = new NSData ( result.getBytes() );
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
        } catch (Exception x) {		}
        // MD5 yields a 16-byte digest. If no row matches, it is the digest of zero bytes.
        byte [] mda = digest.digest(phraseData.bytes());
        NSData phraseDataDigested = new NSData( mda );
        return FC.byteArrayToHexString(phraseDataDigested.bytes());
    }
    /**
     * This applies the same digest-and-hex step as phraseHash to an arbitrary string, using the
     * default charset bytes.
     */
    static public String makeMD5(String instring) {
        NSData phraseData = new NSData ( instring.getBytes() );
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
        } catch (Exception x) {		}
        byte [] mda = digest.digest(phraseData.bytes());
        NSData phraseDataDigested = new NSData( mda );
        return FC.byteArrayToHexString(phraseDataDigested.bytes());
    }

	public boolean isPhraseAssignedToCategorie(int i_isX, int i_c_Idx) {
		String result = "0";
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(String.format("SELECT COUNT(idx) from clink where p_idx='%d' and c_idx='%d';", i_isX, i_c_Idx), null );
			if ( null != cursor) {
				if (cursor.moveToFirst()) {
					String[] s_names = cursor.getColumnNames();
					String ns = cursor.getString(0);
					if (ns != null) {
						result = ns;
					}
				}
			}
			cursor.close();
			db.close();
		} catch (Exception x) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception read_tkn_by_ltc: " + x.getMessage() + " / " + x.toString());
		}
		// True when at least one link joins this phrase to this category. It is also false when
		// the read fails.
		return Integer.valueOf(result).intValue() > 0;
	}
	
	/**
	 * The sort key and hash are computed first, each on its own connection, before the write
	 * connection opens. The integers are formatted into the SQL, while the serial number and hash
	 * are bound as arguments.
	 */
	public void addPhrase2Category(int i_c_Idx, int i_isX, String s_usb_sno) {
		try {
			int i_cl_sorter = nextCLinkSorter(i_c_Idx);
            String s_p_hash = phraseHash(i_isX);
			String s_sql = String.format("INSERT OR REPLACE INTO clink (cl_sort, c_idx, p_idx, usb_sno, p_hash) VALUES ('%d', '%d', '%d', ?, ? );", i_cl_sorter, i_c_Idx, i_isX);
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(s_sql, new Object[] { s_usb_sno, s_p_hash });
			db.close();
		} catch (Exception x) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception addPhrase2Category: " + x.getMessage() + " / " + x.toString());
		}
	}
	public void removePhraseFromCategory(int i_c_Idx, int i_isX) {
		try {
			String s_sql = String.format("DELETE from clink where c_idx='%d' and p_idx='%d';", i_c_Idx, i_isX);
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(s_sql);
			db.close();
		} catch (Exception x) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception removePhraseFromCategory: " + x.getMessage() + " / " + x.toString());
		}
	}
	
	/**
	 * This writes one placeholder key row with mode 9 and every other listed field set to "0".
	 */
	void initKeyLessData() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String sql = String.format("INSERT OR REPLACE INTO usbkey (oi_pidx, mode, sno, ltc, qrc, tkn) VALUES ('%s', '%s', '%s', '%s', '%s', '%s' );", "0", "9", "0", "0", "0", "0");
			db.execSQL(sql);
			db.close();
		} catch (Exception y) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception on initKeyLessData:" + y.getMessage() + " / " + y.toString());
		}
	}
	
	/**
	 * This returns the highest lidx, or 0 on an empty table or a failed read. initWithEmptyPhrase
	 * relies on it as the id of the row it just inserted.
	 */
	int lastNewPhraseListLidx() {
		String result = "0";
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(String.format("SELECT MAX(lidx) as cx from phraselist;"), null );
			if ( null != cursor) {
				if (cursor.moveToFirst()) {
					String[] s_names = cursor.getColumnNames();
					String ns = cursor.getString(0);
					if (ns != null) {
						result = ns;
					}
				}
			}
			cursor.close();
			db.close();
		} catch (Exception x) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception read_tkn_by_ltc: " + x.getMessage() + " / " + x.toString());
		}
		return Integer.valueOf(result).intValue();
	}

	int highestSorter(String s_oi_pidx) {
		String result = "0";
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT MAX(sort) as cx from phraselist where usb_oi_pidx=?;", new String[] { s_oi_pidx } );
			if ( null != cursor) {
				if (cursor.moveToFirst()) {
					String[] s_names = cursor.getColumnNames();
					String ns = cursor.getString(0);
					if (ns != null) {
						result = ns;
					}
				}
			}
			cursor.close();
			db.close();
		} catch (Exception x) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception read_tkn_by_ltc: " + x.getMessage() + " / " + x.toString());
		}
		return Integer.valueOf(result).intValue();
	}
	int nextSorter(String s_oi_pidx) {
		return (10 + highestSorter(s_oi_pidx));
	}

	
	/**
	 * A null uuid is replaced by a fresh uppercase random UUID, which is stored in p5. The new
	 * phrase gets an empty p4 payload, Base64 encoded.
	 */
	public void initWithEmptyPhrase(AESPlnk aesPlnk, String s_oi_pidx, String s_uuid, String s_label, int cidx ) {
		if (s_uuid == null) {
			s_uuid = UUID.randomUUID().toString().toUpperCase();
		}
		// The serial number is read before the insert, because the category link created below
		// stores it.
		String usb_sno = read_usb_sno_by_oi_pidx(s_oi_pidx);
		String p4 = AESPlnk.b64encode2String ( PhraseX.makeNewP4(aesPlnk, null, null, null, null, null).XMLString() );
		String sql = "INSERT OR REPLACE INTO phraselist (usb_oi_pidx, sort, label, p4, p5) VALUES (?, ?, ?, ?, ? );";
		// The sort key is computed before the write connection opens. It places the phrase after
		// every existing phrase of the same key.
		Object[] args = new Object[] { s_oi_pidx, String.valueOf(nextSorter(s_oi_pidx)), s_label, p4, s_uuid };
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql, args);
		db.close();

		// A negative cidx adds the phrase without any category link.
		if (cidx >= 0) {
			// This must run right after the insert so that MAX(lidx) is the new row.
			int lidx = lastNewPhraseListLidx();
			addPhrase2Category(cidx, lidx, usb_sno);
			// Phrases created under a key in offline mode are marked offline at once.
			if ( get_offline_mode(s_oi_pidx) ) {
				update_phrase_offline(lidx, 1);
			}
		}
	}
	public void init_ext_usbkey_record(String s_oi_pidx) {
		try {
			String sql = "INSERT OR REPLACE INTO usbkey (oi_pidx) VALUES (?);";
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(sql, new Object[] { s_oi_pidx });
			db.close();
		} catch (Exception y) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception in init_ext_usbkey_record: " + y.getMessage() + " / " + y.toString());
		}		
	}
	public void update_px(String lidx, String px, String pxc) {
		try {
			// The column name cannot be a bound parameter, so it is formatted into the SQL. The
			// value and lidx are bound.
			String sql = String.format("UPDATE phraselist set %s=? where lidx=?;", px);
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(sql, new Object[] { pxc, lidx });
			db.close();
		} catch (Exception y) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception in update_px: " + y.getMessage() + " / " + y.toString());
		}
	}
	public int countOfflineCategoryItems4Worker(int i_c_idx) {
		String sql; 
		String result = "0";
		try {
			// This counts only phrases marked offline='1' that belong to keys with ho='1' and are
			// linked to the given category.
			sql = String.format("SELECT COUNT(phraselist.lidx) as cx from phraselist join usbkey on usbkey.ho='1' and  phraselist.usb_oi_pidx=usbkey.oi_pidx join clink on clink.c_idx='%d' and clink.p_idx=phraselist.lidx where phraselist.offline='1'; ", i_c_idx);
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null );
			if ( null != cursor) {
				if (cursor.moveToFirst()) {
					String[] s_names = cursor.getColumnNames();
					String ns = cursor.getString(0);
					if (ns != null) {
						result = ns;
					}
				}
			}
			cursor.close();
			db.close();
		} catch (Exception y) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception in countOfflineCategoryItems4Worker: " + y.getMessage() + " / " + y.toString());
		}		
		return Integer.valueOf(result).intValue();
	}
	/**
	 * This counts links rather than phrases, for all keys. It returns 0 when the read fails.
	 */
	public int countCategoryItems(int i_c_idx) {
		int result = 0;
		String s_sql = "";
		try {
			s_sql = String.format("SELECT COUNT(idx) as cx from clink where c_idx='%d';", i_c_idx);
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( s_sql, null );
			if ( null != cursor) {
				if (cursor.moveToFirst()) {
					result = cursor.getInt(0);
				}
				cursor.close();
			}
			db.close();
		} catch (Exception y) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception in countCategoryItems: " + y.getMessage() + " / " + y.toString());
		}		
		return Integer.valueOf(result).intValue();
	}
	public int countCategoryItems4Worker(String s_oi_html, int i_c_idx) {
		String result = "0";
		try {
			String sql;
			// An index of -1 or lower counts every phrase of the key, whether or not it has a
			// category.
			if (i_c_idx > -1) {
				sql = String.format("SELECT COUNT(idx) as cx from clink join phraselist on phraselist.lidx=clink.p_idx and phraselist.usb_oi_pidx=? where c_idx='%d';", i_c_idx);
			} else {
				sql = "SELECT COUNT(phraselist.lidx) as cx from phraselist where phraselist.usb_oi_pidx=?;";
			}	
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, new String[] { s_oi_html } );
			if ( null != cursor) {
				if (cursor.moveToFirst()) {
					String[] s_names = cursor.getColumnNames();
					String ns = cursor.getString(0);
					if (ns != null) {
						result = ns;
					}
				}
			}
			cursor.close();
			db.close();
		} catch (Exception y) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception in countCategoryItems4Worker: " + y.getMessage() + " / " + y.toString());
		}		
		return Integer.valueOf(result).intValue();
	}
	
	/**
	 * This builds an XML string in which each row becomes <PHRASE_n>, numbered from 0 in query
	 * order, then parses it into a dictionary. Null columns are omitted, but empty ones are kept,
	 * unlike in phraseHash. The result is null if any step throws.
	 */
	public NSDictionary dumpPhraseList4Worker(String s_oi_html, int i_c_idx, boolean b_sort_by_label) {
		String s_opener = "<root>";
		String s_closer = "</root>";
		StringBuilder sb = new StringBuilder(s_opener);
		NSDictionary r = null;
		String sql;
		try {
			// With a category, the order is link sort order or case-insensitive label order.
			// Without one, rows are sorted by label using the default collation, and
			// b_sort_by_label is ignored.
			if (i_c_idx > -1) {
				if (!b_sort_by_label)
					sql = String.format("SELECT * from clink join phraselist on phraselist.lidx=clink.p_idx and phraselist.usb_oi_pidx=? where c_idx='%d' order by clink.cl_sort asc;", i_c_idx);
				else
					sql = String.format("SELECT * from clink join phraselist on phraselist.lidx=clink.p_idx and phraselist.usb_oi_pidx=? where c_idx='%d' order by phraselist.label COLLATE NOCASE ASC;", i_c_idx);
			} else {
				sql = "SELECT * from phraselist where phraselist.usb_oi_pidx=? order by phraselist.label asc;";
			}
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, new String[] { s_oi_html } );
			if ( null != cursor) {
				int idx = 0;
				for (boolean b_n=cursor.moveToFirst(); b_n; b_n=cursor.moveToNext()) {
					// These keys are numbered by position, so the dictionary keeps the row order
					// of the query.
					sb.append( String.format("<PHRASE_%d>", idx));
					String[] s_names = cursor.getColumnNames();
					for (int col = 0; col < s_names.length; ++col) {
						String colname = s_names[col];
						String colcont = cursor.getString(col);
						if ( (colname != null) && (colcont != null) ) {
							sb.append(String.format("<%s>%s</%s>", colname, colcont, colname));
						}
					}
					sb.append( String.format("</PHRASE_%d>", idx));
					idx++;
				}
			} 
			cursor.close();
			db.close();
			sb.append( s_closer );
			// The outer <root> wrapper is removed, so callers get the PHRASE_n entries directly.
			r = DB.makeComplexDictionary(sb.toString());
			r = (NSDictionary) r.objectForKey("root");
		} catch (Exception y) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList4Worker: " + y.getMessage() + " / " + y.toString());
		}		
		return r;
	}
	/**
	 * This is the offline counterpart of dumpPhraseList4Worker. It is not limited to one key, only
	 * to offline phrases of keys with ho='1'.
	 */
	public NSDictionary dumpOfflinePhraseList4Worker(int i_c_idx, boolean b_sort_by_label) {
		String s_opener = "<root>";
		String s_closer = "</root>";
		StringBuilder sb = new StringBuilder(s_opener);
		NSDictionary r = null;
		String sql = null;
		try {
			// A query is built only for a category index of 0 or more.
			if (i_c_idx > -1) {
				if (!b_sort_by_label)
					sql = String.format("SELECT * from clink join usbkey on usbkey.ho='1' join phraselist on phraselist.lidx=clink.p_idx and phraselist.usb_oi_pidx=usbkey.oi_pidx where phraselist.offline='1' and c_idx='%d' order by clink.cl_sort asc;", i_c_idx);
				else
					sql = String.format("SELECT * from clink join usbkey on usbkey.ho='1' join phraselist on phraselist.lidx=clink.p_idx and phraselist.usb_oi_pidx=usbkey.oi_pidx where phraselist.offline='1' and c_idx='%d' order by phraselist.label COLLATE NOCASE ASC;", i_c_idx);
			} 
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null );
			if ( null != cursor) {
				int idx = 0;
				for (boolean b_n=cursor.moveToFirst(); b_n; b_n=cursor.moveToNext()) {
					sb.append( String.format("<PHRASE_%d>", idx));
					String[] s_names = cursor.getColumnNames();
					for (int col = 0; col < s_names.length; ++col) {
						String colname = s_names[col];
						String colcont = cursor.getString(col);
						if ( (colname != null) && (colcont != null) ) {
							sb.append(String.format("<%s>%s</%s>", colname, colcont, colname));
						}
					}
					sb.append( String.format("</PHRASE_%d>", idx));
					idx++;
				}
			} 
			cursor.close();
			db.close();
			sb.append( s_closer );
			r = DB.makeComplexDictionary(sb.toString());
			r = (NSDictionary) r.objectForKey("root");
		} catch (Exception y) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList4Worker: " + y.getMessage() + " / " + y.toString());
		}		
		return r;
	}
}
