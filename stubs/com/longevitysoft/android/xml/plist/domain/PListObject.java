/*
 * Stand-in for the android-plist-parser library (com.longevitysoft.android.xml.plist), which no
 * registry here serves: a value read from a plist.
 */
package com.longevitysoft.android.xml.plist.domain;

public abstract class PListObject {
}
