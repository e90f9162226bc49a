/*
 * Stops the scanner, updater and reporter workers in that order, cancelling all of each worker's
 * jobs before interrupting its thread. The thread running this does not wait for the workers to
 * exit.
 */
package app.core;

/**
 * Thread that stops the workers of the ScannerService.
 */
final class ScannerStopThread extends Thread {
    private ScannerService service;

    ScannerStopThread(ScannerService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.scanner.worker.getId();
        service.scanner.cancelAll();
        service.scanner.worker.interrupt();
        service.updater.worker.getId();
        service.updater.cancelAll();
        service.updater.worker.interrupt();
        service.reporter.worker.getId();
        service.reporter.cancelAll();
        service.reporter.worker.interrupt();
    }
}
