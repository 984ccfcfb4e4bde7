/*
 * Builds a nested NSDictionary from an XML pull parser by recursive descent; the byte helper only
 * forwards to FC.
 */
package com.midano.lib;

import com.midano.lib.ns.NSDictionary;

import org.xmlpull.v1.XmlPullParser;

/** Helpers of the BLE/HID layer. */
public class FCOEM {
    public static String byteArrayToHexString(byte[] data) {
        return FC.byteArrayToHexString(data);
    }

    // Like DB.ex_makeComplexDictionary: each element becomes a nested dictionary under its tag,
    // attributes become entries, text goes under "_value_". Returns at the element's END_TAG.
    public static void makeComplexDict(NSDictionary root, String parentTag, XmlPullParser parser) throws Exception {
        // Tracing <a x="1"><b>hi</b></a> from its START_TAG with parentTag null gives
        // root{a:{x:"1", b:{_value_:"hi"}}}.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                NSDictionary nd = new NSDictionary();
                root.put(name, nd);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String value = parser.getAttributeValue(i);
                    if (parser.getAttributeName(i) != null && value != null) nd.put(parser.getAttributeName(i), value.trim());
                }
                // Steps past the START_TAG so the recursive call sees the children; that call
                // returns on this element's END_TAG, and the loop's next() then moves beyond it.
                parser.next();
                makeComplexDict(nd, name, parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                return;
            } else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace() && parentTag != null) {
                String text = parser.getText().trim();
                if (text.length() > 0) root.put("_value_", text);
            }
            eventType = parser.next();
        }
    }
}
