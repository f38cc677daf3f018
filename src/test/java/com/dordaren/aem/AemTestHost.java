package com.dordaren.aem;

import com.dordaren.stubs.AemStandIn;
import com.dordaren.stubs.DqmApiStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;

/** The DQM API stand-in and the AEM stand-in, wired as the start wires them, on free ports. */
public final class AemTestHost implements AutoCloseable {

    public static final String PAGE = "/content/site/page";
    public static final String COMPONENTS = PAGE + "/jcr:content/par/";

    public final AemStandIn aem;
    private final HttpServer dqm;
    private final HttpServer http;

    private static AemTestHost shared;

    /** One host with the default settings for the whole test run; the JVM's exit stops it. */
    public static synchronized AemTestHost shared() throws IOException {
        if (shared == null) {
            shared = start();
        }
        return shared;
    }

    private AemTestHost(final AemStandIn aem, final HttpServer dqm, final HttpServer http) {
        this.aem = aem;
        this.dqm = dqm;
        this.http = http;
    }

    public static AemTestHost start(final String... settingOverrides) throws IOException {
        return start(HttpClientBuilder::create, settingOverrides);
    }

    /** Starts both stand-ins with stubs/aem.properties, then the given name/value overrides. */
    public static AemTestHost start(final HttpClientBuilderFactory factory, final String... settingOverrides) throws IOException {
        final HttpServer dqm = DqmApiStandIn.start(0, "test-key");
        try {
            final AemStandIn aem = AemStandIn.wire(settings(dqm, settingOverrides), factory);
            return new AemTestHost(aem, dqm, aem.serve(0));
        } catch (IOException | RuntimeException e) {
            dqm.stop(0);
            throw e;
        }
    }

    /** stubs/aem.properties with the DQM stand-in's address and key, then the given overrides. */
    private static Properties settings(final HttpServer dqm, final String... settingOverrides) throws IOException {
        final Properties settings = AemStandIn.loadSettings("stubs/aem.properties");
        settings.setProperty("host", "http://localhost:" + dqm.getAddress().getPort() + "/dqm-cms/v1");
        settings.setProperty("apiKey", "test-key");
        for (int i = 0; i < settingOverrides.length; i += 2) {
            settings.setProperty(settingOverrides[i], settingOverrides[i + 1]);
        }
        return settings;
    }

    /** A browser's GET on AEM, with the given Referer unless it is null. */
    public HttpResponse<String> get(final String pathAndQuery, final String referer) throws IOException, InterruptedException {
        final HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://localhost:" + http.getAddress().getPort() + pathAndQuery));
        if (referer != null) {
            request.header("Referer", referer);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public JsonObject getJson(final String pathAndQuery, final String referer) throws IOException, InterruptedException {
        return JsonParser.parseString(get(pathAndQuery, referer).body()).getAsJsonObject();
    }

    @Override
    public void close() {
        http.stop(0);
        dqm.stop(0);
    }
}
