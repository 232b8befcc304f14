/*
 * Stand-in for the android-plist-parser library (com.longevitysoft.android.xml.plist), which no
 * registry here serves: a plist array.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

public class Array extends PListObject {
    private final ArrayList<PListObject> values = new ArrayList<PListObject>();

    public void add(PListObject value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public PListObject get(int index) {
        return values.get(index);
    }
}
