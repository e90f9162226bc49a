/*
 * Runs scan jobs. enqueue builds a job of one of seven types, records it with the reporter, queues
 * it and may start a PackageListThread. prepare marks a job running, process walks its file
 * entries through scanItem and turns per-file results into a job result code, and finish marks it
 * done. scanItem asks guard for a verdict first and sends inconclusive outcomes on to engine. The
 * server-error streak and idle size limit are kept in fields that process resets for every job.
 * onStop sets cancel flags on both clients and resets their in-flight streams.
 */
package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteCallbackList;

import com.telteno.ufo.Infection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ScanTask extends TaskQueue {
    private final ScanReporter reporter2;
    private final SampleMetadata resultSink;
    private final ScanRunner guard;
    private final ScanClient engine;
    /**
     * Set once engine returns IDLE_SCAN_SIZE_LIMIT_EXCEEDED. It blocks further engine fallbacks
     * until process resets it for the next job.
     */
    private boolean idleLimitHit = false;
    /**
     * For type-6 jobs this starts at 0, adds engine.bytesSent after each fallback and is passed
     * into engine.scan. Other job types hold -1.
     */
    private long scanMillis;
    /**
     * Counts consecutive fallbacks that left engine in SERVER_ERROR. When it reaches 5, the
     * fallback is skipped for the rest of the job.
     */
    private int failStreak;

    private ScanTask(ScanReporter reporter2, UltralightNotifier notifier, ScanClient engine, ScanRunner guard, InfectionStore infectionStore, SampleMetadata resultSink) {
        super(notifier, "Scanner", infectionStore);
        this.reporter2 = reporter2;
        this.engine = engine;
        this.guard = guard;
        this.resultSink = resultSink;
    }

    /**
     * The same InfectionStore backs both the reporter and the queue.
     */
    public ScanTask(RemoteCallbackList<ScanStatusCallback> callbackList, UltralightNotifier notifier, InfectionStore store) {
        this(new ScanReporter(callbackList, store), notifier,
                new ScanClient(IoUtils.config.get()),
                new ScanRunner(new ReputationLookup(IoUtils.config.get())),
                store, new SampleMetadata(ScannerService.getContext()));
    }

    /**
     * Scans one entry and returns its result. useSkeleton is true only on the second call process
     * makes after a USE_SKELETON result. On that call the file is replaced by a skeleton built
     * from a JSON recipe.
     */
    private ScannerService.ScanResult scanItem(ScanJob.FileEntry entry, ScanJob job, boolean useSkeleton) {
        String filePath = entry.path;
        // A null path is reported with code 101 and counted as ERROR before any file is touched.
        if (filePath == null) {
            reporter2.report(job, 101);
            return ScannerService.ScanResult.ERROR;
        }
        ScannerService.ScanResult result = ScannerService.ScanResult.UNKNOWN;
        // Progress (the current path plus event 3) is published only on the first pass, not the
        // skeleton pass.
        if (!useSkeleton) {
            if (job != null) {
                job.currentPath = filePath;
                // event 3: a file is being scanned
                reporter2.dispatch(3, job, 0);
            }
        }
        // createTarget gets the job's exclusions and the inverse of entry.active. A null target is
        // reported and returned as CLEAN without hashing.
        ScanTarget target = ScanEngine.createTarget(new File(filePath), !entry.active, job.exclusions);
        if (target == null) {
            reporter2.report(ScannerService.ScanResult.CLEAN, job);
            return ScannerService.ScanResult.CLEAN;
        }
        // Detail stays BASIC unless the job is detailed and of type 6, 2, 1 or 7. For example, a
        // detailed type-2 job gets MEDIUM, while a detailed type-3 job stays BASIC.
        int level = ScanReport.ReportLevel.BASIC;
        if (job.detailed) {
            int jobType = job.getType();
            if (jobType == 6) {
                level = ScanReport.ReportLevel.FULL;
            } else if (jobType == 2) {
                level = ScanReport.ReportLevel.MEDIUM;
            } else if (jobType == 1) {
                level = ScanReport.ReportLevel.SHORT;
            } else if (jobType == 7) {
                level = ScanReport.ReportLevel.EXTENDED;
            }
        }
        final ScanReport scanReport = new ScanReport(level);
        Infection infection = null;
        int targetType = target.getType();
        // EICAR test targets are decided locally and marked LOCAL, giving INFECTED with severity 1
        // and no call to guard or engine.
        if (targetType == ScanTarget.ScanTargetType.EICAR_TYPE) {
            infection = new Infection(filePath, "EICAR", entry.active);
            infection.details = "EICAR-AV-Test";
            infection.severity = 1;
            result = ScannerService.ScanResult.INFECTED;
            scanReport.kind = ScanReport.ReportKind.EICAR;
            scanReport.connection = ScanReport.ReportConnection.LOCAL;
        } else {
            // The placeholder text feeds only the log line below; the target's own digest stays
            // null.
            String sha1 = target.getSha1();
            if (sha1 == null) {
                sha1 = "sha unknown";
            }
            Settings2 settings = Settings2.getInstance();
            // In skeleton mode the target is replaced by an ExtractedFile over the built skeleton.
            // It carries the original file's digests and size.
            if (useSkeleton) {
                String skeletonJson = engine.fetchSkeletonRecipe(settings);
                if (skeletonJson == null) {
                    // default recipe used when no skeleton recipe is configured
                    skeletonJson = "{\"APK\": {\"include\": [{\"file\": \"classes.dex\"},{\"file\": \"AndroidManifest.xml\"}, {\"file\": \"resources.arsc\"}, {\"dir\": \"META-INF/\"}, {\"preview\": 150000, \"dir\": \"lib/\"}, {\"dir\": \"res/\", \"preview\": 512}, {\"dir\": \"assets/\", \"preview\": 512}],\"add\": [{\"file\": \"_FS_SKELETON_FILE_\"}]}}";
                }
                File skeletonFile = SkeletonBuilder.build(target, skeletonJson);
                if (skeletonFile == null) {
                    // If the skeleton can't be built, the method returns ERROR without reporting
                    // to reporter2 and without storing the report.
                    return ScannerService.ScanResult.ERROR;
                }
                String sha1val = target.getSha1();
                String sha256 = target.getSha256();
                long size = target.getSize();
                target = new ExtractedFile(skeletonFile, sha1val, sha256, size);
            }
            String scanMsg = "Scanning file: " + filePath + " (" + sha1 + ")";
            if (scanMsg != null) {
                Log2.log("Ultralight", scanMsg);
            }
            String packageName = null;
            if (targetType == ScanTarget.ScanTargetType.PACKAGE_TYPE) {
                packageName = ((ApkFile) target).getPackageName();
            } else if (targetType == ScanTarget.ScanTargetType.SCRIPT_TYPE) {
                scanReport.scriptName = ((ScriptTarget) target).scriptName;
            }
            // Files under /system/ or /data/app-private/ are returned as UNKNOWN_SKIPPED unless
            // ULSETT_a12 is true. For example, /sdcard/a.apk is scanned but /system/app/b.apk is
            // not.
            if (Settings2.getInstance().getBoolean("ULSETT_a12") || (!filePath.startsWith("/system/") && !filePath.startsWith("/data/app-private/"))) {
                infection = new Infection(filePath, packageName, entry.active);
                // Checked under the task lock just before the lookup, so a stop or finished job
                // returns CANCELLED before guard is called.
                synchronized (this) {
                    if (getStopping() || job.state == Task2.TaskState.finished) {
                        return ScannerService.ScanResult.CANCELLED;
                    }
                }
                RetryPolicy retry = job.retry;
                // Script targets go to guard only when their enabled flag is true. Otherwise
                // result stays UNKNOWN and may still reach the engine fallback.
                if (targetType == ScanTarget.ScanTargetType.SCRIPT_TYPE ? ((ScriptTarget)target).enabled.booleanValue() : true) {
                    result = guard.scan(target, infection, retry, scanReport);
                    ReputationLookup lookup = guard.client;
                    // When the lookup's settings object is an ApiConfigCache, its statistics are
                    // flushed into this file's report.
                    if (lookup.settings instanceof ApiConfigCache) {
                        ((ApiConfigCache) lookup.settings).flushStats(scanReport);
                    }
                }
                // EXPIRED and ERROR_NO_NETWORK from guard end the file at once. process then stops
                // the job with code 102 or 104 respectively.
                if (result == ScannerService.ScanResult.EXPIRED) {
                    reporter2.report(job, 102);
                    ReportStore.getInstance(ScannerService.getContext()).add(scanReport);
                    return ScannerService.ScanResult.EXPIRED;
                } else if (result == ScannerService.ScanResult.ERROR_NO_NETWORK) {
                    reporter2.report(job, 104);
                    return result;
                } else {
                    // A complete (non-partial) script never falls back, and its UNKNOWN becomes
                    // CLEAN. A partial script follows the same path as any other target.
                    boolean shouldRetry = true;
                    if (targetType == ScanTarget.ScanTargetType.SCRIPT_TYPE) {
                        shouldRetry = ((ScriptTarget)target).partial;
                        if (!shouldRetry && result == ScannerService.ScanResult.UNKNOWN) {
                            result = ScannerService.ScanResult.CLEAN;
                        }
                    }
                    if (shouldRetry && (result == ScannerService.ScanResult.UNKNOWN || result == ScannerService.ScanResult.ERROR || result == ScannerService.ScanResult.UNKNOWN_PARTIAL || result == ScannerService.ScanResult.AUTHENTICATION_ERROR)) {
                        // Only inconclusive results reach engine, and only when all three
                        // conditions hold: ULSETT_z1 is set, the idle limit hasn't been hit, and
                        // fewer than five consecutive server errors have occurred.
                        if (settings.getBoolean("ULSETT_z1") && !idleLimitHit && failStreak < 5) {
                            synchronized (this) {
                                if (getStopping() || job.state == Task2.TaskState.finished) {
                                    return ScannerService.ScanResult.CANCELLED;
                                }
                            }
                            result = engine.scan(target, infection, retry, settings.getBoolean("ULSETT_a4"), scanReport, scanMillis);
                            if (engine.settings instanceof ApiConfigCache) {
                                ((ApiConfigCache) engine.settings).flushStats(scanReport);
                            }
                            int jobType2 = job.getType();
                            long bytesSent = engine.bytesSent;
                            // Only type-6 jobs add to the total. For example, after fallbacks that
                            // send 300 and then 200 bytes, scanMillis goes 0, 300, 500, and the
                            // next engine.scan receives 500.
                            if (jobType2 == 6) {
                                scanMillis += bytesSent;
                            }
                            if (result == ScannerService.ScanResult.EXPIRED) {
                                reporter2.report(job, 102);
                            } else if (result == ScannerService.ScanResult.ERROR) {
                                reporter2.report(job, 100);
                            } else if (result == ScannerService.ScanResult.AUTHENTICATION_ERROR) {
                                reporter2.report(job, 104);
                            } else if (result == ScannerService.ScanResult.IDLE_SCAN_SIZE_LIMIT_EXCEEDED) {
                                idleLimitHit = true;
                            }
                            // Any fallback that doesn't end in SERVER_ERROR resets the streak, so
                            // the five errors must come in a row to turn the fallback off.
                            if (engine.state == ScanClient.ScanState.SERVER_ERROR) {
                                failStreak++;
                            } else {
                                failStreak = 0;
                            }
                        } else {
                            // With the fallback turned off, an ERROR from guard is still reported
                            // with code 100.
                            Log2.log("Ultralight", "sb: false");
                            if (result == ScannerService.ScanResult.ERROR) {
                                reporter2.report(job, 100);
                            } else if (result == ScannerService.ScanResult.ERROR_NO_NETWORK) {
                                reporter2.report(job, 104);
                            }
                        }
                    }
                }
            } else {
                reporter2.report(ScannerService.ScanResult.UNKNOWN_SKIPPED, job);
                return ScannerService.ScanResult.UNKNOWN_SKIPPED;
            }
        }
        // Every path that reaches here stores the report. INFECTED and INFECTED_PUA results are
        // also reported as infections and, when a sink exists, appended as samples under the job's
        // taskId.
        ReportStore.getInstance(ScannerService.getContext()).add(scanReport);
        if (result == ScannerService.ScanResult.INFECTED || result == ScannerService.ScanResult.INFECTED_PUA) {
            reporter2.report(infection, job);
            if (resultSink != null) {
                resultSink.appendSample(job.taskId, infection, target, scanReport);
            }
        }
        // USE_SKELETON is not a final verdict: process rescans the entry in skeleton mode, and
        // that pass reports the result.
        if (result != ScannerService.ScanResult.USE_SKELETON) {
            reporter2.report(result, job);
        }
        // If the task is stopping or the job has finished by the end of the scan, the result
        // becomes CANCELLED, which makes process set code 103 and stop.
        if (!getStopping()) {
            if (!(job.state == Task2.TaskState.finished)) {
                return result;
            }
        }
        return ScannerService.ScanResult.CANCELLED;
    }

    @Override
    protected final void prepare(Task2 task) {
        ScanJob job = (ScanJob) task;
        if (job != null) {
            job.state = Task2.TaskState.running;
            job.startedAt = System.currentTimeMillis();
            // event 1: job started
            reporter2.dispatch(1, job, 0);
        }
    }

    @Override
    protected final void finish(Task2 task) {
        ScanJob job = (ScanJob) task;
        if (job != null) {
            job.state = Task2.TaskState.finished;
            job.completedAt = System.currentTimeMillis();
            int resultCode = job.resultCode;
            // History is recorded only for result codes 0 and 101. Event 2 is dispatched either
            // way.
            if (resultCode == 0 || resultCode == 101) {
                reporter2.history.record(job);
            }
            // event 2: job finished
            reporter2.dispatch(2, job, 0);
        }
        // For type-6 jobs not ended by cancellation (code 103, which process sets on CANCELLED),
        // the current time is stored under ULSETT_z17.
        if (task.getType() == 6 && task.resultCode != 103) {
            Settings2.getInstance().setLong("ULSETT_z17", System.currentTimeMillis());
        }
    }

    @Override
    protected final void process(Task2 task) {
        ScanJob job = (ScanJob)task;
        // The per-job counters are reset first, so the byte total, idle limit and failure streak
        // from one job never carry into the next.
        scanMillis = job.getType() == 6 ? 0L : -1L;
        idleLimitHit = false;
        failStreak = 0;
        // An unprepared job is reported with its existing code, or with 100 if none was set, and
        // is not scanned.
        if (!job.isPrepared()) {
            int resultCode = job.resultCode == 0 ? 100 : job.resultCode;
            reporter2.report(job, resultCode);
            return;
        }
        if (job != null) {
            // event 6: job processing started
            reporter2.dispatch(6, job, 0);
        }
        // A job with no entries skips the sink. Otherwise a sink entry is created before the loop
        // and submitted after it, even when the loop breaks early.
        if (job.entryCount != 0L) {
            if (resultSink != null) {
                resultSink.createEntry(job.taskId);
            }
            ScanJob.FileEntry entry;
            while (true) {
                entry = job.nextEntry();
                if (entry == null) {
                    break;
                }
                ScannerService.ScanResult result = scanItem(entry, job, false);
                // CANCELLED, EXPIRED and AUTHENTICATION_ERROR or ERROR_NO_NETWORK stop the job
                // with codes 103, 102 and 104. ERROR stops it only when stopOnError is set;
                // otherwise the loop moves on to the next entry.
                if (result == ScannerService.ScanResult.CANCELLED) {
                    job.resultCode = 103;
                    break;
                } else if (result == ScannerService.ScanResult.ERROR && job.stopOnError) {
                    break;
                } else if (result == ScannerService.ScanResult.EXPIRED) {
                    job.resultCode = 102;
                    break;
                } else if (result == ScannerService.ScanResult.AUTHENTICATION_ERROR || result == ScannerService.ScanResult.ERROR_NO_NETWORK) {
                    job.resultCode = 104;
                    break;
                } else {
                    if(result == ScannerService.ScanResult.USE_SKELETON) {
                        scanItem(entry, job, true);
                    }
                    // Each entry that doesn't stop the job leaves a fresh RetryPolicy for the next
                    // one, so retry state is never shared between files.
                    job.retry = new RetryPolicy();
                }
            }
            if (resultSink != null) {
                resultSink.submit(job.taskId);
            }
        }
    }

    @Override
    protected final void onStop() {
        // Sets the cancel flags on guard, on its ReputationLookup, on the uploader and on engine.
        // It also disconnects any open lookup request and resets in-flight upload streams and
        // settings objects.
        guard.setCancelled(true);
        synchronized (guard) {
            ReputationLookup lookup = guard.client;
            synchronized (lookup) {
                lookup.cancelled = true;
                synchronized (lookup) {
                    if (lookup.request != null) {
                        lookup.request.disconnect();
                    }
                }
                if (lookup.settings != null) {
                    lookup.settings.reset();
                }
            }
            if (guard.activeUpload != null) {
                guard.activeUpload.stream.reset();
            }
        }
        SampleUploader uploader = engine.uploader;
        uploader.cancelled = true;
        uploader.abort();
        if (engine.activeUpload != null) {
            engine.activeUpload.stream.reset();
        }
        if (engine.settings != null) {
            engine.settings.reset();
        }
        engine.cancelled = true;
    }

    /**
     * Returns the new job id, or 0 in three cases: type 1 or 2 has no target, the reporter's
     * insert gives a non-positive id, or taskType is outside 1 to 7. Types map to
     * NamedPackageRequest, SingleFileScan, FileList, ExternalStorageScan, CombinedScan,
     * ShuffledScan and CompositeScan in order. Clearing stopping after the job is queued means an
     * earlier stop no longer makes scanItem return CANCELLED for this job.
     */
    public final long enqueue(int taskType, String target, boolean includeSubdirs, boolean skipErrors, boolean stopOnMatch, List<ScanDefinition> exclusions) {
        if ((taskType == 2 || taskType == 1) && target == null) {
            return 0L;
        }
        long id = reporter.insertJob(taskType, target, includeSubdirs, stopOnMatch);
        if (id <= 0L) {
            return 0L;
        }
        Task2 task = null;
        switch (taskType) {
            case 1:
                task = new NamedPackageRequest(id, target, skipErrors);
                break;
            case 2:
                task = new SingleFileScan(id, target, includeSubdirs, skipErrors, exclusions);
                break;
            case 3:
                task = new FileList(id, skipErrors);
                break;
            case 4:
                task = new ExternalStorageScan(id, includeSubdirs, exclusions);
                break;
            case 5:
                task = new CombinedScan(id, includeSubdirs, exclusions);
                break;
            case 6:
                task = new ShuffledScan(id);
                break;
            case 7:
                task = new CompositeScan(id, includeSubdirs, exclusions);
                break;
        }
        if (task == null) {
            return 0L;
        } else {
            ((ScanJob)task).queuedAt = reporter.listPackageNames();
            // With ULSETT_a13 set, types 1, 3, 5, 6 and 7 start a PackageListThread. It runs
            // alongside the queued scan.
            if (Settings2.getInstance().getBoolean("ULSETT_a13")) {
                int scanType = task.getType();
                if (scanType == 1 || scanType == 3 || scanType == 6 || scanType == 5 || scanType == 7) {
                    new PackageListThread(this, task, scanType).start();
                }
            }
            queue.add(task);
            synchronized (this) {
                stopping = false;
            }
            reporter.saveTask((ScanJob)task);
            return id;
        }
    }

    /**
     * Type 1 gives one PackageInfo, or an empty list if that name isn't installed. Types 3 and 6
     * give the FileList's collection, and types 5 and 7 give the nested fileScan's collection.
     * Other types get an empty list.
     */
    static List<PackageInfo> queryPackages(Task2 task) {
        int type = task.getType();
        List<PackageInfo> packages = new ArrayList<PackageInfo>();
        if (type == 1) {
            String packageName = ((NamedPackageRequest)task).packageName;
            try {
                packages.add(ScannerService.getContext().getPackageManager().getPackageInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
            }
        } else if (type == 3 || type == 6) {
            packages = ((FileList)task).collect();
        } else if (type == 5 || type == 7) {
            packages = ((CombinedScan)task).fileScan.collect();
        }
        return packages;
    }
}
