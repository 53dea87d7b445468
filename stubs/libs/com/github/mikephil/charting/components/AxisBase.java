// Stand-in for MPAndroidChart's AxisBase: not served by any registry; only the members this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    private float mGranularity;
    private IAxisValueFormatter mFormatter;

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mFormatter = formatter;
    }
}
