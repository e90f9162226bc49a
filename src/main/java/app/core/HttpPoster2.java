/*
 * Sends one string as an HTTP POST body to a fixed URL and records the outcome in public fields:
 * response code, lowercase-keyed headers, body text, byte counts, elapsed time and per-kind error
 * counters. post runs the whole exchange on the calling thread, while disconnect can be called
 * from another thread to cancel it. The two share the connection field and the cancelled flag,
 * which are set and read under the instance lock. post returns 0 on success, 102 for 401 or 412,
 * 103 when cancelled, 104 on a timeout or socket error and 100 otherwise.
 */
package app.core;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public final class HttpPoster2 {
	/**
	 * Used for both the connect timeout and the read timeout.
	 */
	private final int timeoutMillis;
	private final URL url;
	public final StringBuilder responseBody;
	public int responseCode;
	public Map<String, List<String>> responseHeaders;
	public boolean timedOut;
	public long bytesReceived;
	public long bytesSent;
	public long elapsedMillis;
	/**
	 * These counters accumulate across calls, because post never resets them.
	 */
	public long algorithmErrors;
	public long timeoutCount;
	public long nullPointerErrors;
	public long keyStoreErrors;
	public long keyManagementErrors;
	public long eofErrors;
	public long otherErrors;
	private String contentType;
	private Map<String, String> requestHeaders = new HashMap<>();
	private final String userAgent;
	/**
	 * Connection of the running request.
	 */
	private HttpURLConnection connection;
	private boolean cancelled;
	private long socketErrors;

	public HttpPoster2(URL url, int timeoutMillis, String contentType, Map<String, String> requestHeaders, String userAgent) {
		this.timeoutMillis = timeoutMillis;
		this.url = url;

		this.responseBody = new StringBuilder();
		this.contentType = contentType;
		this.userAgent = userAgent;

		// A null argument keeps the empty default map.
		if(requestHeaders != null) {
			this.requestHeaders = requestHeaders;
		}

		// -1 means no response code has been read yet; post overwrites it only when a response
		// arrives.
		responseCode = -1;
	}

	/**
	 * @param postDataStr   Data to post
	 * @param connectionTry connection try
	 * @throws IOException Thread interruption observed.
	 * @return 0 on success, otherwise an error code.
	 */
	public final int post(String postDataStr, int connectionTry) throws IOException {
		int result;

		Writer writer = null;
		OutputStreamCounter wos = null;
		InputStreamCounter ris = null;
		BufferedReader reader = null;

		setCancelled(false);
		// The generic failure code stays in place for catch paths that set nothing, such as
		// NullPointerException or a SocketException after cancellation.
		result = 100;
		bytesSent = bytesReceived = 0;
		elapsedMillis = 0;
		timedOut = false;

		try {
			final long startMillis = System.currentTimeMillis();

			synchronized(this) {
				connection = (HttpURLConnection)url.openConnection();
			}
			// Reports 103 if disconnect ran before the connection was configured; the finally
			// block still disconnects it.
			if(isCancelled())
				return (103);

			if("https".equals(url.getProtocol())) {
				((HttpsURLConnection)connection).setSSLSocketFactory(SecureSockets.getFactory());
				((HttpsURLConnection)connection).setHostnameVerifier(new StrictHostnameVerifier());
			}

			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			if(contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			if(!TextUtils.isEmpty(userAgent)) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			if(requestHeaders != null) {
				for(String key: requestHeaders.keySet()) {
					connection.setRequestProperty(key, requestHeaders.get(key));
				}
			}
			// The length is counted in the platform default charset, which is also the charset the
			// OutputStreamWriter below encodes with, so the declared and written byte counts
			// agree.
			connection.setFixedLengthStreamingMode(postDataStr.getBytes().length);

			wos = new OutputStreamCounter(connection.getOutputStream());
			writer = new OutputStreamWriter(wos);
			writer.write(postDataStr);
			writer.flush();
			writer.close();
			writer = null;
			bytesSent = wos.bytesWritten;

			// If the second call also throws, the IOException propagates to the caller unless a
			// catch below handles its subtype.
			try {
				responseCode = connection.getResponseCode(); // may interrupted
			} catch(final IOException ignore) {
				// second attempt
				responseCode = connection.getResponseCode(); // may interrupted
			}

			// copy of getHeaderFields()
			final Map<String, List<String>> realHeaders = connection.getHeaderFields();
			responseHeaders = new HashMap<>(realHeaders.size());

			for(final Map.Entry<String, List<String>> entry: realHeaders.entrySet()) {
				// HttpURLConnection stores the status line under a null key, so it is left out of
				// the copied map.
				if(entry.getKey() != null) {
					responseHeaders.put(entry.getKey().toLowerCase(), entry.getValue());
				}
			}

			// Non-200 responses return before the body is cleared, so responseBody still holds the
			// previous call's content.
			if(responseCode != HttpURLConnection.HTTP_OK) {
				switch(responseCode) {
					case 401:
					case 412: // precondition failed
						result = 102;
						break;
					default:
						result = 100;
				}

				elapsedMillis = Math.max(0, System.currentTimeMillis() - startMillis);
				return (result);
			}

			responseBody.setLength(0);
			ris = new InputStreamCounter(connection.getInputStream());
			reader = new BufferedReader(new InputStreamReader(ris));

			// readLine strips line terminators, so a body of "a\nb" is stored as "ab".
			for(;;) {
				final String line = reader.readLine(); // may interrupted
				if(line == null)
					break;

				responseBody.append(line);
			}
			bytesReceived = ris.bytesRead;
			elapsedMillis = Math.max(0, System.currentTimeMillis() - startMillis);
			result = 0;
		} catch(final SocketTimeoutException ignore) {
			timedOut = true;
			result = 104;
			// SocketTimeoutException is a SocketException subclass, so it must be caught first for
			// timeouts to be counted apart from socketErrors.
			timeoutCount++;
		} catch(final SocketException ignore) {
			if(!isCancelled()) {
				result = 104;
				socketErrors++;
			}
		} catch(final EOFException e) {
			eofErrors++;
			synchronized(this) {
				if(connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
			// Retries once: the first call passes 0, and the retry passes 1, so a second
			// EOFException is rethrown. At or below HONEYCOMB_MR2 the exception is always
			// rethrown.
			if((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) && (connectionTry <= 0)) {
				if(!isCancelled())
					result = post(postDataStr, ++connectionTry);
			} else
				throw (e);
		} catch(final KeyManagementException ignore) {
			result = 100;
			keyManagementErrors++;
		} catch(final KeyStoreException ignore) {
			result = 100;
			keyStoreErrors++;
		} catch(final NoSuchAlgorithmException ignore) {
			result = 100;
			algorithmErrors++;
		} catch(final NullPointerException ignore) {
			// ignored; the current result is returned
		} finally {
			if(writer != null) {
				try {
					writer.close();
				} catch(final IOException ignore) {
				}
			}
			if(ris != null) {
				try {
					ris.close();
				} catch(final IOException ignore) {
				}
			}
			if(reader != null) {
				try {
					reader.close();
				} catch(final IOException ignore) {
				}
			}

			// Clearing the field under the lock means a later disconnect call finds no connection
			// to close.
			synchronized(this) {
				if(connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
		}

		// Cancellation overrides every result, including success.
		return (isCancelled() ? 103 : result);
	}

	/**
	 * Sets the flag before closing, so a SocketException raised in post by the closed connection
	 * is not counted and post reports 103.
	 */
	public final void disconnect() {
		setCancelled(true);

		if(connection != null) {
			try {
				if((Build.VERSION.SDK_INT == Build.VERSION_CODES.O) && ("samsung".equalsIgnoreCase(Build.MANUFACTURER))) {
					; // disconnect is skipped on Samsung devices running API 26
				} else {
					connection.disconnect();
				}
			} catch(final NullPointerException ignore) {
				nullPointerErrors++;
			} catch(final Exception ignore) {
				otherErrors++;
			}
		}
	}

	/**
	 * Synchronized so post and disconnect, on different threads, see each other's writes.
	 */
	private synchronized void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	private synchronized boolean isCancelled() {
		return (cancelled);
	}
}
