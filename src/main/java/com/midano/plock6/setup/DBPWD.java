/*
 * Lets the user replace the AES key that protects the phrase records of one USB key entry, then
 * re-encrypts those records. A value of at least 12 characters is typed or scanned from a QR code.
 * onCryptApply turns it into a 32-byte key, resets several stored fields of the entry and asks
 * ploem to set that key as master key. The answer arrives in delegateReceiveMasterKey: if the
 * returned key matches, it is adopted and runReEncryption rewrites every record on a worker
 * thread. If it does not match, the old key is requested back and the screen closes with an error.
 */
package com.midano.plock6.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.SKeyX;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;
import com.midano.plock6.lib.QRScanner;
import com.midano.plock6.lib.ScanOptions2;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.security.MessageDigest;
import java.util.Arrays;

public class DBPWD extends PLActivity {
	/**
	 * Lets the anonymous listeners and runnables below reach the activity, where `this` would mean
	 * the inner object.
	 */
	final DBPWD self = this;

	EditText inputKey = null;
	TextView explain = null;
	Button applyButton = null;
	
	DB db = null;
	Menu mMenu = null;
	
	Handler recryptIdleHandler = null;
	Handler recryptDoneHandler = null;

	/**
	 * Taken from the USB_OI_PIDX intent extra; a missing extra yields "0", never null.
	 */
	String usb_oi_pidx = null;
	
	NSDictionary usbKeyObj = null;

	/**
	 * Set by onCryptApply; compared against the key returned in delegateReceiveMasterKey and used
	 * to encrypt the rewritten records.
	 */
	AESPlnk newAESkey=null;
	/**
	 * Copy of the key in effect when the screen opened; it decrypts the existing records and is
	 * what gets requested back when the new key is not confirmed.
	 */
	AESPlnk oldAESKey=null;
	
	/**
	 * Becomes true once a restore of the old key has been requested, so the next master-key
	 * callback is treated as the end of a failed change.
	 */
	boolean needToUnDo=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured before anything can change the key, because SET_TELKEY later replaces the
		// application-wide key while re-encryption still needs the old one.
		oldAESKey = new AESPlnk(PhraseLockApplication.TELKEY_OBJ().getRawAES());
		
		// Excludes this window and all its views from autofill, so the key field is never offered
		// to an autofill service.
		getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

		 setContentView(R.layout.activity_dbpwd);
		 
		 db = PhraseLockApplication.getDB();
		 mTx = new Translate(self, db);
		 
		 this.setTitle(null);
		 
		 inputKey = findViewById(R.id.inputKey);
		 inputKey.setHint(mTx.item("_CRYPT_INPUT_PLACEHOLDER_", null));
		 inputKey.setEnabled(true);
		 inputKey.setFocusable(true);
		 inputKey.setFocusableInTouchMode(true);
		 inputKey.setImeOptions(EditorInfo.IME_ACTION_DONE);
		 inputKey.addTextChangedListener(watchNewKey);
		 
		 explain = findViewById(R.id.explain);
		 explain.setText(mTx.item("_EXPLAIN_ENCRYPTION_", null));
		 
		 applyButton = findViewById(R.id.applyBtn);
		 // Stays hidden until the watcher sees at least 12 characters.
		 applyButton.setVisibility(View.INVISIBLE);
		 
		 needToUnDo=false;
			
		// get current usbKeyObj
			usb_oi_pidx =  String.valueOf(getIntent().getIntExtra("USB_OI_PIDX", 0));
			// May return null; the title is then left empty.
			this.usbKeyObj =  db.dumpUSBKeyBy_USB_Oi_Pidx(usb_oi_pidx);
			
