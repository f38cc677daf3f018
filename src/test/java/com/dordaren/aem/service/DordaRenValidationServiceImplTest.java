/*
 * Calls the validation service directly on two hosts: the shared one, and a second one started
 * with proxy.enabled=true. The posted HTML has an img and, unless a title is added, no title.
 * Untitled it fails image-alt and page-title, and with a title only image-alt. The tests check the
 * highlight URLs of failed checkpoints and that publish run mode refuses activation. They also
 * check that 80 concurrent proxy calls each get the result for their own content, that text
 * outside Latin-1 reaches DQM unchanged, and that HttpWrapper reads a 204 as an empty body.
 */
package com.dordaren.aem.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordaren.aem.AemTestHost;
import com.dordaren.aem.service.model.Checkpoint;
import com.dordaren.aem.service.model.ValidationResults;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.component.ComponentException;

class DordaRenValidationServiceImplTest {

    private static final String URL = "http://localhost:4502/content/site/posted.html";
    private static final String HTML = "<html><body><p>Posted</p><img src=\"/a.png\"></body></html>";

    /**
     * Maps each failed checkpoint id to its page highlight URL as text, so a missing URL becomes
     * the string "null"; Collectors.toMap throws on a repeated id, so this also requires ids to be
     * unique.
     */
    private static Map<String, String> failedHighlightUrls(final ValidationResults results) {
        return results.getFailedCheckpoints().stream().collect(Collectors.toMap(Checkpoint::getId,
                checkpoint -> String.valueOf(checkpoint.getPageHighlightUrl())));
    }

    private static AemTestHost host;
    private static AemTestHost proxied;

    @BeforeAll
    static void start() throws Exception {
        host = AemTestHost.shared();
        // Settings are fixed when a host starts, so proxy mode needs its own host; it is closed in
        // stop, while the shared host runs until the JVM exits.
        proxied = AemTestHost.start("proxy.enabled", "true");
    }

    @AfterAll
    static void stop() {
        proxied.close();
    }

    @Test
    void validatePostedHtmlGivesFailedCheckpointsWithPageHighlightUrls() throws Exception {
        final ValidationResults results = host.aem.validationService.validate(URL, HTML, "site-a");
        final Map<String, String> failed = failedHighlightUrls(results);
        // page-title carries no page highlight URL at all; image-alt points at the errors endpoint
        // of the configured DQM host for this asset, with highlightSource=false and the API key
        // appended.
        assertEquals("null", failed.get("page-title"));
        assertTrue(failed.get("image-alt").endsWith("/dqm-cms/v1/assets/" + results.getAssetId()
                + "/errors/image-alt?highlightSource=false&apiKey=test-key"), failed.get("image-alt"));
        assertEquals(2, failed.size());
        final Map<String, Checkpoint> checkpoints = results.getFailedCheckpoints().stream()
                .collect(Collectors.toMap(Checkpoint::getId, checkpoint -> checkpoint));
        // The source highlight URL is built from the production domain constants, not from the
        // configured localhost host, and asks for highlightSource=true.
        assertEquals(String.format(DordaRenValidationServiceImpl.SOURCE_URI_VALIDATION_DETAILS_DOMAIN,
                DordaRenValidationServiceImpl.PROD_DOMAIN_PREFIX) + "/highlight/issues?assetId=" + results.getAssetId()
                + "&checkpointId=image-alt&highlightSource=true&apiKey=test-key",
                checkpoints.get("image-alt").getSourceHighlightUrl());
        assertNull(checkpoints.get("page-title").getSourceHighlightUrl());
    }

    @Test
    void twoArgumentValidatePostsTheContentForTheConfiguredWebsite() throws Exception {
        final String titled = HTML.replace("<body>", "<head><title>Posted</title></head><body>");
        // With no website argument and a title added, the result still has to come back, and only
        // image-alt fails.
        assertEquals(Set.of("image-alt"), failedHighlightUrls(host.aem.validationService.validate(URL, titled)).keySet());
    }

    @Test
    void publishRunModeRefusesActivation() {
        // Overriding run.modes with publish must make wiring the service throw ComponentException.
        assertThrows(ComponentException.class, () -> AemTestHost.start("run.modes", "publish"));
    }

    @Test
    void concurrentProxyModeValidationsEachGetTheirOwnResults() throws Exception {
        final String titled = HTML.replace("<body>", "<head><title>Posted</title></head><body>");
        final ExecutorService threads = Executors.newFixedThreadPool(8);
        try {
            final List<Future<Set<String>>> answers = new ArrayList<>();
            // Even calls post titled content and odd calls untitled content, each under a distinct
            // URL. A result swapped between threads would show the wrong set: call 4 must see only
            // image-alt, and call 3 both image-alt and page-title.
            for (int i = 0; i < 80; i++) {
                final String content = i % 2 == 0 ? titled : HTML;
                final String url = URL + "?call=" + i;
                answers.add(threads.submit((Callable<Set<String>>) () ->
                        failedHighlightUrls(proxied.aem.validationService.validate(url, content, "site-a")).keySet()));
            }
            for (int i = 0; i < answers.size(); i++) {
                // Futures are read in submission order, so call i is checked against the content
                // it posted.
                assertEquals(i % 2 == 0 ? Set.of("image-alt") : Set.of("image-alt", "page-title"), answers.get(i).get());
            }
        } finally {
            threads.shutdown();
        }
    }

    @Test
    void proxyModePostsTextOutsideLatin1Intact() throws Exception {
        final ValidationResults results = proxied.aem.validationService.validate(URL,
                HTML.replace("Posted", "Grüße, ページ"), "site-a");
        // Fetches the image-alt page highlight, whose body contains the posted markup. The German
        // and Japanese text must therefore survive the proxy mode's POST encoding.
        final String highlighted = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(failedHighlightUrls(results).get("image-alt"))).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(highlighted.contains("<p>Grüße, ページ</p>"), highlighted);
    }

    @Test
    void aResponseWithoutBodyIsReadAsAnEmptyBody() throws Exception {
        final HttpServer noContent = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noContent.createContext("/", exchange -> {
            // A length of -1 sends the 204 with no body at all; HttpWrapper must still report an
            // empty string, not null.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        try {
            // HttpResponse here is the service package's own type with getStatusCode and
            // getResponseBody, which is why the highlight fetch above names
            // java.net.http.HttpResponse in full.
            final HttpResponse response = new HttpWrapper().get("http://localhost:" + noContent.getAddress().getPort() + "/");
            assertEquals(204, response.getStatusCode());
            assertEquals("", response.getResponseBody());
        } finally {
            noContent.stop(0);
        }
    }
}
