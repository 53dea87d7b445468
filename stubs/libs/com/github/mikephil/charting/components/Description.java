// Stand-in for MPAndroidChart's chart description (the type LineChart.getDescription returns): not served by any registry; only the members this app calls.
package com.github.mikephil.charting.components;

public class Description {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
