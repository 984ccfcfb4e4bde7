/*
 * Builds and sends one POST request to a service URL read from the app database, then hands the
 * body between content markers back to a callback. A caller first calls initRQT, directly or
 * through runCheckSystemRequest, adds headers with setParam, then starts the task. doInBackground
 * runs runAsyncron off the UI thread, which adds device, language, version and optional push-token
 * headers before posting "rqtType=<command>". onPostExecute runs on the UI thread and passes the
 * marked content, or null, to the callback's asyncReply together with the same command.
 */
package com.midano.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.midano.def.IAsyncCB;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

//BEGIN AreaAsyncRQT
public class AsyncRQT extends  AsyncTask<String, Void, String> {		
	public Object sema;
	public String result;
	private Context context;	
	private IAsyncCB target;
	private DB db = null;
	/**
	 * Header names mapped to values; LinkedHashMap keeps insertion order, and a repeated name
	 * replaces the earlier value.
	 */
	Map<String, String> params = new LinkedHashMap<String, String>();
	String rqtCommand;
	private String synchronResponse;
	
	// ----------------------------- area: init stuff ---------------------------------
	
	//BEGIN AreaAsyncRQT/getServerRqt
	private URL getServerRqt() {
		try {
			// Falls back to the literal URL when no SERVICE_URL block is stored; a malformed value
			// makes this return null.
			return  new URL(db.getBlockdata("SERVICE_URL", "https://service.example/opt/plproxy.php"));
		} catch (Exception e) {
			return null;
		}
	}
	//END AreaAsyncRQT/getServerRqt
	
	//BEGIN AreaAsyncRQT/initRQT	
	public void initRQT(final Context context, String rqtCommand, IAsyncCB target) {
		this.context     = context;				
		this.rqtCommand  = rqtCommand;
		this.target      = target;
		this.db = PhraseLockApplication.getDB();
		
	}
	//END AreaAsyncRQT/initRQT
	
	//BEGIN AreaAsyncRQT/setParam
	// Stores a request header; underscores in the name become dashes
	public void setParam(String val, String name) {
		// Value comes first, then name; e.g. "IPX_USB_SNO" is sent as header "IPX-USB-SNO".
		params.put(name.replace('_', '-'), val);		
	}
	//END AreaAsyncRQT/setParam

	//BEGIN AreaAsyncRQT/checkSystem
	public void runCheckSystemRequest(Context context,String options,String sNumber, IAsyncCB asyncCB) {
		// With a null serial number nothing is sent and the callback is never called.
		if(sNumber != null) {
			initRQT(context, "_CHECK_SYSTEM_", asyncCB);
			if(options == null) {
				setParam("Undefined Request Type","IPX-CS-TYPE");
			} else setParam(options,"IPX-CS-TYPE");
			setParam(sNumber,"IPX_USB_SNO");			
			// doInBackground ignores this argument; the request depends only on the fields set
			// above.
			execute("");
		} else {
			return;
		}
	}
	//END AreaAsyncRQT/checkSystem
	
	// ------------------------- area: postprocessing ---------------------------------
	
	//BEGIN AreaAsyncRQT/readRqtResult
	private String readRqtResult(final InputStream ins) throws IOException, UnsupportedEncodingException {
		String result = null;
		try {
			Reader inputStreamReader = new InputStreamReader(ins, "UTF-8");
			StringBuffer valueSB = new StringBuffer();
			int c = 0;
			// Reads one char at a time until end of stream, so the whole body is held in memory.
			do {
				c = inputStreamReader.read();
				if(c != -1)
					valueSB = valueSB.append((char) c);
			} while(c != -1);
			result = valueSB.toString();		
		}catch (Exception e) {
			if(DB.DBGEN)
				Log.d(DB.DBGLEVEL, "EXCEPTION AsyncRQT 3: " + e.toString());
			// A read failure yields null, which onPostExecute reports as a null reply.
			return null;
		} 	

		return result;
	}
	//END AreaAsyncRQT/readRqtResult
	
	// ----------------------------- area: main EP ---------------------------------
	
