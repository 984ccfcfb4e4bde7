package com.midano.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the USB key and the PC it is plugged into: a BLE peripheral on Robolectric's
 * shadows that answers the frames of PLProtocolWrp ([cmd][len][payload], answers cmd|0x80) and
 * types each HID report back into text with the PC's keyboard layout.
 * HID acks come after the press/release delay on the main looper, so callers idle it.
 */
public class UsbKey extends BluetoothGattCallback {
    static final UUID V01 = UUID.fromString("00007AA1-0000-1000-8000-00805F9B34FB");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final UUID PAIR = UUID.fromString("AC6E2E38-CAF1-4916-B7EB-012DBD22AE4E");
    static final UUID WRITE = UUID.fromString("5F78DF94-798C-46F5-990A-B3EB6A065C88");
    static final UUID REPLY = UUID.fromString("BD73F901-C8A5-4C6B-BB95-7CA2E02EB4FA");
    static final UUID EVENT = UUID.fromString("CF0D078F-398A-4344-9EBD-5C599618ADB3");

    public static class Token {
        public long counter;
        public String pin;
    }

    final UUID ltc;
    final String tkn;
    final boolean v01;
    public byte[] masterKey;
    public byte[] masterIv;
    public byte usbMode = 3;
    public final Map<String, Token> tokens = new HashMap<>();
    final Map<Integer, Character> keys = new HashMap<>();
    final StringBuilder typed = new StringBuilder();
    final BluetoothGattService service;
    final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    final Handler main = new Handler(Looper.getMainLooper());
    BluetoothGatt gatt;
    BluetoothGattCallback app;

    public UsbKey(String ltc, String tkn, boolean v01, byte[] masterKey) {
        this.ltc = UUID.fromString(ltc);
        this.tkn = tkn;
        this.v01 = v01;
        this.masterKey = masterKey;
        service = new BluetoothGattService(this.ltc, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : v01 ? new UUID[]{V01} : new UUID[]{PAIR, WRITE, REPLY, EVENT}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        if (v01) service.getCharacteristic(V01).addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    /**
     * Key id of keys.properties, the data the stand-in server pairs with.
     */
    public static UsbKey of(String id, byte[] masterKey) {
        Properties p = StandInServer.load("/keys.properties");
        return new UsbKey(p.getProperty(id + ".ltc"), p.getProperty(id + ".tkn"), "1".equals(p.getProperty(id + ".proto")), masterKey);
    }

    /**
     * The text typed on the PC so far.
     */
    public String typed() {
        return typed.toString();
    }

    /**
     * The PC's layout: entry layoutId of assets kbd_def.xml, section win (1) or mac (2).
     */
    public void setKeyboard(String layoutId, int os) throws Exception {
        NodeList ids = asset("kbd_def.xml").getElementsByTagName("idx");
        for (int i = 0; i < ids.getLength(); i++) {
            if (!ids.item(i).getTextContent().trim().equals(layoutId)) continue;
            String fname = ((Element) ids.item(i).getParentNode()).getElementsByTagName("fname").item(0).getTextContent().trim();
            keys.clear();
            for (Node n = asset(fname + ".xml").getElementsByTagName(os == 2 ? "mac" : "win").item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element) || !"1".equals(((Element) n).getAttribute("v"))) continue;
                Element e = (Element) n;
                String t = e.getTextContent().trim();
                keys.putIfAbsent(Integer.parseInt(e.getAttribute("m")) << 8 | Integer.parseInt(e.getAttribute("k")), t.length() > 1 ? (char) Integer.parseInt(t) : t.charAt(0));
            }
        }
    }

