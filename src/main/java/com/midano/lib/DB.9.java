package com.midano.lib;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;

public class DB extends SQLiteOpenHelper {
	public static boolean DBGEN;
	public static String DBGLEVEL = "PLNK_DEBUG";

	/**
	 * A failed delete is swallowed and logged only when DBGEN is set.
	 */
	public void delete_clink_by_usb_sno(String usb_sno) {

		try {
			String SQL = "DELETE from clink where usb_sno=?;";

			SQLiteDatabase wdb = this.getWritableDatabase();
			wdb.execSQL(SQL, new Object[]{String.valueOf(usb_sno)});
			// Each method opens the helper's database and closes it before returning.
			wdb.close();
		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL, "(1)DB-Exception delete_clink_by_usb_sno: " + e.getMessage() + " / " + e.toString());
			}
		}
	}

	/**
	 * Deletes the phrase and then its category links. Each delete has its own try, so the clink
	 * rows are removed even if the phrase delete fails.
	 */
	public void delete_phrase_by_lidx(int lidx)
	{
		try {
			String SQL = String.format("DELETE from phraselist where lidx='%d';",
					lidx);

			SQLiteDatabase wdb = this.getWritableDatabase();
			wdb.execSQL(SQL);
			wdb.close();
		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL, "(1)DB-Exception delete_phrase_by_lidx: " + e.getMessage() + " / " + e.toString());
			}
		}

		try {
			// Removes every clink row that points at this phrase, whatever its category.
			String SQL = String.format("DELETE from clink where p_idx='%d';", lidx);

			SQLiteDatabase wdb = this.getWritableDatabase();
			wdb.execSQL(SQL);
			wdb.close();
		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL, "(2)DB-Exception delete_phrase_by_lidx: " + e.getMessage() + " / " + e.toString());
			}
		}
	}

	public void update_cat_label(int ltk, String new_label) {

		try {
			String SQL = String.format(
					"UPDATE category set label=? where lidx='%d';",
					ltk);

			SQLiteDatabase wdb = this.getWritableDatabase();
			wdb.execSQL(SQL, new Object[]{String.valueOf(new_label)});
			wdb.close();
		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL, "(1)DB-Exception update_cat_label: " + e.getMessage() + " / " + e.toString());
			}
		}
	}

	public void update_phrase_label(int lidx, String new_label) {

		try {
			String SQL = String.format(
					"UPDATE phraselist set label=? where lidx='%d';",
					lidx);

			SQLiteDatabase wdb = this.getWritableDatabase();
			wdb.execSQL(SQL, new Object[]{String.valueOf(new_label)});
			wdb.close();
		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL, "(1)DB-Exception update_phrase_label: " + e.getMessage() + " / " + e.toString());
			}
		}
	}

	/**
	 * Sets the keyhash on every phrase of the key usb_pidx, not on one phrase.
	 */
	public void update_phraselist_keyhash(String usb_pidx, String keyhash) {

		try {
			String SQL = "UPDATE phraselist set keyhash=? where usb_oi_pidx=?;";

			SQLiteDatabase wdb = this.getWritableDatabase();
			wdb.execSQL(SQL, new Object[]{String.valueOf(keyhash), String.valueOf(usb_pidx)});
			wdb.close();
		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL, "DB-Exception update_phraselist_keyhash: " + e.getMessage() + " / " + e.toString());
			}
		}
	}

	/**
	 * Returns null when no row matches, when the label is null, or on error.
	 */
	public String read_phrase_label_by_lidx(int lidx) {

		try {
			String SQL = String.format(
					"SELECT label from phraselist where phraselist.lidx='%d';",
					lidx);
			SQLiteDatabase rdb = this.getReadableDatabase();
			Cursor c = rdb.rawQuery(SQL, null);

			if (c != null && c.moveToFirst()) {
				c.getColumnNames();
				String ret_val = c.getString(0);
				if (ret_val != null) {
					c.close();
					rdb.close();
					return ret_val;
				}
			}
			c.close();
			rdb.close();
		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL, "DB-Exception read_tkn_by_ltc: " + e.getMessage() + " / " + e.toString());
			}
		}

		return null;
	}

	/**
	 * Counts the phrases stored under one key, optionally filtered by a substring in the label or
	 * p1. It returns 0 on no row or on error, so a 0 does not tell an empty result from a failure.
	 */
	public int countPhrases_for_usbKey(String usb_pidx, String filter_grep) {

		try {
			String SQL;
			String[] args;

			if (filter_grep != null && filter_grep.length() > 0) {
				SQL = "SELECT COUNT(lidx) as cx from phraselist where usb_oi_pidx=? and (phraselist.label like ? OR phraselist.p1 like ?);";
				args = new String[]{String.valueOf(usb_pidx), "%" + filter_grep + "%", "%" + filter_grep + "%"};
			} else {
				SQL = "SELECT COUNT(lidx) as cx from phraselist where usb_oi_pidx=?;";
				args = new String[]{String.valueOf(usb_pidx)};
			}

			SQLiteDatabase rdb = this.getReadableDatabase();
			Cursor c = rdb.rawQuery(SQL, args);

			if (c != null && c.moveToFirst()) {
				c.getColumnNames();
				String ret_val = c.getString(0);
				if (ret_val != null) {
					c.close();
					rdb.close();
					// COUNT is read as text and parsed back to an int.
					return Integer.valueOf(ret_val).intValue();
				}
			}
			c.close();
			rdb.close();
		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL, "DB-Exception countPhrases_for_usbKey: " + e.getMessage() + " / " + e.toString());
			}
		}

		return 0;
	}

	/**
	 * Counts only offline phrases whose key row has ho='1'. It returns 0 on error, the same way as
	 * countPhrases_for_usbKey.
	 */
	public int countOfflinePhrases(String filter_grep) {
		try {
			String SQL;
			String[] args;

			if (filter_grep != null && filter_grep.length() > 0) {
				SQL = "SELECT COUNT(lidx) as cx from phraselist  join usbkey on usbkey.ho='1' and  phraselist.usb_oi_pidx=usbkey.oi_pidx where phraselist.offline='1' and (phraselist.label like ? OR phraselist.p1 like ?); ";
				args = new String[]{"%" + filter_grep + "%", "%" + filter_grep + "%"};
			} else {
				SQL = String
						.format("SELECT COUNT(lidx) as cx from phraselist join usbkey on usbkey.ho='1' and  phraselist.usb_oi_pidx=usbkey.oi_pidx where phraselist.offline='1'; ");
				args = null;
			}

			SQLiteDatabase rdb = this.getReadableDatabase();
			Cursor c = rdb.rawQuery(SQL, args);

			if (c != null && c.moveToFirst()) {
				c.getColumnNames();
				String ret_val = c.getString(0);
				if (ret_val != null) {
					c.close();
					rdb.close();
					return Integer.valueOf(ret_val).intValue();
				}
			}
			c.close();
			rdb.close();
		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL, "DB-Exception countOfflinePhrases: " + e.getMessage() + " / " + e.toString());
			}
		}

		return 0;
	}


	public NSDictionary dumpPhraseListByFragment(String usb_pidx, int cx_idx,
												 String fragment) {
		// Builds an XML string that makeComplexDictionary turns into the returned dictionary. On
		// any exception this returns null, not an empty dictionary.
		StringBuilder plist_sb = new StringBuilder("<root>");

		NSDictionary par_data = null;

		try {
			String SQL;
			String[] args;

			// LIKE with the fragment wrapped in % matches it anywhere in the label. For example,
			// "ank" matches "Bank PIN". SQLite LIKE ignores case for ASCII letters only.
			if (fragment != null && fragment.length() > 0) {
				// The c_idx test sits in the ON clause, not in WHERE, so phrases that are not
				// linked to this category are still returned. Their clink columns then come back
				// null.
				SQL = String
						.format("SELECT * from phraselist left join clink on clink.c_idx='%d' and clink.p_idx=phraselist.lidx where usb_oi_pidx=? and phraselist.label like ? order by phraselist.label COLLATE NOCASE ASC;",
								cx_idx);
				args = new String[]{String.valueOf(usb_pidx), "%" + fragment + "%"};
			} else {
				SQL = String
						.format("SELECT * from phraselist left join clink on clink.c_idx='%d' and clink.p_idx=phraselist.lidx where usb_oi_pidx=? order by phraselist.label COLLATE NOCASE ASC;",
								cx_idx);
				args = new String[]{String.valueOf(usb_pidx)};
			}

			SQLiteDatabase rdb = this.getReadableDatabase();
			Cursor c = rdb.rawQuery(SQL, args);
			if (c != null) {
				int xx = 0;
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					// Each row gets its own numbered wrapper (PHRASE_0, PHRASE_1, ...). Without
					// it, rows would repeat the same column keys at one level.
					plist_sb.append(String.format("<PHRASE_%d>",xx));

					String[] col = c.getColumnNames();

					for (int j = 0; j < col.length; j++) {
						String key = col[j];
						String val = c.getString(j);
						if (key != null) {
							// A null value becomes an empty element, so every row carries every
							// column key, including the null clink columns from the left join.
							if (val == null)
								val = "";
							plist_sb.append(String.format("<%s>%s</%s>", key,
									val, key));
						}
					}
					plist_sb.append(String.format("</PHRASE_%d>",xx));
					xx += 1;
				}
			}
			c.close();
			rdb.close();

			par_data = DB.makeComplexDictionary(plist_sb.append("</root>").toString());
			// Callers receive the contents of <root>, not the outer dictionary.
			par_data = (NSDictionary)par_data.objectForKey("root");

		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL,"DB-Exception in dumpPhraseListByFragment with fragment: " + e.getMessage() + " / " + e.toString()    );
			}
		}

		return par_data;
	}

	/**
	 * left_join and sort_by_label are unboxed in the == true tests and must not be null. There is
	 * no catch here, so query errors reach the caller.
	 */
	public NSDictionary dumpAllPhraseListByFragment(String usb_pidx, int cx_idx, Boolean left_join, String fragment, Boolean sort_by_label) {
		String par_link = " ";
		// A cx_idx of zero or less drops the category filter, so a link to any category satisfies
		// the join.
		if (cx_idx > 0) {
			par_link = String.format("clink.c_idx='%d' and", cx_idx);
		}

		String global_join = " ";
		// Without "left", phrases that have no matching clink row are dropped. With it, they are
		// kept and their clink columns are null.
		if (left_join == true) {
			global_join = "left ";
		}

		String sort_param = "clink.cl_sort asc";
		// The default order is the stored category position, cl_sort. SQLite sorts NULL first in
		// ascending order, so with a left join the unlinked phrases come first.
		if ( sort_by_label==true ) {
			sort_param = "phraselist.label COLLATE NOCASE ASC";
		}

		String SQL;
		String[] args;
		if (fragment != null && fragment.length() > 0) {
			// Phrases of every key marked permitKeyHash='1' are included, along with those of
			// usb_pidx. Grouping by p5 and key serial keeps one row per p5 value per key.
			SQL = String
					.format("SELECT * from phraselist join usbkey on phraselist.usb_oi_pidx=usbkey.oi_pidx %s join clink on %s clink.p_idx=phraselist.lidx where (usbkey.permitKeyHash='1' or usb_oi_pidx=?) and (phraselist.label like ? OR phraselist.p1 like ?) group by phraselist.p5, usbkey.sno order by %s;",
							global_join, par_link, sort_param);
			args = new String[]{String.valueOf(usb_pidx), "%" + fragment + "%", "%" + fragment + "%"};
		} else {
			SQL = String
					.format("SELECT * from phraselist join usbkey on phraselist.usb_oi_pidx=usbkey.oi_pidx %s join clink on %s clink.p_idx=phraselist.lidx where (usbkey.permitKeyHash='1' or usb_oi_pidx=?) group by phraselist.p5, usbkey.sno order by %s;",
							global_join,par_link,sort_param);
			args = new String[]{String.valueOf(usb_pidx)};
		}

		SQLiteDatabase rdb = this.getReadableDatabase();
		Cursor c = rdb.rawQuery(SQL, args);

		StringBuilder sb = new StringBuilder();
		sb.append("<root>");
		dumpSQLResult(c, sb, 0);
		sb.append("</root>");
		// The cursor is handed to dumpSQLResult and is not closed here.
		rdb.close();

		NSDictionary dict_obj = DB.makeComplexDictionary(sb.toString());

		NSDictionary par_data = (NSDictionary) dict_obj
				.objectForKey("root");
		return par_data;
	}

	/**
	 * Same as dumpAllPhraseListByFragment, but limited to offline phrases of usbkey rows with
	 * ho='1', with no key argument. The same null and exception rules apply.
	 */
	public NSDictionary dumpOfflinePhraseListByFragment(int cx_idx, Boolean left_join, String fragment, Boolean sort_by_label) {
		String par_link = " ";
		if (cx_idx > 0) {
			par_link = String.format("clink.c_idx='%d' and", cx_idx);
		}

		String global_join = " ";
		if (left_join == true) {
			global_join = "left ";
		}

		String sort_param = "clink.cl_sort asc";
		if ( sort_by_label==true ) {
			sort_param = "phraselist.label COLLATE NOCASE ASC";
		}

		String SQL;
		String[] args;
		if (fragment != null && fragment.length() > 0) {
			SQL = String
					.format("SELECT * from phraselist join usbkey on usbkey.ho='1' and  phraselist.usb_oi_pidx=usbkey.oi_pidx %s join clink on %s clink.p_idx=phraselist.lidx where phraselist.offline='1' and (phraselist.label like ? OR phraselist.p1 like ?) group by phraselist.p5, usbkey.sno order by %s;",
							global_join, par_link, sort_param);
			args = new String[]{"%" + fragment + "%", "%" + fragment + "%"};
		} else {
			SQL = String
					.format("SELECT * from phraselist join usbkey on usbkey.ho='1' and  phraselist.usb_oi_pidx=usbkey.oi_pidx %s join clink on %s clink.p_idx=phraselist.lidx where phraselist.offline='1' group by phraselist.p5, usbkey.sno order by %s;",
							global_join,par_link,sort_param);
			args = null;
		}

		SQLiteDatabase rdb = this.getReadableDatabase();
		Cursor c = rdb.rawQuery(SQL, args);

		StringBuilder sb = new StringBuilder();
		sb.append("<root>");
		dumpSQLResult(c, sb, 0);
		sb.append("</root>");
		rdb.close();

		NSDictionary dict_obj = DB.makeComplexDictionary(sb.toString());

		NSDictionary par_data = (NSDictionary) dict_obj
				.objectForKey("root");
		return par_data;
	}

	/**
	 * Unlike dumpPhraseListByFragment, there is no usb key filter and no grouping. Every
	 * offline-key phrase is returned once per row produced by the joins.
	 */
	public NSDictionary dumpAllOfflineUSBKeyPhraseListByFragment(int cx_idx, String fragment) {
		StringBuilder plist_sb = new StringBuilder("<root>");

		NSDictionary par_data = null;

		try {
			String SQL;
			String[] args;

			if (fragment != null && fragment.length() > 0) {
				SQL = String
						.format("SELECT * from phraselist join usbkey on usbkey.ho='1' and  phraselist.usb_oi_pidx=usbkey.oi_pidx left join clink on clink.c_idx='%d' and clink.p_idx=phraselist.lidx where (phraselist.label like ? OR phraselist.p1 like ?) order by phraselist.label COLLATE NOCASE ASC;",
								cx_idx);
				args = new String[]{"%" + fragment + "%", "%" + fragment + "%"};
			} else {
				SQL = String
						.format("SELECT * from phraselist join usbkey on usbkey.ho='1' and  phraselist.usb_oi_pidx=usbkey.oi_pidx left join clink on clink.c_idx='%d' and clink.p_idx=phraselist.lidx order by phraselist.label COLLATE NOCASE ASC;",
								cx_idx);
				args = null;
			}

			SQLiteDatabase rdb = this.getReadableDatabase();
			Cursor c = rdb.rawQuery(SQL, args);
			if (c != null) {
				int xx = 0;
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					plist_sb.append(String.format("<PHRASE_%d>",xx));

					String[] col = c.getColumnNames();

					for (int j = 0; j < col.length; j++) {
						String key = col[j];
						String val = c.getString(j);
						// Null values are skipped here, so a row's dictionary lacks the keys of
						// null columns, including unlinked clink columns.
						if (key != null && val != null) {
							plist_sb.append(String.format("<%s>%s</%s>", key,
									val, key));
						}
					}
					plist_sb.append(String.format("</PHRASE_%d>",xx));
					xx += 1;
				}
			}
			c.close();
			rdb.close();

			par_data = DB.makeComplexDictionary(plist_sb.append("</root>").toString());
			par_data = (NSDictionary)par_data.objectForKey("root");

		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL,"DB-Exception in dumpAllOfflineUSBKeyPhraseListByFragment with fragment: " + e.getMessage() + " / " + e.toString()    );
			}
		}

		return par_data;
	}

	/**
	 * Rows are not wrapped in PHRASE_n elements, so the columns go directly under root. This
	 * assumes lidx selects at most one row. An empty result gives an empty root.
	 */
	public NSDictionary dumpPhraseListByFragment_by_lidx(String usb_pidx, int cx_idx,
												 int lidx) {
		StringBuilder plist_sb = new StringBuilder("<root>");

		NSDictionary par_data = null;

		try {
			String SQL;
				SQL = String
						.format("SELECT * from phraselist left join clink on clink.c_idx='%d' and clink.p_idx=phraselist.lidx where usb_oi_pidx=? and phraselist.lidx='%d' order by phraselist.label COLLATE NOCASE ASC;",
								cx_idx, lidx);

			SQLiteDatabase rdb = this.getReadableDatabase();
			Cursor c = rdb.rawQuery(SQL, new String[]{String.valueOf(usb_pidx)});
			if (c != null) {
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					String[] col = c.getColumnNames();

					for (int j = 0; j < col.length; j++) {
						String key = col[j];
						String val = c.getString(j);
						// Null columns are omitted, so callers must handle missing keys.
						if (key != null && val != null) {
							plist_sb.append(String.format("<%s>%s</%s>", key,
									val, key));
						}
					}
				}
			}
			c.close();
			rdb.close();

			par_data = DB.makeComplexDictionary(plist_sb.append("</root>").toString());
			par_data = (NSDictionary)par_data.objectForKey("root");

		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL,"DB-Exception in dumpPhraseListByFragment_by_lidx: " + e.getMessage() + " / " + e.toString()    );
			}
		}

		return par_data;
	}

	/**
	 * The key match is in WHERE rather than in the usbkey join. The result is still limited to
	 * phrases whose key has ho='1'.
	 */
	public NSDictionary dumpOfflinePhraseListByFragment_by_lidx(int cx_idx,int lidx) {
		StringBuilder plist_sb = new StringBuilder("<root>");

		NSDictionary par_data = null;

		try {
			String SQL;
			SQL = String
					.format("SELECT * from phraselist join usbkey on usbkey.ho='1' left join clink on clink.c_idx='%d' and clink.p_idx=phraselist.lidx where phraselist.offline='1' and phraselist.usb_oi_pidx=usbkey.oi_pidx and phraselist.lidx='%d' order by phraselist.label COLLATE NOCASE ASC;",
							cx_idx, lidx);

			SQLiteDatabase rdb = this.getReadableDatabase();
			Cursor c = rdb.rawQuery(SQL, null);
			if (c != null) {
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					String[] col = c.getColumnNames();

					for (int j = 0; j < col.length; j++) {
						String key = col[j];
						String val = c.getString(j);
						if (key != null) {
							// Unlike the online by-lidx variant, null values are kept as empty
							// strings here.
							if (val==null) {
								val = "";
							}

							plist_sb.append(String.format("<%s>%s</%s>", key,
									val, key));
						}
					}
				}
			}
			c.close();
			rdb.close();

			par_data = DB.makeComplexDictionary(plist_sb.append("</root>").toString());
			par_data = (NSDictionary)par_data.objectForKey("root");

		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL,"DB-Exception in dumpOfflinePhraseListByFragment_by_lidx: " + e.getMessage() + " / " + e.toString()    );
			}
		}

		return par_data;
	}

	/**
	 * Returns the labels of every category linked to p_idx, joined with ", " in category.sort
	 * order. For example, "Work, Home". With no links, or on error, it returns "".
	 */
	public String categoryPrevViewList(int p_idx) {
		String rest_str = "";
		// The translation is read once, before the loop, and reused for each matching row.
		String cat_fav_lang = getTransdata("_CAT_FAVORITE_",null);
		try {
			String SQL = String
					.format("SELECT category.label as lnx from category join clink on clink.c_idx=category.lidx where clink.p_idx='%d' order by category.sort asc;",
							p_idx);
			SQLiteDatabase rdb = this.getReadableDatabase();
			Cursor c = rdb.rawQuery(SQL, null);

			if (c != null) {
				int idx = 0;
				for(boolean xx = c.moveToFirst(); xx; xx=c.moveToNext()){

					// A separator goes before every label except the first, so no trailing comma
					// is left.
					if (idx > 0) {
						rest_str += ", ";
					}

					String vx = c.getString(0);

					// the favorite category is stored under a key and shown translated
					if (vx.equals("_CAT_FAVORITE_")) {
						rest_str += cat_fav_lang;
					} else {
						rest_str += vx;
					}

					idx += 1;
				}
			}
			c.close();
			rdb.close();

		} catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL,"DB-Exception in categoryPrevViewList with fragment: " + e.getMessage()+" / "+e.toString());
			}
		}

		return rest_str;
	}

	/**
	 * Dumps the rows of category 2, each wrapped in CLINK_n. On error the string may lack the
	 * closing </root>.
	 */
	public String dumpTest() {
		StringBuilder test_sb = new StringBuilder("<root>");
		try {
			SQLiteDatabase rdb = this.getReadableDatabase();
			Cursor c = rdb.rawQuery(String.format("SELECT * from clink join phraselist on phraselist.lidx=clink.p_idx and phraselist.usb_oi_pidx=usbkey.oi_pidx join usbkey on usbkey.oi_pidx=phraselist.usb_oi_pidx where c_idx='%d' order by phraselist.label COLLATE NOCASE ASC;", 2), null);

			if (c != null) {
				int xx = 0;
				for(boolean xxx = c.moveToFirst() ; xxx; xxx=c.moveToNext()) {
					test_sb.append(String.format("<CLINK_%d>", xx));

					String[] col = c.getColumnNames();

					for (int j = 0; j < col.length; j++) {
						String key = col[j];
						String val = c.getString(j);
						if (key != null && val != null) {
							test_sb.append(String.format("<%s>%s</%s>", key,
									val, key));
						}
					}
					test_sb.append(String.format("</CLINK_%d>", xx));
					xx += 1;
				}
			}
			c.close();
			rdb.close();
			test_sb.append("</root>");
		}  catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL,"DB-Exception in dumpTest: " + e.getMessage()+" / "+e.toString());
			}
		}

		return test_sb.toString();
	}

	/**
	 * Each row is wrapped in <table_name_i>, and null values become empty elements. On an
	 * exception the result has no closing </root>.
	 */
	public String dumpTable(String table_name) {
		StringBuilder list_sb = new StringBuilder("<root>");
		try {
			// The table name is formatted into the statement, so it must be a known table name.
			String SQL = String.format("SELECT *from '%s';",table_name);

			SQLiteDatabase rdb = this.getReadableDatabase();
			Cursor c = rdb.rawQuery(SQL,null);

			int i = 0;
			if (c != null) {
				for(boolean xxx=c.moveToFirst(); xxx; xxx=c.moveToNext()) {
					list_sb.append(String.format("<%s_%d>", table_name,i));
					String[] col = c.getColumnNames();
					for (int j=0;j<col.length;j++) {
						String key = col[j];
						String val = c.getString(j);

						if (val==null) { val=""; }
						list_sb.append(String.format("<%s>%s</%s>",key,val,key));

					}
					list_sb.append(String.format("</%s_%d>",table_name,i));
					i += 1;
				}
			}

			c.close();
			rdb.close();
			list_sb.append("</root>");
		}  catch (Exception e) {
			if (DBGEN) {
				Log.d(DBGLEVEL,"DB-Exception in dumpTable: " + e.getMessage()+" / "+e.toString());
			}
		}

		return list_sb.toString();
	}
}
