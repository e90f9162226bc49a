/*
 * Produces a verdict for one scan target and records it in a ScanReport. The hashes to check come
 * from the package's files or from the script's single SHA-1. When ULSETT_z2 is set, cached scores
 * are applied first and a final verdict (cancelled, clean, infected or PUA) is returned at once.
 * Otherwise it loops: it runs online lookups in batches through ReputationLookup while the network
 * may be used, updates the report's progress, and re-evaluates after each batch. Depending on the
 * batch status it stops, moves to the next batch, or waits through the RetryPolicy. The last batch
 * status and verdict are then mapped to the returned result, and applyVerdict writes the report's
 * kind and connection.
 */
package app.core;

import com.telteno.ufo.Infection;
import app.core.ReputationLookup.Result;
import app.core.ScanEngine.ScanResult;
import app.core.ScanEngine.ScanResult.ResultLevel;
import app.core.ScanReport.ReportConnection;
import app.core.ScanReport.ReportKind;

import java.util.ArrayList;
import java.util.List;

public final class ScanRunner {
    private boolean cancelled = false;
    /**
     * Non-null only while scan's loop is inside nextAttempt.
     */
    public RetryPolicy retryState = null;
    public final ReputationLookup client;
    /** The upload in progress, if any; onStop rewinds its stream. */
    public SampleUploader.Upload activeUpload;

    public ScanRunner(ReputationLookup reputationLookup) {
        this.client = reputationLookup;
    }

    /**
     * scanReport must not be null. The cancel flag is cleared at the start, so a cancel from an
     * earlier scan does not carry over.
     */
    public final ScannerService.ScanResult scan(ScanTarget scanTarget, Infection infection, RetryPolicy retryPolicy, final ScanReport scanReport) {
        scanReport.level = ResultLevel.NORMAL;
        setCancelled(false);
        // UNKNOWN is the starting verdict, so with ULSETT_z2 off the code goes straight to the
        // lookup loop.
        ScanResult scanResult = new ScanResult(ScannerService.ScanResult.UNKNOWN, ResultLevel.NORMAL);
        List arrayList;
        if (scanTarget == null) {
            arrayList = new ArrayList();
        } else if (scanTarget.getType() == ScanTarget.ScanTargetType.PACKAGE_TYPE) {
            arrayList = ScanEngine.collectHashes((ApkFile) scanTarget);
        } else if (scanTarget.getType() == ScanTarget.ScanTargetType.SCRIPT_TYPE) {
            List arrayList2 = new ArrayList();
            arrayList2.add(new ScanItem(scanTarget.getSha1()));
            arrayList = arrayList2;
        } else {
            arrayList = new ArrayList();
        }
        // A null target, an unknown type or a package with no hashes returns UNKNOWN without any
        // network use.
        if (arrayList.size() == 0) {
            return ScannerService.ScanResult.UNKNOWN;
        }
        if (Settings2.getInstance().getBoolean("ULSETT_z2")) {
            ReputationLookup.enrich(arrayList);
            scanResult = ScanEngine.evaluate(scanTarget, arrayList, infection);
        }
        String str = "Ultralight";
        String str2 = "cfr: " + scanResult.verdict.code + " " + scanResult.level.code;
        if (str2 != null) {
            Log2.log(str, str2);
        }
        // A verdict reached from the cache alone is written with the ONLINE_ connection values.
        if (scanResult.verdict == ScannerService.ScanResult.CANCELLED || scanResult.verdict == ScannerService.ScanResult.CLEAN || scanResult.verdict == ScannerService.ScanResult.INFECTED || scanResult.verdict == ScannerService.ScanResult.INFECTED_PUA) {
            applyVerdict(scanReport, scanResult, true);
            scanReport.level = scanResult.level;
            return scanResult.verdict;
        }
        boolean z2 = !getCancelled();
        // Starts as partial, so if a cancel stops the loop before it runs, the end of the method
        // returns CANCELLED through getCancelled.
        Result result2 = new Result(Result.Status2.partial, 0, 0, 0);
        NetworkState instance = NetworkState.getInstance();
        while (z2) {
            if (instance.isRoamingAllowed(ScannerService.getContext())) {
                result2 = this.client.lookup(arrayList);
                int progressCode = Progress.ResultCodeValues.OK;
                switch (result2.status) {
                    case Result.Status2.cancelled:
                    case Result.Status2.partial:
                    case Result.Status2.expired:
                        progressCode = Progress.ResultCodeValues.RETRY;
                        break;
                    case Result.Status2.authError:
                    case Result.Status2.unreachable:
                        progressCode = Progress.ResultCodeValues.FAILED;
                        break;
                    case Result.Status2.done:
                    case Result.Status2.hasMore:
                        progressCode = Progress.ResultCodeValues.OK;
                        break;
                    default:
                        break;
                }
                // An authError leaves the report's progress as it was.
                if (result2.status != Result.Status2.authError) {
                    long j = result2.remaining;
                    long j2 = result2.elapsed;
                    long j3 = result2.delay;
                    if (scanReport.progress == null) {
                        scanReport.progress = new Progress(progressCode, j, j2, j3);
                    } else {
                        scanReport.progress.update(progressCode, j, j2, j3);
                    }
                }
            } else {
                result2.status = Result.Status2.noNetwork;
                if (retryPolicy != null && retryPolicy.remaining > 0) {
                    // Records 100 in the policy's slot for the current attempt: with a buffer of
                    // length 5 and remaining 3, that is index 2.
                    retryPolicy.buffer[retryPolicy.buffer.length - retryPolicy.remaining] = 100;
                }
            }
            // Evaluation runs after every pass, even without network, so scores from earlier
            // batches still count.
            scanResult = ScanEngine.evaluate(scanTarget, arrayList, infection);
            scanReport.level = scanResult.level;
            if (scanResult.verdict == ScannerService.ScanResult.CANCELLED || scanResult.verdict == ScannerService.ScanResult.CLEAN || scanResult.verdict == ScannerService.ScanResult.INFECTED || scanResult.verdict == ScannerService.ScanResult.INFECTED_PUA) {
                break;
            }
            // cancelled, expired and done end the loop. hasMore falls to default and loops at once
            // for the next batch without waiting.
            switch (result2.status) {
                case Result.Status2.cancelled:
                case Result.Status2.expired:
                case Result.Status2.done:
                    z2 = false;
                    continue;
                case Result.Status2.partial:
                case Result.Status2.authError:
                case Result.Status2.unreachable:
                case Result.Status2.noNetwork:
                    // Wait and retry only while the retry policy still has attempts or a delay left
                    if (retryPolicy != null && (retryPolicy.remaining > 0 || retryPolicy.delay > 0)) {
                        this.retryState = retryPolicy;
                        z2 = this.retryState.nextAttempt();
                        this.retryState = null;
                        continue;
                    }
                    z2 = false;
                    continue;
                default:
                    continue;
            }
        }
        str = "Ultralight";
        str2 = "fr: " + scanResult.verdict.code + " " + scanResult.level.code;
        if (str2 != null) {
            Log2.log(str, str2);
        }
        // Cancellation is checked before expiry and expiry before authError; each of these returns
        // without touching the report's kind.
        if (result2.status == Result.Status2.cancelled || getCancelled()) {
            return ScannerService.ScanResult.CANCELLED;
        }
        if (result2.status == Result.Status2.expired) {
            return ScannerService.ScanResult.EXPIRED;
        }
        if (result2.status == Result.Status2.authError) {
            return ScannerService.ScanResult.AUTHENTICATION_ERROR;
        }
        boolean isFinal = scanResult.verdict == ScannerService.ScanResult.CANCELLED || scanResult.verdict == ScannerService.ScanResult.CLEAN || scanResult.verdict == ScannerService.ScanResult.INFECTED || scanResult.verdict == ScannerService.ScanResult.INFECTED_PUA;
        // A final verdict, or a completed lookup, is written with the OFFLINE_ connection values.
        // noNetwork writes the verdict too but returns ERROR_NO_NETWORK, and anything else gives
        // ERROR.
        if (isFinal || result2.status == Result.Status2.done) {
            applyVerdict(scanReport, scanResult, false);
            return scanResult.verdict;
        } else if (result2.status == Result.Status2.noNetwork) {
            applyVerdict(scanReport, scanResult, false);
            return ScannerService.ScanResult.ERROR_NO_NETWORK;
        } else {
            return ScannerService.ScanResult.ERROR;
        }
    }

