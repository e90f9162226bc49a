/*
 * A Callable that, when run, replaces the queue's app data with the given attributes; the queue
 * then attaches that object as "app_data" to each event it adds afterwards.
 */
package app.core;

import java.util.concurrent.Callable;

import org.json.JSONObject;

final class SendAttributesTask implements Callable<Object> {
    private UpstreamImplementation upstream;
    private JSONObject attributes;

    SendAttributesTask(UpstreamImplementation upstream, JSONObject attributes) {
        this.upstream = upstream;
        this.attributes = attributes;
    }

    @Override
    public Object call() {
        this.upstream.upstreamQueue.setAppData(this.attributes);
        return null;
    }
}
