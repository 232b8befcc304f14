/*
 * Stand-in for the android-plist-parser library (com.longevitysoft.android.xml.plist), which no
 * registry here serves: a plist integer.
 */
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject {
    private final int value;

    public Integer(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
