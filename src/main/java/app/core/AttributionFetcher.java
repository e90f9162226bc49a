/*
 * Fetches an attribution id by posting the promotion id as JSON to a fixed HTTPS endpoint,
 * retrying failed requests, and reports the outcome to a listener. Work alternates between the
 * handler's thread and a single-thread executor. MSG_INIT submits run() to the executor, and run()
 * either posts MSG_ATTRIBUTION_RECEIVED or goes through retry(), which posts another delayed
 * MSG_INIT or MSG_FAILURE. Both final messages call stop(true), which shuts the executor down and
 * hands attributionId to the listener. promotionId and retriesLeft are read when run() executes,
 * and with retriesLeft at 0 the first failure is final.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AttributionFetcher implements Handler.Callback, Runnable {

	private static final int RETRY_DELAY_MS = 100;

	private static final int MSG_ATTRIBUTION_RECEIVED = 1;
	private static final int MSG_INIT = 2;
	private static final int MSG_FAILURE = 3;

	private static final String ATTR_SYSTEM_URL = "https://stable.attr.company.example/attr/v1/attributes";
	private static final String JSON_FIELD_ID = "attribution_id";
	private static final String JSON_FIELD_PRODUCT_ID = "promotion_id";
	// The value is inserted already quoted and escaped
	private static final String REQUEST_FORMAT = "{\"%1s\": %1s}";

	public String promotionId;
	public boolean active;

	public ExecutorService executor;
	/**
	 * Decremented by retry() on the executor thread; each unit allows one more attempt 100 ms
	 * after a failure, so 2 means up to three requests in total.
	 */
	public volatile int retriesLeft;
	/**
	 * Set only by a successful run(); otherwise it keeps its previous value, null at first, and
	 * stop(true) passes that value to the listener.
	 */
	private String attributionId = null;

	private Handler handler;
	private Context context;
	private AttributionListener listener;

	public AttributionFetcher(AttributionListener listener, Context appContext) {
		super();
		this.listener = listener;
		this.context = appContext;
		// Bound to the looper of the constructing thread, so handleMessage, stop and the listener
		// callback run on that thread rather than on the executor.
		handler = new Handler(this);
	}

	@Override
	public final boolean handleMessage(Message msg) {
		boolean success = true;

		switch (msg.what) {
			case MSG_ATTRIBUTION_RECEIVED: 	stop(true);              break;
			case MSG_FAILURE:               stop(true);              break;
			case MSG_INIT:
				// Created lazily and dropped by stop(), so a MSG_INIT that arrives after stopping
				// starts a fresh executor.
				if (executor == null) {
					executor = Executors.newSingleThreadExecutor();
				}

				executor.submit(this);
				break;
			default:
				success = false;
				break;
		}

		return success;
	}

	public final void stop(boolean isComplete) {
		if (executor != null) {
			// shutdownNow interrupts a request in flight; stop(false) tears down without calling
			// the listener.
			executor.shutdownNow();
			executor = null;
		}

		active = false;

		if (isComplete) {
			listener.onAttribution(attributionId);
		}
	}

	@Override
	public final void run() {
		HttpURLConnection conn = null;
		// Example: promotionId abc yields {"promotion_id": "abc"}; a null promotionId becomes the
		// string "null" through String.valueOf and is then quoted.
		String request = String.format(REQUEST_FORMAT, JSON_FIELD_PRODUCT_ID,
			JSONObject.quote(String.valueOf(promotionId)));
		OutputStreamWriter out = null;
		
		try {
			conn  =(HttpURLConnection) new URL(ATTR_SYSTEM_URL).openConnection();
			conn.setDoOutput(true);
			// A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the body
			// streams without a preset content length.
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestMethod("POST");
			out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			out.write(request);
			out.flush();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String responseContent = IoUtils.StreamReader.read(conn.getInputStream());
				JSONObject responseJSON = new JSONObject(responseContent);
				// getString throws when the field is missing, which lands in the catch block and
				// retries like any network error.
				attributionId = responseJSON.getString(JSON_FIELD_ID);

				handler.sendEmptyMessage(MSG_ATTRIBUTION_RECEIVED);
			} else {
				retry();
			}
		} catch (Exception e) {
			retry();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.getMessage();
				}
			}
		}
	}

	private void retry() {
		// Runs on the executor thread but only posts messages, so the next attempt is resubmitted
		// from the handler thread after RETRY_DELAY_MS.
		if (retriesLeft > 0) {
			retriesLeft--;
			handler.sendEmptyMessageDelayed(MSG_INIT, RETRY_DELAY_MS);
		} else {
			handler.sendEmptyMessage(MSG_FAILURE);
		}
	}

	public interface AttributionListener {
		void onAttribution(String attributionUid);
	}
}
