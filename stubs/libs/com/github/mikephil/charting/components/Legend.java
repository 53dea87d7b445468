// Stand-in for MPAndroidChart's Legend: not served by any registry; only the members this app calls.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendPosition { ABOVE_CHART_RIGHT }

    private LegendPosition mPosition;

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }
}
