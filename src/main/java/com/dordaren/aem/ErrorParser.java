package com.dordaren.aem;

import com.dordaren.aem.service.AEMHttpException;
import com.dordaren.aem.service.HttpResponse;
import com.dordaren.aem.service.HttpWrapper;
import com.dordaren.aem.service.model.Checkpoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains base logic for {@link Parser} implementations
 * <p/>
 */
abstract class ErrorParser<T> implements Parser<T> {

    private static final Logger log = LoggerFactory.getLogger(ErrorParser.class);

    /**
     * Used only when proxy mode is off.
     */
    private final HttpWrapper httpClient = new HttpWrapper();

    /**
     * client to check markup if in proxy mode
     */
    CloseableHttpClient closeableHttpClient;

    /**
     * last response received in proxy mode
     */
    private CloseableHttpResponse closeableHttpResponse;

    /**
     * {@code true} if working in a proxy mode
     */
    boolean proxyEnabled;

    /**
     * Crownpeak DQM API key
     */
    String apiKey;

    /**
     * CSS query to get page content highlights according to configured standard
     */
    private static final String ISSUE_LOCATOR_CSS_QUERY = "[data-ast-issue],[style~=[ ]*border[ ]*:[ ]*2px[ ]+solid[ ]+(red|yellow|fuchsia)]";

    /**
     * Retrieves markup highlights for a given checkpoint and maps invalid components with instance count
     *
     * @param checkpoint to get component highlights for
     * @return associated component id to instance count map
     */
    Map<String, Integer> getComponentsInstanceMap(final Checkpoint checkpoint) throws IOException {
        // In proxy mode, the request goes through the supplied client with the API key header. I/O
        // failures are logged and give an empty map, so the checkpoint gets no components. Closing
        // the response in finally can still throw IOException.
        if (proxyEnabled) {
            try {
                final HttpGet proxyGet = getHttpGet(checkpoint.getPageHighlightUrl());
                log.debug("Fetching markup highlight for failed {}", checkpoint);
                this.closeableHttpResponse = this.closeableHttpClient.execute(proxyGet);
                final HttpResponse httpResponse =
                        buildResponse(closeableHttpResponse, closeableHttpResponse.getEntity() == null ? ""
                                : EntityUtils.toString(closeableHttpResponse.getEntity(), StandardCharsets.UTF_8));
                // Any status of 400 or above counts as a failure; lower codes go on to parsing.
                if (httpResponse.getStatusCode() >= 400) {
                    throw new AEMHttpException(httpResponse.getStatusCode(), httpResponse.getStatusText(), httpResponse.getResponseBody());
                }
                return findAssociatedComponentIds(httpResponse.getResponseBody());
            } catch (final IOException e) {
                log.error("Unable to retrieve failed checkpoint markup for " + checkpoint, e);
            } finally {
                if (closeableHttpResponse != null) {
                    closeableHttpResponse.close();
                }
            }
            return Collections.emptyMap();
        } else {
            // Without proxy mode, any exception, including one from the status check, is logged
            // and yields an empty map.
            try {
                final HttpResponse response = this.httpClient.get(checkpoint.getPageHighlightUrl());
                log.debug("Fetching markup highlight for failed {}", checkpoint);
                HttpWrapper.checkHttpStatus(response);
                return findAssociatedComponentIds(response.getResponseBody());
            } catch (final Exception e) {
                log.error("Unable to retrieve failed checkpoint markup for " + checkpoint, e);
                return Collections.emptyMap();
            }
        }
    }

    /**
     * Build Http Get request for Crownpeak DQM API
     *
     * @param resultsUri Crownpeak DQM URI to fetch
     * @return Http Get request
     */
    private HttpGet getHttpGet(final String resultsUri) {

        final HttpGet proxyGet = new HttpGet(resultsUri);
        proxyGet.setHeader("Accept", "application/json; charset=" + StandardCharsets.UTF_8);
        proxyGet.setHeader("x-api-key", this.apiKey);
        return proxyGet;
    }

    /**
     * Builds and logs resulting HTTP response
     *
     * @param closeableHttpResponse to retrieve status code and reason
     * @param results               response body, read from the response if {@code null}
     * @return HTTP response containing status and body
     * @throws IOException in case of a problem or the connection was aborted
     */
    private HttpResponse buildResponse(final CloseableHttpResponse closeableHttpResponse, final String results) throws IOException {
        final HttpResponse httpResponse =
                new HttpResponse(
                        closeableHttpResponse.getStatusLine().getStatusCode(),
                        closeableHttpResponse.getStatusLine().getReasonPhrase(),
                        results != null ? results : EntityUtils.toString(closeableHttpResponse.getEntity(), StandardCharsets.UTF_8)
                );
        log.trace(httpResponse.toString());
        return httpResponse;
    }

    /**
     * Parse HTML body and identify invalid components
     *
     * @param responseBody HTML body to check
     * @return associated component id to instance count map
     */
    protected Map<String, Integer> findAssociatedComponentIds(final String responseBody) {
        log.debug("Parsing highlight markup");
        final Document doc = Jsoup.parse(responseBody);
        final Map<String, Integer> componentIdInstanceMap = new LinkedHashMap<String, Integer>();
        // Matches elements with a data-ast-issue attribute, or with an inline style whose value
        // matches the border pattern, such as style="border: 2px solid red".
        final Elements issueNodes = doc.select(ISSUE_LOCATOR_CSS_QUERY);
        for (final Element issueNode : issueNodes) {
            // Counts per nearest wrapper in first-seen order. For example, two issues under
            // /content/a/x and one under /content/a/y give {x=2, y=1}. Issues with no wrapping
            // component are logged and dropped.
            final Element parentalComponent = findParentalComponent(issueNode);
            if (parentalComponent != null) {
                final String componentId = getDataAsId(parentalComponent);
                Integer count = componentIdInstanceMap.get(componentId);
                count = count == null ? 1 : count + 1;
                componentIdInstanceMap.put(componentId, count);
            } else {
                log.warn("Unable to locate parental component for " + issueNode.toString());
            }
        }
        return componentIdInstanceMap;
    }

    /**
     * @param element to extract attr from
     * @return {@code data-as-id} attribute of the given node
     */
    private String getDataAsId(final Element element) {
        return element.attributes().get(ComponentDecoratorFilter.CUSTOM_AS_ATT);
    }

    /**
     * Traverses up the parent chain to find the first element with {@code data-as-id} attribute
     *
     * @param issueNode to check parents for
     * @return first parent element
     */
    private Element findParentalComponent(final Element issueNode) {
        // The search starts at the parent, so an issue node that itself carries data-as-id is not
        // counted as its own component. It returns null after passing the root.
        Element parent = issueNode.parent();
        while (parent != null) {
            if (parent.hasAttr(ComponentDecoratorFilter.CUSTOM_AS_ATT)) {
                break;
            }
            parent = parent.parent();
        }
        return parent;
    }

    /**
     * Http wrapper that can be mocked.
     *
     * @return Http client wrapper
     */
    protected HttpWrapper getHttpClient() {
        return httpClient;
    }

}