			if ( this.usbKeyObj!=null )
				setTitle(((NSDictionary)this.usbKeyObj.objectForKey("myname")).objectForKey("_value_").toString());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registration is keyed by the local class name and removed again in onStop and onDestroy,
		// so master-key callbacks reach this screen only while it is visible.
		PhraseLockApplication.APPDELEGATE().ploem.addPLDelegate(this, getLocalClassName());
		mTx.translateRelativeLayout(findViewById(R.id.DBPWD));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		PhraseLockApplication.APPDELEGATE().ploem.delPLDelegate(getLocalClassName());
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PhraseLockApplication.APPDELEGATE().ploem.delPLDelegate(getLocalClassName());
	}
	@Override
	public void delegateReceiveMasterKey(byte old_or_new ,byte[] peerIv, byte[] new_aes256Key) {
		new Handler().post(new Runnable() {
			@Override
		    public void run() {
				
					// Second callback after a restore request: whatever key came back, the
					// connection is stopped and an error is shown; Ok closes the screen.
					if (needToUnDo) {
						PhraseLockApplication.APPDELEGATE().ploem.delPLDelegate(self.getLocalClassName());
						PhraseLockApplication.APPDELEGATE().ploem.stopPhraseLockConnection();
						new PLAlertBuilder(self).setTitle(mTx.item("PHRASE_LOCK_NAME")).setMessage(mTx.item("ERROR_SET_NEW_AES_KEY")).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										self.finish();
									}
								}).create().show();
						return;
					}

					// The returned key must be byte-for-byte the key that was requested; a null
					// key counts as a mismatch.
					if (new_aes256Key == null || !Arrays.equals(new_aes256Key, newAESkey.getRawAES())) {
						
						needToUnDo=true;
						
						// Online, the old key is requested again and that request's callback lands
						// in the needToUnDo branch above; offline, no restore is attempted and
						// only the error is shown.
						if (!PhraseLockApplication.IS_OFFLINE())
							PhraseLockApplication.APPDELEGATE().ploem.setMasterKey(null, oldAESKey.getRawAES());
						else {
							PhraseLockApplication.APPDELEGATE().ploem.delPLDelegate(self.getLocalClassName());
							new PLAlertBuilder(self).setTitle(mTx.item("PHRASE_LOCK_NAME")).setMessage(mTx.item("ERROR_SET_NEW_AES_KEY")).setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											self.finish();
										}
									}).create().show();
						}
						return;
					}

					
					// The confirmed key becomes the application-wide key together with the peer
					// IV.
					PhraseLockApplication.SET_TELKEY(new_aes256Key, peerIv);
					
					String usb_uuid = PhraseLockApplication.USB_UUID();
					// When a USB UUID is known, the new key is also written as a hex string under
					// that UUID.
					if ( usb_uuid!=null ) {
						AESPlnk.ksWriteUSBTokenKey(self, usb_uuid, FC.byteArrayToHexString(new_aes256Key), "");
					}

					runReEncryption();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_dbpwd, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opens the QR scanner with a custom capture activity; the result is handled by
		// qrScannerLauncher.
		case R.id.start_scanner: {
			ScanOptions2 options2 = new ScanOptions2();
			
            options2.stopTitle = mTx.item("ABORT");
            options2.setCaptureActivity(QRScanner.class);
			options2.addExtra("SCAN_MODE", "QR_CODE_MODE");
			
    		qrScannerLauncher.launch(options2);
			
			break;
		}
		case android.R.id.home: {
			finish();
			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Click handler for the apply button. It derives newAESkey, resets the entry's stored key data
	 * and requests the new master key; re-encryption only starts when delegateReceiveMasterKey
	 * confirms it.
	 */
	public void onCryptApply(View v) {
		
		String pwd = inputKey.getText().toString();
		// Same 12-character minimum as the text watcher and the scanner result.
		if ( pwd!=null && pwd.length()>=12 ) {
		
		byte[] rawAES = null;
		
		// Try 'pwd' as a hex string
		if ( pwd.length()%2==0 ) {
			rawAES = FC.hexStringToByteArray(pwd);
		}
		
			// Check if rawAES is 32-bytes long
			if ( rawAES==null || rawAES.length!=32 ) {
				byte[] pwdByte = pwd.getBytes();
				MessageDigest digest;
				try {
					digest = MessageDigest.getInstance("SHA-256");
					digest.reset();
					byte[] hash= digest.digest(pwdByte);
					newAESkey = new AESPlnk(hash);
				} catch (Exception e) {
					// Without a digest the key stays null, and the method returns below without
					// changing anything.
					newAESkey=null;
				}
			} else {
				newAESkey = new AESPlnk(rawAES);
			}
		}
		
		if ( newAESkey==null )
			return;

		// Clears the entry's stored okey/mkey, offline mode, permitKeyHash mode and phrase-list
		// key hash before the new master key is requested.
		if ( this.usb_oi_pidx!=null ) {
				db.update_usb_okey_4_usb_oi_pidx(this.usb_oi_pidx, "---");
				db.update_usb_mkey_4_usb_oi_pidx(this.usb_oi_pidx, "---");
				db.set_offline_mode(this.usb_oi_pidx, false);
				db.set_permitKeyHash_mode(this.usb_oi_pidx, false);
				db.update_phraselist_keyhash(this.usb_oi_pidx, "-");
				PhraseLockApplication.APPDELEGATE().ploem.setMasterKey(null, newAESkey.getRawAES());
		}
		
		return;
	}

	TextWatcher watchNewKey = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {

						if ( s!=null && s.length()>0 ) {
							// strip a trailing CR/LF
							byte[] bx = s.toString().getBytes();
							// Only the last byte of the encoded text is checked, so just an ASCII
							// CR or LF matches; exactly one such character is removed.
							byte b = bx[bx.length-1];
							if ( b=='\r' || b=='\n' ) {
								String scanStr = s.toString();
								// Editing the Editable here triggers afterTextChanged again with
								// the shortened text, which then runs the length check.
								s.replace( 0, scanStr.length(), scanStr.substring(0, scanStr.length()-1));
							}
								
							
							// At 12 or more characters the text turns blue and the apply button
							// appears; shorter text turns red and hides it. Empty text leaves both
							// unchanged.
							if ( s.length()>=12 ) {
								inputKey.setTextColor(Color.parseColor("#004080"));
								applyButton.setVisibility(View.VISIBLE);

							} else {
								inputKey.setTextColor(Color.parseColor("#ff0000"));
								applyButton.setVisibility(View.INVISIBLE);
							}
								
						}
				
			}
	};
	
	
	/**
	 * Re-saves the SKey of the entry under the new key, then rewrites each phrase record on a
	 * worker thread while a non-cancelable progress dialog counts up. If the phrase list dump is
	 * null, it returns before any dialog is shown.
	 */
	void runReEncryption( ) {
		
		DDXMLElement oSKey = SKeyX.getSKey_by_usb_oi_pidx(this.oldAESKey, this.usb_oi_pidx);
		if ( oSKey!=null )
			SKeyX.saveSKey_by_usb_oi_pidx(this.newAESkey, oSKey, this.usb_oi_pidx);
				

		NSDictionary phraseDictDump = db.dumpPhraseList_4_recrypt( this.usb_oi_pidx );
		if ( phraseDictDump == null )
			return;
		
		final int pCount = phraseDictDump.count();
		
		final ProgressDialog idleDlg = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		idleDlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_shape_round_alert);
		idleDlg.setMessage(mTx.item("_IDLE_PLS_BE_PATIENT_", null));
		idleDlg.setTitle(null);
		idleDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		idleDlg.setProgress(0);
		// The bar's maximum is the record count. Records with no parsable p4 are skipped without a
		// step, so the bar can stop short of the maximum.
		idleDlg.setMax(pCount);
		idleDlg.setCanceledOnTouchOutside(false);
		idleDlg.setCancelable(false);
		idleDlg.show();
		
		recryptIdleHandler = null;
		// Progress and completion are sent as messages to handlers created on the calling thread,
		// so the worker thread never runs this UI code itself.
		recryptIdleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	super.handleMessage(msg);
            	idleDlg.incrementProgressBy(1);
            }
		};
		
		recryptDoneHandler = null;
		recryptDoneHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	super.handleMessage(msg);
				if ( usbKeyObj!=null && usbKeyObj.objectForKey("oi_pidx")!=null )
					((NSDictionary)usbKeyObj.objectForKey("oi_pidx")).objectForKey("_value_").toString();
				
				// Completion alert; Ok only dismisses it, and the activity stays open.
				new PLAlertBuilder(self).setTitle(mTx.item("PHRASE_LOCK_NAME", null)).setMessage(mTx.item("NEW_ENCRYPTION_DONE", null)).setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						}).create().show();
            }
		};
		
		
		final Handler finalRecryptIdleHandler = recryptIdleHandler;
		final Handler finalCryptDoneHandler = recryptDoneHandler;
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The worker dumps the list again for the same oi_pidx, which does not depend on
				// the key entry lookup.
				NSDictionary phraseList_dict = db.dumpPhraseList_4_recrypt( usb_oi_pidx );
				
				int n = phraseList_dict.count();
				String[] p0KeyNames = phraseList_dict.allKeys();

				for ( int i=0; i<n; i++ ) {

					NSDictionary phraseUnit = (NSDictionary)phraseList_dict.objectForKey(p0KeyNames[i]);
					if ( phraseUnit == null )
						continue;

					int lidx = DB.getDictIntValue((NSDictionary)phraseUnit.objectForKey("lidx"), "_value_");
					DDXMLElement aP4 = PhraseX.makeP4FromB64String(DB.getDictStringValue((NSDictionary)phraseUnit.objectForKey("p4"), "_value_"));

					// Every element is read with the old key before any is written with the new
					// key. Null or empty elements are not written, so they stay as already stored
					// in aP4.
					if ( aP4!=null ) {
					
					// Retrieve phrase elements from P4(data-unit) with the old aes-key 
					String phrase1 = PhraseX.getPhraseElement(oldAESKey, aP4, 1);
					String phrase2 = PhraseX.getPhraseElement(oldAESKey, aP4, 2);
					String phrase3 = PhraseX.getPhraseElement(oldAESKey, aP4, 3);
					String link = PhraseX.getLinkElement(oldAESKey, aP4);
					String text = PhraseX.getTextElement(oldAESKey, aP4);
					
					// for OTP and FIDO
					String	otpCode = PhraseX.getOTPSecretCode(oldAESKey, aP4);
					String	fidoToken = PhraseX.getFidoToken(oldAESKey, aP4);
					String	fidoPin = PhraseX.getFidoPin(oldAESKey, aP4);

					if ( phrase1!=null && phrase1.length()>0 )
						PhraseX.setPhraseElement( newAESkey, aP4, phrase1, 1 );
					if ( phrase2!=null && phrase2.length()>0 )
						PhraseX.setPhraseElement( newAESkey, aP4, phrase2, 2 );
					if ( phrase3!=null && phrase3.length()>0 )
						PhraseX.setPhraseElement( newAESkey, aP4, phrase3, 3 );
					if ( link!=null && link.length()>0 )
						PhraseX.setLinkElement(newAESkey, aP4, link);
					if ( text!=null && text.length()>0 )
						PhraseX.setTextElement(newAESkey, aP4, text);

					// for OTP, FIDO

					if ( otpCode!=null && otpCode.length()>0 )
						PhraseX.setOTPSecretCode(newAESkey, aP4, otpCode);
					if ( fidoToken!=null && fidoToken.length()>0 )
						PhraseX.setFidoToken(newAESkey, aP4, fidoToken);
					if ( fidoPin!=null && fidoPin.length()>0 )
						PhraseX.setFidoPin(newAESkey, aP4, fidoPin);
					
					// Each record is saved by its lidx before progress is signalled.
					PhraseX.saveP4ByLidx( aP4, lidx);
					finalRecryptIdleHandler.sendMessage(finalRecryptIdleHandler.obtainMessage());
					} // aP4!=null
				} // for loop
				
			// The dialog is dismissed only after the loop has finished, then completion is
			// signalled.
			idleDlg.dismiss();
			finalCryptDoneHandler.sendMessage(finalCryptDoneHandler.obtainMessage());
			}		

		}).start();

		
	}
	
	/**
	 * Registered as a field initializer because activity-result launchers must be registered
	 * before the activity starts. Cancelled scans and results shorter than 12 characters are
	 * ignored; setText runs the text watcher, which shows the apply button.
	 */
	private final ActivityResultLauncher<ScanOptions> qrScannerLauncher = registerForActivityResult(new ScanContract(),
	        result -> {
	            if(result.getContents() == null) {
	            	return;
	            } else {
	            	String scanStr = result.getContents();
	            	if ( scanStr!=null && scanStr.length()>=12 ) {
	            		inputKey.setText(scanStr);
	                	
	            	}
	            }
	        });

}
