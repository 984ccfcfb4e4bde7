/*
 * Lists the language definitions stored in the local database, marks the active one and lets the
 * user switch to it or fetch newer data from the server. onResume and the server reply handlers
 * rebuild the list through buildContentList, which puts a fresh StandardAdapter on the list view;
 * getView draws a header row plus one row per language, and clicker maps a tapped row back to its
 * item. The menu's download action asks the server for the language definitions and records
 * changed versions in the lngdef table. Choosing a language with a newer server version fetches
 * its terms, writes them on a worker thread, then stores the version and makes it the user
 * language.
 */
package com.midano.plock6.setup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midano.lib.DB;
import com.midano.lib.ListItem;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.lib.nslocal.NSObject;
import com.midano.plock6.R;
import com.midano.plock6.synchronisation.BES_PLES_V1;
import com.midano.plock6.synchronisation.RestX;

import java.net.HttpURLConnection;

// ------------------------------------------------------------------------------------------------------------------------
// ------------------------------------------------------------------------------------------------------------------------

@SuppressWarnings({"deprecation", "SpellCheckingInspection"})
public class SelectLanguage extends PLActivity
 {
  // Activity reference handed to the alert builders, including from the delayed callbacks.
  final Context self         = this;
  DB            db           = null;
  // Replaced by every buildContentList call, so code that reads it after a rebuild always gets the
  // adapter that is currently on the list view.
  StandardAdapter adapter;
  Menu          mMenu        = null;


// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 @Override protected void onCreate(Bundle savedInstanceState)
  {
  super.onCreate(savedInstanceState);
  getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
  setContentView(R.layout.activity_selectlanguage);
  // The shared database and the translator built here are used by every later method, so onCreate
  // must run before onResume touches mTx.
  db  = PhraseLockApplication.getDB();
  mTx = new Translate(this, db);
  this.setTitle(mTx.item("LNG_SELECTION", null));
  }

// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 @Override protected void onResume()
  {
  super.onResume();
  // Layout texts are translated again on each resume and the list is rebuilt, so rows pick up a
  // language switch made elsewhere.
  mTx.translateRelativeLayout(findViewById(R.id.SELECTLANGUAGE));
  buildContentList();
  adapter.notifyDataSetChanged();
  }

// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 @Override public boolean onCreateOptionsMenu(Menu menu)
  {
  mMenu = menu;
  getMenuInflater().inflate(R.menu.menu_down_sync, menu);
  // getActionBar can return null; the exception is swallowed so the menu is still inflated.
  try { getActionBar().setDisplayHomeAsUpEnabled(true); } catch (Exception ignore){}
  return super.onCreateOptionsMenu(menu);
  }


//-----------------------------------------------------------------------------------------------------------------------


 @Override public boolean onOptionsItemSelected(MenuItem menuItem)
  {
  int id = menuItem.getItemId();

  // Home closes the screen and consumes the event; the download action starts its request and then
  // falls through to the superclass result.
  if      (id == android.R.id.home   ) { finish(); return true;                          }
  else if (id == R.id.ma_downsync    ) { update_language_definition();                   }

  return super.onOptionsItemSelected(menuItem);
  }



//-----------------------------------------------------------------------------------------------------------------------


 protected void update_language_definition()
  {
  RestX  rt = new RestX();
  // The connection is created before the wait dialog so the dialog's abort button can disconnect
  // it.
  final HttpURLConnection urlCon = BES_PLES_V1.getPLESCoreRequest(this);

  startIdleAbortDlg(0,
                    mTx.item("_IDLE_PLS_BE_PATIENT_", null),
                    mTx.item("ABORT", null),
        (dialog, which) -> urlCon.disconnect());

  rt.readDataAsynchron(urlCon, BES_PLES_V1.setCoreCommand("_LOAD_LANGUAGE_DEF_"),
   new RestX.IRestXDelegate()
    {
    @Override public void asyncResponseString(int status, String response)
     {
     stopIdleAbortDlg();
     // Any status other than 200 only closes the wait dialog; the list and database stay
     // untouched.
     if (status == HttpURLConnection.HTTP_OK)
      {
      // The reply is posted to the main looper so the database writes, dialogs and list refresh in
      // the handler run on the UI thread.
      new Handler(Looper.getMainLooper()).post(() -> update_language_definition_asyncReply(BES_PLES_V1.extractPLESResult(response)));
      }
     }
    });
  }



//-----------------------------------------------------------------------------------------------------------------------
//


 private void update_language_definition_asyncReply(String response)
  {
  // A null result skips all parsing, but the list is still rebuilt at the end.
  if (response != null)
   {
   try
    {
    NSDictionary  pres = DB.makeComplexDictionary(response);
    // The server result sits under "_phpres"; each of its values is a per-language dictionary
    // whose fields are sub-dictionaries holding the value under "_value_".
    NSDictionary phpres = (pres != null) ? (NSDictionary) pres.objectForKey("_phpres") : null;

    if (phpres != null)
     {
     boolean hasUpdates = false;
     int count = phpres.count();
     String[] lngKeys = phpres.allKeys();

     for (int x = 0; x < count; x++)
      {
      String _title;
      String _idx;
      String _sort;
      String _fname;
      int _nvers;
      int _cvers;

      NSObject lngObj = phpres.objectForKey(lngKeys[x]);
      if (lngObj == null)                          continue;
      // Only exact NSDictionary instances are read; any other entry type, subclasses included, is
      // skipped.
      if (!lngObj.getClass().equals(NSDictionary.class)) continue;

      NSDictionary dLng = (NSDictionary) lngObj;

      _title = DB.getDictStringValue((NSDictionary) dLng.objectForKey("title"), "_value_");
      _idx   = DB.getDictStringValue((NSDictionary) dLng.objectForKey("idx"  ), "_value_");
      _sort  = DB.getDictStringValue((NSDictionary) dLng.objectForKey("sort" ), "_value_");
      _fname = DB.getDictStringValue((NSDictionary) dLng.objectForKey("fname"), "_value_");
      _nvers = DB.getDictIntValue(   (NSDictionary) dLng.objectForKey("nvers"), "_value_");
      // The locally stored version is compared with the server's nvers to decide whether this
      // language changed.
      _cvers = db.getCurrentLngVersion(_idx);

      Log.d(DB.DBGLEVEL, "LngDef:" + _idx + " " + _title + " " + _fname + " " + _sort + " " + _nvers + " " + _cvers);

      // Example: local 3 and server 3 skip the entry; local 3 and server 5 fall through and the
      // row is written.
      if (_cvers == _nvers) continue; // hat sich nicht geändert bzw. aktualisiert ?

      try
       {
       SQLiteDatabase sdb  = db.getSQLDatabase2Write();
                      // Both versions are stored, the local one as cvers and the server one as
                      // nvers, so getView and clicker can later see nvers > cvers and offer the
                      // update.
                      sdb.execSQL("INSERT OR REPLACE INTO lngdef (idx, sort, title, fname, cvers, nvers)" +
                                  " VALUES ( ?, ?, ?, ?, ?, ? );",
                                  new Object[]{_idx, _sort, _title, _fname, String.valueOf(_cvers), String.valueOf(_nvers)});
                      sdb.close();
       }
      catch (Exception e) { if (DB.DBGEN) Log.d(DB.DBGLEVEL, "DB-Exception on update Lng Version " + e.getMessage() + " / " + e.toString()); }

      // Set even when the write above threw, because the catch only logs.
      hasUpdates = true;
      }

     if (!hasUpdates)
      {
      // new Handler() binds to the current looper, which is the main one because this method runs
      // from a main-looper post; the notice appears 200 ms later.
      new Handler().postDelayed(() ->
        new PLAlertBuilder(self)
                .setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                .setMessage(mTx.item("NO_UPDATE_AVAILABLE", null))
                .setPositiveButton("Ok", null).create().show(),
        200);
      }
     }
    }
   catch (Exception e) { if (DB.DBGEN) Log.d(DB.DBGLEVEL, "EXCEPTION on update_language_definition_asyncReply: " + e.getMessage()); }
   }

  // Runs on every reply, so the red update markers reflect the rows just written.
  buildContentList();
  adapter.notifyDataSetChanged();
  }



//-----------------------------------------------------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------------------------------------------------


 private class StandardAdapter extends ArrayAdapter<ListItem>
  {
  /**
   * Gives getView access to the activity's translator and resources.
   */
  SelectLanguage master = null;   // weil referenz auf TX-Object

  public StandardAdapter(Context context)
   {
   // Resource id 0 is passed because getView inflates its own layouts for each row type.
   super(context, 0);
   master = ((SelectLanguage) context);
   }

  /**
   * A new view is inflated on every call instead of reusing convertView; rows of any other row
   * type get back the view that was passed in.
   */
  @Override public View getView(int position, View convertView, ViewGroup parent)
   {
   ListItem listItem = getItem(position);

   String   title;

   if (listItem.row_type == ListItem.ROW_TYPE_GROUP_TITLE)
    {
    convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_groupheader, parent, false);
    // Id 0 makes clicker ignore taps on the header.
    convertView.setId(0);
    TextView titleView = convertView.findViewById(R.id.cellTitle); titleView.setText(master.mTx.item(listItem.title, null).toUpperCase());
    }
   else
   if (listItem.row_type == 4112)
    {
    convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_double_left_img, parent, false);
    // The view id carries listItem.type, which clicker later uses as the adapter position to look
    // the item up again.
    convertView.setId(listItem.type);
    NSDictionary lngd = (NSDictionary) listItem.TData;
    if (lngd != null)
     {
     String   lIdx = DB.getDictStringValue( (NSDictionary) lngd.objectForKey("idx"  ), "_value_");
              title= DB.getDictStringValue( (NSDictionary) lngd.objectForKey("sort"), "_value_");
              title= DB.getDictStringValue( (NSDictionary) lngd.objectForKey("fname"), "_value_");
     int cvers = DB.getDictIntValue(    (NSDictionary) lngd.objectForKey("cvers"), "_value_");
     int nvers = DB.getDictIntValue(    (NSDictionary) lngd.objectForKey("nvers"), "_value_");

      convertView.setBackgroundColor(getContext().getColor(R.color.pl_white));

      // The row image is replaced by a blank one and shrunk to 1 by 1 pixel so language rows show
      // no icon.
      ImageView cellImg = convertView.findViewById(R.id.cellImage);       cellImg.setImageResource(R.drawable.blank_row_img);
      cellImg.getLayoutParams().width  = 1;
      cellImg.getLayoutParams().height = 1;

      TextView tv1  = convertView.findViewById(R.id.cellTitle); tv1.setText(listItem.title);
      TextView tv2  = convertView.findViewById(R.id.cellSubTitle);
               // Example: cvers 2 and nvers 3 show the red "new data" subtitle; equal versions
               // leave it empty and shift the title down instead.
               if (nvers > cvers) { tv2.setTextColor(getContext().getColor(R.color.pl_red)); tv2.setText(mTx.item("NEW_LNG_DATA_AVAILABLE", null)); }
      else     {
               tv2.setText(null);   // kein Update verfügbar
               // Bei new Lines: vertikal ausrichten und gezielt verschieben
               RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv1.getLayoutParams();
               float scale = master.getResources().getDisplayMetrics().density;
               // Without a subtitle the title is pushed down 16 dp so that it sits vertically
               // centred; 2.625 gives 42 px.
               params.setMargins(0, (int) (scale * 16), 0, 0);
               tv1.setLayoutParams(params);
               }

     // The chevron is hidden because tapping a language opens no further screen.
     View vi =  convertView.findViewById(R.id.cellChevron);                vi.setVisibility(View.INVISIBLE);

     ImageView checkImg = convertView.findViewById(R.id.cellCheck);        // rechts Haken
     // The check mark appears only on the row whose idx equals the language currently returned by
     // db.GETLNG().
     if (db.GETLNG().equals(lIdx)) checkImg.setVisibility(View.VISIBLE);
     else                          checkImg.setVisibility(View.INVISIBLE);
     }
    }

   return convertView; // return the view for that data item
   }
  }