    /**
     * z picks ONLINE_ over OFFLINE_ connections. A clean result at SCANBOX level always gets
     * SCANBOX, and verdicts other than infected, PUA and clean leave the report unchanged.
     */
    private static void applyVerdict(ScanReport scanReport, ScanResult scanResult, boolean z) {
        if (scanResult.verdict == ScannerService.ScanResult.INFECTED) {
            scanReport.kind = ReportKind.INFECTED;
            if (z) {
                scanReport.connection = ReportConnection.ONLINE_INFECTED;
            } else {
                scanReport.connection = ReportConnection.OFFLINE_INFECTED;
            }
        } else if (scanResult.verdict == ScannerService.ScanResult.INFECTED_PUA) {
            scanReport.kind = ReportKind.PUA;
            if (z) {
                scanReport.connection = ReportConnection.ONLINE_INFECTED;
            } else {
                scanReport.connection = ReportConnection.OFFLINE_INFECTED;
            }
        } else if (scanResult.verdict == ScannerService.ScanResult.CLEAN) {
            scanReport.kind = ReportKind.CLEAN;
            switch (scanResult.level) {
                case NORMAL:
                    if (z) {
                        scanReport.connection = ReportConnection.ONLINE_NORMAL;
                        return;
                    } else {
                        scanReport.connection = ReportConnection.OFFLINE_NORMAL;
                        return;
                    }
                case _101:
                    if (z) {
                        scanReport.connection = ReportConnection.ONLINE_101;
                        return;
                    } else {
                        scanReport.connection = ReportConnection.OFFLINE_101;
                        return;
                    }
                case SCANBOX:
                    scanReport.connection = ReportConnection.SCANBOX;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Synchronized with setCancelled so a cancel set from another thread is seen here.
     */
    private synchronized boolean getCancelled() {
        return this.cancelled;
    }

    public final synchronized void setCancelled(boolean z) {
        this.cancelled = z;
    }
}
