package com.telteno.ms.antitheft;

/**
 * A remote anti-theft command: start() begins it, finish() builds the report and then stops it on
 * a worker thread, so stop() may wait for service connections made on the main thread.
 */
public abstract class ATCommand {
    protected final ATCommandRequest request;

    protected ATCommand(ATCommandRequest request) {
        this.request = request;
    }

    protected abstract void start();

    protected abstract void buildReport();

    protected abstract boolean stop(boolean cancelled);

    protected final void finish() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                buildReport();
                stop(false);
            }
        }, "ATCommand").start();
    }
}
