/*
 * Lets the user request a service link for the attached USB device and open it after confirming.
 * onRQTServiceLink turns the USB UUID into a serial number by two database lookups, sends it in an
 * asynchronous request and shows an abortable wait dialog. asyncReply, called back through
 * IAsyncCB, closes that dialog, checks that the reply answers this request with a positive result
 * and then offers to send the received link. The HID callback and the activity-result hook only
 * log.
 */
package com.midano.plock6.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.midano.def.IAsyncCB;
import com.midano.def.IHIDCallback;
import com.midano.lib.AsyncRQT;
import com.midano.lib.DB;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//-----------------------------------------------------------------------------------------------------------------------

@SuppressWarnings("SpellCheckingInspection")
public class Service extends PLActivity implements IAsyncCB, IHIDCallback
 {
 final Service self                = this;
 DB            db                  = null;
 Menu          mMenu               = null;
 Button        applyBtn            = null;


// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 @Override protected void onCreate(Bundle savedInstanceState)
  {
  super.onCreate(savedInstanceState);
  getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
  setContentView(R.layout.activity_service);
  db       = PhraseLockApplication.getDB();
  mTx      = new Translate(this, db);
  applyBtn = findViewById(R.id.applyBtn);
  }


// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 @Override protected void onResume()
  {
  super.onResume();
  mTx.translateRelativeLayout(findViewById(R.id.SERVICE));
  }


//-----------------------------------------------------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------------------------------------------------


 @Override public boolean onOptionsItemSelected(MenuItem menuItem)
  {
  return super.onOptionsItemSelected(menuItem);
  }


// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 @Override protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
  {
  super.onActivityResult(requestCode, resultCode, resultData);
  // Only logs the request and result codes; no result is acted on here.
  if (DB.DBGEN) Log.d(DB.DBGLEVEL, "onActivityResult: Upload File requestCode:" + requestCode + " resultCode:" + resultCode);
  }


// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 public void onRQTServiceLink(View view)
  {
  if (DB.DBGEN) Log.d(DB.DBGLEVEL, "onUpdateLanguage");

  try
   {
   // Without a USB UUID nothing is sent and no wait dialog appears.
   String ltc = PhraseLockApplication.USB_UUID();
    if (ltc != null)
     {
     // The first lookup's result feeds the second, and that result is what goes out as the
     // IPX-USB-SNO parameter.
     String srv_usb_sid = db.read_oi_pidx_by_ltc(ltc);
            srv_usb_sid = db.read_usb_sno_by_oi_pidx(srv_usb_sid);
     final AsyncRQT async = new AsyncRQT();
     // This activity serves as both context and callback, so the reply arrives in asyncReply.
     async.initRQT(this, "_REQUEST_SERVICE_USSID_", this);
     async.setParam(srv_usb_sid, "IPX-USB-SNO");
     async.execute(""); // URL wird nicht benötigt

     // The abort button cancels the running request.
     startIdleAbortDlg(0,
                       mTx.item("_IDLE_PLS_BE_PATIENT_", null),
                       mTx.item("ABORT", null),
                       (dialog, which) -> async.cancel(true));
     }
   }
  catch (Exception e) { if (DB.DBGEN) Log.d(DB.DBGLEVEL, "EXCEPTION in onRQTServiceLink: " + e.getMessage()); }
  }


// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 @Override public void asyncReply(String type, byte[] data)
  {
  if (DB.DBGEN) Log.d(DB.DBGLEVEL, "End   AsyncRqt: " + new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss:SSS", Locale.GERMAN).format(new Date()));

  // The wait dialog is closed on every reply, even one without data or with an unexpected type.
  stopIdleAbortDlg();

  if (data != null)
   {
   try
    {
    NSDictionary pres = DB.makeComplexDictionary(new String(data));
    if (pres == null) return;

    NSDictionary phpres = (NSDictionary) pres.objectForKey("_phpres");
    if (phpres == null) return;

    // The reply must name the request type with "_r" appended; anything else is ignored.
    String restype = phpres.objectForKey("restype").toString();
    if (restype == null                           ) return;
    if (!restype.equals("_REQUEST_SERVICE_USSID__r")) return;



    // Only a result code of 1 leads on; other values end here without a message.
    int cResult = DB.getDictIntValue(    (NSDictionary) phpres.objectForKey("cres"  ), "_value_");

    if (cResult == 1)
     {
     final String macbody = "";
     final String srvrqt = DB.getDictStringValue(    (NSDictionary) phpres.objectForKey("srvrqt"), "_value_");

     // An empty or missing link shows no dialog.
     if (srvrqt != null && srvrqt.length() > 0)
      {
      new PLAlertBuilder(this)
          .setTitle(mTx.item("CALLING_SRV_SITE_TITLE", null))
          .setPositiveButton(mTx.item("RUN_SRV_LINK", null),
                             (dialog, which) ->
                              {
                              if (which == DialogInterface.BUTTON_POSITIVE)
                               {
                               // The link is sent with a carriage return appended and an empty
                               // body.
                               PLActivity.SENDVIEW(self, PhraseLockApplication.TELKEY_NO_IV(), macbody, -1, srvrqt + "\r", null);
                               }
                              })
          .setNegativeButton(mTx.item("NO_SRV_LINK", null),
                             (dialog, which) ->
                              {
                              })
          .setMessage(mTx.item("SRV_LINK_RECEIVED", null))
          .create().show();
      }
     }
    }
   catch (Exception e) { if (DB.DBGEN) Log.d(DB.DBGLEVEL, "EXCEPTION asyncReply: " + e.getMessage()); }
   }
  }


//--------------------------------------------------------------------------------------------------------------------------------
//
//--------------------------------------------------------------------------------------------------------------------------------


@Override public void asyncHIDResponse(byte[] data)
 {
 // HID responses are only logged as text.
 if (DB.DBGEN) Log.d(DB.DBGLEVEL, "HID-Response: " + new String(data));
 }


// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 @Override public boolean onCreateOptionsMenu(Menu menu)
  {
  mMenu = menu;

  // No menu items are inflated here; the menu is only stored.
  return true;
  }


// -----------------------------------------------------------------------------------------------------------------------
}
