/*
 * Posts a JSON request for a set of named service APIs and their versions to one endpoint and
 * returns the HTTP status, with the parsed JSON body on success. requestServices builds the body,
 * refreshes a blank bearer token up front, then loops over postRequest, refreshing once per 401
 * and waiting out 429 responses through shouldRetry, which reads and clears the Retry-After
 * seconds that postRequest stores. Without an auth provider the body carries the simple username
 * and password fields instead of a bearer header. RuleChecker is a separate synchronized list of
 * ConditionChecker rules that accepts a keyword when any rule accepts it.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.base.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

class ServiceInfoRequester(doormanUrl: String, auth: AuthProvider?, connectionFactory: TlsConnectionFactory, userAgent: String, retryFactory: R.aux, simpleUsername: String, simplePassword: String) {
    private val doormanUrl: String
    private val auth: AuthProvider?
    private val connectionFactory: TlsConnectionFactory
    private val userAgent: String
    private val retryFactory: R.aux
    private val simpleUsername: String
    private val simplePassword: String
    /**
     * Seconds from the last Retry-After header; set only by postRequest on a 429 and cleared by
     * every shouldRetry call.
     */
    private var retryAfterSeconds: Int = 0

    init {
        this.doormanUrl = doormanUrl
        this.auth = auth
        this.connectionFactory = connectionFactory
        this.userAgent = userAgent
        this.retryFactory = retryFactory
        this.simpleUsername = simpleUsername
        this.simplePassword = simplePassword
    }

    /**
     * Returns 200 with JSON on success, the refresh status when an up-front token refresh fails,
     * 400 on an IOException such as an invalid endpoint address, or the last non-200 status once
     * retrying stops.
     */
    fun requestServices(services: HashMap<String, Int>): ServiceInfoRequester.ServiceInformationResult {
        val requestApis: JSONObject
        requestApis = JSONObject()
        // Each entry becomes apiName mapped to a version object, e.g. "scan" with 2 yields
        // request_apis {"scan": {"version": 2}}.
        for ((apiName, version) in services) {
            requestApis.put(apiName, JSONObject().put("version", version))
        }
        val jsonObject: JSONObject
        jsonObject = JSONObject()
        jsonObject.put("request_apis", requestApis)
        // Starts as 200 so the request goes ahead when no token refresh is needed.
        var response: ServiceInfoRequester.ServiceInformationResult = ServiceInfoRequester.ServiceInformationResult(200, null)
        // A missing or blank token is refreshed before the first post; a non-200 refresh result is
        // returned as is without posting.
        if (auth != null && auth.accessToken.isNullOrBlank()) {
            response = ServiceInfoRequester.ServiceInformationResult(auth.refreshToken(), null)
        }

        if (response.httpResult == 200) {
            val retry: R.if_
            retry = R.if_()
            try {
                while (true) {
                    response = postRequest(jsonObject)
                    // One 401 triggers a token refresh and an immediate second post; a failed
                    // refresh ends the loop and returns the 401.
                    if (response.httpResult == 401 && auth != null) {
                        val error = this.auth.refreshToken()
                        if (error != 200) {
                            break
                        }
                        response = postRequest(jsonObject)
                    }
                    // Because && binds tighter than ||, the loop ends on 200, or when shouldRetry
                    // and retry.ॱ() both return false; shouldRetry runs first, so a 429 with
                    // Retry-After 3 sleeps 3000 ms and posts again without consulting retry.ॱ().
                    if (!(response.httpResult != 200) || !this.shouldRetry(response.httpResult) && !retry.ॱ())
                        break

                }
            } catch (ex: IOException) {
                return ServiceInfoRequester.ServiceInformationResult(400, null)
            }

        }

        return response
    }

    @Throws(MalformedURLException::class)
    private fun postRequest(requestContent: JSONObject): ServiceInfoRequester.ServiceInformationResult {
        val url: URL
        // Built outside the try, so a malformed address propagates as MalformedURLException
        // instead of becoming a 400 result here.
        url = URL(doormanUrl)
        var connection: HttpURLConnection? = null
        var out: OutputStreamWriter? = null
        var result: ServiceInfoRequester.ServiceInformationResult
        try {
            connection = connectionFactory.openConnection(url, userAgent)
            if (auth != null) {
                connection.setRequestProperty("Authorization", "Bearer " + auth.accessToken)
            } else {
                // These keys are put into the caller's JSONObject, so repeated posts overwrite the
                // same entries rather than adding new ones.
                requestContent.put("auth_type", "simple")
                val credentials: JSONObject
                credentials = JSONObject()
                credentials.put("username", simpleUsername)
                credentials.put("password_sha1", simplePassword)
                requestContent.put("credentials", credentials)
            }

            connection.setRequestProperty("Content-Type", "application/json")
            connection.requestMethod = "POST"
            connection.doOutput = true
            out = OutputStreamWriter(connection.outputStream, "UTF-8")
            out.write(requestContent.toString())
            out.flush()
            val responseCode = connection.responseCode
            result = ServiceInfoRequester.ServiceInformationResult(responseCode, null)
            if (result.httpResult == 200) {
                // Only a 200 body is parsed; a body that is not valid JSON falls to the catch,
                // where the 200 code is not kept, so the result is 400.
                val jsonResult = IoUtils.StreamReader.read(connection.inputStream)
                result.jsonObject = JSONObject(jsonResult)
            } else if (result.httpResult == 429) {
                val retryAfter = connection.getHeaderField("Retry-After")
                if (!TextUtils.isEmpty(retryAfter)) {
                    // A non-numeric value, such as an HTTP date, throws here and the catch returns
                    // 429 with no new wait stored.
                    retryAfterSeconds = Integer.valueOf(retryAfter)
                }
            } else if (result.httpResult >= 400) {
                // Drain the error stream.
                IoUtils.StreamReader.read(connection.errorStream)
            }
        } catch (ignore: Exception) {
            // Any failure becomes 400 unless the connection can still report its own non-200
            // response code.
            result = ServiceInfoRequester.ServiceInformationResult(400, null)
            if (connection != null) {
                try {
                    val code = connection.responseCode
                    if (code != 200) {
                        result = ServiceInfoRequester.ServiceInformationResult(code, null)
                    }
                } catch (ignore2: Exception) {
                    // leave the result to code 400.
                }

            }
        } finally {
            // The connection is released and the writer closed on every path; a failure while
            // closing the writer is ignored.
            connection?.disconnect()
            if (out != null) {
                try {
                    out.close()
                } catch (ignore: IOException) {
                }

            }
        }

        return result
    }

    /**
     * Only a 429 with a positive stored wait returns true, after sleeping that many seconds; every
     * path clears the wait so it applies to one retry only, and an interrupt restores the thread's
     * interrupt flag and stops retrying.
     */
    private fun shouldRetry(httpResult: Int): Boolean {
        if (httpResult == 429) {
            if (retryAfterSeconds > 0) {
                try {
                    Thread.sleep((retryAfterSeconds * 1000).toLong())
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    retryAfterSeconds = 0
                    return false
                }

                retryAfterSeconds = 0
                return true
            }
        }
        retryAfterSeconds = 0
        return false
    }

    /** Wrapper class for the response information. */
    data class ServiceInformationResult(internal var httpResult: Int, var jsonObject: JSONObject? = null)

    /**
     * Holds an ordered list of ConditionChecker rules; all three methods are synchronized on the
     * instance, so rule changes and checks do not interleave.
     */
    class RuleChecker(c: Context) {
        private var context: Context? = null
        private var rules: LinkedList<ConditionChecker>? = null

        init {
            this.context = c
            this.rules = LinkedList<ConditionChecker>()
        }

        @Synchronized
        fun isAllowed(keyword: String?): Boolean {
            // Null or empty keywords are rejected before any rule runs.
            if (keyword == null || keyword.length == 0) {
                return false
            }

            if (this.rules == null || this.rules!!.isEmpty()) {
                return false
            }

            // Rules run in insertion order and the first one accepting the keyword ends the scan;
            // if none accepts, the result is false.
            for (checker in this.rules!!) {
                if (checker != null && checker.check(context, keyword)) {
                    return true
                }
            }
            return false
        }

        @Synchronized
        fun addRule(rule: ConditionChecker?): Boolean {
            // Null rules and duplicates, judged by equals through contains, are refused with
            // false.
            if (rule == null || this.rules == null || this.rules!!.contains(rule)) {
                return false
            }
            return this.rules!!.add(rule)
        }

        @Synchronized
        fun removeRule(rule: ConditionChecker?): Boolean {
            if (rule == null || this.rules == null) {
                return false
            }
            // True only if the rule was in the list; addRule keeps entries distinct, so at most
            // one entry matches.
            return this.rules!!.remove(rule)
        }
    }
}
