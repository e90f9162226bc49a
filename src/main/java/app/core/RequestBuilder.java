/*
 * Joins the registrar address and a path, and turns a parameter map into a UTF-8 url-encoded form
 * POST.
 */
package app.core;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the push registrar's form posts.
 */
public final class RequestBuilder {
    private RequestBuilder() {
    }

    public static String buildUrl(String base, String path) {
        // Adds a slash only when the base lacks one: "base/api" with "subscribe" gives
        // "base/api/subscribe", and so does "base/api/".
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    public static HttpPost createPost(String url, Map<String, String> params) {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // The fields follow the map's iteration order, which a HashMap does not fix.
        for (Map.Entry<String, String> e : params.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        try {
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this line is not expected to be reached.
            throw new RuntimeException(e);
        }
        return post;
    }
}
