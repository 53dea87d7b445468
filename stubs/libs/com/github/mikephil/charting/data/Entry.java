// Stand-in for MPAndroidChart's Entry: not served by any registry; only the members this app calls.
package com.github.mikephil.charting.data;

public class Entry {
    private final float mX, mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }
}
