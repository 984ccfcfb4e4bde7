package com.midano.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;
import java.util.ArrayList;

public class DB extends SQLiteOpenHelper {

	/**
	 * This is the tag used on every debug log line in this class. Nothing is logged unless DBGEN
	 * is true.
	 */
	public static String DBGLEVEL			=	"PLNK_DEBUG";
	public static boolean DBGEN;
	
	
	/**
	 * When set, countValidUSBKeys and read_tkn_by_ltc return fixed values and skip the database.
	 */
	public static boolean TEST_VERGIN 		= false;			
	public static String DEVEL_TLK			= "01234567-8901-2345-6789-0123456789AB";

	

	
     /**
      * Each column is cleared in its own try block with its own connection, so a failure on one
      * column is only logged and the later columns are still reset. Afterwards every row has
      * ho='0' and both okey and mkey set to '---'.
      */
     public void deaktivateAllUSBKeyOfflineModes(){
    	 
	        try {

	             String UPDATE_TASKS_TABLE = String.format("UPDATE usbkey set ho='0';"); 

	             SQLiteDatabase db = this.getWritableDatabase();
			     db.execSQL(UPDATE_TASKS_TABLE); 
			     db.close();
			     
	        } catch (Exception e) {
	        	if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in (1)deaktivateAllUSBKeyOfflineModes: " + e.getMessage() + " / " + e.toString() );
	         }  
	        
	        try {

	             String UPDATE_TASKS_TABLE = String.format("UPDATE usbkey set okey='---';"); 

	             SQLiteDatabase db = this.getWritableDatabase();
			     db.execSQL(UPDATE_TASKS_TABLE); 
			     db.close();
			     
	        } catch (Exception e) {
	        	if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in (2)deaktivateAllUSBKeyOfflineModes: " + e.getMessage() + " / " + e.toString() );
	         }  	        

	        try {

	             String UPDATE_TASKS_TABLE = String.format("UPDATE usbkey set mkey='---';"); 

	             SQLiteDatabase db = this.getWritableDatabase();
			     db.execSQL(UPDATE_TASKS_TABLE); 
			     db.close();
			     
	        } catch (Exception e) {
	        	if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in (3)deaktivateAllUSBKeyOfflineModes: " + e.getMessage() + " / " + e.toString() );
	         }             
	        
	 }
	
    /**
     * Unlike the other setters, this one has no try block, so any SQLite exception reaches the
     * caller. An oi_pidx with no row updates nothing and gives no error.
     */
    public void set_offline_mode( String oi_pidx, boolean hoflag  ){

        String UPDATE_TASKS_TABLE = "";

        if (hoflag) UPDATE_TASKS_TABLE = "UPDATE usbkey set ho='1' where oi_pidx=?;";
        else		UPDATE_TASKS_TABLE = "UPDATE usbkey set ho='0' where oi_pidx=?;";

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(UPDATE_TASKS_TABLE, new Object[] { oi_pidx });  
        db.close();
        
        
 }    
 

    /**
     * Returns false when there is no row, when the read fails, or when ho holds anything other
     * than 1. Only ho=1 gives true.
     */
    public boolean get_offline_mode( String oi_pidx){
        
        Cursor c;
        boolean hoflag = false;
        
    	try {
    		
	       SQLiteDatabase db = this.getReadableDatabase();             
	
	       String READ_USBKEY_TABLE = "SELECT ho from usbkey where oi_pidx=?;";
	       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { oi_pidx });
	       if (c != null ) {
	           if  (c.moveToFirst()) {
	       	     	// getInt on a NULL or non-numeric column yields 0 in SQLite, which lands in
	       	     	// the false branch.
	       	     	if (Integer.valueOf(c.getInt(0)) == 1 )  hoflag = true ;  // only if val = 1 FALSE otherwise
	    	     }
	       }
	       c.close();
	       db.close();	 
	       
    	} catch (Exception e) {
    		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception get_offline_mode: " + e.getMessage() + " / " + e.toString() );
    		
    	}
       
