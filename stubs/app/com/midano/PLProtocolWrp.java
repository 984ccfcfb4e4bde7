package com.midano;

import com.midano.lib.Configuration;
import com.midano.phraselock.PLUserDataCB;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stands in for the native (JNI) protocol library of the USB key, done in Java.
 * Frames [cmd][len][payload] go out in 20-byte chunks through PhraseLock.writeValueWrp, one chunk
 * per write ack; the key answers with cmd|0x80 frames by notification.
 * Core data: 16 bytes service UUID (ltc), 1 byte protocol (1 = v01), the tkn in UTF-8.
 */
public class PLProtocolWrp {
    static final int HELLO = 0x01, MASTER_KEY = 0x02, USB_MODE = 0x03, TOKEN = 0x04, HID = 0x0A, KEY_STATUS = 0x0B;
    static final int CHUNK = 20;

    private PhraseLock pl;
    private long logFilter;
    private byte[] core;
    private byte hidMode;
    private boolean ready;
    private boolean connecting;
    private boolean busy;
    private final ArrayDeque<byte[]> out = new ArrayDeque<>();
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private String tokenID;
    private long counter;

    public void setDebugFilter(long mask) {
        logFilter = mask;
    }

    public void setPhraseLockEnv(PhraseLock pl, PLUserDataCB cb) {
        this.pl = pl;
    }

    // The arguments only tune the native library; the stand-in needs none of them.
    public void initPLProtocol(String did, byte[] mSA, byte protLev, byte insertCrLf) {
    }

    public void setPairingMode(Boolean pairMode) {
    }

    public void enableUserVerification(boolean enable) {
    }

    public long oemLibVersion() {
        return 1L;
    }

    public void setCoreData(byte[] coreData) {
        core = coreData;
        ready = false;
        busy = false;
        out.clear();
        rx.reset();
        tokenID = null;
    }

    public boolean phraselock_v01() {
        return core != null && core[16] == 1;
    }

    public byte hidMode() {
        return hidMode;
    }

    public byte[] getServiceUUIDFromCoreData(byte[] coreData) {
        return Arrays.copyOf(coreData, 16);
    }

