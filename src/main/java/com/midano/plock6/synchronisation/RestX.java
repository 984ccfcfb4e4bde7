/*
 * Sends an HttpURLConnection request on a worker thread in one of two ways. The first waits up to
 * a timeout for the status. The second hands status and body to a callback on the main thread.
 * Both apply the optional client SSLContext and send any body as UTF-8 with a Content-Length
 * header. They read the reply through readRqtResult only on status 200. The synchronous path
 * leaves the body in synchronResponse for getSyncRespone, so one instance should carry one
 * synchronous call at a time.
 */
package com.midano.plock6.synchronisation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.midano.lib.DB;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class RestX {

    /**
     * Reset by each readDataSyncron call and written by its worker thread. After a timeout the
     * worker may still write it later.
     */
    private String synchronResponse ;
    int HTTP_OK = 200 ;
    /**
     * When null, HTTPS connections keep their default socket factory.
     */
    private SSLContext clientCredential = null ;

    public interface IRestXDelegate {
        void asyncResponseString(int httpResponseCode, String rData) ;
    };


    public RestX() {

    }

    /**
     * Blocks for at most timeoutMS and returns the status; the body is then read with
     * getSyncRespone. After a timeout the status is -1 while the worker goes on in the
     * background.
     */
    public int readDataSyncron( HttpURLConnection urlRequest, String bodyData, int timeoutMS) {
        synchronResponse = null ;
        // One-element arrays let the anonymous Runnable write results that captured locals could
        // not hold.
        int[] httpResponseCode = {-1} ;
        InputStream[] httpsResultStream = {null} ;
        CountDownLatch done = new CountDownLatch(1) ;

        // A new single-thread executor is created for every call.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            public void run() {

                try {
                    if( urlRequest instanceof HttpsURLConnection && clientCredential != null ) {
                        ((HttpsURLConnection) urlRequest).setSSLSocketFactory(clientCredential.getSocketFactory());
                    }
                    byte[] bodyDataBuf= null ;
                    // A null or empty body sends no Content-Length header and writes nothing.
                    if( bodyData!=null && bodyData.length()>0) {
                        bodyDataBuf = bodyData.getBytes(StandardCharsets.UTF_8);
                        urlRequest.setRequestProperty("Content-Length", Integer.toString(bodyDataBuf.length));
                    }
                    // The connection opens before the body is written. A failed write is only
                    // logged, and the status is still read.
                    urlRequest.connect();
                    if(bodyDataBuf!=null) {
                        try {
                            DataOutputStream wr = new DataOutputStream(urlRequest.getOutputStream());
                            wr.write(bodyDataBuf);
                        } catch (Exception e) {
                            Log.d(DB.DBGLEVEL, "EXCEPTION RestX::readDataAsyncron(1): " + e.getMessage());
                        }
                    }
                    httpResponseCode[0] = urlRequest.getResponseCode();

                    // Any status other than 200 leaves the stream null, so readRqtResult gives
                    // null and the stored body is null.
                    if (httpResponseCode[0] == HTTP_OK) {
                        httpsResultStream[0] = urlRequest.getInputStream();
                    }

                    synchronResponse = readRqtResult(httpsResultStream[0]);
                } catch (Exception e) {
                  if(DB.DBGEN) Log.d(DB.DBGLEVEL, "EXCEPTION readDataSyncron: " + e.getMessage());
                } finally {
                    // This call's own latch wakes its caller, also when the answer came before the
                    // caller began waiting or the request failed.
                    done.countDown() ;
                }
            }
        });

        try {
            // On timeout this returns -1 at once. If the wait is interrupted, it logs and returns
            // whatever status has been stored so far, often -1.
            if( !done.await(timeoutMS, TimeUnit.MILLISECONDS) ) return -1 ;
        } catch (Exception e) {
            if(DB.DBGEN) Log.d(DB.DBGLEVEL, "EXCEPTION wait: " + e.getMessage());
        }

        // For example, a 404 reply returns 404, and getSyncRespone then gives null.
        return httpResponseCode[0];
    }

    /**
     * The callback always runs on the main thread with the status and the body, or null on a
     * non-200 status. If an exception is thrown it gets -1 and null.
     */
    public void readDataAsynchron( HttpURLConnection urlRequest, String bodyData, IRestXDelegate cb) {
        InputStream[] httpsResultStream = {null} ;

        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                //Background work here
                try {
                    if( urlRequest instanceof HttpsURLConnection && clientCredential != null ) {
                        ((HttpsURLConnection) urlRequest).setSSLSocketFactory(clientCredential.getSocketFactory());
                    }
                    byte[] bodyDataBuf= null ;
                    if( bodyData!=null && bodyData.length()>0) {
                        bodyDataBuf = bodyData.getBytes(StandardCharsets.UTF_8);
                        urlRequest.setRequestProperty("Content-Length", Integer.toString(bodyDataBuf.length));
                    }
                    urlRequest.connect();
                    if(bodyDataBuf!=null) {
                        try {
                            DataOutputStream wr = new DataOutputStream(urlRequest.getOutputStream());
                            wr.write(bodyDataBuf);
                        } catch (Exception e) {
                            Log.d(DB.DBGLEVEL, "EXCEPTION RestX::readDataAsyncron(1): " + e.getMessage());
                        }
                    }
                    // A local effectively final int, so the posted Runnables can capture it.
                    int httpResponseCode = urlRequest.getResponseCode();

                    if( httpResponseCode == HTTP_OK ) {
                        httpsResultStream[0] = urlRequest.getInputStream();
                        String resultString = readRqtResult(httpsResultStream[0]);
                        // Posting through a Handler on the main looper moves the callback off the
                        // worker thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.asyncResponseString(httpResponseCode, resultString) ;
                            }
                        });
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.asyncResponseString(httpResponseCode, null) ;
                            }
                        });
                    }
                } catch (Exception e) {
                    if(DB.DBGEN) Log.d(DB.DBGLEVEL, "EXCEPTION RestX::readDataSyncron(3): " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(() -> cb.asyncResponseString(-1, null));
                }
            }
        });
    }

    /**
     * Decodes the stream as UTF-8 one char at a time until end of stream. A null stream or a read
     * error gives null.
     */
    private String readRqtResult( InputStream readstream ) {
        if(readstream!=null) {
            try {
                Reader responseReader = new InputStreamReader(readstream, StandardCharsets.UTF_8);
                StringBuffer result_buf = new StringBuffer();
                int nextChar;
                for (; ; ) {
                    if ((nextChar = responseReader.read()) == -1) break;
                    result_buf = result_buf.append((char) nextChar);
                }
                return result_buf.toString();
            } catch (Exception e) {
                if(DB.DBGEN) Log.d(DB.DBGLEVEL, "EXCEPTION RestX::readRqtResult: " + e.getMessage());
                return null;
            }
        }
        return null ;
    }
    public static void setParam( HttpURLConnection urlRequest, String key, String val ) {
        // Underscores become hyphens, so "X_API_KEY" is sent as "X-API-KEY". Request properties
        // can only be set before the connection opens, which means before readDataSyncron or
        // readDataAsynchron.
        key = key.replace('_', '-') ;
        urlRequest.setRequestProperty(key, val);
    }


    /**
     * Meaningful only after readDataSyncron returned a status other than the timeout -1.
     */
    public String getSyncRespone() {
        return synchronResponse ;
    }

    /**
     * Applies to HTTPS requests started after this call.
     */
    public void setClientCredential( SSLContext clientCred) {
        clientCredential = clientCred ;
    }

}
