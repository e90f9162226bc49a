/*
 * Gets a DNS-hijack verdict in two requests. The dnscheck/urlping entry, resolved through
 * ScanQueryBuilder, returns a ping_url, and a request to that URL returns a verdict string that is
 * mapped to DnsResult.Verdict. Outcomes go into process.resultCode: 0 for success, 100 for an
 * unusable response, 102 for no service or auth failure, 103 when the task finished meanwhile and
 * 104 for network errors. performCheck loops while the RetryPolicy allows, checking the task state
 * under this object's monitor before each network step so a finished task stops promptly.
 */
package app.core;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the dnscheck/urlping service for a verdict on whether DNS resolution is hijacked.
 * 
 */
public final class UrlVerdictChecker {

    private ScanQueryBuilder serviceConfig;
    private LookupStats settings;
    private DnsResult checkResult;

    /**
     * The most recent request, replaced for each of the two calls.
     */
    private HttpPoster2 request;
    /**
     * Counts 5xx statuses within one check, so a repeated server error escalates from 100 to 102.
     */
    private int retryCount = 0;

    /**
     * Constructor.
     * 
     * @param ulServiceConfig Service configuration used to look up the service URLs.
     * @param settings Settings to use.
     * @param checkResult Check result to use.
     */
    public UrlVerdictChecker(ScanQueryBuilder ulServiceConfig, LookupStats settings, DnsResult checkResult) {
        this.serviceConfig = ulServiceConfig;
        this.settings = settings;
        this.checkResult = checkResult;
    }

    /**
     * Runs the URL check to determine whether DNS resolution is hijacked.
     * 
     * @param process The process to check.
     * @return The verdict.
     */
    public final DnsResult.Verdict checkUrl(ProcessScan process) {
        // A null process gets UNKNOWN without any request.
        DnsResult.Verdict verdict = DnsResult.Verdict.UNKNOWN;

        if (process != null) {
            synchronized (this) {
                if (process.state == Task2.TaskState.finished) {
                    // 103 marks a task that was already finished before the check began.
                    process.resultCode = 103;
                    return verdict;
                }
            }

            if (verdict != DnsResult.Verdict.UNKNOWN) {
                return verdict;
            }

            verdict = performCheck(process);
        }
        return verdict;
    }

