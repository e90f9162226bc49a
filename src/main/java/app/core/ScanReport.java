package app.core;

import app.core.ScanEngine.ScanResult.ResultLevel;

/**
 * What one file's scan found and how: verdict kind, where it came from, the engine level, lookup
 * progress and request statistics. detail says how much of it a report carries.
 */
public final class ScanReport {
    public final int detail;
    public ResultLevel level = ResultLevel.NORMAL;
    public ReportKind kind;
    public ReportConnection connection;
    public Progress progress;
    public StatsSnapshot stats;
    public String scriptName;

    public enum ReportKind {
        INFECTED,
        PUA,
        CLEAN,
        EICAR
    }

    public enum ReportConnection {
        ONLINE_INFECTED,
        OFFLINE_INFECTED,
        ONLINE_NORMAL,
        OFFLINE_NORMAL,
        ONLINE_101,
        OFFLINE_101,
        SCANBOX,
        LOCAL
    }

    public static final class ReportLevel {
        public static final int BASIC = 0;
        public static final int SHORT = 1;
        public static final int MEDIUM = 2;
        public static final int FULL = 3;
        public static final int EXTENDED = 4;

        private ReportLevel() {
        }
    }

    public ScanReport(int detail) {
        this.detail = detail;
    }
}
