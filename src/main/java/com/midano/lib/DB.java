package com.midano.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import com.midano.lib.nslocal.NSString;
import java.io.StringReader;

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

	public static String DBGLEVEL = "PLNK_DEBUG";
	public static boolean DBFULLBLE = false;
	public static boolean DBGEN = false;
	public static boolean DBAFC = false;
	public static boolean DBLIFECYCLE = false;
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
			NSObject nsval = (NSObject)myDictionary.objectForKey(myKey);
			if (nsval != null) {
				if (nsval instanceof NSString) {
					String s_val = nsval.toString();
					int i_val = Integer.valueOf(s_val);
					return i_val;
				}
			}
		}
		
		
		return -1;
	}
	public static String getDictStringValue(NSDictionary myDictionary, String myKey) {
		if (myDictionary != null) {
			NSObject nsval = (NSObject)myDictionary.objectForKey(myKey);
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
			NSObject nsval = (NSObject)myDictionary.objectForKey(myKey);
			if (nsval != null) {
				if (nsval instanceof NSString) {
					String s_val = nsval.toString();
					int i_val = Integer.valueOf(s_val);	
					if (i_val > 0) return true;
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
							((NSDictionary)datRec.objectForKey("myname")).objectForKey("_value_").toString();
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
								sb.append(" " + attrKey + "=\"" + myStr.toString() + "\"");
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
				if (item_value != null) sb.append(item_value);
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

			//Sanitise for invalid data in XmlParser
			String sane_xml = new String(xml.getBytes());
			sane_xml = sane_xml.replaceAll("&", "&amp;");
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
}
