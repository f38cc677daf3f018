/*
 * Sends GET and form-encoded POST requests through one shared commons-httpclient client and
 * returns the status code, status text and body as an HttpResponse. Both request paths work out an
 * API key and pass it to send, which puts it in the x-api-key header and retries a 403 reply a few
 * times with a short pause. The static helpers build parameters and turn a status of 400 or above
 * into an AEMHttpException.
 */
package com.dordaren.aem.service;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpWrapper {
    private static final Logger log = LoggerFactory.getLogger(HttpWrapper.class);

    /**
     * Counts retries, not attempts: with 5, a request that keeps getting 403 is executed six
     * times, and the last 403 is returned to the caller.
     */
    private static final int MAX_RETRIES_ON_FORBIDDEN = 5;

    public static final String X_API_KEY = "x-api-key";
    private static final String UTF_8 = Charsets.UTF_8.name();
    private static final int AUTH_FAILURE = 403;
    private static final int THREE_HUNDRED_MILLISECONDS = 300;


    public static final int STATUS_400 = 400;

    private HttpClient httpClient;

    /**
     * The multi-threaded connection manager lets one instance serve concurrent callers, and
     * ignoring cookies keeps each request free of state left by earlier ones.
     */
    public HttpWrapper() {
        HttpClientParams clientParams = new HttpClientParams();
        clientParams.setConnectionManagerClass(MultiThreadedHttpConnectionManager.class);
        clientParams.setContentCharset(UTF_8);
        clientParams.setHttpElementCharset(UTF_8);
        clientParams.setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
        httpClient = new HttpClient(clientParams);
    }

    /**
     * apiKeyParam must not be null, because its value becomes the x-api-key header. It goes into
     * the query string only when the URL has no query of its own, and the remaining pairs form the
     * url-encoded body.
     */
    public HttpResponse post(String url, NameValuePair apiKeyParam, NameValuePair... requestBody) throws IOException {
		final PostMethod request = new PostMethod(url);
		request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + UTF_8);
		request.addRequestHeader("Accept", "application/json; charset=" + UTF_8);
        setQueryString(request, apiKeyParam);
        request.setRequestBody(requestBody);

		return send(request, apiKeyParam.getValue());
	}

    public HttpResponse get(String url) throws IOException {
        return get(url, (NameValuePair[]) null);
    }

    public HttpResponse get(String url, NameValuePair... params) throws IOException {
        final GetMethod request = new GetMethod(url);
        request.addRequestHeader("Accept", "application/json; charset=" + UTF_8);
        // A query already in the URL is kept and params are then not added to it; a null params
        // array leaves only that query.
        setQueryString(request, params);

        // Params are searched before the query, so an apiKey pair in params supplies the header
        // even when that pair was not sent in the query.
        String apiKey = discoverApiKey(request, params);

        return send(request, apiKey);
    }

    protected String discoverApiKey(GetMethod request, NameValuePair[] params) {
        String apiKey = getApiKeyFrom(params);
        return apiKey == null ? getAPiKeyFrom(request.getQueryString()) : apiKey;
    }

    private String getApiKeyFrom(NameValuePair[] params) {
        if(params != null) {
            for (NameValuePair pair : params) {
                if(checkPairNotNullAndKeyHasValue(pair)) return pair.getValue();
            }
        }
        return null;
    }

    private boolean checkPairNotNullAndKeyHasValue(NameValuePair pair) {
        return pair != null && pair.getName() != null && pair.getName().equals("apiKey");
    }

    /**
     * Decodes each name=value pair of the raw query and returns the first value whose name is
     * apiKey; a pair with no value, such as a bare "apiKey" or "apiKey=", splits into one part and
     * is skipped. For "a=1&apiKey=k%2B1" it returns "k+1".
     */
    private String getAPiKeyFrom(String queryString) {
        if (queryString == null)
            return null;
        for (String pair : queryString.split("&")) {
            String[] keyValue = pair.split("=");
            if (keyValue.length <= 1)
                continue;
            try {
                if (URLDecoder.decode(keyValue[0], UTF_8).equals("apiKey"))
                    return URLDecoder.decode(keyValue[1], UTF_8);
            } catch (UnsupportedEncodingException e) {
                // A pair that fails to decode is logged and skipped, and the search goes on with
                // the next pair.
                log.error("Problem decoding keyValue pairs of query params: ", e.getMessage());
            }
        }
        return null;
    }

    protected HttpResponse send(HttpMethodBase method, String apiKey) throws IOException {
        if (apiKey != null) {
            method.addRequestHeader(X_API_KEY, apiKey);
        }

        log.trace("ReqHeaders: " + Arrays.toString(method.getRequestHeaders()));

        int counter = 0;
        // The return inside try is evaluated before finally runs, so buildResponse reads the body
        // while the connection is still held; releasing it after every attempt lets the same
        // method run again on retry.
        while(true) {
            try {
                int statusCode = httpClient.executeMethod(method);
                // counter is incremented only on a 403, so any other status, including other
                // errors, returns at once without a retry.
                if (statusCode == AUTH_FAILURE && counter++ < MAX_RETRIES_ON_FORBIDDEN) {
                    log.warn("{} failed - retry attempt {}", method, counter);
                    sleep(THREE_HUNDRED_MILLISECONDS);
                } else {
                    return buildResponse(method);
                }
            } finally {
                method.releaseConnection();
            }
        }
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller to see.
            Thread.currentThread().interrupt();
        }
    }

    private HttpResponse buildResponse(HttpMethodBase response) throws IOException {
        // A response without a body, such as 204, has no stream and is read as "".
        final InputStream body = response.getResponseBodyAsStream();
        return new HttpResponse(
                    response.getStatusCode(),
                    response.getStatusText(),
                    body == null ? "" : IOUtils.toString(body, response.getResponseCharSet()));
    }

    private void setQueryString(HttpMethod request, NameValuePair... queryParams) {
        String queryString = request.getQueryString();

        if(queryString != null) {
            request.setQueryString(queryString);
        } else if(queryParams != null) {
            request.setQueryString(queryParams);
        }
    }

    public static void checkHttpStatus(HttpResponse response) throws AEMHttpException {
        // Statuses of 400 and above, client and server errors alike, throw with the body attached;
        // 3xx and lower pass.
        if(response.getStatusCode() >= STATUS_400) throw new AEMHttpException(response.getStatusCode(), response.getStatusText(), response.getResponseBody());
    }

    public static NameValuePair httpParam(String name, String value) {
        return new NameValuePair(name, value);
    }
}
