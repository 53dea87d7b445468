// Stand-in for AnyChart's ValueDataEntry: not served by any registry; only the members this app calls.
// It holds named values ("x", "value" and any set later).
package com.anychart.chart.common.dataentry;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValueDataEntry {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public ValueDataEntry(String x, Number value) {
        mValues.put("x", x);
        mValues.put("value", value);
    }

    public void setValue(String key, Number value) {
        mValues.put(key, value);
    }
}
