/*
 * Stand-in for the android-plist-parser library (com.longevitysoft.android.xml.plist), which no
 * registry here serves: a plist string.
 */
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {
    private final java.lang.String value;

    public String(java.lang.String value) {
        this.value = value;
    }

    public java.lang.String getValue() {
        return value;
    }
}
