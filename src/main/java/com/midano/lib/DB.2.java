package com.midano.lib;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import java.util.Locale;

public class DB extends SQLiteOpenHelper {

	public static boolean DBGEN = false;
	public static String DBGLEVEL = "PLNK_DEBUG";
	
	/**
	 * BLOCKEDLIST PRIMARY HANDLER
	 * 
	 */
	
	public void dbBlockedListReset()
	{
		try
		{
			SQLiteDatabase db = getWritableDatabase();		
    		db.execSQL("DROP TABLE IF EXISTS blockedlist;");
    		db.execSQL("DROP INDEX IF EXISTS blockedlist_idx01;");
    		String createDB_blockedlist_table = "CREATE TABLE IF NOT EXISTS blockedlist ( data\tTEXT NOT NULL, type\tINTEGER DEFAULT '0', PRIMARY KEY(type,data));";
    		db.execSQL(createDB_blockedlist_table);
    		String createDB_blockedlist_idx01 = "CREATE INDEX blockedlist_idx01 ON blockedlist(type,data);";
    		db.execSQL(createDB_blockedlist_idx01);    		
		}
		catch (Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception: dbBlockedListReset: " + e.getMessage() + " / " + e.toString());
	    	}
		}
	}
	
	public void setBlockedItem(String data, int type)
	{
		try
		{
			SQLiteDatabase db = getWritableDatabase();		
    		db.execSQL("INSERT OR REPLACE INTO blockedlist (data, type) VALUES (?,?);", new Object[] { data, type });
    		db.close();
		}
		catch (Exception e) {
	    	if (DBGEN) {
	    		Log.d(DBGLEVEL, "(1)DB-Exception on setBlockedItem: " + e.getMessage() + " / " + e.toString());
	    	}
	    }
	}
	
	public boolean isBlockedItem(String data, int type)
	{
		try
		{
			if( data!=null && data.length() > 0 )
			{
				SQLiteDatabase db = this.getReadableDatabase();
				Cursor cursor = db.rawQuery( "SELECT data from blockedlist where data=? and type=?;", new String[] { data, String.valueOf(type) });
	    		if (cursor != null && cursor.moveToFirst()) {
	    			cursor.getColumnNames();    		
	    	        String get_data = cursor.getString(0);
	    	        if( get_data != null ) {
	    	        	cursor.close();
	    			    db.close();
	    	            return true;
	    	        }
	    		}
	    		cursor.close();			
	    		db.close();
			}
		}
		catch (Exception e) {
	    	if (DBGEN) {
	    		Log.d(DBGLEVEL, "(1)DB-Exception on isBlockedItem: " + e.getMessage() + " / " + e.toString());
	    	}
	    }
		return false;
	}
	
	public boolean deleteBlockedItem(String data, int type)
	{
		try
		{
			SQLiteDatabase db = getWritableDatabase();		
    		db.execSQL("DELETE from blockedlist where data=? and type=?;", new Object[] { data, type });
    		db.close();
		}
		catch (Exception e) {
	    	if (DBGEN) {
	    		Log.d(DBGLEVEL, "(1)DB-Exception on deleteBlockedItem: " + e.getMessage() + " / " + e.toString());
	    	}
	    }
		return false;
	}
	
	public int countBlockedItem()
	{
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( String.format("SELECT COUNT(data) as cx from blockedlist;"), null);
    		if (cursor != null && cursor.moveToFirst()) {
    			cursor.getColumnNames();    		
    	        String get_data = cursor.getString(0);
    	        if( get_data != null ) {
    	        	cursor.close();
    			    db.close();
    	            return Integer.valueOf(get_data);
    	        }
    		}
    		cursor.close();			
    		db.close();
		}
		catch (Exception e) {
	    	if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception countBlockedItem: " + e.getMessage() + " / " + e.toString());
	    	}
	    }
		return 0;
	}
	
	public NSDictionary dumpBlockedItem()
	{
		NSDictionary tDic = null;
		StringBuilder sb = new StringBuilder();
    	sb.append("<root>");
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( String.format("SELECT * from blockedlist;"), null);
    		if (cursor != null ) {
    			int cx = 0;
    			boolean check = cursor.moveToFirst();
    			while (check) {
    				sb.append( String.format("<ITEM_%d>", cx) );
					String[] terminals = cursor.getColumnNames();
					for(int i=0;i<terminals.length; i++){    		
						String key = terminals[i];
						String val = cursor.getString(i);
						if( key != null && val != null )
							sb.append( String.format("<%s>%s</%s>", key, val, key ) );
					}
					sb.append( String.format("</ITEM_%d>", cx) );
					cx++;
    				check = cursor.moveToNext();
    			}
    		}
    		cursor.close();			
    		db.close();
    		
    		sb.append("</root>");
        	tDic = makeComplexDictionary( sb.toString() );
    		tDic = (NSDictionary) tDic.objectForKey("root");	
		}
		catch (Exception e) {
	    	if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception dumpBlockedItem: " + e.getMessage() + " / " + e.toString());
	    	}
	    }
		return tDic;
	}

	
	/**
	 * 
	 * PHRASE LIST PRIMARY HANDLER
	 * 
	 */
	
	private String currentLng = null;
	
	private String sysLng() {
		Locale l = Locale.getDefault();
		if( l.getDisplayLanguage().equals("Deutsch") )
			return "DE";
		else
			return "EN";
	}
	
	public String GETLNG() {
		if( currentLng ==  null )
			currentLng = getBlockdata("USER_LNG", sysLng());
		return currentLng;
	}
	
	public void SET_NEW_LNG() {
		currentLng = getBlockdata("USER_LNG", sysLng());
	}
	
	public String removeAllNonPrintable( String s ) {
		
		s = s.replaceAll("\u0001", "");
		s = s.replaceAll("\u0002", "");
		s = s.replaceAll("\u0003", "");
		s = s.replaceAll("\u0004", "");
		s = s.replaceAll("\u0005", "");
		s = s.replaceAll("\u0006", "");
		s = s.replaceAll("\u0007", "");
		s = s.replaceAll("\u0008", "");
		s = s.replaceAll("\u0009", "");
		s = s.replaceAll("\n", "");
		s = s.replaceAll("\u000B", "");
		s = s.replaceAll("\u000C", "");
		s = s.replaceAll("\r", "");
		s = s.replaceAll("\u000E", "");
		s = s.replaceAll("\u000F", "");
		s = s.replaceAll("\u0010", "");
		s = s.replaceAll("\u0011", "");
		s = s.replaceAll("\u0012", "");
		s = s.replaceAll("\u0013", "");
		s = s.replaceAll("\u0014", "");
		s = s.replaceAll("\u0015", "");
		s = s.replaceAll("\u0016", "");
		s = s.replaceAll("\u0017", "");
		s = s.replaceAll("\u0018", "");
		s = s.replaceAll("\u0019", "");
		s = s.replaceAll("\u001A", "");
		s = s.replaceAll("\u001B", "");
		s = s.replaceAll("\u001C", "");
		s = s.replaceAll("\u001D", "");
		s = s.replaceAll("\u001E", "");
		s = s.replaceAll("\u001F", "");
		s = s.replaceAll(" ", "");  
		return s;
	}
	
	public boolean usePhraseOffline_ByLidx(int lidx) {
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( "SELECT offline from phraselist where lidx=?;", new String[] { String.valueOf(lidx) });
    		if (cursor != null && cursor.moveToFirst()) {
    			cursor.getColumnNames();    		
    	        int res = cursor.getInt(0);
    	        cursor.close();
    	        db.close();
    	        return (res==0)?false:true;
    		}
    		cursor.close();			
    		db.close();
		}
		catch (Exception e) {
	    	if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception usePhraseOffline_ByLidx: " + e.getMessage() + " / " + e.toString());
	    	}
	    }
		return false;
	}
	
	public void update_phrase_offline(int lidx, int offline)
	{
		String sql = "UPDATE phraselist set offline=? where lidx=?;";
		SQLiteDatabase db = this.getWritableDatabase();
    	db.execSQL(sql, new Object[] { offline, lidx });
    	db.close();
	}
	
	public void set_all_phrase_offline_state( String usb_oi_pidx, Boolean state ) {
		String sql;
		if( state ) {
			sql = "UPDATE phraselist set offline='1' where usb_oi_pidx=?;";
		}
		else {
			sql = "UPDATE phraselist set offline='0' where usb_oi_pidx=?;";
		}
		SQLiteDatabase db = this.getWritableDatabase();
    	db.execSQL(sql, new Object[] { usb_oi_pidx });
    	db.close();
	}
	
	public String getPhraseUUIDByLidx(String lidx) {
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( "SELECT p5 from phraselist where lidx=?;", new String[] { lidx });
	    	if (cursor != null && cursor.moveToFirst()) {
	    		cursor.getColumnNames();    		
	    	    String uuid = cursor.getString(0);
	    	    if( uuid != null ) {
	    	    	cursor.close();
	    			db.close();
	    	    	return uuid;
	    	    }
	    	}
	    	cursor.close();			
	    	db.close();
		}
		catch (Exception e) {
	    	if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception getPhraseUUIDByLidx: " + e.getMessage() + " / " + e.toString());
	    	}
	    }
		return null;
	}
	
	public String getPhraseUSB_OI_PIDX_By_Lidx(String lidx) {
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( "SELECT usb_oi_pidx from phraselist where lidx=?;", new String[] { lidx });
	    	if (cursor != null && cursor.moveToFirst()) {
	    		cursor.getColumnNames();    		
	    	    String usb_oi_pidx = cursor.getString(0);
	    	    if( usb_oi_pidx != null ) {
	    	    	cursor.close();
	    			db.close();
	    	    	return usb_oi_pidx;
	    	    }
	    	}
	    	cursor.close();			
	    	db.close();
		}
		catch (Exception e) {
	    	if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception getPhraseUSB_OI_PIDX_By_Lidx: " + e.getMessage() + " / " + e.toString());
	    	}
	    }
		return null;
	}
	
	public String getPhraseItemByLidx(String lidx, String field) {
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( String.format("SELECT %s from phraselist where lidx=?;", field), new String[] { lidx });
	    	if (cursor != null && cursor.moveToFirst()) {
	    		cursor.getColumnNames();    		
	    	    String d = cursor.getString(0);
	    	    if( d != null ) {
	    	    	cursor.close();
	    			db.close();
	    	    	return d;
	    	    }
	    	}
	    	cursor.close();			
	    	db.close();
		}
		catch (Exception e) {
	    	if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception getPhraseItemByLidx: " + e.getMessage() + " / " + e.toString());
	    	}
	    }
		return null;
	}
	
	public String getPhraseLidxByUUID( String uuid, String usb_oi_pidx ) {
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( "SELECT lidx from phraselist where p5=? and usb_oi_pidx=?;", new String[] { uuid, usb_oi_pidx });
	    	if (cursor != null && cursor.moveToFirst()) {
	    		cursor.getColumnNames();    		
	    	    String lidx = cursor.getString(0);
	    	    if( lidx != null ) {
	    	    	cursor.close();
	    			db.close();
	    	    	return lidx;
	    	    }
	    	}
	    	cursor.close();			
	    	db.close();
		}
		catch (Exception e) {
	    	if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception getPhraseLidxByUUID: " + e.getMessage() + " / " + e.toString());
	    	}
	    }
		return null;
	}
	
	public String getOrMakePhraseLidxByUUID( AESPlnk plnk, String uuid, String usb_oi_pidx, String label ) {
		String lidx = getPhraseLidxByUUID( uuid, usb_oi_pidx);
		if( label == null )
			label = "";
		if( lidx == null ) {
			initWithEmptyPhrase( plnk, usb_oi_pidx, uuid, label, -1);
			lidx = getPhraseLidxByUUID( uuid, usb_oi_pidx );
		}
		return lidx;
	}
	
	public void clonePhraseOnLidx( Context cxt, AESPlnk plnk, String lidx, int position ) {
		
		String origLabel = getPhraseItemByLidx(lidx, "label");
		String origUuid = getPhraseUSB_OI_PIDX_By_Lidx(lidx);
		String origPlainChain = read_usb_sno_by_oi_pidx(origUuid);
		
		if(origLabel==null||origPlainChain==null||origLabel.length()==0)
			return;
		String newLabel = origLabel + " (+)";
		DDXMLElement p4 = PhraseX.makeP4FromB64String(getPhraseItemByLidx(lidx, "p4") );
		
		if( p4 != null ) {
			boolean is_use_offline = usePhraseOffline_ByLidx( Integer.valueOf(lidx) );
			PhraseX.setSyncActive(p4,false);
			PhraseX.setOrigOiPidx(p4,"0");
			PhraseX.setChangeDateTs(p4,"0");
			PhraseX.setChangeDateFt(p4,"0");	
			initWithEmptyPhrase( plnk, origUuid, null, newLabel, position);
			String clone_lidx = String.format("%d",lastNewPhraseListLidx());
			PhraseX.saveP4ByLidx( p4, Integer.valueOf(clone_lidx) );
			if( is_use_offline ) {
				update_phrase_offline(Integer.valueOf(clone_lidx), 1);
			}
		}
	}
	
	
	/**
	 * 
	 * USBKEY PRIMARY HANDLER
	 * 
	 */
	
	public void updateUSBKeyData(NSDictionary uThisUsbAccessDic) {
		try
		{
			String oi_pidx   = ((NSDictionary)uThisUsbAccessDic.objectForKey("oi_pidx")).objectForKey("_value_").toString().toUpperCase();
			String mode	     = ((NSDictionary)uThisUsbAccessDic.objectForKey("mode")).objectForKey("_value_").toString().toUpperCase();
    		String sno       = ((NSDictionary)uThisUsbAccessDic.objectForKey("sno")).objectForKey("_value_").toString().toUpperCase();
    		String ltc	     = ((NSDictionary)uThisUsbAccessDic.objectForKey("ltc")).objectForKey("_value_").toString().toUpperCase();
    		String qrc	     = ((NSDictionary)uThisUsbAccessDic.objectForKey("qrc")).objectForKey("_value_").toString().toUpperCase();
    		String tkn	     = ((NSDictionary)uThisUsbAccessDic.objectForKey("tkn")).objectForKey("_value_").toString().toUpperCase();
    		
    		NSObject dpriv = ((NSDictionary)uThisUsbAccessDic.objectForKey("dpriv")).objectForKey("_value_");
    		NSObject upubl = ((NSDictionary)uThisUsbAccessDic.objectForKey("upubl")).objectForKey("_value_");
    		String sql = "";
    		Object[] args;
    		if( dpriv != null && upubl != null ) {
    		    sql = "INSERT OR REPLACE INTO usbkey (oi_pidx, mode, sno, ltc, qrc, tkn, eccPrivDev, eccPublUsb) VALUES (?, ?, ?, ?, ?, ?, ?, ? );";
    		    args = new Object[] { oi_pidx, mode, sno, ltc, qrc, tkn, dpriv.toString().toUpperCase(), upubl.toString().toUpperCase() };
    		}else {
    			sql = "INSERT OR REPLACE INTO usbkey (oi_pidx, mode, sno, ltc, qrc, tkn ) VALUES (?, ?, ?, ?, ?, ? );";
    			args = new Object[] { oi_pidx, mode, sno, ltc, qrc, tkn };
    		}
    		SQLiteDatabase db = this.getWritableDatabase();
    		db.execSQL(sql, args);
    		db.close();	
		}
		catch(Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception in updateUSBKeyData: " + e.getMessage() + " / " + e.toString());
	    	}
		}
	}
    
	public void update_myname(String usb_oi_pidx, String myname) {
		try
		{
    		String sql = "UPDATE usbkey set myname=? where oi_pidx=?;";
    		SQLiteDatabase db = this.getWritableDatabase();
    		db.execSQL(sql, new Object[] { myname, usb_oi_pidx });
    		db.close();				
		}
		catch(Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception in update_myname: " + e.getMessage() + " / " + e.toString());
	    	}
		}
	}
		
	
	public void update_usb_skey_4_usb_oi_pidx(String usb_oi_pidx, String hlocal_usb) {
		try
		{
    		String sql = "UPDATE usbkey set skey=? where oi_pidx=?;";
    		SQLiteDatabase db = this.getWritableDatabase();
    		db.execSQL(sql, new Object[] { hlocal_usb, usb_oi_pidx });
    		db.close();				
		}
		catch(Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception in update_usb_skey_4_usb_sno: " + e.getMessage() + " / " + e.toString());
	    	}
		}
	}
	
	public boolean update_usb_okey_4_usb_oi_pidx(String usb_oi_pidx, String hlocal_usb) {
		try
		{
    		String sql = "UPDATE usbkey set okey=? where oi_pidx=?;";
    		SQLiteDatabase db = this.getWritableDatabase();
    		db.execSQL(sql, new Object[] { hlocal_usb, usb_oi_pidx });
    		db.close();				
		}
		catch(Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception in update_usb_skey_4_usb_sno: " + e.getMessage() + " / " + e.toString());
	    	}
			return false;
		}
		return true;
	}
	
	public boolean update_usb_mkey_4_usb_oi_pidx(String usb_oi_pidx, String hlocal_usb) {
		try
		{
    		String sql = "UPDATE usbkey set mkey=? where oi_pidx=?;";
    		SQLiteDatabase db = this.getWritableDatabase();
    		db.execSQL(sql, new Object[] { hlocal_usb, usb_oi_pidx });
    		db.close();				
		}
		catch(Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception in update_usb_skey_4_usb_sno: " + e.getMessage() + " / " + e.toString());
	    	}
			return false;
		}
		return true;
	}
	
	public void update_usb_skey_4_usb_sno(String usb_sno, String hlocal_usb) {
		try
		{
    		String sql = "UPDATE usbkey set skey=? where sno=?;";
    		SQLiteDatabase db = this.getWritableDatabase();
    		db.execSQL(sql, new Object[] { hlocal_usb, usb_sno });
    		db.close();				
		}
		catch(Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception in update_usb_skey_4_usb_sno: " + e.getMessage() + " / " + e.toString());
	    	}
		}
	}
	
	public String read_usb_skey_4_usb_sno(String usb_sno) {
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( "SELECT skey from usbkey where sno=?;", new String[] { usb_sno });
    		if (cursor != null && cursor.moveToFirst()) {    		
    	        String skey = cursor.getString(0);
    	        cursor.close();
    			db.close();
    	        return skey;
    		}
    		cursor.close();
			db.close();
		}
		catch(Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception read_usb_skey_4_usb_sno: " + e.getMessage() + " / " + e.toString());
	    	}
		}
		return null;
	}
	
	public String read_usb_skey_4_usb_oi_pidx(String usb_oi_pidx) {
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( "SELECT skey from usbkey where oi_pidx=?;", new String[] { usb_oi_pidx });
    		if (cursor != null && cursor.moveToFirst()) {    		
    	        String skey = cursor.getString(0);
    	        cursor.close();
    			db.close();
    	        return skey;
    		}
    		cursor.close();
			db.close();
		}
		catch(Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception read_usb_skey_4_usb_sno: " + e.getMessage() + " / " + e.toString());
	    	}
		}
		return null;
	}
	
	private String read_usb_okey_4_usb_oi_pidx(String usb_oi_pidx) {
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( "SELECT okey from usbkey where oi_pidx=?;", new String[] { usb_oi_pidx });
    		if (cursor != null && cursor.moveToFirst()) {    		
    	        String okey = cursor.getString(0);
    	        cursor.close();
    			db.close();
    	        return okey;
    		}
    		cursor.close();
			db.close();
		}
		catch(Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception read_usb_okey_4_usb_oi_pidx: " + e.getMessage() + " / " + e.toString());
	    	}
		}
		return null;
	}
	
	private String read_usb_mkey_4_usb_oi_pidx(String usb_oi_pidx) {
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery( "SELECT mkey from usbkey where oi_pidx=?;", new String[] { usb_oi_pidx });
    		if (cursor != null && cursor.moveToFirst()) {    		
    	        String mkey = cursor.getString(0);
    	        cursor.close();
    			db.close();
    	        return mkey;
    		}
    		cursor.close();
			db.close();
		}
		catch(Exception e)
		{
			if (DBGEN) {
	    		Log.d(DBGLEVEL, "DB-Exception read_usb_mkey_4_usb_oi_pidx: " + e.getMessage() + " / " + e.toString());
	    	}
		}
		return null;
	}

}
