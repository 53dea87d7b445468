// Stand-in for MPAndroidChart's ILineDataSet: not served by any registry; only the members this app calls.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
