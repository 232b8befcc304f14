/*
 * Turns a raw ID3 payload string into a plist cue list in three chained steps: filterPListData
 * cuts out the XML, parse reads it, and findPlist narrows the root to an Array. Each step signals
 * failure with "" or null, and the next step must cope with that.
 */
package com.garlavo.media.core;

import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.PListObject;

/**
 * PList Utilities for ID3 data.
 */
public class PListUtil {
    private static final String XML_HEAD = "<?xml";
    private static final String PLIST_HEAD = "<plist";
    private static final String PLIST_END = "</plist>";

    /**
     * Cut the plist XML out of an ID3 payload.
     * @param data  ID3 payload, frame header before the XML and any bytes after it
     * @return      the XML from its declaration (or plist tag) to the closing plist tag, or "" if there is none
     */
    public static String filterPListData(String data) {
        int begin = data.indexOf(PLIST_HEAD);
        // The search for the closing tag starts at begin, so a closing tag before the opening one
        // is never matched; a begin of -1 is rejected just below anyway.
        int end = data.indexOf(PLIST_END, begin);
        if (begin < 0 || end < 0) {
            return "";
        }
        // Searches backward from the plist tag so an XML declaration before it is kept; for
        // example, "ID3..PRIV<?xml ...?><!DOCTYPE ...><plist>...</plist>\0\0" yields the text from
        // "<?xml" through "</plist>", dropping the frame header and the trailing zero bytes.
        int xml = data.lastIndexOf(XML_HEAD, begin);
        if (xml >= 0) {
            begin = xml;
        }
        return data.substring(begin, end + PLIST_END.length());
    }

    /**
     * @return the plist's root object, or null if the XML can not be read.
     */
    public static PListObject parse(String xml) {
        return new PListXMLParser().parse(xml);
    }

    /**
     * @return the plist's root Array of cue dicts, or null if the root is not an Array.
     */
    public static Array findPlist(PListObject root) {
        // instanceof is false for null, so a failed parse also gives null here.
        return root instanceof Array ? (Array) root : null;
    }
}
