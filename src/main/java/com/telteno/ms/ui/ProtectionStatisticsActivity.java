package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.telteno.ms.R;
import com.telteno.ms.tracking.local.AvDayResult;
import com.telteno.ms.tracking.local.BpDayResult;
import com.telteno.ms.tracking.local.LocalStatsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.core.BarChart;
import app.core.BarChartData;
import app.core.BarChartEntry;
import app.core.ProtectionManager;

/**
 * Protection statistics screen: the harmful items found and the websites blocked on each day of the
 * local statistics' range (30 days, ending today), as a pair of bars per day.
 */
public class ProtectionStatisticsActivity extends Activity implements LocalStatsManager.ICallBack {
    public static final String EXTRA_FROM_SETTINGS = "EXTRA_FROM_SETTINGS";

    BarChart chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        chart = (BarChart) findViewById(R.id.statistics_chart);
        ProtectionManager.getLocalStats().requestStatistics(this);
    }

    /** Called on the tracker's thread; the chart takes the days on the main thread. */
    @Override
    public void onResult(AvDayResult[] results, BpDayResult[] bpResults) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -(results.length - 1));
        List<String> days = new ArrayList<>();
        List<BarChartEntry> infected = new ArrayList<>();
        List<BarChartEntry> blocked = new ArrayList<>();
        for (int i = 0; i < results.length; i++) {
            days.add(DateFormat.format("d.M.", day).toString());
            day.add(Calendar.DAY_OF_MONTH, 1);
            infected.add(new BarChartEntry(results[i].infected, i));
            blocked.add(new BarChartEntry(bpResults[i].blocked, i));
        }
        final BarChartData data = new BarChartData(days);
        data.addDataSet(infected, getColor(R.color.warning_text));
        data.addDataSet(blocked, getColor(R.color.primary));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chart.setData(data);
            }
        });
    }
}