    /**
     * {"ltc":…,"tkn":…} plus the ECC fields dpriv/upubl of a v02 key.
     */
    public byte[] prepareScannedCoreData(String json) {
        try {
            JSONObject o = new JSONObject(json);
            UUID u = UUID.fromString(o.getString("ltc"));
            byte[] t = o.getString("tkn").getBytes(StandardCharsets.UTF_8);
            return ByteBuffer.allocate(17 + t.length).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                    .put((byte) (o.optString("upubl").length() > 0 ? 2 : 1)).put(t).array();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts the handshake: the key checks the tkn, then the master key is read.
     */
    public void read_version() {
        connecting = true;
        send(HELLO, Arrays.copyOfRange(core, 17, core.length));
    }

    public void plp_rw_master_key(boolean write, byte[] iv, byte[] key) {
        if (!linked()) return;
        if (!write) {
            send(MASTER_KEY, new byte[]{0});
            return;
        }
        ByteBuffer b = ByteBuffer.allocate(1 + key.length + (iv == null ? 0 : iv.length)).put((byte) 1).put(key);
        if (iv != null) b.put(iv);
        send(MASTER_KEY, b.array());
    }

    public void plp_usb_app_mode(int mode) {
        if (linked()) send(USB_MODE, new byte[]{(byte) mode});
    }

    public void plp_sendHIDData(byte[] report, int len, short pressReleaseDelayFactor) {
        if (!linked()) return;
        byte[] p = new byte[1 + len];
        p[0] = (byte) pressReleaseDelayFactor;
        System.arraycopy(report, 0, p, 1, len);
        send(HID, p);
    }

    public boolean loadTokenID(String tokenID, String username, boolean createNew, String uvPinCodeSHAHex, byte[] clientData, String tokenPIN) {
        if (!linked()) return false;
        this.tokenID = tokenID;
        counter = 0;
        sendToken(createNew, 0, tokenPIN);
        return true;
    }

    public void unLoadTokenID() {
        tokenID = null;
        counter = 0;
    }

    public long incrementCounter(long delta) {
        if (tokenID == null) return 0;
        if (delta != 0) {
            counter += delta;
            sendToken(false, delta, null);
        }
        return counter;
    }

    public boolean changePINCode(String newPin) {
        if (tokenID == null) return false;
        sendToken(false, 0, newPin);
        return true;
    }

    // [createNew][delta:8][pin length, 0xFF = no pin][pin][tokenID]; the key answers its counter.
    private void sendToken(boolean createNew, long delta, String pin) {
        byte[] p = pin == null ? new byte[0] : pin.getBytes(StandardCharsets.UTF_8);
        byte[] t = tokenID.getBytes(StandardCharsets.UTF_8);
        send(TOKEN, ByteBuffer.allocate(10 + p.length + t.length).put((byte) (createNew ? 1 : 0)).putLong(delta)
                .put((byte) (pin == null ? 0xFF : p.length)).put(p).put(t).array());
    }

    private boolean linked() {
        return ready && pl.hasConnection();
    }

    private void send(int cmd, byte[] payload) {
        byte[] f = new byte[2 + payload.length];
        f[0] = (byte) cmd;
        f[1] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 2, payload.length);
        for (int i = 0; i < f.length; i += CHUNK) out.add(Arrays.copyOfRange(f, i, Math.min(f.length, i + CHUNK)));
        if (!busy) next();
    }

    // The ack of a write may come inside writeValueWrp; busy is set before, so it just moves on.
    private void next() {
        byte[] c = out.poll();
        busy = c != null;
        if (c != null) pl.writeValueWrp(c, phraselock_v01() ? "00007AA1-0000-1000-8000-00805F9B34FB" : "5F78DF94-798C-46F5-990A-B3EB6A065C88");
    }

    public void writeDataAck(String uuid, int status) {
        next();
    }

    public void syncResponse_v01(byte[] value, String uuid) {
        receive(value);
    }

    public void syncResponse_v02(byte[] value, String uuid, int zero) {
        receive(value);
    }

    private void receive(byte[] value) {
        rx.write(value, 0, value.length);
        byte[] f = rx.toByteArray();
        if (f.length < 2 || f.length < 2 + (f[1] & 0xFF)) return;
        // Cleared before the up-calls, which may send and receive again.
        rx.reset();
        if ((logFilter & Configuration.LOG_BLE_RW) != 0) pl.PLLOGExtern(Configuration.LOG_BLE_RW, "frame << " + Arrays.toString(f));
        byte[] p = Arrays.copyOfRange(f, 2, f.length);
        switch (f[0] & 0x7F) {
            case HELLO: // [status][protocol][usb mode]
                if (p[0] != 0) {
                    connecting = false;
                    pl.proxyDelegatePhraseLockConnectError();
                    return;
                }
                hidMode = p[2];
                ready = true;
                plp_rw_master_key(false, null, null);
                break;
            case MASTER_KEY: // [type][key:32][iv]
                pl.proxyDelegateReceiveMasterKey(p[0], p.length > 33 ? Arrays.copyOfRange(p, 33, p.length) : null, Arrays.copyOfRange(p, 1, 33));
                if (connecting) {
                    connecting = false;
                    // No licence is known to the stand-in: no days left.
                    pl.proxyDelegatePhraseLockDidConnect(pl.getUSBSerivceUUID(), core[16], 0);
                    pl.proxyDelegateReceiveUSBMode(hidMode);
                }
                break;
            case USB_MODE:
                hidMode = p[0];
                pl.proxyDelegateReceiveUSBMode(hidMode);
                break;
            case TOKEN:
                if (tokenID != null) counter = ByteBuffer.wrap(p).getLong();
                break;
            case HID: // {0x8A, 0x02, status}
                pl.proxyDelegateReceivePLData(new byte[]{f[0], p[0], p[1]}, 3);
                break;
            case KEY_STATUS: // [num][scroll][caps]
                pl.proxyDelegateKeyStatus(p[0] != 0, p[1] != 0, p[2] != 0);
                break;
        }
    }
}
