/*
 * Types a string on a host through a PhraseLock device acting as a keyboard. setKBDLayout parses
 * an XML layout that maps each character to a key code and a modifier. setHIDStream loads the text
 * and startdKBDStream sends the first 8-byte report. Each acknowledgement that reaches
 * delegateReceivePLData sends the next report, and sendCounter carries the progress between calls.
 * This goes on until the text is used up or the device reports an error; the outcome then goes to
 * the HIDDelegate and the stream is dropped.
 */
package com.midano.hid;

import com.midano.PhraseLock;
import com.midano.PhraseLockStatusDelegate;
import com.midano.lib.FCOEM;
import com.midano.lib.ns.NSDictionary;
import com.midano.lib.ns.NSObject;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PLHID implements PhraseLockStatusDelegate
{

    private PhraseLock pl;
    private boolean debug;
    private HIDDelegate hidDelegate;
    private char[] hidStream = null;
    private NSDictionary keyboardMap = null;
    /**
     * Index of the next character of hidStream to read; it persists between reports, so each
     * acknowledgement resumes where the last report stopped.
     */
    private int sendCounter;
    private char prevc;

    /**
     * Key slots filled per report, from 1 to 6; at 6, keys occupy bytes 2 to 7 of the 8-byte
     * report.
     */
    private short concurrentChars = DEFAULT_CONCURRENT_CHARS;
    private short pressReleaseDelayFactor = DEFAULT_PRESS_RELEASE_DELAY_FACTOR;


    static final int DEFAULT_CONCURRENT_CHARS = 6;
    static final int DEFAULT_PRESS_RELEASE_DELAY_FACTOR = 2;

    public void setPLProtocol(PhraseLock protocol, boolean debug) {
        this.pl = protocol;
        this.debug = debug;
        // Registers this object to receive device packets through delegateReceivePLData; pl must
        // be set before any stream is sent.
        pl.addPLDelegate(this, "HID_A72501D4-4909-4D25-9C53-7CE87F8261C7");

    }
    /**
     * Values for the OSType argument of setKBDLayout; any other value falls back to the
     * windows/linux section.
     */
    public interface PL_OS_TYPE
    {
        int OS_WINDOWS_LINUX = 1;
        int OS_MAC = 2;
    }

    /**
     * Returns true once the chosen OS section exists, even if no entry in it has v equal to 1. Any
     * parse or conversion error returns false, such as a missing root element or a numeric symbol
     * above 127 that Byte.valueOf rejects.
     */
    public boolean setKBDLayout(String xml, int OSType) {

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();

            String str = new String(xml.getBytes());
            // Every ampersand is escaped before the pull parser sees the text, so a bare & in the
            // layout does not stop parsing.
            String escapedXml = str.replaceAll("&", "&amp;");

            parser.setInput(new StringReader(escapedXml));
            // The old map is dropped first, so a failed parse leaves no layout or a partial one,
            // and later lookups then yield key 0.
            keyboardMap = null;
            NSDictionary rootDoc = new NSDictionary();
            FCOEM.makeComplexDict(rootDoc, null, parser);
            if (rootDoc != null) {
                NSDictionary data = (NSDictionary) rootDoc.objectForKey("root");
                NSDictionary osData = null;
                if (OSType == PL_OS_TYPE.OS_WINDOWS_LINUX) {
                    osData = (NSDictionary) data.objectForKey("win");
                } else if (OSType == PL_OS_TYPE.OS_MAC) {
                    osData = (NSDictionary) data.objectForKey("mac");
                } else {
                    osData = (NSDictionary) data.objectForKey("win");
                }
                if (osData != null) {
                    keyboardMap = new NSDictionary();

                    int kc = osData.count();
                    int symbol;
                    NSDictionary m;
                    Byte k;
                    Byte mf;

                    String[] keys = osData.allKeys();
                    for (int i = 0; i < kc; i++) {

                        NSObject c = osData.objectForKey(keys[i]);
                        if ((c!=null) && (c instanceof NSDictionary)) {
                            // Only entries whose v attribute is 1 enter the map; an entry without
                            // v throws and fails the whole layout.
                            Integer v = Integer.valueOf(((NSDictionary)c).objectForKey("v").toString());
                            if (v == 1) {
                                String sym = ((NSDictionary) c).objectForKey("_value_").toString();
                                String mod = ((NSDictionary) c).objectForKey("m").toString();
                                String key = ((NSDictionary) c).objectForKey("k").toString();
                                if ((sym!= null)&&(mod!= null)&&(key!= null)) {
                                    // multi-character values are numeric codes, otherwise the character itself
                                    if (sym.length()>1) {
                                        // For example, a value "10" becomes map key "10", which
                                        // matches the newline character, while a single "a" is
                                        // stored under its code "97".
                                        symbol = Byte.valueOf(sym);
                                    } else {
                                        symbol = sym.toCharArray()[0];
                                    }
                                    mf = Byte.valueOf(mod);
                                    k = Byte.valueOf(key);
                                    m = new NSDictionary();
                                    m.put("m",mf);
                                    m.put("k",k);
                                    // Keys are the decimal character code as a string, the same
                                    // form convertASCII2KeyCode looks up.
                                    keyboardMap.put(String.valueOf(symbol),m);
                                }
                            }
                        }
                    }
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return false;
    }

    public boolean isV2BLEToken() {
        // True for any protocol that the wrapper does not report as version 01.
        return pl.getPLProtocolWrp().phraselock_v01()?false:true;
    }
    public void setHIDStream(String stringForSend) {
        hidStream = null;
        // Replaces any earlier text; it must run before verifyKBDStream or startdKBDStream, which
        // read hidStream without a null check.
        hidStream = stringForSend.toCharArray();
    }

    public String verifyKBDStream() {
        StringBuilder badChars = new StringBuilder();
        for (char c: hidStream) {
            byte[] kp = convertASCII2KeyCode(c);
            // Newline and tab may be unmapped without being reported; any other character with key
            // 0 is collected once per occurrence.
            if ((kp[0]==0)&&(c != 0x0A)&&(c != 0x09)) {
                badChars.append(c);
            }
        }
        if (badChars.length()==0) {
            return null;
        } else {
            return badChars.toString();
        }
    }

    /**
     * Returns {key, modifier}. Both are 0 when no layout is loaded or the character has no entry,
     * and callers treat key 0 as unmapped.
     */
    byte[] convertASCII2KeyCode(char c) {
        byte k = 0;
        byte m = 0;
        if (keyboardMap != null) {
            NSObject kob = keyboardMap.objectForKey(String.valueOf((int) c));
            if ((kob != null) && (kob instanceof NSDictionary)) {
                NSDictionary kd = (NSDictionary) kob;
                k = Byte.valueOf(kd.objectForKey("k").toString());
                m = Byte.valueOf(kd.objectForKey("m").toString());
            }
        }
        byte[] ret = new byte[2];
        ret[0]=k;
        ret[1]=m;
        return ret;
    }

    public void startdKBDStream ()
    {
        sendCounter=0;
        // A stream with no mapped character sends nothing, so no ack will end it.
        if (!sendKBDStream()) {
            if (hidDelegate != null) {
                hidDelegate.delegateKeyboardStreamDone((byte) 0);
            }
            freeHID();
        }
    }

    /**
     * Fills one report: byte 0 holds the modifier, byte 1 is reserved, and bytes 2 onward hold
     * distinct keys that share that modifier. Unmapped characters are skipped. Returns true if a
     * report was sent.
     */
    private boolean sendKBDStream()
    {
        byte[] hidPacket = new byte[8];
        int streamLen = hidStream.length;
        int hp = 1;
        Boolean finished = false;
        Boolean isModified = false;
        byte prevModifier = -1;
        // Ends on a modifier change, a key already in the report, when the report is full, or at
        // the last character.
        while ((sendCounter<streamLen)&&(!finished)) {
            byte data[] = convertASCII2KeyCode(hidStream[sendCounter]);
            byte key = data[0];
            byte modifier = data[1];

            if (key!=0) {
                if (prevModifier != modifier) {
                    isModified = true;
                } else {
                    isModified = false;
                }
                // The first mapped character always opens the report, since prevModifier starts at
                // -1. Take a and b mapped to keys 4 and 5 with modifier 0: "ab" fills bytes 2 and
                // 3 and sends {0,0,4,5,0,0,0,0} at the last character.
                if ((isModified)&&(hp == 1)) {
                    hidPacket[0] = modifier;
                    hidPacket[hp++] = 0;
                    hidPacket[hp++] = key;
                    if (sendCounter == (streamLen-1)) {
                        pl.getPLProtocolWrp().plp_sendHIDData(hidPacket, 8,pressReleaseDelayFactor);
                        finished = true;
                    }
                } else if (((isModified)&&(hp > 1))||(hp == concurrentChars+2)||(sendCounter==streamLen)||inReport(hidPacket, hp, key)) {
                    pl.getPLProtocolWrp().plp_sendHIDData(hidPacket, 8,pressReleaseDelayFactor);
                    if (sendCounter<streamLen) {
                        // The current character did not fit, so the counter steps back to cancel
                        // the increment below, and the next call opens its report with that
                        // character. For "aa", the first report holds key 4 and the next
                        // acknowledgement sends the second a.
                        sendCounter--;
                    }
                    finished = true;
                } else if ((!isModified)&&(hp<concurrentChars+2)) {
                    hidPacket[hp++] = key;
                    if (sendCounter == (streamLen-1)) {
                        pl.getPLProtocolWrp().plp_sendHIDData(hidPacket, 8,pressReleaseDelayFactor);
                        finished = true;
                    }
                }
                // Unmapped characters leave this unchanged, so mapped characters separated by them
                // can still share one report.
                prevModifier = modifier;
            }
            sendCounter++;
        }
        // keys collected before a trailing unmapped character
        if (!finished && hp > 1) {
            pl.getPLProtocolWrp().plp_sendHIDData(hidPacket, 8,pressReleaseDelayFactor);
            finished = true;
        }
        return finished;
    }

    // A key held twice in one report is one press on the host, so a repeated key starts the next
    // report.
    private static boolean inReport(byte[] hidPacket, int hp, byte key) {
        // Starts at 2 so that the modifier and reserved bytes are never compared with the key.
        for (int i = 2; i < hp; i++) {
            if (hidPacket[i] == key) return true;
        }
        return false;
    }

    @Override
    public void delegateReceivePLData(byte[] packet, int len) {
        // Expects at least three bytes (command, flags, status), with the status read unsigned.
        byte cmd = packet[0];
        byte flags = packet[1];
        int state = packet[2]&0xff;
        // (byte)0xFFFFFF8A equals (byte)0x8A; other commands, and packets without flag bit 1, are
        // ignored.
        if (cmd == (byte)0xFFFFFF8A) {
            if ((flags &  2) > 0) { //hid state
                // A nonzero status ends the stream with error code 0xFE, except that version 01
                // devices also report 0xFF for success.
                if ((state != 0) && (pl.getPLProtocolWrp().phraselock_v01() ? (state != 0xFF) : true)) {
                    if (hidDelegate != null) {
                        hidDelegate.delegateKeyboardStreamDone((byte) 0xFFFFFFFE);
                    }
                    freeHID();
                } else {
                    // Any other status is an acknowledgement, so the next report goes out; when
                    // nothing is left, completion is reported with code 0.
                    if (!sendKBDStream()) {
                        if (hidDelegate != null) {
                            hidDelegate.delegateKeyboardStreamDone((byte) 0);
                        }
                        freeHID();
                    }
                }
            }
        }
    }

    void freeHID() {
        // Drops the text; a new stream needs setHIDStream before startdKBDStream.
        hidStream = null;
    }

    public void setDelegate(HIDDelegate delegate) {
        hidDelegate = delegate;
    }

    /**
     * Both callbacks default to no-ops, so a delegate overrides only what it uses; error 0 means
     * the whole text was sent.
     */
    public interface HIDDelegate {

        default void delegateKeyboardStreamDone(byte error){}
        default void delegateKeyStatus(boolean numLockOn, boolean scrollLockOn, boolean capsLockOn){}

    }

    /**
     * Out-of-range values fall back to the defaults rather than being clamped: (0, 1) gives 6 keys
     * per report and factor 2, and (7, 300) does the same. The delay factor is passed unchanged
     * with every report.
     */
    public void setStreamParam(short chars, short pressReleaseDelayFactor) {

        if ((chars >=1)&&(chars<=6)) {
            this.concurrentChars = chars;
        } else {
            this.concurrentChars = DEFAULT_CONCURRENT_CHARS;
        }
        if ((pressReleaseDelayFactor >=2)&&(pressReleaseDelayFactor<=255)) {
            this.pressReleaseDelayFactor = pressReleaseDelayFactor;
        } else {
            this.pressReleaseDelayFactor = DEFAULT_PRESS_RELEASE_DELAY_FACTOR;
        }

    }

}
