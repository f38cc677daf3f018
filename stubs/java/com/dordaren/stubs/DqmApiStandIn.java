/*
 * Stand-in for the DQM API, for local runs and tests only; it is not the DQM API. A small HTTP server
 * on 127.0.0.1 that stores posted content as assets, runs a few real checkpoints on it with jsoup and
 * marks the offending elements with data-ast-issue on request.
 */
package com.dordaren.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Each request must carry the key as the apiKey query parameter or the x-api-key header, or it
 * gets a 401. A POST to the assets path stores the form's content in memory. With upsert=true and
 * a url already seen, it reuses that asset's id and created time. GET on an asset's status path
 * parses the stored content again and reruns every checkpoint. GET on an asset's errors path with
 * a known checkpoint id returns the page with the offending elements marked. Any other request
 * gets a 404, and a runtime exception gets a 500.
 */
public final class DqmApiStandIn {

    private static final String ASSETS = "/assets/";

    /**
     * A checkpoint: the elements it looks at, which of them fail, and whether the failures can be
     * shown on the page and in the source. Served in this order, which is not sorted by category then name.
     */
    private record Check(String id, String category, int categoryNumber, int number, String name, String description,
                         boolean onPage, Function<Document, Elements> targets, Predicate<Element> fails) {
    }

    private static final List<Check> CHECKS = List.of(
            new Check("link-text", "Accessibility", 1, 2, "Links have discernible text",
                    "Every link needs text, or an image with alternative text, that says where it goes.", true,
                    doc -> doc.select("a"),
                    a -> a.text().isBlank() && a.select("img").stream().allMatch(img -> img.attr("alt").isBlank())),
            new Check("page-title", "Search", 2, 1, "Page has a title",
                    "The page needs a non-empty <title> element.", false,
                    doc -> doc.select("html"),
                    html -> html.ownerDocument().title().isBlank()),
            new Check("image-alt", "Accessibility", 1, 1, "Images have alternative text",
                    "Every image needs a non-empty alt attribute.", true,
                    doc -> doc.select("img"),
                    img -> img.attr("alt").isBlank()));

    private record Asset(String id, String websiteId, String contentType, String content, String created, String modified) {
    }

    private final Gson gson = new Gson();
    private final String apiKey;
    private final Map<String, Asset> assets = new ConcurrentHashMap<>();
    private final Map<String, String> assetIdsByUrl = new ConcurrentHashMap<>();

    private DqmApiStandIn(final String apiKey) {
        this.apiKey = apiKey;
    }

    /** Usage: DqmApiStandIn PORT API_KEY */
    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("DQM API stand-in listening on http://localhost:" + server.getAddress().getPort() + "/dqm-cms/v1");
    }

    /** Starts the stand-in on 127.0.0.1 at the given port (0 takes a free one). */
    public static HttpServer start(final int port, final String apiKey) throws IOException {
        final DqmApiStandIn standIn = new DqmApiStandIn(apiKey);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                standIn.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
        final String key = Optional.ofNullable(query.get("apiKey")).orElse(exchange.getRequestHeaders().getFirst("x-api-key"));
        if (!apiKey.equals(key)) {
            send(exchange, 401, "text/plain", "Invalid API key");
            return;
        }
        final String path = exchange.getRequestURI().getPath();
        final int at = path.lastIndexOf(ASSETS);
        final String[] parts = at < 0 ? new String[] {"?"} : path.substring(at + ASSETS.length()).split("/");
        final String method = exchange.getRequestMethod();
        if ("POST".equals(method) && parts.length == 1 && parts[0].isEmpty()) {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            create(exchange, decodeForm(body));
        } else if ("GET".equals(method) && parts.length == 2 && "status".equals(parts[1]) && assets.containsKey(parts[0])) {
            send(exchange, 200, "application/json", gson.toJson(status(assets.get(parts[0]))));
        } else if ("GET".equals(method) && parts.length == 3 && "errors".equals(parts[1]) && assets.containsKey(parts[0])
                && CHECKS.stream().anyMatch(check -> check.id().equals(parts[2]))) {
            send(exchange, 200, "text/html", highlight(assets.get(parts[0]), parts[2]));
        } else {
            send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    private void create(final HttpExchange exchange, final Map<String, String> form) throws IOException {
        final String content = form.get("content");
        final String websiteId = form.get("websiteId");
        if (content == null || websiteId == null || websiteId.isEmpty()) {
            send(exchange, 400, "text/plain", "content and websiteId are required");
            return;
        }
        final String url = "true".equals(form.get("upsert")) ? form.get("url") : null;
        final String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        final Asset earlier = url == null ? null : assets.get(assetIdsByUrl.getOrDefault(url, ""));
        final Asset asset = new Asset(earlier == null ? UUID.randomUUID().toString() : earlier.id(), websiteId,
                Optional.ofNullable(form.get("contentType")).orElse("text/html"), content,
                earlier == null ? now : earlier.created(), now);
        assets.put(asset.id(), asset);
        if (url != null) {
            assetIdsByUrl.put(url, asset.id());
        }
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", asset.id());
        json.put("websiteId", asset.websiteId());
        json.put("contentType", asset.contentType());
        json.put("created", asset.created());
        json.put("modified", asset.modified());
        json.put("expires", Instant.parse(now).plus(1, ChronoUnit.DAYS).toString());
        send(exchange, 201, "application/json", gson.toJson(json));
    }

    private Map<String, Object> status(final Asset asset) {
        final Document doc = Jsoup.parse(asset.content());
        final List<Map<String, Object>> checkpoints = new ArrayList<>();
        int errors = 0;
        for (final Check check : CHECKS) {
            final boolean failed = !offenders(doc, check).isEmpty();
            errors += failed ? 1 : 0;
            final Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", check.id());
            json.put("name", check.name());
            json.put("category", check.category());
            json.put("categoryNumber", check.categoryNumber());
            json.put("number", check.number());
            json.put("priority", check.onPage());
            json.put("reference", check.categoryNumber() + "." + check.number());
            json.put("description", check.description());
            json.put("failed", failed);
            json.put("canHighlight", Map.of("page", check.onPage(), "source", check.onPage()));
            json.put("created", asset.created());
            json.put("modified", asset.modified());
            checkpoints.add(json);
        }
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("assetId", asset.id());
        json.put("created", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        json.put("totalCheckpoints", CHECKS.size());
        json.put("totalErrors", errors);
        json.put("checkpoints", checkpoints);
        return json;
    }

    /** The stored page with every element that fails the checkpoint marked by data-ast-issue. */
    private String highlight(final Asset asset, final String checkpointId) {
        final Document doc = Jsoup.parse(asset.content());
        for (final Check check : CHECKS) {
            if (check.id().equals(checkpointId) && check.onPage()) {
                offenders(doc, check).forEach(element -> element.attr("data-ast-issue", checkpointId));
            }
        }
        return doc.outerHtml();
    }

    private static List<Element> offenders(final Document doc, final Check check) {
        return check.targets().apply(doc).stream().filter(check.fails()).toList();
    }

    private static Map<String, String> decodeForm(final String encoded) {
        final Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (final String pair : encoded.split("&")) {
                final int eq = pair.indexOf('=');
                final String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
