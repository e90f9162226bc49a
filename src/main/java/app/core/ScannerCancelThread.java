package app.core;

/**
 * Thread that cancels a job of the ScannerService's scan tasks.
 */
final class ScannerCancelThread extends Thread {
    private ScannerService service;
    private long jobId;

    ScannerCancelThread(ScannerService service, long jobId) {
        this.service = service;
        this.jobId = jobId;
    }

    @Override
    public final void run() {
        // The same id is tried on both scan tasks; reporter is not touched.
        service.scanner.cancel(jobId);
        service.updater.cancel(jobId);
    }
}
