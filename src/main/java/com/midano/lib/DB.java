package com.midano.lib;

import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import com.midano.lib.nslocal.NSString;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The app-level schema steps in initOnStartDB run up to this number. They are tracked through
 * getDBVersion/setDBVersion, separately from DB_VERSION, which is what SQLiteOpenHelper sees.
 */
public class DB extends SQLiteOpenHelper {
	public static final int CURRENT_DB_VERSION = 29;
	
	/**
	 * Distinct single bits, so they can be OR-ed into one mask, e.g. WIN_OS | LNX_OS = 0x0005.
	 */
	public static final int OSX_OS = 0x0002;
	public static final int WIN_OS = 0x0001;
	public static final int LNX_OS = 0x0004;
	public static final int UDF_OS = 0x0008;

	/** TIER FLAGS */
	public static final int TIER_0 = 0x0000;
	public static final int TIER_1 = 0x0001;
	public static final int TIER_2 = 0x0002;
	public static final int TIER_3 = 0x0003;
	public static final int TIER_4 = 0x0004;
	
	public static boolean DEBUG_DEBUG = false; 

	/**
	 * This is the tag used on every debug log line in this class. Nothing is logged unless DBGEN
	 * is true.
	 */
	public static String DBGLEVEL = "PLNK_DEBUG";
	public static boolean DBFULLBLE = false;
	/**
	 * Defaults to false, so every Log.d guarded by it stays silent until it is set.
	 */
	public static boolean DBGEN = false;// enable 4 debugging, trace and console logging
	public static boolean DBAFC = false;
	public static boolean DBLIFECYCLE = false;
	/**
	 * When set, countValidUSBKeys and read_tkn_by_ltc return fixed values and skip the database,
	 * and scans look only for the development anchor.
	 */
	public static boolean TEST_VERGIN = false;
	
	public static String DEVEL_LTC = "23792BDB-AE3E-462E-8553-F52218EB54F6";
	
	public static String DEVEL_TLK = "01234567-8901-2345-6789-0123456789AB";
	
	public static final int			Center_List_Cell_Title_Offset = 16;
	
	private Context context;

	private String currentLng = null;
	
	/**
	 * Takes the first element named key anywhere below node, not just a direct child, and returns
	 * its first text child. Returns "" rather than null when the element or its text is missing,
	 * so callers cannot tell an empty value from an absent one.
	 */
	protected static String getNodeValue(String key, Element node) {
		NodeList nodes = node.getElementsByTagName(key);
		Node elm = nodes.item(0);
		if (elm != null && elm.hasChildNodes()) {
			Node child = elm.getFirstChild();
		    while (child != null) {
		    	if (child.getNodeType() == Node.TEXT_NODE) {
		    		return child.getNodeValue();
		    	}
		    	child = child.getNextSibling();
		    }
	    }
		return "";
	}
	