    // The app escapes '&' the same way before parsing.
    static Document asset(String name) throws Exception {
        String s = new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8).replace("&", "&amp;");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(s)));
    }

    /**
     * Turns Bluetooth on and advertises the key's service UUID; a running scan sees it at once.
     */
    public void plugIn() {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        String hex = ltc.toString().replace("-", "").toUpperCase();
        BluetoothDevice d = a.getRemoteDevice(hex.substring(0, 12).replaceAll("(..)(?!$)", "$1:"));
        shadowOf(d).setGattConnectionInterceptor(this::connect);
        // AD flags, then the complete list of 128-bit service UUIDs (little endian)
        byte[] adv = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 1, 6, 17, 7})
                .putLong(ltc.getLeastSignificantBits()).putLong(ltc.getMostSignificantBits()).array();
        ScanResult r = new ScanResult(d, ScanRecord.parseFromBytes(adv), -50, 0);
        ShadowBluetoothLeScanner s = shadowOf(a.getBluetoothLeScanner());
        s.addScanResult(r);
        for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(s.getActiveScans())) {
            if (p.scanFilters().stream().anyMatch(f -> f.matches(r))) p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
    }

    /**
     * The PC's Caps Lock LED, reported as key status.
     */
    public void setCapsLock(boolean on) {
        notify(EVENT, 0x0B, (byte) 0, (byte) 0, (byte) (on ? 1 : 0));
    }

    // Takes over the app's GATT callback to see its writes; the link comes up once PhraseLock
    // holds the handle that connectGatt returns.
    private void connect(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt sg = shadowOf(g);
        app = sg.getGattCallback();
        sg.setGattCallback(this);
        sg.addDiscoverableService(service);
        main.post(() -> sg.notifyConnection(g.getDevice().getAddress()));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status);
    }

    // The chunk is taken before the ack, which makes the app write its next chunk.
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        receive(c.getValue());
        app.onCharacteristicWrite(g, c, status);
    }

    private void receive(byte[] v) {
        rx.write(v, 0, v.length);
        byte[] f = rx.toByteArray();
        if (f.length < 2 || f.length < 2 + (f[1] & 0xFF)) return;
        rx.reset();
        byte[] p = Arrays.copyOfRange(f, 2, f.length);
        switch (f[0]) {
            case 0x01: // hello: the tkn must be this key's
                notify(REPLY, 0x01, (byte) (tkn.equals(new String(p, StandardCharsets.UTF_8)) ? 0 : 1), (byte) (v01 ? 1 : 2), usbMode);
                break;
            case 0x02: // master key: [write][key:32][iv]
                if (p[0] == 1) {
                    masterKey = Arrays.copyOfRange(p, 1, 33);
                    masterIv = p.length > 33 ? Arrays.copyOfRange(p, 33, p.length) : null;
                }
                ByteBuffer b = ByteBuffer.allocate(33 + (masterIv == null ? 0 : masterIv.length)).put((byte) 0).put(masterKey);
                if (masterIv != null) b.put(masterIv);
                notify(REPLY, 0x02, b.array());
                break;
            case 0x03:
                usbMode = p[0];
                notify(REPLY, 0x03, usbMode);
                break;
            case 0x04: { // token: [createNew][delta:8][pin length, 0xFF = none][pin][tokenID]
                int n = p[9] & 0xFF;
                int at = n == 0xFF ? 10 : 10 + n;
                String id = new String(p, at, p.length - at, StandardCharsets.UTF_8);
                Token t = p[0] == 1 ? null : tokens.get(id);
                if (t == null) tokens.put(id, t = new Token());
                if (n != 0xFF) t.pin = new String(p, 10, n, StandardCharsets.UTF_8);
                t.counter += ByteBuffer.wrap(p, 1, 8).getLong();
                notify(REPLY, 0x04, ByteBuffer.allocate(8).putLong(t.counter).array());
                break;
            }
            case 0x0A: { // HID: [delay factor][modifier][0][k1..k6]; mode 2 has no keyboard
                byte status = (byte) (usbMode == 2 ? 1 : 0);
                for (int i = 3; i < 9 && status == 0; i++) {
                    Character c = keys.get((p[1] & 0xFF) << 8 | p[i] & 0xFF);
                    // a key held in two slots of one report is one press
                    boolean held = false;
                    for (int j = 3; j < i; j++) held |= p[j] == p[i];
                    if (p[i] != 0 && c != null && !held) typed.append(c);
                }
                main.postDelayed(() -> notify(REPLY, 0x0A, (byte) 2, status), p[0] & 0xFF);
                break;
            }
        }
    }

    // v01 has one characteristic for both ways.
    private void notify(UUID ch, int cmd, byte... p) {
        byte[] f = ByteBuffer.allocate(2 + p.length).put((byte) (cmd | 0x80)).put((byte) p.length).put(p).array();
        BluetoothGattCharacteristic c = service.getCharacteristic(v01 ? V01 : ch);
        for (int i = 0; i < f.length; i += 20) {
            c.setValue(Arrays.copyOfRange(f, i, Math.min(f.length, i + 20)));
            app.onCharacteristicChanged(gatt, c);
        }
    }
}
