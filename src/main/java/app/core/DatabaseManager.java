/*
 * Keeps the scanner's jobs and infections in JobDatabase, and tells observers when infections
 * change. One instance, made on first getInstance, keeps the application context so no activity is
 * held. Job rows are created by insertJob, whose returned row id becomes the task id. setStatus,
 * saveOptions, saveTask and setJobState later update those rows by that id. Infection rows are
 * added by insertInfection. deleteByPath, markFiltered and removeById change them, and each change
 * goes through changed, which notifies ScanDataProvider's infections URI. All counts come from
 * countRows, which counts the rows a query returns.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telteno.ufo.Infection;

import java.util.ArrayList;
import java.util.List;

/**
 * The scanner's store over JobDatabase: jobs in t1 (c1 type, c2 state, c3 path, c4 stop on
 * error, c5 last error, c6 files scanned, c7 infections, c8 total files, c10 started, c11
 * finished, c12 last scan time), infections in t2 (c1 job, c2 file path, c3 package, c4 name,
 * c5 type, c6 deleted, c7 filtered, c8 installed package) and application data in t3.
 */
public final class DatabaseManager implements InfectionStore {
    /**
     * Guarded by the synchronized getInstance, so concurrent first calls create only one manager.
     */
    private static DatabaseManager instance;

    public final JobDatabase database;
    private final Context context;
    /**
     * The same object as database. Package code such as CleanupWorker queries it directly.
     */
    final JobDatabase db;
    final String jobTable = "t1";

    private DatabaseManager(Context context) {
        this.context = context.getApplicationContext();
        database = new JobDatabase(this.context);
        db = database;
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    /** Marks a job, or every job when jobId is negative, as ended now if it had no end time. */
    void setJobState(String table, long jobId) {
        ContentValues values = new ContentValues();
        values.put("c11", System.currentTimeMillis());
        // A negative id closes every open job. For example, setJobState("t1", 7) stamps job 7 only
        // if its c11 is still null, while -1 stamps all jobs whose c11 is null.
        db.updateRows(table, values, jobId < 0 ? "c11 IS NULL" : "c11 IS NULL AND _id = ?",
                jobId < 0 ? null : new String[]{String.valueOf(jobId)});
    }

    /** Keeps the time of the last finished scan on the newest job. */
    void setScanTime(long time) {
        ContentValues values = new ContentValues();
        values.put("c12", time);
        // Targets the row with the highest _id, so it writes nothing while t1 is empty.
        db.updateRows(jobTable, values, "_id = (select max(_id) from t1)", null);
    }

    @Override
    public void setStatus(String taskId, int state) {
        ContentValues values = new ContentValues();
        values.put("c2", state);
        db.updateRows(jobTable, values, "_id = ?", new String[]{taskId});
    }

    @Override
    public void saveOptions(ScanJob sjob) {
        ContentValues values = new ContentValues();
        values.put("c4", sjob.stopOnError ? 1 : 0);
        values.put("c8", sjob.totalSize);
        db.updateRows(jobTable, values, "_id = ?", new String[]{String.valueOf(sjob.taskId)});
    }

    @Override
    public void saveTask(Task2 job) {
        ContentValues values = new ContentValues();
        values.put("c2", job.state);
        values.put("c5", job.resultCode);
        values.put("c10", job.startedAt);
        values.put("c11", job.completedAt);
        if (job instanceof ScanJob) {
            values.put("c6", ((ScanJob) job).entryCount);
            values.put("c8", ((ScanJob) job).totalSize);
            // Recomputes the infection count from t2 rows whose job column c1 equals this task's
            // id, rather than trusting a running counter.
            values.put("c7", countInfections("c1 = ?", String.valueOf(job.taskId)));
        }
        db.updateRows(jobTable, values, "_id = ?", new String[]{String.valueOf(job.taskId)});
    }

    @Override
    public long insertJob(int jobType, String path, boolean force, boolean scanarchives) {
        ContentValues values = new ContentValues();
        values.put("c1", jobType);
        // New jobs always start queued. A null path is stored as an empty string so c3 is never
        // null.
        values.put("c2", Task2.TaskState.queued);
        values.put("c3", path == null ? "" : path);
        values.put("c4", scanarchives ? 1 : 0);
        // Returns the new row id, which callers use as the job's task id.
        return db.insertRow(jobTable, values);
    }

    @Override
    public int countByStatus(String status) {
        return countRows(jobTable, "c2 = ?", status);
    }

    @Override
    public List<String> listPackageNames() {
        List<String> names = new ArrayList<>();
        // Reads only rows not marked deleted (c6 = 0).
        Cursor cursor = db.queryRows("t2", new String[]{"c3"}, "c6 = 0", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Keeps distinct, non-empty package names in first-seen order. The contains check
                // makes this quadratic in the number of rows.
                if (name != null && name.length() > 0 && !names.contains(name)) {
                    names.add(name);
                }
            }
            cursor.close();
        }
        return names;
    }

