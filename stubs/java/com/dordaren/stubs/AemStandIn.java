/*
 * Stand-in for AEM 6.5, the host that loads this bundle; for local runs and tests only. It creates the
 * bundle's six components, binds their references and activates them with the settings as the OSGi
 * runtime would, routes HTTP requests on localhost to the servlets and renders content pages through
 * the component filter (see AemHostServices). It is not AEM.
 */
package com.dordaren.stubs;

import com.dordaren.aem.ComponentDecoratorFilter;
import com.dordaren.aem.loader.ValidationResultsCache;
import com.dordaren.aem.service.ContentConfigurationService;
import com.dordaren.aem.service.DordaRenValidationServiceImpl;
import com.dordaren.aem.servlet.DordaRenLayerServlet;
import com.dordaren.aem.servlet.DordaRenValidationServlet;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Servlet;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.osgi.services.ProxyConfiguration;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.apache.sling.settings.SlingSettingsService;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.osgi.service.component.ComponentContext;
import org.slf4j.LoggerFactory;

/**
 * main reads the settings file and calls wire, which builds each component, binds its references
 * by calling bind methods found by name through reflection, and activates the content
 * configuration service, validation service, cache and filter in dependency order. The two
 * servlets are bound but not activated. serve then turns each localhost exchange into a mock Sling
 * request and sends it to the servlet registered for its resource path, or else to the page
 * renderer. An exception becomes a 500 carrying the exception text, and the status, content type
 * and body are copied back to the exchange.
 */
public final class AemStandIn {

    static {
        // AEM logs the bundle at INFO; the uber-jar's logback would otherwise log everything at DEBUG.
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
    }

    private final ResourceResolver resourceResolver;
    public final DordaRenValidationServiceImpl validationService;
    private final AemHostServices.PageRenderer pageRenderer;
    private final Map<String, Servlet> servletsByPath = new HashMap<>();

    private AemStandIn(final ResourceResolver resourceResolver, final DordaRenValidationServiceImpl validationService,
                       final AemHostServices.PageRenderer pageRenderer) {
        this.resourceResolver = resourceResolver;
        this.validationService = validationService;
        this.pageRenderer = pageRenderer;
    }

    /** Usage: AemStandIn [settings file], by default stubs/aem.properties. */
    public static void main(final String[] args) throws IOException {
        final Properties settings = loadSettings(args.length > 0 ? args[0] : "stubs/aem.properties");
        final AemStandIn aem;
        try {
            aem = wire(settings, HttpClientBuilder::create);
        } catch (RuntimeException e) {
            System.err.println("A component failed to activate, so AEM stand-in stops: " + e);
            System.exit(1);
            return;
        }
        final HttpServer server = aem.serve(Integer.parseInt(settings.getProperty("http.port")));
        System.out.println("AEM stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    public static Properties loadSettings(final String file) throws IOException {
        final Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        return settings;
    }

    /**
     * Creates the components, binds their references through their bind methods and activates them
     * with the settings, in dependency order. An activation that throws is passed on.
     */
    public static AemStandIn wire(final Properties settings, final HttpClientBuilderFactory httpClientBuilderFactory) throws IOException {
        final Map<String, Object> properties = new LinkedHashMap<>();
        settings.forEach((key, value) -> properties.put((String) key, value));
        final ResourceResolver resolver = AemHostServices.loadContent("stubs/content.json");
        final SlingSettingsService slingSettings = AemHostServices.slingSettings(List.of(settings.getProperty("run.modes").split(",")));
        final ProxyConfiguration proxyConfiguration = AemHostServices.proxyConfiguration(Boolean.parseBoolean(settings.getProperty("proxy.enabled")));
        final AemHostServices.PageRenderer pageRenderer = new AemHostServices.PageRenderer();

        final ContentConfigurationService configuration = new ContentConfigurationService();
        configuration.activate(context(properties));

        final DordaRenValidationServiceImpl validationService = new DordaRenValidationServiceImpl();
        bind(validationService, "bindSlingSettings", slingSettings);
        bind(validationService, "bindHttpClientBuilderFactory", httpClientBuilderFactory);
        bind(validationService, "bindProxyConfiguration", proxyConfiguration);
        validationService.activate(context(properties));

        final ValidationResultsCache cache = new ValidationResultsCache();
        bind(cache, "bindValidationService", validationService);
        bind(cache, "bindHttpClientBuilderFactory", httpClientBuilderFactory);
        bind(cache, "bindProxyConfiguration", proxyConfiguration);
        cache.activate(context(properties));

        final DordaRenValidationServlet validationServlet = new DordaRenValidationServlet();
        bind(validationServlet, "bindRequestResponseFactory", AemHostServices.requestResponseFactory(resolver));
        bind(validationServlet, "bindRequestProcessor", pageRenderer);
        bind(validationServlet, "bindValidationService", validationService);
        bind(validationServlet, "bindCache", cache);

        final DordaRenLayerServlet layerServlet = new DordaRenLayerServlet();
        bind(layerServlet, "bindContentConfigurationService", configuration);

        final ComponentDecoratorFilter filter = new ComponentDecoratorFilter();
        bind(filter, "bindContentConfigurationService", configuration);
        filter.activate(context(properties));
        pageRenderer.componentFilter = filter;

        final AemStandIn aem = new AemStandIn(resolver, validationService, pageRenderer);
        for (final String path : List.of("/services/dordaren", "/services/dordaren/revalidate", "/services/dordaren/touchui")) {
            aem.servletsByPath.put(path, validationServlet);
        }
        aem.servletsByPath.put("/services/dordaren/layer", layerServlet);
        return aem;
    }

    private static ComponentContext context(final Map<String, Object> properties) {
        return MockOsgi.newComponentContext(properties);
    }

    /** Calls the component's bind method by name, as the OSGi runtime does. */
    private static void bind(final Object component, final String bindMethod, final Object service) {
        for (final Method method : component.getClass().getDeclaredMethods()) {
            if (method.getName().equals(bindMethod)) {
                try {
                    method.setAccessible(true);
                    method.invoke(component, service);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(bindMethod, e);
                }
            }
        }
        throw new IllegalStateException("No " + bindMethod + " on " + component.getClass());
    }

    /** Answers HTTP on 127.0.0.1 at the given port (0 takes a free one). */
    public HttpServer serve(final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resourceResolver);
        final MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        final String path = exchange.getRequestURI().getPath();
        request.setMethod(exchange.getRequestMethod());
        AemHostServices.setPathInfo((MockRequestPathInfo) request.getRequestPathInfo(), path);
        // A path with no resource sets a null resource on the request, unlike Sling, which gives
        // the request a non-existing resource from ResourceResolver.resolve rather than null.
        request.setResource(resourceResolver.getResource(request.getRequestPathInfo().getResourcePath()));
        if (exchange.getRequestURI().getRawQuery() != null) {
            request.setQueryString(exchange.getRequestURI().getRawQuery());
        }
        exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> request.addHeader(name, value)));
        try {
            final Servlet servlet = servletsByPath.get(request.getRequestPathInfo().getResourcePath());
            if (servlet != null) {
                servlet.service(request, response);
            } else {
                pageRenderer.processRequest(request, response, resourceResolver);
            }
        } catch (Exception e) {
            response.reset();
            response.sendError(500, String.valueOf(e));
        }
        final byte[] body = response.getOutput().length == 0 && response.getStatusMessage() != null
                ? response.getStatusMessage().getBytes(StandardCharsets.UTF_8) : response.getOutput();
        if (response.getContentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", response.getContentType());
        }
        exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