	public DB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		
		this.context = context;
	}

	// Callers close each handle they get; one reference per handle keeps the shared database open
	// for the other threads (requests run in the background).
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase d = super.getWritableDatabase();
		d.acquireReference();
		return d;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase d = super.getReadableDatabase();
		d.acquireReference();
		return d;
	}

	public static final int		CAN_IMPORT = 1;
	public static final int		CAN_EXPORT = 2;


	/**
	 * Each step needs the one before it: PIN, then the okey and mkey for this oi_pidx, then the
	 * SKey element. The result is null as soon as any of them is missing.
	 */
	private byte[] readPLMainKey_Obsolet(Context context, String oi_pidx) {
		byte[] retValue = null;
		String my_pincode = AESPlnk.readPLMainKeyPINCode_Obsolet(context);
		if (my_pincode != null) {
			String my_okey = read_usb_okey_4_usb_oi_pidx(oi_pidx);
			String my_mkey = read_usb_mkey_4_usb_oi_pidx(oi_pidx);
			
			if (my_okey != null && my_mkey != null) {
				
				//SKey
				DDXMLElement spl_import_p4_element = SKeyX.makeSKeyFromB64JSONImport(my_okey, my_pincode);
				if (spl_import_p4_element != null) {
					
					String my_key = SKeyX.getKey(spl_import_p4_element);
					String my_iv = SKeyX.getIV(spl_import_p4_element);
					
					byte[] in_key_data = FC.hexStringToByteArray(my_key);
					byte[] in_ivec_data = FC.hexStringToByteArray(my_iv);
					AESPlnk in_spcaes = new AESPlnk(in_key_data, in_ivec_data);
					
					//RETURN - MAIN KEY AES
					String ms_mainSplsKey = in_spcaes.decryptStringFromB64(my_mkey);
					// The decrypted main key is a hex string, so the returned array is half its
					// length, e.g. 64 hex chars give 32 bytes.
					retValue = FC.hexStringToByteArray(ms_mainSplsKey);
				}
			}
		}
		
		return retValue;
	}
	
	/**
	 * Returns null when ltc is null or the key store holds no key for the oi_pidx mapped from it.
	 */
	public byte[] readUSBKeyFromKS(Context context, String ltc) {
		byte[] ret_usb_aes_raw = null;
		
		if (ltc != null) {
			String oi_pidx = PhraseLockApplication.db.read_ltc(ltc);
			AESPlnk aes_usb_key = AESPlnk.ksReadUSBTokenKey(context, oi_pidx);
			if (aes_usb_key != null) {
				ret_usb_aes_raw = aes_usb_key.getRawAES();
			}
		}
		
		return ret_usb_aes_raw;
	}

	//////////////////////DICT HELPERS
	public static int getDictIntValue(NSDictionary myDictionary, String myKey) {
		if (myDictionary != null) {
			NSObject nsval = myDictionary.objectForKey(myKey);
			if (nsval != null) {
				if (nsval instanceof NSString) {
					return Integer.valueOf(nsval.toString());
				}
			}
		}
		
		
		return -1;
	}
	public static String getDictStringValue(NSDictionary myDictionary, String myKey) {
		if (myDictionary != null) {
			NSObject nsval = myDictionary.objectForKey(myKey);
			if (nsval != null) {
				if (nsval instanceof NSString) {					
					return nsval.toString();
				}
			}
		}
		
		return null;
	}

	/**
	 * Only a numeric string greater than zero counts as true, e.g. "1" is true while "0" and "-1"
	 * are false. Non-numeric text throws, as in getDictIntValue.
	 */
	public static boolean getDictBoolValue(NSDictionary myDictionary, String myKey) {
		
		if (myDictionary != null) {
			NSObject nsval = myDictionary.objectForKey(myKey);
			if (nsval != null) {
				if (nsval instanceof NSString) {
					if (Integer.valueOf(nsval.toString()) > 0) return true;
				}
			}
		}
		
		return false;
	}
	//////////////////////DICT HELPERS END
	
	public static final String		PLNK_VERSION = "2.2.0";
	/**
	 * This is the version handed to SQLiteOpenHelper. It is not CURRENT_DB_VERSION.
	 */
	private static final int		DB_VERSION = 2;
	private static final String		DB_NAME = "midano_plnk_db";

	public static final String		_NULL_CATEGORY = 				"00000000-0000-0000-0000-000000000000";
	public static final String		_CAT_FAVORITE_UUID = 			"35FA29AA-A886-4412-9519-4D48581D776F";

	public static final int			CAT_TYPE_PUBLIC = 0;
	public static final int			CAT_TYPE_FAVORITE = 2;
	
	

	public static final String		DEFAULT_PRESS_RELEASE_DELAY_FACTOR = "20";
	public static final String		DEFAULT_KBD_DEF = "DE_DE";
	public static final String		DEFAULT_KBD_SPEED = "5";
	
	public static final int VERIFICATION_OFFSET_SECONDS = 15;

	public static final long CHECK_CONFIG_INTERVAL_USBKEY = 43200;
	

	public static final String		BACKUPSTART_V2 =  "---- BEGIN PHRASE-LOCK BACKUP V2 ----";
	public static final String		BACKUPSTART_V3 =  "---- BEGIN PHRASE-LOCK BACKUP V3 ----";
	public static final String		BACKUPEND_V2 =  "---- END PHRASE-LOCK BACKUP V2 ----";
	public static final String		BACKUPEND_V3 =  "---- END PHRASE-LOCK BACKUP V3 ----";
	
	public static final String		BACKUPEND_IV =  "IV=";

	public static final byte HID_USB = 0x01;
	public static final byte FDO_USB = 0x02;
	public static final byte CHF_USB = 0x03;
	public static final byte RAW_USB = 0x04;

	public static final byte CHR_USB = 0x05;

	public static final String CAT_OI_PIDX = "CAT_OI_PIDX";
	public static final String USB_OI_PIDX = "USB_OI_PIDX";
	public static final String PHRASE_OI_PIDX = "PHRASE_OI_PIDX";
	public static final String PHRASE_LABEL = "PHRASE_LABEL";
	public static final String EDIT_RECORD = "EDIT_RECORD";
	
	public static final String GLOBAL_AUTHNDATA = "GLOBAL_AUTHNDATA";
	
	public static final String LAST_TIME_PLSEC_VERIFICATION = "pllasttimesecurityverification";

	/**
	 * Table checks run first, so every migration step below can assume its tables exist.
	 */
	public  void initOnStartDB(Context context) {
		DEBUG_DEBUG = false;
		
		DBFULLBLE = false;
		DBGEN = false;
		DBAFC = false;
		
		checkDBVersion();
		
		
		checkBlockDataExists();
		checkTransDataExists();
		
		checkKbdDefDataExists(context);
		checkLngDefDataExists(context);
		
		checkCLinkDataExists();
		checkCategoryDataExists();

		
		checkUSBKeyDataExists();
		checkPhraseListDataExists();
		
		checkBlockedListExists();

		checkResidentCredDataExists(false);
		
		checkBackendServerExists(false);
		checkBackendKeyTableExists(false);
		verifyPLCoreBackendServer();
		
		int db_version = getDBVersion();		

		// A fresh database reports 0. It starts at 3, so every step from 3 to 4 onward still runs.
		if (db_version == 0) {
			setDBVersion(3);
			db_version = getDBVersion();
		}

		// Each step re-reads the stored version instead of assuming the set succeeded. A step
		// therefore only runs when the database is exactly at its source version, and a database
		// at any older version walks through all later steps in this order. New steps must be
		// appended here and CURRENT_DB_VERSION raised to match.
		if (db_version == 3) {
			setDBModifications_DB_from_3_to_4();
			setDBVersion(4);
			db_version = getDBVersion();
		}

		if (db_version == 4) {
			setDBModifications_DB_from_4_to_5();
			setDBVersion(5);
			db_version = getDBVersion();
		}

		if (db_version == 5) {
			setDBModifications_DB_from_5_to_6();
			setDBVersion(6);
			db_version = getDBVersion();
		}

		// Versions 6, 13, 25 and 26 have no schema change and only advance the counter.
		if (db_version == 6) {
			setDBVersion(7);
			db_version = getDBVersion();
		}
		
		if (db_version == 7) {
			setDBModifications_DB_from_7_to_8();
			setDBVersion(8);
			db_version = getDBVersion();
		}

		if (db_version == 8) {
			setDBModifications_DB_from_8_to_9();
			setDBVersion(9);
			db_version = getDBVersion();
		}

		if (db_version == 9) {
			setDBModifications_DB_from_9_to_10();
			setDBVersion(10);
			db_version = getDBVersion();
		}

		if (db_version == 10) {
			setDBModifications_DB_from_10_to_11();
			setDBVersion(11);
			db_version = getDBVersion();
		}

		if (db_version == 11) {
			setDBModifications_DB_from_11_to_12();
			setDBVersion(12);
			db_version = getDBVersion();
		}

		if (db_version == 12) {
			setDBModifications_DB_from_12_to_13();
			setDBVersion(13);
			db_version = getDBVersion();
		}
		
		if (db_version == 13) {
			setDBVersion(14);
			db_version = getDBVersion();
		}
		
		if (db_version == 14) {
			setDBModifications_DB_from_14_to_15();
			setDBVersion(15);
			db_version = getDBVersion();
		}
		
		if (db_version == 15) {
			setDBModifications_DB_from_15_to_16();
			setDBVersion(16);
			db_version = getDBVersion();
		}
		
		if (db_version == 16) {
			setDBModifications_DB_from_16_to_17();
			setDBVersion(17);
			db_version = getDBVersion();
		}
		
		if (db_version == 17) {
			setDBModifications_DB_from_17_to_18();
			setDBVersion(18);
			db_version = getDBVersion();
		}
		
		if (db_version == 18) {
			 setDBModifications_DB_from_18_to_19();
			 setDBVersion(19);
			 db_version = getDBVersion();
		}
		
		if (db_version == 19) {
			setDBModifications_DB_from_19_to_20();
			setDBVersion(20);
			db_version = getDBVersion();
		}
		
		if (db_version == 20) {
			setDBModifications_DB_from_20_to_21();
			setDBVersion(21);
			db_version = getDBVersion();
		}
		
		// Versions 21 and 22 have no step of their own and both go straight to 23.
		if (db_version >= 21 && db_version < 23 ) {
			setDBVersion(23);
			db_version = getDBVersion();
		}
		
		// The key chain must be initialised before the version 23 step, which writes USB token
		// keys into it.
		AESPlnk.ksInitKeyChain(context);
		
		if (db_version == 23) {
			//MIGRATE OR INIT KEYS
			//if an obsolete main key PIN exists, read each USB key with it and rewrite it into the key chain
			
			String pPINCode = AESPlnk.readPLMainKeyPINCode_Obsolet(context);
			if (pPINCode != null) {
				// Each raw record is a dictionary whose fields are themselves dictionaries holding
				// the text under "_value_", as built by makeComplexDictionary.
				NSDictionary usbDict = dumpUSBKeys(true);	// get RAW data
				if (usbDict != null) {
					int i_count = usbDict.count();
					String[] keys = usbDict.allKeys();
					for (int i = 0; i < i_count; i++) {
						
						NSObject datObj = usbDict.objectForKey(keys[i]);
						
						if (datObj != null && datObj instanceof NSDictionary) {
							NSDictionary datRec = (NSDictionary)datObj;
							String oi_pidx = ((NSDictionary)datRec.objectForKey("oi_pidx")).objectForKey("_value_").toString();
							String ltc = ((NSDictionary)datRec.objectForKey("ltc")).objectForKey("_value_").toString();
							getDictStringValue((NSDictionary)datRec.objectForKey("myname"), "_value_");
							if (oi_pidx != null) {
								
								byte[] mkey = PhraseLockApplication.db.readPLMainKey_Obsolet(context, oi_pidx);
								if (mkey != null) {
									AESPlnk.ksWriteUSBTokenKey(
											context,
											ltc,
											FC.byteArrayToHexString(mkey),
											""
											);
								}
							}
						}
					}
				}
			}
			
			// The version is raised even when no PIN or no keys exist, so the migration is
			// attempted only once.
			setDBVersion(24);
			db_version = getDBVersion();
		}

		
		if (db_version == 24) {
			setDBModifications_DB_from_24_to_25();
			setDBVersion(25);
			db_version = getDBVersion();
		}
		
		if (db_version == 25) {
				setDBVersion(26);
				db_version = getDBVersion();
		}
		if (db_version == 26) {
			setDBVersion(27);
			db_version = getDBVersion();
		}
		if (db_version == 27) {
			setDBModifications_DB_from_27_to_28();
			setDBVersion(28);
			db_version = getDBVersion();
		}

		if (db_version == 28) {
			// Passing true here, unlike the false at startup, reruns the backend table checks once
			// for databases reaching 29.
			checkBackendServerExists(true);
			checkBackendKeyTableExists(true);
			verifyPLCoreBackendServer();
			setDBVersion(29);
			db_version = getDBVersion();
		}

		// A placeholder text in both languages is seeded, so a message is available before the
		// full translation data is present.
		if (needToInitialLanguagefirst()) {
			setTransdata("_IDLE_PLS_BE_PATIENT_", "...bitte einen Moment Geduld...", "DE");
			setTransdata("_IDLE_PLS_BE_PATIENT_", "...please wait a moment...", "EN");
		}
		

		
		initKeyLessData();
		preloadBundleKbdLayout();
		
	}
	/********************************************************************************/
	/*     XML-xDOM
	/********************************************************************************/
	
	//for random data record keys: item_\d+
	
	public void dumpDictToXMLString(String keyName, StringBuilder sb, NSObject nsdata) {
		// Numbered record keys such as item_3 or cat_0 are written back as their base tag, undoing
		// the suffix added by makeComplexDictForBackupRestore.
		if (keyName != null) {
			if (keyName.startsWith("item_")) {
				keyName = "item";
			} else if (keyName.startsWith("cat_")) {
				keyName = "cat";
			} else if (keyName.startsWith("link_")) {
				keyName = "link";
			} else if (keyName.startsWith("PHRASE_")) {
				keyName = "PHRASE";
			}
		}
		
		// A null keyName writes only the children, without a wrapping element. Non-dictionary
		// input writes nothing.
		if (nsdata instanceof NSDictionary) {
			
			if (keyName != null) {
				sb.append("<" + keyName);
			}
			
			NSDictionary dict = (NSDictionary) nsdata;
			int count = dict.count();
			
			String[] keys = dict.allKeys();
			
			String item_value = null;
			
			// string entries become attributes, "_value_" becomes the element text
			for (int i = 0; i < count; i++) {
				String attrKey = keys[i];
				NSObject nsval = dict.objectForKey(attrKey);
				if (nsval != null && !(nsval instanceof NSDictionary)) {
					if (nsval instanceof NSString) {
						NSString myStr = (NSString) nsval;
						if (attrKey.equals("_value_")) {
							item_value = myStr.toString();
						} else {
							if (myStr != null) {
								sb.append(" " + attrKey + "=\"" + TextUtils.htmlEncode(myStr.toString()) + "\"");
							}
						}
					}
				}
			}
			
			boolean direct_sub_found = false;
			
			// dictionary entries become child elements
			for (int i = 0; i < count; i++) {
				String attrKey = keys[i];
				NSObject nsval = dict.objectForKey(attrKey);

				if (nsval != null && nsval instanceof NSDictionary) {
					if (keyName != null && direct_sub_found == false) {
						direct_sub_found = true;
						sb.append(">");
					}
				
					
					dumpDictToXMLString(attrKey, sb, nsval);
				}
			}
			
			
			if(keyName != null) {
				if (direct_sub_found == false) sb.append(">"); 
				
				// Text from "_value_" is placed after the children, so mixed content does not keep
				// its original order.
				if (item_value != null) sb.append(TextUtils.htmlEncode(item_value));
				sb.append("</" + keyName + ">");
			}
		}
	}
	

	
	public static DDXMLElement makeP4FromB64String(String source_p4) {
		return DDXMLElement.initWithXMLString(AESPlnk.b64decode2String(source_p4));
	}
	

	
	
	/**
	 * Returns null if parsing fails. Nested elements with the same name under one parent share a
	 * key, so the last one wins.
	 */
	public static NSDictionary makeComplexDictionary(String xml) {
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(false);
			XmlPullParser parser = pullParserFactory.newPullParser();

			//Sanitise for invalid data in XmlParser: a bare '&' that starts no entity becomes "&amp;"
			String sane_xml = new String(xml.getBytes());
			sane_xml = sane_xml.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
			parser.setInput(new StringReader(sane_xml));

			NSDictionary returndict = new NSDictionary();
			
			// The root passes a null tag name, so text outside any element is not stored.
			ex_makeComplexDictionary(returndict, null, parser);
			
			return returndict;
		} catch (Exception e) {
			if (DBGEN) Log.d(DBGLEVEL, "EXCEPTION: "+e.getMessage());
			return null;
		}
	} 


	// Recursively turns each element into a nested dictionary: attributes as entries, text under "_value_"
	private static void ex_makeComplexDictionary(NSDictionary pm_root, String p_KVO, XmlPullParser p_pmParser) {
		// Each START_TAG recurses into a new dictionary. The child call returns at its END_TAG,
		// and the caller's next() then moves past that tag. Parse errors are logged and end the
		// walk, leaving what was built so far.
		try {
			
		    int eventType = p_pmParser.getEventType();
		    
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	if (eventType == XmlPullParser.START_DOCUMENT) {
		    	} else if (eventType == XmlPullParser.START_TAG) {
		    		String parsername= p_pmParser.getName();
		    		
		    			NSDictionary nd = new NSDictionary();
		    			pm_root.put(parsername, nd);
		    			
		    			int attribCount = p_pmParser.getAttributeCount();
		    			if (attribCount>0&&parsername!=null) {
			    			for (int i=0; i < attribCount; i++) {
			    				String nsstring_name = p_pmParser.getAttributeName(i);
			    				String nsstring_value = p_pmParser.getAttributeValue(i);
			    				if (nsstring_name!=null && nsstring_value!=null) {
			    					nsstring_value = nsstring_value.trim();
			    					if (nsstring_value != null) nd.put(nsstring_name, nsstring_value);
			    				}
			    			}
		    			}
		    			
		    			eventType = p_pmParser.next();
		    			// The child's events start after its START_TAG, so the parser is advanced
		    			// before recursing.
		    			ex_makeComplexDictionary(nd, parsername, p_pmParser);
		    			
		    		
		    	} else if (eventType == XmlPullParser.END_TAG) {
			   		return;
		    	} else if (eventType == XmlPullParser.TEXT) {
		    		if (p_pmParser.isWhitespace() == false) {	    			
		    			if (pm_root != null) {	    				
		    				String parsertext = p_pmParser.getText();
		    				// Text is stored only inside a named element. A later text node in the
		    				// same element replaces an earlier one.
		    				if (parsertext != null && p_KVO != null) {
		    					
		    					parsertext = parsertext.trim();
		    					if (parsertext != null && parsertext.length() > 0) {
		    						pm_root.put("_value_", parsertext);
		    					}
		    				}
		    			}
		    		}
		    	}
		    	
		    	eventType = p_pmParser.next();
		    }
			
		} catch (Exception e) {
			if (DBGEN) Log.d(DBGLEVEL, "ex_makeComplexDictionary::EXCEPTION: "+e.getMessage()+ " "+e.toString());
		}
	} 
	
	
	// Like ex_makeComplexDictionary, but record elements get a numbered key suffix so they don't overwrite each other
	public void makeComplexDictForBackupRestore(NSDictionary pm_root, String p_KVO, XmlPullParser p_pmParser, int rec_cnt) {
		try {
			
		    int eventType = p_pmParser.getEventType();
		    
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	if (eventType == XmlPullParser.START_DOCUMENT) {
		    	} else if (eventType == XmlPullParser.START_TAG) {
		    		String parsername= p_pmParser.getName();
		    		
		    		// Only these four record tags are numbered. Other repeated tags still
		    		// overwrite each other.
		    		if (parsername.equals("PHRASE") || parsername.equals("item") || parsername.equals("link") || parsername.equals("cat")) {
		    			parsername += "_" + rec_cnt; 
		    			rec_cnt++;
		    		}
		    		
		    		
		    			NSDictionary nd = new NSDictionary();
		    			pm_root.put(parsername, nd);
		    			
		    			int attribCount = p_pmParser.getAttributeCount();
		    			if (attribCount>0&&parsername!=null) {
			    			for (int i=0; i < attribCount; i++) {
			    				String nsstring_name = p_pmParser.getAttributeName(i);
			    				String nsstring_value = p_pmParser.getAttributeValue(i);
			    				if (nsstring_name!=null && nsstring_value!=null) {
			    					nsstring_value = nsstring_value.trim();
			    					if (nsstring_value != null) nd.put(nsstring_name, nsstring_value);
			    				}
			    			}
		    			}
		    			
		    			eventType = p_pmParser.next();
		    			makeComplexDictForBackupRestore(nd, parsername, p_pmParser, rec_cnt);
		    			
		    		
		    	} else if (eventType == XmlPullParser.END_TAG) {
			   		return;
		    	} else if (eventType == XmlPullParser.TEXT) {
		    		if (p_pmParser.isWhitespace() == false) {	    			
		    			if (pm_root != null) {	    				
		    				String parsertext = p_pmParser.getText();
		    				if (parsertext != null && p_KVO != null) {
		    					
		    					parsertext = parsertext.trim();
		    					if (parsertext != null && parsertext.length() > 0) {
		    						pm_root.put("_value_", parsertext);
		    					}
		    				}
		    			}
		    		}
		    	}
		    	
		    	eventType = p_pmParser.next();
		    }
			
		} catch (Exception e) {
			if (DBGEN) Log.d(DBGLEVEL, "makeComplexDictForBackupRestore::EXCEPTION: "+e.getMessage()+ " "+e.toString());
		}
	} 

	

	/**
	 * Returns null for a null dictionary or on any exception while building.
	 */
	public String dict2XML(String keyName, NSDictionary mydict) {
		try {
			if (mydict != null) {
				final StringBuilder sb = new StringBuilder();
				
				dumpDictToXMLString(keyName, sb, mydict);
				
				return sb.toString();
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
	
	//////////////////////////
	/////////////DB-BLOCK TABLE
	//////////////////////////
	
	public void checkBlockDataExists() {
		try {
			SQLiteDatabase p_DB = this.getReadableDatabase();
			
			// The table is looked up in sqlite_master and created only when absent, so existing
			// rows are kept.
			Cursor cursor = p_DB.query("sqlite_master", new String[] {"name"}, "type='table' AND name='blockdata'", null, null, null, null);
			if (cursor != null) {
				if(cursor.getCount() == 0) {
					this.dbBlockDataReset();
					if (DBGEN) Log.d(DBGLEVEL, "Table created: blockdata");
				}
			}
			cursor.close();
			p_DB.close();
		} catch (Exception e){
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception: checkBlockDataExists: "+e.getMessage()+ " / "+e.toString());
		}	
	}
	
	/**
	 * The table is dropped first, so calling this on an existing table deletes all block data.
	 */
	public void dbBlockDataReset() {
		try {
			SQLiteDatabase p_DB = this.getWritableDatabase();
			p_DB.execSQL("DROP TABLE IF EXISTS blockdata;");
			p_DB.execSQL("CREATE TABLE IF NOT EXISTS blockdata " +
					"(idx TEXT NOT NULL PRIMARY KEY, " +
					"data TEXT" +
					");");
			p_DB.close();
		} catch (Exception e) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception: dbBlockDataReset: "+e.getMessage()+ " / "+e.toString());
		}
	}
	
	public void checkTransDataExists() {
		try {
			SQLiteDatabase p_DB = this.getReadableDatabase();
			
			Cursor cursor = p_DB.query("sqlite_master", new String[]{"name"}, "type='table' AND name='transdata'", null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					this.dbTransDataReset();
					if (DBGEN) Log.d(DBGLEVEL, "Table created: transdata");
				}
			}
			cursor.close();
			p_DB.close();
		} catch (Exception e){
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception: checkTransDataExists: "+e.getMessage()+ " / "+e.toString());
		}
	}
	
	public void dbTransDataReset() {
		try {
			SQLiteDatabase p_DB = this.getWritableDatabase();
			p_DB.execSQL("DROP TABLE IF EXISTS transdata;");
			// One row per (idx, lng) pair, so the same idx can hold one text per language.
			p_DB.execSQL("CREATE TABLE IF NOT EXISTS transdata " +
					"(idx TEXT NOT NULL, lng TEXT NOT NULL, data TEXT, PRIMARY KEY(idx,lng)" +
					");");
		} catch (Exception e) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception: dbTransDataReset: "+e.getMessage()+ " / "+e.toString());
		}
	}
	

	
	public void checkBlockedListExists() {
		try {
			SQLiteDatabase p_DB = this.getReadableDatabase();
			
			Cursor cursor = p_DB.query("sqlite_master", new String[] {"name"}, "type='table' AND name='blockedlist'", null, null, null, null);
			if (cursor != null) {
				if(cursor.getCount() == 0) {
					this.dbBlockedListReset();
					if (DBGEN) Log.d(DBGLEVEL, "Table created: blockedlist");
				}
			}
			cursor.close();
			p_DB.close();
		} catch (Exception e){
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception: checkBlockedListExists: "+e.getMessage()+ " / "+e.toString());
		}	
	}

	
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
					String[] colnames = cursor.getColumnNames();
					for(int i=0;i<colnames.length; i++){    		
						String key = colnames[i];
						String val = cursor.getString(i);
						if( key != null && val != null )
							sb.append( String.format("<%s>%s</%s>", key, TextUtils.htmlEncode(val), key ) );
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
	    	    String value = cursor.getString(0);
	    	    if( value != null ) {
	    	    	cursor.close();
	    			db.close();
	    	    	return value;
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
		String origUsbOiPidx = getPhraseUSB_OI_PIDX_By_Lidx(lidx);
		String origSno = read_usb_sno_by_oi_pidx(origUsbOiPidx);
		
		if(origLabel==null||origSno==null||origLabel.length()==0)
			return;
		String newLabel = origLabel + " (+)";
		DDXMLElement p4 = PhraseX.makeP4FromB64String(getPhraseItemByLidx(lidx, "p4") );
		
		if( p4 != null ) {
			boolean is_use_offline = usePhraseOffline_ByLidx( Integer.valueOf(lidx) );
			PhraseX.setSyncActive(p4,false);
			PhraseX.setOrigOiPidx(p4,"0");
			PhraseX.setChangeDateTs(p4,"0");
			PhraseX.setChangeDateFt(p4,"0");	
			initWithEmptyPhrase( plnk, origUsbOiPidx, null, newLabel, position);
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


	
	

	

	
     /**
      * Each column is cleared in its own try block with its own connection, so a failure on one
      * column is only logged and the later columns are still reset. Afterwards every row has
      * ho='0' and both okey and mkey set to '---'.
      */
     public void deaktivateAllUSBKeyOfflineModes(){
    	 
	        try {

	             String UPDATE_USBKEY_TABLE = String.format("UPDATE usbkey set ho='0';"); 

	             SQLiteDatabase db = this.getWritableDatabase();
			     db.execSQL(UPDATE_USBKEY_TABLE); 
			     db.close();
			     
	        } catch (Exception e) {
	        	if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in (1)deaktivateAllUSBKeyOfflineModes: " + e.getMessage() + " / " + e.toString() );
	         }  
	        
	        try {

	             String UPDATE_USBKEY_TABLE = String.format("UPDATE usbkey set okey='---';"); 

	             SQLiteDatabase db = this.getWritableDatabase();
			     db.execSQL(UPDATE_USBKEY_TABLE); 
			     db.close();
			     
	        } catch (Exception e) {
	        	if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in (2)deaktivateAllUSBKeyOfflineModes: " + e.getMessage() + " / " + e.toString() );
	         }  	        

	        try {

	             String UPDATE_USBKEY_TABLE = String.format("UPDATE usbkey set mkey='---';"); 

	             SQLiteDatabase db = this.getWritableDatabase();
			     db.execSQL(UPDATE_USBKEY_TABLE); 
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

        String UPDATE_USBKEY_TABLE = "";

        if (hoflag) UPDATE_USBKEY_TABLE = "UPDATE usbkey set ho='1' where oi_pidx=?;";
        else		UPDATE_USBKEY_TABLE = "UPDATE usbkey set ho='0' where oi_pidx=?;";

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(UPDATE_USBKEY_TABLE, new Object[] { oi_pidx });  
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
	
	       c = db.rawQuery("SELECT ho from usbkey where oi_pidx=?;", new String[] { oi_pidx });
	       if (c != null ) {
	           if  (c.moveToFirst()) {
	       	     	// getInt on a NULL or non-numeric column yields 0 in SQLite, which lands in
	       	     	// the false branch.
	       	     	if (c.getInt(0) == 1 )  hoflag = true ;  // only if val = 1 FALSE otherwise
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
         * A null permitflag throws NullPointerException on unboxing. The catch logs it and no update
         * is made.
         */
        public void set_permitKeyHash_mode( String oi_pidx, Boolean permitflag  ){

           try {

	        	   String UPDATE_USBKEY_TABLE = "";        	   
	        	   if (permitflag) 	UPDATE_USBKEY_TABLE = "UPDATE usbkey set permitKeyHash='1' where oi_pidx=?;";
	        	   else			UPDATE_USBKEY_TABLE = "UPDATE usbkey set permitKeyHash='0' where oi_pidx=?;";

	        	   SQLiteDatabase db = this.getWritableDatabase();
	        	   db.execSQL(UPDATE_USBKEY_TABLE, new Object[] { oi_pidx });  
	        	   db.close();

	    	} catch (Exception e) {
	    		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in set_permitKeyHash_mode: " + e.getMessage() + " / " + e.toString() );
    		
	    	}
 }    
    

    public boolean get_permitKeyHash_mode( String oi_pidx){

        Cursor c;
        boolean permitflag = false;

        try {

	       SQLiteDatabase db = this.getReadableDatabase();             
	
	       c = db.rawQuery("SELECT permitKeyHash from usbkey where oi_pidx=?;", new String[] { oi_pidx });
	       if (c != null ) {
	           if  (c.moveToFirst()) {
	       	     	if (c.getInt(0) == 1 )  permitflag = true ;  // only if val = 1 FALSE otherwise
	    	     }
	       }
	       c.close();
	       db.close();	 

        } catch (Exception e) {
         	if (DBGEN) Log.d(DBGLEVEL,"DB-Exception get_permitKeyHash_mode: " + e.getMessage() + " / " + e.toString() );

        }

	       return permitflag; 
    }    
    

    
    /**
     * oi_pidx is bound as its decimal string form, so it matches rows whose key text equals that
     * number, for example 42 matches '42'.
     */
    public void set_ignore_mode( int oi_pidx, boolean ignflag  ){

        try {

		  String UPDATE_USBKEY_TABLE = "";        	   
		  if (ignflag) 	UPDATE_USBKEY_TABLE = "UPDATE usbkey set ign='1' where oi_pidx=?;";
		  else			UPDATE_USBKEY_TABLE = "UPDATE usbkey set ign='0' where oi_pidx=?;";

		  SQLiteDatabase db = this.getWritableDatabase();
		  db.execSQL(UPDATE_USBKEY_TABLE, new Object[] { String.valueOf(oi_pidx) });  
		  db.close();

   	} catch (Exception e) {
   		if (DBGEN) Log.d(DBGLEVEL,"DB-Exception in set_ignore_mode: " + e.getMessage() + " / " + e.toString() );
   		
    	}
}  
    
 
    
    
   public boolean get_ignore_mode( int oi_pidx){

        Cursor c;
        boolean ignflag = false;

        try {

	       SQLiteDatabase db = this.getReadableDatabase();             
	
	       c = db.rawQuery("SELECT ign from usbkey where oi_pidx=?;", new String[] { String.valueOf(oi_pidx) });
	       if (c != null ) {
	           if  (c.moveToFirst()) {
	       	     	if (c.getInt(0) == 1 )  ignflag = true ;  // only if val = 1 FALSE otherwise
	    	     }
	       }
	       c.close();
	       db.close();	 
	       
        } catch (Exception e) {
         	if (DBGEN) Log.d(DBGLEVEL,"DB-Exception get_ignore_mode: " + e.getMessage() + " / " + e.toString() );

        }
	       
	       return ignflag; 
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
    		  String UPDATE_USBKEY_TABLE = "UPDATE usbkey set mode=? where oi_pidx=?;";

    		  SQLiteDatabase db = this.getWritableDatabase();
    		  db.execSQL(UPDATE_USBKEY_TABLE, new Object[] { mode, oi_pidx });  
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

		       c = db.rawQuery("SELECT mode from usbkey where oi_pidx=?;", new String[] { oi_pidx });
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

		       c = db.rawQuery("SELECT qrc from usbkey where oi_pidx=?;", new String[] { oi_pidx });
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

		       c = db.rawQuery("SELECT ltc from usbkey where oi_pidx=?;", new String[] { oi_pidx });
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
	                   ltcList.add(c.getString(c.getColumnIndex("ltc")));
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
         						AESPlnk korrectAES = AESPlnk.getCorrectAesKeyForUSBKey( context,USBOiPidx,false );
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
          						AESPlnk korrectAES = AESPlnk.getCorrectAesKeyForUSBKey( context,USBOiPidx,false );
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
	                   oi_pidxList.add(c.getString(c.getColumnIndex("oi_pidx")));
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
	                	  // elements. Values are XML-escaped.
	                	  if (colname != null && colval != null )  XMLresultString.append(String.format("<%s>%s</%s>", colname,TextUtils.htmlEncode(colval),colname));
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
      	       c = db.rawQuery("SELECT oi_pidx,sort, valid, mode, sno, myname, curr_bank, bank_0, bank_1, skey, tier from usbkey  where mode='2' and oi_pidx=?;", new String[] { String.valueOf(usb_oi_pidx) });
      	       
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
   	       
   	       c = db.rawQuery("SELECT * from usbkey where oi_pidx=?;", new String[] { String.valueOf(usb_oi_pidx) });
   	       
   	       if (c != null ) {
   	           boolean hasNext = c.moveToFirst();

   	           while ( hasNext) {
   	               	 
   	                  String[] colnames = c.getColumnNames();
   	                  for (int i = 0; i < colnames.length; i++) {
   	                	                      			  
   	                	  String colname = colnames[i];
   	                	  String colval = c.getString(i);                	 

   	                	  if (colname != null && colval != null )  XMLresultString.append(String.format("<%s>%s</%s>", colname,TextUtils.htmlEncode(colval),colname));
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
  	       
  	       c = db.rawQuery("SELECT * from usbkey where mode=? and oi_pidx=?;", new String[] { String.valueOf(mode), String.valueOf(usb_oi_pidx) });
  	       
  	       if (c != null ) {
  	           boolean hasNext = c.moveToFirst();

  	           while ( hasNext) {
  	               	 
  	                  String[] colnames = c.getColumnNames();
  	                  for (int i = 0; i < colnames.length; i++) {
  	                	                      			  
  	                	  String colname = colnames[i];
  	                	  String colval = c.getString(i);                	 

  	                	  if (colname != null && colval != null )  XMLresultString.append(String.format("<%s>%s</%s>", colname,TextUtils.htmlEncode(colval),colname));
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

			  c = db.rawQuery("SELECT myname from usbkey where ltc=?;", new String[] { ltc });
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

	    	   c = db.rawQuery("SELECT myname from usbkey where oi_pidx=?;", new String[] { oi_pidx });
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

		       c = db.rawQuery("SELECT tkn from usbkey where ltc=?;", new String[] { ltc });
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
 
    
 



	/**
	 * Returns the first matching oi_pidx, or null when there is no row, the value is NULL, or the
	 * query fails.
	 */
	public String read_oi_pidx_by_ltc(String ltc)
	{
		try
		{
			SQLiteDatabase sqldb = this.getReadableDatabase();
			Cursor opidxCursor = sqldb.rawQuery("SELECT oi_pidx from usbkey where ltc=?;", new String[] { ltc });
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
			Cursor snoCursor = sqldb.rawQuery("SELECT sno from usbkey where oi_pidx=?;", new String[] { oi_pidx });
			if(snoCursor != null)
			{
				if(snoCursor.moveToFirst())
				{
					snoCursor.getColumnNames();
					String sno 	= snoCursor.getString(0);
					if (sno != null)
					{
						snoCursor.close();
						sqldb.close();
						return sno;
					}
				}
			}
			snoCursor.close();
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
			Cursor bank0Cursor = sqldb.rawQuery("SELECT bank_0 from usbkey where oi_pidx=?;", new String[] { oi_pidx });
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
					filtlist.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(ltc_elem)).build());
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
			Cursor blockCursor = sqldb.rawQuery("SELECT * from blockdata where idx=?;", new String[] { key });
			if(blockCursor != null)
			{
				if(blockCursor.moveToFirst())
				{
					blockCursor.getColumnNames();
					String param = blockCursor.getString(1);
					if (param != null)
					{
						blockCursor.close();
						sqldb.close();
						return param;
					}
				}
			}
			blockCursor.close();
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
			char[] certpass = cert_pwd.toCharArray();

			KeyManagerFactory kmfactory = KeyManagerFactory.getInstance("X509");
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
				NSDictionary xmldata = DB.makeComplexDictionary(lngdef);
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
								if(oablock.getClass().equals(NSDictionary.class))
								{
									NSDictionary dictionary = (NSDictionary)oablock;

									String title = getDictStringValue((NSDictionary)dictionary.objectForKey("title"), "_value_");

									String idx = getDictStringValue((NSDictionary)dictionary.objectForKey("idx"), "_value_");

									String sort = getDictStringValue((NSDictionary)dictionary.objectForKey("sort"), "_value_");

									String fname = getDictStringValue((NSDictionary)dictionary.objectForKey("fname"), "_value_");

									String nvers = getDictStringValue((NSDictionary)dictionary.objectForKey("nvers"), "_value_");

									// Each row is written through its own database handle and its
									// own try block. A single failing entry is logged and skipped,
									// and the rest still load. INSERT OR REPLACE keeps only the
									// last entry for a repeated idx.
									SQLiteDatabase sqldb_update = null;
									try {
										sqldb_update = this.getWritableDatabase();
										sqldb_update.execSQL("INSERT OR REPLACE INTO lngdef (idx, sort, title, fname, cvers, nvers) VALUES ( ?, ?, ?, ?, ?, ? );", new Object[] { idx, sort, title, fname, "0", nvers });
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
			Cursor listCursor = sqldb.rawQuery("SELECT * from lngdef order by sort desc;", null);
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
							xmldata.append(String.format("<%s>%s</%s>", fld, TextUtils.htmlEncode(value), fld));
					}
					xmldata.append(String.format("</row_%d>", rownum));
					read_more_data = listCursor.moveToNext();
					rownum++;
				}
			}
			listCursor.close();
			sqldb.close();
			xmldata.append("</root>");
			retblock = makeComplexDictionary(xmldata.toString());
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
			Cursor lngCursor = sqldb.rawQuery(String.format("SELECT %s from lngdef where idx=?;", fldName), new String[] { idx });
			if (lngCursor != null)
			{
				if (lngCursor.moveToFirst())
				{
					lngCursor.getColumnNames();
					String param = lngCursor.getString(0);
					if (param != null)
					{
						lngCursor.close();
						sqldb.close();
						return Integer.valueOf(param);
					}
				}
			}
			lngCursor.close();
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
			Cursor lngCursor = sqldb.rawQuery(String.format("SELECT %s from lngdef where %s='%s';", fldName, fldName, "0"), null);
			if (lngCursor != null)
			{
				if (lngCursor.moveToFirst())
				{
					String param = lngCursor.getString(0);
					if (param != null)
					{
						lngCursor.close();
						sqldb.close();
						return !Boolean.valueOf(param);	// is 0 then we need to initial. 0 = FALSE
					}
				}
			}
			lngCursor.close();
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
				NSDictionary xmldata = DB.makeComplexDictionary(lngdef);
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
								if(oablock.getClass().equals(NSDictionary.class))
								{
									NSDictionary dictionary = (NSDictionary)oablock;

									String idx = getDictStringValue((NSDictionary)dictionary.objectForKey("idx"), "_value_");

									int nversval = getDictIntValue((NSDictionary)dictionary.objectForKey("nvers"), "_value_");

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

			String kbddef = readTXTFile(ctx, "kbd_def.xml");
			if(kbddef != null && kbddef.length() > 0)
			{
				NSDictionary xmldata = DB.makeComplexDictionary(kbddef);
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
								if(oablock.getClass().equals(NSDictionary.class))
								{
									NSDictionary dictionary = (NSDictionary)oablock;

									String title = getDictStringValue((NSDictionary)dictionary.objectForKey("title"), "_value_");

									String idx = getDictStringValue((NSDictionary)dictionary.objectForKey("idx"), "_value_");

									String sort = getDictStringValue((NSDictionary)dictionary.objectForKey("sort"), "_value_");

									String fname = getDictStringValue((NSDictionary)dictionary.objectForKey("fname"), "_value_");

									String nvers = getDictStringValue((NSDictionary)dictionary.objectForKey("nvers"), "_value_");

									// Per-row handle and catch, as in dbLngDefReset, so one bad
									// definition does not stop the load. Duplicate idx values keep
									// the last entry.
									SQLiteDatabase sqldb_update = null;
									try {
										sqldb_update = this.getWritableDatabase();
										sqldb_update.execSQL("INSERT OR REPLACE INTO kbddef (idx, sort, title, fname, cvers, nvers) VALUES ( ?, ?, ?, ?, ?, ? );", new Object[] { idx, sort, title, fname, "0", nvers });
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
/**
 * Every public method opens the database through this helper and closes it again before returning,
 * so no connection is held between calls. Every failure is caught and logged only when DBGEN is
 * set, so callers see a default value instead of an exception.
 */

//	======================================================================================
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
				boolean hasNext = cursor.moveToFirst();
				while(hasNext) {
					// Row keys follow cursor position, so row_0 is the first row returned by the
					// query.
					xstr = "row_"+x;
					strb.append(String.format("<%s>",xstr));
					String[] colnames = cursor.getColumnNames();
					for (int i = 0; i < colnames.length; i++) {
						String k = colnames[i];
						String v = cursor.getString(i);
						// NULL columns are left out of the row, so readers must allow for a
						// missing key.
						if(k!=null && v!=null) {
							xstr=String.format("<%s>%s</%s>",k,TextUtils.htmlEncode(v),k);
							strb.append(xstr);
						}
					}
					xstr = "row_"+x;
					strb.append(String.format("</%s>",xstr));
					hasNext = cursor.moveToNext();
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
				Cursor cursor = db.rawQuery("SELECT cvers from kbddef where idx=?;", new String[]{String.valueOf(idx)});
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
		Cursor cursor = db.rawQuery("SELECT nvers from kbddef where idx=?;", new String[]{String.valueOf(idx)});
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
			db.execSQL("DELETE from kbddef where idx=?;", new Object[]{String.valueOf(idx)});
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
				db.execSQL(String.format("UPDATE kbddef set cvers='%d' where idx=?;", value), new Object[]{String.valueOf(idx)});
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
				db.execSQL("INSERT OR REPLACE INTO blockdata (idx, data) VALUES (?,?)", new Object[]{String.valueOf(idx), String.valueOf(data)});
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
			db.execSQL("DELETE from blockdata where idx=?;", new Object[]{String.valueOf(idx)});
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
	 * data is NULL, deflt is returned, or idx itself when deflt is null.
	 */
	public String getTransdata(String idx, String deflt){

		// Starting with the fallback means it is returned whenever the lookup fails or throws.
		String data = (deflt != null) ? deflt : idx;
		try {
			/* PARAMS [0] uuid of idx, [1] language "DE" "EN" etc... */
			String PARAMS[] = {String.valueOf(idx),String.valueOf(GETLNG())};
			/* SELECT - set database is READABLE only */
			SQLiteDatabase db;
			db = this.getReadableDatabase();

			Cursor cursor = db.rawQuery("SELECT data from transdata where idx=? and lng=?;", PARAMS);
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
					db.execSQL("INSERT OR REPLACE INTO transdata (idx, lng, data) VALUES (?,?,?);", PARAMS);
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
   * CURRENT_DB_VERSION is the schema version recorded when phraselist is created.
   */
  void setCurrentDBVersion(){
	  this.setDBVersion(CURRENT_DB_VERSION);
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
			Cursor cursor = db.rawQuery(String.format("SELECT dbv as dbv from plnkversion where idx='%d';",1), null);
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
			sdb.execSQL( sb.toString() );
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
				sdb.execSQL( sb.toString() );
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
			String xml;
			{
				// Groups clink rows by (c_idx, p_idx); ccx counts rows per pair and midx is the
				// highest idx in the pair. Pairs with ccx > 1 are duplicates, pairs with ccx == 1
				// are checked for a missing phrase or category.
				stmt = String.format("SELECT COUNT(c_idx) as ccx,MAX(idx) as midx ,cl_sort,c_idx,p_idx from clink group by c_idx,p_idx order by cl_sort desc;");
				SQLiteDatabase sdb = this.getReadableDatabase();
				Cursor mCursor = sdb.rawQuery( stmt, null );
				StringBuilder sb = new StringBuilder();
				sb.append("<root>");
				dumpSQLResult(mCursor, sb, 0);
				sb.append("</root>");
				sdb.close();
				xml = sb.toString();
				// The query result is dumped as XML under a synthetic <root> element and walked
				// sibling by sibling; an empty result gives a null first child and the loop is
				// skipped.
				Node root = DDXMLElement.initWithXMLString( xml ).getFirstChild();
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
							Log.d(DBGLEVEL,("Rec: " + dele.XMLString() ));
							try {
								// Keeps only the row with the highest idx of a duplicated pair.
								// Example: idx 5, 9 and 12 for the same pair give midx 12, so 5
								// and 9 are deleted.
								stmt = String.format("DELETE from clink where idx<'%s' and c_idx='%s' and p_idx='%s';",
										 midx, c_idx,  p_idx);
								SQLiteDatabase deleteSdb = this.getWritableDatabase();
								deleteSdb.execSQL(stmt);
								deleteSdb.close();
							}
							catch (Exception exc) {if(DBGEN){Log.d(DBGLEVEL,("DB-Exception setDBModifications_DB_from_24_to_25 1: " + exc.getMessage() + " / " + exc.toString() ));};}
						}
						else {
							if ( ccx == 1 ) {
								// Check PH exist
								SQLiteDatabase checkSdb = this.getReadableDatabase();
								// The inner joins drop the row when either the phrase (p_idx) or
								// the category (c_idx) no longer exists, so no match means the
								// link is orphaned.
								stmt = String.format("SELECT clink.* from clink join phraselist on  phraselist.lidx = clink.p_idx join category on category.lidx = clink.c_idx where clink.c_idx='%s' and clink.p_idx='%s';",
										 c_idx,  p_idx);
								Cursor lCursor = checkSdb.rawQuery( stmt, null );
								boolean  linkTargetsFound = lCursor.moveToFirst();
								lCursor.close();
								checkSdb.close();
								if ( linkTargetsFound ) {
									Log.d(DBGLEVEL,("Gefunden: " + p_idx + " - " + c_idx ));
								}
								else {
									Log.d(DBGLEVEL,("Löschen: " + p_idx + " - " + c_idx ));
									SQLiteDatabase deleteSdb = this.getWritableDatabase();
									// Reached only when the single link for this pair has no
									// matching phrase or category.
									stmt = String.format("DELETE from clink where c_idx='%s' and p_idx='%s';", c_idx,  p_idx);
									deleteSdb.execSQL( stmt );
									deleteSdb.close();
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
			SQLiteDatabase sdb = this.getReadableDatabase();
			// Reads every phrase row and turns the XML dump into nested dictionaries keyed by row;
			// each column sits under its "_value_" entry.
			Cursor cur = sdb.rawQuery("SELECT * from phraselist;", null );
			String xml ;
			StringBuilder sb = new StringBuilder();
			sb.append("<root>");
			dumpSQLResult(cur, sb, 0);
			sb.append("</root>");
			sdb.close();
			xml = sb.toString();
			NSDictionary dict = makeComplexDictionary( xml );
			if ( dict != null && dict.size() > 0 ) {
				NSDictionary tab = (NSDictionary) dict.objectForKey("root" );
				if ( tab != null && tab.size() > 0 ) {
					int count =  tab.count();
					String[] keys = tab.allKeys();
					for (int i=0; i<count; i++){
						NSObject rec = tab.objectForKey( keys[i] );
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
								AESPlnk aesKey =  AESPlnk.getCorrectAesKeyForUSBKey(context, usb_oi_pidx, false );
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
		newCategory(( "_CAT_FAVORITE_" ), CAT_TYPE_FAVORITE,  ( _CAT_FAVORITE_UUID ), ( _NULL_CATEGORY ));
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
		Object[] args = new Object[] { String.valueOf(name), nextCategorySorter(), type, loc_uuid, String.valueOf(puuid) };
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
/**
 * SQLiteOpenHelper holding the phrase, category, category-link (clink) and USB-key queries. Each
 * method opens its own connection and closes it before returning, so the helpers can call one
 * another freely.
 */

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
        return Integer.parseInt(result);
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
		return Integer.parseInt(result);
	}
	/**
	 * For example, if links in category 3 have cl_sort values 10 and 20, the next link gets 30.
	 */
	int nextCLinkSorter(int i_c_idx) {
		return (10 + highestCLinkSorter(i_c_idx));
	}

    // MD5 over the phrase row, serialized as <column>value</column> pairs
    public String phraseHash(int i_p_idx) {
        String result = "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(String.format("SELECT * from phraselist where lidx='%d';", i_p_idx), null);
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
        byte[] phraseData = result.getBytes();
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
        } catch (Exception x) {		}
        // MD5 yields a 16-byte digest. If no row matches, it is the digest of zero bytes.
        return FC.byteArrayToHexString(digest.digest(phraseData));
    }
    /**
     * This applies the same digest-and-hex step as phraseHash to an arbitrary string, using the
     * default charset bytes.
     */
    static public String makeMD5(String instring) {
        byte[] phraseData = instring.getBytes();
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
        } catch (Exception x) {		}
        return FC.byteArrayToHexString(digest.digest(phraseData));
    }

	public boolean isPhraseAssignedToCategorie(int i_p_idx, int i_c_Idx) {
		String result = "0";
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(String.format("SELECT COUNT(idx) from clink where p_idx='%d' and c_idx='%d';", i_p_idx, i_c_Idx), null );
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
		return Integer.parseInt(result) > 0;
	}
	
	/**
	 * The sort key and hash are computed first, each on its own connection, before the write
	 * connection opens. The integers are formatted into the SQL, while the serial number and hash
	 * are bound as arguments.
	 */
	public void addPhrase2Category(int i_c_Idx, int i_p_idx, String s_usb_sno) {
		try {
			int i_cl_sorter = nextCLinkSorter(i_c_Idx);
            String s_p_hash = phraseHash(i_p_idx);
			String s_sql = String.format("INSERT OR REPLACE INTO clink (cl_sort, c_idx, p_idx, usb_sno, p_hash) VALUES ('%d', '%d', '%d', ?, ? );", i_cl_sorter, i_c_Idx, i_p_idx);
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(s_sql, new Object[] { s_usb_sno, s_p_hash });
			db.close();
		} catch (Exception x) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception addPhrase2Category: " + x.getMessage() + " / " + x.toString());
		}
	}
	public void removePhraseFromCategory(int i_c_Idx, int i_p_idx) {
		try {
			String s_sql = String.format("DELETE from clink where c_idx='%d' and p_idx='%d';", i_c_Idx, i_p_idx);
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
			db.execSQL(String.format("INSERT OR REPLACE INTO usbkey (oi_pidx, mode, sno, ltc, qrc, tkn) VALUES ('%s', '%s', '%s', '%s', '%s', '%s' );", "0", "9", "0", "0", "0", "0"));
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
		return Integer.parseInt(result);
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
		return Integer.parseInt(result);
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
		return Integer.parseInt(result);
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
		return result;
	}
	public int countCategoryItems4Worker(String s_oi_pidx, int i_c_idx) {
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
			Cursor cursor = db.rawQuery(sql, new String[] { s_oi_pidx } );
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
		return Integer.parseInt(result);
	}
	
	/**
	 * This builds an XML string in which each row becomes <PHRASE_n>, numbered from 0 in query
	 * order, then parses it into a dictionary. Null columns are omitted, but empty ones are kept,
	 * unlike in phraseHash. The result is null if any step throws.
	 */
	public NSDictionary dumpPhraseList4Worker(String s_oi_pidx, int i_c_idx, boolean b_sort_by_label) {
		String s_opener = "<root>";
		String s_closer = "</root>";
		StringBuilder sb = new StringBuilder(s_opener);
		NSDictionary root_dict = null;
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
			Cursor cursor = db.rawQuery(sql, new String[] { s_oi_pidx } );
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
							sb.append(String.format("<%s>%s</%s>", colname, TextUtils.htmlEncode(colcont), colname));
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
			root_dict = DB.makeComplexDictionary(sb.toString());
			root_dict = (NSDictionary) root_dict.objectForKey("root");
		} catch (Exception y) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList4Worker: " + y.getMessage() + " / " + y.toString());
		}		
		return root_dict;
	}
	/**
	 * This is the offline counterpart of dumpPhraseList4Worker. It is not limited to one key, only
	 * to offline phrases of keys with ho='1'.
	 */
	public NSDictionary dumpOfflinePhraseList4Worker(int i_c_idx, boolean b_sort_by_label) {
		String s_opener = "<root>";
		String s_closer = "</root>";
		StringBuilder sb = new StringBuilder(s_opener);
		NSDictionary root_dict = null;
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
							sb.append(String.format("<%s>%s</%s>", colname, TextUtils.htmlEncode(colcont), colname));
						}
					}
					sb.append( String.format("</PHRASE_%d>", idx));
					idx++;
				}
			} 
			cursor.close();
			db.close();
			sb.append( s_closer );
			root_dict = DB.makeComplexDictionary(sb.toString());
			root_dict = (NSDictionary) root_dict.objectForKey("root");
		} catch (Exception y) {
			if (DBGEN) Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList4Worker: " + y.getMessage() + " / " + y.toString());
		}		
		return root_dict;
	}

	////////////////////////////////////////////////////////
	// Debugging, Debugging!!
	
	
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
								buffer.append(String.format("<%s>%s</%s>", K, TextUtils.htmlEncode(V), K));
							}
						} // for - columns
						moveNext = cursor.moveToNext();
					} // while - moveNext
				} // if - cursor
				cursor.close();
				db.close();
				
				root = makeComplexDictionary(buffer.append("</root>").toString());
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
						cx = Integer.parseInt(V);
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
			root = makeComplexDictionary(buffer.append("</root>").toString());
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
		int firstRecNumber = 0;
		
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
			dumpSQLResult(cursor, buffer, firstRecNumber);
			
			// 2. get all ONLINE content
			if( incOnline ) {
				MYSQL=String.format("SELECT lidx, usb_oi_pidx, label, p1, p4 ,p5, offline from phraselist join usbkey on usbkey.oi_pidx=phraselist.usb_oi_pidx and usbkey.ho='1' where phraselist.offline=0 group by phraselist.p5 order by phraselist.label COLLATE NOCASE ASC;");
				if(searchTerm != null ) {
					MYSQL=String.format("SELECT lidx, usb_oi_pidx, label, p1, p4 ,p5, offline from phraselist join usbkey on usbkey.oi_pidx=phraselist.usb_oi_pidx and usbkey.ho='1' where phraselist.offline=0 and (phraselist.label like '%%' || ? || '%%' OR phraselist.p1 like '%%' || ? || '%%') group by phraselist.p5 order by phraselist.label COLLATE NOCASE ASC;");
				}
				db = getReadableDatabase();
				cursor = db.rawQuery(MYSQL, args);
				firstRecNumber = 10000;
				dumpSQLResult(cursor, buffer, firstRecNumber);
			}

			db.close();
			root = makeComplexDictionary(buffer.append("</root>").toString());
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
							buffer.append(String.format("<%s>%s</%s>", K, TextUtils.htmlEncode(V), K));
						}
					} // for - columns
					moveNext = cursor.moveToNext();
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			
			root = makeComplexDictionary(buffer.append("</root>").toString());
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
							buffer.append(String.format("<%s>%s</%s>", K, TextUtils.htmlEncode(V), K));
						}
					} // for - columns
					moveNext = cursor.moveToNext();
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			
			root = makeComplexDictionary(buffer.append("</root>").toString());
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
							buffer.append(String.format("<%s>%s</%s>", K, TextUtils.htmlEncode(V), K));
						}
					} // for - columns
					moveNext = cursor.moveToNext();
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			
			root = makeComplexDictionary(buffer.append("</root>").toString());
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
						return Integer.parseInt(V);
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
							buffer.append(String.format("<%s>%s</%s>", K, TextUtils.htmlEncode(V), K));
						}
					} // for - columns
					buffer.append(String.format("</CATEGORY_%d>", ctx));
					moveNext = cursor.moveToNext();
					ctx++;
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			root = makeComplexDictionary(buffer.append("</root>").toString());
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
		return (NSDictionary)makeComplexDictionary(sb.toString()).objectForKey("root");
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
							buffer.append(String.format("<%s>%s</%s>", K, TextUtils.htmlEncode(V), K));
						}
					} // for - columns
					buffer.append(String.format("</CATEGORY_%d>", ctx));
					moveNext = cursor.moveToNext();
					ctx++;
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			root = makeComplexDictionary(buffer.append("</root>").toString());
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
							buffer.append(String.format("<%s>%s</%s>", K, TextUtils.htmlEncode(V), K));
						}
					} // for - columns
					buffer.append(String.format("</CATEGORY_%d>", ctx));
					moveNext = cursor.moveToNext();
					ctx++;
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			root = makeComplexDictionary(buffer.append("</root>").toString());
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
							buffer.append(String.format("<%s>%s</%s>", K, TextUtils.htmlEncode(V), K));
						}
					} // for - columns
					moveNext = cursor.moveToNext();
				} // while - moveNext
			} // if - cursor
			cursor.close();
			db.close();
			
			root = makeComplexDictionary(buffer.append("</root>").toString());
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

	public void update_cat_label(int lidx, String new_label) {

		try {
			String SQL = String.format(
					"UPDATE category set label=? where lidx='%d';",
					lidx);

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
					return Integer.parseInt(ret_val);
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
					return Integer.parseInt(ret_val);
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
				int nrRow = 0;
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					// Each row gets its own numbered wrapper (PHRASE_0, PHRASE_1, ...). Without
					// it, rows would repeat the same column keys at one level.
					plist_sb.append(String.format("<PHRASE_%d>",nrRow));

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
									TextUtils.htmlEncode(val), key));
						}
					}
					plist_sb.append(String.format("</PHRASE_%d>",nrRow));
					nrRow += 1;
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

		return (NSDictionary) DB.makeComplexDictionary(sb.toString())
				.objectForKey("root");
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

		return (NSDictionary) DB.makeComplexDictionary(sb.toString())
				.objectForKey("root");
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
				int nrRow = 0;
				for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
					plist_sb.append(String.format("<PHRASE_%d>",nrRow));

					String[] col = c.getColumnNames();

					for (int j = 0; j < col.length; j++) {
						String key = col[j];
						String val = c.getString(j);
						// Null values are skipped here, so a row's dictionary lacks the keys of
						// null columns, including unlinked clink columns.
						if (key != null && val != null) {
							plist_sb.append(String.format("<%s>%s</%s>", key,
									TextUtils.htmlEncode(val), key));
						}
					}
					plist_sb.append(String.format("</PHRASE_%d>",nrRow));
					nrRow += 1;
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
									TextUtils.htmlEncode(val), key));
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
									TextUtils.htmlEncode(val), key));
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
				for(boolean hasItem = c.moveToFirst(); hasItem; hasItem=c.moveToNext()){

					// A separator goes before every label except the first, so no trailing comma
					// is left.
					if (idx > 0) {
						rest_str += ", ";
					}

					String label = c.getString(0);

					// the favorite category is stored under a key and shown translated
					if (label.equals("_CAT_FAVORITE_")) {
						rest_str += cat_fav_lang;
					} else {
						rest_str += label;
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
				int nrRow = 0;
				for(boolean hasItem = c.moveToFirst() ; hasItem; hasItem=c.moveToNext()) {
					test_sb.append(String.format("<CLINK_%d>", nrRow));

					String[] col = c.getColumnNames();

					for (int j = 0; j < col.length; j++) {
						String key = col[j];
						String val = c.getString(j);
						if (key != null && val != null) {
							test_sb.append(String.format("<%s>%s</%s>", key,
									TextUtils.htmlEncode(val), key));
						}
					}
					test_sb.append(String.format("</CLINK_%d>", nrRow));
					nrRow += 1;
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
				for(boolean hasItem=c.moveToFirst(); hasItem; hasItem=c.moveToNext()) {
					list_sb.append(String.format("<%s_%d>", table_name,i));
					String[] col = c.getColumnNames();
					for (int j=0;j<col.length;j++) {
						String key = col[j];
						String val = c.getString(j);

						if (val==null) { val=""; }
						list_sb.append(String.format("<%s>%s</%s>",key,TextUtils.htmlEncode(val),key));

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

                            sqlResult += String.format("<%s>%s</%s>", colName, TextUtils.htmlEncode(colData), colName);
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
                        sqlResult.append(String.format("<%s>%s</%s>", colName, TextUtils.htmlEncode(colData), colName));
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

        // The shifted range includes the moved row itself. That row is overwritten by the final
        // UPDATE below, so the final UPDATE must stay last.
        if (o_sort > n_sort) {
            try {
                String req = "UPDATE category set sort=(sort+10) where sort>='{START}' and sort<='{ENDE}';";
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
     * Works like update_category_sort, but on clink.cl_sort, and only within category c_idx
     * (clink.c_idx). The moved clink row is selected by idx clinkIDX.
     */
    public void update_worker_sort(int c_idx, int clinkIDX, int o_sort, int n_sort_o, int n_sort) {

        // As in the category case, the moved row lies inside the shifted range and gets its final
        // value from the last UPDATE.
        if (o_sort > n_sort) {
            try {
                String req = "UPDATE clink set cl_sort=(cl_sort+10) where cl_sort>='{START}' and cl_sort<='{ENDE}' and c_idx='{CIDX}';";
                req = req.replace("{START}", String.valueOf(n_sort));
                req = req.replace("{ENDE}", String.valueOf(o_sort));
                req = req.replace("{CIDX}", String.valueOf(c_idx));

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
                req = req.replace("{CIDX}", String.valueOf(c_idx));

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
                        clinkIndices[nrClinks++]=cursor.getInt(0);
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
        int itemCount = this.countCategoryItems(cCodeI);

        // Two or fewer entries are never renumbered.
        if (itemCount<=2) return;

        int categSortwert;
        int clinkSortwert=MIN_DIST;
        int lastCategorySortwert=-1;
        try {
            String sqlQ = String.format("SELECT cl_sort from clink where c_idx='%d' order by cl_sort asc;", cCodeI);

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(sqlQ, null);

            // leaving the block early keeps needHomogen set when two neighbours are closer than MIN_DIST
            gapCheck:
            {
                if (cursor!= null)
                {
                    if (cursor.moveToFirst())
                    {
                        do {
                            categSortwert = cursor.getInt(0);

                            if ((lastCategorySortwert>-1)&&(categSortwert-lastCategorySortwert)<MIN_DIST) {
                                needHomogen = true;
                                break gapCheck ;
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
        int[] clinkIndices = getClinkSortIndices4Category(cCodeI);

        try

        {
            SQLiteDatabase db = this.getWritableDatabase();
            // The loop runs up to the count taken before the first query, so clinkIndices must hold at
            // least that many entries.
            for (int ai=0;ai<itemCount;ai++) {

                String update_oldy = String.format("UPDATE clink set cl_sort='%d' where idx='%d';", clinkSortwert,clinkIndices[ai]);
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
    public String dumpUSBPhrase_V2(AESPlnk usbAesKey, String pIdx, String bk_filter) {
        String bkresult = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {


            String sqlQ = "SELECT p4,p1,p2,p3,p5,p6,lidx,usb_oi_pidx,sort,label from phraselist where usb_oi_pidx=? order by sort asc;";
            String[] sqlArgs = new String[]{String.valueOf(pIdx)};

            if (bk_filter!=null) {
                sqlQ = "SELECT p4,p1,p2,p3,p5,p6,lidx,usb_oi_pidx,sort,label from phraselist where usb_oi_pidx=?  and p5=? order by sort asc;";
                sqlArgs = new String[]{String.valueOf(pIdx), bk_filter};
            }

            db = this.getReadableDatabase();
            cursor = db.rawQuery(sqlQ, sqlArgs);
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
                                // usbAesKey, and it is written raw as XML, not wrapped in a tag.
                                xmlBackup= PhraseX.decryptP4ForBackup(usbAesKey,xmlBackup);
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

                                bkresult += String.format("<p_hash>%s</p_hash>", this.phraseHash(Integer.valueOf(colData)));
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
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }

        return null;
    }
    /**
     * Same output as dumpUSBPhrase_V2, but on an exception it returns whatever was built up to
     * that point instead of null.
     */
    public String dumpUSBPhrase_V3(AESPlnk usbAesKey, String pIdx, String bk_filter) {
        String bkresult = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {

            String sqlQ = "SELECT p4,p1,p2,p3,p5,p6,lidx,usb_oi_pidx,sort,label from phraselist where usb_oi_pidx=? order by sort asc;";
            String[] sqlArgs = new String[]{String.valueOf(pIdx)};

            if (bk_filter!=null) {
                sqlQ = "SELECT p4,p1,p2,p3,p5,p6,lidx,usb_oi_pidx,sort,label from phraselist where usb_oi_pidx=? and p5=? order by sort asc;";
                sqlArgs = new String[]{String.valueOf(pIdx), bk_filter};
            }


            db = this.getReadableDatabase();
            cursor = db.rawQuery(sqlQ, sqlArgs);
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


                                xmlBackup= PhraseX.decryptP4ForBackup(usbAesKey,xmlBackup);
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


                                bkresult += String.format("<p_hash>%s</p_hash>", this.phraseHash(Integer.valueOf(colData)));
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
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return bkresult;
    }


    /**
     * Emits one <CRED> element per residentCredData row whose credUUID matches a phrase p5 under
     * pIdx. A non-null cred_uuid restricts the output to that credential.
     */
    public String dumpCredList_V3(AESPlnk usbAesKey, String pIdx, String cred_uuid) {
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
                        boolean doAccept=true;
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
                                _PlnkResult += String.format("<%s>%s</%s>", colName, TextUtils.htmlEncode(colData), colName);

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
        NSDictionary recryptResult= null;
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

                            plnkData += String.format("<%s>%s</%s>", colName, TextUtils.htmlEncode(colData), colName);

                        }

                        plnkData += String.format("</PHRASE_%d>", nrRow);
                        nrRow++;
                    } while (cursor.moveToNext());
                }

            }
            cursor.close();

            db.close();

            plnkData+="</root>";

            recryptResult=makeComplexDictionary(plnkData);
            // The parsed result has "root" as its single top-level key, so unwrapping it leaves
            // the PHRASE_n entries at the top level.
            recryptResult= (NSDictionary) recryptResult.objectForKey("root");

        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList_4_recrypt: " + e.getMessage() + " / " + e.toString());
        }


        return recryptResult;
    }



    /**
     * Same behaviour as dumpPhraseList_4_recrypt, line for line.
     */
    public NSDictionary dumpPhraseList_4_recrypt_orig(String pIdx) {
        String plnkData="<root>";
        NSDictionary recryptResult= null;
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

                            plnkData += String.format("<%s>%s</%s>", colName, TextUtils.htmlEncode(colData), colName);

                        }

                        plnkData += String.format("</PHRASE_%d>", nrRow);
                        nrRow++;
                    } while (cursor.moveToNext());
                }

            }
            cursor.close();

            db.close();

            plnkData+="</root>";

            recryptResult=makeComplexDictionary(plnkData);
            recryptResult= (NSDictionary) recryptResult.objectForKey("root");

        } catch (Exception e) {
            if (DBGEN==true) Log.d(DBGLEVEL, "DB-Exception in dumpPhraseList_4_recrypt: " + e.getMessage() + " / " + e.toString());
        }


        return recryptResult;
    }

/*
 * The DB class provides all database interactions
 */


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

            // values are bound as text, null becomes "null"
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
        
        dumpSQLResultJSON(c, sb, "rklist");
        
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
        
        dumpSQLResultJSON(c, sb, "rklist");
        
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
        
        return (NSDictionary) makeComplexDictionary(s.toString()).objectForKey(rootSQL);
}
    
    /**
     * Removes all credentials that share this credUUID. Any error is only logged.
     */
    public void delete_All_residentCredData_4_credUUID(final String credUUID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            
            db.execSQL("DELETE from residentCredData where credUUID=?;", new Object[]{String.valueOf(credUUID)});
            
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

            Cursor cursor = db.rawQuery("SELECT keyjson from backendKeyTable where serveruuid=? AND useruuid=?;", new String[]{String.valueOf(backendKeyServerUUID), //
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

            Cursor cursor = db.rawQuery("SELECT keypin from backendKeyTable where serveruuid=? AND useruuid=?;", new String[]{String.valueOf(backendKeyServerUUID), //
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

        return (NSDictionary) makeComplexDictionary(s.toString()).objectForKey(rootSQL);
    }


    /**
     * Returns the single matching server as a dictionary, or null when none matches. Only the
     * first entry under "root" is used; the unique serverUUID index keeps it the only one.
     */
    public NSDictionary getBackendServerByUUID(final String serverUUID) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * from backendserver where serverUUID=?;", new String[]{String.valueOf(serverUUID)});

        StringBuilder s = new StringBuilder();
        String rootSQL = "root";

        s.append("<" + rootSQL + ">");
        dumpSQLResult(cursor,s, 0);
        s.append("</" + rootSQL + ">");

        db.close();

        NSDictionary dict = (NSDictionary) makeComplexDictionary(s.toString()).objectForKey(rootSQL);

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

        NSDictionary dict = (NSDictionary) makeComplexDictionary(s.toString()).objectForKey(rootSQL);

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
                            
                            // Each column value arrives as a nested dictionary holding the value
                            // under "_value_".
                            String lidxValue = getDictStringValue((NSDictionary) dict_rec.objectForKey(lidx), "_value_");
                            
                            String p4Value = getDictStringValue((NSDictionary) dict_rec.objectForKey(p4), "_value_");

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
