/*
 * Drives the validation servlet over HTTP, with the Referer header naming the page to validate.
 * The touchui endpoint answers one group with a null componentId, listing each failed checkpoint
 * with its components and their instance counts. /services/dordaren answers one group per
 * component plus one for page-level checkpoints. Further tests cover caching, revalidate, a
 * missing Referer and a wrong API key. They also cover proxy mode through an HTTP client built
 * from a given factory, whose interceptors record or alter the DQM calls.
 */
package com.dordaren.aem.servlet;

import static com.dordaren.aem.AemTestHost.COMPONENTS;
import static com.dordaren.aem.AemTestHost.PAGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordaren.aem.AemTestHost;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DordaRenValidationServletTest {

    private static final String EDITOR_REFERER = "http://localhost:4502/editor.html" + PAGE + ".html";
    private static final String PAGE_REFERER = "http://localhost:4502" + PAGE + ".html";
    private static final String TOUCH_UI = "/services/dordaren/touchui?websiteId=site-a";

    private static AemTestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = AemTestHost.shared();
    }

    /** The single Touch UI group as "checkpoint: component=instances ..." lines. */
    private static List<String> touchUiCheckpoints(final JsonObject answer) {
        // Requires exactly one group with a null componentId. Each checkpoint becomes "id:
        // name=count ..." with the component path prefix stripped, and a JSON null components
        // gives just "id:", as in "page-title:".
        assertEquals(1, answer.getAsJsonArray("errors").size());
        final JsonObject group = answer.getAsJsonArray("errors").get(0).getAsJsonObject();
        assertTrue(group.get("componentId").isJsonNull());
        final List<String> lines = new ArrayList<>();
        for (final JsonElement checkpoint : group.getAsJsonArray("checkpoints")) {
            final StringBuilder line = new StringBuilder(checkpoint.getAsJsonObject().get("id").getAsString() + ":");
            final JsonElement components = checkpoint.getAsJsonObject().get("components");
            for (final JsonElement component : components.isJsonNull() ? List.<JsonElement>of() : components.getAsJsonArray()) {
                line.append(' ').append(component.getAsJsonObject().get("id").getAsString().replace(COMPONENTS, ""))
                        .append('=').append(component.getAsJsonObject().get("instanceCount").getAsInt());
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Classic UI groups: component name (or "page") to its "checkpoint x instances" list. */
    private static Map<String, List<String>> classicUiGroups(final JsonObject answer) {
        // Keeps the answer's group order and keys a null componentId as "page"; each checkpoint
        // becomes "id xN" from its instances count.
        final Map<String, List<String>> groups = new LinkedHashMap<>();
        for (final JsonElement group : answer.getAsJsonArray("errors")) {
            final JsonElement componentId = group.getAsJsonObject().get("componentId");
            final List<String> checkpoints = new ArrayList<>();
            for (final JsonElement checkpoint : group.getAsJsonObject().getAsJsonArray("checkpoints")) {
                checkpoints.add(checkpoint.getAsJsonObject().get("id").getAsString() + " x"
                        + checkpoint.getAsJsonObject().get("instances").getAsInt());
            }
            groups.put(componentId.isJsonNull() ? "page" : componentId.getAsString().replace(COMPONENTS, ""), checkpoints);
        }
        return groups;
    }

    @Test
    void touchUiAnswersOneGroupOfSortedCheckpointsWithTheirComponents() throws Exception {
        // Lines must come sorted by checkpoint id. gallery has two image-alt instances and logo
        // fails both image-alt and link-text, while page-title lists no component.
        assertEquals(List.of("image-alt: gallery=2 logo=1", "link-text: more=1 logo=1", "page-title:"),
                touchUiCheckpoints(host.getJson(TOUCH_UI, EDITOR_REFERER)));
    }

    @Test
    void classicUiAnswersOneGroupPerComponentAndOneForThePage() throws Exception {
        final Map<String, List<String>> groups = classicUiGroups(host.getJson("/services/dordaren", PAGE_REFERER));
        assertEquals(Set.of("gallery", "more", "logo", "page"), groups.keySet());
        assertEquals(List.of("image-alt x2"), groups.get("gallery"));
        assertEquals(List.of("link-text x1"), groups.get("more"));
        // logo fails two checkpoints; they are compared as a set here because their order is
        // checked in its own test.
        assertEquals(Set.of("image-alt x1", "link-text x1"), Set.copyOf(groups.get("logo")));
        assertEquals(List.of("page-title x1"), groups.get("page"));
    }

    @Test
    void theSameRequestAgainAnswersTheCachedValidation() throws Exception {
        // clean.html fails no checkpoint. The pause of more than a second lets a fresh validation
        // get a different validationDate, so an equal date means the first result was answered
        // again.
        final String referer = "http://localhost:4502/editor.html/content/site/clean.html";
        final JsonObject first = host.getJson(TOUCH_UI, referer);
        Thread.sleep(1100);
        assertEquals(first.get("validationDate"), host.getJson(TOUCH_UI, referer).get("validationDate"));
        assertEquals(List.of(), touchUiCheckpoints(first));
    }

    @Test
    void classicUiSortsEachComponentsCheckpointsByCategoryThenName() throws Exception {
        assertEquals(List.of("image-alt x1", "link-text x1"),
                classicUiGroups(host.getJson("/services/dordaren", PAGE_REFERER)).get("logo"));
    }

    @Test
    void revalidateAnswersANewerValidation() throws Exception {
        final String referer = "http://localhost:4502/content/site/clean.html";
        final JsonObject first = host.getJson("/services/dordaren", referer);
        // Same pause as the cache test, so a revalidation that really ran shows a different
        // validationDate.
        Thread.sleep(1100);
        assertNotEquals(first.get("validationDate"), host.getJson("/services/dordaren/revalidate", referer).get("validationDate"));
    }

    @Test
    void missingRefererAnswersBadRequest() throws Exception {
        final HttpResponse<String> response = host.get(TOUCH_UI, null);
        assertEquals(400, response.statusCode());
        // Without a Referer there is no page to validate, so the answer is a 400 with this exact
        // text.
        assertEquals("Missing 'referer' request header", response.body());
    }

    @Test
    void wrongApiKeyAnswersTheDqmStatusAndMessageAsPlainText() throws Exception {
        // The DQM server was started with "test-key", so this key is refused, and the servlet
        // passes DQM's 401 and message on as plain text.
        try (AemTestHost wrongKey = AemTestHost.start("apiKey", "not-the-key")) {
            final HttpResponse<String> response = wrongKey.get(TOUCH_UI, EDITOR_REFERER);
            assertEquals(401, response.statusCode());
            assertEquals("Invalid API key", response.body());
            assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        }
    }

    @Test
    void proxyModeGivesTheSameErrorsThroughTheBuiltHttpClient() throws Exception {
        final List<String> calls = new CopyOnWriteArrayList<>();
        // Records method and URI of each outgoing DQM request; the list is filled on the host's
        // request threads and read on the test thread, hence CopyOnWriteArrayList.
        final HttpRequestInterceptor recorder = (request, context) ->
                calls.add(request.getRequestLine().getMethod() + " " + request.getRequestLine().getUri());
        try (AemTestHost proxied = AemTestHost.start(() -> HttpClientBuilder.create().addInterceptorLast(recorder),
                "proxy.enabled", "true")) {
            // Proxy mode must give the same Touch UI lines as the direct client of the shared
            // host.
            assertEquals(touchUiCheckpoints(host.getJson(TOUCH_UI, EDITOR_REFERER)),
                    touchUiCheckpoints(proxied.getJson(TOUCH_UI, EDITOR_REFERER)));
        }
        // Each pattern must match at least one recorded call: the content POST to assets with the
        // key, a status fetch, and an errors fetch for image-alt and for link-text.
        for (final String call : List.of("POST .*/assets/\\?apiKey=.*", "GET .*/assets/[^/]+/status.*",
                "GET .*/assets/[^/]+/errors/image-alt\\?.*", "GET .*/assets/[^/]+/errors/link-text\\?.*")) {
            assertTrue(calls.stream().anyMatch(made -> made.matches(call)), call + " in " + calls);
        }
    }

    @Test
    void proxyModeAnswersNoComponentsForAHighlightWithoutBody() throws Exception {
        final HttpResponseInterceptor noContent = (response, context) -> {
            // Response interceptors get the request from the context; only errors fetches are
            // altered.
            if (((HttpRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST)).getRequestLine().getUri().contains("/errors/")) {
                // Reading the entity to its end before dropping it releases the connection for
                // reuse.
                EntityUtils.consume(response.getEntity());
                response.setStatusCode(204);
                response.setEntity(null);
            }
        };
        try (AemTestHost proxied = AemTestHost.start(() -> HttpClientBuilder.create().addInterceptorFirst(noContent),
                "proxy.enabled", "true")) {
            // With empty highlight bodies no component can be tied to image-alt or link-text, and
            // both checkpoints drop out, leaving only page-title.
            assertEquals(List.of("page-title:"),
                    touchUiCheckpoints(proxied.getJson(TOUCH_UI, EDITOR_REFERER)));
        }
    }
}
