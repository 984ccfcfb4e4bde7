/*
 * Runs a Bluetooth LE link to a PhraseLock key and relays its events to registered listeners, with
 * the protocol work handed to a shared PLProtocolWrp. initPhraseLock must run first, because
 * nearly every other method calls into that wrapper. startPhraseLockConnection scans for the
 * service UUIDs held in the core data entries, connects to the first advertiser whose UUID maps
 * back to core data, and arms a 10-second timeout. The GATT callback then discovers the service,
 * enables notifications and asks the wrapper to read the version. From then on, notifications flow
 * through readUpdateData into the wrapper, and the wrapper sends data back out through
 * writeValueWrp. Results are fanned out to every DelegateObj, mostly on the UI thread of each
 * listener's Activity.
 */
package com.midano;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;

import androidx.fragment.app.Fragment;

import com.midano.hid.PLHID;
import com.midano.lib.Configuration;
import com.midano.lib.FCOEM;
import com.midano.phraselock.PLUserDataCB;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PhraseLock extends Service {
    /**
     * Static, so every PhraseLock instance shares the wrapper that the most recent initPhraseLock
     * created.
     */
    private static PLProtocolWrp plpWrp;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed this object; it is used only for the 125 ms delay in the v01 setup.
     */
    Handler slowDownHandler = new Handler();
    boolean enableLogging;
    long logFilterMask;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;

    private ScanCallback mLeScanCallback;
    private BluetoothGatt activePeripheral;
    /**
     * Listeners keyed by a caller-chosen string; registering under an existing key replaces the
     * earlier listener.
     */
    private final HashMap<String, DelegateObj> mDelegates = new HashMap<>();
    /**
     * Cache of the connected service's characteristics, keyed by upper-case UUID string; it is
     * filled in finalCharateristicsSetup and read by getCharateristicByUUID.
     */
    private final HashMap<String, BluetoothGattCharacteristic> charList=new HashMap<>();
    /**
     * Filters from the latest scan, kept so that onServicesDiscovered can look for the same
     * service UUIDs on the connected device.
     */
    private List<ScanFilter> ltcScannFilter;
    private BluetoothGattService ltcGattService;
    private BluetoothGattCallback mGattCallback;

    private List<byte[]> coreDataArray;
    private PLUserDataCB ctap2Data;
    private String dummy = null;
    public PhraseLock self = this;
    /**
     * At most one pending connect timeout; null when none is armed.
     */
    private Timer connectionTimer=null;
    public interface IPL {
        PhraseLock getPL();
    }

    public PhraseLock() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; callers reach the instance through IPL.getPL
        // instead.
        return null;
    }


    @Override
    public void onDestroy() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
         return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Logging is enabled only for a positive logFilter, and the same value becomes the mask that
     * PLLOG tests against. A new wrapper replaces any earlier one for all instances. The
     * callback's canonical class name is passed with dots turned into slashes, so a class a.b.Cb
     * is passed as "a/b/Cb".
     */
    public void initPhraseLock(Context ctx,PLUserDataCB ctap2Data, byte[] mSA,byte protLev,byte insertCrLf,long logFilter){
        enableLogging=false;
        if (logFilter>0){
            logFilterMask=logFilter;
            enableLogging=true;
        }
        self.ctap2Data=ctap2Data;

        plpWrp=new PLProtocolWrp();
        plpWrp.setDebugFilter(logFilter);
        plpWrp.setPhraseLockEnv(this,ctap2Data);
        String did=ctap2Data.getClass().getCanonicalName().replace('.','/');
        plpWrp.initPLProtocol(did,mSA,protLev,insertCrLf);
    }

    /**
     * Unloads the current token before checking the arguments, so a false return from the null or
     * empty checks still leaves no token loaded. An empty tokenID or a null username fails without
     * reaching the wrapper.
     */
    public boolean loadTokenID( String tokenID, String username, boolean createNew, String uvPinCodeSHAHex, byte[] clientData, String tokenPIN ){
        plpWrp.unLoadTokenID();
        if ( (tokenID==null) || (tokenID.length()<1) || (username==null) ) return false;
         return plpWrp.loadTokenID(tokenID, username, createNew, uvPinCodeSHAHex,  clientData,  tokenPIN );
    }
    /**
     * Delegates to the wrapper, which returns the counter after the increment.
     */
    public long incrementCounter(long initval){
        // return the incremented counter //
        return plpWrp.incrementCounter(initval);
    }
    public boolean changePINCode(String newpin){
        return plpWrp.changePINCode(newpin);
    }
    public void unLoadTokenID(){
        plpWrp.unLoadTokenID();
    }

    public void enableUserVerification(boolean enable){
        plpWrp.enableUserVerification(enable);
    }

    public byte[] getServiceUUIDFromCoreData(byte[] coreData){
        return plpWrp.getServiceUUIDFromCoreData(coreData);
    }
    public byte[] prepareScannedCoreData(String jsonCoreData){
        return plpWrp.prepareScannedCoreData(jsonCoreData);
    }
    /**
     * Drops the line unless logging is on, the mask shares at least one bit with the filter, and
     * fmt is non-empty. The header is time plus the mask in an 8-wide hex field, and it becomes
     * part of the format string before args are applied. For example, mask 0x10 at 12:03:45.678
     * yields a line starting with "12.03.45:678: (0x      10): ". Each line goes only to listeners
     * that have both an Activity and a status delegate, on that Activity's UI thread.
     */
    public void PLLOG(long mask,String fmt,Object... args){
        if (enableLogging){
            if ((logFilterMask&mask)>0){
                String timeStr=null;
                if ((fmt!=null) && (fmt.length()>0)) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH.mm.ss:SSS", Locale.GERMAN);
                    timeStr = simpleDateFormat.format(new Date());
                    String head=String.format(timeStr+": (0x%8X): ",mask);
                    String line=String.format(head+fmt,args);
                    if (this.getDelegates() != null && !this.getDelegates().isEmpty()) {
                        this.getDelegates().forEach((k, usr) -> {
                            if (usr.activity != null && usr.phraseLockStatusDelegate != null) {
                                usr.activity.runOnUiThread(() -> {
                                    usr.phraseLockStatusDelegate.delegateLogging(mask,line);
                                });
                            }
                        });
                    }

                }
            }
        }

    }
    /**
     * Same fan-out as PLLOG, but the line is already formatted, and the mask is neither tested nor
     * needed to enable logging.
     */
    public void PLLOGExtern(long mask,String line){

        if (this.getDelegates() != null && !this.getDelegates().isEmpty()) {
            this.getDelegates().forEach((k, usr) -> {
                if (usr.activity != null && usr.phraseLockStatusDelegate != null) {
                    usr.activity.runOnUiThread(() -> {
                        usr.phraseLockStatusDelegate.delegateLogging(mask,line);
                    });
                }
            });
        }
    }

    public long   oemLibVersion(){
        return plpWrp.oemLibVersion();
    }



    /**
     * Sorts one registered object into the roles it implements; a single object can be a status
     * delegate, a HID delegate and an Activity or Fragment at once. For a Fragment, the Activity
     * is read at construction time. If the Fragment is not yet attached, activity stays null and
     * every UI-posted callback skips that entry.
     */
    public static class DelegateObj {
        public PhraseLockStatusDelegate phraseLockStatusDelegate = null;
        public PLHID.HIDDelegate hidDelegate=null;
        public Activity activity = null;
        public Fragment fragment = null;
        public Object delegate;
        public DelegateObj(Object s){
            delegate = s;
            if (s instanceof Activity) activity = (Activity) s;
            if (s instanceof Fragment) {
                fragment = (Fragment) s;
                activity = fragment.getActivity();
            }
            if ( s instanceof PLHID.HIDDelegate){
                hidDelegate=(PLHID.HIDDelegate) s;
            }
            if (s instanceof PhraseLockStatusDelegate) {
                phraseLockStatusDelegate = (PhraseLockStatusDelegate) s;
            }
        }
    }

    /**
     * Any listener under the same key is dropped before the new DelegateObj is stored; a failure
     * is only logged.
     */
    public void addPLDelegate(Object delegate, String key) {
        try {
            mDelegates.remove(key);
            delPLDelegate(key);
            mDelegates.put(key, new DelegateObj(delegate));
            if (enableLogging) PLLOG(Configuration.LOG_PL,"addBleDelegate done for: %s",key);

        } catch (Exception e) {
            if (enableLogging) PLLOG(Configuration.LOG_PL,"addBleDelegate exception: "+e.getMessage());
        }
    }


    public void delPLDelegate(String key) {

        DelegateObj u = mDelegates.get(key);
        if (u != null) {
            mDelegates.remove(key);
        }
    }
    /**
     * Reads the first 16 bytes as two big-endian longs. Bytes 00 01 … 0F give
     * "00010203-0405-0607-0809-0a0b0c0d0e0f", in lower case. Bytes after the sixteenth are
     * ignored, and fewer than 16 bytes make ByteBuffer throw.
     */
    public static String getGuidFromByteArray(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        UUID uuid = new UUID(high, low);
        return uuid.toString();
    }
    /**
     * Builds one service-UUID filter per core entry, in list order; each entry is read through
     * getGuidFromByteArray, so each needs at least 16 bytes.
     */
    public List<ScanFilter> getScanListFilter(List<byte[]> coreList){
        List<ScanFilter> scanFilters = new ArrayList<>();
        String guidString;
        for (byte[] b:coreList){
            guidString=getGuidFromByteArray(b);
            ScanFilter filter=new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(guidString))
                    .build();
            scanFilters.add(filter);
        }
        return scanFilters;
    }
    /**
     * Asks the wrapper for a read of the master key; the answer is expected back through
     * proxyDelegateReceiveMasterKey.
     */
    public void getMasterKey() {
        plpWrp.plp_rw_master_key(false,null,null);
    }

    public void setMasterKey(byte[] iv,byte[] key) {
        plpWrp.plp_rw_master_key(true,iv,key);
    }

    /**
     * Non-null only while a GATT handle exists and a service has been matched during discovery;
     * the UUID is returned in upper case.
     */
    public String getUSBSerivceUUID() {

        if ((getActivePeripheral() != null) && (ltcGattService != null)) {
            return ltcGattService.getUuid().toString().toUpperCase();
        } else
            return null;
    }


    public void setUSBMode(int mode) {
        plpWrp.plp_usb_app_mode(mode);
    }

    /**
     * Closes and forgets the GATT handle, then cancels the connect timeout. Any exception from
     * close is only logged.
     */
    public void  stopPhraseLockConnection() {
        if (enableLogging) PLLOG(Configuration.LOG_PL,"****************** stopPhraseLockConnection()");
        try {
            if (activePeripheral != null) {
                activePeripheral.close();
                activePeripheral = null;
            }
        } catch (Exception exception) {
            if (enableLogging) PLLOG(Configuration.LOG_PL,"Exception in stopPhraseLockConnection: %s",exception.getMessage());
        }
        stopConnectionTimer();
    }

    /**
     * Flushes and stops the scan registered with the current mLeScanCallback; there is nothing to
     * stop before startScanningDevices has set the adapter.
     */
    private void stopScanning() {
        if (this.mBluetoothAdapter == null) return;
        BluetoothLeScanner scanner = this.mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            try {
                scanner.flushPendingScanResults(mLeScanCallback);
                scanner.stopScan(mLeScanCallback);
                if (enableLogging) PLLOG(Configuration.LOG_PL,"Scanning stopped");
            } catch (Exception exp) {
                if (enableLogging) PLLOG(Configuration.LOG_PL,"************* Exception stopScanning: " + exp.getMessage());
            }
        }
    }
    /**
     * cancel stops the timer thread and purge drops the queued task; the field is nulled even when
     * cancel throws.
     */
    private void stopConnectionTimer(){
        if (connectionTimer!=null) {
            try {
                connectionTimer.cancel();
                connectionTimer.purge();
            } catch ( Exception e){}
        }
        connectionTimer=null;
    }
    /**
     * Runs on the Timer thread 10 s after a connect attempt starts, unless onConnectionStateChange
     * cancels it first. It tears down the scan and the GATT handle and clears the callback, so a
     * late connect event finds no handle. Listeners are then told of the timeout on their UI
     * threads.
     */
    private void waiForConnectionTimeOut(){
        if (enableLogging) PLLOG(Configuration.LOG_PL,"STATE: TIMEOUT");
        stopScanning();
        stopPhraseLockConnection();
        if (activePeripheral != null) {
            activePeripheral.close();
        }
        activePeripheral = null;
        mGattCallback = null;
        if (this.mDelegates != null && !this.mDelegates.isEmpty()) {
            this.mDelegates.forEach((k, v) -> {
                if ((v.activity != null) && (v.phraseLockStatusDelegate!=null)) {
                    v.activity.runOnUiThread(() -> v.phraseLockStatusDelegate.delegatePhraseLockConnectTimeOut());
                }
            });
        }
    }

    /**
     * Low 32 bits of the wall-clock time at which the current connect attempt began.
     */
    private int connStartTime;

    /**
     * Returns elapsed milliseconds since the last call with start true; that call also resets the
     * base and so returns 0. Both operands keep only the low 32 bits of currentTimeMillis, so the
     * int difference is correct for spans under about 24.8 days.
     */
    private int GetCurrentConnectionState(boolean start){
        if (start) {
            connStartTime=(int) System.currentTimeMillis();
        }
        long curr = System.currentTimeMillis();
        return (int) curr - connStartTime;
    }

    /**
     * Reports "START" with elapsed time 0 and passes the pairing mode to the wrapper before
     * anything else. The list is kept, because the scan filters and the later service lookup both
     * come from it. A null or empty list does nothing further. The timeout is armed even if
     * startScanningDevices returns early on a disabled adapter, so the caller still receives
     * delegatePhraseLockConnectTimeOut after 10 s.
     */
    public void startPhraseLockConnection(Context ctx, List<byte[]> coreUuidList,Boolean pairMode) {
        if (enableLogging) PLLOG(Configuration.LOG_PL,"Start PhraseLock Connection");
        proxyDelegatePhraseLockCurrentConnectionState(GetCurrentConnectionState(true),"START");
        plpWrp.setPairingMode(pairMode);

        coreDataArray = coreUuidList;
        if ((coreDataArray != null) && (coreDataArray.size() > 0)) {
            try {
                // Closes any earlier GATT handle, scan and timer before a new scan starts, so at
                // most one peripheral, one scan and one timeout are active.
                this.stopPhraseLockConnection();
                stopScanning();
                startScanningDevices(ctx);
                stopConnectionTimer();
                // One-shot 10000 ms deadline; only a STATE_CONNECTED event or
                // stopPhraseLockConnection cancels it.
                connectionTimer=new Timer();
                connectionTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        waiForConnectionTimeOut();
                    }
                }, 10000L);
            } catch (Exception c) {
                if (enableLogging) PLLOG(Configuration.LOG_PL,"startPhraseLockConnection exception: " + c.getMessage());
            }
        }
    }
    /**
     * Returns without scanning when the default adapter exists but is switched off.
     */
    private void startScanningDevices(Context ctx) {
        if ((BluetoothAdapter.getDefaultAdapter() != null) && (!BluetoothAdapter.getDefaultAdapter().isEnabled())) {
            return;
        }
        mBluetoothAdapter=null;
        mBluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mLeScanCallback=null;
        // Checks each advertised service UUID in turn against the callback's core-data lookup. The
        // first UUID that maps to core data stops the scan, hands that data to the wrapper and
        // starts a direct (autoConnect false) LE connection. Advertisements with no matching UUID
        // are ignored, and scanning continues until the timeout.
        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int ct, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                List<ParcelUuid> serviceUuids = record.getServiceUuids();
                byte[] core;
                if (enableLogging) PLLOG(Configuration.LOG_PL,"+++ onScanResult with Type: " + ct);
                if ((serviceUuids != null) && (serviceUuids.size() > 0)) {
                    for (int i = 0; i < serviceUuids.size(); i++) {
                        ParcelUuid u = serviceUuids.get(i);
                        if (u != null) {
                            core = ctap2Data.getCoreDataForServiceUUID(u);
                        } else {
                            continue;
                        }
                        if (core != null) {
                            stopScanning();
                            plpWrp.setCoreData(core);
                            BluetoothDevice device = result.getDevice();
                            String name = device.getName();
                            int devType=device.getType();
                            if (enableLogging) PLLOG(Configuration.LOG_PL,"Phrase-Lock USB-Key discovered: %s type=%d",name,devType);
                            proxyDelegatePhraseLockCurrentConnectionState(GetCurrentConnectionState(false),"DISCOVERED");
                            mGattCallback = createBluetoothGattCallback();
                            // The handle is stored as soon as connectGatt returns, so
                            // hasConnection reports true while the link is still being set up.
                            activePeripheral = device.connectGatt(ctx, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                            return;
                        }
                    }
                }
            }
        };
        // Low latency, aggressive matching and all matches make the scanner report as soon as
        // possible, at the cost of power.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
        // Rebuilt on every scan, so onServicesDiscovered checks against the UUIDs of the current
        // attempt only.
        this.ltcScannFilter=new ArrayList<>();
        List<ScanFilter> scanFilters=getScanListFilter(this.coreDataArray);
        for (int x=0;x<scanFilters.size();x++){
            if (enableLogging) PLLOG(Configuration.LOG_PL," Adding scan-filter-item"+scanFilters.get(x).toString());
            this.ltcScannFilter.add(scanFilters.get(x));
        }
        mBluetoothAdapter.getBluetoothLeScanner().startScan(ltcScannFilter, scanSettings, mLeScanCallback);
    }
    /**
     * Two setups chosen by the wrapper's v01 flag. Both add every characteristic to charList by
     * upper-case UUID; entries from an earlier connection stay unless a new one has the same UUID.
     * The v01 path enables notifications on one characteristic and writes the matching descriptor,
     * so onDescriptorWrite later reports "DONE" and reads the version. The other path only enables
     * notifications locally on two characteristics, and its caller reports "DONE" at once.
     */
    public void finalCharateristicsSetup(BluetoothGattService ltcGattService) {
        if (plpWrp.phraselock_v01()){
            List<BluetoothGattCharacteristic> characteristicList = ltcGattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic: characteristicList) {
                String uuid = characteristic.getUuid().toString().toUpperCase();
                charList.put(uuid, characteristic);
            }
            BluetoothGattCharacteristic pairingCharacteristic = ltcGattService.getCharacteristic(UUID.fromString("00007AA1-0000-1000-8000-00805F9B34FB"));
            if (pairingCharacteristic != null) {
                getActivePeripheral().setCharacteristicNotification(pairingCharacteristic, true);
                List<BluetoothGattDescriptor> descs = pairingCharacteristic.getDescriptors();
                if ((descs != null) && (descs.size() > 0)) {
                    // Writes only the first descriptor with the checked UUID, then returns; if
                    // none matches, no descriptor write happens and onDescriptorWrite never runs.
                    for (int f = 0; f < descs.size(); f++) {
                        BluetoothGattDescriptor d = descs.get(f);
                        if ((d != null) && (d.getUuid().toString().equals("00002902-0000-1000-8000-00805f9b34fb"))) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            getActivePeripheral().writeDescriptor(d);
                            return;
                        }
                    }
                }
            }
        }else {
            List<BluetoothGattCharacteristic> characteristicList = ltcGattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                String uuid = characteristic.getUuid().toString().toUpperCase();
                charList.put(uuid, characteristic);
            }
            final BluetoothGattCharacteristic pairingCharacteristic = ltcGattService.getCharacteristic(UUID.fromString("AC6E2E38-CAF1-4916-B7EB-012DBD22AE4E"));
            if (pairingCharacteristic != null) {
                getActivePeripheral().setCharacteristicNotification(pairingCharacteristic, true);
            }
            final BluetoothGattCharacteristic communicationCharacteristic = ltcGattService.getCharacteristic(UUID.fromString("5F78DF94-798C-46F5-990A-B3EB6A065C88"));
            if (communicationCharacteristic != null) {
                getActivePeripheral().setCharacteristicNotification(communicationCharacteristic, true);
            }
        }
    }

    /**
     * Each connect attempt gets a fresh callback, which is dropped again on disconnect or timeout.
     */
    private BluetoothGattCallback createBluetoothGattCallback() {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // The scan has already stopped by the time any connection event arrives, so its
                // callback reference is released here.
                mLeScanCallback = null;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    proxyDelegatePhraseLockCurrentConnectionState(GetCurrentConnectionState(false),"CONNECTED");
                    try {
                        // Connecting cancels the timeout before service discovery starts; an
                        // exception from discoverServices is swallowed, so no further step follows
                        // it.
                        stopConnectionTimer();
                        activePeripheral.discoverServices();
                    }catch (Exception e){}
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Disconnecting closes and forgets the handle and the timer, then tells each
                    // listener with an Activity and a status delegate on its UI thread.
                    stopPhraseLockConnection();
                    if (activePeripheral != null) {
                        activePeripheral.close();
                    }
                    activePeripheral = null;
                    mGattCallback = null;

                    if (enableLogging) PLLOG(Configuration.LOG_PL,"STATE: DISCONNECTED");

                    if (mDelegates != null && !mDelegates.isEmpty()) {
                        mDelegates.forEach((k, v) -> {
                            if ((v.activity != null) && (v.phraseLockStatusDelegate!=null)) {
                                v.activity.runOnUiThread(() -> v.phraseLockStatusDelegate.delegatePhraseLockDidDisconnect());
                            }
                        });
                    }
                }
            }
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (enableLogging) PLLOG(Configuration.LOG_PL,"BluetoothGatt.GATT_SUCCESS");
                    String uuid;
                    BluetoothGattService s;
                    for (ScanFilter f:ltcScannFilter){
                        ParcelUuid u=f.getServiceUuid();
                        uuid = u.toString().toUpperCase();
                        s = getActivePeripheral().getService(UUID.fromString(uuid));
                        if (s != null) {
                            ltcGattService = s;
                            PLLOG(Configuration.LOG_PL,"STATE: FOUND SERVICE "+uuid);
                            byte[] coreData;
                            if (ltcGattService != null) {
                                ParcelUuid serviceUuid=ParcelUuid.fromString(ltcGattService.getUuid().toString());
                                coreData = ctap2Data.getCoreDataForServiceUUID(serviceUuid);
                                if (coreData != null) {
                                    proxyDelegatePhraseLockCurrentConnectionState(GetCurrentConnectionState(false),"SERVICE");
                                    plpWrp.setCoreData(coreData);
                                    if (plpWrp.phraselock_v01()){
                                        slowDownHandler.postDelayed(()->{
                                            finalCharateristicsSetup(ltcGattService);
                                        },125);
                                    }else{
                                        finalCharateristicsSetup(ltcGattService);
                                        proxyDelegatePhraseLockCurrentConnectionState(GetCurrentConnectionState(false),"DONE");
                                        plpWrp.read_version();
                                    }
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    if (enableLogging) PLLOG(Configuration.LOG_PL,"BluetoothGatt NO GATT_SUCCESS. Status: 0x%02X", status);
                }
            }
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                if (enableLogging) PLLOG(Configuration.LOG_PL,"onDescriptorWrite: write-Descriptor configured and read to send data");
                proxyDelegatePhraseLockCurrentConnectionState(GetCurrentConnectionState(false),"DONE");
                plpWrp.read_version();
            }
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                plpWrp.writeDataAck(characteristic.getUuid().toString().toUpperCase(),status);
            }
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Notifications are always handled as successful.
                readUpdateData(characteristic,BluetoothGatt.GATT_SUCCESS);
            }
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                if (enableLogging) {
                    PLLOG(Configuration.LOG_PL,"************** NOT Impl called: onCharacteristicRead **************");
                }
            }

            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                if (enableLogging) {
                    PLLOG(Configuration.LOG_PL,"************** NOT Impl called: onPhyUpdate **************");
                }
            }

            @Override
            public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyRead(gatt, txPhy, rxPhy, status);
                if (enableLogging) {
                    PLLOG(Configuration.LOG_PL,"************** NOT Impl called: onPhyRead **************");
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                if (enableLogging) {
                    PLLOG(Configuration.LOG_PL,"************** NOT Impl called: onDescriptorRead **************");
                }
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                if (enableLogging) {
                    PLLOG(Configuration.LOG_PL,"************** NOT Impl called: onReliableWriteComWrite ERRORpleted **************");
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                if (enableLogging) {
                    PLLOG(Configuration.LOG_PL,"************** NOT Impl called: onReadRemoteRssi **************");
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                if (enableLogging) {
                    PLLOG(Configuration.LOG_PL,"************** NOT Impl called: onMtuChanged **************");
                }
            }
        };
    }
    /**
     * Lookups ignore case, because keys are stored upper case; returns null for a UUID not in the
     * cache.
     */
    private  BluetoothGattCharacteristic getCharateristicByUUID(String request){
        return charList.get(request.toUpperCase());
    }


    /**
     * Uses WRITE_TYPE_DEFAULT, so the peripheral acknowledges each write and onCharacteristicWrite
     * forwards that result to the wrapper. The hex dump is logged whether or not the write was
     * queued.
     */
    public void  writeValueWrp(byte[] value,String UUID) {
        BluetoothGattCharacteristic c = getCharateristicByUUID(UUID);
        c.setValue(value);
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean ok = this.getActivePeripheral().writeCharacteristic(c);
        if (ok){
            if (enableLogging) PLLOG(Configuration.LOG_DGB_BLE,"BLE-Data len: %3d     write chunk: > %s",value.length, FCOEM.byteArrayToHexString(value));
        }else
            if (enableLogging) PLLOG(Configuration.LOG_DGB_BLE, "BLE write ERROR: %s", FCOEM.byteArrayToHexString(value));
    }
    /**
     * The read result arrives in onCharacteristicRead, which only logs it.
     */
    public void  readValueWrp(String UUID) {
        BluetoothGattCharacteristic c = getCharateristicByUUID(UUID);
        getActivePeripheral().readCharacteristic(c);
    }

    /**
     * Routes notifications by protocol. In v01 mode, only the one notifying characteristic reaches
     * syncResponse_v01, whatever its length. Otherwise, the pairing characteristic is matched by
     * object identity with the cached instance and needs more than one byte, so a 1-byte
     * notification there is dropped. Two other UUIDs need at least one byte. Anything else, and
     * any status other than success, is ignored.
     */
    public void readUpdateData(BluetoothGattCharacteristic characteristic, int status) {

        if (enableLogging) PLLOG(Configuration.LOG_DGB_BLE_FINE,"%s","------------ readUpdateData called ------------");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String uuid = characteristic.getUuid().toString().toUpperCase();
            int sz=characteristic.getValue().length;
            if (plpWrp.phraselock_v01()){
                if (uuid.equals("00007AA1-0000-1000-8000-00805F9B34FB")){
                    if (enableLogging) PLLOG(Configuration.LOG_DGB_BLE,"(BLE112)**** Notification << %d ****",sz);
                    plpWrp.syncResponse_v01(characteristic.getValue(),uuid);
                }
            }else {
                if (characteristic == getCharateristicByUUID("AC6E2E38-CAF1-4916-B7EB-012DBD22AE4E")) {
                    if (enableLogging) PLLOG(Configuration.LOG_DGB_BLE_FINE,"(SSD005)**** Notification << %d ****",sz);
                    if (sz > 1) {
                        plpWrp.syncResponse_v02(characteristic.getValue(), uuid, 0);
                    }
                } else {
                    if (uuid.equals("BD73F901-C8A5-4C6B-BB95-7CA2E02EB4FA") || uuid.equals("CF0D078F-398A-4344-9EBD-5C599618ADB3")) {
                        if (sz > 0) {
                            plpWrp.syncResponse_v02(characteristic.getValue(), uuid, 0);
                        }
                    }
                }
            }
        }
    }
    /**
     * The only fan-out that calls listeners directly on the calling thread and needs no Activity.
     */
    public void proxyDelegateReceivePLData(byte[] retdata,int retmsg) {
        if (mDelegates != null && !mDelegates.isEmpty()) {
            mDelegates.forEach((k, v) -> {
                if (v.phraseLockStatusDelegate != null) {
                    v.phraseLockStatusDelegate.delegateReceivePLData(retdata,retmsg);
                }
            });
        }
    }

    /**
     * elapsedMs is the value from GetCurrentConnectionState, and msg names the step, such as
     * "START", "CONNECTED" or "DONE".
     */
    public void proxyDelegatePhraseLockCurrentConnectionState(final int elapsedMs, final String msg) {
        if (mDelegates != null && !mDelegates.isEmpty()) {
            mDelegates.forEach((k, v) -> {
                if ((v.activity != null) && (v.phraseLockStatusDelegate!=null)) {
                    v.activity.runOnUiThread(() -> v.phraseLockStatusDelegate.delegatePhraseLockCurrentConnectionState(elapsedMs,msg));
                }
            });
        }
    }
    public void proxyDelegatePhraseLockDidConnect(final String v1,final int v2, final int v3) {
        if (mDelegates != null && !mDelegates.isEmpty()) {
            mDelegates.forEach((k, v) -> {
                if ((v.activity != null) && (v.phraseLockStatusDelegate!=null)) {
                    v.activity.runOnUiThread(() -> v.phraseLockStatusDelegate.delegatePhraseLockDidConnect(v1,v2,v3));
                }
            });
        }
    }
    public void proxyDelegatePhraseLockDidDisconnect() {
        if (mDelegates != null && !mDelegates.isEmpty()) {
            mDelegates.forEach((k, v) -> {
                if ((v.activity != null) && (v.phraseLockStatusDelegate!=null)) {
                    v.activity.runOnUiThread(() -> v.phraseLockStatusDelegate.delegatePhraseLockDidDisconnect());
                }
            });
        }
    }
    public void proxyDelegatePhraseLockConnectError() {
        if (mDelegates != null && !mDelegates.isEmpty()) {
            mDelegates.forEach((k, v) -> {
                if ((v.activity != null) && (v.phraseLockStatusDelegate!=null)) {
                    v.activity.runOnUiThread(() -> v.phraseLockStatusDelegate.delegatePhraseLockConnectError());
                }
            });
        }
    }

    /**
     * Reports a "MASTERKEY" step first, then posts the key type, IV and key to each listener on
     * its UI thread.
     */
    public void proxyDelegateReceiveMasterKey(final byte keytype,final byte[] iv,final byte[] key) {
        proxyDelegatePhraseLockCurrentConnectionState(GetCurrentConnectionState(false),"MASTERKEY");
        if (mDelegates != null && !mDelegates.isEmpty()) {
            mDelegates.forEach((k, v) -> {
                if ((v.activity != null) && (v.phraseLockStatusDelegate!=null)) {
                    v.activity.runOnUiThread(() -> v.phraseLockStatusDelegate.delegateReceiveMasterKey(keytype,iv,key));
                }
            });
        }
    }

    public void proxyDelegateReceiveUSBMode(byte mode) {
        if (mDelegates != null && !mDelegates.isEmpty()) {
            mDelegates.forEach((k, v) -> {
                if ((v.activity != null) && (v.phraseLockStatusDelegate!=null)) {
                    v.activity.runOnUiThread(() -> v.phraseLockStatusDelegate.delegateReceiveUSBMode(mode));
                }
            });
        }
    }
    /**
     * Goes to HID delegates instead of status delegates, and still needs an Activity for the
     * UI-thread post.
     */
    public void proxyDelegateKeyStatus(boolean numLockOn,boolean scrollLockOn,boolean capsLockOn) {
        if (mDelegates != null && !mDelegates.isEmpty()) {
            mDelegates.forEach((k, v) -> {
                if ((v.activity != null) && (v.hidDelegate!=null)) {
                    v.activity.runOnUiThread(() -> v.hidDelegate.delegateKeyStatus(numLockOn,scrollLockOn,capsLockOn));
                }
            });
        }
    }
    public void proxyDelegateSUOTAInstallProgress(double progressPercent) {
        if (mDelegates != null && !mDelegates.isEmpty()) {
            mDelegates.forEach((k, v) -> {
                if ((v.activity != null) && (v.phraseLockStatusDelegate!=null)) {
                    v.activity.runOnUiThread(() -> v.phraseLockStatusDelegate.delegateSUOTAInstallProgress(progressPercent));
                }
            });
        }
    }

    public Boolean phraselock_v01() {
        return plpWrp.phraselock_v01();
    }
    public byte hidMode() {
        return plpWrp.hidMode();
    }

    public BluetoothGatt getActivePeripheral() {
        return activePeripheral;
    }

    public HashMap<String, DelegateObj> getDelegates() {
        return mDelegates;
    }
    public PLProtocolWrp getPLProtocolWrp() {
        return plpWrp;
    }
    public BluetoothManager getmBluetoothManager() {
        return mBluetoothManager;
    }

    static class CommandExecutionHandler extends Handler {
        @Override
        public void handleMessage(Message inputMessage) {

        }
    }
    /**
     * True from connectGatt until teardown, including while the link is still connecting.
     */
    public boolean hasConnection(){
        return !(activePeripheral==null);
    }

}
