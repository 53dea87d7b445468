/*
 * Shows IoT sensors in a RecyclerView: each row gives type, description and UID, the latest
 * temperature and, when present, humidity, a flashing background when the item carries a
 * temperature or humidity alert flag, and a line chart of all its readings. onBindViewHolder reads
 * from mDatasetFiltered, resets the holder's alert animation and colours, fills the current-values
 * panel from the last reading, then calls loadChart and bind. Because holders are recycled, every
 * property one item may change (animation, text colours, label and panel visibility, chart data)
 * is set again on each bind. A Filter narrows the list by description or UID, and publishResults
 * swaps in the shown list.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.anychart.chart.common.dataentry.ValueDataEntry;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.object.JsonIotReadingObject;
import rms.printdaily.com.recipeapp.object.JsonIotSensorObject;

public class IotSensorAdapter extends RecyclerView.Adapter<IotSensorAdapter.ViewHolder> implements Filterable {

    private Context mContext;
    private OnItemClickListener mListener;
    private List<JsonIotSensorObject> mDataset;
    /**
     * Initially the same list object as mDataset; replaced whole by publishResults, and the list
     * that bind positions refer to.
     */
    private List<JsonIotSensorObject> mDatasetFiltered;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout pnlBackground, pnlCurrentStats, pnlCurrentStatsAlt, container;
        public final TextView lblHumidity, lblTemperature, lblTemperature2, lblSymbol, lblSymbol2, lblDeviceType, lblDescription, lblDeviceUID, lblTimestamp, lblAlertTemp, lblAlertHumi;
        public final LineChart chart;
        /**
         * The flashing-background animation running on this holder, kept so the next bind can stop
         * it; null when the row is not flashing.
         */
        private ObjectAnimator bgAnimator;

        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            pnlBackground = v.findViewById(R.id.pnl_background);
            pnlCurrentStats = v.findViewById(R.id.pnl_current_stats);
            pnlCurrentStatsAlt = v.findViewById(R.id.pnl_current_stats_alt);
            lblHumidity = v.findViewById(R.id.lbl_humidity);
            lblTemperature = v.findViewById(R.id.lbl_temperature);
            lblTemperature2 = v.findViewById(R.id.lbl_temperature2);
            lblSymbol = v.findViewById(R.id.lbl_symbol);
            lblSymbol2 = v.findViewById(R.id.lbl_symbol2);
            lblDeviceType = v.findViewById(R.id.lbl_device_type);
            lblDescription = v.findViewById(R.id.lbl_description);
            lblDeviceUID = v.findViewById(R.id.lbl_deviceuid);
            lblTimestamp = v.findViewById(R.id.lbl_timestamp);
            lblAlertTemp = v.findViewById(R.id.lbl_alert_temp);
            lblAlertHumi = v.findViewById(R.id.lbl_alert_humi);
            chart = v.findViewById(R.id.chart);
        }


        /**
         * The listener is set again on each bind because the holder is reused; the position
         * captured is the index in the filtered list at bind time.
         */
        public void bind(final JsonIotSensorObject item, final int position, final OnItemClickListener listener) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonIotSensorObject item, int pos);
    }

    public IotSensorAdapter(List<JsonIotSensorObject> myDataset, Context context, OnItemClickListener listener) {

        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        // Both fields reference the caller's list, not a copy, so everything is shown until a
        // filter runs.
        mDatasetFiltered = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View vh = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_iotsensor_view, parent, false);

        ViewHolder viewHolder = new ViewHolder(vh);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        JsonIotSensorObject item = mDatasetFiltered.get(position);
        String uid = "UID:  " + item.deviceUID;
        String description = item.description;
        String deviceType = item.deviceType;

        holder.lblDeviceType.setText(deviceType);
        holder.lblDescription.setText(description);
        holder.lblDeviceUID.setText(uid);

        // Holders are reused, so an animator started for an earlier alerting item must be
        // cancelled first; without this, a recycled row for a normal sensor would keep flashing
        // red.
        if (holder.bgAnimator != null) {
            holder.bgAnimator.cancel();
            holder.bgAnimator = null;
        }

        if (item.toAlertHumi || item.toAlertTemp) {

            // Fades the panel background from white to red and back over 2000 ms. ArgbEvaluator
            // blends each colour channel instead of interpolating the packed int, and REVERSE with
            // INFINITE repeats until the animator is cancelled at the next bind.
            ObjectAnimator colorFade = ObjectAnimator.ofInt(holder.pnlBackground, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE);
            colorFade.setDuration(2000);
            colorFade.setEvaluator(new ArgbEvaluator());
            colorFade.setRepeatMode(ValueAnimator.REVERSE);
            colorFade.setRepeatCount(ValueAnimator.INFINITE);
            colorFade.start();
            holder.bgAnimator = colorFade;

            // Colour and visibility are set in both branches for each label, so no state from a
            // previous item on this holder survives.
            if (item.toAlertTemp) {

                holder.lblTemperature.setTextColor(Color.RED);
                holder.lblTemperature2.setTextColor(Color.RED);
                holder.lblAlertTemp.setVisibility(View.VISIBLE);

            } else {

                holder.lblTemperature.setTextColor(Color.BLUE);
                holder.lblTemperature2.setTextColor(Color.BLUE);
                holder.lblAlertTemp.setVisibility(View.GONE);
            }

            if (item.toAlertHumi) {

                holder.lblHumidity.setTextColor(Color.RED);
                holder.lblAlertHumi.setVisibility(View.VISIBLE);

            } else {

                // This same non-alert humidity colour is also applied in the no-alert branch
                // below; the two must stay in step.
                holder.lblHumidity.setTextColor(Color.rgb(0, 191, 165));
                holder.lblAlertHumi.setVisibility(View.GONE);
            }

        } else {

            // The animator was cancelled above, possibly mid-fade, so the background is reset to
            // white explicitly.
            holder.pnlBackground.setBackgroundColor(Color.WHITE);
            holder.lblAlertTemp.setVisibility(View.GONE);
            holder.lblAlertHumi.setVisibility(View.GONE);

            holder.lblTemperature.setTextColor(Color.BLUE);
            holder.lblTemperature2.setTextColor(Color.BLUE);
            holder.lblHumidity.setTextColor(Color.rgb(0, 191, 165));
        }

        // The last element of readings is taken as the current reading. Example: a latest reading
        // with temperature 21.5 and symbol "C" makes lblSymbol2 show "°C", and both temperature
        // labels show 21.5 formatted with the same pattern.
        if (item.readings.size() > 0) {

            float temp = item.readings.get(item.readings.size() - 1).temperature;
            float hum = item.readings.get(item.readings.size() - 1).humidity;
            String symbol = item.readings.get(item.readings.size() - 1).symbol;
            String symbolText = item.readings.get(item.readings.size() - 1).symbolText;
            String ts = item.readings.get(item.readings.size() - 1).timestamp;

            holder.lblTimestamp.setText(ts);
            holder.lblTemperature.setText(HelperNumber.Formatter(temp, "#,##0.#"));
            holder.lblTemperature2.setText(HelperNumber.Formatter(temp, "#,##0.#"));
            holder.lblSymbol.setText("(" + symbolText + " \u00b0" + symbol + ")");
            holder.lblSymbol2.setText("\u00b0" + symbol);

            // A humidity above zero shows it and switches to pnlCurrentStatsAlt; zero or below
            // counts as no humidity reading and shows pnlCurrentStats instead.
            if (hum > 0) {

                holder.lblHumidity.setText(HelperNumber.Formatter(hum, "#,##0.#"));

                holder.pnlCurrentStats.setVisibility(View.GONE);
                holder.pnlCurrentStatsAlt.setVisibility(View.VISIBLE);

            } else {

                holder.pnlCurrentStats.setVisibility(View.VISIBLE);
                holder.pnlCurrentStatsAlt.setVisibility(View.GONE);
            }

        } else {

            // With no readings, the labels get placeholder text and pnlCurrentStats is used, since
            // there is no humidity value to choose by.
            holder.lblTemperature.setText("n/a");
            holder.lblSymbol.setText("");
            holder.lblSymbol2.setText("");
            holder.lblTimestamp.setText(mContext.getString(R.string.last_timestamp_not_available));

            holder.pnlCurrentStats.setVisibility(View.VISIBLE);
            holder.pnlCurrentStatsAlt.setVisibility(View.GONE);
        }

        // Called on every bind, even with no readings, so the reused chart never keeps the
        // previous item's data.
        loadChart(holder, item.readings);
        holder.bind(item, position, mListener);
    }

    /**
     * Plots one point per reading, with x equal to the reading's index. Temperature is plotted on
     * the left axis for every reading; humidity goes on the right axis only where it is above
     * zero, so that line can have fewer points but keeps the same x positions. labels holds each
     * reading's createdDateText at the same index for the x-axis formatter. The temperature label
     * uses the last reading's symbol, or "C" when there are no readings.
     */
    private void loadChart(ViewHolder vh, final List<JsonIotReadingObject> readings) {

        List<Entry> entries = new ArrayList<>();
        List<Entry> entries2 = new ArrayList<>();

        String symbol = "C";
        int count = 0;
        final String[] labels = new String[readings.size()];

        IAxisValueFormatter formatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // The axis value is truncated to an index. Values above readings.size() are
                // clamped to the last index, and any index still outside labels is caught and
                // drawn as an empty label. With 3 readings: 1.7 gives labels[1], 4 becomes 2, and
                // 3 passes the check, throws, and yields "".
                int cnt = (int) value;

                if (cnt > readings.size())
                    cnt = readings.size() - 1;

                try {
                    return labels[cnt];
                } catch (Exception e) {

                    return "";
                }
            }
        };

        for (JsonIotReadingObject item : readings) {

            symbol = item.symbol;
            labels[count] = item.createdDateText;

            entries.add(new Entry(count, item.temperature));

            if (item.humidity > 0)
                entries2.add(new Entry(count, item.humidity));

            count++;
        }

        LineDataSet dataSet = new LineDataSet(entries, "Temperature (\u00b0" + symbol + ")");
        LineDataSet dataSet2 = new LineDataSet(entries2, "Humidity (%RH)");

        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(Color.BLUE);
        dataSet.setCircleColor(Color.BLUE);
        dataSet.setCircleRadius(1);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        dataSet2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        dataSet2.setColor(Color.GREEN);
        dataSet2.setCircleColor(Color.GREEN);
        dataSet2.setCircleRadius(1);
        dataSet2.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        List<ILineDataSet> iLineDataSets = new ArrayList<>();
        iLineDataSets.add(dataSet);
        iLineDataSets.add(dataSet2);

        LineData lineData = new LineData(iLineDataSets);

        //Customize XAxis style
        XAxis xAxis = vh.chart.getXAxis();
        // A granularity of 5 keeps x-axis labels at least five readings apart, so a date is not
        // drawn under every point.
        xAxis.setGranularity(5f);
        xAxis.setValueFormatter(formatter);

        vh.chart.getDescription().setEnabled(false);
        vh.chart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);
        vh.chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        vh.chart.getXAxis().setLabelRotationAngle(-30f);
        // setData installs both datasets on the reused chart, and invalidate forces a redraw with
        // them.
        vh.chart.setData(lineData);
        vh.chart.setExtraOffsets(10, 10, 10, 10);
        vh.chart.setNoDataText("No data available");
        vh.chart.setClipToPadding(true);
        vh.chart.invalidate();
    }

    @Override
    public int getItemCount() {

        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                List<JsonIotSensorObject> result;

                if (charString.isEmpty()) {

                    // An empty query restores the full list by reference.
                    result = mDataset;

                } else {

                    List<JsonIotSensorObject> filteredList = new ArrayList<>();

                    // Only description and deviceUID are matched here, case-insensitively, and
                    // both must be non-null; the else-if adds each item at most once.
                    for (JsonIotSensorObject item : mDataset) {

                        if (item.description.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(item);
                        } else if (item.deviceUID.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(item);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // Null results fall back to an empty list, so getItemCount and onBindViewHolder
                // always have a list to read.
                if (filterResults != null && filterResults.values != null) {

                    mDatasetFiltered = (List<JsonIotSensorObject>) filterResults.values;

                } else {

                    mDatasetFiltered = new ArrayList<>();
                }

                notifyDataSetChanged();
            }
        };
    }

    private class CustomDataEntry extends ValueDataEntry {
        CustomDataEntry(String x, Number value, Number value2, Number value3) {
            super(x, value);
            setValue("value2", value2);
            setValue("value3", value3);
        }
    }

    /**
     * Returns the list currently shown, so a click position indexes straight into it.
     */
    public List<JsonIotSensorObject> getItems() {

        return mDatasetFiltered;
    }
}