    @Override
    public Cursor queryByPath(String filepath) {
        return db.queryRows("t2", null, "c2 = ?", new String[]{filepath}, null);
    }

    @Override
    public boolean isDeleted(long inspectionid) {
        Cursor cursor = db.queryRows("t2", new String[]{"c6"}, "_id = ?", new String[]{String.valueOf(inspectionid)}, null);
        // A missing row, or a null cursor, counts as deleted, as does any non-zero c6.
        boolean deleted = cursor == null || !cursor.moveToFirst() || cursor.getInt(0) != 0;
        if (cursor != null) {
            cursor.close();
        }
        return deleted;
    }

    @Override
    public int deleteByPath(String filepath) {
        return changed(db.deleteRows("t2", "c2 = ?", new String[]{filepath}));
    }

    @Override
    public int markFiltered(long infectionid, boolean falsepositive) {
        ContentValues values = new ContentValues();
        values.put("c7", falsepositive ? 1 : 0);
        return changed(db.updateRows("t2", values, "_id = ?", new String[]{String.valueOf(infectionid)}));
    }

    @Override
    public void removeById(long infectionid) {
        changed(db.deleteRows("t2", "_id = ?", new String[]{String.valueOf(infectionid)}));
    }

    /** Application data of an installed package (t3), replacing an earlier row of the package. */
    @Override
    public void addInfection(String packagename, String jobid, String alertname, long inspectionid, boolean isfalsepositive, boolean isdeleted, boolean isinstalledpkg, boolean isvisiblepkg) {
        // Delete then insert keeps at most one t3 row per package name (cad1).
        db.deleteRows("t3", "cad1 = ?", new String[]{packagename});
        ContentValues values = new ContentValues();
        values.put("cad1", packagename);
        values.put("cad2", jobid);
        values.put("cad3", alertname);
        values.put("cad5", isfalsepositive ? 1 : 0);
        values.put("cad6", isdeleted ? 1 : 0);
        values.put("cad7", isinstalledpkg ? 1 : 0);
        values.put("cad8", inspectionid);
        values.put("cad9", isvisiblepkg ? 1 : 0);
        db.insertRow("t3", values);
    }

    @Override
    public long insertInfection(Infection mal, long jobid) {
        ContentValues values = new ContentValues();
        values.put("c1", jobid);
        // Stores the infection's name in c2, the column that queryByPath and deleteByPath match
        // against.
        values.put("c2", mal.name);
        values.put("c3", mal.location == null ? "" : mal.location);
        values.put("c4", mal.details == null ? "" : mal.details);
        values.put("c5", mal.severity);
        // c8 becomes 1 only for names ending in ".apk".
        values.put("c8", mal.name != null && mal.name.endsWith(".apk") ? 1 : 0);
        long id = db.insertRow("t2", values);
        // Passes 1 because the insert returns an id, not a row count, so the notification must be
        // forced.
        changed(1);
        return id;
    }

    @Override
    public int countInfectionsFor(String packagename) {
        // A null package counts every infection not marked deleted.
        return packagename == null ? countInfections("c6 = 0") : countInfections("c6 = 0 AND c3 = ?", packagename);
    }

    @Override
    public Cursor queryByPackages(List<String> packagenames) {
        // "c3 = ? OR ..." rather than IN: the cipher encrypts only the arguments of "column = ?".
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < packagenames.size(); i++) {
            where.append(i == 0 ? "c3 = ?" : " OR c3 = ?");
        }
        // An empty list becomes the where clause "0", which matches no row. Two names give "c3 = ?
        // OR c3 = ?" with both names as arguments.
        return db.queryRows("t2", null, packagenames.isEmpty() ? "0" : where.toString(),
                packagenames.toArray(new String[0]), null);
    }

    /** Tells the observers of the infections (ScanDataProvider's URI) that rows changed. */
    private int changed(int rows) {
        // Observers are told only when at least one row changed. The count passes through
        // unchanged to the caller.
        if (rows > 0) {
            context.getContentResolver().notifyChange(ScanDataProvider.getInfectionsUri(context), null);
        }
        return rows;
    }

    private int countInfections(String selection, String... args) {
        return countRows("t2", selection, args);
    }

    private int countRows(String table, String selection, String... args) {
        // With no arguments, null is passed instead of an empty array. The count is the cursor's
        // row count, and a null cursor counts as zero.
        Cursor cursor = db.queryRows(table, new String[]{"_id"}, selection, args.length == 0 ? null : args, null);
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }
}