       return hoflag; 
 }      
    
        /**
         * A null hoflag throws NullPointerException on unboxing. The catch logs it and no update
         * is made.
         */
        public void set_permitKeyHash_mode( String oi_pidx, Boolean hoflag  ){

           try {

	        	   String UPDATE_TASKS_TABLE = "";        	   
	        	   if (hoflag) 	UPDATE_TASKS_TABLE = "UPDATE usbkey set permitKeyHash='1' where oi_pidx=?;";
	        	   else			UPDATE_TASKS_TABLE = "UPDATE usbkey set permitKeyHash='0' where oi_pidx=?;";

	        	   SQLiteDatabase db = this.getWritableDatabase();
	        	   db.execSQL(UPDATE_TASKS_TABLE, new Object[] { oi_pidx });  
	        	   db.close();

	    	} catch (Exception e) {
	    		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in set_permitKeyHash_mode: " + e.getMessage() + " / " + e.toString() );
    		
	    	}
 }    
    

    public boolean get_permitKeyHash_mode( String oi_pidx){

        Cursor c;
        boolean hoflag = false;

        try {

	       SQLiteDatabase db = this.getReadableDatabase();             
	
	       String READ_USBKEY_TABLE = "SELECT permitKeyHash from usbkey where oi_pidx=?;";
	       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { oi_pidx });
	       if (c != null ) {
	           if  (c.moveToFirst()) {
	       	     	if (Integer.valueOf(c.getInt(0)) == 1 )  hoflag = true ;  // only if val = 1 FALSE otherwise
	    	     }
	       }
	       c.close();
	       db.close();	 

        } catch (Exception e) {
         	if (DBGEN) Log.d(DBGLEVEL,"DB-Exception get_permitKeyHash_mode: " + e.getMessage() + " / " + e.toString() );

        }

	       return hoflag; 
    }    
    

    
    /**
     * oi_pidx is bound as its decimal string form, so it matches rows whose key text equals that
     * number, for example 42 matches '42'.
     */
    public void set_ignore_mode( int oi_pidx, boolean hoflag  ){

        try {

		  String UPDATE_TASKS_TABLE = "";        	   
		  if (hoflag) 	UPDATE_TASKS_TABLE = "UPDATE usbkey set ign='1' where oi_pidx=?;";
		  else			UPDATE_TASKS_TABLE = "UPDATE usbkey set ign='0' where oi_pidx=?;";

		  SQLiteDatabase db = this.getWritableDatabase();
		  db.execSQL(UPDATE_TASKS_TABLE, new Object[] { String.valueOf(oi_pidx) });  
		  db.close();

   	} catch (Exception e) {
   		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in set_ignore_mode: " + e.getMessage() + " / " + e.toString() );
   		
    	}
}  
    
 
    
    
   public boolean get_ignore_mode( int oi_pidx){

        Cursor c;
        boolean hoflag = false;

        try {

	       SQLiteDatabase db = this.getReadableDatabase();             
	
	       String READ_USBKEY_TABLE = "SELECT ign from usbkey where oi_pidx=?;";
	       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { String.valueOf(oi_pidx) });
	       if (c != null ) {
	           if  (c.moveToFirst()) {
	       	     	if (Integer.valueOf(c.getInt(0)) == 1 )  hoflag = true ;  // only if val = 1 FALSE otherwise
	    	     }
	       }
	       c.close();
	       db.close();	 
	       
        } catch (Exception e) {
         	if (DBGEN) Log.d(DBGLEVEL,"DB-Exception get_ignore_mode: " + e.getMessage() + " / " + e.toString() );

        }
	       
	       return hoflag; 
    }      
    
    
   /**
    * Returns the tier read back after the write, not the tier that was passed in. It returns 0
    * when no row matches oi_pidx and also when the update or the read-back throws.
    */
   public int set_usb_key_tier(String oi_pidx, int tier) {
	 	  	  	  
	  int val = 0;	  

	  try {

             String UPDATE_TASKS_TABLE = "UPDATE usbkey set tier=? where oi_pidx=?;";

             SQLiteDatabase db = this.getWritableDatabase();
             db.execSQL(UPDATE_TASKS_TABLE, new Object[] { String.valueOf(tier), oi_pidx });  
             db.close();
                               
             // Reading back opens a fresh connection, because the one used for the update was
             // closed on the line above.
             val = read_usb_key_tier(oi_pidx);
	       
      } catch (Exception e) {
      		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in set_usb_key_tier: " + e.getMessage() + " / " + e.toString() );
      	 
      }                
        
	  return val;

   }   
   
   
    /**
     * Returns -1 when the write fails, when no row matches, or when mode is null. A stored mode
     * that is not an integer throws NumberFormatException inside the try, so it also returns -1.
     */
    public int update_mode(String oi_pidx, String mode) {
 	  	  	  
    	
    	  int val = -1;	  
    	
    	
    	  try {
    		  String UPDATE_TASKS_TABLE = "UPDATE usbkey set mode=? where oi_pidx=?;";

    		  SQLiteDatabase db = this.getWritableDatabase();
    		  db.execSQL(UPDATE_TASKS_TABLE, new Object[] { mode, oi_pidx });  
    		  db.close();
    		  
    		  String modestr = read_mode(oi_pidx);
    		  // Integer.valueOf unboxes into int here. For example, a mode of "2" gives 2.
    		  if (modestr != null ) val = Integer.valueOf(modestr);
    		  
          } catch (Exception e) {
          		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in update_mode: " + e.getMessage() + " / " + e.toString() );
          	 
          }                
        
     return val;

     
     }   

     
     /**
      * Null means there is no row, a NULL mode, or a failed read. A found value is returned as
      * soon as it is read, after closing the cursor and database.
      */
     public String read_mode(String  oi_pidx ) {
     	   Cursor c;    			            	            	  
     	   String mode = null;        	
      	   
 	       try {
    		   			   
 	    	   SQLiteDatabase db = this.getReadableDatabase();

		       String READ_USBKEY_TABLE = "SELECT mode from usbkey where oi_pidx=?;";
		       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { oi_pidx });
		       if (c != null ) {
	               if  (c.moveToFirst()) {
	                   	c.getColumnNames();              
	                   	mode = c.getString(0); 
	                   	if (mode != null ) {
	                  	 		 c.close();
	                  	 		 db.close();              	  
	                  	 		 return mode;
	                   	}
	               }
		       }
		       c.close();
		       db.close();	 
          	  		
       			
	   } catch (Exception e) {
       		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception read_mode: " + e.getMessage() + " / " + e.toString() );
      	 }                
          	  		

     	   
 	   return null;
 	   
      }
     

	    /**
	     * Returns 0 both for a missing row and for a NULL tier, so callers cannot tell those apart
	     * from a stored tier of 0.
	     */
	    public int read_usb_key_tier(String  oi_pidx ) {
	     	   Cursor c;    			            	            	  
	     	   String tier = null;        	
	     	   int icount = 0;
	   	   
	 	       try {
	    		   			   
	 	    	   SQLiteDatabase db = this.getReadableDatabase();

			       String READ_USBKEY_TABLE = "SELECT tier from usbkey where oi_pidx=?;";
			       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { oi_pidx });
			       if (c != null ) {
		               if  (c.moveToFirst()) {
		                   	c.getColumnNames();              
		                   	tier = c.getString(0); 
		                   	if (tier != null ) {
		                  	 		 c.close();
		                  	 		 db.close();              	  
		                  	 		 // A tier that is not numeric throws NumberFormatException.
		                  	 		 // The catch then returns 0, and the cursor and database are
		                  	 		 // left unclosed.
		                  	 		 return Integer.valueOf(tier);
		                   	}
		               }
			       }
			       c.close();
			       db.close();	 
	          	  		
	       			
		   } catch (Exception e) {
	       		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception read_mode: " + e.getMessage() + " / " + e.toString() );
	      	 }                
	          	  		

	     	   
	 	   return icount;
	 	   
	     }



    
     /**
      * Null means there is no row, a NULL qrc, or a failed read.
      */
     public String read_qrc( String oi_pidx) {
     	   Cursor c;    			            	            	  
     	   String qrc = null;        	
      	   
 	       try {
    		   			   
 	    	   SQLiteDatabase db = this.getReadableDatabase();

		       String READ_USBKEY_TABLE = "SELECT qrc from usbkey where oi_pidx=?;";
		       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { oi_pidx });
		       if (c != null ) {
	               if  (c.moveToFirst()) {
	                   	c.getColumnNames();              
	                   	qrc = c.getString(0); 
	                   	if (qrc != null ) {
	                  	 		 c.close();
	                  	 		 db.close();              	  
	                  	 		 return qrc;
	                   	}
	               }
		       }
		       c.close();
		       db.close();	 
          	  		
       			
	   } catch (Exception e) {
       		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception read_qrc: " + e.getMessage() + " / " + e.toString() );
      	 }                
          	  		

     	   
 	   return null;
 	   
      }     
 
     /**
      * Null means there is no row, a NULL ltc, or a failed read.
      */
     public String read_ltc( String oi_pidx) {
     	   Cursor c;    			            	            	  
     	   String ltc = null;        	
      	   
 	       try {
    		   			   
 	    	   SQLiteDatabase db = this.getReadableDatabase();

		       String READ_USBKEY_TABLE = "SELECT ltc from usbkey where oi_pidx=?;";
		       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { oi_pidx });
		       if (c != null ) {
	               if  (c.moveToFirst()) {
	                   	c.getColumnNames();              
	                   	ltc = c.getString(0); 
	                   	if (ltc != null ) {
	                  	 		 c.close();
	                  	 		 db.close();              	  
	                  	 		 return ltc;
	                   	}
	               }
		       }
		       c.close();
		       db.close();	 
          	  		
       			
	   } catch (Exception e) {
       		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception read_ltc: " + e.getMessage() + " / " + e.toString() );
      	 }                
          	  		

     	   
 	   return null;
 	   
      }     
 
     
    /**
     * Only rows with mode '2' are returned. Unless show_ignored_keys is set, rows must also have
     * ign='0'. An empty list means there are no matches or the query failed.
     */
    public ArrayList<String> getValidUSBKeysLTC(boolean show_ignored_keys){
	 		        
 	  Cursor c;
 	  ArrayList<String> ltcList = new ArrayList<String>();
 	  	  
       try {
	       SQLiteDatabase db = this.getReadableDatabase();
	       String READ_USBKEY_TABLE = "";
	       
	       if (show_ignored_keys )		READ_USBKEY_TABLE = String.format("SELECT ltc from usbkey where mode='%s';","2");
	       else							READ_USBKEY_TABLE = String.format("SELECT ltc from usbkey where mode='%s'and ign='0';","2");

	       // The query is built by String.format from constants only, so no arguments are bound.
	       c = db.rawQuery(READ_USBKEY_TABLE, null);
	        
	       if (c != null ) {
	           boolean hasNext = c.moveToFirst();
	           while ( hasNext) {
	                   // A NULL ltc is added as null, so the list can contain null entries.
	                   String code = c.getString(c.getColumnIndex("ltc"));
	                   ltcList.add(code);
	                   hasNext = c.moveToNext();
	           }
	       }  
				       
	       
	       
	       c.close();
	       db.close();	       
			
	   } catch (Exception e) {
   		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception dumpUSBKeys: " + e.getMessage() + " / " + e.toString() );
	  }                
	       	       
	   return ltcList;
 	                    
  } 

    /**
     * Returns false when there are no valid non-ignored keys and also when there are two or more.
     * With two valid keys the answer is false even if both have an AES key.
     */
    public boolean hasUseableUSBKey(Context context){   // true only if exactly one valid key exists and its AES key is available
    	
    	 boolean usbkeysFound = false;
         
 	     String USBOiPidx = null;
 	     
 	     ArrayList<String> usbkeyOiPidxList = PhraseLockApplication.db.getValidUSBKeysOiPidx(false);
 	     if (usbkeyOiPidxList != null ) {
         	if (usbkeyOiPidxList.size() == 1 ) {
         				USBOiPidx = usbkeyOiPidxList.get(0);
         				if (USBOiPidx != null ) {
         						String korrectAES = AESPlnk.getCorrectAesKeyForUSBKey( context,USBOiPidx,false );
         						if (korrectAES != null ) {
         							
         							usbkeysFound = true;
         						}	
         				}
         	}
         	    	      
         	    
          }    	
    					  
 	     return usbkeysFound; 	     
    	
    }	 
  

    /**
     * Uses the same rule as hasUseableUSBKey: it returns null unless exactly one valid non-ignored
     * key exists and getCorrectAesKeyForUSBKey gives a non-null key for it.
     */
    public String getFirstUseableUSBKeyOiPidx(Context context ){ 
    	
         String USBOiPidx = null;
         
  	     ArrayList<String> usbkeyOiPidxList = PhraseLockApplication.db.getValidUSBKeysOiPidx(false);
  	     if (usbkeyOiPidxList != null ) {
          	if (usbkeyOiPidxList.size() == 1 ) {
          				USBOiPidx = usbkeyOiPidxList.get(0);
          				if (USBOiPidx != null ) {
          						String korrectAES = AESPlnk.getCorrectAesKeyForUSBKey( context,USBOiPidx,false );
          						// The oi_pidx is dropped when no AES key is found, so a non-null
          						// result always means that key has an AES key.
          						if (korrectAES == null ) USBOiPidx = null;	
          				}
          	}
          	    	      
          	    
           }    	
     					  
  	     return USBOiPidx; 	     
    	
    }	     
   
    /**
     * This uses the same filter as getValidUSBKeysLTC, so both lists come from the same rows,
     * although the two queries run separately.
     */
    public ArrayList<String> getValidUSBKeysOiPidx(boolean show_ignored_keys){
 		        
 	  Cursor c;
 	  ArrayList<String> oi_pidxList = new ArrayList<String>();
 	  	  
       try {
	       SQLiteDatabase db = this.getReadableDatabase();
	       String READ_USBKEY_TABLE = "";
	       
	       if (show_ignored_keys )		READ_USBKEY_TABLE = String.format("SELECT oi_pidx from usbkey where mode='%s';","2");
	       else							READ_USBKEY_TABLE = String.format("SELECT oi_pidx from usbkey where mode='%s'and ign='0';","2");

	       c = db.rawQuery(READ_USBKEY_TABLE, null);
	        
	       if (c != null ) {
	           boolean hasNext = c.moveToFirst();
	           while ( hasNext) {
	                   String code = c.getString(c.getColumnIndex("oi_pidx"));
	                   oi_pidxList.add(code);
	                   hasNext = c.moveToNext();
	           }
	       }  
				       
	       
	       
	       c.close();
	       db.close();	       
			
	   } catch (Exception e) {
   		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception dumpUSBKeys: " + e.getMessage() + " / " + e.toString() );
	  }                
	       	       
	   return oi_pidxList;
 	                    
  }  
  
  
    
    
    
    /**
     * Returns 0 when the query fails. COUNT always returns exactly one row, so a successful query
     * returns its value directly.
     */
    public int countValidUSBKeys(boolean show_ignored_keys) {
     	
    	// In TEST_VERGIN mode the count is always 1 and the database is never read, whatever
    	// show_ignored_keys says.
    	if (TEST_VERGIN )		 return 1;
                
 	  int countUSBKeysFound = 0;
 	  Cursor c;
 	  
       try {
    	   
	       SQLiteDatabase db = this.getReadableDatabase();

	       
	       String READ_USBKEY_TABLE = "";
	       
	       if (show_ignored_keys )	READ_USBKEY_TABLE = String.format("SELECT COUNT(oi_pidx) as cx from usbkey where mode='%s';","2");
	       else						READ_USBKEY_TABLE = String.format("SELECT COUNT(oi_pidx) as cx from usbkey where mode='%s'and ign='0';","2");

	       c = db.rawQuery(READ_USBKEY_TABLE, null);
	       if (c != null ) {
               if  (c.moveToFirst()) {
                   c.getColumnNames();              
                   String mode = c.getString(0); 
                   if (mode != null ) {
                  	 		 c.close();
                  	 		 db.close();              	  
                  	 		 return Integer.valueOf(mode);
                   }
               }
	       }
	       c.close();
	       db.close();
			
	   } catch (Exception e) {
       		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception read_mode: " + e.getMessage() + " / " + e.toString() );
   	 }                
       	       
	   return countUSBKeysFound;      
    }


    /**
     * With show_ignored_keys the rows with mode '1' are included as well as mode '2', which is a
     * different meaning from the flag in the count and list methods. The ign column is not checked
     * in either case.
     */
    public NSDictionary dumpUSBKeys(boolean show_ignored_keys) {
          
   	   Cursor c;
   	   StringBuilder XMLresultString = new StringBuilder("<root>");
   	   NSDictionary root_dict = null;
    	   
	       try {
	       SQLiteDatabase db = this.getReadableDatabase();
	       
	       String READ_USBKEY_TABLE = "";
	       
	       // Rows are sorted by myname, so each USBKEY_k index follows name order rather than
	       // oi_pidx.
	       if (show_ignored_keys )		READ_USBKEY_TABLE = String.format("SELECT * from usbkey where (mode='%s' OR mode='%s') order by myname asc;","1","2");
	       else							READ_USBKEY_TABLE = String.format("SELECT * from usbkey where mode='%s' order by myname asc;","2");

	      c = db.rawQuery(READ_USBKEY_TABLE, null);
	       
	       if (c != null ) {
	           boolean hasNext = c.moveToFirst();
	           int k = 0;
	           while ( hasNext) {
	               	 
	               	  // Each row gets its own numbered tag, USBKEY_0, USBKEY_1 and so on, so rows
	               	  // with the same column names stay apart in the dictionary.
	               	  XMLresultString.append(String.format("<USBKEY_%d>",k));
	  
	                  String[] colnames = c.getColumnNames();
	                  for (int i = 0; i < colnames.length; i++) {
	                	                      			  
	                	  String colname = colnames[i];
	                	  String colval = c.getString(i);                	 

	                	  // NULL columns are left out completely rather than written as empty
	                	  // elements. Values are inserted without escaping.
	                	  if (colname != null && colval != null )  XMLresultString.append(String.format("<%s>%s</%s>", colname,colval,colname));
	                  }
	                  XMLresultString.append(String.format("</USBKEY_%d>",k));

	                  hasNext = c.moveToNext();
	                  k++;
	               
	           }
	           
 
	       }           
	       XMLresultString.append("</root>");
	       
	       c.close();
	       db.close();	 
	       
	        // Returns null if parsing fails or the XML has no root entry, because the exception is
	        // caught.
	        root_dict = makeComplexDictionary(XMLresultString.toString());
	        root_dict = (NSDictionary) root_dict.objectForKey("root");
			
	   } catch (Exception e) {
   		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception dumpUSBKeys: " + e.getMessage() + " / " + e.toString() );
	   }                
	       	  	       
	   return root_dict;    	 
	   
        	  	       
     }
          
          /**
           * Returns only the listed columns of a mode '2' row, with no root wrapper. The result is
           * an empty string when no row matches and null when the query fails.
           */
          public String dumpUSBKeyBy_USB_Oi_Pidx_to_XML_for_Backup(String usb_oi_pidx) {
              
         	   Cursor c;
         	   StringBuilder XMLresultString = new StringBuilder("");
          	   
      	       try {
      	       SQLiteDatabase db = this.getReadableDatabase();
      	       
      	       // The columns are named explicitly so that the backup holds this fixed set in this
      	       // order, whatever else the table contains.
      	       String READ_USBKEY_TABLE = "SELECT oi_pidx,sort, valid, mode, sno, myname, curr_bank, bank_0, bank_1, skey, tier from usbkey  where mode='2' and oi_pidx=?;";
      	       
      	       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { String.valueOf(usb_oi_pidx) });
      	       
      	       if (c != null ) {
      	           boolean hasNext = c.moveToFirst();

      	           while ( hasNext) {
 
                          String[] colnames = c.getColumnNames();
                          for (int i = 0; i < colnames.length; i++) {
                        	                      			  
                        	  String colname = colnames[i];
                        	  String colval = c.getString(i);                	 

                        	  if (colname != null && colval != null ) {
                        		  // the label is stored base64-encoded in the backup
                        		  if (colname.equals("myname"))	colval = AESPlnk.b64encode2String(colval);
                        		  XMLresultString.append(String.format("<%s>%s</%s>", colname,colval,colname));
                        	  }
                          }

      	                  hasNext = c.moveToNext();
      	           }
      	           
       
      	       }           
      	       
      	       
      	       c.close();
      	       db.close();	 
      	      
       
         	   return XMLresultString.toString();
      			
      	   } catch (Exception e) {
           		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception dumpUSBKeyBy_USB_Oi_Pidx_to_XML_for_Backup: " + e.getMessage() + " / " + e.toString() );
      	   }                
             	       	       
      	   return null;
          }          
               
               
      	    
         /**
          * Unlike the overload that takes a mode, this one matches any mode. If several rows share
          * the oi_pidx, their columns are appended under the same root without separating tags.
          */
         public NSDictionary dumpUSBKeyBy_USB_Oi_Pidx(String usb_oi_pidx) {
              
      	   Cursor c;
      	   StringBuilder XMLresultString = new StringBuilder("<root>");
      	   NSDictionary root_dict = null;
       	   
   	       try {
   	       SQLiteDatabase db = this.getReadableDatabase();
   	       
   	       String READ_USBKEY_TABLE = "SELECT * from usbkey where oi_pidx=?;";
   	       
   	       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { String.valueOf(usb_oi_pidx) });
   	       
   	       if (c != null ) {
   	           boolean hasNext = c.moveToFirst();

   	           while ( hasNext) {
   	               	 
   	                  String[] colnames = c.getColumnNames();
   	                  for (int i = 0; i < colnames.length; i++) {
   	                	                      			  
   	                	  String colname = colnames[i];
   	                	  String colval = c.getString(i);                	 

   	                	  if (colname != null && colval != null )  XMLresultString.append(String.format("<%s>%s</%s>", colname,colval,colname));
   	                  }

   	                  hasNext = c.moveToNext();
   	           }
   	           

    
   	       }              	           
   	       
     	       
		       c.close();
		       db.close();	 	            	
   	       
     	        // The closing root tag is appended only after the cursor loop has finished, so the
     	        // document is complete before it is parsed.
     	        root_dict = makeComplexDictionary(XMLresultString.append("</root>").toString());
     	        root_dict = (NSDictionary) root_dict.objectForKey("root");
   	       
   	    } catch (Exception e) {
       		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception dumpUSBKeyBy_USB_Oi_Pidx: " + e.getMessage() + " / " + e.toString() );
   	    }                
   	       	  	       
   	    return root_dict;    	 
   	   

   	    
   	    
      } 
      
      /**
       * Both arguments are bound as strings with String.valueOf, so a null mode or oi_pidx becomes
       * the literal text "null".
       */
      public NSDictionary dumpUSBKeyBy_USB_Oi_Pidx(String usb_oi_pidx, String mode) {
          
     	   Cursor c;
     	   StringBuilder XMLresultString = new StringBuilder("<root>");
     	   NSDictionary root_dict = null;
      	   
  	       try {
  	       SQLiteDatabase db = this.getReadableDatabase();
  	       
  	       String READ_USBKEY_TABLE = "SELECT * from usbkey where mode=? and oi_pidx=?;";
  	       
  	       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { String.valueOf(mode), String.valueOf(usb_oi_pidx) });
  	       
  	       if (c != null ) {
  	           boolean hasNext = c.moveToFirst();

  	           while ( hasNext) {
  	               	 
  	                  String[] colnames = c.getColumnNames();
  	                  for (int i = 0; i < colnames.length; i++) {
  	                	                      			  
  	                	  String colname = colnames[i];
  	                	  String colval = c.getString(i);                	 

  	                	  if (colname != null && colval != null )  XMLresultString.append(String.format("<%s>%s</%s>", colname,colval,colname));
  	                  }

  	                  hasNext = c.moveToNext();
  	           }
  	           

   
  	       }              	           
  	       
    	       
		       c.close();
		       db.close();	 	            	
  	       
    	        root_dict = makeComplexDictionary(XMLresultString.append("</root>").toString());
    	        root_dict = (NSDictionary) root_dict.objectForKey("root");
  	       
  	    } catch (Exception e) {
      		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception dumpUSBKeyBy_USB_Oi_Pidx: " + e.getMessage() + " / " + e.toString() );
  	    }                
  	       	  	       
  	    return root_dict;    	 
  	   

  	    
  	    
     }      
      
    /**
     * When several rows share an ltc, only the first row's myname is returned. Null means there is
     * no row, the name is NULL, or the read failed.
     */
    public String read_label_by_ltc(String ltc) {
      Cursor c;    			            	            	  
      String myname = null;        	
 
	  try {
 		   			   
	    	   SQLiteDatabase db = this.getReadableDatabase();

			  String READ_USBKEY_TABLE = "SELECT myname from usbkey where ltc=?;";
			  c = db.rawQuery(READ_USBKEY_TABLE, new String[] { ltc });
			  if (c != null ) {
	              if  (c.moveToFirst()) {
	                   	c.getColumnNames();              
	                   	myname = c.getString(0); 
	                   	if (myname != null ) {
	                  	 	 c.close();
	                  	 	 db.close();              	  
	                  	 	 return myname;
	                    }
	              }
		      }
		      c.close();
		      db.close();	 
	 		  
			
		    	  
		   } catch (Exception e) {
         		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception read_tkn_by_ltc: " + e.getMessage() + " / " + e.toString() );
        	}                
	          	  		
	      return null;	   
	          
	}

    
    /**
     * Null means there is no row, the name is NULL, or the read failed.
     */
    public String read_label(String oi_pidx) {
      Cursor c;    			            	            	  
      String myname = null;        	
 
	   try {
 		   			   
	    	   SQLiteDatabase db = this.getReadableDatabase();

	    	   String READ_USBKEY_TABLE = "SELECT myname from usbkey where oi_pidx=?;";
	    	   c = db.rawQuery(READ_USBKEY_TABLE, new String[] { oi_pidx });
	    	   if (c != null ) {
	              if  (c.moveToFirst()) {
	                   	c.getColumnNames();              
	                   	myname = c.getString(0); 
	                   	if (myname != null ) {
	                  	 	 c.close();
	                  	 	 db.close();              	  
	                  	 	 return myname;
	                  }
	             }
		   }
		   c.close();
		   db.close();	 
	 		  
			
		    	  
		   } catch (Exception e) {
       		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception read_tkn_by_ltc: " + e.getMessage() + " / " + e.toString() );
      	 }                
	          	  		
	      return null;	   
	          
	}
  
     /**
      * When several rows share an ltc, the first row's tkn is returned. Null means there is no
      * row, the tkn is NULL, or the read failed.
      */
     public String read_tkn_by_ltc(String ltc) {
 		 
    	 // In TEST_VERGIN mode every ltc, including null or one that is not in the table, resolves
    	 // to DEVEL_TLK and the table is never queried.
    	 if (TEST_VERGIN ) 		 return DEVEL_TLK;
    	 	   
     	   Cursor c;    			            	            	  
     	   String tkn = null;        	
      	   
 	       try {
    		   			   
 	    	   SQLiteDatabase db = this.getReadableDatabase();

		       String READ_USBKEY_TABLE = "SELECT tkn from usbkey where ltc=?;";
		       c = db.rawQuery(READ_USBKEY_TABLE, new String[] { ltc });
		       if (c != null ) {
	               if  (c.moveToFirst()) {
	                   	c.getColumnNames();              
	                   	tkn = c.getString(0); 
	                   	if (tkn != null ) {
	                  	 		 c.close();
	                  	 		 db.close();              	  
	                  	 		 return tkn;
	                   	}
	               }
		       }
		       c.close();
		       db.close();	 
          	  		
       			
	 	   } catch (Exception e) {
       		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception read_tkn_by_ltc: " + e.getMessage() + " / " + e.toString() );
      	 }                
          	  		

     	   
 	   return null;
 	   
      }     
 
    
 
}