    private DnsResult.Verdict performCheck(ProcessScan process) {
        boolean retry = false;

        DnsResult.Verdict verdict = DnsResult.Verdict.UNKNOWN;
        // A fresh policy per check, so each check starts with the full retry allowance.
        RetryPolicy policy = new RetryPolicy();
        retry = true;
        retryCount = 0;
        while (retry) {
            // Cleared on each pass so the retry decision below sees only this attempt's outcome.
            process.resultCode = 0;
            synchronized (this) {
                if (process.state == Task2.TaskState.finished) {
                    process.resultCode = 103;
                    return verdict;
                }
            }

            try {
                // execute throws NoServiceException or RequestException when the cached entry has
                // expired; the catches below turn those into 102 and 104.
                String pingServiceUrl = serviceConfig.execute("dnscheck", "urlping");
                StringBuilder buildUrl = new StringBuilder(pingServiceUrl);
                ApiConfigCache.appendMap(buildUrl, serviceConfig.buildParams("dnscheck", "urlping"), true);
                pingServiceUrl = buildUrl.toString();

                synchronized (this) {
                    if (process.state == Task2.TaskState.finished) {
                        process.resultCode = 103;
                        return verdict;
                    }
                }

                URL pingUrl = new URL(pingServiceUrl);
                Map<String, String> headers = serviceConfig.buildHeaders("dnscheck", "urlping");
                String userAgent = XmlConfig.userAgent(ScannerService.getContext());
                // Posts an empty body with a ten-second timeout and the configured headers.
                request = new HttpPoster2(pingUrl, 10000, "text/plain; charset=utf-8", headers, userAgent);
                int rc = request.post("", 0);
                int responseCode = request.responseCode;

                //Parse the response body in order to get the verdict check URL.
                String dnsCheckUrlString = null;
                if (rc == 0) {
                    String body = request.responseBody.toString();

                    JSONObject jsonObj = new JSONObject(body);
                    if (jsonObj.has("ping_url")) {
                        String url = jsonObj.getString("ping_url");
                        StringBuffer urlResolved = new StringBuffer(url);

                        // The same configured params supply the apikey that is appended to the
                        // returned ping_url.
                        headers = serviceConfig.buildParams("dnscheck", "urlping");
                        if (headers.containsKey("apikey")) {
                            urlResolved.append("?").append("apikey").append("=").append(headers.get("apikey"));
                        }

                        dnsCheckUrlString = urlResolved.toString();
                    }
                    else {
                        process.resultCode = 100;
                    }
                }
                else {
                    // A nonzero poster result means the HTTP status decides the result code.
                    process.resultCode = mapStatusCode(responseCode);
                }

                if (!TextUtils.isEmpty(dnsCheckUrlString)) {
                    synchronized (this) {
                        if (process.state == Task2.TaskState.finished) {
                            process.resultCode = 103;
                            return verdict;
                        }
                    }

                    verdict = DnsResult.Verdict.UNKNOWN;
                    URL dnsCheckUrl = new URL(dnsCheckUrlString);
                    headers = new HashMap<String, String>();
                    userAgent = XmlConfig.userAgent(ScannerService.getContext());
                    // The second request carries no configured headers.
                    request = new HttpPoster2(dnsCheckUrl, 10000, "text/plain; charset=utf-8", headers, userAgent);
                    rc = request.post("", 0);
                    responseCode = request.responseCode;

                    if (rc == 0) {
                        String body = request.responseBody.toString();

                        JSONObject jsonObj = new JSONObject(body);
                        if (jsonObj.has("verdict")) {
                            String verdictStr = jsonObj.getString("verdict");
                            if (verdictStr.equalsIgnoreCase("good")) {
                                verdict = DnsResult.Verdict.GOOD;
                            }
                            else if (verdictStr.equalsIgnoreCase("uncertain")) {
                                verdict = DnsResult.Verdict.UNCERTAIN;
                            }
                            else if (verdictStr.equalsIgnoreCase("hijacked")) {
                                verdict = DnsResult.Verdict.HIJACKED;
                            }
                            else {
                                verdict = DnsResult.Verdict.UNKNOWN;
                                // An unrecognised verdict string counts as a bad response, so it
                                // may be retried.
                                process.resultCode = 100;
                            }
                        }
                        else if (jsonObj.has("error_code")) {
                            // The service error code is read but not evaluated further.
                            jsonObj.getInt("error_code");
                            process.resultCode = 100;
                        }
                        else {
                            process.resultCode = 100;
                        }
                    }
                    else {
                        process.resultCode = mapStatusCode(responseCode);
                    }
                }
            }
            catch (NoServiceException e) {
                e.getMessage();
                process.resultCode = 102;
            }
            catch (RequestException e) {
                e.getMessage();
                process.resultCode = 104;
            }
            catch (IOException e) {
                e.getMessage();
                process.resultCode = 104;
            }
            catch (JSONException e) {
                e.getMessage();
                process.resultCode = 100;
            }

            retry = false;
            // Example: a 503 on the first pass gives 100 and a retry. A second 503 gives 102, so
            // the config is released and retryCount is reset before the next pass.
            if (process.resultCode != 0) {
                retry = (policy.remaining > 0) || (policy.delay > 0);

                if (retry) {
                    retry = policy.nextAttempt();
                }

                if ((process.resultCode == 102) && retry) {
                    // Releasing empties the cached config, so the next execute refreshes it from
                    // the token service.
                    serviceConfig.release();
                    this.retryCount = 0;
                }
            }
        }//end while(retry)

        return verdict;
    }
    
    /**
     * Map status code to result code.
     * 
     * @param httpStatusCode The HTTP status code.
     * @return The result code.
     */
    private int mapStatusCode(int httpStatusCode) {
        // Example: 401 gives 102, -1 gives 104, and any other status outside 500–599 gives 100.
        int rc = 100;

        if ((httpStatusCode == 401) || (httpStatusCode == -1)) {
            if (httpStatusCode == -1) {
                rc = 104;
            }
            else {
                rc = 102;
            }
        }
        else if (httpStatusCode >= 500 && httpStatusCode < 600) {
            if (this.retryCount > 0) {
                rc = 102;
            }
            this.retryCount++;
        }

        return rc;
    }

}
