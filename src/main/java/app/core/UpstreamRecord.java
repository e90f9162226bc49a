package app.core;

import android.net.Uri;
import android.text.format.Time;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A labelled record with a URI, a date range, a start time, a count and an index range. Fields are
 * set by the full constructor or assigned directly.
 */
public final class UpstreamRecord {

    public String label;
    public Uri uri;
    public Date startDate;
    public Date endDate;
    public Time startTime;
    public int count;
    private int firstIndex;
    private int lastIndex;

    /**
     * Constructor.
     */
    public UpstreamRecord() {
    }

    /**
     * Counter type upstream metric, serialized with its period.
     */
    public static final class Counter {
        private static final String TAG = "Upstream.UpstreamMetric.Counter";

        private String name;
        private double value;
        private long periodStart;
        private long periodEnd;

        public Counter() {
        }

        public Counter(String metricName, double value, long periodStart, long periodEnd) {
            this.name = metricName;
            this.value = value;
            this.periodStart = periodStart;
            this.periodEnd = periodEnd;
        }

        /**
         * A JSONException is logged, and the object built so far is returned.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("name", this.name);
                json.put("value", this.value);
                json.put("period_start", this.periodStart);
                json.put("period_end", this.periodEnd);
            } catch (JSONException ex) {
                Logger2.error(TAG, ex.toString());
                Logger2.error(TAG, android.util.Log.getStackTraceString(ex));
            }
            return json;
        }
    }

    /**
     * Gauge type upstream metric, serialized with its timestamp.
     */
    public static final class Gauge {
        private static final String TAG = "Upstream.UpstreamMetric.Gauge";

        private final JSONObject value; // map of non-duplicate key-value pairs
        private final String name;      // name of the metric
        private final long timestamp;   // timestamp at the time of map creation

        public Gauge(String metricName, Map initData) {
            // Milliseconds since the epoch, taken when the gauge is created.
            this(metricName, initData, System.currentTimeMillis());
        }

        private Gauge(String metricName, Map initData, long timestamp) {
            this.name = metricName;
            // Entries are copied into a new JSONObject here, so later additions to the map do not
            // appear in value.
            this.value = new JSONObject(initData);
            this.timestamp = timestamp;
        }

        /**
         * A JSONException is logged, and the object built so far is returned.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("name", this.name);
                json.put("value", this.value);
                json.put("timestamp", this.timestamp);
            } catch (JSONException ex) {
                Logger2.error(TAG, ex.toString());
                Logger2.error(TAG, android.util.Log.getStackTraceString(ex));
            }
            return json;
        }
    }

    /**
     * Constructor.
     * @param label a text label
     * @param uri the URI
     * @param startDate the start date
     * @param endDate the end date
     * @param startTime the start time
     * @param count count
     * @param firstIndex first index
     * @param lastIndex last index
     */
    public UpstreamRecord(String label, Uri uri, Date startDate, Date endDate,
                        Time startTime, int count, int firstIndex, int lastIndex) {
        this.label = label;
        this.uri = uri;
        this.startDate = startDate;
        this.endDate = endDate;
        this.startTime = startTime;
        this.count = count;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
    }

}
