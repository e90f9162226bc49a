package app.core;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP POST request. Sends data to specified URL.
 */
public final class HttpPoster {
  /**
   * Used for both the connect timeout and the read timeout: 10 s each.
   */
  private final int timeoutMs = 10000;

  private final URL url;
  private final String contentType;
  private final String userAgent;
  private final Map<String, String> headers = new HashMap<>(3);
  private final SSLSocketFactory sslSocketFactory;

  public boolean timedOut;
  public int responseCode;
  public boolean hasError;
  public long durationMs;
  public StringBuilder responseBody;
  private HttpURLConnection connection;


  /**
   * If security setup fails, the factory is null, and an https URL then throws
   * IllegalArgumentException.
   */
  public HttpPoster(URL url, String contentType, Map<String, String> headers, String userAgent) {
    this(url, contentType, headers, userAgent, createSslSocketFactory());
  }

  private HttpPoster(URL url,
                     String contentType,
                     Map<String, String> headers,
                     String userAgent,
                     SSLSocketFactory sslSocketFactory) {
    if ("https".equals(url.getProtocol()) && sslSocketFactory == null) {
      throw new IllegalArgumentException("SSLSocketFactory is null, but protocol demands it.");
    }

    this.url = url;
    this.contentType = contentType;
    this.userAgent = userAgent;
    if (headers != null) {
      // Headers are copied, so later changes to the caller's map do not affect this request.
      this.headers.putAll(headers);
    }
    this.sslSocketFactory = sslSocketFactory;
  }

  private static SSLSocketFactory createSslSocketFactory() {
    try {
      return SecurityInit.getSocketFactory();
    } catch (GeneralSecurityException e) {
      return null;
    }
  }

  /**
   * Posts the request.
   */
  public int post(final String body, final int protocolErrorRetryCount) throws IOException {
    try {
      HttpURLConnection conn;
      long startTime = System.currentTimeMillis();
      // Assigning the connection under the lock pairs with the locked disconnect in the finally
      // block.
      synchronized (this) {
        URL targetUrl = url;
        conn = (HttpURLConnection) targetUrl.openConnection();

        if ("https".equals(targetUrl.getProtocol())) {
          HttpsURLConnection sconn = (HttpsURLConnection) conn;
          sconn.setSSLSocketFactory(sslSocketFactory);
        }

        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        if (contentType != null) {
          conn.setRequestProperty("Content-Type", contentType);
        }

        // Set User Agent
        if (!TextUtils.isEmpty(userAgent)) {
          conn.setRequestProperty("User-Agent", userAgent);
        }

        // Place additional headers to HTTP request, if any were specified.
        for (String key : headers.keySet()) {
          conn.setRequestProperty(key, headers.get(key));
        }

        connection = conn;
      }

      // The fixed length and the writer both use the platform default charset, so the declared
      // length matches the bytes written. Change both together or neither.
      conn.setFixedLengthStreamingMode(body.getBytes().length);
      OutputStreamWriter writer = null;
      try {
        OutputStream outputStream = conn.getOutputStream();
        writer = new OutputStreamWriter(outputStream);
        writer.write(body);
        writer.flush();
      } finally {
        if (writer != null) {
          try {
            writer.close();
          } catch (IOException e) {
            // ignored
          }
        }
      }
      responseCode = connection.getResponseCode();
      int result;
      switch (responseCode) {
        case 200:
          result = 1;
          break;

        case 401:
        case 412:
          // BAD_AUTHENTICATION
          result = 4;
          break;

        case 400:
        case 403:
        case 500:
        case 503:
        default:
          // Any other status is treated as a server error
          result = 3;
          break;
      }

      if (result == 1) {
        String s = readStream(connection.getInputStream());
        responseBody = new StringBuilder(s);
      }
      durationMs = System.currentTimeMillis() - startTime;
      // A negative duration is clamped to 0, since the wall clock can be moved backwards while the
      // request is running.
      if (durationMs < 0) {
        durationMs = 0;
      }
      return result;
    } catch (NullPointerException e) {
      throw e;
    } catch (SocketTimeoutException e) {
      // Handle timeout
      this.timedOut = true;
      // Only a true timeout sets timedOut; the other socket errors return 5 with the flag left
      // unchanged.
      return 5;
    } catch (SocketException e) {
      // Treat socket exceptions as a timeout.
      return 5;
    } catch (EOFException e) {
      if (Build.VERSION.SDK_INT > 13) {
        // Retry immediately on newer Android versions while retries remain.
        if (protocolErrorRetryCount > 0) {
          // Each retry uses one count, so a count of 2 allows at most three attempts. The current
          // connection is released before the nested call replaces the shared field.
          synchronized (this) {
            if (connection != null) {
              connection.disconnect();
              connection = null;
            }
          }
          return post(body, protocolErrorRetryCount - 1);
        } else {
          throw e;
        }
      } else {
        throw e;
      }
    } finally {
      synchronized (this) {
        if (connection != null) {
          connection.disconnect();
          connection = null;
        }
      }
    }
  }

  /**
   * Read the HTTP response in from an InputStream.
   *
   * @param stream an {@link InputStream} to be read from
   * @return a String of the received response
   * @throws IOException if an error occurs reading from the stream
   */
  private static String readStream(InputStream stream) throws IOException {
    BufferedReader in = null;
    StringBuilder response = new StringBuilder(80);
    try {
      in = new BufferedReader(new InputStreamReader(stream));
      String line;
      while ((line = in.readLine()) != null) {
        // readLine strips the line terminators, so a multi-line body comes back joined with no
        // separators.
        response.append(line);
      }
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // ignored!
        }
      }
    }

    return response.toString();
  }


}
