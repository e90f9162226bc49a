/*
 * Base for the backend that verifies purchases and supplies SKU lists, plus a shared
 * JSON-over-HTTPS request helper. createServer picks a concrete subclass by type code, and
 * subclasses implement signature checking and SKU listing. request wraps doRequest with retries,
 * and doRequest turns every network, parsing and security problem into a BillingException with a
 * numeric code. doRequest builds the URL from baseUrl, appId and the operation name, sends the
 * optional JSON body and parses the reply.
 */
package app.core;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseServer {

	protected Map<String, Map<String, String>> sessionCache = null;

	private String baseUrl = null;

    private String appId = null;

    protected String oneIdToken = null;

    protected String uuid = null;

	/**
	 * Overwritten from the fragment's enablellog argument after creation.
	 */
	boolean logEnabled =  true;

	protected PurchaseServer(String urlStem, String appID, String oneIdToken, String uuid) {
		baseUrl = urlStem;
		appId = appID;
		this.oneIdToken = oneIdToken;
		this.uuid = uuid;
	}

    /**
     * Type 2 builds a StoreProductFetcher from all values, type 1 a LegacyServer from the URL
     * alone, and any other type throws.
     */
    public static PurchaseServer createServer(String server, int type, String appid, String oneIDToken, String uuid) {
        switch(type) {
        case 2: return new StoreProductFetcher(server, appid, oneIDToken, uuid);
        case 1: return new LegacyServer(server);
        }
        throw new RuntimeException("Purchase server type is not known: " + type);
    }

	protected abstract boolean verifySignature(String signedData, String signature, String orderHash);

	protected abstract List<String> getSkuList() throws BillingException;

	/**
	 * Makes up to ten attempts and retries only -2005, the network-failure code, pausing 5 seconds
	 * between tries, so a dead connection costs nine pauses (45 s) plus timeouts before the last
	 * exception is thrown; other codes propagate at once.
	 */
	protected final JSONObject request(String what, JSONObject msg, String signedhash) throws BillingException {
		BillingException lastException = null;
		for (int i = 0; i < 10; i++) {
			try {
				// The third argument becomes doRequest's uuid query value, which is accepted only
				// for product requests.
				return doRequest(what, msg, signedhash);
			} catch (BillingException ex) {
				lastException = ex;
				if (ex.result.code != -2005)
					throw ex;
				if (i==9)
					break;
				// Retry network failures after a pause.
				 try {Thread.sleep(5000);} catch (InterruptedException ex2) {};
			}
		} 
		// Reached only after the tenth -2005 failure.
		throw lastException;
	}

	@SuppressLint({ "TrulyRandom", "DefaultLocale" })
	private JSONObject doRequest(String what, JSONObject msg, String uuid) throws BillingException {
		URL url;
        HttpURLConnection con = null;
		final boolean usingSsl = true;
		int responseCode = -1;
		OutputStream out = null;
		InputStream in = null;
		try {
		    String front = "";
		    // A non-null uuid on any operation other than product fails the assertion.
		    if (uuid != null) {
		    	// The uuid is only appended to product requests.
		    	if (!what.equals("product"))
		    		Assert.assertFalse(true);
				front = front.concat("?uuid=").concat(uuid);
		    }
		    final String tail = front;
            // E.g. base B, app A, operation product and uuid U give B/A/product/?uuid=U; without a
            // uuid the URL ends in product/.
            url = new URL(String.format("%s/%s/%s/%s", baseUrl, appId, what, tail));
			con = (HttpURLConnection) url.openConnection();
            final SecurityInit socketFactory = SecurityInit.createSocketFactory();
			// usingSsl is fixed true, so the base URL must open an HTTPS connection for this cast
			// to succeed.
			if (usingSsl) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection)con;
				httpsConnection.setSSLSocketFactory(socketFactory);
			}

			final String protocol = url.getProtocol().toLowerCase();
			final boolean allowUntrustedHosts = false;
			
			if (protocol.equals("https") && allowUntrustedHosts) {
	        } else {
	        	// HTTP or trusted HTTPS.
	        }

            // setDoOutput lets HttpURLConnection send the body, which by default makes the request
            // a POST; without msg it stays a GET.
            if (msg != null)
                con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setConnectTimeout(60 * 1000);
            con.setReadTimeout(60 * 1000);

            if (msg != null) {
                out = con.getOutputStream();
				out.write(msg.toString().getBytes("UTF-8"));
            }

            responseCode = con.getResponseCode();
            // getResponseCode gives -1 for an invalid response, which is classed as a network
            // failure so request retries it.
            if (responseCode == -1) 
    			throw new BillingException(-2005, "no valid response code, connection break or froyo keepalive bug");
			in = (responseCode == HttpURLConnection.HTTP_OK) ? con.getInputStream() : con.getErrorStream();
			final StringBuilder response = new StringBuilder();
			final BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String output;
            while ((output = br.readLine()) != null) {
    			response.append(output);              
                // Reading ends at end of stream or as soon as the reader reports nothing ready.
                if (!br.ready()) break;
            }
			output = response.toString();
            
            // Any non-200 status becomes -2001 carrying the body text.
            if (responseCode != HttpURLConnection.HTTP_OK)
            	throw new BillingException(-2001, output);

            return new JSONObject(output);
        } catch (final MalformedURLException ex) {
			throw new BillingException(-2006, ex.toString());
		} catch (final IOException ex) {
			throw new BillingException(-2005, ex.toString());
		}  catch (final JSONException ex) {
			throw new BillingException(-2002, ex.toString());
		} catch (final NoSuchAlgorithmException ex) {
			throw new BillingException(-2006, ex.toString());
		} catch (final KeyManagementException ex) {
			throw new BillingException(-2006, ex.toString());
		} catch (final CertificateException ex) {
			throw new BillingException(-2006, ex.toString());
		} catch (final KeyStoreException ex) {
			throw new BillingException(-2006, ex.toString());
		} finally {
            // Streams and connection are released on every path, including the retried failures.
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (con != null) {
                con.disconnect();
            }
        }
    }
}