	//BEGIN AreaAsyncRQT/runAsyncron
	public String runAsyncron() {
		HttpURLConnection conn = null;
		String result = "";
		
		URL httpUrl = getServerRqt();
		
		InputStream ins = null;
		try {
			// A null URL or any I/O, parse or HTTP error below lands in the catch, which returns
			// the empty string.
			conn = (HttpURLConnection) httpUrl.openConnection();
			if(conn != null) {
				String query = "";
				query = query + "rqtType=" + rqtCommand;
				byte[] postData = query.getBytes("UTF-8");

				int    postDataLength = postData.length;
		
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
		
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));

				// Append request headers, if present
				setParam("AND-" + android.os.Build.MODEL, "IPX-DEVICE-TYPE");		
				// These headers join any the caller set through setParam and replace caller
				// headers of the same name.
				setParam(db.GETLNG(),"IPX-LNG-CODE");
				if(AESPlnk.GetDeviceGUID(context) != null)
					setParam(AESPlnk.GetDeviceGUID(context),"IPX-PLNK-RIGHT-ID");	
				
				String OSVersion = android.os.Build.VERSION.RELEASE;
				setParam("2.2.0","IPX-MOBILE-VERSION");
				setParam(OSVersion,"IPX-OS-VERSION");		
		
				// A non-numeric FCM_VALID throws here and ends the request through the catch; only
				// the value 1 adds the push headers.
				Integer i = Integer.valueOf(db.getBlockdata("FCM_VALID", "0"));		
				if(i == 1) {
					String t = db.getBlockdata("FCM_TOKEN", null);
					setParam("FCM", "IPX-APN-TYPE");
					setParam(t, "IPX-APN-TOKEN");	
				}
		
				// All headers must be set before connect, because request properties can't be
				// changed once connected.
				Iterator<Entry<String, String>> paramIterator = params.entrySet().iterator();

				while(paramIterator.hasNext()) {
					Entry<String, String> me = paramIterator.next();
					conn.setRequestProperty(me.getKey(), me.getValue());
				}
		
				conn.connect();			
				try (DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
					os.write(postData);
				}
		
				// getInputStream throws for error statuses, and the catch turns that into an empty
				// result.
				conn.getResponseCode();			
				ins = conn.getInputStream();
				result = readRqtResult(ins);
			}
		} catch(Exception e) {
			if(DB.DBGEN)
				Log.d(DB.DBGLEVEL, "HTTP-EXCEPTION: " + e.toString());
			return result;
		} finally {
			try {	
				if(ins != null)
					ins.close();		
			} catch (Exception e) {
				if(DB.DBGEN)
					Log.d(DB.DBGLEVEL, "EXCEPTION AsyncRQT 4: " + e.toString());
			}
		}
		
		return result;
	}
	//END AreaAsyncRQT/runAsyncron
	
	// ----------------------------- area: out ---------------------------------
	
	//BEGIN AreaAsyncRQT/ASYNC MAIN ENTRY POINT	
	@Override
	protected String doInBackground(String... params) {		
		// Any exception escaping runAsyncron becomes a null result, reported as a null reply.
		try {			
			return runAsyncron();
		} catch(Exception e) {
			return null;
		}
			
	}
	//END AreaAsyncRQT/ASYNC MAIN ENTRY POINT

	//BEGIN AreaAsyncRQT/MAIN EXITPOINT	
	
	protected void onPostExecute(String result) {
		if(result != null) {
			
			// The start marker is 19 characters, so scanStart points just past it; if absent,
			// indexOf gives -1 and scanStart is 18, which the check below rejects. E.g.
			// "___START_CONTENT___abc___END_CONTENT___" gives scanStart 19, scanEnd 22, passing
			// "abc".
			int scanStart = result.indexOf("___START_CONTENT___")+19;
			int scanEnd = result.indexOf("___END_CONTENT___");
			
			// An empty result from a failed request, an empty span (scanStart == scanEnd) or a
			// missing end marker (-1) all give a null reply.
			if((scanStart > 18) && (scanStart < scanEnd)) {
				target.asyncReply(rqtCommand, result.substring(scanStart, scanEnd).getBytes());
			} else {
				target.asyncReply(rqtCommand, null);
			}
		} else {					
			target.asyncReply(rqtCommand, null);
		}	    				
	}
	//END AreaAsyncRQT/MAIN EXITPOINT
}		
//END AreaAsyncRQT