//-----------------------------------------------------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------------------------------------------------


 void buildContentList()
  {
  // A new adapter is created and attached on each call, so the previous one and its items are
  // dropped.
  adapter = new StandardAdapter(this);

  ListView lv = findViewById(R.id.main_list);
           lv.setAdapter(adapter);
           lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

  lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
   {
   @Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
    clicker(view);
    }
   });

  clearCurrentFocus(this);

  adapter.clear();

  // Position 0 is always the translated header row.
  adapter.add(new ListItem(null, null, -1, mTx.item("LNG_SELECTION_DETAIL", null), null, ListItem.ROW_TYPE_GROUP_TITLE));

  // Rows are numbered from 1, and skipped entries do not advance the counter, so the numbers match
  // adapter positions after the header.
  int i = 1;
  // Read Language Definitions
  NSDictionary data = db.dumpLngDef();

  if (data != null )
   {
   int count = data.count();
   String[] lds = data.allKeys();
   for (int x = 0; x < count; x++)
    {
    NSObject bd = data.objectForKey(lds[x]);
    if (bd == null) continue;
    if (!bd.getClass().equals(NSDictionary.class)) continue;

    NSDictionary dLng = (NSDictionary) bd;
    String _lID = DB.getDictStringValue( (NSDictionary) dLng.objectForKey("idx"  ), "_value_");

    // The language idx doubles as the translation key, so the row title shows the language name in
    // the current UI language.
    adapter.add(new ListItem(dLng, -1, i++, mTx.item(_lID, null), null, 4112));
    }
   }

  }

