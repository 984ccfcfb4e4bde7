package com.midano.lib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;

/*
 * The DB class provides all database interactions
 */
public class DB extends SQLiteOpenHelper {

    /**
     * Defaults to false, so every Log.d guarded by it stays silent until it is set.
     */
    public static boolean DBGEN;// enable 4 debugging, trace and console logging
    public static String DBGLEVEL = "PLNK_DEBUG";

    /** byte conversion */
    public static byte[] charArray2byteArray(final char[] charArray)
    {
        byte[] ret = new byte[charArray.length];
        for (int counter = 0; counter < charArray.length; counter++)
        {
            ret[counter] = (byte)charArray[counter];
        }
        return ret;
    }
    
    //-- RESIDENT CREDENTIALS FUNCTIONS --
    public void checkResidentCredDataExists(boolean reset) {

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(//
                    "sqlite_master", //
                    new String[]{"name"}, //
                    "type='table' AND name='residentCredData'", //
                    null, null, null, null);

            if (cursor != null) {

                // A missing table yields zero rows here, so count 0 means "not created yet".
                if (cursor.getCount() == 0 || reset) {
                    dbResidentCredDataReset();

                    if (DBGEN) Log.d(DBGLEVEL, "Table created: residentCredData");
                }
            }

            cursor.close();
            db.close();

        } catch (Exception e) {

            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception on checkUSBKeyDataExists: " + e.getMessage() + " / " + e.toString());

        }
    }

    /**
     * Drops and recreates residentCredData with its indexes, so every row is lost. The index drops
     * use IF EXISTS, so they do nothing when dropping the table has already removed them.
     */
    public void dbResidentCredDataReset() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL("DROP TABLE IF EXISTS residentCredData;");
            db.execSQL("DROP INDEX IF EXISTS residentCredData_idx01;");
            db.execSQL("DROP INDEX IF EXISTS residentCredData_idx02;");
            db.execSQL("DROP INDEX IF EXISTS residentCredData_idx03;");
            db.execSQL("DROP INDEX IF EXISTS residentCredData_idx04;");
            
            // Columns not given on insert default to '-', not NULL.
            db.execSQL("CREATE TABLE IF NOT EXISTS residentCredData ( idx         INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, credUUID    TEXT DEFAULT '-', credDomain  TEXT DEFAULT '-', credName    TEXT DEFAULT '-', userid      TEXT DEFAULT '-', uname       TEXT DEFAULT '-', dname       TEXT DEFAULT '-', rpidhash    TEXT DEFAULT '-', cridhash    TEXT DEFAULT '-', residentkey TEXT DEFAULT '-', privkey     TEXT DEFAULT '-' );");
            // This unique index makes (credUUID, rpidhash, cridhash) the identity of a credential.
            // INSERT OR REPLACE in storeResidentKeyRecord relies on it to overwrite a record with
            // the same triple instead of adding a duplicate.
            db.execSQL("CREATE UNIQUE INDEX residentCredData_idx01 ON residentCredData (credUUID, rpidhash, cridhash);");
            db.execSQL("CREATE INDEX residentCredData_idx02 ON residentCredData (rpidhash);");
            db.execSQL("CREATE INDEX residentCredData_idx03 ON residentCredData (userid);");
            db.execSQL("CREATE INDEX residentCredData_idx04 ON residentCredData (credUUID);");
            
        } catch (Exception e) {

            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception on dbResidentCredDataReset: " + e.getMessage() + " / " + e.toString());

        }
    }
    

    /**
     * Store a resident credential record
     */
    public void storeResidentKeyRecord(final String credUUID, final String credDomain, final String credName, //
                                       final String uname, final String userid, final String dname, //
                                       final String rpidhash, final String cridhash, //
                                       final String residentkey, final String privkey) {
        try {

            String sqlQuery =                                                                        //
                    "INSERT OR REPLACE INTO residentCredData (credUUID,credDomain, credName, uname, userid, dname, rpidhash, cridhash, residentkey, privkey)" +  //
                            " VALUES (?,?, ?, ?, ?, ?, ?, ?, ?, ?);"; //

            SQLiteDatabase db = this.getWritableDatabase();

            // values are bound as text, null becomes "null" as before
            db.execSQL(sqlQuery, new Object[]{ //
                    // -- values --
                    String.valueOf(credUUID), String.valueOf(credDomain), String.valueOf(credName), //
                    String.valueOf(uname), String.valueOf(userid), String.valueOf(dname),  //
                    String.valueOf(rpidhash), String.valueOf(cridhash),  //
                    String.valueOf(residentkey), String.valueOf(privkey) //
            });

            db.close();
        } catch (Exception e) {

            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception storeResidentKeyRecord: " + e.getMessage() + " / " + e.toString());

        }
    }
    
    /**
     * Returns the rows for one credUUID and relying-party hash as text built by dumpSQLResultJSON
     * under the caption "rklist".
     */
    public String readResidentKeys(final String credUUID, final String rpIDHash) {
        StringBuilder sb = new StringBuilder();
        
        String sqlQuery =                                           //
            "SELECT residentkey, privkey, userid, uname, dname " +  //
                "from residentCredData where credUUID=? and rpidhash=? and rpidhash is not \"-\";";
        
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor c = db.rawQuery(sqlQuery, new String[]{String.valueOf(credUUID), String.valueOf(rpIDHash)});
        
        String sqlCaption = "rklist";
        dumpSQLResultJSON(c, sb, sqlCaption);
        
        db.close();
        
        return sb.toString();
    }
    
    
    /**
     * Narrower lookup that also matches the credential id hash. Because of the unique index on
     * these three columns, at most one row can match.
     */
    public String readResidentKeys(final String credUUID, final String credIDHash, final String rpIDHash) {
        StringBuilder sb = new StringBuilder();
        
        String sqlQuery =                                                    //
            "SELECT rpidhash, cridhash, privkey, userid, uname, dname " +    //
                " from residentCredData where credUUID=? and cridhash=? and rpidhash=?;";
        
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor c = db.rawQuery(sqlQuery, new String[]{String.valueOf(credUUID), //
                String.valueOf(credIDHash), String.valueOf(rpIDHash)});
        
        String sqlCaption = "rklist";
        dumpSQLResultJSON(c, sb, sqlCaption);
        
        db.close();
        
        return sb.toString();
    }
    
    /**
     * Exports every credential of one credUUID, newest idx first, with the credUUID itself passed
     * as the caption.
     */
    public String dumpPhraseResidentCredsJSONExport(final String credUUID) {
        StringBuilder sb = new StringBuilder();
        
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor c = db.rawQuery(//
                "SELECT credUUID,credDomain,credName,userid,uname,dname,rpidhash,cridhash,residentkey,privkey " +     //
                    "from residentCredData where credUUID=? order by idx desc;" + //
                    "\",credUUID", //
                new String[]{String.valueOf(credUUID)});
        
        dumpSQLResultJSON(c, sb, credUUID);
        
        db.close();
        
        return sb.toString();
    }

    /**
     * Returns the same rows as a dictionary. The cursor output is wrapped in a <root> element so
     * the result can be parsed and the inner "root" entry returned.
     */
    public NSDictionary dumpPhraseResidentCreds(final String credUUID) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(//
                        "SELECT * " +     //
                                "from residentCredData where credUUID=? order by idx desc;" + //
                                "\",credUUID", //
                new String[]{String.valueOf(credUUID)});
        
        StringBuilder s = new StringBuilder();
        String rootSQL = "root";
        
        s.append("<" + rootSQL + ">");
        dumpSQLResult(c,s, 0);
        s.append("</" + rootSQL + ">");
        
        db.close();
        
        NSDictionary cdict = makeComplexDictionary(s.toString());

        return (NSDictionary) cdict.objectForKey(rootSQL);
}
    
    /**
     * Removes all credentials that share this credUUID. Any error is only logged.
     */
    public void delete_All_residentCredData_4_credUUID(final String credUUID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            
            String sqlQuery = "DELETE from residentCredData where credUUID=?;";
            
            db.execSQL(sqlQuery, new Object[]{String.valueOf(credUUID)});
            
            db.close();
            
        } catch (Exception e) {
            
            if (DBGEN) Log.d(DBGLEVEL, "(1)DB-Exception on deleteResidentCred4Idx: " + e.getMessage() + " / " + e.toString());
            
        }
        
    }
    
    
    public void deleteResidentCred4Idx(final int credIdx) {
        
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            
            String sqlQuery = String.format( //
                "DELETE from residentCredData where idx='%s';", //
                credIdx  //
                                    );
            
            db.execSQL(sqlQuery);
            
            db.close();

        } catch (Exception e) {
            
            if (DBGEN) Log.d(DBGLEVEL, "(1)DB-Exception on deleteResidentCred4Idx: " + e.getMessage() + " / " + e.toString());

        }
        
    }
    

    //-- CONFIG DATA (BACKENDSERVER/BACKENDKEY) FUNCTIONS --

    private void checkBackendKeyTableExists(boolean reset) {

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(//
                    "sqlite_master", //
                    new String[]{"name"}, //
                    "type='table' AND name='backendKeyTable'", //
                    null, null, null, null);

            if (cursor != null) {

                if (cursor.getCount() == 0 || reset) {
                    dbBackendKeyTableReset();
                }
            }

            cursor.close();
            db.close();

        } catch (Exception e) {

            if (DB.DBGEN) Log.d(DB.DBGLEVEL, "DB-Exception on backendKeyTable: " + e.getMessage() + " / " + e.toString());

        }

        return;
    }

    // backendKeyTable
    private void dbBackendKeyTableReset() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL("DROP TABLE IF EXISTS backendKeyTable;");
            db.execSQL("DROP INDEX IF EXISTS backendKeyTable_idx01;");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS backendKeyTable ( idx          INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, serveruuid   TEXT DEFAULT '', useruuid     TEXT DEFAULT '', deviceuuid   TEXT DEFAULT '', keypin       TEXT DEFAULT '', keyjson      TEXT DEFAULT '' );");
            
            // At most one key row exists per (serveruuid, useruuid) pair, and setBackendKeyByUUID
            // overwrites it through this index.
            db.execSQL("CREATE UNIQUE INDEX backendKeyTable_idx01 ON backendKeyTable (serveruuid,useruuid);");
            
        } catch (Exception e) {

            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception on dbBackendKeyTableReset: " + e.getMessage() + " / " + e.toString());

        }
        return;
    }


    /** get the serverkey by uuid */
    public String getBackendKeyByUUID(final String backendKeyServerUUID, final String backendKeyUserUUID) {

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT keyjson from backendKeyTable where serveruuid=? AND useruuid=?;";

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(backendKeyServerUUID), //
                    String.valueOf(backendKeyUserUUID)});

            if (cursor != null && cursor.moveToFirst()) {

                String result = cursor.getString(0);

                if (result != null) {
                    cursor.close();
                    db.close();
                    return result;
                }
            }

            cursor.close();
            db.close();

        } catch (Exception e) {
            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception getBackendKeyByUUID: " + e.getMessage() + " / " + e.toString());
        }

        return null;
    }

    /** get the server pin by uuid */
    public String getBackendPINByUUID(final String backendKeyServerUUID, final String backendKeyUserUUID) {

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT keypin from backendKeyTable where serveruuid=? AND useruuid=?;";

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(backendKeyServerUUID), //
                    String.valueOf(backendKeyUserUUID)});

            if (cursor != null && cursor.moveToFirst()) {

                String result = cursor.getString(0);

                if (result != null) {
                    cursor.close();
                    db.close();
                    return result;
                }
            }

            cursor.close();
            db.close();

        } catch (Exception e) {
            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception getBackendPINByUUID: " + e.getMessage() + " / " + e.toString());
        }
        
        return null;
    }


    /** save the keyJson by uuid */
    public void setBackendKeyByUUID(final String backendKeyServerUUID,
                                    final String backendKeyUserUUID,
                                    final String keyJson,
                                    final String keyPin) {

        try {
            String query =                                                            //
                "INSERT OR REPLACE INTO backendKeyTable (serveruuid,useruuid,keyjson,keypin)" +             //
                    " VALUES (?,?,?,?);";                   //

            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL(query, new Object[]{ //
                    // -- values --
                    String.valueOf(backendKeyServerUUID), String.valueOf(backendKeyUserUUID), //
                    String.valueOf(keyJson), String.valueOf(keyPin)    //
            });
            db.close();

        } catch (Exception e) {

            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception in setBackendKeyByUUID: " + e.getMessage() + " / " + e.toString());

        }

        return;
    }

    /**
     * Deletes the key row for one server and user pair. When no row matches, nothing changes.
     */
    public void deleteBackendKeyByUUID(final String backendKeyServerUUID, final String backendKeyUserUUID) {
        try {
            
            SQLiteDatabase db = this.getWritableDatabase();
            
            db.execSQL("DELETE from backendKeyTable where serveruuid=? AND useruuid=?;", //
                    new Object[]{String.valueOf(backendKeyServerUUID), String.valueOf(backendKeyUserUUID)});
            
            db.close();
            
        } catch (Exception e) {
            
            if (DBGEN) 
                Log.d(DBGLEVEL, "(1)DB-Exception on deleteBackendKeyByUUID: " + e.getMessage() + " / " + e.toString());
            
        }
    }

    // backendserver table management

    private void checkBackendServerExists(boolean reset) {

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(//
                    "sqlite_master", //
                    new String[]{"name"}, //
                    "type='table' AND name='backendserver'", //
                    null, null, null, null);

            if (cursor != null) {

                if (cursor.getCount() == 0 || reset) {
                    dbBackendServerReset();
                }
            }

            cursor.close();
            db.close();

        } catch (Exception e) {

            if (DB.DBGEN) Log.d(DB.DBGLEVEL, "DB-Exception on " + "checkBackendServerExists" + ": " + e.getMessage() + " / " + e.toString());

        }

        return;
    }

    private void dbBackendServerReset() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL("DROP TABLE IF EXISTS backendserver;");
            db.execSQL("DROP INDEX IF EXISTS backendserver_idx01;");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS backendserver ( idx           INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, serverUUID    TEXT DEFAULT '', deviceUUID    TEXT DEFAULT '', userUUID      TEXT DEFAULT '', name          TEXT DEFAULT '', protocol      TEXT DEFAULT '', active        TEXT DEFAULT '', configData     TEXT DEFAULT '', bearer        TEXT DEFAULT '');");
            
            // serverUUID is unique, so every lookup by UUID finds at most one server.
            db.execSQL("CREATE UNIQUE INDEX backendserver_idx01 ON backendserver (serverUUID);");
            
        } catch (Exception e) {

            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception on dbBackendServerReset: " + e.getMessage() + " / " + e.toString());

        }
        return;
    }
    
    /**
     * Verifies the core backendserver exists; if so, activates it when no backendserver is active,
     * otherwise sets up the core backendserver
     */
    private void verifyPLCoreBackendServer() {
        NSDictionary plCoreServerDict = getBackendServerByUUID("FF6E80C3-1939-4B88-9C4C-B625A82DEE70");

        if (plCoreServerDict != null) {

            // check any active BackendServer
            NSDictionary activeServerDict = PhraseLockApplication.db.getBackendServerActive();

            // Activates the core server only as a fallback, so a server the user chose stays
            // active.
            if (activeServerDict == null) {
                PhraseLockApplication.db.activateBackendServer("FF6E80C3-1939-4B88-9C4C-B625A82DEE70");
            }
        } else
            setupPLCoreBackendServer();
    }


    /** setup the backendserver for the core connection */
    private void setupPLCoreBackendServer() {
        String serverUUID = "FF6E80C3-1939-4B88-9C4C-B625A82DEE70";
        String deviceUUID = "00000000-0000-0000-0000-000000000000";
        String userUUID = "00000000-0000-0000-0000-000000000000";
        String serverName = "Backend Enterprise Server";
        String protocol = "PLES_V1";
        String active = "1";
        
        String configData = String.format(//
            "{\"user\": {" +//
                  "\"uuid\": \"%s\"," +//
                  "\"user\": \" \"," +//
                  "\"servername\": \"Backend Enterprise Server\"," +//
                  "\"protocol\": \"%s\"," +//
                  "\"url\": \"https://vendor.example\"" +//
                "}" +//
            "}",//
            serverUUID,//
            protocol//
                                         );
        
        // configData is stored base64 encoded, so readers of this column must decode it.
        configData = AESPlnk.b64encode2String(configData);
        try {
            String query = String.format(                               //
                "INSERT OR REPLACE INTO backendserver (serverUUID, deviceUUID, userUUID, name, protocol, active, configData)" +        //
                    " VALUES ('%s', '%s', '%s', '%s', '%s', '%s', '%s');",        //
                    // -- values --
                    serverUUID, deviceUUID, userUUID, serverName, protocol, active, configData //
            );

            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL(query);
            db.close();

        } catch (Exception e) {

            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception storeResidentKeyRecord: " + e.getMessage() + " / " + e.toString());

        }
        
        return;
    }

    /**
     * Returns every server in insertion order (ascending idx), wrapped in the same <root>
     * structure as the other dumps.
     */
    public NSDictionary dumpAllBackendServer() {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format(                               //
            "SELECT * from backendserver order by idx asc;"         //
                                    );

        Cursor cursor = db.rawQuery(query, null);

        StringBuilder s = new StringBuilder();
        String rootSQL = "root";

        s.append("<" + rootSQL + ">");
        dumpSQLResult(cursor,s, 0);
        s.append("</" + rootSQL + ">");
        
        db.close();

        NSDictionary cdict = makeComplexDictionary(s.toString());

        return (NSDictionary) cdict.objectForKey(rootSQL);
    }


    /**
     * Returns the single matching server as a dictionary, or null when none matches. Only the
     * first entry under "root" is used; the unique serverUUID index keeps it the only one.
     */
    public NSDictionary getBackendServerByUUID(final String serverUUID) {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * from backendserver where serverUUID=?;";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(serverUUID)});

        StringBuilder s = new StringBuilder();
        String rootSQL = "root";

        s.append("<" + rootSQL + ">");
        dumpSQLResult(cursor,s, 0);
        s.append("</" + rootSQL + ">");

        db.close();

        NSDictionary cdict = makeComplexDictionary(s.toString());

        NSDictionary dict = (NSDictionary) cdict.objectForKey(rootSQL);

        if (dict != null && dict.size() > 0) {

            NSObject object = dict.objectForKey(dict.allKeys()[0]);

            if (object != null && object instanceof NSDictionary) return (NSDictionary) object;

        }

        return null;

    }


    /**
     * Returns the active server, or null when there is none. If several rows had active='1', only
     * the first entry under "root" is returned; activateBackendServer keeps this to at most one.
     */
    public NSDictionary getBackendServerActive() {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format(                               //
            "SELECT * from backendserver where active='1';"         //
                                    );

        Cursor cursor = db.rawQuery(query, null);

        StringBuilder s = new StringBuilder();
        String rootSQL = "root";

        s.append("<" + rootSQL + ">");

        dumpSQLResult(cursor,s, 0);

        s.append("</" + rootSQL + ">");

        db.close();

        NSDictionary cdict = makeComplexDictionary(s.toString());

        NSDictionary dict = (NSDictionary) cdict.objectForKey(rootSQL);

        if (dict != null && dict.size() > 0) {

            NSObject object = dict.objectForKey(dict.allKeys()[0]);

            if (object != null && object instanceof NSDictionary) return (NSDictionary) object;

        }

        return null;

    }


    /**
     * Add or update backendserver with values (stored inactive)
     * @param serverUUID
     * @param deviceUUID
     * @param userUUID
     * @param serverName
     * @param protocol
     * @param configData
     */
    public void setBackendServer(final String serverUUID, //
                                 final String deviceUUID, //
                                 final String userUUID, //
                                 final String serverName, //
                                 final String protocol, //
                                 final String configData) {
        try {

            String query =                                                  //
                "INSERT OR REPLACE INTO backendserver (serverUUID, deviceUUID, userUUID, name, protocol, active, configData)" +  //
                    " VALUES (?, ?, ?, ?, ?, ?, ?);"; //

            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL(query, new Object[]{ //
                    // -- values --
                    String.valueOf(serverUUID), String.valueOf(deviceUUID), String.valueOf(userUUID), //
                    String.valueOf(serverName), String.valueOf(protocol), "0", String.valueOf(configData)    //
            });

            db.close();
        } catch (Exception e) {

            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception setBackendServer: " + e.getMessage() + " / " + e.toString());

        }
    }


    public void deleteBackendServer(final String backendserverUUID) {

        try {

            String query = "DELETE from backendserver where serverUUID=?;";

            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL(query, new Object[]{String.valueOf(backendserverUUID)});

            db.close();
            
        } catch (Exception e) {

            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception deleteBackendServer: " + e.getMessage() + " / " + e.toString());

        }

    }

    /**
     * activate the backendserver
     * - deactivate (0) all backendservers
     * - activate (1) selected backendserver
     * 
     * @param serverUUID
     */
    public void activateBackendServer(final String serverUUID) {

        // first! deactivate active servers
        String queryDeactivate = "UPDATE backendserver set active='0';";

        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(queryDeactivate);

        db.close();

        // activate
        String queryactivate = "UPDATE backendserver set active='1' where serverUUID=?;";

        SQLiteDatabase dbactivate = this.getWritableDatabase();

        dbactivate.execSQL(queryactivate, new Object[]{String.valueOf(serverUUID)});

        dbactivate.close();

        return;

    }


    /**
     * Update selected backendserver field with new value
     *
     * @param backendserverUUID
     * @param backendserverField
     * @param value
     */
    public void updateBackendServerField(final String backendserverUUID, final String backendserverField, final String value) {

        // the field name is a column identifier and cannot be bound
        String query = String.format(                                   //
            "UPDATE backendserver set %s=? where serverUUID=?;",        //
            backendserverField    //
                                    );

        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(query, new Object[]{String.valueOf(value), String.valueOf(backendserverUUID)});

        db.close();

    }


    /**
     * Remove backendserver connections from all credentials
     * 
     * @param backendserverUUID
     */
    public void removeBESFromAllCredentials(final String backendserverUUID) {

        String lidx = "lidx";
        String p4 = "p4";

        try {

            String query = String.format(                               //
                "SELECT %s,%s from %s;",            //
                lidx, p4, "phraselist"                           //
                                        );
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(query, null);

            StringBuilder s = new StringBuilder();
            String rootSQL = "root";

            s.append("<" + rootSQL + ">");
            dumpSQLResult(cursor,s, 0);
            s.append("</" + rootSQL + ">");

            db.close();

            NSDictionary cdict = makeComplexDictionary(s.toString());

            if (cdict != null && cdict.size() > 0) {

                NSDictionary dict = (NSDictionary) cdict.objectForKey(rootSQL);

                // check dict
                if (dict != null && dict.size() > 0) {

                    int dictSize = dict.count();
                    String[] dictKeys = dict.allKeys();

                    // collect data
                    for (int x = 0; x < dictSize; x++) {
                        NSObject object = dict.objectForKey(dictKeys[x]);

                        if (object != null && object.getClass().equals(NSDictionary.class)) {
                            NSDictionary dict_rec = (NSDictionary) object;
                            
                            NSDictionary dict_lidx_rec = (NSDictionary) dict_rec.objectForKey(lidx);
                            // Each column value arrives as a nested dictionary holding the value
                            // under "_value_".
                            String lidxValue = getDictStringValue(dict_lidx_rec, "_value_");
                            
                            NSDictionary dict_p4_rec = (NSDictionary) dict_rec.objectForKey(p4);
                            String p4Value = getDictStringValue(dict_p4_rec, "_value_");

                            // Rows with no p4 value, or a p4 that cannot be parsed, are skipped.
                            if (p4Value != null) {
                                DDXMLElement p4Element = PhraseX.makeP4FromB64String(p4Value);
                                if (p4Element != null) {

                                    // BESUUID
                                    String besUUID = PhraseX.getBESUUID(p4Element);

                                    if (besUUID != null && besUUID.equalsIgnoreCase(backendserverUUID)) {

                                        // deactivate SyncActive
                                        PhraseX.setSyncActive(p4Element, false);

                                        // clear besuuid
                                        PhraseX.setBESUUID(p4Element, null);

                                        // update p4 in db
                                        PhraseX.saveP4ByLidx(p4Element, lidxValue);
                                    }

                                }
                            }


                        }
                    }

                }
            }

        } catch (Exception e) {

            if (DBGEN) Log.d(DBGLEVEL, "DB-Exception removeBESFromAllCredentials: " + e.getMessage() + " / " + e.toString());
            
        }
        
        return;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {}

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

}
