package com.midano.lib;

import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.ParcelUuid;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DB extends SQLiteOpenHelper
{
	public static String DEVEL_LTC 						= "23792BDB-AE3E-462E-8553-F52218EB54F6";

	public static boolean DBGEN;
	public static String DBGLEVEL		= "PLNK_DEBUG";
	// when set, scans only for the development anchor
	public static boolean TEST_VERGIN	= false;

	private Context context = null;

	/**
	 * Returns the first matching oi_pidx, or null when there is no row, the value is NULL, or the
	 * query fails.
	 */
	public String read_oi_pidx_by_ltc(String ltc)
	{
		try
		{
			SQLiteDatabase sqldb = this.getReadableDatabase();
			String rowOI_PIDX = "SELECT oi_pidx from usbkey where ltc=?;";
			Cursor opidxCursor = sqldb.rawQuery(rowOI_PIDX, new String[] { ltc });
			if(opidxCursor != null)
			{
				if(opidxCursor.moveToFirst())
				{
					opidxCursor.getColumnNames();
					String pidx 	= opidxCursor.getString(0);
					if (pidx != null)
					{
						opidxCursor.close();
						sqldb.close();
						return pidx;
					}
				}
			}
			opidxCursor.close();
			sqldb.close();
		}
		catch (Exception e) {
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception read_tkn_by_ltc: " + e.getMessage() + " / " + e.toString());
		}
		return null;
	}

	/**
	 * Same lookup pattern, giving the sno for an oi_pidx, or null.
	 */
	public String read_usb_sno_by_oi_pidx(String oi_pidx)
	{
		try
		{
			SQLiteDatabase sqldb = this.getReadableDatabase();
			String rowOI_PIDX = "SELECT sno from usbkey where oi_pidx=?;";
			Cursor opidxCursor = sqldb.rawQuery(rowOI_PIDX, new String[] { oi_pidx });
			if(opidxCursor != null)
			{
				if(opidxCursor.moveToFirst())
				{
					opidxCursor.getColumnNames();
					String pidx 	= opidxCursor.getString(0);
					if (pidx != null)
					{
						opidxCursor.close();
						sqldb.close();
						return pidx;
					}
				}
			}
			opidxCursor.close();
			sqldb.close();
		}
		catch (Exception e) {
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception read_tkn_by_ltc: " + e.getMessage() + " / " + e.toString());
		}
		return null;
	}

	/**
	 * Returns the stored bank_0 text for the key, or null if it is absent or unreadable.
	 */
	public String read_bank_0(String oi_pidx)
	{
		try
		{
			SQLiteDatabase sqldb = this.getReadableDatabase();
			String rowBank_0 = "SELECT bank_0 from usbkey where oi_pidx=?;";
			Cursor bank0Cursor = sqldb.rawQuery(rowBank_0, new String[] { oi_pidx });
			if(bank0Cursor != null)
			{
				if(bank0Cursor.moveToFirst())
				{
					bank0Cursor.getColumnNames();
					String bank0val 	= bank0Cursor.getString(0);
					if (bank0val != null)
					{
						bank0Cursor.close();
						sqldb.close();
						return bank0val;
					}
				}
			}
			bank0Cursor.close();
			sqldb.close();
		}
		catch (Exception e) {
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception read_bank_0: " + e.getMessage() + " / " + e.toString());
		}
		return null;
	}

	/**
	 * An unknown oi_pidx updates no rows and raises no error, so nothing tells the caller the
	 * write did not happen.
	 */
	public void update_usb_bank_0(String oi_pidx, String bank_data)
	{
		try
		{
			String update_query = "UPDATE usbkey set bank_0=? where oi_pidx=?;";
			SQLiteDatabase sqldb = this.getWritableDatabase();
			sqldb.execSQL(update_query, new Object[] { bank_data, oi_pidx });
			sqldb.close();
		}
		catch (Exception e) {
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception in update_usb_bank_0: " + e.getMessage() + " / " + e.toString());
		}
	}

	/**
	 * Builds BLE scan filters keyed by service UUID, taken from usbkey rows with mode 2. With an
	 * ltc, only that one row is matched. Without one, igno decides whether rows flagged ign='0'
	 * are the only ones kept. An empty list comes back when nothing matches or the query fails.
	 */
	public List<ScanFilter> getScanListFilter(String ltc, boolean igno)
	{
		List<ScanFilter> filtlist = new ArrayList<>();
		
		// The test flag bypasses the database completely and returns a single filter for
		// DEVEL_LTC.
		if(TEST_VERGIN)
		{
			filtlist.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(DEVEL_LTC)).build());
			return filtlist;
		}

		try
		{
			SQLiteDatabase sqldb = this.getReadableDatabase();
			String queryScanList = null;
			String[] queryArgs = null;

			if(ltc != null)
			{
				queryScanList = String.format("SELECT ltc from usbkey where mode='%s' and ltc=?;", "2");
				queryArgs = new String[] { ltc };
			}
			else
			{
				if(igno)
					queryScanList = String.format("SELECT ltc from usbkey where mode='%s';", "2");
				else
					queryScanList = String.format("SELECT ltc from usbkey where ign='0' and mode='%s';", "2");
			}

			Cursor listCursor = sqldb.rawQuery(queryScanList, queryArgs);
			if(listCursor != null)
			{
				boolean read_more_data = listCursor.moveToFirst();
				while(read_more_data)
				{
					String ltc_elem = listCursor.getString(0);
					// ParcelUuid.fromString throws on any ltc that is not a UUID string. The catch
					// below then returns the filters collected up to that row, so one bad row
					// hides the rows after it.
					ScanFilter sfilt = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(ltc_elem)).build();
					filtlist.add(sfilt);
					read_more_data = listCursor.moveToNext();
				}
			}
			listCursor.close();
			sqldb.close();
		}
		catch (Exception e) {
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception getScanListFilter: " + e.getMessage() + " / " + e.toString());
		}
		return filtlist;
	}

	// returns the stored block; if missing and onCreateData is given, stores and returns it
	public String getBlockdata(String key, String onCreateData)
	{
		try {
			SQLiteDatabase sqldb = this.getReadableDatabase();
			String blockIdx = "SELECT * from blockdata where idx=?;";
			Cursor opidxCursor = sqldb.rawQuery(blockIdx, new String[] { key });
			if(opidxCursor != null)
			{
				if(opidxCursor.moveToFirst())
				{
					opidxCursor.getColumnNames();
					String param = opidxCursor.getString(1);
					if (param != null)
					{
						opidxCursor.close();
						sqldb.close();
						return param;
					}
				}
			}
			opidxCursor.close();
			sqldb.close();
		}
		catch (Exception e)
		{
			if (DBGEN)
				Log.d(DBGLEVEL, "DB-Exception on getBlockdata: " + e.getMessage() + " / " + e.toString());
		}
		if(onCreateData != null)
		{
			setBlockdata(key, onCreateData);
			return onCreateData;
		}
		return null;
	}

	/**
	 * Reads a text asset as UTF-8 and ends every line, the last one included, with a newline. It
	 * returns null on any failure.
	 */
	public static String readTXTFile(Context context, String fname)
	{
		try
		{
			InputStream is = context.getResources().getAssets().open(fname);
			StringBuilder buf = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String str = null;
			while ((str = in.readLine()) != null)
			{
				buf.append(str).append('\n');
			}
			return buf.toString();
		} catch (Exception e)
		{
			if(DBGEN)
				Log.d(DBGLEVEL,"EXCEPTION readtAssetFile: " + e.getMessage());
		}
		return null;
	}

	public static byte[] readCertDataFromFile(Context context, String fname)
	{
		try
		{
			InputStream is = context.getResources().getAssets().open(fname);
			byte[] certdata = new byte[is.available()];
			is.read(certdata);
			is.close();
			return certdata;
		} catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Builds a TLS context whose key managers come from a PKCS12 bundle. cert_data must be
	 * non-null, because the stream is built outside any try block. A failed load or factory step
	 * only logs (when DBGEN is set) and makes the method return null.
	 */
	public static SSLContext getClientCredentialFromP12(byte[] cert_data, String cert_pwd)
	{
		InputStream isbundle 		= new ByteArrayInputStream(cert_data);
		KeyStore keystore 			= null;
		SSLContext sslcontext 		= null;

		// If loading fails, keystore may still be a non-null but unloaded instance.
		// KeyManagerFactory.init then throws in the next block, so the result is null rather than
		// a context with no client key.
		try
		{
			keystore = KeyStore.getInstance("PKCS12");
			char[] certpass = cert_pwd.toCharArray();
			keystore.load(isbundle, certpass);
		}
		catch (Exception e)
		{
			if(DBGEN)
				Log.d(DBGLEVEL,"EXCEPTION KeyStore: " + e.getMessage());
		}

		try
		{
			String u = "X509";
			char[] certpass = cert_pwd.toCharArray();

			KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(u);
			kmfactory.init(keystore, certpass);
			KeyManager[] keymanager = kmfactory.getKeyManagers();
			sslcontext = SSLContext.getInstance("TLS");
			// A null TrustManager array makes the platform use its default trust managers. Only
			// the client credential is customised.
			sslcontext.init(keymanager, null, new SecureRandom());
		}
		catch (Exception e)
		{
			if(DBGEN)
				Log.d(DBGLEVEL,"EXCEPTION SSLContext: " + e.getMessage());
		}
		return sslcontext;
	}

	/**
	 * Returns null instead of throwing when the database cannot be opened for writing. The caller
	 * owns the handle it gets back.
	 */
	public SQLiteDatabase getSQLDatabase2Write()
	{
		SQLiteDatabase sqldb = null;
		try {
			sqldb = this.getWritableDatabase();
		}
		catch (Exception e){
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception on getSQLDatabase2Write " + e.getMessage() + " / " + e.toString());
		}
		return sqldb;
	}

		/**
		 * Looks in sqlite_master for the table and builds it only when absent. An existing lngdef,
		 * with its recorded versions, is left as it is.
		 */
		public void checkLngDefDataExists(Context ctx)
		{
			try {
				SQLiteDatabase sqldb = this.getReadableDatabase();
				Cursor cursor = sqldb.query("sqlite_master", new String[] { "name" }, "type='table' AND name='lngdef'", null, null, null, null);
				if( cursor != null )
				{
					if(cursor.getCount() == 0)
					{
						dbLngDefReset(ctx);
						if(DBGEN)
							Log.d(DBGLEVEL,"Table created: lngdef");
					}
				}
				cursor.close();
				sqldb.close();
			}
			catch (Exception e) {
				if(DBGEN)
					Log.d(DBGLEVEL,"DB-Exception on checkLngDefDataExists: " + e.getMessage() + " / " + e.toString());
			}
		}

	/**
	 * Drops and recreates lngdef, then refills it from the lng_def.xml asset. Every row starts
	 * with cvers 0, so all languages read as not yet loaded after a reset. Entries under _phpres
	 * that are not dictionaries are skipped.
	 */
	public void dbLngDefReset(Context ctx)
	{
		try
		{
			SQLiteDatabase sqldb = this.getWritableDatabase();

			String sql = "DROP TABLE IF EXISTS lngdef;";
			sqldb.execSQL(sql);

			sql = "CREATE TABLE IF NOT EXISTS lngdef (";
			sql += " idx	TEXT NOT NULL,";
			sql += " sort	INTEGER DEFAULT '0',";
			sql += " title	TEXT DEFAULT '***',";
			sql += " fname	TEXT DEFAULT '***',";
			sql += " cvers	INTEGER DEFAULT '0',";
			sql += " nvers	INTEGER DEFAULT '0',";
			sql += " PRIMARY KEY(idx)";
			sql += ");";
			sqldb.execSQL(sql);
			sqldb.close();

			String lngdef = readTXTFile(ctx, "lng_def.xml");
			// An unreadable or empty asset leaves the freshly created lngdef table empty.
			if(lngdef != null && lngdef.length() > 0)
			{
				NSDictionary xmldata = DB.makeComplexDictionary(new String(lngdef));
				if(xmldata != null)
				{
					NSDictionary phpres = (NSDictionary)xmldata.objectForKey("_phpres");
					if(phpres != null)
					{
						int count = phpres.count();
						String[] keys = phpres.allKeys();
						for(int ix = 0; ix < count; ix++)
						{
							NSObject oablock = phpres.objectForKey(keys[ix]);
							if(oablock != null)
							{
								Class oaclass = oablock.getClass();
								if(oaclass.equals(NSDictionary.class))
								{
									NSDictionary dictionary = (NSDictionary)oablock;

									NSDictionary titleobj	= (NSDictionary)dictionary.objectForKey("title");
									String title = getDictStringValue(titleobj, "_value_");

									NSDictionary idxobj	= (NSDictionary)dictionary.objectForKey("idx");
									String idx = getDictStringValue(idxobj, "_value_");

									NSDictionary sortobj	= (NSDictionary)dictionary.objectForKey("sort");
									String sort = getDictStringValue(sortobj, "_value_");

									NSDictionary fnameobj	= (NSDictionary)dictionary.objectForKey("fname");
									String fname = getDictStringValue(fnameobj, "_value_");

									NSDictionary nversobj	= (NSDictionary)dictionary.objectForKey("nvers");
									String nvers = getDictStringValue(nversobj, "_value_");

									// Each row is written through its own database handle and its
									// own try block. A single failing entry is logged and skipped,
									// and the rest still load. INSERT OR REPLACE keeps only the
									// last entry for a repeated idx.
									SQLiteDatabase sqldb_update = null;
									try {
										sqldb_update = this.getWritableDatabase();
										String insert_blockstring = "INSERT OR REPLACE INTO lngdef (idx, sort, title, fname, cvers, nvers) VALUES ( ?, ?, ?, ?, ?, ? );";
										sqldb_update.execSQL(insert_blockstring, new Object[] { idx, sort, title, fname, "0", nvers });
										sqldb_update.close();
									}
									catch (Exception e) {
										if(DBGEN)
											Log.d(DBGLEVEL,"DB-Exception on insert language " + e.getMessage() + " / " + e.toString());
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception on dbLngDefReset: " + e.getMessage() + " / " + e.toString());
		}
	}

	/**
	 * Serialises every lngdef row into an XML string of row_N elements, ordered by sort with the
	 * largest first, and parses it back into a dictionary. Null columns are left out of each row.
	 * The returned dictionary is the content under root, or null if building or parsing fails.
	 */
	public NSDictionary dumpLngDef()
	{
		NSDictionary retblock = null;
		try
		{
			final StringBuilder xmldata = new StringBuilder();
			xmldata.append("<root>");
			SQLiteDatabase sqldb = this.getReadableDatabase();
			String queryString = "SELECT * from lngdef order by sort desc;";
			Cursor listCursor = sqldb.rawQuery(queryString, null);
			if(listCursor != null)
			{
				boolean read_more_data = listCursor.moveToFirst();
				int rownum = 0;
				while(read_more_data)
				{
					// The rownum suffix keeps the element names distinct, so rows stay separate
					// entries in the parsed dictionary.
					xmldata.append(String.format("<row_%d>", rownum));
					String[] fldnames = listCursor.getColumnNames();
					for(int ix = 0; ix < fldnames.length; ix++)
					{
						String fld = fldnames[ix];
						String value = listCursor.getString(ix);
						if(fld != null && value != null)
							xmldata.append(String.format("<%s>%s</%s>", fld, value, fld));
					}
					xmldata.append(String.format("</row_%d>", rownum));
					read_more_data = listCursor.moveToNext();
					rownum++;
				}
			}
			listCursor.close();
			sqldb.close();
			xmldata.append("</root>");
			String xml = xmldata.toString();
			retblock = makeComplexDictionary(xml);
			retblock = (NSDictionary)retblock.objectForKey("root");
		}
		catch(Exception e)
		{
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception in dumpLngDef: " + e.getMessage() + " / " + e.toString());
		}

		return retblock;
	}



	/**
	 * Returns 0 when the row or value is missing, or when the text is not an integer. Callers
	 * therefore see "never loaded" rather than an error.
	 */
	public int getCurrentLngVersion(String idx)
	{
		try
		{
			SQLiteDatabase sqldb = getReadableDatabase();
			String fldName = "cvers";
			String queryString = String.format("SELECT %s from lngdef where idx=?;", fldName);
			Cursor tokenCursor = sqldb.rawQuery(queryString, new String[] { idx });
			if (tokenCursor != null)
			{
				if (tokenCursor.moveToFirst())
				{
					tokenCursor.getColumnNames();
					String param = tokenCursor.getString(0);
					if (param != null)
					{
						tokenCursor.close();
						sqldb.close();
						return Integer.valueOf(param);
					}
				}
			}
			tokenCursor.close();
			sqldb.close();
		} catch (Exception e)
		{
			if (DBGEN)
				Log.d(DBGLEVEL, "DB-Exception on getCurrentLngVersion for key : " + idx + " "+ e.getMessage() + " / " + e.toString());
		}
		return 0;
	}

	/**
	 * Has no effect when idx has no row. It writes the loaded version that getCurrentLngVersion
	 * reads back.
	 */
	public void setCurrentLngVersion(String idx, int value)
	{
		try
		{
			String queryString = "UPDATE lngdef set cvers=? where idx=?;";
			SQLiteDatabase sqldb = this.getWritableDatabase();
			sqldb.execSQL(queryString, new Object[] { value, idx });
			sqldb.close();
		} catch (Exception e)
		{
			if (DBGEN)
				Log.d(DBGLEVEL, "DB-Exception on setCurrentLngVersion " + e.getMessage() + " / " + e.toString());
		}
	}

	/**
	 * Records the version offered by the bundled definition. Like the setter above, it does
	 * nothing for an unknown idx.
	 */
	public void setNewLngVersion(String idx, int value)
	{
		try
		{
			String queryString = "UPDATE lngdef set nvers=? where idx=?;";
			SQLiteDatabase sqldb = this.getWritableDatabase();
			sqldb.execSQL(queryString, new Object[] { value, idx });
			sqldb.close();
		} catch (Exception e)
		{
			if (DBGEN)
				Log.d(DBGLEVEL, "DB-Exception on setNewLngVersion " + e.getMessage() + " / " + e.toString());
		}
	}

	/**
	 * Asks whether any lngdef row still has cvers 0. Boolean.valueOf gives true only for the text
	 * "true", so the "0" selected here always negates to true. The result is true exactly when
	 * such a row exists. It is false when there is no such row or on error.
	 */
	public boolean needToInitialLanguagefirst()
	{
		try
		{
			SQLiteDatabase sqldb = this.getReadableDatabase();
			String fldName = "cvers";
			String queryString = String.format("SELECT %s from lngdef where %s='%s';", fldName, fldName, "0");
			Cursor tokenCursor = sqldb.rawQuery(queryString, null);
			if (tokenCursor != null)
			{
				if (tokenCursor.moveToFirst())
				{
					String param = tokenCursor.getString(0);
					if (param != null)
					{
						tokenCursor.close();
						sqldb.close();
						return !Boolean.valueOf(param);	// is 0 then we need to initial. 0 = FALSE
					}
				}
			}
			tokenCursor.close();
			sqldb.close();
		} catch (Exception e)
		{
			if (DBGEN)
				Log.d(DBGLEVEL, "DB-Exception on needToInitialLanguagefirst: " + e.getMessage() + " / " + e.toString());
		}
		return false;
	}

	/**
	 * Compares each nvers in the bundled lng_def.xml with the stored cvers. A missing row reads as
	 * version 0, so any positive nvers counts as newer. Resetting cvers to 0 before recording
	 * nvers is what makes needToInitialLanguagefirst report true afterwards. Swapping or dropping
	 * that step would leave the new version unloaded.
	 */
	public boolean needToUpdateLanguagefirst()
	{
		boolean needsupdate = false;
		try
		{
			String lngdef = readTXTFile(context, "lng_def.xml");
			if(lngdef != null && lngdef.length() > 0)
			{
				NSDictionary xmldata = DB.makeComplexDictionary(new String(lngdef));
				if(xmldata != null)
				{
					NSDictionary phpres = (NSDictionary)xmldata.objectForKey("_phpres");
					if(phpres != null)
					{
						int count = phpres.count();
						String[] keys = phpres.allKeys();
						for(int ix = 0; ix < count; ix++)
						{
							NSObject oablock = phpres.objectForKey(keys[ix]);
							if(oablock != null)
							{
								Class oaclass = oablock.getClass();
								if(oaclass.equals(NSDictionary.class))
								{
									NSDictionary dictionary = (NSDictionary)oablock;

									NSDictionary idxobj	= (NSDictionary)dictionary.objectForKey("idx");
									String idx = getDictStringValue(idxobj, "_value_");

									NSDictionary nversobj	= (NSDictionary)dictionary.objectForKey("nvers");
									int nversval = getDictIntValue(nversobj, "_value_");

									int cvers = getCurrentLngVersion(idx);
									if(cvers < nversval)
									{
										needsupdate = true;
										setCurrentLngVersion(idx, 0);
										setNewLngVersion(idx, nversval);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception on needToUpdateLanguagefirst: " + e.getMessage() + " / " + e.toString());
		}
		return needsupdate;
	}


	/**
	 * Same check as for lngdef. kbddef and its related block data are rebuilt only when the table
	 * does not exist yet.
	 */
	public void checkKbdDefDataExists(Context ctx)
	{
		try {
			SQLiteDatabase sqldb = this.getReadableDatabase();
			Cursor cursor = sqldb.query("sqlite_master", new String[] { "name" }, "type='table' AND name='kbddef'", null, null, null, null);
			if( cursor != null )
			{
				if(cursor.getCount() == 0)
				{
					dbKbdDefReset(ctx);
					if(DBGEN)
						Log.d(DBGLEVEL,"Table created: kbddef");
				}
			}
			cursor.close();
			sqldb.close();
		}
		catch (Exception e) {
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception on checkKbdDefDataExists: " + e.getMessage() + " / " + e.toString());
		}
	}

	/**
	 * Recreates kbddef from the kbd_def.xml asset and resets every cvers to 0. It also deletes the
	 * cached keyboard blocks for the three locale keys in both naming forms.
	 */
	public void dbKbdDefReset(Context ctx)
	{
		try
		{
			SQLiteDatabase sqldb = this.getWritableDatabase();

			String sql = "DROP TABLE IF EXISTS kbddef;";
			sqldb.execSQL(sql);

			sql = "CREATE TABLE IF NOT EXISTS kbddef (";
			sql += " idx	TEXT NOT NULL,";
			sql += " sort	INTEGER DEFAULT '0',";
			sql += " title	TEXT DEFAULT '***',";
			sql += " fname	TEXT DEFAULT '***',";
			sql += " cvers	INTEGER DEFAULT '0',";
			sql += " nvers	INTEGER DEFAULT '0',";
			sql += " PRIMARY KEY(idx)";
			sql += ");";
			sqldb.execSQL(sql);
			sqldb.close();

			deleteBlockdata("de_de");
			deleteBlockdata("ch_de");
			deleteBlockdata("ch_fr");

			deleteBlockdata("kbd_de_de");
			deleteBlockdata("kbd_ch_de");
			deleteBlockdata("kbd_ch_fr");

			// The stored map name is kept but upper-cased. This is done only when a value already
			// exists; passing null avoids creating the entry.
			String current_kbd_map = getBlockdata("current_kbd_map", null);
			if(current_kbd_map != null)
				setBlockdata("current_kbd_map", current_kbd_map.toUpperCase());

			String kdbdef = readTXTFile(ctx, "kbd_def.xml");
			if(kdbdef != null && kdbdef.length() > 0)
			{
				NSDictionary xmldata = DB.makeComplexDictionary(new String(kdbdef));
				if(xmldata != null)
				{
					NSDictionary phpres = (NSDictionary)xmldata.objectForKey("_phpres");
					if(phpres != null)
					{
						int count = phpres.count();
						String[] keys = phpres.allKeys();
						for(int ix = 0; ix < count; ix++)
						{
							NSObject oablock = phpres.objectForKey(keys[ix]);
							if(oablock != null)
							{
								Class oaclass = oablock.getClass();
								if(oaclass.equals(NSDictionary.class))
								{
									NSDictionary dictionary = (NSDictionary)oablock;

									NSDictionary titleobj	= (NSDictionary)dictionary.objectForKey("title");
									String title = getDictStringValue(titleobj, "_value_");

									NSDictionary idxobj	= (NSDictionary)dictionary.objectForKey("idx");
									String idx = getDictStringValue(idxobj, "_value_");

									NSDictionary sortobj	= (NSDictionary)dictionary.objectForKey("sort");
									String sort = getDictStringValue(sortobj, "_value_");

									NSDictionary fnameobj	= (NSDictionary)dictionary.objectForKey("fname");
									String fname = getDictStringValue(fnameobj, "_value_");

									NSDictionary nversobj	= (NSDictionary)dictionary.objectForKey("nvers");
									String nvers = getDictStringValue(nversobj, "_value_");

									// Per-row handle and catch, as in dbLngDefReset, so one bad
									// definition does not stop the load. Duplicate idx values keep
									// the last entry.
									SQLiteDatabase sqldb_update = null;
									try {
										sqldb_update = this.getWritableDatabase();
										String insert_blockstring = "INSERT OR REPLACE INTO kbddef (idx, sort, title, fname, cvers, nvers) VALUES ( ?, ?, ?, ?, ?, ? );";
										sqldb_update.execSQL(insert_blockstring, new Object[] { idx, sort, title, fname, "0", nvers });
										sqldb_update.close();
									}
									catch (Exception e) {
										if(DBGEN)
											Log.d(DBGLEVEL,"DB-Exception on insert kbd-def. " + e.getMessage() + " / " + e.toString());
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			if(DBGEN)
				Log.d(DBGLEVEL,"DB-Exception on dbKbdDefReset: " + e.getMessage() + " / " + e.toString());
		}
	}
}