//-----------------------------------------------------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------------------------------------------------


 private void clicker(final View view)
  {
  // Ids of 0 or less come from the header row or views without an id and are ignored.
  if (view.getId() <= 0) return;

  final int vID = view.getId();

  if (vID > 0)
   {
   // The view id set in getView is used as the adapter position.
   final ListItem li = adapter.getItem(vID);
   if (li != null)
    {
    // Highlights the tapped row; the next list rebuild drops the highlight.
    view.setBackgroundColor(getColor(R.color.pl_rowselect));
    NSDictionary lngd = (NSDictionary) li.TData;
    if (lngd != null)
     {
     final String   title = DB.getDictStringValue (  (NSDictionary) lngd.objectForKey("title"), "_value_");
     final String   idx   = DB.getDictStringValue (  (NSDictionary) lngd.objectForKey("idx"  ), "_value_");
     final int      cvers = DB.getDictIntValue(      (NSDictionary) lngd.objectForKey("cvers"), "_value_");
     final int      nvers = DB.getDictIntValue(      (NSDictionary) lngd.objectForKey("nvers"), "_value_");
     if (DB.DBGEN) Log.d(DB.DBGLEVEL, "Language List-Touched-ID: " + title + " :" + idx);

     boolean bForceLoad = DB.DBGEN; // Für Testzwecke nur

     // Example: cvers 1, nvers 2 asks whether to download; cvers 2, nvers 2 switches directly.
     // With the debug flag set the question is asked even without a newer version.
     if (nvers > cvers || bForceLoad)
      {
      PLAlertBuilder alrt = new PLAlertBuilder(self)
                       .setPositiveButton(mTx.item("CONTINUE", null),
                        (dialog, which) ->
                         {
                         if (DB.DBGEN) Log.d(DB.DBGLEVEL, "Language Update: " + title + " :" + idx);
                         updateLanguage(idx, nvers);
                         })
                       .setNegativeButton(mTx.item("ABORT", null),
                        (dialog, which) ->
                         {
                         // Declining the download still switches language, but only when some
                         // version of it is already stored locally; with cvers 0 nothing changes.
                         if (cvers > 0)
                          {
                          db.setBlockdata("USER_LNG", idx);
                          db.SET_NEW_LNG();
                          mTx.db.SET_NEW_LNG();
                          buildContentList();
                          adapter.notifyDataSetChanged();
                          }
                         })
                       .setTitle(mTx.item("PHRASE_LOCK_NAME", null))
                       .setMessage(mTx.item("LOAD_LNG_UPDATE_NOW", null));
              alrt.create().show();
      }
     else
      {
      // A language whose stored version is 0 has no local data and can only be selected through a
      // download.
      if (cvers > 0)
       {
       // The switch runs 100 ms later: the user language is stored, the database and translator
       // reload it, and the list is rebuilt to move the check mark.
       new Handler().postDelayed(() ->
        {
        db.setBlockdata("USER_LNG", idx);
        db.SET_NEW_LNG();
        mTx.db.SET_NEW_LNG();
        buildContentList();
        adapter.notifyDataSetChanged();
        }, 100);
       }
      }
     }
    }
   }
  }


// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 protected void updateLanguage(final String idx, final int nvers)
  {
  final RestX  rt = new RestX();
  final HttpURLConnection urlCon  = BES_PLES_V1.getPLESCoreRequest(this);

  // The chosen language code is sent as a request parameter so the server returns only that
  // language's terms.
  RestX.setParam(urlCon, "IPX-UPDATE-LNG-CODE", idx);

  // Aborting also rebuilds the list, which clears the row highlight set by clicker.
  startIdleAbortDlg(0,
                    mTx.item("_IDLE_PLS_BE_PATIENT_", null),
                    mTx.item("ABORT", null),
                    (dialog, which) ->
                     {
                     buildContentList();
                     adapter.notifyDataSetChanged();
                     urlCon.disconnect();
                     });

  rt.readDataAsynchron(urlCon, BES_PLES_V1.setCoreCommand("_PRE_LOAD_TRANS_DATA_"),
        new RestX.IRestXDelegate()
                  {
                  @Override public void asyncResponseString(int status, String response)
                   {
                   stopIdleAbortDlg();
                   if (status == HttpURLConnection.HTTP_OK)
                    {
                    // idx and nvers are carried into the reply handler so the version can be
                    // recorded once the terms are written.
                    new Handler(Looper.getMainLooper()).post(() -> insert_language_update_asyncReply(idx, nvers, BES_PLES_V1.extractPLESResult(response)));
                    }
                   }
                  });
  }


// -----------------------------------------------------------------------------------------------------------------------
//
// -----------------------------------------------------------------------------------------------------------------------


 public void insert_language_update_asyncReply(final String idx, final int nvers, String response)
  {
  if (response != null)
   {
   NSDictionary pres = DB.makeComplexDictionary(response);
   if (pres != null)
    {
    final NSDictionary phpres = (NSDictionary) pres.objectForKey("_phpres");
    if (phpres != null)
     {
     final int count = phpres.count();
     // An empty term list opens no dialog and leaves the version, user language and list as they
     // were.
     if (count > 0)
      {
      // The wait text is picked from the current language code: German for "DE", English
      // otherwise.
      String waitText = db.GETLNG().equals("DE") ? "Sprache wird initialisiert, bitte warten..." : "Language is initialized, please wait...";
      final PLAlertBuilder plalrt = new PLAlertBuilder(self, false, true);
           plalrt.setTitle("").create();
           plalrt.setTitle(null);
           plalrt.setMessage(waitText);
           plalrt.setMaxProgress(count);
           plalrt.setProgress(0);
           plalrt.show();

      // Both handlers run on the main looper, so the worker thread only sends messages and the
      // dialog and list are updated on the UI thread.
      @SuppressLint("HandlerLeak") final Handler updateIdlehandle = new Handler(Looper.getMainLooper())
       {
        @Override public void handleMessage(Message msg)
         {
         super.handleMessage(msg);
         plalrt.incProgress(1);
         }
       };
      @SuppressLint("HandlerLeak") final Handler rebuildList = new Handler(Looper.getMainLooper())
       {
       @Override public void handleMessage(Message msg)
        {
        super.handleMessage(msg);
        // The new version is recorded only after the worker has written every term, and the
        // language then becomes the user language.
        db.setCurrentLngVersion(idx, nvers);
        db.setBlockdata("USER_LNG", idx);
        db.SET_NEW_LNG();
        mTx.db.SET_NEW_LNG();
        buildContentList();
        adapter.notifyDataSetChanged();
        }
       };

      // The terms are written off the UI thread so the progress dialog can keep updating during a
      // long import.
      new Thread(new Runnable()
       {
       public void run()
        {
        plalrt.setMaxProgress(count);
        plalrt.setProgress(0);
        String[] keys = phpres.allKeys();
        for (int x = 0; x < count; x++)
         {
         String tidx;
         String term;

         NSObject termObj = phpres.objectForKey(keys[x]);
         if (termObj != null)
          {
          if (termObj instanceof NSDictionary)
           {
           // Progress advances only for dictionary entries, so the bar stops short of count when
           // other entries are skipped.
           try { updateIdlehandle.sendMessage(updateIdlehandle.obtainMessage()); } catch (Exception ignore) {}

           NSDictionary dTrans = (NSDictionary) termObj;

           tidx = dTrans.objectForKey("idx").toString();
           term = dTrans.objectForKey("_value_").toString();
           // Each term is stored under its idx for the language being updated.
           db.setTransdata(tidx, term, idx);
           }
          }
         }

        // Sent after the loop, so the version and list update always follow the last term write.
        rebuildList.sendMessage(rebuildList.obtainMessage());

        plalrt.close();
        }
       }
      ).start();
      }
     }
    }
   }
  }


// -----------------------------------------------------------------------------------------------------------------------
}
